/*
 * Registers a user: postServerRequest reads the credentials and optional extras, and
 * onSuccessResult builds a Login from the response. On status "000" that Login becomes the current
 * application login and is written to the local user table before the handler's success callback
 * runs. Other statuses become an ErrorCode sent through onFailureResult.
 */
package com.synozo.android.bal;

import android.content.Context;

import com.facebook.AccessToken;
import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.UserRegisterResponse;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.Login;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.LogUtility;

public class UserRegistrationBAL extends BaseBAL {

	private String TAG = "UserRegistrationBAL";
	private String userName;
	private String email;
	private String pass;
	private String facebookUserId;
	private AccessToken accessToken;
	private String phoneNumber;
  private String localeLanguage;

	public UserRegistrationBAL(Context context, HandleServerResponse handleServerResponse) {
		super(context, handleServerResponse);
	}

	@Override
	public void postServerRequest(Object... params) {
		// The first four params are required: username, password, email and Facebook user id.
		// Access token, phone number and locale language at indexes 4 to 6 are read only when
		// present. Otherwise those fields keep earlier values, which are null on a fresh instance.
		userName = (String) params[0];
		pass = (String) params[1];
		email = (String) params[2];
		facebookUserId = (String) params[3];
		if ( params.length > 4 ) {
			accessToken = (AccessToken) params[4];
		}
    if ( params.length > 5 ) {
		  phoneNumber = (String) params[5];
	  }
    if ( params.length > 6 ) {
      localeLanguage = (String) params[6];
    }
		renvetoImp.register(RequestBAL.getUserRegistrationRequest(userName, pass, email, facebookUserId, accessToken, phoneNumber,localeLanguage), this);
	}

	@Override
	public void onSuccessResult(BaseResponse response, Object userData) {
		UserRegisterResponse userRegisterResponse = (UserRegisterResponse) response;
		// The Login is built before the status is checked, using the username with "@" plus the
		// XMPP domain removed, so "ann@" + domain becomes "ann". userName must have been set by
		// postServerRequest or this throws NullPointerException.
		Login login = new Login(userRegisterResponse, userName.replace("@" + RenvetoManager.getXmppDomain(), ""), pass);
		login.setEmail(email);
		String status = userRegisterResponse.getStatus();
		LogUtility.debug(TAG, userRegisterResponse.toString());
		if (status.equals("000")) {
			// State and database are updated before the handler is called, so the handler's
			// success code can read the new login from ApplicationStateData.
			ApplicationStateData.getInstance().setLogin(login);
			DBAdapter.getInstance().insertLocalUser(login);
			handleServerResponse.onSuccessResult(response, userData);
		} else {
			// Error Handler here
			ErrorCode errorCode = new ErrorCode(userRegisterResponse.getStatus(), "Error", userRegisterResponse.getMessage());
			onFailureResult(errorCode, userData);
		}
	}

	@Override
	public void onFailureResult(ErrorCode errorCode, Object userData) {
		handleServerResponse.onFailureResult(errorCode, userData);
	}

}
