/*
 * Controls how screens and services are started in the app. A static stack records live
 * activities: callers push on start and remove on end, and the count reads its size. The launch
 * helpers are layered overloads. They wrap a single Serializable under the key "id", or take a map
 * of extras, and pass it to a few core methods. Those methods build the Intent, set flags and
 * action, may finish the calling Activity, start the target and pick a transition. The clear-top
 * and plain launch paths also store the target's simple class name in ApplicationStateData as the
 * current activity; the bring-to-front and for-result paths do not. Service helpers start a
 * service only when ActivityManager does not list it as running.
 */
package com.synozo.android.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.synozo.android.R;
import com.synozo.android.activities.LocalPostingActivity;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.xmppservice.WivaMessageService;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class ApplicationStateManagementUtility {

    static {
		// The field below is declared after this block but has no initializer, so class
		// initialisation does not reset the stack created here when it reaches that declaration.
		try {
			activityStack = new Stack<Activity>();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Request and result codes offered to callers of startActivityForResult and setResult; nothing
	 * in this class reads them.
	 */
	public static final int ADD_GROUP_CONTACTS_REQ_CODE = 400;
    public static final int ADD_GROUP_CONTACTS_RESULT_CODE = 500;
    public static final int ADD_SELECT_CONTACTS_REQ_CODE = 401;

    /**
     * Transition modes read by launchActivityAndCloseAllAbove and launchActivityTransition.
     * DEFAULT_ANIMATION differs between them: the first leaves the system transition untouched,
     * while the second treats it like START_ANIMATION. Any unknown value follows the same path as
     * DEFAULT_ANIMATION in both.
     */
    public static final int DEFAULT_ANIMATION = 0;
    public static final int FINISH_ANIMATION = 1;
    public static final int START_ANIMATION = 2;
    public static final int NO_ANIMATION = 3;

    /**
     * Pushes onto the top of the shared stack; it shares the class lock with the other two stack
     * methods, so calls from different threads do not interleave.
     */
    public static synchronized void logActivityStart(Activity act) {
        if (activityStack != null) {
            activityStack.push(act);
        }
    }

    /**
     * Removes the first element equal to act wherever it sits, not only the top, so activities
     * that end out of order are handled. An activity that was never logged is a no-op.
     */
    public static synchronized void logActivityEnd(Activity act) {
        if (activityStack != null) {
            activityStack.remove(act);
        }
    }

    /**
     * Counts activities logged as started and not yet ended; returns 0 if the stack was never
     * created.
     */
    public static synchronized int getCurrentActivityCount() {
        if (activityStack != null) {
            return activityStack.size();
        }
        return 0;

    }

    /**
     * Created in the static block above and touched only inside the three synchronized methods.
     */
    private static Stack<Activity> activityStack;

    public static void launchActivityAndCloseEverything(final Context context, Class<?> intentClass, int animations) {
        launchActivityAndCloseEverything(context, intentClass, null, animations);
    }

    /**
     * The caller's map is modified: the target Class, which is Serializable, is stored under
     * "closeAndLaunch" so the receiving screen can tell it was launched this way. A null map is
     * replaced by a fresh one, and the launch goes through the clear-top path with no action.
     */
    public static void launchActivityAndCloseEverything(final Context context, Class<?> intentClass, Map<String, Serializable> data, int animations) {
        if (data == null) {
            data = new HashMap<String, Serializable>();
        }
        data.put("closeAndLaunch", intentClass);
        launchActivityAndCloseAllAbove(context, intentClass, data, null, animations);
    }

    /**
     * Goes through the single-Serializable overload with null data, so the dashboard intent still
     * carries an "id" extra whose value is null.
     */
    public static void showDashboard(final Context context, int animations) {
        launchActivityAndCloseAllAbove(context, LocalPostingActivity.class, animations);
    }

    public static void showDashboard(final Context context, Map<String, Serializable> data, int animation) {
        launchActivityAndCloseAllAbove(context, LocalPostingActivity.class, data, null, animation);
    }

    public static void launchActivityAndCloseAllAbove(final Context context, Class<?> intentClass, int animations) {
        launchActivityAndCloseAllAbove(context, intentClass, null, animations);
    }

    /**
     * Wraps data in a one-entry map under the key "id", with no action.
     */
    public static void launchActivityAndCloseAllAbove(final Context context, Class<?> intentClass, final Serializable data, int animations) {
        launchActivityAndCloseAllAbove(context, intentClass, "id", data, null, animations);
    }

    public static void launchActivityAndCloseAllAbove(final Context context, Class<?> intentClass, final String name, final Serializable data, final String action, int animations) {
        Map<String, Serializable> map = new HashMap<>();
        map.put(name, data);
        launchActivityAndCloseAllAbove(context, intentClass, map, action, animations);
    }

    /**
     * Logs the launch and records the target as the current activity. It then builds an Intent
     * with FLAG_ACTIVITY_CLEAR_TOP: if the target already sits in the task, every activity above
     * it is closed and the existing instance receives the intent. Each map entry becomes an extra,
     * null values included.
     */
    public static void launchActivityAndCloseAllAbove(final Context context, final Class<?> intentClass, final Map<String, Serializable> data, final String action, int animations) {
        try {
            LogUtility.info(ApplicationStateManagementUtility.class.toString(), "Closing all above " + intentClass + ", data : " + data);

            ApplicationStateData.getInstance().setCurrentActivity(intentClass.getSimpleName());
            Intent intent = new Intent(context, intentClass).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (data != null) {
                for (String key : data.keySet()) {
                    intent.putExtra(key, data.get(key));
                }
            }

            if (action != null) {
                intent.setAction(action);
            }
            // The caller is finished only when it is an Activity of a different class, compared by
            // canonical name; relaunching the same screen keeps it alive so the clear-top flag can
            // reuse it. finish() only schedules the close, so the start below still runs from this
            // context.
            if (context instanceof Activity && !context.getClass().getCanonicalName().equals(intentClass.getCanonicalName())) {
                ((Activity) context).finish();
            }
            context.startActivity(intent);
            // overridePendingTransition has to follow startActivity to apply to this launch, and
            // it needs an Activity, so a plain Context always gets the system default.
            // DEFAULT_ANIMATION and unknown values make no override here.
            if (context instanceof Activity) {
                if (animations == FINISH_ANIMATION) {
                    ((Activity) context).overridePendingTransition(R.anim.finish_enter, R.anim.finish_exit);
                } else if (animations == START_ANIMATION) {
                    ((Activity) context).overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
                } else if (animations == NO_ANIMATION) {
                    ((Activity) context).overridePendingTransition(0, 0);
                }
            }
        } catch (WindowManager.BadTokenException e) {
            // Only BadTokenException, raised when the window token is no longer valid, is caught
            // and logged; other failures, such as an undeclared target activity, propagate to the
            // caller.
            LogUtility.error(ApplicationStateManagementUtility.class.toString(), "Error occured while trying to launch activity : " + intentClass, e);
        }
    }

    public static void launchOrBringActivityToFront(final Context context, final Class<?> intentClass) {
        launchOrBringActivityToFront(context, intentClass, null);
    }

    /**
     * REORDER_TO_FRONT moves an existing instance of the target in this task to the front instead
     * of creating another. SINGLE_TOP stops a new copy being stacked when the target is already on
     * top. Unlike the clear-top path, nothing is finished, no transition is chosen and
     * ApplicationStateData is not updated.
     */
    public static void launchOrBringActivityToFront(final Context context, final Class<?> intentClass, final Map<String, Serializable> data) {
        try {
            LogUtility.info(ApplicationStateManagementUtility.class.toString(), "Bringing activity to front " + intentClass + ", data : " + data);

            Intent intent = new Intent(context, intentClass).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (data != null) {
                for (String key : data.keySet()) {
                    intent.putExtra(key, data.get(key));
                }
            }

            context.startActivity(intent);
        } catch (WindowManager.BadTokenException e) {
            LogUtility.error(ApplicationStateManagementUtility.class.toString(), "Error occured while trying to launch activity : " + intentClass, e);
        }
    }

    /**
     * Same flags with a single named extra; this variant does not log the launch.
     */
    public static void launchOrBringActivityToFront(final Context context, final Class<?> intentClass, final String name, final Serializable data) {
        try {
            Intent intent = new Intent(context, intentClass).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(name, data);

            context.startActivity(intent);
        } catch (WindowManager.BadTokenException e) {
            LogUtility.error(ApplicationStateManagementUtility.class.toString(),
                    "Error occured while trying to launch activity : " + intentClass, e);
        }
    }

    /**
     * The launchActivity and launchActivityForResult overloads from here on only fill defaults: a
     * lone Serializable goes under "id" and a missing action is null.
     */
    public static void launchActivity(final Context context, final Class<?> intentClass, final Serializable data) {
        launchActivity(context, intentClass, "id", data, null);
    }

    public static void launchActivityForResult(Activity context, int req, final Class<?> intentClass, final Serializable data) {
        launchActivityForResult(context, req, intentClass, "id", data, null);
    }

    public static void launchActivityForResult(Activity context, int req, final Class<?> intentClass, final String action) {
        launchActivityForResult(context, req, intentClass, "id", null, action);
    }

    public static void launchActivity(final Context context, final Class<?> intentClass, final Serializable data, final String action) {
        launchActivity(context, intentClass, "id", data, action);
    }

    public static void launchActivityForResult(final Activity context, int req, final Class<?> intentClass, final Serializable data, final String action) {
        launchActivityForResult(context, req, intentClass, "id", data, action);
    }

    public static void launchActivity(final Context context, final Class<?> intentClass, final String name, final Serializable data, final String action) {
        final Map<String, Serializable> map = new HashMap<>();
        map.put(name, data);
        launchActivity(context, intentClass, map, action);
    }

    public static void launchActivityForResult(final Activity context, int req, final Class<?> intentClass, final String name, final Serializable data, final String action) {
        final Map<String, Serializable> map = new HashMap<>();
        map.put(name, data);
        launchActivityForResult(context, req, intentClass, map, action);
    }

    public static void launchActivity(final Context context, final Class<?> intentClass) {
        // The cast picks the Map overload; a bare null would match both the Serializable and the
        // Map four-argument overloads and not compile.
        launchActivity(context, intentClass, (Map<String, Serializable>) null, null);
    }

    public static void launchActivitySerializedExtra(final Context context, final Class<?> intentClass, final Map<String, Serializable> data) {
        launchActivity(context, intentClass, data, null);
    }

    public static void launchActivityForResult(final Activity context, int req, final Class<?> intentClass) {
        // Cast needed for the same reason: the five-argument Serializable and Map overloads would
        // otherwise both match.
        launchActivityForResult(context, req, intentClass, (Map<String, Serializable>) null, null);
    }

    /**
     * Builds an Intent with no component, holding only the extras and action;
     * launchActivityTransition sets the target class later with setClass.
     */
    public static void launchActivity(final Context context, final Class<?> intentClass, final Map<String, Serializable> data, final String action) {
        try {
            LogUtility.info(ApplicationStateManagementUtility.class.toString(), "Launching activity " + intentClass + ", data : " + data);
            Intent intent = new Intent();
            if (data != null) {
                for (String key : data.keySet()) {
                    intent.putExtra(key, data.get(key));
                }
            }
            if (action != null) {
                intent.setAction(action);
            }
            launchActivity(context, intentClass, intent);
        } catch (WindowManager.BadTokenException e) {
            LogUtility.error(ApplicationStateManagementUtility.class.toString(), "Error occured while trying to launch activity : " + intentClass, e);
        }
    }

    public static void launchActivity(final Context context, final Class<?> intentClass, Intent intent) {
        // Uses DEFAULT_ANIMATION, which launchActivityTransition turns into the start transition.
        launchActivityTransition(context, intentClass, intent, DEFAULT_ANIMATION);
    }

    /**
     * Records the target as the current activity before starting it. Any animation value other
     * than FINISH, NO or START falls to the final branch and plays the start transition, so plain
     * launches from an Activity always animate.
     */
    public static void launchActivityTransition(final Context context, final Class<?> intentClass, Intent intent, int animations) {
        try {
            ApplicationStateData.getInstance().setCurrentActivity(intentClass.getSimpleName());
            intent.setClass(context, intentClass);
            context.startActivity(intent);
            if (context instanceof Activity) {
                if (animations == FINISH_ANIMATION) {
                    ((Activity) context).overridePendingTransition(R.anim.finish_enter, R.anim.finish_exit);
                } else if (animations == START_ANIMATION) {
                    ((Activity) context).overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
                } else if (animations == NO_ANIMATION) {
                    ((Activity) context).overridePendingTransition(0, 0);
                } else {
                    ((Activity) context).overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
                }
            }
        } catch (WindowManager.BadTokenException e) {
            LogUtility.error(ApplicationStateManagementUtility.class.toString(), "Error occured while trying to launch activity : " + intentClass, e);
        }
    }

    /**
     * Needs an Activity because the result returns to its onActivityResult with req as the request
     * code. This path sets no transition and does not update the current activity.
     */
    public static void launchActivityForResult(final Activity context, int req, final Class<?> intentClass, final Map<String, Serializable> data, final String action) {
        try {
            LogUtility.info(ApplicationStateManagementUtility.class.toString(), "Launching activity " + intentClass + ", data : " + data);
            Intent intent = new Intent(context, intentClass);
            if (data != null) {
                for (String key : data.keySet()) {
                    intent.putExtra(key, data.get(key));
                }
            }
            if (action != null) {
                intent.setAction(action);
            }
            context.startActivityForResult(intent, req);
        } catch (WindowManager.BadTokenException e) {
            LogUtility.error(ApplicationStateManagementUtility.class.toString(), "Error occured while trying to launch activity : " + intentClass, e);
        }
    }

    /**
     * Ends this app's own process at once by its pid; no activity is finished and no lifecycle
     * callback runs first.
     */
    public static void killProcess() {
        LogUtility.info(ApplicationStateManagementUtility.class.toString(), "Killing process");
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Skipped for a null context or when the service is already listed as running, so repeated
     * calls do not resend the start intent.
     */
    public static void startService(Class<?> serviceClass, Context context) {
        if (context != null && !isServiceRunning(serviceClass, context)) {
            context.startService(new Intent().setClass(context, serviceClass));
        }
    }

    /**
     * Same guard, but the intent carrying the action goes to WivaMessageService.enqueueWork rather
     * than Context.startService, whichever serviceClass is named.
     */
    public static void startService(Class<?> serviceClass, Context context, String action) {
        if (context != null && !isServiceRunning(serviceClass, context)) {
            WivaMessageService.enqueueWork(context, new Intent().setClass(context, serviceClass).setAction(action));
        }
    }

    /**
     * Compares the fully qualified class name with each running service ActivityManager reports;
     * Integer.MAX_VALUE asks for the whole list. Returns false for a null context.
     */
    public static boolean isServiceRunning(Class<?> serviceClass, final Context context) {
        if (context != null) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The finish transition is requested right after finish() so that it applies to this close.
     */
    public static void finishActivity(Activity context) {
        context.finish();
        context.overridePendingTransition(R.anim.finish_enter, R.anim.finish_exit);
    }


    /* Watch video in external player */
    public static void openVideoPlay(Activity context, String videoPath) {
        Uri videoUri = Uri.parse(videoPath);
        Intent videoIntent = new Intent(Intent.ACTION_VIEW, videoUri);
        File videoFile = new File(videoPath);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", videoFile);
        } else {
            uri = Uri.fromFile(videoFile);
        }

        videoIntent.setDataAndType(uri, "video/*");
        videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(videoIntent);
    }
}
