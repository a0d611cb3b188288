/*
 * Unchecked Error used for database failures, such as GenericDBHelper failing to copy its file;
 * constructors only forward message and cause.
 */
package com.synozo.android.db;

public class DBError extends Error {

	private static final long serialVersionUID = 5803696629573580665L;
	
	public DBError(){
		super();
	}
	
	public DBError(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public DBError(String detailMessage){
		super(detailMessage);
	}
	
	public DBError(Throwable throwable){
		super(throwable);
	}

}
