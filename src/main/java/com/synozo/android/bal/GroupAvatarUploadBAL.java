/*
 * Uploads a full-size image and a thumbnail as the avatar of the group named by a jid, then relays
 * the reply to the handler given at construction. The reply is read as a GroupPictureResponse and
 * logged; status "000" is reported as success, and any other status as an ErrorCode through
 * onFailureResult.
 */
package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.GroupPictureResponse;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.LogUtility;

import java.io.File;

public class GroupAvatarUploadBAL extends BaseBAL {
	private File fullImage;
	private File thumbnail;
	private String groupJid;
	private String TAG = "AvatarUploadBAL";
	
	public GroupAvatarUploadBAL(Context context, HandleServerResponse serverResponseHandler) {
		super(context, serverResponseHandler);
	}

	@Override
	public void postServerRequest(Object... params) {
		// Expects params in the order full image File, thumbnail File, group jid String; the
		// values stay in fields after the call.
		fullImage = (File) params[0];
		thumbnail = (File) params[1];
		groupJid = (String) params[2];
		renvetoImp.updateGroupAvatar(RequestBAL.getGroupAvatarUploadRequest(fullImage, thumbnail,groupJid), this);
	}

	@Override
	public void onSuccessResult(BaseResponse arg0, Object data) {
		GroupPictureResponse response = (GroupPictureResponse) arg0;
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
