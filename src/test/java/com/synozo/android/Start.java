package com.synozo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.synozo.android.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The start: does the host's part for the app under Robolectric. It starts the servers (ejabberd and the REST,
 * storage and Drive stand-in), creates the application (ApplicationStateData, from the manifest), launches the
 * launcher (SplashScreenActivity), runs the main looper, launches each activity the app starts, and prints what
 * each screen shows. Run with `mvn test-compile exec:exec@start`; -Dstart.seconds=N runs the looper N seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        if (System.getProperty("start.seconds") == null) return; // a start, not a test: only through main()
        StubServer.ensureStarted();
        try {
            Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            String shown = "";
            long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds");
            while (System.currentTimeMillis() < end) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
                Activity next = launchNext();
                if (next != null) screen = next;
                String now = describe(screen);
                if (!now.equals(shown)) System.out.println(shown = now);
                Thread.sleep(100);
            }
        } finally {
            StubServer.stop();
        }
    }

    /** Launches the activity that the app last started, as the system would; null when it started none. */
    public static Activity launchNext() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) return null;
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen's name and the texts, fields and buttons that show on it. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : "") + " ==\n");
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence hint = text.getHint() == null ? "" : text.getHint();
            String kind = view instanceof EditText ? "field" : view instanceof Button ? "button" : "text";
            if (text.getText().length() + hint.length() > 0) out.append("  [").append(kind).append("] ")
                    .append(text.getText().length() > 0 ? text.getText() : "(" + hint + ")").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
