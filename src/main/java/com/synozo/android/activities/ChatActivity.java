/*
 * Shows one conversation (individual, group or broadcast) as a sectioned list, and sends text,
 * media, location, contact and recorded-audio messages into it. onCreateSub resolves the peer from
 * the launch intent, builds the views in initViews, fills the recipient set, loads history and
 * replays forwarded content. onResumeSub may switch peers when the activity is relaunched from an
 * unread notification. Broadcast hooks merge new, updated and receipt messages into the shared
 * message list, which is kept in timestamp order with date-header rows and grouping flags.
 * Bottom-bar recording and in-list audio playback share the mPlayer field, and a handler loop
 * expires auto-shared locations.
 */
package com.synozo.android.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.FileUploadResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.synozo.android.R;
import com.synozo.android.adpaters.ChatListAdapter;
import com.synozo.android.adpaters.ListViewItem;
import com.synozo.android.adpaters.QuickActionGridAdapterBottom;
import com.synozo.android.beans.BroadCastUser;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.ContactBase;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.beans.RenvetoContactBean;
import com.synozo.android.beans.RenvetoLocation;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.beans.GroupParticipants;
import com.synozo.android.beans.Media;
import com.synozo.android.beans.MyPost;
import com.synozo.android.beans.MyPostMedia;
import com.synozo.android.beans.ShareContactBean;
import com.synozo.android.connection.XmppClient;
import com.synozo.android.constants.ApplicationConstants;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.listener.HidingScrollListener;
import com.synozo.android.packets.BlockingManager;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.ChatFilterActionBar;
import com.synozo.android.utils.ClipboardManagementUtility;
import com.synozo.android.utils.ContactsManagerUtil;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.UIUtility;

import github.ankushsachdeva.emojicon.EmojiconEditText;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FilenameUtils;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.jxmpp.util.XmppStringUtils;

/**
 * The {@link ChatActivity} handles one to one chat and group chat
 */
