/*
 * Replaces the temporary password held in the login state with one the user enters twice.
 * onCreateSub reads the temporary password, notes whether the launch action asks for a backup
 * restore, and prepares the change-password layout with only the new-password fields shown. Save
 * checks both fields with isFieldsValid, shows progress and posts the change through
 * ChangePasswordBAL. The result comes back through onSuccessResult or onFailureResult, and each of
 * them hides the progress dialog.
 */
package com.synozo.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.R;
import com.synozo.android.bal.ChangePasswordBAL;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.StringUtility;

/**
 * Screen where the user replaces the temporary password with a new one.
 *
 */
public class NewPasswordActivity extends QuickActionBarActivity implements HandleServerResponse {

	/**
	 * EditText of new password.
	 */
	private EditText newPassword;

	/**
	 * EditText of re-enter password.
	 */
	private EditText reNewPassword;

	/**
	 * TextView for validation messages.
	 */
	private TextView tvError1, tvError2, tvError3;

	/**
	 * Save button to initiate change of password request.
	 */
	private Button saveButton;

	/**
	 * Temp password used to send the change password request.
	 */
	private String tempPassword;

	/**
	 * Action for launching the activity from restore feature
	 */
	public static final String ACTION_RESTORE_BACKUP = "ACTION_RESTORE_BACKUP";

	/**
	 * Whether the restore screen is opened after a successful change.
	 */
	private boolean launchRestore = false;

	private static final String ANALYTICS_PASSWORD_RESET_COMPLETE = "password_reset_complete";

	@Override
	public void onCreateSub(Bundle savedInstanceState) {
		super.onCreateSub(savedInstanceState);
		setContentView(R.layout.change_password_layout);

		String title = getString(R.string.title_activity_new_password);
		// Read once at creation and passed as the first argument of the change request.
		tempPassword = applicationStateData.getLogin().getPass();

		// Setting action bar title
		setActionBarTitle(title);
		// Only ACTION_RESTORE_BACKUP sets launchRestore; a missing intent or action leaves it
		// false.
		if (getIntent() != null && getIntent().getAction() != null) {
			if (ACTION_RESTORE_BACKUP.equals(getIntent().getAction())) {
				launchRestore = true;
			}
		}
		initViews();

	}

	private void initViews() {

		View currentPasswordParent = findViewById(R.id.oldPasswordParent);
		View passwordParent = findViewById(R.id.passwordParent);
		View forgotContainer = findViewById(R.id.forgotContainer);

		// The current-password, password and forgot sections of the layout are not used on this
		// screen.
		currentPasswordParent.setVisibility(View.GONE);
		passwordParent.setVisibility(View.GONE);
		forgotContainer.setVisibility(View.GONE);

		newPassword = (EditText) findViewById(R.id.newPassword);
		reNewPassword = (EditText) findViewById(R.id.retypeNewPassword);

		tvError1 = (TextView) findViewById(R.id.tvError1);
		tvError2 = (TextView) findViewById(R.id.tvError2);
		tvError3 = (TextView) findViewById(R.id.tvError3);

		saveButton = (Button) findViewById(R.id.btnSave);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The request is sent only when validation passes; otherwise the inline errors set
				// by isFieldsValid stay visible.
				if (isFieldsValid()) {
					showProgressDialog();
					// changing the server's password
					new ChangePasswordBAL(NewPasswordActivity.this, NewPasswordActivity.this).postServerRequest(tempPassword, newPassword.getText().toString());
				}

			}
		});
	}

	@Override
	public void setActionBarTitle(String title) {
		// The parent receives the class name, then titleText is overwritten with the given title,
		// and both title bar buttons are hidden.
		super.setActionBarTitle(this.getClass().getSimpleName());
		TextView textview = (TextView) findViewById(R.id.titleText);
		textview.setText(title);

		Button rightButton = (Button) findViewById(R.id.rightButton);
		rightButton.setVisibility(View.GONE);
		Button leftButton = (Button) findViewById(R.id.leftButton);
		leftButton.setVisibility(View.GONE);
	}

	@Override
	public void rightButtonEvent(View v) {
		//Not handling this event
	}

	/**
	 * Both checks always run, so both error labels update on every press. Only the password check
	 * sets isValid true, and the retype check can clear it again. For example, a valid password
	 * with an empty retype returns false and shows the retype error, while a non-empty invalid
	 * password shows the password rules message. tvError1 is never touched here.
	 */
	public boolean isFieldsValid() {
		boolean isValid = false;

		/**
		 * Password
		 */
		if (!StringUtility.isPasswordValid(newPassword.getText().toString())) {
			if (!newPassword.getText().toString().isEmpty()) {
				tvError2.setText(getString(R.string.popup_info_reg_password));
			}
			else {
				tvError2.setText(getString(R.string.enter_password_error));
			}
			tvError2.setVisibility(View.VISIBLE);
		}
		else {
			tvError2.setVisibility(View.GONE);
			isValid = true;
		}

		/**
		 * Re enter Password
		 */
		if (reNewPassword.getText().toString().isEmpty()) {
			isValid = false;
			tvError3.setText(getString(R.string.enter_re_password_error));
			tvError3.setVisibility(View.VISIBLE);
		}
		else if (!newPassword.getText().toString().equals(reNewPassword.getText().toString())) {
			isValid = false;
			tvError3.setText(getString(R.string.password_match_error));
			tvError3.setVisibility(View.VISIBLE);

		}
		else {
			tvError3.setVisibility(View.GONE);
		}

		return isValid;

	}

	@Override
	public void onSuccessResult(BaseResponse response, Object object) {
		hideProgressDialog();
		clearAllFields();
		applicationStateData.setPasswordReset(false);
		setResult(RESULT_OK);
		RenvetoManager.addEvent(this, ANALYTICS_PASSWORD_RESET_COMPLETE);
		
		// Continue to the restore screen when launched for a backup restore
		if (launchRestore) {
			ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(this, RestoreActivity.class, ApplicationStateManagementUtility.DEFAULT_ANIMATION);
		}
		finish();
	}

	@Override
	public void onFailureResult(ErrorCode errorCode, Object requestBean) {
		// The fields are left filled, so the user can press save again.
		hideProgressDialog();
		RenvetoManager.showFailureDialog(this, errorCode);
	}

	/**
	 * Clearing all EditText contents
	 */
	private void clearAllFields() {
		newPassword.setText("");
		reNewPassword.setText("");
	}

}
