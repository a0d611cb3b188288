/*
 * Keeps group chats in sync between the device and the other members. Group state travels as one
 * XMPP chat message that carries a GroupMessageExtension and is addressed to a multicast server
 * with a list of recipients. `AddUpdateGroupChat` applies incoming "create", "edit" and "left"
 * extensions to cached chat windows and participant rows in the database. It posts inline system
 * messages for each change and broadcasts them to the UI. The send* and leave/delete methods first
 * change local state and then send the matching extension. One lazily created instance holds the
 * connection and the logged-in user's JID and name, read once in `initGroupManager`.
 */
package com.synozo.android.activities;

import android.content.Context;
import android.content.Intent;

import com.renveto.clientapi.bean.GroupMembers;
import com.synozo.android.R;
import com.synozo.android.adpaters.EventItems;
import com.synozo.android.bal.GroupCreateBAL;
import com.synozo.android.bal.GroupDeleteBAL;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.beans.GroupParticipants;
import com.synozo.android.connection.XmppClient;
import com.synozo.android.constants.GroupNotificationType;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.extensions.GroupMessageExtension;
import com.synozo.android.extensions.MessageTimeExtension;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.ListUtil;
import com.synozo.android.utils.LogUtility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.address.MultipleRecipientManager;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.util.XmppStringUtils;

public class GroupManager {

    /**
     * Log tag passed to LogUtility for every error and debug line written here.
     */
    private static final String TAG = GroupManager.class.getCanonicalName();
    /**
     * Filled by initGroupManager, then re-read at the start of every sendGroupInfoMessage call, so
     * a send always uses the client's current connection and not the one seen at init.
     */
    private XMPPConnection connection;
    /**
     * bareJidOwner is the logged-in user's JID. It finds the user's own entry in participant maps
     * and leaves the user out of recipient lists. Several methods have a parameter of the same
     * name that hides this field.
     */
    private String nickname, receiptId, bareJidOwner;
    /**
     * volatile so a thread that skips the synchronized block still sees the fully set-up instance
     * written by another thread.
     */
    private static volatile GroupManager instance = null;
    private String reason = "";

    /**
     * Double-checked locking: only the first caller takes the class lock, and later calls return
     * the cached instance without locking.
     */
    public static GroupManager getInstance() {

        if (instance == null) {
            synchronized (GroupManager.class) {
                if (instance == null) {
                    GroupManager manager = new GroupManager();
                    manager.initGroupManager();
                    // Published only after initGroupManager has run, so no caller can get an
                    // instance whose connection and user fields are still null.
                    instance = manager;
                }
            }
        }
        return instance;
    }

    private GroupManager() {
    }

    /**
     * Copies the connection and the current login's JID and user name into fields. These copies do
     * not follow later login changes unless this public method is called again.
     */
    public void initGroupManager() {
        connection = XmppClient.getInstance().getXMPPConnection();
        bareJidOwner = ApplicationStateData.getInstance().getLogin().getUserJid();
        nickname = ApplicationStateData.getInstance().getLogin().getUserName();

    }

    public void kickParticipant(String roomJid, String nickname, String reason) {

    }

    public void banParticipant(String roomJid, String participantJid, String reason) {

    }

    /**
     * Marks the cached group window as left before anything is sent. The extension's owner is the
     * group owner read from the database when the user doesn't own the group, or the user's own
     * JID otherwise. That JID becomes both the message's from address and the extension owner, and
     * the "left" update goes to every current participant.
     */
    public void leaveRoom(String roomJid, HandleServerResponse serverResponse) {
        ChatWindow chatWindow = ApplicationStateData.getInstance().getAddChatWindow(roomJid, ChatWindow.ChatType.GROUP);
        chatWindow.setLeft(true);
        List<ContactBean> list = RenvetoManager.getGroupParticipants(chatWindow.getSourceJid());
        Set<String> groupJIDs = ListUtil.convertContactListIntoJidSet(list);
        String owner = null;
        if (!chatWindow.isOwned()) {
            owner = getGroupOwner(chatWindow.getChatWindowId());
        } else {
            owner = ApplicationStateData.getInstance().getLogin().getUserJid();
        }
        sendLeaveUpdate(chatWindow.getNickname(), roomJid, groupJIDs, chatWindow, list, owner, "", serverResponse);
    }

