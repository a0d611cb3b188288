/*
 * Runs a chat screen: it pages stored messages out of DBAdapter 25 at a time, weaves date headers
 * and a timed unread marker into renvetoMessageList, and has ChatListAdapter draw that list. Each
 * outgoing text, photo, video, audio clip, location, contact or post is stored by
 * saveRenvetoMessge, appended by showSavedRenvetoMessge, then queued on MessageSendingIService or
 * sent as a stanza. An audio bar records and previews clips with one shared MediaPlayer, typing
 * sends chat states, and onActivityResult routes camera, gallery, contact and permission results.
 * jitid must hold the peer's address before onCreateSub, which derives toJid and chatWindow from
 * it.
 */
package com.synozo.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import com.synozo.android.adpaters.QuickActionGridAdapterBottom;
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
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.extensions.ContactMessageExtension;
import com.synozo.android.extensions.FileMessageExtension;
import com.synozo.android.extensions.GeoLocationExtension;
import com.synozo.android.extensions.GroupMessageExtension;
import com.synozo.android.extensions.MessageTimeExtension;
import com.synozo.android.extensions.PostMessageExtension;
import com.synozo.android.extensions.UserNameExtension;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.packets.BlockingManager;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.services.MessageSendingIService;
import com.synozo.android.services.MyLocationService;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.AudioBottomBar;
import com.synozo.android.utils.ContactsManagerUtil;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.ListUtil;
import com.synozo.android.utils.LocationUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.xmppservice.ServerAckStanzaListener;
import com.synozo.android.xmppservice.WivaMessageService;

import github.ankushsachdeva.emojicon.DrawableClickListener;
import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FilenameUtils;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.sm.StreamManagementException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.jivesoftware.smackx.address.MultipleRecipientManager;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.jxmpp.util.XmppStringUtils;

/**
 * Chat screen base for its subclasses. It answers upload results as HandleServerResponse, serves
 * the location tile of the bottom action grid, and handles the play, record, stop, cancel and send
 * buttons of the audio bar.
 */
