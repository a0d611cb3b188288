/*
 * Collects the string names of tables, columns and stored setting keys, plus three numbers, as
 * constants in one interface. Interface fields are implicitly public, static and final, so they
 * are read as DBConstants.X or inherited by implementing classes. The String and int values are
 * compile-time constants that Java copies into every class that reads them, so a changed value
 * takes effect only after those classes are recompiled. Several constants share one value, so two
 * names here can refer to the same column or key.
 */
package com.synozo.android.constants;

public interface DBConstants {
    /**
     * In SQLite, rowid is the implicit integer key of an ordinary table, so it can be selected or
     * filtered on even though no schema declares it.
     */
    String ROWID = "rowid";
    //table names
    String TABLE_CONTACT = "contact";
    /**
     * Changing a table name here renames it only in code that reads this constant; a database
     * created earlier keeps the old table, so such a change needs a matching migration.
     */
    String TABLE_LOCATION = "location";
    String TABLE_KEY_VALUE_PAIRS = "key_value_pairs";
    String TABLE_STATUS = "status";
    String TABLE_CHAT = "chat";
    String TABLE_CHAT_WINDOW = "chat_window";
    String TABLE_GROUP_PARTICIPANTS = "group_participants";
    String TABLE_RENVETO_CONTACTS = "renveto_contacts";
    String TABLE_BROADCAST_USER = "broadcast_user";
    String TABLE_RENVETO_CALL = "renveto_call";
    String TABLE_MEDIA = "media";
    /**
     * The value, post_images, does not repeat the constant's name, so look for that string when
     * tracing this table in stored data.
     */
    String TABLE_MY_POST_MEDIA ="post_images";
    String TABLE_POST_CATEGORY = "post_categories";
    String TABLE_POST_CITY = "post_city";
    String TABLE_MY_POST = "my_post";

    //common key used for many tables
    String KEY_ID = "id";
    String KEY_ACCURACY = "accuracy";
    String KEY_ALREADY_ADDED_DEFAULT_USERS = "AlreadyAddedDefaultUsers";
    /**
     * KEY_FACEBOOK_APP_ID through KEY_FB_PICTURE hold their own names as values, unlike the
     * snake_case keys around them.
     */
    String KEY_FACEBOOK_APP_ID = "KEY_FACEBOOK_APP_ID";
    String KEY_FACEBOOK_CLIENT_TOKEN = "KEY_FACEBOOK_CLIENT_TOKEN";
    String KEY_FB_EMAIL = "KEY_FB_EMAIL";
    String KEY_FB_ID = "KEY_FB_ID";
    String KEY_FB_NAME = "KEY_FB_NAME";
    String KEY_FB_PERMISSIONS = "KEY_FB_PERMISSIONS";
    String KEY_FB_PICTURE = "KEY_FB_PICTURE";
    String KEY_IS_SYNCED = "is_synced";
    String KEY_CREATED_BY = "created_by";
    String KEY_CREATED_DATE = "created_date";
    /**
     * Not interchangeable with KEY_POST_LATITUDE: this value has a double t while that one is
     * latitude, so the two name different columns.
     */
    String KEY_LATITUDE = "lattitude";
    /**
     * Same value as KEY_POST_LONGITUDE, unlike the latitude pair, so either constant reaches the
     * same column name.
     */
    String KEY_LONGITUDE = "longitude";
    /**
     * KEY_KEY and KEY_VALUE hold data_key and data_value; the values, not the constant names, are
     * what appear in a table.
     */
    String KEY_KEY = "data_key";
    String KEY_VALUE = "data_value";
    String KEY_LOGGED_OUT = "KEY_LOGGED_OUT";

    String KEY_IS_LEFT = "is_left";

    String KEY_SOURCE_JID = "source_jid";
    String KEY_IS_OWNED = "is_owned";
    String KEY_TIME = "time";
    String KEY_TIME_STAMP = "time_stamp";

    String KEY_CHAT_STATE = "chat_state";
    String KEY_SENDER_JID = "sender_jid";
    /**
     * The value status is shared with KEY_MEDIA_STATUS, KEY_CHAT_STATUS and KEY_STATUS, so
     * changing any one of them splits names that currently match.
     */
    String KEY_CURRENT_STATUS = "status";
    String KEY_MESSAGE_TYPE = "message_type";
    String KEY_PARTICIPANT_JID = "participant_jid";
    String KEY_FILE_TYPE = "file_type";
    String KEY_DRAFT_MESSAGE = "draft_message";
    String KEY_TOTAL_CONTACTS = "total_counts";
    String KEY_IS_CONTACTS_SYNCED = "is_contacts_synced";
    String KEY_IS_TWO_WAY = "is_two_way";
    String KEY_LOCATION_AREA ="area";
    /**
     * Same value, city, as KEY_POST_CITY; KEY_LOCATION_TYPE just below uses the bare word type.
     */
    String KEY_LOCATION_CITY="city";
    String KEY_LOCATION_ID="location_id";
    String KEY_LOCATION_TYPE="type";
    String KEY_LAST_SEEN = "last_seen";

