/*
 * Shows the profile of one contact: either a chat partner named by a JID or a device address-book
 * contact that is not yet connected, chosen by the "id" map in the launching intent. onCreateSub
 * binds the views through initViews, then fills name, status, groups, block state, switches and
 * avatar from the shared ChatWindow for a JID, or switches to invite mode for a device contact.
 * Phone numbers from the device contact book fill a ListView whose header and footer hold the rest
 * of the profile. Buttons open chat, calls, notification settings or the avatar viewer, and a
 * dialog-confirmed BlockTask blocks or unblocks through the XMPP BlockingManager. Favourite, mute,
 * clear and block changes go through getChatWindow, which can create the chat window, and are
 * written back to ApplicationStateData.
 */
package com.synozo.android.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.synozo.android.R;
import com.synozo.android.adpaters.MediaGalleryAdapter;
import com.synozo.android.adpaters.PhoneListAdapter;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.ContactBase;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.beans.RenvetoContactBean;
import com.synozo.android.beans.Media;
import com.synozo.android.beans.PhoneBean;
import com.synozo.android.constants.ApplicationConstants;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.packets.BlockingManager;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.ContactInfoBottomBar;
import com.synozo.android.utils.ContactsManagerUtil;
import com.synozo.android.utils.ImageLoaderUtils;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.UIUtility;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jxmpp.util.XmppStringUtils;

/**
 * Registers itself as the PhoneListAdapter callback, as the bottom-bar handler and as the
 * checked-change listener of the favourite and mute switches.
 */
public class ContactInfoActivity extends QuickActionBarActivity implements ContactInfoBottomBar, CompoundButton.OnCheckedChangeListener, PhoneListAdapter.PhoneListAdapterCallback
{
	/**
	 * Tag passed to LogUtility when a block or unblock request throws.
	 */
	private String TAG = ContactInfoActivity.class.getSimpleName();
	private ImageView avatar;
	private TextView firstName;
	private String name;
	private GridView mediaGallery;
	private ImageButton newMessageButton;
	private ImageButton callButton;
	private ImageButton videoCallButton;
	private RelativeLayout newMessageContainer;
	private View clearConversationBtn;
	private View blockBtn;
	private TextView blockBtnText;
	private SwitchCompat switchCompatFavorite;
	private SwitchCompat switchCompatMute;

	private TextView status;
	private View soundsParent;
	private MediaGalleryAdapter galleryAdapter;
	/**
	 * Chat JID taken from GROUP_JID. It stays null for a device-only contact, and most branches in
	 * this class test it.
	 */
	private String jitid;
	/**
	 * Can be null after onCreateSub. getChatWindow creates it on first use, and every write path
	 * (switches, block, clear) goes through that method.
	 */
	private ChatWindow chatWindow;
	private BlockingManager blockingManager;
	/**
	 * Mirrors the chat window's block flag. It changes only after a BlockTask succeeds, and it
	 * picks the confirmation text and the next action.
	 */
	private boolean isBlocked;
	private LinearLayout iconToolbar, textToolbar;
	/**
	 * When true, the title bar uses the text toolbar and the right button opens the gallery
	 * editor. Otherwise the icon toolbar is used.
	 */
	private boolean isMediaTab = false;
	private TextView joinDate;
	private Date joinedDate;
	/**
	 * Set once the conversation is deleted, so that back navigation reopens the chat instead of
	 * finishing.
	 */
	private boolean clearChat;
	private TextView renvetoId;
	/**
	 * Device contact id, from CONTACT_ID or from the stored contact bean found for the chat's
	 * source JID.
	 */
	private String contactId;
	/**
	 * Never empty after onCreateSub: when no numbers can be read, it holds one placeholder
	 * PhoneBean with id -1.
	 */
	private List<ContactBase> phoneList;
	private PhoneListAdapter adapter;
	private LinearLayout renvetoParent;
	private LinearLayout inviteParent;
	private LinearLayout groupParent;

	private ListView phoneListView;
	private View phoneListFooter;
	private LinearLayout bottomMenuParent;
	private View addContactParent;
	private View groupRow;
	private TextView groups;

