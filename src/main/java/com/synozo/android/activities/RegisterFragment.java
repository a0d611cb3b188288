/*
 * Offers the entry points for registration: an email path, a login link and a Facebook path driven
 * by the SDK's LoginButton and CallbackManager. On the Facebook path, onCompleted posts the
 * profile's email, name and id through JidBAL. onSuccessResult then branches on the response type:
 * a new user goes to the welcome screen, and an existing one is logged in through doLogin. doLogin
 * first registers the device when needed, and the device registration reply loops back into
 * doLogin, while a UserRegisterResponse is handed to LoginManager. The fields facebookUser,
 * accessToken and phoneNumber are shared across these callbacks and decide which branch runs, as
 * well as which analytics event is logged on failure.
 */
package com.synozo.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.DeviceRegistrationResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.JidResponse;
import com.renveto.clientapi.bean.UserRegisterResponse;
import com.synozo.android.R;
import com.synozo.android.bal.DeviceRegistrationBAL;
import com.synozo.android.bal.JidBAL;
import com.synozo.android.bal.LoginBAL;
import com.synozo.android.beans.Login;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.facebook.FaceBookUserRequest;
import com.synozo.android.facebook.FacebookUser;
import com.synozo.android.facebook.GetUserCallback;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RegisterFragment extends Fragment implements GetUserCallback.IGetUserResponse, HandleServerResponse {

    private static String TAG = RegisterFragment.class.getSimpleName();
    private ProgressBar progressBar;
    private Button btnRegisterFb;
    private View emailBtn;
    private ApplicationStateData applicationStateData;
    private LoginButton facebookButton;
    private View rootView;
    private View loginBtn;
    private DBAdapter dbAdapter;
    private UserRegisterResponse userRegisterResponse;
    private FacebookUser facebookUser;
    private AccessToken accessToken;
    private Handler mHandler;
    private boolean launchOnly;
    private CallbackManager callbackManager;
    private String localeLanguage;
    private LoginManager loginManager;
    private String phoneNumber;
    private String accountKitId;

    private static final String ANALYTICS_REGISTER_GET_STARTED_SELECT_FACEBOOK = "register_get_started_select_facebook";
    private static final String ANALYTICS_REGISTER_GET_STARTED_SELECT_EMAIL = "register_get_started_select_email";
    private static final String ANALYTICS_REGISTER_GET_STARTED_SELECT_NUMBER = "register_get_started_select_phonenumber";
    private static final String ANALYTICS_REGISTER_FACEBOOK_VALIDATION_SUCCESS = "facebook_validation_success";
    private static final String ANALYTICS_REGISTER_FACEBOOK_VALIDATION_CANCELLED = "register_facebook_validation_cancelled";
    private static final String ANALYTICS_REGISTER_FACEBOOK_NEW_USER = "register_facebook_new_user";
    private static final String ANALYTICS_REGISTER_PHONE_NUMBER_NEW_USER = "register_phone_number_new_user";
    private static final String ANALYTICS_REGISTER_PHONE_NUMBER_USER_EXISITS = "register_phone_number_user_exists";
    private static final String ANALYTICS_REGISTER_PHONE_NUMBER_VALIDATION_SUCCESS = "register_phone_number_validation_success";
    private static final String ANALYTICS_REGISTER_PHONE_NUMBER_VALIDATION_CANCELLED = "register_phone_number_validation_cancelled";
    private static final String ANALYTICS_REGISTER_FACEBOOK_ACCOUNT_DISABLED = "Register_facebook_account_disabled";
    private static final String ANALYTICS_REGISTER_PHONE_NUMBER_DISABLED = "register_phone_number_disabled";
    private static final String ANALYTICS_REGISTER_EMAIL_ACCOUNT_DISABLED = "register_email_disabled_account";

    private boolean getStarted = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        applicationStateData = ApplicationStateData.getInstance();
        dbAdapter = DBAdapter.getInstance();
        rootView = inflater.inflate(
                R.layout.register_layout, container, false);
        initViews();
        // The device language is read once, when the view is created, and is later passed to the
        // login request.
        localeLanguage = Locale.getDefault().getLanguage();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results must be forwarded to the CallbackManager, otherwise the LoginButton
        // callback registered in initViews never fires.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // A result code of 1, for any request code, repeats the login with the stored register
        // response, Facebook user and phone number. loginManager is assigned only after a
        // UserRegisterResponse arrives.
        if (resultCode == 1) {
            loginManager.login(userRegisterResponse,facebookUser,phoneNumber);
        } else if(requestCode == 99) {
            if(resultCode != Activity.RESULT_OK) {
                RenvetoManager.addEvent(getContext(),ANALYTICS_REGISTER_PHONE_NUMBER_VALIDATION_CANCELLED);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    private void initViews() {
        loginBtn = rootView.findViewById(R.id.btnLogin);
        btnRegisterFb = rootView.findViewById(R.id.btnRegisterFb);
        facebookButton = rootView.findViewById(R.id.btnFacebook);
        emailBtn = rootView.findViewById(R.id.btnEmail);
        progressBar = rootView.findViewById(R.id.progressBar);
        emailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RenvetoManager.addEvent(getContext(),ANALYTICS_REGISTER_GET_STARTED_SELECT_EMAIL);
                ApplicationStateManagementUtility.launchActivity(getContext(), RegisterEmailActivity.class, 0);

            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationStateManagementUtility.launchActivity(getContext(), LoginActivity.class, 0);
            }
        });
        // The callback manager is created before the button callback is registered below, and the
        // same instance receives onActivityResult.
        callbackManager = CallbackManager.Factory.create();
        btnRegisterFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                // A token counts as logged in only when it exists and has not expired. In that
                // case the profile is requested directly and the SDK login dialog is skipped.
                boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
                if (isLoggedIn) {
                    // The token is stored so that onCompleted keeps it instead of reading the
                    // current token again, and doLogin sends it with the login request.
                    RegisterFragment.this.accessToken = accessToken;
                    FaceBookUserRequest.makeUserRequest(new GetUserCallback(RegisterFragment.this::onCompleted).getCallback());
                } else {
                    // The visible button just forwards the click to the SDK LoginButton, which
                    // starts the Facebook login flow handled by the callback below.
                    facebookButton.performClick();
                }
                RenvetoManager.addEvent(getContext(),ANALYTICS_REGISTER_GET_STARTED_SELECT_FACEBOOK);
            }
        });

        // The email read permission is requested because onCompleted and doLogin both use the
        // profile's email.
        facebookButton.setReadPermissions(Arrays.asList("email"));
        facebookButton.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        FaceBookUserRequest.makeUserRequest(new GetUserCallback(RegisterFragment.this::onCompleted).getCallback());
                    }

                    @Override
                    public void onCancel() {
                        RenvetoManager.addEvent(getContext(),ANALYTICS_REGISTER_FACEBOOK_VALIDATION_CANCELLED);
                    }

                    @Override
                    public void onError(FacebookException exception) { }
                });

    }

    @Override
    public void onSuccessResult(BaseResponse result, Object object) {
        if (result instanceof DeviceRegistrationResponse) {
            // A successful device registration goes straight back into doLogin, which then
            // proceeds to the login request.
            doLogin();
        } else if (result instanceof UserRegisterResponse) {
            // The Facebook user is stored locally before the login is handed to LoginManager.
            dbAdapter.insertFaceBookUser(facebookUser);
            userRegisterResponse = (UserRegisterResponse) result;
            loginManager = LoginManager.getInstance(getActivity());
            loginManager.login(userRegisterResponse, facebookUser,phoneNumber);
        } else if (result instanceof JidResponse) {
            JidResponse response = (JidResponse) result;
            // Status "000" takes the new-user branch. Example: with no Facebook user this is the
            // phone flow, which updates the stored Login, saves it and opens the email screen;
            // with a Facebook user, the token is kept in state and the welcome screen opens with
            // the user in the map.
            if (response.getStatus().equals("000")) {
                if(facebookUser == null) {
                    Login login = applicationStateData.getLogin();
                    login.setPhoneNumber(phoneNumber);
                    if(accountKitId != null) {
                        login.setAccountKitId(accountKitId);
                    }
                    dbAdapter.insertLocalUser(login);
                    RenvetoManager.addEvent(getContext(),ANALYTICS_REGISTER_PHONE_NUMBER_NEW_USER);
                    ApplicationStateManagementUtility.launchActivity(getContext(),RegisterEmailActivity.class,0);
                } else {
                    Map<String, Serializable> map = new HashMap<>();
                    applicationStateData.setFacebookAccessToken(accessToken);
                    RenvetoManager.addEvent(getContext(),ANALYTICS_REGISTER_FACEBOOK_NEW_USER);
                    map.put("FACEBOOK_USER", facebookUser);
                    // The earlier activities in this affinity are finished first, so back from the
                    // welcome screen does not return to the register flow.
                    ActivityCompat.finishAffinity(getActivity());
                    ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(getContext(), RegisterWelcomeActivity.class, map, null, ApplicationStateManagementUtility.DEFAULT_ANIMATION);
                }
            } else {
                Map map = new HashMap();
                // Any other status with a Facebook user means the account can log in. Without one,
                // the status and message are wrapped in an ErrorCode and treated as a failure, so
                // a status of "113" shows the account-disabled dialog.
                if (facebookUser != null) {
                    doLogin();
                } else {
                    ErrorCode errorCode = new ErrorCode(response.getStatus(),"Error",response.getMessage());
                    onFailureResult(errorCode, object);
                }
            }
        }
    }

    @Override
    public void onFailureResult(ErrorCode errorCode, Object object) {
        // The buttons that showProgress disabled are re-enabled on every failure, before any
        // dialog is shown.
        hideProgress();
        if(errorCode.getErrorCode().equals("113")) {
            // The event is chosen by flow: a Facebook user selects the Facebook event, otherwise a
            // phone number selects the phone event, otherwise the email event is used.
            String code = facebookUser!= null?ANALYTICS_REGISTER_FACEBOOK_ACCOUNT_DISABLED:phoneNumber!= null?ANALYTICS_REGISTER_PHONE_NUMBER_DISABLED:ANALYTICS_REGISTER_EMAIL_ACCOUNT_DISABLED;
            Bundle bundle = new Bundle();
            bundle.putString("error_code",errorCode.getErrorCode());
            RenvetoManager.addEvent(getContext(),code);
            AlertDialogAndNotificationUtility.showOKDialog(getContext(),getString(R.string.account_disabled));
        } else {
            RenvetoManager.showFailureDialog(getActivity(), errorCode);
        }
    }

    @Override
    public void onCompleted(FacebookUser result) {
        RenvetoManager.addEvent(getContext(),ANALYTICS_REGISTER_FACEBOOK_VALIDATION_SUCCESS);
        // A token already stored by the button click path is kept. On the LoginButton path, the
        // current SDK token is read and stored here.
        if(accessToken == null) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if(accessToken != null) {
                accessToken.isExpired();
            }
            this.accessToken = accessToken;
        }
        // The progress state stays on until a failure calls hideProgress.
        showProgress();
        JidBAL jidBAL = new JidBAL(getContext(), this);
        jidBAL.postServerRequest(result.getEmail(),result.getName(),result.getId());
        // The user is stored so that later replies follow the Facebook branches in onSuccessResult
        // and onFailureResult.
        facebookUser = result;
    }

    private void doLogin() {
        // Login needs a device registration. When none is held, the device is registered first,
        // and its successful reply calls doLogin again.
        if (applicationStateData.getDeviceRegistrationBean() == null) {
            new DeviceRegistrationBAL(getContext(), this).postServerRequest();
        } else {
            LoginBAL loginBAL = new LoginBAL(getContext(),this);
            // The login sends the Facebook email, the device language and the stored token, and
            // passes null for the first two arguments.
            loginBAL.postServerRequest(null,null,facebookUser.getEmail(),localeLanguage,accessToken);
        }
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        btnRegisterFb.setEnabled(false);
        emailBtn.setEnabled(false);
    }
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
        btnRegisterFb.setEnabled(true);
        emailBtn.setEnabled(true);
    }

}
