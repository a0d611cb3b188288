/*
 * Shows a contact card that was shared in a chat. onCreateSub looks up the shared contact by the
 * id passed in the intent's serialized map and parses its chat content as JSON that maps category
 * names to ContactBase lists. It builds the list rows from selected categories and takes the
 * avatar from base64 image data. A matching messenger entry sets jitid, which reveals the id row
 * and the send-message controls and also decides what DoMessage does. initViews inflates and wires
 * the header before any parsing, because parsing writes straight into those header views.
 */
package com.synozo.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.synozo.android.R;
import com.synozo.android.adpaters.MediaGalleryAdapter;
import com.synozo.android.adpaters.PhoneListAdapter;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.ContactBase;
import com.synozo.android.beans.ShareContactBean;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.views.custom.RenvetoTextView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.stringencoder.Base64;

public class SharedContactViewActivity extends QuickActionBarActivity implements PhoneListAdapter.PhoneListAdapterCallback
{
	private static final int PLACEHOLDER_DRAWABLE_SIZE = 200;
	private final static int AVATAR_BOTTOM_PADDING = 93;
	private boolean isBlocked;
	private boolean isMediaTab = false;
	private ImageView avatar;
	private TextView firstName;
	private TextView groups;
	private TextView status;
	private TextView personal;
	private TextView statusTime;
	private RenvetoTextView textSendMessage;
	private TextView birthDate;
	private TextView gender;
	private RenvetoTextView blockBtnText;
	private TextView renvetoId;
	private ListView phoneListView;
	private PhoneListAdapter adapter;
	private LinearLayout renvetoParent;
	private LinearLayout inviteParent;
	private View addContactParent;
	private View renvetoIdParent;
	private ImageView renvetoIdDivider;
	private View phoneListFooter;
	private View phoneListdivider;
	private View sendMessageDivider;
	private RelativeLayout newMessageContainer;
	private SwitchCompat switchCompatFavorite;
	private SwitchCompat switchCompatMute;
	private View soundsParent;
	private View blockBtn;
	private View clearConversationBtn;
	private GridView mediaGallery;
	private MediaGalleryAdapter galleryAdapter;
	private LinearLayout iconToolbar;
	private ImageButton newMessageButton;
	private LinearLayout textToolbar;
	private View groupRow;
	/**
	 * Set only from the first messenger entry titled Localily; when non-null, DoMessage can open a
	 * chat with it.
	 */
	private String jitid;
	private String fromJid;
	private String contactId;
	private String avatarJson;
	private Bitmap bitmap;
	private LinearLayout groupParent;
	private LinearLayout bottomMenuParent;
	private ShareContactBean sharedContact;
	private String name;
	/**
	 * Rows for the list, in this order: Company and Nick Name entries, then numbers, then emails.
	 * Stays null when there is no shared contact or its content does not parse, and in that case
	 * no adapter is set.
	 */
	private List<ContactBase> phoneList;
	private Map<String, List<ContactBase>> contactInfoMap;
	
	private ChatWindow chatWindow;
	
	private String TAG = "SharedContactViewActivity";

