/*
 * Re-login screen that signs a user back in, either with the password form or, when a Facebook
 * user is stored locally, through Facebook. onCreate loads the stored login name and Facebook user
 * before building the views, because initViews prefills the form and picks which controls to show
 * from them. Both paths start LoginTask, which posts the request through LoginBAL off the main
 * thread. The server's answer comes back through onSuccessResult or onFailureResult, which close
 * the shared progress dialog and then either go home, open the new-password screen, or show an
 * error.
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.UserRegisterResponse;
import com.synozo.android.R;
import com.synozo.android.bal.LoginBAL;
import com.synozo.android.beans.Login;
import com.synozo.android.connection.XmppClient;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.facebook.FaceBookUserRequest;
import com.synozo.android.facebook.FacebookUser;
import com.synozo.android.facebook.GetUserCallback;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.LogUtility;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Locale;

public class LoggedOutActivity extends AppCompatActivity implements
		HandleServerResponse, GetUserCallback.IGetUserResponse {

	private static final String TAG = LoggedOutActivity.class.getCanonicalName();
	private Button login_btn;
	private EditText userName_et;
	private EditText password_et;
	private TextView forgotPasswordLink;
	/**
	 * password and email are read from the form on each attempt, while username is the stored
	 * login name loaded in onCreate and sent alongside them.
	 */
	private String password,username,email;
	/**
	 * Created in LoginTask.onPreExecute and dismissed by the server result callbacks, so it spans
	 * one whole login attempt.
	 */
	private ProgressDialog dialog;

	private TextView errorText1;
	private TextView errorText2;

	private static final int REQUEST_CODE_RESET_PASSWORD = 1;

	private UserRegisterResponse userRegisterResponse;

	private CallbackManager callbackManager;
	private DBAdapter dbAdapter;
	private AccessToken accessToken;
	private FacebookUser facebookUser;
	private Button btnRegisterFb;
	private LoginButton facebookButton;
	private View forgotContainer;

	/**
	 * Sent as the fourth login argument on both login paths.
	 */
	private String localeLanguage; //locale language

	private TextView noteText;


	private static final int ROUNDS = 1000;

	private static final int KEY_BITS = 128;

	private static final String ALIAS = "AndroidKeyStore";


	public static final String FIXED_IV = "fedcba983210";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return moves on, so backing out of the password reset screen leaves
		// the user here.
		if(resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_CODE_RESET_PASSWORD:
					if(resultCode == RESULT_OK) {
						gotoHome();
					}
			}
		}

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loggedout_layout);

		// Read before initViews, which needs both username and facebookUser to set up the form.
		username = ApplicationStateData.getInstance().getLogin().getUserName();
		dbAdapter = DBAdapter.getInstance();
		facebookUser = dbAdapter.getFacebookUser();

		initViews();
		setListeners();

		//Remove xmpp connection that was established with last login session
		XmppClient.removeInstance();
		// Captured once here and reused for every login attempt made from this screen.
		localeLanguage = Locale.getDefault().getLanguage();
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		// Focus is read before dispatch so only touches that began while a text field had focus
		// can hide the keyboard.
		View v = getCurrentFocus();
		boolean ret = super.dispatchTouchEvent(event);

		if (v instanceof EditText) {
			View w = getCurrentFocus();
			if (w != null) {
				int scrcoords[] = new int[2];
				w.getLocationOnScreen(scrcoords);
				// Converts the raw screen touch into the focused view's parent coordinates so it
				// can be tested against getLeft/getRight/getTop/getBottom. Example: view at screen
				// x 100 with left 20 and a touch at raw x 50 gives 50 + 20 - 100 = -30, which is
				// below 20, so on ACTION_UP the keyboard is hidden.
				float x = event.getRawX() + w.getLeft() - scrcoords[0];
				float y = event.getRawY() + w.getTop() - scrcoords[1];

				if (event.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y >= w.getBottom())) { 
					InputMethodManager inputMethodManager = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);

				}
			}
		}
		return ret;
	}

	private void setListeners()
	{
		login_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doLogin();
			}
		});
		
		forgotPasswordLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				ApplicationStateManagementUtility.launchActivity(LoggedOutActivity.this, ForgotPasswordActivity.class);
				
			}
		});


	}

	protected void doLogin()
	{
		password = password_et.getText().toString().trim();
		// The typed login name is sent as the email argument, separate from the stored username.
		email = userName_et.getText().toString().trim();

		//Reset both error messages
		errorText1.setVisibility(View.GONE);
		errorText2.setVisibility(View.GONE);

		userName_et.clearFocus();
		password_et.clearFocus();

		// An empty password shows the error and starts no task; the name field is not checked
		// here.
		if(password == null || password.equals("")){

			errorText2.setText(getString(R.string.enter_password_error));
			errorText2.setVisibility(View.VISIBLE);

		}else{

			// Argument order is username, password, email, language, which LoginBAL receives as
			// its request parameters.
			new LoginTask(this).execute(username,password,email, localeLanguage);
		}
	}



	private void initViews(){
		
		login_btn = (Button)findViewById(R.id.login);
		userName_et = (EditText)findViewById(R.id.username);
		password_et = (EditText)findViewById(R.id.password);
		forgotPasswordLink = (TextView)findViewById(R.id.loginStatLink);
		forgotContainer = findViewById(R.id.forgotContainer);

		errorText1 = (TextView) findViewById(R.id.tvError1);
		errorText2 = (TextView) findViewById(R.id.tvError2);
		btnRegisterFb = (Button) findViewById(R.id.btnRegisterFb);

		facebookButton = (LoginButton) findViewById(R.id.btnFacebook);

		noteText = (TextView) findViewById(R.id.tvNote);

		userName_et.setText(username);
		// With a stored Facebook user the password form is hidden and only the Facebook register
		// button and note are shown.
		if(facebookUser!=null) {
			
			login_btn.setVisibility(View.GONE);
			userName_et.setVisibility(View.GONE);
			password_et.setVisibility(View.GONE);
			forgotContainer.setVisibility(View.GONE);
			btnRegisterFb.setVisibility(View.VISIBLE);
			noteText.setVisibility(View.VISIBLE);

			callbackManager = CallbackManager.Factory.create();

			btnRegisterFb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AccessToken accessToken = AccessToken.getCurrentAccessToken();
					// A current, unexpired token skips the Facebook login dialog and goes straight
					// to the user request.
					boolean isLoggedIn = accessToken != null && !accessToken.isExpired() ;
					LogUtility.error(TAG, "isLoggedIn:: "+isLoggedIn);
					LogUtility.error(TAG, "facebookUser:: "+String.valueOf(facebookUser));
					if (isLoggedIn) {
						LoggedOutActivity.this.accessToken = accessToken;
						FaceBookUserRequest.makeUserRequest(new GetUserCallback(LoggedOutActivity.this).getCallback());
					} else {
						// Otherwise the hidden LoginButton runs the Facebook login, whose success
						// callback below makes the same user request.
						facebookButton.performClick();
					}

				}
			});

			facebookButton.setReadPermissions(Arrays.asList("email"));

			facebookButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					LogUtility.error(TAG, "facebook login successfull: "+loginResult);
					LoggedOutActivity.this.accessToken = loginResult.getAccessToken();
					FaceBookUserRequest.makeUserRequest(new GetUserCallback(LoggedOutActivity.this).getCallback());
				}

				@Override
				public void onCancel() {
					LogUtility.error(TAG, "facebook login cancel");
				}

				@Override
				public void onError(FacebookException exception) {
					LogUtility.error(TAG, "facebook login error: "+exception);
				}
			});

		}


		password_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					errorText2.setVisibility(View.GONE);
				}
			}
		});

		password_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				switch (actionId) {
					case EditorInfo.IME_ACTION_DONE:
						RenvetoManager.closeKeyboard(LoggedOutActivity.this);
						doLogin();
					// DONE closes the keyboard and logs in, then falls through so every editor
					// action returns true and is consumed.
					default:
						return true;
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		
		
	}

	public void titleButtonEvent(View v) {
	}
	
	private class LoginTask extends AsyncTask<Object, Void, Void>
	{
		/**
		 * Weak reference so the task does not keep the activity alive.
		 */
		private WeakReference<Context> mContext;

		public LoginTask(Context context) {
			mContext = new WeakReference<Context>(context);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new ProgressDialog(mContext.get());
			dialog.setMessage(String.format(getString(R.string.login_in_to), RenvetoManager.getHostServer()));
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

		}
		
		@Override
		protected Void doInBackground(Object... arg0) {
			// The activity is both context and response handler, so results arrive through
			// onSuccessResult or onFailureResult, not through onPostExecute.
			new LoginBAL(LoggedOutActivity.this, LoggedOutActivity.this).postServerRequest(arg0);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

		}
	}

	@Override
	public void onCompleted(FacebookUser user) {
		// Login goes on only when the Facebook account's id matches the stored one, ignoring case;
		// otherwise nothing happens.
		if (facebookUser.getId().equalsIgnoreCase(user.getId())) {
			// Username and password are null on this path, and the Facebook access token is passed
			// as a fifth argument.
			new LoginTask(LoggedOutActivity.this).execute(null, null, facebookUser.getEmail(), localeLanguage, accessToken);
		}
	}

	@Override
	public void onSuccessResult(BaseResponse response, Object reference) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();

		// Any other response type only closes the dialog.
		if(response instanceof UserRegisterResponse){
			userRegisterResponse = (UserRegisterResponse) response;
			// Clears the logged-out flag and copies the returned XMPP password into the shared
			// Login before storing it as the local user.
			dbAdapter.setLoggedOut(false);
			Login login = ApplicationStateData.getInstance().getLogin();
			login.setXmppPassword(userRegisterResponse.getXmppPassword());
			dbAdapter.insertLocalUser(login);

			if(userRegisterResponse.isPasswordReset()){
				// A server-requested password reset goes through NewPasswordActivity first, and
				// onActivityResult then calls gotoHome on success.
				ApplicationStateManagementUtility.launchActivityForResult(this, REQUEST_CODE_RESET_PASSWORD, NewPasswordActivity.class);
			}else{

				gotoHome();

			}



		}
	}

	private void gotoHome() {
		// Clears the activities above the target before starting the XMPP service, which replaces
		// the connection removed in onCreate.
		ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(LoggedOutActivity.this, LocalPostingActivity.class, ApplicationStateManagementUtility.DEFAULT_ANIMATION);
		RenvetoManager.startXmppService(getApplicationContext());
	}

	@Override
	public void onFailureResult(ErrorCode responseCode , Object reference) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		// Maps the error code to a message and shows it in an OK dialog, leaving the form in place
		// so the user can try again.
		AlertDialogAndNotificationUtility.showOKDialog(this, null, RenvetoManager.getErrorMessage(this, responseCode), null);
	}
}
