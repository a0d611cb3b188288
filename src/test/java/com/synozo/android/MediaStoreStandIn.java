package com.synozo.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Stand-in for the device's media store (a system provider that Robolectric lacks): one table of files with the
 * MediaStore columns the app reads, seen through the images, video and files URIs of MediaStore.AUTHORITY, each
 * narrowed to its media type (and to a row by a trailing id). Part of the host: install() in a test's setup, then
 * add the files the test makes, as the media scanner would.
 */
public final class MediaStoreStandIn extends ContentProvider {

    private static MediaStoreStandIn last;
    private SQLiteDatabase db;

    public static MediaStoreStandIn install() {
        if (last != null) last.db.close(); // the previous test's
        return last = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /** Adds a file as the scanner would; returns its row id. */
    public long add(File file, int mediaType, String bucket) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
        values.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(bucket.hashCode()));
        values.put(MediaStore.Images.Media.DATE_TAKEN, file.lastModified());
        return ContentUris.parseId(insert(MediaStore.Files.getContentUri("external"), values));
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, media_type INTEGER DEFAULT 0,"
                + " mime_type TEXT, title TEXT, description TEXT, _display_name TEXT, datetaken INTEGER, bucket_id TEXT,"
                + " bucket_display_name TEXT, duration TEXT, orientation INTEGER)");
        return true;
    }

    /** The rows a URI names: its media type (images 1, video 3, files all) and a trailing id. */
    private static String scope(Uri uri) {
        List<String> path = uri.getPathSegments();
        String where = path.contains("images") ? "media_type=1" : path.contains("video") ? "media_type=3" : "1";
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? where + " AND _id=" + last : where;
    }

    private static String where(Uri uri, String selection) {
        return selection == null || selection.trim().isEmpty() ? scope(uri) : scope(uri) + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query("files", projection, where(uri, selection), args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        List<String> path = uri.getPathSegments();
        if (!row.containsKey(MediaStore.Files.FileColumns.MEDIA_TYPE) && (path.contains("images") || path.contains("video"))) {
            row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, path.contains("images") ? 1 : 3);
        }
        return ContentUris.withAppendedId(uri, db.insert("files", null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("files", values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("files", where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!String.valueOf(uri.getLastPathSegment()).matches("\\d+")) throw new FileNotFoundException(uri + " names no row");
        try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
