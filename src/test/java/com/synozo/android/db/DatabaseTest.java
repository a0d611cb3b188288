package com.synozo.android.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synozo.android.KeyStoreStandIn;
import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The app's database through DBAdapter and DBHelper over the SQLCipher stand-in: fresh install, upgrade and rekey. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private static SQLiteDatabase file(Context context) {
        return SQLiteDatabase.openDatabase(context.getDatabasePath("renveto.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    @Test
    public void aFreshInstallGetsTheSchemaAnOlderOneUpgradesAndARekeyKeepsTheData() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DBAdapter.getInstance().deleteDB(); // drops the adapter an earlier test's app left (Robolectric keeps statics)
        DBAdapter adapter = DBAdapter.getInstance(context); // as ApplicationStateData.onCreate makes it on a first start
        adapter.setKeyValuePair("KEY_TEST", "kept");
        assertEquals("kept", adapter.getValue("KEY_TEST"));

        // the file holds every table of db_upgrade.xml, at DBHelper's version
        Set<String> schema = new TreeSet<>(), tables = new TreeSet<>();
        for (String sql : context.getResources().getStringArray(R.array.renveto_db_upgrade_1)) {
            Matcher table = Pattern.compile("CREATE TABLE IF NOT EXISTS (\\w+)").matcher(sql);
            if (table.find()) schema.add(table.group(1));
        }
        SQLiteDatabase db = file(context);
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('sqlite_sequence', 'android_metadata')", null)) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        assertEquals(schema, tables);
        assertEquals(128, db.getVersion());

        // an install of an older version: reopened, it is ported up to 128 with its data
        adapter.closeDB();
        db.setVersion(1);
        db.close();
        assertEquals("kept", adapter.getValue("KEY_TEST"));
        db = file(context);
        assertEquals(128, db.getVersion());
        db.close();

        // the rekey RegisterWelcomeActivity and RegistrationActivity do with the key the server sends
        String key = "k" + System.nanoTime();
        KeyStoreStandIn.install();
        RenvetoManager.makeNewKeystoreEntry(context, key);
        adapter.resetKey(key);
        assertEquals("kept", adapter.getValue("KEY_TEST"));
        assertEquals(key, RenvetoManager.getPassword(context));
        adapter.deleteDB();
    }
}
