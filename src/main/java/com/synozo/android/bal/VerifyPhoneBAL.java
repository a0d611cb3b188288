/*
 * Sends a phone-number update request and relays the outcome. Status "000" reaches the handler's
 * success callback, and every other status becomes an ErrorCode carrying the server's message,
 * sent through onFailureResult.
 */
package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.LogUtility;

public class VerifyPhoneBAL extends BaseBAL {

  private String TAG = "VerifyPhoneBAL";
  /**
   * Own reference to the handler, assigned the same object passed to the base class.
   */
  private HandleServerResponse handleServerResponse;

  public VerifyPhoneBAL(Context context, HandleServerResponse handleServerResponse) {
    super(context, handleServerResponse);
    this.handleServerResponse = handleServerResponse;
  }

  @Override
  public void postServerRequest(Object... params) {
    // params[0] is required; the password is optional and stays null when only one parameter is
    // given.
    String username = (String) params[0];
    String password = null;
    if (params.length > 1) {
      password = (String) params[1];
    }
    renvetoImp.updateNumber(RequestBAL.getUpdatePhoneNumberRequest(username, password), this);
  }

  @Override
  public void onSuccessResult(BaseResponse response, Object userData) {
    LogUtility.debug(TAG, response.toString());
    // Only status "101" gets the title "Alert". Statuses "103" and "600", and any other non-"000"
    // status, all produce the same ErrorCode titled "Error".
    if (response.getStatus().equals("000")) {
      handleServerResponse.onSuccessResult(response, userData);
    } else if (response.getStatus().equals("101")) {
      ErrorCode errorCode = new ErrorCode(response.getStatus(), "Alert", response.getMessage());
      onFailureResult(errorCode, userData);
    } else if (response.getStatus().equals("103")) {
      ErrorCode errorCode = new ErrorCode(response.getStatus(), "Error", response.getMessage());
      onFailureResult(errorCode, userData);
    } else if (response.getStatus().equals("600")) {
      ErrorCode errorCode = new ErrorCode(response.getStatus(), "Error", response.getMessage());
      onFailureResult(errorCode, userData);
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
