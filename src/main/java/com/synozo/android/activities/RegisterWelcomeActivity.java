/*
 * Runs the final registration screen. It gathers username, password, email, phone and Facebook
 * details, either from the launching intent or from the shared login state, lets the user confirm
 * or replace the username, and posts a user registration request. onCreate fills these fields and,
 * when no device registration is stored, starts DeviceRegistrationTask. Next validates the fields
 * and sends the user request, and every server result comes back through onSuccessResult or
 * onFailureResult. On success the local profile is written and the app services are started; for
 * Facebook users an avatar download and upload runs through onFinish before exit picks the next
 * screen.
 */
package com.synozo.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.renveto.clientapi.bean.AvatarUploadResponse;
import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.DeviceRegistrationResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.UserRegisterResponse;
import com.synozo.android.R;
import com.synozo.android.bal.DeviceRegistrationBAL;
import com.synozo.android.bal.UserRegistrationBAL;
import com.synozo.android.beans.Login;
import com.synozo.android.beans.Profile;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.facebook.FacebookUser;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.DeviceInfoUtil;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.StringUtility;
import com.synozo.android.utils.UIUtility;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Device registration, user registration and avatar upload all report through the same
 * HandleServerResponse callbacks, so onSuccessResult tells them apart by response type. The
 * download listener supplies onFinish for the Facebook avatar step.
 */
public class RegisterWelcomeActivity extends AppCompatActivity implements HandleServerResponse, ImageUtility.OnDownloadListener {

    private static final String TAG = RegisterWelcomeActivity.class.getCanonicalName();
    private ViewGroup mainLayout;
    private ViewGroup welcomePanel;
    private ViewGroup changeUsernamePanel;
    private LinearLayout termsView;
    private Button nextBtn;
    private Button changeUsernameButton;
    private ProgressBar progressBar;
    private TextView userNameText;
    private TextView terms;
    private TextView privacy;
    private CheckBox termsCheckBox;
    private TextView errorText1;
    private TextView linkToLogin;
    private ApplicationStateData applicationStateData;
    private DBAdapter dbAdapter;
    private ProgressDialog progressDialog;
    private FacebookUser facebookUser;
    private EditText userName_et;
    private ProgressBar progressBarChange;
    private Button nextBtnChange;
    /**
     * Set in onCreate when the device country matches an entry in the EuropeanCountryCodes array.
     * It decides both whether the terms checkbox is shown and whether isFieldsValid demands that
     * it be ticked.
     */
    private boolean euRegion = false;
    private String jidLocalPart;

    /**
     * These fields are passed as they stand to the registration request. Any field not filled by
     * the Facebook intent or the stored Login stays null and is sent as null.
     */
    private String username;
    private String password;
    private String email;
    private String phoneNumber;
    private String facebookUserId;
    private AccessToken accessToken;
    private String localeLanguage;
    private Login login;

    /**
     * Becomes true only after the user submits a name through the change-username panel.
     * onSuccessResult uses it to pick which analytics event to record.
     */
    private boolean customName = false;
    public static final String USER_ID = "USER_ID";
    public static final String PASSWORD = "PASSWORD";
    public static final String EMAIL = "EMAIL";

    private static final String ANALYTICS_REGISTER_CHANGE_USER_ID_CUSTOM = "register_change_user_id_custom";
    private static final String ANALYTICS_REGISTER_USER_ID_USING_EMAIL = "register_user_id_using_email";
    private static final String ANALYTICS_REGISTER_USER_ID_USING_CUSTOM = "register_user_id_using_custom";


