/*
 * Static helpers that sit between the app's screens and its local database, in-memory state, XMPP
 * connection and server request classes. Group and broadcast membership, conversation clearing and
 * message deletion go through the DBAdapter singleton and ApplicationStateData, while broadcast
 * create, update, remove and delete hand off to request classes that report back through a
 * HandleServerResponse. Other groups of methods cover runtime-permission prompts, invite sharing,
 * shared-contact JSON, server-skewed time, category sync on AsyncTasks, media album listing, and a
 * password kept encrypted in a private preference under an Android Keystore key. The time helpers
 * all read one clock offset from ApplicationStateData, and getPassword decodes what
 * makeNewKeystoreEntry wrote, choosing AES or RSA by the same API level test.
 */
package com.synozo.android.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renveto.clientapi.bean.BroadcastMembers;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.posting.clientapi.beans.response.Categories;
import com.renveto.posting.clientapi.beans.response.Category;
import com.renveto.posting.clientapi.beans.response.CategoryListResponse;
import com.renveto.security.SecureKeyManager;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.synozo.android.R;
import com.synozo.android.bal.BroadCastCreateBAL;
import com.synozo.android.bal.BroadCastDeleteBAL;
import com.synozo.android.bal.BroadCastRemoveBAL;
import com.synozo.android.bal.BroadCastUpdateBAL;
import com.synozo.android.bal.PostCategoryBAL;
import com.synozo.android.bal.UpdatePostStatusBAL;
import com.synozo.android.beans.BroadCastUser;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.ContactBase;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.beans.ContactData;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.beans.GroupParticipants;
import com.synozo.android.beans.KeyValuePair;
import com.synozo.android.beans.Media;
import com.synozo.android.beans.MediaBucket;
import com.synozo.android.beans.MyPost;
import com.synozo.android.beans.PostCategory;
import com.synozo.android.beans.ShareContactBean;
import com.synozo.android.connection.XmppClient;
import com.synozo.android.constants.ApplicationConstants;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.extensions.ContactMessageExtension;
import com.synozo.android.extensions.VCardUpdateExtension;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.ConnectivityUtility;
import com.synozo.android.utils.ContactsManagerUtil;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.DeviceInfoUtil;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.StringUtility;
import com.synozo.android.xmppservice.WivaMessageService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.BadPaddingException;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.util.XmppStringUtils;
import org.webrtc.ContextUtils;

/**
 * Every method is static and reaches shared state only through singletons such as DBAdapter,
 * ApplicationStateData and XmppClient, so calls made from different screens see the same data.
 */
public class RenvetoManager {

    private static final String TAG = "RenvetoManager";

    private static String hostServer;

    private static long currentTime;

    private static CharSequence resource;
    public static final String NOTIFICATION = "com.foomoo.services.RemoveMessges";

    /**
     * Provider name passed to KeyStore.getInstance, KeyGenerator.getInstance and
     * KeyPairGenerator.getInstance, so the keys are created and held by the platform keystore
     * rather than in app files.
     */
    public static final String AndroidKeyStore = "AndroidKeyStore";
    /**
     * Transformation used on API 23 and later; GCM needs a fresh IV for each encryption and
     * appends an authentication tag, which is why the stored value carries the IV in front of the
     * ciphertext.
     */
    public static final String AES_MODE = "AES/GCM/NoPadding";
    /**
     * Used only on API 18 to 22, where the keystore key is an RSA pair; with PKCS#1 padding one
     * encryption can hold at most the key size in bytes minus 11, so the secret must stay short.
     */
    private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";
    /**
     * Keystore alias that getPassword, rsaEncrypt and rsaDecrypt always read, whatever alias is
     * passed to makeNewKeystoreEntry.
     */
    public static final String KEY_ALIAS = "keypi";
    /**
     * Name of the private preference file that holds the Base64 form of the encrypted password.
     */
    public static final String SHARED_PREFERENCE_NAME = "make64";
    /**
     * Default preference key for the encrypted password, used by the one-argument getPassword and
     * the two-argument makeNewKeystoreEntry.
     */
    public static final String S_KEY = "S_KEY";
    public static final String GCSS = "GCSS";
    public static final String GCSK = "GCSK";
    /**
     * After an UnrecoverableKeyException getPassword calls itself again this many times, so a
     * value gets at most four attempts.
     */
    private static final int RETRY_COUNT = 3;
    /**
     * Byte length of the IV that makeNewKeystoreEntry puts in front of the ciphertext; aesDecrypt
     * takes exactly this many leading bytes as the IV.
     */
    private static final int GCM_IV_LENGTH = 12;
    /**
     * Tag size in bytes; with a 12-byte IV the shortest value in the IV-prefixed layout is 28
     * bytes, which is the length test in aesDecrypt.
     */
    private static final int GCM_TAG_LENGTH = 16;


    /**
     * Post ids of the four seeded demo posts; getAllDemoPosts switches on these exact strings to
     * set each post's drawable.
     */
    private static final String DEMO_POST_1 = "DEMO_POST_1";
    private static final String DEMO_POST_2 = "DEMO_POST_2";
    private static final String DEMO_POST_3 = "DEMO_POST_3";
    private static final String DEMO_POST_4 = "DEMO_POST_4";

    /**
     * Currency code stored with newly seeded demo posts; getAllDemoPosts overwrites it with the
     * device locale's currency before returning them.
     */
    private static final String DEMO_CURRENCY = "USD";


    /**
     * Adds each contact to the broadcast by its id and skips a null or empty list; every contact
     * needs a local chat window, because the single-user overload dereferences the lookup result.
     */
    public static void addBroadcastParticipants(List<ContactBean> contactBeans, long broadCastGroupID) {
        if (contactBeans != null && contactBeans.size() > 0) {
            for (ContactBean participant : contactBeans) {
                addBroadcastParticipants(String.valueOf(participant.getId()), broadCastGroupID);
            }
        }
    }

    /**
     * Same walk keyed by each member's user JID, for membership lists that arrive as
     * BroadcastMembers.
     */
    public static void addBroadcastMembers(List<BroadcastMembers> contactBeans, long broadCastGroupID) {
        if (contactBeans != null && contactBeans.size() > 0) {
            for (BroadcastMembers participant : contactBeans) {
                addBroadcastMember(participant.getUserJid(), broadCastGroupID);
            }
        }
    }

    /**
     * Only forwards to the request class; no local rows are written here, and the outcome arrives
     * later through handleServerResponse.
     */
    public static void createBroadCast(Context activity, String broadCastID, String broadcastName, Set<String> broadCastParticipants, Object extraData, HandleServerResponse handleServerResponse) {
        new BroadCastCreateBAL(activity, handleServerResponse).postServerRequest(broadCastID, broadcastName, broadCastParticipants, extraData);
    }

    public static void updateBroadCastInfo(Context activity, String broadCastID, String broadcastName, Set<String> broadCastParticipants, Object extraData, HandleServerResponse handleServerResponse) {
        new BroadCastUpdateBAL(activity, handleServerResponse).postServerRequest(broadCastID, broadcastName, broadCastParticipants, extraData);
    }

    public static void removeBroadCastMember(Context activity, String broadCastID, Set<String> broadCastParticipants, HandleServerResponse serverResponse) {
        new BroadCastRemoveBAL(activity, serverResponse).postServerRequest(broadCastID, broadCastParticipants);
    }

    /**
     * Looks up the member's chat window and stores a link between the broadcast window id and the
     * member's window id; if getChatWindow finds nothing, the NullPointerException comes before
     * anything is written.
     */
    public static void addBroadcastMember(String userID, long broadCastGroupID) {
        long chatWindowID = DBAdapter.getInstance().getChatWindow(userID).getChatWindowId();
        BroadCastUser broadCastUser = new BroadCastUser();
        broadCastUser.setBroadCastWindowId(broadCastGroupID);
        broadCastUser.setUserChatWindowId(chatWindowID);
        DBAdapter.getInstance().replace(broadCastUser);
    }

    /**
     * Same steps as addBroadcastMember, reached from the ContactBean list overload.
     */
    public static void addBroadcastParticipants(String userID, long broadCastGroupID) {
        long chatWindowID = DBAdapter.getInstance().getChatWindow(userID).getChatWindowId();
        BroadCastUser broadCastUser = new BroadCastUser();
        broadCastUser.setBroadCastWindowId(broadCastGroupID);
        broadCastUser.setUserChatWindowId(chatWindowID);
        DBAdapter.getInstance().replace(broadCastUser);
    }

    /**
     * Resolves each stored link back to the member's chat window; links whose window no longer
     * exists are skipped, so the result can be shorter than the link list.
     */
    public static List<ChatWindow> getBroadCastParticipantChatwindow(long broadCastGroupID) {
        List<ChatWindow> broadChatWindowList = new ArrayList<>();
        List<BroadCastUser> broadCastUserList = DBAdapter.getInstance().getAllBroadCastUsers(broadCastGroupID);
        for (BroadCastUser broadCastUser : broadCastUserList) {
            ChatWindow chatWindow = DBAdapter.getInstance().getChatWindow(broadCastUser.getUserChatWindowId());
            if (chatWindow != null) {
                broadChatWindowList.add(chatWindow);
            }
        }
        return broadChatWindowList;
    }

    /**
     * Same walk as getBroadCastParticipantChatwindow, returning each member's source JID instead
     * of the window.
     */
    public static List<String> getBroadCastParticipants(long broadcastID) {
        List<String> broadChatWindowList = new ArrayList<>();
        List<BroadCastUser> broadCastUserList = DBAdapter.getInstance().getAllBroadCastUsers(broadcastID);
        for (BroadCastUser broadCastUser : broadCastUserList) {
            ChatWindow chatWindow = DBAdapter.getInstance().getChatWindow(broadCastUser.getUserChatWindowId());
            if (chatWindow != null) {
                broadChatWindowList.add(chatWindow.getSourceJid());
            }
        }
        return broadChatWindowList;
    }

    /**
     * Joins member nicknames with ", " and leaves no trailing separator, because the delimiter
     * starts empty and becomes ", " only after the first append; members Ana and Ben give "Ana,
     * Ben", and no members give "".
     */
    public static String getBroadCastParticipantNames(long broadCastGroupID) {
        StringBuilder builder = new StringBuilder();
        List<BroadCastUser> broadCastUserList = DBAdapter.getInstance().getAllBroadCastUsers(broadCastGroupID);
        String delimiter = "";
        for (BroadCastUser broadCastUser : broadCastUserList) {
            ChatWindow chatWindow = DBAdapter.getInstance().getChatWindow(broadCastUser.getUserChatWindowId());
            if (chatWindow != null) {
                builder.append(delimiter);
                builder.append(chatWindow.getNickname());
                delimiter = ", ";
            }
        }
        return builder.toString();
    }


    /**
     * Builds one ContactBean per stored participant of the group JID that still has a local chat
     * window, and attaches the participant record so callers can read its role.
     */
    public static List<ContactBean> getGroupParticipants(final String groupJid) {
        List<ContactBean> contactBeanList = new ArrayList<>();
        List<GroupParticipants> chatWindowList = DBAdapter.getInstance().getGroupParticipants(groupJid);
        for (GroupParticipants contact : chatWindowList) {
            ChatWindow chatWindow = DBAdapter.getInstance().getChatWindow(contact.getParticipantJid());
            if (chatWindow != null) {
                Uri imageUri = Uri.EMPTY;
                ContactBean contactBean = new ContactBean(chatWindow);
                contactBean.setId(chatWindow.getSourceJid());
                contactBean.setName(chatWindow.getNickname());
                contactBean.setGroupParticipant(contact);
                contactBeanList.add(contactBean);
            }
        }
        return contactBeanList;
    }

    /**
     * Does nothing without an XMPP connection object. Local cleanup runs before the server
     * request, so the broadcast leaves the UI even if that request later fails; the JID for the
     * request is read from the in-memory window, so deleting its row first does not affect it.
     */
    public static void deleteBroadcast(Context context, HandleServerResponse handle, ChatWindow chatWindow) {

        if (XmppClient.getInstance().getXMPPConnection() == null) {
            return;
        }

        if (chatWindow != null) {
            ImageUtility.removeAssets(chatWindow);
            // Participant links are looked up by the window id, so they are fetched and removed
            // before the window row itself is deleted.
            List<BroadCastUser> participantList = DBAdapter.getInstance().getAllBroadCastUsers(chatWindow.getChatWindowId());
            DBAdapter.getInstance().removeAllBroadCastParticipant(participantList);
            ApplicationStateData.getInstance().removeChatWindow(chatWindow.getSourceJid());
            ApplicationStateData.getInstance().removeFriend(chatWindow);
            GroupManager.getInstance().clearConversation(chatWindow.getChatWindowId());
            DBAdapter.getInstance().delete(chatWindow);
            new BroadCastDeleteBAL(context, handle).postServerRequest(chatWindow.getSourceJid());
        }
    }

    public static List<ChatWindow> getCommonGroups(String groupJid) {
        return DBAdapter.getInstance().getCommonGroups(groupJid);
    }

