/*
 * Checked exception with no empty constructor; each constructor hands its message, cause or both
 * to Exception unchanged, adding no state of its own.
 */
package com.synozo.android.exceptions;

public class ServerException extends Exception {

	private static final long serialVersionUID = -5717632601846774857L;
	
	public ServerException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ServerException(String detailMessage){
		super(detailMessage);
	}
	
	public ServerException(Throwable throwable){
		super(throwable);
	}

}
