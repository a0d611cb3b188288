// Stand-in for SQLCipher's database (native code for Android only): hands on to android.database.sqlite; it CANNOT ENCRYPT.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.function.Supplier;

/**
 * Wraps an Android database and sends most calls through x, so Android's SQLiteException comes out
 * as SQLCipher's; close, isOpen and inTransaction bypass x. CursorFactory arguments are dropped
 * and Android gets null, whereas SQLCipher would build its cursors with them.
 */
public final class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;

    public interface CursorFactory {
    }

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** Keys are accepted and ignored: the files are plain SQLite. Android's SQLite errors come out as SQLCipher's. */
    static <T> T x(Supplier<T> op) {
        try {
            return op.get();
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    private static void run(Runnable op) {
        x(() -> {
            op.run();
            return null;
        });
    }

    /** Nothing native to load here. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return x(() -> new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags)));
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
        return x(() -> new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null)));
    }

    /** An in-memory database. */
    public static SQLiteDatabase create(CursorFactory factory, String password) {
        return x(() -> new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.create(null)));
    }

    /** Runs SQL that Android's execSQL refuses (PRAGMA); "PRAGMA key/rekey" do nothing, as nothing is encrypted. */
    public void rawExecSQL(String sql) {
        if (sql.trim().toLowerCase().matches("pragma\\s+(re)?key\\b[\\s\\S]*")) return;
        run(() -> {
            Cursor c = db.rawQuery(sql, null);
            c.moveToFirst();
            c.close();
        });
    }

    public void execSQL(String sql) {
        run(() -> db.execSQL(sql));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy) {
        return x(() -> db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy, String limit) {
        return x(() -> db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        return x(() -> db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return x(() -> db.insert(table, nullColumnHack, values));
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        return x(() -> db.replace(table, nullColumnHack, values));
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return x(() -> db.update(table, values, whereClause, whereArgs));
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return x(() -> db.delete(table, whereClause, whereArgs));
    }

    public void beginTransaction() {
        run(db::beginTransaction);
    }

    public void setTransactionSuccessful() {
        run(db::setTransactionSuccessful);
    }

    public void endTransaction() {
        run(db::endTransaction);
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public void setVersion(int version) {
        run(() -> db.setVersion(version));
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }
}
