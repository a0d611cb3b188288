/*
 * An Application subclass that holds the signed-in user's state for the whole process. onCreate
 * stores the instance in a static field that getInstance returns, loads the SQLCipher native
 * libraries, and registers the instance as a process lifecycle observer that sets
 * IS_APP_IN_FOREGROUND. Login, device registration, user name, time difference and wallpaper are
 * loaded lazily from DBAdapter on first read. Chat windows, friends, call signalling data and
 * download entries live only in in-memory maps. Several setters also write their value to the
 * database as a key/value pair, and clearData resets many of the per-user caches.
 */
package com.synozo.android.dataholder;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.preference.PreferenceManager;

import androidx.collection.LongSparseArray;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.facebook.AccessToken;
import com.renveto.clientapi.bean.DeviceInfo;
import com.renveto.clientapi.bean.DeviceRegistrationResponse;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.bal.RequestBAL;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.beans.KeyValuePair;
import com.synozo.android.beans.Login;
import com.synozo.android.beans.Media;
import com.synozo.android.beans.Profile;
import com.synozo.android.constants.ApplicationConstants;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.utils.DeviceInfoUtil;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.xmppservice.WivaMessageService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.ReasonPacketExtension;
import net.sqlcipher.database.SQLiteDatabase;

import org.jboss.aerogear.android.core.Callback;
import org.jboss.aerogear.android.unifiedpush.RegistrarManager;
import org.jboss.aerogear.android.unifiedpush.fcm.AeroGearFCMPushJsonConfiguration;
import org.jxmpp.util.XmppStringUtils;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Data holder that will provide application state data to the service and the application
 * Implementation of singleton pattern
 *
 */
public final class ApplicationStateData extends MultiDexApplication implements LifecycleObserver {
    /**
     * register picks this name or the dev name below and passes it to the push configuration,
     * which loads that JSON file.
     */
    private static final String PUSH_CONFIG_FILE_NAME = "push-config.json";
    private static final String PUSH_CONFIG_FILE_NAME_DEV = "push-config-dev.json";
    /**
     * register uses this name both to configure the registrar and to look it up again, so the two
     * uses must match.
     */
    private static final String PUSH_REGISTER_NAME = "register";
    /**
     * Set in onCreate; getInstance returns null until then.
     */
    private static ApplicationStateData applicationStateData;
    /**
     * Entry that returns the current login state of the user
     */
    private Login login;
    /**
     * Registration response of the current device
     */
    private DeviceRegistrationResponse deviceRegistrationBean;
    private DeviceInfo deviceInfo;
    /**
     * Application context
     */
    private Context appContext;
    /**
     * Holds the class's toString, e.g. "class com.synozo.android.dataholder.ApplicationStateData".
     */
    private final String TAG = getClass().toString();

    /**
     * True once the contact synchronization has been completed
     */
    private boolean isContactsSynced = false;
    /**
     * Changed only through setXmppServiceRunning, and clearData does not reset it.
     */
    private boolean isXmppServiceRunning = false;
    /**
     * Represents that android application is in foreground or not.
     */
    public static boolean IS_APP_IN_FOREGROUND = false;

    /**
     * Represents the jid of current window of the chat activity
     */
    private String chatActivityJid = "";

    /**
     * Represents the current activity of chat
     */
    private String currentActivity = "";

    /**
     * Map which contains the chat windows of the current user
     */
    private Map<String, ChatWindow> chatWindowMap = new HashMap<>();

    /**
     * Map which contains the media being downloaded
     */
    private LongSparseArray<Media> downloadMediaMap = new LongSparseArray<>();

