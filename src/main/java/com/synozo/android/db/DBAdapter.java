/*
 * Gives the app one place to reach its SQLCipher database: it maps Persistable beans to rows and
 * back, and offers typed lookups for chats, contacts, chat windows, group and broadcast members,
 * media, locations, shared contacts, calls, post categories and posts, plus settings kept as rows
 * of key_value_pairs. Most typed methods build a table name, a selection and bound arguments, then
 * pass them to the generic insert, replace, update, delete, findOne, findAll and count helpers.
 * Those helpers share one SQLiteDatabase field. open(mode) opens it with the cached key, and
 * close(mode) commits a pending transaction but keeps the connection. Methods with a transactional
 * flag let a list variant open once and loop without reopening. A few methods use db directly and
 * need a connection opened beforehand.
 */
package com.synozo.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.renveto.clientapi.bean.DeviceRegistrationResponse;
import com.renveto.clientapi.bean.UserRegisterResponse;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.BroadCastUser;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.RenvetoCall;
import com.synozo.android.beans.RenvetoContactBean;
import com.synozo.android.beans.RenvetoLocation;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.beans.GroupParticipants;
import com.synozo.android.beans.KeyValuePair;
import com.synozo.android.beans.Login;
import com.synozo.android.beans.Media;
import com.synozo.android.beans.MyPost;
import com.synozo.android.beans.MyPostMedia;
import com.synozo.android.beans.Persistable;
import com.synozo.android.beans.PersistableDeviceInfo;
import com.synozo.android.beans.PostCategory;
import com.synozo.android.beans.PostHomeLocation;
import com.synozo.android.beans.PostSearch;
import com.synozo.android.beans.Profile;
import com.synozo.android.beans.ShareContactBean;
import com.synozo.android.beans.Status;
import com.synozo.android.constants.DBConstants;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.facebook.FacebookUser;
import com.synozo.android.textdrawable.util.ColorGenerator;
import com.synozo.android.utils.LogUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * Kept as a process-wide singleton so every caller shares one helper, one cached key and one open
 * connection; final with a private constructor, so instances come only from getInstance.
 */
public final class DBAdapter {

    private static String TAG = "DBAdapter";

    /**
     * Context handed to the first getInstance call; it is kept for the life of the singleton and
     * used only to build the helper.
     */
    private final Context context;

    /**
     * Helper that opens, re-keys, closes and deletes the database file; open hands it defaultKey
     * whenever a new connection is needed.
     */
    private DBHelper dbHelper;

    /**
     * Key passed to getReadableDatabase and getWritableDatabase. It is read from the helper in the
     * constructor and replaced by resetKey, forceResetKey and getPassword. A change only affects
     * the next connection open makes, since an open db is reused.
     */
    private String defaultKey;

    /**
     * The one connection every query shares. It stays open between calls because close(mode) only
     * ends transactions. It is set to null only by closeDB, and open reconnects whenever it is
     * null or closed.
     */
    private SQLiteDatabase db;

    /**
     * Lazily created singleton; deleteDB resets it to null so the next getInstance builds a fresh
     * adapter and helper.
     */
    private static DBAdapter instance = null;

    /**
     * Get a class instance for the DBAdapter
     *
     * @param context {@link Context}
     * @return A class instance
     */
    public static DBAdapter getInstance(Context context) {
        // Double-checked creation. The outer test skips locking once an instance exists, and the
        // inner test, under the class lock, stops two threads that both saw null from building two
        // adapters. The context matters only on the first call; later calls ignore it and return
        // the existing instance.
        if (instance == null) {
            synchronized (DBAdapter.class) {
                if (instance == null) {
                    instance = new DBAdapter(context);
                }
            }
        }
        return instance;
    }

    /**
     * Overload for code without a Context at hand; it takes the application context from
     * ApplicationStateData, so that holder must be set up before the first call.
     */
    public static DBAdapter getInstance() {
        return DBAdapter.getInstance(ApplicationStateData.getInstance()
                .getAppContext());
    }

    /**
     * Private so only getInstance can construct. The key is fetched from the helper once here and
     * cached; later connections receive this cached value.
     */
    private DBAdapter(Context ctx) {
        this.context = ctx;
        dbHelper = new DBHelper(this.context);
        defaultKey = dbHelper.getPassword();
    }

    /**
     * A null result from RenvetoManager falls back to a fixed built-in key. The chosen key also
     * replaces the cached defaultKey.
     */
    private String getPassword() {
        String defaultKey = RenvetoManager.getPassword(ApplicationStateData
                .getInstance().getApplicationContext());
        if (defaultKey == null) {
            defaultKey = "DEFAULT_DB_KEY_PLACEHOLDER";
        }
        this.defaultKey = defaultKey;
        return defaultKey;
    }

    /**
     * Replaces a whole list inside one open/close pair. Each element goes through
     * replace(persistable, false), which neither opens nor closes, so the loop reuses one
     * connection. Each element catches its own SQLiteException, so one failing row does not stop
     * the rest. An exception from open is caught here, and close still runs in finally. A null
     * list writes nothing.
     */
    public void replace(List<? extends Persistable> persistables) {
        try {
            open(DBConstants.WRITE);
            if (persistables != null) {
                for (Persistable persistable : persistables) {
                    replace(persistable, false);
                }
            }
        } catch (SQLiteException e) {
        } finally {
            close(DBConstants.WRITE);
        }
    }

    /**
     * Single-row replace that opens and closes around itself.
     */
    public void replace(Persistable persistable) {
        replace(persistable, true);
    }

    /**
     * db.replace performs an SQLite INSERT OR REPLACE: a row that clashes with an existing one on
     * a unique or primary key replaces it, otherwise a new row is added. The returned rowid, or -1
     * when the library reports failure, becomes the bean's id through setId. With transactional
     * false the caller must already have opened db. An SQLiteException skips setId and leaves the
     * old id; the finally block still closes when this call opened.
     */
    public void replace(Persistable persistable, boolean transactional) {
        try {
            if (transactional)
                open(DBConstants.WRITE);
            long pid = db.replace(persistable.getTableName(), null,
                    persistable.toContentValues());
            // Writing the rowid back lets callers use the bean's id straight away, for example to
            // update or delete the same row.
            persistable.setId(pid);
        } catch (SQLiteException e) {
        } finally {
            if (transactional)
                close(DBConstants.WRITE);
        }
    }

    /**
     * Plain INSERT with no catch, unlike replace, so an SQLiteException from open or the insert
     * reaches the caller. db.insert returns -1 when the row is rejected, for example by a
     * constraint, and that -1 is stored as the id.
     */
    public void insert(Persistable persistable, boolean transactional) {
        if (transactional)
            open(DBConstants.WRITE);
        long pid = db.insert(persistable.getTableName(), null,
                persistable.toContentValues());
        persistable.setId(pid);
        if (transactional)
            close(DBConstants.WRITE);
    }

    /**
     * Single-row insert in its own open/close.
     */
    public void insert(Persistable persistable) {
        insert(persistable, true);
    }

    /**
     * Inserts every element, in list order, over one connection via insert(persistable, false); a
     * null list opens and closes without writing.
     */
    public void insert(List<? extends Persistable> persistables) {
        open(DBConstants.WRITE);
        if (persistables != null) {
            for (Persistable persistable : persistables) {
                insert(persistable, false);
            }
        }
        close(DBConstants.WRITE);
    }

    /**
     * Inserts on db as it stands, without open or close, so it is for callers that have already
     * opened the connection; the new rowid or -1 becomes the id.
     */
    public void insertOnly(Persistable persistable) {
        long pid = db.insert(persistable.getTableName(), null,
                persistable.toContentValues());
        persistable.setId(pid);
    }

    /**
     * Merges device contacts keyed by phone number. Each number is looked up with getFoomocontact,
     * which runs its own read. A new number is inserted; a known one takes the incoming name and
     * is updated by its id. The synced flag is only ever raised here, never cleared, so a stored
     * synced contact stays synced even if the incoming copy is not. The app-wide contacts-synced
     * flag is set only when the list was non-empty.
     */
    public void insertLocalContactsList(List<RenvetoContactBean> contacts) {
        LogUtility.debug(TAG, "Inserting - Contacts " + contacts.size());
        if (contacts != null && contacts.size() != 0) {
            for (RenvetoContactBean renvetoContactBean : contacts) {
                RenvetoContactBean contact = getFoomocontact(renvetoContactBean
                        .getNumber());
                if (contact == null) {
                    insert(renvetoContactBean);
                } else {
                    contact.setName(renvetoContactBean.getName());
                    if (renvetoContactBean.isSynced()) {
                        contact.setSynced(true);
                    }
                    update(contact);
                }
            }
            ApplicationStateData.getInstance().setContactsSynced(true);
        }
    }

    /**
     * No lookup by number here: the whole list goes through replace, so each incoming row
     * overwrites whatever row it clashes with on the table's unique constraints, and everything
     * else is added as new.
     */
    public void updateLocalContactsList(List<RenvetoContactBean> contacts) {
        LogUtility.debug(TAG, "Inserting - Contacts " + contacts.size());
        if (contacts != null && contacts.size() != 0) {
            replace(contacts);
            ApplicationStateData.getInstance().setContactsSynced(true);
        }
    }

    /**
     * General update with a caller-supplied selection; returns the number of rows changed, 0 when
     * nothing matched. Values come from toContentValues(false), not the no-argument form that
     * insert and replace use. Nothing is caught, so a failing update reaches the caller.
     */
    public int update(Persistable persistable, String where,
                      String[] whereArgs, boolean transactional) {
        if (transactional) {
            open(DBConstants.WRITE);
        }
        int cnt = db.update(persistable.getTableName(),
                persistable.toContentValues(false), where, whereArgs);
        if (transactional) {
            close(DBConstants.WRITE);
        }
        return cnt;
    }

    public int update(Persistable persistable) {
        return update(persistable, true);
    }

    /**
     * Targets the bean's own row with its key column equal to its id. For example, a key column
     * named id and an id of 42 give where "id= ?" with the argument "42". An id of -1 from a
     * failed insert matches nothing and returns 0.
     */
    public int update(Persistable persistable, boolean transactional) {
        String where = persistable.getKeyColumnName() + "= ?";
        String[] whereArgs = {String.valueOf(persistable.getId())};
        return update(persistable, where, whereArgs, transactional);
    }

    public int update(Persistable persistable, String where, String[] whereArgs) {
        return update(persistable, where, whereArgs, true);
    }

    /**
     * Updates all elements over one connection and returns the summed row count; a null list
     * returns 0.
     */
    public int update(List<Persistable> persistables) {
        int cnt = 0;
        open(DBConstants.WRITE);
        if (persistables != null) {
            for (Persistable persistable : persistables) {
                cnt = cnt + update(persistable, false);
            }
        }
        close(DBConstants.WRITE);

        return cnt;
    }

    /**
     * Deletes rows of the bean's table that match the selection. The bean supplies only its table
     * name, so a fresh empty instance is enough, as the remove methods below use. Returns the
     * number of rows deleted. A null where deletes every row of that table.
     */
    public int delete(Persistable persistable, String where,
                      String[] whereArgs, boolean transactional) {
        if (transactional)
            open(DBConstants.WRITE);

        int count = db.delete(persistable.getTableName(), where, whereArgs);

        if (transactional)
            close(DBConstants.WRITE);

        return count;
    }

    /**
     * Deletes the bean's own row by key column and id, the same selection that update builds.
     */
    public int delete(Persistable persistable, boolean transactional) {
        String where = persistable.getKeyColumnName() + "= ?";
        String[] whereArgs = {String.valueOf(persistable.getId())};
        return delete(persistable, where, whereArgs, transactional);
    }

    public int delete(Persistable persistable) {
        return delete(persistable, true);
    }

    /**
     * Deletes each element's own row over one connection and returns the total. Elements may come
     * from different tables, since each supplies its own table name.
     */
    public int delete(List<? extends Persistable> persistables) {
        int returnVal = 0;
        open(DBConstants.WRITE);
        if (persistables != null) {
            for (Persistable persistable : persistables) {
                returnVal += delete(persistable, false);
            }
        }

        close(DBConstants.WRITE);
        return returnVal;
    }

    /**
     * A window id of 0 returns an empty immutable list without querying. Any other value, negative
     * ones included, goes to getAllChatList with the paging values, and only ids above 0 filter by
     * window there.
     */
    public List<RenvetoMessage> getMoreChatList(long chatWindowId, int start, int limit) {
        LogUtility.debug(TAG, "get - chatWindowId " + chatWindowId);
        if (0 != chatWindowId) {
            return getAllChatList(chatWindowId, start, limit);
        }
        return Collections.emptyList();
    }

