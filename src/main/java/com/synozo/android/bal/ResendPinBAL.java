/*
 * Asks the server to resend a verification PIN for a registered id and passes the result to the
 * HandleServerResponse given at construction. This instance is passed as the callback argument of
 * the resend call.
 */
package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.Request;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.LogUtility;

public class ResendPinBAL extends BaseBAL {
    private String TAG = ResendPinBAL.class.getSimpleName();

    public ResendPinBAL(Context context, HandleServerResponse handleServerResponse) {
        super(context, handleServerResponse);
    }

    @Override
    public void postServerRequest(Object... args) {
        // args[0] must be a String; RequestBAL.getRresendRequest places it in the PIN field of the
        // request.
        String registeredId = (String) args[0];
        Request resendPinRequest = RequestBAL.getRresendRequest(registeredId);
        renvetoImp.resendPin(resendPinRequest, this);
    }

    @Override
    public void onSuccessResult(BaseResponse response, Object userData) {
        LogUtility.debug(TAG, response.toString());

        String status = response.getStatus();
        // Status "000" is success. The listed codes and the else branch build the same ErrorCode
        // from status and message, so every other status reaches the handler's failure path.
        if (status.equals("000"))
            handleServerResponse.onSuccessResult(response, userData);
        else if (status.equals("103") || status.equals("201") || status.equals("203") || status.equals("202")) {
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