public class ChatBaseActivity extends PhotoEditingActionBarActivity
        implements HandleServerResponse,
        QuickActionGridAdapterBottom.BottomActionAdapterCallback,
        AudioBottomBar {

    private static String TAG = "ChatBaseActivity";
    /**
     * Fallback file for startPlaying when it is given no name. showAudioBar clears it, and because
     * it is static every instance of this screen shares it.
     */
    protected static String mFileName = null;
    protected static final Uri rcvdRingtonePath = Uri.parse("android.resource://com.synozo.android/2131689497");
    /**
     * Sound that RingtoneRunnable plays after the direct sendMessage overload sends a one-to-one
     * stanza.
     */
    protected static final Uri sentRingtonePath = Uri.parse("android.resource://com.synozo.android/2131689496");
    //Used to animate record button
    public static AlphaAnimation animation;
    /**
     * Menu item ids that onCreateOptionsMenu adds for group and broadcast chats; one-to-one chats
     * inflate chat_menu instead.
     */
    protected final static int GROUP_INFO_ITEM_ID = 1;
    protected final static int BROADCAST_INFO_ITEM_ID = 2;
    /**
     * Quiet time after the last text change before chatStateHandler sends the gone state. Each
     * keystroke restarts the 3000 ms wait.
     */
    public static final long CHAT_STATE_DELAY_IN_MS = 3000;
    /**
     * Local chat state codes. sendChatState maps them to ChatState composing, inactive, paused and
     * gone, and any other value falls back to gone.
     */
    public static final int STATE_TYPING = 0;
    public static final int STATE_INACTIVE = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_GONE = 3;
    /**
     * The message what code posted to chatStateHandler; only this code makes it send the gone
     * state.
     */
    public static final int TRIGGER_CHAT_STATE = 1;
    /**
     * A text longer than this asks for confirmation in sendTextMessage. On Send only the first
     * 2048 characters go out, so a 3000 character text loses its last 952.
     */
    public static final int MAX_TEXT_LEMGTH = 2048;
    /**
     * Request codes share one space with the PermissionJustificationActivity codes 1 to 7 and
     * with REQUEST_CODE_FROM_CAMERA (500), REQUEST_CODE_FROM_STORAGE (600),
     * REQUEST_CODE_FROM_CAMERA_VIDEO (900), REQUEST_CODE_ADD_FROM_GALLERY (36000),
     * REQUEST_CODE_IMAGE_VIEW (39000) and REQUEST_CODE_ADD_LOCATION (41000) in
     * onActivityResult, and must all stay distinct.
     */
    protected final static int PICK_IMAGE = 8;
    /**
     * Contact picker result code. onActivityResult passes its intent to shareContct, and both the
     * contacts permission screen and runtime code 112 launch the picker with it.
     */
    protected final static int REQUEST_CODE_CONTACT_SHARE = 9;
    /**
     * Length of the toolbar slide in showViews, and of the default slide in hideViews.
     */
    protected static final long TRANSITION_DURATION = 500;
    /**
     * Interval of startProgressBar, which refreshes the playing row's position twice a second.
     */
    protected static final long AUDIO_SEEKBAR_DELAY = 500;
    /**
     * Period of the auto-share check. startAutoShareTimer runs processAutoShareQueue 70000 ms
     * after arming, and again every 70000 ms while entries remain.
     */
    protected static final long AUTO_SHARE_TIME_DURATION = 70000;
    /**
     * Subtitle text for the peer's presence. SetLastSeenTask writes it; changeState and
     * showSendMessageButton read it back. Because it is static, all instances share the most
     * recent value.
     */
    protected static String lastSeenText;
    /**
     * Rows in display order: messages plus date headers (type 4) and the unread marker (type 0).
     * populateMessages hands this same list to the adapter, so later edits here only need a notify
     * call to show.
     */
    protected List<RenvetoMessage> renvetoMessageList;
    protected ListView chatList;
    protected boolean isLoading = false;
    /**
     * Row offset of the next DBAdapter page; populateMessages adds 25 after each non-empty page.
     */
    protected int offsetCounter = 0;
    protected ChatListAdapter adapter;
    /**
     * Chooses which left toolbar control setActionBarTitle shows: the back button when true, the
     * text control when false.
     */
    protected boolean chatListBackIcon;
    /**
     * Window state for the peer, fetched in onCreateSub. After each change it is written back with
     * setChatWindow so the shared copy sees it.
     */
    protected ChatWindow chatWindow;
    /**
     * Decides stanza routing, the options menu and whether chat states are sent. Subclasses set
     * it; it starts as a one-to-one chat.
     */
    protected ChatWindow.ChatType chatType = ChatWindow.ChatType.INDIVIDUAL;
    /**
     * Bare address of the peer, group or broadcast list, parsed from jitid in onCreateSub. It
     * stays null if parsing failed.
     */
    protected Jid toJid;
    /**
     * Bare address of the logged-in user. Sent messages use it as sender, and a shared contact
     * carrying this address has its address dropped.
     */
    protected Jid fromJid;
    protected Toolbar mToolbar;
    protected Toolbar mToolbarIcon;
    protected View mToolbarContainer;
    /**
     * Peer address as a string. It keys the saved drafts and is the value passed as the
     * FORWARD_TO_JID and CHAT_ID extras.
     */
    protected String jitid;
    protected View rootView;
    /**
     * True while the input holds text. The mic control then sends the text instead of opening the
     * audio bar, and connection events update the send icon.
     */
    protected boolean textButtonEnabled = false;
    protected View timeBarParent;
    protected TextView tvContactMessage;
    protected ImageView cameraIcon;
    protected View blockParent;
    protected ImageButton bottomSendButton;
    protected ImageView wallPaperView;
    /**
     * Address of the admin participant that groupUpdate finds last; group stanzas carry it in
     * GroupMessageExtension.
     */
    protected String groupOwner;
    /**
     * Recipients of group and broadcast stanzas, rebuilt from the stored participants by
     * groupUpdate.
     */
    protected List<Jid> to = new ArrayList<>();
    /**
     * True while the audio bar replaces the input bar. dispatchTouchEvent then drops touches
     * between the top toolbar and the audio bar.
     */
    protected boolean audioBarEnabled;
    /**
     * Set by send from the result of shareAudio. removeUnusedAudioRecord deletes the recording
     * only while this is false.
     */
    protected boolean audioShared;
    protected View bottomToolbarAudio;
    protected View bottomToolbarParent;
    protected View bottomPanel;
    protected View bottomPanelOptions;
    protected ImageButton bottomPlayButton;
    protected ImageButton bottomRecordButton;
    protected TextView recordTimerText;
    /**
     * Message whose audio the list player is playing. Its adapter position is looked up each time
     * the row's play state is updated.
     */
    protected RenvetoMessage playMediaMessage;
    /**
     * Message waiting for download. It is kept so downloadMedia can run once storage permission
     * arrives, through code 117 or the permission screen.
     */
    protected RenvetoMessage downloadMediaMessage;
    /**
     * Notice shown in place of the input when the user has left a group. While it is visible,
     * dispatchTouchEvent does not turn releases into send or emoji actions.
     */
    protected View errorMessage;
    private ImageView emojiButton;
    /**
     * Auto-hide timer that showViews arms for 4000 ms and hideViews cancels.
     */
    protected Timer hideFilterTimer;
    /**
     * Current state of the sliding toolbar. With hideFilter false, neither showViews nor hideViews
     * does anything.
     */
    protected boolean isChatFilterVisible;
    protected boolean hideFilter = false;
    /**
     * True while an unread marker is in the list. populateMessages adds at most one, and
     * getUnreadMessage arms the removal timer only while this is false.
     */
    protected boolean unreadAdded = false;
    /**
     * Multi-select mode for delete and forward. While it is on, the options panel stays hidden
     * when the keyboard closes.
     */
    protected boolean moreModeEnabled = false;
    protected ImageButton locationBtn;
    protected ImageButton mediaBtn;
    protected ImageButton allBtn;
    protected ImageButton flagBtn;
    protected View moreOptionsBtn;
    protected View callButtonParent;
    protected View bottomPanelMore;
    protected ArrayList<String> gridItemsNamesBottom;
    protected ImageButton[] filterOptions;
    protected QuickActionGridAdapterBottom quickActionAdapterBottom;
    protected List<RenvetoMessage> forwardMessageList;
    protected String forwardText;
    /**
     * Post the chat is about. While it is set and not yet marked as a header, the next send first
     * inserts a post header row.
     */
    protected MyPost post;
    /**
     * Handler for both the record timer and the playback progress runnable. startTimer and
     * startProgressBar each replace it, and stopTimer clears whichever is current.
     */
    protected Handler mHandler;
    protected EmojiconEditText emojiconEditText;
    /**
     * Date labels of the rows inserted as headers, in list order.
     */
    protected ArrayList<String> sectionList = new ArrayList<>();
    boolean launched = false;
    /**
     * Date label of the last header that populateMessages emitted; a message with a different
     * label starts a new header. onPauseSub clears it.
     */
    protected String prDate;
    protected Ringtone rcvdRingtone;
    protected Ringtone sentRingtone;
    /**
     * Index of the unread marker in renvetoMessageList; -1 once it is removed.
     */
    protected int unreadMsgLocation;
    /**
     * Overlong text kept while the length confirmation dialog is open, for
     * SendMessageOnClickListener to trim and send.
     */
    protected String msgText;
    /**
     * Scroll position saved by notifyDataSetChangedRetainPosition: the index of the first visible
     * row, and its offset from the list's padded top.
     */
    protected int index;
    protected int top;
    /**
     * True while the list player is playing; pauseSound, stopSound and stopPlaying act only then.
     */
    protected boolean plays;
    protected String currentFileName = "";
    /**
     * Runs on the delayed TRIGGER_CHAT_STATE message. Clearing isSentTypingState before sending
     * gone means the next keystroke sends composing again.
     */
    protected Handler chatStateHandler = new Handler() {

        public void handleMessage(Message msg) {

            if (msg.what == TRIGGER_CHAT_STATE) {
                isSentTypingState = false;
                sendChatState(xmppClient.getXMPPConnection(), STATE_GONE);
            }
        }

    };
    /**
     * Set when a loaded page holds any incoming message.
     */
    protected boolean msgReceived = false;
    /**
     * When true, the screen closes after a text or audio message is sent.
     */
    protected boolean finishActivityOnMsg = false;
    protected boolean isGroupChat;
    /**
     * Messages whose auto-shared location (type 3) is still live. processAutoShareQueue drops
     * those that have ended, and updateReceipt and UpdateMessage restore the live flag for
     * members.
     */
    protected List<RenvetoMessage> autoShareMessageList;
    protected Handler mAutoShareHandler;
    /**
     * Guards startAutoShareTimer so only one periodic runnable runs; the runnable clears it when
     * the list empties.
     */
    protected boolean mAutoShareHandlerFlag;
    /**
     * Delivery id of the last message. Callers set it to "" before saving a new message,
     * saveRenvetoMessge stores it in the row, and the direct sendMessage overload replaces it with
     * the stanza id.
     */
    protected String receiptId;
    /**
     * Path of the current audio recording. startRecording sets it, and send clears it once the
     * clip is shared.
     */
    protected String recordedFileName;
    /**
     * Handler that holds the pending removal of the unread marker; onDestroy clears it.
     */
    private Handler unreadMasgHandler;
    /**
     * Orders rows by ascending timestamp. Headers and markers carry their message's timestamp
     * minus 1, so sorting keeps each one directly above its message.
     */
    private Comparator<RenvetoMessage> messageComparator = new Comparator<RenvetoMessage>() {
        @Override
        public int compare(RenvetoMessage object1, RenvetoMessage object2) {
            return (int) (object1.getTimeStamp() - object2.getTimeStamp());
        }
    };
    /**
     * True from the moment composing is sent until gone is sent or a message is sent; the text
     * watcher sends nothing while it is set.
     */
    protected boolean isSentTypingState = false;

    /**
     * Fills a stored contact bean from its JSON chat content, a map from field name to lists of
     * ContactBase. The first avatar entry's value is kept as a Base64 string and decoded to a
     * bitmap, and every other key goes into the info map. Example: content with keys avatar and
     * numbers gives an info map holding only numbers. The same bean is returned, changed in place.
     */
    public ShareContactBean setShareContact(ShareContactBean shareContactBean) {
        final Type type = new TypeToken<Map<String, List<ContactBase>>>() {
        }.getType();
        Gson gson = new Gson();
        Map<String, List<ContactBase>> entries = gson.fromJson(shareContactBean.getChatContent(), type);

        Map<String, List<ContactBase>> infoMap = new HashMap<>();
        for (Map.Entry<String, List<ContactBase>> contactBaseEntry : entries.entrySet()) {
            // The avatar key is left out of the info map, so the map carries only displayable
            // fields.
            if (contactBaseEntry.getKey().equals("avatar")) {
                if (contactBaseEntry.getValue().size() > 0) {
                    String bitmapString = contactBaseEntry.getValue().get(0).getContactDataValue();
                    if (bitmapString != null) {
                        shareContactBean.setAvatar(bitmapString);
                        shareContactBean.setAvatarBitmap(getAvatarBitmap(bitmapString));
                    }
                }
            } else
                infoMap.put(contactBaseEntry.getKey(), contactBaseEntry.getValue());
        }
        shareContactBean.setContactInfoMap(infoMap);

        // Next, the messengers list is searched for the contact's app address.
        if (shareContactBean.getContactInfoMap().containsKey("messengers")) {
            List<ContactBase> messengerBases = (List<ContactBase>) shareContactBean.getContactInfoMap().get("messengers");
            if (messengerBases.size() > 0) {
                for (ContactBase contactBase : messengerBases) {
                    // The first messenger entry whose title matches this fixed name, ignoring
                    // case, supplies the contact's address and ends the search. Without such an
                    // entry the address stays as it was.
                    if (contactBase.getContactDataTypeTitle().equalsIgnoreCase("Localily")) {
                        shareContactBean.setContactJid(contactBase.getContactDataValue());
                        return shareContactBean;
                    }
                }
            }
        }
        return shareContactBean;
    }

    protected ImageView micIcon;
    protected LinearLayout micIconParent;
    private EmojiconsPopup popup;
    /**
     * Asks the server through LastActivityManager for the peer's idle seconds and waits for the
     * reply. It returns -1 when logged out, when there is no peer, or on any exception.
     * SetLastSeenTask runs the same query on a background thread.
     */
    public long getLastSeen()
    {
        long lastSeen = -1;
        if (xmppClient.isLoggedIn() && toJid != null) {
            try {
                LastActivityManager lastActivityManager = LastActivityManager.getInstanceFor(xmppClient.getXMPPConnection());
                if (lastActivityManager != null)
                    lastSeen = lastActivityManager.getLastActivity(toJid).lastActivity;
            } catch (Exception e) {
                LogUtility.debug(TAG, e);
            }
        }
        return lastSeen;
    }
    /**
     * Turns Base64 text into a bitmap; BitmapFactory returns null when the bytes are not an image.
     */
    protected Bitmap getAvatarBitmap(String bitmapString) {
        byte[] bytes = Base64.decode(bitmapString);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
    /**
     * Order matters here. Both addresses are parsed first, then the window is looked up by toJid,
     * and only then does initViews bind listeners to views that subclasses must already have
     * assigned. A parse failure leaves that address null.
     */
    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);
        try {
            fromJid = JidCreate.bareFrom(ApplicationStateData.getInstance().getLogin().getUserJid());
            toJid = JidCreate.bareFrom(jitid);
        } catch (XmppStringprepException e) {
        }
        // The window is fetched by peer address; once the views are ready it is also passed to
        // addFriend.
        chatWindow = ApplicationStateData.getInstance().getAddChatWindow(toJid.toString());
        RenvetoManager.broadcastChatCountIntent(this, this.toJid.toString());
        initViews();
        ApplicationStateData.getInstance().addFriend(chatWindow);
    }

    /**
     * Builds the record blink, wires chat states to the input, routes mic taps and sets up the
     * emoji popup. emojiconEditText, micIcon, micIconParent and rootView must be set before this
     * runs.
     */
    private void initViews() {
        // Alpha goes from 1 to 0 over 500 ms and reverses forever, a one second blink cycle.
        // openAudio starts it on the record button and stop clears it.
        animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);

        // Losing focus reports the inactive state.
        emojiconEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    sendChatState(xmppClient.getXMPPConnection(), STATE_INACTIVE);
                }
            }
        });

        emojiconEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text shows the send icon (enabled only while connected) and chooses
                // composing. Empty text restores the mic icon and chooses gone.
                int chatState = STATE_TYPING;
                if (s.length() > 0) {
                    showSendMessageButton(xmppClient.isConnected());
                    textButtonEnabled = true;
                } else {
                    micIcon.setImageResource(R.drawable.chat_mic_icon);
                    textButtonEnabled = false;
                    chatState = STATE_GONE;
                }

                if (xmppClient.getXMPPConnection() != null) {
                    try {
                        // Composing goes out once per burst: the first keystroke sends it and sets
                        // the flag, and later keystrokes send nothing. Example: typing h, e, l
                        // sends one composing; after 3000 ms idle, chatStateHandler sends gone and
                        // clears the flag, so the next key sends composing again. Clearing the
                        // field sends gone without setting the flag.
                        if (!isSentTypingState) {
                            if (chatState == STATE_TYPING)
                                isSentTypingState = true;
                            sendChatState(xmppClient.getXMPPConnection(), chatState);
                        }
                    } catch (Exception e) {
                        LogUtility.error(TAG, e);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // the "gone" state is sent once typing stops for a while
                chatStateHandler.removeMessages(TRIGGER_CHAT_STATE);
                // Removing the pending message first makes the countdown restart on every change,
                // so gone follows only the last keystroke.
                chatStateHandler.sendEmptyMessageDelayed(TRIGGER_CHAT_STATE, CHAT_STATE_DELAY_IN_MS);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });

        // The mic icon and its parent share one behaviour, so either area sends the text or opens
        // the audio bar.
        micIconParent.setOnClickListener(new SendOnClickListner());
        micIcon.setOnClickListener(new SendOnClickListner());
        // Needs rootView, which the popup is anchored to.
        SetEmojiconKeyboard();
        autoShareMessageList = new ArrayList<>();
    }

    /**
     * Filters touches for the chat screen. With the audio bar shown, only touches below the audio
     * bar's top or above the toolbar's bottom reach the views; the rest return false. Example:
     * with the bar top at 1500 and the toolbar bottom at 200, a touch at 800 is dropped and one at
     * 1600 passes. Otherwise, releases over the mic area or the emoji button are handled here.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean dispatch = false;
        if (audioBarEnabled) {
            // Without mToolbarIcon, every touch passes while the bar is shown.
            if (mToolbarIcon == null) {
                dispatch = super.dispatchTouchEvent(event);
            } else {
                boolean ret = false;
                int[] coordinates = new int[2];
                bottomToolbarAudio.getLocationOnScreen(coordinates);
                int[] coordinatesMain = new int[2];
                mToolbarIcon.getLocationOnScreen(coordinatesMain);
                // only touches on the audio bar or the toolbar are passed on
                if (event.getY() > coordinates[1] || event.getY() < coordinatesMain[1] +
                        mToolbarIcon.getHeight()) {
                    ret = true;
                }

                if (ret && super.dispatchTouchEvent(event)) {
                    dispatch = true;
                }
            }
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_UP:

                    // Releases become actions only while no error notice covers the input.
                    if (errorMessage == null || (errorMessage != null && errorMessage.getVisibility() != View.VISIBLE)) {
                        if (micIconParent != null && !audioBarEnabled) {
                            int[] coordinates = new int[2];
                            int[] coordinatesMain = new int[2];
                            micIconParent.getLocationOnScreen(coordinates);
                            // The pressed look is cleared by hand, because when the release is
                            // consumed below the view never gets the up event.
                            micIcon.setPressed(false);
                            bottomToolbarParent.getLocationOnScreen(coordinatesMain);
                            // Hit test: vertically inside the bottom bar from the mic's top down,
                            // and anywhere right of the mic's left edge. A hit sends the text if
                            // there is any, or else hides the keyboard and opens the audio bar. It
                            // then returns true, so the release never reaches the views and no
                            // click fires as well.
                            if (event.getY() <= coordinatesMain[1] + bottomToolbarParent.getHeight() && event.getY() >= coordinates[1] &&
                                    event.getX() > coordinates[0]) {
                                if (textButtonEnabled)
                                    sendMessage();
                                else {
                                    InputMethodManager imm = (InputMethodManager) ChatBaseActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(micIconParent.getWindowToken(), 0);
                                    startAudio();
                                }
                                return true;
                            }
                        }
                        if (emojiButton != null) {
                            int[] coordinates = new int[2];
                            emojiButton.getLocationOnScreen(coordinates);
                            emojiButton.setPressed(false);
                            int[] coordinatesMain = new int[2];
                            bottomToolbarParent.getLocationOnScreen(coordinatesMain);
                            // Same vertical band, but only within the emoji button's width. A hit
                            // toggles the popup and consumes the release.
                            if (event.getY() <= coordinatesMain[1] + bottomToolbarParent.getHeight() && event.getY() >= coordinates[1] &&
                                    event.getX() > coordinates[0] && event.getX() < coordinates[0] + emojiButton.getWidth()) {
                                switchEmojicon(popup);
                                return true;
                            }
                        }
                    }

                    break;
            }
            // All other events, and releases that hit nothing, go through normal dispatch.
            dispatch = super.dispatchTouchEvent(event);
        }

        return dispatch;
    }

    /**
     * Handles results in two passes. The first runs only for RESULT_OK: it turns a return from a
     * permission explanation screen into a runtime request, and handles pickers and viewers. The
     * second runs for any result: camera captures, storage picks, and a second permission check.
     * When a permission screen returns OK, both passes run: a request is made and, if the
     * permission is already granted, the action starts at once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                // Each explanation screen maps to the runtime code that onRequestPermissionsResult
                // expects: camera 113, gallery 114, location 115, audio 116, download 117, video
                // 119.
                case PermissionJustificationActivity.REQUEST_CODE_CAMERA:
                    RenvetoManager.requestCameraPermissions(this, 113);
                    break;
                case PermissionJustificationActivity.REQUEST_CODE_GALLERY:
                    RenvetoManager.requestPermissions(this, 114);
                    break;
                case PermissionJustificationActivity.REQUEST_CODE_LOCATION:
                    RenvetoManager.requestLocationPermissions(this, 115);
                    break;
                case PermissionJustificationActivity.REQUEST_CODE_AUDIO:
                    RenvetoManager.requestAudioPermissions(this, 116);
                    break;
                case PermissionJustificationActivity.REQUEST_CODE_DOWNLOAD:
                    RenvetoManager.requestPermissions(this, 117);
                    break;
                case PermissionJustificationActivity.REQUEST_CODE_VIDEO:
                    RenvetoManager.requestCameraPermissions(this, 119);
                    break;
                // A media store row gives the path, id and media type of the picked item. The item
                // opens in ImageViewerActivity with the peer address, and the send happens from
                // there.
                case PICK_IMAGE: {
                    Media media = new Media();
                    // Column names of the media store's files table.
                    String[] projection = {"_data", "_id", "media_type"};
                    if (data.getData() != null) {
                        Uri selectedMedia = data.getData();
                        Cursor cursor = getContentResolver().query(selectedMedia, projection, null, null, null);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            int dataIndex = cursor.getColumnIndex("_data");
                            int idIndex = cursor.getColumnIndex("_id");
                            int mediaTypeIndex = cursor.getColumnIndex("media_type");
                            media.setId(cursor.getInt(idIndex));
                            media.setRelativePath(cursor.getString(dataIndex));
                            // MEDIA_TYPE_VIDEO marks a video in the media store
                            if (cursor.getInt(mediaTypeIndex) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                                media.setFileType(Media.FileTypes.VIDEO);
                            } else {
                                media.setFileType(Media.FileTypes.PHOTO);
                            }
                            // The cursor is closed before the viewer starts; nothing opens when
                            // the query returns null.
                            cursor.close();
                            HashMap<String, Serializable> intentExtras = new HashMap<>();
                            intentExtras.put("FORWARD_TO_JID", jitid);
                            intentExtras.put("returnedMedia", media);
                            ApplicationStateManagementUtility.launchActivitySerializedExtra(this, ImageViewerActivity.class, intentExtras);
                        }
                    }
                    break;
                }
                // The picked contact becomes a shared contact message.
                case REQUEST_CODE_CONTACT_SHARE:
                    shareContct(data);
                    break;
                // The gallery and capture flows end here with the chosen, captioned items.
                case ImageAddingActivity.REQUEST_CODE_ADD_FROM_GALLERY:
                    shareGalleryMedia(data);
                    break;
                // Back from the viewer, the rows are redrawn since their media may have changed.
                case ImageViewerActivity.REQUEST_CODE_IMAGE_VIEW:
                    notifyDataSetChanged();
                    break;
                case LocationMapActivity.REQUEST_CODE_ADD_LOCATION:
                    shareLocation(data);
                    break;
            }
        }

        switch (requestCode) {
            // REQUEST_CODE_FROM_CAMERA is the photo capture. The file is added to the media store,
            // then ImageAddingActivity opens with REQUEST_CODE_ADD_FROM_GALLERY, whose result ends
            // in shareGalleryMedia.
            case AlertDialogAndNotificationUtility.REQUEST_CODE_FROM_CAMERA:
                // Clears the camera-open mark whatever the result.
                WivaMessageService.setCameraOpen(false);
                if (resultCode == Activity.RESULT_OK && getUriOfLastPhotoTaken() != null) {
                    ImageUtility.scanFile(this, getUriOfLastPhotoTaken().getPath());

                    // The capture becomes an outgoing photo with no URL yet, handed to
                    // ImageAddingActivity as returnedMedia.
                    Media media = new Media();
                    media.setChatWindowId(chatWindow.getChatWindowId());
                    media.setMedia_url("");
                    media.setRelativePath(getUriOfLastPhotoTaken().getPath());
                    media.setFileType(Media.FileTypes.PHOTO);
                    media.setOutgoing(true);
                    launchActivity(ImageAddingActivity.REQUEST_CODE_ADD_FROM_GALLERY, ImageAddingActivity.class, "returnedMedia", media, "");
                }
                break;

            // A picked image. Its path comes from the media store's _data column, or from the URI
            // itself when no row is found. The cursor is closed on both paths, and the image is
            // sent without a caption.
            case AlertDialogAndNotificationUtility.REQUEST_CODE_FROM_STORAGE:
                if (resultCode == Activity.RESULT_OK) {
                    Uri image = data.getData();

                    if (image != null) {
                        Cursor imageCursor = ImageUtility.getMediaStoreCursor(this, image);
                        String imagePath;
                        if (imageCursor != null && imageCursor.moveToFirst()) {
                            int index = imageCursor.getColumnIndex("_data");
                            imagePath = imageCursor.getString(index);
                            imageCursor.close();
                        } else {
                            if (imageCursor != null) {
                                imageCursor.close();
                            }
                            imagePath = image.getPath();
                        }
                        shareImage(imagePath, null);
                    }
                }
                break;

            // REQUEST_CODE_FROM_CAMERA_VIDEO is the video capture; its path also comes from
            // getUriOfLastPhotoTaken.
            case AlertDialogAndNotificationUtility.REQUEST_CODE_FROM_CAMERA_VIDEO:
                // Same as the photo capture, except that the media is a video marked RUNNING.
                WivaMessageService.setCameraOpen(false);
                if (resultCode == Activity.RESULT_OK && getUriOfLastPhotoTaken() != null) {
                    ImageUtility.scanFile(this, getUriOfLastPhotoTaken().getPath());

                    Media media = new Media();
                    media.setChatWindowId(chatWindow.getChatWindowId());
                    media.setMedia_url("");
                    media.setRelativePath(getUriOfLastPhotoTaken().getPath());
                    media.setStatus(Media.FileStatus.RUNNING.ordinal());
                    media.setFileType(Media.FileTypes.VIDEO);
                    media.setOutgoing(true);
                    launchActivity(ImageAddingActivity.REQUEST_CODE_ADD_FROM_GALLERY, ImageAddingActivity.class, "returnedMedia", media, "");
                }
                break;

            // Back from a permission screen, the action continues only if the permission is now
            // granted. The location case does not ask again, because openLocation(false) stays
            // silent without permission.
            case PermissionJustificationActivity.REQUEST_CODE_CAMERA:
                if (ImageUtility.checkCameraPermission(this)) {
                    AlertDialogAndNotificationUtility.openDefaultCameraIntent(this);
                }
                break;

            case PermissionJustificationActivity.REQUEST_CODE_GALLERY:
                if (ImageUtility.checkSelfPermission(this)) {
                    openGallery();
                }
                break;

            case PermissionJustificationActivity.REQUEST_CODE_LOCATION:
                openLocation(false);
                break;

            case PermissionJustificationActivity.REQUEST_CODE_AUDIO:
                if (ContextCompat.checkSelfPermission(ChatBaseActivity.this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(ChatBaseActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    openAudio();
                }
                break;

            // With contacts permission granted, the picker opens with REQUEST_CODE_CONTACT_SHARE,
            // and its result reaches shareContct.
            case PermissionJustificationActivity.REQUEST_CODE_CONTACTS:
                if (ContextCompat.checkSelfPermission(ChatBaseActivity.this, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    launchActivity(REQUEST_CODE_CONTACT_SHARE, AllContactsActivity.class, jitid, "ACTION_CONTACT_SHARING");
                }
                break;

            // Resumes the download held in downloadMediaMessage.
            case PermissionJustificationActivity.REQUEST_CODE_DOWNLOAD:
                if (ImageUtility.checkSelfPermission(this)) {
                    downloadMedia(downloadMediaMessage);
                }
                break;

            case PermissionJustificationActivity.REQUEST_CODE_VIDEO:
                if (ImageUtility.checkCameraPermission(this)) {
                    AlertDialogAndNotificationUtility.openDefaultCameraVideoIntent(this);
                }
                break;
        }
    }
    /**
     * Every launchActivity overload stops list audio through stopPlaying before starting an
     * activity for a result. The request code selects the onActivityResult branch that receives
     * the result.
     */
    protected void launchActivity(int requestCode, Class<?> activity, String fieldName, String fieldValue, String action) {
        stopPlaying();
        ApplicationStateManagementUtility.launchActivityForResult(this, requestCode,
                activity, fieldName, fieldValue, action);
    }

    protected void launchActivity(int requestCode, Class<?> activity, String fieldName, Serializable serializeable, String action) {
        stopPlaying();
        ApplicationStateManagementUtility.launchActivityForResult(this, requestCode,
                activity, fieldName, serializeable, action);
    }

    protected void launchActivity(int requestCode, Class<?> activity, String fieldName, String fieldValue) {
        stopPlaying();
        ApplicationStateManagementUtility.launchActivityForResult(this, requestCode,
                activity, fieldName, fieldValue);
    }

    /**
     * Variant with a field name only, used to open the gallery.
     */
    private void launchActivity(int requestCode, Class<?> activity, String fieldName) {
        stopPlaying();
        ApplicationStateManagementUtility.launchActivityForResult(this, requestCode,
                activity, fieldName);
    }

    /**
     * Leaving the screen stamps lastAccess with the current time, so on the next load only
     * messages after this moment count as unread. It also saves the draft for jitid.
     */
    @Override
    protected void onPauseSub() {
        super.onPauseSub();
        RenvetoManager.broadcastChatCountIntent(this, this.jitid);
        // An empty value marks that no chat is in the foreground.
        ApplicationStateData.getInstance().setChatActivityJid("");

        chatWindow.setLastAccess(RenvetoManager.getCurrentTime());
        ApplicationStateData.getInstance().setChatWindow(chatWindow);


        // An empty input deletes the saved draft rather than storing "".
        if (emojiconEditText.getText().toString().isEmpty())
            ApplicationStateData.getInstance().getEditTextMap().remove(jitid);
        else
            ApplicationStateData.getInstance().getEditTextMap().put(jitid, emojiconEditText.getText().toString());
        launched = false;
        // Cleared so the next populateMessages starts its headers afresh.
        prDate = null;
    }

    /**
     * Refreshes the toolbar and registers this peer as the chat in the foreground, the counterpart
     * of onPauseSub.
     */
    @Override
    public void onResumeSub() {
        super.onResumeSub();
        setActionBarTitle();


        ApplicationStateData.getInstance().setChatActivityJid(toJid.toString());
        xmppClient.isConnected();

    }

    /**
     * Once the recorder and player are released, every handler is cleared. No delayed timer tick,
     * progress update, auto-share check, chat state or marker removal then runs against the closed
     * screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        releaseAudioObjects();

        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);

        if (mAutoShareHandler != null)
            mAutoShareHandler.removeCallbacksAndMessages(null);

        if (chatStateHandler != null)
            chatStateHandler.removeCallbacksAndMessages(null);
        if (unreadMasgHandler != null)
            unreadMasgHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Replacing the intent makes later getIntent calls return the new one.
     */
    @Override
    public void onNewIntentSub(Intent intent) {
        super.onNewIntentSub(intent);
        setIntent(intent);
    }

    /**
     * Group chats get a group info item, broadcast chats a broadcast info item, and one-to-one
     * chats the items of chat_menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (chatType.equals(ChatWindow.ChatType.GROUP))
            menu.add(Menu.NONE, GROUP_INFO_ITEM_ID, 1, R.string.GROUP_INFO);
        else if (chatType.equals(ChatWindow.ChatType.BROADCAST))
            menu.add(Menu.NONE, BROADCAST_INFO_ITEM_ID, 1, "BroadCastInfo");
        else
            getMenuInflater().inflate(R.menu.chat_menu, menu);
        return false;
    }

    /**
     * With messages selected it asks for confirmation, and DeleteAllOnClickListener does the
     * deletion. With none selected it only shows a toast.
     */
    public void deleteAll(View v) {
        if (adapter.getSelectedMessagesList().size() > 0) {
            AlertDialogAndNotificationUtility.showConfirmationDialog(ChatBaseActivity.this, getString(R.string.delete_all_messages), new DeleteAllOnClickListener());
        } else {
            AlertDialogAndNotificationUtility.showToastMessageShortCentre(ChatBaseActivity.this, getString(R.string.chat_no_message_selected));
        }

    }

    /**
     * Passes the selected messages and the peer address to NewChatActivity, where the target chat
     * is chosen.
     */
    public void forwardAll(View v) {
        List<RenvetoMessage> forwardMessageList;
        forwardMessageList = adapter.getSelectedMessagesList();
        if (forwardMessageList.size() > 0) {
            HashMap<String, Serializable> intentExtras = new HashMap<>();
            intentExtras.put("FORWARD_MESSAGE_LIST", (Serializable) forwardMessageList);
            intentExtras.put("FORWARD_TO_JID", jitid);
            ApplicationStateManagementUtility.launchActivity((Context) this, NewChatActivity.class, (Serializable) intentExtras, "FORWARD_MESSAGE_ACTION");
        } else {
            AlertDialogAndNotificationUtility.showToastMessageShortCentre(ChatBaseActivity.this, getString(R.string.chat_no_message_selected));
        }

    }

    /**
     * Refreshes one shown message from an intent's parcel. Its media, location and shared contact
     * are read again from DBAdapter by message id, any post is attached with its first media as
     * icon, and the list row is replaced through adapter.updateItem.
     */
    private void updateReceipt(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            RenvetoMessage message = bundle.getParcelable("wivaMessage");
            if (message != null) {
                // Media, location and contact rows are keyed by the message id cast to Long.
                Media media = DBAdapter.getInstance().getMessageMedia((Long) message.getId());
                if (message.getMedia() != null) {
                    media.setThumbnailPath(message.getMedia().getThumbnailPath());
                }
                if (media != null) {
                    String thumbnailPath = ImageUtility.getMediaThumbnailPath(media);
                    if (thumbnailPath != null)
                        media.setThumbnailPath(thumbnailPath);
                }
                RenvetoLocation location = DBAdapter.getInstance().getMessageLocation((Long) message.getId());
                ShareContactBean contactBean = DBAdapter.getInstance().getMessageContact((Long) message.getId());
                message.setMedia(media);
                message.setRenvetoLocation(location);
                message.setSharedContact(contactBean != null ? setShareContact(contactBean) : contactBean);

                if (message.getPostId() != null) {
                    MyPost myPost = DBAdapter.getInstance().getMyPost(message.getPostId());
                    if (myPost != null) {
                        List<MyPostMedia> medialist = DBAdapter.getInstance().getAllPostMedia(myPost.getPostId());
                        if (medialist != null && medialist.size() > 0)
                            myPost.setIconPath(medialist.get(0).getPostMediaUrl());
                        message.setPost(myPost);
                    }
                }

                // Items are matched through RenvetoMessage equality, since the message arrives as a
                // fresh parcel.
                if (renvetoMessageList.contains(message)) {
                    int position = renvetoMessageList.indexOf(message);
                    if (position >= 0) {
                        RenvetoMessage oldMessage = renvetoMessageList.get(position);
                        // The display flags are taken from the old row, because the parcel does
                        // not reflect the grouping computed for the list.
                        message.setSameDuration(oldMessage.isSameDuration());
                        message.setShowAvatar(oldMessage.isShowAvatar());
                        message.setShowUserName(oldMessage.isShowUserName());
                        // Members of autoShareMessageList keep their live location flag.
                        if (autoShareMessageList.contains(message))
                            message.getRenvetoLocation().setAutoShareInProgress(true);
                        adapter.updateItem(message);
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Moves an updated message to the end of the list and repairs grouping on both sides of the
     * gap. Example: [A, B, C] with B updated becomes [A, C, B]; setOtherParamsDesc then pairs C
     * with A, and setOtherParams pairs C with B. Only messages of this chat are handled.
     */
    private void UpdateMessage(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            RenvetoMessage previousMessage = null;
            RenvetoMessage message = bundle.containsKey("wivaMessage")
                    ? (RenvetoMessage) bundle.getParcelable("wivaMessage") : null;
            try {
                // The message's window source address must match the peer, so updates to other
                // chats are ignored.
                if (message != null && JidCreate.bareFrom(message.getChatWindow().getSourceJid()).equals(toJid)) {
                    if (autoShareMessageList.contains(message))
                        renvetoMessageList.get(renvetoMessageList.indexOf(message)).getRenvetoLocation().setAutoShareInProgress(true);

                    if (renvetoMessageList.contains(message)) {
                        int position = renvetoMessageList.indexOf(message);
                        // The earlier neighbour is remembered before removal, so it can be paired
                        // again with the row that moves into the gap.
                        if (position > 0)
                            previousMessage = renvetoMessageList.get(position - 1);
                        renvetoMessageList.remove(message);
                        renvetoMessageList.add(message);

                        // Video rows get their thumbnail path recomputed from the media.
                        if (message.getMedia() != null && message.getMedia().getFileType().equals(Media.FileTypes.VIDEO)) {
                            message.getMedia().setThumbnailPath(ImageUtility.getMediaThumbnailPath(message.getMedia()));
                            LogUtility.error(TAG, "thumb Path: " + message.getMedia().getThumbnailPath());
                        }

                        if (position > 0 && previousMessage != null)
                            setOtherParamsDesc(renvetoMessageList.get(position), previousMessage);
                        setOtherParams(renvetoMessageList.get(renvetoMessageList.size() - 2), message);
                        notifyDataSetChangedWithScroll();
                    }
                }
            } catch (XmppStringprepException e) {
                LogUtility.warn(TAG, e);
            }
        }
    }

    /**
     * Adds an incoming message for this chat: first a date header if its label is new, then the
     * message. The list is re-sorted by time and the grouping flags are recomputed over all rows.
     * Type 1 messages play the receive sound, and auto-shared locations start the periodic check.
     */
    private void addNewMessage(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            RenvetoMessage message = bundle.getParcelable("wivaMessage");
            if (message != null) {
                try {
                    if (JidCreate.bareFrom(message.getChatWindow().getSourceJid()).equals(toJid)) {
                        LogUtility.error(TAG, "message recieved: " + message);
                        // The header sits one time unit before the message, so the sort keeps it
                        // directly above.
                        String heading = getDateHeader(message);
                        if (!adapter.getSectionList().contains(heading)) {
                            adapter.addSection(heading);
                            RenvetoMessage messageHeadershare = new RenvetoMessage();
                            messageHeadershare.setFrom("");
                            messageHeadershare.setReceiptId("");
                            messageHeadershare.setChatWindow(chatWindow);
                            messageHeadershare.setMessageType(4);
                            messageHeadershare.setBody(heading);
                            messageHeadershare.setTimeStamp(message.getTimeStamp() - 1);
                            renvetoMessageList.add(messageHeadershare);
                        }
                        ShareContactBean contactBean = message.getSharedContact();
                        // The avatar bitmap is rebuilt from its Base64 form, and a contact
                        // carrying the user's own address loses that address.
                        if (contactBean != null) {
                            if (contactBean.getAvatar() != null)
                                contactBean.setAvatarBitmap(getAvatarBitmap(contactBean.getAvatar()));
                            if (contactBean.getContactJid() != null)
                                if (contactBean.getContactJid().equals(fromJid.toString()))
                                    contactBean.setContactJid(null);
                        }

                        renvetoMessageList.add(message);
                        Collections.sort(renvetoMessageList, messageComparator);

                        // Starting from a blank row, each row is paired with its predecessor, so
                        // every flag is fresh after the sort.
                        RenvetoMessage pmessage = new RenvetoMessage();
                        for (RenvetoMessage childMessage : renvetoMessageList) {
                            setOtherParams(pmessage, childMessage);
                            pmessage = childMessage;
                        }

                        if (message.getMessageType() == 1) {
                            rcvdRingtone.play();
                        }

                        // location type 3 is an auto shared location
                        if (message.getRenvetoLocation() != null && message.getRenvetoLocation().getLocationType() == 3) {
                            autoShareMessageList.add(message);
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
     * Pair update that sets the earlier row's flags, used after a row leaves a spot. Same sender:
     * the earlier row hides its avatar, the later row hides the name, and the earlier row gets
     * sameDuration when their timestamps differ by less than 60000. Different senders: the earlier
     * row shows its avatar and the later row shows the name. Example: A at 1000 followed by A at
     * 50000 gives the earlier one sameDuration true.
     */
    private void setOtherParamsDesc(RenvetoMessage message, RenvetoMessage prevMessage) {
        prevMessage.setSameDuration(false);
        prevMessage.setShowUserName(true);
        if (message != null) {
            if (prevMessage.getFrom().equals(message.getFrom())) {
                prevMessage.setShowAvatar(false);
                message.setShowUserName(false);
                if (message.getTimeStamp() - prevMessage.getTimeStamp() < 60000) {
                    prevMessage.setSameDuration(true);
                } else {
                    prevMessage.setSameDuration(false);
                }
            } else {
                prevMessage.setShowAvatar(true);
                message.setShowUserName(true);
            }
        }
    }

    /**
     * Pair update that sets the later row's flags; over a run, the name ends up on the first row
     * and the avatar on the last. Example: A1, A2, B1: A1 shows the name and loses its avatar when
     * A2 is paired; A2 hides the name and keeps its avatar because B1 has another sender. A null
     * predecessor leaves the avatar shown and sameDuration false. Headers have an empty sender, so
     * they break runs.
     */
    private void setOtherParams(RenvetoMessage prevMessage, RenvetoMessage message) {
        message.setSameDuration(false);
        message.setShowAvatar(true);
        if (prevMessage != null) {
            if (message.getFrom().equals(prevMessage.getFrom())) {
                message.setShowUserName(false);
                prevMessage.setShowAvatar(false);
                message.setShowAvatar(true);
                // messages from the same sender within a minute are grouped
                if (message.getTimeStamp() - prevMessage.getTimeStamp() < 60000) {
                    message.setSameDuration(true);
                } else {
                    message.setSameDuration(false);
                }
            } else {
                message.setShowUserName(true);
                prevMessage.setShowAvatar(true);
            }
        }
    }

    /**
     * Posted so it runs after the list lays out the new rows. The selection lands on the last row,
     * and on Lollipop and later setSelectionFromTop also gives it a 1 pixel offset from the top
     * edge.
     */
    public void scrollListViewToBottom() {
        chatList.post(new Runnable() {
            @Override
            public void run() {
                chatList.setSelection(adapter.getCount() - 1);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    chatList.setSelectionFromTop(adapter.getCount() - 1, 1);
                }

            }
        });

    }

    /**
     * Keeps the view steady across a refresh: it records the first visible row and its offset,
     * refreshes, then restores both. The list's top padding is subtracted because
     * setSelectionFromTop measures from the padded edge. Example: a child top of 40 with 16
     * padding is restored at 24.
     */
    public void notifyDataSetChangedRetainPosition() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                index = chatList.getFirstVisiblePosition(); //get first visible
                View v = chatList.getChildAt(0);
                top = (v == null) ? 0 : v.getTop()
                        - getResources().getDimensionPixelSize(R.dimen.chat_list_padding_top);
                adapter.notifyDataSetChanged(); //issue notification
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    chatList.setSelectionFromTop(index, top);
                }
            }
        });
    }

    /**
     * Can be called from timer, handler or dialog code; the refresh itself is posted to the UI
     * thread.
     */
    public void notifyDataSetChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Refreshes and then scrolls to the last row, both on the UI thread.
     */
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
     * Loads one page of up to 25 stored messages at offsetCounter for this chat, reversed when
     * isMoreAction is true. Post content is parsed per message, while media, locations and shared
     * contacts come from three batch queries keyed by message id, each checked against this
     * window. Returns null for an empty page.
     */
    protected List<RenvetoMessage> getMessageList(boolean isMoreAction) {

        ChatWindow tempChatWindow = ApplicationStateData.getInstance().getAddChatWindow(this.toJid.toString());

        List<RenvetoMessage> messages = DBAdapter.getInstance().getMoreChatList(tempChatWindow.getChatWindowId(), offsetCounter, 25);

        if (isMoreAction) {
            Collections.reverse(messages);
        }
        if (messages.size() > 0) {

            for (RenvetoMessage chatWindowMessage : messages
                    ) {
                if (chatWindowMessage.getPostContent() != null) {

                    // Post content is JSON; the post's first stored media becomes its icon.
                    MyPost post = MyPost.fromJson(chatWindowMessage.getPostContent());
                    if (post != null) {
                        List<MyPostMedia> medialist = DBAdapter.getInstance().getAllPostMedia(post.getPostId());

                        if (medialist != null && medialist.size() > 0) {
                            post.setIconPath(medialist.get(0).getPostMediaUrl());
                        }
                        chatWindowMessage.setPost(post);
                    }

                }
            }
            // The map's keys are message ids as strings, matched below against String.valueOf of
            // each item's chat id; the map's order is the order of the returned list.
            LinkedHashMap<String, RenvetoMessage> messageMap = ListUtil.getChatMap(messages);

            if (messageMap != null && messageMap.size() > 0) {

                String[] keys = messageMap.keySet().toArray(new String[messageMap.keySet().size()]);

                List<Media> mediaList = DBAdapter.getInstance().getAllMedia(keys);

                for (Media media : mediaList) {

                    if (media.getChatWindowId() == tempChatWindow.getChatWindowId()
                            && messageMap.containsKey(String.valueOf(media.getChatId()))) {
                        media.setThumbnailPath(ImageUtility.getMediaThumbnailPath(media));
                        messageMap.get(String.valueOf(media.getChatId())).setMedia(media);
                    }
                }

                List<RenvetoLocation> locationList = DBAdapter.getInstance().getAllLocations(keys);

                for (RenvetoLocation location : locationList) {

                    if (location.getChatWindowId() == tempChatWindow.getChatWindowId() && messageMap.containsKey(String.valueOf(location.getChatId()))) {

                        // An auto-shared location that is still valid for this window is flagged
                        // live and queued for the periodic check.
                        if (location.getLocationType() == 3) {
                            if (LocationUtility.isAutoSharedValid(tempChatWindow, location.isOutgoing(), location)) {
                                location.setAutoShareInProgress(true);
                                RenvetoMessage message = messageMap.get(String.valueOf(location.getChatId()));
                                message.setChatWindow(tempChatWindow);
                                autoShareMessageList.add(message);
                            }
                        }

                        messageMap.get(String.valueOf(location.getChatId())).setRenvetoLocation(location);
                    }
                }

                List<ShareContactBean> contactList = DBAdapter.getInstance().getAllSharedContacts(keys);

                for (ShareContactBean shareContactBean : contactList) {

                    if (shareContactBean.getChatWindowId() == tempChatWindow.getChatWindowId()
                            && messageMap.containsKey(String.valueOf(shareContactBean.getChatId()))) {

                        ShareContactBean temp = setShareContact(shareContactBean);

                        // A shared contact carrying the user's own address loses that address.
                        if (temp.getContactJid() != null)
                            if (temp.getContactJid().equals(fromJid.toString()))
                                temp.setContactJid(null);
                        messageMap.get(String.valueOf(temp.getChatId())).setSharedContact(temp);
                    }
                }
            }

            return new ArrayList<RenvetoMessage>(messageMap.values());
        }
        return null;
    }

    /**
     * Date label for a message's adjusted timestamp, or null for a null message. Headers are
     * matched by this string, so all messages with the same label share one header.
     */
    protected String getDateHeader(final RenvetoMessage renvetoMessage) {

        if (renvetoMessage == null) return null;

        Date date = new Date(RenvetoManager.getAdjustedTime(renvetoMessage.getTimeStamp()));
        String dateMessage = DateTimeUtility.formatChatListDate(date, this);
        return dateMessage;
    }

    /**
     * Builds the first screen in two steps: one walk over the page records where date headers and
     * the unread marker belong, then those rows are inserted. i counts positions in the final
     * list, so inserting in ascending order puts each row in the right place. Example: m0 and m1
     * on day 1 and m2 on day 2 record headers at 0 and 3; inserting at 0, then at 3, gives [H, m0,
     * m1, H, m2].
     */
    protected void populateMessages() {

        LogUtility.info(TAG, "Loading More Messages");
        sectionList = new ArrayList<>();
        int i = 0;
        LinkedHashMap<Integer, RenvetoMessage> headerMap = new LinkedHashMap<>();
        ChatWindow tempChatWindow = ApplicationStateData.getInstance().getAddChatWindow(this.toJid.toString());
        ContactBean activeChat = ApplicationStateData.getInstance().getFriend(tempChatWindow.getChatWindowId());
        // The friend's unread count. The marker is shown only when the count is between 1 and 25,
        // so all unread messages fit in this page.
        long localMsgCount = activeChat != null ? activeChat.getMessageCount() : 0;
        renvetoMessageList = getMessageList(true);
        if (renvetoMessageList != null && !renvetoMessageList.isEmpty()) {

            RenvetoMessage pmessage = new RenvetoMessage();
            unreadAdded = false;
            for (RenvetoMessage message : renvetoMessageList) {

                String tempDate = getDateHeader(message);
                message.setShowAvatar(true);
                // Grouping is computed before the headers are inserted, so a change of date alone
                // does not split a sender run.
                setOtherParams(pmessage, message);
                if (!message.isOutGoing()) {
                    msgReceived = true;
                }

                if (!tempDate.equals(prDate)) {
                    prDate = tempDate;

                    RenvetoMessage messageHeadershare = new RenvetoMessage();
                    messageHeadershare.setFrom("");
                    messageHeadershare.setReceiptId("");
                    messageHeadershare.setChatWindow(tempChatWindow);
                    messageHeadershare.setMessageType(4);
                    messageHeadershare.setBody(tempDate);
                    messageHeadershare.setTimeStamp(message.getTimeStamp() - 1);
                    headerMap.put(i, messageHeadershare);
                    i++;
                }

                // The marker goes before the first message newer than the window's lastAccess, and
                // after any header recorded for that same message.
                if (!unreadAdded && localMsgCount > 0 && tempChatWindow.getLastAccess() < message.getTimeStamp() &&
                        activeChat != null && activeChat.getMessageCount() <= 25) {
                    RenvetoMessage unreadMsg = getUnreadMessage(activeChat.getMessageCount(), message.getTimeStamp(), i);
                    headerMap.put(i, unreadMsg);
                    unreadAdded = true;
                    i++;
                }

                // Counts the message itself.
                i++;
                pmessage = message;

            }
            sectionList = new ArrayList<>();
            for (Map.Entry<Integer, RenvetoMessage> entry : headerMap.entrySet()) {
                // LinkedHashMap keeps ascending insertion order, which the index scheme relies on.
                renvetoMessageList.add(entry.getKey(), entry.getValue());
                String heading = getDateHeader(entry.getValue());
                sectionList.add(heading);
            }

            // The adapter keeps this same list, so later edits to renvetoMessageList need only a
            // notify.
            adapter.setData(renvetoMessageList, sectionList);
            offsetCounter += 25;
            notifyDataSetChangedWithScroll();
            // A second selection, posted at the list size, lands at the end after layout.
            chatList.post(new Runnable() {
                @Override
                public void run() {
                    chatList.setSelection(renvetoMessageList.size());
                }
            });
        } else {
            // An empty list lets later sends and arrivals append to it.
            renvetoMessageList = new ArrayList<>();
        }
    }

    /**
     * The index of that very row in renvetoMessageList, or -1: an equal message (same id) is not it.
     */
    protected int indexOfRow(RenvetoMessage row) {
        for (int k = 0; k < renvetoMessageList.size(); k++) {
            if (renvetoMessageList.get(k) == row) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Builds the unread marker, with a timestamp one below the first unread message. While no
     * marker is present (unreadAdded false), it schedules the marker's removal 10000 ms later. By
     * then rows may have moved, so the marker is looked up by identity. mPosition moves down by
     * one if it lay after the marker.
     */
    public RenvetoMessage getUnreadMessage(long unreadCount, double timeStamp, int unreadMsgLocation) {
        String unreadMessage = String.format(getString(R.string.UNREAD_MESSAGES), String.valueOf(unreadCount));
        final RenvetoMessage messageHeadershare = new RenvetoMessage();
        messageHeadershare.setFrom("");
        messageHeadershare.setReceiptId("");
        messageHeadershare.setMessageType(0);
        messageHeadershare.setChatWindow(chatWindow);
        // Kept so that deleting rows above the marker can shift it down by one each.
        this.unreadMsgLocation = unreadMsgLocation;
        messageHeadershare.setBody(unreadMessage);
        messageHeadershare.setTimeStamp(timeStamp - 1);
        if (!unreadAdded) {

            // the unread header is removed again after a while
            unreadMasgHandler = new Handler();
            unreadMasgHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    int markerIndex = indexOfRow(messageHeadershare);
                    if (markerIndex >= 0)
                        renvetoMessageList.remove(markerIndex);
                    if (markerIndex >= 0 && markerIndex < mPosition) {
                        mPosition--;
                    }
                    unreadAdded = false;
                    ChatBaseActivity.this.unreadMsgLocation = -1;
                    notifyDataSetChangedWithScroll();
                }
            }, 10000);
        }
        return messageHeadershare;
    }
    /**
     * Slide with the default duration.
     */
    private void hideViews() {
        hideViews(TRANSITION_DURATION);
    }

    /**
     * Slides the toolbar up out of view and the list back to its place. It runs on the UI thread
     * because the auto-hide timer calls it from its own thread; fillAfter keeps the toolbar at the
     * hidden spot after the animation.
     */
    private void hideViews(final long duration) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (hideFilter && isChatFilterVisible) {

                    if (hideFilterTimer != null)
                        hideFilterTimer.cancel();

                    TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -mToolbar.getHeight());
                    anim.setStartOffset(0);
                    anim.setDuration(duration);
                    anim.setFillAfter(true);
                    anim.setInterpolator(new AccelerateInterpolator(2));
                    mToolbar.startAnimation(anim);
                    chatList.animate().translationY(0).setDuration(duration);
                    isChatFilterVisible = false;
                }
            }
        });

    }

    /**
     * Shows the toolbar, slides it down, pushes the list down by its height and arms a 4000 ms
     * auto-hide. Both this and hideViews act only with hideFilter set, and they toggle
     * isChatFilterVisible, so repeated calls do nothing.
     */
    private void showViews() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hideFilter && !isChatFilterVisible) {
                    mToolbarContainer.setVisibility(View.VISIBLE);
                    hideFilterTimer = new Timer();
                    TimerTask hideFilterTimerTask = new HideFilterTimerTask();
                    hideFilterTimer.schedule(hideFilterTimerTask, 4000);
                    TranslateAnimation anim = new TranslateAnimation(0, 0, -mToolbar.getHeight(), 0);
                    anim.setStartOffset(0);
                    anim.setDuration(TRANSITION_DURATION);
                    anim.setFillAfter(false);
                    anim.setInterpolator(new AccelerateInterpolator(2));
                    mToolbar.startAnimation(anim);
                    chatList.animate().translationY(mToolbar.getHeight()).setDuration(TRANSITION_DURATION);
                    isChatFilterVisible = true;
                }
            }
        });
    }
    /**
     * Creates the emoji popup over rootView and wires it to the input. Emoji clicks append to the
     * text, backspace sends a delete key, the right drawable toggles the popup, and the keyboard
     * opening or closing hides or restores the options panel.
     */
    protected void SetEmojiconKeyboard(){

        //Emoji keyboard
        emojiButton = (ImageView) findViewById(R.id.btnKeyboard);

        // Give the topmost view of your activity layout hierarchy
        popup = new EmojiconsPopup(rootView, this);
        popup.setSizeForSoftKeyboard();

        //If the emoji popup is dismissed, change emojiButton to smiley icon
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                changeEmojiKeyboardIcon(emojiButton, R.drawable.smiley);
            }
        });

        //If the text keyboard closes, also dismiss the emoji popup
        popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

            @Override
            public void onKeyboardOpen(int keyBoardHeight) {
                // The options panel is hidden while a keyboard is up.
                if (bottomPanelOptions != null)
                    bottomPanelOptions.setVisibility(View.GONE);
            }

            @Override
            public void onKeyboardClose() {
                // On close the panel returns unless selection mode owns the bottom area, and the
                // popup, sized to the keyboard, is dismissed with it.
                if (!moreModeEnabled) {
                    if (bottomPanelOptions != null)
                        bottomPanelOptions.setVisibility(View.VISIBLE);
                }
                if (popup.isShowing()) popup.dismiss();
            }
        });

        //On emoji clicked, add it to edittext
        popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                emojiconEditText.append(emojicon.getEmoji());
            }
        });

        //On backspace clicked, emulate the KEYCODE_DEL key event
        popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

            @Override
            public void onEmojiconBackspaceClicked(View v) {
                // Action 0 is ACTION_DOWN, so the input treats the event as one press of the
                // delete key.
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
                emojiconEditText.dispatchKeyEvent(event);
            }
        });

        //On emoji clicked, add it to edittext
        popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                emojiconEditText.append(emojicon.getEmoji());
            }
        });

        //On backspace clicked, emulate the KEYCODE_DEL key event
        popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

            @Override
            public void onEmojiconBackspaceClicked(View v) {
                KeyEvent event = new KeyEvent(
                        0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
                emojiconEditText.dispatchKeyEvent(event);
            }
        });

        // To toggle between text keyboard and emoji keyboard keyboard(Popup)
        emojiconEditText.setDrawableClickListener(new DrawableClickListener() {
            @Override
            public void onClick(DrawableClickListener.DrawablePosition target) {
                // Only the right drawable toggles the popup.
                switch (target) {
                    case RIGHT:
                        switchEmojicon(popup);
                        break;
                    default:
                        break;
                }
            }

        });
    }
    /**
     * Toggles the emoji popup. With the keyboard up, the popup shows at once; otherwise the input
     * takes focus, the popup waits for the keyboard through showAtBottomPending, and the keyboard
     * is requested. Either way the button switches to the keyboard icon, and the dismiss listener
     * restores the smiley.
     */
    public void switchEmojicon(EmojiconsPopup pop) {
        if (!pop.isShowing()) {
            //If keyboard is visible, simply show the emoji popup
            if (pop.isKeyBoardOpen()) {
                pop.showAtBottom();
                changeEmojiKeyboardIcon(emojiButton, R.drawable.key_board);
            }

            //else, open the text keyboard first and immediately after that show the emoji popup
            else {
                emojiconEditText.setFocusableInTouchMode(true);
                emojiconEditText.requestFocus();
                pop.showAtBottomPending();
                final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(emojiconEditText, InputMethodManager.SHOW_IMPLICIT);
                changeEmojiKeyboardIcon(emojiButton, R.drawable.key_board);
            }
        } else {
            pop.dismiss();
        }
    }
    private void changeEmojiKeyboardIcon(ImageView iconToBeChanged, int drawableResourceId) {
        iconToBeChanged.setImageResource(drawableResourceId);
    }

    /**
     * Starts a download only when none is registered for the media's download id. The rows are
     * redrawn only when saveMediaFromUrl returns false.
     */
    protected void downloadMedia(RenvetoMessage message) {
        if (ApplicationStateData.getInstance().getDownloadMediaMap().get(message.getMedia().getDownloadId()) == null
                && !ImageUtility.saveMediaFromUrl(this, message.getMedia().getMediaUrl(), message.getMedia())) {
            notifyDataSetChanged();
        }
    }

    /**
     * Sends a picked video. The message row is saved first so its id can key the media row. The
     * media starts RUNNING with the largest bubble size, or UPLOADED at once in a chat with
     * oneself. If no thumbnail can be written, it stops before showing or sending.
     */
    private void shareVideo(String filePath, String caption) {
        if (!RenvetoManager.isConnectedNotification(this)) {
            return;
        }
        Media media = new Media();
        String mediaName = FilenameUtils.getBaseName(filePath);
        String mediaExt = FilenameUtils.getExtension(filePath);
        receiptId = "";

        RenvetoMessage renvetoMessage = saveRenvetoMessge(getString(R.string.VIDEO_SHARE_MSG), fromJid.toString(), toJid.toString());
        Long chatId = (Long) renvetoMessage.getId();

        media.setChatWindowId(chatWindow.getChatWindowId());
        media.setMedia_url("");
        media.setRelativePath(filePath);
        media.setName(mediaName);
        media.setFileExtension(mediaExt);
        media.setStatus(Media.FileStatus.RUNNING.ordinal());
        media.setChatId(chatId);
        media.setFileType(Media.FileTypes.VIDEO);
        media.setCaption(caption);
        media.setOutgoing(true);
        Point bubbleSize = ImageUtility.getMaxBubbleSize();
        media.setWidth(bubbleSize.x);
        media.setHeight(bubbleSize.y);
        if (renvetoMessage.getFrom().equalsIgnoreCase(renvetoMessage.getTo())) {
            media.setStatus(Media.FileStatus.UPLOADED.ordinal());
        }
        DBAdapter.getInstance().insert(media);

        // The thumbnail's base name is VID_ followed by the current time in ms.
        String thumbPath = ImageUtility.saveMediaThumb(filePath, "VID_" + System.currentTimeMillis());
        if (thumbPath == null) {
            return;
        }
        // The name becomes the thumbnail base name without chat_thumb_; for example
        // chat_thumb_VID_5 becomes VID_5.
        media.setName(FilenameUtils.getBaseName(thumbPath).replace("chat_thumb_", ""));
        media.setThumbnailPath(thumbPath);
        LogUtility.error(TAG, "Thumbnail path: " + media.getThumbnailPath());

        renvetoMessage.setMedia(media);
        showSavedRenvetoMessge(renvetoMessage);
        sendMessage(renvetoMessage);
    }

    /**
     * Builds a shared contact from the picker's ContactBean. App contacts add their device id and
     * window id. The avatar comes from the stored thumbnail of the contact's window or, failing
     * that, from the device address book. RenvetoManager.getChatContent builds the chat content.
     */
    private void shareContct(Intent data) {
        ContactBean contact = (ContactBean) data.getSerializableExtra("GROUP_MEMBER_LIST");
        ShareContactBean shareContactBean = new ShareContactBean();
        shareContactBean.setChatWindowId(chatWindow.getChatWindowId());
        if (chatWindow.getChatType().equals(ChatWindow.ChatType.GROUP))
            shareContactBean.setGroupChatWindowId(chatWindow.getChatWindowId());
        shareContactBean.setOutgoing(true);
        shareContactBean.setTime(RenvetoManager.getCurrentTime());

        if (contact.isRenvetoContact()) {
            RenvetoContactBean renvetoContact = DBAdapter.getInstance().getFoomocontactByJid(contact.getChatWindow().getSourceJid());
            if (renvetoContact != null && renvetoContact.getDeviceId() != null)
                shareContactBean.setContactDeviceId(renvetoContact.getDeviceId());
            shareContactBean.setContactChatWindowId(contact.getChatWindow().getChatWindowId());
        }

        String avatarString = null;
        if (contact.getChatWindow() != null)
            avatarString = ImageUtility.getBase64EncodedThumb(contact.getChatWindow().getChatWindowId());

        if (avatarString == null) {
            try {
                byte[] thumbBytes = ContactsManagerUtil.fetchThumbnail(this, contact.getDeviceId());
                if (thumbBytes != null)
                    avatarString = Base64.encodeToString(thumbBytes);
            } catch (Exception e) {
                // the contact is shared without an avatar
            }
        }
        shareContactBean.setAvatar(avatarString);
        if (avatarString != null) {
            shareContactBean.setAvatar(avatarString);
            shareContactBean.setAvatarBitmap(getAvatarBitmap(shareContactBean.getAvatar()));
        }
        shareContactBean.setChatContent(RenvetoManager.getChatContent(this, contact, shareContactBean));
        try {
            // The contact id is used as device id only when it is a String; a cast failure is
            // ignored.
            shareContactBean.setContactDeviceId((String) contact.getId());
        } catch (Exception e) {
            // the contact id is not a device id
        }
        shareContact(shareContactBean);
    }

    /**
     * Sends each Media in the returned list as a video or an image, with its caption. Other items
     * are skipped, and a result that is not a list sends nothing.
     */
    private void shareGalleryMedia(Intent data) {
        Serializable sendBackMedia = data.getSerializableExtra("sendBackMedia");
        if (sendBackMedia instanceof List) {
            for (Object item : (List<?>) sendBackMedia) {
                if (item instanceof Media) {
                    Media media = (Media) item;
                    if (media.getFileType().equals(Media.FileTypes.VIDEO))
                        shareVideo(media.getRelativePath(), media.getCaption());
                    else
                        shareImage(media.getRelativePath(), media.getCaption());
                }
            }
        }
    }

    /**
     * Sends a photo. It is resized to at most 1200 pixels a side with a thumbnail, and the resized
     * copy is sent, or the original if resizing fails. Name and extension come from the original
     * path. The media row starts NOT_STARTED, and MessageSendingIService gets the message unless
     * the chat is with oneself.
     */
    private void shareImage(String filePath, String caption) {
        if (!RenvetoManager.isConnectedNotification(this)) {
            return;
        }
        Media media = new Media();
        String resizedPath = resizeCameraImage(filePath, media);
        String imagePath = resizedPath == null ? filePath : resizedPath;
        String mediaName = FilenameUtils.getBaseName(filePath);
        String mediaExt = FilenameUtils.getExtension(filePath);
        receiptId = "";

        RenvetoMessage renvetoMessage = saveRenvetoMessge(getString(R.string.IMAGE_SHARE_MSG), fromJid.toString(), toJid.toString());
        Long chatId = (Long) renvetoMessage.getId();

        media.setChatWindowId(chatWindow.getChatWindowId());
        media.setMedia_url("");
        media.setRelativePath(imagePath);
        media.setName(mediaName);
        media.setFileExtension(mediaExt);
        media.setStatus(Media.FileStatus.NOT_STARTED.ordinal());
        media.setChatId(chatId);
        media.setCaption(caption);
        DBAdapter.getInstance().insert(media);
        // The thumbnail path is computed after the insert, once the row has its id.
        media.setThumbnailPath(ImageUtility.getMediaThumbnailPath(media));

        Long mediaId = (Long) media.getId();
        renvetoMessage.setMedia(media);
        showSavedRenvetoMessge(renvetoMessage);

        if (renvetoMessage.getFrom().equalsIgnoreCase(renvetoMessage.getTo())) {
            return;
        }

        Intent intent = new Intent(ChatBaseActivity.this, MessageSendingIService.class);
        intent.putExtra("MESSAGE", renvetoMessage);
        startService(intent);
    }

    /**
     * Two-pass decode: first bounds only, then a decode subsampled by ImageUtility's factor for
     * the target size. Each pass opens its own stream because the first pass consumes it. Any
     * failure gives null.
     */
    private Bitmap decodeSampledBitmap(File file, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream boundsStream = new FileInputStream(file)) {
                BitmapFactory.decodeStream(boundsStream, null, options);
            }
            options.inSampleSize = ImageUtility.calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            try (InputStream sampleStream = new FileInputStream(file)) {
                return BitmapFactory.decodeStream(sampleStream, null, options);
            }
        } catch (Exception e) {
            LogUtility.error(TAG, e);
            return null;
        }
    }

    /**
     * Downsizes to at most 1200 pixels on the longer side, keeping the aspect ratio. Examples
     * after decoding: 2400x1800 becomes 1200x900, 1800x2400 becomes 900x1200, 1500x1500 becomes
     * 1200x1200; smaller images keep their size but are still re-encoded. The JPEG goes into the
     * image directory under the same file name, with a bubble-sized thumbnail beside it. Returns
     * the new path, or null on failure.
     */
    protected String resizeCameraImage(String imagePath, Media media) {
        Bitmap bitmap = decodeSampledBitmap(new File(imagePath), 1200, 1200);
        if (bitmap == null) {
            return null;
        }
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        float ratio = width / height;
        float maxSize = 1200;
        try {
            // scale the longer side down to the maximum size, keeping the aspect ratio
            if (height > maxSize || width > maxSize) {
                if (ratio < 1) {
                    // Portrait: the height is capped and the width scaled by the same factor, for
                    // example 1200 / 2400 * 1800 = 900.
                    width = maxSize / height * width;
                    height = maxSize;
                } else if (ratio > 1) {
                    height = maxSize / width * height;
                    width = maxSize;
                } else {
                    width = maxSize;
                    height = width;
                }
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, false);
            }
            // The final size is stored for the bubble and for the width and height sent with the
            // file.
            media.setWidth(width);
            media.setHeight(height);

            File imageFile = new File(ImageUtility.getImagePath(), FilenameUtils.getName(imagePath));
            FileOutputStream imageStream = new FileOutputStream(imageFile);
            // JPEG at quality 80, the same as the thumbnail.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, imageStream);
            imageStream.flush();
            imageStream.close();

            File thumbFile = ImageUtility.getOutputImageThumbFile(FilenameUtils.getBaseName(imagePath));
            // The bitmaps are recycled only when a thumbnail file is available.
            if (thumbFile != null) {
                FileOutputStream thumbStream = new FileOutputStream(thumbFile);
                Point thumbSize = ImageUtility.getMaxBubbleImageSize(bitmap.getWidth(), bitmap.getHeight());
                Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmap, thumbSize.x, thumbSize.y, false);
                thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 80, thumbStream);
                thumbBitmap.recycle();
                thumbStream.flush();
                thumbStream.close();
                bitmap.recycle();
            }
            return imageFile.getPath();
        } catch (Exception e) {
            LogUtility.error(TAG, "Image not resized and saved: " + e.toString());
            return null;
        }
    }

    /**
     * Sends a recorded clip; the duration is in ms. It returns false only when offline, so send
     * keeps the bar and the file. Otherwise it returns true, including in a chat with oneself,
     * where nothing goes to the service. The media row starts NOT_STARTED with an empty key.
     */
    protected boolean shareAudio(String filePath, double duration) {
        if (!RenvetoManager.isConnectedNotification(this)) {
            return false;
        }
        String mediaName = FilenameUtils.getBaseName(filePath);
        String mediaExt = FilenameUtils.getExtension(filePath);
        receiptId = "";

        RenvetoMessage renvetoMessage = saveRenvetoMessge(getString(R.string.AUDIO_SHARE_MSG), fromJid.toString(), toJid.toString());
        Long chatId = (Long) renvetoMessage.getId();

        Media media = new Media();
        media.setChatWindowId(chatWindow.getChatWindowId());
        media.setMedia_url("");
        media.setRelativePath(filePath);
        media.setName(mediaName);
        media.setFileExtension(mediaExt);
        media.setFileType(Media.FileTypes.AUDIO);
        media.setStatus(Media.FileStatus.NOT_STARTED.ordinal());
        media.setChatId(chatId);
        media.setDuration(duration);
        media.setEncyptionKey("");
        DBAdapter.getInstance().insert(media);

        Long mediaId = (Long) media.getId();
        renvetoMessage.setMedia(media);
        showSavedRenvetoMessge(renvetoMessage);

        if (renvetoMessage.getFrom().equalsIgnoreCase(renvetoMessage.getTo())) {
            return true;
        }

        String audioFileName = "audio_" + System.currentTimeMillis();
        audioFileName = audioFileName + "." + mediaExt;

        Intent intent = new Intent(ChatBaseActivity.this, MessageSendingIService.class);
        intent.putExtra("MESSAGE", renvetoMessage);
        startService(intent);

        return true;
    }

    /**
     * Forwards an existing photo. A new message row and media row copy the URL, path, name, key,
     * caption and thumbnail and are marked UPLOADED. The message then goes through the sendMessage
     * overload that adds any post header.
     */
    protected void shareForwardImage(Media media) {

        if (!RenvetoManager.isConnectedNotification(this)) {
            return;
        }

        receiptId = "";
        String shareMsg = getString(R.string.IMAGE_SHARE_MSG);

        RenvetoMessage renvetoMessage = saveRenvetoMessge(shareMsg, fromJid.toString(), toJid.toString());
        Long chatId = (Long) renvetoMessage.getId();

        Media shareMedia = new Media();
        shareMedia.setChatWindowId(chatWindow.getChatWindowId());
        shareMedia.setMedia_url(media.getMediaUrl());
        shareMedia.setRelativePath(media.getRelativePath());
        shareMedia.setName(media.getName());
        shareMedia.setFileExtension(media.getFileExtension());
        shareMedia.setChatId(chatId);
        shareMedia.setCaption(media.getCaption());
        shareMedia.setEncyptionKey(media.getEncyptionKey());
        shareMedia.setThumbnailPath(media.getThumbnailPath());
        // The thumbnail as Base64 for the outgoing request.
        String thumbImgString = ImageUtility.getBase64EncodedThumb(shareMedia);
        shareMsg = getText(R.string.IMAGE_SHARE_MSG).toString();
        shareMedia.setStatus(Media.FileStatus.UPLOADED.ordinal());
        DBAdapter.getInstance().insert(shareMedia);


        renvetoMessage.setMedia(shareMedia);
        showSavedRenvetoMessge(renvetoMessage);
        sendMessage(renvetoMessage, shareMsg, fromJid, toJid, shareMedia, thumbImgString, null, null);
    }

    /**
     * Forwards an existing audio clip the same way, also copying its type and duration.
     */
    protected void shareAudio(Media media) {

        if (!RenvetoManager.isConnectedNotification(this)) {
            return;
        }

        receiptId = "";
        String shareMsg = getString(R.string.AUDIO_SHARE_MSG);

        RenvetoMessage renvetoMessage = saveRenvetoMessge(shareMsg, fromJid.toString(), toJid.toString());
        Long chatId = (Long) renvetoMessage.getId();

        Media shareMedia = new Media();
        shareMedia.setChatWindowId(chatWindow.getChatWindowId());
        shareMedia.setMedia_url(media.getMediaUrl());
        shareMedia.setRelativePath(media.getRelativePath());
        shareMedia.setName(media.getName());
        shareMedia.setFileExtension(media.getFileExtension());
        shareMedia.setChatId(chatId);
        shareMedia.setCaption(media.getCaption());
        shareMedia.setEncyptionKey(media.getEncyptionKey());
        shareMedia.setFileType(media.getFileType());
        shareMedia.setDuration(media.getDuration());
        shareMsg = getText(R.string.AUDIO_SHARE_MSG).toString();
        shareMedia.setStatus(Media.FileStatus.UPLOADED.ordinal());
        DBAdapter.getInstance().insert(shareMedia);

        renvetoMessage.setMedia(shareMedia);
        showSavedRenvetoMessge(renvetoMessage);
        sendMessage(renvetoMessage, shareMsg, fromJid, toJid, shareMedia, "", null, null);
    }

    /**
     * Forwards an existing video the same way, as an outgoing VIDEO row that ends up UPLOADED with
     * the original URL and key.
     */
    protected void shareForwardVideo(Media media) {

        if (!RenvetoManager.isConnectedNotification(this)) {
            return;
        }

        receiptId = "";
        String shareMsg = getString(R.string.VIDEO_SHARE_MSG);

        RenvetoMessage renvetoMessage = saveRenvetoMessge(shareMsg, fromJid.toString(), toJid.toString());
        Long chatId = (Long) renvetoMessage.getId();

        Media shareMedia = new Media();
        shareMedia.setChatWindowId(chatWindow.getChatWindowId());
        shareMedia.setMedia_url("");
        shareMedia.setRelativePath(media.getRelativePath());
        shareMedia.setName(media.getName());
        shareMedia.setFileExtension(media.getFileExtension());
        shareMedia.setStatus(Media.FileStatus.RUNNING.ordinal());
        shareMedia.setChatId(chatId);
        shareMedia.setFileType(Media.FileTypes.VIDEO);
        shareMedia.setCaption(media.getCaption());
        shareMedia.setMedia_url(media.getMediaUrl());
        shareMedia.setOutgoing(true);
        shareMedia.setThumbnailPath(media.getThumbnailPath());
        shareMedia.setEncyptionKey(media.getEncyptionKey());
        String base64String = ImageUtility.getBase64EncodedThumb(shareMedia);
        shareMedia.setStatus(Media.FileStatus.UPLOADED.ordinal());
        DBAdapter.getInstance().insert(shareMedia);

        renvetoMessage.setMedia(shareMedia);
        showSavedRenvetoMessge(renvetoMessage);
        sendMessage(renvetoMessage, shareMsg, fromJid, toJid, shareMedia, base64String, null, null);
    }

    /**
     * A presence change refreshes the last seen subtitle.
     */
    @Override
    protected void onPresenceChangedReciever(Context context, Intent intent) {
        setLastSeenStatus();
    }

    @Override
    protected void onBackupReciever(Context context, Intent intent) {

    }

    @Override
    protected void onNewChatReciever(Context context, Intent intent) {

    }

    @Override
    protected void onCallReciever(Context context, Intent intent) {

    }

    @Override
    protected void onMsgCountReciever(Context context, Intent intent) {

    }

    @Override
    protected void onCallCountReciever(Context context, Intent intent) {

    }

    @Override
    protected void onNetworkReciever(boolean isConnected) {

    }

    /**
     * Shows the state only when the sender in the FORWARD_TO_JID extra is this peer.
     */
    @Override
    protected void onChatStateReciever(Context context, Intent intent) {
        final Bundle bundle = intent.getExtras();

        if (bundle != null) {
            ChatState theChatState = (ChatState) bundle.getSerializable("chatState");
            String theFromJid = (String) bundle.getSerializable("FORWARD_TO_JID");
            if (theChatState != null && theFromJid != null && theFromJid.equals(jitid)) {
                changeState(theChatState);
            }
        }
    }

    @Override
    protected void onGroupUpdateReciever(Context context, Intent intent) {
        groupUpdate(intent);
    }

    /**
     * The send icon follows the login state only while text is waiting; otherwise the mic icon is
     * left alone.
     */
    @Override
    protected void onConnectionEvent(boolean isLoggedIn, boolean isConnecting) {
        if (!textButtonEnabled)
            return;

        showSendMessageButton(isLoggedIn);
    }

    /**
     * Runs on the UI thread. Logged in: the send icon and the last seen text. Logged out: the
     * disabled icon, plus a server connection message while a connection attempt is in progress.
     */
    protected void showSendMessageButton(boolean isLoggedIn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isLoggedIn) {
                    micIcon.setImageResource(R.drawable.chat_send_selector);
                    ChatBaseActivity.this.tvContactMessage.setText(lastSeenText);
                } else {
                    if (xmppClient.isConnecting())
                        ChatBaseActivity.this.tvContactMessage.setText(getString(R.string.ERROR_SERVER_CONNECTION));
                    micIcon.setImageResource(R.drawable.send_msg_disable_icon);
                }
            }
        });
    }

    /**
     * Adds the update as a message. For group chats it then rebuilds the recipients and the owner
     * from the stored participants, and replaces the input with the left notice when the user has
     * left. Addresses that fail to parse are skipped.
     */
    private void groupUpdate(Intent intent) {
        addNewMessage(intent);
        if (this.chatType == ChatWindow.ChatType.GROUP) {
            this.to.clear();

            // Refreshes the participant names in the subtitle.
            setActionBarTitle();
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

            List<GroupParticipants> groupParticipant = DBAdapter.getInstance().getGroupParticipants(chatWindow.getChatWindowId());
            for (GroupParticipants participant : groupParticipant) {
                // When several admins are stored, the last one wins.
                if (participant.isAdmin()) {
                    groupOwner = participant.getParticipantJid();
                }
                try {
                    this.to.add(JidCreate.bareFrom(participant.getParticipantJid()));
                } catch (XmppStringprepException e) {
                }
            }
        }
    }


    /**
     * Fills the toolbar with name, subtitle and avatar placeholder by chat type. Groups and
     * broadcasts list their participant names. One-to-one chats show the call button and a display
     * name, using RenvetoManager.getContactDisplayName when no app contact record exists.
     */
    public void setActionBarTitle() {

        TextView tvContactName = (TextView) findViewById(R.id.tvContactName);
        tvContactName.setText(chatWindow.getNickname());

        RoundedImageView thumb = (RoundedImageView) findViewById(R.id.thumbContact);

        String text = "";
        String name = "";
        int icon = 0;


        if (chatWindow.isGroupChat()) {
            text = RenvetoManager.getGroupParticipantNames(chatWindow.getSourceJid());
            icon = R.drawable.group_chat_icon;
        } else if (chatWindow.isBroadCastChat()) {
            text = RenvetoManager.getBroadCastParticipantNames(chatWindow.getChatWindowId());
            icon = R.drawable.broadcast_chat_list_icon;
        } else {
            icon = R.drawable.contact_avatar;
            callButtonParent = findViewById(R.id.callBtnParent);
            callButtonParent.setVisibility(View.VISIBLE);
        }
        tvContactMessage = (TextView) findViewById(R.id.tvContactMessage);

        if (chatWindow.getChatType().equals(ChatWindow.ChatType.INDIVIDUAL)) {

            name = chatWindow.getNickname();
            String displayName = name;
            RenvetoContactBean contactBean = DBAdapter.getInstance().getFoomocontactByJid(chatWindow.getSourceJid());
            if (contactBean == null) {
                ChatWindow tempChatWindow = chatWindow;
                if (tempChatWindow != null)
                    displayName = RenvetoManager.getContactDisplayName(tempChatWindow);
            }
            tvContactName.setText(displayName);

            // The query runs in the background, and text is still empty at this point, so the
            // subtitle stays blank until SetLastSeenTask fills it in.
            setLastSeenStatus();
        }

        tvContactMessage.setText(text);

        int size = getResources().getDimensionPixelSize(R.dimen.contact_avatar_toolbar_width);

        // The avatar, drawn at the toolbar avatar size with the chat color and the placeholder
        // icon for the type.
        thumb.setImageDrawable(UIUtility.loadContactPhotoThumbnail(this, chatWindow.getChatWindowId(), icon, name, size,chatWindow.getColor()));

        View leftButtonParent = findViewById(R.id.leftButtonParent);
        View leftParentText = findViewById(R.id.leftParentText);

        if (chatListBackIcon) {
            leftButtonParent.setVisibility(View.VISIBLE);
            leftParentText.setVisibility(View.GONE);
        } else {
            leftButtonParent.setVisibility(View.GONE);
            leftParentText.setVisibility(View.VISIBLE);
        }
    }
    /**
     * One-to-one only. Composing shows the typing text; paused, inactive, gone and any other state
     * show the last seen text.
     */
    public void changeState(ChatState state) {

        if (chatType.equals(ChatWindow.ChatType.INDIVIDUAL)) {
            String status = ChatBaseActivity.lastSeenText;

            if (ChatState.composing.equals(state)) {
                status = getString(R.string.typing_status);
            } else if (ChatState.paused.equals(state)) {
                status = ChatBaseActivity.lastSeenText;
            } else if (ChatState.inactive.equals(state)) {
                status = ChatBaseActivity.lastSeenText;
            }

            tvContactMessage.setText(status);
        }
    }

    /**
     * Recomputes the chat preview after deletions by walking the rows from the bottom. Headers are
     * skipped and type 2 rows with a post id are removed on the way. The first other row gives the
     * text (the location label for locations) and the sender's nickname, or "" when no window is
     * found. With no rows left the preview is "".
     */
    private void setLastMessageAfterDelete() {
        String lastMessage = null;
        for (int position = adapter.getCount() - 1; position >= 0; position--) {
            RenvetoMessage item = adapter.getItem(position);
            if (adapter.isHeader(position))
                continue;
            if (item != null && item.getMessageType() == 2 && item.getPostId() != null) {
                adapter.removeItem(item);
                // removeItem may also drop a date header left last, so the next index is clamped.
                position = Math.min(position, adapter.getCount());
            } else if (item != null) {
                lastMessage = item.getBody();
                if (item.getRenvetoLocation() != null)
                    lastMessage = getString(R.string.LOCATION);
                String from = item.getFrom();
                ChatWindow senderWindow = ApplicationStateData.getInstance().getAddChatWindow(XmppStringUtils.parseBareJid(from));
                if (senderWindow != null)
                    chatWindow.setLastMessageSender(senderWindow.getNickname());
                else
                    chatWindow.setLastMessageSender("");
                break;
            }
        }
        chatWindow.setLastMessage(lastMessage == null ? "" : lastMessage);
        ApplicationStateData.getInstance().setChatWindow(chatWindow);
    }

    /**
     * Upload callback; requestId is the media id. A row with a local path gets the returned URL.
     * Every row found is marked UPLOADED and stored, and its message row takes the current
     * receiptId.
     */
    @Override
    public void onSuccessResult(BaseResponse response, Object requestId) {
        String url = ((FileUploadResponse) response).getUrl();
        getText(R.string.IMAGE_SHARE_MSG).toString();
        long mediaId = (Long) requestId;
        Media media = DBAdapter.getInstance().getMedia(mediaId);
        if (media != null) {
            if (media.getRelativePath() != null) {
                if (media.getFileType().equals(Media.FileTypes.PHOTO)) {
                    ImageUtility.getBase64EncodedThumb(media);
                } else if (media.getFileType().equals(Media.FileTypes.VIDEO)) {
                    ImageUtility.getBase64EncodedThumb(media);
                } else if (media.getFileType().equals(Media.FileTypes.AUDIO)) {
                    getText(R.string.AUDIO_SHARE_MSG).toString();
                }
                media.setMedia_url(url);
            }
            media.setStatus(Media.FileStatus.UPLOADED.ordinal());
            DBAdapter.getInstance().update(media);

            long chatId = media.getChatId();
            RenvetoMessage chat = DBAdapter.getInstance().getChat(chatId);
            if (chat != null) {
                chat.setReceiptId(receiptId);
                DBAdapter.getInstance().update(chat);
            }
        }
    }

    @Override
    public void onFailureResult(ErrorCode errorCode, Object requestId) {
        super.onFailureResult(errorCode, requestId);
        LogUtility.error(TAG, errorCode.getErrorDetail());
    }

    @Override
    public void onBackPressed() {
        onBackNavigation();
    }
    /**
     * Leaves selection mode: the nav icon is reset, selections are cleared and the normal bottom
     * panels return. Outside selection mode nothing happens, since onBackPressed does not call the
     * superclass.
     */
    public void onBackNavigation() {
        if (moreModeEnabled) {
            Button leftButton = (Button) findViewById(R.id.leftButton);
            leftButton.setBackgroundResource(R.drawable.nav_backbtn);

            for (RenvetoMessage message : adapter.getSelectedMessagesList()
                    ) {
                message.setSelected(false);
            }

            moreModeEnabled = false;
            adapter.setMoreMode(moreModeEnabled);
            bottomPanelMore.setVisibility(View.GONE);
            bottomPanel.setVisibility(View.VISIBLE);
            bottomPanelOptions.setVisibility(View.VISIBLE);
            notifyDataSetChanged();
        }
    }
    /**
     * Continues the action behind each runtime request: 112 contact picker, 113 photo camera, 114
     * gallery, 115 location, 116 audio (all three grants needed), 117 download, 119 video camera.
     * A denial shows the deny message over rootView.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 112: {
                launchActivity(REQUEST_CODE_CONTACT_SHARE, AllContactsActivity.class, jitid, "ACTION_CONTACT_SHARING");
                break;
            }
            case 113:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera(true);
                } else {
                    RenvetoManager.ShowOnDenyMessage(ChatBaseActivity.this, rootView);
                }
                break;
            case 114:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                } else {
                    RenvetoManager.ShowOnDenyMessage(ChatBaseActivity.this, rootView);
                }
                break;
            case 115:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openLocation();
                } else {
                    RenvetoManager.ShowOnDenyMessage(ChatBaseActivity.this, rootView);
                }
                break;
            case 116:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    openAudio();
                } else {
                    RenvetoManager.ShowOnDenyMessage(ChatBaseActivity.this, rootView);
                }
                break;
            case 117:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadMedia(downloadMediaMessage);
                } else {

                    RenvetoManager.ShowOnDenyMessage(ChatBaseActivity.this, rootView);
                }
                break;
            case 119:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera(false);
                } else {
                    RenvetoManager.ShowOnDenyMessage(ChatBaseActivity.this, rootView);
                }
                break;
        }
    }



    /**
     * Only one-to-one chats query the last seen time; the task replaces the subtitle when it
     * finishes.
     */
    protected void setLastSeenStatus() {

        if (chatWindow.getChatType().equals(ChatWindow.ChatType.INDIVIDUAL)) {
            new SetLastSeenTask(this, xmppClient, toJid).execute();
        }
    }

    /**
     * When a wallpaper path is set, decodes a fixed wallpaper0.jpg from the thumbnail directory
     * with ImageUtility's sample size. Without a path, the background color is used. A read
     * failure is logged and no image is set.
     */
    public void setWallpaper() {
        if (wallPaperView != null) {
            String wallpaper = applicationStateData.getWallpaperPath();
            if (wallpaper != null && !wallpaper.isEmpty()) {
                wallpaper = ImageUtility.getThumbnailPath() + File.separator + "wallpaper0.jpg";
                Uri wallpaperUri = Uri.fromFile(new File(wallpaper));

                BitmapFactory.Options options = new BitmapFactory.Options();

                try {
                    options.inSampleSize = ImageUtility.calculateBitmapSampleSize(this, wallpaperUri);

                    InputStream input = getContentResolver().openInputStream(wallpaperUri);
                    Bitmap wpset = BitmapFactory.decodeStream(input, null, options);
                    input.close();
                    wallPaperView.setImageBitmap(wpset);
                } catch (IOException e) {
                    LogUtility.error(TAG, "Exception ", e);
                }

            } else {
                wallPaperView.setBackgroundColor(ContextCompat.getColor(this, R.color.renveto_window_background_color));
            }
        }
    }


    /**
     * Last seen query off the main thread. Weak references let the screen be collected while the
     * query waits, and a screen that is gone gets no update.
     */
    private static class SetLastSeenTask extends AsyncTask<Void, Void, Long> {

        private WeakReference<Activity> wActivity;
        private WeakReference<XmppClient> wXmppClient;
        private WeakReference<Jid> wToJid;

        SetLastSeenTask(Activity activity, XmppClient xmppClient, Jid toJid) {
            wActivity = new WeakReference<>(activity);
            wXmppClient = new WeakReference<>(xmppClient);
            wToJid = new WeakReference<>(toJid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Long doInBackground(Void... params) {

            XmppClient xmppClient = wXmppClient.get();
            Jid toJid = wToJid.get();

            long lastSeen = -1;
            if (xmppClient != null && xmppClient.isLoggedIn() && toJid != null) {
                try {
                    LastActivityManager lastActivityManager = LastActivityManager.getInstanceFor(xmppClient.getXMPPConnection());
                    if (lastActivityManager != null)
                        lastSeen = lastActivityManager.getLastActivity(toJid).lastActivity;
                } catch (Exception e) {
                    LogUtility.debug(TAG, e);
                }
            }
            return lastSeen;
        }

        @Override
        protected void onPostExecute(Long aLong) {
            super.onPostExecute(aLong);
            Activity activity = wActivity.get();
            if (activity != null) {
                long lastActivity = aLong;

                ChatBaseActivity.lastSeenText = "";

                // Converts idle seconds to a past time: 120 means now minus 120000 ms, formatted
                // by formatLastSeenDate. 0 means online. -1 or less leaves the text empty.
                if (lastActivity > 0) {
                    long lastSeenMillis = System.currentTimeMillis() - (lastActivity * 1000);
                    Date lastSeenDate = new Date(lastSeenMillis);
                    ChatBaseActivity.lastSeenText = DateTimeUtility.formatLastSeenDate(lastSeenDate);
                } else if (lastActivity == 0) {
                    ChatBaseActivity.lastSeenText = activity.getString(R.string.ONLINE);
                }

                // The shared text is also shown at once when the subtitle view exists.
                TextView lastSeenTextView = (TextView) activity.findViewById(R.id.tvContactMessage);
                if (lastSeenTextView != null)
                    lastSeenTextView.setText(ChatBaseActivity.lastSeenText);
            }
        }
    }

    /**
     * Auto-hide fired by the Timer on its own thread; hideViews posts its work to the UI thread.
     */
    private class HideFilterTimerTask extends TimerTask {
        @Override
        public void run() {
            hideViews();
        }
    }

    /**
     * On Yes: pauses audio, deletes each selected message from the store and the adapter, and
     * moves unreadMsgLocation up by one for each deleted row above it. It then leaves selection
     * mode and recomputes the preview.
     */
    private class DeleteAllOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int yesNo) {
            if (yesNo == DialogInterface.BUTTON_POSITIVE) {
                pauseSound();
                for (RenvetoMessage message : adapter.getSelectedMessagesList()
                        ) {

                    RenvetoManager.deleteMessage(message);
                    int position = adapter.getPosition(message);
                    // Example: with the marker at 10, deleting a row at 4 moves it to 9.
                    if(position < unreadMsgLocation){
                        unreadMsgLocation = unreadMsgLocation-1;
                    }
                    adapter.removeItem(message);
                }
                AlertDialogAndNotificationUtility.showToastMessageShortCentre(ChatBaseActivity.this, getText(R.string.CHAT_MESSAGE_DELETE).toString());

                ChatBaseActivity.this.moreModeEnabled = false;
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
     * Deletes the row at selectedItemChildPosition. mPosition moves up if that row was above it,
     * and the scroll position is kept.
     */
    private class DeleteOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int yesNo) {
            if (yesNo == DialogInterface.BUTTON_POSITIVE) {
                RenvetoMessage renvetoMessage = adapter.getItem(selectedItemChildPosition);

                if (renvetoMessage != null) {
                    RenvetoManager.deleteMessage(renvetoMessage);
                    adapter.removeItem(renvetoMessage);
                } else
                    return;
                if (selectedItemChildPosition < mPosition) {
                    mPosition--;
                }
                AlertDialogAndNotificationUtility.showToastMessageShortCentre(ChatBaseActivity.this, getText(R.string.CHAT_MESSAGE_DELETE).toString());
                notifyDataSetChangedRetainPosition();
                setLastMessageAfterDelete();

            }
        }
    }

    /**
     * Blocks or unblocks the peer on a background thread, behind a progress dialog that cannot be
     * cancelled. On success the window's blocked flag is stored, and a successful block also hides
     * blockParent. Only the three listed Smack exceptions are caught.
     */
    private static class BlockTask extends AsyncTask<String, Void, Boolean> {

        protected View blockParent;
        protected boolean blockAction;
        private WeakReference<Activity> wActivity;
        private WeakReference<XmppClient> wXmppClient;
        private WeakReference<ChatWindow> wChatWindow;
        private ProgressDialog dialog;


        BlockTask(boolean blockAction, Activity activity, XmppClient xmppClient, final ChatWindow chatWindow) {
            this.blockAction = blockAction;
            wActivity = new WeakReference<>(activity);
            wXmppClient = new WeakReference<>(xmppClient);
            wChatWindow = new WeakReference<>(chatWindow);
        }

        @Override
        protected void onPreExecute() {
            Activity activity = wActivity.get();
            if (activity != null) {
                dialog = new ProgressDialog(activity);
                dialog.setMessage(activity.getString(R.string.MESSAGE_PLEASE_WAIT));
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.onBackPressed();
                dialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {

            String chatWindowSourceJid = params[0];

            Activity activity = wActivity.get();

            XmppClient xmppClient = wXmppClient.get();
            ChatWindow chatWindow = wChatWindow.get();

            // Nothing is sent when the activity is gone.
            if (activity != null) {
                BlockingManager blockingManager = BlockingManager.getInstanceFor(xmppClient.getXMPPConnection());
                try {
                    if (blockAction) {
                        blockingManager.block(chatWindowSourceJid);
                    } else {
                        blockingManager.unblock(chatWindowSourceJid);
                    }
                    chatWindow.setBlocked(blockAction);
                    ApplicationStateData.getInstance().setChatWindow(chatWindow);
                    return true;
                } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException e) {
                    LogUtility.error(TAG, e);

                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if (aBoolean) {
                if (blockAction) {
                    if (blockParent != null)
                        blockParent.setVisibility(View.GONE);
                }
            }
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        }
    }

    /**
     * On Yes, unblocks when connected; otherwise shows a network error.
     */
    private class UnblockOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int yesNo) {
            if (yesNo == DialogInterface.BUTTON_POSITIVE) {

                if (RenvetoManager.isConnectedNotification(ChatBaseActivity.this, false)) {
                    BlockTask task = new BlockTask(false, ChatBaseActivity.this, xmppClient, chatWindow);
                    task.execute(chatWindow.getSourceJid());
                    LogUtility.error(TAG, "UNBLOCK " + chatWindow.getNickname());
                } else {
                    AlertDialogAndNotificationUtility.showDialogOrNotification(
                            ChatBaseActivity.this, "", getString(R.string.unblock_network_error), false);
                }
            }
        }
    }

    /**
     * On Yes, blocks when connected and gives the task the block bar to hide.
     */
    private class BlockOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int yesNo) {
            if (yesNo == DialogInterface.BUTTON_POSITIVE) {

                if (RenvetoManager.isConnectedNotification(ChatBaseActivity.this, false)) {
                    BlockTask task = new BlockTask(true, ChatBaseActivity.this, xmppClient, chatWindow);
                    task.blockParent = blockParent;
                    task.execute(chatWindow.getSourceJid());
                } else {
                    AlertDialogAndNotificationUtility.showDialogOrNotification(
                            ChatBaseActivity.this, "", getString(R.string.unblock_network_error), false);
                }
            }
        }
    }
    /**
     * Returns the bottom area to the text input and resets the audio bar controls and the timer
     * text; cancel takes care of the recording file.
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
     * Shows the audio bar and resets the playback and share state; recording starts only when the
     * record button is pressed.
     */
    private void showAudioBar() {
        audioBarEnabled = true;
        mFileName = null;
        mPlayer = null;
        audioShared = false;
        bottomToolbarParent.setVisibility(View.GONE);
        bottomToolbarAudio.setVisibility(View.VISIBLE);
        timeBarParent.setVisibility(View.VISIBLE);
    }

    /**
     * Needs a connection and an unblocked chat; list audio is stopped before the bar opens.
     */
    protected void startAudio() {
        if (!actionAllowed())
            return;
        stopPlaying();
        showAudioBar();
    }

    /**
     * Location tile of the bottom grid; opens the map picker directly.
     */
    @Override
    public void shareLocation() {
        launchActivity(LocationMapActivity.REQUEST_CODE_ADD_LOCATION, LocationMapActivity.class, "CHAT_ID", jitid, "ACTION_ADD_LOCATION");
    }

    /**
     * Map results marked ACTION_UPDATE_LOCATION are not sent.
     */
    public void shareLocation(Intent data) {
        String action = data.getAction();
        if (action == null || !action.equals("ACTION_UPDATE_LOCATION")) {
            shareLocation((Location) data.getParcelableExtra("LOCATION_DATA"),
                    (RenvetoLocation) data.getSerializableExtra("LOCATION_SNAPSHOT"));
        }
    }

    /**
     * Saves and sends a location message. The message is saved with the location, the location row
     * gets the message id and is updated, and then the message is sent. For auto-shared locations
     * (type 3), the window keeps sending with this chat id and MyLocationService is started if it
     * is not running; only non-forwarded ones join the periodic live check.
     */
    public void shareLocation(RenvetoLocation renvetoLocation, boolean isForwarded) {
        if (!RenvetoManager.isConnectedNotification(this)) {
            return;
        }
        String shareMsg = getString(R.string.LOCATION);
        renvetoLocation.setChatWindowId(chatWindow.getChatWindowId());
        if (chatWindow.getChatType().equals(ChatWindow.ChatType.GROUP))
            renvetoLocation.setGroupChatWindowId(chatWindow.getChatWindowId());
        renvetoLocation.setOutgoing(true);
        receiptId = "";

        RenvetoMessage renvetoMessage = saveRenvetoMessge(shareMsg, fromJid.toString(), toJid.toString(), renvetoLocation);
        long chatId = (Long) renvetoMessage.getId();
        renvetoLocation.setChatId(chatId);
        DBAdapter.getInstance().update(renvetoLocation);
        renvetoMessage.setRenvetoLocation(renvetoLocation);
        sendMessage(renvetoMessage, shareMsg, fromJid, toJid, null, null, renvetoLocation, null);

        // location type 3 is an auto shared location
        if (renvetoLocation.getLocationType() == 3) {
            if (!isForwarded) {
                autoShareMessageList.add(renvetoMessage);
                renvetoLocation.setAutoShareInProgress(true);
                startAutoShareTimer();
            }
            chatWindow.setShouldSendLocation(true);
            chatWindow.setChatId(chatId);
            ApplicationStateData.getInstance().setChatWindow(chatWindow);
            if (!ApplicationStateManagementUtility.isServiceRunning(MyLocationService.class, this)) {
                ApplicationStateManagementUtility.startService(MyLocationService.class, this);
            }
        }
    }

    /**
     * Copies a location's coordinates, area, city, type, zoom and accuracy into a new row stamped
     * with the current time. The row is inserted first so that it has an id for the update in
     * shareLocation.
     */
    public void shareForwardLocation(RenvetoLocation renvetoLocation) {
        RenvetoLocation shareLocation = new RenvetoLocation();
        shareLocation.setLatitude(renvetoLocation.getLatitude());
        shareLocation.setLongitude(renvetoLocation.getLongitude());
        shareLocation.setLocationArea(renvetoLocation.getLocationArea());
        shareLocation.setLocationCity(renvetoLocation.getLocationCity());
        shareLocation.setChatWindowId(chatWindow.getChatWindowId());
        shareLocation.setTime(RenvetoManager.getCurrentTime());
        shareLocation.setLocationType(renvetoLocation.getLocationType());
        shareLocation.setZoomLevel(renvetoLocation.getZoomLevel());
        shareLocation.setAccuracy(renvetoLocation.getAccuracy());
        DBAdapter.getInstance().insert(shareLocation);
        shareLocation(shareLocation, true);
    }

    /**
     * The Location argument is not used; only the snapshot is sent.
     */
    public void shareLocation(Location location, RenvetoLocation renvetoLocation) {
        shareLocation(renvetoLocation, false);
    }

    /**
     * Forwards a post as a type 16 message whose body is the post heading, carrying the post id
     * and JSON. The row is updated with these fields before it is shown and queued. The post's
     * first media becomes the icon, also for this.post when it is set.
     */
    protected void shareForwardPost(String postContent) {
        MyPost forwardPost = MyPost.fromJson(postContent);
        if (forwardPost != null) {
            String heading = forwardPost.getHeading();
            List<MyPostMedia> medialist = DBAdapter.getInstance().getAllPostMedia(forwardPost.getPostId());
            if (medialist != null && medialist.size() > 0) {
                forwardPost.setIconPath(medialist.get(0).getPostMediaUrl());
                if (this.post != null)
                    this.post.setIconPath(medialist.get(0).getPostMediaUrl());
            }
            receiptId = "";
            RenvetoMessage renvetoMessage = saveRenvetoMessge(heading, fromJid.toString(), toJid.toString());
            renvetoMessage.setPostId(forwardPost.getPostId());
            renvetoMessage.setMessageType(16);
            renvetoMessage.setPost(forwardPost);
            renvetoMessage.setPostContent(postContent);
            DBAdapter.getInstance().update(renvetoMessage);
            showSavedRenvetoMessge(renvetoMessage);
            sendMessage(renvetoMessage);
        }
    }

    /**
     * Arms one periodic check 70000 ms ahead. The runnable re-posts itself while queued messages
     * remain and clears the flag when none do, so the next addition arms a fresh one. Example: a
     * share added at 0 is first checked at 70 s, and again at 140 s if still live.
     */
    private void startAutoShareTimer() {
        if (autoShareMessageList.size() > 0 && !mAutoShareHandlerFlag) {
            mAutoShareHandler = new Handler();
            Runnable autoShareRunnable = new Runnable() {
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
            mAutoShareHandler.postDelayed(autoShareRunnable, AUTO_SHARE_TIME_DURATION);
            mAutoShareHandlerFlag = true;
        }
    }

    /**
     * On the UI thread, drops queued messages that are no longer live and clears their flag in the
     * list. An outgoing share has ended when the window stops sending, or when start plus
     * duration, in seconds, is not after now. An incoming share has ended when the receiving start
     * or duration is not positive, or their sum is not after now. Example: start 1000, duration
     * 600, now 1700: 1600 is not after 1700, so it has ended. A message without a window stays.
     */
    private void processAutoShareQueue() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Iterator<RenvetoMessage> iterator = autoShareMessageList.iterator();
                while (iterator.hasNext()) {
                    RenvetoMessage message = iterator.next();
                    boolean stillSharing = true;
                    if (message.getRenvetoLocation().isAutoShareInProgress()) {
                        ChatWindow messageWindow = message.getChatWindow();
                        long now = System.currentTimeMillis() / 1000;
                        if (messageWindow != null) {
                            boolean expired;
                            if (message.isOutGoing()) {
                                expired = !messageWindow.isShouldSendLocation()
                                        || !(messageWindow.getStartTime() + messageWindow.getDuration() > now);
                            } else {
                                expired = !(messageWindow.getRcvngStartTime() > 0)
                                        || !(messageWindow.getRcvngDuration() > 0)
                                        || !(messageWindow.getRcvngStartTime() + messageWindow.getRcvngDuration() > now);
                            }
                            if (expired)
                                stillSharing = false;
                        }
                    } else {
                        stillSharing = false;
                    }

                    if (!stillSharing) {
                        if (renvetoMessageList.contains(message)) {
                            renvetoMessageList.get(renvetoMessageList.indexOf(message)).getRenvetoLocation().setAutoShareInProgress(false);
                        }
                        iterator.remove();
                    }
                }
                notifyDataSetChanged();
                for (RenvetoMessage message : autoShareMessageList) {
                    message.getRenvetoLocation().setAutoShareInProgress(false);
                }
            }
        });
    }

    /**
     * Storage permission uses settings code REQUEST_CODE_GALLERY with permission code 114.
     */
    public void sharePhoto(View view) {
        if (!actionAllowed())
            return;
        // Without storage permission, the explanation flow starts instead.
        if (!ImageUtility.checkSelfPermission(this)) {
            RenvetoManager.showStoragePermissions(this, PermissionJustificationActivity.REQUEST_CODE_GALLERY, 114, settingsOnClickListener);
            return;
        }
        openGallery();
    }

    /**
     * Opens the video camera after the connection and block check.
     */
    public void shareVideo(View view) {
        if (!actionAllowed())
            return;
        openCamera(false);
    }

    /**
     * The album picker returns with REQUEST_CODE_ADD_FROM_GALLERY, so its picks reach
     * shareGalleryMedia.
     */
    protected void openGallery() {
        launchActivity(ImageAddingActivity.REQUEST_CODE_ADD_FROM_GALLERY, MediaGalleryAlbumsActivity.class, "actionViewImage");
    }

    /**
     * Photo uses settings code REQUEST_CODE_CAMERA with permission code 113; video uses
     * REQUEST_CODE_VIDEO with 119. onActivityResult and onRequestPermissionsResult rely on these pairs.
     */
    protected void openCamera(boolean isPhoto) {
        if (!ImageUtility.checkCameraPermission(this)) {
            int settingsRequestCode;
            int permissionRequestCode;
            if (isPhoto) {
                settingsRequestCode = PermissionJustificationActivity.REQUEST_CODE_CAMERA;
                permissionRequestCode = 113;
            } else {
                settingsRequestCode = PermissionJustificationActivity.REQUEST_CODE_VIDEO;
                permissionRequestCode = 119;
            }
            RenvetoManager.showCameraPermissions(this, settingsRequestCode, permissionRequestCode, settingsOnClickListener);
            return;
        }
        if (isPhoto)
            AlertDialogAndNotificationUtility.openDefaultCameraIntent(this);
        else
            AlertDialogAndNotificationUtility.openDefaultCameraVideoIntent(this);
    }

    /**
     * Opens the map picker when location permission is held. Otherwise the explanation flow starts
     * only when askPermission is true, so returns from the permission screen stay silent.
     */
    protected void openLocation(boolean askPermission) {
        if (!actionAllowed())
            return;
        if (LocationUtility.checkSelfPermission(this)) {
            openLocation();
        } else if (askPermission) {
            RenvetoManager.showLocationPermissions(this, 3, settingsOnClickListener);
        }
    }

    private void openLocation() {
        launchActivity(LocationMapActivity.REQUEST_CODE_ADD_LOCATION, LocationMapActivity.class, "CHAT_ID", jitid, "ACTION_ADD_LOCATION");
    }

    /**
     * Starts recording at once. If prepare fails, startRecording calls stop, which clears
     * mStartRecording, so no timer starts and the play and send buttons stay as they were. On
     * success those buttons are enabled and the record button shows stop and blinks.
     */
    protected void openAudio() {
        recordedFileName = null;
        mPlayer = null;
        mStartRecording = true;
        onRecord(mStartRecording);
        if (mStartRecording) {
            bottomPlayButton.setEnabled(true);
            bottomSendButton.setEnabled(true);
            bottomRecordButton.setImageResource(R.drawable.stop_bottom_bar_icon_1);
            bottomRecordButton.startAnimation(animation);
        }
    }

    public void shareLocation(View view) {
        openLocation(true);
    }
    /**
     * Shows the context menu registered on the more options control.
     */
    public void moreOptions(View view) {
        registerForContextMenu(moreOptionsBtn);
        openContextMenu(view);
    }
    public void callButtonEvent(View view) {
        registerForContextMenu(callButtonParent);
        openContextMenu(callButtonParent);
    }
    /**
     * Refuses while a call is active; otherwise opens CallActivity as initiator for this peer,
     * with or without video.
     */
    private void doCall(boolean isVideoEnabled) {
        if (actionAllowed()) {
            if (CallActivity.isCallActive(this)) {
                showOKDialog(null, getString(R.string.phone_call_active));
            } else {
                Intent newintent = new Intent();
                newintent.setAction("UNREAD_MSG_NOTIFICATION");
                newintent.putExtra("FORWARD_TO_JID", jitid);
                newintent.putExtra("INITIATOR", true);
                newintent.putExtra("VIDEO_ENABLED", isVideoEnabled);
                ApplicationStateManagementUtility.launchActivity(this, CallActivity.class, newintent);
            }

        }
    }

    /***************************
     * Media Recording Methods *
     ***************************/

    private Runnable mRecorderRunnable;

    /**
     * Milliseconds left of the 60000 ms recording budget, lowered by 1000 on each tick.
     */
    protected int recordTimer;
    /**
     * Time the recording began, used for the elapsed time display.
     */
    protected long startTime;
    /**
     * A list position that moves down by one when a row above it is removed.
     */
    protected int mPosition;
    /**
     * Row chosen for a single delete.
     */
    protected int selectedItemChildPosition;
    /**
     * One player shared by list playback (resetPlayer, plays) and the recording preview
     * (preparePlayer, mStartPlaying); releasePlayer and stopPlaying end either.
     */
    protected MediaPlayer mPlayer = null;
    protected MediaRecorder mRecorder = null;
    protected boolean mStartRecording = false;
    protected boolean mStartPlaying = false;

    /**
     * Pauses list audio and stores the player's position in the row's media, so a later
     * OnPlayMedia can seek back to it.
     */
    public void pauseSound() {
        if (plays) {
            if (mPlayer != null) {
                mPlayer.pause();
                stopTimer();
                plays = false;
                int position = adapter.getPosition(playMediaMessage);
                RenvetoMessage mediaMessage = adapter.getItem(position);
                if (mediaMessage != null) {
                    if (mediaMessage.getMedia() != null) {
                        mediaMessage.getMedia().setPlaying(false);
                        mediaMessage.getMedia().setCurrentPosition(mPlayer.getCurrentPosition());
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Stops list audio without releasing the player.
     */
    public void stopSound() {
        if (plays) {
            stopTimer();
            mPlayer.stop();
            plays = false;
        }

    }

    /**
     * Ticks once a second on the UI thread, showing the time since startTime. After 60 ticks
     * recordTimer reaches 0 and the next tick calls stop, about 60 s in, matching the recorder's
     * own limit.
     */
    protected void startTimer() {

        mHandler = new Handler();
        recordTimer = 60000;
        mRecorderRunnable = new Runnable() {
            @Override
            public void run() {

                long elapsed = (int) (System.currentTimeMillis() - startTime);
                recordTimerText.setText(DateTimeUtility.formatDurationTime(elapsed));
                LogUtility.error(TAG, "timer:::: " + recordTimerText.getText());
                if (recordTimer > 0) {
                    recordTimer -= 1000;
                    mHandler.postDelayed(mRecorderRunnable, 1000);
                } else {
                    stop(null);
                }

            }
        };
        runOnUiThread(mRecorderRunnable);
    }

    /**
     * Clears every callback on the current handler. Because they share it, this stops the record
     * timer and the progress updates alike.
     */
    protected void stopTimer() {
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Every 500 ms, marks the playing row as playing with the player's position and refreshes the
     * list, until stopTimer clears the handler.
     */
    protected void startProgressBar() {
        mHandler = new Handler();
        mRecorderRunnable = new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    int position = adapter.getPosition(playMediaMessage);
                    RenvetoMessage mediaMessage = adapter.getItem(position);
                    if (mediaMessage != null) {
                        if (mediaMessage.getMedia() != null) {
                            mediaMessage.getMedia().setPlaying(true);
                            mediaMessage.getMedia().setCurrentPosition(mPlayer.getCurrentPosition());
                            notifyDataSetChanged();
                        }
                    }

                }
                mHandler.postDelayed(mRecorderRunnable, AUDIO_SEEKBAR_DELAY);
            }
        };
        runOnUiThread(mRecorderRunnable);
    }

    /**
     * When starting, the timer also starts, but only if recording really began.
     */
    private void onRecord(boolean start) {
        if (start) {
            startRecording();
            if (mStartRecording) {
                startTimer();
            }

        } else {
            stopRecording();
            stopTimer();
        }
    }

    /**
     * false releases the player; true plays fileName.
     */
    private void onPlay(boolean start, String fileName) {
        if (start) {
            startPlaying(fileName);
        } else {
            releasePlayer();
        }
    }

    /**
     * With no name given, the static mFileName is played. preparePlayer makes a player only when
     * none exists, so after a pause the same player resumes where it stopped.
     */
    private void startPlaying(String _fileName) {
        String fileName = _fileName == null ? mFileName : _fileName;
        preparePlayer(fileName);
        mPlayer.start();
    }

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
     * Acts only while list audio plays: it stops and releases the player and resets the row. The
     * flags are set both on the adapter's row and on playMediaMessage, which may be a different
     * object.
     */
    private void stopPlaying() {

        if (mPlayer != null && plays) {
            stopSound();
            int position = adapter.getPosition(playMediaMessage);
            currentFileName = "";
            mPlayer.release();
            RenvetoMessage mediaMessage = adapter.getItem(position);
            if (mediaMessage != null) {
                if (mediaMessage.getMedia() != null) {
                    mediaMessage.getMedia().setPlaying(false);
                    mediaMessage.getMedia().setPlayed(true);
                    mediaMessage.getMedia().setCurrentPosition(0);
                    playMediaMessage.getMedia().setPlaying(false);
                    playMediaMessage.getMedia().setPlayed(true);
                    playMediaMessage.getMedia().setCurrentPosition(0);
                    notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * New list player for a file, prepared synchronously; playback starts through OnPlayMedia from
     * the prepared callback. On completion the row is reset and its played flag is stored in the
     * database once. A prepare failure is logged.
     */
    private void resetPlayer(String filePath) {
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
                // Position 0 and positions past the end are skipped.
                if (position > 0 && position < adapter.getCount()) {
                    RenvetoMessage mediaMessage = adapter.getItem(position);
                    if (mediaMessage != null) {
                        if (mediaMessage.getMedia() != null) {
                            if (!mediaMessage.getMedia().isPlayed()) {
                                Media media = mediaMessage.getMedia();
                                media.setPlayed(true);
                                DBAdapter.getInstance().update(media);
                            }
                            mediaMessage.getMedia().setPlaying(false);
                            mediaMessage.getMedia().setPlayed(true);
                            mediaMessage.getMedia().setCurrentPosition(0);
                        }
                    }
                    notifyDataSetChanged();
                }
            }
        });

        try {
            mPlayer.setDataSource(filePath);
            mPlayer.prepare();
        } catch (IOException e) {
            LogUtility.error(TAG, "prepare() failed : " + e);
        }

    }

    /**
     * Seeks to the row's saved position, so paused clips resume, then starts the progress updates
     * and playback.
     */
    private void OnPlayMedia() {
        mPlayer.seekTo(playMediaMessage.getMedia().getCurrentPosition());
        startProgressBar();
        mPlayer.start();
        plays = true;
    }

    /**
     * Creates and prepares the preview player only when none exists, and on completion the play
     * button returns to play. Errors are logged and leave the player unprepared.
     */
    private void preparePlayer(String audioFilePath) {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();

            try {
                mPlayer.setDataSource(audioFilePath);
                mPlayer.prepare();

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

    /**
     * Records from the microphone into audio_<ms>.m4a in the audio directory, as AAC in MPEG-4 and
     * capped at 60000 ms. startTime is taken after start, so the display begins at 0. On failure,
     * stop resets the recording state.
     */
    private void startRecording() {
        File audiofile = new File(ImageUtility.getAudioPath());
        if (!audiofile.exists()) {
            audiofile.mkdirs();
        }
        recordedFileName = ImageUtility.getAudioPath();
        recordedFileName += File.separator + "audio_" + System.currentTimeMillis() + ".m4a";
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(recordedFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setMaxDuration(60 * 1000);

        try {
            mRecorder.prepare();
            mRecorder.start();
            startTime = System.currentTimeMillis();
        } catch (IOException e) {
            LogUtility.error(TAG, "prepare() failed");
            stop();
        }

    }

    /**
     * MediaRecorder.stop throws when no valid data was captured, for example right after start;
     * that is ignored, and the recorder is always released.
     */
    private void stopRecording() {
        if (mRecorder != null) {

            try {

                mRecorder.stop();
            } catch (Exception e) {
            } finally {
                mRecorder.release();
                mRecorder = null;
            }
        }
    }

    /**
     * Any recording is stopped first. The button then toggles the preview between playing, with
     * the pause icon shown, and paused.
     */
    @Override
    public void play(View v) {

        if (mStartRecording) {
            stop(v);
        }

        if (!mStartPlaying) {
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
     * The first press needs both microphone and storage permission; without them the explanation
     * flow with code 116 starts. The second press stops the recording.
     */
    @Override
    public void record(View v) {
        if (!mStartRecording) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                RenvetoManager.showAudioPermissions(this, 116, settingsOnClickListener);
            } else {
                openAudio();
            }
        } else {
            v.clearAnimation();
            stop(v);
        }
    }

    /**
     * Deletes a recording that was never shared.
     */
    private void removeUnusedAudioRecord(String path) {
        if (path != null) {
            if (!audioShared) {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    @Override
    public void stop(View v) {
        stop();
    }

    /**
     * If recording, stops it, resets the record button and enables play and send; otherwise ends
     * the preview by releasing the player.
     */
    public void stop() {
        if (mStartRecording) {
            mStartRecording = false;
            bottomRecordButton.setImageResource(R.drawable.record_bottom_bar_icon);

            bottomRecordButton.clearAnimation();

            bottomPlayButton.setEnabled(true);
            bottomSendButton.setEnabled(true);

            onRecord(mStartRecording);
        } else if (mStartPlaying) {
            mStartPlaying = false;
            bottomPlayButton.setEnabled(true);
            onPlay(mStartPlaying, recordedFileName);
        }
    }

    /**
     * Discards the recording: the recorder and player are released, the unshared file is deleted
     * and the bar is hidden.
     */
    @Override
    public void cancel(View v) {
        releaseAudioObjects();
        removeUnusedAudioRecord(recordedFileName);
        hideAudioBar();
    }

    /**
     * Stops any recording and releases the player.
     */
    private void releaseAudioObjects() {

        if (mStartRecording) {
            onRecord(false);
        }

        onPlay(false, null);
    }

    /**
     * Ends the recording or preview, then prepares the player only to read the clip's duration in
     * ms for shareAudio. On success the name is cleared and cancel hides the bar without deleting
     * the shared file. When offline the bar stays.
     */
    @Override
    public void send(final View v) {

        if (!actionAllowed())
            return;

        bottomPlayButton.setEnabled(false);
        if (mStartRecording) {
            stop(v);
        } else if (mStartPlaying) {
            onPlay(false, recordedFileName);
        }

        preparePlayer(recordedFileName);
        audioShared = shareAudio(recordedFileName, mPlayer.getDuration());
        if (audioShared) {
            recordedFileName = null;
            bottomSendButton.setEnabled(false);
            cancel(v);
        }

        if (finishActivityOnMsg)
            finish();

    }
    /**
     * Sends gone, then sends the text unless it is empty. Clearing isSentTypingState lets the next
     * keystroke send composing.
     */
    protected void sendMessage() {

        if (!actionAllowed())
            return;

        sendChatState(xmppClient.getXMPPConnection(), STATE_GONE);
        String newMessage = this.emojiconEditText.getText().toString();

        if (newMessage == null || newMessage.equalsIgnoreCase("")) {
            return;
        }

        sendTextMessage(newMessage);
        isSentTypingState = false;
    }

    /**
     * Blocks an action when offline, with a notice, or when the chat is blocked, where a dialog
     * offers to unblock.
     */
    @Override
    protected boolean actionAllowed() {
        if (!RenvetoManager.isConnectedNotification(this))
            return false;
        if (chatWindow.isBlocked()) {
            DialogInterface.OnClickListener unBlockLiestener = new ChatBaseActivity.UnblockOnClickListener();
            AlertDialogAndNotificationUtility.showDialog(this, String.format(getString(R.string.message_block_message), chatWindow.getNickname())
                    , getString(R.string.unblock), getString(R.string.cancel), null, unBlockLiestener, unBlockLiestener, null);
            return false;
        }
        return true;
    }

    /**
     * Creates and stores an outgoing type 1 message stamped with the current time and the current
     * receiptId. The insert gives it the id that callers cast to Long.
     */
    private RenvetoMessage saveRenvetoMessge(String msgText, String from, String to) {
        RenvetoMessage renvetoMessage = new RenvetoMessage();
        renvetoMessage.setBody(msgText);
        renvetoMessage.setFrom(from);
        renvetoMessage.setTo(to);
        renvetoMessage.setTimeStamp(RenvetoManager.getCurrentTime());
        renvetoMessage.setChatWindow(chatWindow);
        renvetoMessage.setMessageType(1);
        renvetoMessage.setOutGoing(true);
        renvetoMessage.setReceiptId(receiptId);
        DBAdapter.getInstance().insertLocalChat(ApplicationStateData.getInstance().getLogin(), renvetoMessage);
        return renvetoMessage;
    }

    /**
     * Shows a saved message. It adds a date header if the label is new, pairs the message with the
     * last row for grouping, appends it, hides the block bar and scrolls. The window's preview,
     * times and sent state are updated even when there is no adapter. Returns the message id.
     */
    private Object showSavedRenvetoMessge(RenvetoMessage renvetoMessage) {

        if (adapter != null) {
            String heading = getDateHeader(renvetoMessage);
            if (!adapter.getSectionList().contains(heading)) {
                adapter.addSection(heading);
                RenvetoMessage messageHeadershare = new RenvetoMessage();
                messageHeadershare.setFrom("");
                messageHeadershare.setReceiptId("");
                messageHeadershare.setChatWindow(chatWindow);
                messageHeadershare.setMessageType(4);
                messageHeadershare.setBody(heading);
                messageHeadershare.setTimeStamp(renvetoMessage.getTimeStamp() - 1);
                this.renvetoMessageList.add(messageHeadershare);
            }

            RenvetoMessage prevChildmessage = null;
            if (this.renvetoMessageList.size() > 0)
                prevChildmessage = this.renvetoMessageList.get(this.renvetoMessageList.size() - 1);

            renvetoMessage.setSameDuration(false);
            setOtherParams(prevChildmessage, renvetoMessage);
            this.renvetoMessageList.add(renvetoMessage);
            blockParent.setVisibility(View.GONE);
            notifyDataSetChangedWithScroll();
        }
        chatWindow.setLastAccess(RenvetoManager.getCurrentTime());

        chatWindow.setLastMessageTime(RenvetoManager.getCurrentTime());
        chatWindow.setStarted(true);
        chatWindow.setLastMessage(renvetoMessage.getBody());
        chatWindow.setLastMessageSender("");
        chatWindow.setSent(true);
        applicationStateData.setChatWindow(chatWindow);

        return renvetoMessage.getId();
    }

    /**
     * Same as the other saveRenvetoMessge, but also used for text with a null location. The preview
     * shows the location label when a location is given. The date heading is added to sectionList
     * as well.
     */
    protected RenvetoMessage saveRenvetoMessge(String msgText, String from, String to, RenvetoLocation renvetoLocation) {
        RenvetoMessage renvetoMessage = new RenvetoMessage();
        renvetoMessage.setBody(msgText);
        renvetoMessage.setFrom(from);
        renvetoMessage.setTo(to);
        renvetoMessage.setTimeStamp(RenvetoManager.getCurrentTime());
        renvetoMessage.setChatWindow(chatWindow);
        renvetoMessage.setOutGoing(true);
        renvetoMessage.setReceiptId(receiptId);
        renvetoMessage.setRenvetoLocation(renvetoLocation);
        DBAdapter.getInstance().insertLocalChat(applicationStateData.getLogin(), renvetoMessage);
        chatWindow.setLastAccess(RenvetoManager.getCurrentTime());
        chatWindow.setLastMessageTime(RenvetoManager.getCurrentTime());
        chatWindow.setStarted(true);
        chatWindow.setLastMessage(renvetoLocation != null ? getString(R.string.LOCATION) : msgText);
        chatWindow.setLastMessageSender("");
        chatWindow.setSent(true);
        applicationStateData.setChatWindow(chatWindow);

        if (adapter != null) {
            String heading = getDateHeader(renvetoMessage);
            if (!adapter.getSectionList().contains(heading)) {
                adapter.addSection(heading);
                sectionList.add(heading);
                RenvetoMessage messageHeadershare = new RenvetoMessage();
                messageHeadershare.setFrom("");
                messageHeadershare.setReceiptId("");
                messageHeadershare.setChatWindow(chatWindow);
                messageHeadershare.setMessageType(4);
                messageHeadershare.setBody(heading);
                messageHeadershare.setTimeStamp(renvetoMessage.getTimeStamp() - 1);
                this.renvetoMessageList.add(messageHeadershare);
            }
            // A blank row serves as predecessor when the list is empty.
            RenvetoMessage prevChildmessage = new RenvetoMessage();
            if (this.renvetoMessageList.size() > 0)
                prevChildmessage = this.renvetoMessageList.get(this.renvetoMessageList.size() - 1);

            renvetoMessage.setSameDuration(false);
            setOtherParams(prevChildmessage, renvetoMessage);
            this.renvetoMessageList.add(renvetoMessage);
            blockParent.setVisibility(View.GONE);
            notifyDataSetChangedWithScroll();
        }
        return renvetoMessage;
    }

    /**
     * Drops the contact bitmap before the bean goes with the message, adds a post header when one
     * is needed, then queues the message through sendMessage(RenvetoMessage).
     */
    protected void sendMessage(RenvetoMessage renvetoMessage, String shareMsg, Jid fromJid, Jid toJid, Media media
            , String thumbImgString, RenvetoLocation location, ShareContactBean shareContactBean) {
        if (shareContactBean != null) {
            shareContactBean.setAvatarBitmap(null);
            renvetoMessage.setSharedContact(shareContactBean);
        }

        // the first message about a post is preceded by a post header message
        if (post != null && !post.isHeader()) {
            RenvetoMessage postHeader = new RenvetoMessage();
            postHeader.setFrom(renvetoMessage.getFrom());
            postHeader.setReceiptId("");
            postHeader.setMessageType(8);
            postHeader.setPostId(post.getPostId());
            postHeader.setPost(post);
            postHeader.setChatWindow(chatWindow);
            postHeader.setBody(post.getHeading());
            // One time unit before the message, so the sort keeps the header above it.
            postHeader.setTimeStamp(renvetoMessage.getTimeStamp() - 1);
            postHeader.setTo(renvetoMessage.getTo());

            post.setMessageType("header");
            List<MyPostMedia> medialist11 = DBAdapter.getInstance().getAllPostMedia(post.getPostId());
            if (medialist11 != null && medialist11.size() > 0)
                post.setIconPath(medialist11.get(0).getPostMediaUrl());
            // Marking the post as a header makes this block run only once per post.
            post.setHeader(true);
            postHeader.setPost(post);
            postHeader.setPostContent(MyPost.toJson(post));
            DBAdapter.getInstance().insert(postHeader);
            showSavedRenvetoMessge(postHeader);
            // The body is replaced with the formatted post message only after the row is stored
            // and shown.
            postHeader.setBody(String.format(getString(R.string.post_header_body), getString(R.string.Message_for_Post), post.getHeading()));
            Collections.sort(renvetoMessageList, messageComparator);
            notifyDataSetChangedWithScroll();
            // The header is queued unless chatWindow.isDChat() is true.
            if (!chatWindow.isDChat())
                sendMessage(postHeader);
        }

        sendMessage(renvetoMessage);
    }

    /**
     * Hands the message to MessageSendingIService, except in a chat with oneself, where it is only
     * stored.
     */
    protected void sendMessage(RenvetoMessage foomMessage) {
        if (foomMessage.getFrom().equalsIgnoreCase(foomMessage.getTo())) {
            return;
        }

        Intent intent = new Intent(ChatBaseActivity.this, MessageSendingIService.class);
        intent.putExtra("MESSAGE", foomMessage);
        startService(intent);
    }

    /**
     * Builds and sends a stanza directly. Media, location, contact and post become extensions.
     * Group and broadcast stanzas go to the multicast server and are copied to the recipients in
     * to, while one-to-one stanzas request a delivery receipt. receiptId ends up as the stanza id,
     * and an acknowledgement listener is added.
     */
    protected void sendMessage(String newMessage, Jid fromJid, Jid toJid, Media media, String thumbImgString,
                               RenvetoLocation renvetoLocation, ShareContactBean shareContactBean, MyPost post) {

        if (newMessage == null || newMessage.equalsIgnoreCase("")) {
            return;
        }

        try {
            UserNameExtension userNameExtension;
            FileMessageExtension fileMessageExtension = null;
            GeoLocationExtension geoLocationExtension = null;
            ContactMessageExtension contactMessageExtension = null;

            userNameExtension = new UserNameExtension(applicationStateData.getUserName());

            if (media != null) {

                String mediaType = "file";
                fileMessageExtension = new FileMessageExtension(mediaType, "urn:renveto:ext:file", media.getName());
                switch (media.getFileType()) {
                    case PHOTO:

                        if (thumbImgString != null && !thumbImgString.isEmpty()) {
                            fileMessageExtension.setValue("data", thumbImgString);
                        }
                        fileMessageExtension.setAttributeValue("width", String.valueOf(media.getWidth()));
                        fileMessageExtension.setAttributeValue("height", String.valueOf(media.getHeight()));
                        break;

                    case VIDEO:
                        if (thumbImgString != null && !thumbImgString.isEmpty()) {
                            fileMessageExtension.setValue("data", thumbImgString);
                        }
                        fileMessageExtension.setAttributeValue("width", String.valueOf(media.getWidth()));
                        fileMessageExtension.setAttributeValue("height", String.valueOf(media.getHeight()));
                        break;

                    case AUDIO:
                        fileMessageExtension.setValue("data", "no data here");
                        fileMessageExtension.setAttributeValue("width", "0");
                        fileMessageExtension.setAttributeValue("height", "0");
                        // Duration in seconds: 4500 ms becomes "4.5".
                        fileMessageExtension.setAttributeValue("duration", String.valueOf(media.getDuration() / 1000.0));
                        break;

                    default:
                        break;
                }

                fileMessageExtension.setAttributeValue("media_key", media.getEncyptionKey());
                fileMessageExtension.setAttributeValue("caption", media.getCaption());
                // The file type is sent as the enum ordinal.
                fileMessageExtension.setAttributeValue("file_type", String.valueOf(media.getFileType().ordinal()));
                fileMessageExtension.setAttributeValue("fileurl", media.getMediaUrl());
            }

            if (renvetoLocation != null) {
                geoLocationExtension = new GeoLocationExtension(String.valueOf(renvetoLocation.getLongitude()), String.valueOf(renvetoLocation.getLatitude()), renvetoLocation.getLocationArea(), renvetoLocation.getLocationCity(), "");

                geoLocationExtension.setType(String.valueOf(renvetoLocation.getLocationType()));
                geoLocationExtension.setPlace(renvetoLocation.getPlace());
                geoLocationExtension.setAddress(renvetoLocation.getAddress());
                geoLocationExtension.setZoomlevel(String.valueOf(renvetoLocation.getZoomLevel()));
                geoLocationExtension.setAccuracy(String.valueOf(renvetoLocation.getAccuracy()));
                geoLocationExtension.setSequence(String.valueOf(renvetoLocation.getSequence()));
                geoLocationExtension.setStartTime(String.valueOf(renvetoLocation.getStartTime()));
                geoLocationExtension.setDuration(String.valueOf(renvetoLocation.getDuration()));
            }

            if (shareContactBean != null) {

                contactMessageExtension = new ContactMessageExtension(shareContactBean.getContactInfoMap());
            }

            // group and broadcast messages are routed through the multicast server
            org.jivesoftware.smack.packet.Message packetMessage;
            if (chatType.equals(ChatWindow.ChatType.GROUP)) {
                BareJid multicastJid = JidCreate.bareFrom(RenvetoManager.getMultiCastServer());
                packetMessage = new org.jivesoftware.smack.packet.Message(multicastJid, org.jivesoftware.smack.packet.Message.Type.chat);
            } else if (chatType.equals(ChatWindow.ChatType.BROADCAST)) {
                BareJid multicastJid = JidCreate.bareFrom(RenvetoManager.getMultiCastServer());
                packetMessage = new org.jivesoftware.smack.packet.Message(multicastJid, org.jivesoftware.smack.packet.Message.Type.chat);
            } else {
                packetMessage = new org.jivesoftware.smack.packet.Message(toJid, org.jivesoftware.smack.packet.Message.Type.chat);
            }

            packetMessage.setBody(newMessage);

            packetMessage.setFrom(fromJid);
            packetMessage.addExtension(new MessageTimeExtension(RenvetoManager.getCurrentTimeMillis()));

            packetMessage.addExtension(userNameExtension);
            if (media != null) {
                packetMessage.addExtension(fileMessageExtension);
            }

            if (geoLocationExtension != null) {
                packetMessage.addExtension(geoLocationExtension);
            }

            if (contactMessageExtension != null) {
                packetMessage.addExtension(contactMessageExtension);
            }

            if (post != null) {
                String msgType = post.isHeader() ? "header" : "message";
                packetMessage.addExtension(new PostMessageExtension(msgType, post.getPostId(), post.getHeading(),
                        post.getDescription(), null, String.valueOf(post.getAmount()), post.getPosterId(), post.getCurrency(), post.getIconPath(),
                        String.valueOf(String.valueOf(post.getLatitude())), String.valueOf(String.valueOf(post.getLongitude())),
                        post.getCategoryId(), post.getParentCategoryId(), String.valueOf(post.getPostDate())));
            }

            if (chatType.equals(ChatWindow.ChatType.GROUP)) {
                packetMessage.addExtension(new GroupMessageExtension("chat", groupOwner, toJid.toString()));
                receiptId = "";
                // Group sends run on a MsgThread so this call does not wait for them; the stanza
                // id is read right after start.
                MsgThread thread = new MsgThread(xmppClient, packetMessage, to);
                thread.start();
                receiptId = packetMessage.getStanzaId();
                xmppClient.getXMPPConnection().addStanzaIdAcknowledgedListener(packetMessage.getStanzaId(), new ServerAckStanzaListener());

            } else if (chatType.equals(ChatWindow.ChatType.BROADCAST)) {

                try {
                    receiptId = "";
                    // Broadcast sends run on the calling thread; a failure is logged and the id is
                    // still recorded.
                    MultipleRecipientManager.send(xmppClient.getXMPPConnection(), packetMessage, to
                            , null, null);

                } catch (Exception e) {
                    LogUtility.error(TAG, e);
                }
                receiptId = packetMessage.getStanzaId();
                xmppClient.getXMPPConnection().addStanzaIdAcknowledgedListener(packetMessage.getStanzaId(), new ServerAckStanzaListener());
            } else {

                receiptId = DeliveryReceiptRequest.addTo(packetMessage);
                if (xmppClient.getXMPPConnection() != null) {
                    xmppClient.getXMPPConnection().sendStanza(packetMessage);

                    xmppClient.getXMPPConnection().addStanzaIdAcknowledgedListener(packetMessage.getStanzaId(), new ServerAckStanzaListener());

                    // One-to-one stanzas play the sent sound through RingtoneHandler.
                    RingtoneRunnable sentRingtoneRunnable = new RingtoneRunnable(getApplicationContext(), sentRingtonePath);
                    new RingtoneHandler().post(sentRingtoneRunnable);
                }
            }


        } catch (SmackException.NotConnectedException | StreamManagementException.StreamManagementNotEnabledException e) {
            LogUtility.error(TAG, e);
        } catch (InterruptedException | XmppStringprepException e) {
        }
    }
    /**
     * Forwards a shared contact into this chat. Display name, chat content and device id come from
     * the given bean, the avatar bitmap from the stored copy, and the info map is rebuilt from the
     * content.
     */
    public void shareForwardContact(ShareContactBean shareContactBean) {
        ShareContactBean contactBean = new ShareContactBean();
        ShareContactBean shareContactBean1 = DBAdapter.getInstance().getSharedContact((Long) shareContactBean.getId());
        contactBean.setContactDisplayName(shareContactBean.getContactDisplayName());
        contactBean.setChatContent(shareContactBean.getChatContent());
        contactBean.setChatWindowId(chatWindow.getChatWindowId());
        if (chatWindow.getChatType().equals(ChatWindow.ChatType.GROUP))
            contactBean.setGroupChatWindowId(chatWindow.getChatWindowId());
        contactBean.setTime(RenvetoManager.getCurrentTime());
        contactBean.setAvatarBitmap(shareContactBean1.getAvatarBitmap());
        contactBean.setOutgoing(true);
        contactBean.setContactDeviceId(shareContactBean.getContactDeviceId());
        contactBean.setContactInfoMap(RenvetoManager.getContactInfoMap(this, shareContactBean.getChatContent()));
        shareContact(contactBean);
    }
    /**
     * The message text is the display name or, when there is none, the first number without +; for
     * example +4912 becomes 4912. The bean is stored with the new message id and sent with it.
     */
    protected void shareContact(ShareContactBean shareContactBean) {

        if (!actionAllowed())
            return;

        String shareMsg = shareContactBean.getContactDisplayName();
        if (shareMsg == null || shareMsg .isEmpty()) {
            List<ContactBase> contactBaseLists = (List<ContactBase>) shareContactBean.getContactInfoMap().get("numbers");

            if (contactBaseLists != null && contactBaseLists.size() > 0)
                shareMsg = contactBaseLists.get(0).getValue().replace("+", "");
        }

        receiptId = "";
        RenvetoMessage renvetoMessage = saveRenvetoMessge(shareMsg, fromJid.toString(), toJid.toString());
        shareContactBean.setChatId((Long) renvetoMessage.getId());
        DBAdapter.getInstance().insert(shareContactBean);

        renvetoMessage.setSharedContact(shareContactBean);
        showSavedRenvetoMessge(renvetoMessage);
        sendMessage(renvetoMessage, shareMsg, fromJid, toJid, null, null, null, shareContactBean);
    }
    /**
     * One-to-one only, and only when connected, with no notice otherwise. The code is mapped to a
     * ChatState and set on the chat; failures are logged.
     */
    protected void sendChatState(XMPPTCPConnection connection, int chatState) {
        if (chatType.equals(ChatWindow.ChatType.INDIVIDUAL)) {

            if (!RenvetoManager.isConnectedNotification(this, false))
                return;

            try {
                Chat chat = xmppClient.getChatManager().chatWith(JidCreate.entityBareFrom(toJid.toString()));
                ChatState state = ChatState.gone;
                if (chatState == STATE_TYPING) {
                    state = ChatState.composing;
                } else if (chatState == STATE_INACTIVE) {
                    state = ChatState.inactive;
                } else if (chatState == STATE_PAUSED) {
                    state = ChatState.paused;
                } else if (chatState == STATE_GONE) {
                    state = ChatState.gone;
                }

                ChatStateManager stateManager = ChatStateManager.getInstance(connection);
                stateManager.setCurrentState(state, chat);

            } catch (Exception e) {

                LogUtility.warn(TAG, "Failed to send state [" + chatState + "] to [" + toJid + "].");
            }

        }

    }
    /**
     * A text over 2048 characters is kept and a confirmation asks about it. Otherwise the input is
     * cleared, and the message is saved with a null location and queued.
     */
    protected void sendTextMessage(String msg) {

        if (msg.length() > MAX_TEXT_LEMGTH) {
            this.msgText = msg;
            String alertMsg = String.format(getString(R.string.msg_char_limit_error), NumberFormat.getInstance().format(MAX_TEXT_LEMGTH));
            AlertDialogAndNotificationUtility.showConfirmationDialog(ChatBaseActivity.this, alertMsg, getString(R.string.send), getString(R.string.cancel), new ChatBaseActivity.SendMessageOnClickListener(),"");
            return;
        }

        emojiconEditText.setText("");
        receiptId = "";
        RenvetoMessage renvetoMessage = saveRenvetoMessge(msg, fromJid.toString(), toJid.toString(), null);

        sendMessage(renvetoMessage, msg, fromJid, toJid, null, null, null, null);
        if (finishActivityOnMsg)
            finish();
    }

    private class SendMessageOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int yesNo) {
            if (yesNo == DialogInterface.BUTTON_POSITIVE) {
                if (msgText == null)
                    return;
                // Example: a 3000 character text goes out as its first 2048 characters.
                String sendMsg = msgText.substring(0, Math.min(msgText.length(), MAX_TEXT_LEMGTH));
                sendTextMessage(sendMsg);
            }
        }
    }
    /**
     * Opens the photo camera after the connection and block check.
     */
    private class CameraOnClickListner implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (!actionAllowed())
                return;
            openCamera(true);
        }
    }
    /**
     * Sends a group stanza to all recipients away from the calling thread. Only weak references
     * are held: without a client nothing is sent, and errors are logged.
     */
    private static class MsgThread extends Thread {

        private final WeakReference<XmppClient> wXmppClinet;
        private final WeakReference<org.jivesoftware.smack.packet.Message> wPacketMessage;
        private final WeakReference<List<Jid>> wTo;

        MsgThread(XmppClient xmppClient, org.jivesoftware.smack.packet.Message packetMessage, List<Jid> to) {
            wXmppClinet = new WeakReference<>(xmppClient);
            wPacketMessage = new WeakReference<>(packetMessage);
            wTo = new WeakReference<>(to);
        }

        @Override
        public void run() {

            try {

                XmppClient xmppClient = wXmppClinet.get();
                org.jivesoftware.smack.packet.Message packetMessage = wPacketMessage.get();
                List<Jid> to = wTo.get();

                if (xmppClient != null)
                    MultipleRecipientManager.send(xmppClient.getXMPPConnection(), packetMessage, to
                            , null, null);

            } catch (Exception e) {
                LogUtility.error(TAG, e);
            }
        }
    }
    /**
     * Posts to the looper of the thread that creates it.
     */
    private static class RingtoneHandler extends Handler {
    }
    /**
     * Plays the sound at the given URI if the context still exists; errors are logged.
     */
    private static class RingtoneRunnable implements Runnable {

        private final WeakReference<Context> wContext;
        private final WeakReference<Uri> wRingTonePath;

        RingtoneRunnable(Context context, Uri ringTonePath) {
            wContext = new WeakReference<>(context);
            wRingTonePath = new WeakReference<>(ringTonePath);
        }

        @Override
        public void run() {

            Context context = wContext.get();
            Uri ringTonePath = wRingTonePath.get();

            if (context != null) {
                try {
                    Ringtone sentRingtone = RingtoneManager.getRingtone(context, ringTonePath);
                    sentRingtone.play();
                } catch (Exception e) {
                    LogUtility.error(TAG, "RingTone play error");
                    LogUtility.error(TAG, e);
                }
            }
        }
    }

    /**
     * With text present, sends it; otherwise hides the keyboard and opens the audio bar.
     */
    private class SendOnClickListner implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (textButtonEnabled)
                sendMessage();
            else {
                InputMethodManager imm = (InputMethodManager) ChatBaseActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                startAudio();
            }
        }
    }


}
