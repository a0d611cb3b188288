/*
 * Deletes the signed-in account after confirming the user's identity. If a Facebook user is stored
 * locally, identity is confirmed by a Facebook login whose user ID must match; otherwise the
 * username and password fields must be filled. After a confirmation dialog, VerifyAccountTask
 * posts a verify request, and server replies return through onSuccessResult and onFailureResult,
 * told apart by the reason object. A verified reply starts DeleteAccountTask, which leaves all
 * groups and then posts the delete request; its success tears down local state and relaunches the
 * app in a fresh task. The userName, password and userJid fields carry the same arguments from the
 * verify step to the delete step.
 */
package com.synozo.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.ForgotPasswordResponse;
import com.synozo.android.R;
import com.synozo.android.bal.DeleteUserBAL;
import com.synozo.android.bal.ForgotPasswordBAL;
import com.synozo.android.bal.VerifyUserBAL;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.facebook.FaceBookUserRequest;
import com.synozo.android.facebook.FacebookUser;
import com.synozo.android.facebook.GetUserCallback;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.ValidateFieldsUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.jxmpp.util.XmppStringUtils;

public class DeleteAccountActivity extends QuickActionBarActivity implements HandleServerResponse, GetUserCallback.IGetUserResponse{

	/**
	 * Built with getClass().toString(), so the tag holds the "class " prefix and the fully
	 * qualified name.
	 */
	protected final String TAG = getClass().toString();
	
	// For Faceboook
    private CallbackManager callbackManager;
    /**
     * Taken either from an existing unexpired session or from a fresh login result; onCompleted
     * fills it when still null.
     */
    private AccessToken accessToken;
    private LoginButton facebookButton;
    
	/**
	 * Non-null means the account is linked to Facebook; this decides which verification UI
	 * initViews shows and whether an ID or a username and password go to the server.
	 */
	private FacebookUser facebookUser;
	
	private ViewGroup fieldContainer;
	private View fbContainer;
	private View userNameContainer;
	
	private TextView verifyTitle;
	private EditText userIdField;
	private EditText passwordField;
	private Button deleteAccountBtn;
	private Button cancelButton;
	
	private Button btnRegisterFb;
	
	/**
	 * Captured from the input fields in DeleteOnClickListener; on the Facebook path they are never
	 * assigned and stay null.
	 */
	private String userName;
	private String password;
	private String userJid;
	private ProgressDialog dialog;
	private TextView forgotPasswordLink;
	private final static String ANALYTICS_SETTINGS_DELETE_ACCOUNT_COMPLETE = "settings_account_delete_account_complete";
	private final static String ANALYTICS_SETTINGS_DELETE_ACCOUNT_FAILED = "settings_account_delete_account_failed";
	private boolean forgotPasswordCall = false;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// The Facebook CallbackManager must receive the result so the callback registered on the
		// login button fires.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreateSub(Bundle savedInstanceState) {
		super.onCreateSub(savedInstanceState);
		setContentView(R.layout.delete_account_layout);
		setActionBarTitle(getString(R.string.prefs_headers_account_delete));
		
