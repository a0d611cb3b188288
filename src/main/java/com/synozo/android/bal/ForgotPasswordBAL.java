/*
 * Sends a forgot-password request for one username through the account API and relays the reply:
 * status "000" goes to the handler's success callback, and anything else is wrapped in an
 * ErrorCode and reported through onFailureResult.
 */
package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.generic.HandleServerResponse;

public class ForgotPasswordBAL extends BaseBAL{

	public static final Object userData="ForgotPasswordBAL";
	private String TAG = "ForgotPasswordBAL";
	private String username;
	
	public ForgotPasswordBAL(Context context, HandleServerResponse serverResponseHandler){
		super(context, serverResponseHandler);
	}

	@Override
	public void postServerRequest(Object... params) {	
		// params[0] must be a String or null; it is kept in a field as well as sent.
		username = (String) params[0];
		renvetoImp.forgotPassword(RequestBAL.getForgotPasswordRequest(username, userData), this);
	}

	@Override
	public void onSuccessResult(BaseResponse arg0, Object data) {
		String statusCode = arg0.getStatus();
		if(statusCode.equals("000")) {
			handleServerResponse.onSuccessResult(arg0, data);
		}else{
			ErrorCode error = new ErrorCode(statusCode,"Error",arg0.getMessage());
			onFailureResult(error,data);
		}
	}

	@Override
	public void onFailureResult(ErrorCode arg0, Object data) {
		handleServerResponse.onFailureResult(arg0, data);
	}

}
