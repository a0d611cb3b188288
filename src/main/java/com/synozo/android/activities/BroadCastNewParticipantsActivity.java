/*
 * Builds a new broadcast list. The screen opens the contact picker at once, shows the chosen
 * contacts in a filterable swipe list with a count against a cap of 50, and lets the user remove
 * entries or reopen the picker to add more. The right action bar button checks the connection and
 * validity, asks for confirmation, then runs a background task that asks the server to create the
 * broadcast. The server's success callback stores a ChatWindow for the broadcast and its
 * participants, then returns to GroupActivity. groupSubject comes from the starting intent, and
 * selecttedParticipants is the selection that the picker result, deleteParticipant and the server
 * request all read or replace.
 */
package com.synozo.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.BroadcastInfoResponse;
import com.renveto.clientapi.bean.BroadcastMembers;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.R;
import com.synozo.android.adpaters.CustomActionBar;
import com.synozo.android.adpaters.SelectParticipantListAdapter;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.textdrawable.util.ColorGenerator;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.ListUtil;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.widget.swipelistview.BaseSwipeListViewListener;
import com.synozo.android.widget.swipelistview.SwipeListView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves as the screen, as the action bar button handler, and as the HandleServerResponse target
 * that CreateBroadcastTask hands to RenvetoManager.
 */
public class BroadCastNewParticipantsActivity extends QuickActionBarActivity implements CustomActionBar, HandleServerResponse, SelectParticipantListAdapter.SParticipantListAdapterCallback {


	private static final String TAG = "BroadCastNewParticipantsActivity";
	private static final boolean closeActivity=true;
	private SwipeListView list;
	/**
	 * Last list returned by the picker. It stays null until the first RESULT_OK, and isValid
	 * treats null as no selection.
	 */
	private List<ContactBean> groupContactsList;
	private TextView participantsNames;
	private LinearLayout upperPartition;
	private SearchView searchBar;
	private Button addParticipants;
	/**
	 * The current selection. It is handed to the adapter, sent to the picker as
	 * participantsToRemove, and converted to a jid set for the server request.
	 */
	private List<ContactBean> selecttedParticipants = new ArrayList<ContactBean>();
	/**
	 * Extras for AllContactsActivity. The map is empty on the first launch from onCreateSub; later
	 * launches carry the current selection.
	 */
	private Map<String, Serializable> renvetoContactsIntentPutExtra = new HashMap<String, Serializable>();
	/**
	 * Progress dialog created in CreateBroadcastTask.onPreExecute. It stays null until then, which
	 * is why each dismiss is guarded.
	 */
	private ProgressDialog dialog;
	/**
	 * Null unless the starting intent carries NEW_GROUP_SUBJECT, and isValid refuses to create a
	 * broadcast without it.
	 */
	private String groupSubject;
	private SelectParticipantListAdapter adapter;
	private View activityRootView;

