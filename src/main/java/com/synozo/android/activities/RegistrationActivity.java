/*
 * Collects a new account's username, password, confirmation and email, checks each field in place,
 * and submits them through UserRegistrationBAL. On creation it works out from the device locale
 * whether the terms checkbox is needed. If no device registration is stored yet, it also starts a
 * background device registration. Server replies return through the HandleServerResponse
 * callbacks: onSuccessResult moves the flow to the next screen, and onFailureResult shows the
 * error and re-enables the form. Field contents are kept in the shared ApplicationStateData on
 * every pause until registration succeeds, and initViews reads them back when the screen is
 * rebuilt.
 */
package com.synozo.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.DeviceRegistrationResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.UserPinResponse;
import com.renveto.clientapi.bean.UserRegisterResponse;
import com.synozo.android.R;
import com.synozo.android.bal.DeviceRegistrationBAL;
import com.synozo.android.bal.UserRegistrationBAL;
import com.synozo.android.beans.Profile;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.DeviceInfoUtil;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.StringUtility;
import com.synozo.android.utils.ValidateFieldsUtil;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Class RegistrationActivity is used for taking input from user for his/her profile registration.
 */
public class RegistrationActivity extends AppCompatActivity implements HandleServerResponse {
    // Tag
    private static final String TAG = RegistrationActivity.class.getCanonicalName();
    /**
     * Server error codes that onFailureResult shows inline under the username field instead of in
     * a failure dialog.
     */
    public static final String[] SET_VALUES = new String[]{"103", "112"};
    /**
     * Set view of SET_VALUES, so onFailureResult can test membership with a single contains call.
     */
    public static final Set<String> userError = new HashSet<>(Arrays.asList(SET_VALUES));
    /**
     * Message line under the username field; it holds the focus hint, validation errors and inline
     * server errors.
     */
    private TextView errorText1;
    /**
     * Message line under the password field; the same hint text is shown in the note colour or the
     * error colour.
     */
    private TextView errorText2;
    /**
     * Message line under the confirm-password field, showing only the mismatch error.
     */
    private TextView errorText3;
    /**
     * Message line under the email field, showing only the invalid-email error.
     */
    private TextView errorText4;
    private TextView terms;
    private TextView privacy;
    private ProgressBar progressBar;
    private Button signupBtn;
    private EditText userName_et;
    private EditText password_et;
    private EditText rePassword_et;
    private EditText email_et;
    private TextView linkToLogin;
    /**
     * Shared app-wide state, assigned in onCreate and used by onSuccessResult to record the
     * registration step.
     */
    private ApplicationStateData applicationStateData;
    //register fields
    private static final String USER_ID = "USER_ID";
    private static final String PASSWORD = "PASSWORD";
    private static final String CONFIRM_PASSWORD = "CONFIRM_PASSWORD";
    private static final String EMAIL = "EMAIL";
    private ViewGroup mainLayout;
    private static final String ANALYTICS_ACCOUNT_KIT_PHONE_NUMBER = "account_kit_phone_number";
    private static final String ANALYTICS_REGISTRATION_COMPLETE = "registration_complete";
    private LinearLayout termsView;
    private ProgressDialog progressDialog;
    private CheckBox termsCheckBox;
    /**
     * Set in onCreate when the locale country is in the European list; it decides whether the
     * terms checkbox is shown and required.
     */
    private boolean euRegion = false;
    /**
     * Becomes true once the server accepts the registration, so onPause stops saving the form
     * after success.
     */
    private boolean registrationComplete = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 99 is handled; results for any other request are ignored here.
        if (requestCode == 99) {
            //if registration is not done successfully then verify number again
            if (resultCode != Activity.RESULT_OK) {
                // A result other than OK sends the user back to phone verification and clears
                // every activity above it.
                ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(this, VerifyPhoneNumberActivity.class, ApplicationStateManagementUtility.DEFAULT_ANIMATION);
            }
        }
    }

    /**
     * onCreate is called when activity is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_layout);

        // Matches the locale country exactly against each entry of EuropeanCountryCodes; for
        // example "DE" matches "DE" but not "de". The loop stops at the first match.
        Locale locale = DeviceInfoUtil.getCurrentLocale(this);
        LogUtility.error(TAG, "locale getCountry: " + locale.getCountry());
        String[] europeanArray = getResources().getStringArray(R.array.EuropeanCountryCodes);
        for (String countryCode : europeanArray) {
            if (countryCode.equals(locale.getCountry())) {
                euRegion = true;
                break;
            }
        }

        // Must run before the region block below, which uses termsView and termsCheckBox looked up
        // here.
        initViews();


        // Outside the EU the terms text is centred and the checkbox is hidden; isFieldsValid then
        // skips the checkbox check.
        if (!euRegion) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) termsView.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            termsView.setLayoutParams(params);
            termsView.setGravity(Gravity.CENTER_HORIZONTAL);
            termsCheckBox.setVisibility(View.GONE);
        }

        applicationStateData = ApplicationStateData.getInstance();
        // Device registration runs only when no device registration bean is stored. Its success
        // reply is ignored in onSuccessResult.
        if (applicationStateData.getDeviceRegistrationBean() == null)
            new DeviceRegistrationTask(this, this).execute();
    }


    /**
     * Initialize activity components: textboxes, listener
     */
    private void initViews() {
        mainLayout = findViewById(R.id.mainLayout);
        userName_et = findViewById(R.id.userName);
        password_et = findViewById(R.id.password);
        rePassword_et = findViewById(R.id.repassword);
        email_et = findViewById(R.id.email);
        signupBtn = findViewById(R.id.signupBtn);
        linkToLogin = findViewById(R.id.loginStatLink);
        progressBar = findViewById(R.id.progressBar);
        errorText1 = findViewById(R.id.tvError1);
        errorText2 = findViewById(R.id.tvError2);
        errorText3 = findViewById(R.id.tvError3);
        errorText4 = findViewById(R.id.tvError4);

        terms = findViewById(R.id.tvTerms);
        privacy = findViewById(R.id.tvPrivacy);
        termsCheckBox = findViewById(R.id.cbTerms);
        termsView = findViewById(R.id.termsView);

        // Refills the fields with values saved by saveRegistrationData on an earlier pause, so the
        // user's input survives the screen being rebuilt.
        Map<String, Object> data = ApplicationStateData.getInstance().getRegistrationData();
        if (data != null) {
            String userId = String.valueOf(data.get(USER_ID));
            String password = String.valueOf(data.get(PASSWORD));
            String confirmPass = String.valueOf(data.get(CONFIRM_PASSWORD));
            String email = String.valueOf(data.get(EMAIL));

            userName_et.setText(userId);
            password_et.setText(password);
            rePassword_et.setText(confirmPass);
            email_et.setText(email);
        }
        // Listeners are attached only after the fields are refilled, so setting the text above
        // does not run the confirm-password watcher.
        setListeners();
    }

    /**
     * setListeners method is used to listen events on al edittext and textview events.
     */
    private void setListeners() {
        // User Name Edit Text Listener

        userName_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus shows the username rules in the note colour; losing focus
                // validates, and validUsername shows the same text in the error colour if the name
                // is invalid.
                if (hasFocus) {
                    String note = getString(R.string.popup_info_reg_username);
                    errorText1.setText(note);
                    errorText1.setTextColor(ContextCompat.getColor(RegistrationActivity.this, R.color.reg_note_color_1));
                    errorText1.setVisibility(View.VISIBLE);
                } else {
                    validUsername();
                }
            }
        });

        // Password Edit Text Listener
        password_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    String note = getString(R.string.popup_info_reg_password);
                    errorText2.setText(note);
                    errorText2.setTextColor(ContextCompat.getColor(RegistrationActivity.this, R.color.reg_note_color_1));
                    errorText2.setVisibility(View.VISIBLE);
                } else {
                    // validPassword already hides the message on success; this line repeats that
                    // step.
                    if (validPassword()) {
                        errorText2.setVisibility(View.GONE);
                    }
                }
            }
        });

        //RePassword Edit Text Listener
        rePassword_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // The confirm field gets no hint on focus; it is only checked when the user leaves
                // it.
                if (!hasFocus) {
                    if (validRePassword()) {
                        errorText3.setVisibility(View.GONE);
                    }
                }
            }
        });

        //RePassword Text Watcher
        rePassword_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {

                // Re-validates on each edit only while the mismatch error is visible. The error
                // then disappears as soon as the two passwords match, and no error appears while
                // the user is still typing.
                if (errorText3.getVisibility() == View.VISIBLE) {
                    if (validRePassword()) {
                        errorText3.setVisibility(View.GONE);
                    }
                }
            }
        });

        //Email Edit Text Listener
        email_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The email field is checked when it loses focus; its message is shown or hidden
                // inside validEmail.
                if (!hasFocus) validEmail();
            }
        });
        //Email Edit Text Listener
        email_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done key on the last field closes the keyboard and submits. Both
                // branches return false, so the event is not marked as consumed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    RenvetoManager.closeKeyboard(RegistrationActivity.this);
                    SignUp();
                    return false;
                }
                return false;
            }
        });

        //LogIn Text View Listener
        linkToLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to Login Screen/closing register screen
                ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(RegistrationActivity.this, LoginActivity.class, ApplicationStateManagementUtility.DEFAULT_ANIMATION);

            }
        });

        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens WebViewActivity with a page title and an address passed as extras.
                Intent webIntent = new Intent();
                webIntent.putExtra("WEB_TITLE", RegistrationActivity.this.getString(R.string.terms_of_use));
                webIntent.putExtra("WEB_URL", "https://vendor.example/terms.html");
                ApplicationStateManagementUtility.launchActivity(RegistrationActivity.this, WebViewActivity.class, webIntent);
            }
        });

        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webIntent = new Intent();
                webIntent.putExtra("WEB_TITLE", RegistrationActivity.this.getString(R.string.privacy_policy));
                webIntent.putExtra("WEB_URL", "https://vendor.example/privacy.html");
                ApplicationStateManagementUtility.launchActivity(RegistrationActivity.this, WebViewActivity.class, webIntent);
            }
        });

        // SignUp Button Listener
        signupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same path as the Done key on the email field: SignUp validates first and only
                // then sends the request.
                SignUp();
            }
        });
    }

    /**
     * onSuccessResult is used to handle the server response after successful request.
     */
    @Override
    public void onSuccessResult(BaseResponse baseResponse, Object object) {

        // Branches on the concrete reply type, because device registration, PIN and user
        // registration all report through this one callback.
        if (baseResponse instanceof DeviceRegistrationResponse) {
            // nothing to do once the device is registered
        } else if (baseResponse instanceof UserPinResponse) {
            // A PIN reply records registration step 4 and goes to ProfileInfoActivity with the
            // "ACTION_I_AM_HERE" action, clearing the activities above it.
            applicationStateData.setLastRegistrationState(4);
            if (progressDialog != null) progressDialog.hide();
            ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(this, ProfileInfoActivity.class, null, "ACTION_I_AM_HERE", ApplicationStateManagementUtility.DEFAULT_ANIMATION);
        } else {
            // Any other reply counts as a finished user registration. The form is re-enabled, step
            // 1 is recorded and the saved field data is removed.
            completeServerProgress();
            applicationStateData.setLastRegistrationState(1);
            // Set before the screen changes below, so the onPause those calls trigger does not
            // save the fields again after they were just removed.
            registrationComplete = true;
            applicationStateData.removeRegistrationData();
            if (baseResponse instanceof UserRegisterResponse) {
                UserRegisterResponse registerResponse = (UserRegisterResponse) baseResponse;
                // The returned key is stored and applied only when the reply turns on encryption
                // and the device runs API 18 (JELLY_BEAN_MR2) or newer.
                if (registerResponse.getEncryption() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    try {
                        RenvetoManager.makeNewKeystoreEntry(RegistrationActivity.this,
                                registerResponse.getEncryptionKey());
                        DBAdapter.getInstance().resetKey(registerResponse.getEncryptionKey());
                    } catch (Exception e) {
                    }
                }
                // A local profile is inserted holding only the join date from the reply.
                Profile profile = new Profile();
                profile.setJoinDate(registerResponse.getJoinDate());
                DBAdapter.getInstance().insertLocalProfile(profile);
            }

            RenvetoManager.setRestoreDone();
            RenvetoManager.addEvent(this, ANALYTICS_REGISTRATION_COMPLETE);
            // After recording the analytics event, the flow moves on to phone verification and
            // this activity is finished.
            ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(this, VerifyPhoneNumberActivity.class, ApplicationStateManagementUtility.DEFAULT_ANIMATION);
            finish();
        }
    }

    /**
     * onFailureResult is used to handle the server response in case of any failure.
     */
    @Override
    public void onFailureResult(ErrorCode errorCode, Object object) {
        // Codes listed in userError appear as red text under the username field. All other codes
        // go to a failure dialog.
        if (userError.contains(errorCode.getErrorCode())) {
            errorText1.setText(RenvetoManager.getErrorMessage(RegistrationActivity.this, errorCode));
            errorText1.setTextColor(ContextCompat.getColor(RegistrationActivity.this, R.color.preference_error_color));
            errorText1.setVisibility(View.VISIBLE);
        } else
            RenvetoManager.showFailureDialog(this, errorCode);
        // Runs for both kinds of failure, bringing back the sign-up button and re-enabling the
        // fields that initializeServerProgress disabled.
        completeServerProgress();
    }

    /**
     * onPause is called when we switch from that activity to another activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saves the fields on every pause until registration completes, so that initViews can
        // refill them when the activity is created again.
        if (!registrationComplete) saveRegistrationData();
    }

    /**
     * onResume is called when we again come back to activity.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * initializeServerProgress is used to enable the progress view until the server response is received.
     */
    public void initializeServerProgress() {
        // Hiding the sign-up button and disabling every field blocks a second submit and any edits
        // until a server callback calls completeServerProgress.
        progressBar.setVisibility(View.VISIBLE);
        signupBtn.setVisibility(View.GONE);
        userName_et.setEnabled(false);
        password_et.setEnabled(false);
        rePassword_et.setEnabled(false);
        email_et.setEnabled(false);
    }

    /**
     * completeServerProgress is used to remove progress view and activate the enable the views.
     */
    public void completeServerProgress() {
        // Exact reverse of initializeServerProgress; it is called from both server callbacks.
        progressBar.setVisibility(View.GONE);
        signupBtn.setVisibility(View.VISIBLE);
        userName_et.setEnabled(true);
        password_et.setEnabled(true);
        rePassword_et.setEnabled(true);
        email_et.setEnabled(true);
    }

    /**
     * Used for Password Validation
     *
     * @return true or false for valid or invalid password
     */
    private boolean validPassword() {
        // The input is trimmed first, so a value made only of spaces counts as empty and is
        // invalid.
        String password = password_et.getText().toString().trim();
        boolean isValid;
        if (null == password || password.isEmpty()) {
            isValid = false;
        } else {
            isValid = StringUtility.isPasswordValid(password);
        }
        if (isValid) {
            errorText2.setVisibility(View.GONE);
            return true;
        }

        // On failure the rules hint is shown again, this time in the error colour rather than the
        // note colour used on focus.
        String note = getString(R.string.popup_info_reg_password);
        errorText2.setText(note);
        errorText2.setTextColor(ContextCompat.getColor(this, R.color.preference_error_color));
        errorText2.setVisibility(View.VISIBLE);


        return false;
    }

    /**
     * Used for Confirm Password Validation
     *
     * @return true or false for valid or invalid confirm password
     */
    private boolean validRePassword() {
        // Both values are trimmed before comparing, so "abc " and "abc" match. An empty
        // confirmation fails even when the password is empty too. Only equality is checked here;
        // the password's own rules are checked by validPassword.
        String rePassword = rePassword_et.getText().toString().trim();
        String password = password_et.getText().toString().trim();
        boolean isValid;
        if (null == rePassword || rePassword.isEmpty()) {
            isValid = false;
        } else {
            isValid = password.equals(rePassword);
        }
        if (isValid) {
            errorText3.setVisibility(View.GONE);
            return true;
        }

        String note = getString(R.string.password_match_error);
        errorText3.setText(note);
        errorText3.setVisibility(View.VISIBLE);

        return false;
    }

    /**
     * Used for Email Id Validation
     *
     * @return true or false for valid or invalid email id
     */
    private boolean validEmail() {
        // An empty or whitespace-only email is invalid without calling
        // StringUtility.validateEmailAddress.
        String email = email_et.getText().toString().trim();

        boolean isValidEmail;
        if (null == email || email.isEmpty()) {
            isValidEmail = false;
        } else {
            isValidEmail = StringUtility.validateEmailAddress(email);
        }
        if (isValidEmail) {
            errorText4.setVisibility(View.GONE);
            return true;
        }
        String note = getString(R.string.invalid_email_id);
        errorText4.setText(note);
        errorText4.setVisibility(View.VISIBLE);

        return false;
    }


    /**
     * Saves the trimmed text of all four fields under the key constants into the shared state,
     * replacing any earlier map. initViews reads the same keys when the screen is built again.
     */
    public void saveRegistrationData() {
        String user = userName_et.getText().toString().trim();
        String password = password_et.getText().toString().trim();
        String confirmPass = rePassword_et.getText().toString().trim();
        String email = email_et.getText().toString().trim();

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put(USER_ID, user);
        dataMap.put(PASSWORD, password);
        dataMap.put(CONFIRM_PASSWORD, confirmPass);
        dataMap.put(EMAIL, email);

        ApplicationStateData.getInstance().setRegistrationData(dataMap);
    }

    /**
     * isFieldsValid is used to check registration fields are valid or not.
     *
     * @return true if all fields are filled and valid and the terms are accepted where required
     */
    public boolean isFieldsValid() {
        // The field-specific validators run only after ValidateFieldsUtil reports every field in
        // mainLayout as filled.
        boolean isValid = ValidateFieldsUtil.isLyaoutFieldsFilled(RegistrationActivity.this, mainLayout, null);

        boolean isProperData = false;
        if (isValid) {
            // The && chain stops at the first invalid field, so only that field's error is
            // refreshed and later fields keep their previous message state.
            isProperData = validUsername() && validPassword() && validRePassword() && validEmail();

            // In the EU region an unticked terms box shows a dialog and returns false, even when
            // all fields are valid.
            if (euRegion) {
                if (!termsCheckBox.isChecked()) {
                    AlertDialogAndNotificationUtility.showOKDialog(this, getString(R.string.accept_terms_poicy));
                    return false;
                }
            }

            // Clearing focus makes the focused field's focus-loss listener run its validator once
            // more.
            userName_et.clearFocus();
            password_et.clearFocus();
            rePassword_et.clearFocus();
            email_et.clearFocus();

        }
        return isProperData;
    }

    /**
     * Used for User Name Validation
     *
     * @return true or false for valid or invalid userName
     */

    private boolean validUsername() {
        // The trimmed username must be non-empty and pass StringUtility.isUserNameValid.
        String userId = userName_et.getText().toString().trim();
        boolean isValid;
        if (null == userId || userId.isEmpty()) {
            isValid = false;
        } else {
            isValid = StringUtility.isUserNameValid(userId);
        }
        if (isValid) {
            errorText1.setVisibility(View.GONE);
            return true;
        }
        // The error text is the same rules hint shown on focus, now in the error colour.
        String note = getString(R.string.popup_info_reg_username);
        errorText1.setText(note);
        errorText1.setTextColor(ContextCompat.getColor(this, R.color.preference_error_color));
        errorText1.setVisibility(View.VISIBLE);

        return false;
    }

    /**
     * SignUp is used to check registration fields valid or not if valid then call service.
     */
    private void SignUp() {

        // Nothing is sent while isFieldsValid fails. When it passes, the form is locked and the
        // trimmed username, password and email are posted, with null as the last argument.
        if (isFieldsValid()) {

            initializeServerProgress();
            String user = userName_et.getText().toString().trim();
            String password = password_et.getText().toString().trim();
            String email = email_et.getText().toString().trim();

            UserRegistrationBAL userRegistrationBAL = new UserRegistrationBAL(this, this);
            userRegistrationBAL.postServerRequest(user, password, email, null);
        }
    }

    /**
     * Registers the device in the background while a blocking dialog is shown. The activity is
     * held through weak references, so the task does not keep a closed activity in memory.
     */
    private static class DeviceRegistrationTask extends AsyncTask<String, Void, Void> {

        private WeakReference<Context> mContext;
        private ProgressDialog dialog;
        private WeakReference<HandleServerResponse> wHandleServerResponse;

        public DeviceRegistrationTask(Context context, HandleServerResponse handleServerResponse) {
            mContext = new WeakReference<>(context);
            wHandleServerResponse = new WeakReference<>(handleServerResponse);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Context context = mContext.get();
            if (context != null) {
                // The dialog is shown first and its content is replaced afterwards, with a
                // transparent background. It cannot be cancelled by the back key or by touching
                // outside, so it stays up until onPostExecute dismisses it.
                dialog = new ProgressDialog(context);
                dialog.show();
                dialog.setContentView(R.layout.progressdialog);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.onBackPressed();
            }
        }

        @Override
        protected Void doInBackground(String... params) {

            // If the callback target has already been collected, no request is made and the task
            // just finishes.
            HandleServerResponse handleServerResponse = wHandleServerResponse.get();
            if (handleServerResponse != null) {
                new DeviceRegistrationBAL(mContext.get(), handleServerResponse).postServerRequest();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            //hide loading dialog
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }

        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before the event is dispatched, so the keyboard is considered only when an
        // EditText had focus before this touch.
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);
        if (v instanceof EditText) {
            View w = getCurrentFocus();
            if (w == null) return ret;
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Turns the screen touch point into the focused view's parent coordinates. For
            // example, a view with left 20 that sits at screen x 40, touched at raw x 100, gives x
            // = 100 + 20 - 40 = 80, which is then compared with left and right.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];

            LogUtility.debug("Activity", "Touch event " + ev.getRawX() + "," + ev.getRawY() + " " + x + "," + y + " rect " + w.getLeft() + "," + w.getTop() + "," + w.getRight() + "," + w.getBottom() + " coords " + scrcoords[0] + "," + scrcoords[1]);
            // On finger-up outside the focused field's bounds the soft keyboard is hidden. The
            // event has already been dispatched, so a tap on another field still moves focus
            // normally.
            if (ev.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y >= w.getBottom())) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
            }
        }
        return ret;
    }
}