    /**
     * Applies a group update received from `from`. It dispatches on the extension type, and each
     * branch updates the chat window, the participant rows and the inline messages.
     */
    public void AddUpdateGroupChat(Context context, GroupMessageExtension ext, String from) {
        String groupJid = XmppStringUtils.parseBareJid(ext.getGroupJid());
        String subject = ext.getSubject();
        String owner = ext.getOwner();
        String avatar = ext.getAvatar();
        String createdDate = ext.getCreatedDate();
        long timeStamp = -1;
        // createdDate is in seconds, possibly with a fraction. For example "12.3456" times 1000 is
        // 12345.6, and ceil gives 12346 ms, which then goes through formatServerDate. A null or
        // blank value leaves -1, which addConversation ignores. A non-numeric value makes
        // Double.valueOf throw NumberFormatException out of this method.
        if (createdDate != null && !createdDate.trim().isEmpty()) {
            timeStamp = (Long.valueOf((long) java.lang.Math.ceil(Double.valueOf(ext.getCreatedDate()) * 1000)));

            timeStamp = RenvetoManager.formatServerDate(timeStamp);
        }

        LinkedHashMap<String, String> linkedHashMap = ext.getUpdatedParticpants();
        // A new group: window id 0 makes addConversation get or create the window by JID.
        // sentGrpInfo=true sets the status to CREATED, and owned=false leaves ownership to the
        // participant roles.
        if (ext.getType().equals("create")) {
            addConversation(groupJid, subject, true, false, 0 , true, owner, timeStamp);

            // Stores the encoded thumbnail sent in the extension. It then fetches the full avatar,
            // keyed by the local part of the group JID.
            if (avatar != null) {
                ChatWindow chatWindow = ApplicationStateData.getInstance().getAddChatWindow(groupJid);
                ImageUtility.saveGroupEncodedThumb(ApplicationStateData.getInstance().getApplicationContext(), avatar, chatWindow.getChatWindowId());
                ImageUtility.saveGroupAvatarFromServerUrl(context, XmppStringUtils.parseLocalpart(groupJid), chatWindow.getChatWindowId());
            }
            // skipNotification=true turns on the removed/added diff messages. The final false is
            // passed on as the inline messages' `left` flag. On a fresh group the database usually
            // has no old rows, so no "added" lines appear.
            if (linkedHashMap != null && linkedHashMap.size() > 0) {
                updateParticipant(groupJid, linkedHashMap, owner, true, false);
            }
            addInlineMessageGroupCreate(groupJid, subject, owner, false);
            ShowAddToGroupNotification(groupJid, subject, owner);
        } else if (ext.getType().equals("edit")) {
            if (!ApplicationStateData.getInstance().isConversationExist(groupJid)) {
                addConversation(groupJid, subject, true, false, 0, true, owner, timeStamp);
                ShowAddToGroupNotification(groupJid, subject, owner);
            }
            // A null subject means the subject did not change.
            if (subject != null) {
                updateGroupSubject(ext.getSubject(), groupJid, owner);
            }
            ChatWindow chatWindow = ApplicationStateData.getInstance().getAddChatWindow(groupJid);
            if (avatar != null) {
                ImageUtility.saveGroupEncodedThumb(ApplicationStateData.getInstance().getApplicationContext(), avatar, chatWindow.getChatWindowId());
                addInlineMessageGroupAvatarUpdated(chatWindow, false);
            }
            // The avatar is fetched from the server on every edit, even one without an avatar.
            // Here the full group JID is passed, while the create branch passes only its local
            // part.
            ImageUtility.saveGroupAvatarFromServerUrl(context, groupJid, chatWindow.getChatWindowId());
            // The same diff as for create, but here true is passed as the inline messages' `left`
            // flag.
            if (linkedHashMap != null && linkedHashMap.size() > 0) {
                updateParticipant(groupJid, linkedHashMap, owner, true, true);
            }
        } else if (ext.getType().equals("left")) {
            // The leaver is taken from the sender's bare JID, not from the extension, and only
            // that participant's row is removed from the database.
            String leaver = XmppStringUtils.parseBareJid(from);
            ChatWindow chatWindow = ApplicationStateData.getInstance().getAddChatWindow(groupJid);
            DBAdapter.getInstance().removeGroupParticipant(chatWindow.getChatWindowId(), leaver);
            linkedHashMap.remove(leaver);
            addInlineMessageParticipantLeft(groupJid, leaver, false);
        } else if (ext.getType().equals("delete")) {
        }
    }

    /**
     * The creator's name is their chat-window nickname if they have one, or else the local part of
     * their JID. Unlike the other inline helpers, the message built here is not broadcast.
     */
    private void addInlineMessageGroupCreate(String groupJid, String createdGroup, String createdByJid, boolean left) {
        ChatWindow chatWindow = ApplicationStateData.getInstance().getAddChatWindow(createdByJid);
        String localPart = XmppStringUtils.parseLocalpart(createdByJid);
        String createdBy = (chatWindow != null ?
                chatWindow.getNickname() : localPart);
        RenvetoManager.addInlineMessage(ApplicationStateData.getInstance().getAddChatWindow
                (groupJid), String.format(ApplicationStateData.getInstance()
                .getAppContext().getString(R.string.GROUP_CREATED_YOU), createdBy, createdGroup), GroupNotificationType.CREATE_ICON, left, EventItems.GroupCreated);
    }

    /**
     * Uses the same nickname fallback as the other helpers. The message is broadcast so an open
     * group screen can show it without reloading.
     */
    private void addInlineMessageParticipantLeft(String groupJid, String leaver, boolean left) {
        ChatWindow chatWindow = ApplicationStateData.getInstance().getAddChatWindow(leaver);
        String localPart = XmppStringUtils.parseLocalpart(leaver);
        String leaverNickname = (chatWindow != null ? chatWindow
                .getNickname() : localPart);
        ChatWindow grpWindow = ApplicationStateData.getInstance()
                .getAddChatWindow(groupJid);

        Context context = ApplicationStateData.getInstance().getAppContext();
        RenvetoMessage wivaMessage = RenvetoManager.addInlineMessage(grpWindow, String.format
                        (context.getString(R.string.GROUP_PARTICIPANT_LEFT), leaverNickname),
                GroupNotificationType.EXIT_USER_ICON, left, EventItems.UserLeft);
        broadcastIntent(context, wivaMessage);
    }