    /**
     * Map which contains the messages in edittext of every chat windows
     */
    private LinkedHashMap<String, String> editTextMap = new LinkedHashMap<>();
    /**
     * Session descriptions keyed by session ID; setSdp replaces any earlier entry for the same ID,
     * and LinkedHashMap keeps insertion order.
     */
    private LinkedHashMap<String, SessionDescription> sdpMap = new LinkedHashMap<>();
    /**
     * Candidates for each session build up in arrival order; setIceCandidate creates the list on
     * first use.
     */
    private LinkedHashMap<String, List<IceCandidate>> iceCandidateMap = new LinkedHashMap<>();
    /**
     * Termination reasons keyed by session; read and removed through getSessionTermination and
     * removeSessionTerminate.
     */
    private LinkedHashMap<String, ReasonPacketExtension> sessionTerminationMap = new LinkedHashMap<>();

    /**
     * A plain list, so adding the same window twice stores it twice, and removeSharedLocation
     * removes only the first occurrence.
     */
    private ArrayList<ChatWindow> sharedLocationList = new ArrayList<>();
    /**
     * A missing key means the permission prompt has not been shown yet;
     * setPermissionsShownFirstTime only ever stores true.
     */
    private LinkedHashMap<String, Boolean> permissionsShownFirstTime = new LinkedHashMap<>();

    /**
     * Stores the user name which is showed to user on top of the page
     */
    private String userName;
    /**
     * Overwritten with a fresh snapshot on each getFavouriteFriendArrayList call.
     */
    private ArrayList<ContactBean> mList;
    private int currentScreen;
    private String currentStatus;
    /**
     * Static, and replaced by every getDeviceSize call, so a value from setDeviceSize lasts only
     * until the next read.
     */
    private static Point deviceSize;
    private boolean backupInProgress = false;
    /**
     * Zero doubles as "not loaded yet" in getTimeDiff, so a stored difference of 0 is read again
     * from Login on every call.
     */
    private long timeDiff;
    private String wallpaper;
    /**
     * Keyed by chat window ID, while chatWindowMap is keyed by source JID.
     */
    private Map<Long, ContactBean> friendsMap = new HashMap<>();
    /**
     * Stores the registration data
     */
    private Map registrationData;
    private boolean callInProcess;
    private AccessToken accessToken;
    private boolean showUpdateView;

    private static Point maxBubbleSize, videoBubbleSize;

    private Location lastLocation;

    public boolean isXmppServiceRunning() {
        return isXmppServiceRunning;
    }

    public void setXmppServiceRunning(boolean xmppServiceRunning) {
        isXmppServiceRunning = xmppServiceRunning;
    }

    /**
     * Returns an instance of the Database Adapter
     */
    public DBAdapter getDBAdapter() {
        // Each call goes through DBAdapter's own getInstance; no adapter reference is cached here.
        return DBAdapter.getInstance(this);
    }

    /**
     * Provides the Login object with device, account info
     */
    public Login getLogin() {
        // If the database has no user, login stays null and the lookup runs again on the next
        // call.
        if (login == null) {
            login = getDBAdapter().getUser();
            // Going through setLogin means a loaded user also sets up RequestBAL's post-login
            // parameters.
            setLogin(login);
        }

        return login;
    }

    public boolean connectionNotAllowed() {
        // Checks only the cached field, so it returns true before the first getLogin even when a
        // user is stored.
        return login == null;
    }

    /**
     * Sets the Login object
     */
    public void setLogin(Login loginData) {
        this.login = loginData;
        // Passing null clears the login without touching the request parameters.
        if (loginData != null) {
            RequestBAL.initPostLoginParams();
        }
    }

    /**
     * Provides the Device Reg. object
     */
    public DeviceRegistrationResponse getDeviceRegistrationBean() {
        if (deviceRegistrationBean == null) {
            deviceRegistrationBean = getDBAdapter().getLocalDeviceRegistrationResponse();
            setDeviceRegistrationBean(deviceRegistrationBean);
        }
        return deviceRegistrationBean;
    }

    /**
     * Sets the Device Reg. object
     */
    public void setDeviceRegistrationBean(DeviceRegistrationResponse deviceRegistrationBean) {
        // A null argument is ignored, so this setter cannot clear the cache; clearData clears it
        // by assigning the field directly.
        if (deviceRegistrationBean != null) {
            this.deviceRegistrationBean = deviceRegistrationBean;
            RequestBAL.initDeviceParams();
        }
    }

