/*
 * Lets the user start an audio or video call from either a recent-calls fragment or an indexed,
 * searchable contacts list, switched by two bottom-bar buttons. onCreateSub shows the recent view
 * when the database holds any calls, and the contacts list otherwise. Tapping a row stores
 * selectedContact and opens a context menu. The chosen menu item, or an interaction in the
 * recent-calls fragment, runs initCall. initCall checks that the action is allowed, that runtime
 * permissions are granted and that no call is already active, then launches CallActivity with the
 * callee's JID. Back navigation finishes with RESULT_CANCELED.
 */
package com.synozo.android.activities;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.synozo.android.R;
import com.synozo.android.adpaters.RenvetoContactsAdapter;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.beans.RenvetoCall;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.fragments.CallRecentFragment;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.AllContactsBottomBar;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.ContactsManagerUtil;
import com.synozo.android.utils.DescendNonAlphabetsForContactBeans;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.widget.indexedlist.CustomListIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.jxmpp.util.XmppStringUtils;

public class CallContactsActivity extends CustomListIndex implements AllContactsBottomBar,
		RenvetoContactsAdapter.RenvetoContactsAdapterCallback, CallRecentFragment.OnCallRecentFragmentListener {

	public static final String ACTION_CONTACT_CALL = "ACTION_CONTACT_CALL";
	/**
	 * Analytics event name, recorded once each time the screen is created.
	 */
	private static final String ANALYTICS_CALLS_SCREEN_SUCCESSFUL = "calls_screen_successful";

	private View fragmentParent;
	private View listParent;
	/**
	 * Passed to ContactsManagerUtil.getAllRenvetoContactsLocally whenever the contacts list is
	 * loaded.
	 */
	private String ignoreSouceJid;
	/**
	 * Given to the adapter constructor and checked by rightButtonEvent: when false, the right
	 * button defers to the superclass; when true, it returns the selected contacts.
	 */
	private boolean isMultiSelectList = false;

	/**
	 * Written by rowClicked, infoClicked and onCallFragmentInteraction, and read by initCall, so
	 * it must be set before a context menu item or call request is handled.
	 */
	private ContactBean selectedContact;
	/**
	 * Counted with the adapter's selection against the 50-participant cap in rightButtonEvent.
	 */
	private List<ContactBean> selectedParticipantsToFilter;

	/* Bottom bar Related Items */
	private LinearLayout toolbarBottom;
	private LinearLayout toolbarIcon;
	private LinearLayout toolbarText;
	private ImageButton allContactsButton;
	private ImageButton recentContactsButton;
	/**
	 * Both bottom-bar buttons, which setOptionSelected clears so that only one shows as selected.
	 */
	private ImageButton[] bottomOptions;

	/* Index Related Items. */
	private TextView selectedIndex;
	private LinearLayout sideIndex;
	private LinearLayout bottomSpace;

	/* Listviews Related Items. */
	private ListView list;
	private RenvetoContactsAdapter adapter;
	private SearchView searchView;

	private View rootView;
	private FragmentManager fragmentManager = getSupportFragmentManager();
	private CallRecentFragment callFragment;
	/**
	 * Single fragment instance created in initViews; loadRecentCalls compares against it by
	 * identity to avoid replacing it with itself.
	 */
	private CallRecentFragment recentCallFragment;
	
	
	private String TAG = CallContactsActivity.class.getSimpleName();
	
	private String action;

	@Override
	public void onCreateSub(Bundle savedInstanceState) {
		super.onCreateSub(savedInstanceState);
		setContentView(R.layout.call_contacts_listview);

		initViews();

		RenvetoManager.addEvent(this, ANALYTICS_CALLS_SCREEN_SUCCESSFUL);

		// Clears any call notification when this screen opens.
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (null != mNotificationManager) {
			mNotificationManager.cancel(CallActivity.NOTIFICATION_ID_CALL);
		}

		setActionBarTitle(getString(R.string.action_renveto_contacts));
		// Turns off the message and invite icons that initViews enabled, since rows here only lead
		// to calls.
		adapter.setShowMsgIcon(false);
		adapter.setShowInviteIcon(false);
		setOptionSelected(recentContactsButton);

		// Any stored call makes the recent view the default; with none, the contacts list is
		// shown.
		if (DBAdapter.getInstance().getAllCalls().size() > 0) {
			/* Set favourite as default view. */
			openFavourites(recentContactsButton);
		} else {
			/* Set Renveto contacts as default list view. */
			openRenvetoContacts(allContactsButton);
		}

		// Needed so that list.showContextMenu() in rowClicked reaches onCreateContextMenu.
		registerForContextMenu(list);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only the contacts list gets the call menu; context menus for other views stay empty.
		switch (v.getId()) {
			case R.id.listAllContacts:
				super.onCreateContextMenu(menu, v, menuInfo);
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.call_contacts_list_ctx_menu, menu);
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Audio and video entries call initCall with permission prompting enabled; cancel just
        // consumes the event.
        switch (item.getItemId()) {
		    case R.id.audioCall:
		    	initCall(false, true);
	            return true;
	        case R.id.videoCall:
	        	initCall(true, true);
	            return true;
	        case R.id.cancel:
	            return true;
	        default:
	            return super.onContextItemSelected(item);
        }
    }
	
	/**
	 * isCheckPermission=false makes a missing permission return silently, which onActivityResult
	 * relies on so that a cancelled justification screen does not prompt again.
	 */
	private void initCall(boolean isVideo, boolean isCheckPermission) {
		
		if (!actionAllowed()) {
			return;
		}
		
		if (isVideo) {
			// Video needs both microphone and camera, while audio needs only the microphone;
			// either way a missing grant stops the call here.
			if ((ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
					|| (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
				if (isCheckPermission){
					RenvetoManager.showVideoCallPermissions(this, 119, settingsOnClickListener);
				}
				return;
			}
		} else {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				if (isCheckPermission) {
					RenvetoManager.showAudioCallPermissions(this, 116, settingsOnClickListener);
				}
				return;
			}
		}
		
		// An active call blocks a new one and shows a dialog instead.
		if (CallActivity.isCallActive(this)) {
			showOKDialog(null, getString(R.string.phone_call_active));
		} else {
			// With no selected contact, or one without a chat window, nothing is launched. The
			// callee is taken from the contact's chat window.
			if(null != selectedContact && null != selectedContact.getChatWindow()) {
				Bundle bundle = new Bundle();
		        bundle.putString("FORWARD_TO_JID", this.selectedContact.getChatWindow().getSourceJid());
		        bundle.putBoolean("INITIATOR", true);
		        bundle.putBoolean("VIDEO_ENABLED", isVideo);
		        
		        Intent callIntent  = new Intent();
		        callIntent.setAction("INCOMING_CALL");
		        // CLEAR_TOP brings an existing CallActivity in the task to the front and closes
		        // the activities above it, rather than stacking a second instance.
		        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        callIntent.setClass(this, CallActivity.class);
		        callIntent.putExtras(bundle);

		        this.startActivity(callIntent);
			}
		}
		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Refreshes the side index display each time the window gains or loses focus.
		getDisplayListOnChange();
	}

	/**
	 * Initialize the indexed list view and add listeners.
	 */
	private void initParentIndexedList() {

		selectedIndex = (TextView) findViewById(R.id.selectedIndex);
		// Hands the views to the CustomListIndex superclass, which drives the side index and its
		// gestures.
		setSelectedIndex(selectedIndex);
		sideIndex = (LinearLayout) findViewById(R.id.sideIndex);
		setListView(list);
		sideIndex.setOnClickListener(onClicked);
		setmGestureDetector(this);
	}

	/**
	 * Initialize the Views and add Listeners.
	 */
	private void initViews() {
		rootView = findViewById(R.id.mainLayout);
		/* Initialising Listview and its Adapter and assigning it to view. */
		list = (ListView) findViewById(R.id.listAllContacts);

		// Starts with an empty list; setIndexList fills it later.
		adapter = new RenvetoContactsAdapter(CallContactsActivity.this, R.layout.renveto_contact_list_item, new ArrayList<ContactBean>(), isMultiSelectList);
		adapter.setShowInviteIcon(true);
		adapter.setShowMsgIcon(true);
		list.setAdapter(adapter);
		initParentIndexedList();

		toolbarIcon = (LinearLayout) findViewById(R.id.toolbarIcon);
		toolbarText = (LinearLayout) findViewById(R.id.toolbarText);

		toolbarBottom = (LinearLayout) findViewById(R.id.toolbarBottomInclude);

		allContactsButton = (ImageButton) findViewById(R.id.btnContacts);
		recentContactsButton = (ImageButton) findViewById(R.id.btnRecent);

		// Containers for the recent calls fragment and the contacts list.
		fragmentParent = findViewById(R.id.call_fragment_container);
		listParent = findViewById(R.id.listParent);

		recentCallFragment = new CallRecentFragment();
        
		bottomOptions = new ImageButton[] { allContactsButton, recentContactsButton };
		bottomSpace = (LinearLayout) findViewById(R.id.bottomSpace);

		searchView = (SearchView) findViewById(R.id.searchBox);
		// Submitting and typing both filter the adapter; returning false leaves SearchView's
		// default handling in place.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				LogUtility.debug("SearchView -> onQueryTextSubmit", "Called");
				adapter.getFilter().filter(query);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				LogUtility.debug("SearchView -> onQueryTextChange", "Called");
				adapter.getFilter().filter(newText);
				return false;
			}
		});

	}

	/**
	 * Sorts the caller's list in place, then builds the indexed list, refreshes the adapter and
	 * updates the index display.
	 */
	public void setIndexList(List<ContactBean> contactBeans) {
		
		Collections.sort(contactBeans);
		// Collections.sort is stable, so after this second sort, contacts the comparator treats as
		// equal keep the natural order from the first sort.
		Collections.sort(contactBeans, new DescendNonAlphabetsForContactBeans());
		List<ContactBean> list = getIndexedLists(contactBeans);
		totalListSize = list.size();

		// Reattaches the adapter if another adapter was set on the list view.
		if (!(this.list.getAdapter() == adapter)) {
			this.list.setAdapter(adapter);
		}
		adapter.setCallback(this);
		adapter.setItemList(list);
		adapter.notifyDataSetChanged();
		getDisplayListOnChange();
	}

	@Override
	public void setActionBarTitle(String title) {
		super.setActionBarTitle(title);
		((TextView) findViewById(R.id.titleText)).setText(title);
		Button rightBtn = (Button) findViewById(R.id.rightButton);
	}

	@Override
	public void leftButtonEvent(View v) {
		backNavigation();
	}

	@Override
	public void rightButtonEvent(View v) {

		if (!isMultiSelectList) {
			super.rightButtonEvent(v);
		} else {
			if (!RenvetoManager.isConnectedNotification(this)) {
				backNavigation();
				return;
			}
			// The new selection plus the existing participants may not exceed 50; for example, 45
			// selected plus 6 existing gives 51 and shows the toast instead of returning.
			if ((adapter.getSelectedItemCount() + selectedParticipantsToFilter.size()) > 50) {
				AlertDialogAndNotificationUtility.showToastMessageShortCentre(this,
						String.format(getString(R.string.BROADCAST_PARTICIPANTS_MAX), String.valueOf(50)));
			} else {
				Intent returnedIntent = new Intent();
				returnedIntent.putExtra("GROUP_MEMBER_LIST", (Serializable) adapter.getSelectedItemList());
				setResult(RESULT_OK, returnedIntent);
				ApplicationStateManagementUtility.finishActivity(CallContactsActivity.this);
			}
		}
	}

	@Override
	public void rowClicked(int position, View v) {
		selectedContact = adapter.getItem(position);
		// Rows that are null or have an empty id open no menu.
		if ((null != selectedContact) && !(selectedContact.getId().equals(""))) {
			list.showContextMenu();
		}
	}

	@Override
	public void infoClicked(int position, View v) {
		selectedContact = adapter.getItem(position);
		if ((null != selectedContact) && !(selectedContact.getId().equals(""))) {
			ContactBean contact = adapter.getItem(position);
			HashMap<String, String> map = new HashMap<String, String>();
			// A contact with a chat window is opened by its JID, and one without a chat window is
			// opened by its contact id.
			if (contact.getChatWindow() != null) {
				map.put("GROUP_JID", contact.getChatWindow().getSourceJid());
			} else {
				map.put("CONTACT_ID", String.valueOf(contact.getId()));
			}
			ApplicationStateManagementUtility.launchActivity(CallContactsActivity.this, ContactInfoActivity.class, map);
		}
	}

	@Override
	public void openAllContacts(View view) {
	}

	@Override
	public void openRenvetoContacts(View view) {

		// Hides the recent-calls container, shows the list and reloads contacts from local storage
		// each time.
		setOptionSelected(view);
		UIUtility.hideKeyboard(this);
		adapter.setShowInfo(true);
		fragmentParent.setVisibility(View.GONE);
		listParent.setVisibility(View.VISIBLE);
		setIndexList(ContactsManagerUtil.getAllRenvetoContactsLocally(ignoreSouceJid));
		setActionBarTitle(getString(R.string.action_renveto_contacts));
	}

	@Override
	public void openFavourites(View view) {
		// Opening the recent view records the access time and resets the missed-call count before
		// the fragment is shown.
		DBAdapter.setLastAccess(RenvetoManager.getCurrentTime());
		DBAdapter.setMissedCallCount(0);
		setOptionSelected(view);
		listParent.setVisibility(View.GONE);
		fragmentParent.setVisibility(View.VISIBLE);
		setActionBarTitle(getString(R.string.title_recent));
		loadRecentCalls();
		
	}

	/**
	 * Deselects every bottom-bar button, then selects the given view, so exactly one is
	 * highlighted.
	 */
	public void setOptionSelected(View view) {
		for (ImageButton button : bottomOptions) {
			button.setSelected(false);
		}
		view.setSelected(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// For REQUEST_CODE_CONTACTS, OK continues to the contact permission request and cancel
		// leaves the screen. When REQUEST_CODE_VIDEO or REQUEST_CODE_AUDIO comes back cancelled, the video or audio
		// call is retried without prompting for permissions again.
		if (resultCode == RESULT_OK) {
			// Among OK results, only the contacts request code is acted on.
			switch (requestCode) {
			case PermissionJustificationActivity.REQUEST_CODE_CONTACTS:
				RenvetoManager.requestContactPermissions(this);
				break;
			}
		} else if (resultCode == RESULT_CANCELED) {
			switch (requestCode) {
			case PermissionJustificationActivity.REQUEST_CODE_CONTACTS:
				backNavigation();
				break;
			case PermissionJustificationActivity.REQUEST_CODE_VIDEO:
				initCall(true, false);
				break;
			case PermissionJustificationActivity.REQUEST_CODE_AUDIO:
				initCall(false, false);
				break;
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			// Only request code 112 is handled. A grant stores the application context and loads
			// the contacts list; a denial or an empty result shows a message over rootView.
			case 112: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ApplicationStateData.getInstance().setAppContext(getApplicationContext());
					openRenvetoContacts(allContactsButton);
				} else {
					RenvetoManager.ShowOnDenyMessage(this, rootView);
				}
				return;
			}
		}
	}

	/**
	 * Replaces the container's content only when the tagged fragment is not already
	 * recentCallFragment, so repeated taps cause no new transaction.
	 */
	private void loadRecentCalls() {
		Fragment currentCallFragment= fragmentManager.findFragmentByTag("recentCallFragment");
		if(currentCallFragment != recentCallFragment) {
			fragmentManager.beginTransaction().replace(R.id.call_fragment_container,recentCallFragment,"recentCallFragment").commit();
		}
	}

	private void removeRecentCallsFragment() {
		Fragment currentCallFragment= fragmentManager.findFragmentByTag("recentCallFragment");
		if(currentCallFragment == recentCallFragment) {
			fragmentManager.beginTransaction().remove(fragmentManager.findFragmentByTag("recentCallFragment")).commit();
		}
	}

	@Override
	public void onCallFragmentInteraction(RenvetoCall call) {
		// Strips the resource from the call handle, so a@b/c becomes a@b, then builds a Renveto
		// contact from the chat window for initCall to use.
		ChatWindow chatWindow=applicationStateData.getAddChatWindow(XmppStringUtils.parseBareJid(call.getHandle()));
		ContactBean bean = new ContactBean(chatWindow);
		bean.setId(chatWindow.getSourceJid());
		bean.setName(chatWindow.getNickname());
		bean.setIsRenvetoContact(true);
		selectedContact=bean;
		initCall(call.isVideo(),true);
	}
	
	/**
	 * Finishes with RESULT_CANCELED and a "SELECT_USER_ACTION" intent, so a caller waiting for a
	 * result sees the screen as cancelled.
	 */
	private void backNavigation() {
		Intent mIntent = new Intent();
        mIntent.setAction("SELECT_USER_ACTION");
        setResult(RESULT_CANCELED,mIntent);
        finish();
	}
	
	@Override
	public void onBackPressed() {
		backNavigation();
	}

	@Override
	protected void onNewReceiver(Context context, Intent intent) {

	}

	@Override
	protected void onUpdateReceiver(Context context, Intent intent) {

	}

	@Override
	public void onResumeSub() {
		super.onResumeSub();
	}
}
