/*
 * A screen where a signed-in user changes their password or asks for a reset email. Tapping save
 * runs the field checks, then disables save, shows a progress dialog and posts the old and new
 * passwords through ChangePasswordBAL. The forgot-password link opens a confirm dialog whose
 * positive button disables the link and posts the stored login user name through
 * ForgotPasswordBAL. Both requests report back to this activity as the HandleServerResponse, so
 * onSuccessResult tells them apart by response type, and onFailureResult re-enables both controls.
 */
package com.synozo.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.ForgotPasswordResponse;
import com.synozo.android.R;
import com.synozo.android.bal.ChangePasswordBAL;
import com.synozo.android.bal.ForgotPasswordBAL;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.StringUtility;

public class ChangePasswordActivity extends QuickActionBarActivity implements
        HandleServerResponse {

    public static final Object FORGOT_PASSWORD = "FORGOT_PASSWORD";
    public static final Object CHANGE_PASSWORD = "CHANGE_PASSWORD";
    private static final String ANALYTICS_SETTINGS_CHANGE_PASSWORD = "settings_account_change_password";
    private EditText oldPassword, newPassword, reNewPassword;
    private TextView forgotPasswordLink;
    /**
     * Error labels paired in order with the old, new and retyped password fields.
     */
    private TextView tvError1, tvError2, tvError3;
    private Button saveButton;

    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);
        this.setContentView(R.layout.change_password_layout);
        // Runs after setContentView because both this and initViews look up views by id in the
        // inflated layout.
        this.setActionBarTitle(this.getString(R.string.title_activity_change_password));
        this.initViews();
        RenvetoManager.addEvent(this, ANALYTICS_SETTINGS_CHANGE_PASSWORD);
    }

    private void initViews() {
        this.oldPassword = (EditText) this.findViewById(R.id.oldPassword);
        this.newPassword = (EditText) this.findViewById(R.id.newPassword);
        this.reNewPassword = (EditText) this.findViewById(R.id.retypeNewPassword);
        this.tvError1 = (TextView) this.findViewById(R.id.tvError1);
        this.tvError2 = (TextView) this.findViewById(R.id.tvError2);
        this.tvError3 = (TextView) this.findViewById(R.id.tvError3);
        this.saveButton = (Button) this.findViewById(R.id.btnSave);
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFieldsValid(ChangePasswordActivity.this)) {
                    // Save stays disabled while the request is in flight; only onFailureResult
                    // turns it back on, so after a successful change it remains disabled.
                    saveButton.setEnabled(false);
                    showProgressDialog();
                    new ChangePasswordBAL(ChangePasswordActivity.this, ChangePasswordActivity.this)
                            .postServerRequest(oldPassword.getText().toString(), newPassword.getText().toString());
                }

            }
        });
        this.forgotPasswordLink = (TextView) this.findViewById(R.id.tvClick);
        this.forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both dialog buttons; it acts only on BUTTON_POSITIVE, so the
                // cancel button triggers nothing here.
                DialogInterface.OnClickListener listener = new ResetPasswordOnClickListener();
                AlertDialogAndNotificationUtility.showDialog(ChangePasswordActivity.this, getString(R.string.reset_password), getString(R.string.reset), getString(R.string.cancel), null, listener, listener, null);
            }
        });
    }

    @Override
    public void rightButtonEvent(View view) {
        // do nothing
    }

    public void setListeners(Context context, HandleServerResponse handleServerResponse) {
        // do nothing
    }

    @Override
    public void setActionBarTitle(String title) {
        // The superclass gets the class simple name, then the given title is written straight into
        // titleText, the right button is hidden and the left button gets a back arrow.
        super.setActionBarTitle(this.getClass().getSimpleName());
        TextView titleView = (TextView) findViewById(R.id.titleText);
        titleView.setText(title);
        Button rightButton = (Button) findViewById(R.id.rightButton);
        rightButton.setVisibility(View.GONE);
        Button leftButton = (Button) findViewById(R.id.leftButton);
        leftButton.setBackgroundResource(R.drawable.arrow_back_black);
    }

    /**
     * Checks the three fields in order and returns true only if all pass. isValid also means no
     * earlier field has failed yet, so only the first failing field gets focus while every failing
     * field shows its error. Example: old password empty and retype mismatched gives the
     * enter-password message on tvError1 with focus there, plus the mismatch message on tvError3
     * without focus.
     */
    public boolean isFieldsValid(Context context) {
        boolean isValid = true;
        // Clears errors and selection left over from a previous attempt before re-checking.
        tvError1.setVisibility(View.GONE);
        tvError2.setVisibility(View.GONE);
        tvError3.setVisibility(View.GONE);

        oldPassword.setSelected(false);
        newPassword.setSelected(false);
        reNewPassword.setSelected(false);

        if (!StringUtility.isPasswordValid(this.oldPassword.getText().toString())) {
            // An empty field gets the enter-password message; a non-empty one rejected by
            // isPasswordValid gets the invalid-password message.
            if (!this.oldPassword.getText().toString().isEmpty()) {
                tvError1.setText(getString(R.string.invalid_password));
            } else {
                tvError1.setText(getString(R.string.enter_password_error));
            }
            tvError1.setVisibility(View.VISIBLE);
            isValid = false;
            this.oldPassword.requestFocus();
            oldPassword.setSelected(true);
        } else {
            tvError1.setVisibility(View.GONE);
        }
        if (!StringUtility.isPasswordValid(newPassword.getText().toString())) {
            if (!this.newPassword.getText().toString().isEmpty()) {
                tvError2.setText(getString(R.string.invalid_password));
            } else {
                tvError2.setText(getString(R.string.enter_password_error));
            }
            tvError2.setVisibility(View.VISIBLE);
            // only the first invalid field gets the focus
            if (isValid) {
                this.newPassword.requestFocus();
            }
            newPassword.setSelected(true);
            isValid = false;
        } else {
            tvError2.setVisibility(View.GONE);
        }
        if (!StringUtility.isPasswordValid(this.reNewPassword.getText().toString())) {
            if (!this.reNewPassword.getText().toString().isEmpty()) {
                tvError3.setText(getString(R.string.invalid_password));
            } else {
                tvError3.setText(getString(R.string.enter_password_error));

            }
            tvError3.setVisibility(View.VISIBLE);
            if (isValid) {
                this.reNewPassword.requestFocus();
            }
            reNewPassword.setSelected(true);
            isValid = false;
        } else {
            // The match check runs only when the retyped value itself passes isPasswordValid, so
            // an invalid new password with a valid but different retype shows errors under both
            // fields.
            if (!this.newPassword.getText().toString().equals(this.reNewPassword.getText().toString())) {
                tvError3.setText(getString(R.string.password_match_error));
                tvError3.setVisibility(View.VISIBLE);
                if (isValid) {
                    this.reNewPassword.requestFocus();
                }
                reNewPassword.setSelected(true);
                isValid = false;
            } else {
                tvError3.setVisibility(View.GONE);
            }
        }
        return isValid;
    }

    @Override
    public void onSuccessResult(BaseResponse baseResponse, Object requestData) {
        hideProgressDialog();
        // Fields are cleared on both kinds of success, including after a reset email.
        clearAllFields();
        // A ForgotPasswordResponse marks the reset reply; any other response is treated as a
        // completed password change.
        if (baseResponse instanceof ForgotPasswordResponse) {
            this.forgotPasswordLink.setEnabled(true);
            String email = ((ForgotPasswordResponse) baseResponse).getEmail();
            AlertDialogAndNotificationUtility.showDialogOrNotification(this, "", String.format(getString(R.string.forgot_password_sent), email));
        } else {
            AlertDialogAndNotificationUtility.showCloseDialog(ChangePasswordActivity.this, getString(R.string.password_change_successfully));
        }
    }

    @Override
    public void onFailureResult(ErrorCode errorCode, Object requestData) {
        // Either request may have failed, so both the save button and the reset link are
        // re-enabled.
        super.onFailureResult(errorCode, requestData);
        this.saveButton.setEnabled(true);
        this.forgotPasswordLink.setEnabled(true);
        hideProgressDialog();
        RenvetoManager.showFailureDialog(this, errorCode);

    }

    private void clearAllFields() {
        this.oldPassword.setText("");
        this.newPassword.setText("");
        this.reNewPassword.setText("");
        this.oldPassword.setSelected(false);
        this.newPassword.setSelected(false);
        this.reNewPassword.setSelected(false);
    }

    private class ResetPasswordOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Disabling the link stops repeat reset requests until a success or failure
                    // callback re-enables it.
                    forgotPasswordLink.setEnabled(false);
                    showProgressDialog();
                    // The reset request is keyed by the user name of the stored login, not by
                    // anything typed on this screen.
                    String emailIdProvider = applicationStateData.getLogin().getUserName();
                    new ForgotPasswordBAL(ChangePasswordActivity.this, ChangePasswordActivity.this).postServerRequest(emailIdProvider);
                    break;
            }
        }
    }

}
