// Stand-in for SQLCipher's SQLite error (SQLCipher's native code runs on Android only; see SQLiteDatabase).
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {
    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
