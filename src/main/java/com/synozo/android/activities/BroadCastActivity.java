/*
 * Lists broadcast conversations from the database in a swipeable, searchable list and routes the
 * user's actions on them. Tapping a row opens the broadcast info screen for its JID and closes
 * this screen, while the add button, icon and text each open the new-broadcast screen. A long
 * press or the row's "more" callback shows a context menu whose titles reflect the row's favourite
 * and mute state, and chosen items are delegated to RenvetoManager. Delete and clear ask for
 * confirmation first, so the target row is kept in fields that the dialog listeners read when the
 * user confirms. Every refresh goes through notifyDataSetChanged, which posts to the UI thread.
 */
package com.synozo.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.R;
import com.synozo.android.adpaters.BroadCastListAdapter;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.views.custom.RenvetoTextView;
import com.synozo.android.widget.swipelistview.BaseSwipeListViewListener;
import com.synozo.android.widget.swipelistview.SwipeListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BroadCastActivity extends QuickActionBarActivity implements BroadCastListAdapter.BroadcastListAdapterCallback, HandleServerResponse {

	private static final String TAG = BroadCastActivity.class.getCanonicalName();
	/**
	 * Filled once in initView from the database's broadcast chat windows.
	 */
	private ArrayList<ContactBean> chatList = new ArrayList<ContactBean>();
	private BroadCastListAdapter adapter;
	private SwipeListView list;
	/**
	 * Row picked for deletion, held from deleteBroadcast until the dialog is confirmed;
	 * deletePosition is the matching row index passed to list.dismiss.
	 */
	private ContactBean deleteContact;
	private int deletePosition;
	/**
	 * Chat window of the last context-menu row; the clear-confirmation listener reads it after the
	 * dialog closes.
	 */
	private ChatWindow sChatWindow;
	private Button newBroadcast;
	private RenvetoTextView textAddMore;
	private ImageView imageAddMore;
	
	private String jistid;
	
	@Override
	public void onCreateSub(Bundle savedInstanceState) {
		super.onCreateSub(savedInstanceState);
		setContentView(R.layout.broadcast_layout);
		setActionBarTitle(getString(R.string.title_activity_broadcast));
		initView();
		// list is only assigned inside initView, so registration must come after it.
		registerForContextMenu(list);
	}

	private void initView() {
		list = (SwipeListView) findViewById(R.id.broadcast_list);
		LogUtility.error(TAG, "CallingActivity:: " + getCallingActivity());

		chatList = getBroadCastList();
		adapter = new BroadCastListAdapter(BroadCastActivity.this, R.layout.chats_slideable_row, chatList);
		adapter.setCallback(this);
		list.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onClickFrontView(int position) {
				super.onClickFrontView(position);
				ContactBean contact = adapter.getItem(position);
			    // The row's source JID is handed on as "GROUP_JID" to the info screen.
			    jistid = contact.getChatWindow().getSourceJid();
			    LogUtility.debug(TAG, "Starting chat with: " + jistid);
			    HashMap<String, String> bundle = new HashMap<String, String>();
			    bundle.put("GROUP_JID", jistid);
			    ApplicationStateManagementUtility.launchActivity(BroadCastActivity.this, BroadCastInfoActivity.class,bundle);
			    // Finishing here means going back from the info screen does not return to this
			    // list.
			    BroadCastActivity.this.finish();
			}
		});
		
		list.setAdapter(adapter);
		SearchView searchBar = (SearchView) findViewById(R.id.searchBox);
		searchBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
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

		newBroadcast = (Button) findViewById(R.id.addParticipant);
		// All three add controls share the same behaviour, each through its own listener instance.
		newBroadcast.setOnClickListener(new NewOnClickListner());
		
		imageAddMore = (ImageView)findViewById(R.id.ivAddMore);
		imageAddMore.setOnClickListener(new NewOnClickListner());
		
		textAddMore = (RenvetoTextView)findViewById(R.id.tvAddMore);
		textAddMore.setOnClickListener(new NewOnClickListner());
		
	}

	/**
	 * Wraps each broadcast chat window in a ContactBean, in the order the database returns them;
	 * no windows gives an empty list.
	 */
	private ArrayList<ContactBean> getBroadCastList() {
		ArrayList<ContactBean> contacts = new ArrayList<ContactBean>();
		List<ChatWindow> windows = DBAdapter.getInstance().getBroadCastChatList();
		for (ChatWindow chatWindow : windows) {
			ContactBean cb = new ContactBean(chatWindow);
			contacts.add(cb);
		}
		return contacts;
	}

	/**
	 * Posted with runOnUiThread so it can be called from any thread. The null check covers calls
	 * made before initView has created the adapter.
	 */
	public void notifyDataSetChanged() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void deleteBroadcast(int pos, ContactBean contact) {
		deletePosition = pos;
		deleteContact = contact;
		AlertDialogAndNotificationUtility.showConfirmationDialog(this, String.format(getText(R.string.DELETE_GROUP_CONFIRMATION).toString(), contact.getChatWindow().getNickname()), new DeleteGroupOnClickListener());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		ContactBean contactBean = adapter.getItem(info.position);

		if (v.getId() == R.id.broadcast_list) {
			super.onCreateContextMenu(menu, v, menuInfo);
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.broadcast_list_ctx_menu, menu);
			if (contactBean.getChatWindow().isFavourite()) {
				menu.findItem(R.id.favorite).setTitle(getString(R.string.remove_favorites));
			}
			if (contactBean.getChatWindow().isMute()) {
				menu.findItem(R.id.mute).setTitle(getString(R.string.unmute));
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		// Stored for every item, including cancel, because clearing completes later in a dialog
		// callback that reads sChatWindow.
		sChatWindow = adapter.getItem(info.position).getChatWindow();

		switch (item.getItemId()) {
		case R.id.clearConversation:
            clearConversation();
			break;
		case R.id.mute:
            muteConversation(sChatWindow);
			return true;
		case R.id.favorite:
            setFavorite(sChatWindow);
			return true;
		case R.id.cancel:
			break;
		case R.id.info:
            openContactInfo(sChatWindow);
            return true;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void more(int pos, View view) {
		// Shows the same context menu as a long press, anchored on the given row view.
		openContextMenu(view);
	}
	private void muteConversation(ChatWindow chatWindow) {
		// Delegates to RenvetoManager, then refreshes the list so the row reflects the new state.
		RenvetoManager.muteConversation(chatWindow);
        notifyDataSetChanged();
	}
	
	private void clearConversation(){
        AlertDialogAndNotificationUtility.showConfirmationDialog(this, getString(R.string.CLEAR_CONFIRMATION), new ClearConversationOnClickListener());
	}
	
	private void setFavorite(ChatWindow chatWindow) {
		RenvetoManager.setFavorite(chatWindow);
        notifyDataSetChanged();
	}
	
	private class DeleteGroupOnClickListener implements android.content.DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
            	// Acts only on the positive button: it deletes through RenvetoManager, then
            	// removes the stored row from the swipe list and refreshes.
            	RenvetoManager.deleteBroadcast(BroadCastActivity.this, BroadCastActivity.this, deleteContact.getChatWindow());
            	list.dismiss(deletePosition);
        		notifyDataSetChanged();
            }
        }
    }
	
	private class ClearConversationOnClickListener implements android.content.DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Uses the chat window captured when the menu item was chosen, not the row under
                // the dialog.
                RenvetoManager.clearConversation(BroadCastActivity.this, sChatWindow);
                notifyDataSetChanged();
            }
        }
    }
	
	private void openContactInfo(ChatWindow chatWindow) {
		RenvetoManager.openContactInfo(this, chatWindow);
	}

	@Override
	protected void onNewReceiver(Context context, Intent intent) {

	}

	@Override
	protected void onUpdateReceiver(Context context, Intent intent) {

	}

	@Override
	public void setActionBarTitle(String title) {
		// Passes the class's simple name to the base implementation, then overwrites the visible
		// title text with the given title and sets the group icon.
		super.setActionBarTitle(this.getClass().getSimpleName());
		TextView titleText = (TextView)findViewById(R.id.titleText);
		titleText.setText(title);
		RoundedImageView ivIcon = (RoundedImageView)findViewById(R.id.ivIcon);
		ivIcon.setImageResource(R.drawable.nav_group_setting_icon);
	}
	private class NewOnClickListner implements View.OnClickListener{
        @Override
        public void onClick(View v) {
        	// Opens the new-broadcast screen without finishing this one, so going back returns
        	// here.
        	ApplicationStateManagementUtility.launchActivity(BroadCastActivity.this,BroadCastNewActivity.class);
        }
     }
	@Override
	public void onSuccessResult(BaseResponse baseResponse, Object serviceName) {
		
	}

	@Override
	public void onFailureResult(ErrorCode errorCode, Object serviceName) {
		
	}
}