    /**
     * Joins the nicknames of the groups shared with the given JID with ", "; a null list gives an
     * empty string.
     */
    public static String getCommonGroupsNames(String groupjid) {
        List<ChatWindow> chatWindowList = DBAdapter.getInstance().getCommonGroups(groupjid);
        StringBuilder builder = new StringBuilder();
        if (chatWindowList != null) {
            String delimter = "";
            for (ChatWindow chatWindow : chatWindowList) {
                builder.append(delimter);
                builder.append(chatWindow.getNickname());
                delimter = ", ";
            }
        }
        return builder.toString();
    }

    public static List<GroupParticipants> getGroupParticipants(long groupChatWindowID) {
        return DBAdapter.getInstance().getGroupParticipants(groupChatWindowID);
    }

    /**
     * Reads nicknames from the participant table directly rather than from chat windows, so
     * participants with no local window still appear; a null list gives "".
     */
    public static String getGroupParticipantNames(final String groupJid) {
        List<GroupParticipants> chatWindowList = DBAdapter.getInstance().getGroupParticipants(groupJid);
        StringBuilder builder = new StringBuilder();
        if (chatWindowList != null) {
            String delimter = "";
            for (GroupParticipants chatWindow : chatWindowList) {
                builder.append(delimter);
                builder.append(chatWindow.getNickname());
                delimter = ", ";
            }
        }
        return builder.toString();
    }

    /**
     * Joins contact names with ", "; a null or empty list gives "".
     */
    public static String getGroupParticipantNames(List<ContactBean> participants) {
        StringBuilder builder = new StringBuilder();
        if (participants != null && participants.size() > 0) {
            String delimter = "";
            for (ContactBean contacts : participants) {
                builder.append(delimter);
                builder.append(contacts.getName());
                delimter = ", ";
            }
        }
        return builder.toString();
    }

    /**
     * Lists every group chat except the one with groupJid, marked as app contacts; entries missing
     * a nickname or JID are left out.
     */
    public static List<ContactBean> getAllGroupsList(final String groupJid) {
        List<ContactBean> contactBeanList = new ArrayList<>();
        List<ChatWindow> chatWindowList = DBAdapter.getInstance().getGroupChatList();
        for (ChatWindow chatWindow : chatWindowList) {
            if (!(chatWindow.getSourceJid().equals(groupJid))) {
                ContactBean contactBean = new ContactBean(chatWindow);
                contactBean.setId(chatWindow.getSourceJid());
                contactBean.setName(chatWindow.getNickname());
                contactBean.setIsRenvetoContact(true);
                if (chatWindow.getNickname() != null && chatWindow.getSourceJid() != null) {
                    contactBeanList.add(contactBean);
                }
            }
        }
        return contactBeanList;
    }

    /**
     * Exit is allowed when the group has no stored participants or when any participant has the
     * Admin or Owner affiliation. Participants Member and Admin give true; Member and Member give
     * false.
     */
    public static boolean allowExit(ChatWindow chatWindow) {
        boolean isOwnerAdmin = false;
        List<GroupParticipants> groupParticipants = RenvetoManager.getGroupParticipants(chatWindow.getChatWindowId());
        for (GroupParticipants groupParticipant : groupParticipants) {
            if (groupParticipant.getAffiliation().equals(GroupParticipants.Affiliations.Admin) || groupParticipant.getAffiliation().equals(GroupParticipants.Affiliations.Owner)) {
                isOwnerAdmin = true;
            }
        }
        boolean isExitAllow = true;
        if (groupParticipants.size() == 0 || isOwnerAdmin) {
            isExitAllow = true;
        } else {
            isExitAllow = false;
        }
        return isExitAllow;
    }

    /**
     * Lists every broadcast chat except the one with groupJid, each marked as an app contact.
     */
    public static List<ContactBean> getAllBroadCastList(final String groupJid) {
        List<ContactBean> contactBeanList = new ArrayList<>();
        List<ChatWindow> chatWindowList = DBAdapter.getInstance().getBroadCastChatList();
        for (ChatWindow chatWindow : chatWindowList) {
            if (!(chatWindow.getSourceJid().equals(groupJid))) {
                ContactBean contactBean = new ContactBean(chatWindow);
                contactBean.setId(chatWindow.getSourceJid());
                contactBean.setName(chatWindow.getNickname());
                contactBeanList.add(contactBean);
                contactBean.setIsRenvetoContact(true);
            }
        }
        return contactBeanList;
    }

    /**
     * Lists recent conversations except the one with groupJid, in the order DBAdapter returns
     * them.
     */
    public static List<ContactBean> getRecentChatList(final String groupJid) {
        List<ContactBean> contactBeanList = new ArrayList<>();
        List<ChatWindow> chatWindowList = DBAdapter.getInstance().getAllRecentConversations();
        for (ChatWindow chatWindow : chatWindowList) {
            if (!(chatWindow.getSourceJid().equals(groupJid))) {
                ContactBean contactBean = new ContactBean(chatWindow);
                contactBean.setId(chatWindow.getSourceJid());
                contactBean.setName(chatWindow.getNickname());
                contactBeanList.add(contactBean);
                contactBean.setIsRenvetoContact(true);
            }
        }
        return contactBeanList;
    }


    /**
     * Delegates to IncomingMessage.removeMessage with -1 to clear the pending notification state
     * for the JID.
     */
    public static void broadcastChatCountIntent(Context context, String sourceJid) {
        IncomingMessage.removeMessage(context, sourceJid, -1);
    }

    /**
     * The cast requires DBAdapter to return an ArrayList; any other List type would throw
     * ClassCastException.
     */
    public static ArrayList<Media> getAllMedia() {
        return ((ArrayList<Media>) DBAdapter.getInstance().getAllMedia());
    }

    public static ArrayList<Media> getAllMedia(long chatWindowId) {
        return ((ArrayList<Media>) DBAdapter.getInstance().getAllMedia(chatWindowId));
    }


    public static boolean isConnectedNotification(Context context) {
        return isConnectedNotification(context, true);
    }