    /**
     * participantJidRemoved is used as a display string. Callers pass either a participant's
     * nickname or the localized "you" string. The remover's name comes from the bareJidOwner
     * parameter, not from the field.
     */
    private void addInlineMessageParticipantRemoved(String groupJid, String participantJidRemoved, String bareJidOwner, boolean left) {
        ChatWindow chatWindow = ApplicationStateData.getInstance().getAddChatWindow(bareJidOwner);
        String localPart = XmppStringUtils.parseLocalpart(bareJidOwner);
        String remover = (chatWindow != null ? chatWindow.getNickname() : localPart);

        ChatWindow grpWindow = ApplicationStateData.getInstance().getAddChatWindow(groupJid);
        Context context = ApplicationStateData.getInstance().getAppContext();
        String removedUser = String.format(context.getString(R.string.GROUP_REMOVED_YOU),
                remover, participantJidRemoved);
        RenvetoMessage wivaMessage = RenvetoManager.addInlineMessage(grpWindow, removedUser, GroupNotificationType.DELETE_USER_ICON,
                left, EventItems.UserDeleted);
        broadcastIntent(context, wivaMessage);
    }

    /**
     * The text names the given admin JID's nickname, or its local part, followed by the localized
     * "you" string.
     */
    private void addInlineMessageMakeAdmin(ChatWindow chatWindow, String admin, boolean left) {
        ChatWindow adminChatWindow = ApplicationStateData.getInstance().getAddChatWindow(admin);

        String localPart = XmppStringUtils.parseLocalpart(admin);
        String adminNickname = (adminChatWindow != null ? adminChatWindow.getNickname() : localPart);

        Context context = ApplicationStateData.getInstance().getAppContext();
        String removedUser = String.format(context.getString(R.string.GROUP_ADMIN),
                adminNickname, context.getString(R.string.GROUP_YOU));
        RenvetoMessage wivaMessage = RenvetoManager.addInlineMessage(chatWindow, removedUser, GroupNotificationType.NO_ICON, left, EventItems.MadeAdmin);
        broadcastIntent(context, wivaMessage);
    }

    /**
     * A fixed localized text with no names in it, marked with the AvatarChanged event.
     */
    private void addInlineMessageGroupAvatarUpdated(ChatWindow chatWindow, boolean left) {
        Context context = ApplicationStateData.getInstance().getAppContext();
        String avatarUpdated = context.getString(R.string.GROUP_Avatar_Updated);
        RenvetoMessage wivaMessage = RenvetoManager.addInlineMessage(chatWindow, avatarUpdated, GroupNotificationType.ADD_USER_ICON, left, EventItems.AvatarChanged);
        broadcastIntent(context, wivaMessage);
    }

    /**
     * updateGroupSubject has already stored the new subject in the group window before calling
     * this, so groupWindow.getNickname() yields the new name.
     */
    private void addInlineMessageSubjectUpdated(String groupJid, String subjectChangedbyBareJid,
                                                boolean left) {
        ChatWindow chatWindow = ApplicationStateData.getInstance().getAddChatWindow(subjectChangedbyBareJid);

        String localPart = XmppStringUtils.parseLocalpart(subjectChangedbyBareJid);
        String changerNickname = (chatWindow != null ? chatWindow.getNickname() : localPart);

        ChatWindow groupWindow = ApplicationStateData.getInstance().getAddChatWindow(groupJid);
        Context context = ApplicationStateData.getInstance().getAppContext();
        String removedUser = String.format(context.getString(R.string.GROUP_SUBJECT_CHANGED),
                changerNickname, groupWindow.getNickname());
        RenvetoMessage wivaMessage = RenvetoManager.addInlineMessage(groupWindow, removedUser, GroupNotificationType.NO_ICON, left, EventItems.SubjectChanged);
        broadcastIntent(context, wivaMessage);
    }

    /**
     * The format arguments are the given participant's nickname and the localized "you". It is
     * used when the local user is the one added.
     */
    private void addInlineMessageAddtoGroup(String groupJid, String participantJidAddedByGroup, boolean left) {
        ChatWindow chatWindow = ApplicationStateData.getInstance().getAddChatWindow(participantJidAddedByGroup);

        String localPart = XmppStringUtils.parseLocalpart(participantJidAddedByGroup);
        String addedNickname = (chatWindow != null ? chatWindow.getNickname() : localPart);

        ChatWindow groupWindow = ApplicationStateData.getInstance().getAddChatWindow(groupJid);
        Context context = ApplicationStateData.getInstance().getAppContext();
        String removedUser = String.format(context.getString(R.string.GROUP_ADDED_YOU),
                addedNickname, context.getString(R.string.GROUP_YOU));
        RenvetoMessage wivaMessage = RenvetoManager.addInlineMessage(groupWindow, removedUser, GroupNotificationType.ADD_USER_ICON, left, EventItems.UserAdded);
        broadcastIntent(context, wivaMessage);
    }

    /**
     * Formats the nickname of the first JID and then the nickname of the second. updateParticipant
     * passes the owner first and the new member second, so the arguments take that order in the
     * text.
     */
    private void addInlineMessageAddtoGroup(String groupJid, String participantJidAddedByGroup, String addedByJid, boolean left) {
        ChatWindow chatWindow = ApplicationStateData.getInstance().getAddChatWindow(participantJidAddedByGroup);

        String localPart = XmppStringUtils.parseLocalpart(participantJidAddedByGroup);
        String addedNickname = (chatWindow != null ? chatWindow.getNickname() : localPart);

        ChatWindow addedByChatWindow = ApplicationStateData.getInstance().getAddChatWindow(addedByJid);

        String localPart2 = XmppStringUtils.parseLocalpart(addedByJid);
        String addedByNickname = (addedByChatWindow != null ? addedByChatWindow.getNickname() : localPart2);

        ChatWindow groupWindow = ApplicationStateData.getInstance().getAddChatWindow(groupJid);
        Context context = ApplicationStateData.getInstance().getAppContext();
        String removedUser = String.format(context.getString(R.string.GROUP_ADDED_YOU),
                addedNickname, addedByNickname);
        RenvetoMessage wivaMessage = RenvetoManager.addInlineMessage(groupWindow, removedUser, GroupNotificationType.ADD_USER_ICON, left, EventItems.UserAdded);
        broadcastIntent(context, wivaMessage);
    }

