// Stand-in for SQLCipher's open helper (native code for Android only): Android's SQLiteOpenHelper does the work; it can't encrypt.
package net.sqlcipher.database;

import android.content.Context;

/**
 * Delegates to Android's SQLiteOpenHelper, wrapping its database and reusing the wrapper while the
 * Android object stays the same; passwords and CursorFactory are ignored.
 */
public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper helper;
    private SQLiteDatabase wrapped;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }
        };
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (wrapped == null || wrapped.db != db) wrapped = new SQLiteDatabase(db);
        return wrapped;
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return SQLiteDatabase.x(() -> wrap(helper.getWritableDatabase()));
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return SQLiteDatabase.x(() -> wrap(helper.getReadableDatabase()));
    }

    public synchronized void close() {
        helper.close();
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