    /**
     * A failed reachability test is confirmed with canConnectToInternet before giving up, so a
     * stale reachability flag alone does not block the user. After that the XMPP client must be
     * both connected and logged in. With showError true each failure shows its own toast, a
     * network error for the first case and a server connection error for the second.
     */
    public static boolean isConnectedNotification(Context context, Boolean showError) {
        if (!ConnectivityUtility.isNetworkReachable()) {
            LogUtility.debug(TAG, "DEV:: isConnectedNotification :: !ConnectivityUtility.isNetworkAvailable() ");
            boolean hasInternetAccess = ConnectivityUtility.getInstance().canConnectToInternet(context);
            LogUtility.debug(TAG, "DEV:: isConnectedNotification :: canConnectToInternet " + hasInternetAccess);
            if (!hasInternetAccess) {
                if (showError) {
                    AlertDialogAndNotificationUtility.showToastMessageNetWorkerror(context);
                }
                return false;
            }
        }
        boolean isLoggedIn = XmppClient.getInstance().isLoggedIn();
        boolean isConnected = XmppClient.getInstance().isConnected(false);
        if (!isConnected || !isLoggedIn) {
            LogUtility.debug(TAG, "!XmppClient.getInstance().isConnected() " + isConnected + " !XmppClient.getInstance().isLoggedIn() " + isLoggedIn);
            if (showError) {
                AlertDialogAndNotificationUtility.showToastMessageShortCentre(context, context.getString(R.string.ERROR_SERVER_CONNECTION));
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Only probes internet access and ignores XMPP state, unlike isConnectedNotification.
     */
    public static boolean isConnected(Context context) {
        return ConnectivityUtility.getInstance().canConnectToInternet(context);
    }

    /**
     * A null context falls back to the application context, and the connect action is sent only
     * when ApplicationStateData reports the service is not running, so repeat calls do not queue
     * duplicate connects.
     */
    public static void startXmppService(Context context) {
        if (context == null) {
            context = ApplicationStateData.getInstance().getApplicationContext();
        }
        if (!ApplicationStateData.getInstance().isXmppServiceRunning()) {
            ApplicationStateManagementUtility.startService(WivaMessageService.class, context, "com.synozo.action.CONNECT");
        }
    }

    /**
     * Always returns exactly five colors, black by default; copying Arrays.asList into an
     * ArrayList lets callers add or remove entries, which the fixed-size view would reject.
     */
    public static List<Integer> getRecentColors() {
        Integer[] colorsArray = new Integer[5];
        colorsArray[0] = Color.BLACK;
        colorsArray[1] = Color.BLACK;
        colorsArray[2] = Color.BLACK;
        colorsArray[3] = Color.BLACK;
        colorsArray[4] = Color.BLACK;
        List<Integer> colorList = Arrays.asList(colorsArray);
        colorList = new ArrayList<>(colorList);

        List<KeyValuePair> keyValuePairs = DBAdapter.getInstance().getRecentColors();
        if (keyValuePairs != null && keyValuePairs.size() > 0) {
            // A missing or unreadable entry keeps the last color read
            int color = Color.BLACK;
            // Stored pairs map to slots by position. With stored values "255" and "512" only, slot
            // 0 gets 255 and slots 1 to 4 get 512. A value that fails to parse leaves its own slot
            // black, since set is skipped, while color keeps the previous value for the slots
            // after it.
            for (int index = 0; index < 5; index++) {
                try {
                    if (keyValuePairs.size() > index) {
                        color = Integer.valueOf(keyValuePairs.get(index).getValue());
                    }
                    colorList.set(index, color);
                } catch (Exception ignore) {
                }
            }
        }
        return colorList;
    }

    /**
     * Writes keys RecentColor_0 to RecentColor_4 from the first five entries; a list shorter than
     * five throws IndexOutOfBoundsException after the earlier keys were already written.
     */
    public static void setRecentColors(List<Integer> colorList) {
        List<KeyValuePair> keyValuePairList = new ArrayList<KeyValuePair>();
        KeyValuePair keyValuePair = new KeyValuePair();
        for (int index = 0; index < 5; index++) {
            keyValuePair.setKey("RecentColor_" + index);
            keyValuePair.setValue(String.valueOf(colorList.get(index)));
            keyValuePairList.add(keyValuePair);
            DBAdapter.getInstance().replace(keyValuePair);
        }
    }

    /**
     * Defaults to 1 when nothing is stored or the stored text is not an integer;
     * setPointSizeEraser writes the same setting back as a decimal string.
     */
    public static Integer getPointSizeEraser() {
        int pointSize = 1;
        KeyValuePair keyValuePair = DBAdapter.getInstance().getPointSizeEraser();
        if (keyValuePair != null) {
            try {
                pointSize = Integer.valueOf(keyValuePair.getValue());
            } catch (Exception ignore) {
            }
        }
        return pointSize;
    }

    public static void setPointSizeEraser(int pointSize) {
        KeyValuePair keyValuePair = new KeyValuePair();
        keyValuePair.setKey("KEY_POINT_SIZE_ERASER");
        keyValuePair.setValue(String.valueOf(pointSize));
        DBAdapter.getInstance().replace(keyValuePair);
    }

    /**
     * Same default-to-1 rule as getPointSizeEraser, for the color brush size.
     */
    public static Integer getPointSizeColor() {
        int pointSize = 1;
        KeyValuePair keyValuePair = DBAdapter.getInstance().getPointSizeColor();
        if (keyValuePair != null) {
            try {
                pointSize = Integer.valueOf(keyValuePair.getValue());
            } catch (Exception ignore) {
            }
        }
        return pointSize;
    }

    public static void setPointSizeColor(int pointSize) {
        KeyValuePair keyValuePair = new KeyValuePair();
        keyValuePair.setKey("KEY_POINT_SIZE_COLOR");
        keyValuePair.setValue(String.valueOf(pointSize));
        DBAdapter.getInstance().replace(keyValuePair);
    }

    /**
     * Same default-to-1 rule, for the color selector position written by setColorSelectorProgress.
     */
    public static Integer getColorSelectorProgress() {
        int progress = 1;
        KeyValuePair keyValuePair = DBAdapter.getInstance().getColorSelectorProgress();
        if (keyValuePair != null) {
            try {
                progress = Integer.valueOf(keyValuePair.getValue());
            } catch (Exception ignore) {
            }
        }
        return progress;
    }

    public static void setColorSelectorProgress(int progress) {
        KeyValuePair keyValuePair = new KeyValuePair();
        keyValuePair.setKey("KEY_COLOR_SELECTOR_PROGRESS");
        keyValuePair.setValue(String.valueOf(progress));
        DBAdapter.getInstance().replace(keyValuePair);
    }

    /**
     * Toggles the flag and hands the window to ApplicationStateData.setChatWindow so the change is
     * kept; calling twice restores the original state.
     */
    public static void muteConversation(ChatWindow chatWindow) {
        chatWindow.setIsMute(!chatWindow.isMute());
        ApplicationStateData.getInstance().setChatWindow(chatWindow);
    }

    /**
     * Clears the content of every conversation in the friend list; the chat windows themselves
     * stay.
     */
    public static void clearAllConversations(Context context) {
        ArrayList<ContactBean> contactsArrayList = ApplicationStateData.getInstance().getFriendArrayList();
        for (ContactBean contact : contactsArrayList) {
            clearConversation(context, contact.getChatWindow());
        }
    }

    /**
     * Order matters: notification state first, then chat rows, then media files on disk before
     * their media rows, because the file paths come from those rows. Locations and shared contacts
     * follow, and finally the cached preview is blanked so lists stop showing deleted text.
     * File.delete failures are ignored.
     */
    public static void clearConversation(Context context, ChatWindow chatWindow) {
        long chatWindowId = chatWindow.getChatWindowId();
        broadcastChatCountIntent(context, chatWindow.getSourceJid());
        DBAdapter.getInstance().removeChatList(chatWindowId);

        List<Media> medialist = DBAdapter.getInstance().getAllMedia(chatWindowId);
        for (Media media : medialist) {
            File image = new File(media.getRelativePath());
            image.delete();
        }

        DBAdapter.getInstance().removeAllMedia(chatWindowId);
        DBAdapter.getInstance().removeAllLocations(chatWindowId);
        DBAdapter.getInstance().removeAllSharedContacts(chatWindowId);

        if (ApplicationStateData.getInstance().inFriendMap(chatWindow)) {
            ApplicationStateData.getInstance().getFriend(chatWindowId).getChatWindow().setLastMessage("");
            ApplicationStateData.getInstance().getFriend(chatWindowId).getChatWindow().setLastMessageSender("");
        }
    }

    /**
     * Clears the content, then marks the window not started and removes it from the friend list so
     * it drops out of the recent list; the window record itself is kept.
     */
    public static void deleteConversation(Context context, ChatWindow chatWindow) {
        clearConversation(context, chatWindow);
        ApplicationStateData applicationStateData = ApplicationStateData.getInstance();

        chatWindow.setStarted(false);
        applicationStateData.setChatWindow(chatWindow);
        applicationStateData.removeFriend(chatWindow);

    }


    /**
     * Deletes the media file first while its path is still known, then the message and each
     * attachment row keyed by the message id; that id must be a Long or the cast throws.
     */
    public static void deleteMessage(RenvetoMessage message) {
        final Media media = message.getMedia();
        if (media != null) {
            File image = new File(media.getRelativePath());
            image.delete();
        }
        DBAdapter.getInstance().delete(message);
        DBAdapter.getInstance().removeMedia((Long) message.getId());
        DBAdapter.getInstance().removeLocation((Long) message.getId());
        DBAdapter.getInstance().removeSharedContact((Long) message.getId());
    }

    public static void setFavorite(ChatWindow chatWindow) {
        chatWindow.setFavourite(!chatWindow.isFavourite());
        ApplicationStateData.getInstance().setChatWindow(chatWindow);
    }

    /**
     * Picks the info screen by chat type, group before broadcast, with the single-contact screen
     * as default; every screen receives the JID under the key GROUP_JID.
     */
    public static void openContactInfo(Context context, ChatWindow chatWindow) {
        Map<String, Object> map = new HashMap<>();
        map.put("GROUP_JID", chatWindow.getSourceJid());
        Class<?> destination = ContactInfoActivity.class;

        if (chatWindow.isGroupChat()) {
            destination = GroupInfoActivity.class;
        } else if (chatWindow.isBroadCastChat()) {
            destination = BroadCastInfoActivity.class;
        }

        ApplicationStateManagementUtility.launchActivity(context, destination, (java.io.Serializable) map);
    }


    /**
     * Stores a local message of type 2, putting the caller's type into the contact id field and
     * using the server-adjusted timestamp, then makes the body the window's preview with an empty
     * sender. The returned object is the one that was inserted.
     */
    public static RenvetoMessage addInlineMessage(ChatWindow chatWindow, String body, int type, boolean outgoing, int eventItem) {
        RenvetoMessage renvetoMessage = new RenvetoMessage();
        renvetoMessage.setFrom("");
        renvetoMessage.setReceiptId("");
        renvetoMessage.setChatWindow(chatWindow);
        renvetoMessage.setMessageType(2);
        renvetoMessage.setBody(body);
        renvetoMessage.setContactId(type);
        renvetoMessage.setTimeStamp(RenvetoManager.getCurrentTime());
        renvetoMessage.setOutGoing(outgoing);
        renvetoMessage.setEventItem(eventItem);
        DBAdapter.getInstance().insert(renvetoMessage);

        chatWindow.setLastMessage(body);
        chatWindow.setLastMessageSender("");

        ApplicationStateData.getInstance().setChatWindow(chatWindow);
        return renvetoMessage;
    }

    /**
     * Message timestamps are server-adjusted seconds; getAdjustedTime turns them back into device
     * milliseconds before formatting. A null message gives null.
     */
    public static String getDateHeader(RenvetoMessage message, Context context) {
        if (message == null) {
            return null;
        }
        return DateTimeUtility.formatChatListDate(new Date(RenvetoManager.getAdjustedTime(message.getTimeStamp())), context);
    }

    /**
     * The same listener serves both the settings and the skip button, so it must tell them apart
     * by the button argument it receives.
     */
    private static void launchCustomPermissionMessage(final Activity context, String message, DialogInterface.OnClickListener onClickListener) {

        AlertDialogAndNotificationUtility.showConfirmationDialog(context, message,
                context.getString(R.string.settings),
                context.getString(R.string.skip),
                onClickListener,
                onClickListener, "", false);
    }

    /**
     * shouldShowRequestPermissionRationale returns false both before the first request and after
     * the user chose not to be asked again. The stored first-time flag separates the two: the
     * first time, the system dialog opens directly; later, a false rationale means the system
     * dialog will not appear, so the custom dialog offering settings is shown instead.
     * requestContactPermissions sets that flag.
     */
    public static void showContactPermissions(final Activity context, DialogInterface.OnClickListener onClickListener) {

        if (ApplicationStateData.getInstance().isPermissionsShownFirstTime(android.Manifest.permission_group.CONTACTS)) {
            requestContactPermissions(context);
            return;
        }

        boolean showReason = !ActivityCompat.shouldShowRequestPermissionRationale(context, android.Manifest.permission.READ_CONTACTS);

        if (showReason) {
            launchCustomPermissionMessage(context, context.getString(R.string.permission_reason_contact), onClickListener);
        } else {
            requestContactPermissions(context);
        }
    }

    /**
     * The first-time flag is set before the request. Later the custom dialog appears unless both
     * the camera and microphone rationales are true. Its text names what is missing: camera and
     * microphone when neither is granted, microphone when only the camera is granted, otherwise
     * the camera text.
     */
    public static void showVideoCallPermissions(final Activity context, int resultCode, DialogInterface.OnClickListener onClickListener) {

        if (ApplicationStateData.getInstance().isPermissionsShownFirstTime(android.Manifest.permission_group.CAMERA)) {
            ApplicationStateData.getInstance().setPermissionsShownFirstTime(android.Manifest.permission_group.CAMERA);
            requestVideoCallPermission(context, resultCode);
            return;
        }

        boolean showReason = !(ActivityCompat.shouldShowRequestPermissionRationale(context, android.Manifest.permission.CAMERA) && ActivityCompat.shouldShowRequestPermissionRationale(context, android.Manifest.permission.RECORD_AUDIO));

        if (showReason) {
            boolean showMicrophone = false;
            String reasonMessage = context.getString(R.string.permission_reason_camera);
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                showMicrophone = true;
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                if (showMicrophone) {
                    reasonMessage = context.getString(R.string.permission_reason_camera_microphone);
                }
            } else {
                if (showMicrophone) {
                    reasonMessage = context.getString(R.string.permission_reason_microphone);
                }
            }

            launchCustomPermissionMessage(context, reasonMessage, onClickListener);

        } else {
            requestVideoCallPermission(context, resultCode);
        }
    }

    /**
     * Same first-time and rationale pattern as showContactPermissions, for the microphone alone.
     */
    public static void showAudioCallPermissions(final Activity context, int resultCode, DialogInterface.OnClickListener onClickListener) {

        if (ApplicationStateData.getInstance().isPermissionsShownFirstTime(android.Manifest.permission_group.MICROPHONE)) {
            ApplicationStateData.getInstance().setPermissionsShownFirstTime(android.Manifest.permission_group.MICROPHONE);
            requestAudioCallPermission(context, resultCode);
            return;
        }

        boolean showReason = !ActivityCompat.shouldShowRequestPermissionRationale(context, android.Manifest.permission.RECORD_AUDIO);

        if (showReason) {
            launchCustomPermissionMessage(context, context.getString(R.string.permission_reason_microphone), onClickListener);

        } else {
            requestAudioCallPermission(context, resultCode);
        }
    }

    /**
     * The request code comes back in onRequestPermissionsResult, so callers match the result by
     * it.
     */
    public static void requestAudioCallPermission(final Activity context, int resultCode) {
        ActivityCompat.requestPermissions(context,
                new String[]{Manifest.permission.RECORD_AUDIO},
                resultCode);
    }

    /**
     * Camera and microphone are requested in one system dialog under the caller's code.
     */
    public static void requestVideoCallPermission(final Activity context, int resultCode) {
        ActivityCompat.requestPermissions(context,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                resultCode);
    }


    /**
     * Counts as first time if either camera or storage has not been asked; both flags are then
     * set. The custom dialog appears only when neither rationale is true, and its text picks
     * camera plus storage, storage alone, or camera, following the same grant checks as
     * showVideoCallPermissions.
     */
    public static void showCameraPermissions(final Activity context, int requestCode, int resultCode, DialogInterface.OnClickListener onClickListener) {
        if (ApplicationStateData.getInstance().isPermissionsShownFirstTime(android.Manifest.permission_group.CAMERA) || ApplicationStateData.getInstance().isPermissionsShownFirstTime(android.Manifest.permission_group.STORAGE)) {
            ApplicationStateData.getInstance().setPermissionsShownFirstTime(android.Manifest.permission_group.CAMERA);
            ApplicationStateData.getInstance().setPermissionsShownFirstTime(android.Manifest.permission_group.STORAGE);
            requestCameraPermissions(context, resultCode);
            return;
        }

        boolean showReason = !ActivityCompat.shouldShowRequestPermissionRationale(context, android.Manifest.permission.CAMERA) && !ActivityCompat.shouldShowRequestPermissionRationale(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (showReason) {
            boolean showStorage = false;
            String reasonMessage = context.getString(R.string.permission_reason_camera);

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                showStorage = true;
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                if (showStorage) {
                    reasonMessage = context.getString(R.string.permission_reason_camera_storage);
                }
            } else {
                if (showStorage) {
                    reasonMessage = context.getString(R.string.permission_reason_storage);
                }
            }

            launchCustomPermissionMessage(context, reasonMessage, onClickListener);

        } else {
            requestCameraPermissions(context, resultCode);
        }

    }

    /**
     * Storage-only version of the first-time and rationale pattern; the request asks for write and
     * read storage together.
     */
    public static void showStoragePermissions(final Activity context, int requestCode, int resultCode, DialogInterface.OnClickListener onClickListener) {
        if (ApplicationStateData.getInstance().isPermissionsShownFirstTime(android.Manifest.permission_group.STORAGE)) {
            ApplicationStateData.getInstance().setPermissionsShownFirstTime(android.Manifest.permission_group.STORAGE);
            requestPermissions(context, resultCode);
            return;
        }

        boolean showRequest = !ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (showRequest) {
            launchCustomPermissionMessage(context, context.getString(R.string.permission_reason_storage), onClickListener);
        } else {
            requestPermissions(context, resultCode);
        }
    }

    /**
     * Uses the standard location reason text as the dialog message.
     */
    public static void showLocationPermissions(final Activity context, int resultCode, DialogInterface.OnClickListener onClickListener) {
        showLocationPermissions(context, resultCode, onClickListener, context.getString(R.string.permission_reason_location));
    }

    /**
     * The coarse location rationale decides which path runs, and the request asks for coarse and
     * fine location together.
     */
    public static void showLocationPermissions(final Activity context, int resultCode, DialogInterface.OnClickListener onClickListener, String reasonMessage) {

        if (ApplicationStateData.getInstance().isPermissionsShownFirstTime(android.Manifest.permission_group.LOCATION)) {
            ApplicationStateData.getInstance().setPermissionsShownFirstTime(android.Manifest.permission_group.LOCATION);
            requestLocationPermissions(context, resultCode);
            return;
        }

        boolean showRequest = !ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (showRequest) {
            launchCustomPermissionMessage(context, reasonMessage, onClickListener);
        } else {
            requestLocationPermissions(context, resultCode);
        }
    }

    /**
     * Each first-time flag is checked on its own, so the first call marks the microphone, a later
     * call marks storage if no other prompt has, and only after both are marked does the rationale
     * check run. The dialog text picks microphone plus storage, storage alone, or microphone.
     */
    public static void showAudioPermissions(final Activity context, int resultCode, DialogInterface.OnClickListener onClickListener) {

        if (ApplicationStateData.getInstance().isPermissionsShownFirstTime(android.Manifest.permission_group.MICROPHONE)) {
            ApplicationStateData.getInstance().setPermissionsShownFirstTime(android.Manifest.permission_group.MICROPHONE);
            requestAudioPermissions(context, resultCode);
            return;
        }

        if (ApplicationStateData.getInstance().isPermissionsShownFirstTime(android.Manifest.permission_group.STORAGE)) {
            ApplicationStateData.getInstance().setPermissionsShownFirstTime(android.Manifest.permission_group.STORAGE);
            requestAudioPermissions(context, resultCode);
            return;
        }

        boolean showReason = !ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.RECORD_AUDIO) && !ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (showReason) {
            boolean showStorage = false;
            String reasonMessage = context.getString(R.string.permission_reason_microphone);
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                showStorage = true;
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                if (showStorage) {
                    reasonMessage = context.getString(R.string.permission_reason_microphone_storage);
                }
            } else {
                if (showStorage) {
                    reasonMessage = context.getString(R.string.permission_reason_storage);
                }
            }

            launchCustomPermissionMessage(context, reasonMessage, onClickListener);

        } else {
            requestAudioPermissions(context, resultCode);
        }

    }

