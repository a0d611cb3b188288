/*
 * Entry screen that decides where the app starts. onCreate sends a corrupt database to the login
 * screen and returns. Otherwise it shows the splash layout once get-started is done, or the
 * registration layout with server choice buttons. init waits SPLASH_DISPLAY_TIME on a Handler,
 * then picks the next activity from the stored login's last registration state; onGetStarted
 * launches it only in the get-started case. onDestroy clears pending callbacks so the delayed step
 * cannot run after the activity is gone.
 */
package com.synozo.android.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.synozo.android.R;
import com.synozo.android.beans.KeyValuePair;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.utils.AdUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.ImageUtility;

import java.util.List;

public class SplashScreenActivity extends AppCompatActivity
{
	private static final String ANALYTICS_GET_STARTED_COMPLETE = "get_started_complete";
	private static final String ANALYTICS_REGISTER_GET_STARTED_ENTRY = "register_get_started_entry";
	/**
	 * Delay in milliseconds before the launch decision runs; 1000 is one second.
	 */
	private static final int SPLASH_DISPLAY_TIME = 1000;
	private String TAG = getClass().getSimpleName();
	private boolean getStarted = false;
	private Button getStartedButton;
	private boolean launchOnly;
	private DBAdapter dbAdapter;
	private ApplicationStateData applicationStateData;
	private RegisterFragment registerFragment;
	private View devContainer;
	private View prodContainer;
	private Button devButton;
	private Button prodButton;
	/**
	 * Next screen to open; it starts as RegisterActivity and is replaced by the registration-state
	 * switch in init.
	 */
	private Class<?> clazz;
	private Handler mHandler;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		// Results are forwarded by hand, so the registration fragment sees the results of
		// activities it started.
		if (registerFragment != null)
		{
			registerFragment.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		applicationStateData = ApplicationStateData.getInstance();
		applicationStateData.setAppContext(getApplicationContext());
		applicationStateData.setCurrentScreen(-1);

		dbAdapter = DBAdapter.getInstance(getApplicationContext());

		// A corrupt database skips everything else, including the delayed launch, and goes to
		// login with the reconnect action.
		if(dbAdapter.isCorrupt())
		{
			ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(this
					, LoginActivity.class
					, null
					, "ACTION_DB_RECONNECT", ApplicationStateManagementUtility.DEFAULT_ANIMATION);
			return;
		}

		getStarted = dbAdapter.isGetStarted();
		clazz = RegisterActivity.class;

		if(getStarted)
		{
			setContentView(R.layout.splashscreen); // shown for SPLASH_DISPLAY_TIME milliseconds
		}
		else
		{
			RenvetoManager.addEvent(SplashScreenActivity.this, ANALYTICS_REGISTER_GET_STARTED_ENTRY);
			setContentView(R.layout.create_login);
		}
		
		if(!getStarted)
		{
			devContainer = findViewById(R.id.devContainer);
			prodContainer = findViewById(R.id.prodContainer);

			List<KeyValuePair> keyValuePairs = dbAdapter.getKeyValuePairs(new String[]{"KEY_HOST_SERVER"});

			if(keyValuePairs.size() > 0)
				keyValuePairs.get(0).getValue();

			// Relies on devContainer and prodContainer being found just above; it shows the
			// production container and hides the dev one.
			showRegistration();

			devButton = (Button)findViewById(R.id.btnDev);

			devButton.setOnClickListener(new View.OnClickListener()
			{	
				@Override
				public void onClick(View view)
				{
					// Each server button stores its host through onServerSelected and then shows
					// the registration container again.
					onServerSelected("dev.server.example");
				}
			});

			prodButton = (Button)findViewById(R.id.btnProd);

			prodButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onServerSelected("server.example");
				}
			});
		}

		// Runs in both branches, but the delayed task launches a screen only when getStarted is
		// true; on the registration layout it only sets clazz and initializes ads.
		init();
	}

	private void onServerSelected(String host)
	{
		dbAdapter.setHostServer(host);
		showRegistration();
	}

	private void showRegistration()
	{
		registerFragment = (RegisterFragment)getSupportFragmentManager().findFragmentById(R.id.registerFragment);

		prodContainer.setVisibility(View.VISIBLE);
		devContainer.setVisibility(View.GONE);
	}

	private void init()
	{
		mHandler = new Handler();
		mHandler.postDelayed(new Runnable() 
		{
			@Override 
			public void run() 
			{
				applicationStateData.setDeviceSize(ImageUtility.getDeviceDisplaySize());

				MobileAds.initialize(SplashScreenActivity.this, AdUtility.APP_ID);

				// A stored login turns on the state switch; without one, clazz stays
				// RegisterActivity.
				launchOnly = applicationStateData.getLogin() != null;

				if(launchOnly)
				{
					// pick the screen matching the last registration state
					switch(applicationStateData.getLogin().getLastRegistrationState())
					{
						// States 1 and 3 lead to the signed-in paths below, 4 to 8 each map to one
						// registration step screen, and any other value keeps RegisterActivity.
						case 1:
						case 3:
						{
							// A pending password reset launches NewPasswordActivity at once and
							// returns, so onGetStarted is never reached. With Google Drive backup
							// the launch carries the restore action; otherwise restore is marked
							// done and the action is empty.
							if(applicationStateData.getLogin().isPasswordReset())
							{
								clazz = NewPasswordActivity.class;

								String AUTO_CHAIN = "";

								if(applicationStateData.getLogin().getBackupSystem() == BackupSettingsActivity.BackupSystem.GOOGLE_DRIVE.ordinal())
								{
									AUTO_CHAIN = "ACTION_RESTORE_BACKUP";
								}
								else
								{
									RenvetoManager.setRestoreDone();
								}

								ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(SplashScreenActivity.this
										, clazz
										, null
										, AUTO_CHAIN, ApplicationStateManagementUtility.DEFAULT_ANIMATION);

								return;
							}
							else
							{
								// Otherwise the choice is: logged out goes to LoggedOutActivity, a
								// pending restore goes to RestoreActivity, and everything else
								// goes to LocalPostingActivity after the XMPP service is started.
								if(dbAdapter.isLoggedOut())
								{
									clazz = LoggedOutActivity.class;
								}
								else
								{
									if(RenvetoManager.showRestore())
									{
										clazz = RestoreActivity.class;
									}
									else
									{
										clazz = LocalPostingActivity.class;

										RenvetoManager.startXmppService(getApplicationContext());
									}
								}
							}

							break;
						}

						case 4:
						{
							clazz = RegisterPhotoActivity.class;
							break;
						}

						case 5:
						{
							clazz = RegisterPasswordActivity.class;
							break;
						}

						case 6:
						{
							clazz = RegisterWelcomeActivity.class;
							break;
						}

						case 7:
						{
							clazz = RegisterAddNameActivity.class;
							break;
						}

						case 8:
						{
							clazz = RegisterInviteActivity.class;
							break;
						}
					}
				}   

				if(getStarted)
				{
					onGetStarted();
				}
			}
		}
		, SPLASH_DISPLAY_TIME);
	}

	private void onGetStarted()
	{
		// show the update screen once if flagged
		KeyValuePair kvp = dbAdapter.getKeyValuePair("SHOW_UPDATE_VIEW");

		// clazz is launched before the update flag is checked, so ShowUpdateActivity opens on top
		// of it.
		ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(this, clazz, ApplicationStateManagementUtility.DEFAULT_ANIMATION);

		if(kvp != null)
		{
			// The stored value must be non-null. Writing false before the launch makes the update
			// screen appear only once.
			if(kvp.getValue().equalsIgnoreCase("true"))
			{
				dbAdapter.setKeyValuePair("SHOW_UPDATE_VIEW", "false");

				ApplicationStateManagementUtility.launchActivity(SplashScreenActivity.this, ShowUpdateActivity.class);
			}
		}

		// The splash finishes itself here only when no login was stored.
		if(!launchOnly)
			this.finish();
	}

	/**
	 	* Callback received when a permissions request has been completed.
	 	*/
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request code 111 reruns init when the first permission was granted, which schedules the
		// delayed launch again; an empty result array counts as not granted.
		switch(requestCode)
		{
	   		case 111: 
	   		{
				// If request is cancelled, the result arrays are empty.
	      		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	        	{
					init();
	            }
	        } 
	      }
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (mHandler != null)
		{
			// Passing null removes every pending callback and message, including the delayed
			// launch runnable.
			mHandler.removeCallbacksAndMessages(null);
		}
	}


}
