package com.synozo.android;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's address book for tests (Robolectric has no contacts provider): a content provider on the contacts
 * authority over one SQLite table of data rows (phones, e-mails), answering the app's queries on the phone, e-mail,
 * postal, data and contacts URIs with their selection and order, and telling observers of the contacts URI when the
 * test adds a contact, as the system's provider does.
 */
public class PhoneBook extends ContentProvider {

    private SQLiteDatabase db;

    /** Installs an empty address book and returns it. */
    public static PhoneBook install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        return Robolectric.buildContentProvider(PhoneBook.class).create(info).get();
    }

    /** Adds a person with a phone number (and an e-mail address when given); returns the phone row's id. */
    public static long add(String name, String number, String email) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.Data.DISPLAY_NAME, name);
        phone.put(Phone.NUMBER, number);
        phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
        long id = Long.parseLong(resolver.insert(Phone.CONTENT_URI, phone).getLastPathSegment());
        if (email != null) {
            ContentValues mail = new ContentValues();
            mail.put(ContactsContract.Data.DISPLAY_NAME, name);
            mail.put(ContactsContract.Data.CONTACT_ID, id);
            mail.put(Email.ADDRESS, email);
            resolver.insert(Email.CONTENT_URI, mail);
        }
        resolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return id;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, display_name TEXT,"
                + " has_phone_number INTEGER, starred INTEGER DEFAULT 0, photo_id INTEGER, photo_uri TEXT, photo_thumb_uri TEXT,"
                + " lookup TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data15 BLOB)");
        return true;
    }

    private static String type(Uri uri) {
        String path = uri.getPath();
        return path.startsWith("/data/phones") ? Phone.CONTENT_ITEM_TYPE : path.startsWith("/data/emails") ? Email.CONTENT_ITEM_TYPE
                : path.startsWith("/data/postals") ? ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String type = type(uri), where = selection == null ? "1" : "(" + selection + ")";
        if (uri.getPath().startsWith("/contacts")) {
            return db.query(true, "(SELECT contact_id AS _id, display_name, max(has_phone_number) AS has_phone_number, starred,"
                    + " photo_id, photo_uri, photo_thumb_uri, lookup FROM data GROUP BY contact_id)", projection, where, args, null, null, order, null);
        }
        if (type != null) where += " AND mimetype = '" + type + "'";
        return db.query("data", projection, where, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("mimetype", type(uri));
        row.put("has_phone_number", Phone.CONTENT_ITEM_TYPE.equals(type(uri)) ? 1 : 0);
        long id = db.insert("data", null, row);
        if (!row.containsKey(ContactsContract.Data.CONTACT_ID)) db.execSQL("UPDATE data SET contact_id = _id WHERE _id = ?", new Object[]{id});
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return type(uri);
    }
}