    /**
     * Deletes every message of one chat window and returns how many were removed; media, locations
     * and shared contacts have their own remove methods and are not touched here.
     */
    public int removeChatList(long chatWindowId) {
        String whereClause = "chat_window_id = ? ";
        String[] whereArgs = new String[]{String.valueOf(chatWindowId)};
        return delete(new RenvetoMessage(), whereClause, whereArgs, true);
    }

    /**
     * Removes all media rows of a window, alongside removeAllLocations and removeAllSharedContacts
     * for the other attachment tables.
     */
    public int removeAllMedia(long chatWindowId) {
        String whereClause = "chat_window_id = ? ";
        String[] whereArgs = new String[]{String.valueOf(chatWindowId)};
        return delete(new Media(), whereClause, whereArgs, true);
    }

    /**
     * Removes the media rows tied to one message id rather than to a whole window.
     */
    public int removeMedia(long chatId) {
        String whereClause = "chat_id = ? ";
        String[] whereArgs = new String[]{String.valueOf(chatId)};
        return delete(new Media(), whereClause, whereArgs, true);
    }


    /**
     * Same per-message pattern as removeMedia, against the location rows carrying that chat_id.
     */
    public int removeLocation(long chatId) {
        String whereClause = "chat_id = ? ";
        String[] whereArgs = new String[]{String.valueOf(chatId)};
        return delete(new RenvetoLocation(), whereClause, whereArgs, true);
    }


    /**
     * Same per-message pattern for shared contacts.
     */
    public int removeSharedContact(long chatId) {
        String whereClause = "chat_id = ? ";
        String[] whereArgs = new String[]{String.valueOf(chatId)};
        return delete(new ShareContactBean(), whereClause, whereArgs, true);
    }


    public int removeAllLocations(long chatWindowId) {
        String whereClause = "chat_window_id = ? ";
        String[] whereArgs = new String[]{String.valueOf(chatWindowId)};
        return delete(new RenvetoLocation(), whereClause, whereArgs, true);
    }

    /**
     * Matches on both post_id and post_url, so only that one image of the post is removed; the
     * bean's own id plays no part. Returns the deleted count.
     */
    public int removeMyPostMedia(MyPostMedia postMedia) {
        String whereClause = "post_id = ? AND post_url = ? ";
        String[] whereArgs = new String[]{postMedia.getPostMediaId(),
                postMedia.getPostMediaUrl()};
        return delete(postMedia, whereClause, whereArgs, true);
    }

    /**
     * Only positive ids are queried; 0 or a negative id returns null, as does an id with no row.
     */
    public RenvetoMessage getChat(long id) {
        LogUtility.debug(TAG, "get - CHAT " + id);
        RenvetoMessage myMessages = null;
        if (0 < id) {
            String whereClause = "id = ? ";
            String[] whereArgs = new String[]{"" + id};
            myMessages = (RenvetoMessage) findOne("chat",
                    RenvetoMessage.getSelectList(), whereClause, whereArgs,
                    RenvetoMessage.class);
        }
        return myMessages;
    }

    /**
     * Looks up a contact by exact number. Null, empty or blank input returns null without a query.
     * The number is not normalised here, so it must be stored in the same form to match. If
     * several rows share the number, the first one SQLite returns is used.
     */
    public RenvetoContactBean getFoomocontact(String number) {
        RenvetoContactBean contact = null;
        if (number != null && !number.trim().isEmpty()) {
            String whereClause = "contact_number = ? ";
            String[] whereArgs = new String[]{"" + number};
            contact = (RenvetoContactBean) findOne(
                    "renveto_contacts", RenvetoContactBean.getSelectList(),
                    whereClause, whereArgs, RenvetoContactBean.class);
        }
        return contact;
    }

    /**
     * Same lookup by the contact_JID column, with the same null and blank handling.
     */
    public RenvetoContactBean getFoomocontactByJid(String jid) {
        RenvetoContactBean contact = null;
        if (jid != null && !jid.trim().isEmpty()) {
            String whereClause = "contact_JID = ? ";
            String[] whereArgs = new String[]{jid};
            contact = (RenvetoContactBean) findOne(
                    "renveto_contacts", RenvetoContactBean.getSelectList(),
                    whereClause, whereArgs, RenvetoContactBean.class);
        }
        return contact;
    }

    public List<RenvetoContactBean> getAllContactsList() {
        return getAllContactsList(RenvetoContactBean.Status.ALL, -1);
    }

    /**
     * A null status is treated like ALL and returns every contact. NORMALISED selects
     * is_normalised 1, and any other status selects 0. Results are sorted by contact_name. limit
     * applies only when above 0, so -1 or 0 means no limit; a limit of 50 passes "50" as the SQL
     * LIMIT.
     */
    public List<RenvetoContactBean> getAllContactsList(RenvetoContactBean.Status status, int limit) {
        List<RenvetoContactBean> contacts = null;
        String whereColumn = null;
        String[] whereValues = null;
        if (status == null || status == RenvetoContactBean.Status.ALL) {
            whereColumn = null;
            whereValues = null;
            contacts = findAll("renveto_contacts", RenvetoContactBean.getSelectList(), whereColumn, whereValues
                    , null, null, "contact_name", limit > 0 ? String.valueOf(limit) : null, RenvetoContactBean.class);
        } else if (status == RenvetoContactBean.Status.NORMALISED) {
            whereColumn = "is_normalised= ?";
            whereValues = new String[]{"1"};
            contacts = findAll("renveto_contacts", RenvetoContactBean.getSelectList(), whereColumn, whereValues
                    , null, null, "contact_name", limit > 0 ? String.valueOf(limit) : null, RenvetoContactBean.class);
        } else {
            whereColumn = "is_normalised= ?";
            whereValues = new String[]{"0"};
            contacts = findAll("renveto_contacts", RenvetoContactBean.getSelectList(), whereColumn, whereValues
                    , null, null, "contact_name", limit > 0 ? String.valueOf(limit) : null, RenvetoContactBean.class);
        }
        return contacts;
    }


    public List<RenvetoContactBean> getAllRenvetoContactsList() {
        return getContactsList(RenvetoContactBean.Status.NORMALISED, -1, "1");
    }

    public List<RenvetoContactBean> getSyncedContactsList(RenvetoContactBean.Status status, int limit) {
        return getContactsList(status, limit, "1");
    }

    public List<RenvetoContactBean> getUnSyncedContactsList(RenvetoContactBean.Status status, int limit) {
        return getContactsList(status, limit, "0");
    }

    /**
     * Like getAllContactsList but always also filters is_synced by the given string, which the
     * wrappers pass as "1" or "0". Here a null status is not treated as ALL: it falls to the last
     * branch and selects un-normalised contacts.
     */
    public List<RenvetoContactBean> getContactsList(RenvetoContactBean.Status status, int limit, String syncedColumnValue) {
        List<RenvetoContactBean> contacts = null;
        String whereColumn = null;
        String[] whereValues = null;

        if (status == RenvetoContactBean.Status.ALL) {
            whereColumn = "is_synced= ?";
            whereValues = new String[]{syncedColumnValue};
            contacts = findAll(
                    "renveto_contacts", RenvetoContactBean.getSelectList(),
                    whereColumn, whereValues, null, null, "contact_name", limit > 0 ? String.valueOf(limit) : null, RenvetoContactBean.class);
        } else if (status == RenvetoContactBean.Status.NORMALISED) {
            whereColumn = "is_normalised= ? AND is_synced= ?";
            whereValues = new String[]{"1", syncedColumnValue};
            contacts = findAll(
                    "renveto_contacts", RenvetoContactBean.getSelectList(),
                    whereColumn, whereValues, null, null, "contact_name", limit > 0 ? String.valueOf(limit) : null, RenvetoContactBean.class);
        } else {
            whereColumn = "is_normalised= ? AND is_synced= ?";
            whereValues = new String[]{"0", syncedColumnValue};
            contacts = findAll(
                    "renveto_contacts", RenvetoContactBean.getSelectList(),
                    whereColumn, whereValues, null, null, "contact_name", limit > 0 ? String.valueOf(limit) : null, RenvetoContactBean.class);
        }

        return contacts;
    }

    public List<RenvetoContactBean> getUnNormalisedContactsList() {
        return getAllContactsList(RenvetoContactBean.Status.UN_NORMALISED, -1);
    }

    public List<RenvetoContactBean> getUnNormalisedContactsList(int limit) {
        return getAllContactsList(RenvetoContactBean.Status.UN_NORMALISED, limit);
    }

    public List<RenvetoContactBean> getNormalisedContactsList() {
        return getAllContactsList(RenvetoContactBean.Status.NORMALISED, -1);
    }

    public List<RenvetoContactBean> getNormalisedContactsList(int limit) {
        return getAllContactsList(RenvetoContactBean.Status.NORMALISED, limit);
    }

    /**
     * Counts contacts for a status. Only ALL counts every row. NORMALISED and every other status
     * also require is_synced 0, so those counts cover unsynced contacts only, unlike the list from
     * getAllContactsList. A null status falls to the last branch.
     */
    public long getContactsListSize(RenvetoContactBean.Status status) {
        String whereColumn = null;
        String[] whereValues = null;
        long size = 0;
        if (status == RenvetoContactBean.Status.ALL) {
            size = count("renveto_contacts", RenvetoContactBean
                    .getSelectList(), whereColumn, whereValues);
        } else if (status == RenvetoContactBean.Status.NORMALISED) {
            whereColumn = "is_normalised= ? AND is_synced= ?";
            whereValues = new String[]{"1", "0"};
            size = count("renveto_contacts", RenvetoContactBean
                    .getSelectList(), whereColumn, whereValues);
        } else {
            whereColumn = "is_normalised= ? AND is_synced= ?";
            whereValues = new String[]{"0", "0"};
            size = count("renveto_contacts", RenvetoContactBean
                    .getSelectList(), whereColumn, whereValues);
        }
        return size;
    }

    /**
     * Fetches settings rows by key. For keys {"a", "b"} the selection is data_key IN (?, ?), with
     * the keys bound as arguments. An empty array queries with no selection and returns every
     * key-value row. Rows come back in table order, not in the order of keys.
     */
    public List<KeyValuePair> getKeyValuePairs(String[] keys) {
        List<KeyValuePair> keyValuePairs = null;
        String whereClause = null;
        String[] whereArgs = null;
        if (keys.length > 0) {
            whereClause = "data_key IN (" + makePlaceholders(keys.length) + ")";
            keyValuePairs = findAll("key_value_pairs",
                    KeyValuePair.getSelectList(), whereClause, keys,
                    KeyValuePair.class);
            LogUtility.debug(TAG, "Get - cursor size" + keyValuePairs.size());
        } else {
            keyValuePairs = findAll("key_value_pairs",
                    KeyValuePair.getSelectList(), whereClause, whereArgs,
                    KeyValuePair.class);
        }
        return keyValuePairs;
    }

    /**
     * Login is flattened into key-value rows and written with replace in one open/close; null does
     * nothing.
     */
    public void insertLocalUser(Login user) {
        LogUtility.debug(TAG, "Inserting - User Info ");
        if (user != null) {
            replace(user.toKeyValuePairs());
        }
    }

    /**
     * Never returns null. With no stored pairs, the result is a Login built from an empty
     * UserRegisterResponse and empty strings, with mapPersistable applied to an empty list. Only
     * the keys named by Login.getSelectList are read.
     */
    public Login getUser() {
        List<KeyValuePair> keyValuePairs = getKeyValuePairs(Login
                .getSelectList());
        UserRegisterResponse userRegisterResponse = new UserRegisterResponse();
        Login login = new Login(userRegisterResponse, "", "");
        login.mapPersistable(keyValuePairs);
        return login;
    }

    public void insertFaceBookUser(FacebookUser user) {
        LogUtility.debug(TAG, "Inserting - User Info ");
        if (user != null) {
            replace(user.toKeyValuePairs());
        }
    }


    /**
     * Returns null when none of FacebookUser's keys are stored; otherwise the pairs found are
     * mapped, even if only some keys exist.
     */
    public FacebookUser getFacebookUser() {
        List<KeyValuePair> keyValuePairs = getKeyValuePairs(FacebookUser
                .getSelectList());
        FacebookUser user = null;
        if (keyValuePairs.size() > 0) {
            user = new FacebookUser();
            user.mapPersistable(keyValuePairs);
        }
        return user;
    }

    public void insertLocalDeviceRegistrationResponse(
            PersistableDeviceInfo deviceInfo) {
        LogUtility.debug(TAG, "Inserting - DeviceRegistrationResponse ");
        if (deviceInfo != null) {
            replace(deviceInfo.toKeyValuePairs());
        }
    }

    /**
     * More than one of the device keys must be present: zero or one stored pair returns null. The
     * result is the PersistableDeviceInfo built from those pairs, returned under its
     * DeviceRegistrationResponse type.
     */
    public DeviceRegistrationResponse getLocalDeviceRegistrationResponse() {
        LogUtility.debug(TAG, "Get - DeviceRegistrationResponse ");
        List<KeyValuePair> keyValuePairs = getKeyValuePairs(PersistableDeviceInfo
                .getSelectList());
        PersistableDeviceInfo deviceInfo = null;
        if (keyValuePairs.size() > 1) {
            deviceInfo = new PersistableDeviceInfo();
            deviceInfo.mapPersistable(keyValuePairs);
        }
        return deviceInfo;
    }

