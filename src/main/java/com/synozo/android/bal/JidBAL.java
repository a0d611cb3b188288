/*
 * Looks up a jid from an email plus an optional username, Facebook id and phone number, and relays
 * the reply to the handler given at construction. It treats statuses "000", "103" and "204" all as
 * success; any other status becomes an ErrorCode sent through onFailureResult.
 */
package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.JidResponse;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.LogUtility;

public class JidBAL extends BaseBAL {
	private String TAG = "UserNameBAL";

	public JidBAL(Context context, HandleServerResponse serverResponseHandler) {
		super(context, serverResponseHandler);
	}

	private String phoneNumber;
	private String facebookId;
	private String email;
	private String userName = null;

	@Override
	public void postServerRequest(Object... params) {
		// Only params[0] is required; each later slot is read only when the array is long enough.
		// For example, two params set email and username and leave the other two fields untouched.
		email = (String) params[0];
		if (params.length > 1)
			userName = (String) params[1];
		if (params.length > 2)
			facebookId = (String) params[2];
		if (params.length > 3)
			phoneNumber = (String) params[3];
		renvetoImp.getJid(RequestBAL.getJidRequest(email, userName, facebookId, phoneNumber), this);
	}

	@Override
	public void onSuccessResult(BaseResponse arg0, Object data) {
		final JidResponse jidResponse = (JidResponse) arg0;
		final String statusCode = arg0.getStatus();
		LogUtility.debug(TAG,jidResponse.toString());
		if (statusCode.equals("000") || statusCode.equalsIgnoreCase("103")
				|| statusCode.equalsIgnoreCase("204")) {
			handleServerResponse.onSuccessResult(arg0, data);
		} else {
			ErrorCode error = new ErrorCode(arg0.getStatus(), "Error", arg0.getMessage());
			onFailureResult(error, data);
		}
	}

	@Override
	public void onFailureResult(ErrorCode arg0, Object data) {
		handleServerResponse.onFailureResult(arg0, data);
	}
}