    /**
     * Retrieves the application context
     *
     * @return Returns the context
     */
    public Context getAppContext() {
        return this.appContext;
    }

    /**
     * Sets the application context
     *
     * @param appContext The context appContext to set
     */
    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    public ContactBean getFriend(long userId){
        // The argument is looked up among the map's keys, which are chat window IDs.
        return friendsMap.get(userId);
    }

    public void setLastMessage(long userId, String msg) {
        // Unknown IDs are ignored. The ContactBean's ChatWindow is changed in place and nothing is
        // written to the database.
        if (friendsMap.containsKey(userId)) {
            ContactBean contactBean = friendsMap.get(userId);
            contactBean.getChatWindow().setLastMessage(msg);
        }
    }

    public ArrayList<ContactBean> getFriendArrayList(){
        // An empty map triggers a load from recent conversations, so with no conversations every
        // call queries the database again.
        if (friendsMap.size() <= 0) {
            refreshFriendList();
        }

        // Returns a new list on each call, in HashMap iteration order.
        return new ArrayList<>(friendsMap.values());
    }

    private void refreshFriendList() {
        // load chat windows contacts
        List<ChatWindow> chatWindows = DBAdapter.getInstance().getAllRecentConversations();
        for (ChatWindow chatWindow : chatWindows) {
            ContactBean contactBean = new ContactBean(chatWindow);
            contactBean.setId(chatWindow.getSourceJid());
            contactBean.setName(chatWindow.getNickname());
            friendsMap.put(chatWindow.getChatWindowId(), contactBean);
        }
    }

    public void addFriend(ContactBean contactBean) {
        // An unconditional put that replaces any existing entry, whereas the ChatWindow overload
        // below keeps an existing one.
        friendsMap.put(contactBean.getChatWindow().getChatWindowId(), contactBean);
    }

    public void addFriend(ChatWindow chatWindow) {
        if (!friendsMap.containsKey(chatWindow.getChatWindowId())) {
            ContactBean contactBean = new ContactBean(chatWindow);
            friendsMap.put(chatWindow.getChatWindowId(), contactBean);
        }
    }

    public boolean inFriendMap(ChatWindow chatWindow) {
        return friendsMap.containsKey(chatWindow.getChatWindowId());
    }

    public void removeFriend(ChatWindow chatWindow){
        friendsMap.remove(chatWindow.getChatWindowId());
    }

public ArrayList<ContactBean> getFavouriteFriendArrayList(){
    // Reuses getFriendArrayList, so an empty friend map is loaded first, and then keeps only beans
    // whose chat window is marked favourite, in the same order.
    mList=getFriendArrayList();
    ArrayList<ContactBean> list=new ArrayList<>();
    for (ContactBean bean : mList) {
        if (bean.getChatWindow().isFavourite()) {
            list.add(bean);
        }
    }

    return list;

}

    /**
     * Provides the DeviceInfo object with device related info
     */
    public DeviceInfo getDeviceInfo() {
        if (deviceInfo == null) {
            // Built from the stored app context, which onCreate sets.
            setDeviceInfo(DeviceInfoUtil.getDeviceInfoBean(getAppContext()));
        }
        return deviceInfo;
    }

