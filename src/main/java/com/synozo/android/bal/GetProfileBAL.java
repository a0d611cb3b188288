/*
 * Requests the profiles for a list of ids and forwards the reply to the handler given at
 * construction, logging each reply in debug before its status is checked.
 */
package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.LogUtility;

import java.util.List;

public class GetProfileBAL extends BaseBAL{

	private String TAG = "ProfileBAL";

	public GetProfileBAL(Context context, HandleServerResponse serverResponseHandler){
		super(context, serverResponseHandler);
		
	}

	@Override
	public void postServerRequest(Object... params) {
		List<String> profileIds = (List<String>) params[0];
		renvetoImp.getProfile(RequestBAL.getProfileRequest(profileIds), this);
	}

	@Override
	public void onSuccessResult(BaseResponse arg0, Object data) {
		LogUtility.debug(TAG, arg0.toString());
		String statusCode = arg0.getStatus();
		// Only "000" counts as success; any other status becomes an ErrorCode carrying the server
		// status and message, so callers get it through onFailureResult.
		if(statusCode.equals("000")) {
			handleServerResponse.onSuccessResult(arg0, data);

		}else{
			ErrorCode error = new ErrorCode(arg0.getStatus(),"Error",arg0.getMessage());
			onFailureResult(error,data);
		}
	}

	@Override
	public void onFailureResult(ErrorCode arg0, Object data) {
		handleServerResponse.onFailureResult(arg0, data);
	}

}
