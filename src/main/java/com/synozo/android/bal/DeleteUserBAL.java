package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.generic.HandleServerResponse;

/**
 * This class is used for the request/response handling for the delete user from server.
 * 
 */
public class DeleteUserBAL extends BaseBAL {

    private String TAG = DeleteUserBAL.class.getSimpleName();
    private String username;
    private String password;
    private String userJid;
    private String facebookUserId;
    /**
     * Passed into every delete request as its user data. The callbacks' userData parameter shadows
     * this constant.
     */
    public final static Object userData = "deletUser";
    /**
     * Holds the same handler as BaseBAL's field. This class's callbacks use this copy.
     */
    private HandleServerResponse handleServerResponse;

    /**
     * This constructor is used to initialize the BAL and all other classes used inside the BAL.
     * 
     * @param context
     * @param handleServerResponse
     */
    public DeleteUserBAL(Context context, HandleServerResponse handleServerResponse) {
        super(context, handleServerResponse);
        this.handleServerResponse = handleServerResponse;
    }

    /**
     * This method is used to create request and post it to server for delete user.
     * 
     * @param params
     */
    @Override
    public void postServerRequest(Object... params) {
        // Expects username, password, and jid, plus an optional facebook id. When the id is
        // absent, facebookUserId keeps its value from an earlier call on this instance, or null.
        username = (String) params[0];
        password = (String) params[1];
        userJid = (String) params[2];
        if (params.length > 3) {
            facebookUserId = (String) params[3];
        }

        renvetoImp.deleteUser(
                RequestBAL.getDeleteUserRequest(username, password, userJid, facebookUserId,
                        userData), this);
    }

    /**
     * This method is used to handle response after on-Server completed the operation successfully.
     * 
     * @param baseResponse
     */
    @Override
    public void onSuccessResult(BaseResponse baseResponse, Object userData) {
        String status = baseResponse.getStatus();
        if (status.equals("000")) {
            handleServerResponse.onSuccessResult(baseResponse, userData);
        }
        else {

            onFailureResult(new ErrorCode(baseResponse.getStatus(), "Error",
                    baseResponse.getMessage()), userData);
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
        handleServerResponse.onFailureResult(errorCode, userData);
    }

}
