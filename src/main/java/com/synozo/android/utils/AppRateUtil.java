/*
 * Decides when to ask the user to rate the app and records the answer in a private preferences
 * file. init counts launches and stores the first launch time, then shows the dialog once either
 * threshold is reached. The same instance serves as the dialog's click and cancel listener. Those
 * callbacks either stop future prompts or reset the counters so counting starts again.
 */
package com.synozo.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.synozo.android.R;

public class AppRateUtil implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    private final static String PREF_APP_HAS_CRASHED = "pref_app_has_crashed";
    private final static String PREF_DO_NOT_SHOW_AGAIN = "pref_do_not_show_again";
    private final static String APP_RATE_PREFS = "app_rate_prefs";
    private final static String PREF_LAUNCH_COUNT = "launch_count";
    private final static String PREF_DATE_FIRST_LAUNCH = "date_first_launch";
    private final static int MIN_DAYS = 10;
    private final static int MIN_LAUNCHES = 10;
    private final SharedPreferences preferences;
    private final Activity activity;
    private long minLaunches = MIN_LAUNCHES;
    private long minDays = MIN_DAYS;
    public AppRateUtil(Activity activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences(APP_RATE_PREFS, Context.MODE_PRIVATE);
    }

    public void init(){

        // Once do-not-show is set, init does nothing at all, not even count the launch.
        if (false == preferences.getBoolean(PREF_DO_NOT_SHOW_AGAIN, false)) {

            SharedPreferences.Editor editor = preferences.edit();
            // Increment launch counter
            long launch_count = preferences.getLong(PREF_LAUNCH_COUNT, 0) + 1;
            editor.putLong(PREF_LAUNCH_COUNT, launch_count);
            // Get date of first launch
            Long date_firstLaunch = preferences.getLong(PREF_DATE_FIRST_LAUNCH, 0);
            // 0 is the getLong default and means no first launch has been stored yet, so this
            // launch becomes the first.
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong(PREF_DATE_FIRST_LAUNCH, date_firstLaunch);
            }
            // Show after enough launches or enough days since the first launch
            if (launch_count >= minLaunches || System.currentTimeMillis() >= date_firstLaunch + (minDays * 86400000L)) {
                showDialog();
            }
            // The dialog is only shown here; its callbacks run after the user acts, so their
            // writes land after this commit.
            editor.commit();
        }
    }

    private void showDialog() {

        // The title's format argument is a fixed app name rather than a resource.
        String title = String.format(activity.getString(R.string.rate_renveto), "Localily");
        String message = activity.getString(R.string.rate_message);
        String positiveButtonText = activity.getString(R.string.rate_it);
        String negativeButtonText = activity.getString(R.string.remind_me_later);
        String neutralButtonText = activity.getString(R.string.no_thanks);
        AlertDialogAndNotificationUtility.showDialog(activity, message, positiveButtonText,
                neutralButtonText, negativeButtonText, this, this, this, title, -1);
    }

    private class ExceptionHandler implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler defaultExceptionHandler;
        SharedPreferences preferences;

        public ExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler, Context context) {
            preferences =  context.getSharedPreferences(APP_RATE_PREFS, Context.MODE_PRIVATE);
            defaultExceptionHandler = pDefaultExceptionHandler;
        }

        // Records the crash, then delegates to the default exception handler
        public void uncaughtException(Thread t, Throwable e) {
            preferences.edit().putBoolean(PREF_APP_HAS_CRASHED, true).commit();
            defaultExceptionHandler.uncaughtException(t, e);
        }
    }


    @Override
    public void onCancel(DialogInterface arg0) {

        // Dismissing the dialog without pressing a button counts as postponing: both counters
        // restart, so the prompt waits for another 10 launches or 10 days.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PREF_DATE_FIRST_LAUNCH, System.currentTimeMillis());
        editor.putLong(PREF_LAUNCH_COUNT, 0);
        editor.commit();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        SharedPreferences.Editor editor = preferences.edit();

        switch (which){

            // Opens the store listing through the market URI; if no app can handle it, a toast is
            // shown, and in either case prompts stop.
            case DialogInterface.BUTTON_POSITIVE:{
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    AlertDialogAndNotificationUtility.showToastMessage(activity, activity.getString(R.string.play_store_not_installed));
                }
                editor.putBoolean(PREF_DO_NOT_SHOW_AGAIN, true);
            }break;

            case DialogInterface.BUTTON_NEGATIVE:{
                // The negative button also stops all future prompts.
                editor.putBoolean(PREF_DO_NOT_SHOW_AGAIN, true);
            }break;

            case DialogInterface.BUTTON_NEUTRAL:{
                // The neutral button restarts both counters, the same as cancelling.
                editor.putLong(PREF_DATE_FIRST_LAUNCH, System.currentTimeMillis());
                editor.putLong(PREF_LAUNCH_COUNT, 0);
            }break;
        }


        // Any other which value commits an unchanged editor and only dismisses the dialog.
        editor.commit();
        dialog.dismiss();
    }
}
