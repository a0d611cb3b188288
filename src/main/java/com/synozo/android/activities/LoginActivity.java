/*
 * Runs the sign-in screen, changing the form to match the launch intent's action, phone number,
 * JID and status. When the user submits, it checks the entries and starts a background task. That
 * task registers the device first if no registration bean is held, and otherwise posts the login
 * request. Both results come back through the HandleServerResponse callbacks. onSuccessResult
 * branches on the response type. A device registration response runs doLogin again, a user
 * register response goes to LoginManager, a profile response is saved locally and closes the
 * screen, and a category list response ends with exit. The fields action, userRegisterResponse,
 * forceReset and dialog carry state between the form, the task and these callbacks.
 */
package com.synozo.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.DeviceRegistrationResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.ProfileInfo;
import com.renveto.clientapi.bean.UserProfileResponse;
import com.renveto.clientapi.bean.UserRegisterResponse;
import com.renveto.posting.clientapi.beans.response.CategoryListResponse;
import com.synozo.android.R;
import com.synozo.android.bal.DeviceRegistrationBAL;
import com.synozo.android.bal.LoginBAL;
import com.synozo.android.beans.PersistableDeviceInfo;
import com.synozo.android.beans.Profile;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Login activity handles the  sign in functionality and handles the
 * server response of login, error responses
 */