	@Override
	public void onCreateSub(Bundle savedInstanceState)
	{
		super.onCreateSub(savedInstanceState);

		setContentView(R.layout.shared_contact_view_layout);

		ApplicationStateData asd = ApplicationStateData.getInstance();
		// Current user's jid; it hides the send-message control when the shared contact is the
		// user themselves. A stored login must exist at this point.
		fromJid = asd.getLogin().getUserJid();

		// The views must exist before parsing, since the messenger loop below sets renvetoId text
		// and the visibility of hidden header rows.
		initViews();

		Intent I = getIntent();
		if (I != null)
		{
			I.getAction();

			// The intent must carry a serialized HashMap under "id"; the shared contact's database
			// key is read from its SHARED_CONTACT entry as a Long.
			HashMap<String, Object> data = (HashMap<String, Object>)getIntent().getSerializableExtra("id");

			if(data.containsKey("SHARED_CONTACT"))
			{
				Long id = (Long)data.get("SHARED_CONTACT");
				sharedContact = DBAdapter.getInstance().getSharedContact(id);
			}

			LogUtility.debug(TAG, "jitid: " + jitid);

			if(sharedContact != null)
			{
				name = sharedContact.getContactDisplayName();
				contactInfoMap = new HashMap<String, List<ContactBase>>();
        	    
        	    String chatContent = sharedContact.getChatContent();
        	    
        	    Gson gson = new Gson();
        	    
        	    // TypeToken keeps the generic map type, so Gson builds List<ContactBase> values
        	    // instead of raw maps.
        	    Type type = new TypeToken<Map<String, List<ContactBase>>>(){}.getType();
        	    
        	    try 
        	    {
        	    	Map<String, List<ContactBase>> contactInfoMap;
        	    	
        	    	// Any parse or processing exception goes to the catch below, which only logs
        	    	// it; anything filled in before the exception stays on screen.
        	    	contactInfoMap = gson.fromJson(chatContent, type);
        	    	        	    	
        	    	if(contactInfoMap != null)
        	    	{
        	    		phoneList = new ArrayList<ContactBase>();

        	    		if(contactInfoMap.containsKey("messengers"))
        	    		{
        	    			List<ContactBase> messengers = contactInfoMap.get("messengers");

        	    			if(messengers.size() > 0)
        	    			{
        	    				// Only the first messenger whose title matches Localily, ignoring
        	    				// case, is used; the break stops the loop there.
        	    				for(ContactBase messenger : messengers)
        	    				{
        	    					if(messenger.getContactDataTypeTitle().equalsIgnoreCase("Localily"))
        	    					{
        	    						jitid = messenger.getContactDataValue();

        	    						this.renvetoId.setText(jitid);
        	    						this.renvetoIdParent.setVisibility(View.VISIBLE);

        	    						sharedContact.setContactJid(messenger.getContactDataValue());

        	    						// The send-message container appears only when the
        	    						// contact's jid differs from the logged-in user's jid, so
        	    						// a card of yourself shows no message button.
        	    						if(sharedContact.getContactJid() != null && !sharedContact.getContactJid().equals(fromJid))
        	    							newMessageContainer.setVisibility(View.VISIBLE);

        	    						this.sendMessageDivider.setVisibility(View.VISIBLE);
        	    						break;
        	    					}
        	    				}
        	    			}
        	    		}

						if(contactInfoMap.containsKey("names"))
        	    		{
        	    			List<ContactBase> names = contactInfoMap.get("names");

        	    			for(ContactBase name : names)
        	    			{
        	    				// Only names labelled exactly Company or Nick Name become rows,
        	    				// with a case-sensitive match; all other name entries are dropped.
        	    				if(name.getLabel().equals("Company") || name.getLabel().equals("Nick Name"))
        	    					phoneList.add(name);
        	    			}
        	    		}

        	    		if(contactInfoMap.containsKey("numbers"))
        	    		{
        	    			List<ContactBase> numbers = contactInfoMap.get("numbers");
        	    			
        	    			// A null list under a present key is skipped here and for emails
        	    			// below.
        	    			if(numbers != null)
        	    				phoneList.addAll(numbers);
        	    		}
        	    		
        	    		if(contactInfoMap.containsKey("emails"))
        	    		{
        	    			List<ContactBase> emails = contactInfoMap.get("emails");
        	    			
        	    			if(emails != null)
        	    				phoneList.addAll(emails);
        	    		}

        	    		// Only the first avatar entry is used. Its value is decoded from base64
        	    		// into a bitmap, and decodeByteArray gives null for bytes it cannot
        	    		// decode, so bitmap can still be null.
        	    		if(contactInfoMap.containsKey("avatar") && contactInfoMap.get("avatar").size() > 0)
        	    		{
        	    			List<ContactBase> avatars = contactInfoMap.get("avatar");
        	    			avatarJson = avatars.get(0).getContactDataValue();
        	    			
        	    			if(avatarJson != null)
        	    			{
        	    				byte[] imageAsBytes = Base64.decode(avatarJson);
        	    				bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        	    			}
        	    		}

        	    		// The parsed map is stored on the shared contact, and that contact is what
        	    		// the add-contact click later passes on.
        	    		sharedContact.setContactInfoMap(contactInfoMap);
        	    	}

        	    } 
        	    catch (Exception e) 
        	    {
					LogUtility.error(TAG, "Failed to parse shared contact content", e);
				}
			}
			
			if(phoneList != null)
			{
				adapter = new PhoneListAdapter(this, R.layout.phone_list_row, phoneList);
				adapter.setCallback(this);
				phoneListView.setAdapter(adapter);
				
				// With no rows, the divider under the id row is hidden. Otherwise the title
				// becomes the first row's value: for example, a card with a Company row shows the
				// company name instead of the display name, because names are added first.
				if(phoneList.size() == 0)
					renvetoIdDivider.setVisibility(View.GONE);
				else
					name = phoneList.get(0).getValue(); 
			}

			// Thumbnail size in pixels from the profile dimension; bitmap is null when no avatar
			// was shared, and the current name is passed along with it.
			int size = getResources().getDimensionPixelSize(R.dimen.profile_thumb_round_size);
			
			Drawable dLogo  = UIUtility.loadContactPhotoThumbnail(ApplicationStateData.getInstance().getApplicationContext()
					, bitmap
					, this.name
					, size);
				
			avatar.setImageDrawable(dLogo);

			// The title and subject stay unchanged when no name was found.
			if(this.name != null)
			{      
				setActionBarTitle(this.name);	
				firstName.setText(this.name);
			}
		}
	}
	