	private View phoneListdivider;

	@Override
	public void onCreateSub(Bundle savedInstanceState)
	{
		super.onCreateSub(savedInstanceState);
		setContentView(R.layout.user_profile_layout);
		clearChat = false;
		// Must run before the intent is read, because every branch below writes to the views bound
		// there.
		initViews();

		if(getIntent() != null)
		{
			@SuppressWarnings("unchecked")
			HashMap<String, String> id = (HashMap<String, String>) getIntent().getSerializableExtra("id");

			if(id.containsKey("GROUP_JID"))
			{
				jitid = id.get("GROUP_JID");
			}
			else if(id.containsKey("CONTACT_ID"))
			{
				contactId = id.get("CONTACT_ID");
			}

			if(jitid != null)
			{
				chatWindow = applicationStateData.getChatWindow(jitid);

				//if its Bot then disable the call buttons.
				if(chatWindow != null && chatWindow.getChatType().equals(ChatWindow.ChatType.BOT))
				{
					callButton.setEnabled(false);
					videoCallButton.setEnabled(false);
				}

				renvetoId.setText(XmppStringUtils.parseLocalpart(jitid));
				String commonGroups = RenvetoManager.getCommonGroupsNames(jitid);
				// A blank or whitespace-only list of common group names hides the groups row.
				if(commonGroups.trim().isEmpty())
					groupRow.setVisibility(View.GONE);
				else
					groups.setText(commonGroups);

				// Visible by default. It is hidden below only when the JID maps to a stored
				// contact whose device entry can be read.
				addContactParent.setVisibility(View.VISIBLE);

				String statusString = null;
				if(chatWindow != null)
				{
					if(chatWindow.getChatType().equals(ChatWindow.ChatType.BOT))
					{
						blockBtn.setVisibility(View.GONE);
					}
					else
					{
						// Bots skip this, so for them isBlocked stays false and the block row is
						// hidden.
						isBlocked = chatWindow.isBlocked();
						if(isBlocked)
						{
							blockBtnText.setText(getString(R.string.profile_unblock_contact));
						}
					}
					// A stored contact for the source JID means its nickname is the display name,
					// and its device id replaces contactId so that numbers come from that device
					// entry.
					RenvetoContactBean renvetoContactBeanFromJitId = DBAdapter.getInstance().getFoomocontactByJid(chatWindow.getSourceJid());
					if(renvetoContactBeanFromJitId != null)
					{
						name = chatWindow.getNickname();
						this.contactId = renvetoContactBeanFromJitId.getDeviceId();
						boolean contactPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

						if(contactPermissionGranted)
						{
							ContactBean contactBean = ContactsManagerUtil.readContact(this, contactId);

							//renveto contact is also a device contact
							if(contactBean != null)
							{
								addContactParent.setVisibility(View.GONE);
							}
						}

					}
					else
					{
						// An unknown JID is shown with any nickname appended: source "bob@host"
						// with nickname "Bobby" gives "bob (Bobby)".
						name = XmppStringUtils.parseLocalpart(chatWindow.getSourceJid());
						if(chatWindow.getNickname() != null)
						{
							name = name + " (" + chatWindow.getNickname() + ")";
						}
					}
					statusString = chatWindow.getStatus();
					if(chatWindow.getStatus() == null)
						statusString = getString(R.string.default_status);

					status.setText(statusString);

					switchCompatFavorite.setChecked(chatWindow.isFavourite());
					switchCompatMute.setChecked(chatWindow.isMute());
				}
				// Fallbacks for the case with no chat window, where name and statusString are
				// still null after the block above.
				if(name == null)
					name = XmppStringUtils.parseLocalpart(jitid);
				if(statusString == null)
					statusString = getString(R.string.default_status);
				status.setText(statusString);
			}
			else
			{
				//If not a connected contact
				if(contactId != null && !contactId.trim().isEmpty())
				{
					newMessageContainer.setVisibility(View.GONE);
					newMessageButton.setEnabled(false);
					callButton.setEnabled(false);
					videoCallButton.setEnabled(false);
					renvetoParent.setVisibility(View.GONE);
					bottomMenuParent.setVisibility(View.GONE);
					groupParent.setVisibility(View.GONE);
					inviteParent.setVisibility(View.VISIBLE);
					phoneListFooter.setVisibility(View.VISIBLE);

					ContactBean contactBean = ContactsManagerUtil.readContact(this, contactId);
					if(contactBean != null)
					{
						name = contactBean.getName();
					}
				}
			}

			phoneList = new ArrayList<ContactBase>();

			if(contactId != null)
			{
				// Runtime permissions exist only above API 22. Below that, the manifest grant is
				// enough and the numbers are read unconditionally.
				boolean isPermissionNecessary = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
				boolean contactPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

				if((isPermissionNecessary && contactPermissionGranted) || !isPermissionNecessary)
				{
					phoneList = ContactsManagerUtil.readContactsPhoneList(this, this.contactId);
				}
			}
			// The placeholder row keeps the list non-empty, and the divider is hidden until real
			// numbers arrive through onRequestPermissionsResult.
			if(phoneList.size() == 0)
			{
				PhoneBean phoneBean = new PhoneBean(-1, null);
				phoneList.add(phoneBean);
				phoneListdivider.setVisibility(View.GONE);
			}
			adapter = new PhoneListAdapter(this, R.layout.phone_list_row, phoneList);
			adapter.setCallback(this);
			phoneListView.setAdapter(adapter);

			// Name can still be null here, for example with a contactId whose device entry cannot
			// be read. In that case the title and name views keep their layout defaults.
			if(name != null)
			{
				setActionBarTitle(name);
				firstName.setText(name);
			}

			// Receives the possibly null chatWindow field, which selects the avatar source in
			// setAvatar.
			setAvatar(chatWindow, name);

			// The gallery receives jitid even when it is null (device-only contact).
			galleryAdapter.setJitid(jitid);

		}


	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored for every request code.
		if(resultCode == RESULT_OK)
		{
			switch(requestCode)
			{
				// Only REQUEST_CODE_CONTACTS with RESULT_OK is handled here. It leads to a
				// contact-permission request.
				case PermissionJustificationActivity.REQUEST_CODE_CONTACTS:
					RenvetoManager.requestContactPermissions(this);
					break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request code 112: once READ_CONTACTS is granted, the device numbers replace the list
		// already shown (its placeholder row), the divider is shown and the adapter is refreshed.
		if(requestCode == 112)
		{
			// An empty grantResults array (an interrupted request) or a denial leaves the list
			// untouched. If the device list is empty, the placeholder stays and addAll adds
			// nothing.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				List<ContactBase> devicePhoneList = ContactsManagerUtil.readContactsPhoneList(this, contactId);
				if(!devicePhoneList.isEmpty())
				{
					phoneList.clear();
					phoneListdivider.setVisibility(View.VISIBLE);
				}
				phoneList.addAll(devicePhoneList);
				adapter.setData(phoneList);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Header and footer are inflated separately and attached to the phone ListView so the whole
	 * profile scrolls as one list. Views inside them must be looked up on header or footer, not on
	 * the activity.
	 */
	private void initViews()
	{
		iconToolbar = (LinearLayout) findViewById(R.id.includeIconToolbar);
		textToolbar = (LinearLayout) findViewById(R.id.includeTextToolbar);

		mediaGallery = (GridView) findViewById(R.id.mediaGallery);

		galleryAdapter = new MediaGalleryAdapter(this, ImageLoaderUtils.getImageLoader(this));
		galleryAdapter.setFlag("actionforwardImage");
		mediaGallery.setAdapter(galleryAdapter);
		mediaGallery.setOnScrollListener(ImageLoaderUtils.getPauseOnScrollListener(this));

		View footer = View.inflate(this, R.layout.user_profile_footer_layout, null);
		View header = View.inflate(this, R.layout.user_profile_header_layout, null);
		phoneListView = (ListView) findViewById(R.id.phoneList);
		// Both are added before setAdapter runs in onCreateSub, which older ListView versions
		// require.
		phoneListView.addHeaderView(header);
		phoneListView.addFooterView(footer);
		avatar = (ImageView) header.findViewById(R.id.avatarPic);
		// The click handler calls getChatWindow, so tapping the avatar of a JID without a chat
		// window creates one.
		avatar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// As on the poster's profile: the viewer opens when the contact's thumbnail is present.
				if (jitid != null && UIUtility.isPhotoThumbnailExist(ContactInfoActivity.this, getChatWindow().getChatWindowId()))
					viewImage(getChatWindow().getSourceJid(), getChatWindow().getChatWindowId());
			}
		});
		firstName = (TextView) findViewById(R.id.tvSubject);
		newMessageButton = (ImageButton) header.findViewById(R.id.btnMessage);
		callButton = (ImageButton) header.findViewById(R.id.btnCall);
		videoCallButton = (ImageButton) header.findViewById(R.id.btnVideoCall);

		status = (TextView) footer.findViewById(R.id.tvStatus);
		joinDate = (TextView) footer.findViewById(R.id.tvJoinedDate);
		renvetoId = (TextView) header.findViewById(R.id.tvId);
		newMessageContainer = (RelativeLayout) header.findViewById(R.id.newMessageContainer);
		inviteParent = (LinearLayout) header.findViewById(R.id.inviteParent);
		inviteParent.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Shares the current phone list, which may be only the placeholder row.
				RenvetoManager.ShareInvite(ContactInfoActivity.this, phoneList);
			}
		});
		renvetoParent = (LinearLayout) header.findViewById(R.id.renvetoParent);
		groups = (TextView) footer.findViewById(R.id.tvGroups);
		groupParent = (LinearLayout) footer.findViewById(R.id.groupParent);
		groupRow = footer.findViewById(R.id.groupRow);

		phoneListdivider = footer.findViewById(R.id.phoneListdivider);
		phoneListFooter = footer.findViewById(R.id.phoneListFooter);
		addContactParent = header.findViewById(R.id.addContactParent);
		bottomMenuParent = (LinearLayout) footer.findViewById(R.id.bottomMenuParent);
		switchCompatFavorite = (SwitchCompat) footer.findViewById(R.id.scFavorite);
		switchCompatFavorite.setOnCheckedChangeListener(this);
		switchCompatMute = (SwitchCompat) footer.findViewById(R.id.scMute);
		switchCompatMute.setOnCheckedChangeListener(this);
		soundsParent = footer.findViewById(R.id.soundsParent);
		soundsParent.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				openNotificationSettings();
			}
		});


		newMessageButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				DoMessage();
			}
		});

		callButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DoCall(false);
			}
		});
		videoCallButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DoCall(true);
			}
		});


		clearConversationBtn = footer.findViewById(R.id.clearParent);
		blockBtn = footer.findViewById(R.id.blockParent);
		blockBtnText = (TextView) footer.findViewById(R.id.tvBlock);

		// Called last, because it attaches listeners to clearConversationBtn, blockBtn and
		// addContactParent, which are bound above.
		setListeners();
	}

	/**
	 * Does nothing when actionAllowed returns false. Otherwise it launches CallActivity as the
	 * initiator for jitid, with VIDEO_ENABLED telling a video call apart from a voice call.
	 */
	private void DoCall(boolean videoCall)
	{
		if(!actionAllowed())
			return;

		Intent intent = new Intent();
		intent.setAction("UNREAD_MSG_NOTIFICATION");
		intent.putExtra("FORWARD_TO_JID", jitid);
		intent.putExtra("INITIATOR", true);
		intent.putExtra("VIDEO_ENABLED", videoCall);

		ApplicationStateManagementUtility.launchActivity(this, CallActivity.class, intent);
	}

	private void openNotificationSettings()
	{
		// jitid is passed as is and may be null.
		ApplicationStateManagementUtility.launchActivity(this, UserNotificationActivity.class, jitid);
	}

	/**
	 * With a JID, it opens the chat, or shows a toast when the phone list is hidden. With only a
	 * contactId, it shows the inviting toast. With neither, it does nothing.
	 */
	private void DoMessage()
	{
		if(jitid != null)
		{
			if(View.GONE == phoneListView.getVisibility())
			{
				AlertDialogAndNotificationUtility.showToastMessageShortCentre(this, "adding user contact");
			}
			else
			{
				HashMap<String, String> bundleData = new HashMap<>();
				bundleData.put("JITID_VALUE", jitid);

				ApplicationStateManagementUtility.launchActivity(this, ChatActivity.class, bundleData);
			}
		}
		else if(contactId != null)
		{
			AlertDialogAndNotificationUtility.showToastMessageShortCentre(this, getText(R.string.inviting_user).toString());
		}
	}

	/**
	 * The bottom-bar callbacks are accepted and ignored on this screen.
	 */
	@Override
	public void showInformation(View byView)
	{
	}

	@Override
	public void showLocation(View byView)
	{
	}

	@Override
	public void showMedia(View byView)
	{
	}

	/**
	 * The base class first gets the class name as title, then the chosen toolbar's title view is
	 * overwritten with the given title.
	 */
	@Override
	public void setActionBarTitle(String title)
	{
		super.setActionBarTitle(getClass().getSimpleName());

		if(isMediaTab)
		{
			iconToolbar.setVisibility(View.GONE);
			textToolbar.setVisibility(View.VISIBLE);

			TextView tv = (TextView) findViewById(R.id.titleTextBar);
			tv.setText(title);

			Button button = (Button) findViewById(R.id.leftButtonTextBar);
			button.setBackgroundResource(R.drawable.arrow_back_black);

			button = (Button) findViewById(R.id.rightButtonTextBar);
			button.setText(R.string.toolbar_bottom_edit);
		}
		else
		{
			iconToolbar.setVisibility(View.VISIBLE);
			textToolbar.setVisibility(View.GONE);

			RoundedImageView icon = (RoundedImageView) findViewById(R.id.ivIcon);
			icon.setImageResource(R.drawable.person_selected);
			TextView tv = (TextView) findViewById(R.id.titleText);
			tv.setText(title);
			Button button = (Button) findViewById(R.id.leftButtonTextBar);
			button.setBackgroundResource(R.drawable.arrow_back_black);
		}
	}

	@Override
	public void onBackPressed()
	{
		// After a conversation is cleared, back opens the chat through DoMessage instead of
		// finishing.
		if(clearChat)
		{
			DoMessage();
		}
		else
			ApplicationStateManagementUtility.finishActivity(this);
	}

	@Override
	public void leftButtonEvent(View v)
	{
		this.onBackPressed();
	}

	@Override
	public void rightButtonEvent(View v)
	{
		// Only in media-tab mode does the right button open the gallery editor for jitid.
		// Otherwise the base class handles it.
		if(isMediaTab)
		{
			HashMap<String, String> bundleData = new HashMap<>();
			bundleData.put("JITID_VALUE", jitid);
			ApplicationStateManagementUtility.launchActivity(this, ImageGalleryEditActivity.class, bundleData);

		}
		else
		{
			super.rightButtonEvent(v);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.contact_info, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	/**
	 * Receiver broadcasts are ignored by this screen.
	 */
	@Override
	protected void onNewReceiver(Context context, Intent intent)
	{

	}

	@Override
	protected void onUpdateReceiver(Context context, Intent intent)
	{

	}

	/**
	 * Picks the avatar source. A chat window gives the bot logo or a local thumbnail. No window
	 * but a JID gives a server image through Picasso. With neither, the layout image stays.
	 */
	private void setAvatar(ChatWindow chatWindow, String name)
	{
		final int thumbSize = getResources().getDimensionPixelSize(R.dimen.profile_thumb_round_size);
		if(chatWindow != null)
		{
			long id = chatWindow.getChatWindowId();
			String contactName = chatWindow.getNickname();
			String chatColor = chatWindow.getColor();

			// The bot check compares the source JID with ApplicationConstants.WIVA_BOT and ignores
			// case.
			if(chatWindow.getSourceJid().equalsIgnoreCase(ApplicationConstants.WIVA_BOT))
			{
				avatar.setImageResource(R.drawable.bot_logo);
			}
			else
			{
				// UIUtility builds the drawable from the chat window id, falling back to
				// profile_single with the nickname and chat colour.
				Drawable d = UIUtility.loadContactPhotoThumbnail(this, id, R.drawable.profile_single, contactName, thumbSize, chatColor);
				avatar.setImageDrawable(d);
			}
		}
		else
		{
			if(jitid != null)
			{
				// onSuccess is empty because Picasso has already placed the image. onError
				// replaces it with a generated thumbnail from the JID's local part, id -1 and no
				// colour.
				Picasso.get()
						.load(ImageUtility.getAvatarThumbServerUrl(jitid))
						.into(avatar, new Callback()
						{
							@Override
							public void onSuccess()
							{

							}

							@Override
							public void onError(Exception e)
							{
								Drawable d = UIUtility.loadContactPhotoThumbnail(ContactInfoActivity.this, -1L, null, R.drawable.profile_single, XmppStringUtils.parseLocalpart(jitid), thumbSize, null);
								avatar.setImageDrawable(d);
							}
						});
			}
		}
	}

	/**
	 * Each of the three actions asks for confirmation first, except add-contact, which calls
	 * RenvetoManager.addContact directly with null arguments.
	 */
	private void setListeners()
	{
		clearConversationBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String message = ContactInfoActivity.this.getString(R.string.DELETE_CHAT_CONFIRMATION);
				AlertDialogAndNotificationUtility.showConfirmationDialog(ContactInfoActivity.this, message, new ClearConversationOnClickListener());
			}
		});

		blockBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String message = ContactInfoActivity.this.getString(R.string.BLOCK_CHAT_CONFIRMATION);
				// The dialog text follows the current state, so a blocked contact is offered
				// unblocking.
				if(isBlocked)
				{
					message = ContactInfoActivity.this.getString(R.string.UNBLOCK_CHAT_CONFIRMATION);
				}
				AlertDialogAndNotificationUtility.showConfirmationDialog(ContactInfoActivity.this, message, new BlockOnClickListener());
			}
		});

		addContactParent.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				RenvetoManager.addContact(ContactInfoActivity.this, null, null);
			}
		});
	}

	/**
	 * Only the positive button acts. clearChat is set before deletion, and a chat-count broadcast
	 * for the source JID follows.
	 */
	private class ClearConversationOnClickListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			if(which == DialogInterface.BUTTON_POSITIVE)
			{
				clearChat = true;
				RenvetoManager.deleteConversation(ContactInfoActivity.this, getChatWindow());
				RenvetoManager.broadcastChatCountIntent(ContactInfoActivity.this, getChatWindow().getSourceJid());
			}
		}
	}

	private class BlockOnClickListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			if(which == DialogInterface.BUTTON_POSITIVE)
			{
				blockChat();
			}
		}
	}

	/**
	 * Stops when RenvetoManager.isConnectedNotification returns false. Otherwise it starts a
	 * BlockTask with the opposite of the current state, so each confirmation toggles blocking.
	 */
	private void blockChat()
	{
		if(!RenvetoManager.isConnectedNotification(this))
			return;


		new BlockTask(this, !isBlocked).execute(getChatWindow().getSourceJid());    //get chatwindow will create one if it doesnt exist

	}

	/**
	 * Runs on the BlockTask worker thread. It returns true only when unblock throws none of the
	 * three caught exceptions, and "blocked" here means the request succeeded.
	 */
	private boolean unBlockUser(String jitId)
	{
		boolean blocked = false;
		blockingManager = BlockingManager.getInstanceFor(xmppClient.getXMPPConnection());
		try
		{
			blockingManager.unblock(jitId);
			blocked = true;
		}
		catch(SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException e)
		{
			LogUtility.error(TAG, e);
		}

		return blocked;
	}

	/**
	 * Same contract as unBlockUser, but sends a block request. A false result leaves the UI and
	 * isBlocked unchanged.
	 */
	private boolean blockUser(String jitId)
	{
		boolean blocked = false;
		blockingManager = BlockingManager.getInstanceFor(xmppClient.getXMPPConnection());
		try
		{
			blockingManager.block(jitId);
			blocked = true;
		}
		catch(SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException e)
		{
			LogUtility.error(TAG, e);
		}

		return blocked;
	}

	/**
	 * Also fires during onCreateSub, since setChecked is called after the listener is attached. A
	 * switch moving from false to true then writes back the value it was given.
	 */
	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
	{
		switch(compoundButton.getId())
		{
			case R.id.scFavorite:
				getChatWindow().setFavourite(isChecked);
				// Writes the field, which the getChatWindow call just above has made non-null.
				ApplicationStateData.getInstance().setChatWindow(chatWindow);
				break;
			case R.id.scMute:
				getChatWindow().setIsMute(isChecked);
				ApplicationStateData.getInstance().setChatWindow(chatWindow);
				break;
			default:
		}
	}

	/**
	 * Points the viewer at the stored avatar thumbnail: id 42 gives the thumbnail path followed by
	 * "/avatar-42.jpg".
	 */
	public void viewImage(String forwardToJid, long id)
	{
		String avatarFileName = "avatar-" + id;
		String relativeImagePath = ImageUtility.getThumbnailPath() + File.separator + avatarFileName + ".jpg";

		Media serializableReturnedMedia = new Media();
		serializableReturnedMedia.setRelativePath(relativeImagePath);
		serializableReturnedMedia.setFileType(Media.FileTypes.AVATAR);

		Intent intent = new Intent(this, AvatarImageViewerActivity.class);
		intent.putExtra("returnedMedia", serializableReturnedMedia);
		intent.putExtra("FORWARD_TO_JID", forwardToJid);
		intent.putExtra("requestCode", AvatarImageViewerActivity.REQUEST_CODE_IMAGE_VIEW);
		startActivityForResult(intent, AvatarImageViewerActivity.REQUEST_CODE_IMAGE_VIEW);
	}


	/**
	 * creates or returns the existing chatwindow
	 */
	private ChatWindow getChatWindow()
	{
		if(chatWindow == null)
		{
			//will add chatwindow if doesnt already exists
			chatWindow = applicationStateData.getAddChatWindow(jitid);

			// Runs only when a chat window is created here. ImageUtility saves the user avatar
			// under the new window's source JID and id.
			ImageUtility.saveUserAvatarFromServerUrl(this, chatWindow.getSourceJid(), chatWindow.getChatWindowId());


		}
		return chatWindow;
	}

	/**
	 * Runs the block or unblock request off the main thread, with the progress dialog shown in
	 * onPreExecute and hidden in onPostExecute.
	 */
	private class BlockTask extends AsyncTask<String, Void, Boolean>
	{
		private WeakReference<Context> mContext;
		/**
		 * True sends a block request, false an unblock request.
		 */
		private boolean blockAction;

		public BlockTask(Context context, boolean blockAction)
		{
			mContext = new WeakReference<Context>(context);
			this.blockAction = blockAction;
		}

		@Override
		protected void onPreExecute()
		{
			showProgressDialog();

		}

		@Override
		protected Boolean doInBackground(String... strings)
		{
			// Expects exactly one argument, the source JID passed by blockChat.
			String jitId = strings[0];
			if(blockAction)
				return blockUser(jitId);
			else
				return unBlockUser(jitId);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			// Only a successful request updates isBlocked, the chat window and the shared state.
			// After a failure, the next tap offers the same action again.
			if(result)
			{
				isBlocked = blockAction;
				chatWindow.setBlocked(isBlocked);
				applicationStateData.setChatWindow(chatWindow);
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// A blocked contact cannot be messaged, and the favourite and mute
						// switches are disabled. Unblocking enables them again.
						if(isBlocked)
						{
							blockBtnText.setText(getText(R.string.profile_unblock_contact));
							newMessageButton.setEnabled(false);
							switchCompatFavorite.setEnabled(false);
							switchCompatMute.setEnabled(false);
						}
						else
						{
							blockBtnText.setText(getText(R.string.profile_block_contact));
							newMessageButton.setEnabled(true);
							switchCompatFavorite.setEnabled(true);
							switchCompatMute.setEnabled(true);
						}
					}
				});
			}
			// The dialog is hidden whether the request succeeded or not.
			hideProgressDialog();
		}
	}
}