		initViews();
	}
	
	@Override
	public void setActionBarTitle(String title) 
	{
		// Passes the class's simple name to the superclass, then overwrites the visible title text
		// with the given title.
		super.setActionBarTitle(this.getClass().getSimpleName());
		TextView titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText(title);
		
		Button right = (Button) findViewById(R.id.rightButton);
		right.setVisibility(View.INVISIBLE);
		
		Button left = (Button) findViewById(R.id.leftButton);
		left.setBackgroundResource(R.drawable.arrow_back_black);
	}
	
	/**
	 * Init Views
	 */
	public void initViews()
	{
		fieldContainer = (ViewGroup) findViewById(R.id.fieldContainer);
		userNameContainer = findViewById(R.id.cvVerifyIdentity);
		verifyTitle = (TextView) findViewById(R.id.tvVerifyIdentity);
		userIdField = (EditText) findViewById(R.id.editUserId);
		passwordField = (EditText) findViewById(R.id.editPassword);
		
		deleteAccountBtn = (Button) findViewById(R.id.btnDeleteAccount);
		cancelButton = (Button) findViewById(R.id.btnCancel);
		forgotPasswordLink = (TextView) findViewById(R.id.tvClick);
		forgotPasswordLink.setMovementMethod(LinkMovementMethod.getInstance());
		
		fbContainer = findViewById(R.id.fbContainer);
		btnRegisterFb = (Button) findViewById(R.id.btnRegisterFb);
		facebookButton = (LoginButton) findViewById(R.id.btnFacebook);
		
		facebookUser = DBAdapter.getInstance().getFacebookUser();
		
		if(facebookUser != null) {
			verifyTitle.setText(getString(R.string.verify_title));
			fbContainer.setVisibility(View.VISIBLE);
			userNameContainer.setVisibility(View.GONE);
			
			btnRegisterFb.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	AccessToken temp = AccessToken.getCurrentAccessToken();
		        	// An unexpired token skips the login UI and requests the profile directly;
		        	// otherwise clicking the login button starts the login flow, whose onSuccess
		        	// makes the same request.
		        	boolean loggedIn = (temp != null && !temp.isExpired());
		        	if (loggedIn) // save access token
		        	{
		        		accessToken = temp;
		        		FaceBookUserRequest.makeUserRequest(new GetUserCallback(DeleteAccountActivity.this).getCallback());
		        	}
		        	else {
		        		facebookButton.performClick();
		        	}
		        }
		    });
			
			callbackManager = CallbackManager.Factory.create();			 
			// Set permissions
			facebookButton.setReadPermissions(Arrays.asList("email"));
			 
			facebookButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
		        @Override
		        public void onSuccess(LoginResult loginResult) {
		        	LogUtility.error(TAG, "facebook login successfull: " + loginResult);
		        	
		        	accessToken = loginResult.getAccessToken();
		        	// The profile reply arrives in onCompleted through GetUserCallback.
		        	FaceBookUserRequest.makeUserRequest(new GetUserCallback(DeleteAccountActivity.this).getCallback());
		        }
			 
		        @Override
		        public void onCancel() {
		        	LogUtility.error(TAG, "facebook login cancel");
		        }
			 
		        @Override
		        public void onError(FacebookException exception) {
		        	LogUtility.error(TAG, "facebook login error: " + exception);
		        }
			});
		}
		else {
			fbContainer.setVisibility(View.GONE);
			userNameContainer.setVisibility(View.VISIBLE);
			
			deleteAccountBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View mView) {
					
					// The confirmation dialog opens only once every field in fieldContainer is
					// filled.
					if(isFieldsValid(DeleteAccountActivity.this)) 
					{
						String message = getString(R.string.delete_account_alert_message);
						AlertDialogAndNotificationUtility.showConfirmationDialog(DeleteAccountActivity.this, message, new DeleteOnClickListener(DeleteAccountActivity.this), new NegativeOnClickListener(), getString(R.string.alert));
					}
					
				}
			}); 
			
			forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
				
				// One listener serves both dialog buttons; it acts only on the positive one.
				ForgotPasswordOnClickListener forgotPasswordOnClickListener = new ForgotPasswordOnClickListener();

				@Override
				public void onClick(View v) {
					AlertDialogAndNotificationUtility.showDialog(DeleteAccountActivity.this, getString(R.string.reset_password), getString(R.string.reset), getString(R.string.cancel), null, forgotPasswordOnClickListener, forgotPasswordOnClickListener, null);
				}
			});
			
		}
		
		// Cancel finishes the activity on both the Facebook and the password path.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View mView) {
				ApplicationStateManagementUtility.finishActivity(DeleteAccountActivity.this);
			}
		});
		
		
	}
	
	/**
	 * Checks if mandatory fields are filled.
	 */
	public boolean isFieldsValid(Context mContext)
	{
		// Delegates the filled-in check of the fields under fieldContainer to ValidateFieldsUtil;
		// on failure it shows a toast and returns false.
		if(ValidateFieldsUtil.isLyaoutFieldsFilled(mContext, fieldContainer, null))
		{
			return true;
		} 
		else
		{
			Toast.makeText(mContext, getString(R.string.please_fill_all_fields), Toast.LENGTH_SHORT).show();
			return false;
		}
	}
	
	/**
	 * On Success result from server call
	 */
	@Override
	public void onSuccessResult(BaseResponse response, Object mReason) 
	{
		// The forgot-password reply is matched by its response type first; all other replies are
		// matched by comparing mReason with the userData markers of the verify and delete
		// requests.
		if (response instanceof ForgotPasswordResponse) {
			ForgotPasswordResponse successResponse = (ForgotPasswordResponse) response;
			String email = successResponse.getEmail();
			hideProgressDialog();
			AlertDialogAndNotificationUtility.showOKDialog(this, String.format(getString(R.string.forgot_password_sent), email));
		}
		else if(mReason.equals(VerifyUserBAL.userData))
		{
			// Hides the verify step's progress dialog before the delete task shows its own.
			hideProgressDialog();
			 
			// Proceed for delete user
			new DeleteAccountTask(DeleteAccountActivity.this).execute(userName, password, userJid, facebookUser != null ? facebookUser.getId() : null);
		}
		else if(mReason.equals(DeleteUserBAL.userData))
		{
			// Teardown drops the connection, deletes media and the database, clears in-memory
			// state and app directories, and then the default preferences, all before the
			// relaunch.
			xmppClient.removeConnection();
			ImageUtility.deleteAllMedia();
			DBAdapter.getInstance().deleteDB();
			applicationStateData.clearData();
			clearApplicationData();
			
			// commit() writes synchronously, so the preferences are cleared on disk before the app
			// restarts.
			PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
			
			hideProgressDialog();
			RenvetoManager.addEvent(DeleteAccountActivity.this, ANALYTICS_SETTINGS_DELETE_ACCOUNT_COMPLETE);
			
			Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
			// NEW_TASK with CLEAR_TASK starts the launcher activity as the root of a fresh task
			// and removes the existing activities, this one included.
			mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(mStartActivity);

			finish();
			
		}
	}
	
	/**
	 * On fail result from server call
	 */
	@Override
	public void onFailureResult(ErrorCode error, Object mReason) 
	{
		// The reason is not checked, so verify, delete and forgot-password failures all log this
		// analytics event with the server error code.
		Bundle params = new Bundle();
		params.putString("error_code", error.getErrorCode());
		RenvetoManager.addEvent(DeleteAccountActivity.this, ANALYTICS_SETTINGS_DELETE_ACCOUNT_FAILED, params);
		
		// Re-enables the button that the tasks disable in onPreExecute, so the user can retry.
		deleteAccountBtn.setEnabled(true);
		hideProgressDialog();
		AlertDialogAndNotificationUtility.showOKDialog(DeleteAccountActivity.this, getString(R.string.verify_user_failed_msg));
	}
	
	@Override
	public void onCompleted(FacebookUser fUser) 
	{
		// Compares the stored ID with the ID of the account just logged in, ignoring case; a
		// mismatch only shows a message and goes no further.
		if(!facebookUser.getId().equalsIgnoreCase(fUser.getId()))
		{
			AlertDialogAndNotificationUtility.showOKDialog(DeleteAccountActivity.this, getString(R.string.incorrect_facebook_id));
		} else {
			
			// When no button path set the token, takes whatever current token the SDK holds.
			if(accessToken == null) {
				AccessToken temp = AccessToken.getCurrentAccessToken();
				if (temp != null && !temp.isExpired())
				{
				}
				accessToken = temp;
			}
			
			AlertDialogAndNotificationUtility.showConfirmationDialog(DeleteAccountActivity.this, getString(R.string.delete_account_alert_message), new DeleteOnClickListener(DeleteAccountActivity.this), new NegativeOnClickListener(), getString(R.string.alert));
		}
	}
	
	/**
	 * On negative click
	 */
	private class NegativeOnClickListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			// Only the negative button returns to the dashboard; other buttons do nothing here.
			if(which == DialogInterface.BUTTON_NEGATIVE)
			{
				ApplicationStateManagementUtility.showDashboard(DeleteAccountActivity.this, ApplicationStateManagementUtility.FINISH_ANIMATION);
			}
		}
	}
	
	/**
	 * On positive click listener
	 */
	private class DeleteOnClickListener implements DialogInterface.OnClickListener
	{
		private WeakReference<Context> mContext;
		public DeleteOnClickListener(Context mContext) {
			
			this.mContext = new WeakReference<Context>(mContext);
		}
		
		
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			
			if(which == DialogInterface.BUTTON_POSITIVE)
			{
				// Network is checked before any request; with no network only a message is shown.
				if(!RenvetoManager.isConnected(DeleteAccountActivity.this)) 
				{
					AlertDialogAndNotificationUtility.showOKDialog(DeleteAccountActivity.this, getString(R.string.no_networ_try_again));
				}
				else {
					String fbId = null;
					// Password accounts send username and password with a null fbId; Facebook
					// accounts send fbId, leaving userName and password null.
					if(facebookUser == null) {
						userName = userIdField.getText().toString();
						password = passwordField.getText().toString();
					} else {
						fbId = facebookUser.getId();
					}
					
					// The JID comes from the stored login and is sent on both paths.
					userJid = applicationStateData.getLogin().getUserJid();
					
					// The argument order (userName, password, userJid, fbId) matches what
					// onSuccessResult later passes to DeleteAccountTask.
					new VerifyAccountTask(DeleteAccountActivity.this).execute(userName, password, userJid, fbId);
				}
			}
			else 
			{
				// Any non-positive button also returns to the dashboard.
				ApplicationStateManagementUtility.showDashboard(DeleteAccountActivity.this, ApplicationStateManagementUtility.FINISH_ANIMATION);
			}
		}
	}
	
	private class VerifyAccountTask extends AsyncTask<String, Void, Void>
	{
		private WeakReference<Context> mContext;
		
		
		
		public VerifyAccountTask(Context mContext) 
		{
			 this.mContext = new WeakReference<Context>(mContext);
		}
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			// Stays disabled for the whole request; only onFailureResult enables it again.
			deleteAccountBtn.setEnabled(false);
			showProgressDialog();
			
		}
		
		@Override
		protected Void doInBackground(String... args) 
		{
			// The outcome arrives through this activity's HandleServerResponse callbacks, not
			// onPostExecute, so the progress dialog stays until a callback hides it.
			new VerifyUserBAL(DeleteAccountActivity.this, DeleteAccountActivity.this).postServerRequest(args);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
		}
		
	}
	
	private class DeleteAccountTask extends AsyncTask<String, Void, Void>
	{
		private WeakReference<Context> mContext;
		
		public DeleteAccountTask(Context mContext) 
		{
			 this.mContext = new WeakReference<Context>(mContext);
		}
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			deleteAccountBtn.setEnabled(false);
			showProgressDialog();
			
		}
		
		@Override
		protected Void doInBackground(String... args) 
		{
			
			//Leave all joined groups
			GroupManager.getInstance().leaveAllGroups(DeleteAccountActivity.this);
			// Groups are left before the delete request, in the same background thread.
			new DeleteUserBAL(DeleteAccountActivity.this, DeleteAccountActivity.this).postServerRequest(args);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
		}
		
	}
	
	
	/**
	 * Clear application data
	 */
    public void clearApplicationData() 
    {
        // The app's data directory is taken as the parent of the cache directory.
        File cache = getCacheDir();
        File appDir = new File(cache.getParent());
        File webviewCacheDir = new File(appDir.getAbsolutePath()+"/"+getPackageInfo().packageName);
        if(appDir.exists()) {
            String[] children = appDir.list();
            for(String s : children) {
                // Keeps the lib and files directories; inside shared_prefs only files whose names
                // contain the marker in this code are removed, and other entries are deleted
                // recursively.
                if(!s.equals("lib") && !s.equals("files")) {
                	try {
                		if(s.equals("shared_prefs")) {
                			for (File file : new File(appDir, s).listFiles()) {
    							if(file.getName().contains("Localily")) {
    								FileUtils.forceDelete(file);
    							}
    						}
                		} else {
	                		LogUtility.error(TAG, "delete directory: " + s);
	                		// deleteQuietly does not throw, so only forceDelete can raise the
	                		// IOException that is logged below, and the loop then moves on to the
	                		// next entry.
	                		FileUtils.deleteQuietly(new File(appDir, s));
                		}
                	}
                	catch (IOException mExp) {
                		LogUtility.error(TAG, mExp);
                	}
                }
            }
        }

    }
    
    /**
     * Returns an empty string when the package info or its versionName is unavailable.
     */
    public String getApplicationVersion() {
		PackageInfo packageInfo = getPackageInfo();
		if(packageInfo == null || packageInfo.versionName==null){
			return "";
		}else{
			return packageInfo.versionName;
		}
	}
    
    /**
     * Returns null after logging if the lookup of this package fails.
     */
    public PackageInfo getPackageInfo() {
		PackageInfo packageInfo = null;
    	try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtility.error(TAG, "Error occured", e);
		}
    	return packageInfo;
	}

    private class ForgotPasswordOnClickListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which == DialogInterface.BUTTON_POSITIVE)
			{
                String username = XmppStringUtils.parseLocalpart(applicationStateData.getLogin().getUserJid());
                if(username != null) {
                	showProgressDialog();
                	// The reply is handled in onSuccessResult, matched there by its response type.
                	new ForgotPasswordBAL(DeleteAccountActivity.this, DeleteAccountActivity.this).postServerRequest(username);
                	forgotPasswordCall = true;
                }
			}
		}
	}
}
