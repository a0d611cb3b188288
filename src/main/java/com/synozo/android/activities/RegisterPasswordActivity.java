/*
 * Collects the registration password, checks that the form is filled and that the password passes
 * StringUtility.isPasswordValid, and moves to RegisterWelcomeActivity after recording registration
 * state 6. saveRegistrationData writes the trimmed password into the shared Login held by
 * ApplicationStateData and into the local database. It runs from Next and also on every pause, so
 * whatever has been typed is kept even before it is validated.
 */
package com.synozo.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.synozo.android.R;
import com.synozo.android.beans.Login;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.StringUtility;
import com.synozo.android.utils.ValidateFieldsUtil;

public class RegisterPasswordActivity extends AppCompatActivity {

    /////////////////////////////////////////////////////////////////////////////////////////////
    //                                 Constants                                               //
    /////////////////////////////////////////////////////////////////////////////////////////////

    private static final String ANALYTICS_REGISTER_CREATE_PASSWORD_COMPLETE = "register_create_password_complete";

    /////////////////////////////////////////////////////////////////////////////////////////////
    //                                 Class variables                                             //
    /////////////////////////////////////////////////////////////////////////////////////////////
    private static final String TAG = RegisterPasswordActivity.class.getCanonicalName();
    private ViewGroup mainLayout;
    private ApplicationStateData applicationStateData;
    private EditText password_et;
    private Button nextBtn;
    private ProgressBar progressBar;
    private TextView errorText1;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    //                                 Overrides                                               //
    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register_password_layout);
        initViews();
        applicationStateData = ApplicationStateData.getInstance();
        // Keeps the soft keyboard shown whenever this window has focus, so the password can be
        // typed straight away.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private void initViews() {
        mainLayout = findViewById(R.id.mainLayout);
        password_et = findViewById(R.id.etPassword);
        nextBtn = findViewById(R.id.btnNext);
        progressBar = findViewById(R.id.progressBar);
        errorText1 = findViewById(R.id.tvError1);
        setListeners();

    }

    private void setListeners() {
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Next();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        saveRegistrationData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void saveRegistrationData() {
        // The input is trimmed, so "  abc " is stored as "abc"; validPassword applies the same
        // trimming, so the stored value is the one that was checked.
        String password = password_et.getText().toString().trim();

        // Changes the Login object in place, sets it back on the shared state and inserts it
        // locally.
        Login login = applicationStateData.getLogin();
        login.setPass(password);

        ApplicationStateData.getInstance().setLogin(login);

        DBAdapter.getInstance().insertLocalUser(login);
    }

    public boolean isFieldsValid() {
        boolean isValid;
        // An unfilled layout fails here before the password rule is checked, leaving errorText1 as
        // it was.
        isValid = ValidateFieldsUtil.isLyaoutFieldsFilled(this, mainLayout, null);
        if (!isValid) {
            return false;
        }
        isValid = validPassword();
        if (!isValid) {
            // Focus is dropped from the field when the password fails.
            password_et.clearFocus();
        }
        return isValid;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    //                                 Business Logic                                          //
    /////////////////////////////////////////////////////////////////////////////////////////////

    private void Next() {
        if (isFieldsValid()) {
            // Saved again here so the stored password is the validated one before state 6 is
            // recorded and launchActivityAndCloseAllAbove opens the welcome screen.
            saveRegistrationData();
            applicationStateData.setLastRegistrationState(6);
            RenvetoManager.addEvent(this, ANALYTICS_REGISTER_CREATE_PASSWORD_COMPLETE);
            ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(this, RegisterWelcomeActivity.class, null, ApplicationStateManagementUtility.DEFAULT_ANIMATION);
        }

    }

    private boolean validPassword() {
        String password = password_et.getText().toString().trim();

        // An empty or rule-breaking password shows the password help text in the error color and
        // reports failure; a passing one hides any earlier message.
        if (password == null || password.isEmpty() || StringUtility.isPasswordValid(password) == false) {
            String pass_info = getString(R.string.popup_info_reg_password);
            errorText1.setText(pass_info);
            errorText1.setTextColor(ContextCompat.getColor(this, R.color.preference_error_color));
            errorText1.setVisibility(View.VISIBLE);
            return false;
        }
        errorText1.setVisibility(View.GONE);
        return true;
    }
}
