// Stand-in for SQLCipher's SQL error (SQLCipher's native code runs on Android only; see database.SQLiteDatabase).
package net.sqlcipher;

public class SQLException extends android.database.SQLException {
    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
