/*
 * Shows and edits one broadcast list: its subject, its participants and its creation date, with
 * actions to message the broadcast, add or remove recipients, clear the conversation or delete the
 * broadcast. Participants are loaded from the local database into participantsList, and a sentinel
 * entry with id "-1" is appended as the last row so that tapping it opens the contact picker.
 * Edits from the subject editor, the contact picker and row removal only change the screen and set
 * the changes flag. Leaving, or pressing the right button, while changes is set shows a
 * confirmation dialog. Confirming it writes the participants to the database and sends the subject
 * and member JIDs to the server.
 */
package com.synozo.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.BroadcastInfoResponse;
import com.renveto.clientapi.bean.BroadcastMembers;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.R;
import com.synozo.android.adpaters.BroadCastParticipantListAdapter;
import com.synozo.android.beans.BroadCastUser;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.ListUtil;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.widget.swipelistview.BaseSwipeListViewListener;
import com.synozo.android.widget.swipelistview.SwipeListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Also receives row callbacks from the participant adapter (delete, more) and server results for
 * the broadcast update it sends.
 */
public class BroadCastInfoActivity extends QuickActionBarActivity implements BroadCastParticipantListAdapter.ParticipantListAdapterCallback, HandleServerResponse {

    private static final String TAG = BroadCastInfoActivity.class.getCanonicalName();

    private static final int CONTEXT_ITEM_MESSAGE = 1;
    private static final int CONTEXT_ITEM_CALL = 2;
    private static final int CONTEXT_ITEM_VIEW = 3;
    private static final int CONTEXT_ITEM_REMOVE = 4;

    private TextView groupSubject;
    private TextView participantsNames;
    private TextView createdAt;

    private LinearLayout upperPartition;
    private RelativeLayout subjectParent;

    private ImageButton newMessageBtn;
    private TextView textSendMessage;

    private SearchView searchView;
    private View deleteBtn;
    private View clearConversationBtn;

    /**
     * JID of the broadcast, read from the launching intent's "id" extra; DoMessage opens the chat
     * for it.
     */
    private String jitid;
    /**
     * Contact under the last long-pressed row, set in onContextItemSelected.
     */
    private ContactBean sContact;

    private String subjectText;
    /**
     * Participants in display order, with the sentinel row kept as the last element while the
     * screen is open; the adapter is given this list.
     */
    private List<ContactBean> participantsList;
    private Button addParticipants;
    private ContactBean contact;
    private View activityRootView;
    private BroadCastParticipantListAdapter adapter;

    /**
     * Points at whichever of rightButtonText or rightButtonIcon enableChanges last made visible.
     */
    private Button rightButton;
    private Button rightButtonText;
    private Button rightButtonIcon;

    /**
     * Contacts returned by the picker; they replace the whole participant list rather than being
     * appended to it.
     */
    private List<ContactBean> newParticipantsList;
    private List<ContactBean> selectedParticipants = new ArrayList<ContactBean>();

    /**
     * True once the subject or the participants were edited and not yet saved or discarded; it
     * decides whether leaving asks for confirmation.
     */
    private boolean changes;

    private SwipeListView list;
    /**
     * Extras for the contact picker; "participantsToRemove" carries the current list so the picker
     * can take it into account.
     */
    private Map<String, Serializable> renvetoContactsIntentPutExtra = new HashMap<String, Serializable>();