	private void initViews()
	{
		// The header is inflated without a parent and added to the list, so its views are looked
		// up through header, while tvSubject comes from the activity layout.
		View header = View.inflate(this, R.layout.shared_contact_view_header_layout, null);

		phoneListView = (ListView)findViewById(R.id.phoneList);
		phoneListView.addHeaderView(header);
		
		avatar = (ImageView)header.findViewById(R.id.avatarPic);
		firstName = (TextView)findViewById(R.id.tvSubject);
		newMessageButton = (ImageButton)header.findViewById(R.id.newMessageBtn);
		status = (TextView)header.findViewById(R.id.tvStatus);
		renvetoId = (TextView)header.findViewById(R.id.tvId);
		
		renvetoIdDivider = (ImageView)header.findViewById(R.id.renvetoIdDivider);
		
		renvetoIdParent = (View)header.findViewById(R.id.renvetoIdParent);
		// Hidden by default, together with the two views below; only a matching messenger entry in
		// onCreateSub makes them visible.
		renvetoIdParent.setVisibility(View.GONE);
		
		newMessageContainer = (RelativeLayout)header.findViewById(R.id.newMessageContainer);
		newMessageContainer.setVisibility(View.GONE);
		
		sendMessageDivider = (View)header.findViewById(R.id.sendMessageDivider);
		sendMessageDivider.setVisibility(View.GONE);
		
		inviteParent = (LinearLayout)header.findViewById(R.id.inviteParent);
		inviteParent.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{		
				// Passes the current phoneList, which stays null until onCreateSub has parsed some
				// content.
				RenvetoManager.ShareInvite(SharedContactViewActivity.this, phoneList);
			}
		});
		
		renvetoParent = (LinearLayout)header.findViewById(R.id.renvetoParent);
		addContactParent = (View)header.findViewById(R.id.addContactParent);

		// The icon button and the send-message text both go through DoMessage.
		newMessageButton.setOnClickListener(new View.OnClickListener()
		{		
			@Override
			public void onClick(View v)
			{
				DoMessage();
			}
		});
		
		textSendMessage = (RenvetoTextView)header.findViewById(R.id.textSendMessage);
		textSendMessage.setOnClickListener(new View.OnClickListener()
		{		
			@Override
			public void onClick(View v)
			{
				DoMessage();
			}
		});
		
		setListeners();
	}

	private void setListeners()
	{
		addContactParent.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				RenvetoManager.addContact(SharedContactViewActivity.this, sharedContact);
			}
		});
	}

	/**
	 * Loads the Back Title
	 */
	@Override 
	public void setActionBarTitle(String title) 
	{
		// Same pattern as the settings screen: the base gets the class simple name, then the title
		// view gets the given title, with a fixed person icon and a back arrow on the left button.
		super.setActionBarTitle(getClass().getSimpleName());
		
		RoundedImageView avatarImg = (RoundedImageView)this.findViewById(R.id.ivIcon);
		avatarImg.setImageResource(R.drawable.person_selected);
		
		((TextView)findViewById(R.id.titleText)).setText(title);
		
		Button left = (Button)findViewById(R.id.leftButtonTextBar);
		left.setBackgroundResource(R.drawable.arrow_back_black);
	}
	
	@Override
	public void leftButtonEvent(View v)
	{
		ApplicationStateManagementUtility.finishActivity(this);
	}

	@Override
	public void rightButtonEvent(View v)
	{
		super.rightButtonEvent(v);
	}

	private void DoMessage()
	{
        // With a jitid, a chat is opened with it under JITID_VALUE, unless the phone list is
        // hidden, which shows a toast instead. Without a jitid, an inviting toast shows only when
        // contactId is set; otherwise the tap does nothing.
        if(jitid != null)
        {	
        	if(View.GONE == phoneListView.getVisibility())
        	{
        		AlertDialogAndNotificationUtility.showToastMessageShortCentre(SharedContactViewActivity.this, "adding user contact");	        		 
        	}
        	else
        	{
        		HashMap<String, Object> values = new HashMap<String, Object>();
                values.put("JITID_VALUE", jitid);

                ApplicationStateManagementUtility.launchActivity(	SharedContactViewActivity.this
                        , ChatActivity.class
                        , values);
        	}
        }
        else if(contactId != null)
        {
        	AlertDialogAndNotificationUtility.showToastMessageShortCentre(SharedContactViewActivity.this
        				, getText(R.string.inviting_user).toString());
        }
	}
}
