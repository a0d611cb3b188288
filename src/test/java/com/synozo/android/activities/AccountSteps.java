package com.synozo.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renveto.clientapi.RenvetoAPIImpl;
import com.renveto.clientapi.RenvetoResponseHandler;
import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.DeviceInfo;
import com.renveto.clientapi.bean.DeviceRegistrationResponse;
import com.renveto.clientapi.bean.Request;
import com.renveto.clientapi.bean.Response;
import com.renveto.clientapi.bean.UserInfoRequest;
import com.synozo.android.Await;
import com.facebook.AccessToken;
import com.soundcloud.android.crop.CropImageActivity;
import com.synozo.android.R;
import com.synozo.android.Start;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** The host's and the user's part in the account jobs' tests: screens followed as the system starts them, taps, typing. */
final class AccountSteps {

    static final String PASSWORD = "Secret123!";
    static Activity screen;
    private static final Map<Activity, ActivityController<?>> running = new HashMap<>();

    private AccountSteps() {
    }

    /** A new install: the app's process starts (Start.boot) with no data and the user opens it from the launcher. */
    static Activity launch() throws Exception {
        DBAdapter.getInstance().deleteDB();
        AccessToken.setCurrentAccessToken(null);
        return restart();
    }

    /** The app's process ends and starts again (its data stays); the user opens it from the launcher. */
    static Activity restart() throws Exception {
        ApplicationStateData.getInstance().clearData();
        running.clear();
        Start.boot();
        return screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    }

    static String fresh(String prefix) {
        return prefix + System.nanoTime() % 1000000000L;
    }

    /** From the first-run screen, the user logs in with a name (or e-mail) and the password, and lands on a screen. */
    static <T extends Activity> T logIn(String user, Class<T> lands) throws Exception {
        launch();
        click(R.id.btnLogin);
        next(LoginActivity.class);
        type(R.id.username, user);
        type(R.id.password, PASSWORD);
        click(R.id.login);
        return next(lands);
    }

    /** The user opens a screen (from the settings or the main screen's menus). */
    static <T extends Activity> T launchScreen(Class<T> type) {
        return type.cast(screen = Robolectric.buildActivity(type).setup().get());
    }

    /** The screen registers the device as it opens, while the user fills its form: sign-up waits for that reply (the api key). */
    static void deviceRegistered() {
        Await.until("the device's registration", () -> ApplicationStateData.getInstance().getDeviceRegistrationBean() != null);
    }

    /** Runs the main looper (and its clock) for the given time. */
    static void idle(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep();
        }
    }

    /** Waits until the app starts the given screen, launches it as the system would and makes it the current screen. */
    static <T extends Activity> T next(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        List<String> others = new ArrayList<>();
        try {
            Await.until(type.getSimpleName(), 60000, () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                    if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) started[0] = i;
                    else others.add(String.valueOf(i.getComponent()));
                }
                return started[0] != null;
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " (started: " + others + ") on " + describe(), e);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, started[0]).setup();
        running.put(controller.get(), controller);
        screen = controller.get();
        return type.cast(screen);
    }

    /** Hands a finished screen's result back to the screen that started it for a result, as the system does (and ends the finished one). */
    static void returnResult(Activity child, Activity parent) {
        running.remove(child).destroy();
        Intent started = shadowOf(parent).getNextStartedActivityForResult().intent;
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        screen = parent;
    }

    static void click(int id) {
        View view = screen.findViewById(id);
        assertNotNull("view " + id + " on " + screen.getClass().getSimpleName(), view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(int id) {
        TextView view = screen.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** The message of the dialog on top, which is then closed with the given button (0: none). */
    static String dialog(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a dialog", dialog);
        return dialog(dialog, button);
    }

    /** The dialogs read so far (one closed with no button still shows). */
    private static final Set<Dialog> read = Collections.newSetFromMap(new WeakHashMap<>());

    private static String dialog(AlertDialog dialog, int button) {
        read.add(dialog);
        String message = String.valueOf(shadowOf(dialog).getMessage());
        if (button != 0) dialog.getButton(button).performClick();
        ShadowAlertDialog.reset();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** Waits until the screen shows a dialog other than a progress dialog. */
    static String awaitDialog(int button) {
        AlertDialog[] shown = new AlertDialog[1];
        Await.until("a dialog", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) { // not only the latest: a progress dialog may open after it
                if (d instanceof AlertDialog && d.isShowing() && !(d instanceof ProgressDialog) && !read.contains(d)) shown[0] = (AlertDialog) d;
            }
            return shown[0] != null;
        });
        return dialog(shown[0], button);
    }

    /** The user signs up (or logs in) on another device: the REST calls that device's app makes. */
    static String elsewhere(String name, boolean signUp) {
        return elsewhere(name, null, signUp);
    }

    static String elsewhere(String name, String number, boolean signUp) {
        RenvetoAPIImpl api = new RenvetoAPIImpl(RenvetoManager.getAuthenticationServer(), "/", RenvetoManager.getEnvironment(),
                RuntimeEnvironment.getApplication());
        DeviceInfo device = new DeviceInfo();
        device.setDeviceId(fresh("device"));
        device.setAppAdId("other");
        DeviceRegistrationResponse key = (DeviceRegistrationResponse) call(h -> api.requestApiKey(new Request(device), h));
        UserInfoRequest user = new UserInfoRequest();
        user.setApiKey(key.getApiKey());
        user.setUserName(name);
        user.setPassword(PASSWORD);
        user.setEmail(name + "@mail.example");
        user.setNumber(number);
        assertEquals("000", call(h -> (signUp ? (Consumer<RenvetoResponseHandler>) r -> api.register(new Request(user), r)
                : (Consumer<RenvetoResponseHandler>) r -> api.login(new Request(user), r)).accept(h)).getStatus());
        return name;
    }

    private static BaseResponse call(Consumer<RenvetoResponseHandler> send) {
        AtomicReference<Response> reply = new AtomicReference<>();
        send.accept(reply::set);
        Await.until("the reply", () -> reply.get() != null);
        return reply.get().getBody();
    }

    /** What the server sent to an e-mail address or phone number (a temporary password, a PIN). */
    static String outbox(String address) throws Exception {
        try (InputStream in = new URL("https://as.chatapp.example/outbox/" + address.replace("+", "%2B")).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The device's camera app (with the app's camera and storage permissions granted). */
    static void installCamera() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        PackageInfo info = new PackageInfo();
        info.packageName = camera.getPackageName();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = camera.getPackageName();
        info.applicationInfo.nonLocalizedLabel = "Camera";
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The user picks the camera in the screen's picture dialog and takes a photo; the camera app writes it and returns. */
    static void takePhoto() throws Exception {
        Await.until("the picture dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView() != null);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.reset();
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(40, 120, 200));
        try (OutputStream out = screen.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The HTTP status of a GET, as a browser would see it. */
    static int status(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /** The user picks the camera in the picture dialog; the photo is taken, cropped and handed back to the screen. */
    static void takeCroppedPhoto() throws Exception {
        Activity asked = screen;
        takePhoto();
        CropImageActivity crop = next(CropImageActivity.class);
        idle(500); // the photo loads
        click(R.id.btn_done);
        Await.until("the crop", crop::isFinishing);
        returnResult(crop, asked);
    }

    static String describe() {
        return Start.describe(screen);
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
