package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.DeviceRegistrationResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.PersistableDeviceInfo;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.AwsUtil;
import com.synozo.android.utils.LogUtility;

/**
 * This class is used for device registration request and response into server.
 * 
 */
public class DeviceRegistrationBAL extends BaseBAL {

    private String TAG = "DeviceRegistrationBAL";

    /**
     * This is the constructor of the BAL class.
     * 
     * @param context
     * @param handleServerResponse
     */
    public DeviceRegistrationBAL(Context context, HandleServerResponse handleServerResponse) {
        super(context, handleServerResponse);
    }

    /**
     * This method is used to prepare and post the request to server on device registration.
     * 
     * @param params
     */
    @Override
    public void postServerRequest(Object... params) {
        // The params are ignored; the request is built entirely by RequestBAL.
        this.renvetoImp.requestApiKey(RequestBAL.getRegistrationRequest(), this);
    }

    /**
     * This method is used to handle the response of the server on device registration.
     */
    @Override
    public void onSuccessResult(BaseResponse baseResponse, Object userData) {
        DeviceRegistrationResponse response = (DeviceRegistrationResponse) baseResponse;
        // A missing response or api key is reported as 404, and nothing is stored.
        if (response == null || response.getApiKey() == null)
            onFailureResult(new ErrorCode("404", "Error", "Server un-reachable"), userData);
        else {
            LogUtility.debug(TAG, response.toString());
            Context context = ApplicationStateData.getInstance().getApplicationContext();
            // The storage key and secret are passed through AwsUtil.getDes and stored in keystore
            // "keypi" under "GCSK" and "GCSS". The response fields are then replaced with what
            // makeNewKeystoreEntry returns.
            String ks = "keypi";
            try {
                String keyname = "GCSK";
                String secname = "GCSS";
                String accessKey = response.getStorageKey();
                String accessSecret = response.getStorageSecret();
                String accessKeyDes = AwsUtil.getDes(accessKey);
                String accessSecretDes = AwsUtil.getDes(accessSecret);
                String accessKeyF = RenvetoManager.makeNewKeystoreEntry(context, accessKeyDes, ks,
                        keyname);
                String accessSecretF = RenvetoManager.makeNewKeystoreEntry(context, accessSecretDes,
                        ks, secname);
                response.setStorageKey(accessKeyF);
                response.setStorageSecret(accessSecretF);
            }
            catch (Exception e) {
                // Any failure in the keystore step aborts the registration. Nothing is persisted,
                // the synced flag stays unset, and the handler gets a 500 error.
                LogUtility.error(TAG, "Unable to store storage credentials in keystore");
                onFailureResult(new ErrorCode("500", "Error", "Unable to store storage credentials"),
                        userData);
                return;
            }
            // The response is persisted with the replaced storage values. The
            // DEVICE_REGISTRATION_SYNCED flag is written only after this, the in-memory state and
            // the bucket setup have all returned normally.
            DBAdapter.getInstance().insertLocalDeviceRegistrationResponse(
                    (new PersistableDeviceInfo(response)));

            ApplicationStateData.getInstance().setDeviceRegistrationBean(response);
            AwsUtil.InitializeBuckets(response);
            DBAdapter.getInstance().setKeyValuePair("DEVICE_REGISTRATION_SYNCED", "true");
            // baseResponse is the same object as response, so the handler sees the replaced
            // storage key and secret.
            handleServerResponse.onSuccessResult(baseResponse, userData);
        }
    }

    /**
     * This method is used to handle the response of server if error occurs at the time of contacting to server.
     */
    @Override
    public void onFailureResult(ErrorCode errorCode, Object userData) {
        handleServerResponse.onFailureResult(errorCode, userData);
    }

}
