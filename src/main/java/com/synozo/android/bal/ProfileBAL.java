/*
 * Sends a profile update of first name, last name, gender and date of birth, and passes the
 * outcome to the HandleServerResponse given at construction. This instance is passed as the
 * callback argument of the update call.
 */
package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.Request;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.LogUtility;

import java.util.Date;

public class ProfileBAL extends BaseBAL
{
    private String TAG = "ProfileBAL";
    public ProfileBAL(Context context, HandleServerResponse handleServerResponse) {
        super(context, handleServerResponse);
    }

    @Override
    public void postServerRequest(Object... args) {
        // args must hold first name, last name, gender and a Date, in that order; fewer values or
        // other types throw before any request is built.
        String name = (String) args[0];
        String lastname = (String) args[1];
        String gender = (String) args[2];
        Date dob = (Date) args[3];
        Request request = RequestBAL.getUserProfileRequest(name, lastname, gender, dob);
        renvetoImp.updateProfile(request, this);
    }

    @Override
    public void onSuccessResult(BaseResponse response, Object userData) {
        LogUtility.debug(TAG, response.toString());
        // Only status "000" counts as success; any other status is wrapped with the server's
        // message in an ErrorCode titled "Error" and sent through onFailureResult.
        if (response.getStatus().equals("000")) {
            handleServerResponse.onSuccessResult(response, userData);
        } else{
            ErrorCode errorCode = new ErrorCode(response.getStatus(), "Error", response.getMessage());
            onFailureResult(errorCode, userData);
        }
    }
    @Override
    public void onFailureResult(ErrorCode errorCode, Object userData) {
        handleServerResponse.onFailureResult(errorCode, userData);
    }
}
