package com.synozo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;

import com.synozo.android.activities.GroupManager;
import com.synozo.android.activities.IncomingMessage;
import com.synozo.android.activities.SplashScreenActivity;
import com.synozo.android.bal.RequestBAL;
import com.synozo.android.connection.XmppClient;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.utils.AdUtility;
import com.synozo.android.utils.AwsUtil;
import com.synozo.android.utils.ConnectivityUtility;
import com.synozo.android.utils.LocationUtility;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.HttpsURLConnection;

import stubserver.StubServer;

/**
 * The start: does the host's part for the app under Robolectric. It starts the servers (ejabberd and the REST,
 * storage and Drive stand-in), creates the application (ApplicationStateData, from the manifest), launches the
 * launcher (SplashScreenActivity), runs the main looper, launches each activity the app starts, runs the services it
 * starts (runServices), and prints what each screen shows. Run with `mvn test-compile exec:exec@start`; -Dstart.seconds=N runs the looper N seconds.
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
            boot();
            Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            String shown = "";
            long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds");
            while (System.currentTimeMillis() < end) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
                runServices();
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

    /**
     * The device's part when the app's process starts: a new process (Robolectric makes a new application for each
     * test but keeps the app's static fields from the test before: the singletons, cached application and request
     * keys, the location helper's manager, callback and time-out, the storage client that a new process starts without
     * are reset, the last test's XMPP connection is closed and its REST requests' results dropped), the content
     * providers that the manifest declares (androidx.startup's InitializationProvider starts ProcessLifecycleOwner,
     * which tells the app when it comes to the foreground), the Android key store (KeyStoreStandIn) and Android's default
     * host name check. Call it at a test's start, before the first activity.
     */
    public static void boot() throws Exception {
        XmppClient.removeInstance();
        // the last process's requests (AsyncTasks) end with it: their threads finish, their results never reach the new one
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (long end = System.currentTimeMillis() + 20000; pool.getActiveCount() + pool.getQueue().size() > 0
                && System.currentTimeMillis() < end; ) Thread.sleep(20);
        Method results = AsyncTask.class.getDeclaredMethod("getMainHandler");
        results.setAccessible(true);
        ((Handler) results.invoke(null)).removeCallbacksAndMessages(null);
        ApplicationStateData app = ApplicationStateData.getInstance();
        for (Field field : RequestBAL.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) fresh(RequestBAL.class, field.getName(), null);
        }
        Object[][] fresh = {{RequestBAL.class, "data", app}, {IncomingMessage.class, "applicationStateData", app},
                {IncomingMessage.class, "msgCount", 0}, {IncomingMessage.class, "notificationSummaryText", ""},
                {IncomingMessage.class, "messageStack", Collections.synchronizedMap(new HashMap<>())},
                {IncomingMessage.class, "notificationMessageList", Collections.synchronizedList(new ArrayList<>())},
                {GroupManager.class, "instance", null}, {AdUtility.class, "instance", null},
                {ConnectivityUtility.class, "instance", null}, {ConnectivityUtility.class, "networkReachable", false},
                {ConnectivityUtility.class, "lastNetworkName", ""}, {LocationUtility.class, "locationManager", null},
                {LocationUtility.class, "locationResult", null}, {LocationUtility.class, "gps_enabled", false},
                {LocationUtility.class, "network_enabled", false}, {AwsUtil.class, "sS3Client", null},
                {AwsUtil.class, "sTransferUtility", null}, {AwsUtil.class, "awsCredentials", null}};
        for (Object[] field : fresh) fresh((Class<?>) field[0], (String) field[1], field[2]);
        org.greenrobot.eventbus.EventBus.getDefault().removeAllStickyEvents(); // the last process's events (sample posts synced)
        if (fresh(LocationUtility.class, "timer1", null) instanceof Timer timer) timer.cancel(); // its location time-out
        // androidx.startup runs its initializers again; ProcessLifecycleOwner (one for the JVM) starts in the background
        fresh(AppInitializer.class, "sInstance", null);
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        for (Object[] f : new Object[][]{{"mStartedCounter", 0}, {"mResumedCounter", 0}, {"mPauseSent", true}, {"mStopSent", true}}) {
            Field field = ProcessLifecycleOwner.class.getDeclaredField((String) f[0]);
            field.setAccessible(true);
            field.set(owner, f[1]);
        }
        if (owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
            ((LifecycleRegistry) owner.getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        Field db = DBAdapter.class.getDeclaredField("context");
        db.setAccessible(true);
        if (db.get(DBAdapter.getInstance()) != app.getAppContext()) fresh(DBAdapter.class, "instance", null); // the last test's database
        KeyStoreStandIn.install();
        // Android's default host name check for TLS (the JVM's refuses every name): the app checks ejabberd's with it
        HttpsURLConnection.setDefaultHostnameVerifier(com.android.okhttp.internal.tls.OkHostnameVerifier.INSTANCE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0)); // the device plays any sound: 1 s
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
        Robolectric.buildContentProvider(Downloads.class).create("downloads");
        PackageInfo system = new PackageInfo(); // the system's downloads app, which runServices stands in for
        system.packageName = "com.android.providers.downloads";
        shadowOf(app.getPackageManager()).installPackage(system);
    }

    private static Object fresh(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }

    private static Application host;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Set<ConnectivityManager.NetworkCallback> told = new HashSet<>();
    private static int starts;

    /**
     * Runs what the system would run for the app: the work enqueued for a JobIntentService (Robolectric's JobScheduler
     * keeps the job but drops its work item: the service is created, its work runs on a thread of its own, then it is
     * destroyed, as when its job finishes), the services started with startService (one instance a service, which
     * gets each start), the downloads asked of DownloadManager (fetched, then DOWNLOAD_COMPLETE), and a network callback's first onAvailable for the active network, which a device sends when
     * the callback is registered. Other scheduled jobs stay pending.
     */
    public static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (host != app) {
            host = app;
            services.clear();
            told.clear();
        }
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            Class<?> type = Class.forName(job.getService().getClassName());
            if (!JobIntentService.class.isAssignableFrom(type)) continue;
            scheduler.cancel(job.getId());
            ServiceController<? extends Service> service = Robolectric.buildService(type.asSubclass(Service.class)).create();
            Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            work.setAccessible(true);
            Exception[] failed = new Exception[1];
            Thread worker = new Thread(() -> {
                try {
                    work.invoke(service.get(), new Intent().setComponent(job.getService()));
                } catch (Exception e) {
                    failed[0] = e;
                }
            });
            worker.start();
            worker.join();
            service.destroy();
            if (failed[0] != null) throw failed[0];
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = services.computeIfAbsent(type.getName(), n -> Robolectric.buildService(type).create());
            service.withIntent(intent).startCommand(0, ++starts);
        }
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        for (long id = 0; id < downloads.getRequestCount(); id++) { // Robolectric numbers them from 0
            if (downloads.getRequest(id) == null) continue;
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
            if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL || request.getStatus() == DownloadManager.STATUS_FAILED) continue;
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, Downloads.file(id).toPath(), StandardCopyOption.REPLACE_EXISTING);
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                request.setStatus(DownloadManager.STATUS_FAILED);
            }
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(network).getNetworkCallbacks()) {
            if (told.add(callback)) callback.onAvailable(network.getActiveNetwork());
        }
    }

    /** The system's downloads provider: the files that runServices fetched for DownloadManager, by download id. */
    public static class Downloads extends ContentProvider {
        static File file(long id) {
            File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "downloads");
            dir.mkdirs();
            return new File(dir, String.valueOf(id));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Does the host's part until the condition holds (30 s at most): runs the main looper with its clock (delayed
     * posts come due), the services the app started (runServices) and the activity it started last (launchNext).
     * Returns the last activity launched meanwhile, or null.
     */
    public static Activity runUntil(String what, java.util.function.BooleanSupplier condition) {
        Activity[] last = new Activity[1];
        Await.until(what, () -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                runServices();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            Activity next = launchNext();
            if (next != null) last[0] = next;
            return condition.getAsBoolean();
        });
        return last[0];
    }

    /**
     * Does the host's part until the app is online: logged in to XMPP, and its first presence back from the server. The
     * server routes a message to the app's session only from then on; before, it keeps it for the next login.
     */
    public static void online() {
        runUntil("the app online", () -> {
            org.jivesoftware.smack.tcp.XMPPTCPConnection c = XmppClient.getInstance().getXMPPConnection();
            return c != null && c.isAuthenticated()
                    && org.jivesoftware.smack.roster.Roster.getInstanceFor(c).getPresence(c.getUser().asBareJid()).isAvailable();
        });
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
