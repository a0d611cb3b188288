package com.synozo.android.db;

import android.content.Context;
import android.content.res.Resources;

import com.synozo.android.utils.LogUtility;

import net.sqlcipher.database.SQLiteDatabase;

public class DBPorter {

    public static final String TAG = DBPorter.class.toString();
    
    /**
     * Runs the upgrade statements stored in the string array resources named
     * "&lt;db name&gt;_upgrade_&lt;version&gt;" for every version after oldVersion up to newVersion
     */
    public static boolean portDatabase(Context context, String DB_NAME, SQLiteDatabase db, int oldVersion, int newVersion){
        
        
        Resources resources = context.getResources();
        
        int resourceId = 0;
        String[] statements = null;
        
        // Versions are applied one at a time in ascending order; e.g. oldVersion 2 and newVersion
        // 4 run the arrays for 3, then 4.
        while(oldVersion < newVersion){
            oldVersion++;
            
            // Dots are replaced because resource names cannot hold them: "renveto.db" at version 3
            // looks up "renveto_db_upgrade_3".
            resourceId = resources.getIdentifier(DB_NAME.replace(".","_") + "_upgrade_"+oldVersion,"array", context.getPackageName());
            
            if(resourceId > 0)
            {
                LogUtility.info(TAG,"Upgrading Database to version "+oldVersion);
                statements = resources.getStringArray(resourceId);

                for(String sql : statements){
                    db.execSQL(sql);
                }
            }else{
                // A version without an array is skipped, not fatal; later versions still run.
                LogUtility.warn(TAG,"Cannot find upgrade statements for version " + oldVersion );
            }
        }
        // Always true; a failing statement throws out of the loop instead of returning false.
        return true;
    }
}
