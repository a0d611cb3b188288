package com.synozo.android.db;

import android.content.Context;

import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.utils.LogUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Generic helper class for accessing a database as well as branch database change handling
 *
 */
public abstract class GenericDBHelper extends SQLiteOpenHelper {

    /**
     * Handle handed to callers: reopened from DB_PATH after a copy, otherwise the open helper's
     * own handle.
     */
    private SQLiteDatabase myDataBase;
    private String DB_PATH;

    /* Default key used when no password is available */
    private String password = "default-db-key-placeholder";
    private String name;
    private Integer version;
    private Context context;
    /**
     * Range for the deferred port, read only while upgradeAfterCopy is set.
     */
    private int oldVersion;
    private int newVersion;

    /**
     * Set when a file was copied or created; the next get*Database call reopens from DB_PATH and
     * clears it.
     */
    private boolean dbCopyHappened = false;
    /**
     * Set by onCreate or onUpgrade so openAfterCopy ports from oldVersion to newVersion.
     */
    private boolean upgradeAfterCopy = false;

    /**
     * Creates the database only when no file exists yet; any failure becomes a DBError.
     */
    protected GenericDBHelper(Context context, String name, int version){

        super(context, name, null, version);

        this.name = name;
        this.version = version;
        this.context = context;

        this.DB_PATH = context.getDatabasePath(name).getAbsolutePath();

        // The key is resolved before the copy below, which already uses it.
        password = RenvetoManager.getPassword(context);

        if(password == null){
            password = "default-db-key-placeholder";
        }

        // Checked first so an existing database file is never replaced by this constructor.
        if(!context.getDatabasePath(name).exists()){
            try {
                copyDBFileFromAssetsToAppFolder();
            } catch (Exception e) {
                throw new DBError("Error copying database");
            }
        }
    }

    /**
     * Always replaces the database file with the stream's bytes, even when a file exists; the
     * stream is closed after the copy.
     */
    protected GenericDBHelper(Context context, String name, int version, InputStream in){
        super(context, name, null, version);

        this.name = name;
        this.version = version;
        this.context = context;

        this.DB_PATH = context.getDatabasePath(name).getAbsolutePath();

        password = RenvetoManager.getPassword(context);

        if(password == null){
            password = "default-db-key-placeholder";
        }

        try {
            copyDBFileFromAssetsToAppFolder(in);
        }catch(Exception e){
            LogUtility.error(this.getClass().toString(), "Error Creating Database",e);
            throw new DBError("Error copying database");
        }
    }

    /**
     * Stored versions below this are deleted and rebuilt instead of ported; onCreate also ports
     * starting from it.
     */
    protected abstract int getMinPortableVersion();

