/*
 * Sends a login request and, on status "000", turns the reply into a Login that is stored in
 * application state and the local database before the handler given at construction is told of
 * success. Other statuses become an ErrorCode sent through onFailureResult. The username, password
 * and access token kept by postServerRequest are read again in onSuccessResult.
 */
package com.synozo.android.bal;

import android.content.Context;

import com.facebook.AccessToken;
import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.UserRegisterResponse;
import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.Login;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.LogUtility;

public class LoginBAL extends BaseBAL{

	private String TAG = "RegistrationBAL";
	
	public LoginBAL(Context context, HandleServerResponse serverResponseHandler) {
		super(context, serverResponseHandler);
	}
	
	private String userName;
	private String pass;
	private String localeLanguage;
	private String email;
	private AccessToken accessToken; 

	@Override
	public void postServerRequest(Object... params) {
		// params are username, password and email, then an optional locale language at index 3 and
		// an access token at index 4, each read only if the array is long enough.
		userName = (String) params[0];
		pass = (String) params[1];
		email = (String) params[2];
		if(params.length > 3){
			localeLanguage = (String) params[3];
		}
		if(params.length > 4){
			accessToken = (AccessToken) params[4];
		}
		renvetoImp.login(RequestBAL.getLoginRequest(userName, pass,email,accessToken,localeLanguage), this);
	}
	
	@Override
	public void onSuccessResult(BaseResponse arg0, Object data) {
		UserRegisterResponse response = (UserRegisterResponse) arg0;
		String statusCode = response.getStatus();
		if(statusCode.equals("000")) {
			Login login=null;
			// Without a token the name comes from the request, so "jo@" plus the XMPP domain
			// becomes "jo"; with a token the name comes from the jid in the reply, stripped the
			// same way.
			if(accessToken==null) {
				login=new Login(response,userName.replace("@"+RenvetoManager.getXmppDomain(),""),pass);
			}else{
				if (userName==null){
					accessToken.getUserId();
				}
				login=new Login();
				login.setUserRegistrationBean(response);
				login.setUserName(((UserRegisterResponse) arg0).getUserJid().replace("@" + RenvetoManager.getXmppDomain(), ""));
			}
			login.setEmail(response.getEmail());
			login.setDateOfBirth(response.getDateOfBirth());
			final CharSequence[] genderTitles = ApplicationStateData.getInstance().getApplicationContext().getResources().getTextArray(R.array.genderSelectionOptionsTitles);
			final CharSequence[] genderValues = ApplicationStateData.getInstance().getApplicationContext().getResources().getTextArray(R.array.genderSelectionOptionsValues);
			// A gender equal, ignoring case, to the first value maps to the first title; any other
			// non-null gender maps to the second; null leaves the gender unset.
			if(response.getGender()!=null) {
				if (response.getGender().toLowerCase().equals(genderValues[0].toString().toLowerCase())) {
					login.setGender(genderTitles[0].toString());
				} else {
					login.setGender(genderTitles[1].toString());
				}
			}
			LogUtility.debug(TAG, login.toString());
			ApplicationStateData.getInstance().setLogin(login);
			DBAdapter.getInstance().insertLocalUser(login);
			// The handler runs only after the login is set in app state and inserted locally, so
			// code in the success callback can read it.
			handleServerResponse.onSuccessResult(arg0, data);
		}else{
			ErrorCode error = new ErrorCode(response.getStatus(),"Error",response.getMessage());
			onFailureResult(error,data);
		}
	}

	@Override
	public void onFailureResult(ErrorCode arg0, Object data) {
		handleServerResponse.onFailureResult(arg0, data);
	}

}
