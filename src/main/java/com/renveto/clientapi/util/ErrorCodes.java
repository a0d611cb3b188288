/*
 * Fixed ErrorCode values that responses can carry, grouped by name prefix: Register, VerifyPin,
 * sync, upload, and All for failures any call may hit. Each entry is built once as an interface
 * constant and the same instance is shared by every user.
 */
package com.renveto.clientapi.util;

import com.renveto.clientapi.bean.ErrorCode;

public interface ErrorCodes {

	/**
	 * The first argument is a three-digit code string; six entries use "000", so the code alone
	 * does not tell which success occurred without the other two texts.
	 */
	public static final ErrorCode Register_PreRegisterSuccess = new ErrorCode("000", "Success", "Success");
	/**
	 * Register failures use the 1xx range, 101 to 106.
	 */
	public static final ErrorCode Register_AlreadyRegistered = new ErrorCode("101", "Already registered", "SMS PIN verification was pending sent SMS again");
	public static final ErrorCode Register_AlreadyExist = new ErrorCode("102", "Already exist", "SMS verified already");
	public static final ErrorCode Register_JabberIdExists = new ErrorCode("103", "Jabber Id exists", "Jabber Id already exists");
	public static final ErrorCode Register_InvalidEmail = new ErrorCode("104", "Invalid email", "Invalid email address");
	public static final ErrorCode Register_Complete = new ErrorCode("105", "Register success", "Registration complete successfully");
	public static final ErrorCode Register_PreRegisterFirst = new ErrorCode("106", "Pre-register first", "User must pre-register first");

	public static final ErrorCode VerifyPin_Success = new ErrorCode("000", "Verify pin success", "Pin verification successful");
	/**
	 * Pin verification failures use 201 to 203.
	 */
	public static final ErrorCode VerifyPin_InvalidPin = new ErrorCode("201", "Invalid pin", "Invalid pin code");
	public static final ErrorCode VerifyPin_AlreadyVerified = new ErrorCode("202", "Number already verified", "Number is already verified");
	public static final ErrorCode VerifyPin_NumberInvalid = new ErrorCode("203", "Number invalid", "Number does not exist");

	/**
	 * Unlike the other successes this one uses code "300" rather than "000".
	 */
	public static final ErrorCode SyncAddressBook_Success = new ErrorCode("300", "Sync success", "Sync address book successful");
	public static final ErrorCode UpdateLocation_Success = new ErrorCode("000", "Update location", "Location updated successfully");

	public static final ErrorCode FileUpload_Success = new ErrorCode("000", "Upload success", "File uploaded successfully");
	public static final ErrorCode SyncTime_Success = new ErrorCode("000", "Time sync success", "Time sync successfully");

	/**
	 * The All entries take 400 to 405, with Unauthorized set apart at 600.
	 */
	public static final ErrorCode All_GeneralServerError = new ErrorCode("400", "General server error", "General server error");
	public static final ErrorCode All_DownForMaintenance = new ErrorCode("401", "Down for Maintenance", "Down for Maintenance");
	public static final ErrorCode All_ParameterMissing = new ErrorCode("402", "Parameter missing", "Required parameter missing");
	public static final ErrorCode All_MalformedJSON = new ErrorCode("403", "Malformed JSON", "Malformed JSON");
	public static final ErrorCode All_InvalidAPIKey = new ErrorCode("404", "Invalid API Key", "Invalid API Key, generate a new one and use");

	public static final ErrorCode All_PinNotVerified = new ErrorCode("405", "Pin not verified", "Pin not verified yet");
	public static final ErrorCode All_Unauthorized = new ErrorCode("600", "Unauthorized", "Unauthorized access");

}