    public void insertLocalProfile(Profile profile) {
        LogUtility.debug(TAG, "Inserting - User Profile ");
        if (profile != null) {
            replace(profile.toKeyValuePairs());
        }
    }


    /**
     * Null when no profile keys are stored; otherwise a Profile mapped from whichever keys are
     * present.
     */
    public Profile getProfile() {
        Profile profile = null;
        List<KeyValuePair> keyValuePairs = getKeyValuePairs(Profile
                .getSelectList());
        if (keyValuePairs.size() > 0) {
            profile = new Profile();
            profile.mapPersistable(keyValuePairs);
        }
        return profile;
    }

    /**
     * Writes the supplied pairs as they are, in one open/close; only a non-null, non-empty list is
     * written.
     */
    public void insertRecentColors(ArrayList<KeyValuePair> recentColorsList) {
        LogUtility.debug(TAG, "Inserting - Recent Color List ");
        if ((recentColorsList != null) && (recentColorsList.size() > 0)) {
            replace(recentColorsList);
        }
    }

    /**
     * Reads the six slots RecentColor_0 to RecentColor_5. An empty result becomes null rather than
     * an empty list, so callers must test for null. Pairs come back in table order, not slot
     * order.
     */
    public List<KeyValuePair> getRecentColors() {
        List<KeyValuePair> recentColors = null;
        String[] keys = new String[]{"RecentColor_0", "RecentColor_1",
                "RecentColor_2", "RecentColor_3", "RecentColor_4",
                "RecentColor_5"};
        recentColors = getKeyValuePairs(keys);
        if (recentColors.size() > 0) {

        } else {
            recentColors = null;
        }
        return recentColors;
    }

    /**
     * Stores the text "true" or "false" under keyName through a single replace.
     */
    public void setBoolean(boolean isBool, String keyName) {
        String value;
        if (isBool)
            value = "true";
        else
            value = "false";
        KeyValuePair keyValue = new KeyValuePair(keyName, value);
        replace(keyValue);
    }

    /**
     * A missing key reads as false. Only the exact lowercase string "true" counts as true, so
     * "TRUE" or "1" also read as false. When several rows match, the first one returned decides.
     */
    public boolean getBoolean(String keyName) {
        boolean isBool = false;
        String[] keys = new String[]{keyName};

        List<KeyValuePair> keypair;
        keypair = getKeyValuePairs(keys);
        if (keypair.size() >= 1) {
            if (keypair.get(0).getValue().equals("true")) {
                isBool = true;
            } else {
                isBool = false;
            }
        } else {
            isBool = false;
        }
        return isBool;
    }

    /**
     * Thin wrappers over setBoolean and getBoolean with a fixed key; the avatar pair below follows
     * the same pattern.
     */
    public void setLoggedOut(boolean isLoguot) {
        setBoolean(isLoguot, "KEY_LOGGED_OUT");
    }

    public boolean isLoggedOut() {
        return getBoolean("KEY_LOGGED_OUT");
    }

    public void setAvatarDownloaded(boolean isAvatarDownloaded) {
        setBoolean(isAvatarDownloaded, "KEY_AVATAR_DOWNLOADED");
    }

    public boolean isAvatarDownloaded() {
        return getBoolean("KEY_AVATAR_DOWNLOADED");
    }


    /**
     * Returns the raw stored string, or null when the key is absent; no parsing is done here.
     */
    public String getDroppedLocation() {
        List<KeyValuePair> keypair;
        String droppedLocation = null;
        String[] keys = new String[]{"KEY_POST_DROPPED_LOCATION"};

        keypair = getKeyValuePairs(keys);
        if (keypair.size() >= 1) {
            droppedLocation = keypair.get(0).getValue();
        }
        return droppedLocation;
    }

    public String getPostMapRadius() {
        List<KeyValuePair> keypair;
        String postMapRadius = null;
        String[] keys = new String[]{"KEY_POST_MAP_RADIUS"};

        keypair = getKeyValuePairs(keys);
        if (keypair.size() >= 1) {
            postMapRadius = keypair.get(0).getValue();
        }
        return postMapRadius;
    }

    /**
     * Returns the whole pair, not just its value, or null when unset; the next two getters use the
     * same pattern with their own keys.
     */
    public KeyValuePair getPointSizeEraser() {
        List<KeyValuePair> keypair;
        KeyValuePair pointSizeEraser = null;
        String[] keys = new String[]{"KEY_POINT_SIZE_ERASER"};

        keypair = getKeyValuePairs(keys);
        if (keypair.size() >= 1) {
            pointSizeEraser = keypair.get(0);
        }
        return pointSizeEraser;
    }

    public KeyValuePair getPointSizeColor() {
        List<KeyValuePair> keypair;
        KeyValuePair pointSizeColor = null;
        String[] keys = new String[]{"KEY_POINT_SIZE_COLOR"};

        keypair = getKeyValuePairs(keys);
        if (keypair.size() >= 1) {
            pointSizeColor = keypair.get(0);
        }
        return pointSizeColor;
    }

    public KeyValuePair getColorSelectorProgress() {
        List<KeyValuePair> keypair;
        KeyValuePair colorSelectorProgress = null;
        String[] keys = new String[]{"KEY_COLOR_SELECTOR_PROGRESS"};

        keypair = getKeyValuePairs(keys);
        if (keypair.size() >= 1) {
            colorSelectorProgress = keypair.get(0);
        }
        return colorSelectorProgress;
    }

    /**
     * Writes through the singleton rather than through this, which is the same object once it
     * exists. The text is stored as given, and getPostCategoryLastSyncTime later parses it as a
     * long.
     */
    public KeyValuePair setPostCategoryLastSyncTime(String lastSyncTime) {
        KeyValuePair keyValue = new KeyValuePair(
                "post_category_last_synced_time", lastSyncTime);
        DBAdapter.getInstance().replace(keyValue);
        return null;
    }

    /**
     * 0 when never stored. The value is parsed with Long.parseLong, so anything other than a
     * decimal long throws NumberFormatException.
     */
    public long getPostCategoryLastSyncTime() {
        List<KeyValuePair> keyValuePairs;
        long lastTime = 0;

        String[] keys = new String[]{"post_category_last_synced_time"};
        keyValuePairs = getKeyValuePairs(keys);
        if (keyValuePairs.size() > 0) {
            lastTime = Long.parseLong(keyValuePairs.get(0).getValue());

        }
        return lastTime;
    }

    /**
     * Null until some pairs for PostHomeLocation's keys exist; setLastHomeLocation writes them.
     */
    public PostHomeLocation getLastHomeLocation() {
        List<KeyValuePair> keyValuePairs = getKeyValuePairs(PostHomeLocation
                .getSelectList());
        PostHomeLocation postHomeLocation = null;
        if (keyValuePairs.size() > 0) {
            postHomeLocation = new PostHomeLocation();
            postHomeLocation.mapPersistable(keyValuePairs);
        }
        return postHomeLocation;
    }

    public void setLastHomeLocation(PostHomeLocation validatedAddress) {
        if (validatedAddress != null) {
            replace(validatedAddress.toKeyValuePairs());
        }
    }

    /**
     * Compares against String.valueOf(true), the same text setRestoreServiceRunning writes, so the
     * setter and getter agree; a missing key reads as false.
     */
    public boolean isRestoreServiceRunning() {
        List<KeyValuePair> keyValuePairs;
        boolean isRunning = false;

        String[] keys = new String[]{"KEY_RESTORE_SERVICE_RUNNING"};
        keyValuePairs = getKeyValuePairs(keys);
        if (keyValuePairs.size() > 0) {
            isRunning = keyValuePairs.get(0).getValue().equals(String.valueOf(true));

        }
        return isRunning;
    }

    public void setRestoreServiceRunning(boolean isRunning) {

        KeyValuePair keyValue = new KeyValuePair();
        keyValue.setKey("KEY_RESTORE_SERVICE_RUNNING");
        keyValue.setValue(String.valueOf(isRunning));

        replace(keyValue);

    }

    /**
     * Same stored-text flag pattern as the restore-service flag, under KEY_GET_STARTED.
     */
    public boolean isGetStarted() {
        List<KeyValuePair> keyValuePairs;
        boolean isStart = false;

        String[] keys = new String[]{"KEY_GET_STARTED"};
        keyValuePairs = getKeyValuePairs(keys);
        if (keyValuePairs.size() > 0) {
            isStart = keyValuePairs.get(0).getValue().equals(String.valueOf(true));

        }
        return isStart;
    }

    public void setGetStarted(boolean isStarted) {

        KeyValuePair keyValue = new KeyValuePair();
        keyValue.setKey("KEY_GET_STARTED");
        keyValue.setValue(String.valueOf(isStarted));

        replace(keyValue);

    }

    /**
     * Generic setter: stores any string under any key with replace; getKeyValuePair and getValue
     * read it back.
     */
    public void setKeyValuePair(String keyname, String keyvalue) {

        KeyValuePair keyValue = new KeyValuePair();
        keyValue.setKey(keyname);
        keyValue.setValue(keyvalue);

        replace(keyValue);

    }


    /**
     * Returns the first stored pair for the key, or null.
     */
    public KeyValuePair getKeyValuePair(String keyName) {

        List<KeyValuePair> keyValuePairs;
        KeyValuePair keyValuePair = null;

        String[] keys = new String[]{keyName};
        keyValuePairs = getKeyValuePairs(keys);
        if (keyValuePairs.size() > 0) {
            keyValuePair = keyValuePairs.get(0);
        }
        return keyValuePair;
    }


    /**
     * Returns the built-in default host when the key is absent; a stored value always wins over
     * the default.
     */
    public String getHostServer() {
        List<KeyValuePair> keyValuePairs;
        String hostServer = "chat-server.example";

        String[] keys = new String[]{"KEY_HOST_SERVER"};
        keyValuePairs = getKeyValuePairs(keys);
        if (keyValuePairs.size() > 0) {
            hostServer = keyValuePairs.get(0).getValue();

        }
        return hostServer;
    }

    public void setHostServer(String hostServer) {

        KeyValuePair keyValue = new KeyValuePair("KEY_HOST_SERVER", hostServer);
        replace(keyValue);

    }


    /**
     * Null until setCurrentStatus has stored a value.
     */
    public String getCurrentStatus() {
        List<KeyValuePair> keyValuePairs;
        String currentStatus = null;

        String[] keys = new String[]{"KEY_STATUS_EDIT"};
        keyValuePairs = getKeyValuePairs(keys);
        if (keyValuePairs.size() > 0) {
            currentStatus = keyValuePairs.get(0).getValue();

        }
        return currentStatus;
    }

    public void setCurrentStatus(String currentStatus) {

        KeyValuePair keyValue = new KeyValuePair("KEY_STATUS_EDIT", currentStatus);
        replace(keyValue);

    }


    /**
     * Rebuilds the last search from its stored pairs, or returns null when none are stored.
     */
    public PostSearch getLastPostSearch() {
        List<KeyValuePair> keyValuePairs = getKeyValuePairs(PostSearch
                .getSelectList());
        PostSearch postSearch = null;
        if (keyValuePairs.size() > 0) {
            postSearch = new PostSearch();
            postSearch.mapPersistable(keyValuePairs);
        }
        return postSearch;
    }

    /**
     * A fresh PostSearch is used only to produce its list of key-value pairs. Each pair is then
     * deleted through delete(Persistable, boolean), which selects by the pair's key column and id.
     * The deleted count is not returned.
     */
    public void resetPostSearch() {
        PostSearch search = new PostSearch();
        delete(search.toKeyValuePairs());
    }

    public void setLastPostSearch(PostSearch postSearch) {
        if (postSearch != null) {
            replace(postSearch.toKeyValuePairs());
        }
    }

    /**
     * Static so it can be called without an instance; it still writes through the singleton. The
     * count is stored as decimal text.
     */
    public static void setMissedCallCount(int missedCallCount) {
        KeyValuePair keyValue = new KeyValuePair(
                "MISSED_CALL_COUNT", String.valueOf(missedCallCount));
        DBAdapter.getInstance().replace(keyValue);
    }

    /**
     * 0 when unset or when the stored value is null; Integer.valueOf throws NumberFormatException
     * for text that is not a decimal int.
     */
    public int getMissedCallCount() {
        List<KeyValuePair> keyValuePairs;
        int missedCallCount = 0;

        String[] keys = new String[]{"MISSED_CALL_COUNT"};
        keyValuePairs = DBAdapter.getInstance().getKeyValuePairs(keys);
        if (keyValuePairs.size() > 0) {
            String count = keyValuePairs.get(0).getValue();
            if (count != null)
                missedCallCount = Integer.valueOf(count);

        }
        return missedCallCount;
    }