    /**
     * Shows a system notification that opens GroupActivity for this group and then adds the
     * matching inline message. SINGLE_TOP with CLEAR_TOP reuses an existing GroupActivity at the
     * top of the stack instead of stacking a new one.
     */
    private void ShowAddToGroupNotification(String groupJid, String subject, String owner) {
        ChatWindow chatWindow = ApplicationStateData.getInstance().getAddChatWindow(owner);
        String localPart = XmppStringUtils.parseLocalpart(owner);
        String add = (chatWindow != null ? chatWindow.getNickname() : localPart);
        Context context = ApplicationStateData.getInstance().getAppContext();
        Intent intent = new Intent(context, GroupActivity.class);

        String ALERT_GROUP_MESSAGE_NOTIFICATION = "ADD_GROUP_MSG_NOTIFICATION";
        intent.setAction(ALERT_GROUP_MESSAGE_NOTIFICATION);
        intent.putExtra("JITID_VALUE", groupJid);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String header = context.getString(R.string.added_to_group_title);

        String message = String.format(context.getString(R.string.added_to_group), add, subject);

        AlertDialogAndNotificationUtility.showNotification(context, header, message, false,
                intent, AlertDialogAndNotificationUtility.GROUP_NOTIFICATION_ID);

        // The owner is passed as the one who added the user, so the text reads with the owner's
        // name and "you".
        addInlineMessageAddtoGroup(groupJid, owner, false);

    }

    /**
     * Fixes skipNotification to false, so no per-member removed/added diff is produced. The last
     * argument only becomes the inline messages' `left` flag.
     */
    private void updateParticipant(String groupJid, LinkedHashMap<String, String> linkedHashMap, String ownerJid, boolean isCreate) {
        updateParticipant(groupJid, linkedHashMap, ownerJid, false, isCreate);
    }

    /**
     * Replaces the stored participant list with the roles in linkedHashMap. Old rows are read
     * first because the diff needs them, and then all are deleted. The local user's own entry sets
     * the window's owned and left flags, and then the other entries are re-inserted. The caller's
     * map is changed: the local user's key is removed, so the user's own row is not written back
     * here.
     */
    private void updateParticipant(String groupJid, LinkedHashMap<String, String> linkedHashMap, String ownerJid, boolean skipNotification, boolean isCreate) {
        List<GroupParticipants> list = DBAdapter.getInstance().getGroupParticipants(groupJid);
        DBAdapter.getInstance().removeAllGroupParticipant(list);
        if (skipNotification) {
            for (GroupParticipants groupParticipants : list) {
                // Each old participant missing from the new map gets a "removed by owner" line
                // that shows that participant's nickname.
                if (!linkedHashMap.containsKey(groupParticipants.getParticipantJid())) {
                    addInlineMessageParticipantRemoved(groupJid, groupParticipants.getNickname(), ownerJid, isCreate);

                }
            }
            List<String> list2 = ListUtil.convertParticpantsListIntoJidList(list);
            LogUtility.error(TAG, "groupParticipantsList size: " + list2.size());
            // "Added" lines appear only when old rows existed and leave out the local user. For
            // example, old {A} and new {A, B, self} give one line, for B.
            if (list2.size() > 0) {
                for (Map.Entry<String, String> entry : linkedHashMap.entrySet()) {
                    if (!list2.contains(entry.getKey()) && !entry.getKey().equals(bareJidOwner)) {
                        addInlineMessageAddtoGroup(groupJid, ownerJid, entry.getKey(), isCreate);
                    }
                }
            }
        }
        ChatWindow chatWindow = ApplicationStateData.getInstance().getAddChatWindow(groupJid);
        // The map has no entry for the local user, so the user was removed. The window becomes
        // left and not owned, and a "you were removed" line names the owner as remover.
        if (!linkedHashMap.containsKey(bareJidOwner)) {
            chatWindow.setOwned(false);
            chatWindow.setLeft(true);
            Context context = ApplicationStateData.getInstance().getApplicationContext();
            addInlineMessageParticipantRemoved(groupJid, context.getString(R.string.GROUP_YOU), ownerJid, isCreate);

        } else {
            // With role "admin" the window becomes owned and not left. The make-admin line appears
            // only when the window was not owned before, so repeated edits don't repeat it.
            if (linkedHashMap.get(bareJidOwner).equals("admin")) {
                if (!chatWindow.isOwned()) {

                    addInlineMessageMakeAdmin(chatWindow, ownerJid, isCreate);
                }

                chatWindow.setOwned(true);
                chatWindow.setLeft(false);
            } else {
                if (chatWindow.isLeft()) {
                    chatWindow.setLeft(false);
                    addInlineMessageAddtoGroup(groupJid, ownerJid, false);
                } else {
                    chatWindow.setOwned(false);
                }
            }
        }
        // The window flags are saved before the participant rows are written back.
        ApplicationStateData.getInstance().setChatWindow(chatWindow);
        linkedHashMap.remove(bareJidOwner);
        addMemberParticipants(groupJid, linkedHashMap, ownerJid);
    }

