/*
 * Checked exception that callers must declare or catch; it has no empty constructor, so a message,
 * a cause or both are always supplied.
 */
package com.synozo.android.exceptions;

public class RenvetoException extends Exception {

	private static final long serialVersionUID = -8917273929706468057L;
	
	public RenvetoException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public RenvetoException(String detailMessage){
		super(detailMessage);
	}
	
	public RenvetoException(Throwable throwable){
		super(throwable);
	}

}