    String KEY_IS_NORMALISED = "is_normalised";
    String KEY_IS_SENT = "is_sent";
    String KEY_MEDIA_ID = "media_id";
    String KEY_MEDIA_TYPE = "media_type";
    String KEY_MEDIA_STATUS = "status";
    String KEY_CAPTION = "caption";
    /**
     * KEY_SHARE_DURATION also holds duration, so both constants name the same column.
     */
    String KEY_DURATION = "duration";
    String KEY_VIDEO = "video";
    String KEY_WIDTH = "width";
    String KEY_HEIGHT = "height";
    String KEY_RECEIPT_ID = "receipt_id";
    String KEY_MEDIA_URL = "media_url";
    String KEY_MEDIA_ENCRYPTION_KEY = "encryption_key";
    String KEY_CALL_ID = "call_id";
    String KEY_IS_OUT_GOING = "is_outgoing";
    String KEY_BLOCKED = "blocked";
    String KEY_LAST_ACCESS = "last_access";
    String KEY_CONTACT_NUMBER = "contact_number";

    String KEY_POST_CATEGORY_ID = "category_id";
    String KEY_POST_CATEGORY_TYPE = "category_type";
    String KEY_POST_PARENT_CATEGORY_ID = "parent_category_id";
    String KEY_POST_CATEGORY_ICON = "icon";
    String KEY_POST_CATEGORY_ORDER = "category_order";
    /**
     * A primitive int, unlike the boxed READ and WRITE, so it is a compile-time constant that can
     * serve as a case label and is inlined into callers.
     */
    int MAX_LIST_SIZE = 250;
    String KEY_POST_CATEGORY_LAST_SYNCED_TIME = "post_category_last_synced_time";


    String KEY_POST_CITY ="city";
    String KEY_POST_STATE= "state";
    String KEY_POST_COUNTRY ="country";

//chat table columns

    String KEY_CHAT_ID = "chat_id";
    String KEY_USER_JID = "user_jid";
    String KEY_MESSAGE = "message";
    /**
     * KEY_MSG and KEY_MESSAGE both hold message and resolve to the same name.
     */
    String KEY_MSG = "message";
    String KEY_TIME_DIFF = "time_diff";
    String KEY_DELIVERY_STATUS ="delivery_status";
    String KEY_RECEIVED = "received";
    String KEY_PARENT_ID = "parent_id";
    String KEY_CONTACT_DISPLAY_NAME = "contact_display_name";
    String KEY_CHAT_TYPE = "chat_type";
    String KEY_NICKNAME = "nickname";
    /**
     * Equal to KEY_CONTACT_ID (contact_id), and KEY_POST_ID below equals KEY_POST_MEDIA_ID
     * (post_id).
     */
    String KEY_CHAT_CONTACT_ID = "contact_id";
    String KEY_POST_ID = "post_id";
    String KEY_CHAT_STATUS = "status";

// chat_window table columns

    String KEY_USER_CHATWINDOW_ID = "user_chat_window_id";
    String KEY_CHAT_WINDOW_ID = "chat_window_id";
    String KEY_LAST_MESSAGE = "last_message";
    String KEY_LAST_MESSAGE_TIME = "last_message_time";
    String KEY_DISPLAY_PICTURE_LINK = "dp_link";
    String KEY_PLAYED = "played";
    String KEY_IS_STARTED = "is_start";

// group_participants table columns

    String KEY_GROUP_CHAT_WINDOW_ID = "group_chat_window_id";
    /**
     * Holds the same value as KEY_GROUP_CHAT_WINDOW_ID on the line above.
     */
    String KEY_GROUP_CHAT_ID = "group_chat_window_id";

//contact_table

    String KEY_CONTACT_ID = "contact_id";
    String KEY_CONTACT_NAME = "contact_name";
    String KEY_STATUS = "status";
    String KEY_STATUS_TIME = "status_time";
    String KEY_STATUS_UPDATE_TIME = "status_update_time";
    /**
     * The value keeps upper-case JID; Java string comparison is case-sensitive, so contact_jid
     * would not equal it.
     */
    String KEY_CONTACT_JID = "contact_JID";
    String KEY_CONTACT_DEVICE_ID = "contact_device_id";
    String KEY_CONTACT_EMAIL = "contact_email";
    String KEY_CONTACT_DEVICE_IDENTIFIER = "contact_device_identifier";
    String KEY_PHOTO_HASH = "photo_hash";
    String KEY_IS_FAVOURITE = "is_favourite";
    String KEY_BACKUP_TYPE = "backup_type";
    String KEY_BACKUP_DATE = "backup_date";
    String KEY_BACKUP_SIZE = "backup_size";
    String KEY_BACKUP_SYSTEM = "backup_system";
    String KEY_MUTE = "mute";
    String KEY_IS_FLAG = "flag";

//broadcast_user table