    /**
     * Returns incoming calls (is_outgoing 0) that started after the stored CALL_LAST_ACCESS time,
     * newest first, with DISTINCT collapsing identical rows. With no stored time the threshold is
     * 0.
     */
    public List<RenvetoCall> getMissedCallUserList() {
        double lastAccess = getLastAccess();
        String whereColumn = "is_outgoing = 0 AND start_time> ?";
        String[] whereValues = new String[]{String.valueOf(lastAccess)};
        List<RenvetoCall> calls = findAll(true, "renveto_call", RenvetoCall.getSelectList(), whereColumn, whereValues
                , null, null, "start_time DESC ", null, RenvetoCall.class);
        return calls;

    }

    /**
     * Static reader paired with setLastAccess; 0 when unset. It parses with Double.valueOf,
     * matching setLastAccess, which stores String.valueOf of a double.
     */
    public static double getLastAccess() {
        List<KeyValuePair> keyValuePairs;
        double lastAccessTime = 0;

        String[] keys = new String[]{"CALL_LAST_ACCESS"};
        keyValuePairs = DBAdapter.getInstance().getKeyValuePairs(keys);
        if (keyValuePairs.size() > 0) {
            String count = keyValuePairs.get(0).getValue();
            if (count != null)
                lastAccessTime = Double.valueOf(count);

        }
        return lastAccessTime;
    }

    public static void setLastAccess(double lastAccessTime) {
        KeyValuePair keyValue = new KeyValuePair(
                "CALL_LAST_ACCESS", String.valueOf(lastAccessTime));
        DBAdapter.getInstance().replace(keyValue);
    }

    /**
     * Defaults the type to INDIVIDUAL, which matters only if the window has to be created.
     */
    public ChatWindow getChatWindow(String sourceJid) {
        return getChatWindow(sourceJid, ChatWindow.ChatType.INDIVIDUAL);
    }

    /**
     * A lookup that finds nothing inserts a new window with a random colour and returns it, so
     * this call can write. chatType is used only for that new window. An existing window is
     * returned whatever its stored type. Null or blank jids return null and insert nothing.
     * Synchronized: two threads that look up a new jid at once (an incoming message and a screen)
     * get the same window, not one each.
     */
    public synchronized ChatWindow getChatWindow(String sourceJid, ChatWindow.ChatType chatType) {
        ChatWindow chatWindow = null;
        if (sourceJid != null && !sourceJid.trim().isEmpty()) {
            String whereClause = "source_jid = ? ";
            String[] whereArgs = new String[]{sourceJid};
            chatWindow = (ChatWindow) findOne("chat_window",
                    ChatWindow.getSelectList(), whereClause, whereArgs,
                    ChatWindow.class);
            if (chatWindow == null) {
                chatWindow = insertChatwindow(sourceJid, chatType);
            }
        }
        return chatWindow;
    }

    /**
     * Builds and saves a window for a jid with a random material colour. replace sets its id from
     * the new rowid, so the returned bean carries it. It runs inside the lock held by
     * getChatWindow(String, ChatType).
     */
    private ChatWindow insertChatwindow(String sourceJid, ChatWindow.ChatType chatType) {
        ChatWindow chatWindow = new ChatWindow();
        chatWindow.setSourceJid(sourceJid);
        chatWindow.setChatType(chatType);
        chatWindow.setColor(ColorGenerator.MATERIAL.getRandomColor());
        replace(chatWindow);
        return chatWindow;
    }


    /**
     * Lookup by id that never inserts, unlike the jid lookup, and is not synchronized; 0 returns
     * null without querying.
     */
    public ChatWindow getChatWindow(long chatWindowId) {
        ChatWindow chatWindow = null;
        if (0 != chatWindowId) {
            String whereClause = "chat_window_id = ? ";
            String[] whereArgs = new String[]{"" + chatWindowId};
            chatWindow = (ChatWindow) findOne("chat_window",
                    ChatWindow.getSelectList(), whereClause, whereArgs,
                    ChatWindow.class);
        }
        return chatWindow;
    }

    /**
     * Every window, most recent message first.
     */
    public List<ChatWindow> getAllChatWindows() {
        String whereClause = null;
        String[] whereArgs = null;
        List<ChatWindow> chatWindows = findAll("chat_window",
                ChatWindow.getSelectList(), whereClause, whereArgs,
                null, null, "last_message_time DESC", null, ChatWindow.class);
        return chatWindows;
    }

    /**
     * Get all chat windows flagged as started conversations
     *
     * @return
     */
    public List<ChatWindow> getAllRecentConversations() {
        // The flag value is written into the selection, so no arguments are bound; ordered by most
        // recent message.
        String whereClause = "is_start= 1";
        String[] whereArgs = null;
        List<ChatWindow> chatWindows = findAll("chat_window",
                ChatWindow.getSelectList(), whereClause, whereArgs,
                null, null, "last_message_time DESC", null, ChatWindow.class);
        return chatWindows;
    }

    /**
     * Windows with blocked = 1, most recent message first.
     */
    public List<ChatWindow> getAllBlockedConversations() {
        String whereClause = "blocked= 1";
        String[] whereArgs = null;
        List<ChatWindow> chatWindows = findAll("chat_window",
                ChatWindow.getSelectList(), whereClause, whereArgs,
                null, null, "last_message_time DESC", null, ChatWindow.class);
        return chatWindows;
    }

    /**
     * Finds the newest top-level location (parent_id 0, highest id) for the window and direction,
     * then its child points ordered by sequence, and returns them with the parent first. Returns
     * null, not an empty list, when the window id is 0 or no parent exists. outgoing is only ever
     * "0" or "1", so only one of those two strings is placed in the selection.
     */
    public List<RenvetoLocation> getAllCurrentSharedLocations(long chatWindowId, boolean isOutgoing) {
        String outgoing = "0";
        if (isOutgoing) {
            outgoing = "1";
        }
        List<RenvetoLocation> locations = null;
        RenvetoLocation renvetoLocation = null;
        if (0 != chatWindowId) {
            String whereClause = "is_outgoing= " + outgoing + " AND chat_window_id = ? AND parent_id = 0 ";
            String[] whereArgs = new String[]{String.valueOf(chatWindowId)};
            renvetoLocation = (RenvetoLocation) findOne("location",
                    RenvetoLocation.getSelectList(), whereClause, whereArgs,
                    "id DESC",
                    RenvetoLocation.class, true);
        }
        if (renvetoLocation != null) {
            // getId is cast to Long here, so the bean must hold its id boxed as a Long, or the
            // cast throws ClassCastException.
            long parentId = (Long) renvetoLocation.getId();
            String whereClause = "parent_id = ? ";
            String[] whereArgs = new String[]{String.valueOf(parentId)};

            locations = findAll("location",
                    RenvetoLocation.getSelectList(), whereClause, whereArgs,
                    null, null, "sequence", null,
                    RenvetoLocation.class);
            if (locations == null) {
                locations = new ArrayList<RenvetoLocation>();
            }
            // Index 0 puts the parent ahead of its children, so element 0 of the result is always
            // the parent row.
            locations.add(0, renvetoLocation);
        }
        return locations;
    }


    /**
     * Child points of a parent location, ordered by sequence; never null, since an unknown parent
     * gives an empty list.
     */
    public List<RenvetoLocation> getAllSharedLocations(long parentId) {

        List<RenvetoLocation> locations = null;
        String whereClause = "parent_id = ? ";
        String[] whereArgs = new String[]{String.valueOf(parentId)};

        locations = findAll("location",
                RenvetoLocation.getSelectList(), whereClause, whereArgs,
                null, null, "sequence", null,
                RenvetoLocation.class);
        if (locations == null) {
            locations = new ArrayList<RenvetoLocation>();
        }
        return locations;
    }

    /**
     * Newest row (highest id) with type 3 and sequence 0 for the window and direction; null when
     * the window id is 0 or nothing matches.
     */
    public RenvetoLocation getCurrentSharedLocation(long chatWindowId, boolean isOutgoing) {
        String outgoing = "0";
        if (isOutgoing) {
            outgoing = "1";
        }
        RenvetoLocation renvetoLocation = null;
        if (0 != chatWindowId) {
            String whereClause = "type= 3 AND sequence= 0 AND is_outgoing= " + outgoing + " AND chat_window_id = ?";
            String[] whereArgs = new String[]{String.valueOf(chatWindowId)};
            renvetoLocation = (RenvetoLocation) findOne("location",
                    RenvetoLocation.getSelectList(), whereClause, whereArgs,
                    "id DESC",
                    RenvetoLocation.class, true);
        }

        return renvetoLocation;
    }

    /**
     * Id lookup in its own read; 0 returns null without querying.
     */
    public RenvetoLocation getLocation(long locationId) {
        RenvetoLocation renvetoLocation = null;
        if (0 != locationId) {
            String whereClause = "id = ?";
            String[] whereArgs = new String[]{String.valueOf(locationId)};
            renvetoLocation = (RenvetoLocation) findOne("location",
                    RenvetoLocation.getSelectList(), whereClause, whereArgs,
                    RenvetoLocation.class, true);
        }

        return renvetoLocation;
    }


    /**
     * Chat type is compared as the enum ordinal written as text, so stored rows match only while
     * GROUP keeps the same ordinal. Reordering the ChatType constants would change the ordinals
     * and stop older rows from matching.
     */
    public List<ChatWindow> getGroupChatList() {
        List<ChatWindow> groups = getAllChatWindows(String
                .valueOf(ChatWindow.ChatType.GROUP.ordinal()));
        return groups;
    }

    public List<ChatWindow> getBroadCastChatList() {
        List<ChatWindow> groups = getAllChatWindows(String
                .valueOf(ChatWindow.ChatType.BROADCAST.ordinal()));
        return groups;
    }

    /**
     * chatType is the ordinal as text; results are newest created first.
     */
    public List<ChatWindow> getAllChatWindows(String chatType) {
        String whereClause = "chat_type = ? ";
        String[] whereArgs = new String[]{chatType};
        List<ChatWindow> chatWindows = findAll("chat_window",
                ChatWindow.getSelectList(), whereClause, whereArgs,
                null, null, "created_date DESC", null, ChatWindow.class);
        return chatWindows;
    }

    /**
     * All members of a broadcast list in table order; returns null, not an empty list, when the
     * broadcast id is 0.
     */
    public List<BroadCastUser> getAllBroadCastUsers(
            long broadCastChatWindowId) {
        List<BroadCastUser> broadCastUsers = null;
        if (0 != broadCastChatWindowId) {
            String whereClause = "broadcast_chat_window_id = ? ";
            String[] whereArgs = new String[]{"" + broadCastChatWindowId};
            broadCastUsers = findAll("broadcast_user",
                    BroadCastUser.getSelectList(), whereClause, whereArgs,
                    null, null, null, null,
                    BroadCastUser.class);
        }
        return broadCastUsers;
    }

    /**
     * Only userChatWindowId is checked for 0. broadCastChatWindowId is always bound, so a 0 there
     * simply matches rows stored with 0.
     */
    public BroadCastUser getBroadCastParticipant(long broadCastChatWindowId,
                                                 long userChatWindowId) {
        BroadCastUser broadCastUser = null;
        if (0 != userChatWindowId) {
            String whereClause = "broadcast_chat_window_id = ? AND user_chat_window_id = ? ";
            String[] whereArgs = new String[]{"" + broadCastChatWindowId,
                    "" + userChatWindowId};
            broadCastUser = (BroadCastUser) findOne("broadcast_user",
                    BroadCastUser.getSelectList(), whereClause, whereArgs,
                    BroadCastUser.class);
        }
        return broadCastUser;
    }


    /**
     * Looks the member up first and deletes only when found, returning 0 otherwise. The delete
     * uses the same two keys, so every row for that pair is removed, not just the one found.
     */
    public int removeBroadCastParticipant(long broadCastChatWindowId,
                                          long userChatWindowId) {
        int resultSet = 0;
        BroadCastUser broadCastUser = getBroadCastParticipant(broadCastChatWindowId, userChatWindowId);
        if (broadCastUser != null) {
            String whereClause = "broadcast_chat_window_id= ? AND user_chat_window_id = ? ";
            String[] whereArgs = new String[]{String.valueOf(broadCastChatWindowId), String.valueOf(userChatWindowId)};
            resultSet = delete(broadCastUser, whereClause, whereArgs, true);
        }
        return resultSet;
    }

    /**
     * A null jid returns null; an empty jid is still queried.
     */
    public GroupParticipants getGroupParticipant(long groupChatWindowId,
                                                 String participantJid) {
        GroupParticipants groupParticipants = null;
        if (null != participantJid) {
            String whereClause = "group_chat_window_id = ? AND participant_jid = ? ";
            String[] whereArgs = new String[]{String.valueOf(groupChatWindowId), participantJid};
            groupParticipants = (GroupParticipants) findOne("group_participants",
                    GroupParticipants.getSelectList(), whereClause, whereArgs,
                    GroupParticipants.class);
        }
        return groupParticipants;
    }

