package com.synozo.android.db;

import android.content.Context;

import java.io.InputStream;

/**
 * Helper for the application database. Databases older than the minimum portable version
 * are recreated, newer ones are upgraded with the statements found in the resources.
 **/
public class DBHelper extends GenericDBHelper {
	/**
	 * Passed to SQLiteOpenHelper as the schema version; raising it makes onUpgrade port through
	 * the matching upgrade resources.
	 */
	private static final Integer DB_VERSION = 128;
	private static final String DB_NAME = "renveto.db";
	
	public DBHelper(Context context){
		super(context, DB_NAME, DB_VERSION);
	}
	
	public DBHelper(Context context, InputStream in){
		super(context, DB_NAME, DB_VERSION, in);
	}
	
	public String getDatabaseName() {
		return DB_NAME;
	}
	
	@Override
	protected int getMinPortableVersion(){
		return 0;
	}
}