    /**
     * Sets the DeviceInfo object with device related info
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    private SharedPreferences.Editor getSharedPreferenceEditor() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns a new editor; its changes are saved only when the caller commits or applies
        // them.
        return prefs.edit();
    }

    public PackageInfo getPackageInfo() {
        PackageInfo packageInfo = null;
        try {
            // Flags 0 asks for basic package info only; an unknown package is logged and leaves
            // the result null.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtility.error(TAG, "Error occured", e);
        }
        return packageInfo;
    }

    public String getApplicationVersion() {
        // Stays empty when package info or its versionName is unavailable.
        String appVersion = "";

        PackageInfo packageInfo = getPackageInfo();

        if (packageInfo != null && packageInfo.versionName != null) {
            appVersion = packageInfo.versionName;
        }

        return appVersion;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtility.error(TAG, "Application Context Created");
        // ProcessLifecycleOwner sends ON_START and ON_STOP for the whole process, which reach
        // appInForeground and appInBackground below.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // The singleton is published before any database work, so getInstance already works in
        // code reached from the next lines.
        applicationStateData = this;
        // SQLCipher's native libraries must be loaded before an encrypted database is opened, so
        // this comes before DBAdapter is created.
        SQLiteDatabase.loadLibs(getApplicationContext());
        setAppContext(getApplicationContext());
        DBAdapter.getInstance();

    }


    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void appInForeground() {
        // ON_START fires when the process's first activity becomes visible.
        IS_APP_IN_FOREGROUND = true;
        LogUtility.error(TAG, "APP IN FOREGROUND");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void appInBackground() {
        // ON_STOP comes after the last activity stops, and the message service's background timer
        // is updated at that point.
        IS_APP_IN_FOREGROUND = false;
        LogUtility.error(TAG, "APP IN BACKGROUND");
        WivaMessageService.updateBackgroundTimer();
    }

    public void register(){

        // Debug mode needs both the DEBUG flag and one of two test hosts. Only the second host is
        // compared without regard to case.
        String server = getDBAdapter().getHostServer();
        // Debug builds talking to a test server use the dev push configuration.
        boolean isDebugMode = ApplicationConstants.DEBUG &&
                (server.equals("testhost.example") || server.equalsIgnoreCase("devhost.example"));
        String fileName = isDebugMode ? PUSH_CONFIG_FILE_NAME_DEV : PUSH_CONFIG_FILE_NAME;

        // Needs a stored login, because the user's JID becomes the push alias.
        String jid = getInstance().getLogin().getUserJid();
        AeroGearFCMPushJsonConfiguration config = RegistrarManager.config(PUSH_REGISTER_NAME, AeroGearFCMPushJsonConfiguration.class);
        config.setFileName(fileName);
        config.setAlias(jid);

        // The JSON configuration must be loaded and turned into a registrar before getRegistrar
        // can find it under the same name.
        config.loadConfigJson(getInstance().getApplicationContext());
        config.asRegistrar();

        RegistrarManager.getRegistrar(PUSH_REGISTER_NAME).register(getInstance().getApplicationContext(), new Callback<Void>() {
            // Shadows the outer TAG inside the callback, so its log lines use this fixed tag.
            public String TAG = "ApplicationStateData";
            @Override
            public void onSuccess(Void aVoid) {
                LogUtility.error(TAG, "Registration Succeeded!");
            }

            @Override
            public void onFailure(Exception e) {
                LogUtility.error(TAG,"Registration ERROR: "+ e);

            }
        });

    }

    /**
     * This static method will return the applicatiom instance
     */
    public static ApplicationStateData getInstance() {
        return applicationStateData;
    }

    /**
     * Method to check if the  contact sync has been completed
     */
    public boolean isContactsSynced() {
        return isContactsSynced;
    }

    /**
     * Method to set if the contact synvchronization has been completed
     */
    public void setContactsSynced(boolean isContactsSynced) {
        // Saved to the database before the field is set, but the getter returns only the field,
        // which is false at each process start.
        DBAdapter.getInstance().replace(new KeyValuePair("is_contacts_synced", isContactsSynced ? "TRUE" : "FALSE"));
        this.isContactsSynced = isContactsSynced;
    }

    /**
     * Method to retrieve the Chat activity jid
     */
    public String getChatActivityJid() {
        return chatActivityJid;
    }

    /**
     * Method to set the contact activity jid value
     */
    public void setChatActivityJid(String chatActivityJid) {
        this.chatActivityJid = chatActivityJid;
    }


