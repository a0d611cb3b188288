/*
 * Runs the registration screen for an Activity: it binds the form views, refills them from values
 * kept in ApplicationStateData, validates each field as it loses focus and again on submit, then
 * posts username, password and email through UserRegistrationBAL. The constructor binds views, and
 * setListeners must be called before any submit, since it stores the HandleServerResponse that
 * SignUp later passes to the request. initializeServerProgress locks the form while a request is
 * in flight, and completeServerProgress, called from outside, unlocks it. saveRegistrationData and
 * setViews share ApplicationStateData, so values written by one come back in the other.
 */
package com.synozo.android.views.holders;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.activities.LoginActivity;
import com.synozo.android.bal.UserRegistrationBAL;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.StringUtility;
import com.synozo.android.utils.ValidateFieldsUtil;

import java.util.HashMap;
import java.util.Map;

public class RegistrationActivityHolders {
	
	private ViewGroup mainLayout;
	private EditText userName_et;
	private EditText password_et;
	private EditText rePassword_et;
	private EditText email_et;
	private Button signupBtn;
	private ProgressBar progressBar;
	private Activity activity;
	/**
	 * These four keys are both written by saveRegistrationData and read by setViews, so renaming
	 * one on a single side stops that field from being restored.
	 */
	private static final String USER_ID = "USER_ID";
	private static final String PASSWORD = "PASSWORD";
	private static final String CONFIRM_PASSWORD = "CONFIRM_PASSWORD";
	private static final String EMAIL = "EMAIL";
	private TextView linkToLogin;
	/**
	 * Null until setListeners runs; SignUp hands it to UserRegistrationBAL, so a submit before
	 * setListeners would send a null handler.
	 */
	private HandleServerResponse handleServerResponse;
	/**
	 * The four note views pair with the fields in order: 1 username, 2 password, 3 confirm
	 * password, 4 email.
	 */
	private TextView errorText1;
	private TextView errorText2;
	private TextView errorText3;
	private TextView errorText4;

	public RegistrationActivityHolders(Activity activity) {
		setViews(activity);
	}

	/**
	 * Rebinds every view from the given Activity and replaces the stored activity, so it can be
	 * called again after the layout is recreated.
	 */
	public void setViews(Activity activity) {
		this.activity = activity;
		mainLayout = (ViewGroup) activity.findViewById(R.id.mainLayout);
		userName_et = (EditText) activity.findViewById(R.id.userName);
		password_et = (EditText) activity.findViewById(R.id.password);
		rePassword_et = (EditText) activity.findViewById(R.id.repassword);
		email_et = (EditText) activity.findViewById(R.id.email);
		signupBtn = (Button) activity.findViewById(R.id.signupBtn);
		linkToLogin = (TextView) activity.findViewById(R.id.loginStatLink);
		progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);
		errorText1 = (TextView) activity.findViewById(R.id.tvError1);
		errorText2 = (TextView) activity.findViewById(R.id.tvError2);
		errorText3 = (TextView) activity.findViewById(R.id.tvError3);
		errorText4 = (TextView) activity.findViewById(R.id.tvError4);

