/*
 * Lets the signed-in user replace their account email using three fields: the current address, the
 * new address and a retype of it. isFieldsValid checks those fields in a fixed order, and only
 * when every check passes does changeEmail hand the new address to ChangeEmailBAL. The activity
 * passes itself as the HandleServerResponse, so the outcome comes back through onSuccessResult or
 * onFailureResult. The Save button stays disabled while a request is pending. It is re-enabled on
 * failure, or when the confirmation dialog is dismissed. currentEmail, read in onCreateSub, is the
 * value the typed old address must equal.
 */
package com.synozo.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.R;
import com.synozo.android.bal.ChangeEmailBAL;
import com.synozo.android.beans.Login;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.StringUtility;

public class ChangeEmailActivity extends QuickActionBarActivity implements HandleServerResponse {


    /**
     * Event name sent once to RenvetoManager.addEvent each time the screen is created.
     */
    private static final String ANALYTICS_SETTINGS_CHANGE_EMAIL = "settings_account_change_email";

    private EditText oldEmail;
    private EditText newEmail;
    private EditText reNewEmail;

    private TextView tvError1;
    private TextView tvError2;
    private TextView tvError3;

    private Button saveButton;

    /**
     * Stored login email, replaced by an empty string when the login has none, so the equals call
     * in isFieldsValid always has a non-null receiver.
     */
    private String currentEmail;
    /**
     * Filled only in onSuccessResult, where it carries the submitted address past clearAllFields
     * into the login and the confirmation text.
     */
    private String newEmailAddress;

    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);
        setContentView(R.layout.change_email_layout);
        setActionBarTitle(getString(R.string.title_activity_change_email));
        // Views must be bound here before any listener or validation touches the fields; initViews
        // also pre-fills the old address from the login.
        initViews();

        RenvetoManager.addEvent(ChangeEmailActivity.this, ANALYTICS_SETTINGS_CHANGE_EMAIL);

        currentEmail = applicationStateData.getLogin().getEmail();
        if(currentEmail == null) {
            currentEmail = "";
        }

    }

    @Override
    public void setActionBarTitle(String title) {
        // The parent receives the class's simple name rather than the title, so the visible title
        // is set directly on titleText below.
        super.setActionBarTitle(this.getClass().getSimpleName());
        TextView titleTextView = (TextView) findViewById(R.id.titleText);
        titleTextView.setText(title);
        Button rightButton = ((Button) findViewById(R.id.rightButton));
        rightButton.setVisibility(View.INVISIBLE);
        Button leftButton = ((Button) findViewById(R.id.leftButton));

        leftButton.setBackgroundResource(R.drawable.arrow_back_black);
    }

    @Override
    public void rightButtonEvent(View view) {
        ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(this, ChangeNumberNewActivity.class, null, ApplicationStateManagementUtility.START_ANIMATION);

    }

    @Override
    public void onSuccessResult(BaseResponse response, Object response_data) {
        // Read before clearAllFields runs; afterwards the field would be empty and an empty
        // address would be saved and shown.
        newEmailAddress = newEmail.getText().toString();
        clearAllFields();
        Login login = applicationStateData.getLogin();
        login.setEmail(newEmailAddress);
        // A changed address is treated as unverified; the updated login is then stored locally
        // through DBAdapter so it matches the server change.
        login.setIsEmailVerified(false);
        DBAdapter.getInstance().insertLocalUser(login);
        hideProgressDialog();
        DialogInterface.OnClickListener onClickListener = new VerifyEmailOnClickListener();
        // The message is a format string filled with the new address; pressing OK ends the screen
        // through VerifyEmailOnClickListener.
        AlertDialogAndNotificationUtility.showOKDialog(this, String.format(getString(R.string.verify_email_sent), newEmailAddress), onClickListener);
    }

    @Override
    public void onFailureResult(ErrorCode errCode, Object response_data) {
        // Re-enabled so the user can retry; the typed fields are kept as they were.
        saveButton.setEnabled(true);
        hideProgressDialog();
        AlertDialogAndNotificationUtility.showDialogOrNotification(this,"",errCode.getErrorDetail());

    }

    private void initViews() {
        oldEmail = (EditText) findViewById(R.id.oldEmail);
        newEmail = (EditText) findViewById(R.id.NewEmail);
        reNewEmail = (EditText) findViewById(R.id.retypeNewEmail);

        tvError1 = (TextView) findViewById(R.id.tvError1);
        tvError2 = (TextView) findViewById(R.id.tvError2);
        tvError3 = (TextView) findViewById(R.id.tvError3);

        saveButton = (Button) findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                changeEmail();
            }
        });
        // Gives feedback while typing: gaining focus hides the new-email error, and losing focus
        // shows it when the format check fails, including when the field is empty.
        newEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    tvError2.setVisibility(View.GONE);
                } else {
                    if (!StringUtility.isEmailValid(newEmail.getText().toString())) {
                        tvError2.setText(getString(R.string.invalid_email_id));
                        tvError2.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        reNewEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    tvError3.setVisibility(View.GONE);
                } else {
                    // Unlike the new-email field, an empty retype is not flagged on losing focus;
                    // that case is reported only when isFieldsValid runs on Save.
                    if (!StringUtility.isEmailValid(reNewEmail.getText().toString()) && !reNewEmail.getText().toString().isEmpty()) {
                        tvError3.setText(getString(R.string.invalid_email_id));
                        tvError3.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        Login login = applicationStateData.getLogin();

        // With no login, or a login without an email, the old-address field is left blank for the
        // user to fill.
        if(login != null) {
            if (login.getEmail() != null) {
                oldEmail.setText(login.getEmail());
            }
        }

        reNewEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done key on the retype field submits just like Save; returning
                // true consumes every editor action, Done or not.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    RenvetoManager.closeKeyboard(ChangeEmailActivity.this);
                    changeEmail();
                }
                return true;
            }
        });

    }

    private void changeEmail() {
        if (isFieldsValid(ChangeEmailActivity.this)) {
            // Disabled before the request so a second tap cannot send a duplicate; the server
            // callbacks decide when it comes back.
            saveButton.setEnabled(false);
            showProgressDialog();
            ChangeEmailBAL changeEmailBAL = new ChangeEmailBAL(this,this);
            changeEmailBAL.postServerRequest(newEmail.getText().toString());


        }
    }


    public boolean isFieldsValid(Context context) {
        boolean isEmailValid = true;
        oldEmail.setSelected(false);
        newEmail.setSelected(false);
        reNewEmail.setSelected(false);
        // Clears the previous attempt's errors; INVISIBLE keeps the labels' space so the layout
        // does not shift.
        tvError1.setVisibility(View.INVISIBLE);
        tvError2.setVisibility(View.INVISIBLE);
        tvError3.setVisibility(View.INVISIBLE);
        String errorMsg = "";
        if (!StringUtility.isEmailValid(oldEmail
                .getText().toString())) {
            if(!oldEmail
                    .getText().toString().isEmpty())
                errorMsg = getString(R.string.invalid_email_id);
            else //To check if old email is empty
                errorMsg = getString(R.string.enter_email_error);
            tvError1.setText(errorMsg);
            oldEmail.requestFocus();
            oldEmail.setSelected(true);
            tvError1.setVisibility(View.VISIBLE);
            isEmailValid = false;
        } else if (!currentEmail.equals(oldEmail
                .getText().toString())) {
            errorMsg = getString(R.string.invalid_old_email);
            tvError1.setText(errorMsg);
            oldEmail.requestFocus();
            oldEmail.setSelected(true);
            tvError1.setVisibility(View.VISIBLE);
            isEmailValid = false;
        }else if (!StringUtility.isEmailValid(newEmail.getText()
                .toString())) {
            if(!newEmail.getText()
                    .toString().isEmpty())
                errorMsg = getString(R.string.invalid_email_id);
            else //To check if new email is empty
                errorMsg = getString(R.string.enter_email_error);
            tvError2.setText(errorMsg);
            newEmail.requestFocus();
            newEmail.setSelected(true);
            tvError2.setVisibility(View.VISIBLE);
            isEmailValid = false;
        } else if (!StringUtility.isEmailValid(reNewEmail.getText()
                .toString())) {
            if(!reNewEmail.getText()
                    .toString().isEmpty())
                errorMsg = getString(R.string.invalid_email_id);
            else //To check if retyped email is empty
                errorMsg = getString(R.string.enter_email_error);
            tvError3.setText(errorMsg);
            reNewEmail.requestFocus();
            reNewEmail.setSelected(true);
            tvError3.setVisibility(View.VISIBLE);
            isEmailValid = false;
        } else if (!newEmail.getText().toString()
                .equals(reNewEmail.getText().toString())) {
            // Both new addresses are well-formed but differ; the error is shown under the retype
            // field.
            errorMsg = getString(R.string.email_match_error);
            tvError3.setText(errorMsg);
            tvError3.setVisibility(View.VISIBLE);
            reNewEmail.setSelected(true);
            isEmailValid = false;
        } else {
            tvError3.setVisibility(View.GONE);
        }
        return isEmailValid;
    }

    /**
     * Also clears the selected state left on fields by failed validation.
     */
    private void clearAllFields() {
        oldEmail.setText("");
        newEmail.setText("");
        reNewEmail.setText("");
        oldEmail.setSelected(false);
        newEmail.setSelected(false);
        reNewEmail.setSelected(false);
    }
    /**
     * Handles OK on the verification-sent dialog: it restores the Save button, hides any progress
     * and closes the screen.
     */
    private class VerifyEmailOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            saveButton.setEnabled(true);
            hideProgressDialog();
            finish();
        }
    }
}