    /**
     * Retries creating a group based on its status. TEMP sends the server request through
     * GroupCreateBAL with no avatar. FAILED sends the "create" info message again with the given
     * avatar. Any exception is logged and not passed on.
     */
    public void retryCreateGroupChat(final Context context,
                                     final String groupJid, ChatWindow.ChatStatus chatStatus, final String avatar, final HandleServerResponse serverResponse) {

        ChatWindow chatWindow = ApplicationStateData.getInstance().getAddChatWindow(groupJid);
        List<ContactBean> list = RenvetoManager.getGroupParticipants(groupJid);
        try {
            if (chatStatus.equals(ChatWindow.ChatStatus.TEMP)) {

                Set<String> groupJIDs = ListUtil.convertContactListIntoJidSet(list);
                updateGroupInfo(chatWindow.getNickname(), null, groupJIDs, chatWindow, context, serverResponse);
            } else if (chatStatus.equals(ChatWindow.ChatStatus.FAILED)) {
                CreateGroupChat(context, chatWindow.getNickname(), groupJid, list, chatWindow.getChatWindowId(), avatar);
            }

        } catch (Exception e) {
            LogUtility.error(TAG, e);
        }
    }

    /**
     * Reads the group subject from the stored window's nickname. It writes participant rows with
     * the local user as Owner/Moderator and sends the create message. Afterwards it stores the
     * window it loaded at the start with status CREATED.
     */
    public String CreateGroupChat(Context context, String source, List<GroupMembers> participants, final long chatWindowId, String avatar) {
        ChatWindow tempChatWindow = DBAdapter.getInstance().getChatWindow(chatWindowId);
        String groupSubject = tempChatWindow.getNickname();

        List<ContactBean> list = RenvetoManager.getGroupParticipants(source);
        addMemberParticipants(source, ListUtil.getParticipantMap(list), bareJidOwner);
        String groupJid = CreateGroupChat(context, groupSubject, source,
                list, chatWindowId, avatar);

        tempChatWindow.setChatStatus(ChatWindow.ChatStatus.CREATED);
        ApplicationStateData.getInstance().setChatWindow(tempChatWindow);
        return groupJid;

    }

    /**
     * Every contact is set to Participant/Member before the role map is built, so only the
     * sender's own entry can carry "owner". The window's status becomes CREATED or FAILED
     * depending on whether the send succeeded.
     */
    public String CreateGroupChat(Context context, String groupSubject, String jid, List<ContactBean> list, final long chatWindowId, String avatar) {
        final String creatorJid = ApplicationStateData.getInstance().getLogin().getUserJid();
        for (ContactBean contactBean : list) {

            contactBean.setGroupParticipant(new GroupParticipants(GroupParticipants.Roles.Participant, GroupParticipants.Affiliations.Member));
        }

        boolean sentGrpInfo = sendGroupInfoMessage(jid, groupSubject, list, null, avatar, "create", bareJidOwner, chatWindowId);
        addConversation(jid, groupSubject, true, true, chatWindowId, sentGrpInfo, creatorJid, -1);
        return jid;
    }

    /**
     * Passes a null remove list to the full overload, so the recipients are taken from
     * participantsList.
     */
    private boolean sendGroupInfoMessage(String jid, String groupSubject, List<ContactBean> participantsList, String avatar, String type, String bareJidOwner, long chatWindowId) {
        return sendGroupInfoMessage(jid, groupSubject, participantsList, null, avatar, type, bareJidOwner, chatWindowId);

    }

    /**
     * Builds the role map and the recipient list, stamps the creation time and sends a single
     * message through the multicast server. It returns false when there is no connection, without
     * sending, and also when sending throws. It returns true once MultipleRecipientManager.send
     * returns.
     */
    private boolean sendGroupInfoMessage(String jid, String groupSubject, List<ContactBean> participantsList, List<Jid> remove, String avatar, String type, String bareJidOwner, long chatWindowId) {

        boolean sent = false;
        connection = XmppClient.getInstance().getXMPPConnection();
        if (connection == null)
            return false;
        List<Jid> participants = new ArrayList<>();
        LinkedHashMap<String, String> linkedHashMap = ListUtil.getParticipantMap(participantsList);

        ChatWindow chatWindow = ApplicationStateData.getInstance().getAddChatWindow(jid);
        // Makes sure the sender appears in the role map: as "owner" if the cached window is owned,
        // or as "participant" otherwise.
        if (!linkedHashMap.containsKey(bareJidOwner)) {

            linkedHashMap.put(bareJidOwner, chatWindow.isOwned() ? "owner" : "participant");
        }
        // For an owned window the sender is always marked "owner", which replaces any role taken
        // from the list, such as "admin".
        if (linkedHashMap.containsKey(bareJidOwner) && chatWindow.isOwned()) {
            linkedHashMap.put(bareJidOwner, "owner");
        }
        // A non-null remove list replaces the recipients completely. Otherwise every participant's
        // JID is used, with the local user left out through the field, not through the parameter.
        if (remove != null) {
            participants = remove;
        } else {
            participants.addAll(ListUtil.convertContactListIntoJidList(participantsList, this.bareJidOwner));
        }
        final GroupMessageExtension groupMessageExtension = new GroupMessageExtension(type, bareJidOwner, jid, linkedHashMap, groupSubject, avatar);
        // Seconds with six decimals, for example 12345 ms gives "12.345000". Locale.US keeps '.'
        // as the decimal separator, so the Double.valueOf parse in AddUpdateGroupChat accepts it
        // on any device locale.
        groupMessageExtension.setCreatedDate(String.format(Locale.US, "%f", (double) System.currentTimeMillis() / 1000));
        try {
            // Create a Message to send
            org.jivesoftware.smack.packet.Message instantMessage = null;
            // The message goes to the multicast server's bare JID. The real recipients travel as
            // address extensions, and the final true marks the message as expecting no replies.
            BareJid jidx = JidCreate.bareFrom(RenvetoManager.getMultiCastServer());
            instantMessage = new org.jivesoftware.smack.packet.Message(jidx, org.jivesoftware.smack.packet.Message.Type.chat);
            instantMessage.setFrom(bareJidOwner);
            instantMessage.addExtension(groupMessageExtension);
            instantMessage.addExtension(new MessageTimeExtension(System.currentTimeMillis()));

            MultipleRecipientManager.send(connection, instantMessage, participants, null, null, null, null, true);

            sent = true;
        } catch (Exception e) {
            LogUtility.error(TAG, e);

        }
        return sent;
    }