    public static final String[] SET_VALUES = {"103", "112"};
    /**
     * Failure codes in this set are shown inline under the username field, where the user can
     * correct the name. Other codes get a dialog or exit instead.
     */
    public static final Set<String> userError = new HashSet<>(Arrays.asList(SET_VALUES));

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_welcome_layout);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // The country for the region check comes from DeviceInfoUtil, while the language sent to
        // the server comes from the JVM default locale. The two sources are read separately.
        Locale currentLocale = DeviceInfoUtil.getCurrentLocale(this);
        localeLanguage = Locale.getDefault().getLanguage();
        String[] europeanCountryList = getResources().getStringArray(R.array.EuropeanCountryCodes);
        // A linear scan that stops at the first match. If the locale has an empty country, nothing
        // matches and euRegion stays false.
        for (String europeanCountryCode : europeanCountryList) {
            if (europeanCountryCode.equals(currentLocale.getCountry())) {
                euRegion = true;
                break;
            }
        }
        applicationStateData = ApplicationStateData.getInstance();
        dbAdapter = DBAdapter.getInstance();
        // The views must exist before the branch below, because openCustomUserNameView and the
        // text updates touch them.
        initViews();

        login = ApplicationStateData.getInstance().getLogin();

        Intent intent2 = getIntent();
        // Facebook path: the intent carries a serialized FacebookUser plus the chosen local part,
        // and the token comes from application state. Password and phone stay null on this path.
        if (intent2 != null && intent2.hasExtra("FACEBOOK_USER")) {
            facebookUser = (FacebookUser) intent2.getSerializableExtra("FACEBOOK_USER");
            facebookUserId = facebookUser.getId();
            username = (String) intent2.getSerializableExtra("JID_LOCAL_PART");
            email = facebookUser.getEmail();
            accessToken = applicationStateData.getFacebookAccessToken();

        } else {
            // With no stored login, every field stays null, so the username check below falls
            // through to the custom-name panel.
            if (login != null) {
                username = login.getUserName();
                email = login.getEmail();
                password = login.getPass();
                phoneNumber = login.getPhoneNumber();
            }
        }

        // A preset name that passes StringUtility's check is shown as is. A missing or invalid
        // name sends the user to type one.
        if (username != null && StringUtility.isUserNameValid(username)) {
            userNameText.setText(username);
        } else {
            openCustomUserNameView();
        }

        if (!euRegion) {
            termsCheckBox.setVisibility(View.GONE);
        }
        // Device registration runs only once per stored state. Its DeviceRegistrationResponse
        // reaches onSuccessResult, which takes neither branch for it.
        if (applicationStateData.getDeviceRegistrationBean() == null)
            new DeviceRegistrationTask(RegisterWelcomeActivity.this, this).execute();
        applicationStateData = ApplicationStateData.getInstance();
    }


    private void initViews() {
        mainLayout = (ViewGroup) findViewById(R.id.mainLayout);
        welcomePanel = (ViewGroup) findViewById(R.id.welcomePanel);
        changeUsernamePanel = (ViewGroup) findViewById(R.id.changeUsernamePanel);
        nextBtn = (Button) findViewById(R.id.btnNext);
        changeUsernameButton = (Button) findViewById(R.id.btnChangeUsername);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBarChange = (ProgressBar) findViewById(R.id.progressBarChange);
        userNameText = (TextView) findViewById(R.id.tvUserName);
        terms = (TextView) findViewById(R.id.tvTerms);
        privacy = (TextView) findViewById(R.id.tvPrivacy);
        termsCheckBox = (CheckBox) findViewById(R.id.cbTerms);
        termsView = (LinearLayout) findViewById(R.id.termsView);
        linkToLogin = (TextView) findViewById(R.id.loginStatLink);
        userName_et = (EditText) findViewById(R.id.etUsername);
        nextBtnChange = (Button) findViewById(R.id.btnNextChange);
        errorText1 = (TextView) findViewById(R.id.tvError1);

        // The screen opens on the change-username panel, with the welcome panel hidden.
        welcomePanel.setVisibility(View.GONE);
        changeUsernamePanel.setVisibility(View.VISIBLE);

        setListeners();
    }

    private void setListeners() {
        // Gaining focus shows the username rules in the neutral note colour. Losing focus runs
        // validUsername, which may turn the same text red or hide it.
        userName_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    errorText1.setText(R.string.popup_info_reg_username);
                    errorText1.setTextColor(ContextCompat.getColor(RegisterWelcomeActivity.this, R.color.reg_note_color_1));
                    errorText1.setVisibility(View.VISIBLE);
                } else {
                    validUsername();
                }
            }
        });

        changeUsernameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCustomUserNameView();
            }
        });

        nextBtnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trimmed name is written to the login, the application state and the local DB
                // before the request is sent. A retry after a failure therefore reuses it.
                if (validUsername()) {
                    String username = userName_et.getText().toString().trim();
                    login.setUserName(username);
                    applicationStateData.setLogin(login);
                    DBAdapter.getInstance().insertLocalUser(login);
                    RegisterWelcomeActivity.this.username = username;
                    customName = true;
                    Next();
                }
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Next();
            }
        });

        linkToLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(RegisterWelcomeActivity.this, LoginActivity.class, ApplicationStateManagementUtility.DEFAULT_ANIMATION);
            }
        });

        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("WEB_TITLE", getString(R.string.terms_of_use));
                intent.putExtra("WEB_URL", "https://app.example/terms.html");
                ApplicationStateManagementUtility.launchActivity(RegisterWelcomeActivity.this, WebViewActivity.class, intent);
            }
        });

        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("WEB_TITLE", getString(R.string.privacy_policy));
                intent.putExtra("WEB_URL", "https://app.example/privacy.html");
                ApplicationStateManagementUtility.launchActivity(RegisterWelcomeActivity.this, WebViewActivity.class, intent);
            }
        });
    }


    private void openCustomUserNameView() {
        RenvetoManager.addEvent(this, ANALYTICS_REGISTER_CHANGE_USER_ID_CUSTOM);
        welcomePanel.setVisibility(View.GONE);
        changeUsernamePanel.setVisibility(View.VISIBLE);
        userName_et.requestFocus();
        // The 200 ms delay lets the field take focus before the soft keyboard is asked for. An
        // immediate showSoftInput request can be ignored.
        userName_et.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(userName_et, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * The login-field check is skipped only when both a Facebook user and a username are present.
     * Otherwise the stored login must hold a user name, password and email. Example: a Facebook
     * user with a local part in a non-EU country returns true without reading login.
     */
    public boolean isFieldsValid() {
        boolean areFieldsValid = true;
        if (facebookUser == null || username == null) {
            if (login.getUserName() == null || login.getPass() == null || login.getEmail() == null) {
                areFieldsValid = false;
            }
        }

        // In the EU region an unticked box shows an OK dialog and blocks the request, even when
        // every other field is present.
        if (euRegion && !termsCheckBox.isChecked()) {
            AlertDialogAndNotificationUtility.showOKDialog(this, getString(R.string.accept_terms_poicy));
            areFieldsValid = false;
        }


        return areFieldsValid;
    }

    /**
     * Progress is shown before the request so the button cannot be pressed again.
     * completeServerProgress is called from both result callbacks to undo it.
     */
    private void Next() {
        if (isFieldsValid()) {
            initializeServerProgress();
            new UserRegistrationBAL(this, this).postServerRequest(username, password, email, facebookUserId, accessToken, phoneNumber, localeLanguage);
        }
    }


    @Override
    public void onSuccessResult(BaseResponse mBaseResponse, Object object) {
        // An AvatarUploadResponse only comes after onFinish has started an upload, so it ends the
        // flow. A DeviceRegistrationResponse is deliberately passed over so that only user
        // registration continues.
        if (mBaseResponse instanceof AvatarUploadResponse) {
            exit();
        } else if (!(mBaseResponse instanceof DeviceRegistrationResponse)) {

            UIUtility.hideKeyboard(this);
            // The registration state is advanced and the temporary registration data is cleared
            // before the profile and services are set up.
            applicationStateData.setLastRegistrationState(4);
            applicationStateData.removeRegistrationData();
            if (mBaseResponse instanceof UserRegisterResponse) {
                UserRegisterResponse userRegisterResponse = (UserRegisterResponse) mBaseResponse;
                // The encryption key is stored in the keystore and the DB re-keyed only when the
                // server asks for encryption and the API level is 18 or higher. Any exception is
                // caught and ignored, so registration still continues.
                if (userRegisterResponse.getEncryption() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    try {
                        RenvetoManager.makeNewKeystoreEntry(this, userRegisterResponse.getEncryptionKey());
                        DBAdapter.getInstance().resetKey(userRegisterResponse.getEncryptionKey());
                    } catch (Exception exception) {
                    }
                }
                // A fresh profile carries the join date. Facebook name, email and picture, and the
                // phone number, are added only when present.
                Profile profile = new Profile();
                profile.setJoinDate(userRegisterResponse.getJoinDate());
                if (facebookUser != null) {
                    profile.setEmail(facebookUser.getEmail());
                    profile.setFirstName(facebookUser.getName());
                    profile.setDisplayPictureUrl(facebookUser.getPicture());
                }
                if (phoneNumber != null) {
                    profile.setPhoneNumber(phoneNumber);
                }
                DBAdapter.getInstance().insertLocalProfile(profile);
            }

            // Services and app initialisation run before the progress bars are hidden and before
            // any navigation.
            RenvetoManager.startXmppService(getApplicationContext());

            RenvetoManager.initializeApp(this);
            RenvetoManager.setRestoreDone();

            if (customName) {
                RenvetoManager.addEvent(this, ANALYTICS_REGISTER_USER_ID_USING_EMAIL);
            } else {
                RenvetoManager.addEvent(this, ANALYTICS_REGISTER_USER_ID_USING_CUSTOM);
            }
            completeServerProgress();


            // Facebook users first download their picture under id 1L, and onFinish continues the
            // flow from there. Everyone else leaves this screen at once.
            if (facebookUser != null) {
                ImageUtility.downloadAvatar(this, facebookUser.getPicture(), 1L, this);
            } else {

                exit();

            }
        }
    }

    @Override
    public void onFailureResult(ErrorCode mErrorCode, Object object) {
        // Every failure returns the user to the editable username panel, so a new name can be
        // submitted.
        welcomePanel.setVisibility(View.GONE);
        changeUsernamePanel.setVisibility(View.VISIBLE);
        // Code "101" goes straight to exit, the same way a success does. Codes in userError appear
        // inline in red, and all remaining codes get a failure dialog.
        if ("101".equals(mErrorCode.getErrorCode())) {
            exit();
        } else if (userError.contains(mErrorCode.getErrorCode())) {
            errorText1.setText(RenvetoManager.getErrorMessage(RegisterWelcomeActivity.this, mErrorCode));
            errorText1.setTextColor(ContextCompat.getColor(this, R.color.preference_error_color));
            errorText1.setVisibility(View.VISIBLE);
        } else {
            RenvetoManager.showFailureDialog(this, mErrorCode);
        }
        completeServerProgress();
    }

    /**
     * Both progress bars are toggled together because either panel may be the visible one.
     */
    public void initializeServerProgress() {
        progressBar.setVisibility(View.VISIBLE);
        progressBarChange.setVisibility(View.VISIBLE);
        nextBtn.setEnabled(false);
    }

    public void completeServerProgress() {
        progressBar.setVisibility(View.GONE);
        progressBarChange.setVisibility(View.GONE);
        nextBtn.setEnabled(true);
    }

    @Override
    public void onFinish(String mImageUrl) {
        // A non-null URL is written into the stored profile, and then the avatar upload starts.
        // The upload's AvatarUploadResponse later triggers exit. A null URL skips the avatar and
        // exits at once.
        if (mImageUrl != null) {
            DBAdapter mDbAdapter = DBAdapter.getInstance();
            Profile profile = mDbAdapter.getProfile();
            profile.setDisplayPictureUrl(mImageUrl);
            mDbAdapter.insertLocalProfile(profile);
            RenvetoManager.sendUpdatePresence(ImageUtility.uploadAvatar(this, mImageUrl, this));
        } else {
            exit();
        }
    }

    /**
     * Both branches set the get-started flag, navigate with the stack above cleared, and finish
     * this activity. Facebook users also get registration state 3, have their Facebook record
     * stored and go to the invite screen. Other users go to the photo screen.
     */
    private void exit() {
        if (facebookUser != null) {
            applicationStateData.setLastRegistrationState(3);
            Map<Object, Object> inviteAdapterData = new HashMap<>();
            inviteAdapterData.put("ACTION_REGISTRATION", true);
            dbAdapter.setGetStarted(true);
            dbAdapter.insertFaceBookUser(facebookUser);
            ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(RegisterWelcomeActivity.this, RegisterInviteActivity.class, ApplicationStateManagementUtility.DEFAULT_ANIMATION);
            finish();
        } else {
            dbAdapter.setGetStarted(true);
            ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(RegisterWelcomeActivity.this, RegisterPhotoActivity.class, ApplicationStateManagementUtility.DEFAULT_ANIMATION);
            finish();
        }
    }

    /**
     * The text is trimmed before checking, so "  ab  " is tested as "ab". Empty or invalid input
     * shows the rules in the error colour and returns false. Valid input hides the message.
     */
    private boolean validUsername() {
        String username = userName_et.getText().toString().trim();
        if (username == null || username.isEmpty() || !StringUtility.isUserNameValid(username)) {
            String s = getString(R.string.popup_info_reg_username);
            errorText1.setText(s);
            errorText1.setTextColor(ContextCompat.getColor(this, R.color.preference_error_color));
            errorText1.setVisibility(View.VISIBLE);
            return false;
        } else {
            errorText1.setVisibility(View.GONE);
            return true;
        }
    }

    /**
     * The task holds only weak references, so a running task does not keep the activity alive. The
     * dialog is shown on the UI thread in onPreExecute, the request is sent from the worker
     * thread, and the dialog is dismissed in onPostExecute.
     */
    private static class DeviceRegistrationTask extends AsyncTask<String, Void, Void> {
        private WeakReference<Context> mContext;
        private WeakReference<HandleServerResponse> wHandleServerResponse;
        private ProgressDialog dialog;

        public DeviceRegistrationTask(Context handlerContext, HandleServerResponse handleServerResponse) {
            mContext = new WeakReference<Context>(handlerContext);
            wHandleServerResponse = new WeakReference<HandleServerResponse>(handleServerResponse);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // If the activity has already been collected, no dialog is created, and
            // onPostExecute's null check then skips the dismiss.
            Context context = mContext.get();
            if (context != null) {
                dialog = new ProgressDialog(context);
                dialog.show();
                dialog.setContentView(R.layout.progressdialog);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.onBackPressed();
            }
        }

        @Override
        protected Void doInBackground(String... args) {
            HandleServerResponse handleServerResponse = wHandleServerResponse.get();
            if (handleServerResponse != null) {
                // The context is read again here and may now be null, even though the handler
                // reference is still set.
                new DeviceRegistrationBAL(mContext.get(), handleServerResponse).postServerRequest();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);

            // Dismiss the progress dialog
            if (dialog != null && dialog.isShowing()) {
                // The reference is cleared after dismissing, so the dialog is not kept by the
                // finished task.
                dialog.dismiss();
                dialog = null;
            }
        }
    }

}
