/*
 * Collects an email address during registration, checks it on the device, posts it to the server
 * and routes the user based on the reply. On creation the screen fills the field from the saved
 * registration map and, if no device registration bean exists yet, runs DeviceRegistrationTask
 * with this activity as the response handler. Pressing Next validates the form, locks the input
 * through initializeServerProgress and sends the email through JidBAL. The server replies come
 * back through onSuccessResult and onFailureResult, which either open the login screen, show an
 * error, or save the email and move on to the password step.
 */
package com.synozo.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.JidResponse;
import com.synozo.android.R;
import com.synozo.android.bal.DeviceRegistrationBAL;
import com.synozo.android.bal.JidBAL;
import com.synozo.android.beans.Login;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.StringUtility;
import com.synozo.android.utils.ValidateFieldsUtil;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RegisterEmailActivity extends AppCompatActivity implements HandleServerResponse {

    private static final String TAG = RegisterEmailActivity.class.getCanonicalName();
    private static final String ANALYTICS_REGISTER_EMAIL_COMPLETE = "register_email_complete";
    /**
     * Both codes are listed, but onFailureResult tests "103" first, so only "112" ever reaches the
     * inline-error branch through this set.
     */
    public static final String[] SET_VALUES = new String[]{"103", "112"};
    public static final Set<String> userError = new HashSet<>(Arrays.asList(SET_VALUES));

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String userName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The email is pre-filled from saved registration data.
        setContentView(R.layout.register_email_layout);
        initViews();
        applicationStateData = ApplicationStateData.getInstance();
        // The device is registered at most once per app state: when the singleton already holds a
        // registration bean, the task is skipped.
        if(applicationStateData.getDeviceRegistrationBean()==null) {
            deviceRegistrationTask = new DeviceRegistrationTask(this,this);
            deviceRegistrationTask.execute();
        }
    }

    private void initViews() {
        mainLayout = (ViewGroup)
                findViewById(R.id.mainLayout);
        email_et = (EditText) findViewById(R.id.etEmail);
        nextBtn = (Button) findViewById(R.id.btnNext);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        errorText1 = (TextView) findViewById(R.id.tvError1);
        loginBtn = findViewById(R.id.btnLogin);

        // Only the "EMAIL" entry of the shared registration map is read, and only when the map
        // exists.
        Map map = ApplicationStateData.getInstance().getRegistrationData();
        if (map != null) {
            String userEmail = String.valueOf(map.get("EMAIL"));
            email_et.setText(userEmail);
        }
        setListeners();
    }

    private void setListeners() {
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Next();
            }
        });
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApplicationStateManagementUtility.launchActivity(RegisterEmailActivity.this, LoginActivity.class, 0);
                finish();
            }
        });

    }

    @Override
    public void onSuccessResult(BaseResponse result, Object object) {
        if (result != null) {
            if (result instanceof JidResponse) {
                JidResponse response = (JidResponse) result;
                // Status "103" sends the user to the login screen with the JID and status and the
                // email-in-use action. The progress state is not reset here, so onResume
                // re-enables the controls if the user comes back.
                if (response.getStatus().equals("103")) {
                    Map map = new HashMap();
                    map.put("JID", response.getJid());
                    map.put("STATUS", response.getStatus());
                    ApplicationStateManagementUtility.launchActivity(this, LoginActivity.class, map, "ACTION_EMAIL_ALREADY_IN_USED");
                } else {
                    // The email is saved before the stack is cleared so that the password screen
                    // finds it in ApplicationStateData and the local database.
                    saveRegistrationData();
                    applicationStateData.setLastRegistrationState(5);
                    RenvetoManager.addEvent(this, ANALYTICS_REGISTER_EMAIL_COMPLETE);
                    // This finishes every activity below this one in the same task affinity, so
                    // pressing back from the password screen cannot return to earlier registration
                    // screens.
                    ActivityCompat.finishAffinity(RegisterEmailActivity.this);
                    ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(this, RegisterPasswordActivity.class, null, ApplicationStateManagementUtility.DEFAULT_ANIMATION);
                }
            }
        }
    }


    @Override
    public void onFailureResult(ErrorCode errorCode, Object object) {
        // Example: a failure with code "103" opens login with an empty map, "112" shows the
        // localized message in red under the field, and any other code shows a dialog. Every
        // branch then re-enables the controls.
        if (errorCode.getErrorCode().equals("103")) {
            ApplicationStateManagementUtility.launchActivity(this, LoginActivity.class, (Serializable) new HashMap(), "ACTION_EMAIL_ALREADY_IN_USED");
        } else if (userError.contains(errorCode.getErrorCode())) {
            errorText1.setText(RenvetoManager.getErrorMessage(this, errorCode));
            errorText1.setTextColor(ContextCompat.getColor(this,R.color.preference_error_color));
            errorText1.setVisibility(View.VISIBLE);
        } else {
            RenvetoManager.showFailureDialog(RegisterEmailActivity.this, errorCode);
        }
        completeServerProgress();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The typed email is saved each time the screen is paused, even if it has not been
        // validated, so the value survives leaving the screen.
        saveRegistrationData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This resets the controls that initializeServerProgress may have left disabled, for
        // example after the email-in-use path launched the login screen without resetting
        // progress.
        completeServerProgress();
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is tied to this activity's window, so it is dismissed and released
        // here to avoid showing or leaking it after the activity is destroyed.
        if (deviceRegistrationTask != null && deviceRegistrationTask.dialog != null) {
            if (deviceRegistrationTask.dialog.isShowing()) {
                deviceRegistrationTask.dialog.dismiss();
            }
            deviceRegistrationTask.dialog = null;
        }
        super.onDestroy();
    }

    /**
     * The field and the Next button stay disabled until completeServerProgress runs, which stops
     * the user from sending the same request twice.
     */
    public void initializeServerProgress() {
        progressBar.setVisibility(View.VISIBLE);
        email_et.setEnabled(false);
        nextBtn.setEnabled(false);
    }

    public void completeServerProgress() {
        progressBar.setVisibility(View.GONE);
        email_et.setEnabled(true);
        nextBtn.setEnabled(true);
    }

    private boolean validEmail() {
        String email = email_et.getText().toString().trim();
        // The text is trimmed first, so an input of only spaces counts as empty and shows the
        // invalid-email message.
        if (email == null || email.isEmpty() || !StringUtility.validateEmailAddress(email)) {
            String warning = getString(R.string.invalid_email_id);
            errorText1.setText(warning);
            errorText1.setVisibility(View.VISIBLE);
            return false;
        } else {
            errorText1.setVisibility(View.GONE);
            return true;
        }
    }

    /**
     * This reuses the Login object already held in state, or creates one if none exists, so that
     * other fields stored on it are kept. userName is copied only when it is non-null. The result
     * is written both to the singleton and to the local user table.
     */
    public void saveRegistrationData() {
        String userEmail = email_et.getText().toString().trim();
        Login login = applicationStateData.getLogin();
        if (login == null) {
            login = new Login();
        }
        login.setEmail(userEmail);
        if (userName != null) {
            login.setUserName(userName);
        }
        ApplicationStateData.getInstance().setLogin(login);
        DBAdapter.getInstance().insertLocalUser(login);
    }

    /**
     * This returns false when a layout field is empty or the email fails validation.
     */
    public boolean isFieldsValid() {
        boolean validfield = false;
        // The format check runs only after the layout check passes, so the invalid-email message
        // never replaces the layout check's own feedback.
        if (ValidateFieldsUtil.isLyaoutFieldsFilled(this, mainLayout, null)) {
            validfield = true;
        }
        if (validfield) {
            if (!validEmail()) {
                // Focus is cleared after a format error.
                email_et.clearFocus();
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    private void Next() {
        // Nothing is sent unless both the layout check and the email format check pass.
        if (isFieldsValid()) {
            initializeServerProgress();
            String userEmail = email_et.getText().toString().trim();
            JidBAL webServiceReq = new JidBAL(this, RegisterEmailActivity.this);
            webServiceReq.postServerRequest(userEmail);
        }
    }

    private ApplicationStateData applicationStateData;

    private ProgressBar progressBar;
    private ViewGroup mainLayout;
    private EditText email_et;
    private Button nextBtn;
    private View loginBtn;
    private TextView errorText1;
    private ProgressDialog progressDialog;
    private DeviceRegistrationTask deviceRegistrationTask;

    private static class DeviceRegistrationTask extends AsyncTask<String, Void, Void> {

        private ProgressDialog dialog;

        /**
         * The task holds its context and handler weakly, so a running task does not keep a
         * destroyed activity alive.
         */
        private WeakReference<Context> mContext;
        private WeakReference<HandleServerResponse> wHandleServerResponse;

        public DeviceRegistrationTask(Context context, HandleServerResponse response) {
            this.mContext = new WeakReference<>(context);
            this.wHandleServerResponse = new WeakReference<>(response);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Context mContext = this.mContext.get();
            if (mContext != null) {
                dialog = new ProgressDialog(mContext);
                dialog.show();
                dialog.setContentView(R.layout.progressdialog);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                dialog.setCanceledOnTouchOutside(false);
                // The dialog cannot be dismissed by a touch or the back key, so it blocks input
                // until onPostExecute or onDestroy removes it.
                dialog.setCancelable(false);
                dialog.onBackPressed();
            }

        }

        @Override
        protected Void doInBackground(String... params) {
            // If the handler has already been garbage-collected, no request is posted and the task
            // just finishes.
            HandleServerResponse response = wHandleServerResponse.get();
            if (response != null) {
                DeviceRegistrationBAL deviceRegistrationBAL = new DeviceRegistrationBAL(mContext.get(), response);
                deviceRegistrationBAL.postServerRequest();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is cleared only when it is still showing. If onDestroy has already run,
            // it is already null.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        }

    }

}
