package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.activities.ChangePasswordActivity;
import com.synozo.android.generic.HandleServerResponse;

/**
 * This class is used for the request/response handling for the send request on server for changing
 * the user password.
 * 
 */
public class ChangePasswordBAL extends BaseBAL {
    private String TAG = ChangePasswordBAL.class.getSimpleName();
    private String oldPassword;
    private String desiredPassword;

    /**
     * This constructor is used to initialize the BAL and all other classes used inside the BAL.
     * 
     * @param context
     * @param handleServerResponse
     */
    public ChangePasswordBAL(Context context, HandleServerResponse handleServerResponse) {
        super(context, handleServerResponse);
    }

    /**
     * This method is used to create request and post it to server for change user's password.
     * 
     * @param params
     */
    @Override
    public void postServerRequest(Object... params) {
        // Expects the old password and then the desired password, both as Strings.
        oldPassword = (String) params[0];
        desiredPassword = (String) params[1];
        this.renvetoImp.changePassword(
                RequestBAL.getChangePasswordRequest(oldPassword, desiredPassword), this);
    }

    /**
     * This method is used to handle response after on-Server completed the operation successfully
     * 
     * @param baseResponse
     * @param userData
     */
    @Override
    public void onSuccessResult(BaseResponse baseResponse, Object userData) {
        String statuscode = baseResponse.getStatus();
        if (statuscode.equals("000")) {
            // On success the handler receives ChangePasswordActivity.CHANGE_PASSWORD in place of
            // the callback's userData. Failures still pass the original userData.
            handleServerResponse.onSuccessResult(baseResponse, ChangePasswordActivity.CHANGE_PASSWORD);
        }
        else
            onFailureResult(
                    new ErrorCode(statuscode, "Error", baseResponse.getMessage()), userData);
    }

    /**
     * This method is used to handle response if error occurs at the time of contacting to server.
     * 
     * @param errorCode
     * @param userData
     */
    @Override
    public void onFailureResult(ErrorCode errorCode, Object userData) {
        handleServerResponse.onFailureResult(errorCode, userData);
    }

}
