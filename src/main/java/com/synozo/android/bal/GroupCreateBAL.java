/*
 * Creates a group from a name, a jid and a member set, and relays the server reply to the handler
 * given at construction. The reply must be a GroupInfoResponse; it is logged, and only status
 * "000" counts as success, while other statuses become an ErrorCode sent through onFailureResult.
 */
package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.GroupInfoResponse;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.LogUtility;

import java.util.Set;

public class GroupCreateBAL extends BaseBAL {
	private String groupName;
	private String groupJid;
	private Set<String> groupMembers;
	/**
	 * Caller-supplied value taken from params[3] rather than a fixed class-wide tag; it is handed
	 * to the request builder unchanged.
	 */
	private Object userData;
	private String TAG = "GroupCreateBAL";
	
	public GroupCreateBAL(Context context, HandleServerResponse serverResponseHandler) {
		super(context, serverResponseHandler);
		
	}

	@Override
	public void postServerRequest(Object... params) {
		groupName = (String) params[0];
		groupJid = (String) params[1];
		groupMembers = (Set<String>) params[2];
		userData = params[3];
		renvetoImp.createGroup(RequestBAL.getGroupCreateRequest(groupName, groupJid, groupMembers, userData), this);
	}

	@Override
	public void onSuccessResult(BaseResponse arg0, Object data) {
		GroupInfoResponse response = (GroupInfoResponse) arg0;
		String statusCode = response.getStatus();
		LogUtility.debug(TAG, response.toString());
		if(statusCode.equals("000")){
			handleServerResponse.onSuccessResult(arg0, data);
		}else{
			ErrorCode error = new ErrorCode(response.getStatus(),"Error",response.getMessage());
			onFailureResult(error,data);
		}
	}
	
	@Override
	public void onFailureResult(ErrorCode arg0, Object data) {
		handleServerResponse.onFailureResult(arg0, data);
	}

}