public class ChatActivity extends ChatBaseActivity implements HandleServerResponse,
        QuickActionGridAdapterBottom.BottomActionAdapterCallback, ChatListAdapter.ChatListAdapterCallback, ChatFilterActionBar {
    /**
     * Orders messages by ascending timestamp for the sort in addNewMessage. Header rows and
     * unread-marker rows are stamped one below the message they precede. So for a message at 5000,
     * its new date header at 4999 sorts directly above it.
     */
    private Comparator<RenvetoMessage> messageComparator = new Comparator<RenvetoMessage>() {
        @Override
        public int compare(RenvetoMessage o1, RenvetoMessage o2) {
            return (int) (o1.getTimeStamp() - o2.getTimeStamp());
        }
    };
    private boolean isSentTypingState = false;
    /**
     * Created by getUnreadMessage to remove the unread marker row after a delay. A new handler is
     * made only while no marker is in place, that is while unreadAdded is false.
     */
    private Handler unreadMasgHandler;
    /**
     * Bar shown by onResumeSub while a call is in progress; clicking it reopens the call screen.
     * onCallStateEvent can only hide it.
     */
    private View callToolBar;
    /**
     * Label of the All filter button. setFilterOptionSelected turns it to the unselected colour
     * and only showAll turns it back, so it reads as selected only under the All filter.
     */
    private TextView allBtnText;

    private static final String TAG = "ChatActivity";


    /**
     * Several things must happen in order. The peer jid must be resolved before the chat window
     * lookup, and the chat window must be known before initViews, because the adapter takes its
     * chat type. Forwarded content is sent only after populateMessages, so those rows are appended
     * below the loaded history.
     */
    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        // The layout must be set first, because initViews and setActionBarTitle look up every view
        // with findViewById.
        setContentView(R.layout.chat_expendable_layout);
        // Created before initViews, which hands this same list object to the new adapter.
        renvetoMessageList = new ArrayList<RenvetoMessage>();
        gridItemsNamesBottom = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.bottomQuickactionViewItems)));
        quickActionAdapterBottom = new QuickActionGridAdapterBottom(ChatActivity.this, gridItemsNamesBottom);
        // Looked up once; rcvdRingtone plays in addNewMessage for incoming messages of type 1.
        rcvdRingtone = RingtoneManager.getRingtone(getApplicationContext(), rcvdRingtonePath);
        sentRingtone = RingtoneManager.getRingtone(getApplicationContext(), sentRingtonePath);
        Intent i = getIntent();
        if (i != null) {
            String action = i.getAction();
            // There are three launch forms. The gallery-forward action carries the target in
            // FORWARD_TO_JID, and its media list is shared at the very end. The
            // unread-notification action carries JITID_VALUE. Any other intent carries a
            // serializable map under the id extra.
            if (action != null && action.equals("actionforwardImage")) {
                jitid = i.getStringExtra("FORWARD_TO_JID");
            } else if (action != null && action.equals("UNREAD_MSG_NOTIFICATION")) {
                this.jitid = i.getStringExtra("JITID_VALUE");
                // Marks this intent as already handled, so the first onResumeSub skips its
                // peer-switching branch. onPauseSub clears the flag; after that, a resume with the
                // same intent reaches that branch and returns early because the jid is equal.
                this.launched = true;
            } else {
                //code added for forward messages
                Map<String, Object> extras = (HashMap<String, Object>) i.getSerializableExtra("id");
                // Each key is optional and read independently. For the target, FORWARD_TO_JID wins
                // over JITID_VALUE, so a map holding both jids a and b opens a chat with a.
                if (extras.containsKey("FORWARD_MESSAGE_TEXT")) {
                    forwardText = (String) extras.get("FORWARD_MESSAGE_TEXT");
                }
                if (extras.containsKey("FORWARD_MESSAGE_LIST")) {
                    forwardMessageList = (List<RenvetoMessage>) extras.get("FORWARD_MESSAGE_LIST");
                }
                if (extras.containsKey("FORWARD_TO_JID")) {
                    this.jitid = (String) extras.get("FORWARD_TO_JID");
                } else if (extras.containsKey("JITID_VALUE")) {
                    this.jitid = (String) extras.get("JITID_VALUE");
                }
                // Only the key's presence matters, not its value. setActionBarTitle uses it to
                // show the back button instead of the text label.
                chatListBackIcon = extras.containsKey("CHAT_LIST");
                if (extras.containsKey("POST")) {
                    post = (MyPost) extras.get("POST");
                }
            }
            // Both jids are bare. A stringprep failure leaves the previous field values in place.
            try {
                fromJid = JidCreate.bareFrom(ApplicationStateData.getInstance().getLogin().getUserJid());
                toJid = JidCreate.bareFrom(this.jitid);
            } catch (XmppStringprepException e) {
                // Ignore
            }
            // The window is fetched or created by the peer's jid string. It must exist before
            // initViews, which passes its chat type to the adapter.
            chatWindow = ApplicationStateData.getInstance().getAddChatWindow(toJid.toString());
            // initViews runs before super.onCreateSub, so the views and adapter it builds already
            // exist when the base class continues its setup.
            initViews();
            super.onCreateSub(savedInstanceState);
            quickActionAdapterBottom.setJid(jitid);
            quickActionAdapterBottom.setCallback(this);
            // Registering the list makes a long-press call onCreateContextMenu with an
            // AdapterContextMenuInfo, which routes it to the message-row branch.
            this.registerForContextMenu(chatList);
            chatType = chatWindow.getChatType();
            // Group recipients come from the stored participants. groupOwner ends as the last
            // admin found, and is then replaced by the own jid when the window is owned. For
            // participants x (admin), y and z (admin), to holds x, y and z, and groupOwner is z.
            if (chatType == ChatWindow.ChatType.GROUP) {
                this.isGroupChat = true;
                List<GroupParticipants> participants =
                        DBAdapter.getInstance().getGroupParticipants(chatWindow.getChatWindowId());
                for (GroupParticipants participant : participants) {
                    if (participant.isAdmin()) {
                        groupOwner = participant.getParticipantJid();
                    }
                    try {
                        to.add(JidCreate.bareFrom(participant.getParticipantJid()));
                    } catch (XmppStringprepException e) {
                        // Ignore
                    }
                }
                if (chatWindow.isOwned()) {
                    groupOwner = fromJid.toString();
                }
            } else if (chatType == ChatWindow.ChatType.BROADCAST) {

                // Broadcast recipients are the source jids of member windows that exist and are
                // two-way. Any other member is left out of the recipient set.
                for (BroadCastUser broadCastUser : DBAdapter.getInstance().getAllBroadCastUsers(chatWindow.getChatWindowId())) {
                    // This local window shadows the chatWindow field inside the loop only.
                    ChatWindow chatWindow = DBAdapter.getInstance().getChatWindow(broadCastUser.getUserChatWindowId());
                    if (chatWindow != null && chatWindow.isTwoWay()) {
                        try {
                            to.add(JidCreate.bareFrom(chatWindow.getSourceJid()));
                        } catch (XmppStringprepException e) {
                            //Ignore
                        }
                    }
                }
            }
            // A group the user has left keeps its history visible, but the input bar, text field
            // and mic are hidden and the error row is shown instead.
            if (isGroupChat && chatWindow.isLeft()) {
                bottomToolbarParent.setVisibility(View.GONE);
                emojiconEditText.setVisibility(View.INVISIBLE);
                micIcon.setVisibility(View.INVISIBLE);
                errorMessage.setVisibility(View.VISIBLE);
            }
            setActionBarTitle();
            // Restores the unsent draft that onPauseSub saved for this jid, and moves the cursor
            // to its end.
            if (ApplicationStateData.getInstance().getEditTextMap().containsKey(jitid)) {
                emojiconEditText.setText(ApplicationStateData.getInstance().getEditTextMap().get(jitid));
                emojiconEditText.setSelection(emojiconEditText.length());
            }
            // History is loaded before any forward is sent, so forwarded rows are appended after
            // it.
            populateMessages();
            // The trim is only for the emptiness check; the text is sent as given.
            if (forwardText != null && !forwardText.trim().isEmpty()) {
                sendTextMessage(forwardText);
            }
            // Each forwarded message is re-sent according to its content. Media goes by file type
            // (photo, audio or video; other types send nothing), then location, shared contact and
            // post content, and otherwise the plain body. The post field is overwritten with each
            // message's post as the loop goes.
            if (forwardMessageList != null && forwardMessageList.size() > 0) {
                for (RenvetoMessage message : forwardMessageList) {
                    String msg = message.getBody();
                    Media media = message.getMedia();
                    RenvetoLocation location = message.getRenvetoLocation();
                    ShareContactBean shareContact = message.getSharedContact();
                    post = message.getPost();
                    if (media != null) {
                        if (media.getFileType().equals(Media.FileTypes.PHOTO)) {
                            shareForwardImage(media);
                        } else if (media.getFileType().equals(Media.FileTypes.AUDIO)) {
                            shareAudio(media);
                        } else if (media.getFileType().equals(Media.FileTypes.VIDEO)) {
                            shareForwardVideo(media);
                        }
                    } else if (location != null) {
                        shareForwardLocation(location);
                    } else if (shareContact != null) {
                        shareForwardContact(shareContact);
                    } else if (message.getPostContent() != null) {
                        shareForwardPost(message.getPostContent());
                    } else {
                        sendTextMessage(msg);
                    }
                }
            }
            // Hands the final list and sections to the adapter after the forwards have been
            // appended.
            adapter.setData(renvetoMessageList, sectionList);
            // In more mode, a tap toggles the row's checkbox and records the selection, except on
            // header and date rows. Outside more mode, only a shared-contact row reacts: it opens
            // the contact viewer with the contact's id and this chat's jid.
            chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    RenvetoMessage selectedItem = adapter.getItem(position);
                    if (selectedItem != null) {
                        // item type 2 is a date item
                        if (moreModeEnabled && !adapter.isHeader(position) && selectedItem.getItemType() != 2) {
                            CheckBox cb = (CheckBox) view.findViewById(R.id.cbSelect);
                            cb.setChecked(!cb.isChecked());
                            adapter.setSelected(position, cb.isChecked());
                        } else if (selectedItem.getSharedContact() != null) {
                            HashMap<String, Object> data = new HashMap<String, Object>();
                            ShareContactBean shareContact = selectedItem.getSharedContact();
                            // The shared contact's avatar bitmap is cleared on the bean before the
                            // viewer is launched.
                            shareContact.setAvatarBitmap(null);
                            data.put("SHARED_CONTACT", shareContact.getId());
                            data.put("FORWARD_TO_JID", jitid);
                            ApplicationStateManagementUtility.launchActivity(ChatActivity.this, SharedContactViewActivity.class, data);
                        }
                    }
                }
            });
            // Both flags are forced true, so showAll passes its visibility guard and hideViews(0)
            // then hides the filter bar at once with a zero-length animation.
            hideFilter = true;
            isChatFilterVisible = true;
            this.showAll(allBtn);
            this.hideViews(0);
            // Starts the auto-share expiry loop only when the auto-share list already holds
            // messages and no loop is running.
            startAutoShareTimer();
            notifyDataSetChangedWithScroll();
            // Gallery media is shared last, after the adapter and list are set up, so each item is
            // appended below the loaded history.
            if (action != null && action.equals("actionforwardImage")) {
                shareGalleryMedia(i);
            }
        } else {
            // Reached only when the activity has no intent; none of the peer setup above runs.
            LogUtility.error(TAG, "no jitid value received");
        }
        //Add this chat window to the friends map
        ApplicationStateData.getInstance().addFriend(chatWindow);
    }

    /**
     * Asks the server for the peer's last activity through LastActivityManager, which blocks on
     * the round trip. Returns -1 when not logged in, when there is no peer, or when the request
     * throws; the exception is logged at debug level.
     */
    @Override
    public long getLastSeen() {

        // -1 is the fallback returned on every early exit and on failure.
        long lastSeen = -1l;

        if (!xmppClient.isLoggedIn() || toJid == null)
            return lastSeen;

        try {
            LastActivityManager activityManager = LastActivityManager.getInstanceFor(xmppClient.getXMPPConnection());
            if (activityManager != null) {
                // toJid is already bare; bareFrom only converts it to the type the manager takes.
                lastSeen = activityManager.getLastActivity(JidCreate.bareFrom(toJid)).lastActivity;
            }
        } catch (Exception e) {
            LogUtility.debug(TAG, e);
        }

        return lastSeen;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shares one local video. The message row is saved first so its id can link the media row,
     * which is stored with RUNNING status and the largest bubble size. The thumbnail is generated
     * after that insert, so its name and path are set on the in-memory media only. Then the
     * message is shown and sent.
     */
    private void shareVideo(String videoUrl, String caption) {

        // When the connectivity check fails, nothing is saved or shown.
        if (!RenvetoManager.isConnectedNotification(this)) {
            return;
        }

        Media media = new Media();
        String videoUri = videoUrl;
        String fileName = FilenameUtils.getBaseName(videoUri);
        String extension = FilenameUtils.getExtension(videoUri);
        // Cleared before saving, because saveRenvetoMessge stamps the current receiptId onto the
        // new message.
        receiptId = "";

        String shareMediaMessage = getString(R.string.VIDEO_SHARE_MSG);
        RenvetoMessage renvetoMessage = saveRenvetoMessge(shareMediaMessage, fromJid.toString(), toJid.toString());
        // The cast relies on insertLocalChat having given the message a Long id.
        Long messageId = (Long) renvetoMessage.getId();

        media.setChatWindowId(chatWindow.getChatWindowId());
        media.setMedia_url("");
        media.setRelativePath(videoUri);
        media.setName(fileName);
        media.setFileExtension(extension);
        media.setStatus(Media.FileStatus.RUNNING.ordinal());
        media.setChatId(messageId);
        media.setFileType(Media.FileTypes.VIDEO);
        media.setCaption(caption);
        media.setOutgoing(true);
        // Both dimensions come from the largest chat bubble size, not from the video itself.
        Point imageDimensions = ImageUtility.getMaxBubbleSize();
        media.setWidth(imageDimensions.x);
        media.setHeight(imageDimensions.y);

        // Inserted before the thumbnail exists, so the stored row keeps the video's own base name.
        DBAdapter.getInstance().insert(media);

        // The thumbnail is saved under VID_ plus the current time. On success, its base name minus
        // the chat_thumb_ prefix becomes the media name, so a base name chat_thumb_VID_5 gives
        // VID_5. On null, the video's base name is kept.
        String thumbUri = ImageUtility.saveMediaThumb(videoUri, "VID_" + System.currentTimeMillis() + ".jpg");
        if (thumbUri != null) {
            String thumbName = FilenameUtils.getBaseName(thumbUri);
            String thumbName1 = thumbName.replace("chat_thumb_", "");
            media.setName(thumbName1);
            media.setThumbnailPath(thumbUri);
        }
        LogUtility.error(TAG, "Thumbnail path: " + media.getThumbnailPath());
        renvetoMessage.setMedia(media);
        showSavedRenvetoMessge(renvetoMessage);
        sendMessage(renvetoMessage);
    }

    /**
     * Builds a shared-contact bean from the ContactBean extra and sends it. For app contacts, the
     * stored device id and the contact's window id are copied. The avatar comes from the contact
     * window's encoded thumbnail or, failing that, from the device thumbnail encoded with Base64;
     * any error there is swallowed.
     */
    private void shareContct(Intent intent) {
        @SuppressWarnings("unchecked")
        ContactBean contactdetails = (ContactBean) intent
                .getSerializableExtra("GROUP_MEMBER_LIST");

        ShareContactBean shareContact = new ShareContactBean();
        shareContact.setChatWindowId(chatWindow.getChatWindowId());
        if (chatWindow.getChatType().equals(ChatWindow.ChatType.GROUP)) {
            shareContact.setGroupChatWindowId(chatWindow.getChatWindowId());
        }

        shareContact.setOutgoing(true);
        shareContact.setTime(RenvetoManager.getCurrentTime());
        if (contactdetails.isRenvetoContact()) {

            RenvetoContactBean renvetoContact = DBAdapter.getInstance().getFoomocontactByJid(
                    contactdetails.getChatWindow().getSourceJid());
            if (renvetoContact != null && renvetoContact.getDeviceId() != null)
                shareContact.setContactDeviceId(renvetoContact.getDeviceId());
            shareContact.setContactChatWindowId(contactdetails.getChatWindow().getChatWindowId());
        }
        String bBase64 = null;

        if (contactdetails.getChatWindow() != null)
            bBase64 = ImageUtility.getBase64EncodedThumb(contactdetails.getChatWindow()
                    .getChatWindowId());
        if (bBase64 == null) {
            try {
                byte[] b = ContactsManagerUtil.fetchThumbnail(this, contactdetails.getDeviceId());
                if (b != null)
                    bBase64 = Base64.encodeToString(b);
            } catch (Exception ignore) {
            }
        }

        // The avatar is set even when null, which clears any earlier value. The bitmap is decoded
        // only when an encoded avatar exists, and the repeat set inside the block stores the same
        // string.
        shareContact.setAvatar(bBase64);

        if (bBase64 != null) {
            shareContact.setAvatar(bBase64);
            shareContact.setAvatarBitmap(getAvatarBitmap(shareContact.getAvatar()));
        }
        // The chat content JSON is built from the contact and the bean; setShareContact later
        // parses this same format back.
        String jsonData = RenvetoManager.getChatContent(this, contactdetails, shareContact);
        shareContact.setChatContent(jsonData);
        // Overwrites the device id copied above with the contact's own id. If that id is not a
        // String, the cast fails silently and the earlier value stays.
        try {
            shareContact.setContactDeviceId((String) contactdetails.getId());
        } catch (Exception e) {
        }
        shareContact(shareContact);
    }

    /**
     * Shares each entry of the sendBackMedia list as its own message, in list order. Videos go
     * through shareVideo and every other Media entry through shareImage. Non-Media entries and
     * extras that are not lists are skipped.
     */
    private void shareGalleryMedia(Intent intent) {
        Object obj = intent.getSerializableExtra("sendBackMedia");
        if (obj instanceof List) {
            List<Object> mediaList = (List<Object>) obj;
            for (int i = 0; i < mediaList.size(); i++) {
                Object media = mediaList.get(i);
                Media ab;
                if (media instanceof Media) {
                    ab = (Media) media;
                    if (ab.getFileType().equals(Media.FileTypes.VIDEO)) {
                        shareVideo(ab.getRelativePath(), ab.getCaption());
                    } else {
                        shareImage(ab.getRelativePath(), ab.getCaption());
                    }
                }
            }

        }

    }

    /**
     * Shares one image in the same way as shareVideo, but resizes it first, stores status
     * NOT_STARTED, and takes its thumbnail path from the stored media after the insert.
     */
    private void shareImage(String imageUri, String caption) {

        if (!RenvetoManager.isConnectedNotification(this)) {
            return;
        }

        Media media = new Media();
        // A null result means no resized copy exists, so the original path is used. The name and
        // extension below still come from the original path.
        String resizedUri = resizeCameraImage(imageUri, media);
        if (resizedUri == null) {
            resizedUri = imageUri;
        }
        String fileName = FilenameUtils.getBaseName(imageUri);
        String extension = FilenameUtils.getExtension(imageUri);
        receiptId = "";

        String shareMediaMessage = getString(R.string.IMAGE_SHARE_MSG);
        RenvetoMessage renvetoMessage = saveRenvetoMessge(shareMediaMessage, fromJid.toString(), toJid.toString());
        Long messageId = (Long) renvetoMessage.getId();

        media.setChatWindowId(chatWindow.getChatWindowId());
        media.setMedia_url("");
        media.setRelativePath(resizedUri);
        media.setName(fileName);
        media.setFileExtension(extension);
        media.setStatus(Media.FileStatus.NOT_STARTED.ordinal());
        media.setChatId(messageId);
        media.setCaption(caption);

        DBAdapter.getInstance().insert(media);
        // The thumbnail path is derived from the media after the insert and set on the in-memory
        // object only.
        String thumbUri = ImageUtility.getMediaThumbnailPath(media);
        media.setThumbnailPath(thumbUri);
        long mediaId = (long) media.getId();
        renvetoMessage.setMedia(media);
        showSavedRenvetoMessge(renvetoMessage);
        sendMessage(renvetoMessage);
    }

    /**
     * Stamps the window's last access with the current time and stores it; onResumeSub uses this
     * as the cut-off for counting unread messages. The active-chat jid set in onResumeSub is
     * cleared. A non-empty draft is kept per jid, while an empty one is removed.
     */
    @Override
    protected void onPauseSub() {
        super.onPauseSub();
        RenvetoManager.broadcastChatCountIntent(this, jitid);
        // An empty jid means no chat is open; onResumeSub sets it back.
        ApplicationStateData.getInstance().setChatActivityJid("");
        chatWindow.setLastAccess(RenvetoManager.getCurrentTime());
        ApplicationStateData.getInstance().setChatWindow(chatWindow);
        if (emojiconEditText.getText().toString().isEmpty()) {
            ApplicationStateData.getInstance().getEditTextMap().remove(jitid);
        } else {
            ApplicationStateData.getInstance().getEditTextMap().put(jitid, emojiconEditText.getText().toString());
        }
        // Cleared so that a later resume can process a notification intent as a peer switch.
        launched = false;
        prDate = null;//reset date for next time
    }

    /**
     * Refreshes per-resume state in order: the block bar, a one-time unread marker, the group
     * reload and left state, a possible switch to another peer from a notification intent, and
     * then the title, active jid and call bar.
     */
    @Override
    public void onResumeSub() {
        ContactBean friend = ApplicationStateData.getInstance().getFriend(chatWindow.getChatWindowId());
        RenvetoContactBean contact = DBAdapter.getInstance().getFoomocontactByJid(chatWindow.getSourceJid());
        // The block prompt appears only for an individual chat that has received a message, is not
        // blocked, has never been sent to, and whose peer is not a stored contact.
        if (msgReceived && !chatWindow.isBlocked() && !chatWindow.isSent() && contact == null && chatWindow.isIndividualChat()) {
            blockParent.setVisibility(View.VISIBLE);
        } else {
            blockParent.setVisibility(View.GONE);
        }

        // The unread marker is added once, and only for a known friend with a non-empty list.
        if (!unreadAdded && friend != null) {
            if (renvetoMessageList.size() > 0) {
                long unreadMsgCount = DBAdapter.getInstance().getUnreadMessageCount(chatWindow.getChatWindowId(), chatWindow.getLastAccess());
                // With 30 rows and 5 messages newer than the last access, the marker goes in at
                // index 25, stamped one below the row it displaces. A count larger than the list
                // adds nothing.
                if (unreadMsgCount > 0 && unreadMsgCount <= renvetoMessageList.size()) {
                    int location = (int) (renvetoMessageList.size() - unreadMsgCount);
                    location = location < 0 ? 0 : location;
                    RenvetoMessage unreadMessage = getUnreadMessage(unreadMsgCount, renvetoMessageList.get(location).getTimeStamp(), location);
                    // The marker shifts the first unread row, and everything after it, down by
                    // one.
                    renvetoMessageList.add(location, unreadMessage);
                    unreadAdded = true;
                }
            }
        }
        if (chatType.equals(ChatWindow.ChatType.GROUP)) {
            // A group not yet registered as a friend reloads its messages before display.
            if (!applicationStateData.inFriendMap(chatWindow)) {
                populateMessages();
                adapter.setData(renvetoMessageList, sectionList);
            }
            if (chatWindow.isLeft()) {
                bottomToolbarParent.setVisibility(View.GONE);
                emojiconEditText.setVisibility(View.INVISIBLE);
                micIcon.setVisibility(View.INVISIBLE);
                errorMessage.setVisibility(View.VISIBLE);
            }
        }
        Intent i = getIntent();
        // onNewIntentSub stores the new intent, so a notification for another peer that arrives
        // while this activity lives is handled here as a switch. launched keeps the creating
        // intent from being handled twice.
        if (!launched && i.getAction() != null && i.getAction().equals("UNREAD_MSG_NOTIFICATION")) {
            if (i.getStringExtra("JITID_VALUE") != null) {
                this.jitid = i.getStringExtra("JITID_VALUE");
                Jid toJid = null;
                try {
                    toJid = JidCreate.bareFrom(this.jitid);
                } catch (XmppStringprepException e) {
                    // Ignore
                }

                // Same peer: returns before the title, active jid and call bar below are
                // refreshed.
                if (toJid.equals(this.toJid)) {
                    return;
                }
                // Switching peers resets paging, the recipient set, the window and the chat type,
                // then rebuilds the views. initViews makes a new adapter and an empty auto-share
                // list.
                offsetCounter = 0;
                to.clear();
                this.toJid = toJid;
                RenvetoManager.broadcastChatCountIntent(this, this.toJid.toString());
                chatWindow = ApplicationStateData.getInstance().getAddChatWindow(this.toJid.toString());
                chatType = chatWindow.getChatType();
                initViews();

                if (chatType.equals(ChatWindow.ChatType.GROUP)) {
                    this.isGroupChat = true;
                    List<GroupParticipants> participants =
                            DBAdapter.getInstance().getGroupParticipants(chatWindow.getChatWindowId());
                    for (GroupParticipants participant : participants) {
                        if (participant.isAdmin()) {
                            groupOwner = participant.getParticipantJid();
                        }
                        try {
                            to.add(JidCreate.bareFrom(participant.getParticipantJid()));
                        } catch (XmppStringprepException e) {
                            // Ignore
                        }
                    }
                    if (chatWindow.isOwned()) {
                        groupOwner = fromJid.toString();
                    }
                } else if (chatType.equals(ChatWindow.ChatType.BROADCAST)) {

                    // The broadcast window is reread from the database before its members are
                    // walked.
                    chatWindow = DBAdapter.getInstance().getChatWindow(chatWindow.getChatWindowId());
                    for (BroadCastUser broadCastUser : DBAdapter.getInstance().getAllBroadCastUsers(chatWindow.getChatWindowId())) {
                        ChatWindow broadCastChatWindow = DBAdapter.getInstance().getChatWindow(broadCastUser.getUserChatWindowId());
                        if (broadCastChatWindow != null && broadCastChatWindow.isTwoWay()) {
                            try {
                                to.add(JidCreate.bareFrom(broadCastChatWindow.getSourceJid()));
                            } catch (XmppStringprepException e) {
                                // Ignore
                            }
                        }
                    }
                }
                if (isGroupChat && chatWindow.isLeft()) {
                    emojiconEditText.setVisibility(View.INVISIBLE);
                    micIcon.setVisibility(View.INVISIBLE);
                    errorMessage.setVisibility(View.VISIBLE);
                }
                // Loads the new peer's history into the list, hands it to the adapter, then
                // scrolls to the bottom.
                populateMessages();
                adapter.setData(renvetoMessageList, sectionList);
                notifyDataSetChangedWithScroll();
            }
        }
        this.setActionBarTitle();
        // Marks this jid as the open chat; onPauseSub clears it.
        ApplicationStateData.getInstance().setChatActivityJid(toJid.toString());
        xmppClient.isConnected();
        // The call bar follows the shared call state on each resume; onCallStateEvent only hides
        // it.
        if (applicationStateData.callInProcess()) {

            callToolBar.setVisibility(View.VISIBLE);
        } else {

            callToolBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Android delivers onNewIntent before onResume, so replacing the stored intent here lets
     * onResumeSub read the new action and extras.
     */
    @Override
    public void onNewIntentSub(Intent newIntent) {
        super.onNewIntentSub(newIntent);
        setIntent(newIntent);
    }

    /**
     * Group and broadcast chats get a single info item, and individual chats inflate the chat
     * menu. Returning false tells the framework not to display the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (chatType.equals(ChatWindow.ChatType.GROUP)) {
            menu.add(Menu.NONE, GROUP_INFO_ITEM_ID, 1, R.string.GROUP_INFO);
        } else if (chatType.equals(ChatWindow.ChatType.BROADCAST)) {
            menu.add(Menu.NONE, BROADCAST_INFO_ITEM_ID, 1, "BroadCastInfo");
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.chat_menu, menu);
        }
        return false;
    }

    /**
     * Builds the menu according to the view it opened on: the call buttons, the more-options
     * button, or a list row. Nothing is shown in more mode.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        if (moreModeEnabled) {
            return;
        }
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        if (v.getId() == R.id.btnCall || v.getId() == R.id.callBtnParent) {
            inflater.inflate(R.menu.call_contacts_list_ctx_menu, menu);
        } else if (v.getId() == R.id.moreOptionsBtn) {
            inflater.inflate(R.menu.chat_options_ctx_menu, menu);
            if (chatWindow.isFavourite()) {
                menu.findItem(R.id.optionFavorite).setTitle(getString(R.string.remove_favorites));
            }
            if (chatWindow.isMute()) {
                menu.findItem(R.id.optionMute).setTitle(getString(R.string.unmute));
            }
        } else {

            // Only list rows carry AdapterContextMenuInfo; null here means no row, so no menu is
            // built.
            AdapterView.AdapterContextMenuInfo info =
                    (AdapterView.AdapterContextMenuInfo) menuInfo;
            if (info == null) {
                return;
            }

            ListViewItem item = null;
            // The same row is read once as a list item, for its item type, and once as a message.
            RenvetoMessage renvetoRecord = (RenvetoMessage) (item = adapter.getItem(info.position));
            // message type 64 is an auto share message
            if (renvetoRecord.getMessageType() == 64) {
                return;
            }
            // Header and date rows get a menu only for event items that contextEvent accepts, and
            // then with copy, forward, flag and more removed.
            if (adapter.isHeader(info.position) || item.getItemType() == 2) {
                if (RenvetoManager.contextEvent(renvetoRecord.getEventItem())) {
                    if (v.getId() == R.id.chatlist) {
                        inflater.inflate(R.menu.chat_msg_ctx_menu, menu);
                        menu.removeItem(R.id.copy);
                        menu.removeItem(R.id.forward);
                        menu.removeItem(R.id.flag);
                        menu.removeItem(R.id.more);
                    }
                }
            } else if (v.getId() == R.id.chatlist) {
                inflater.inflate(R.menu.chat_msg_ctx_menu, menu);
                // A flagged message offers the remove-flag wording. Media and location rows lose
                // copy, since copyMessage would copy only the body.
                if (renvetoRecord.isFlag()) {
                    menu.findItem(R.id.flag).setTitle(this.getString(R.string.CHAT_CONTEXT_MENU_OPTION_REMOVE_FLAG));
                }
                //hide copy message option in menu for shared media messages
                if (renvetoRecord.getMedia() != null || renvetoRecord.getRenvetoLocation() != null) {
                    menu.removeItem(R.id.copy);
                }
            }
        }
    }

    /**
     * A non-null menu info means the menu came from a list row, so the row actions apply.
     * Otherwise the call, options and contact items are handled. Unknown items go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)
                item.getMenuInfo();
        if (info != null) {
            RenvetoMessage renvetoMessage = null;
            // Any playing audio is paused before a row action runs.
            pauseSound();
            renvetoMessage = adapter.getItem(info.position);
            switch (item.getItemId()) {
                case R.id.copy:
                    copyMessage(renvetoMessage);
                    return true;
                case R.id.delete:
                    deleteMessage(info.position, renvetoMessage);
                    return true;
                case R.id.flag:
                    flagMessage(info.position);
                    return true;
                case R.id.forward:
                    forwardMessage(renvetoMessage);
                    return true;
                case R.id.more:
                    doMore(renvetoMessage);
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            // Menus opened on the call and options buttons arrive here without row info.
            switch (item.getItemId()) {
                case R.id.audioCall:
                    doCall(false, jitid);
                    return true;
                case R.id.videoCall:
                    doCall(true, jitid);
                    return true;
                case R.id.optionProfile:
                    RenvetoManager.openContactInfo(this, chatWindow);
                    return true;
                case R.id.optionMute:
                    RenvetoManager.muteConversation(chatWindow);
                    return true;
                // Opens the contact picker for a result under REQUEST_CODE_CONTACT_SHARE, unless
                // actionAllowed refuses it.
                case R.id.optionSendContact:
                    if (!actionAllowed()) {
                        return true;
                    }
                    launchActivity(REQUEST_CODE_CONTACT_SHARE, AllContactsActivity.class,
                            jitid, "ACTION_CONTACT_SHARING");
                    return true;
                // Both cancel items only close the menu.
                case R.id.optionCancel:
                case R.id.cancel:
                    return true;
                case R.id.optionFavorite:
                    RenvetoManager.setFavorite(chatWindow);
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Forwards one message by launching NewChatActivity with a one-item FORWARD_MESSAGE_LIST and
     * this chat's jid. These are the same extras forwardAll uses for a selection.
     */
    private void forwardMessage(RenvetoMessage renvetoMessage) {
        LogUtility.debug(TAG, "Message has been forwarded.");
        Map<String, Object> data = new HashMap<String, Object>();
        List list = new ArrayList();
        list.add(renvetoMessage);
        // The shared contact's avatar bitmap is cleared before the message goes into the extras
        // map.
        if (renvetoMessage.getSharedContact() != null) {
            renvetoMessage.getSharedContact().setAvatarBitmap(null);
        }
        data.put("FORWARD_MESSAGE_LIST", list);
        data.put("FORWARD_TO_JID", jitid);
        // NewChatActivity receives the map as a serializable extra with the FORWARD_MESSAGE_ACTION
        // action.
        ApplicationStateManagementUtility.launchActivity(this, NewChatActivity.class, (Serializable) data, "FORWARD_MESSAGE_ACTION");
    }

    /**
     * The row index is kept in selectedItemChildPosition, because DeleteOnClickListener reads the
     * item at that index only when the dialog is confirmed. The prompt names the local part of the
     * sender's jid.
     */
    private void deleteMessage(final int position, RenvetoMessage renvetoMessage) {

        selectedItemChildPosition = position;
        AlertDialogAndNotificationUtility.showConfirmationDialog(this, String.format(
                getText(R.string.CHAT_CONTEXT_MENU_DELETE_TEXT).toString(),
                XmppStringUtils.parseLocalpart(renvetoMessage.getFrom())),
                new DeleteOnClickListener());
    }

    /**
     * Copies only the message body; a null message does nothing.
     */
    private void copyMessage(RenvetoMessage renvetoMessage) {
        if (renvetoMessage != null) {
            ClipboardManagementUtility.copyToClipboard(this, renvetoMessage.getBody());
            AlertDialogAndNotificationUtility.showToastMessageShortCentre(this, getText(R.string.CHAT_MESSAGE_COPY).toString());
        }
    }

    /**
     * Toggles the flag, persists it, and refreshes while keeping the scroll position, so the flag
     * filter sees the change.
     */
    private void flagMessage(int position) {
        RenvetoMessage message = adapter.getItem(position);
        if (message != null) {
            message.setIsFlag(!message.isFlag());
            DBAdapter.getInstance().update(message);
            notifyDataSetChangedRetainPosition();
        }
    }

    /**
     * Enters multi-select mode. The long-pressed message starts selected, the adapter shows
     * checkboxes, the more panel replaces the input panels, and the back button takes the clear
     * icon. onBackNavigation and DeleteAllOnClickListener leave this mode.
     */
    private void doMore(RenvetoMessage renvetoMessage) {

        pauseSound();
        renvetoMessage.setSelected(true);
        moreModeEnabled = true;
        adapter.setMoreMode(true);
        bottomPanel.setVisibility(View.GONE);
        bottomPanelOptions.setVisibility(View.GONE);
        bottomPanelMore.setVisibility(View.VISIBLE);
        Button leftButton = (Button) findViewById(R.id.leftButton);
        leftButton.setBackgroundResource(R.drawable.clear_black);
    }

    /**
     * With a selection, asks for confirmation before DeleteAllOnClickListener deletes; with none,
     * shows a toast.
     */
    @Override
    public void deleteAll(View view) {
        List<RenvetoMessage> list = adapter.getSelectedMessagesList();

        if (list.size() > 0) {
            AlertDialogAndNotificationUtility.showConfirmationDialog(ChatActivity.this, getString(R.string.delete_all_messages),
                    new DeleteAllOnClickListener());
        } else {
            AlertDialogAndNotificationUtility.showToastMessageShortCentre(ChatActivity.this, getString(R.string.chat_no_message_selected));
        }
    }

    /**
     * Forwards every selected message in one launch; more mode stays on.
     */
    @Override
    public void forwardAll(View view) {
        List<RenvetoMessage> list = adapter.getSelectedMessagesList();

        if (list.size() > 0) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("FORWARD_MESSAGE_LIST", (List<RenvetoMessage>) list);
            data.put("FORWARD_TO_JID", jitid);
            ApplicationStateManagementUtility.launchActivity(this, NewChatActivity.class, (Serializable) data, "FORWARD_MESSAGE_ACTION");
        } else {
            AlertDialogAndNotificationUtility.showToastMessageShortCentre(ChatActivity.this, getString(R.string.chat_no_message_selected));
        }
    }

    /**
     * Refreshes a message after a receipt by reloading its media, location, shared contact and
     * post from the database by message id. When the same message is in the list, its layout flags
     * and auto-share state are copied onto the refreshed object, which then replaces the row in
     * the adapter.
     */
    private void updateReceipt(RenvetoMessage renvetoMessage) {
        if (renvetoMessage == null || renvetoMessage == null)
            return;

        // May come back null, which clears the message's media at the setMedia call below.
        Media media = DBAdapter.getInstance().getMessageMedia((long) renvetoMessage.getId());
        // The in-memory thumbnail path is carried over first, and replaced only when a path can be
        // derived from the stored media.
        if (renvetoMessage.getMedia() != null && media != null) {
            media.setThumbnailPath(renvetoMessage.getMedia().getThumbnailPath());
        }

        if (media != null) {
            String thumbUri = ImageUtility.getMediaThumbnailPath(media);
            if (thumbUri != null)
                media.setThumbnailPath(thumbUri);
        }

        RenvetoLocation renvetoLocation = DBAdapter.getInstance().getMessageLocation((long) renvetoMessage.getId());
        ShareContactBean shareContact = DBAdapter.getInstance().getMessageContact((long) renvetoMessage.getId());

        renvetoMessage.setMedia(media);
        renvetoMessage.setRenvetoLocation(renvetoLocation);
        // A stored contact is parsed through setShareContact so its avatar and info map are
        // filled.
        renvetoMessage.setSharedContact(shareContact != null ? setShareContact(shareContact) : shareContact);

        // For a post message, the URL of the first post media becomes the post's icon path.
        if (renvetoMessage.getPostId() != null) {
            MyPost myPost = DBAdapter.getInstance().getMyPost(renvetoMessage.getPostId());
            if (myPost != null) {
                List<MyPostMedia> mediaList = DBAdapter.getInstance().getAllPostMedia(myPost.getPostId());
                if (mediaList != null && mediaList.size() > 0) {
                    String fileName = mediaList.get(0).getPostMediaUrl();
                    myPost.setIconPath(fileName);
                }
                renvetoMessage.setPost(myPost);
            }
        }
        // contains and indexOf match by equals, so a freshly loaded object finds the row already
        // in the list.
        if (renvetoMessageList.contains(renvetoMessage)) {
            int index = renvetoMessageList.indexOf(renvetoMessage);
            if (index >= 0) {
                RenvetoMessage temp = renvetoMessageList.get(index);
                renvetoMessage.setSameDuration(temp.isSameDuration());
                renvetoMessage.setShowAvatar(temp.isShowAvatar());
                renvetoMessage.setShowUserName(temp.isShowUserName());
                // Queued auto-share messages all carry a location, so the flag can be set
                // directly.
                if (autoShareMessageList.contains(renvetoMessage)) {
                    renvetoMessage.getRenvetoLocation().setAutoShareInProgress(true);
                }
                // Only rows already in the list are refreshed on screen; otherwise only the passed
                // object changes.
                adapter.updateItem(renvetoMessage);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles an update broadcast for this peer by moving the matching row to the end of the list
     * and recomputing grouping flags both at the gap it left and at its new place. For [A, B, C,
     * D] with B updated, the list becomes [A, C, D, B]; A's flags are recomputed with C as
     * neighbour, and B's against D.
     */
    private void UpdateMessage(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // The parcelable message extra is optional; without it nothing changes.
            RenvetoMessage renvetoMessage = bundle.containsKey("wivaMessage") ? (RenvetoMessage) bundle.getParcelable("wivaMessage") : null;
            try {
                if (renvetoMessage != null && JidCreate.bareFrom(renvetoMessage.getChatWindow().getSourceJid()).equals(toJid)) {
                    // A message in the auto-share queue has the auto-share flag on its list row
                    // set back on.
                    if (autoShareMessageList.contains(renvetoMessage)) {
                        renvetoMessageList.get(renvetoMessageList.indexOf(renvetoMessage)).getRenvetoLocation().setAutoShareInProgress(true);
                    }
                    // Messages not already in the list are ignored.
                    if (renvetoMessageList.contains(renvetoMessage)) {
                        int index = renvetoMessageList.indexOf(renvetoMessage);
                        RenvetoMessage prev = null;
                        if (index > 0) {
                            prev = renvetoMessageList.get(index - 1);
                        }
                        // remove and add both match by equals, so the broadcast copy replaces the
                        // old row at the end.
                        renvetoMessageList.remove(renvetoMessage);
                        renvetoMessageList.add(renvetoMessage);

                        // For a video, the thumbnail path is derived again from the media.
                        if (renvetoMessage.getMedia() != null && renvetoMessage.getMedia().getFileType().equals(Media.FileTypes.VIDEO)) {
                            String thumbUri = ImageUtility.getMediaThumbnailPath(renvetoMessage.getMedia());
                            renvetoMessage.getMedia().setThumbnailPath(thumbUri);
                            LogUtility.error(TAG, "thumb Path: " + renvetoMessage.getMedia().getThumbnailPath());
                        }
                        if (index > 0 && prev != null) {
                            setOtherParamsDesc(renvetoMessageList.get(index), prev);
                        }
                        setOtherParams(renvetoMessageList.get(renvetoMessageList.size() - 2), renvetoMessage);
                        notifyDataSetChangedWithScroll();
                    }
                }
            } catch (XmppStringprepException e) {
                LogUtility.warn(TAG, e);
            }
        }
    }

    /**
     * Adds a message broadcast for this peer. A date header row is added first if its section is
     * new, then the message itself. The whole list is then sorted by timestamp and every row's
     * grouping flags are recomputed in order. Type 1 messages play the received ringtone, and
     * auto-shared locations join the expiry queue.
     */
    private void addNewMessage(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            RenvetoMessage renvetoMessage = (RenvetoMessage) bundle.getParcelable("wivaMessage");
            if (renvetoMessage != null) {
                try {
                    // Messages for other peers are ignored; the bare source jid of the message's
                    // window must equal toJid.
                    if (JidCreate.bareFrom(renvetoMessage.getChatWindow().getSourceJid()).equals(toJid)) {

                        LogUtility.error(TAG, "message recieved: " + renvetoMessage);

                        String hdr = getDateHeader(renvetoMessage);

                        // Rows created for a new section carry type 4 and the section text as
                        // body, and sit one below the message's timestamp.
                        if (!adapter.getSectionList().contains(hdr)) {

                            adapter.addSection(hdr);
                            RenvetoMessage renvetoMessage1 = new RenvetoMessage();
                            renvetoMessage1.setFrom("");
                            renvetoMessage1.setReceiptId("");
                            renvetoMessage1.setChatWindow(chatWindow);
                            renvetoMessage1.setMessageType(4);
                            renvetoMessage1.setBody(hdr);
                            renvetoMessage1.setTimeStamp(renvetoMessage.getTimeStamp() - 1);
                            renvetoMessageList.add(renvetoMessage1);
                        }
                        // The shared contact's encoded avatar is decoded into a bitmap, and a
                        // contact jid equal to the own jid is cleared.
                        ShareContactBean shareContact = renvetoMessage.getSharedContact();
                        if (shareContact != null) {

                            String avatar = shareContact.getAvatar();
                            if (avatar != null) {
                                shareContact.setAvatar(avatar);
                                shareContact.setAvatarBitmap(getAvatarBitmap(shareContact.getAvatar()));

                            }
                            // A contact carrying the own jid is shown without a jid.
                            if (shareContact.getContactJid() != null && shareContact.getContactJid().equals(fromJid.toString())) {
                                shareContact.setContactJid(null);
                            }

                        }
                        renvetoMessageList.add(renvetoMessage);
                        // Sorting after appending places the header and a late-arriving message
                        // correctly, even when newer rows are already in the list.
                        Collections.sort(renvetoMessageList, messageComparator);
                        // Flags are rebuilt across the whole list; the first row is compared
                        // against an empty message with no sender set.
                        RenvetoMessage prev = new RenvetoMessage();
                        for (RenvetoMessage message : renvetoMessageList) {
                            setOtherParams(prev, message);
                            prev = message;
                        }

                        // Only type 1 plays the received ringtone.
                        if (renvetoMessage.getMessageType() == 1) {
                            rcvdRingtone.play();
                        }

                        // location type 3 is an auto shared location
                        if (renvetoMessage.getRenvetoLocation() != null && renvetoMessage.getRenvetoLocation().getLocationType() == 3) {
                            autoShareMessageList.add(renvetoMessage);
                            startAutoShareTimer();
                        }

                        notifyDataSetChangedWithScroll();
                    }
                } catch (XmppStringprepException e) {
                    LogUtility.warn(TAG, e);
                }
            }
        }
    }

    /**
     * Sets grouping flags for current placed directly above a later row, prev; used when rows are
     * prepended or moved. Current first shows its user name. With the same sender, current hides
     * its avatar, prev hides its name, and sameDuration is set when prev is less than 60000 later.
     * For rows at 70000 and 100000 from one sender, the gap is 30000, so sameDuration is true.
     */
    private void setOtherParamsDesc(RenvetoMessage prev, RenvetoMessage current) {
        current.setSameDuration(false);
        current.setShowUserName(true);
        if (prev != null) {
            if (current.getFrom().equals(prev.getFrom())) {
                current.setShowAvatar(false);
                prev.setShowUserName(false);
                if (prev.getTimeStamp() - current.getTimeStamp() < 60000.0) {
                    current.setSameDuration(true);
                } else {
                    current.setSameDuration(false);
                }
            } else {
                current.setShowAvatar(true);
                prev.setShowUserName(true);
            }
        }
    }

    /**
     * Sets grouping flags for current placed directly after prev. Within a run from one sender,
     * the later row hides its user name and the earlier row hides its avatar, so the name sits on
     * the first row and the avatar on the last. sameDuration is set when the gap is under 60000.
     * Every current needs a non-null sender, since senders are compared with equals.
     */
    private void setOtherParams(RenvetoMessage prev, RenvetoMessage current) {
        current.setSameDuration(false);
        current.setShowAvatar(true);
        if (prev != null) {
            if (current.getFrom().equals(prev.getFrom())) {
                current.setShowUserName(false);
                prev.setShowAvatar(false);
                current.setShowAvatar(true);
                if (current.getTimeStamp() - prev.getTimeStamp() < 60000.0) {
                    current.setSameDuration(true);
                } else {
                    current.setSameDuration(false);
                }
            } else {
                current.setShowUserName(true);
                prev.setShowAvatar(true);
            }
        }
    }

    /**
     * Method is called to initialize views in the screen
     */
    private void initViews() {
        // Also runs again when onResumeSub switches peers. Each call rebuilds the adapter around
        // the current message list and empties the auto-share queue.
        rootView = findViewById(R.id.mainLayout);
        wallPaperView = (ImageView) findViewById(R.id.ivWallpaper);
        setWallpaper();
        recordTimerText = (TextView) findViewById(R.id.tvTimer);
        bottomPlayButton = (ImageButton) findViewById(R.id.bottomPlayButton);
        // Play and send stay disabled until a recording exists; stop enables them.
        bottomPlayButton.setEnabled(false);
        bottomSendButton = (ImageButton) findViewById(R.id.bottomSendButton);
        bottomSendButton.setEnabled(false);
        bottomRecordButton = (ImageButton) findViewById(R.id.bottomRecordButton);

        // getting timer animation
        animation = new AlphaAnimation(1, 0); // Change alpha from fully visible to invisible
        animation.setDuration(500); // duration - half a second
        animation.setInterpolator(new LinearInterpolator()); // do not alter animation rate
        animation.setRepeatCount(AlphaAnimation.INFINITE); // Repeat animation infinitely
        animation.setRepeatMode(AlphaAnimation.REVERSE);

        mToolbarContainer = findViewById(R.id.toolbarContainer);
        mToolbar = (Toolbar) findViewById(R.id.toolbar_chat_filter);
        mToolbarIcon = (Toolbar) findViewById(R.id.toolbar_icon);

        callToolBar = findViewById(R.id.callToolbar);
        // Returns to the call screen in a new task, passing this activity's name and the peer jid.
        callToolBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ChatActivity.this, CallActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory("call");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("LAST_ACTIVITY", ChatActivity.class.getSimpleName());
                intent.putExtra("FORWARD_TO_JID", jitid);
                ApplicationStateManagementUtility.launchActivity(ChatActivity.this, CallActivity.class, intent);
            }
        });

        allBtnText = (TextView) findViewById(R.id.tvBtnAll);
        allBtn = (ImageButton) findViewById(R.id.btnAll);
        flagBtn = (ImageButton) findViewById(R.id.btnFlag);
        mediaBtn = (ImageButton) findViewById(R.id.btnMedia);
        locationBtn = (ImageButton) findViewById(R.id.btnLocation);

        // setFilterOptionSelected clears the selection on each of these before selecting the
        // tapped one.
        filterOptions = new ImageButton[]{allBtn, flagBtn, mediaBtn, locationBtn};

        blockParent = findViewById(R.id.blockParent);
        blockParent.setVisibility(View.GONE);
        // The same listener serves the positive and negative buttons; it acts only on the positive
        // one.
        blockParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BlockOnClickListener blockOnClickListener = new BlockOnClickListener();
                AlertDialogAndNotificationUtility.showDialog(ChatActivity.this,
                        getString(R.string.block_sender_warning),
                        getString(R.string.textYes),
                        getString(R.string.cancel), null,
                        blockOnClickListener,
                        blockOnClickListener, null);
            }
        });

        timeBarParent = findViewById(R.id.timeBarParent);
        timeBarParent.setVisibility(View.GONE);
        bottomToolbarParent = findViewById(R.id.bottomToolbarParent);

        bottomToolbarAudio = findViewById(R.id.bottomToolbarAudio);
        bottomToolbarAudio.setVisibility(View.GONE);

        bottomPanel = findViewById(R.id.bottomPanel);
        bottomPanelOptions = findViewById(R.id.bottomPanelOptions);
        moreOptionsBtn = (View) findViewById(R.id.moreOptionsBtn);
        bottomPanelMore = findViewById(R.id.bottomPanelMore);
        bottomPanelMore.setVisibility(View.GONE);
        micIcon = (ImageView) findViewById(R.id.micIcon);
        micIconParent = (LinearLayout) findViewById(R.id.micIconParent);
        cameraIcon = (ImageView) findViewById(R.id.camera_btn);
        emojiconEditText = (github.ankushsachdeva.emojicon.EmojiconEditText) findViewById(R.id.message);

        // SendOnClickListner sends text in text mode and otherwise opens the audio bar.
        micIconParent.setOnClickListener(new SendOnClickListner());
        micIcon.setOnClickListener(new SendOnClickListner());
        cameraIcon.setOnClickListener(new CameraOnClickListner());

        errorMessage = findViewById(R.id.errormessageParent);
        errorMessage.setVisibility(View.GONE);

        chatList = (ListView) findViewById(R.id.chatlist);
        // The adapter shares the message and section lists and takes the chat type, so chatWindow
        // must be set before initViews.
        adapter = new ChatListAdapter(this, R.layout.message_list_row, renvetoMessageList, sectionList, chatWindow.getChatType());
        adapter.setCallback(this);
        adapter.initDelegateAdapters();
        chatList.setAdapter(adapter);
        chatList.setOnScrollListener(new HidingScrollListener() {
            @Override
            public void onHide() {
                hideViews();
            }

            @Override
            public void onShow() {
                showViews();
            }

            @Override
            protected void loadMoreData() {
                // The section list is taken from the adapter, so headers added below stay in the
                // list the adapter holds.
                sectionList = (ArrayList<String>) adapter.getSectionList();
                if (!isLoading && adapter.getChatFilter().equals("CHAT_FILTER_ALL")) {
                    isLoading = true;
                    List<RenvetoMessage> freshList = getMessageList(false);
                    if (freshList != null) {
                        RenvetoMessage prev = null;
                        if (!freshList.isEmpty()) {
                            for (RenvetoMessage msg : freshList) {
                                String hdr = getDateHeader(msg);
                                msg.setShowAvatar(true);
                                // Each older message goes in at index 1, just below the top
                                // header. If its date differs from the row at index 1, a new
                                // header goes in at index 0 first. With [H(Mon), m5] and m4 from
                                // Sunday, the list becomes [H(Sun), m4, H(Mon), m5]. For
                                // chronological order the page must arrive newest first. With
                                // fewer than two rows, nothing is inserted.
                                if (renvetoMessageList.size() >= 2) {
                                    prev = renvetoMessageList.get(1);
                                    boolean isSameDate = getDateHeader(prev).equals(hdr);
                                    setOtherParamsDesc(prev, msg);
                                    if (!isSameDate) {
                                        RenvetoMessage renvetoMessage1 = new RenvetoMessage();
                                        renvetoMessage1.setFrom("");
                                        renvetoMessage1.setReceiptId("");
                                        renvetoMessage1.setChatWindow(chatWindow);
                                        renvetoMessage1.setMessageType(4);
                                        renvetoMessage1.setBody(hdr);
                                        renvetoMessage1.setTimeStamp(msg.getTimeStamp() - 1);
                                        renvetoMessageList.add(0, renvetoMessage1);
                                        sectionList.add(0, hdr);
                                    }
                                    renvetoMessageList.add(1, msg);
                                }
                                if (prev != null) {
                                    setOtherParamsDesc(prev, msg);
                                }
                                prev = msg;
                            }
                            // The paging offset advances by 25, and only after a non-empty page.
                            offsetCounter = offsetCounter + 25;
                            // The target index is the old first visible position plus the number
                            // of fetched messages; the first child's top offset is recorded in
                            // top.
                            index = chatList.getFirstVisiblePosition() + freshList.size();
                            View v = chatList.getChildAt(0);
                            top = (v == null) ? 0 : v.getTop();
                            adapter.setData(renvetoMessageList, sectionList);
                            // The selection is posted so it applies after the adapter change has
                            // been laid out.
                            chatList.post(new Runnable() {
                                @Override
                                public void run() {
                                    chatList.setSelection(index);
                                }
                            });
                            // Drawing is held back, by returning false from onPreDraw, until the
                            // list reaches the target index. The listener then removes itself, so
                            // the jump to the restored position is not drawn.
                            chatList.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    if (chatList.getFirstVisiblePosition() >= index) {
                                        chatList.getViewTreeObserver().removeOnPreDrawListener(this);
                                        return true;
                                    }
                                    return false;
                                }
                            });
                        }
                        isLoading = false;
                    }
                }
            }
        });
        SetEmojiconKeyboard();
        // A new, empty queue is made on each call, so messages queued for an earlier peer are
        // dropped.
        autoShareMessageList = new ArrayList<RenvetoMessage>();
    }

    private void hideViews() {
        hideViews(TRANSITION_DURATION);
    }

    /**
     * Runs on the UI thread because HideFilterTimerTask calls it from a Timer thread. It acts only
     * under the All filter (hideFilter) and while the bar is showing. Any pending auto-hide is
     * cancelled, the toolbar slides up by its own height and stays there through fillAfter, and
     * the list moves back to its resting offset.
     */
    private void hideViews(final long duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hideFilter && isChatFilterVisible) {
                    if (hideFilterTimer != null) {
                        hideFilterTimer.cancel();
                    }
                    TranslateAnimation animate = new TranslateAnimation(0, 0, 0, -mToolbar.getHeight());
                    animate.setStartOffset(0);
                    animate.setDuration(duration);
                    animate.setFillAfter(true);
                    animate.setInterpolator(new AccelerateInterpolator(2.0f));
                    mToolbar.startAnimation(animate);
                    chatList.animate().translationY(0).setDuration(duration);
                    isChatFilterVisible = false;
                }
            }
        });

    }

    /**
     * Shows the filter bar again under the All filter. The container becomes visible, a new Timer
     * hides it after 4000 ms, the toolbar slides down from above, and the list shifts down by the
     * toolbar height so no row sits under it.
     */
    private void showViews() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hideFilter && !isChatFilterVisible) {
                    mToolbarContainer.setVisibility(View.VISIBLE);
                    hideFilterTimer = new Timer();
                    HideFilterTimerTask hideFilterTimerTask = new HideFilterTimerTask();
                    hideFilterTimer.schedule(hideFilterTimerTask, 4000);
                    TranslateAnimation animate = new TranslateAnimation(0, 0, -mToolbar.getHeight(), 0);
                    animate.setStartOffset(0);
                    animate.setDuration(TRANSITION_DURATION);
                    animate.setFillAfter(false);
                    animate.setInterpolator(new AccelerateInterpolator(2.0f));
                    mToolbar.startAnimation(animate);
                    chatList.animate().translationY(mToolbar.getHeight()).setDuration(TRANSITION_DURATION);
                    isChatFilterVisible = true;
                }
            }
        });
    }

    /**
     * Runs on the Timer's background thread, which is why hideViews posts its work to the UI
     * thread.
     */
    private class HideFilterTimerTask extends TimerTask {

        @Override
        public void run() {
            hideViews();
        }
    }

    /**
     * Opens the viewer for a tapped message, checked in this order: shared posts of type 2, then
     * media, then location, then shared contact, then any other post. Ignored in more mode and for
     * a null message.
     */
    @Override
    public void onOpionClick(View view, int position, int optionId, RenvetoMessage message) {

        if (moreModeEnabled) {
            return;
        }

        if (message == null)
            return;

        // message type 2 is a shared post
        if (message != null && message.getMessageType() == 2 && message.getPost() != null) {
            ApplicationStateManagementUtility.launchActivityForResult(this, 0, PostViewActivity.class, message.getPost());
            return;
        }
        Media media = message.getMedia();
        if (media != null) {

            // Media opens only once downloaded or uploaded; in any other state the tap does
            // nothing.
            if (!(media.getStatus() == Media.FileStatus.DOWNLOADED.ordinal() ||
                    media.getStatus() == Media.FileStatus.UPLOADED.ordinal())) {
                return;
            }
            // The file is looked up by name in the photo folder for photos and in the video folder
            // for every other type. A missing file shows an error dialog.
            String rPath = media.getFileType().equals(Media.FileTypes.PHOTO) ? ImageUtility.getImagePath() : ImageUtility.getVideoPath();
            String path = rPath + File.separator + FilenameUtils.getName(media.getRelativePath());
            File f = new File(path);
            if (!f.exists()) {
                AlertDialogAndNotificationUtility.showOKDialog(this, getString(R.string.media_missing_error));

            } else {
                Intent mediaChart = new Intent(this, ImageViewerActivity.class);
                mediaChart.putExtra("returnedMedia", media);
                mediaChart.putExtra("FORWARD_TO_JID", jitid);
                // REQUEST_CODE_IMAGE_VIEW is both passed in the extras and used as the request
                // code for the result.
                mediaChart.putExtra("requestCode", ImageViewerActivity.REQUEST_CODE_IMAGE_VIEW);
                startActivityForResult(mediaChart, ImageViewerActivity.REQUEST_CODE_IMAGE_VIEW);
            }
        } else {
            // Without media, a location wins over a shared contact, and a post is opened only when
            // neither exists.
            RenvetoLocation location = message.getRenvetoLocation();

            if (location != null) {

                Map<String, Object> data = new HashMap<String, Object>();
                data.put("returnedMedia", location);
                data.put("FORWARD_TO_JID", jitid);
                ApplicationStateManagementUtility.launchActivity(this, LocationMapViewerActivity.class, (Serializable) data, "FORWARD_MESSAGE_ACTION");
            } else {
                ShareContactBean shareContact = message.getSharedContact();
                if (shareContact != null) {

                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("SHARED_CONTACT", shareContact.getId());
                    data.put("FORWARD_TO_JID", jitid);
                    ApplicationStateManagementUtility.launchActivity(this, SharedContactViewActivity.class, data);
                } else {

                    MyPost post = message.getPost();
                    if (post != null) {
                        ApplicationStateManagementUtility.launchActivityForResult(this, 0, PostViewActivity.class, post);
                    }
                }
            }
        }
    }

    /**
     * The tapped view is registered and its menu opened at once; onCreateContextMenu picks the
     * menu from the view's id.
     */
    @Override
    public void onOpionLongClick(View view) {
        this.registerForContextMenu(view);
        openContextMenu(view);
    }

    @Override
    public void onNameClick(View view, int itemId, int i, RenvetoMessage renvetoRecord) {

    }

    @Override
    public void notifyData() {
        notifyDataSetChangedWithScroll();
    }

    /**
     * Operation performed when user drags the seekbar
     *
     * @param position the position of the progress dragged
     */
    @Override
    public void onProgressChanged(int position) {
        // Seeks only while playing; a drag while paused does not move the player.
        if (plays) {
            mPlayer.seekTo(position);
        }
    }

    @Override
    public void downloadMedia(RenvetoMessage renvetoMessage, int downloadId, int childPosition) {

        // Without storage permission, the prompt is shown and the message is kept in
        // downloadMediaMessage instead of being downloaded.
        if (!ImageUtility.checkSelfPermission(this)) {
            RenvetoManager.showStoragePermissions(this, PermissionJustificationActivity.REQUEST_CODE_DOWNLOAD, 117, settingsOnClickListener);
            downloadMediaMessage = renvetoMessage;
            return;
        }

        downloadMedia(renvetoMessage);
    }

    /**
     * Opens a chat with the given jid through the JITID_VALUE map extra; a null jid does nothing.
     */
    @Override
    public void sendMessage(String jid) {
        if (jid != null) {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("JITID_VALUE", jid);
            ApplicationStateManagementUtility.launchActivity(this, ChatActivity.class, data);
        }
    }

    @Override
    public void saveContact(ShareContactBean contact) {

        RenvetoManager.addContact(this, contact);
    }

    /**
     * Collects the shared contact's number and email entries and passes them to the invite share.
     * A contact without an info map is ignored.
     */
    @Override
    public void invite(ShareContactBean contact) {
        List<ContactBase> list = new ArrayList<ContactBase>();
        if (contact.getContactInfoMap() == null)
            return;
        if (contact.getContactInfoMap().containsKey("numbers")) {
            list.addAll(contact.getContactInfoMap().get("numbers"));
        }
        if (contact.getContactInfoMap().containsKey("emails")) {
            list.addAll(contact.getContactInfoMap().get("emails"));
        }
        RenvetoManager.ShareInvite(this, list);
    }

    /**
     * A file name different from the current one builds a new player for that file in the audio
     * folder. It also clears the playing flag on the previous message and remembers the new
     * message and row. The same name resumes the existing player from its saved position.
     */
    @Override
    public void onAudioPlay(RenvetoMessage playMediaMessage, int groupPosition,
                            int mPosition) {
        String fileName = playMediaMessage.getMedia().getName();
        if (currentFileName.equals(fileName) == false) {
            stopSound();
            releasePlayer();
            currentFileName = fileName;
            Media data = playMediaMessage.getMedia();
            String absolutePath = ImageUtility.getAudioPath() + File.separator + FilenameUtils.getName(data.getRelativePath());
            resetPlayer(absolutePath);

            if (this.playMediaMessage != null) {
                this.playMediaMessage.getMedia().setPlaying(false);
            }
            this.playMediaMessage = playMediaMessage;
            this.mPosition = mPosition;
        } else {
            // Same file: only the row index is updated, and playback continues from the saved
            // position.
            this.mPosition = mPosition;
            OnPlayMedia();
        }
    }

    @Override
    public void onAudioPause(RenvetoMessage playMediaMessage, int mPosition,
                             int childPosition) {
        if (plays) {
            this.playMediaMessage.getMedia().setPlaying(false);
            pauseSound();
        }
    }


    /**
     * Pauses and saves the player position on the row's media, so OnPlayMedia can resume from it
     * later. Does nothing unless playing.
     */
    @Override
    public void pauseSound() {
        if (plays) {
            if (mPlayer != null) {
                mPlayer.pause();
                stopTimer();
                plays = false;
                int pos = adapter.getPosition(playMediaMessage);
                RenvetoMessage renvetoMessage1 = adapter.getItem(pos);
                if (renvetoMessage1 != null && renvetoMessage1.getMedia() != null) {
                    renvetoMessage1.getMedia().setPlaying(false);
                    renvetoMessage1.getMedia().setCurrentPosition(mPlayer.getCurrentPosition());
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops without releasing; callers release the player themselves.
     */
    @Override
    public void stopSound() {
        if (plays) {
            stopTimer();
            mPlayer.stop();
            plays = false;
        }
    }

    /**
     * Filter buttons do nothing while the bar is hidden. Only the All filter sets hideFilter,
     * which lets the bar auto-hide; the other filters clear it so the bar stays shown.
     */
    @Override
    public void showAll(View v) {
        if (!isChatFilterVisible)
            return;
        hideFilter = true;
        setFilterOptionSelected(v);
        adapter.setChatFilter("CHAT_FILTER_ALL");
        this.allBtnText.setTextColor(ContextCompat.getColor(this, R.color.chat_filter_text_selected));
    }

    @Override
    public void showFlag(View v) {
        if (!isChatFilterVisible)
            return;
        setFilterOptionSelected(v);
        // Playback is stopped before the flag and location filters, but not before the media
        // filter.
        stopPlaying();
        hideFilter = false;
        adapter.setChatFilter("CHAT_FILTER_FLAG");

        // The list is pushed down by the toolbar height so the bar, which now stays open, does not
        // cover it.
        chatList.animate().translationY(mToolbar.getHeight());
    }

    @Override
    public void showMedia(View v) {
        if (!isChatFilterVisible)
            return;
        hideFilter = false;
        setFilterOptionSelected(v);
        adapter.setChatFilter("CHAT_FILTER_MEDIA");
    }

    @Override
    public void showLocation(View v) {
        if (!isChatFilterVisible)
            return;
        hideFilter = false;
        setFilterOptionSelected(v);
        stopPlaying();
        adapter.setChatFilter("CHAT_FILTER_LOCATION");
    }

    private void onRecord(boolean start) {
        // Recording starts first, and the timer starts only if mStartRecording is already set.
        // Stopping also stops the timer, so it shows the recorded length.
        if (start) {
            startRecording();

            //Start the timer only when the recording has started
            if (mStartRecording)
                startTimer();
        } else {
            stopRecording();

            //Time will show up the time taken for recording
            stopTimer();
        }
    }

    /**
     * Stopping releases the player instead of pausing it.
     */
    private void onPlay(boolean start, String recordedFileName) {
        if (start) {
            startPlaying(recordedFileName);
        } else {
            releasePlayer();
        }
    }

    /**
     * Used to start playing the audio
     */
    private void startPlaying(String recordedFileName) {
        // A null name falls back to mFileName. preparePlayer builds a player only when none
        // exists, so an existing player keeps its old source.
        preparePlayer(recordedFileName == null ? mFileName : recordedFileName);
        mPlayer.start();
    }

    /**
     * Nulling the field lets preparePlayer build a fresh player next time.
     */
    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void pausePlaying() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    /**
     * Stops and releases the in-list player, and marks both the playing row and the held message
     * as played at position 0. Clearing currentFileName makes the next onAudioPlay build a new
     * player.
     */
    private void stopPlaying() {
        if (mPlayer != null && plays) {
            stopSound();
            int pos = adapter.getPosition(playMediaMessage);
            currentFileName = "";
            mPlayer.release();
            RenvetoMessage renvetoMessage1 = adapter.getItem(pos);
            if (renvetoMessage1 != null && renvetoMessage1.getMedia() != null) {
                renvetoMessage1.getMedia().setPlaying(false);
                renvetoMessage1.getMedia().setPlayed(true);
                renvetoMessage1.getMedia().setCurrentPosition(0);
                playMediaMessage.getMedia().setPlaying(false);
                playMediaMessage.getMedia().setPlayed(true);
                playMediaMessage.getMedia().setCurrentPosition(0);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds a player for an in-list audio file: preparation calls OnPlayMedia, and completion
     * resets the row. A failed prepare is logged and the player is left unprepared.
     */
    private void resetPlayer(String path) {
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                OnPlayMedia();
            }
        });

        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopTimer();
                plays = false;
                int position = adapter.getPosition(playMediaMessage);
                // Index 0 is excluded along with out-of-range positions, so a row there is not
                // reset.
                if (position > 0 && position < adapter.getCount()) {
                    RenvetoMessage item = adapter.getItem(position);
                    if (item != null && item.getMedia() != null) {
                        // The played flag is persisted only the first time the audio completes.
                        if (!item.getMedia().isPlayed()) {
                            Media media = item.getMedia();
                            media.setPlayed(true);
                            DBAdapter.getInstance().update(media);
                        }
                        item.getMedia().setPlaying(false);
                        item.getMedia().setPlayed(true);
                        item.getMedia().setCurrentPosition(0);
                    }
                    notifyDataSetChanged();
                }
            }
        });

        // setDataSource and prepare both run synchronously on the calling thread.
        try {
            mPlayer.setDataSource(path);
            mPlayer.prepare();
        } catch (IOException e) {
            LogUtility.error(TAG, "prepare() failed : " + e);
        }
    }

    private void OnPlayMedia() {
        // Resumes from the position saved by pauseSound, or from 0 after a reset.
        mPlayer.seekTo(playMediaMessage.getMedia().getCurrentPosition());
        startProgressBar();
        mPlayer.start();
        plays = true;
    }

    /**
     * Prepares the bottom-bar player for a recorded file, but only when no player exists. Its
     * completion handler restores the play button and clears mStartPlaying.
     */
    private void preparePlayer(String recordedFileName) {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(recordedFileName);
                mPlayer.prepare();

                // These listeners are attached after prepare has already returned.
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        LogUtility.error(TAG, "mPlayer.setOnPreparedListener::");
                    }
                });

                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        bottomPlayButton.setEnabled(true);
                        bottomPlayButton.setImageResource(R.drawable.toolbar_bottom_play_selector);
                        mStartPlaying = false;
                    }
                });
            } catch (IOException e) {
                LogUtility.error(TAG, "prepare() failed");
            }
        }
    }

    private void startRecording() {
        // The audio folder is created if missing. Each recording gets a new audio_ file named by
        // the current time in milliseconds, with an .m4a extension.
        File outputFile = new File(ImageUtility.getAudioPath());
        if (!outputFile.exists()) {
            outputFile.mkdirs();
        }
        recordedFileName = ImageUtility.getAudioPath();
        recordedFileName = recordedFileName + File.separator + "audio_" + System.currentTimeMillis() + ".m4a";
        // MediaRecorder requires the source before the output format and the encoder after it.
        // MPEG-4 with AAC matches the .m4a name, and recording stops at 60000 ms.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(recordedFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setMaxDuration(60000);
        try {
            mRecorder.prepare();
            mRecorder.start();

            //setting the start time for recording
            startTime = System.currentTimeMillis();
        } catch (IOException e) {
            LogUtility.error(TAG, "prepare() failed");
            stop();
        }
    }

    private void stopRecording() {
        if (mRecorder != null) {
            try {
                // MediaRecorder.stop() throws when too little was recorded; the exception is
                // ignored and the recorder is still released.
                mRecorder.stop();
            } catch (Exception e) {
                // ignore
            } finally {
                mRecorder.release();
                mRecorder = null;
            }
        }
    }


    /**
     * Toggles bottom-bar playback of the recording, stopping any recording first. A second tap
     * pauses, keeping the player and its position.
     */
    @Override
    public void play(View view) {
        if (mStartRecording) {
            stop(view);
        }
        if (mStartPlaying == false) {
            bottomPlayButton.setImageResource(R.drawable.pause_record_green);
            mStartPlaying = true;
            onPlay(mStartPlaying, recordedFileName);
        } else {
            bottomPlayButton.setImageResource(R.drawable.toolbar_bottom_play_selector);
            mStartPlaying = false;
            pausePlaying();
        }

    }

    /**
     * Starts recording only when both the audio and storage permissions are granted; otherwise
     * shows the permission prompt. A tap while recording stops it.
     */
    @Override
    public void record(View view) {
        if (mStartRecording == false) {

            // Check permission for audio recording and file writing
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                RenvetoManager.showAudioPermissions(this, 116, settingsOnClickListener);
                return;
            }
            openAudio();
        } else {
            view.clearAnimation();
            stop(view);
        }
    }

    /**
     * Deletes the recorded file unless it has been shared.
     */
    private void removeUnusedAudioRecord(String recordedFileName) {
        if (recordedFileName != null && !audioShared) {
            File file = new File(recordedFileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    @Override
    public void stop(View view) {
        stop();
    }

    /**
     * Stopping a recording takes priority and enables play and send. Otherwise, an active playback
     * is stopped and its player released.
     */
    @Override
    public void stop() {
        if (mStartRecording == true) {
            mStartRecording = false;
            bottomRecordButton.setImageResource(R.drawable.record_bottom_bar_icon);
            bottomRecordButton.clearAnimation();
            bottomPlayButton.setEnabled(true);
            bottomSendButton.setEnabled(true);
            onRecord(mStartRecording);
        } else if (mStartPlaying == true) {
            mStartPlaying = false;
            bottomPlayButton.setEnabled(true);
            onPlay(mStartPlaying, recordedFileName);
        }
    }

    /**
     * Releases the recorder and player, deletes the unsent recording, and restores the normal
     * input bar.
     */
    @Override
    public void cancel(View view) {
        releaseAudioObjects();

        removeUnusedAudioRecord(recordedFileName);
        hideAudioBar();
    }

    private void releaseAudioObjects() {
        if (mStartRecording == true) {
            onRecord(false);
        }
        onPlay(false, null);
    }

    /**
     * Sends the recording as an audio message. Recording or playback is ended first, which leaves
     * no player, so preparePlayer opens the file again to read its duration in milliseconds.
     */
    @Override
    public void send(View view) {
        if (!actionAllowed()) {
            return;
        }
        boolean isPlayPauseEnabled = false;
        bottomPlayButton.setEnabled(isPlayPauseEnabled);

        if (mStartRecording)
            stop(view);
        else if (mStartPlaying) {
            onPlay(false, recordedFileName);
        }

        preparePlayer(recordedFileName);

        int mediaLength = mPlayer.getDuration();
        audioShared = shareAudio(recordedFileName, mediaLength);
        // After a successful share, recordedFileName is cleared and audioShared is set, so cancel
        // deletes nothing while closing the bar.
        if (audioShared) {
            recordedFileName = null;
            bottomSendButton.setEnabled(false);
            cancel(view);
        }
    }

    /**
     * Returns the bottom bar to text mode, and clears the current file name so the next in-list
     * play builds a new player.
     */
    private void hideAudioBar() {
        audioBarEnabled = false;
        mPlayer = null;
        currentFileName = "";
        bottomToolbarParent.setVisibility(View.VISIBLE);
        bottomPlayButton.setEnabled(false);
        bottomSendButton.setEnabled(false);
        bottomPlayButton.setImageResource(R.drawable.toolbar_bottom_play_selector);
        bottomRecordButton.setImageResource(R.drawable.record_bottom_bar_icon);
        recordTimerText.setText("00:00");
        bottomToolbarAudio.setVisibility(View.GONE);
        timeBarParent.setVisibility(View.GONE);

    }

    /**
     * Builds the unread marker row: type 0, the formatted count as body, and a timestamp one below
     * the first unread row so it sorts above it. The marker's index is kept in unreadMsgLocation,
     * which DeleteAllOnClickListener adjusts.
     */
    @Override
    public RenvetoMessage getUnreadMessage(long count, double timeStamp, int location) {
        String unreadMsgCount = String.format(getString(R.string.UNREAD_MESSAGES), String.valueOf(count));
        final RenvetoMessage renvetoMessage = new RenvetoMessage();
        renvetoMessage.setFrom("");
        renvetoMessage.setReceiptId("");
        renvetoMessage.setMessageType(0);
        renvetoMessage.setChatWindow(chatWindow);
        unreadMsgLocation = location;
        renvetoMessage.setBody(unreadMsgCount);
        renvetoMessage.setTimeStamp(timeStamp - 1);
        // Only the first marker schedules its own removal.
        if (!unreadAdded) {
            unreadMasgHandler = new Handler();
            // The marker is removed after 10000 ms. It is looked up by identity, since rows may
            // have been added or removed since, and mPosition shifts down so the index of the
            // playing audio row stays correct.
            unreadMasgHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int markerIndex = indexOfRow(renvetoMessage);
                    if (markerIndex >= 0) {
                        renvetoMessageList.remove(markerIndex);
                    }
                    if (markerIndex >= 0 && markerIndex < mPosition) {
                        mPosition--;
                    }
                    unreadAdded = false;
                    unreadMsgLocation = -1;
                    notifyDataSetChangedWithScroll();
                }
            }, 10000);
        }
        return renvetoMessage;
    }

    /**
     * Parses the contact's chat content JSON, a map from category to lists of entries. The avatar
     * category's first value becomes the avatar and its bitmap; every other category goes into the
     * info map. A messengers entry whose title matches a fixed name case-insensitively supplies
     * the contact jid. A null or malformed payload ends in the catch, and the bean is returned
     * with whatever was set.
     */
    @Override
    public ShareContactBean setShareContact(ShareContactBean shareContact) {

        Gson gson = new Gson();
        // Gson needs the TypeToken to build the generic map-of-lists type at runtime.
        Type keyValueType = new TypeToken<Map<String, List<ContactBase>>>() {
        }.getType();

        try {
            Map<String, List<ContactBase>> map = gson.fromJson(shareContact.getChatContent(), keyValueType);
            Map<String, List<ContactBase>> hashMap = new HashMap<String, List<ContactBase>>();

            for (Map.Entry<String, List<ContactBase>> entry : map.entrySet()) {
                if (entry.getKey().equals("avatar")) {

                    if (entry.getValue() != null && entry.getValue().size() > 0) {
                        String avatarSharedData = entry.getValue().get(0).getContactDataValue();
                        if (avatarSharedData != null) {
                            shareContact.setAvatar(avatarSharedData);
                            shareContact.setAvatarBitmap(getAvatarBitmap(avatarSharedData));

                        }
                    }
                } else {
                    hashMap.put(entry.getKey(), entry.getValue());
                }
            }

            shareContact.setContactInfoMap(hashMap);

            if (shareContact.getContactInfoMap().containsKey("messengers")) {
                List<ContactBase> messengers = shareContact.getContactInfoMap().get("messengers");
                if (messengers.size() > 0) {
                    for (ContactBase messenger : messengers) {
                        if (messenger.getContactDataTypeTitle().equalsIgnoreCase("Localily")) {
                            shareContact.setContactJid(messenger.getContactDataValue());
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

        return shareContact;
    }

    private RenvetoMessage saveRenvetoMessge(String shareMediaMessage, String from, String to) {

        final RenvetoMessage renvetoMessage = new RenvetoMessage();
        renvetoMessage.setBody(shareMediaMessage);
        renvetoMessage.setFrom(from);
        renvetoMessage.setTo(to);
        renvetoMessage.setTimeStamp(RenvetoManager.getCurrentTime());
        renvetoMessage.setChatWindow(chatWindow);
        // Creates and stores an outgoing message stamped now, with type 1 and the current
        // receiptId. The local insert gives it the id that callers cast to Long.
        renvetoMessage.setMessageType(1);
        renvetoMessage.setOutGoing(true);
        renvetoMessage.setReceiptId(receiptId);

        DBAdapter.getInstance().insertLocalChat(ApplicationStateData.getInstance().getLogin(), renvetoMessage);
        return renvetoMessage;
    }

    /**
     * Shows a just-saved outgoing message. It adds a date header if the section is new, sets
     * grouping against the last row, and updates the window's last message, sender, times and sent
     * state. It then hides the block bar and appends the row.
     */
    private Object showSavedRenvetoMessge(RenvetoMessage renvetoMessage) {

        String hdr = getDateHeader(renvetoMessage);
        if (!adapter.getSectionList().contains(hdr)) {
            adapter.addSection(hdr);
            RenvetoMessage renvetoMessage1 = new RenvetoMessage();
            renvetoMessage1.setFrom("");
            renvetoMessage1.setReceiptId("");
            renvetoMessage1.setChatWindow(chatWindow);
            renvetoMessage1.setMessageType(4);
            renvetoMessage1.setBody(hdr);
            renvetoMessage1.setTimeStamp(renvetoMessage.getTimeStamp() - 1);
            renvetoMessageList.add(renvetoMessage1);
        }

        // Grouping is set against the row that is last before this message is appended, which may
        // be the header just added.
        final RenvetoMessage lastMessage = renvetoMessageList.size() > 0 ? renvetoMessageList.get(renvetoMessageList.size() - 1) : null;
        renvetoMessage.setSameDuration(false);
        setOtherParams(lastMessage, renvetoMessage);
        chatWindow.setLastAccess(RenvetoManager.getCurrentTime());
        chatWindow.setLastMessageTime(RenvetoManager.getCurrentTime());
        chatWindow.setStarted(true);
        chatWindow.setLastMessage(renvetoMessage.getBody());
        chatWindow.setLastMessageSender("");
        chatWindow.setSent(true);
        blockParent.setVisibility(View.GONE);

        applicationStateData.setChatWindow(chatWindow);
        renvetoMessageList.add(renvetoMessage);
        notifyDataSetChangedWithScroll();

        // Returns the id that the local insert assigned.
        return renvetoMessage.getId();
    }

    /**
     * Only individual chats react: composing shows the typing text, and any other state restores
     * the last-seen text.
     */
    @Override
    public void changeState(ChatState state) {
        if (chatType.equals(ChatWindow.ChatType.INDIVIDUAL)) {
            final String status = ChatState.composing.equals(state) ? getString(R.string.typing_status) : lastSeenText;
            tvContactMessage.setText(status);
        }
    }

    /**
     * Recomputes the window's last message after a deletion by scanning from the end for the first
     * non-header row. Shared-post rows of type 2 with a post id are dropped from the adapter and
     * skipped. The sender's nickname comes from its window. If nothing is found, the last message
     * becomes empty.
     */
    private void setLastMessageAfterDelete() {
        String body = null;
        int last = adapter.getCount() - 1;
        RenvetoMessage renvetoMessage = null;
        for (int i = last; i >= 0; i--) {
            renvetoMessage = adapter.getItem(i);
            if (!adapter.isHeader(i)) {
                // For rows [H, m1, p] with p a shared post, p is removed, i stays 2, and the loop
                // continues at 1, choosing m1.
                if (renvetoMessage.getMessageType() == 2 && renvetoMessage.getPostId() != null) {
                    adapter.removeItem(renvetoMessage);
                    // removeItem may also drop a date header left last, so the next index is
                    // clamped.
                    i = Math.min(i, adapter.getCount());
                    continue;
                }
                if (renvetoMessage != null) {
                    body = renvetoMessage.getBody();
                    // A location message reports the location label instead of its body.
                    body = renvetoMessage.getRenvetoLocation() != null ? getString(R.string.LOCATION) : body;
                    String from = renvetoMessage.getFrom();
                    // The sender's nickname is looked up from the window of the sender's bare jid.
                    ChatWindow chatWindow = ApplicationStateData.getInstance().getAddChatWindow(XmppStringUtils.parseBareJid(from));
                    if (chatWindow != null)
                        this.chatWindow.setLastMessageSender(chatWindow.getNickname());
                    else
                        this.chatWindow.setLastMessageSender("");
                    break;
                }
            }
        }
        body = body == null ? "" : body;
        this.chatWindow.setLastMessage(body);
        ApplicationStateData.getInstance().setChatWindow(this.chatWindow);
    }

    @Override
    public void scrollListViewToBottom() {
        // Posted so the selection happens after the list lays out the new data. On API 21 and
        // above, the last row is then placed 1 pixel below the top edge.
        chatList.post(new Runnable() {
            @Override
            public void run() {
                chatList.setSelection(adapter.getCount() - 1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    chatList.setSelectionFromTop(adapter.getCount() - 1, 1);
                }
            }
        });
    }

    /**
     * Use this to retain the last saved position in the chat list. eg:menu action
     */
    @Override
    public void notifyDataSetChangedRetainPosition() {
        // Saves the first visible row and its offset, minus the list's top padding dimension,
        // before notifying, then restores them on API 21 and above. index and top are fields that
        // loadMoreData also writes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                index = chatList.getFirstVisiblePosition();
                View v = chatList.getChildAt(0);
                top = (v == null) ? 0 : v.getTop() - getResources().getDimensionPixelSize(R.dimen.chat_list_padding_top);
                adapter.notifyDataSetChanged();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    chatList.setSelectionFromTop(index, top);
                }
            }
        });
    }

    /**
     * Posts to the UI thread so broadcast and timer callbacks can call it.
     */
    @Override
    public void notifyDataSetChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Notifies the adapter, then scrolls to the last row.
     */
    @Override
    public void notifyDataSetChangedWithScroll() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                scrollListViewToBottom();
            }
        });
    }


    /**
     * Upload callback, where refObj is the media id. The returned URL is stored only when the
     * media has a relative path, the status becomes UPLOADED either way, and the owning message
     * gets the current receiptId.
     */
    @Override
    public void onSuccessResult(BaseResponse baseResponse, Object refObj) {

        String url = ((FileUploadResponse) baseResponse).getUrl();

        String body = getText(R.string.IMAGE_SHARE_MSG).toString();
        // refObj is expected to box a long media id.
        long mediaId = (long) refObj;
        Media webMedia = DBAdapter.getInstance().getMedia(mediaId);
        if (webMedia != null) {

            if (webMedia.getRelativePath() != null) {
                if (webMedia.getFileType().equals(Media.FileTypes.PHOTO)) {
                    String base64ImageString = ImageUtility.getBase64EncodedThumb(webMedia);

                } else if (webMedia.getFileType().equals(Media.FileTypes.VIDEO)) {
                    String base64ImageString = ImageUtility.getBase64EncodedThumb(webMedia);

                } else if (webMedia.getFileType().equals(Media.FileTypes.AUDIO)) {
                    body = getText(R.string.AUDIO_SHARE_MSG).toString();
                }
                webMedia.setMedia_url(url);
            }
            webMedia.setStatus(Media.FileStatus.UPLOADED.ordinal());
            DBAdapter.getInstance().update(webMedia);

            long messageId = webMedia.getChatId();

            RenvetoMessage renvetoMessage = DBAdapter.getInstance().getChat(messageId);
            if (renvetoMessage != null) {

                renvetoMessage.setReceiptId(receiptId);
                DBAdapter.getInstance().update(renvetoMessage);

            }
        }
    }

    @Override
    public void onFailureResult(ErrorCode errorCode, Object refObj) {
        super.onFailureResult(errorCode, refObj);
        LogUtility.error(TAG, errorCode.getErrorDetail());
    }

    /**
     * Fills the toolbar: the name, a status line built from group or broadcast participant names,
     * a call button for other chats, last-seen handling for individual chats, and the avatar.
     * chatListBackIcon decides between the back button and the text label.
     */
    @Override
    public void setActionBarTitle() {
        super.setActionBarTitle(this.getClass().getSimpleName());
        TextView tvContactName = (TextView) findViewById(R.id.tvContactName);

        tvContactName.setText(chatWindow.getNickname());
        RoundedImageView thumbImage = (RoundedImageView) findViewById(R.id.thumbContact);

        String displayName = "";
        String statusMessage = "";
        int resImage = R.drawable.contact_avatar;
        // Groups and broadcasts also get their own default avatar image.
        if (chatWindow.isGroupChat()) {
            statusMessage = RenvetoManager.getGroupParticipantNames(chatWindow.getSourceJid());
            resImage = R.drawable.group_chat_icon;
        } else if (chatWindow.isBroadCastChat()) {
            statusMessage = RenvetoManager.getBroadCastParticipantNames(chatWindow.getChatWindowId());
            resImage = R.drawable.broadcast_chat_list_icon;
        } else {
            // Only chats that are neither group nor broadcast show the call button.
            callButtonParent = findViewById(R.id.callBtnParent);
            callButtonParent.setVisibility(View.VISIBLE);
        }
        tvContactMessage = (TextView) findViewById(R.id.tvContactMessage);
        if (chatWindow.getChatType().equals(ChatWindow.ChatType.INDIVIDUAL)) {
            displayName = chatWindow.getNickname();
            tvContactName.setText(RenvetoManager.getContactDisplayName(chatWindow));
            setLastSeenStatus();
        }
        tvContactMessage.setText(statusMessage);

        // The bot jid gets a fixed logo; other chats load the window's thumbnail at toolbar width,
        // using the window's colour.
        if (chatWindow.getSourceJid().equalsIgnoreCase(ApplicationConstants.WIVA_BOT)) {
            thumbImage.setImageResource(R.drawable.bot_logo);
        } else {
            int maxWidth = getResources().getDimensionPixelSize(R.dimen.contact_avatar_toolbar_width);
            thumbImage.setImageDrawable(UIUtility.loadContactPhotoThumbnail(this, chatWindow.getChatWindowId(), resImage, displayName, maxWidth, chatWindow.getColor()));
        }

        View leftButtonParentView = findViewById(R.id.leftButtonParent);
        View leftParentTextView = findViewById(R.id.leftParentText);
        if (chatListBackIcon) {
            leftButtonParentView.setVisibility(View.VISIBLE);
            leftParentTextView.setVisibility(View.GONE);
        } else {
            leftButtonParentView.setVisibility(View.GONE);
            leftParentTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Method will be called when user clicks on back button on the navigation bar.
     */
    @Override
    public void onBackNavigation() {

        // In more mode, back only leaves that mode: selections are cleared, panels restored and
        // the back icon reset, without navigating.
        if (moreModeEnabled) {
            Button leftButton = (Button) findViewById(R.id.leftButton);
            leftButton.setBackgroundResource(R.drawable.arrow_back_black);

            // Each selected message has its selection cleared before the adapter leaves more mode.
            List<RenvetoMessage> list = adapter.getSelectedMessagesList();

            for (RenvetoMessage renvetoRecord : list) {
                renvetoRecord.setSelected(false);
            }

            moreModeEnabled = false;
            adapter.setMoreMode(moreModeEnabled);
            bottomPanelMore.setVisibility(View.GONE);
            bottomPanel.setVisibility(View.VISIBLE);
            bottomPanelOptions.setVisibility(View.VISIBLE);
            notifyDataSetChanged();

            return;
        }
        // When opened for a post, the activity just finishes. Otherwise the main activity is
        // brought forward with everything above it closed.
        if (post != null) {
            finish();
        } else {
            ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(this, RenvetoMainActivity.class, ApplicationStateManagementUtility.FINISH_ANIMATION);
        }
    }

    @Override
    public void callButtonEvent(View view) {
        // Bot chats, and any chat while a call is in progress, get no call menu; otherwise the
        // call menu opens on the call button.
        if (!chatWindow.getChatType().equals(ChatWindow.ChatType.BOT) && !applicationStateData.callInProcess()) {
            this.registerForContextMenu(callButtonParent);
            openContextMenu(callButtonParent);
        }
    }

    private void doCall(boolean videoCall, String sip) {

        if (!actionAllowed()) {
            return;
        }
        // A running call blocks a new one with a dialog.
        if (CallActivity.isCallActive(this)) {

            showOKDialog(null, getString(R.string.phone_call_active));
            return;
        }

        Intent callIntent = new Intent();
        // The call screen is started with the notification action, the peer jid, initiator set to
        // true, and the video flag.
        callIntent.setAction("UNREAD_MSG_NOTIFICATION");
        callIntent.putExtra("FORWARD_TO_JID", sip);
        callIntent.putExtra("INITIATOR", true);
        callIntent.putExtra("VIDEO_ENABLED", videoCall);
        ApplicationStateManagementUtility.launchActivity(this, CallActivity.class, callIntent);
    }

    @Override
    public void leftButtonEvent(View view) {
        onBackNavigation();
    }

    @Override
    public void onBackPressed() {
        onBackNavigation();
    }

    /**
     * Update broadcasts go to UpdateMessage, new ones to addNewMessage, and receipts to
     * updateReceipt.
     */
    @Override
    protected void onUpdateReceiver(Context context, Intent intent) {
        UpdateMessage(intent);
    }

    @Override
    protected void onNewReceiver(Context context, Intent intent) {
        addNewMessage(intent);
    }

    @Override
    protected void onReceiptReciever(RenvetoMessage renvetoMessage) {
        updateReceipt(renvetoMessage);
    }

    @Override
    protected void onConnectionEvent(boolean isConnected, boolean firstTime) {

        // The send button reflects connectivity only while the input is in text mode.
        if (!textButtonEnabled)
            return;

        showSendMessageButton(isConnected);
    }


    /**
     * Only hides the call bar; onResumeSub is what shows it.
     */
    @Override
    protected void onCallStateEvent(Boolean callInProcess) {
        if (!callInProcess) {
            callToolBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onChatStateReciever(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            ChatState state = (ChatState) bundle.getSerializable("chatState");
            String sip = (String) bundle.getSerializable("FORWARD_TO_JID");
            if (state != null && sip != null) {
                // A chat state applies only when its jid string equals this chat's jid exactly.
                if (sip != null && sip.equals(jitid)) {
                    changeState(state);
                }
            }
        }
    }

    @Override
    protected void onPresenceChangedReciever(Context context, Intent intent) {
        setLastSeenStatus();
    }

    @Override
    protected void onGroupUpdateReciever(Context context, Intent intent) {
        groupUpdate(intent);
    }

    private void groupUpdate(Intent intent) {
        // The update is first added as a message row. For groups, the input is then shown or
        // hidden according to the left state, and the recipient set and groupOwner are rebuilt
        // from the stored participants.
        addNewMessage(intent);
        // Recipients are cleared and rebuilt only for groups, using the same
        // admin rule as onCreateSub.
        if (this.chatType == ChatWindow.ChatType.GROUP) {
            // The set is cleared first, so removed participants drop out.
            to.clear();
            this.setActionBarTitle();
            if (chatWindow.isLeft()) {
                bottomToolbarParent.setVisibility(View.GONE);
                emojiconEditText.setVisibility(View.INVISIBLE);
                micIcon.setVisibility(View.INVISIBLE);
                errorMessage.setVisibility(View.VISIBLE);
            } else {
                bottomToolbarParent.setVisibility(View.VISIBLE);
                emojiconEditText.setVisibility(View.VISIBLE);
                micIcon.setVisibility(View.VISIBLE);
                errorMessage.setVisibility(View.GONE);
            }
            List<GroupParticipants> participants =
                    DBAdapter.getInstance().getGroupParticipants(this.chatWindow.getChatWindowId());
            for (GroupParticipants participant : participants) {
                if (participant.isAdmin()) {
                    groupOwner = participant.getParticipantJid();
                }
                try {
                    to.add(JidCreate.bareFrom(participant.getParticipantJid()));
                } catch (XmppStringprepException e) {
                    // Ignore
                }
            }
        }
    }

    @Override
    public void titleButtonEvent(View view) {
        // Opens the group, broadcast or contact info screen, passing the jid under GROUP_JID for
        // all three; the bot jid opens nothing.
        if (!jitid.equalsIgnoreCase(ApplicationConstants.WIVA_BOT)) {

            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("GROUP_JID", jitid);
            Class infoActivity = ContactInfoActivity.class;
            if (chatWindow.isGroupChat()) {
                infoActivity = GroupInfoActivity.class;
            } else if (chatWindow.isBroadCastChat()) {
                infoActivity = BroadCastInfoActivity.class;
            }
            ApplicationStateManagementUtility.launchActivity(this, infoActivity, data);
        }
    }

    /**
     * Starts the location picker for a result, passing this chat's jid.
     */
    @Override
    public void shareLocation() {
        launchActivity(LocationMapActivity.REQUEST_CODE_ADD_LOCATION, LocationMapActivity.class, "CHAT_ID", jitid, "ACTION_ADD_LOCATION");
    }

    /**
     * Clears every filter button, resets the All label colour, and selects the tapped view.
     */
    public void setFilterOptionSelected(View v) {
        for (ImageButton filterOption :
                filterOptions) {
            filterOption.setSelected(false);
        }
        allBtnText.setTextColor(ContextCompat.getColor(this, R.color.chat_filter_text_unselected));
        v.setSelected(true);
    }

    /**
     * Starts one self-reposting loop on a Handler. Each tick runs processAutoShareQueue and, while
     * the queue is non-empty, reposts after AUTO_SHARE_TIME_DURATION; otherwise it clears the
     * handler and the running flag. The flag keeps a second call from starting a parallel loop.
     */
    private void startAutoShareTimer() {

        if (autoShareMessageList.size() > 0 && !mAutoShareHandlerFlag) {
            // A Handler made with no arguments binds to the looper of the thread that creates it.
            mAutoShareHandler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    processAutoShareQueue();
                    if (autoShareMessageList.size() > 0) {
                        mAutoShareHandler.postDelayed(this, AUTO_SHARE_TIME_DURATION);
                    } else {
                        mAutoShareHandler.removeCallbacksAndMessages(null);
                        mAutoShareHandlerFlag = false;
                    }

                }
            };
            mAutoShareHandler.postDelayed(runnable, AUTO_SHARE_TIME_DURATION);
            mAutoShareHandlerFlag = true;
        }
    }

    /**
     * Drops queued auto-shared locations whose sharing has ended. Outgoing ones need the window's
     * send flag and a start plus duration that ends after now. Incoming ones need a positive
     * receiving start and duration that end after now. For start 1000, duration 600 and now 1500,
     * the message stays; at now 1700 it is dropped.
     */
    private void processAutoShareQueue() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Iterator<RenvetoMessage> iterator = autoShareMessageList.iterator();
                while (iterator.hasNext()) {
                    RenvetoMessage message = iterator.next();
                    long sEndTime;
                    // true keeps the message in the auto share queue
                    boolean stillSharing = true;
                    // Only messages whose flag was set since the last tick are checked. A message
                    // with no chat window stays queued for this tick.
                    boolean isContinue = message.getRenvetoLocation().isAutoShareInProgress();
                    if (isContinue) {
                        ChatWindow messageChatWindow = message.getChatWindow();
                        if (messageChatWindow != null) {
                            if (message.isOutGoing()) {

                                if (!messageChatWindow.isShouldSendLocation()) {
                                    stillSharing = false;
                                } else {
                                    sEndTime = (long) (messageChatWindow.getStartTime() + messageChatWindow.getDuration());
                                    // Window times are compared in seconds, so the clock is
                                    // divided by 1000.
                                    long timeNow = System.currentTimeMillis() / 1000;
                                    stillSharing = (sEndTime > (timeNow));
                                }
                            } else {

                                if (messageChatWindow.getRcvngStartTime() <= 0 || messageChatWindow.getRcvngDuration() <= 0) {
                                    stillSharing = false;
                                } else {
                                    long timeNow = System.currentTimeMillis() / 1000;
                                    stillSharing = messageChatWindow.getRcvngStartTime() + messageChatWindow.getRcvngDuration() > timeNow;
                                }
                            }
                        }
                    } else {
                        stillSharing = false;
                    }
                    // A message whose sharing has ended has its list row's flag cleared and leaves
                    // the queue.
                    if (!stillSharing) {
                        if (renvetoMessageList.contains(message)) {
                            RenvetoMessage message1 = renvetoMessageList.get(renvetoMessageList.indexOf(message));
                            message1.getRenvetoLocation().setAutoShareInProgress(false);
                        }
                        iterator.remove();
                    }
                }
                // Rows are redrawn once, after the queue has been pruned.
                notifyDataSetChanged();
                // Every message still queued has its flag cleared after the refresh. It survives
                // the next tick only if an update or receipt sets the flag again in between.
                for (RenvetoMessage message : autoShareMessageList) {
                    message.getRenvetoLocation().setAutoShareInProgress(false);
                }
            }
        });
    }

    @Override
    protected void onNetworkReciever(boolean isConnected) {

    }

    /**
     * Opens the camera unless actionAllowed refuses.
     */
    private class CameraOnClickListner implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (!actionAllowed()) {
                return;
            }
            openCamera(true);
        }
    }

    private class DeleteOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Deletes the row at the index saved by deleteMessage. The row is removed from storage
            // and from the adapter, and mPosition is adjusted when the row was above it. The list
            // is then refreshed in place and the last message recomputed.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                //Yes button clicked
                RenvetoMessage renvetoRecord = adapter.getItem(selectedItemChildPosition);
                if (renvetoRecord == null) {
                    return;
                }
                RenvetoManager.deleteMessage(renvetoRecord);
                adapter.removeItem(renvetoRecord);

                // mPosition is the list index of the playing audio row, so deleting a row above it
                // shifts that index up by one.
                if (selectedItemChildPosition < mPosition) {
                    mPosition--;
                }
                AlertDialogAndNotificationUtility.showToastMessageShortCentre(ChatActivity.this, getText(R.string.CHAT_MESSAGE_DELETE).toString());
                notifyDataSetChangedRetainPosition();
                setLastMessageAfterDelete();
            }
        }
    }

    private class DeleteAllOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Pauses audio first, then deletes each selected message. Afterwards more mode ends,
            // and the panels and back icon are restored.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                //Yes button clicked
                pauseSound();
                List<RenvetoMessage> list = adapter.getSelectedMessagesList();

                for (RenvetoMessage renvetoRecord : list) {
                    RenvetoManager.deleteMessage(renvetoRecord);
                    int position = adapter.getPosition(renvetoRecord);
                    // Each position is read before its removal, so it matches the list as left by
                    // earlier deletions. The marker index moves up by one for each deleted row
                    // above it.
                    if (position < unreadMsgLocation) {
                        unreadMsgLocation--;
                    }
                    adapter.removeItem(renvetoRecord);
                }

                AlertDialogAndNotificationUtility.showToastMessageShortCentre(ChatActivity.this, getText(R.string.CHAT_MESSAGE_DELETE).toString());
                moreModeEnabled = false;
                Button leftButton = (Button) findViewById(R.id.leftButton);
                leftButton.setBackgroundResource(R.drawable.nav_backbtn);
                bottomPanelMore.setVisibility(View.GONE);
                bottomPanel.setVisibility(View.VISIBLE);
                bottomPanelOptions.setVisibility(View.VISIBLE);
                adapter.setMoreMode(moreModeEnabled);
                notifyDataSetChanged();
                setLastMessageAfterDelete();
            }
        }
    }

    /**
     * Blocks or unblocks the peer off the UI thread, behind a modal progress dialog. The activity,
     * client and window are held through weak references, so a pending task does not keep them
     * reachable. A collected activity skips the work and reports false.
     */
    private static class BlockTask extends AsyncTask<String, Void, Boolean> {
        private WeakReference<Activity> wActivity;
        private boolean blockAction;
        private WeakReference<XmppClient> wXmppClient;
        private WeakReference<ChatWindow> wChatWindow;
        private View blockParent;
        private ProgressDialog dialog;

        BlockTask(boolean blockAction, Activity activity, XmppClient xmppClient, ChatWindow chatWindow) {
            this.blockAction = blockAction;
            wActivity = new WeakReference<Activity>(activity);
            wXmppClient = new WeakReference<XmppClient>(xmppClient);
            wChatWindow = new WeakReference<ChatWindow>(chatWindow);
        }

        @Override
        protected void onPreExecute() {
            Context context = wActivity.get();
            if (context != null) {
                // The dialog cannot be cancelled by back or by outside touches, so it stays until
                // onPostExecute dismisses it.
                dialog = new ProgressDialog(context);
                dialog.setMessage(context.getString(R.string.MESSAGE_PLEASE_WAIT));
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.onBackPressed();
                dialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {

            Boolean response = false;
            // params[0] is the peer jid. On success, the window's blocked flag is set to the
            // action and stored; the listed exceptions are logged and yield false.
            String sip = params[0];
            Activity activity = wActivity.get();
            XmppClient xmppClient = wXmppClient.get();
            ChatWindow chatWindow = wChatWindow.get();
            if (activity != null) {
                // The blocking manager is taken for the client's current connection.
                BlockingManager blockingManager = BlockingManager.getInstanceFor(xmppClient.getXMPPConnection());
                blockParent = activity.findViewById(R.id.blockParent);
                try {
                    if (blockAction) {
                        blockingManager.block(sip);
                    } else {
                        blockingManager.unblock(sip);
                    }
                    chatWindow.setBlocked(blockAction);
                    ApplicationStateData.getInstance().setChatWindow(chatWindow);
                    response = true;
                } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException |
                        SmackException.NotConnectedException e) {
                    LogUtility.error(TAG, e);
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(Boolean response) {
            super.onPostExecute(response);
            // Only a successful block hides the block bar; the dialog is dismissed in every case.
            if (response && blockAction && blockParent != null) {
                blockParent.setVisibility(View.GONE);
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    private class SendOnClickListner implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Text mode sends the typed message; otherwise the keyboard is hidden and the audio
            // bar opens.
            if (textButtonEnabled) {
                sendMessage();
            } else {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(
                        getWindow().getCurrentFocus().getWindowToken(), 0);
                startAudio();
            }
        }
    }

    private class UnblockOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Acts only on the positive button. When offline, an error is shown; when online,
                // a BlockTask unblocks the peer.
                if (!RenvetoManager.isConnectedNotification(ChatActivity.this, false)) {
                    AlertDialogAndNotificationUtility.showDialogOrNotification(ChatActivity.this, "", getString(R.string.unblock_network_error), false);

                } else {
                    new BlockTask(false, ChatActivity.this, xmppClient, chatWindow).execute(chatWindow.getSourceJid());
                    LogUtility.error(TAG, "UNBLOCK " + chatWindow.getNickname());
                }
            }
        }
    }

    private class BlockOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Works the same way as unblocking, but the BlockTask blocks the peer.
                if (!RenvetoManager.isConnectedNotification(ChatActivity.this, false)) {
                    AlertDialogAndNotificationUtility.showDialogOrNotification(ChatActivity.this, "", getString(R.string.unblock_network_error), false);

                } else {
                    new BlockTask(true, ChatActivity.this, xmppClient, chatWindow).execute(chatWindow.getSourceJid());
                }
            }
        }
    }
}
