/*
 * Deletes the group named by the jid string in params[0] and relays the reply, logged in debug, to
 * the handler given at construction: status "000" as success, and any other status as an ErrorCode
 * through onFailureResult.
 */
package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.LogUtility;

public class GroupDeleteBAL extends BaseBAL{
	private String groupJid;
	private String TAG = "GroupDeleteBAL";
	
	
	
	public GroupDeleteBAL(Context context, HandleServerResponse serverResponseHandler) {
		super(context, serverResponseHandler);
	}

	@Override
	public void postServerRequest(Object... params) {
		// The jid is kept in a field and also sent; a params[0] that is not a String fails the
		// cast before any request is made.
		groupJid = (String) params[0];
		renvetoImp.deleteGroup(RequestBAL.getGroupDeleteRequest(groupJid), this);
	}

	@Override
	public void onSuccessResult(BaseResponse arg0, Object data) {
		String statusCode = arg0.getStatus();
		LogUtility.debug(TAG, arg0.toString());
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
