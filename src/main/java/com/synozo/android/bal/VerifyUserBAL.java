/*
 * Sends a user-verification request with username, password, user id and an optional Facebook id,
 * then relays the result. Status "000" goes to the handler's success callback. Any other status
 * becomes an ErrorCode passed to onFailureResult.
 */
package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.generic.HandleServerResponse;

public class VerifyUserBAL extends BaseBAL {

	private String TAG = "VerifyUserBAL";
	private String username;
	private String userJid;
	private String password;
	private String facebookUserId;
  private HandleServerResponse handleServerResponse;
	/**
	 * Constant tag added to every verification request; the onSuccessResult parameter of the same
	 * name shadows it.
	 */
	public static final Object userData = "verifyUser";

	public VerifyUserBAL(Context context, HandleServerResponse handleServerResponse) {
		super(context, handleServerResponse);
    this.handleServerResponse = handleServerResponse;
	}

	@Override
	public void postServerRequest(Object... params) {
		username = (String) params[0];
		password = (String) params[1];
		userJid = (String) params[2];
		// The Facebook id is optional; when absent the field keeps any earlier value, which is
		// null on a fresh instance.
		if (params.length > 3) {
			facebookUserId = (String) params[3];
		}
		renvetoImp.verifyUser(RequestBAL.getVerifyUserRequest(username, password, userJid, facebookUserId, userData), this);
	}

	@Override
	public void onSuccessResult(BaseResponse response, Object userData) {

		if (response.getStatus().equals("000")) {
			handleServerResponse.onSuccessResult(response, userData);
		} else {
			ErrorCode errorCode = new ErrorCode(response.getStatus(), "Error", response.getMessage());
			onFailureResult(errorCode, userData);
		}
	}

	@Override
	public void onFailureResult(ErrorCode errorCode, Object userData) {
		handleServerResponse.onFailureResult(errorCode, userData);
	}

}