    /**
     * Deleting the group on the server is left to GroupDeleteBAL, which reports to serverResponse.
     */
    public void destroyGroup(String roomJid, final Context context, final HandleServerResponse serverResponse) {
        GroupDeleteBAL groupDeleteBAL = new GroupDeleteBAL(context, serverResponse);
        groupDeleteBAL.postServerRequest(roomJid);
    }

    /**
     * Marks the window as left, then reads the participants so they can be addressed. For an owned
     * group it sends "delete" as the owner stored in the database. Otherwise it sends "left" as
     * the local user.
     */
    public void deleteGroupUpdate(String roomJid, HandleServerResponse serverResponse) {
        ChatWindow chatWindow = ApplicationStateData.getInstance().getAddChatWindow(roomJid, ChatWindow.ChatType.GROUP);
        chatWindow.setLeft(true);
        List<ContactBean> list = RenvetoManager.getGroupParticipants(chatWindow.getSourceJid());
        Set<String> groupJIDs = ListUtil.convertContactListIntoJidSet(list);

        if (chatWindow.isOwned()) {
            String owner = getGroupOwner(chatWindow.getChatWindowId());
            sendDeleteUpdate(chatWindow.getNickname(), roomJid, groupJIDs, chatWindow, list, owner, "", serverResponse);
        } else {
            String owner = ApplicationStateData.getInstance().getLogin().getUserJid();
            sendLeaveUpdate(chatWindow.getNickname(), roomJid, groupJIDs, chatWindow, list, owner, "", serverResponse);
        }
    }

    /**
     * The new subject is saved locally before the "edit" message goes out, so the local name
     * changes even when the send fails.
     */
    public void sendUpdatedSubject(String subject, String roomJid, Set<String> groupJIDs, ChatWindow chatWindow, List<ContactBean> list, String owner, String admin, HandleServerResponse serverResponse) {
        chatWindow.setNickname(subject);
        ApplicationStateData.getInstance().setChatWindow(chatWindow);
        sendGroupInfoMessage(roomJid, subject, list, null, "edit", owner, chatWindow.getChatWindowId());
    }

    /**
     * Carries no subject or avatar, only the type, the sender and the participant map.
     */
    public void sendDeleteUpdate(String subject, String roomJid, Set<String> groupJIDs, ChatWindow chatWindow, List<ContactBean> list, String owner, String admin, HandleServerResponse serverResponse) {
        sendGroupInfoMessage(roomJid, null, list, null, "delete", owner, chatWindow.getChatWindowId());
    }

    public void sendLeaveUpdate(String subject, String roomJid, Set<String> groupJIDs, ChatWindow chatWindow, List<ContactBean> list, String owner, String admin, HandleServerResponse serverResponse) {
        sendGroupInfoMessage(roomJid, null, list, null, "left", owner, chatWindow.getChatWindowId());
    }

    /**
     * The local participant rows are updated first. updateParticipant gets a separate map from
     * getParticipantMap, so removing the local user there does not change `list`, and the message
     * still carries everyone.
     */
    public void sendUpdatedParticipants(String subject, String roomJid, Set<String> groupJIDs, ChatWindow chatWindow, List<ContactBean> list, String owner, String admin, HandleServerResponse serverResponse) {
        updateParticipant(roomJid, ListUtil.getParticipantMap(list), owner, true);
        sendGroupInfoMessage(roomJid, subject, list, null, "edit", owner, chatWindow.getChatWindowId());
    }

    /**
     * Saves the caller's window and then sends an "edit" that carries only the encoded image as
     * its avatar.
     */
    public void sendUpdatedGroupAvatar(String encodeImage, String roomJid, ChatWindow chatWindow, List<ContactBean> list, String owner, String admin, HandleServerResponse serverResponse) {
        ApplicationStateData.getInstance().setChatWindow(chatWindow);
        sendGroupInfoMessage(roomJid, null, list, encodeImage, "edit", owner, chatWindow.getChatWindowId());
    }

    /**
     * Returns null when the database has no owner row for the window.
     */
    public static String getGroupOwner(final long chatWindowId) {
        GroupParticipants groupParticipants = DBAdapter.getInstance().getGroupOwner(chatWindowId);
        return groupParticipants != null ? groupParticipants.getParticipantJid() : null;
    }

    /**
     * Returns the participant JID of the row found by DBAdapter.getGroupOwner, or null when there
     * is none.
     */
    public static String getGroupAdmin(final long chatWindowId) {
        GroupParticipants groupParticipants = DBAdapter.getInstance().getGroupOwner(chatWindowId);
        return groupParticipants != null ? groupParticipants.getParticipantJid() : null;
    }