    @Override
    public synchronized SQLiteDatabase getReadableDatabase(String pragmaKey) throws SQLiteException {
        SQLiteDatabase db = super.getReadableDatabase(pragmaKey);

        if(dbCopyHappened){
            // 0 equals SQLiteDatabase.OPEN_READWRITE, so this read path reopens the file
            // read-write too.
            openAfterCopy(SQLiteDatabase.OPEN_READWRITE);
        }else if(myDataBase == null || !myDataBase.isOpen()){
            myDataBase = db;
        }
        // Cleared so later calls keep the reopened handle while it is open, else the helper's.
        dbCopyHappened = false;
        return myDataBase;
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase(String pragmaKey){
        SQLiteDatabase db = super.getWritableDatabase(pragmaKey);

        if(dbCopyHappened){
            openAfterCopy(SQLiteDatabase.OPEN_READWRITE);
        }else if(myDataBase == null || !myDataBase.isOpen()){
            myDataBase = db;
        }
        dbCopyHappened = false;
        return myDataBase;
    }

    /**
     *  Opens the database from the application directory to prevent the copy from being overwritten
     */
    private SQLiteDatabase openAfterCopy(int flag){
        // openDatabase closes whatever handle myDataBase held before.
        myDataBase = openDatabase(flag);

        // The version is stamped before porting, so the reopened file no longer reports version 0.
        LogUtility.info(this.getClass().toString(), "Setting Database Version");
        // open after copying so update version
        myDataBase.setVersion(version);

        // All ports run in one transaction; if any statement throws, setTransactionSuccessful is
        // skipped and every statement rolls back, while the version set above stays.
        if(upgradeAfterCopy) {
            try{
                // if requiring an upgrade after copying then hook it into this 
                myDataBase.beginTransaction();

                DBPorter.portDatabase(context, name, myDataBase, oldVersion, newVersion);

                myDataBase.setTransactionSuccessful();
            }catch(Exception e){
                //Ignore the error for now
            }finally{
                myDataBase.endTransaction();
            }
        }

        return myDataBase;
    }

    /**
     * Marks the database to be upgraded from the minimum portable version once it is opened
     **/
    @Override
    public void onCreate(SQLiteDatabase db) {
        // No tables are created here; the schema comes from porting getMinPortableVersion up to
        // version once the file is reopened.
        upgradeAfterCopy = true;

        oldVersion = getMinPortableVersion();
        newVersion = version;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtility.info(this.getClass().toString(), "Database OnUpgrade Called");
        LogUtility.info(this.getClass().toString(), "oldVersion = "+oldVersion+", newVersion = "+newVersion);

        // Equal or lower target versions leave the database untouched.
        if(oldVersion < newVersion){

            /**
             * If the old version is below the minimum portable version the database is deleted
             * and rebuilt, otherwise the upgrade statements are applied
             **/

            if(oldVersion < getMinPortableVersion()){

                LogUtility.log(this.getClass().toString(), "Refreshing DB to version : " + newVersion);

                // delete the database locally
                context.deleteDatabase(name);

                // Porting restarts from the minimum; e.g. minimum 5, stored 3, target 8 deletes
                // the file, then runs 6, 7 and 8.
                oldVersion = getMinPortableVersion();

                // When the minimum already equals the target, nothing is ported.
                upgradeAfterCopy = oldVersion < newVersion;

                // start from the minimum version but upgrade immediately after
                if(upgradeAfterCopy){
                    this.oldVersion = oldVersion;
                    this.newVersion = newVersion;
                }

                // onCreate sets the same range again, minimum to version, and turns
                // upgradeAfterCopy on.
                onCreate(db);
            }else{
                // Ported in place on the helper's handle; no file is replaced.
                DBPorter.portDatabase(context, name, db, oldVersion, newVersion);
            }
        }
    }

    @Override
    public synchronized void close() {
        // Closes the handle from openAfterCopy as well as the helper's own.
        if (myDataBase != null)
            myDataBase.close();

        super.close();
    }

    /**
     * Open the database with the given flags
     * @param writeable
     * @return
     * @throws SQLException
     */
    protected SQLiteDatabase openDatabase(int writeable) throws SQLException{
        // The earlier handle is closed first so this field keeps only one connection.
        
        if(myDataBase != null) {
            myDataBase.close();
        }

        // Opened with the current password; the key must match the file for the open to succeed.
        myDataBase = SQLiteDatabase.openDatabase(DB_PATH, password, null, writeable);
        return myDataBase;
    }

    private void copyDBFileFromAssetsToAppFolder() throws IOException{
        copyDBFileFromAssetsToAppFolder(null);
    }

    /**
     * A null stream only creates an empty file; a stream overwrites DB_PATH with its bytes.
     */
    private void copyDBFileFromAssetsToAppFolder(InputStream rawDBFile) throws IOException {

        LogUtility.info(this.getClass().toString(),  "Copying pre created database to folder : " + DB_PATH);

        OutputStream localDBFile;

        InputStream fromFile = null;

        if(rawDBFile != null) {
            fromFile = rawDBFile;
        }

        /** Open an External file handle **/
        File toFile = new File(DB_PATH);
        LogUtility.info(this.getClass().toString(),  "DB File Existance Status : "+ toFile.exists());


        /** If required make the required directory structure  **/
        if(!toFile.exists()){
            /** Make all required directories **/
            if(!toFile.getParentFile().exists()) {
                // Parent directories are created first so createNewFile works on a fresh install.
                toFile.getParentFile().mkdirs();
            }
            /** Create the output file **/
            toFile.createNewFile();
        }

        LogUtility.info(this.getClass().toString(),  "DB File Existance Status : "+ toFile.exists());

        if(fromFile != null){
            /** Create an output pipe to write from the raw file to the external file **/
            localDBFile = new FileOutputStream(toFile);

            try {
                // 10 KB buffer; the loop ends when read returns 0 or -1.
                byte[] buffer = new byte[1024*10];

                int length;
                while ((length = fromFile.read(buffer)) > 0){
                    localDBFile.write(buffer, 0, length);
                }

                localDBFile.flush();
            } finally {
                try {
                    localDBFile.close();
                } finally {
                    fromFile.close();
                }
            }
        }else{
            // Creates an in-memory database with the key; nothing is written to DB_PATH.
            myDataBase = SQLiteDatabase.create(null, password);
        }



        // the next open reopens the database file and sets its version
        dbCopyHappened = true;
    }

    /**
     * only will need to do this in special cases where we always need to refresh the password no matter what
     * @param newPragmaKey
     */
    public void forceResetPragmaKey(String newPragmaKey){
        // Changes only the key used for later opens; the file itself is not rekeyed.
        password = newPragmaKey;
    }
    
    /**
     * This could be useful for changing the db password
     * @param newPragmaKey
     */
    public void setPragmaKey(String newPragmaKey){
        // Opens its own connection with the current key; the stored password is not updated, so
        // forceResetPragmaKey must follow for later opens.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DB_PATH, password, null);
        // double quotes inside the key are escaped so the key stays a single quoted value
        db.rawExecSQL(String.format("PRAGMA rekey  = \"%s\";", newPragmaKey == null ? null : newPragmaKey.replace("\"", "\"\"")));
        db.close();
    }

    protected boolean deleteDatabase(){

        // Stays false when no file exists or deletion throws.
        boolean deleted = false;

        if(context.getDatabasePath(name).exists()){
            try{
                deleted = context.deleteDatabase(name);
            }catch(Exception e){
                LogUtility.error(this.getClass().toString(), "Error deleting Database", e);
            }
        }// while there is no file there can be no deleted so just return false

        return deleted;
    }

    public String getPassword(){
        // Holds the default key when RenvetoManager returned none.
        return password;
    }
}
