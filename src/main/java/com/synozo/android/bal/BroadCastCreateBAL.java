package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.BroadcastInfoResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.LogUtility;

import java.util.Set;

/**
 * this class is used for the request/response protocol to manage the broadcast group actions on the
 * server
 * 
 */
public class BroadCastCreateBAL extends BaseBAL
{
    private String TAG = AvatarUploadBAL.class.getSimpleName();
    private String listName;
    private String groupJid;
    private Set<String> broadcastMembers;
    private Object userData;

    public BroadCastCreateBAL(Context context, HandleServerResponse handleServerResponse) {
        super(context, handleServerResponse);
    }

    /**
     * this method is used to create request and post it to server for group broadcast activity
     * 
     * @param params
     */
    @Override
    public void postServerRequest(Object... params) {
        // Expects list name, group jid, member set, and a user-data object, in that order. The Set
        // cast is unchecked, so the element types are not verified here.
        listName = (String) params[0];
        groupJid = (String) params[1];
        broadcastMembers = (Set<String>) params[2];
        userData = params[3];
        this.renvetoImp.createBroadcast(
                RequestBAL.getBroadcastCreateRequest(listName, groupJid, broadcastMembers, userData),
                this);
    }

    /**
     * This method is used to handle response after on-Server completed the operation successfully
     * 
     * @param baseResponse
     */
    @Override
    public void onSuccessResult(BaseResponse baseResponse, Object userData) {
        // The cast relies on createBroadcast answering with a BroadcastInfoResponse.
        BroadcastInfoResponse response = (BroadcastInfoResponse) baseResponse;
        String statuscode = response.getStatus();
        LogUtility.debug(TAG, response.toString());
        // The userData passed on is the callback parameter, which shadows the field set in
        // postServerRequest. Only "000" is forwarded as success.
        if (statuscode.equals("000")) {
            handleServerResponse.onSuccessResult(baseResponse, userData);
        }
        else {
            onFailureResult(
                    new ErrorCode(response.getStatus(), "Error", response.getMessage()), userData);
        }
    }

    /**
     * This method is used to handle response if error occurs at the time of contacting to server.
     * 
     */
    @Override
    public void onFailureResult(ErrorCode errorCode, Object userData) {
        handleServerResponse.onFailureResult(errorCode, userData);
    }
}