    /**
     * Method to cache, update and persist a chat window
     */
    public void setChatWindow(ChatWindow chatWindow) {
        // Cached by source JID, and the matching friendsMap entry (keyed by chat window ID) is
        // pointed at the same window so both indexes stay in step.
        chatWindowMap.put(chatWindow.getSourceJid(), chatWindow);

        //update friendsMap
        if (friendsMap.containsKey(chatWindow.getChatWindowId())) {
            ContactBean contactBean = friendsMap.get(chatWindow.getChatWindowId());
            contactBean.setChatWindow(chatWindow);
        }

        // update DB
        DBAdapter.getInstance().replace(chatWindow);
    }

    public void removeChatWindow(String sourceJid) {
        // Affects only the in-memory cache; friendsMap and the database are left as they are.
        chatWindowMap.remove(sourceJid);
    }

    /**
     * Method to set chat window map of the user
     */
    public void setAllChatWindows(List<ChatWindow> list) {
        // Adds or replaces entries by source JID without clearing existing ones or writing to the
        // database.
        for (ChatWindow chatWindow : list) {
            chatWindowMap.put(chatWindow.getSourceJid(), chatWindow);
        }
    }

    /**
     * Method to return the chat window for specific jid
     */
    public ChatWindow getChatWindow(String jid) {
        return chatWindowMap.get(jid);
    }

    /**
     * Method to return the chat window for specific jid
     */
    public ChatWindow getAddChatWindow(String jid) {
        return getAddChatWindow(jid, ChatWindow.ChatType.INDIVIDUAL);
    }

    /**
     * Method to return the chat window for specific jid
     */
    public ChatWindow getAddChatWindow(String jid, ChatWindow.ChatType chatType) {
        ChatWindow window = null;
        // A null or blank JID returns null and leaves the cache untouched.
        if (jid != null && !jid.trim().isEmpty()) {
            if (chatWindowMap.containsKey(jid)) {
                window = chatWindowMap.get(jid);
            } else {
                //get by jid from database.... check if exist or create new
                if (XmppStringUtils.parseDomain(jid).equals(RenvetoManager.getMultiCastServer())) {
                    chatType = ChatWindow.ChatType.GROUP;
                }
                window = DBAdapter.getInstance().getChatWindow(jid, chatType);
                // Whatever the database returns is cached, so later calls for this JID are served
                // from the map.
                chatWindowMap.put(jid, window);
            }
        }
        return window;
    }

    /**
     * Method to check for a conversation already exist for that jid.
     */
    public boolean isConversationExist(String jid) {
        return chatWindowMap.containsKey(jid);
    }


    /**
     * Method to return chat windows
     */
    public Map<String, ChatWindow> getAllChatWindows() {
        // Returns the live map, so a caller's changes alter the cache directly.
        return this.chatWindowMap;
    }

    /**
     * Method to set last registration state
     */
    public void setLastRegistrationState(int lastRegistrationState) {
        // getLogin loads the user if needed; with no stored user nothing is changed or saved.
        if (getLogin() != null) {
            login.setLastRegistrationState(lastRegistrationState);
            KeyValuePair keyValuePair = new KeyValuePair("last_registration_state", String.valueOf(lastRegistrationState));
            DBAdapter.getInstance().replace(keyValuePair);
        }
    }

    /**
     * Method to set is password reset boolean
     */
    public void setPasswordReset(boolean isPasswordReset) {
        // Updates the cached Login and also saves the flag as a TRUE or FALSE key/value pair.
        if (getLogin() != null) {
            login.setPasswordReset(isPasswordReset);
            KeyValuePair keyValuePair = new KeyValuePair("password_reset", isPasswordReset ? "TRUE" : "FALSE");
            DBAdapter.getInstance().replace(keyValuePair);
        }
    }

    /**
     * Method to get media download data structure map
     */
    public LongSparseArray<Media> getDownloadMediaMap() {
        // The live array; clearData empties it.
        return this.downloadMediaMap;
    }


