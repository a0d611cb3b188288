/*
 * Asks the server whether a user exists for a given Facebook id and relays the answer. Status
 * "000" reaches the handler's success callback, and any other status becomes an ErrorCode routed
 * through onFailureResult.
 */
package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.generic.HandleServerResponse;

public class UserCheckBAL extends BaseBAL {

	private String TAG = "UserCheckBAL";
	private String facebookId;

	public UserCheckBAL(Context context, HandleServerResponse handleServerResponse) {
		super(context, handleServerResponse);
	}

	@Override
	public void postServerRequest(Object... params) {
		// Only params[0] is read, and it must be a String or the cast throws ClassCastException.
		facebookId = (String) params[0];
		renvetoImp.userExist(RequestBAL.checkUserExist(facebookId), this);
	}

	@Override
	public void onSuccessResult(BaseResponse response, Object userData) {
		if (response.getStatus().equals("000")) {
			handleServerResponse.onSuccessResult(response, userData);
		} else {
			// Error Handler here
			ErrorCode errorCode = new ErrorCode(response.getStatus(), "Error", response.getMessage());
			onFailureResult(errorCode, userData);
		}
	}

	@Override
	public void onFailureResult(ErrorCode errorCode, Object userData) {
		handleServerResponse.onFailureResult(errorCode, userData);
	}

}
