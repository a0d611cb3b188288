/*
 * Wraps its single string parameter in a verify-pin request and sends it through the updateNumber
 * call, the same call the phone update uses. Status "000" reaches the handler's success callback,
 * and any other status becomes an ErrorCode titled "Error" passed to onFailureResult.
 */
package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.LogUtility;

public class VerifyPinBAL extends BaseBAL {

  private String TAG = "VerifyPinBAL";

  public VerifyPinBAL(Context context, HandleServerResponse handleServerResponse) {
    super(context, handleServerResponse);
  }

  @Override
  public void postServerRequest(Object... params) {
    // params[0] must be a String or the cast throws ClassCastException.
    renvetoImp.updateNumber(RequestBAL.getVerifyPinRequest((String) params[0]), this);
  }

  @Override
  public void onSuccessResult(BaseResponse response, Object userData) {
    LogUtility.debug(TAG, response.toString());
    String status = response.getStatus();
    // The listed statuses and the final else build identical ErrorCodes, so every non-"000" status
    // ends in onFailureResult with the server's message.
    if (status.equals("000")) {
      handleServerResponse.onSuccessResult(response, userData);
    } else if (status.equals("103") ||
        status.equals("201") ||
        status.equals("203") ||
        status.equals("202") ||
        status.equals("102")){
      ErrorCode errorCode = new ErrorCode(response.getStatus(), "Error", response.getMessage());
      onFailureResult(errorCode, userData);
    } else {
      onFailureResult(new ErrorCode(status, "Error", response.getMessage()), userData);
    }
  }

  @Override
  public void onFailureResult(ErrorCode errorCode, Object userData) {
    handleServerResponse.onFailureResult(errorCode, userData);
  }

}