    /**
     * Removes each listed member by its group id and jid and returns the total deleted; a null
     * list returns 0.
     */
    public int removeAllGroupParticipant(List<GroupParticipants> groupParticipantList) {
        int returnValue = 0;
        if (groupParticipantList != null) {
            for (GroupParticipants groupParticipants : groupParticipantList) {
                returnValue += removeGroupParticipant(groupParticipants.getGroupChatWindowId(), groupParticipants.getParticipantJid());
            }
        }
        return returnValue;
    }

    /**
     * Same lookup-then-delete by group id and jid as the broadcast version; 0 when the member is
     * not found.
     */
    public int removeGroupParticipant(long groupChatWindowId,
                                      String participantJid) {
        int resultSet = 0;
        GroupParticipants groupParticipants = getGroupParticipant(groupChatWindowId, participantJid);
        if (groupParticipants != null) {
            String whereClause = "group_chat_window_id= ? AND participant_jid = ? ";
            String[] whereArgs = new String[]{String.valueOf(groupChatWindowId), participantJid};
            resultSet = delete(groupParticipants, whereClause, whereArgs, true);
        }
        return resultSet;
    }

    /**
     * Remove all Broad Cast Participants
     *
     * @param broadCastWindowId
     * @return
     */
    public int removeAllBroadCastParticipant(long broadCastWindowId) {
        // Deletes all member rows of a broadcast list in one statement, without the per-member
        // lookups of the list overload.
        String whereClause = "broadcast_chat_window_id = ? ";
        String[] whereArgs = new String[]{String.valueOf(broadCastWindowId)};
        int resultSet = 0;
        resultSet = delete(new BroadCastUser(), whereClause, whereArgs, true);
        return resultSet;
    }

    /**
     * Remove all Broad Cast Participants
     *
     * @param broadCastUserList
     * @return
     */
    public int removeAllBroadCastParticipant(List<BroadCastUser> broadCastUserList) {
        // Per-member removal: each element costs one lookup read and one delete, and the returned
        // total sums the deleted rows.
        int returnValue = 0;
        if (broadCastUserList != null) {
            for (BroadCastUser broadCastUser : broadCastUserList) {
                returnValue += removeBroadCastParticipant(broadCastUser.getBroadCastWindowId()
                        , broadCastUser.getUserChatWindowId());
            }
        }
        return returnValue;

    }

    /**
     * Every status row, newest status_time first.
     */
    public List<Status> getAllStatus() {
        String whereClause = null;
        String[] whereArgs = null;
        List<Status> statuses = findAll("status",
                Status.getSelectList(), whereClause, whereArgs,
                null, null, "status_time DESC", null, Status.class);
        return statuses;

    }

    /**
     * Finds every group the jid belongs to: DISTINCT member rows for that jid, then each group
     * window fetched by id. Windows that no longer exist are skipped, so the result can be shorter
     * than the member rows. Each window lookup is its own read.
     */
    public List<ChatWindow> getCommonGroups(String participantJid) {
        String whereClause = "participant_jid= ?";
        String[] whereArgs = new String[]{participantJid};
        List<ChatWindow> chatWindows = new ArrayList<ChatWindow>();
        List<GroupParticipants> groupParticipantList = findAll(true, "group_participants",
                GroupParticipants.getSelectList(), whereClause, whereArgs,
                null, null, null, null,
                GroupParticipants.class);
        for (GroupParticipants participants : groupParticipantList) {
            ChatWindow chatWindow = getChatWindow(participants.getGroupChatWindowId());
            if (chatWindow != null) {
                chatWindows.add(chatWindow);
            }
        }
        return chatWindows;
    }

    /**
     * Resolves the group with getChatWindow(jid, GROUP), which inserts a new GROUP window when
     * none exists. This read can therefore create a window and then return its empty member list.
     * Null or blank jids return null.
     */
    public List<GroupParticipants> getGroupParticipants(String sourceJid) {
        List<GroupParticipants> groupParticipants = null;
        ChatWindow chatWindow = getChatWindow(sourceJid, ChatWindow.ChatType.GROUP);
        if (chatWindow != null) {
            groupParticipants = getGroupParticipants(chatWindow.getChatWindowId());
        }
        return groupParticipants;
    }

    /**
     * Members of a group in table order; never null.
     */
    public List<GroupParticipants> getGroupParticipants(long groupChatWindowId) {
        String whereClause = "group_chat_window_id= ?";
        String[] whereArgs = new String[]{String.valueOf(groupChatWindowId)};
        List<GroupParticipants> groupParticipants = findAll(
                "group_participants", GroupParticipants.getSelectList(),
                whereClause, whereArgs, null, null, null, null,
                GroupParticipants.class);
        return groupParticipants;
    }

    /**
     * First member row for the jid across all groups; a null or blank jid returns null.
     */
    public GroupParticipants getGroupParticipant(String participantJid) {
        GroupParticipants groupParticipants = null;
        if (null != participantJid && !participantJid.trim().isEmpty()) {
            String whereClause = "participant_jid = ? ";
            String[] whereArgs = new String[]{"" + participantJid};
            groupParticipants = (GroupParticipants) findOne(
                    "group_participants", GroupParticipants.getSelectList(),
                    whereClause, whereArgs, GroupParticipants.class);
        }
        return groupParticipants;
    }

    /**
     * The owner is matched by the text of Affiliations.Owner.toString(), so stored affiliations
     * must use exactly that text. Only ids above 0 are queried, and the first matching row is
     * returned.
     */
    public GroupParticipants getGroupOwner(long groupChatWindowId) {
        String owner = GroupParticipants.Affiliations.Owner.toString();
        GroupParticipants groupParticipants = null;
        if (0 < groupChatWindowId) {
            String whereClause = "group_chat_window_id = ? AND affiliation = ?";
            String[] whereArgs = new String[]{String.valueOf(groupChatWindowId), owner};
            groupParticipants = (GroupParticipants) findOne(
                    "group_participants", GroupParticipants.getSelectList(),
                    whereClause, whereArgs, GroupParticipants.class);
        }
        return groupParticipants;
    }

    /**
     * Tests chat_window.source_jid, so any window for the jid counts, whatever its type; null or
     * blank jids give false.
     */
    public boolean groupExists(String participantJid) {
        long size = 0;
        if (participantJid != null && !participantJid.trim().isEmpty()) {
            String whereColumn = "source_jid= ? ";
            String[] whereValues = new String[]{participantJid};
            size = count("chat_window", ChatWindow
                    .getSelectList(), whereColumn, whereValues);
        }
        if (size > 0) {
            return true;
        }
        return false;


    }

    /**
     * Same query as getGroupOwner with the Admin text; with several admins, only the first row
     * found is returned.
     */
    public GroupParticipants getGroupAdmin(long channelId) {
        String admin = GroupParticipants.Affiliations.Admin.toString();
        GroupParticipants groupParticipants = null;
        if (0 < channelId) {
            String whereClause = "group_chat_window_id = ? AND affiliation = ?";
            String[] whereArgs = new String[]{String.valueOf(channelId), admin};
            groupParticipants = (GroupParticipants) findOne(
                    "group_participants", GroupParticipants.getSelectList(),
                    whereClause, whereArgs, GroupParticipants.class);
        }
        return groupParticipants;
    }

    /**
     * Deletes only the first member row found for the jid, by its own id; other groups that list
     * the jid keep it.
     */
    public void removeGroupParticipant(String participantJid) {
        GroupParticipants groupParticipants = getGroupParticipant(participantJid);
        if (groupParticipants != null) {
            delete(groupParticipants);
        }

    }

    /**
     * Gets a media entry by its id
     *
     * @param messageMediaId
     * @return
     */
    public Media getMedia(long messageMediaId) {
        // 0 returns null without querying.
        Media media = null;
        if (0 != messageMediaId) {
            String whereClause = "id = ? ";
            String[] whereArgs = new String[]{"" + messageMediaId};
            media = (Media) findOne("media",
                    Media.getSelectList(), whereClause, whereArgs,
                    Media.class);
        }
        return media;
    }

    /**
     * Gets the media for a message
     *
     * @param chatId
     * @return
     */
    public Media getMessageMedia(long chatId) {
        // First media row of a message; when a message has several media rows, only one of them is
        // returned.
        Media media = null;
        if (0 != chatId) {
            String whereClause = "chat_id = ? ";
            String[] whereArgs = new String[]{"" + chatId};
            media = (Media) findOne("media", Media.getSelectList(),
                    whereClause, whereArgs, Media.class);
        }
        return media;
    }

    /**
     * Gets all media, newest first
     *
     * @return
     */
    public List<Media> getAllMedia() {
        String whereClause = null;
        String[] whereArgs = null;
        return findAll("media", Media.getSelectList(),
                whereClause, whereArgs, null, null, "time DESC", null, Media.class);
    }


    /**
     * Fetches media for many message ids in batches of up to 250, so no statement binds more than
     * 250 arguments. For 600 ids, numLoops is ceil(600 / 250) = 3: the first two passes take 250
     * ids each off the front, and the third takes the remaining 100. Results are appended batch by
     * batch, with no ordering inside a batch. An empty array returns an empty list without
     * querying.
     */
    public List<Media> getAllMedia(String[] chatIds) {
        List<Media> mediaList = new ArrayList<>();
        if (chatIds.length > 0) {
            List<String> inIdList = java.util.Arrays.asList(chatIds);
            int chatSize = chatIds.length;
            // Floating-point division lets Math.ceil round a partial batch up: 251 ids give 1.004,
            // so 2 loops.
            double divValue = chatSize * 1.0 / 250 * 1.0;
            int numLoops = (int) Math.ceil(divValue);
            for (int i = 1; i <= numLoops; i++) {
                int size = inIdList.size();

                List<String> sublistId;

                if (size > 250) {
                    // Sublist views of the Arrays.asList wrapper, so no ids are copied; inIdList
                    // shrinks to the remainder after each full batch.
                    sublistId = inIdList.subList(0, 250);
                    inIdList = inIdList.subList(250, inIdList.size());
                } else {
                    sublistId = inIdList;
                }

                String[] argsChatIds;
                // Both branches give an array of exactly sublistId.size() elements, since a batch
                // never exceeds 250, so toArray fills it in place.
                if (sublistId.size() < 250) {
                    argsChatIds = new String[sublistId.size()];
                } else {
                    argsChatIds = new String[250];
                }
                argsChatIds = sublistId.toArray(argsChatIds);
                List<Media> mediaSubList = findAll(
                        "media", Media.getSelectList(),
                        "chat_id IN (" + makePlaceholders(sublistId.size()) + ")", argsChatIds,
                        Media.class);
                // Each batch's results are added in full; an id that appears in two batches yields
                // its rows twice.
                mediaList.addAll(mediaSubList);
            }
            LogUtility.debug(TAG, "Get - cursor size" + mediaList.size());
        }
        return mediaList;
    }

    /**
     * Gets the location for a message
     *
     * @param chatId
     * @return
     */
    public RenvetoLocation getMessageLocation(long chatId) {
        // First location row of a message; 0 returns null without querying.
        RenvetoLocation location = null;
        if (0 != chatId) {
            String whereClause = "chat_id = ? ";
            String[] whereArgs = new String[]{"" + chatId};
            location = (RenvetoLocation) findOne("location", RenvetoLocation.getSelectList(),
                    whereClause, whereArgs, RenvetoLocation.class);
        }
        return location;
    }


    /**
     * Gets the shared contact for a message
     *
     * @param chatId
     * @return
     */
    public ShareContactBean getMessageContact(long chatId) {
        // First shared-contact row of a message; 0 returns null.
        ShareContactBean shareContactBean = null;
        if (0 != chatId) {
            String whereClause = "chat_id = ? ";
            String[] whereArgs = new String[]{"" + chatId};
            shareContactBean = (ShareContactBean) findOne("contact", ShareContactBean.getSelectList(),
                    whereClause, whereArgs, ShareContactBean.class);
        }
        return shareContactBean;
    }

    /**
     * Removes every shared contact of a window and returns the count.
     */
    public int removeAllSharedContacts(long chatWindowId) {
        String whereClause = "chat_window_id = ? ";
        String[] whereArgs = new String[]{String.valueOf(chatWindowId)};
        return delete(new ShareContactBean(), whereClause, whereArgs, true);

    }