    String KEY_BROADCAST_CHATWINDOW_ID = "broadcast_chat_window_id";

//Renveto Call table keys
    String KEY_SESSIONKEY = "session_key";
    String KEY_SHARED_SECRET = "shared_secret";
    String KEY_PASSWORD = "password";
    String KEY_XMPP_PASSWORD = "xmpp_password";
    String KEY_EMAIL = "email";
    String KEY_LAST_REGISTRATION_STATE = "last_registration_state";
    String KEY_DOMAIN = "domain";
    String KEY_TOS_URL = "tos_url";
    String KEY_AFFILIATION = "affiliation";
    String KEY_COLOR = "color";
    String KEY_PLACE = "place";
    String KEY_NAME = "name";
    String KEY_USERNAME = "username";
    String KEY_IS_EMAIL_VERIFIED = "is_email_verified";
    String KEY_PASSWORD_RESET = "password_reset";
    /**
     * Distinct from KEY_LAST_ACCESS: this value is CALL_LAST_ACCESS in capitals, while that one is
     * last_access.
     */
    String CALL_LAST_ACCESS = "CALL_LAST_ACCESS";
    String KEY_USER_SHARED_SECRET = "user_shared_secret";
    String KEY_ACCOUNT_KIT_ID= "account_kit_id";
    /**
     * KEY_PHONE_NO and KEY_PHONE_NUMBER hold different strings, phone_no and phone_number, so they
     * are not aliases.
     */
    String KEY_PHONE_NO = "phone_no";
    String KEY_PHONE_NUMBER = "phone_number";
    String KEY_ADDRESS = "address";

//Renveto Contacts table keys
    String KEY_GENDER = "gender";
    String KEY_MAX_FILE_SIZE = "max_file_size";
    String KEY_REQUEST_TIMEOUT = "request_timeout";
    String KEY_FIRST_NAME = "first_name";
    String KEY_LAST_NAME = "last_name";
    String KEY_USER_TYPE = "user_type";
    String KEY_ROLE = "role";
    String KEY_BIRTH_DATE = "date_of_birth";
    String KEY_NOTIFICATION_SOUND = "notification_sound";

    String KEY_CONTACT_CONTACT_CHAT_WINDOW_ID = "contact_chat_window_id";
    String KEY_CONTACT_CHAT_CONTENT = "chat_content";

    // Account Kit Response
    String KEY_HOST_SERVER = "KEY_HOST_SERVER";

    String KEY_STORAGE_BUCKET_PREFIX = "KEY_STORAGE_BUCKET_PREFIX";
    String KEY_STORAGE_ENDPOINT = "KEY_STORAGE_ENDPOINT";
    String KEY_STORAGE_KEY = "KEY_STORAGE_KEY";
    String KEY_STORAGE_SECRET = "KEY_STORAGE_SECRET";

    String KEY_SEQUENCE = "sequence";
    String KEY_SYNC_FULL_ADDRESS_BOOK = "sync_full_addressbook";
    String KEY_ZOOM_LEVEL = "zoom_level";
    String KEY_SHOULD_SEND_LOCATION = "should_send_location";
    String KEY_HOME_LOCATION_USER_CITY = "user_city";
    String KEY_HOME_LOCATION_USER_COUNTRY = "user_country";
    String KEY_HOME_LOCATION_USER_STATE = "user_state";
    String KEY_HOME_LOCATION_USER_LATITUDE = "user_latitude";
    String KEY_HOME_LOCATION_USER_LONGITUDE = "user_longitude";
    String KEY_API_KEY = "api_key";

    String KEY_SHARE_DURATION = "duration";
    String KEY_RECEIVING_START_TIME = "receiving_start_time";
    String KEY_RECEIVING_SHARE_DURATION = "receiving_duration";
    String KEY_START_TIME = "start_time";

