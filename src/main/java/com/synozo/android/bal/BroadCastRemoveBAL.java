package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.LogUtility;

import java.util.Set;

/**
 * this class is used to manage the server request and response handling for the task of removal of
 * recipients in group by the broadcast group admin
 * 
 */
public class BroadCastRemoveBAL extends BaseBAL
{
    private String TAG = BroadCastRemoveBAL.class
            .getCanonicalName();
    private String broadcastJid;
    private Set<String> memberJids;

    /**
     * This constructor is used to initialize the BAL and all other classes used inside the BAL.
     * 
     * @param context
     * @param handleServerResponse
     */
    public BroadCastRemoveBAL(Context context, HandleServerResponse handleServerResponse) {
        super(context, handleServerResponse);
    }

    /**
     * this method is used to create request and post it to server for removing recipients from the
     * broadcast group on the server
     * 
     * @param params
     */
    @Override
    public void postServerRequest(Object... params) {
        // Expects the broadcast jid and then the set of recipient jids to remove. The Set cast is
        // unchecked, so the element types are not verified.
        broadcastJid = (String) params[0];
        memberJids = (Set<String>) params[1];
        this.renvetoImp.removeBroadcast(
                RequestBAL.getBroadcastRemoveRequest(broadcastJid, memberJids), this);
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
        // Only "000" is forwarded as success. Otherwise the server's status and message become an
        // ErrorCode, and the original userData is kept.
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
