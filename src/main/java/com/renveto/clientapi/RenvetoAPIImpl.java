/*
 * Maps the client's account, contact, media, group and broadcast operations onto server endpoints.
 * Every method returns void and hands the caller's Request and RenvetoResponseHandler to BaseAPI,
 * so the handler is the only way a result gets back. Four calls use uploadFile: fileShare,
 * fileShareToGroup, updateDisplayPicture and updateGroupAvatar. All the others send JSON. Only
 * fileShareToGroup changes the request before sending, and the class adds no fields of its own.
 */
package com.renveto.clientapi;

import android.content.Context;

import com.renveto.clientapi.bean.AddressBookInfoResponse;
import com.renveto.clientapi.bean.AvatarUploadResponse;
import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.BlockUserResponse;
import com.renveto.clientapi.bean.BroadcastInfoResponse;
import com.renveto.clientapi.bean.BroadcastListResponse;
import com.renveto.clientapi.bean.DeviceRegistrationResponse;
import com.renveto.clientapi.bean.FileUploadResponse;
import com.renveto.clientapi.bean.ForgotPasswordResponse;
import com.renveto.clientapi.bean.GroupInfoResponse;
import com.renveto.clientapi.bean.GroupListResponse;
import com.renveto.clientapi.bean.GroupPictureResponse;
import com.renveto.clientapi.bean.InviteResponse;
import com.renveto.clientapi.bean.JidResponse;
import com.renveto.clientapi.bean.Request;
import com.renveto.clientapi.bean.TimeSyncResponse;
import com.renveto.clientapi.bean.UploadInfo;
import com.renveto.clientapi.bean.UserPinResponse;
import com.renveto.clientapi.bean.UserProfileResponse;
import com.renveto.clientapi.bean.UserRegisterResponse;
import com.renveto.security.SecureKeyManager;

/**
 * Each method here pairs one RenvetoAPI call with a path under getContextPath() and the class its
 * reply is decoded into. BaseAPI's sendJsonRequest and uploadFile do the sending and decoding.
 */
public class RenvetoAPIImpl extends BaseAPI implements RenvetoAPI {

	/**
	 * Adds no fields. All four arguments go to BaseAPI, and the calls below reach the configured
	 * context path only through getContextPath().
	 */
	public RenvetoAPIImpl(String baseUrl, String contextPath, SecureKeyManager.Environment environment, Context context) {
		super(baseUrl, contextPath, environment, context);
	}

