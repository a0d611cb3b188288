package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.LogUtility;

/**
 * This class is used to manage the deletion of broadcast group on the server
 * 
 */

public class BroadCastDeleteBAL extends BaseBAL
{
    private String TAG = BroadCastDeleteBAL.class
            .getCanonicalName();
    private String broadcastJid;

    /**
     * This constructor is used to initialize the BAL and all other classes used inside the BAL.
     * 
     * @param context
     * @param handleServerResponse
     */
    public BroadCastDeleteBAL(Context context, HandleServerResponse handleServerResponse) {
        super(context, handleServerResponse);
    }

    /**
     * This method is used to create request and post it to server for broadcast group deletion.
     * 
     * @param params
     */
    @Override
    public void postServerRequest(Object... params) {
        // params[0] must be the broadcast jid as a String.
        broadcastJid = (String) params[0];
        this.renvetoImp
                .deleteBroadcast(RequestBAL.getBroadcastDeleteRequest(broadcastJid), this);
    }

    /**
     * This method is used to handle response after on-Server completed the operation successfully
     * 
     * @param baseResponse
     */
    @Override
    public void onSuccessResult(BaseResponse baseResponse, Object userData) {
        String statuscode = baseResponse.getStatus();
        LogUtility.debug(TAG, baseResponse.toString());
        // The full response is logged before the status check. Any status other than "000" becomes
        // an ErrorCode carrying the server's status and message.
        if (statuscode.equals("000")) {
            handleServerResponse.onSuccessResult(baseResponse,
                    userData);
        }
        else {
            onFailureResult(new ErrorCode(baseResponse.getStatus(),
                    "Error", baseResponse.getMessage()), userData);
        }
    }

    /**
     * This method is used to handle response if error occurs at the time of contacting to server.
     * 
     * @param errorCode
     * @param userData
     */
    @Override
    public void onFailureResult(ErrorCode errorCode, Object userData) {
        // Forwards the error unchanged, whether it came from the transport or from a non-"000"
        // status.
        handleServerResponse.onFailureResult(errorCode, userData);
    }
}