    /**
     * Id of the trailing add-participants row; rows are compared against it with equals, so any
     * contact whose id is "-1" would be treated as that row.
     */
    private Object nonSwipeitemId = "-1";
    /**
     * Chat window of the broadcast, resolved in onCreateSub; the save, clear and delete actions
     * all operate on it.
     */
    private ChatWindow broadCastChatWindow;


    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);
        setContentView(R.layout.broadcast_info_layout);
        initViews();
        registerForContextMenu(list);
        setActionBarTitle(getClass().getSimpleName());
        Intent intent = getIntent();
        if (intent != null) {
            intent.getAction();
            // The "id" extra must be a HashMap holding "GROUP_JID"; any other type makes the cast
            // below throw.
            final Object extra = getIntent().getSerializableExtra("id");


            jitid = (String) ((HashMap) extra).get("GROUP_JID");
            LogUtility.debug(TAG, "jitid: " + jitid);


            if (jitid != null) {

                broadCastChatWindow = ApplicationStateData.getInstance().getAddChatWindow(jitid, ChatWindow.ChatType.BROADCAST);
                subjectText = broadCastChatWindow.getNickname();
                groupSubject.setText(subjectText);

                participantsList = getParticipants(broadCastChatWindow.getChatWindowId());
                // The count is formatted before the sentinel is added, so it is the real number of
                // recipients, shown against the fixed maximum of 50. For example, 12 recipients
                // gives arguments 12 and 50.
                participantsNames.setText(String.format(getText(R.string.BROADCAST_PARTICIPANTS_NAME).toString(), participantsList.size(), 50));
                adapter.setOwner(broadCastChatWindow.isOwned());

                // The sentinel is appended last so that position checks against nonSwipeitemId
                // find it at the end of the list.
                ContactBean contactNonSwipeRow  = new ContactBean (new ChatWindow ("-1"));
                contactNonSwipeRow.setId(nonSwipeitemId);

                participantsList.add(contactNonSwipeRow);
                adapter.setItemList(participantsList);
                adapter.notifyDataSetChanged();

                // A create date of 0 or less leaves the footer's created-at text as it is in the
                // layout.
                if (broadCastChatWindow.getCreateDate() > 0) {
                    createdAt.setText(String.format(getString(R.string.created_at), DateTimeUtility.formatUserFriendlyDate(new Date(broadCastChatWindow.getCreateDate()))));
                }

            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ADD_GROUP_CONTACTS_REQ_CODE is the contact picker launched by addMoreParticipants; 4200
        // is the subject editor launched from the header.
        switch (requestCode) {
            case ApplicationStateManagementUtility.ADD_GROUP_CONTACTS_REQ_CODE:
                // A confirmed pick sets changes even if the returned list is empty; in that case
                // the displayed list is left unchanged.
                if (resultCode == RESULT_OK) {

                    enableChanges(true);
                    // The picker must return the "GROUP_MEMBER_LIST" extra; a missing one makes
                    // the size check throw.
                    newParticipantsList = (List<ContactBean>) data.getSerializableExtra("GROUP_MEMBER_LIST");

                    if (newParticipantsList.size() > 0) {
                        // rightButton was just switched to the text button by enableChanges(true),
                        // so the label goes on the visible button.
                        rightButton.setText(getString(R.string.save));

                        //Remove nonSwipe row
                        if (participantsList.get(participantsList.size() - 1).getId().equals(nonSwipeitemId))
                            participantsList.remove(participantsList.size() - 1);

                        participantsList.clear();
                        participantsList.addAll(newParticipantsList);

                        // The count is taken after addAll and before the sentinel is re-added, so
                        // it equals the number of picked contacts.
                        participantsNames.setText(String.format(getText(R.string.BROADCAST_PARTICIPANTS_NAME).toString(), participantsList.size(), 50));

                        //add the row again
                        ContactBean contactNonSwipeRow  = new ContactBean (new ChatWindow ("-1"));
                        contactNonSwipeRow.setId(nonSwipeitemId);
                        participantsList.add(contactNonSwipeRow);
                        adapter.setItemList(participantsList);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // do nothing
                    changes = changes ? true : false;
                }
                break;
            case 4200:
                // Any result other than cancel is accepted, so the editor must always return
                // EDIT_FIELD_KEY. An all-blank subject is ignored, although changes is still set.
                if (resultCode !=  RESULT_CANCELED){
                    enableChanges(true);
                    String EditField = data.getStringExtra(InfoEditActivity.EDIT_FIELD_KEY);
                    if (!EditField.trim().isEmpty())
                        saveSubject(EditField);
                }
                else
                    changes = (changes?true:false);

                break;
        }
        UIUtility.hideKeyboard(this);
    }

    /**
     * Sets the flag and swaps the right button in one step. The text button is shown while there
     * are unsaved edits, and the icon button otherwise.
     */
    private void enableChanges(boolean changes) {
        this.changes = changes;
        if (this.changes) {
            rightButtonIcon.setVisibility(View.GONE);
            rightButtonText.setVisibility(View.VISIBLE);
            rightButton = rightButtonText;
        } else {
            rightButtonText.setVisibility(View.GONE);
            rightButtonIcon.setVisibility(View.VISIBLE);
            rightButton = rightButtonIcon;
        }
    }


    @Override
    protected void onPauseSub() {
        // Dropping the focus when the screen pauses keeps the search box from holding input focus
        // after returning.
        if (searchView.hasFocus()) {
            searchView.clearFocus();
        }
        super.onPauseSub();
    }


    /**
     * Only updates the screen and subjectText; nothing is stored until the save dialog is
     * confirmed.
     */
    private void saveSubject(String EditField) {
        subjectText = EditField;
        groupSubject.setText(EditField);
    }


    /**
     * Header and footer views are inflated separately and added to the list, so their widgets are
     * found through those views rather than the activity. Every adapter position is therefore one
     * less than the list position.
     */
    private void initViews() {

        View footer = View.inflate(this, R.layout.broadcast_info_footer_layout, null);
        View header = View.inflate(this, R.layout.broadcast_info_header_layout, null);


        // footer
        createdAt = (TextView) footer.findViewById(R.id.tvCreatedAt);


        // header
        participantsNames = (TextView) header.findViewById(R.id.participantsNames);
        activityRootView = findViewById(R.id.mainLayout);
        upperPartition = (LinearLayout) header.findViewById(R.id.upperHalf);
        subjectParent = (RelativeLayout) header.findViewById(R.id.newSubjectParent);

        newMessageBtn = (ImageButton) header.findViewById(R.id.newMessageBtn);
        newMessageBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoMessage();
            }
        });

        textSendMessage = (TextView) header.findViewById(R.id.textSendMessage);
        textSendMessage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoMessage();
            }
        });


        list = (SwipeListView) findViewById(R.id.groupContactsList);
        // add header and footer
        list.addHeaderView(header);
        list.addFooterView(footer);

        // The adapter starts with an empty list and receives participantsList in onCreateSub.
        adapter = new BroadCastParticipantListAdapter(this, R.layout.renveto_slideable_contact_list_item, new ArrayList<ContactBean>(), true);
        adapter.setCallback(this);

        list.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onClickFrontView(int position) {
                // The list position is shifted by one for the header; for example, the first
                // participant row at list position 1 is adapter item 0.
                final ContactBean contact = adapter.getItem(position - 1);
                if (contact != null && contact.getId().equals(nonSwipeitemId)){
                    addMoreParticipants();
                }
            }

            // the add-participants row cannot be swiped
            public int onChangeSwipeMode(int position) {
                // Any other row returns -1.
                if (isNonSwipeRow(position -1))
                    return 0;
                else
                    return -1;


            }
        });

        list.setAdapter(adapter);

        groupSubject = (TextView) header.findViewById(R.id.groupsubject);
        groupSubject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BroadCastInfoActivity.this, InfoEditActivity.class);
                // The editor receives the current subject, a title and a 25-character limit, and
                // answers with request code 4200 in onActivityResult.
                intent.putExtra("EDIT_STATUS", subjectText);
                intent.putExtra("EDIT_TITILE", getString(R.string.BROADCAST_INFO_TITLE));
                intent.putExtra("EDIT_TEXT_COUNT", 25);
                startActivityForResult(intent, 4200);
            }
        });


        searchView = (SearchView) header.findViewById(R.id.searchBox);
        // Submitting and typing both filter the adapter on the query text; returning false leaves
        // any default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                adapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.getFilter().filter(newText);
                return false;
            }
        });


        addParticipants = (Button) header.findViewById(R.id.addParticipant);
        addParticipants.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               addMoreParticipants();
            }
        });


        deleteBtn = footer.findViewById(R.id.exitParent);
        clearConversationBtn = footer.findViewById(R.id.clearParent);
        setListeners();
    }


    /**
     * Takes an adapter position, which is already corrected for the header, and throws if the item
     * at it is null.
     */
    private boolean isNonSwipeRow(int position) {
        ContactBean contact = adapter.getItem(position);
        if (contact.getId().equals(nonSwipeitemId ))
            return true;
        else
            return false;
    }


    private void addMoreParticipants() {

        if (!RenvetoManager.isConnectedNotification(this)) {
            return;
        }

        // The list passed here still contains the sentinel row.
        renvetoContactsIntentPutExtra.put("participantsToRemove", (Serializable) participantsList);

        // The size check runs on participantsList as it is at this point, sentinel row excluded.
        if (participantsList.size() - 1 >= 50){
            // For example, 50 recipients plus the sentinel gives a size of 51; 51 - 1 = 50 is not
            // below 50, so the toast is shown instead of the picker.
            AlertDialogAndNotificationUtility.showToastMessageShortCentre(BroadCastInfoActivity.this,String.format(getString(R.string.BROADCAST_PARTICIPANTS_MAX), 50));
        }
        else
        ApplicationStateManagementUtility.launchActivityForResult(BroadCastInfoActivity.this, ApplicationStateManagementUtility.ADD_GROUP_CONTACTS_REQ_CODE, AllContactsActivity.class, renvetoContactsIntentPutExtra, "MULTICAST");
    }


    /**
     * Both footer actions ask for confirmation first; the work is done in the dialog listeners
     * below.
     */
    private void setListeners() {
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = String.format(getText(R.string.DELETE_GROUP_CONFIRMATION).toString(), groupSubject.getText());
                AlertDialogAndNotificationUtility.showConfirmationDialog(BroadCastInfoActivity.this, message, new DeleteGroupOnClickListener());
            }
        });

        clearConversationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = getString(R.string.DELETE_CHAT_CONFIRMATION);
                AlertDialogAndNotificationUtility.showConfirmationDialog(BroadCastInfoActivity.this, message, new ClearConversationOnClickListener());
            }
        });
    }


    /**
     * Builds a new mutable list, so the caller can append the sentinel row. Each stored broadcast
     * user is resolved to its chat window, and users whose window is not found are skipped. Every
     * contact gets the window's JID and nickname, an empty third value and Uri.EMPTY as its image.
     */
    public List<ContactBean> getParticipants(long chatWindowId) {

        List<ContactBean> contactList = new ArrayList<ContactBean>();

        //get the broadcast users of the chatwindow
        List<BroadCastUser> broadCastUserList = DBAdapter.getInstance().getAllBroadCastUsers(chatWindowId);

        for (BroadCastUser broadCastUser : broadCastUserList) {

            // Get information about the contact
            ChatWindow chatWindow = DBAdapter.getInstance().getChatWindow(broadCastUser.getUserChatWindowId());
            if (chatWindow != null) {
                Uri imageUri = Uri.EMPTY;
                LogUtility.debug(TAG, "CONTACTS: " + chatWindow.getSourceJid() + " " + chatWindow.getNickname() + "  " + imageUri);
                ContactBean contact2 = new ContactBean(chatWindow.getSourceJid(), chatWindow.getNickname(), "", imageUri);
                contact2.setChatWindow(chatWindow);
                contactList.add(contact2);
            }

        }

        return contactList;

    }


    @Override
    public void deleteParticipant(int position, ContactBean contact) {
        // Swipe-delete from the adapter goes through the same path as the context-menu remove.
        removeParticipant(position, contact);
    }


    @Override
    public void doMore(View v, int position, ContactBean contact) {
        // Opening the menu on the row view ends in onCreateContextMenu, which reads the row
        // position from the menu info.
        openContextMenu(v);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The position is shifted by one for the list header, as in the click listener.
        ContactBean contactItem = adapter.getItem(info.position - 1);
        // The sentinel row gets no menu. Other rows get one only when the menu comes from the
        // participant list.
        if (contactItem != null && !contactItem.getId().equals(nonSwipeitemId )) {

            if (v.getId() == R.id.groupContactsList) {
                super.onCreateContextMenu(menu, v, menuInfo);
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.broadcast_more_menu, menu);
            }

        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // Header offset again: the menu info holds list positions, and the adapter and
        // participantsList use positions one lower.
        int position  = info.position - 1;
        sContact = adapter.getItem(position);
        int itemId = item.getItemId();
        switch(itemId) {

            case R.id.message:
                messageParticipant(sContact);
                return true;
            case R.id.remove:
                removeParticipant(position, sContact);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }


    /**
     * Removes the same index from the adapter and from participantsList, so both must hold the
     * rows in the same order. The displayed count subtracts one for the sentinel: with 3
     * recipients plus the sentinel, the list drops to 4 - 1 = 3 entries and shows 2.
     */
    private void removeParticipant(int position, ContactBean contact) {

        enableChanges(true);
        adapter.removeItem(position);
        // The refresh is posted to the UI thread through the activity's notifyDataSetChanged.
        notifyDataSetChanged();
        participantsList.remove(position);
        participantsNames.setText(String.format(getText(R.string.BROADCAST_PARTICIPANTS_NAME).toString(), participantsList.size() -1, 50));
    }


    private void messageParticipant(ContactBean participant)
    {
        // Opens the one-to-one chat with the participant's own JID and closes this screen.
        String jid = participant.getChatWindow().getSourceJid();

        HashMap<String, Object> extras = new HashMap<String, Object>();
        extras.put("JITID_VALUE", jid);

        ApplicationStateManagementUtility.launchActivity(this, ChatActivity.class, extras);
        finish();
    }


    @Override
    public void onFailureResult(ErrorCode errorCode, Object requestData) {
    }

    @Override
    public void onSuccessResult(BaseResponse response, Object requestData) {
        // After a broadcast update, each member JID in the reply is marked two-way in the
        // application state.
        if (response instanceof BroadcastInfoResponse) {
            BroadcastInfoResponse broadcastInfoResponse = (BroadcastInfoResponse) response;
            List<BroadcastMembers> broadcastMembersList = broadcastInfoResponse.getBroadcastMembers();
            for (BroadcastMembers broadcastMember : broadcastMembersList) {


                ApplicationStateData.getInstance().markTwoWay(broadcastMember.getUserJid());
            }
        }
    }


    @Override
    protected void onNewReceiver(Context context, Intent intent) {
        //not used here in this case
    }


    @Override
    protected void onUpdateReceiver(Context context, Intent intent) {
        //not used here in this case
    }


    /**
     * Wraps the adapter refresh in runOnUiThread, so it can be called from any thread.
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
    public void setActionBarTitle(String title) {
        // The argument is ignored here; the base class always gets the class's simple name.
        super.setActionBarTitle(this.getClass().getSimpleName());
        rightButtonText = (Button) findViewById(R.id.rightButtonText);
        rightButtonIcon = (Button) findViewById(R.id.rightButton);
        // The icon button starts as rightButton, which matches the state with no unsaved changes.
        rightButton = rightButtonIcon;

        String viewText;

        // When subjectText is set, the passed title is shown instead of the resource string.
        if (subjectText == null)
            viewText = getString(R.string.BROADCAST_INFO_TITLE);
        else
            viewText = title;

        TextView titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText(viewText);
        RoundedImageView icon = (RoundedImageView) findViewById(R.id.ivIcon);
        icon.setImageResource(R.drawable.nav_broadcast_icon);



    }



    @Override
    public void rightButtonEvent(View v) {


        // With unsaved edits the right button opens the save dialog; otherwise the base class
        // handles it.
        if (changes) {
            DoChanges();

        } else
            super.rightButtonEvent(v);
    }

    /**
     * Handles both buttons of the save dialog. The flag is cleared before onBackNavigation,
     * otherwise that call would open the dialog again instead of leaving.
     */
    private class SaveOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            if (which==DialogInterface.BUTTON_POSITIVE) {

                enableChanges(false);
                //Update status subject and participants
                DBAdapter.getInstance().removeAllBroadCastParticipant(broadCastChatWindow.getChatWindowId());

                //Remove nonSwipeRow
                participantsList.remove(participantsList.size() -1);
                RenvetoManager.addBroadcastParticipants(participantsList, broadCastChatWindow.getChatWindowId());

                Set<String> jids = ListUtil.convertContactListIntoJidSet(participantsList);
                String subjectResult = groupSubject.getText().toString().trim();
                broadCastChatWindow.setNickname(subjectResult);

                ApplicationStateData.getInstance().setChatWindow(broadCastChatWindow);

                // This activity is passed as the response handler, so the server reply reaches
                // onSuccessResult.
                RenvetoManager.updateBroadCastInfo(BroadCastInfoActivity.this,subjectResult, broadCastChatWindow.getSourceJid(), jids, 0, BroadCastInfoActivity.this);


                onBackNavigation();
            }
            else {

                // Any other button discards the edits: the flag is cleared and the screen is left
                // without saving.
                enableChanges(false);
                onBackNavigation();
            }


        }
    }


    private void DoChanges() {
        // The same listener class handles the positive and the negative button, and the dialog's
        // final argument is an empty string.
        AlertDialogAndNotificationUtility.showConfirmationDialog(BroadCastInfoActivity.this, getString(R.string.SAVE_CHANGES_CONFIRMATION), new SaveOnClickListener(), new SaveOnClickListener(), "");
    }


    @Override
    public void leftButtonEvent(View v) {
        onBackNavigation();
    }


    @Override
    public void onBackPressed() {
        onBackNavigation();
    }


    private class ClearConversationOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Clears the conversation but keeps the broadcast and this screen open.
                RenvetoManager.deleteConversation(BroadCastInfoActivity.this, broadCastChatWindow);
            }
        }
    }


    private class DeleteGroupOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // After the delete request the app returns to the group screen, and every activity
                // above it is closed.
                RenvetoManager.deleteBroadcast(BroadCastInfoActivity.this, BroadCastInfoActivity.this, broadCastChatWindow);
                ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(BroadCastInfoActivity.this,
                        GroupActivity.class, null, "ACTION_BROADCAST", ApplicationStateManagementUtility.START_ANIMATION);
            }
        }
    }


    /**
     * Shared by the back key and the left button. Unsaved edits open the save dialog; otherwise
     * the app returns to the group screen in its broadcast view.
     */
    private void onBackNavigation()
    {
        if (changes)
            DoChanges();
        else
            ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(this,
                    GroupActivity.class, null, "ACTION_BROADCAST", ApplicationStateManagementUtility.FINISH_ANIMATION);

    }


    /**
     * Opens the broadcast's own chat using the JID from the intent and closes this screen.
     */
    public void DoMessage()
    {

        HashMap<String, Object> extras = new HashMap<String, Object>();
        extras.put("JITID_VALUE", jitid);
        ApplicationStateManagementUtility.launchActivity(this, ChatActivity.class, extras);
        finish();
    }

}
