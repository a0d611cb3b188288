/*
 * Unchecked exception, so callers need not declare it; its four constructors pass message and
 * cause straight to RuntimeException.
 */
package com.synozo.android.exceptions;

public class AsynTaskException extends RuntimeException {

	public AsynTaskException(){
		super();
	}
	
	public AsynTaskException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public AsynTaskException(String detailMessage){
		super(detailMessage);
	}
	
	public AsynTaskException(Throwable throwable){
		super(throwable);
	}

	
}
