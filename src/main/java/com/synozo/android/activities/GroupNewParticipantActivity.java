/*
 * Lets the user build a participant list for a new group and then creates that group. The contact
 * picker opens as soon as the activity starts. Each OK result rebuilds selecttedParticipants as
 * the local user followed by the returned contacts, and the adapter shows that same list. The
 * right action-bar button checks the connection and runs isValid before CreateGroup. CreateGroup
 * stores a group ChatWindow and an optional avatar Media row, drops the local user from the list,
 * and hands the rest to GroupManager. It then returns to GroupActivity. A GroupInfoResponse
 * arriving through onSuccessResult runs CreateGroup again with the server's group JID, and a
 * failure shows a dialog that leads back to GroupActivity.
 */
package com.synozo.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.GroupInfoResponse;
import com.renveto.clientapi.bean.GroupMembers;
import com.synozo.android.R;
import com.synozo.android.adpaters.CustomActionBar;
import com.synozo.android.adpaters.EventItems;
import com.synozo.android.adpaters.SelectParticipantListAdapter;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.beans.Media;
import com.synozo.android.constants.GroupNotificationType;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.textdrawable.util.ColorGenerator;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.ListUtil;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.widget.swipelistview.SwipeListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jxmpp.util.XmppStringUtils;

public class GroupNewParticipantActivity extends PhotoEditingActionBarActivity implements HandleServerResponse, CustomActionBar, SelectParticipantListAdapter.SParticipantListAdapterCallback
{
    private static final String TAG = GroupNewParticipantActivity.class.getCanonicalName();
    private static final boolean closeActivity=false;

    private XMPPTCPConnection connection;
    /**
     * Static, so one value is shared by every instance of this activity; the shown code reaches it
     * only through the static getter and setter below.
     */
    private static Uri fullImagePath;

    private SwipeListView list;
    private Button addParticipants;
    private String groupAvatarPath;
    private String avatarPath;
    private String avatarThumbnailPath;
    private String subject;

    private ProgressDialog dialog;

    private String groupSubject="";
    private String fromJid;
    private String groupJid;
    private SearchView searchBar;
    private View activityRootView;
    private TextView participantsNames;
    /**
     * The current selection. Once onCreateSub has run, index 0 holds the local user (contactYou),
     * and CreateGroup relies on that when it removes index 0. The same list object is handed to
     * the adapter and to the picker extras.
     */
    private List<ContactBean> selecttedParticipants= new ArrayList<>();
    private ContactBean contactYou;

    /**
     * Contacts from the latest OK picker result. It stays null until the first such result, and
     * isValid treats null as "nothing selected yet".
     */
    private List<ContactBean> groupContactsList;
    private SelectParticipantListAdapter adapter;
    private LinearLayout upperPartition;


    /**
     * Extras passed to every picker launch. The first launch gets it empty; after a result it
     * holds the current selection under "participantsToRemove".
     */
    private Map<String, Serializable> renvetoContactsIntentPutExtra= new HashMap<>();