    /**
     * Same 250-id batching as getAllMedia(String[]), against the chat_id column of the contact
     * table.
     */
    public List<ShareContactBean> getAllSharedContacts(String[] chatIds) {
        List<ShareContactBean> shareContactList = new ArrayList<>();
        if (chatIds.length > 0) {
            List<String> inIdList = java.util.Arrays.asList(chatIds);
            int chatSize = chatIds.length;
            double divValue = chatSize * 1.0 / 250 * 1.0;
            int numLoops = (int) Math.ceil(divValue);
            for (int i = 1; i <= numLoops; i++) {
                int size = inIdList.size();

                List<String> sublistId;

                if (size > 250) {
                    sublistId = inIdList.subList(0, 250);
                    inIdList = inIdList.subList(250, inIdList.size());
                } else {
                    sublistId = inIdList;
                }

                String[] argsChatIds;
                if (sublistId.size() < 250) {
                    argsChatIds = new String[sublistId.size()];
                } else {
                    argsChatIds = new String[250];
                }
                argsChatIds = sublistId.toArray(argsChatIds);
                List<ShareContactBean> shareContactSublist = findAll(
                        "contact", ShareContactBean.getSelectList(),
                        "chat_id IN (" + makePlaceholders(sublistId.size()) + ")", argsChatIds,
                        ShareContactBean.class);
                shareContactList.addAll(shareContactSublist);
            }
            LogUtility.debug(TAG, "Get - cursor size" + shareContactList.size());
        }
        return shareContactList;
    }


    /**
     * Gets a shared contact by its contact id
     *
     * @param contactId
     * @return
     */
    public ShareContactBean getSharedContact(long contactId) {
        // Looked up by the contact_id column, not by chat_id.
        ShareContactBean shareContactBean = null;
        if (0 != contactId) {
            String whereClause = "contact_id = ? ";
            String[] whereArgs = new String[]{"" + contactId};
            shareContactBean = (ShareContactBean) findOne("contact", ShareContactBean.getSelectList(),
                    whereClause, whereArgs, ShareContactBean.class);
        }
        return shareContactBean;
    }


    /**
     * Batched like getAllMedia(String[]), but only top-level locations (parent_id 0) are returned,
     * so child points are left out.
     */
    public List<RenvetoLocation> getAllLocations(String[] chatIds) {
        List<RenvetoLocation> renvetoLocationList = new ArrayList<>();
        if (chatIds.length > 0) {
            List<String> inIdList = java.util.Arrays.asList(chatIds);
            int chatSize = chatIds.length;
            double divValue = chatSize * 1.0 / 250 * 1.0;
            int numLoops = (int) Math.ceil(divValue);
            for (int i = 1; i <= numLoops; i++) {
                int size = inIdList.size();

                List<String> sublistId;

                if (size > 250) {
                    sublistId = inIdList.subList(0, 250);
                    inIdList = inIdList.subList(250, inIdList.size());
                } else {
                    sublistId = inIdList;
                }

                String[] argsChatIds;
                if (sublistId.size() < 250) {
                    argsChatIds = new String[sublistId.size()];
                } else {
                    argsChatIds = new String[250];
                }
                argsChatIds = sublistId.toArray(argsChatIds);
                List<RenvetoLocation> locationSublist = findAll(
                        "location", RenvetoLocation.getSelectList(),
                        "parent_id = 0 AND chat_id IN (" + makePlaceholders(sublistId.size()) + ")", argsChatIds,
                        RenvetoLocation.class);
                renvetoLocationList.addAll(locationSublist);
            }
            LogUtility.debug(TAG, "Get - cursor size" + renvetoLocationList.size());
        }
        return renvetoLocationList;
    }


    /**
     * Every media row of a window, newest first.
     */
    public List<Media> getAllMedia(long chatWindowId) {
        List<Media> mediaList = null;
        String whereClause = "chat_window_id = ? ";
        String[] whereArgs = new String[]{"" + chatWindowId};
        mediaList = findAll("media",
                Media.getSelectList(), whereClause, whereArgs,
                null, null, "time DESC", null, Media.class);
        return mediaList;
    }

    /**
     * Media type is stored and compared as the enum ordinal; DISTINCT collapses identical rows;
     * newest first.
     */
    public List<Media> getAllMedia(Media.FileTypes fileTypes) {
        List<Media> mediaList = null;
        String whereClause = "media_type = ? ";
        String[] whereArgs = new String[]{"" + fileTypes.ordinal()};
        mediaList = findAll(true, "media",
                Media.getSelectList(), whereClause, whereArgs,
                null, null, "time DESC", null,
                Media.class);
        return mediaList;
    }

    public List<Media> getAllMedia(long chatWindowId, Media.FileTypes fileTypes) {
        List<Media> mediaList = null;
        // The ordinal is an int, so the concatenated selection holds only digits there; only the
        // window id is bound.
        String whereClause = "chat_window_id = ? AND media_type = " + fileTypes.ordinal();
        String[] whereArgs = new String[]{"" + chatWindowId};
        mediaList = findAll("media",
                Media.getSelectList(), whereClause, whereArgs,
                null, null,
                "time DESC", null, Media.class);
        return mediaList;
    }


    /**
     * All categories in category_order.
     */
    public List<PostCategory> getAllPostCategories() {
        List<PostCategory> postCategories = null;
        String whereColumn = null;
        String[] whereValues = null;
        postCategories = findAll("post_categories",
                PostCategory.getSelectList(), whereColumn, whereValues,
                null, null, "category_order", null, PostCategory.class);
        return postCategories;
    }

    /**
     * Top-level categories are those with a NULL parent. Unlike getPostParentCategoryByTitle, an
     * empty-string parent does not count as top level here, and the result is unordered.
     */
    public List<PostCategory> getAllParentPostCategories() {
        List<PostCategory> postCategories = null;
        String whereColumn = "parent_category_id is NULL";
        String[] whereValues = null;
        postCategories = findAll("post_categories",
                PostCategory.getSelectList(), whereColumn, whereValues,
                null, null, null, null, PostCategory.class);
        return postCategories;
    }

    /**
     * Get the sub categories
     *
     * @param parentCategoryId category id
     * @return List<PostCategory></>
     */
    public List<PostCategory> getAllSubPostCategories(String parentCategoryId) {
        // Children of one parent id, in category_order.
        List<PostCategory> postCategories = null;
        String whereColumn = "parent_category_id = ?";
        String[] whereValues = new String[]{parentCategoryId};
        postCategories = findAll("post_categories",
                PostCategory.getSelectList(), whereColumn, whereValues,
                null, null, "category_order", null, PostCategory.class);
        return postCategories;
    }

    /**
     * A null id returns null; an empty id is still queried.
     */
    public PostCategory getPostCategory(String categoryId) {
        PostCategory postCategory = null;
        if (null != categoryId) {
            String whereClause = "category_id = ? ";
            String[] whereArgs = new String[]{"" + categoryId};
            postCategory = (PostCategory) findOne("post_categories",
                    PostCategory.getSelectList(), whereClause, whereArgs,
                    PostCategory.class);
        }
        return postCategory;
    }

    /**
     * Case-insensitive title match: the argument is lower-cased in Java and compared with
     * Lower(title) in SQLite. Categories of either level can match.
     */
    public PostCategory getPostCategoryByTitle(String categoryTitle) {
        PostCategory postCategory = null;
        if (null != categoryTitle) {
            String whereClause = " Lower(title) = ? ";
            String[] whereArgs = new String[]{"" + categoryTitle.toLowerCase()};
            postCategory = (PostCategory) findOne("post_categories",
                    PostCategory.getSelectList(), whereClause, whereArgs,
                    PostCategory.class);
        }
        return postCategory;
    }

    public PostCategory getPostParentCategoryByTitle(String categoryTitle) {
        PostCategory postCategory = null;
        if (null != categoryTitle) {
            // Top level here means a NULL or empty-string parent id.
            String whereClause = "(parent_category_id is NULL OR parent_category_id ='') AND Lower(title) = ? ";
            String[] whereArgs = new String[]{"" + categoryTitle.toLowerCase()};
            postCategory = (PostCategory) findOne("post_categories",
                    PostCategory.getSelectList(), whereClause, whereArgs,
                    PostCategory.class);
        }
        return postCategory;
    }


    public PostCategory getSubPostCategoryByTitle(String categoryTitle) {
        PostCategory postCategory = null;
        if (null != categoryTitle) {
            // Any non-NULL parent counts, so a row whose parent id is an empty string matches both
            // this and the parent lookup above.
            String whereClause = "parent_category_id is NOT NULL AND Lower(title) = ? ";
            String[] whereArgs = new String[]{"" + categoryTitle.toLowerCase()};
            postCategory = (PostCategory) findOne("post_categories",
                    PostCategory.getSelectList(), whereClause, whereArgs,
                    PostCategory.class);
        }
        return postCategory;
    }

    /**
     * Get a List of demoPost
     *
     * @return List<MyPost>
     */
    public List<MyPost> getAllDemoPosts() {
        // Rows with demo_post 1 or 2, in table order.
        List<MyPost> myPosts = null;
        String whereColumn = "demo_post = 1 OR demo_post = 2 ";
        String[] whereValues = null;
        myPosts = findAll("my_post",
                MyPost.getSelectList(), whereColumn, whereValues, null, null,
                MyPost.class);
        return myPosts;
    }

    /**
     * Get a my post
     *
     * @param postId
     * @return MyPost
     */
    public MyPost getPost(String postId) {
        MyPost myPost = null;
        if (null != postId) {
            String whereColumn = "post_id = ? ";
            String[] whereValues = new String[]{postId};
            myPost = (MyPost) findOne("my_post", MyPost.getSelectList(),
                    whereColumn, whereValues, MyPost.class);
        }
        return myPost;
    }

    /**
     * Builds the post query from a caller-supplied base condition plus optional filters from
     * postSearch. Each filter is appended with a leading AND, so callers pass a non-empty base
     * such as offer = 1. Values compared with ? are collected in whereArgs in the order they are
     * appended, while keywords and amounts are written into the text. Sorting defaults to
     * post_date DESC.
     */
    public List<MyPost> getAllPosts(PostSearch postSearch, String whereColumn) {
        List<MyPost> myPosts = null;

        if (whereColumn == null) {
            whereColumn = "";
        }

        String orderBy = "post_date DESC";
        List<String> whereArgs = new ArrayList<String>();
        if (postSearch != null) {
            if (postSearch.getPostCategory() != null) {
                // The parent-category filter applies unless the category type is -1 or its id is
                // the ALL_CATEGORY_ID marker. A sub-category is used only when its own type is -1.
                if (postSearch.getPostCategory().getType() != -1 && !postSearch.getPostCategory().getCategoryId().equals("ALL_CATEGORY_ID")) {
                    whereColumn += " AND parent_category_id = ? ";
                    whereArgs.add(postSearch.getPostCategory().getCategoryId());
                }
                if (postSearch.getSubPostCategory() != null && postSearch.getSubPostCategory().getType() == -1) {
                    whereColumn += " AND category_id = ? ";
                    whereArgs.add(String.valueOf(postSearch.getSubPostCategory().getCategoryId()));
                }
            }
            if (postSearch.getKeywords() != null && !postSearch.getKeywords().isEmpty()) {
                // Quotes are doubled so the keywords stay inside the SQL string literals
                String keywords = postSearch.getKeywords().replace("'", "''");
                boolean addedbrace = false;
                // With a category set, the heading LIKE term opens a bracket. When searchIn is
                // "0", the description term joins it with OR. With keywords o'k and both set, the
                // result is AND (heading LIKE '%o''k%' OR description LIKE '%o''k%' ). Without a
                // category, only the description term can be added, joined with AND.
                if (postSearch.getPostCategory() != null) {
                    whereColumn += " AND (heading LIKE '%" + keywords + "%'";
                    addedbrace = true;
                }
                if (postSearch.getSearchIn() != null && postSearch.getSearchIn().equals("0")) {
                    if (addedbrace) {
                        whereColumn += " OR description LIKE '%" + keywords + "%'";
                        whereColumn += " )";
                        addedbrace = false;
                    } else
                        whereColumn += " AND description LIKE '%" + keywords + "%'";
                }
                // Closes the bracket when only the heading term was added, which happens when
                // searchIn is not "0".
                if (addedbrace) {
                    whereColumn += " )";
                    addedbrace = false;
                }


            }
            // Amount bounds are skipped for categories of type 1. A minimum of 0 still adds amount
            // >= 0, which leaves out rows whose amount is NULL. A maximum is added only when above
            // 0, so 0 means no upper bound.
            if (postSearch.getPostCategory() == null || postSearch.getPostCategory().getType() != 1) {
                if (postSearch.getMinAmount() >= 0)
                    whereColumn += " AND amount >=" + postSearch.getMinAmount();
                if (postSearch.getMaxAmount() > 0)
                    whereColumn += " AND amount <=" + postSearch.getMaxAmount();
            }

            if (postSearch.getSortingOrder() != null && !postSearch.getSortingOrder().equals("0")) {
                if (postSearch.getSortingOrder().equals("2")) {
                    // Only sortingOrder "2" changes the order, to amount DESC; any other value
                    // keeps post_date DESC.
                    orderBy = "amount DESC";
                }
            }
        }
        // With no ? filters the arguments are null, which SQLiteDatabase.query accepts when the
        // selection has no placeholders.
        String[] whereValues = whereArgs.isEmpty() ? null : whereArgs.toArray(new String[whereArgs.size()]);
        myPosts = findAll("my_post", MyPost.getSelectList(), whereColumn, whereValues, null, null, orderBy, null, MyPost.class);

        return myPosts;
    }