    /**
     * Method to get current activity
     */
    public String getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Method to set current activity
     */
    public void setCurrentActivity(String currentActivity) {
        this.currentActivity = currentActivity;
    }


    /**
     * Method to get Current Screen
     */
    public int getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Method to set Current Screen
     */
    public void setCurrentScreen(int currentScreen) {
        this.currentScreen = currentScreen;
    }

    /**
     * Method to get the device size
     */
    public static Point getDeviceSize() {
        // Ignores the stored value and reads the display size again on every call.
        deviceSize = ImageUtility.getDeviceDisplaySize();
        return deviceSize;
    }

    /**
     * Method to set the device size
     */
    public static void setDeviceSize(Point deviceSize) {
        ApplicationStateData.deviceSize = deviceSize;
    }

    /**
     * Method to get EditTextMap
     */
    public LinkedHashMap<String, String> getEditTextMap() {
        return this.editTextMap;
    }


    public void addSharedLocation(ChatWindow chatWindow) {
        sharedLocationList.add(chatWindow);
    }

    public ArrayList<ChatWindow> getSharedLocationList() {
        return sharedLocationList;
    }

    public void removeSharedLocation(ChatWindow chatWindow) {
        // Turns off location sending for this window and saves that through setChatWindow, which
        // also updates the cache and the friend entry.
        sharedLocationList.remove(chatWindow);
        chatWindow.setShouldSendLocation(false);
        setChatWindow(chatWindow);
    }

    public void setLastLocation(Location location) {
        lastLocation = location;
    }

    public Location getLastLocation() {
        return lastLocation;
    }


    public void markTwoWay(String jid) {
        // Loads or creates the window through getAddChatWindow, which returns null for a null or
        // blank JID.
        ChatWindow chatWindow = getAddChatWindow(jid);
        chatWindow.setTwoWay(true);
        DBAdapter.getInstance().update(chatWindow);

    }

    public boolean isPermissionsShownFirstTime(String permissionsFor) {
        if (permissionsShownFirstTime.containsKey(permissionsFor)) {
            // A stored true means the prompt was shown, so the result is false; for example, after
            // setPermissionsShownFirstTime("x") this returns false for "x" and true for any other
            // key.
            return !permissionsShownFirstTime.get(permissionsFor);
        } else {
            return true;
        }
    }

    public void setPermissionsShownFirstTime(String permissionsFor) {
        permissionsShownFirstTime.put(permissionsFor, true);
    }

    /**
     * Getting user first name
     */
    public String getUserName() {
        // Only the profile's first name is cached; if it is missing, the profile is queried again
        // on each call.
        if (userName == null) {
            Profile profile = DBAdapter.getInstance().getProfile();
            if (profile != null && profile.getFirstName() != null) {
                userName = profile.getFirstName();
            }

        }
        return userName;
    }

    /**
     * Setting user name
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }


    public boolean isBackupInProgress() {
        return backupInProgress;
    }

    public void setBackupInProgress(boolean backupInProgress) {
        this.backupInProgress = backupInProgress;
    }

    public long getTimeDiff() {
        if (timeDiff == 0) {
            // Taken from the cached or freshly loaded Login, which must exist at this point.
            timeDiff = getLogin().getTimeDiff();
        }
        return timeDiff;
    }

    public void setTimeDiff(long timeDiff) {
        this.timeDiff = timeDiff;
    }

    public void clearChat() {
        // Clears only the chat window cache; friends and the database are untouched.
        this.chatWindowMap.clear();
    }

    /**
     * Clears the cached state of the current user
     */
    public void clearData() {
        // Leaves userName, wallpaper, timeDiff, deviceInfo, registrationData, the permission map,
        // callInProcess and the access token with their current values.
        isContactsSynced = false;
        chatWindowMap.clear();
        friendsMap.clear();
        login = null;
        downloadMediaMap.clear();
        editTextMap.clear();
        sharedLocationList.clear();
        currentStatus = null;
        lastLocation = null;

        chatActivityJid = "";
        currentActivity = "";
        backupInProgress = false;

        sdpMap.clear();
        iceCandidateMap.clear();
        sessionTerminationMap.clear();
        deviceRegistrationBean = null;
    }