    /**
     * The server call is handed to GroupCreateBAL, and `object` is passed on unchanged with the
     * request.
     */
    public void updateGroupInfo(String groupSubject, String avatar, Set<String> groupJids, Object object, Context context, HandleServerResponse serverResponseHandler) {
        GroupCreateBAL groupCreateBAL = new GroupCreateBAL(context, serverResponseHandler);
        groupCreateBAL.postServerRequest(groupSubject, avatar, groupJids, object);
    }

    /**
     * Creates or refreshes a group window and caches it. Blank JIDs are ignored. A positive
     * createWindowId loads that stored window and drops its cache entry under its old source JID,
     * which may differ from jid, before saving it under jid. Otherwise the window is looked up or
     * created by JID and dated now, and a positive server timestamp replaces that date.
     */
    public void addConversation(final String jid, final String composedMsg, boolean lastMsgReceived, boolean owned, long createWindowId, boolean sentGrpInfo, String createdBy, long timeStamp) {
        if (jid == null || jid.trim().isEmpty()) {
            return;
        }
        LogUtility.debug("groupJid  ----", jid);
        ChatWindow chatWindow;
        if(createWindowId > 0){
            chatWindow = DBAdapter.getInstance().getChatWindow(createWindowId);
            ApplicationStateData.getInstance().removeChatWindow(chatWindow.getSourceJid());
        }else{
            chatWindow = ApplicationStateData.getInstance().getAddChatWindow(
                    jid, ChatWindow.ChatType.GROUP);
            chatWindow.setCreateDate(RenvetoManager.getCurrentTimeMillis());
        }
        // The database lookup can return null, and then nothing is changed or cached.
        if (chatWindow != null) {
            chatWindow.setSourceJid(jid);
            chatWindow.setNickname(composedMsg);
            chatWindow.setGroupChat();
            chatWindow.setLeft(false);
            chatWindow.setLastMessageTime(System.currentTimeMillis());
            chatWindow.setCreatedBy(createdBy);
            if (timeStamp > 0) {
                chatWindow.setCreateDate(timeStamp);
            }
            // The owned flag is only ever set here, never cleared, so a window that was already
            // owned stays owned.
            if (owned) {
                chatWindow.setOwned(true);
            }
            if (sentGrpInfo) {
                chatWindow.setChatStatus(ChatWindow.ChatStatus.CREATED);
            } else {
                chatWindow.setChatStatus(ChatWindow.ChatStatus.FAILED);
            }
            ApplicationStateData.getInstance().setChatWindow(chatWindow);
            new ContactBean(chatWindow);
            // The main activity is told to refresh its list only when the caller asks for it.
            if (lastMsgReceived) {
                LogUtility.debug(TAG, "JID: " + jid);
                RenvetoMainActivity.sendMessage(RenvetoMainActivity.REFRESH_LIST);
            }
        }
    }

    /**
     * The group creator is stored with the Owner affiliation and the Moderator role.
     */
    public void addCreatorParticipant(String groupJid, String bareJidOwner) {
        addParticipant(groupJid, bareJidOwner, GroupParticipants.Affiliations.Owner, GroupParticipants.Roles.Moderator);
    }

    /**
     * An admin is stored as Admin affiliation with the Moderator role.
     */
    public void addAdminParticipant(String groupJid, String admin) {
        addParticipant(groupJid, admin, GroupParticipants.Affiliations.Admin, GroupParticipants.Roles.Moderator);
    }

    /**
     * A plain member is stored as Member affiliation with the Participant role.
     */
    public void addMemberParticipant(String groupJid, String bareJid) {
        addParticipant(groupJid, bareJid, GroupParticipants.Affiliations.Member, GroupParticipants.Roles.Participant);
    }

    /**
     * Maps each role string to stored rows. For example {a:"participant", b:"admin", c:"owner"}
     * with admin=a stores a and c as Owner/Moderator, b as Admin/Moderator, and any other value as
     * Member/Participant. A null admin skips the JID match.
     */
    public void addMemberParticipants(String jid, LinkedHashMap<String, String> linkedHashMap, String admin) {
        for (Map.Entry<String, String> entry : linkedHashMap.entrySet()) {
            if ((admin != null && admin.equals(entry.getKey()) || entry.getValue().equals("owner"))) {
                addCreatorParticipant(jid, entry.getKey());
            } else {
                if (entry.getValue().equals("admin")) {
                    addAdminParticipant(jid, entry.getKey());
                } else {
                    addMemberParticipant(jid, entry.getKey());
                }
            }
        }
    }

    public void addParticipant(String groupJid, String bareJid, GroupParticipants.Affiliations affiliations, GroupParticipants.Roles role) {
        ChatWindow chatWindow = ApplicationStateData.getInstance().getAddChatWindow(groupJid, ChatWindow.ChatType.GROUP);
        ChatWindow participantChatWindow = ApplicationStateData.getInstance().getAddChatWindow(bareJid);
        String nickname = null;
        if (participantChatWindow != null && participantChatWindow.getNickname() != null) {
            nickname = participantChatWindow.getNickname();

        }

        GroupParticipants participant = new GroupParticipants();
        participant.setGroupChatWindowId(chatWindow.getChatWindowId());
        participant.setParticipantJid(bareJid);
        participant.setAffiliation(affiliations);
        participant.setRole(role);
        participant.setNickname(nickname == null ? XmppStringUtils.parseLocalpart(bareJid) : nickname);
        DBAdapter.getInstance().replace(participant);
    }