    /**
     * Unfavourited rows with demo_post 3, in table order.
     */
    public List<MyPost> getAllSamplePosts() {
        List<MyPost> myPosts = null;
        String whereColumn = "favorite = 0 AND demo_post = 3 ";
        String[] whereValues = null;
        myPosts = findAll("my_post",
                MyPost.getSelectList(), whereColumn, whereValues, null, null,
                MyPost.class);
        return myPosts;
    }

    /**
     * demo_post 3 rows, newest first, narrowed by category. A sub-category that differs from its
     * parent filters by category_id. Otherwise a parent other than ALL_CATEGORY_ID filters by
     * parent_category_id. With no category there is no extra filter.
     */
    public List<MyPost> getAllSamplePosts(PostSearch postSearch) {
        List<MyPost> myPosts = null;
        String whereColumn = "demo_post = 3";
        String[] whereValues = null;
        if (postSearch.getPostCategory() != null) {
            if (postSearch.getSubPostCategory() != null && !postSearch.getPostCategory().getCategoryId().equals(postSearch.getSubPostCategory().getCategoryId())) {
                whereColumn = "demo_post = 3 AND category_id = ? ";
                whereValues = new String[]{String.valueOf(postSearch.getSubPostCategory().getCategoryId())};
            } else if (!postSearch.getPostCategory().getCategoryId().equals("ALL_CATEGORY_ID")) {
                whereColumn = "demo_post = 3 AND parent_category_id = ? ";
                whereValues = new String[]{postSearch.getPostCategory().getCategoryId()};
            }
        }
        myPosts = findAll("my_post",
                MyPost.getSelectList(), whereColumn, whereValues, null, null, "post_date DESC", null, MyPost.class);
        return myPosts;
    }

    /**
     * Works on db directly, without open or close, so a connection must already be open. It
     * deletes the same unfavourited demo_post 3 rows that the no-argument getAllSamplePosts
     * returns. Run removeAllSamplePostsMedia first: its EXISTS test looks these posts up and finds
     * nothing once they are gone.
     */
    public int removeAllSamplePosts() {
        String whereClause = "favorite = 0 AND demo_post = 3 ";
        String[] whereArgs = null;
        return db.delete("my_post", whereClause, whereArgs);
    }


    public List<MyPost> getAllMyPosts(PostSearch search, String posterId) {
        List<MyPost> myPosts = null;
        // The poster id is escaped with DatabaseUtils.sqlEscapeString, which wraps it in single
        // quotes and doubles any inner quotes, since getAllPosts takes the base condition as plain
        // text; only demo_post 0 rows are kept.
        String whereColumn = "poster_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(posterId)) + " AND demo_post = 0";
        myPosts = getAllPosts(search, whereColumn);
        return myPosts;
    }

    /**
     * Get all posts marked as offers
     */
    public List<MyPost> getAllMyOffers(PostSearch search) {
        // Posts with offer = 1, then the same search filters and sorting as getAllPosts.
        List<MyPost> myPosts = null;
        String whereColumn = "offer = 1 ";

        myPosts = getAllPosts(search, whereColumn);
        return myPosts;
    }

    /**
     * Offers that are also favourites, filtered and sorted by getAllPosts.
     */
    public List<MyPost> getAllMyFavoritePosts(PostSearch search) {
        List<MyPost> myPosts = null;
        String whereColumn = "offer = 1 AND favorite = 1";
        myPosts = getAllPosts(search, whereColumn);
        return myPosts;
    }

    /**
     * Get a my post
     *
     * @param postId
     * @return MyPost
     */
    public MyPost getMyPost(String postId) {
        MyPost myPost = null;
        if (null != postId) {
            String whereColumn = "post_id = ? ";
            String[] whereValues = new String[]{"" + postId};
            myPost = (MyPost) findOne("my_post", MyPost.getSelectList(),
                    whereColumn, whereValues, MyPost.class);
        }
        return myPost;
    }

    /**
     * Images of a post in ROWID order.
     */
    public List<MyPostMedia> getAllPostMedia(String postId) {
        List<MyPostMedia> postMediaList = null;
        String whereColumn = "post_id = ? ";
        String[] whereValues = new String[]{"" + postId};
        postMediaList = findAll("post_images",
                MyPostMedia.getSelectList(), whereColumn, whereValues,
                null, null, "ROWID", null,
                MyPostMedia.class);
        return postMediaList;
    }

    /**
     * Direct delete on db with no open or close; the table name comes from a throwaway
     * MyPostMedia.
     */
    public int removeAllPostMedia(String postId) {
        MyPostMedia myPostMedia = new MyPostMedia();
        String tableName = myPostMedia.getTableName();
        String whereClause = "post_id = ? ";
        String[] whereArgs = new String[]{postId};
        return db.delete(tableName, whereClause, whereArgs);
    }

    public int removeAllSamplePostsMedia() {
        MyPostMedia myPostMedia = new MyPostMedia();
        String tableName = myPostMedia.getTableName();
        // Correlated EXISTS: an image row is deleted when its post_id belongs to an unfavourited
        // demo_post 3 post, the same set that removeAllSamplePosts deletes.
        String whereClause = "EXISTS (SELECT *  FROM my_post t2  WHERE post_images.post_id = t2.post_id  "
                + "AND t2.favorite = 0 AND t2.demo_post = 3 )";
        String[] whereArgs = null;

        return db.delete(tableName, whereClause, whereArgs);
    }

    /**
     * Defaults to opening and closing its own read.
     */
    public Persistable findOne(String tableName, String[] columnNames,
                               String whereColumn, String[] whereArgs, Class<?> persistableClass) {
        return findOne(tableName, columnNames, whereColumn, whereArgs, persistableClass, true);
    }

    /**
     * Returns the first row, mapped into a new persistableClass instance made with newInstance, so
     * the class needs an accessible no-argument constructor. There is no ORDER BY and no LIMIT, so
     * with several matches the row is whichever SQLite returns first. If newInstance fails, the
     * result is null; if mapPersistable fails after creation, the partly mapped instance is still
     * returned. An SQLiteException from open or the query gives null.
     */
    public Persistable findOne(String tableName, String[] columnNames,
                               String whereColumn, String[] whereArgs, Class<?> persistableClass, boolean readTransaction) {
        Persistable result = null;
        try {
            if (readTransaction) {
                open(DBConstants.READ);
            }
            Cursor c = db.query(tableName, columnNames, whereColumn, whereArgs,
                    null, null, null);
            if (c.moveToFirst()) {
                Persistable persistable = null;
                try {
                    persistable = (Persistable) persistableClass.newInstance();
                    result = persistable;
                    persistable.mapPersistable(c);
                } catch (Exception e) {
                    LogUtility.error(TAG, e);
                }
            }
            c.close();
        } catch (SQLiteException e) {
        } finally {
            if (readTransaction) {
                close(DBConstants.READ);
            }
        }
        return result;
    }

    /**
     * Same mapping as the version above, but with a sortOrder, for example "id DESC" to take the
     * newest row. Nothing is caught, so an SQLiteException reaches the caller.
     */
    public Persistable findOne(String tableName, String[] columnNames,
                               String whereClause, String[] whereArgs, String sortOrder, Class<?> persistableClass,
                               boolean isRead) {
        if (isRead) {
            open(DBConstants.READ);
        }

        Persistable result = null;
        Cursor c = db.query(tableName, columnNames, whereClause, whereArgs,
                null, null, sortOrder);

        if (c.moveToFirst()) {
            Persistable persistable = null;
            try {
                persistable = (Persistable) persistableClass.newInstance();
                result = persistable;
                persistable.mapPersistable(c);
            } catch (Exception e) {
                LogUtility.error(TAG, e);
            }
        }
        c.close();

        if (isRead) {
            close(DBConstants.READ);
        }

        return result;
    }

    /**
     * No selection and LIMIT 1: the first row of the whole table in sortOrder, or null for an
     * empty table.
     */
    public Persistable findOne(String tableName, String[] columnNames,
                               String sortOrder, Class<?> persistableClass, boolean isRead) {
        if (isRead) {
            open(DBConstants.READ);
        }

        Persistable result = null;
        Cursor c = db.query(tableName, columnNames, null, null, null, null,
                sortOrder, "1");

        if (c.moveToFirst()) {
            Persistable persistable = null;
            try {
                persistable = (Persistable) persistableClass.newInstance();
                result = persistable;
                persistable.mapPersistable(c);
            } catch (Exception e) {
                LogUtility.error(TAG, e);
            }
        }
        c.close();

        if (isRead) {
            close(DBConstants.READ);
        }

        return result;
    }

    /**
     * Maps every row to a new entityClass instance. A row whose creation or mapping throws is
     * logged and left out, and the remaining rows are still mapped. limit is the SQL LIMIT text,
     * for example "50", or "20 , 10" for offset 20 and count 10. This overload catches nothing, so
     * an SQLiteException reaches the caller. It returns an empty list when nothing matches.
     */
    public <F extends Persistable> List<F> findAll(String table,
                                                   String[] columns, String whereColumn, String[] whereValues,
                                                   String groupBy, String having, String orderBy, String limit, Class<F> entityClass) {
        long time = System.currentTimeMillis();
        List<F> result = new ArrayList<F>();
        open(DBConstants.READ);
        Cursor c = db.query(table, columns, whereColumn, whereValues, groupBy,
                having, orderBy, limit);

        if (c.moveToFirst()) {
            do {
                try {
                    F persistable = entityClass.newInstance();
                    persistable.mapPersistable(c);
                    result.add(persistable);
                } catch (Exception e) {
                    LogUtility.error(TAG, e);
                }

            } while (c.moveToNext());
        }
        c.close();
        close(DBConstants.READ);
        return result;
    }


    /**
     * Same as above with DISTINCT control. Here an SQLiteException from open or the query is
     * caught, and whatever rows were collected, normally none, are returned, with close in
     * finally.
     */
    public <F extends Persistable> List<F> findAll(boolean distinct, String table, String[] columns
            ,
                                                   String whereColumn, String[] whereValues, String groupBy, String having, String orderBy, String limit, Class<F> entityClass) {
        List<F> result = new ArrayList<F>();
        try {
            open(DBConstants.READ);
            Cursor c = db.query(distinct, table, columns, whereColumn, whereValues, groupBy,
                    having, orderBy, limit);

            if (c.moveToFirst()) {
                do {
                    try {
                        F persistable = entityClass.newInstance();
                        persistable.mapPersistable(c);
                        result.add(persistable);
                    } catch (Exception e) {
                        LogUtility.error(TAG, e);
                    }

                } while (c.moveToNext());
            }
            c.close();
        } catch (SQLiteException e) {
        } finally {
            close(DBConstants.READ);
        }
        return result;
    }

    /**
     * The shorter overloads all land on the distinct form with false and with nulls for the parts
     * they omit.
     */
    public <F extends Persistable> List<F> findAll(String table,
                                                   String[] columns, String whereColumn, String[] whereValues,
                                                   Class<F> entityClass) {
        return findAll(false, table, columns, whereColumn, whereValues, null, null,
                null, null, entityClass);
    }

    public <F extends Persistable> List<F> findAll(String table,
                                                   String[] columns, String whereColumn, String[] whereValues,
                                                   String groupBy, Class<F> entityClass) {
        return findAll(false, table, columns, whereColumn, whereValues, groupBy, null,
                null, null, entityClass);
    }

    public <F extends Persistable> List<F> findAll(String table,
                                                   String[] columns, String whereColumn, String[] whereValues,
                                                   String groupBy, String having, Class<F> entityClass) {
        return findAll(false, table, columns, whereColumn, whereValues, groupBy, having,
                null, null, entityClass);
    }

    public <F extends Persistable> List<F> findAll(String tableName,
                                                   String[] columnNames, String whereClause, String[] whereArgs,
                                                   String groupBy, String having, String orderBy,
                                                   Class<F> entityClass) {
        return findAll(false, tableName, columnNames, whereClause, whereArgs,
                groupBy, having, orderBy, null, entityClass);

    }

    /**
     * Counts by running the full query and taking the cursor's row count, so columnNames only
     * shapes the query, not the number returned.
     */
    public long count(String tableName, String[] columnNames,
                      String whereClause, String[] whereArgs) {
        open(DBConstants.READ);
        Cursor c = db.query(tableName, columnNames, whereClause, whereArgs,
                null, null, null, null);
        long result = c.getCount();
        c.close();
        close(DBConstants.READ);
        return result;
    }