public class LoginActivity extends AppCompatActivity implements
        HandleServerResponse {
    /**
     * onActivityResult matches this request code, then resumes login with the stored
     * userRegisterResponse.
     */
    public static final int REQUEST_CODE_RESET_PASSWORD = 1;
    private static final String TAG = LoginActivity.class.getCanonicalName();
    private static final String ALIAS = "AndroidKeyStore";
    private static final String ANALYTICS_REGISTER_PHONE_NUMBER_NOT_MY_ACCOUNT = "register_phone_number_not_my_account";
    private static final String ANALYTICS_REGISTER_EMAIL_NOT_MY_ACCOUNT = "register_email_not_my_account";
    public static final String FIXED_IV = "fedcba983210";
    private static final int KEY_BITS = 128;
    private static final int ROUNDS = 1000;

    /**
     * When true, a failed request leaves through exit instead of showing an error dialog.
     */
    private boolean loggedIn = false;
    private Button login_btn;
    private EditText userName_et, password_et;
    private TextView forgotPasswordLink, registerLink, errorText1, errorText2,
            noteText, userNameText;
    private View usernameContainer, registerLinkContainer;
    private String password;
    private String username;
    /**
     * action comes from the launching intent. It selects the note text, whether the JID replaces
     * the typed username, and the reconnect handling on success and failure.
     */
    private String action, jid, phoneNumber, status;
    private ProgressDialog dialog;
    /**
     * Set in onSuccessResult from the login response. Both onActivityResult branches read it, so
     * it must be set before either result arrives.
     */
    private UserRegisterResponse userRegisterResponse;
    /**
     * True only when action is ACTION_DB_RECONNECT. It is kept so the login repeated after a
     * password reset makes the same choice.
     */
    private boolean forceReset;
    private String email;

    private String localeLanguage;

    /**
     * Obtained in onCreate. It sees every success response before this activity handles it.
     */
    private LoginManager loginManager;
    /**
     * Activity class that exit launches after clearing the task.
     */
    private Class<?> clazz;

    /**
     * Called when an activity you launched exits, giving you
     * the requestCode you started it with, the resultCode it
     * returned, and any additional data from it.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Stays empty, so phone verification launches with no special action, unless the backup
        // system needs a restore.
        String actionNext = "";
        switch (requestCode) {
            case REQUEST_CODE_RESET_PASSWORD:
                // Only an OK result from the reset screen clears the reset flag and logs in again.
                // A cancelled reset leaves the user on this screen.
                if (resultCode == RESULT_OK) {
                    userRegisterResponse.setPasswordReset(false);
                    loginManager.login(userRegisterResponse, forceReset, null, this.phoneNumber);
                }
                break;
            // A result other than OK for request 99 sends the user to phone verification.
            // ACTION_RESTORE_BACKUP is added when the backup system ordinal matches GOOGLE_DRIVE.
            case 99:
                if (resultCode != RESULT_OK) {
                    if (userRegisterResponse.getBackupSystem() == BackupSettingsActivity.BackupSystem.GOOGLE_DRIVE.ordinal()) {
                        actionNext = "ACTION_RESTORE_BACKUP";
                    }
                    ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(this, VerifyPhoneNumberActivity.class, null, actionNext, ApplicationStateManagementUtility.DEFAULT_ANIMATION);
                }
                break;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        // The extras are read before initViews, because initViews uses action, jid and status to
        // set up the form.
        Intent intent = getIntent();
        if (intent != null) {
            action = intent.getAction();
            if (intent.hasExtra("PHONE_NUMBER")) {
                phoneNumber = intent.getStringExtra("PHONE_NUMBER");
            }
            if (intent.hasExtra("JID")) {
                jid = intent.getStringExtra("JID");
            }
            if(intent.hasExtra("STATUS")) {
                status = intent.getStringExtra("STATUS");
            }
        }

        initViews();
        setListeners();

        loginManager = LoginManager.getInstance(this);
        // The default locale's language code, for example "en", is sent as the fourth login
        // parameter.
        localeLanguage = Locale.getDefault().getLanguage();
    }



    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Focus is captured before dispatching, because the touch itself may move focus to another
        // view.
        View view = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);
        if (view instanceof EditText) {
            View w = getCurrentFocus();
            if (w != null) {
                int scrcoords[] = new int[2];
                w.getLocationOnScreen(scrcoords);

                // Maps the raw screen point into the focused view's parent coordinates. For
                // example, with the view at screen x 100 and left 20, a touch at raw x 90 gives 90
                // + 20 - 100 = 10. Since 10 is below left, the touch is outside the view.
                float x = ev.getRawX() + w.getLeft() - scrcoords[0];
                float y = ev.getRawY() + w.getTop() - scrcoords[1];

                // The keyboard is hidden only when the finger lifts outside the focused field, so
                // taps inside it keep typing.
                if (ev.getAction() == MotionEvent.ACTION_UP
                        && (x < w.getLeft() || x >= w.getRight()
                        || y < w.getTop() || y >= w.getBottom())) {

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                }
            }
        }
        return ret;
    }

    private void setListeners() {
        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });

        registerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For the phone-in-use case, the phone number is stored in application state
                // before the email registration screen opens. Any other action clears the
                // get-started flag and restarts from the splash screen.
                if (action.equalsIgnoreCase("ACTION_PHONE_NUMBER_ALREADY_IN_USED")) {
                    ApplicationStateData.getInstance().getLogin().setPhoneNumber(LoginActivity.this.phoneNumber);
                    RenvetoManager.addEvent(LoginActivity.this, ANALYTICS_REGISTER_PHONE_NUMBER_NOT_MY_ACCOUNT);
                    ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(
                                                                LoginActivity.this,
                                                                RegisterEmailActivity.class,
                                                                ApplicationStateManagementUtility.DEFAULT_ANIMATION);
                } else {
                    DBAdapter.getInstance().setGetStarted(false);
                    RenvetoManager.addEvent(LoginActivity.this, ANALYTICS_REGISTER_EMAIL_NOT_MY_ACCOUNT);
                    ApplicationStateManagementUtility
				                    .launchActivityAndCloseAllAbove(LoginActivity.this,
				                            SplashScreenActivity.class, ApplicationStateManagementUtility.DEFAULT_ANIMATION);
                }
                finish();
            }
        });

        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the JID so the reset screen can tell which account to reset.
                Map<String, Serializable> data = new HashMap<String, Serializable>();
                data.put("JID", jid);
                ApplicationStateManagementUtility.launchActivity(
                        LoginActivity.this, ForgotPasswordActivity.class, data,
                        "ACTION_USERNAME_ALREADY_IN_USED");
            }
        });
    }

    /**
	 * Method to invoke the login API
	 * It performs all validations for username and password entered by the user
     */
    protected void doLogin() {
        // Strips the "@domain" suffix and lowercases the typed value, so "Alice@domain" becomes
        // "alice". The password is trimmed. email keeps the raw entry, trimmed but in its original
        // case.
        username = userName_et.getText().toString()
                .replace("@" + RenvetoManager.getXmppDomain(), "").toLowerCase();
        password = password_et.getText().toString().trim();
        email = userName_et.getText().toString().trim();
        errorText1.setVisibility(View.GONE);
        errorText2.setVisibility(View.GONE);
        userName_et.clearFocus();
        password_et.clearFocus();

        // For the two "already in use" actions, the username field is hidden, so a non-empty JID
        // takes the place of the typed username.
        if(action != null && (action.equalsIgnoreCase(
                "ACTION_PHONE_NUMBER_ALREADY_IN_USED") || action
                .equalsIgnoreCase("ACTION_EMAIL_ALREADY_IN_USED")))
        {
            if(jid != null && !jid.isEmpty())
            {
                username = jid;
            }
        }

        // Username is checked before password. The task starts only when both are non-empty.
        if (username == null || username.equals("")) {
            errorText1.setText(getString(R.string.enter_user_id));
            errorText1.setVisibility(View.VISIBLE);
        } else if (password == null || password.equals("")) {
            errorText2.setText(getString(R.string.enter_password_error));
            errorText2.setVisibility(View.VISIBLE);
        } else {
            // Parameter order is username, password, email, language. LoginBAL receives them as an
            // Object array in that order.
            new LoginTask(LoginActivity.this).execute(new String[]{
                    username,
                    password,email,localeLanguage});
        }

        // If the password is empty
        if (password == null || password.equals("")) {
            errorText2.setText(getString(R.string.enter_password_error));
            errorText2.setVisibility(View.VISIBLE);
        }


    }

    private void initViews() {

        // Looks up every widget before any visibility rule below touches it.
        login_btn = (Button) findViewById(R.id.login);

        usernameContainer = findViewById(R.id.usernameContainer);
        userName_et = (EditText) findViewById(R.id.username);
        password_et = (EditText) findViewById(R.id.password);
        forgotPasswordLink = (TextView) findViewById(R.id.loginStatLink);
        registerLink = (TextView) findViewById(R.id.registerLink);
        errorText1 = (TextView) findViewById(R.id.tvError1);
        errorText2 = (TextView) findViewById(R.id.tvError2);

        noteText = (TextView) findViewById(R.id.tvNote);
        userNameText = (TextView) findViewById(R.id.tvUserName);
        userNameText.setVisibility(View.GONE);
        registerLinkContainer = findViewById(R.id.registerLinkContainer);

        if (action != null) {
            if (action
                    .equalsIgnoreCase("ACTION_PHONE_NUMBER_ALREADY_IN_USED")) {
                noteText.setText(getString(R.string.phone_number_already_in_use_note));
                noteText.setVisibility(View.VISIBLE);
            } else if (action
                    .equalsIgnoreCase("ACTION_EMAIL_ALREADY_IN_USED")) {
                noteText.setText(getString(R.string.email_already_in_use_note));
                noteText.setVisibility(View.VISIBLE);
            }

            if (jid != null && !jid.isEmpty()) {
                registerLinkContainer.setVisibility(View.VISIBLE);
                // Status "204" hides the register link and centres the masked username on its own.
                if(status != null && status.equalsIgnoreCase("204")) {
                    registerLink.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams userNameLayoutParams = (RelativeLayout.LayoutParams)(userNameText.getLayoutParams());
                    userNameLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
                    userNameText.setLayoutParams(userNameLayoutParams);
                }
                usernameContainer.setVisibility(View.GONE);
                userName_et.setVisibility(View.GONE);
                userNameText.setVisibility(View.VISIBLE);
                // Shows only the first two JID characters, so "alice" displays as "al****". This
                // needs a JID at least two characters long.
                userNameText.setText(jid.substring(0, 2) + "****");
                // Only the password is still needed here, so the keyboard is forced open and focus
                // goes to the password field.
                getWindow()
                        .setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                password_et.requestFocus();
            }
        }

        // Clears the username error as soon as the user comes back to that field. The listener
        // below does the same for the password.
        userName_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    errorText1.setVisibility(View.GONE);
                }
            }
        });

        password_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    errorText2.setVisibility(View.GONE);
                }
            }
        });

        // The Done key closes the keyboard and submits. Returning true for every action marks all
        // editor actions as consumed.
        password_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    RenvetoManager.closeKeyboard(LoginActivity.this);
                    doLogin();
                }
                return true;
            }
        });
    }

    /**
     * onPreExecute runs on the UI thread and shows the progress dialog. doInBackground posts one
     * request. Results arrive through the activity's callbacks, which dismiss the dialog, so
     * onPostExecute adds nothing.
     */
    private class LoginTask extends AsyncTask<String, Void, Void> {
        /**
         * Held weakly so a running task does not keep the activity reachable.
         */
        private WeakReference<Context> mContext;

        public LoginTask(Context context) {
            mContext = new WeakReference<Context>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(mContext.get());
            // The dialog message is the login_in_to string formatted with the host server name.
            dialog.setMessage(String.format(
                    getString(R.string.login_in_to), RenvetoManager.getHostServer()));
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

        }

        @Override
        protected Void doInBackground(String... params) {
            // With no registration bean, the device is registered first. Its success response
            // calls doLogin, which starts a new task. That task takes the login branch once a bean
            // is held.
            if (ApplicationStateData.getInstance().getDeviceRegistrationBean() == null) {
                DeviceRegistrationBAL deviceRegistrationBAL = new DeviceRegistrationBAL(LoginActivity.this, LoginActivity.this);
                deviceRegistrationBAL.postServerRequest();
            } else {
                LoginBAL loginBAL = new LoginBAL(LoginActivity.this, LoginActivity.this);
                loginBAL.postServerRequest((Object[]) params);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    @Override
    public void onSuccessResult(BaseResponse response, Object actionPerformed) {
        loginManager.onSuccessResult(response, actionPerformed);

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // The check is saved in a variable so exit runs only after the type branches finish.
        boolean isCategoryList = response instanceof CategoryListResponse;
        if (isCategoryList) {
            RenvetoManager.saveCategoryList((CategoryListResponse) response);
        } else if (response instanceof DeviceRegistrationResponse) {
            //After device class is registered, login should be invoked
            doLogin();
        } else if(response instanceof UserRegisterResponse){

            userRegisterResponse = (UserRegisterResponse) response;
            forceReset = "ACTION_DB_RECONNECT".equalsIgnoreCase(this.action);
            // Hands the login response to LoginManager with the reconnect flag and the phone
            // number from the intent.
            loginManager.login(userRegisterResponse, forceReset, null, phoneNumber);

            // On a database reconnect, the current device registration bean is also saved locally.
            if ("ACTION_DB_RECONNECT".equalsIgnoreCase(this.action)) {
                DBAdapter.getInstance().insertLocalDeviceRegistrationResponse(
                        new PersistableDeviceInfo(ApplicationStateData.getInstance().getDeviceRegistrationBean()));

            }
        } else if (response instanceof UserProfileResponse) {

            UserProfileResponse userProfileResponse = (UserProfileResponse) response;
            if (userProfileResponse != null) {
                // Only the first profile entry is used. An empty profile map makes next() throw
                // NoSuchElementException.
                Iterator<Entry<String, ProfileInfo>> iter = userProfileResponse.getProfiles().entrySet().iterator();
                Entry<String, ProfileInfo> entry = iter.next();
                ProfileInfo pInfo = entry.getValue();

                Profile profile = new Profile();
                profile.setFirstName(pInfo.getFirstName());
                profile.setLastName(pInfo.getLastName());
                profile.setGender(pInfo.getGender());
                // The birthdate is copied only when present, converted with getTime. The other
                // fields are copied as they are.
                if (pInfo.getDateOfBirth() != null) {
                    profile.setBirthdate(pInfo.getDateOfBirth().getTime());
                }
                profile.setDisplayPictureUrl(pInfo.getDisplayPictureUrl());
                profile.setEmail(pInfo.getEmail());
                profile.setJoinDate(pInfo.getJoinDate());
                DBAdapter.getInstance().insertLocalProfile(profile);
            }

            // After the profile is stored, this screen closes.
            ApplicationStateManagementUtility.finishActivity(this);
        }
        if(isCategoryList)
            exit();
    }

    @Override
    public void onFailureResult(ErrorCode errorCode, Object actionPerformed) {
        if (loggedIn) {
            exit();
        } else {
            // Dismisses the progress dialog before showing any error, so the two never overlap.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // A reconnect failure shows a plain OK dialog with the mapped error message. Every
            // other failure uses the shared failure dialog.
            if (action != null && action.equalsIgnoreCase("ACTION_DB_RECONNECT")) {
                AlertDialogAndNotificationUtility.showOKDialog(this, null, RenvetoManager.getErrorMessage(this, errorCode), null);
            } else {
                RenvetoManager.showFailureDialog(this, errorCode);
            }

        }


    }

    /**
     * Dismisses any progress dialog and finishes every activity in the task's affinity. It then
     * launches clazz with the current action and finishes this activity.
     */
    private void exit() {
        if(dialog != null && dialog.isShowing())
            dialog.dismiss();
        ActivityCompat.finishAffinity(this);
        ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(
                this, clazz, null, action, ApplicationStateManagementUtility.DEFAULT_ANIMATION);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back closes only this activity; no other activity is launched.
        finish();
    }

    /**
     * Takes a View so it can act as a click handler, and does nothing when called.
     */
    public void titleButtonEvent(View v) {
        //Nothing required here
    }
}