    public void setWallpaperPath(String wallpaperPath) {
        this.wallpaper = wallpaperPath;

        // Null deletes the stored key; any other path is written with replace, which inserts or
        // overwrites it.
        if (wallpaperPath == null) {
            KeyValuePair keyValuePair = new KeyValuePair();
            keyValuePair.setKey("SelectedWallPaper");
            getDBAdapter().delete(keyValuePair);
        } else {
            KeyValuePair keyValuePair = new KeyValuePair("SelectedWallPaper", wallpaperPath);
            DBAdapter.getInstance().replace(keyValuePair);
        }

    }

    public String getWallpaperPath() {
        if (wallpaper == null) {
            // Takes the first stored value. If there is none, wallpaper stays null and the
            // database is queried again on the next call.
            List<KeyValuePair> values = DBAdapter.getInstance().getKeyValuePairs(new String[]{"SelectedWallPaper"});
            if (values.size() > 0) {
                KeyValuePair value = values.get(0);
                wallpaper = value.getValue();
            }
        }
        return wallpaper;
    }

    public void setSdp(String sessionID, SessionDescription sessionDescription) {
        sdpMap.put(sessionID, sessionDescription);
    }

    public LinkedHashMap<String, SessionDescription> getSdpList() {
        return sdpMap;
    }

    public void setIceCandidate(String sessionID, IceCandidate iceCandidate) {
        // The first candidate for a session creates its list; later ones are appended in order.
        if (!iceCandidateMap.containsKey(sessionID)){
            iceCandidateMap.put(sessionID, new ArrayList<IceCandidate>());
        }
        iceCandidateMap.get(sessionID).add(iceCandidate);
    }

    public LinkedHashMap<String, List<IceCandidate>> getIceCandidateMap(){
        return iceCandidateMap;
    }

    public List<IceCandidate> getIceCandidates(String sessionID) {
        List<IceCandidate> iceCandidates = null;
        // Null for a session with no candidates yet.
        iceCandidates = iceCandidateMap.get(sessionID);
        return iceCandidates;
    }

    /**
     * Method to set registration data
     */
    public void setRegistrationData(Map formFields) {
        this.registrationData = formFields;
    }

    /**
     * Method to return registration data
     */
    public Map getRegistrationData() {
        return this.registrationData;
    }

    /**
     * Method to remove registration data
     */
    public void removeRegistrationData() {
        // Empties the map object itself before dropping the reference, so any other holder of that
        // map sees it emptied too.
        if (registrationData != null) {
            registrationData.clear();
            registrationData = null;
        }
    }



    /**
     * Method to store the termination reason of a session
     */
    public void setSessionTerminate(String key, ReasonPacketExtension reason) {
        sessionTerminationMap.put(key, reason);
    }

    public ReasonPacketExtension getSessionTermination(String key){
        ReasonPacketExtension reason = null;
        // Null when no reason was stored for the key.
        if (sessionTerminationMap.containsKey(key)) {
            reason = sessionTerminationMap.get(key);
        }
        return reason;
    }

    public void removeSessionTerminate(String key){
        // Removing an absent key is a no-op.
        if (sessionTerminationMap.containsKey(key)) {
            sessionTerminationMap.remove(key);
        }
    }

    public void setCallInProcess(boolean callInProcess) {
        this.callInProcess = callInProcess;
    }

    public boolean callInProcess() {
        return this.callInProcess;
    }

    public boolean hasChatWindow(String sourceJabberId) {
        return chatWindowMap.containsKey(sourceJabberId);
    }

    public void setFacebookAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getFacebookAccessToken() {
        return this.accessToken;
    }

    public boolean isShowUpdateView() {
        return showUpdateView;
    }

    public void setShowUpdateView(boolean showUpdateView) {
        this.showUpdateView = showUpdateView;
    }

}
