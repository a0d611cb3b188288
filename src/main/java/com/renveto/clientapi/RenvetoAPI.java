package com.renveto.clientapi;

import com.renveto.clientapi.bean.Request;

/**
 * Interface defining the renveto APIs
 * 
 */
public interface RenvetoAPI {

	/**
	 * Register User API
	 * @param req
	 * @param callback
	 */
	public void register(Request req, RenvetoResponseHandler callback);

	/**
	 * Verify Email API
	 * @param req
	 * @param callback
	 */
	public void verifyEmail(Request req, RenvetoResponseHandler callback);

	/**
	 * Login User API
	 * @param req
	 * @param callback
	 */
	public void login(Request req, RenvetoResponseHandler callback);

	/**
	 * Resend Email Pin API
	 * @param req
	 * @param callback
	 */
	public void resendEmailPin(Request req, RenvetoResponseHandler callback);

	/**
	 * Verify User API
	 * @param req
	 * @param callback
	 */
	public void verifyUser(Request req, RenvetoResponseHandler callback);

	/**
	 * Post Log API
	 * @param req
	 * @param callback
	 */
	public void postLog(Request req, RenvetoResponseHandler callback);

	/**
	 * Resend Pin API
	 * @param req
	 * @param callback
	 */
	public void resendPin(Request req, RenvetoResponseHandler callback);

	/**
	 * Get JID API
	 * @param req
	 * @param callback
	 */
	public void getJid(Request req, RenvetoResponseHandler callback);

	/**
	 * User exists API
	 * @param req
	 * @param callback
	 */
	public void userExist(Request req, RenvetoResponseHandler callback);

	/**
	 * Forgot Password API
	 * @param req
	 * @param callback
	 */
	public void forgotPassword(Request req, RenvetoResponseHandler callback);

	/**
	 * Update Profile API
	 * @param req
	 * @param callback
	 */
	public void updateProfile(Request req, RenvetoResponseHandler callback);

	/**
	 * Get Profile API
	 * @param req
	 * @param callback
	 */
	public void getProfile(Request req, RenvetoResponseHandler callback);

	/**
	 * Delete User API
	 * @param req
	 * @param callback
	 */
	public void deleteUser(Request req, RenvetoResponseHandler callback);

	/**
	 * Backup Updated API
	 * @param req
	 * @param callback
	 */
	public void backupUpdated(Request req, RenvetoResponseHandler callback);

	/**
	 * Update Contact Numbers API
	 * @param req
	 * @param callback
	 */
	public void updateContactNumbers(Request req, RenvetoResponseHandler callback);

	/**
	 * Block Users API
	 * @param req
	 * @param callback
	 */
	public void blockUsers(Request req, RenvetoResponseHandler callback);

	/**
	 * Create Broadcast API
	 * @param req
	 * @param callback
	 */
	public void createBroadcast(Request req, RenvetoResponseHandler callback);

	/**
	 * Update Broadcast API
	 * @param req
	 * @param callback
	 */
	public void updateBroadcast(Request req, RenvetoResponseHandler callback);

	/**
	 * Delete Broadcast API
	 * @param req
	 * @param callback
	 */
	public void deleteBroadcast(Request req, RenvetoResponseHandler callback);

	/**
	 * Broadcast List API
	 * @param req
	 * @param callback
	 */
	public void broadcastList(Request req, RenvetoResponseHandler callback);

	/**
	 * Create Group API
	 * @param req
	 * @param callback
	 */
	public void createGroup(Request req, RenvetoResponseHandler callback);

	/**
	 * Group List API
	 * @param req
	 * @param callback
	 */
	public void groupList(Request req, RenvetoResponseHandler callback);

	/**
	 * Group Info API
	 * @param req
	 * @param callback
	 */
	public void groupInfo(Request req, RenvetoResponseHandler callback);

	/**
	 * Leave Group API
	 * @param req
	 * @param callback
	 */
	public void leaveGroup(Request req, RenvetoResponseHandler callback);

	/**
	 * Update Group API
	 * @param req
	 * @param callback
	 */
	public void updateGroup(Request req, RenvetoResponseHandler callback);

	/**
	 * Delete Group API
	 * @param req
	 * @param callback
	 */
	public void deleteGroup(Request req, RenvetoResponseHandler callback);

	/**
	 * Sync Address Book API
	 * @param req
	 * @param callback
	 */
	public void syncAddressBook(Request req, RenvetoResponseHandler callback);

	/**
	 * File Share API
	 * @param req
	 * @param callback
	 */
	public void fileShare(Request req, RenvetoResponseHandler callback);

	/**
	 * File Share To Group API
	 * @param req
	 * @param callback
	 */
	public void fileShareToGroup(Request req, RenvetoResponseHandler callback);

	/**
	 * Request API Key API
	 * @param req
	 * @param callback
	 */
	public void requestApiKey(Request req, RenvetoResponseHandler callback);

	/**
	 * Invite Users API
	 * @param req
	 * @param callback
	 */
	public void inviteUsers(Request req, RenvetoResponseHandler callback);

	/**
	 * Update Display Picture API
	 * @param req
	 * @param callback
	 */
	public void updateDisplayPicture(Request req, RenvetoResponseHandler callback);

	/**
	 * Update Group Avatar API
	 * @param req
	 * @param callback
	 */
	public void updateGroupAvatar(Request req, RenvetoResponseHandler callback);

	/**
	 * Change Password API
	 * @param req
	 * @param callback
	 */
	public void changePassword(Request req, RenvetoResponseHandler callback);

	/**
	 * Update Location API
	 * @param req
	 * @param callback
	 */
	public void updateLocation(Request req, RenvetoResponseHandler callback);

	/**
	 * Update Number API
	 * @param req
	 * @param callback
	 */
	public void updateNumber(Request req, RenvetoResponseHandler callback);
	
	
	/**
	 * 
	 * Sync server time with client
	 * 
	 * @param req
	 * @param callback
	 */
	public void syncServerTime(Request req, RenvetoResponseHandler callback);
}
