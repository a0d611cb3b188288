/*
 * Uploads a byte array as a shared file to a chat recipient and relays the result. It picks the
 * group or one-to-one share call from the chat type. Status "000" reaches the handler's success
 * callback, and any other status becomes an ErrorCode sent through onFailureResult. Request values
 * stay on the instance between the call and the response.
 */
package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.FileUploadResponse;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.LogUtility;

import java.io.File;

public class UploadFileBAL extends BaseBAL {

	private File file;
	private byte[] byteResource;
	private String toJid;
	private Long mediaId;
	private String fileName;
	private ChatWindow.ChatType chatType;

	private String TAG = "UploadFileBAL";

	public UploadFileBAL(Context context, HandleServerResponse handleServerResponse) {
		super(context, handleServerResponse);
	}

	@Override
	public void postServerRequest(Object... params) {
		// Expects five parameters in order: bytes, recipient id, media id as a Long, chat type and
		// file name. A wrong type throws ClassCastException, and fewer than five throws
		// ArrayIndexOutOfBoundsException.
		byteResource = (byte[]) params[0];
		toJid = (String) params[1];
		mediaId = (Long) params[2];
		chatType = (ChatWindow.ChatType) params[3];
		fileName = (String) params[4];
		// A null chatType throws NullPointerException here; every type other than GROUP takes the
		// one-to-one path.
		if (chatType.equals(ChatWindow.ChatType.GROUP)) {
			// Both branches build the identical request with null as its second argument; only the
			// share method called differs.
			renvetoImp.fileShareToGroup(RequestBAL.getFileUploadRequest(toJid, null, mediaId, byteResource, fileName),
					UploadFileBAL.this);
		} else {
			renvetoImp.fileShare(RequestBAL.getFileUploadRequest(toJid, null, mediaId, byteResource, fileName),
					UploadFileBAL.this);
		}

	}

	@Override
	public void onSuccessResult(BaseResponse response, Object userData) {
		FileUploadResponse fileUploadResponse = (FileUploadResponse) response;
		String status = fileUploadResponse.getStatus();
		LogUtility.debug(TAG, fileUploadResponse.toString());
		if (status.equals("000")) {
			handleServerResponse.onSuccessResult(response, userData);
		} else {
			// Error Handler here
			ErrorCode errorCode = new ErrorCode(fileUploadResponse.getStatus(), "Error",
					fileUploadResponse.getMessage());
			onFailureResult(errorCode, userData);
		}

	}

	@Override
	public void onFailureResult(ErrorCode errorCode, Object userData) {
		handleServerResponse.onFailureResult(errorCode, userData);
	}

}