	/**
	 * Paths are joined to getContextPath() with no separator added here, so a context path of
	 * "api/" yields "api/register", while one without a trailing slash would run the two together.
	 * register and login both decode into UserRegisterResponse, so one handler can treat their
	 * replies alike.
	 */
	@Override
	public void register(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "register", request, responseHandler, UserRegisterResponse.class);
	}

	/**
	 * Unlike the other user/ paths (exist, verify_before_deletion, delete), which decode as
	 * BaseResponse, this one decodes into its own ForgotPasswordResponse.
	 */
	@Override
	public void forgotPassword(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "user/forgot", request, responseHandler, ForgotPasswordResponse.class);
	}

	/**
	 * Decodes into plain BaseResponse, so the answer can only come back through its status and
	 * message.
	 */
	@Override
	public void userExist(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "user/exist", request, responseHandler, BaseResponse.class);
	}

	@Override
	public void backupUpdated(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "backup_updated", request, responseHandler, BaseResponse.class);
	}

	@Override
	public void syncServerTime(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "server_time", request, responseHandler, TimeSyncResponse.class);
	}

	/**
	 * Decodes as UserPinResponse rather than BaseResponse, so handlers for this call must expect
	 * that type.
	 */
	@Override
	public void updateNumber(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "update_number", request, responseHandler, UserPinResponse.class);
	}

	@Override
	public void changePassword(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "change_password", request, responseHandler, BaseResponse.class);
	}

	@Override
	public void updateProfile(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "update_profile", request, responseHandler, BaseResponse.class);
	}

	@Override
	public void updateLocation(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "update_location", request, responseHandler, BaseResponse.class);
	}

	@Override
	public void requestApiKey(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "request_api_key", request, responseHandler, DeviceRegistrationResponse.class);
	}

	@Override
	public void syncAddressBook(Request request, RenvetoResponseHandler responseHandler) {
		// sync_address_book and update_contact_numbers both decode to AddressBookInfoResponse, so
		// both deliver a renveto_users list.
		sendJsonRequest(getContextPath() + "sync_address_book", request, responseHandler, AddressBookInfoResponse.class);
	}

	/**
	 * Goes through uploadFile, not sendJsonRequest. The request passes unchanged, so a group flag
	 * already set on its UploadInfo is kept as it is.
	 */
	@Override
	public void fileShare(Request request, RenvetoResponseHandler responseHandler) {
		uploadFile(getContextPath() + "upload", request, responseHandler, FileUploadResponse.class);

	}

	/**
	 * request.getUserInfo() must be an UploadInfo, or the cast throws ClassCastException before
	 * anything is sent. A null user info throws NullPointerException instead. The flag is set on
	 * the caller's own object before uploadFile runs, so it stays true if the same Request is
	 * later reused for fileShare.
	 */
	@Override
	public void fileShareToGroup(Request request, RenvetoResponseHandler responseHandler) {
		((UploadInfo) request.getUserInfo()).setGroup(true);
		uploadFile(getContextPath() + "upload_group_media", request, responseHandler, FileUploadResponse.class);
	}

	/**
	 * Uploads like fileShare but decodes as AvatarUploadResponse, which adds display_picture_link
	 * to status and message.
	 */
	@Override
	public void updateDisplayPicture(Request request, RenvetoResponseHandler responseHandler) {
		uploadFile(getContextPath() + "update_display_picture", request, responseHandler, AvatarUploadResponse.class);
	}

	@Override
	public void updateContactNumbers(Request request, RenvetoResponseHandler responseHandler) {
		// This uses the same reply class as syncAddressBook, so handlers can share their parsing
		// of renveto_users.
		sendJsonRequest(getContextPath() + "update_contact_numbers", request, responseHandler,
				AddressBookInfoResponse.class);

	}

	@Override
	public void login(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "login", request, responseHandler, UserRegisterResponse.class);
	}

	/**
	 * Nothing here ties verifyUser to deleteUser. Any order between the two calls is left to the
	 * caller and the server.
	 */
	@Override
	public void verifyUser(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "user/verify_before_deletion", request, responseHandler, BaseResponse.class);
	}

	@Override
	public void deleteUser(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "user/delete", request, responseHandler, BaseResponse.class);
	}

	@Override
	public void getJid(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "get_jid", request, responseHandler, JidResponse.class);
	}

	/**
	 * The path is block_contact although the method is blockUsers. The reply's blocked_jid_list
	 * comes back as a Set.
	 */
	@Override
	public void blockUsers(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "block_contact", request, responseHandler, BlockUserResponse.class);
	}

	@Override
	public void inviteUsers(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "invite", request, responseHandler, InviteResponse.class);
	}

	@Override
	public void getProfile(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "get_profile", request, responseHandler, UserProfileResponse.class);
	}

	@Override
	public void postLog(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "post_log", request, responseHandler, BaseResponse.class);
	}

	/**
	 * create, update and info share GroupInfoResponse, while leave and delete get only
	 * BaseResponse, so only the first three return group details.
	 */
	@Override
	public void createGroup(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "group/create", request, responseHandler, GroupInfoResponse.class);
	}

	@Override
	public void updateGroup(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "group/update", request, responseHandler, GroupInfoResponse.class);
	}

	@Override
	public void leaveGroup(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "group/leave", request, responseHandler, BaseResponse.class);
	}

	@Override
	public void deleteGroup(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "group/delete", request, responseHandler, BaseResponse.class);
	}

	@Override
	public void groupInfo(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "group/info", request, responseHandler, GroupInfoResponse.class);
	}

	@Override
	public void groupList(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "group/list", request, responseHandler, GroupListResponse.class);
	}

	/**
	 * The group picture goes through uploadFile like the user avatar, but decodes as
	 * GroupPictureResponse.
	 */
	@Override
	public void updateGroupAvatar(Request request, RenvetoResponseHandler responseHandler) {
		uploadFile(getContextPath() + "group/update_dp", request, responseHandler, GroupPictureResponse.class);
	}

	/**
	 * create, update and remove all decode as BroadcastInfoResponse, which describes one list.
	 * Delete returns only BaseResponse.
	 */
	@Override
	public void createBroadcast(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "broadcast/create", request, responseHandler, BroadcastInfoResponse.class);
	}

	@Override
	public void updateBroadcast(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "broadcast/update", request, responseHandler, BroadcastInfoResponse.class);
	}

	public void removeBroadcast(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "broadcast/remove", request, responseHandler, BroadcastInfoResponse.class);
	}

	/**
	 * Decodes as BroadcastListResponse, whose broadcast_list entries are BroadcastInfoResponse
	 * objects.
	 */
	@Override
	public void broadcastList(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "broadcast/list", request, responseHandler, BroadcastListResponse.class);
	}

	@Override
	public void deleteBroadcast(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "broadcast/delete", request, responseHandler, BaseResponse.class);
	}

	/**
	 * resend_pin, verify_email and resend_email_pin all decode as BaseResponse, so success or
	 * failure shows only in status and message.
	 */
	@Override
	public void resendPin(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "resend_pin", request, responseHandler, BaseResponse.class);
	}

	@Override
	public void verifyEmail(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "verify_email", request, responseHandler, BaseResponse.class);
	}

	@Override
	public void resendEmailPin(Request request, RenvetoResponseHandler responseHandler) {
		sendJsonRequest(getContextPath() + "resend_email_pin", request, responseHandler, BaseResponse.class);
	}
}
