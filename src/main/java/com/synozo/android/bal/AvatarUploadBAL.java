package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.AvatarUploadResponse;
import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.LogUtility;

import java.io.File;

/**
 * This class is used for the request/response handling for the avatar uploading in the server.
 * 
 */
public class AvatarUploadBAL extends BaseBAL {

    private String TAG = AvatarUploadBAL.class.getSimpleName();
    private File file;

    /**
     * This constructor is used to initialize the BAL and all other classes used inside the BAL.
     * 
     * @param context
     * @param handleServerResponse
     */
    public AvatarUploadBAL(Context context, HandleServerResponse handleServerResponse) {
        super(context, handleServerResponse);
    }

    /**
     * This method is used to create request and post it to server for avatar uploading operation.
     * 
     * @param params
     */
    @Override
    public void postServerRequest(Object... params) {
        // params[0] must be the File to upload. Any other type throws ClassCastException, and an
        // empty array throws ArrayIndexOutOfBoundsException.
        file = (File) params[0];
        this.renvetoImp.updateDisplayPicture(RequestBAL.getAvatarUploadRequest(file), this);
    }

    /**
     * This method is used to handle response after uploading avatar successfully on server.
     * 
     * @param baseResponse
     * @param userData
     */
    @Override
    public void onSuccessResult(BaseResponse baseResponse, Object userData) {
        // The cast relies on updateDisplayPicture answering with an AvatarUploadResponse.
        AvatarUploadResponse avatarResponse = (AvatarUploadResponse) baseResponse;
        String statuscode = avatarResponse.getStatus();
        LogUtility.debug(TAG, avatarResponse.toString());
        // Only status "000" counts as success. Any other status is wrapped in an ErrorCode
        // carrying the server's status and message, and is reported through onFailureResult.
        if (statuscode.equals("000")) {
            handleServerResponse.onSuccessResult(baseResponse, userData);
        }
        else {
            onFailureResult(
                    new ErrorCode(avatarResponse.getStatus(), "Error", avatarResponse.getMessage()),
                    userData);
        }

    }

    /**
     * This method is used to handle response if error occurs at the time of uploading avatar.
     * 
     * @param errorCode
     * @param userData
     */
    @Override
    public void onFailureResult(ErrorCode errorCode, Object userData) {
        handleServerResponse.onFailureResult(errorCode, userData);
    }

}
