/*
 * Drives the app's image screens end to end under Robolectric: each test builds the screen that
 * starts a job (album picker, adding screen, editor, chat or post viewer, contact info), clicks
 * through its views and passes each finished screen's result back to its starter with result. The
 * tests then check the Media objects or intents that come out. Before every test, setUp boots the
 * app, grants storage permissions, installs the media store and signs a fresh user up against the
 * stub server, which is started once per class. Files are checked by their decoded bounds through
 * size, and turns and zooms are read from matrices through turn and scale. await moves the main
 * looper's clock forward while it polls, so delayed work on that looper gets to run.
 */
package com.synozo.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renveto.clientapi.RenvetoAPIImpl;
import com.renveto.clientapi.RenvetoResponseHandler;
import com.renveto.clientapi.bean.AvatarUploadResponse;
import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.DeviceRegistrationResponse;
import com.renveto.clientapi.bean.Request;
import com.renveto.clientapi.bean.Response;
import com.renveto.clientapi.bean.UserInfoRequest;
import com.renveto.clientapi.bean.UserRegisterResponse;
import com.soundcloud.android.crop.CropImageActivity;
import com.synozo.android.Accounts;
import com.synozo.android.Await;
import com.synozo.android.MediaStoreStandIn;
import com.synozo.android.R;
import com.synozo.android.Start;
import com.synozo.android.bal.DeviceRegistrationBAL;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.beans.Login;
import com.synozo.android.beans.Media;
import com.synozo.android.beans.MediaBucket;
import com.synozo.android.beans.MyPostMedia;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.utils.AwsUtil;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.UIUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * Pick, edit and view images: from the screens that start each job, with images the test makes in the media store.
 * Robolectric's default graphics keep sizes but paint no pixels: the edits are checked by the sizes of the files
 * that come back and by the transforms the code computes.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * The media store installed anew in setUp; tests register their JPEGs in it under an album
     * name, and add returns the id that rotatesAPhotoBeforeSending puts on its Media.
     */
    private MediaStoreStandIn media;

    /**
     * Runs once before any setUp, because signUp sends REST requests that the stub server must
     * answer.
     */
    @BeforeClass
    public static void servers() throws Exception {
        StubServer.ensureStarted();
    }

    @Before
    public void setUp() throws Exception {
        Start.boot();
        // Granted before any screen or helper touches external storage: jpeg writes there and the
        // pickers read the media store.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        media = MediaStoreStandIn.install();
        // Runs last, after the boot and the media store are in place, so each test starts with a
        // signed-up, logged-in user.
        signUp();
    }

    /** A signed-up user: the device registered and the REST sign-up's reply made into the app's Login and stored as UserRegistrationBAL does, then the app set up as RegisterWelcomeActivity goes on. */
    static Login signUp() {
        // The remainder of nanoTime modulo 1000000000 adds up to nine digits to the prefix, so
        // repeated sign-ups are unlikely to ask for the same user name.
        String name = "media" + System.nanoTime() % 1000000000L;
        RenvetoAPIImpl api = new RenvetoAPIImpl(RenvetoManager.getAuthenticationServer(), "/", RenvetoManager.getEnvironment(),
                ApplicationStateData.getInstance());
        Accounts.Reply device = new Accounts.Reply();
        // The device registration comes first because its reply carries the api key that the
        // sign-up request is sent with.
        new DeviceRegistrationBAL(ApplicationStateData.getInstance(), device).postServerRequest();
        DeviceRegistrationResponse key = (DeviceRegistrationResponse) device.ok("the api key");
        UserInfoRequest user = new UserInfoRequest();
        user.setApiKey(key.getApiKey());
        user.setUserName(name);
        user.setPassword("secret1");
        // Blocks through call until the register handler fires, then casts the body to the sign-up
        // reply.
        UserRegisterResponse reply = (UserRegisterResponse) call(h -> api.register(new Request(user), h));
        // Status "000" is the success the test expects; on any other status the server's message
        // becomes the failure text.
        assertEquals(reply.getMessage(), "000", reply.getStatus());
        Login login = new Login(reply, name, "secret1");
        // The login is set in the app state and stored as the local user before initializeApp
        // runs, so that setup runs with this user in place.
        ApplicationStateData.getInstance().setLogin(login);
        DBAdapter.getInstance().insertLocalUser(login);
        RenvetoManager.initializeApp(ApplicationStateData.getInstance());
        return login;
    }

    /**
     * Turns the callback API into a blocking call: the handler only stores the Response in an
     * AtomicReference, which can be written and read across threads, and Await.until polls until
     * it is non-null. The body is then returned as it is.
     */
    private static BaseResponse call(Consumer<RenvetoResponseHandler> send) {
        AtomicReference<Response> reply = new AtomicReference<>();
        send.accept(reply::set);
        Await.until("the REST reply", () -> reply.get() != null);
        return reply.get().getBody();
    }

    /** Runs the main looper until the condition holds, with the clock going on (Picasso's dispatcher batches with a delay). */
    static void await(String what, BooleanSupplier condition) {
        Await.until(what, () -> {
            // Each poll idles the main looper for 100 ms of simulated time, so posts delayed by up
            // to that much become due. A plain idle would leave delayed messages waiting forever.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** A JPEG of this size in a folder of external storage. */
    public static File jpeg(String folder, String name, int width, int height) throws Exception {
        // A solid blue ARGB_8888 bitmap of exactly width by height pixels; the tests rely on its
        // size, not its colour.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        // The result of mkdirs is ignored, so an existing folder is fine. FileOutputStream
        // truncates a file left by an earlier run.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 JPEG; the decoded bounds of the file then equal width and height, for
            // example 60x30 for jpeg(..., 60, 30).
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /**
     * Reports an image file's size as "WIDTHxHEIGHT", such as "40x80" for a photo turned a
     * quarter.
     */
    public static String size(String path) {
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Decodes only the header: outWidth and outHeight are filled in and no pixels are
        // allocated. If the file cannot be decoded, both stay -1 and the result is "-1x-1".
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, size);
        return size.outWidth + "x" + size.outHeight;
    }

    /** Hands a finished screen's result to the screen that started it, as the system does. */
    static void result(Activity from, Activity to) {
        // A result is only handed on once the screen has actually finished, as the system would
        // require.
        assertTrue(from.getClass().getSimpleName() + " finished", from.isFinishing());
        // The finished screen's own start intent lets the shadow match it to the
        // startActivityForResult call of 'to' and find the request code. The result code and data
        // then reach the onActivityResult of 'to'.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Taps the view with this id in an adapter view's row, as the adapter binds it. */
    static void tap(AdapterView<?> list, int position, int id) {
        // A null convertView makes the adapter build and bind a fresh row for that position, with
        // the click listeners it sets while binding. The row is not the one on screen.
        View row = list.getAdapter().getView(position, null, list);
        (id == 0 ? row : row.findViewById(id)).performClick();
    }

    /**
     * True once the view with this id exists in the current layout and has a drawable. It is false
     * while an editing mode's view is not yet inflated or its image has not arrived.
     */
    static boolean shows(Activity activity, int id) {
        ImageView view = activity.findViewById(id);
        return view != null && view.getDrawable() != null;
    }

    static String text(Activity activity, int id) {
        // Throws if the id is not in the layout or is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The editor's bottom bar: cancel, rotate, filter, crop, doodle, caption, send. */
    static View bar(Activity edit, int index) {
        // Indexes follow the child order of the toolbar; getChildAt gives null past the last
        // child.
        return ((ViewGroup) edit.findViewById(R.id.bottomToolbar)).getChildAt(index);
    }

    static Media photo(File file) {
        // The absolute file path goes into the relative path field; this is how the tests hand
        // files to the screens.
        Media m = new Media();
        m.setRelativePath(file.getAbsolutePath());
        m.setFileType(Media.FileTypes.PHOTO);
        return m;
    }

    /** The editor as ImageAddingActivity.edit opens it (no action). */
    private static Activity editor(File file) {
        // setup takes the editor through create, start and resume, with the Media serialized under
        // the "id" extra.
        return Robolectric.buildActivity(ImageEditingActivityNew.class, new Intent(RuntimeEnvironment.getApplication(),
                ImageEditingActivityNew.class).putExtra("id", photo(file))).setup().get();
    }

    /** Sends from the editor; the edited media that comes back. */
    private static Media send(Activity edit) {
        // Waits for the editor to finish, because the edited file is written before the result is
        // set. Then it requires RESULT_OK and reads the edited Media from the result intent.
        edit.findViewById(R.id.bottomSendButton).performClick();
        await("the edited image", edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        return (Media) shadowOf(edit).getResultIntent().getSerializableExtra(ImageAddingActivity.EDITED_MEDIA_RECEIVED_KEY);
    }

    /** The rotation of the bitmap that the rotate screen shows, in degrees, from the matrix it was made with. */
    private static long turn(Activity edit) {
        // The bitmap shown on the rotate screen was made with a matrix; the shadow bitmap records
        // that matrix.
        Bitmap shown = ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.imageEditingView)).getDrawable()).getBitmap();
        float[] m = new float[9];
        ((ShadowLegacyBitmap) shadowOf(shown)).getCreatedFromMatrix().getValues(m);
        // For a turn of angle t with scale s, MSCALE_X is s·cos t and MSKEW_Y is s·sin t, so atan2
        // gives t whatever the scale. For 90°: atan2(1, 0) is π/2, which is 90. Rounding absorbs
        // float error such as 89.99999.
        return Math.round(Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])));
    }

    @Test
    public void picksAPhotoFromAnAlbumToSend() throws Exception {
        // Two photos in Beach and one in Camera. dune is added before sea, and the picker then
        // lists sea first.
        File sea = jpeg("DCIM/Beach", "sea.jpg", 64, 48);
        File dune = jpeg("DCIM/Beach", "dune.jpg", 64, 48);
        media.add(dune, 1, "Beach");
        media.add(sea, 1, "Beach");
        media.add(jpeg("DCIM/Camera", "cam.jpg", 32, 32), 1, "Camera");
        // the chat's photo button (ChatBaseActivity.openGallery)
        Activity albums = Robolectric.buildActivity(MediaGalleryAlbumsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MediaGalleryAlbumsActivity.class).setAction("actionViewImage")).setup().get();
        GridView grid = albums.findViewById(R.id.gallery);
        // The album list loads off the main thread, so the test waits for all three buckets: the
        // combined one plus one per album.
        await("the albums", () -> grid.getAdapter().getCount() == 3);
        List<String> names = new ArrayList<>();
        // Each bucket becomes "name count", so the order and the counts are checked in one string.
        for (int i = 0; i < 3; i++) names.add(((MediaBucket) grid.getAdapter().getItem(i)).getDisplayName() + " " + ((MediaBucket) grid.getAdapter().getItem(i)).getCount());
        assertEquals("[All pictures 3, Camera 1, Beach 2]", names.toString());
        // Position 2 is Beach, as the order asserted above shows.
        tap(grid, 2, R.id.image_view);
        Activity pick = Start.launchNext();
        GridView photos = pick.findViewById(R.id.gallery);
        assertEquals(2, photos.getAdapter().getCount());
        tap(photos, 0, R.id.image_view); // the newest first
        Activity adding = Start.launchNext();
        // one more from the same album: the strip's add cell opens the picker in multi-select
        AdapterView<?> strip = adding.findViewById(R.id.effectsGallery);
        assertEquals(2, strip.getAdapter().getCount());
        // The strip holds the picked photo at 0 and the add cell at 1.
        tap(strip, 1, R.id.galleryItemSmallParent);
        Activity more = Start.launchNext();
        GridView again = more.findViewById(R.id.gallery);
        assertEquals("1 of 5 selected", text(more, R.id.titleTextBar)); // the photo already picked
        // Position 1 of the Beach grid is dune, the photo not picked yet.
        tap(again, 1, R.id.image_view);
        assertEquals("2 of 5 selected", text(more, R.id.titleTextBar));
        ((ViewGroup) more.findViewById(R.id.titleTextBar).getParent()).getChildAt(2).performClick(); // done
        // Results travel back up the chain in launch order reversed: multi-select to adding,
        // adding to the album's picker, picker to the album list.
        result(more, adding);
        adding.findViewById(R.id.bottomRightButton).performClick();
        result(adding, pick);
        result(pick, albums);
        // what ChatBaseActivity.shareGalleryMedia receives, to hand to MessageSendingIService
        assertEquals(Activity.RESULT_OK, shadowOf(albums).getResultCode());
        List<Media> sent = (List<Media>) shadowOf(albums).getResultIntent().getSerializableExtra(ImageAddingActivity.MEDIA_SENT_BACK_KEY);
        assertEquals(2, sent.size());
        // The first picked photo comes first and the one added from the strip second.
        assertEquals(sea.getAbsolutePath(), sent.get(0).getRelativePath());
        assertEquals(dune.getAbsolutePath(), sent.get(1).getRelativePath());
    }

    @Test
    public void rotatesAPhotoBeforeSending() throws Exception {
        File wide = jpeg("DCIM/Camera", "wide.jpg", 80, 40);
        Media taken = photo(wide);
        // The media store's id, cast to int, is set on the Media the adding screen receives.
        taken.setId((int) media.add(wide, 1, "Camera"));
        // the chat, after a photo was taken (ChatBaseActivity, request 500)
        Activity adding = Robolectric.buildActivity(ImageAddingActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ImageAddingActivity.class).setAction("").putExtra(ImageAddingActivity.MEDIA_RECEIVED_KEY, taken)).setup().get();
        ((EditText) adding.findViewById(R.id.captionText)).setText("Wide");
        // Opens the editor on the taken photo; the caption typed above has to survive the trip.
        adding.findViewById(R.id.bottomEditButton).performClick();
        Activity edit = Start.launchNext();
        bar(edit, 1).performClick();
        await("the photo to rotate", () -> shows(edit, R.id.imageEditingView));
        edit.findViewById(R.id.rotate270).performClick();
        assertEquals(90, turn(edit)); // a quarter turn clockwise
        // The tick keeps the pending turn; the send below writes the turned photo to a new file.
        edit.findViewById(R.id.tickBtn).performClick();
        edit.findViewById(R.id.bottomSendButton).performClick();
        await("the edited photo", edit::isFinishing);
        // The edited media goes back to the adding screen, and its send button finishes that
        // screen with the list.
        result(edit, adding);
        adding.findViewById(R.id.bottomRightButton).performClick();
        List<Media> sent = (List<Media>) shadowOf(adding).getResultIntent().getSerializableExtra(ImageAddingActivity.MEDIA_SENT_BACK_KEY);
        assertEquals(1, sent.size());
        // The edit produces a new file, and the 80x40 original turned a quarter becomes 40x80.
        assertNotEquals(wide.getAbsolutePath(), sent.get(0).getRelativePath());
        assertEquals("40x80", size(sent.get(0).getRelativePath()));
        assertEquals("Wide", sent.get(0).getCaption());
    }

    @Test
    public void captionsAndTurnsAPhotoLeft() throws Exception {
        Activity edit = editor(jpeg("DCIM/Camera", "c.jpg", 60, 30));
        // Index 5 of the toolbar is caption.
        bar(edit, 5).performClick();
        await("the photo to caption", () -> shows(edit, R.id.captionImage));
        EditText caption = edit.findViewById(R.id.captionText);
        caption.setText("At the sea");
        // Enter commits the caption typed into the field.
        caption.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        bar(edit, 1).performClick();
        await("the photo to rotate", () -> shows(edit, R.id.imageEditingView));
        // The button with id rotate90 turns by -90 degrees, the opposite of rotate270.
        edit.findViewById(R.id.rotate90).performClick();
        assertEquals(-90, turn(edit));
        edit.findViewById(R.id.tickBtn).performClick();
        Media edited = send(edit);
        assertEquals("At the sea", edited.getCaption());
        // The caption survives the turn, and the 60x30 photo comes back as 30x60.
        assertEquals("30x60", size(edited.getRelativePath()));
    }

    @Test
    public void sendsThePhotoAsItWasWhenATurnIsCancelled() throws Exception {
        Activity edit = editor(jpeg("DCIM/Camera", "t.jpg", 60, 30));
        bar(edit, 1).performClick();
        await("the photo to rotate", () -> shows(edit, R.id.imageEditingView));
        edit.findViewById(R.id.rotate270).performClick();
        // The cross drops the pending turn, so the photo is sent with its original bounds.
        edit.findViewById(R.id.crossBtn).performClick();
        assertEquals("60x30", size(send(edit).getRelativePath()));
    }

    @Test
    public void drawsOnAPhoto() throws Exception {
        Activity edit = editor(jpeg("DCIM/Camera", "d.jpg", 60, 30));
        // Send is disabled until an edit has been made.
        assertFalse(edit.findViewById(R.id.bottomSendButton).isEnabled());
        edit.findViewById(R.id.bottomDoddleButton).performClick();
        await("the photo to draw on", () -> shows(edit, R.id.paintView));
        View paint = edit.findViewById(R.id.paintView);
        long t = SystemClock.uptimeMillis();
        // A down, a move and an up make one stroke from (5, 5) to (25, 20), in the paint view's
        // coordinates.
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 20, 15, 0));
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 25, 20, 0));
        // A finished stroke counts as an edit and enables send.
        assertTrue(edit.findViewById(R.id.bottomSendButton).isEnabled());
        // the drawing, scaled back to the photo's size
        assertEquals("60x30", size(send(edit).getRelativePath()));
    }

    @Test
    public void filtersAPhoto() throws Exception {
        Activity edit = editor(jpeg("DCIM/Camera", "f.jpg", 60, 30));
        // the filters opened and left for the crop at once: their photo arrives once they are gone
        edit.findViewById(R.id.bottomFilterButton).performClick();
        edit.findViewById(R.id.bottomCropButton).performClick();
        // Idles before the filters are reopened; AccountSteps.idle is not shown here.
        AccountSteps.idle(1000);
        edit.findViewById(R.id.bottomFilterButton).performClick();
        await("the filters", () -> edit.findViewById(R.id.effectsGallery) != null
                && ((AdapterView<?>) edit.findViewById(R.id.effectsGallery)).getAdapter() != null);
        ((AdapterView<?>) edit.findViewById(R.id.effectsGallery)).performItemClick(null, 0, 0);
        // the screen's flag is set once the filtered photo is written whole (the file's time changes when it is opened)
        await("the filtered photo", () -> ReflectionHelpers.<Boolean>getField(edit, "bitmapUpdated"));
        // the filter stand-in keeps the photo as it is
        assertEquals("60x30", size(send(edit).getRelativePath()));
    }

    @Test
    public void cropsAPhotoOnAndroidCropsScreen() throws Exception {
        Activity edit = editor(jpeg("DCIM/Camera", "r.jpg", 60, 30));
        edit.findViewById(R.id.bottomCropButton).performClick();
        // Runs the posted work that starts the crop screen before launchNext takes it.
        shadowOf(Looper.getMainLooper()).idle();
        Activity crop = Start.launchNext();
        assertEquals(CropImageActivity.class, crop.getClass());
        // the frame is placed after the image shows; until then "done" does nothing
        await("the crop frame", () -> ReflectionHelpers.getField(crop, "cropView") != null);
        crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        // The crop screen finishes once it has written the cropped file.
        await("the crop", crop::isFinishing);
        // The crop result goes back to the editor, which takes the cropped file in and enables
        // send.
        result(crop, edit);
        await("the cropped photo", () -> edit.findViewById(R.id.bottomSendButton).isEnabled());
        // android-crop's frame starts as a centred square of 4/5 of the shorter side
        assertEquals("24x24", size(send(edit).getRelativePath()));
    }

    /** A photo of a chat as a sent or received one is kept: the file in the image folder and its media row. */
    private static Media chatPhoto(ChatWindow chat, String name, long time) throws Exception {
        // Each chat photo is 40x30, written under tmp and then moved into the app's image folder.
        // The assertion on renameTo fails the test if the move does not happen.
        File file = new File(ImageUtility.getImagePath(), name);
        assertTrue(jpeg("tmp", name, 40, 30).renameTo(file));
        Media m = photo(file);
        m.setChatWindowId(chat.getChatWindowId());
        // The time is stored with the media row; the two photos get 1000 and 2000 so their order
        // is known.
        m.setTime(time);
        DBAdapter.getInstance().insert(m);
        return m;
    }

    @Test
    public void viewsAChatsPhotosForwardsAndDeletesFromItsGallery() throws Exception {
        // A modulo of 100000 keeps the suffix short while making repeated runs unlikely to reuse a
        // jid.
        String peer = "friend" + System.nanoTime() % 100000 + "@" + RenvetoManager.getXmppDomain();
        String other = "other" + System.nanoTime() % 100000 + "@" + RenvetoManager.getXmppDomain();
        ChatWindow chat = ApplicationStateData.getInstance().getAddChatWindow(peer);
        // The second chat, named Bob, is the target chosen in the forwarding chooser.
        ApplicationStateData.getInstance().getAddChatWindow(other).setNickname("Bob");
        Media older = chatPhoto(chat, "a.jpg", 1000);
        Media newer = chatPhoto(chat, "b.jpg", 2000);
        // ChatActivity, on a tap on the older photo
        Activity viewer = Robolectric.buildActivity(ImageViewerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ImageViewerActivity.class).putExtra("returnedMedia", older).putExtra("FORWARD_TO_JID", peer)
                .putExtra("requestCode", 39000)).setup().get();
        // Opened on the older photo, the viewer shows it as the second of two, so there is no next
        // photo.
        assertEquals("2 of 2", text(viewer, R.id.titleText));
        assertFalse(viewer.findViewById(R.id.btnNext).isEnabled());
        viewer.findViewById(R.id.btnPrevious).performClick();
        assertEquals("1 of 2", text(viewer, R.id.titleText));
        // ContactInfoActivity's media tab
        HashMap<String, String> jid = new HashMap<>();
        jid.put("JITID_VALUE", peer);
        Activity gallery = Robolectric.buildActivity(ImageGalleryEditActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ImageGalleryEditActivity.class).putExtra("id", jid)).setup().get();
        GridView grid = gallery.findViewById(R.id.mediaGallery);
        // Both chat photos must be loaded before a row is tapped.
        await("the chat's photos", () -> grid.getAdapter().getCount() == 2);
        // The text-bar button switches the gallery into selection mode, so a tap selects instead
        // of opening.
        gallery.findViewById(R.id.rightButtonTextBar).performClick(); // select
        // Position 0 is the newer photo, as the forwarded path checks below.
        tap(grid, 0, R.id.image_view);
        gallery.findViewById(R.id.bottomForwardButton).performClick();
        Activity chooser = Start.launchNext();
        // Switches the chooser to the app's contacts, so the list holds ContactBeans whose ids are
        // jids.
        chooser.findViewById(R.id.renvetoContactsRadioBtn).performClick();
        ListView contacts = chooser.findViewById(R.id.multipleLists);
        // Taps only the row for Bob's jid; other contacts in the list stay unselected.
        for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
            if (other.equals(((ContactBean) contacts.getAdapter().getItem(i)).getId())) tap(contacts, i, 0);
        }
        result(chooser, gallery);
        // Handing the chooser's result to the gallery opens the adding screen with the selected
        // photo.
        Activity adding = Start.launchNext();
        adding.findViewById(R.id.bottomRightButton).performClick();
        // the chat with Bob, which hands the photos to MessageSendingIService
        Intent toChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), toChat.getComponent().getClassName());
        assertEquals("actionforwardImage", toChat.getAction());
        assertEquals(other, toChat.getStringExtra("FORWARD_TO_JID"));
        List<Media> forwarded = (List<Media>) toChat.getSerializableExtra(ImageAddingActivity.MEDIA_SENT_BACK_KEY);
        assertEquals(1, forwarded.size());
        assertEquals(newer.getRelativePath(), forwarded.get(0).getRelativePath());
        // the same photo picked again and deleted: the chat keeps the other one
        gallery = Robolectric.buildActivity(ImageGalleryEditActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ImageGalleryEditActivity.class).putExtra("id", jid)).setup().get();
        GridView photos = gallery.findViewById(R.id.mediaGallery);
        await("the chat's photos", () -> photos.getAdapter().getCount() == 2);
        gallery.findViewById(R.id.rightButtonTextBar).performClick();
        tap(photos, 0, R.id.image_view);
        gallery.findViewById(R.id.bottomDeleteButton).performClick();
        // Confirms the delete in the latest alert dialog; the idle that follows runs the work the
        // confirmation posts.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The media rows of the chat now hold only the older photo.
        List<Media> kept = RenvetoManager.getAllMedia(chat.getChatWindowId());
        assertEquals(1, kept.size());
        assertEquals(older.getRelativePath(), kept.get(0).getRelativePath());
    }

    /** A double tap in the middle of a view, as a finger makes it. */
    static void doubleTap(View view) {
        // The centre of the view in its own coordinates; the view must have been laid out, or both
        // values are 0.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart, each lifted 10 ms after it goes down, which is within the
        // platform's default double-tap timeout of 300 ms.
        for (long at : new long[]{t, t + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    /**
     * The horizontal scale of the view's image matrix, which is the zoom when the image is not
     * turned.
     */
    static float scale(ImageView view) {
        float[] m = new float[9];
        view.getImageMatrix().getValues(m);
        return m[Matrix.MSCALE_X];
    }

    @Test
    public void viewsAPostsPhotosAndZoomsIn() throws Exception {
        ArrayList<MyPostMedia> photos = new ArrayList<>();
        for (String name : new String[]{"p1.jpg", "p2.jpg"}) {
            // Two 64x32 photos, each given with its file name and absolute path.
            photos.add(new MyPostMedia(name, jpeg("post", name, 64, 32).getAbsolutePath()));
        }
        // PostViewActivity, on a tap on the second photo
        Activity viewer = Robolectric.buildActivity(PostImageViewerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PostImageViewerActivity.class).putExtra("returnedMedia", photos).putExtra("returnedMediaList", 1)
                .putExtra("requestCode", 39000)).setup().get();
        assertEquals("2 of 2", text(viewer, R.id.titleText));
        viewer.findViewById(R.id.btnPrevious).performClick();
        assertEquals("1 of 2", text(viewer, R.id.titleText));
        androidx.viewpager.widget.ViewPager pager = viewer.findViewById(R.id.pager);
        ImageView page = pager.getChildAt(0).findViewById(R.id.imageViewer);
        // Waits until the page has decoded a bitmap, so the matrix below belongs to the photo.
        await("the photo", () -> page.getDrawable() instanceof BitmapDrawable);
        float fitted = scale(page);
        // Fitted to the width, the 64-pixel-wide photo is scaled by pageWidth/64; a 320-pixel
        // page, for example, gives 5.
        assertEquals(page.getWidth() / 64f, fitted, 0.01); // fitted to the page's width
        doubleTap(page);
        // A double tap zooms to 2.5 times the fitted scale; a second one goes back to the fit.
        assertEquals(2.5f * fitted, scale(page), 0.01);
        doubleTap(page);
        assertEquals(fitted, scale(page), 0.01);
    }

    @Test
    public void viewsAContactsProfilePicture() throws Exception {
        // try-with-resources closes the peer when the test ends, pass or fail.
        try (Accounts.Peer friend = new Accounts.Peer()) {
            // the friend set a profile picture on its phone (ImageUtility.uploadAvatar's upload)
            Accounts.Reply uploaded = new Accounts.Reply();
            // A 90x60 picture is uploaded to the display-picture bucket under the friend's name
            // plus "_pic.jpg"; the AvatarUploadResponse receives the upload's reply.
            AwsUtil.uploadMedia(RuntimeEnvironment.getApplication(), jpeg("tmp", "me.jpg", 90, 60), AwsUtil.getBucketDisplayPic(),
                    friend.name + "_pic.jpg", uploaded, new AvatarUploadResponse());
            uploaded.ok("the picture's upload");
            ChatWindow chat = ApplicationStateData.getInstance().getAddChatWindow(friend.jid);
            // Removes a thumbnail kept from an earlier run, so the wait below only passes once
            // this run's download has saved one.
            new File(ImageUtility.getThumbnailPath(), "avatar-" + chat.getChatWindowId() + ".jpg").delete(); // a last run's, in the shared /data
            ImageUtility.saveUserAvatarFromServerUrl(RuntimeEnvironment.getApplication(), friend.jid, chat.getChatWindowId()); // as a new chat window does
            Start.runUntil("the contact's thumbnail", () -> UIUtility.isPhotoThumbnailExist(RuntimeEnvironment.getApplication(), chat.getChatWindowId()));
            HashMap<String, String> jid = new HashMap<>();
            jid.put("GROUP_JID", friend.jid);
            ContactInfoActivity info = Robolectric.buildActivity(ContactInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                    ContactInfoActivity.class).putExtra("id", jid)).setup().get();
            // performClick returns true only when a click listener is set, so this checks that the
            // avatar opens something.
            assertTrue(info.findViewById(R.id.avatarPic).performClick());
            Activity viewer = Start.launchNext();
            assertEquals(AvatarImageViewerActivity.class, viewer.getClass());
            ImageView picture = viewer.findViewById(R.id.imageViewer);
            Start.runUntil("the picture", () -> picture.getDrawable() instanceof BitmapDrawable); // the device's download manager fetches it
            // The viewer shows the full 90-pixel-wide picture, not the saved thumbnail.
            assertEquals(90, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        }
    }
}
