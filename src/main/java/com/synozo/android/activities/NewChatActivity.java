/*
 * Lets the user pick a recent chat, contact, group or broadcast list, either to open a chat or as
 * the target of a forwarded message or post. onCreateSub reads the intent to set forward mode and
 * a JID to leave out of every list, builds the views, then opens the recent tab or the contacts
 * tab. Each tab handler refills one shared adapter: the recent list goes in as is, and the other
 * lists pass through setIndexdedList to be sorted and indexed for the side strip. rowClicked then
 * returns the picked contact, asks to confirm a forward through ForwardOnClickListener, or opens
 * ChatActivity.
 */
package com.synozo.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.synozo.android.R;
import com.synozo.android.adpaters.RenvetoContactsAdapter;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.ContactsManagerUtil;
import com.synozo.android.utils.DescendNonAlphabetsForContactBeans;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.NewChatBottomBar;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.widget.indexedlist.CustomListIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class NewChatActivity extends CustomListIndex implements NewChatBottomBar, RenvetoContactsAdapter.RenvetoContactsAdapterCallback {
	private String TAG = NewChatActivity.class.getSimpleName();

	/**
	 * Threshold for the first tab: with 12 recent chats the screen opens on recent, with 9 on
	 * contacts.
	 */
	private static final int MIN_RECENT_CONTACTS = 10;

	/**
	 * Left side index strip
	 */
	private LinearLayout sideIndex;

	/**
	 * Popup shown when a button in left side index strip is pressed.
	 */
	private TextView selectedIndex;

	private ListView list;

	/**
	 * broadcastBtn stays null until openBroadcast is first called from an ImageButton.
	 */
	private ImageButton recentButton, contactButton, groupsButton, broadcastBtn;

	private ImageButton[] bottomOptions;

	private RenvetoContactsAdapter adapter;

	private LinearLayout recentIconParent;

	/**
	 * Kept so ForwardOnClickListener can still tell a message forward from a post forward after
	 * the dialog closes.
	 */
	private String action;

	/**
	 * True only for the two forward actions; it makes rowClicked ask for confirmation instead of
	 * opening a chat.
	 */
	private boolean isForwardIntent = false;

	/**
	 * Set in rowClicked from the clicked row and read by ForwardOnClickListener once the user
	 * confirms.
	 */
	public String sourceJid;

	/**
	 * JID left out of every list. It starts empty and may come from the forward map or from a
	 * plain extra.
	 */
	public String ignoreSouceJid = "";

	public String forwardText;

	private List<RenvetoMessage> forwardMessageList;

	@Override
	public void onCreateSub(Bundle savedInstanceState) {
		super.onCreateSub(savedInstanceState);
		setContentView(R.layout.activity_new_chat);
		String title = getString(R.string.title_activity_new_chat);
		Intent intent = getIntent();
		if (intent != null) {
			action = intent.getAction();
			// Forward actions must carry a serializable HashMap under "id". FORWARD_MESSAGE_TEXT
			// is read even when absent, which leaves forwardText null; the other two keys are read
			// only when present.
			if ("FORWARD_MESSAGE_ACTION".equals(action) || "FORWARD_POST_ACTION".equals(action)) {
				isForwardIntent = true;
				HashMap hashMap = (HashMap) getIntent().getSerializableExtra("id");
				forwardText = (String) hashMap.get("FORWARD_MESSAGE_TEXT");
				if (hashMap.containsKey("FORWARD_TO_JID")) {
					ignoreSouceJid = (String) hashMap.get("FORWARD_TO_JID");
				}
				if (hashMap.containsKey("FORWARD_MESSAGE_LIST")) {
					forwardMessageList = (List) hashMap.get("FORWARD_MESSAGE_LIST");
				}
			}
			
			// Read after the forward map, so a plain FORWARD_TO_JID extra wins when both are
			// given.
			if(intent.getExtras()!= null && intent.getExtras().containsKey("FORWARD_TO_JID")){
				ignoreSouceJid = intent.getExtras().getString("FORWARD_TO_JID");
			}
		}
		// Must run before any list is loaded, since the tab handlers use list, adapter and
		// sideIndex.
		initViews();
		setActionBarTitle(getString(R.string.title_select_contact));
		// Fetched here only to count the rows; setRecentChatList fetches the list again.
		List<ContactBean> recentChatsList = (ArrayList<ContactBean>) RenvetoManager.getRecentChatList(ignoreSouceJid);
		if (recentChatsList.size() >= MIN_RECENT_CONTACTS) {
			setRecentChatList(ignoreSouceJid);
			// setRecentChatList does not touch the bottom bar, so the recent button is marked
			// here.
			setOptionSelected(recentButton);
		}
		else {
			openContacts(contactButton);
			setOptionSelected(contactButton);
		}
	}

	@Override
	protected void onNewReceiver(Context context, Intent intent) {
	}

	@Override
	protected void onUpdateReceiver(Context context, Intent intent) {
	}

	/**
	 * Contacts come from local storage without the ignored JID and go through the same
	 * sort-and-index path as groups and broadcasts.
	 */
	private void ShowAllContacts() {
		List<ContactBean> myContacts = ContactsManagerUtil.getAllRenvetoContactsLocally(ignoreSouceJid);
		setIndexdedList(myContacts);
	}

	/**
	 * Sorts the given list in place, first by natural order, then with
	 * DescendNonAlphabetsForContactBeans. Collections.sort is stable, so entries that tie in the
	 * second sort keep their order from the first. The indexed list's size goes to totalListSize
	 * before the adapter receives it.
	 */
	public void setIndexdedList(List<ContactBean> myContacts) {
		Collections.sort(myContacts);
		Collections.sort(myContacts, new DescendNonAlphabetsForContactBeans());

		List<ContactBean> indexedLists = getIndexedLists(myContacts);
		totalListSize = indexedLists.size();

		// Puts the shared adapter back if the list holds a different one.
		if (list.getAdapter() != adapter) {
			list.setAdapter(adapter);
		}

		adapter.setCallback(this);
		adapter.setItemList(indexedLists);
		// Favorites are shown only on the recent tab, so the indexed lists turn them off.
		adapter.setShowFavorites(false);
		adapter.notifyDataSetChanged();
		
		getDisplayListOnChange();
	}

	/**
	 * The recent list reaches the adapter unsorted and without the side index, with favorites on.
	 */
	private void setRecentChatList(String ignoreJid) {
		List<ContactBean> itemList = new ArrayList<ContactBean>();
		itemList = (ArrayList<ContactBean>) RenvetoManager.getRecentChatList(ignoreJid);
		adapter.setCallback(this);
		adapter.setItemList(itemList);
		adapter.setShowFavorites(true);
		adapter.notifyDataSetChanged();
		
		getDisplayListOnChange();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.new_chat, menu);
		// Returning false keeps the inflated menu from being shown.
		return false;
	}

	private void initViews() {

		recentButton = (ImageButton) findViewById(R.id.recentRadioBtn);

		contactButton = (ImageButton) findViewById(R.id.renvetoContactsRadioBtn);

		groupsButton = (ImageButton) findViewById(R.id.groupsRadioBtn);

		// setOptionSelected clears the selection on these buttons; openBroadcast adds the Broadcast button.
		bottomOptions = new ImageButton[] { recentButton, contactButton, groupsButton};

		recentIconParent = (LinearLayout) findViewById(R.id.recentIconParent);
		list = (ListView) findViewById(R.id.multipleLists);

		// Starts with an empty list; rows arrive only when a tab handler runs.
		adapter = new RenvetoContactsAdapter(this, R.layout.renveto_contact_list_item, new ArrayList<ContactBean>(), false);
		list.setAdapter(adapter);

		// Must follow the assignment of list, which it passes to setListView.
		initParentIndexedList();

		SearchView searchView = (SearchView) findViewById(R.id.searchBox);

		// Both submit and every text change filter whatever list the current tab has loaded.
		// Returning false leaves SearchView's default handling in place.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				LogUtility.debug("SearchView -> onQueryTextSubmit", "Called");
				adapter.getFilter().filter(query);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String query) {
				LogUtility.debug("SearchView -> onQueryTextChange", "Called");
				adapter.getFilter().filter(query);
				return false;
			}
		});
	}

	/**
	 * Hands the popup view and the list to CustomListIndex, and routes side strip clicks and
	 * gestures through this activity.
	 */
	private void initParentIndexedList() {
		selectedIndex = (TextView) findViewById(R.id.selectedIndex);
		setSelectedIndex(selectedIndex);

		sideIndex = (LinearLayout) findViewById(R.id.sideIndex);
		setListView(list);

		sideIndex.setOnClickListener(onClicked);

		setmGestureDetector(this);
	}

	/**
	 * The recent list is not indexed, so the side strip is hidden here and the recent header row
	 * is shown.
	 */
	@Override
	public void openRecent(View view) {
		recentIconParent.setVisibility(View.VISIBLE);
		setOptionSelected(view);
		UIUtility.hideKeyboard(this);
		sideIndex.setVisibility(View.GONE);
		setRecentChatList(ignoreSouceJid);
	}

	/**
	 * Contacts, groups and broadcasts hide the recent header and show the side strip.
	 */
	@Override
	public void openContacts(View view) {
		recentIconParent.setVisibility(View.GONE);
		setOptionSelected(view);
		ShowAllContacts();
		sideIndex.setVisibility(View.VISIBLE);
		UIUtility.hideKeyboard(this);
	}

	@Override
	public void openGroups(View view) {
		recentIconParent.setVisibility(View.GONE);
		setOptionSelected(view);
		UIUtility.hideKeyboard(this);
		setIndexdedList(RenvetoManager.getAllGroupsList(ignoreSouceJid));
		sideIndex.setVisibility(View.VISIBLE);
	}

	/**
	 * Only the first call from an ImageButton stores the button and rebuilds bottomOptions. Later
	 * calls keep the array, and a non-ImageButton view is never added.
	 */
	@Override
	public void openBroadcast(View view) {
		if (broadcastBtn == null && view instanceof ImageButton) {
			broadcastBtn = (ImageButton) view;
			bottomOptions = new ImageButton[] { recentButton, contactButton, groupsButton, broadcastBtn };
		}
		recentIconParent.setVisibility(View.GONE);
		setOptionSelected(view);
		UIUtility.hideKeyboard(this);

		setIndexdedList(RenvetoManager.getAllBroadCastList(ignoreSouceJid));
		sideIndex.setVisibility(View.VISIBLE);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs when focus is gained and when it is lost.
		getDisplayListOnChange();
	}

	/**
	 * Rows whose id is an empty string are ignored. A forward-to-contact requestCode extra returns the whole
	 * ContactBean as the result; any other requestCode value does nothing. Without a requestCode,
	 * a forward asks for confirmation, and a normal launch opens the chat.
	 */
	@Override
	public void rowClicked(int position, View view) {
		ContactBean contactChatItem = (ContactBean) adapter.getItem(position);

		if (contactChatItem != null) {
			if (!contactChatItem.getId().equals("")) {

				if (getIntent().hasExtra("requestCode")) {
					LogUtility.debug("requestCode: ", "Present");
					// The default of 0 is never used, because hasExtra was checked first.
					int code = getIntent().getIntExtra("requestCode", 0);
					if (code == ImageViewerActivity.REQUEST_CODE_FORWARDTO_CONTACT) {
						LogUtility.debug("requestCode = ", "38000");

						Intent returnIntent = new Intent();
						// The whole ContactBean goes under FORWARD_TO_JID here, while a post
						// forward returns the JID string under the same key.
						returnIntent.putExtra("FORWARD_TO_JID", contactChatItem);
						setResult(RESULT_OK, returnIntent);
						ApplicationStateManagementUtility.finishActivity(this);
					}
				}
				else {
					if (isForwardIntent) {
						// Stored before the dialog opens, because the listener reads it only after
						// confirmation.
						sourceJid = contactChatItem.getChatWindow().getSourceJid();
						AlertDialogAndNotificationUtility.showConfirmationDialog(this,
								String.format(getString(R.string.CHAT_FORWARD_TEXT), adapter.getItem(position).getName())
								, new ForwardOnClickListener());
					}
					else {
						// The row's source JID is passed under JITID_VALUE, and the contact is
						// registered in ApplicationStateData first. finish() removes this picker
						// from the back stack.
						HashMap<String, String> hashMap = new HashMap<String, String>();
						hashMap.put("JITID_VALUE", contactChatItem.getChatWindow().getSourceJid());
						ApplicationStateData.getInstance().addFriend(contactChatItem);
						ApplicationStateManagementUtility.launchActivity(this, ChatActivity.class, hashMap);
						finish();
					}

				}
			}
		}
	}

	@Override
	public void infoClicked(int position, View view) {
	}

	@Override
	public void setActionBarTitle(String title) {
		TextView textview = (TextView) findViewById(R.id.titleText);
		textview.setText(title);

		Button leftButton = (Button) findViewById(R.id.leftButton);
		leftButton.setBackgroundResource(R.drawable.clear_black);

		Button rightButton = (Button) findViewById(R.id.rightButton);
		rightButton.setVisibility(View.INVISIBLE);

		findViewById(R.id.rightButtonParent).setVisibility(View.INVISIBLE);

	}

	/**
	 * Clears every button in bottomOptions, then marks the given view, which need not be in the
	 * array.
	 */
	public void setOptionSelected(View view) {
		for (ImageButton button : bottomOptions) {
			button.setSelected(false);
		}
		view.setSelected(true);
	}

	/**
	 * Acts only on the positive button. A message forward opens ChatActivity with the target JID
	 * and whichever payloads are non-null, closing the activities above it. A post forward returns
	 * the target JID as the result and finishes. Any other action does nothing.
	 */
	private class ForwardOnClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {
				if ("FORWARD_MESSAGE_ACTION".equals(action)) {

					LogUtility.debug(TAG, "Message has been forwarded. ");
					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					hashMap.put("FORWARD_TO_JID", sourceJid);

					if (forwardText != null) {
						hashMap.put("FORWARD_MESSAGE_TEXT", forwardText);
					}
					if (forwardMessageList != null) {
						hashMap.put("FORWARD_MESSAGE_LIST", forwardMessageList);
					}
					ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(NewChatActivity.this, ChatActivity.class, hashMap, ApplicationStateManagementUtility.START_ANIMATION);

				}
				else if ("FORWARD_POST_ACTION".equals(action)) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("FORWARD_TO_JID", sourceJid);
					setResult(RESULT_OK, returnIntent);
					ApplicationStateManagementUtility.finishActivity(NewChatActivity.this);
				}
			}
		}
	}

}