    /**
     * Runs the opposite way from the other prompts and keeps no first-time flag: a false rationale
     * goes straight to the system request, and a true one shows the custom dialog with the
     * phone-call reason.
     */
    public static void showPhoneCallPermissions(final Activity context, int requestCode, int resultCode, DialogInterface.OnClickListener onClickListener) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("REASON_TEXT", context.getString(R.string.permission_reason_phone_call));
        boolean showRequest = !ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.CALL_PHONE);

        if (showRequest) {
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CALL_PHONE}, resultCode);
        } else {
            launchCustomPermissionMessage(context, context.getString(R.string.permission_reason_phone_call), onClickListener);
        }
    }

    /**
     * Marks contacts as asked before requesting under code 112; the result reaches the activity
     * with that code.
     */
    public static void requestContactPermissions(Activity activity) {
        ApplicationStateData.getInstance().setPermissionsShownFirstTime(android.Manifest.permission_group.CONTACTS);
        ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.READ_CONTACTS},
                112);
    }

    /**
     * Marks storage and contacts as asked and requests all three permissions under code 112, so
     * one result covers them.
     */
    public static void requestPermissions(Activity activity) {
        ApplicationStateData.getInstance().setPermissionsShownFirstTime(android.Manifest.permission_group.STORAGE);
        ApplicationStateData.getInstance().setPermissionsShownFirstTime(android.Manifest.permission_group.CONTACTS);
        ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                112);
    }

    /**
     * Marks storage as asked and requests write and read storage under the caller's code.
     */
    public static void requestPermissions(Activity activity, int resultCode) {
        ApplicationStateData.getInstance().setPermissionsShownFirstTime(android.Manifest.permission_group.STORAGE);
        ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                resultCode);
    }

    /**
     * Sets no first-time flag; showAudioPermissions marks the flags before calling it. Storage and
     * microphone are requested together.
     */
    public static void requestAudioPermissions(Activity activity, int resultCode) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                resultCode);
    }

    public static void requestLocationPermissions(Activity activity, int resultCode) {
        ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                resultCode);
    }

    public static void requestCameraPermissions(Activity activity, int resultCode) {
        ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                resultCode);
    }

    public static void ShowOnDenyMessage(Activity activity, View view) {
    }

    /**
     * Logs the invite analytics event, then opens the invite dialog with no prefilled phone number
     * or email.
     */
    public static void ShareInvite(Activity view) {
        addEvent(view, ANALYTICS_INVITE_SCREEN_SUCCESSFUL);
        ShareInvite(view, view.getString(R.string.invite), null);
    }

    private static final String ANALYTICS_INVITE_SCREEN_SUCCESSFUL = "invite_screen_successful";


    public static void ShareInvite(Activity activity, String text, DialogInterface.OnClickListener onClickListener) {
        ShareInvite(activity, text, null, null, true, onClickListener);
    }

    /**
     * Every invite variant ends here, supplying the SMS, email and subject templates from
     * resources to the invite dialog.
     */
    public static void ShareInvite(Activity activity, String text, String phoneNumber, String emails, boolean checkListener, DialogInterface.OnClickListener onClickListener) {
        AlertDialogAndNotificationUtility.openInviteDialog(activity, text, phoneNumber, emails, checkListener,
                activity.getString(R.string.invite_text_sms), activity.getString(R.string.invite_text_email), activity.getString(R.string.invite_text_subject), null, onClickListener);
    }


    /**
     * Checks the package against the email invite list resource.
     */
    public static boolean isInviteEmailApps(Context context, String packageName) {
        return RenvetoManager.isPresentInAllowedSharingApps(context, packageName, R.array.inviteEmailApps);
    }


    public static boolean isInviteSmsApps(Context context, String packageName) {
        return RenvetoManager.isPresentInAllowedSharingApps(context, packageName, R.array.inviteSmsApps);
    }

    public static boolean isPresentInAllowedSharingApps(Context context, String packageName) {
        return RenvetoManager.isPresentInAllowedSharingApps(context, packageName, R.array.sharingAppsToShow);
    }

    public static boolean isPresentInAllowedSmsSharingApps(Context context, String packageName) {
        return RenvetoManager.isPresentInAllowedSharingApps(context, packageName, R.array.sharingSmsAppsToShow);
    }

    public static boolean isPresentInAllowedEmailSharingApps(Context context, String packageName) {
        return RenvetoManager.isPresentInAllowedSharingApps(context, packageName, R.array.sharingEmailAppsToShow);
    }

    /**
     * Case-insensitive match of the package name against a string-array resource, so
     * "COM.EXAMPLE.MAIL" matches an entry "com.example.mail"; an empty array gives false.
     */
    public static boolean isPresentInAllowedSharingApps(Context context, String packageName, int value) {
        String[] allowedApps = context.getResources().getStringArray(value);
        for (String appName : allowedApps) {
            if (packageName.equalsIgnoreCase(appName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the values of contact type 1 with ", ". Entries (1, "555"), (2, "a@b"), (1, "777")
     * give "555, 777", and getEmails gives "a@b" for the same list.
     */
    public static String getPhoneNumbers(List<ContactBase> contactDatas) {
        StringBuilder builder = new StringBuilder();
        String delimiter = "";
        for (ContactBase contactData : contactDatas) {
            if (contactData.getContactType() == 1) {
                builder.append(delimiter);
                builder.append(contactData.getContactDataValue());
                delimiter = ", ";
            }
        }
        return builder.toString();
    }

    public static String getEmails(List<ContactBase> contactDatas) {
        StringBuilder builder = new StringBuilder();
        String delimiter = "";
        for (ContactBase contactData : contactDatas) {
            if (contactData.getContactType() == 2) {
                builder.append(delimiter);
                builder.append(contactData.getContactDataValue());
                delimiter = ", ";
            }
        }
        return builder.toString();
    }

    /**
     * Prefills the invite with the contact's numbers and emails and passes checkListener as false.
     */
    public static void ShareInvite(Activity activity, List<ContactBase> contactDatas) {
        String phoneNumbers = getPhoneNumbers(contactDatas);
        String emails = getEmails(contactDatas);
        RenvetoManager.ShareInvite(activity, activity.getResources().getString(R.string.tell_a_friend), phoneNumbers, emails, false, null);
    }

    /**
     * Builds the shared-contact JSON with the keys names, numbers, emails, socials, messengers and
     * avatar, each holding a list; socials is always empty here. With a device id the fields come
     * from the device address book and the display name from getDisplayName; otherwise one name
     * entry holds the chat name or Unnamed. As a side effect the bean receives the display name,
     * the map and the JID.
     */
    public static String getChatContent(Context context, ContactBean contactData, ShareContactBean shareContactBean) {
        Gson gson = new Gson();
        Map<String, List<ContactBase>> map = new HashMap<String, List<ContactBase>>();
        Map<String, Object> chatContent = new HashMap<String, Object>();
        List<ContactBase> emails = new ArrayList<>();
        List<ContactBase> numbers = new ArrayList<>();
        List<ContactBase> names = new ArrayList<>();
        List<ContactBase> socials = new ArrayList<>();
        List<ContactBase> messengers = new ArrayList<>();
        List<ContactBase> avatar = new ArrayList<>();
        String ContactDisplayName = "";
        if (contactData.getDeviceId() != null) {
            numbers = ContactsManagerUtil.readContactInfoNumbers(context, contactData.getDeviceId());
            emails = ContactsManagerUtil.readContactInfoEmails(context, contactData.getDeviceId());
            names = ContactsManagerUtil.readContactInfoNames(context, contactData.getDeviceId());
            ContactDisplayName = getDisplayName(context, names);
        } else {
            if (!contactData.getName().isEmpty()) {
                ContactDisplayName = contactData.getName();
            } else {
                ContactDisplayName = context.getString(R.string.Unnamed);
            }
            // The "First Name" title is what getDisplayName matches, so a receiver rebuilds the
            // same display name from this single entry.
            ContactBase contactBase = new ContactBase(5, "First Name", ContactDisplayName, ContactData.CONTACT_DATA_NAMES);
            names.add(contactBase);
        }
        shareContactBean.setContactDisplayName(ContactDisplayName);

        if (shareContactBean.getAvatar() != null) {
            String image = shareContactBean.getAvatar();
            String name = "avatar";
            ContactBase contactBase = new ContactBase(1, name, image, ContactData.CONTACT_DATA_AVATAR);
            avatar.add(contactBase);
        }

        // Adds a messenger entry holding the contact's JID under the fixed title that
        // getShareContact searches for, so a receiver can link the card back to a chat.
        if (contactData.isRenvetoContact() && contactData.getChatWindow() != null) {
            String id = "Localily";
            ContactBase contactBase = new ContactBase(4, id, contactData.getChatWindow().getSourceJid(), ContactData.CONTACT_DATA_MESSENGER);
            messengers.add(contactBase);
            shareContactBean.setContactJid(contactData.getChatWindow().getSourceJid());

        }

        map.put("names", names);
        map.put("numbers", numbers);
        map.put("emails", emails);
        map.put("socials", socials);
        map.put("messengers", messengers);
        map.put("avatar", avatar);

        chatContent.putAll(map);

        shareContactBean.setContactInfoMap(map);
        String json = gson.toJson(chatContent);
        return json;
    }


    /**
     * Reverse of getChatContent for a received card. The names, avatar and messengers lists must
     * be non-null, since size is called on them. Only the first avatar entry is used, the JID
     * comes from the first messenger whose title matches the fixed one ignoring case, and the
     * lists are written back to JSON as the bean's chat content.
     */
    public static ShareContactBean getShareContact(Context context, ContactMessageExtension contactMessageExtension) {
        Gson gson = new Gson();
        Map<String, List<ContactBase>> map = new HashMap<String, List<ContactBase>>();
        Map<String, Object> chatContent = new HashMap<String, Object>();
        List<ContactBase> names = contactMessageExtension.getNames();
        List<ContactBase> numbers = contactMessageExtension.getNumbers();
        List<ContactBase> emails = contactMessageExtension.getEmails();
        List<ContactBase> socials = contactMessageExtension.getSocials();
        List<ContactBase> messengers = contactMessageExtension.getMessengers();
        List<ContactBase> avatar = contactMessageExtension.getAvatar();

        map.put("names", names);
        map.put("numbers", numbers);
        map.put("emails", emails);
        map.put("socials", socials);
        map.put("messengers", messengers);
        map.put("avatar", avatar);

        chatContent.putAll(map);

        ShareContactBean shareContactBean = new ShareContactBean();
        shareContactBean.setContactInfoMap(map);
        if (avatar.size() > 0) {
            String image = avatar.get(0).getValue();
            shareContactBean.setAvatar(image);
        }

        if (messengers.size() > 0) {
            for (ContactBase messenger : messengers) {
                if (messenger.getContactDataTypeTitle().equalsIgnoreCase("Localily")) {
                    shareContactBean.setContactJid(messenger.getContactDataValue());
                    break;
                }
            }
        }
        String json = gson.toJson(chatContent);
        shareContactBean.setChatContent(json);
        shareContactBean.setContactDisplayName(getDisplayName(context, names));

        return shareContactBean;
    }

    /**
     * Title-matched fields are collected and later entries overwrite earlier ones; First and Last
     * Name are matched a second time ignoring case so lower-case titles still count. The name is
     * first plus space plus last; when both are empty it falls through middle, nick, company, then
     * Unnamed. First "Ana" and Last "Lee" give "Ana Lee"; only Company "Acme" gives "Acme". An
     * empty list returns "".
     */
    private static String getDisplayName(Context context, List<ContactBase> names) {
        String contactDisplayName = "";
        if (names.size() > 0) {
            String firstName = "";
            String middleName = "";
            String lastName = "";
            String nickName = "";
            String company = "";

            for (ContactBase contactData : names) {
                if (contactData.getContactDataTypeTitle().equals("First Name")) {
                    firstName = contactData.getContactDataValue();
                } else if (contactData.getContactDataTypeTitle().equals("Middle Name")) {
                    middleName = contactData.getContactDataValue();
                } else if (contactData.getContactDataTypeTitle().equals("Last Name")) {
                    lastName = contactData.getContactDataValue();
                } else if (contactData.getContactDataTypeTitle().equals("Nick Name")) {
                    nickName = contactData.getContactDataValue();
                } else if (contactData.getContactDataTypeTitle().equals("Company")) {
                    company = contactData.getContactDataValue();
                }

                if (contactData.getContactDataTypeTitle().equalsIgnoreCase("First Name")) {
                    firstName = contactData.getContactDataValue();
                }
                if (contactData.getContactDataTypeTitle().equalsIgnoreCase("Last Name")) {
                    lastName = contactData.getContactDataValue();
                }
            }

            if (!firstName.isEmpty()) {
                firstName = firstName + " ";
            }
            contactDisplayName = firstName + lastName;
            if (contactDisplayName.isEmpty()) {
                contactDisplayName = middleName;
                if (contactDisplayName.isEmpty()) {
                    contactDisplayName = nickName;
                    if (contactDisplayName.isEmpty()) {
                        contactDisplayName = company;
                        if (contactDisplayName.isEmpty()) {
                            contactDisplayName = context.getString(R.string.Unnamed);
                        }
                    }
                }
            }
        }
        return contactDisplayName;
    }


    /**
     * The TypeToken keeps the generic type, so Gson builds ContactBase elements rather than plain
     * maps; malformed JSON throws JsonSyntaxException and a null string gives null.
     */
    public static Map<String, List<ContactBase>> getContactInfoMap(Context context, String json) {
        Map<String, List<ContactBase>> contactInfoMap = new HashMap<String, List<ContactBase>>();
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, List<ContactBase>>>() {
        }.getType();
        contactInfoMap = gson.fromJson(json, type);
        return contactInfoMap;
    }

    /**
     * Sends the connectivity action with a CONNECTED boolean extra for receivers to react to; a
     * null context is ignored.
     */
    public static void sendConnectionBroadCast(Context context, boolean isConnected) {
        if (context != null) {
            Intent intent = new Intent("com.synozo.connectivity.action");
            intent.putExtra("CONNECTED", isConnected);
            context.sendBroadcast(intent);
        }
    }

    /**
     * One listener serves both dialog buttons: the positive button opens the insert-new-contact
     * intent, and any other button opens the edit-existing-contact intent with the same rows and
     * extras.
     */
    private static class AddContactOnClickListener implements DialogInterface.OnClickListener {
        private Activity activity;
        private ArrayList<ContentValues> data;
        private Bundle extras;

        private AddContactOnClickListener(Activity activity, ArrayList<ContentValues> data, Bundle extras) {
            this.data = data;
            this.activity = activity;
            this.extras = extras;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (i == DialogInterface.BUTTON_POSITIVE) {
                AlertDialogAndNotificationUtility.openInsertContactIntent(activity, data, extras);
            } else {
                AlertDialogAndNotificationUtility.openEditContactIntent(activity, data, extras);
            }
        }
    }

    /**
     * The same listener is passed for both buttons, so the chosen button alone decides between a
     * new and an existing contact.
     */
    public static void addContact(Activity activity, ArrayList<ContentValues> data, Bundle extras) {
        AddContactOnClickListener addContactOnClickListener = new AddContactOnClickListener(activity, data, extras);
        AlertDialogAndNotificationUtility.showDialog(activity, activity.getString(R.string.ADD_NEW_EXIST_COTACT),
                activity.getString(R.string.new_contact), activity.getString(R.string.existing_contact),
                null,
                addContactOnClickListener, addContactOnClickListener, null);
    }

    /**
     * Turns a card map into contact provider rows. Company becomes an organization row, nickname a
     * nickname row, and every other name entry a structured-name row keyed by its own title and
     * appended to the name extra, so First "Ana" and Last "Lee" give " Ana Lee" with a leading
     * space. Emails and numbers become typed rows with label and value, and missing keys are
     * skipped.
     */
    public static void addContact(Activity activity, ShareContactBean shareContactBean) {

        ArrayList<ContentValues> data = new ArrayList<ContentValues>();
        String displayName;
        List<ContactBase> contactDataList = shareContactBean.getContactInfoMap().get("names");
        displayName = "";
        Bundle extras = new Bundle();
        if (contactDataList != null) {
            for (ContactBase contactData : contactDataList) {
                ContentValues add = new ContentValues();
                String contactDataTypeTitle = contactData.getContactDataTypeTitle();
                String contactDataValue = contactData.getContactDataValue();

                if (contactDataTypeTitle.toLowerCase().equals("Company".toLowerCase())) {
                    add.put(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                    add.put(ContactsContract.CommonDataKinds.Organization.COMPANY, contactDataValue);
                    data.add(add);
                } else if (contactDataTypeTitle.toLowerCase().equals("Nick Name".toLowerCase())) {
                    add.put(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
                    add.put(ContactsContract.CommonDataKinds.Nickname.NAME, contactDataValue);
                    data.add(add);
                } else {
                    add.put(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                    add.put(contactDataTypeTitle, contactDataValue);
                    data.add(add);
                    displayName += " " + contactDataValue;
                }
            }
            extras.putString(ContactsContract.Intents.Insert.NAME, displayName);
        }

        contactDataList = shareContactBean.getContactInfoMap().get("emails");
        if (contactDataList != null) {
            for (ContactBase contactData : contactDataList) {
                ContentValues add = new ContentValues();
                add.put(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                add.put(ContactsContract.CommonDataKinds.Email.TYPE, contactData.getContactDataType());
                add.put(ContactsContract.CommonDataKinds.Email.LABEL, contactData.getContactDataTypeTitle());
                add.put(ContactsContract.CommonDataKinds.Email.DATA, contactData.getContactDataValue());
                data.add(add);
            }
        }
        contactDataList = shareContactBean.getContactInfoMap().get("numbers");
        if (contactDataList != null) {
            for (ContactBase contactData : contactDataList) {
                ContentValues add = new ContentValues();
                add.put(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                add.put(ContactsContract.CommonDataKinds.Phone.TYPE, contactData.getContactDataType());
                add.put(ContactsContract.CommonDataKinds.Phone.LABEL, contactData.getContactDataTypeTitle());
                add.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contactData.getContactDataValue());
                data.add(add);
            }
        }
        addContact(activity, data, extras);
    }

    /**
     * Device time minus the stored offset; a device clock of 1,000,000 ms with an offset of 2,000
     * gives 998,000.
     */
    public static long getCurrentTimeMillis() {
        long timeDiff = ApplicationStateData.getInstance().getTimeDiff();
        long currentTime = System.currentTimeMillis() - timeDiff;
        return currentTime;
    }

    /**
     * Same instant in seconds with a fraction, so 998,000 ms becomes 998.0; message timestamps use
     * this form.
     */
    public static double getCurrentTime() {
        double currentTime = getCurrentTimeMillis() / 1000.0;
        return currentTime;
    }

    /**
     * Inverse of getCurrentTime: 998.0 s gives 998,000 ms, plus the 2,000 offset, back to
     * 1,000,000 device ms; the long cast drops any fraction of a millisecond.
     */
    public static long getAdjustedTime(double currentTime) {
        double timeDiff = ApplicationStateData.getInstance().getTimeDiff();
        long adjustedTime = (long) (currentTime * 1000.0 + timeDiff);
        return adjustedTime;
    }

    /**
     * Adds the offset to a millisecond value, the inverse of getCurrentTimeMillis.
     */
    public static long getAdjustedTimeMillis(long milliseconds) {
        long timeDiff = ApplicationStateData.getInstance().getTimeDiff();
        return milliseconds + timeDiff;
    }

    /**
     * Parses text of the form yyyy-MM-dd'T'HH:mm:ss in the device's default time zone and returns
     * epoch milliseconds; null or unparseable text gives -1. The formatter is local to the call,
     * as SimpleDateFormat must not be shared across threads.
     */
    public static long formatServerDate(String serverDate) {
        if (serverDate != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss");
            Date date = null;
            try {
                date = dateFormat.parse(serverDate);
                return date.getTime();
            } catch (ParseException e) {
                // ignore
            }
        }
        return -1;
    }

    /**
     * Subtracts the offset from a millisecond value, the same direction as getCurrentTimeMillis.
     */
    public static long formatServerDate(long serverDate) {
        serverDate -= ApplicationStateData.getInstance().getTimeDiff();
        return serverDate;
    }


    /**
     * Decodes the bundled wallpaper, passes it to ImageUtility.createWallPaper, then records the
     * file name wallpaper0.jpg as the current wallpaper.
     */
    public static void setDefaultWallPaper() {
        Bitmap bitmap = BitmapFactory.decodeResource(ApplicationStateData.getInstance().getResources(), R.drawable.wallpaper);
        ImageUtility.createWallPaper(bitmap);
        RenvetoManager.setWallPaper(ApplicationStateData.getInstance().getApplicationContext(), "wallpaper0.jpg");
    }


    /**
     * An empty name stores null, meaning no wallpaper; a null name throws on isEmpty.
     */
    public static void setWallPaper(Context context, String wallPaperFileName) {
        if (wallPaperFileName.isEmpty()) {
            ApplicationStateData.getInstance().setWallpaperPath(null);
        } else {
            ApplicationStateData.getInstance().setWallpaperPath(wallPaperFileName);
        }

    }

    /**
     * Saves the new sync time first, removes deleted categories one by one by id, then writes all
     * updated categories in one batch; both lists must be non-null, and an empty update list skips
     * the batch.
     */
    public static void saveCategoryList(CategoryListResponse response) {
        long syncTime = response.getSyncTime();
        DBAdapter.getInstance().setPostCategoryLastSyncTime(String.valueOf(syncTime));
        Categories categories = response.getCategories();
        List<String> deletedList = categories.getDeleted();
        DBAdapter dbAdapter = DBAdapter.getInstance();
        for (String categoryId : deletedList) {
            PostCategory postCategory = new PostCategory();
            postCategory.setCategoryId(categoryId);
            dbAdapter.delete(postCategory);
        }
        List<Category> updatedList = categories.getUpdated();
        if (updatedList.size() > 0) {
            List<PostCategory> postCategoryList = new ArrayList<>();
            for (Category category : updatedList) {
                PostCategory postCategory = new PostCategory(category);
                postCategoryList.add(postCategory);
            }
            dbAdapter.replace(postCategoryList);
        }
    }

    /**
     * Maps server error codes to localized text, with unknown codes showing the server's own
     * detail text; "103" and "112" both give the username-in-use message. For "999" the message
     * depends on a live internet probe: no network on the device, otherwise a communication
     * failure.
     */
    public static String getErrorMessage(Context context, final ErrorCode error) {
        String message;
        switch (error.getErrorCode()) {
            case "400":
            case "404":
                message = context.getResources().getString(R.string.please_try_again);
                break;
            case "103":
            case "112":
                message = context.getResources().getString(R.string.username_already_in_used);
                break;
            case "204":
                message = context.getResources().getString(R.string.too_many_registration);
                break;
            case "401":
                message = context.getResources().getString(R.string.down_for_maintanance);
                break;
            case "407"://APPLICATION NEEDS UPDATION
                message = context.getResources().getString(R.string.app_update_required);
                break;
            case "805":
                message = context.getResources().getString(R.string.public_posting_disabled);
                break;
            case "105":
                message = context.getResources().getString(R.string.invalid_username_password);
                break;
            case "104":
                message = context.getResources().getString(R.string.popup_info_reg_password);
                break;
            case "807":
            case "808":
                message = context.getResources().getString(R.string.report_message);
                break;
            case "111":
                message = context.getResources().getString(R.string.device_registration_fail);
                break;
            case "999":
                if (!RenvetoManager.isConnected(context)) {
                    message = context.getResources().getString(R.string.no_networ_on_device);
                } else {
                    message = context.getResources().getString(R.string.communication_failure);
                }
                break;
            default:
                message = error.getErrorDetail();
                break;
        }
        return message;
    }

    /**
     * Returns null with no dialog once logged out. Code "407" offers to open the store listing for
     * this package and shows a toast if no app can handle it; any other code shows an OK dialog
     * with getErrorMessage text.
     */
    public static AlertDialog showFailureDialog(final Activity activity, final ErrorCode error) {
        if (!DBAdapter.getInstance().isLoggedOut()) {
            if ("407".equals(error.getErrorCode())) {
                DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            AlertDialogAndNotificationUtility.showToastMessage(activity, activity.getString(R.string.play_store_not_installed));
                        }
                    }
                };
                return AlertDialogAndNotificationUtility.showConfirmationDialog(activity, activity.getResources().getString(R.string.app_update_required),
                        StringUtility.getTextResource(activity, R.string.update),
                        StringUtility.getTextResource(activity, R.string.later), onOkClickListener, "");

            } else {
                return AlertDialogAndNotificationUtility.showOKDialog(activity, null, getErrorMessage(activity, error), null);
            }
        } else {
            return null;
        }
    }

    public static String getContactDisplayName(ChatWindow chatWindow) {
        return getContactDisplayName(chatWindow, null);
    }

    /**
     * A null window gives null, and a null name defaults to the nickname. For one-to-one chats
     * whose JID is not in the contacts table, the name becomes the JID's local part with the
     * nickname in brackets when it differs ignoring case: "sam@host" with nickname "Samuel" gives
     * "sam (Samuel)", and nickname "SAM" gives "sam".
     */
    public static String getContactDisplayName(ChatWindow chatWindow, String name) {

        if (chatWindow == null) {
            return null;
        } else if (name == null) {
            name = chatWindow.getNickname();
        }

        if (chatWindow.isIndividualChat() && DBAdapter.getInstance().getFoomocontactByJid(chatWindow.getSourceJid()) == null) {
            if (chatWindow != null) {
                name = XmppStringUtils.parseLocalpart(chatWindow.getSourceJid());
                String nickName = chatWindow.getNickname();
                if (nickName != null && !nickName.equalsIgnoreCase(name)) {
                    name = name + " (" + nickName + ")";
                }
            }
        }

        return name;
    }

    public static boolean isServerUrl(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * Suffix appended to a local part to form a full JID on the XMPP domain.
     */
    public static String getJidPart() {
        return "@" + getXmppDomain();
    }

    /**
     * Runs the category request on an AsyncTask, so it returns at once and the result reaches the
     * handler later.
     */
    public static void SyncPostCategories(Context context, HandleServerResponse handleServerResponse) {
        SyncCategoriesTask syncCategoriesTask = new SyncCategoriesTask(context, handleServerResponse);
        syncCategoriesTask.execute();
    }

    /**
     * An empty or missing local category table starts a background sync and returns null; the
     * caller then receives categories through the handler instead.
     */
    public static List<PostCategory> getPostCategories(Context context, HandleServerResponse handleServerResponse) {
        List<PostCategory> postCategoryList = DBAdapter.getInstance().getAllPostCategories();
        if (postCategoryList == null || (postCategoryList != null && postCategoryList.size() == 0)) {
            SyncPostCategories(context, handleServerResponse);
            return null;
        }
        return postCategoryList;
    }

    /**
     * An empty preference falls back to the system default notification sound; otherwise the
     * stored text is parsed as a URI.
     */
    public static Uri getSoundUri(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String ringtone = preferences.getString(context.getString(R.string.notifications_new_message_ringtone), "");
        Uri uri;
        if (ringtone.isEmpty()) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            uri = Uri.parse(ringtone);
        }
        return uri;
    }

    /**
     * Connects, then loads the signed-in account's own vCard and stores its avatar under id 1;
     * loadVCard waits for a server reply, so this belongs off the main thread. Any failure is
     * logged and swallowed.
     */
    public static void getUserAvatarFromVcard(Context context) {
        XmppClient xmppClient = XmppClient.getInstance(ContextUtils.getApplicationContext());
        xmppClient.connect();
        xmppClient.isConnectedOnly();
        XMPPTCPConnection mConnection = xmppClient.getXMPPConnection();
        try {
            VCardManager vCardManager = VCardManager.getInstanceFor(mConnection);
            VCard vCard = vCardManager.loadVCard();
            byte[] avatar = vCard.getAvatar();
            if (avatar != null) {
                ImageUtility.createImageFile(1L, vCard.getAvatarMimeType(), avatar);
            }

        } catch (Exception e) {
            LogUtility.error(TAG, e);
        }

    }


    /**
     * Holds the handler through a WeakReference so a queued task does not keep a closed screen
     * alive; if the handler was collected, the request receives null.
     */
    public static class SyncCategoriesTask extends AsyncTask<Void, Void, Void> {
        private final Context context;
        private WeakReference<HandleServerResponse> responseRef;

        SyncCategoriesTask(Context context, HandleServerResponse handleServerResponse) {
            this.responseRef = new WeakReference<>(handleServerResponse);
            this.context = context;
        }

        /**
         * Passes the stored last sync time to the category request made on the background thread.
         */
        @Override
        protected Void doInBackground(Void... params) {
            HandleServerResponse handleServerResponse = responseRef.get();
            long lastSyncTime = DBAdapter.getInstance().getPostCategoryLastSyncTime();
            PostCategoryBAL postCategoryBAL = new PostCategoryBAL(context, handleServerResponse);
            postCategoryBAL.postServerRequest(lastSyncTime);
            return null;
        }
    }

    /**
     * Status 2 shows the required-update dialog every time. Status 1 shows the optional dialog
     * only when the stored version differs, and any other status shows a toast with the raw
     * values. A non-null version is stored afterwards, so with "5" stored an intent carrying "6"
     * shows the dialog once and the next "6" is skipped.
     */
    public static void showUpgradeDialog(Activity activity, Intent intent) {
        int upgradeStatus = intent.getIntExtra("UPGRADE_STATUS", 0);
        String upgradeVersion = intent.getStringExtra("UPGRADE_VERSION");
        if (2 == upgradeStatus) {
            DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        AlertDialogAndNotificationUtility.showToastMessage(activity, activity.getString(R.string.play_store_not_installed));
                    }
                }
            };
            AlertDialogAndNotificationUtility.showConfirmationDialog(activity, activity.getResources().getString(R.string.app_update_required),
                    StringUtility.getTextResource(activity, R.string.update),
                    StringUtility.getTextResource(activity, R.string.later),
                    onOkClickListener, "");

        } else if (1 == upgradeStatus) {

            String key = "UPGRADE_VERSION";
            String currentVersionValue = null;
            List<KeyValuePair> keyValuePairList = DBAdapter.getInstance().getKeyValuePairs(new String[]{key});
            if (keyValuePairList.size() > 0) {
                currentVersionValue = keyValuePairList.get(0).getValue();
            }

            if (currentVersionValue == null || !currentVersionValue.equals(upgradeVersion)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                try {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                                } catch (ActivityNotFoundException e) {
                                    AlertDialogAndNotificationUtility.showToastMessage(activity, activity.getString(R.string.play_store_not_installed));
                                }
                                break;
                            default:
                                break;
                        }
                    }
                };
                AlertDialogAndNotificationUtility.showConfirmationDialog(activity,
                        String.format(activity.getString(R.string.new_version_available_in_playstore), "Localily"),
                        activity.getString(R.string.update),
                        activity.getString(R.string.later),
                        onClickListener,
                        onClickListener, "", false);
            }
        } else {
            AlertDialogAndNotificationUtility.showToastMessage(activity, "Upgrade status: " + upgradeStatus + " version:" + upgradeVersion);
        }

        if (upgradeVersion != null) {
            KeyValuePair keyValuePair = new KeyValuePair("UPGRADE_VERSION", upgradeVersion);
            DBAdapter.getInstance().replace(keyValuePair);
        }
    }

    /**
     * Builds the album list from the video media store. An all-videos bucket with id -1 comes
     * first and counts every row, then the camera bucket, then the fixed-label videos bucket, then
     * the rest in HashMap order, which is unsorted. Buckets are keyed by lowercased name, so
     * "Camera" and "camera" merge; rows Camera, Camera, Downloads give all 3, camera 2, downloads
     * 1. The cursor is closed on both branches.
     */
    public static  ArrayList<MediaBucket> getVideoAlbums(Activity activity,int mediaType) {
        Map<String, MediaBucket> mediaBucketMap=new HashMap<>();
        final String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.DATA};
        final Uri imagecursorUri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor imagecursor = activity.getContentResolver().query(imagecursorUri, projection, null, null, null);
        ArrayList<MediaBucket> mediaBucketArrayList = new ArrayList<MediaBucket>();
        if (imagecursor.moveToFirst()) {
            final int bucketName = imagecursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
            final int dateTaken = imagecursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
            final int bucketId = imagecursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
            final int relativePath = imagecursor.getColumnIndex(MediaStore.Video.Media.DATA);
            final int mediaId = imagecursor.getColumnIndex(MediaStore.Video.Media._ID);

            Map<String, MediaBucket> mediaBucketLocalMap=new HashMap<>();
            String allVideos=activity.getString(R.string.all_videos);
            MediaBucket allMediaBucket=new MediaBucket(mediaType);
            allMediaBucket.setBucketId("-1");
            allMediaBucket.setDisplayName(allVideos);
            allMediaBucket.setCount(0);
            mediaBucketLocalMap.put(allVideos.toLowerCase(),allMediaBucket);
            do {
                String tempbucketName = imagecursor.getString(bucketName);
                String timetaken = imagecursor.getString(dateTaken);
                int tempMediaId = imagecursor.getInt(mediaId);
                String tempbucketouterId = imagecursor.getString(bucketId);
                String tempLocation = imagecursor.getString(relativePath);

                // The count is 0 only on the first row, so the first row's date, id and path stand
                // for the all-videos bucket.
                if(allMediaBucket.getCount()==0){
                    allMediaBucket.setDateTaken(timetaken);
                    allMediaBucket.setMediaId(tempMediaId);
                    allMediaBucket.setRelativePath(tempLocation);
                }
                allMediaBucket.incrementCount();
                if (mediaBucketLocalMap.containsKey(tempbucketName.toLowerCase())) {
                    MediaBucket mediaBucket = mediaBucketLocalMap.get(tempbucketName.toLowerCase());
                    mediaBucket.incrementCount();
                } else {
                    MediaBucket mediaBucket=new MediaBucket(mediaType);
                    mediaBucket.setBucketId(tempbucketouterId);
                    mediaBucket.setDateTaken(timetaken);
                    mediaBucket.setDisplayName(tempbucketName);
                    mediaBucket.setMediaId(tempMediaId);
                    mediaBucket.setRelativePath(tempLocation);
                    mediaBucket.setCount(1);
                    mediaBucketLocalMap.put(tempbucketName.toLowerCase(),mediaBucket);
                }
            } while (imagecursor.moveToNext());
            imagecursor.close();
            String welcomePosterLabel="Localily"+activity.getString(R.string.videos);
            welcomePosterLabel=welcomePosterLabel.toLowerCase();
            mediaBucketArrayList.add(0,allMediaBucket);
            int currentIndex=1;
            if(mediaBucketLocalMap.containsKey("camera")){
                mediaBucketArrayList.add(currentIndex++,mediaBucketLocalMap.get("camera"));
            }
            if(mediaBucketLocalMap.containsKey(welcomePosterLabel)){
                mediaBucketArrayList.add(currentIndex++,mediaBucketLocalMap.get(welcomePosterLabel));
            }
            // Camera, the fixed-label bucket and the all bucket were placed earlier, so they are
            // skipped here to avoid listing them twice.
            for(Map.Entry<String,MediaBucket> entry:mediaBucketLocalMap.entrySet()){
                if(!entry.getKey().equalsIgnoreCase("camera") && !entry.getKey().equalsIgnoreCase(welcomePosterLabel) && !entry.getKey().equalsIgnoreCase(allVideos)) {
                    mediaBucketArrayList.add(entry.getValue());
                }
            }
        } else {
            imagecursor.close();
        }
        return mediaBucketArrayList;
    }

    /**
     * Same grouping and order as getVideoAlbums, except that the all-pictures bucket and each
     * existing bucket take the date and path of the latest row read, so their thumbnails come from
     * the last row; an existing bucket's media id stays that of its first row.
     */
    public static ArrayList<MediaBucket> getPhotoAlbums(Activity activity,int mediaType) {
        Map<String, MediaBucket> mediaBucketMap=new HashMap<>();
        final String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATA};
        final Uri imagecursorUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor imagecursor = activity.getContentResolver().query(imagecursorUri, projection, null, null, null);
        ArrayList<MediaBucket> mediaBucketArrayList = new ArrayList<MediaBucket>();
        if (imagecursor.moveToFirst()) {
            final int bucketName = imagecursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            final int dateTaken = imagecursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            final int bucketId = imagecursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
            final int relativePath = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
            final int mediaId = imagecursor.getColumnIndex(MediaStore.Images.Media._ID);

            Map<String, MediaBucket> mediaBucketLocalMap=new HashMap<>();
            String allPictures=activity.getString(R.string.all_pictures);
            MediaBucket allMediaBucket=new MediaBucket(mediaType);
            allMediaBucket.setBucketId("-1");
            allMediaBucket.setDisplayName(allPictures);
            allMediaBucket.setCount(0);
            mediaBucketLocalMap.put(allPictures.toLowerCase(),allMediaBucket);
            do {
                String tempbucketName = imagecursor.getString(bucketName);
                String timetaken = imagecursor.getString(dateTaken);
                int tempMediaId = imagecursor.getInt(mediaId);
                String tempbucketouterId = imagecursor.getString(bucketId);
                String tempLocation = imagecursor.getString(relativePath);

                allMediaBucket.setDateTaken(timetaken);
                allMediaBucket.setMediaId(tempMediaId);
                allMediaBucket.setRelativePath(tempLocation);
                allMediaBucket.incrementCount();

                if (mediaBucketLocalMap.containsKey(tempbucketName.toLowerCase())) {
                    MediaBucket mediaBucket = mediaBucketLocalMap.get(tempbucketName.toLowerCase());
                    mediaBucket.incrementCount();
                    mediaBucket.setDateTaken(timetaken);
                    mediaBucket.setRelativePath(tempLocation);
                } else {
                    MediaBucket mediaBucket=new MediaBucket(mediaType);
                    mediaBucket.setBucketId(tempbucketouterId);
                    mediaBucket.setDateTaken(timetaken);
                    mediaBucket.setDisplayName(tempbucketName);
                    mediaBucket.setMediaId(tempMediaId);
                    mediaBucket.setRelativePath(tempLocation);
                    mediaBucket.setCount(1);
                    mediaBucketLocalMap.put(tempbucketName.toLowerCase(),mediaBucket);
                }
            } while (imagecursor.moveToNext());
            imagecursor.close();
            String welcomePosterLabel="Localily"+activity.getString(R.string.photos);
            welcomePosterLabel=welcomePosterLabel.toLowerCase();
            mediaBucketArrayList.add(0,allMediaBucket);
            int currentIndex=1;
            if(mediaBucketLocalMap.containsKey("camera")){
                mediaBucketArrayList.add(currentIndex++,mediaBucketLocalMap.get("camera"));
            }
            if(mediaBucketLocalMap.containsKey(welcomePosterLabel)){
                mediaBucketArrayList.add(currentIndex++,mediaBucketLocalMap.get(welcomePosterLabel));
            }
            for(Map.Entry<String,MediaBucket> entry:mediaBucketLocalMap.entrySet()){
                if(!entry.getKey().equalsIgnoreCase("camera") && !entry.getKey().equalsIgnoreCase(welcomePosterLabel)&& !entry.getKey().equalsIgnoreCase(allPictures)) {
                    mediaBucketArrayList.add(entry.getValue());
                }
            }
        } else {
            imagecursor.close();
        }
        return mediaBucketArrayList;
    }

    /**
     * No stored status gives true, stored "false" gives true, and "true", written by
     * setRestoreDone, gives false; the comparison is exact and case-sensitive.
     */
    public static boolean showRestore(){
        List<KeyValuePair> keyValuePairList=DBAdapter.getInstance().getKeyValuePairs(new String[]{"BACKUP_RESTORE_STATUS"});
        if(keyValuePairList.size()>0){
            return keyValuePairList.get(0).getValue().equals("false");
        }
        return true;
    }

    public static  void setRestoreDone(){
        KeyValuePair keyValuePair=new KeyValuePair("BACKUP_RESTORE_STATUS","true");
        DBAdapter.getInstance().replace(keyValuePair);
    }

    /**
     * Parses the stored size as a double and returns 0 when absent; non-numeric text throws
     * NumberFormatException.
     */
    public static double getBackupSize(){
        List<KeyValuePair> keyValuePairList=DBAdapter.getInstance().getKeyValuePairs(new String[]{"BACKUP_FILE_SIZE"});
        if(keyValuePairList.size()>0){
            return Double.parseDouble(keyValuePairList.get(0).getValue());
        }
        return 0;
    }

    public static  void setBackupSize(String backupFileSize){
        KeyValuePair keyValuePair=new KeyValuePair("BACKUP_FILE_SIZE",backupFileSize);
        DBAdapter.getInstance().replace(keyValuePair);
    }

    /**
     * Top-level categories are those with a null or empty parent id; when getPostCategories starts
     * a sync and returns null, this returns an empty list.
     */
    public static List<PostCategory> getParentCategoryList(Context context, HandleServerResponse handleserverResponse) {
        List<PostCategory> parentList = new ArrayList<>();
        List<PostCategory> postCategoryList = getPostCategories(context, handleserverResponse);
        if (postCategoryList != null) {
            for (PostCategory postCategory : postCategoryList) {
                if (postCategory.getParentCategoryId() == null || postCategory.getParentCategoryId().isEmpty()) {
                    parentList.add(postCategory);
                }
            }
        }
        return parentList;
    }

    public static List<PostCategory> getSubCategoryList(String parentCategoryId) {
        return DBAdapter.getInstance().getAllSubPostCategories(parentCategoryId);
    }

    /**
     * Uniform value in [low, high), since Math.random is below 1; random(2, 5) is at least 2 and
     * below 5.
     */
    public static double random(double low, double high) {
        return (low + (high - low) * Math.random());
    }

    public static void UpdatePostStatus(Context context, String action, MyPost myPost, HandleServerResponse handleServerResponse) {
        UpdatePostStatusTask updatePostStatusTask = new UpdatePostStatusTask(context, action, myPost, handleServerResponse);
        updatePostStatusTask.execute();
    }

    /**
     * Returns 0 when nothing is stored; non-numeric text throws NumberFormatException.
     */
    public static double getPostMapRadius() {
        String postMapRadius = DBAdapter.getInstance().getPostMapRadius();
        if (postMapRadius != null) {
            return Double.valueOf(postMapRadius);
        }
        return 0;
    }

    /**
     * The location is stored as "lat, lng" with optional spaces around the comma, so "12.5 ,
     * 77.25" gives (12.5, 77.25); fewer than two parts throws.
     */
    public static LatLng getDroppedLocation() {
        String droppedLocation = DBAdapter.getInstance().getDroppedLocation();
        if (droppedLocation != null) {
            List<String> myList = Arrays.asList(droppedLocation.split("\\s*,\\s*"));
            Double latitude = Double.parseDouble(myList.get(0));
            Double longitude = Double.parseDouble(myList.get(1));
            LatLng latLng = new LatLng(latitude, longitude);
            return latLng;
        }
        return null;
    }

    /**
     * Unlike SyncCategoriesTask it keeps a strong reference to the handler until the request is
     * made.
     */
    public static class UpdatePostStatusTask extends AsyncTask<Void, Void, Void> {
        private final Context context;
        private HandleServerResponse handleServerResponse;
        private MyPost myPost;
        private String action;

        UpdatePostStatusTask(Context context, String action, MyPost myPost, HandleServerResponse handleServerResponse) {
            this.action = action;
            this.myPost = myPost;
            this.context = context;
            this.handleServerResponse = handleServerResponse;
        }

        @Override
        protected Void doInBackground(Void... params) {
            UpdatePostStatusBAL updatePostStatusBAL = new UpdatePostStatusBAL(context, handleServerResponse);
            updatePostStatusBAL.postServerRequest(myPost.getPostId(), action);
            return null;
        }
    }

    /**
     * A non-positive price skips formatting and gives the code plus " 0". Otherwise the
     * default-locale currency format is used with no minimum fraction digits, and the currency is
     * swapped when a code is given; in a US locale 12.5 with "USD" gives "$12.5" and 12.0 gives
     * "$12". An unknown code throws IllegalArgumentException.
     */
    public static String getCurrencyString(double price, String currencyCode) {
        if (price <= 0) {
            return currencyCode + " " + "0";
        }
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
        currencyFormat.setMinimumFractionDigits(0);
        if (currencyCode != null) {
            Currency currency = Currency.getInstance(currencyCode);
            currencyFormat.setCurrency(currency);
        }
        return currencyFormat.format(price);
    }

    /**
     * A fixed 800 by 800 source size means every video bubble gets the same bounds from
     * ImageUtility.
     */
    public static Point getVideoBubbleSize() {
        double imageActualWidth = 800;
        double imageActualHeight = 800;
        Point imageBounds = ImageUtility.getMaxBubbleImageSize(imageActualWidth, imageActualHeight);
        return imageBounds;
    }


    public static void addEvent(Context context, String compound) {
        addEvent(context, compound, new Bundle());
    }

    /**
     * Adds user_jid to the caller's bundle, which is changed in place, using an empty string when
     * no one is logged in, then logs the event through Firebase Analytics.
     */
    public static void addEvent(Context context, String compound, Bundle params) {
        ApplicationStateData applicationStateData = ApplicationStateData.getInstance();
        String userJid = (applicationStateData.getLogin() != null) ? applicationStateData.getLogin().getUserJid() : "";
        params.putString("user_jid", userJid);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent(compound, params);
    }

    /**
     * Encrypts with the public key from the certificate of the KEY_ALIAS entry; closing the stream
     * runs the final cipher step, so the output is complete only after close.
     */
    public static byte[] rsaEncrypt(byte[] secret, KeyStore keyStore) throws Exception {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(RenvetoManager.KEY_ALIAS, null);
        // Encrypt the text
        Cipher inputCipher = Cipher.getInstance(RenvetoManager.RSA_MODE, "AndroidOpenSSL");
        inputCipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(
                outputStream, inputCipher);
        cipherOutputStream.write(secret);
        cipherOutputStream.close();

        return outputStream.toByteArray();
    }

    /**
     * Decrypts with the private key of the KEY_ALIAS entry, reading the stream byte by byte to its
     * end, then copies the collected bytes into an array.
     */
    private static byte[] rsaDecrypt(byte[] encrypted, KeyStore keyStore) throws Exception {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(RenvetoManager.KEY_ALIAS, null);
        Cipher output = Cipher.getInstance(RenvetoManager.RSA_MODE, "AndroidOpenSSL");
        output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

        CipherInputStream cipherInputStream = new CipherInputStream(
                new ByteArrayInputStream(encrypted), output);
        ArrayList<Byte> values = new ArrayList<>();
        int nextByte;
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte)nextByte);
        }

        byte[] bytes = new byte[values.size()];
        for(int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i).byteValue();
        }

        return bytes;
    }

    /**
     * The first path expects the layout written by makeNewKeystoreEntry: a 12-byte IV, then
     * ciphertext with its 16-byte tag. A 5-byte password is stored as 12 + 5 + 16 = 33 bytes,
     * which passes the length test. A tag mismatch raises AEADBadTagException, a
     * BadPaddingException, which sends the value to the second path.
     */
    private static byte[] aesDecrypt(SecretKey secretKey, byte[] encrypted) throws Exception {
        if (encrypted.length >= GCM_IV_LENGTH + GCM_TAG_LENGTH) {
            try {
                Cipher cipher = RenvetoManager.getCipher();
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, encrypted, 0, GCM_IV_LENGTH));
                return cipher.doFinal(encrypted, GCM_IV_LENGTH, encrypted.length - GCM_IV_LENGTH);
            } catch (BadPaddingException e) {
                // Entries written in the earlier layout carry no IV prefix
            }
        }
        // Second path: the whole input is taken as ciphertext plus tag under the fixed IV below; a
        // failure here propagates to getPassword, which logs it and returns null.
        Cipher cipher = RenvetoManager.getCipher();
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, "fedcba983210".getBytes(StandardCharsets.UTF_8)));
        return cipher.doFinal(encrypted);
    }

    /**
     * Produces 16 random bytes; setSeed with generateSeed output adds to the generator's seed
     * rather than replacing it.
     */
    public static IvParameterSpec generateIV() {
        SecureRandom secureRandom = new SecureRandom();
        byte[] seed = secureRandom.generateSeed(16);
        secureRandom.setSeed(seed);
        byte[] iv = new byte[16];
        secureRandom.nextBytes(iv);
        return new IvParameterSpec(iv);
    }

    /**
     * Wraps the checked exception; the returned store still needs load(null) before use, as
     * getPassword and makeNewKeystoreEntry do.
     */
    public static KeyStore getKeyStore(){
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance(RenvetoManager.AndroidKeyStore);
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
        return keyStore;
    }

    /**
     * A new Cipher per call, since a Cipher carries state between init and doFinal.
     */
    public static Cipher getCipher() {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(RenvetoManager.AES_MODE);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }
        return cipher;
    }

    public static String getPassword(Context context) {
        return RenvetoManager.getPassword(context, RenvetoManager.S_KEY);
    }

    /**
     * Reads the stored Base64 text from the private preference file; a missing key gives null,
     * which the next overload returns unchanged.
     */
    public static String getPassword(Context context, String preferenceKey){
        SharedPreferences preferences = context.getSharedPreferences(RenvetoManager.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String encodedStoredPassword = preferences.getString(preferenceKey, null);
        return RenvetoManager.getPassword(encodedStoredPassword, RETRY_COUNT);
    }

    /**
     * Returns null below API 18 and for null input. On API 23 and later the AES key under
     * KEY_ALIAS decrypts through aesDecrypt; on API 18 to 22 the RSA private key does. An
     * UnrecoverableKeyException is retried while retry is above 0; any other exception, or
     * exhausted retries, gives null.
     */
    public static String getPassword(String encodedStoredPassword, int retry){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
            return null;
        }
        try {
            if (encodedStoredPassword != null){
                KeyStore keyStore = RenvetoManager.getKeyStore();

                // Weird artifact of Java API.  If you don't have an InputStream to load, you still need
                // to call "load", or it'll crash.
                keyStore.load(null);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Load the key that was created when the password was encrypted.
                    KeyStore.SecretKeyEntry secretKeyEntry  = (KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
                    // NO_WRAP matches how makeNewKeystoreEntry encoded the value, so the decoded
                    // bytes are the exact IV and ciphertext layout.
                    byte[] encryptedInput = Base64.decode(encodedStoredPassword.getBytes(), Base64.NO_WRAP);
                    byte[] retrieved = aesDecrypt(secretKeyEntry.getSecretKey(), encryptedInput);
                    return new String(retrieved, StandardCharsets.UTF_8);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                    byte[] retrieved = rsaDecrypt(Base64.decode(encodedStoredPassword.getBytes(), Base64.NO_WRAP), keyStore);
                    return new String(retrieved, Charset.forName("UTF-8"));
                }
            }
        } catch (UnrecoverableKeyException e){
            LogUtility.error(TAG, "sException: " + e);
            if (retry > 0){
                return RenvetoManager.getPassword(encodedStoredPassword, retry - 1);
            }
        } catch (Exception e){
            LogUtility.error(TAG, "sException ", e);
        }
        return null;
    }

    public static void makeNewKeystoreEntry(Context context, String password) throws Exception{
        RenvetoManager.makeNewKeystoreEntry(context, password, RenvetoManager.KEY_ALIAS, RenvetoManager.S_KEY);
    }

    /**
     * Loads the keystore and creates a key under keyAlias only if it is absent. On API 23 and
     * later an AES-GCM key encrypts the password and the stored value is IV then ciphertext plus
     * tag, Base64 without line breaks; a 5-byte password becomes 33 bytes and 44 characters. On
     * API 18 to 22 an RSA pair is made and rsaEncrypt is used. Below 18 it returns null and stores
     * nothing; the preference is written only when both key and value are non-null, using commit
     * so it is written before returning.
     */
    public static String makeNewKeystoreEntry(Context context, String password, String keyAlias, String preferenceKey) throws Exception {
        KeyStore keyStore = RenvetoManager.getKeyStore();
        keyStore.load(null);
        SharedPreferences preferences = context.getSharedPreferences(RenvetoManager.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String encodedPassword = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            SecretKey secretKey;
            if (!keyStore.containsAlias(keyAlias)){
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, RenvetoManager.AndroidKeyStore);
                KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(
                        keyAlias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build();
                keyGenerator.init(keyGenParameterSpec);
                secretKey = keyGenerator.generateKey();
            } else {
                secretKey = (SecretKey) keyStore.getKey(keyAlias, null);
            }
            Cipher pass = RenvetoManager.getCipher();
            // No IV is passed, so the keystore picks a random one at init and getIV reads it back;
            // keystore keys reject a caller-supplied IV for encryption by default.
            pass.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] iv = pass.getIV();
            byte[] passBytes = password.getBytes(StandardCharsets.UTF_8);
            byte[] encryptedPass = pass.doFinal(passBytes);
            byte[] finalPass = new byte[iv.length + encryptedPass.length];
            System.arraycopy(iv, 0, finalPass, 0, iv.length);
            System.arraycopy(encryptedPass, 0, finalPass, iv.length, encryptedPass.length);
            encodedPassword = Base64.encodeToString(finalPass, Base64.NO_WRAP);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            if (!keyStore.containsAlias(keyAlias)){
                // The generated certificate is valid from now until one year later.
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 1);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(keyAlias)
                        .setSubject(new X500Principal("CN=Sample Name, O=Android Authority"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", RenvetoManager.AndroidKeyStore);
                generator.initialize(spec);
                generator.generateKeyPair();
            }
            encodedPassword = Base64.encodeToString(rsaEncrypt(password.getBytes(Charset.forName("UTF-8")), keyStore), Base64.NO_WRAP);
        }
        if (preferenceKey != null){
            if (encodedPassword != null){
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(preferenceKey, encodedPassword);
                editor.commit();
            }
        }
        return encodedPassword;
    }

    /**
     * Does nothing when no view has focus, since hiding the keyboard needs that view's window
     * token.
     */
    public static void closeKeyboard(Activity context){
        View view = context.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Sizes of 1 MiB or more are shown in MB with one decimal rounded half up, smaller ones in
     * whole KB: 1,572,864 bytes gives "1.5MB", 1,536 gives "2KB", and 1,048,575 gives "1024KB".
     */
    public static String getFileSizeText(double fileSize) {
        String textSize;
        if (fileSize >= 1024 * 1024) {  // 1 MB or more is shown in MB
            textSize = new BigDecimal(fileSize / 1024.0 / 1024.0).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue() + "MB";
        } else {
            textSize = Math.round(fileSize / 1024.0) + "KB";
        }
        return textSize;
    }


    /**
     * A null hash sends nothing. Otherwise an available presence carries the vCard update with the
     * photo hash, and any send error, including a missing connection, is logged rather than
     * thrown.
     */
    public static void sendUpdatePresence(String avatarHash){
        if (avatarHash != null) {
            // Send presence with the new avatar hash
            Presence presence = new Presence(Presence.Type.available);
            VCardUpdateExtension vcardUpdate = new VCardUpdateExtension();
            vcardUpdate.setPhotoHash(avatarHash);
            vcardUpdate.setPhotoHash(avatarHash);
            presence.addExtension(vcardUpdate);
            try {
                XmppClient.getInstance().getXMPPConnection().sendStanza(presence);
            } catch (Exception e) {
                LogUtility.error(TAG, e);
            }
        }
    }

    /**
     * Normalizes a display label into a resource name: trimmed, lowercased, " & " replaced, and
     * each run of spaces, plus signs or slashes turned into one underscore. "Home & Garden" gives
     * "home_garden" and "Cars/Trucks" gives "cars_trucks". An unknown name gives id 0, and
     * getString then throws Resources.NotFoundException.
     */
    public static String getStringResourceByName(Context context,String name) {
        name=name.trim().toLowerCase();
        name=name.replace(" & ","_");
        name=name.replaceAll("[\\s+/]+","_");
        String packageName = context.getPackageName();
        int resId = context.getResources().getIdentifier(name, "string", packageName);
        return context.getString(resId);
    }

    /**
     * Creates the directory structure before seeding the default chats.
     */
    public static void initializeApp(Context context){
        ImageUtility.createDirectoryStructure();
        setDefaultChats(context);
    }

    /**
     * Installs a 10 MiB HTTP response cache in the app cache directory through reflection; any
     * failure is logged and the app runs without the cache.
     */
    public static void enableHttpResponseCache(Context context) {
        try {
            long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
            File httpCacheDir = new File(context.getCacheDir(), "http");
            Class.forName("android.net.http.HttpResponseCache")
                    .getMethod("install", File.class, long.class)
                    .invoke(null, httpCacheDir, httpCacheSize);
        } catch (Exception httpResponseCacheNotAvailable) {
            LogUtility.error(TAG, "HTTP response cache is unavailable.");
        }
    }

    /**
     * Needs a logged-in user, since the login is dereferenced at once. Creates the user's own chat
     * with a local inline message of type 64, then the bot chat with an incoming message of type
     * 1, marks both started with the current server-adjusted time and adds them to the friend
     * list. A flag records that the default users were added.
     */
    private static void setDefaultChats(Context context) {
        DBAdapter dbAdapter = DBAdapter.getInstance();
        ApplicationStateData applicationStateData = ApplicationStateData.getInstance();
        ChatWindow meChatWindow = applicationStateData.getAddChatWindow(applicationStateData.getLogin().getUserJid(), ChatWindow.ChatType.BOT);
        meChatWindow.setStarted(true);
        meChatWindow.setLastMessageTime(RenvetoManager.getCurrentTime());
        dbAdapter.update(meChatWindow);
        applicationStateData.addFriend(meChatWindow);
        RenvetoMessage meRenvetoMessage = new RenvetoMessage();
        meRenvetoMessage.setFrom("");
        meRenvetoMessage.setReceiptId("");
        meRenvetoMessage.setMessageType(64);
        meRenvetoMessage.setChatWindow(meChatWindow);
        meRenvetoMessage.setBody(context.getString(R.string.inline_message_my_chat));
        meRenvetoMessage.setTimeStamp(RenvetoManager.getCurrentTime());
        dbAdapter.insertLocalChat(applicationStateData.getLogin(), meRenvetoMessage);

        ChatWindow botChatWindow = applicationStateData.getAddChatWindow(ApplicationConstants.WIVA_BOT, ChatWindow.ChatType.BOT);
        botChatWindow.setStarted(true);
        botChatWindow.setLastMessageTime(RenvetoManager.getCurrentTime());
        botChatWindow.setNickname("Localily Bot");
        dbAdapter.update(botChatWindow);
        applicationStateData.addFriend(botChatWindow);
        RenvetoMessage botRenvetoMessage = new RenvetoMessage();
        botRenvetoMessage.setFrom(ApplicationConstants.WIVA_BOT);
        botRenvetoMessage.setTo(applicationStateData.getLogin().getUserJid());
        botRenvetoMessage.setOutGoing(false);
        botRenvetoMessage.setReceiptId("");
        botRenvetoMessage.setMessageType(1);
        botRenvetoMessage.setChatWindow(botChatWindow);
        botRenvetoMessage.setBody(context.getString(R.string.renveto_bot_default_message_2));
        botRenvetoMessage.setTimeStamp(RenvetoManager.getCurrentTime());
        dbAdapter.insert(botRenvetoMessage);
        String key = "AlreadyAddedDefaultUsers";
        String value = "true";
        KeyValuePair keyValuePair = new KeyValuePair(key, value);
        DBAdapter.getInstance().replace(keyValuePair);

        dbAdapter.setKeyValuePair("VERSION_CODE", String.valueOf(46));
    }

    /**
     * Seeds the four demo posts when none are stored, inserting post 2 before 1, 3 and 4. Each
     * returned post is then overwritten with the given parent category, category and location when
     * non-null, the device locale's currency, the current time and the user's name as poster, and
     * its drawable is set by post id. Currency.getInstance throws IllegalArgumentException for a
     * locale with no country.
     */
    public static List<MyPost> getAllDemoPosts(Context context,String parentCategoryId, PostCategory parentCategory,PostCategory category, LatLng location) {
        List<MyPost> myPostList=DBAdapter.getInstance().getAllDemoPosts();
        if(myPostList.size()==0){
            MyPost myPost1=new MyPost(DEMO_POST_1,context.getString(R.string.demo_post_title),context.getString(R.string.add_post),0,DEMO_CURRENCY,1,1,System.currentTimeMillis(),0,MyPost.DemoPostType.BeFirstToPost, R.drawable.blackboard);
            MyPost myPost2=new MyPost(DEMO_POST_2,context.getString(R.string.demo_post_2_title),context.getString(R.string.demo_post_2_description),0,DEMO_CURRENCY,1,1,System.currentTimeMillis(),0,MyPost.DemoPostType.ViewDetailOfPost,R.drawable.demo_2);
            MyPost myPost3=new MyPost(DEMO_POST_3,context.getString(R.string.demo_post_title),context.getString(R.string.add_post),0,DEMO_CURRENCY,1,1,System.currentTimeMillis(),0,MyPost.DemoPostType.BeFirstToPost,R.drawable.blackboard);
            MyPost myPost4=new MyPost(DEMO_POST_4,context.getString(R.string.demo_post_4_title),context.getString(R.string.demo_post_4_description),0,DEMO_CURRENCY,1,1,System.currentTimeMillis(),0,MyPost.DemoPostType.ViewDetailOfPost,R.drawable.demo_4);
            DBAdapter.getInstance().insert(myPost2);
            DBAdapter.getInstance().insert(myPost1);
            DBAdapter.getInstance().insert(myPost3);
            DBAdapter.getInstance().insert(myPost4);
            myPostList=DBAdapter.getInstance().getAllDemoPosts();
        }
        Locale locale= DeviceInfoUtil.getCurrentLocale(context);
        Currency currency=Currency.getInstance(locale);
        String userJid = ApplicationStateData.getInstance().getLogin().getUserName();
        for(MyPost myPost:myPostList){
            if(parentCategoryId!=null) {
                myPost.setParentCategoryId(parentCategoryId);
            }
            if(category!=null) {
                myPost.setCategoryId(category.getCategoryId());
            }
            if(location!=null){
                myPost.setLatitude(location.latitude);
                myPost.setLongitude(location.longitude);
            }
            myPost.setCurrency(currency.getCurrencyCode());
            myPost.setPostDate(System.currentTimeMillis());
            myPost.setPosterId(userJid);
            switch (myPost.getPostId()){
                case DEMO_POST_1:
                    myPost.setDemoDrawable(R.drawable.blackboard);
                    break;
                case DEMO_POST_2:
                    myPost.setDemoDrawable(R.drawable.demo_2);
                    break;
                case DEMO_POST_3:
                    myPost.setDemoDrawable(R.drawable.blackboard);
                    break;
                case DEMO_POST_4:
                    myPost.setDemoDrawable(R.drawable.demo_4);
                    break;
            }
        }
        return myPostList;
    }

    /**
     * Each server getter returns a fixed value with no configuration lookup.
     */
    public static String getHostServer() {
        return "chatapp.example";
    }

    public static String getContentServer() {
        return "https://as.chatapp.example";
    }

    public static String getMultiCastServer() {
        return "multicast.chatapp.example";
    }

    public static String getXmppDomain() {
        return "messaging.example";
    }

    public static String getChatHostServer() {
        return "chat.chatapp.example";
    }

    public static String getPostAuthenticationServer(){
        return "https://post.chatapp.example";
    }

    public static String getAuthenticationServer(){
        return "https://as.chatapp.example";
    }

    /**
     * Template with two positional slots that String.format fills, %1$s first and %2$s second.
     */
    public static String getUserAvatarServerURL(){
        return "https://as.chatapp.example/dp/ava_%1$s.jpg?t=%2$s";
    }

    public static String getGroupAvatarServerURL(){
        return "https://as.chatapp.example/dp/group/ava_%1$s.jpg?t=%2$s";
    }

    /**
     * Always reports the PRODUCTION environment.
     */
    public static SecureKeyManager.Environment getEnvironment(){
        return SecureKeyManager.Environment.PRODUCTION;
    }

    /**
     * True only for event types 10 through 15 inclusive, so 12 gives true and 16 gives false.
     */
    public static boolean contextEvent(int eventType) {
        return 12 == eventType || 13 == eventType
                || 14 == eventType || 15 == eventType || 11 == eventType
                || 10 == eventType;
    }

}
