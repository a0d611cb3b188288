/*
 * Sends a reaction update for a post and relays the outcome. Status "000" goes to the handler's
 * success callback, and any other status is turned into an ErrorCode sent through onFailureResult,
 * the same path transport failures take.
 */
package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.generic.HandleServerResponse;

public class UpdatePostStatusBAL extends BaseBAL {

	private String TAG = UpdatePostStatusBAL.class.getCanonicalName();
	/**
	 * Static, so one value is shared by every instance; each postServerRequest overwrites it with
	 * the reaction string before building the request.
	 */
	public static Object userData = "UpdatePostStatusBAL";
  /**
   * Own reference to the handler, set in the constructor to the same object handed to the base
   * class.
   */
  private HandleServerResponse handleServerResponse;

	public UpdatePostStatusBAL(Context context, HandleServerResponse handleServerResponse) {
		super(context, handleServerResponse);
    this.handleServerResponse = handleServerResponse;
	}

	@Override
	public void postServerRequest(Object... params) {
		// params[0] is the post id and params[1] the reaction; String.valueOf turns a null into
		// the text "null".
		String postId  = String.valueOf(params[0]);
		String reaction  = String.valueOf(params[1]);
		userData = reaction;
		postingAPIImpl.updatePostStatus(RequestBAL.getPostReactRequest(postId, reaction, userData), this);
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
