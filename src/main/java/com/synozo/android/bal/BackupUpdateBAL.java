package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.generic.HandleServerResponse;

import java.util.Date;

/**
 * This class is used for the request/response handling for update the backup in the server.
 * 
 */
public class BackupUpdateBAL extends BaseBAL {
    private String TAG = BackupUpdateBAL.class.getSimpleName();
    private int backupSytem;
    private int backupType;
    private long backupSize;
    private Date backupDate;

    /**
     * This constructor is used to initialize the BAL and all other classes used inside the BAL.
     * 
     * @param context
     * @param handleServerResponse
     */

    public BackupUpdateBAL(Context context, HandleServerResponse handleServerResponse) {
        super(context, handleServerResponse);
    }

    /**
     * This method is used to create request and post it to server to update the backup.
     * 
     * @param params
     */
    @Override
    public void postServerRequest(Object... params) {
        // Expects four params in this order: system and type as Integer, size as Long, and date as
        // Date. The size must be boxed as a Long, for example 1024L; a plain int such as 1024
        // fails the cast. A null system or type throws when it is unboxed.
        backupSytem = (Integer) params[0];
        backupType = (Integer) params[1];
        backupSize = (Long) params[2];
        backupDate = (Date) params[3];
        renvetoImp.backupUpdated(
                RequestBAL.getBackupUpdatedRequest(backupSytem, backupType, backupSize, backupDate),
                this);
    }

    /**
     * This method is used to handle response after on-Server completed the operation successfully
     * 
     * @param baseResponse
     */
    @Override
    public void onSuccessResult(BaseResponse baseResponse, Object userData) {

        // Only status "000" is passed on as success. Any other status becomes an ErrorCode built
        // from the server's status and message.
        if (baseResponse.getStatus().equals("000")) {
            handleServerResponse.onSuccessResult(baseResponse, userData);
        }
        else {
            onFailureResult(
                    new ErrorCode(baseResponse.getStatus(), "Error", baseResponse.getMessage()),
                    userData);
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