    /**
     * When the message has no window, its sender jid is resolved with getChatWindow, which creates
     * an INDIVIDUAL window if none exists. The message is then inserted in its own open/close and
     * receives its new id.
     */
    public void insertLocalChat(Login user, RenvetoMessage renvetoMessage) {
        LogUtility.debug(TAG, "insertLocalChat");
        if (renvetoMessage.getChatWindow() == null) {
            ChatWindow chatWindow = getChatWindow(renvetoMessage.getFrom());
            renvetoMessage.setChatWindow(chatWindow);
        }
        insert(renvetoMessage);
    }

    /**
     * Inserts all messages over one connection; no window lookup is done here, unlike
     * insertLocalChat.
     */
    public void insertLocalChatList(List<RenvetoMessage> chats) {
        LogUtility.debug(TAG, "insertLocalChatList" + chats.size());
        insert(chats);
    }

    /**
     * Messages tied to a post, newest first, with DISTINCT.
     */
    public List<RenvetoMessage> getPostAllChatList(String postId) {
        String whereClause = "post_id= ?";
        String[] whereArgs = new String[]{String.valueOf(postId)};
        List<RenvetoMessage> messages = findAll(true, "chat",
                RenvetoMessage.getSelectList(), whereClause, whereArgs, null,
                null, "time DESC ", null,
                RenvetoMessage.class);
        return messages;
    }

    /**
     * A non-blank jid is resolved through getChatWindow, which creates the window if missing.
     * Every message of that window is then read newest first with no paging (-1, -1). A null or
     * blank jid gives an empty immutable list.
     */
    public List<RenvetoMessage> getAllChatList(String sourceJid) {
        LogUtility.debug(TAG, "get - sourceJid " + sourceJid);
        List<RenvetoMessage> messages = Collections.emptyList();
        if (sourceJid != null && !sourceJid.trim().isEmpty()) {
            messages = getAllChatList(getChatWindow(sourceJid).getChatWindowId(), -1, -1);
        }
        return messages;
    }

    /**
     * @param start
     * @param limit
     * @return
     */
    public List<RenvetoMessage> getAllChatList(long chatWindowId, int start, int limit) {
        LogUtility.debug(TAG, "get - chatWindowId " + chatWindowId);
        List<RenvetoMessage> messages = null;
        String[] columns = RenvetoMessage.getSelectList();
        String offsetLimit = null;
        // Paging needs limit above 0 and start at least 0. The text uses SQLite's LIMIT offset,
        // count form: start 20 and limit 10 give "20 , 10", which skips the 20 newest messages and
        // returns the next 10. Otherwise the window's messages are not paged.
        if (limit > 0 && start >= 0) {
            offsetLimit = start + " , " + limit;
        }
        // Ids of 0 or below read every message of every window, oldest first, ignoring start and
        // limit.
        if (chatWindowId > 0) {
            String whereClause = "chat_window_id= ?";
            String[] whereArgs = new String[]{String.valueOf(chatWindowId)};
            messages = findAll
                    ("chat", columns, whereClause,
                            whereArgs, null, null,
                            "time DESC ", offsetLimit,
                            RenvetoMessage.class);
        } else {
            String whereClause = null;
            String[] whereArgs = null;
            messages = findAll
                    ("chat", columns, whereClause,
                            whereArgs, null, null,
                            "time",
                            RenvetoMessage.class);
        }
        LogUtility.debug(TAG, "get - cursor count: " + messages.size());
        return messages;
    }

    /**
     * Looks for a message by receipt_id; null or blank ids count as absent without a query.
     */
    public boolean chatExists(String messageId) {
        long size = 0;
        if (messageId != null && !messageId.trim().isEmpty()) {
            String whereColumn = "receipt_id= ? ";
            String[] whereValues = new String[]{messageId};
            size = count("chat", RenvetoMessage
                    .getSelectList(), whereColumn, whereValues);
        }
        if (size > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns beans holding only the distinct chat_window_id of windows with a message containing
     * the text, one bean per window. The text is bound inside % wildcards rather than written into
     * the selection.
     */
    public List<RenvetoMessage> searchChatList(String text) {
        String whereClause = "message LIKE ?";
        String[] whereArgs = new String[]{"%" + text + "%"};
        List<RenvetoMessage> messages = findAll(true, "chat",
                new String[]{"chat_window_id"}, whereClause, whereArgs, null,
                null, "time DESC ", null,
                RenvetoMessage.class);
        return messages;
    }

    public List<RenvetoCall> getAllCalls() {
        String whereClause = null;
        String[] whereArgs = null;
        return findAll("renveto_call",
                RenvetoCall.getSelectList(), whereClause, whereArgs, null, null, "start_time DESC",
                RenvetoCall.class);
    }

    /**
     * Same 250-id batching as getAllMedia(String[]), against the chat_id column of renveto_call.
     */
    public List<RenvetoCall> getAllCalls(String[] chatIds) {
        List<RenvetoCall> renvetoCallList = new ArrayList<>();
        if (chatIds.length > 0) {
            List<String> inIdList = java.util.Arrays.asList(chatIds);
            int chatSize = chatIds.length;
            double divValue = chatSize * 1.0 / 250 * 1.0;
            int numLoops = (int) Math.ceil(divValue);
            for (int i = 1; i <= numLoops; i++) {
                int size = inIdList.size();

                List<String> sublistId;

                if (size > 250) {
                    sublistId = inIdList.subList(0, 250);
                    inIdList = inIdList.subList(250, inIdList.size());
                } else {
                    sublistId = inIdList;
                }

                String[] argsChatIds;
                if (sublistId.size() < 250) {
                    argsChatIds = new String[sublistId.size()];
                } else {
                    argsChatIds = new String[250];
                }
                argsChatIds = sublistId.toArray(argsChatIds);
                List<RenvetoCall> callSublist = findAll(
                        "renveto_call", RenvetoCall.getSelectList(),
                        "chat_id IN (" + makePlaceholders(sublistId.size()) + ")", argsChatIds,
                        RenvetoCall.class);
                renvetoCallList.addAll(callSublist);
            }
        }
        return renvetoCallList;
    }


    /**
     * Counts incoming messages (is_outgoing 0) of message_type 1 in one window that are newer than
     * time; channel ids of 0 or below return 0 without querying.
     */
    public long getUnreadMessageCount(long channelId, double time) {
        long count = 0;
        if (channelId > 0) {
            String whereClause = "is_outgoing= 0 AND message_type= 1 AND chat_window_id= ? AND time > ?";
            String[] whereArgs = new String[]{String.valueOf(channelId), String.valueOf(time)};
            count = count("chat", RenvetoMessage
                    .getSelectList(), whereClause, whereArgs);
        }
        return count;
    }

    /**
     * Same count across every window; a time of 0 or below returns 0.
     */
    public long getUnreadMessageCount(long time) {
        long count = 0;
        if (time > 0) {
            String whereClause = "is_outgoing= 0 AND message_type= 1 AND time > ?";
            String[] whereArgs = new String[]{String.valueOf(time)};
            count = count("chat", RenvetoMessage
                    .getSelectList(), whereClause, whereArgs);
        }
        return count;
    }

    /**
     * The mode is not used: a READ close commits a pending transaction just as a WRITE close does.
     * When no transaction is active it does nothing.
     */
    public void close(int mode) {
        if (db != null && db.isOpen()) {
            // Commits a pending transaction; the connection itself stays open
            if (db.inTransaction()) {
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
    }

    /**
     * Opens only when there is no usable connection; an open db is reused whatever the mode. Only
     * a WRITE that actually opens begins a transaction, which the next close commits, so writes
     * made later on the same open connection run without one. A wrong key or damaged file surfaces
     * as an SQLiteException, which is logged and rethrown. A mode that is neither READ nor WRITE
     * leaves db unchanged.
     */
    public void open(int mode) throws SQLiteException {
        if (db == null || !db.isOpen()) {
            try {

                if (mode == DBConstants.READ) {
                    db = dbHelper.getReadableDatabase(defaultKey);
                } else if (mode == DBConstants.WRITE) {
                    db = dbHelper.getWritableDatabase(defaultKey);
                    db.beginTransaction();
                }
            } catch (SQLiteException ex) {
                LogUtility.error("[DBEXception]", "Error opening database", ex);
                throw ex;
            }
        }
    }

    /**
     * Closes the helper, deletes the database file and drops the singleton, so the next
     * getInstance starts over with a new helper and key. Returns the helper's result for the
     * delete.
     */
    public boolean deleteDB() {
        dbHelper.close();
        boolean response = dbHelper.deleteDatabase();
        instance = null;
        return response;
    }


    /***
     * Returns the object existence
     ***/
    protected boolean objectExists(String table, String column,
                                   String selection, String[] parameters,
                                   boolean readTransaction) {
        // True as soon as one row matches; only the named column is selected, and the read is
        // opened and closed here when readTransaction is true.
        if (readTransaction) {
            open(DBConstants.READ);
        }

        boolean result = false;
        Cursor c = db.query(table, new String[]{column}, selection,
                parameters, null, null, null);

        if (c.moveToFirst()) {
            result = true;
        }

        c.close();

        if (readTransaction) {
            close(DBConstants.READ);
        }

        return result;
    }

    /***
     * Builds valid comma separated sql string filter based on values of given
     * list parameter
     * */
    public String makeInClauseList(List<?> list) {
        // Quotes each item's toString and joins them with commas, so [1, 2] becomes '1', '2' for
        // use inside IN ( ).
        StringBuilder sb = new StringBuilder();

        for (Object item : list) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append("'").append(item).append("'");
        }

        return sb.toString();
    }

    /***
     * Builds valid 'between' sql string filter based on values of given list
     * parameter
     * */
    public String makeBetweenClauseList(List<?> list) {
        // Joins quoted items with AND, so [5, 9] gives '5' AND '9', the operand pair of BETWEEN;
        // only a two-item list gives that form.
        StringBuilder sb = new StringBuilder();

        for (Object item : list) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            sb.append("'").append(item).append("'");
        }

        return sb.toString();
    }

    /**
     * Produces len comma-separated ? placeholders, so 3 gives ?, ?, ? and 0 gives an empty string;
     * the caller binds exactly len arguments.
     */
    public String makePlaceholders(int len) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < len; ++i) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append("?");
        }

        return sb.toString();
    }

    /**
     * Re-keys through the helper's forced path and caches the key, but keeps the current
     * connection, so open uses the cached key only after the next reconnect.
     */
    public void forceResetKey(String passkey) {
        dbHelper.forceResetPragmaKey(passkey);
        defaultKey = passkey;
    }

    /**
     * Sets the new key, caches it, then closes the connection and helper so the next open
     * reconnects with that key.
     */
    public void resetKey(String passkey) {
        dbHelper.setPragmaKey(passkey);
        defaultKey = passkey;
        closeDB();
    }

    /**
     * Closing and nulling db forces open to reconnect next time, and the helper is closed too;
     * nothing happens when no connection was made.
     */
    public void closeDB() {
        if (db != null) {
            db.close();
            db = null;
            dbHelper.close();
        }
    }

    /**
     * 0 for a null key or when no value is stored; otherwise the stored text must parse as a long,
     * or Long.valueOf throws NumberFormatException.
     */
    public long getLastModifiedDate(String key) {
        long lastModifiedDate = 0;
        if (key != null) {
            List<KeyValuePair> keyValuePairs = getKeyValuePairs(new String[]{key});

            if (keyValuePairs.size() >= 1) {
                lastModifiedDate = Long.valueOf(keyValuePairs.get(0).getValue());
            }
        }
        return lastModifiedDate;
    }

    /**
     * Raw stored value of the first matching row, or null for a null key or no row.
     */
    public String getValue(String key) {
        if (key != null) {
            List<KeyValuePair> keyValuePairs = getKeyValuePairs(new String[]{key});
            if (keyValuePairs.size() >= 1) {
                return keyValuePairs.get(0).getValue();
            }
        }
        return null;
    }

    public void clearTable(String table) {
        // The table name is concatenated into the statement, so it must name an existing table. It
        // runs on db directly, needing an open connection, and deletes every row without returning
        // a count.
        String dbQuery = "delete from " + table;
        db.execSQL(dbQuery);
    }

    /**
     * Runs raw SQL on db directly, with no open, close or transaction handling.
     */
    public void execSQL(String statText) {
        db.execSQL(statText);
    }

    /**
     * Reports corruption only when open throws SQLiteException, for example when the file cannot
     * be read with the cached key. If db is already open, open does nothing and this returns false
     * without touching the file. close in finally commits any pending transaction.
     */
    public boolean isCorrupt() {
        try {
            open(DBConstants.READ);
        } catch (SQLiteException e) {
            return true;
        } finally {
            close(DBConstants.READ);
        }
        return false;
    }
}
