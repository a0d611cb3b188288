/*
 * Implements a password-reset screen that sends a user identifier to the server and then shows
 * where the reset message went. The identifier is either a "JID" extra from the launching intent,
 * which triggers the request at once, or text typed into the ID field. getPassword validates,
 * disables submit, shows a progress dialog and hands the name to ForgotPasswordBAL with this
 * activity as the HandleServerResponse. The request then ends in onSuccessResult, which swaps the
 * input panel for the success panel, or onFailureResult, which re-enables submit for a retry.
 */
package com.synozo.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.ForgotPasswordResponse;
import com.synozo.android.R;
import com.synozo.android.bal.ForgotPasswordBAL;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.ValidateFieldsUtil;

public class ForgotPasswordActivity extends AppCompatActivity implements HandleServerResponse {

	private ViewGroup mainLayout;
	private EditText renvetoId;
	private TextView errorText1, noteText, noteSuccesText;
	private View renvetoIdContainer;
	private Button linkToLogin, submitBtn, cancelBtn;
	private View inputContainer, successContainer, signInParent;
	/**
	 * When jid is non-empty it takes precedence over the typed ID in both validation and the
	 * request.
	 */
	private String action, jid;
	private static final String ANALYTICS_FORGOT_PASSWORD_COMPLETE = "forgot_password_complete";

	private ProgressDialog dialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password_layout);
		initViews();
		Intent intent = getIntent();
		// gets the intent action
		if (intent != null) {
			action = intent.getAction();
			if(intent.hasExtra("JID")) {
				jid = intent.getStringExtra("JID");

				// With a JID there is nothing to type, so the keyboard stays hidden.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				// Only on first creation, so recreating the activity (e.g. after rotation) does
				// not send a second reset request.
				if (savedInstanceState == null) {
					getPassword();
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void initViews() {
		mainLayout = findViewById(R.id.mainLayout);
		inputContainer = findViewById(R.id.inputContainer);
		successContainer = findViewById(R.id.successContainer);
		renvetoId = findViewById(R.id.tvId);
		noteText = findViewById(R.id.tvNote);
		errorText1 = findViewById(R.id.tvError1);
		renvetoIdContainer = findViewById(R.id.usernameContainer);
		signInParent = findViewById(R.id.signInParent);
		noteSuccesText = findViewById(R.id.tvNoteSuccess);
		linkToLogin = findViewById(R.id.btnSignIn);
		linkToLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackNavigation();
			}
		});


		submitBtn = findViewById(R.id.verifyBtn);
		submitBtn.setOnClickListener(view -> getPassword());

		cancelBtn = findViewById(R.id.btnCancel);
		cancelBtn.setOnClickListener(view -> onBackNavigation());

		renvetoId.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus) {
				errorText1.setVisibility(View.GONE);
			}
		});

		renvetoId.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Submit is disabled while a request is in flight, so pressing Done then does
				// nothing; returning false leaves the editor's default Done handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE && submitBtn.isEnabled()) {
					RenvetoManager.closeKeyboard(ForgotPasswordActivity.this);
					getPassword();
				}
				return false;
			}
		});
	}

	private void getPassword() {
		if (isFieldsValid(this)) {
			// Disabled before the request so repeated taps cannot send duplicates; only
			// onFailureResult enables it again.
			submitBtn.setEnabled(false);
			showProgressDialog();
			String userName = (jid != null && !jid.isEmpty()) ? jid : renvetoId.getText().toString();
			new ForgotPasswordBAL(this, this).postServerRequest(userName);
		}
	}

	private void showProgressDialog() {
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.MESSAGE_PLEASE_WAIT));
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Clears any old error first; a JID skips the field checks. Otherwise the layout check must
	 * pass and the ID must be non-blank after trimming, e.g. "   " trims to "" and shows the
	 * error, returning false.
	 */
	public boolean isFieldsValid(Context context) {
		errorText1.setVisibility(View.GONE);
		if (jid != null && !jid.isEmpty()) {
			return true;
		} else if (ValidateFieldsUtil.isLyaoutFieldsFilled(context, mainLayout, null)) {
			if (!renvetoId.getText().toString().trim().isEmpty()) {
				return true;
			}
			errorText1.setVisibility(View.VISIBLE);
		} else {
			errorText1.setVisibility(View.VISIBLE);
		}
		return false;
	}

	@Override
	public void onSuccessResult(BaseResponse successObj, Object requestObj) {

		hideProgressDialog();
		clearAllFields();
		// Logged only on a successful response, not when the request is sent.
		RenvetoManager.addEvent(ForgotPasswordActivity.this, ANALYTICS_FORGOT_PASSWORD_COMPLETE);
		inputContainer.setVisibility(View.GONE);
		successContainer.setVisibility(View.VISIBLE);
		String emailId;
		// Any other response type fills the format with an empty string rather than failing.
		if (successObj instanceof ForgotPasswordResponse) {
			emailId = ((ForgotPasswordResponse) successObj).getEmail();
		} else {
			emailId = "";
		}
		noteSuccesText.setText(String.format(getString(R.string.forgot_password_sent), emailId));
		// Submit and cancel are hidden for good after success; the sign-in link stays as the way
		// out.
		submitBtn.setVisibility(View.GONE);
		cancelBtn.setVisibility(View.GONE);
	}

	private void hideProgressDialog() {

		if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
			// Nulling the reference makes later calls, such as the one in onDestroy, do nothing.
			dialog = null;
        }
	}

	private void clearAllFields() {
		renvetoId.setText("");
	}

	@Override
	public void onFailureResult(ErrorCode failureResponse, Object requestObj) {
		submitBtn.setEnabled(true);
		hideProgressDialog();
		// The typed ID is cleared on failure too, so a retry means typing it again.
		clearAllFields();
		RenvetoManager.showFailureDialog(ForgotPasswordActivity.this, failureResponse);
	}

	@Override
	public void onBackPressed() {
		onBackNavigation();
	}

	public void onBackNavigation() {
		finish();
	}

	@Override
	protected void onDestroy() {
		// Dismisses a dialog that is still showing so it does not outlive the finishing activity.
		hideProgressDialog();
		super.onDestroy();
	}
}
