package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.LogUtility;

import java.util.Set;

/**
 * this class is used to manage the server request and response actions to implement the update
 * functionality of the broadcast groups
 * 
 */
public class BroadCastUpdateBAL extends BaseBAL
{
    private String TAG = BroadCastUpdateBAL.class.getSimpleName();
    private String listName;
    private String groupJid;
    private Set<String> broadcastMembers;
    private Object userData;

    public BroadCastUpdateBAL(Context context, HandleServerResponse handleServerResponse) {
        super(context, handleServerResponse);
    }

    /**
     * this method is used to create request and post it to server for update group broadcast
     * 
     * @param params
     */
    @Override
    public void postServerRequest(Object... params) {
        // Expects list name, group jid, member set, and a user-data object, in that order. The Set
        // cast is unchecked, so the element types are not verified.
        listName = (String) params[0];
        groupJid = (String) params[1];
        broadcastMembers = (Set<String>) params[2];
        userData = params[3];
        this.renvetoImp.updateBroadcast(
                RequestBAL.getBroadcastUpdateRequest(listName, groupJid, broadcastMembers, userData),
                this);
    }

    /**
     * this method is used to handle the response returns after completing the update operation on the server
     * 
     * @param baseResponse
     */
    @Override
    public void onSuccessResult(BaseResponse baseResponse, Object userData) {

        String statuscode = baseResponse.getStatus();
        LogUtility.debug(TAG, baseResponse.toString());
        // The userData forwarded is the callback parameter, which shadows the field set in
        // postServerRequest. Only "000" counts as success.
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