    @Override
    public void onCreateSub(Bundle savedInstanceState)
    {
        super.onCreateSub(savedInstanceState);
        setContentView(R.layout.group_new_participants_layout);

        // The contact picker opens right away with request code ADD_GROUP_CONTACTS_REQ_CODE in "MULTICAST" mode. Its
        // result arrives in onActivityResult only after onCreateSub has finished, so the views and
        // contactYou exist by then.
        ApplicationStateManagementUtility.launchActivityForResult(this, ApplicationStateManagementUtility.ADD_GROUP_CONTACTS_REQ_CODE, AllContactsActivity.class, renvetoContactsIntentPutExtra, "MULTICAST");


        Intent intent = getIntent();
        if(null != intent)
        {
            // The "id" extra may carry a subject and an avatar path. Without those keys,
            // groupSubject stays empty, which isValid rejects, and groupAvatarPath stays null, so
            // no avatar is stored.
            HashMap map = (HashMap<String, Serializable>) intent.getSerializableExtra("id");

            if(map.containsKey("NEW_GROUP_SUBJECT"))
            {
               groupSubject = (String)map.get("NEW_GROUP_SUBJECT");
            }
            if(map.containsKey("GROUP_AVATAR_PATH"))
            {
                groupAvatarPath = (String)map.get("GROUP_AVATAR_PATH");
            }

        }

        // Must run before the lines below, which use participantsNames and adapter, both created
        // in initViews.
        initViews(savedInstanceState);

        fromJid = ApplicationStateData.getInstance().getLogin().getUserJid();
        // The local user is built from their own chat window and shown under the GROUP_YOU label,
        // always first in the selection.
        ChatWindow chatWindow = ApplicationStateData.getInstance().getChatWindow(fromJid);
        contactYou = new ContactBean(chatWindow);
        contactYou.setIsRenvetoContact(true);
        contactYou.setName(getString(R.string.GROUP_YOU));
        selecttedParticipants.add(contactYou);

        // The label takes the current count and the fixed maximum 50. Right after start it shows a
        // count of 1, which is only the local user.
        participantsNames.setText(String.format(getText(R.string.BROADCAST_PARTICIPANTS_NAME).toString(), selecttedParticipants.size(), 50));

        adapter.setItemList(selecttedParticipants);
        adapter.setFromJid(fromJid);
        adapter.notifyDataSetChanged();
        setActionBarTitle();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == ApplicationStateManagementUtility.ADD_GROUP_CONTACTS_REQ_CODE && resultCode == Activity.RESULT_OK)
        {
            // Earlier picks are discarded rather than merged. Example: the picker returns 3
            // contacts, so the list becomes you plus those 3, size 4, and the label shows 4 of 50.
            selecttedParticipants.clear();
            selecttedParticipants.add(contactYou);
            groupContactsList = (List<ContactBean>) data.getSerializableExtra("GROUP_MEMBER_LIST");
            selecttedParticipants.addAll(groupContactsList);
            participantsNames.setText(String.format(getText(R.string.BROADCAST_PARTICIPANTS_NAME).toString(), selecttedParticipants.size(), 50));

            // The list object itself goes into the map. Later removals, from deleteParticipant or
            // CreateGroup, are therefore visible to the next picker launch without another put.
            renvetoContactsIntentPutExtra.put("participantsToRemove", (Serializable) selecttedParticipants);
            adapter.setItemList(selecttedParticipants);
            adapter.notifyDataSetChanged();
        }
        // Runs for every result, including cancels and other request codes.
        UIUtility.hideKeyboard(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_group, menu);
        return true;
    }

    private void initViews(Bundle savedInstanceState)
    {
        participantsNames = (TextView)findViewById(R.id.participantsNames);

        activityRootView = findViewById(R.id.mainLayout);

        searchBar = (SearchView)findViewById(R.id.searchBox);
        // Filtering runs both on submit and on every keystroke. Returning false leaves
        // SearchView's default handling in place.
        searchBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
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


        list = (SwipeListView) findViewById(R.id.groupContactsList);

        // The adapter starts empty; onCreateSub gives it the real selection after initViews
        // returns.
        adapter = new SelectParticipantListAdapter(this, R.layout.renveto_select_contact_list_item, new ArrayList<ContactBean>(), true);
        adapter.setCallback(this);

        list.setAdapter(adapter);

        addParticipants = (Button)findViewById(R.id.btnAddParticipant);


        addParticipants.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                // The count includes the local user, so at 50 the picker is not reopened and a
                // toast states the limit. Contacts returned by a picker already open are not
                // capped here.
                if(selecttedParticipants.size() >= 50)
                    AlertDialogAndNotificationUtility.showToastMessageShortCentre(GroupNewParticipantActivity.this, String.format(getString(R.string.BROADCAST_PARTICIPANTS_MAX), 50));
                else
                ApplicationStateManagementUtility.launchActivityForResult(GroupNewParticipantActivity.this, ApplicationStateManagementUtility.ADD_GROUP_CONTACTS_REQ_CODE, AllContactsActivity.class, renvetoContactsIntentPutExtra, "MULTICAST");
            }
        });


    }
    @Override
    public void setActionBarTitle()
    {

        ((TextView) findViewById(R.id.titleTextBar)).setText(getString(R.string.title_activity_group_new));
        ((TextView) findViewById(R.id.rightButtonTextBar)).setText(R.string.action_bar_right_create);

    }

    @Override
    protected void onNewReceiver(Context context, Intent intent) {

    }

    @Override
    protected void onUpdateReceiver(Context context, Intent intent) {

    }

    @Override
    protected void onPauseSub()
    {
        super.onPauseSub();
    }

    @Override
    public void leftButtonEvent(View v)
    {
        // Goes back to GroupActivity, closing the activities above it, without creating anything.
        ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(GroupNewParticipantActivity.this, GroupActivity.class, ApplicationStateManagementUtility.FINISH_ANIMATION);

    }

    @Override
    public void rightButtonEvent(View v)
    {

        // Nothing is created while the connection check fails.
        if(!RenvetoManager.isConnectedNotification(this))
            return;
        RegisterGroupOnServer();

    }

    public void RegisterGroupOnServer()
    {
        // The room JID is built from the local part of the user's JID; see generateRoomJid for the
        // format.
        if(isValid())
            CreateGroup(generateRoomJid(XmppStringUtils.parseLocalpart(fromJid)), -1, null);
    }

    /**
     * The checks run in order: the subject must be non-blank, the picker must have returned OK at
     * least once (groupContactsList is set), and the selection must hold at least one contact
     * besides the local user.
     */
    public boolean isValid()
    {
        if (groupSubject.toString().trim().isEmpty())
        {
            AlertDialogAndNotificationUtility.showToastMessageShortCentre(this, getText(R.string.NEW_GROUP_DESCRIPTION).toString());
            return false;
        } else if(groupContactsList == null) {
            AlertDialogAndNotificationUtility.showToastMessageShortCentre(this, getText(R.string.NEW_GROUP_CREATE_SELECTION_ERROR).toString());
            return false;

        }else if(selecttedParticipants.size() > 1) {
            return true;
        }else {
            AlertDialogAndNotificationUtility.showToastMessageShortCentre(this, getText(R.string.NEW_GROUP_CREATE_SELECTION_ERROR).toString());
            return false;
        }
    }

    /**
     * Runs isValid again, then performs these steps in order: insert the group ChatWindow, store
     * the optional avatar Media and its thumbnail, create the chat through GroupManager, add the
     * members, and register the window in ApplicationStateData. Any exception in that block is
     * logged, sends the user to GroupActivity and finishes. conversationId is passed through to
     * CreateGroupChat. Every path returns true.
     */
    public boolean CreateGroup(String sourceJidBar, long conversationId, List<GroupMembers> groupMembers)
    {
        if(isValid())
        {
            ChatWindow chatWindow;
            String avatarThumbnailBase64 = null;

            try
            {
                chatWindow = new ChatWindow();

                chatWindow.setChatType(ChatWindow.ChatType.GROUP);
                chatWindow.setNickname(groupSubject);
                chatWindow.setSourceJid(sourceJidBar);
                chatWindow.setLastMessageTime(RenvetoManager.getCurrentTime());
                chatWindow.setChatStatus(ChatWindow.ChatStatus.CREATED);
                chatWindow.setOwned(true);
                chatWindow.setCreatedBy(fromJid);
                chatWindow.setCreateDate(RenvetoManager.getCurrentTimeMillis());
                // Each new group gets a random material colour.
                chatWindow.setColor(ColorGenerator.MATERIAL.getRandomColor());

                // The window is inserted before the Media row, whose chatWindowId is read from
                // this window.
                DBAdapter.getInstance().insert(chatWindow);

                if(groupAvatarPath != null)
                {


                    String fileName = groupAvatarPath;

                    // Example: "pics/avatar.jpg" gives basename "avatar" and extension "jpg".
                    String basename = FilenameUtils.getBaseName(fileName);
                    String extension = FilenameUtils.getExtension(fileName);

                    Media media = new Media();
                    media.setChatWindowId(chatWindow.getChatWindowId());
                    media.setMedia_url("");
                    media.setRelativePath(fileName);
                    media.setName(basename);
                    media.setFileExtension(extension);
                    // The status is stored as the enum ordinal, so reordering Media.FileStatus
                    // would change what stored rows mean.
                    media.setStatus(Media.FileStatus.NOT_STARTED.ordinal());

                    DBAdapter.getInstance().insert(media);


                    // The Base64 thumbnail travels with the create request; it stays null when no
                    // avatar path was given.
                    avatarThumbnailBase64 = ImageUtility.getBase64EncodedThumb(media);
                }

                // the first entry is the local user, who is not sent as a participant
                selecttedParticipants.remove(0);


                // The returned groupJid is kept for the avatar upload below.
                groupJid = GroupManager.getInstance().CreateGroupChat(GroupNewParticipantActivity.this, groupSubject, sourceJidBar, selecttedParticipants, conversationId, avatarThumbnailBase64);
                GroupManager.getInstance().addMemberParticipants(sourceJidBar, ListUtil.getParticipantMap(selecttedParticipants), fromJid);
                // This registration must come before addInlineMessageGroupCreated, which looks the
                // window up by JID.
                ApplicationStateData.getInstance().setChatWindow(chatWindow);

            }
            catch (Exception e)
            {
                LogUtility.error(TAG, "Could not join conversation: IOException"+e);

                ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(this, GroupActivity.class, ApplicationStateManagementUtility.FINISH_ANIMATION);
                finish();
                return true;
            }


            if (groupAvatarPath != null)
            {
                LogUtility.error(TAG, "avatarPath: "+groupAvatarPath);
                // The upload runs only after group creation because it needs groupJid. This
                // activity is passed as the response handler, so the upload's success reaches
                // onSuccessResult through the non-GroupInfoResponse branch.
                ImageUtility.uploadGroupAvatar(groupAvatarPath, groupJid, chatWindow.getChatWindowId(), GroupNewParticipantActivity.this, this, true);
            }

            addInlineMessageGroupCreated(sourceJidBar);

            if (dialog!=null && dialog.isShowing())
            {
                dialog.dismiss();
            }

            ApplicationStateData.getInstance().addFriend(chatWindow);

            ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(this, GroupActivity.class, ApplicationStateManagementUtility.FINISH_ANIMATION);
        }
        return true;
    }

    private void addInlineMessageGroupCreated(String jid)
    {
        ChatWindow chatWin = ApplicationStateData.getInstance().getChatWindow(jid);
        // The GROUP_CREATED_YOU text is filled with the "You" label and the group nickname.
        String message = String.format(getString(R.string.GROUP_CREATED_YOU),getString(R.string.GROUP_YOU), chatWin.getNickname());

        RenvetoManager.addInlineMessage(chatWin, message, GroupNotificationType.CREATE_ICON, true, EventItems.GroupCreated);
    }

    public String generateRoomJid(String roomName)
    {
        // Example: roomName "user1", a current time of 123 ms and server "<server>" give
        // "group_user1_123@<server>". The millisecond time keeps room names from the same user
        // apart.
        return String.format("group_%1$s_%2$s@%3$s", roomName, System.currentTimeMillis(), RenvetoManager.getMultiCastServer());
    }

    public static Uri getFullImagePath() {
        return fullImagePath;
    }

    public static void setFullImagePath(Uri fullImagePath) {
        GroupNewParticipantActivity.fullImagePath = fullImagePath;
    }

    /******************
     * SERVER RESPONSE*
     ******************/

    @Override
    public void onSuccessResult(BaseResponse baseResponse, Object object)
    {
        // A GroupInfoResponse runs creation again using the server's group JID. Any other response
        // type is taken to be the avatar upload and is only logged.
        if(baseResponse instanceof GroupInfoResponse) {
            GroupInfoResponse roomCreateDetailsResponse = (GroupInfoResponse)baseResponse;

            CreateGroup(roomCreateDetailsResponse.getGroupJid(), -1, roomCreateDetailsResponse.getGroupMembers());

            }else {
            LogUtility.info(TAG, "Avatar uploaded successfully");
        }
    }

    @Override
    public void onFailureResult(ErrorCode errorCode, Object object) {

        if (dialog!=null && dialog.isShowing()){
            dialog.dismiss();
        }
        // Both this callback and the dialog helper dismiss the progress dialog, so it is gone
        // before the error dialog appears.
        showLoginFailureDialog(getString(R.string.HEADING_ERROR), getString(R.string.ERROR_TRY_AGAIN));
    }

    private void showLoginFailureDialog(String failureTitle,String failureMessage)
    {
        if (dialog!=null && dialog.isShowing()){
            dialog.dismiss();
        }
        AlertDialogAndNotificationUtility.showDialogOrNotification(this, failureTitle, failureMessage, false, listener);
    }

    /**
     * Any button on the error dialog leads back to GroupActivity.
     */
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(GroupNewParticipantActivity.this, GroupActivity.class, ApplicationStateManagementUtility.FINISH_ANIMATION);
        }
    };

    @Override
    public void deleteParticipant(int position, ContactBean friend) {

        adapter.removeItem(position);
        selecttedParticipants.remove(position);
        adapter.notifyDataSetChanged();
        // The count label is refreshed after the contact at that position is removed.
        participantsNames.setText(String.format(getText(R.string.BROADCAST_PARTICIPANTS_NAME).toString(), selecttedParticipants.size(), 50));

    }

    /**
     * Broadcasts the given ChatWindow under "NEW_CHAT" with the action
     * "com.synozo.android.services".
     */
    private static void broadcastIntent(Context context, ChatWindow chatWindow) {
        Intent intent = new Intent("com.synozo.android.services");
        intent.putExtra("NEW_CHAT", chatWindow);
        context.sendBroadcast(intent);
    }

}
