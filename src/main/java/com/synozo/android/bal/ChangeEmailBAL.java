package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.generic.HandleServerResponse;

/**
 * This class is used for the request/response handling for the send request on server for changing
 * the user email.
 * 
 */
public class ChangeEmailBAL extends BaseBAL {
    private String TAG = ChangeEmailBAL.class.getSimpleName();
    private String email;

    /**
     * This constructor is used to initialize the BAL and all other classes used inside the BAL.
     * 
     * @param context
     * @param handleServerResponse
     */
    public ChangeEmailBAL(Context context, HandleServerResponse handleServerResponse) {
        super(context, handleServerResponse);
    }

    /**
     * This method is used to create request and post it to server to change user email.
     * 
     * @param params
     */
    @Override
    public void postServerRequest(Object... params) {
        // params[0] must be the new email as a String. It is sent through updateProfile, not
        // through a dedicated email call.
        email = (String) params[0];
        this.renvetoImp.updateProfile(RequestBAL.getUserProfileEmailRequest(email),
                this);
    }

    /**
     * This method is used to handle response after on-Server completing the operation successfully
     * 
     * @param baseResponse
     */
    @Override
    public void onSuccessResult(BaseResponse baseResponse, Object userData) {
        String status = baseResponse.getStatus();
        // Only "000" is success. Any other status is turned into an ErrorCode carrying the
        // server's message.
        if (status.equals("000")) {
            handleServerResponse.onSuccessResult(baseResponse, userData);
        }
        else
            onFailureResult(new ErrorCode(status, "Error", baseResponse.getMessage()), userData);
    }

    /**
     * This method is used to handle response if error occur at the time of contacting to server.
     * 
     * @param errorCode
     * @param userData
     */
    @Override
    public void onFailureResult(ErrorCode errorCode, Object userData) {
        handleServerResponse.onFailureResult(errorCode, userData);
    }

}