    /**
     * The subject is compared after trimming, so a change only in spaces does nothing. On a real
     * change it saves the window and updates the first friend entry whose source JID matches,
     * ignoring case. It then asks for a list refresh and adds an inline subject line.
     */
    private void updateGroupSubject(String subject, String groupJid, String changedBy) {
        String jid = XmppStringUtils.parseBareJid(groupJid);
        ChatWindow chatWindow = ApplicationStateData.getInstance().getAddChatWindow(jid, ChatWindow.ChatType.GROUP);
        if (!chatWindow.getNickname().trim().equals(subject.trim())) {
            chatWindow.setNickname(subject);
            ApplicationStateData.getInstance().setChatWindow(chatWindow);
            for (int i = 0; i < ApplicationStateData.getInstance().getFriendArrayList().size(); i++) {
                ContactBean objFriend = ApplicationStateData.getInstance().
                        getFriendArrayList().get(i);
                if (objFriend.getChatWindow().getSourceJid().equalsIgnoreCase(jid)) {
                    objFriend.setChatWindow(chatWindow);
                    RenvetoMainActivity.sendMessage(RenvetoMainActivity.REFRESH_LIST);
                    break;
                }
            }
            addInlineMessageSubjectUpdated(jid, changedBy, false);
        }
    }

    /**
     * Deletes the stored messages and media of the window and clears the cached last-message text.
     * The window itself is kept.
     */
    public void clearConversation(long chatWindowId) {
        DBAdapter.getInstance().removeChatList(chatWindowId);
        DBAdapter.getInstance().removeAllMedia(chatWindowId);
        ApplicationStateData.getInstance().setLastMessage(chatWindowId, "");

    }

    /**
     * Without a connection it returns at once and nothing is removed, so the group is never
     * deleted locally while members can't be told. A group the user hasn't left first gets its
     * delete or leave update. Only then are the assets, participant rows, window, messages and
     * cached entries removed, because deleteGroupUpdate still reads the participants.
     */
    public void deleteGroup(HandleServerResponse serverResponseHandler, ChatWindow chatWindow) {

        if (XmppClient.getInstance().getXMPPConnection() == null)
            return;

        if (chatWindow != null) {
            if (!chatWindow.isLeft()) {
                GroupManager.getInstance().deleteGroupUpdate(chatWindow.getSourceJid(), serverResponseHandler);
            }

            ImageUtility.removeAssets(chatWindow);
            List<GroupParticipants> groupParticipantsList = RenvetoManager.getGroupParticipants(chatWindow.getChatWindowId());
            DBAdapter.getInstance().removeAllGroupParticipant(groupParticipantsList);
            DBAdapter.getInstance().delete(chatWindow);
            GroupManager.getInstance().clearConversation(chatWindow.getChatWindowId());
            ApplicationStateData.getInstance().removeChatWindow(chatWindow.getSourceJid());
            ApplicationStateData.getInstance().removeFriend(chatWindow);

        }
    }

    /**
     * Updates the local rows from `list` first. The "edit" then goes only to the JIDs in
     * lstParticipantJid, while its role map is still built from `list`.
     */
    public void DeleteParticipant(String subject, String roomJid, List<Jid> lstParticipantJid, ChatWindow chatWindow, List<ContactBean> list, String owner, String admin, HandleServerResponse serverResponse) {
        updateParticipant(roomJid, ListUtil.getParticipantMap(list), owner, true);
        sendGroupInfoMessage(roomJid, null, list, lstParticipantJid, null, "edit", owner, chatWindow.getChatWindowId());
    }

    /**
     * Runs leaveGroup on every group window returned by the database, one after another.
     */
    public void leaveAllGroups(HandleServerResponse serverResponse) {
        List<ChatWindow> list = DBAdapter.getInstance().getGroupChatList();
        for (ChatWindow window : list) {
            leaveGroup(window, serverResponse);
        }
    }

    /**
     * If the user owns the group, it still has participants and allowExit refuses, the first
     * participant is made Admin/Moderator. That change is sent before leaving. In every case the
     * leave update is sent, and the window is then saved as left and not owned.
     */
    public void leaveGroup(ChatWindow chatWindow, HandleServerResponse serverResponse) {

        if (chatWindow.isOwned()) {
            List<ContactBean> list = RenvetoManager.getGroupParticipants(chatWindow.getSourceJid());
            if (list.size() > 0 && !RenvetoManager.allowExit(chatWindow)) {
                String groupOwner = GroupManager.getGroupOwner(chatWindow.getChatWindowId());
                String groupAdmin = GroupManager.getGroupAdmin(chatWindow.getChatWindowId());
                String subject = chatWindow.getNickname();
                ContactBean contactBean = list.get(0);
                contactBean.getGroupParticipant().setRole(GroupParticipants.Roles.Moderator);
                contactBean.getGroupParticipant().setAffiliation(GroupParticipants.Affiliations.Admin);
                GroupManager.getInstance().sendUpdatedParticipants(subject,
                        chatWindow.getSourceJid(), null, chatWindow, list, groupOwner, groupAdmin, serverResponse);
            }
        }
        GroupManager.getInstance().leaveRoom(chatWindow.getSourceJid(), serverResponse);
        chatWindow.setLeft(true);
        chatWindow.setOwned(false);
        ApplicationStateData.getInstance().setChatWindow(chatWindow);
    }


    /**
     * Sends the inline message on the "com.synozo.group.update" action for any registered
     * receiver. Nothing is sent when the context is null.
     */
    private static void broadcastIntent(Context context, RenvetoMessage wivaMessage) {
        Intent intent = new Intent("com.synozo.group.update");
        intent.putExtra("wivaMessage", wivaMessage);
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

}
