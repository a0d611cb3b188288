/*
 * Shows the user's group and broadcast chats, loaded from DBAdapter into groupList, with a search
 * box that filters the rows. From this screen the user can open, retry, leave or delete, mute,
 * favourite or clear a chat. groupList is the one list object the adapter shows. reSetGroupList
 * rebuilds it from the database on resume and on new-chat events, while OnNewMessage and
 * onFailureResult only change one entry's status. Tapping a TEMP or FAILED row starts a server
 * retry, and the result comes back through onSuccessResult or onFailureResult. Dialog listeners
 * read fields set before the dialog opens: deletePosition and deleteContact for deleting,
 * sChatWindow for clearing.
 */
package com.synozo.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.BroadcastInfoResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.GroupInfoResponse;
import com.renveto.clientapi.bean.GroupMembers;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.synozo.android.R;
import com.synozo.android.adpaters.GroupListAdapter;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.dataholder.ApplicationStateData;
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

/**
 * <code>GroupActivity</code> is view and controller for all groups/chats
 */
public class GroupActivity extends QuickActionBarActivity implements HandleServerResponse, GroupListAdapter.GroupListAdapterCallback {
    public static final String ACTION_BROADCAST = "ACTION_BROADCAST";
    private static final String TAG = GroupActivity.class.getCanonicalName();
    // group list
    private SwipeListView list;
    private FloatingActionButton newActionFloatingButton;
    // add more
    private RenvetoTextView textAddMore;
    // group list list
    private ArrayList<ContactBean> groupList = new ArrayList<ContactBean>();
    // action bar items
    private TextView actionBarTitle;
    private ImageView imageAddMore;
    private GroupListAdapter adapter;
    private Button newBroadcast;
    private String action;
    /**
     * Row index and contact chosen in deleteGroup, read later by DeleteGroupOnClickListener when
     * the user confirms; a second deleteGroup call before the dialog is answered overwrites both.
     */
    private int deletePosition;
    private ContactBean deleteContact;
    /**
     * Source JID of the row last tapped in onClickFrontView, used for the retry call and as the
     * GROUP_JID extra.
     */
    private String jistid;
    /**
     * Chat window of the row whose context menu item was last selected;
     * ClearConversationOnClickListener reads it when the clear dialog is confirmed.
     */
    private ChatWindow sChatWindow;
    /**
     * Passes each received intent to OnNewMessage, the same handling onNewReceiver uses.
     */
    private BroadcastReceiver newChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            OnNewMessage(context, intent);
        }
    };

    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);
        setContentView(R.layout.group_layout);
        Intent intent = getIntent();
        if (intent != null) {
            action = intent.getAction();
            // The null check comes first because getAction returns null for an intent without an
            // action; only the notification action cancels the pending notification.
            if (action != null && action.equals("ADD_GROUP_MSG_NOTIFICATION")) {
                // cancel notification
                AlertDialogAndNotificationUtility.cancelNotification(this);
            }
        }
        // initialize
        initView();
        // register list view for context menu
        registerForContextMenu(list);
    }

    private void setActionBarTitle() {
        setActionBarTitle(getString(R.string.title_activity_group));
    }

    /**
     * initialize view of group activity
     */
    private void initView() {
        newActionFloatingButton = (FloatingActionButton) findViewById(R.id.fabNewAction);
        newActionFloatingButton.setOnClickListener(new NewOnClickListner());

        // group list
        list = (SwipeListView) findViewById(R.id.group_list);

        // initialize adapter
        adapter = new GroupListAdapter(this, R.layout.chats_slideable_row, groupList);
        // Lets the adapter call back into deleteGroup and doMore for a row's buttons.
        adapter.setCallback(this);

        list.setSwipeListViewListener(new BaseSwipeListViewListener() {

            @Override
            public void onClickFrontView(int position) {
                super.onClickFrontView(position);

                // starting conversation with this contact
                ChatWindow chatWindow = adapter.getItem(position).getChatWindow();
                jistid = chatWindow.getSourceJid();

                // Tapping a row depends on its status. RETRY shows only a toast, so a pending
                // creation is not sent twice. TEMP or FAILED is marked RETRY and retried. Any
                // other status opens the info screen.
                ChatWindow.ChatStatus chatStatus = adapter.getItem(position).getChatWindow().getChatStatus();
                if (chatStatus.equals(ChatWindow.ChatStatus.RETRY)) {
                    AlertDialogAndNotificationUtility.showToastMessageShortCentre(GroupActivity.this, getText(R.string.creating_group).toString());
                    return;
                }
                if (chatStatus.equals(ChatWindow.ChatStatus.TEMP) || chatStatus.equals(ChatWindow.ChatStatus.FAILED)) {
                    // The status is set to RETRY before the request starts, so a second tap while
                    // it is pending falls into the RETRY branch above.
                    adapter.getItem(position).getChatWindow().setChatStatus(ChatWindow.ChatStatus.RETRY);
                    notifyDataSetChanged();
                    retryCreateGroup(GroupActivity.this, jistid, chatStatus);
                    AlertDialogAndNotificationUtility.showToastMessageShortCentre(GroupActivity.this, getText(R.string.creating_group).toString());
                    return;
                }
                LogUtility.debug(TAG, "Starting chat with: " + jistid);

                final HashMap<String, String> bundle = new HashMap<String, String>();
                bundle.put("GROUP_JID", jistid);

                // Broadcast chats open BroadCastInfoActivity, and all other chats open
                // GroupInfoActivity; both receive the JID under GROUP_JID.
                if (chatWindow.isBroadCastChat()) {
                    ApplicationStateManagementUtility.launchActivity(GroupActivity.this, BroadCastInfoActivity.class, bundle);
                } else {
                    ApplicationStateManagementUtility.launchActivity(GroupActivity.this, GroupInfoActivity.class, bundle);
                }

            }


        });

        list.setAdapter(adapter);

        final SearchView searchBox = (SearchView) findViewById(R.id.searchBox);
        searchBox.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(final String newQuery) {
                LogUtility.debug("SearchView -> onQueryTextSubmit", "Called");
                // Submitting and typing both run the adapter's filter on the same text. Returning
                // false leaves SearchView's default handling in place.
                adapter.getFilter().filter(newQuery);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newQuery) {
                LogUtility.debug("SearchView -> onQueryTextChange", "Called");
                adapter.getFilter().filter(newQuery);
                return false;
            }
        });

        // set title
        setActionBarTitle();
    }

    @Override
    protected void onUpdateReceiver(Context context, Intent intent) {

    }

    protected void retryCreateGroup(GroupActivity activity, String jid, ChatWindow.ChatStatus status) {
        // This activity is both the context and the HandleServerResponse, so the outcome arrives
        // in onSuccessResult or onFailureResult.
        GroupManager.getInstance().retryCreateGroupChat(this, jid, status, null, this);
    }


    @Override
    public void onSuccessResult(BaseResponse data, Object object) {
        // object is the ChatWindow sent with the request. On success the chat is rebuilt under the
        // server's group JID and members, keeping the old chat window id. The list is then
        // reloaded from the database.
        if (data instanceof GroupInfoResponse) {
            GroupInfoResponse groupInfoResponse = (GroupInfoResponse) data;
            ChatWindow chatWindow = (ChatWindow) object;
            String groupJID = groupInfoResponse.getGroupJid();
            List<GroupMembers> groupMembers = groupInfoResponse.getGroupMembers();
            // initializing chat window
            GroupManager.getInstance().CreateGroupChat(this, groupJID, groupMembers, chatWindow.getChatWindowId(), null);
            // get updated chat window list
            reSetGroupList();
            notifyDataSetChanged();

        } else if (data instanceof BroadcastInfoResponse) {

        }
    }

    @Override
    public void onFailureResult(ErrorCode error, Object object) {
        super.onFailureResult(error, object);
        // On failure the matching row goes back to TEMP, so the next tap retries. The row is found
        // by looking up the contact for the chat window id, or by wrapping the window in a new
        // ContactBean. indexOf then relies on ContactBean equality.
        if (object != null) {
            ChatWindow chatWindow = ((ChatWindow) object);
            ContactBean chatContact = ApplicationStateData.getInstance().getFriend(chatWindow.getChatWindowId());
            if (chatContact == null) {
                chatContact = new ContactBean(chatWindow);
            }
            int index = groupList.indexOf(chatContact);
            groupList.get(index).getChatWindow().setChatStatus(ChatWindow.ChatStatus.TEMP);
            adapter.setItemList(groupList);
            notifyDataSetChanged();
        }
    }

    /**
     * this method will notify in ui thread
     */
    public void notifyDataSetChanged() {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise. This allows server callbacks to refresh the list. The null check covers calls
        // made before initView has created the adapter.
        runOnUiThread(new Runnable() {
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void onPauseSub() {
        super.onPauseSub();

    }

    @Override
    protected void onNewReceiver(Context context, Intent intent) {
        OnNewMessage(context, intent);
    }

    @Override
    protected void onNewChatReciever(Context context, Intent intent) {
        // A new-chat event always reloads the whole list instead of patching one entry.
        reSetGroupList();
    }

    @Override
    public void onResumeSub() {
        super.onResumeSub();
        // Reloads on every resume, so the rows match the database each time the screen returns.
        reSetGroupList();
    }


    private void OnNewMessage(Context context, Intent intent) {
        // getting new chat window
        Bundle extra = intent.getExtras();
        if (extra != null) {
            ChatWindow newChat = (ChatWindow) extra.getSerializable("NEW_CHAT");
            if (newChat != null) {
                // Same lookup as onFailureResult. A chat already in the list only takes the new
                // status. An unknown chat, where indexOf returns -1, triggers a full reload so it
                // appears.
                ContactBean chatContact = ApplicationStateData.getInstance().getFriend(newChat.getChatWindowId());
                if (chatContact == null) {
                    chatContact = new ContactBean(newChat);
                }
                int index = groupList.indexOf(chatContact);
                if (index >= 0) {
                    groupList.get(index).getChatWindow().setChatStatus(newChat.getChatStatus());
                    adapter.setItemList(groupList);
                } else {
                    reSetGroupList();
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * update group list
     */
    protected void reSetGroupList() {
        // refresh group list
        groupList.clear();
        // groupList is cleared first and refilled in database order, with one row per chat window
        // returned.
        List<ChatWindow> chatList = DBAdapter.getInstance().getGroupChatList();
        for (ChatWindow ch : chatList) {
            ContactBean chatContact = ApplicationStateData.getInstance().getFriend(ch.getChatWindowId());
            if (chatContact == null) {
                chatContact = new ContactBean(ch);
            }
            // Broadcast participants are looked up by chat window id, and group participants by
            // source JID.
            if (ch.isBroadCastChat()) {
                chatContact.setParticipants(RenvetoManager.getBroadCastParticipantNames(ch.getChatWindowId()));
            } else {
                chatContact.setParticipants(RenvetoManager.getGroupParticipantNames(ch.getSourceJid()));
            }
            groupList.add(chatContact);
        }
        adapter.setItemList(groupList);
        // Unlike notifyDataSetChanged above, this notifies the adapter directly on the calling
        // thread.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setActionBarTitle(String title) {
        // The superclass receives the class's simple name, while the visible title text and the
        // icon are set here from the argument.
        super.setActionBarTitle(this.getClass().getSimpleName());

        actionBarTitle = (TextView) findViewById(R.id.titleText);
        actionBarTitle.setText(title);
        RoundedImageView image = (RoundedImageView) findViewById(R.id.ivIcon);
        image.setImageResource(R.drawable.nav_group_setting_icon);
    }

    @Override
    public void deleteGroup(int position, ContactBean friend) {
        // get contact for position
        deletePosition = position;
        deleteContact = friend;
        // show alert
        String message = getString(R.string.EXIT_GROUP_CONFIRMATION);
        // A group the user has already left gets the delete wording; otherwise the exit wording is
        // used. Either string is formatted with the chat's nickname.
        if (friend.getChatWindow().isLeft()) {
            message = getString(R.string.DELETE_GROUP_CONFIRMATION);
        }
        AlertDialogAndNotificationUtility.showConfirmationDialog(this, String.format(message, friend.getChatWindow().getNickname()),
                new DeleteGroupOnClickListener());
    }

    @Override
    public void doMore(View view, int position, ContactBean friend) {
        // Opens the context menu registered on the list in onCreateSub, so the menu is built by
        // onCreateContextMenu.
        openContextMenu(view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        ContactBean item = adapter.getItem(info.position);

        switch (v.getId()) {
            case R.id.group_list:
                super.onCreateContextMenu(menu, v, menuInfo);
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.broadcast_list_ctx_menu, menu);
                // Menu titles reflect the row's current state: a favourite shows the remove
                // option, and a muted chat shows unmute.
                if (item.getChatWindow().isFavourite()) {
                    menu.findItem(R.id.favorite).setTitle(getString(R.string.remove_favorites));
                }
                if (item.getChatWindow().isMute()) {
                    menu.findItem(R.id.mute).setTitle(getString(R.string.unmute));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ContactBean contactBean = adapter.getItem(info.position);
        // Kept in a field because the clear confirmation dialog answers later and must act on this
        // same chat window.
        sChatWindow = contactBean.getChatWindow();
        switch (item.getItemId()) {
            case R.id.info:
                openContactInfo(sChatWindow);
                return true;
            case R.id.mute:
                muteConversation(sChatWindow);
                return true;
            case R.id.favorite:
                setFavorite(sChatWindow);
                return true;
            // Clear and cancel break out of the switch and still return true, marking the item as
            // handled; the info, mute and favourite cases return directly.
            case R.id.clearConversation:
                clearConversation();
                break;
            case R.id.cancel:
                //Cancel

                break;
            default:
                // Item ids not listed here go to the superclass.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void muteConversation(ChatWindow sChatWindow) {
        RenvetoManager.muteConversation(sChatWindow);
        notifyDataSetChanged();
    }

    private void clearConversation() {
        AlertDialogAndNotificationUtility.showConfirmationDialog(this, getString(R.string.CLEAR_CONFIRMATION), new ClearConversationOnClickListener());
    }

    private class ClearConversationOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Clears only when the positive button is pressed; the negative button does
                    // nothing.
                    RenvetoManager.clearConversation(GroupActivity.this, sChatWindow);
                    notifyDataSetChanged();

                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        }
    }


    private void setFavorite(ChatWindow sChatWindow) {
        RenvetoManager.setFavorite(sChatWindow);
        notifyDataSetChanged();
    }

    private void openContactInfo(ChatWindow chatWindow) {
        RenvetoManager.openContactInfo(this, chatWindow);
    }

    //Delete Group
    private class DeleteGroupOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // delete group
                    if (deleteContact.getChatWindow().isLeft()) {
                        GroupManager.getInstance().deleteGroup(GroupActivity.this, deleteContact.getChatWindow());
                        adapter.removeItem(deleteContact);
                        list.dismiss(deletePosition);
                    } else {
                        if (RenvetoManager.allowExit(deleteContact.getChatWindow())) {
                            ChatWindow chatWindow = deleteContact.getChatWindow();
                            chatWindow.setLeft(true);
                            chatWindow.setOwned(false);
                            ApplicationStateData.getInstance().setChatWindow(chatWindow);
                            GroupManager.getInstance().leaveRoom(chatWindow.getSourceJid(), GroupActivity.this);
                        } else {
                            AlertDialogAndNotificationUtility.showToastMessageShortCentre(GroupActivity.this, getText(R.string.group_make_admin_message).toString());
                        }
                    }
                    // Runs after every positive-button branch, including the refused exit, so the
                    // rows reflect any status change.
                    notifyDataSetChanged();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        }
    }

    /**
     * class for adding new group chat
     */
    private class NewOnClickListner implements View.OnClickListener {
        public void onClick(View v) {
            // The floating action button opens GroupNewActivity to create a new group.
            ApplicationStateManagementUtility.launchActivity(GroupActivity.this, GroupNewActivity.class);
        }
    }
}