    /**
     * Values from here mix styles (own name, CamelCase, snake_case), so never derive a value from
     * a constant's name.
     */
    String KEY_JOIN_DATE = "KEY_JOIN_DATE";
    String KEY_LOG_MASK = "log_mask";
    String KEY_LAST_MODIFIED_DATE = "LastModifiedDate";
    String KEY_LAST_MODIFIED_DATE_NEIGHBOR = "LastModifiedDateNeighbor";
    /**
     * The trailing underscore is part of the value; anything appended follows it directly, so
     * appending 2 gives RecentColor_2.
     */
    String KEY_RECENT_COLOR= "RecentColor_";
    String KEY_SELECTED_WALLPAPER= "SelectedWallPaper";
    /**
     * KEY_ENCRYPTION_KEY and KEY_ENCRYPTION below hold different values, sqlite_encryption_key and
     * sqlite_encryption, and are not interchangeable.
     */
    String KEY_ENCRYPTION_KEY = "sqlite_encryption_key";
    /**
     * The value does not match the constant's name, so search stored data by the value itself.
     */
    String KEY_LAST_SAMPLE_COUNTRY = "LastSampleLocaiton";
    String KEY_ENCRYPTION = "sqlite_encryption";

    String KEY_COLOR_SELECTOR_PROGRESS = "KEY_COLOR_SELECTOR_PROGRESS";
    String KEY_POINT_SIZE_ERASER = "KEY_POINT_SIZE_ERASER";
    String KEY_POINT_SIZE_COLOR = "KEY_POINT_SIZE_COLOR";
    String KEY_RELATIVE_PATH = "relative_path";
    String KEY_HANDLE = "handle";
    String KEY_AVATAR_DOWNLOADED = "KEY_AVATAR_DOWNLOADED";
    String KEY_STATUS_EDIT = "KEY_STATUS_EDIT";

    //for all post keys
    String KEY_POST_TITLE = "title";
    String KEY_POST_HEADING = "heading";
    String KEY_POST_DESCRIPTION = "description";
    String KEY_POST_DATE = "post_date";
    String KEY_POST_KEYWORDS = "keywords";
    String KEY_POST_IMAGES = "images";
    String KEY_POST_LIKE_COUNT = "like_count";
    String KEY_POST_FAVORITE = "favorite";
    String KEY_POST_FLAGGED = "flagged";
    String KEY_POST_FLAG_COUNT = "flag_count";
    String KEY_POST_LATITUDE = "latitude";
    String KEY_POST_LONGITUDE = "longitude";
    String KEY_POST_POSTER_ID = "poster_id";
    /**
     * These values equal their constant names in capitals, unlike the snake_case post columns
     * around them.
     */
    String KEY_POST_DROPPED_LOCATION = "KEY_POST_DROPPED_LOCATION";
    String KEY_POST_MAP_RADIUS = "KEY_POST_MAP_RADIUS";
    String KEY_POST_SEARCH_MIN_AMOUNT = "KEY_POST_SEARCH_MIN_AMOUNT";
    String KEY_POST_SEARCH_MAX_AMOUNT = "KEY_POST_SEARCH_MAX_AMOUNT";
    String KEY_POST_SEARCH_CATEGORY = "KEY_POST_SEARCH_CATEGORY";
    String KEY_POST_SEARCH_SORTING_ORDER = "KEY_POST_SEARCH_SORTING_ORDER";
    String KEY_POST_SEARCH_KEYWORDS = "KEY_POST_SEARCH_KEYWORDS";
    String KEY_POST_SEARCH_SEARCH_IN = "KEY_POST_SEARCH_SEARCH_IN";

    //my_posts table keys
    String KEY_POST_CONTENT = "post_content";
    String KEY_POST_DISABLED = "disabled";
    String KEY_POST_OFFER = "offer";
    String KEY_POST_AMOUNT = "amount";
    String KEY_POST_CURRENCY = "currency";
    String KEY_POST_DELIST ="delist";

    String KEY_POST_MEDIA_ID= "post_id";
    String KEY_POST_MEDIA_URL = "post_url";
    String KEY_POST_DELIST_DATE= "delist_date";
    String KEY_POST_DEMO_POST = "demo_post";
    String KEY_POST_PROHIBITED = "prohibited";
    String KEY_POST_SEEN_COUNT = "seen_count";

    /**
     * Boxed Integer fields are not compile-time constants, so they are not inlined and cannot be
     * case labels; autoboxing caches 1 and 2, yet equals is the dependable test against another
     * Integer.
     */
    Integer READ = 1;
    Integer WRITE = 2;

    /**
     * The value show_location drops the word actual found in the constant's name.
     */
    String KEY_POST_SHOW_ACTUAL_LOCATION = "show_location";

    /**
     * Each of these last three values is the constant's own name, in capitals.
     */
    String MISSED_CALL_COUNT = "MISSED_CALL_COUNT";
    String KEY_RESTORE_SERVICE_RUNNING = "KEY_RESTORE_SERVICE_RUNNING";
    String KEY_GET_STARTED="KEY_GET_STARTED";
}