	@Override
	public void onCreateSub(Bundle savedInstanceState) {
		super.onCreateSub(savedInstanceState);
		setContentView(R.layout.broadcast_new_participants_layout);
		// Must run before the count text is set and before any picker result arrives, because it
		// assigns participantsNames and adapter.
		initViews(savedInstanceState);
		// Get a list of all the contacts of the user
		ApplicationStateManagementUtility.launchActivityForResult(this, ApplicationStateManagementUtility.ADD_GROUP_CONTACTS_REQ_CODE, AllContactsActivity.class, renvetoContactsIntentPutExtra, "MULTICAST");
		// If any information passed from the previous activity should be displayed, display it
		Intent newIntent = getIntent();
		if (newIntent != null) {
			// The subject is read from a HashMap stored under the "id" extra.
			HashMap mStartBundle = (HashMap) newIntent.getSerializableExtra("id");
			if (mStartBundle.containsKey("NEW_GROUP_SUBJECT")) {
				groupSubject = (String) mStartBundle.get("NEW_GROUP_SUBJECT");
			}
		}
		// At this point the selection is still empty, so the text is formatted with 0 and the cap
		// 50.
		participantsNames.setText(String.format(getText(R.string.BROADCAST_PARTICIPANTS_NAME).toString(), selecttedParticipants.size()
				, 50));
		setActionBarTitle();
	}
	// Get list of contacts from all group activity
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		UIUtility.hideKeyboard(this);
		// ADD_GROUP_CONTACTS_REQ_CODE matches both picker launches. The returned list replaces the
		// whole selection rather than being appended to it.
		if (requestCode == ApplicationStateManagementUtility.ADD_GROUP_CONTACTS_REQ_CODE && resultCode == RESULT_OK) {
			selecttedParticipants.clear();
			// Storing the returned list here is what lets isValid pass its null check.
			groupContactsList = (List<ContactBean>) data.getSerializableExtra("GROUP_MEMBER_LIST");
			selecttedParticipants.addAll(groupContactsList);
			participantsNames.setText(String.format(getText(R.string.BROADCAST_PARTICIPANTS_NAME).toString(), selecttedParticipants.size()
					, 50));
			// The adapter is given selecttedParticipants itself, so the list and the count text
			// stay in step.
			adapter.setItemList(selecttedParticipants);
			adapter.notifyDataSetChanged();
		}
		// Base handling runs after the selection is updated.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.create_group, menu);
		return true;
	}

	@Override
	protected void onNewReceiver(Context context, Intent intent) {

	}

	@Override
	protected void onUpdateReceiver(Context context, Intent intent) {

	}

	@Override
	protected void onPauseSub() {
		// Dropping search focus on pause keeps the search box from holding input focus while the
		// activity is in the background.
		if (searchBar.hasFocus()) {
			searchBar.clearFocus();
		}
		super.onPauseSub();
	}


	private void initViews(Bundle savedInstanceState) {
		participantsNames = (TextView) findViewById(R.id.participantsNames);
		activityRootView = findViewById(R.id.mainLayout);
		upperPartition = (LinearLayout) findViewById(R.id.upperHalf);
		searchBar = (SearchView) findViewById(R.id.searchBox);
		searchBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Filtering runs both on submit and on every text change. Returning false leaves
				// the SearchView's default handling in place.
				adapter.getFilter().filter(query);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				adapter.getFilter().filter(newText);
				return false;
			}
		});
		list = (SwipeListView) findViewById(R.id.groupContactsList);
		list.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onClickBackView(int position) {
				super.onClickBackView(position);
			}
		});
		// The adapter starts with an empty list and is filled only by onActivityResult.
		adapter = new SelectParticipantListAdapter(this, R.layout.renveto_select_contact_list_item, new ArrayList<ContactBean>(), true);
		adapter.setCallback(this);
		list.setAdapter(adapter);
		addParticipants = (Button) findViewById(R.id.btnAddParticipant);
		addParticipants.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The entry is rewritten on every click, so the picker sees the selection as it is
				// after any deletions.
				renvetoContactsIntentPutExtra.put("participantsToRemove", (Serializable) selecttedParticipants);
				// With 50 or more selected, a toast naming the cap replaces the picker launch.
				// With 49 selected, the picker still opens.
				if (selecttedParticipants.size() >= 50) {
					AlertDialogAndNotificationUtility.showToastMessageShortCentre(BroadCastNewParticipantsActivity.this, String.format(BroadCastNewParticipantsActivity.this.getString(R.string
							.BROADCAST_PARTICIPANTS_MAX), 50));
				} else {
					ApplicationStateManagementUtility.launchActivityForResult(BroadCastNewParticipantsActivity.this, ApplicationStateManagementUtility.ADD_GROUP_CONTACTS_REQ_CODE, AllContactsActivity.class,
							renvetoContactsIntentPutExtra, "MULTICAST");
				}
			}
		});
	}

	/**
	 * Sets the action bar title and the right button text.
	 **/
	@Override
	public void setActionBarTitle() {
		TextView title = (TextView) findViewById(R.id.titleTextBar);
		title.setText(getString(R.string.BROADCAST_NEW_TITLE));
		TextView rightButtonTextBar = (TextView) findViewById(R.id.rightButtonTextBar);
		rightButtonTextBar.setText(R.string.action_bar_right_create);
	}


	/**
	 * This method is to handle left button event.
	 *
	 * @param view
	 */
	@Override
	public void leftButtonEvent(View view) {
		// closeActivity is a constant true, so START_ANIMATION is always passed.
		ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(BroadCastNewParticipantsActivity.this, GroupActivity.class, null, "ACTION_BROADCAST", BroadCastNewParticipantsActivity
				.closeActivity ? ApplicationStateManagementUtility.START_ANIMATION : ApplicationStateManagementUtility.DEFAULT_ANIMATION);
	}

	@Override
	public void rightButtonEvent(View view) {
		// Without a connection, the button does nothing further.
		if (!RenvetoManager.isConnectedNotification(BroadCastNewParticipantsActivity.this))
			return;
		if (isValid()) {
			// The confirmation has no cancel button (showCancel is false). Its listener starts the
			// server registration.
			showDialog("IMPORTANT", getString(R.string.broadcast_create_creation), false, createOnClicklistener);
		}

	}
	DialogInterface.OnClickListener createOnClicklistener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int Button_Id) {
			RegisterBroadCastOnServer();
		}

	};

	/**
	 * Validity is checked again because the selection can change between the confirmation and the
	 * click. The -1 is the user data that comes back to onSuccessResult.
	 */
	public  void RegisterBroadCastOnServer(){
		if (isValid()) {
			Set<String> selectedIds = ListUtil.convertContactListIntoJidSet(selecttedParticipants);
			CreateBroadcastTask executeBroadCastOnServer = new CreateBroadcastTask(this, groupSubject, null, selectedIds, -1);
			executeBroadCastOnServer.execute();
		}
	}

	/**
	 * Used by error dialogs: returns to GroupActivity and closes the activities above it.
	 */
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int Button_Id) {
			ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(BroadCastNewParticipantsActivity.this, GroupActivity.class, ApplicationStateManagementUtility.START_ANIMATION);
		}

	};

	/**
	 * Checks the subject before the selection and shows a toast only for the first failure.
	 * Example: with a subject set and a picker result returned, but every participant deleted, it
	 * shows NEW_GROUP_CREATE_SELECTION_ERROR and returns false.
	 */
	public boolean isValid() {
		if (groupSubject == null) {
			AlertDialogAndNotificationUtility.showToastMessageShortCentre(this, getText(R.string.BROADCAST_NEW_DESCRIPTION).toString());
			return false;
		}
		if (groupContactsList != null) {
			if (selecttedParticipants.size() > 0) {
				return true;
			} else {
				AlertDialogAndNotificationUtility.showToastMessageShortCentre(this, getText(R.string.NEW_GROUP_CREATE_SELECTION_ERROR).toString());
				return false;
			}
		} else {
			AlertDialogAndNotificationUtility.showToastMessageShortCentre(this, getText(R.string.NEW_GROUP_CREATE_SELECTION_ERROR).toString());
			return false;
		}

	}

	/**
	 * Every path returns true, including an invalid state, except a caught exception, which shows
	 * an error dialog and returns false. A null BJid is replaced with a generated one.
	 */
	public boolean CreateBroadcastList(String BJid,long jobServerId,List<BroadcastMembers> members ) {
		if (isValid()) {
			try {
				if(BJid==null){
					BJid=generateRoomJid();
				}
				if(members!=null){
					// Each member the server reports is marked as two-way in the shared state.
					for(BroadcastMembers member: members) {
						ApplicationStateData.getInstance().markTwoWay(member.getUserJid());
					}
				}
				final ChatWindow chatWindow = new ChatWindow();
				chatWindow.setChatType(ChatWindow.ChatType.BROADCAST);
				chatWindow.setNickname(groupSubject);
				chatWindow.setLastMessageTime(RenvetoManager.getCurrentTime());
				chatWindow.setOwned(true);
				chatWindow.setCreateDate(System.currentTimeMillis());
				chatWindow.setColor(ColorGenerator.MATERIAL.getRandomColor());
				// The insert comes before getChatWindowId is read for the temporary jid and for
				// the participant rows.
				DBAdapter.getInstance().insert(chatWindow);
				// temporary jid based on the stored window id, replaced by the broadcast jid below
				chatWindow.setSourceJid(String.format("bcTempJid_%1$s@messenger.example",chatWindow.getChatWindowId()));
                // The window is registered under the temporary jid, that entry is removed, and the
                // window is registered again under the broadcast jid. Only the final jid is left
                // in ApplicationStateData.
                ApplicationStateData.getInstance().setChatWindow(chatWindow);
				ApplicationStateData.getInstance().removeChatWindow(chatWindow.getSourceJid());
				chatWindow.setSourceJid(BJid);
				ApplicationStateData.getInstance().setChatWindow(chatWindow);
				// Participant rows are keyed by the stored window id, not by the jid.
				RenvetoManager.addBroadcastParticipants(selecttedParticipants, chatWindow.getChatWindowId());
				final List<com.synozo.android.beans.BroadCastUser> bcAllUsers=DBAdapter.getInstance().getAllBroadCastUsers(chatWindow.getChatWindowId());
				final List<com.synozo.android.beans.GroupParticipants> contactLists=DBAdapter.getInstance().getGroupParticipants(chatWindow.getSourceJid());
				// The progress dialog from CreateBroadcastTask is closed before leaving the
				// screen.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				ApplicationStateData.getInstance().addFriend(chatWindow);
				final Map<String, Serializable> actionBundle = new HashMap<String, Serializable>();
				actionBundle.put("ACTION", "ACTION_BROADCAST");
				// Returns to GroupActivity with ACTION_BROADCAST. The finish call then removes
				// this screen.
				ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(this, GroupActivity.class, null, "ACTION_BROADCAST", ApplicationStateManagementUtility.START_ANIMATION);
				finish();
				return true;
			} catch (Exception e1) {
				LogUtility.error(TAG, "Could not join conversation: IOException" + e1);
				showLoginFailureDialog(getString(R.string.HEADING_ERROR), getString(R.string.ERROR_TRY_AGAIN));
				return false;
			}
		}
		return true;
	}


	/**
	 * Shows the progress dialog on the UI thread, then calls RenvetoManager.createBroadCast off
	 * it. The result comes back through onSuccessResult or onFailureResult rather than
	 * onPostExecute.
	 */
	private class CreateBroadcastTask extends AsyncTask<String, Void, Void> {
        /**
         * A weak reference, so the pending task does not keep the activity alive on its own.
         */
        private  WeakReference<Context> mContext;
		private  String mSubject;
		private  String mBJid;
		private  Set<String> mMembers;
		private  Object mUserData;

		public CreateBroadcastTask(Context context, String subject,String BJid,Set<String> members,Object UserData){

			 this.mContext = new WeakReference<Context>(context);
			 this.mSubject=subject;
			 this.mBJid=BJid;
			 this.mMembers=members;
			 this.mUserData=UserData;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(mContext.get());
			dialog.setMessage(BroadCastNewParticipantsActivity.this.getString(R.string.creating_broadcast));
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		protected Void doInBackground(String... data) {
			// The enclosing activity is passed as the response handler, and mUserData travels with
			// the request.
			RenvetoManager.createBroadCast(mContext.get(),mSubject,null,mMembers,mUserData, BroadCastNewParticipantsActivity.this);
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Returns the current time in milliseconds with RenvetoManager.getJidPart() appended as a
	 * string.
	 */
	public String generateRoomJid() {
		// The method returns String, so getJidPart must yield a String, and the + joins the
		// millisecond digits to it rather than adding numbers.
		return  System.currentTimeMillis() +   RenvetoManager.getJidPart();
	}

	/**
	 * on clicking delete button, participant will be removed from the listView and Participant count will be updated
	 * @param position
	 * @param contact
	 */
	public void deleteParticipant( int position,ContactBean contact){
		// The same position is removed from both the adapter and the selection. The count text is
		// then reformatted with the new size.
		adapter.removeItem(position);
		selecttedParticipants.remove(position);
		adapter.notifyDataSetChanged();
		participantsNames.setText(String.format(getText(R.string.BROADCAST_PARTICIPANTS_NAME).toString(), selecttedParticipants.size()
				, 50));
	}

	private void showDialog(String title, String message, boolean showCancel, DialogInterface.OnClickListener listener) {
		// Any progress dialog is dismissed before the alert or notification is shown.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		AlertDialogAndNotificationUtility.showDialogOrNotification(this, title, message, showCancel, listener);
	}

	@Override
	public void onSuccessResult(BaseResponse responseInBundle, Object userData) {
		// Responses of any other type are ignored.
		if(responseInBundle instanceof  BroadcastInfoResponse){
			BroadcastInfoResponse broadcastInfoResponse=(BroadcastInfoResponse)responseInBundle;
			String  BJid=broadcastInfoResponse.getBroadcastJid();
              // userData is the -1 set in RegisterBroadCastOnServer. It is unboxed through an int
              // cast and then widened to long.
              long jobServerId=(int)userData;
			List<BroadcastMembers> members=broadcastInfoResponse.getBroadcastMembers();
			CreateBroadcastList(BJid,jobServerId,members);
		}
	}

	@Override
	public void onFailureResult(ErrorCode errorCode, Object userData) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		String message = getString(R.string.ERROR_TRY_AGAIN);
		// Only error code "451" shows the server's own detail; every other code shows
		// ERROR_TRY_AGAIN.
		if (errorCode.getErrorCode().equals("451")) {
			message = errorCode.getErrorDetail();

		}
		showLoginFailureDialog(getString(R.string.HEADING_ERROR), message);
	}

	/**
	 * Error dialogs have a cancel option and use listener, which returns to GroupActivity.
	 */
	private void showLoginFailureDialog(String title, String message) {
		showDialog(title, message, true, listener);
	}
}
