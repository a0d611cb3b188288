/*
 * Integer codes for registration progress, numbered 1 through 9 but declared out of numeric order;
 * for example REGISTER_COMPLETE is 3 while the email, photo and email-verified states are 5, 7 and
 * 9.
 */
package com.renveto.clientapi.util;

public interface Constants {

	public static final int REGISTER_COMPLETE = 3;
	
	public static final int REGISTER_PROFILE_INFO_NOT_UPDATE = 4;

	public static final int REGISTER_NUMBER_NOT_UPDATED = 1;
	public static final int REGISTER_PIN_NOT_VERIFIED = 2;
 
	public static final int REGISTER_PROFILE_EMAIL_UPDATED = 5;

	public static final int REGISTER_PROFILE_PHOTO_UPDATED = 7;

	public static final int REGISTER_PROFILE_USERNAME_UPDATED = 8;

	public static final int REGISTER_EMAIL_VERIFIED = 9;
	
	public static final int REGISTER_PROFILE_PASSWORD_UPDATED = 6;

}