		final Map<String, String> map = ApplicationStateData.getInstance().getRegistrationData();
		// Restores the form only when a map was saved; saveRegistrationData always stores all four
		// keys, so a map it wrote fills every field.
		if (map != null) {
			String userName = String.valueOf(map.get(USER_ID));
			String password = String.valueOf(map.get(PASSWORD));
			String rePassword = String.valueOf(map.get(CONFIRM_PASSWORD));
			String email = String.valueOf(map.get(EMAIL));

			userName_et.setText(userName);
			password_et.setText(password);
			rePassword_et.setText(rePassword);
			email_et.setText(email);
		}
	}

	public void setListeners(final Context context, HandleServerResponse handleServerResponse) {
		this.handleServerResponse = handleServerResponse;

		// On focus the hint is shown in the note color; on leaving, validUsername shows the same
		// text in the error color or hides it.
		userName_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					errorText1.setText(context.getString(R.string.popup_info_reg_username));
					errorText1.setTextColor(ContextCompat.getColor(context, R.color.reg_note_color_1));
					errorText1.setVisibility(View.VISIBLE);
				} else {
					validUsername();
				}
			}
		});

		password_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					errorText2.setText(context.getString(R.string.popup_info_reg_password));
					errorText2.setTextColor(ContextCompat.getColor(context, R.color.reg_note_color_1));
					errorText2.setVisibility(View.VISIBLE);
				} else {
					if (validPassword()) {
						errorText2.setVisibility(View.GONE);
					}
				}
			}
		});

		// The confirm field shows no hint on focus and is checked only when focus leaves it.
		rePassword_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validRePassword();
				}
			}
		});

		email_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validEmail();
				}
			}
		});

		email_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done on the email keyboard closes the keyboard and submits; returning false
				// leaves the event unconsumed so the default editor handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					RenvetoManager.closeKeyboard(activity);
					SignUp();
				}
				return false;
			}
		});

		linkToLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens LoginActivity and closes the activities above it, so back navigation does
				// not return to this form.
				ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(context, LoginActivity.class, ApplicationStateManagementUtility.DEFAULT_ANIMATION);
			}
		});

		signupBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SignUp();
			}
		});
	}

	/**
	 * Nothing is locked or sent unless every check in isFieldsValid passes; the form is locked
	 * before the request so a second tap cannot post twice.
	 */
	private void SignUp() {
		if (isFieldsValid(activity)) {
			initializeServerProgress();
			// Username, password and email are sent trimmed, as the validators checked them.
			String username = userName_et.getText().toString().trim();
			String password = password_et.getText().toString().trim();
			String email = email_et.getText().toString().trim();

			UserRegistrationBAL userRegistrationBAL = new UserRegistrationBAL(
					activity, handleServerResponse);
			userRegistrationBAL.postServerRequest(username, password, email);
		}
	}

	/**
	 * The fill check runs first; if it fails, no field validator runs and false is returned. The
	 * && chain stops at the first failing validator, so only that field's note is updated: with a
	 * bad username, errorText1 turns red and the password, confirm and email notes keep their
	 * earlier state.
	 */
	public boolean isFieldsValid(Context context) {
		boolean isValid = false;
		if (ValidateFieldsUtil.isLyaoutFieldsFilled(context, mainLayout, null)) {
			isValid = validUsername() && validPassword() && validRePassword()
					&& validEmail();
			// Clearing focus fires the focused field's focus-loss listener, so that field's
			// validator runs a second time after this check.
			userName_et.clearFocus();
			password_et.clearFocus();
			rePassword_et.clearFocus();
			email_et.clearFocus();
		}
		return isValid;
	}

	/**
	 * Uses the trimmed text, so "  bob " is checked as "bob"; on failure the hint text is reused
	 * but recolored as an error.
	 */
	private boolean validUsername() {
		boolean isValid = false;
		String userName = userName_et.getText().toString().trim();

		if (userName == null || userName.isEmpty()
				|| !StringUtility.isUserNameValid(userName)) {
			String errorMessage = activity
					.getString(R.string.popup_info_reg_username);
			errorText1.setText(errorMessage);
			errorText1.setTextColor(ContextCompat.getColor(activity, R.color.preference_error_color));
			errorText1.setVisibility(View.VISIBLE);
		} else {
			isValid = true;
			errorText1.setVisibility(View.GONE);
		}
		return isValid;
	}

	private boolean validPassword() {
		boolean isValid = false;
		String password = password_et.getText().toString().trim();
		if (password == null || password.isEmpty()
				|| !StringUtility.isPasswordValid(password)) {
			String errorMessage = activity
					.getString(R.string.popup_info_reg_password);
			errorText2.setText(errorMessage);
			errorText2.setTextColor(ContextCompat.getColor(activity, R.color.preference_error_color));
			errorText2.setVisibility(View.VISIBLE);
		} else {
			isValid = true;
			errorText2.setVisibility(View.GONE);
		}
		return isValid;
	}

	/**
	 * Both sides are trimmed before comparing, so "abc " and "abc" count as a match; an empty
	 * confirm field always fails.
	 */
	private boolean validRePassword() {
		boolean isValid = false;
		String rePassword = rePassword_et.getText().toString().trim();
		String password = password_et.getText().toString().trim();
		if (rePassword == null || rePassword.isEmpty()
				|| !password.equals(rePassword)) {
			String errorMessage = activity
					.getString(R.string.password_match_error);
			errorText3.setText(errorMessage);
			errorText3.setVisibility(View.VISIBLE);
		} else {
			isValid = true;
			errorText3.setVisibility(View.GONE);
		}
		return isValid;
	}

	/**
	 * Shows invalid_email_id on failure; unlike the username and password notes, no color is set
	 * here, so the view keeps whatever color it already has.
	 */
	private boolean validEmail() {
		boolean isValid = false;
		String email = email_et.getText().toString().trim();
		if (email == null || email.isEmpty()
				|| !StringUtility.validateEmailAddress(email)) {
			String errorMessage = activity.getString(R.string.invalid_email_id);
			errorText4.setText(errorMessage);
			errorText4.setVisibility(View.VISIBLE);
		} else {
			isValid = true;
			errorText4.setVisibility(View.GONE);
		}
		return isValid;
	}

	/**
	 * Hides the button and disables all four inputs; completeServerProgress reverses exactly these
	 * steps.
	 */
	public void initializeServerProgress() {
		progressBar.setVisibility(View.VISIBLE);
		signupBtn.setVisibility(View.GONE);
		userName_et.setEnabled(false);
		password_et.setEnabled(false);
		rePassword_et.setEnabled(false);
		email_et.setEnabled(false);
	}

	public void completeServerProgress() {
		progressBar.setVisibility(View.GONE);
		signupBtn.setVisibility(View.VISIBLE);
		userName_et.setEnabled(true);
		password_et.setEnabled(true);
		rePassword_et.setEnabled(true);
		email_et.setEnabled(true);
	}

	public ViewGroup getMainLayout() {
		return mainLayout;
	}

	public void setMainLayout(ViewGroup mainLayout) {
		this.mainLayout = mainLayout;
	}

	public EditText getUserName() {
		return userName_et;
	}

	public void setUserName(EditText userName) {
		this.userName_et = userName;
	}

	public EditText getPassword() {
		return password_et;
	}

	public void setPassword(EditText password) {
		this.password_et = password;
	}

	public EditText getRePassword() {
		return rePassword_et;
	}

	public void setRePassword(EditText rePassword) {
		this.rePassword_et = rePassword;
	}

	public EditText getEmail() {
		return email_et;
	}

	public void setEmail(EditText email) {
		this.email_et = email;
	}

	public Button getSignupBtn() {
		return signupBtn;
	}

	public void setSignupBtn(Button signupBtn) {
		this.signupBtn = signupBtn;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	/**
	 * Stores the current trimmed values, both passwords included, so setViews can refill the form
	 * when it is rebuilt.
	 */
	public void saveRegistrationData() {
		String username = userName_et.getText().toString().trim();
		String password = password_et.getText().toString().trim();
		String repassword = rePassword_et.getText().toString().trim();
		String email = email_et.getText().toString().trim();
		final Map<String, String> map = new HashMap<>();
		map.put(USER_ID, username);
		map.put(PASSWORD, password);
		map.put(CONFIRM_PASSWORD, repassword);
		map.put(EMAIL, email);
		ApplicationStateData.getInstance().setRegistrationData(map);
	}
}
