/*
 * Drives the app's local-posts screens end to end under Robolectric, each test starting at a fresh
 * app start as a freshly signed-up user. Once per run, a second account (the poster) puts a fixed
 * set of posts around a random spot through the same request classes the app uses. The static
 * fields LAT, LON, word, price, lamp, bike and poster hold what that setup made, and the tests
 * later look for those values on screen and on the server. Helpers place the device, find dialogs
 * and rows, click and wait until background requests and the main looper are idle. Each test then
 * reads the result back from the screen, the local database or the server.
 */
package com.synozo.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.posting.clientapi.beans.response.FindPostResponse;
import com.renveto.posting.clientapi.beans.response.NewPostResponse;
import com.renveto.posting.clientapi.beans.response.PostDetailResponse;
import com.renveto.posting.clientapi.beans.response.PostFound;
import com.synozo.android.Accounts;
import com.synozo.android.Await;
import com.synozo.android.R;
import com.synozo.android.Start;
import com.synozo.android.bal.DeviceRegistrationBAL;
import com.synozo.android.bal.FindPostBAL;
import com.synozo.android.bal.LoginBAL;
import com.synozo.android.bal.NewPostBAL;
import com.synozo.android.bal.PostDetailBAL;
import com.synozo.android.bal.UpdatePostStatusBAL;
import com.synozo.android.beans.KeyValuePair;
import com.synozo.android.beans.Media;
import com.synozo.android.beans.MyPost;
import com.synozo.android.beans.MyPostMedia;
import com.synozo.android.beans.PostCategory;
import com.synozo.android.connection.XmppClient;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.extensions.PostMessageExtension;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.AwsUtil;
import com.synozo.android.views.custom.CustomCategoryDialogFragment;
import com.synozo.android.views.custom.CustomMapDialogFragment;
import com.synozo.android.views.custom.CustomSearchDialogFragment;

import org.jivesoftware.smack.packet.Message;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/** The local posts jobs from the main screen, against the posting server stand-in and storage. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp") // two rows of the posts grid in view: a post with a photo shows its title below it
public class LocalPostsTest {

    /** Where the user is (a place of its own each run): the poster's posts lie around it; our own are 2 degrees south. */
    static double LAT, LON;
    /**
     * word makes every title unique to this run, so searches by it match only this run's posts.
     * price is the lamp's price as the screen prints it and serves as the marker that nearby posts
     * have loaded. lamp and bike hold the post ids the server returned.
     */
    static String word, price, lamp, bike;
    /** The poster: a second party on its own device, who signs in here once a run to post. */
    static Accounts.Peer poster;

    /**
     * Runs once per class, before any test sends a request.
     */
    @BeforeClass
    public static void servers() throws Exception {
        StubServer.ensureStarted();
    }

    /**
     * Runs once after all tests; poster is null if setup never reached the point of creating it.
     */
    @AfterClass
    public static void done() {
        if (poster != null) poster.close();
    }

    /**
     * Passes a fresh Accounts.Reply as the handler to whatever request the lambda sends and
     * returns what reply.ok yields under the label "the reply". Callers cast the result to the
     * response type of the request they sent.
     */
    static BaseResponse call(Consumer<HandleServerResponse> send) {
        Accounts.Reply reply = new Accounts.Reply();
        send.accept(reply);
        return reply.ok("the reply");
    }

    /** Each test a new start of the app, signed up as a fresh user; once a run first the poster's posts near us (a lamp
     *  with a photo, its shade, a job, a question, a delisted bike). */
    @Before
    public void signedUpNearPosts() throws Exception {
        // A new app start for every test, so no screen or session state carries over from the
        // previous test.
        Start.boot();
        Application app = RuntimeEnvironment.getApplication();
        // Location is granted before any activity is built, so the home screen can ask for a fix
        // as soon as it is set up.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // poster is static and set inside this block, so the block runs for the first test only.
        // All later tests reuse its posts and fields.
        if (poster == null) {
            // Worked example: n = 12345678 gives LAT 48 (n % 20 = 18), LON -87 (n / 20 = 617283, %
            // 50 = 33) and price "$478" (n % 900 = 378). LAT stays within 30..49 and the price
            // within $100..$999.
            long n = System.nanoTime() % 100000000;
            LAT = 30 + n % 20;
            LON = -120 + n / 20 % 50;
            word = "lamp" + n;
            price = "$" + (100 + n % 900);
            poster = new Accounts.Peer();
            // Device registration comes before login, and login before the posts, so the posts are
            // made under the poster's name.
            call(h -> new DeviceRegistrationBAL(app, h).postServerRequest());
            call(h -> new LoginBAL(app, h).postServerRequest(poster.name, Accounts.PASSWORD, null));
            // The single uploaded photo link is shared by the lamp, the shade and the bike. Each
            // later post gets its own ArrayList copy of it.
            List<String> images = new ArrayList<>(List.of(upload()));
            // The amount 100.0 + n % 900 is the same number as the price string, so seeing price
            // on screen means the lamp is shown.
            lamp = ((NewPostResponse) call(h -> new NewPostBAL(app, h).postServerRequest("11", images, "Desk " + word, "A desk lamp, like new",
                    100.0 + n % 900, LON, LAT, LAT + 0.01, LON + 0.01, "", "", "", "USD", "", null, "1", false, false))).getPostId();
            // The barista job lies 0.05 degrees of longitude east of us. At latitude 48 that is
            // about 3.7 km, so a 0.1 mi radius leaves it out.
            call(h -> new NewPostBAL(app, h).postServerRequest("2", new ArrayList<String>(), "Barista wanted", "Mornings",
                    -1.0, LON + 0.05, LAT, LAT, LON + 0.05, "", "US", "", "USD", "", null, "2", false, false));
            // The shade shares "Desk " + word with the lamp, so one title search finds both. Its
            // 5.25 is below any lamp price, which the sort and price-limit checks rely on.
            call(h -> new NewPostBAL(app, h).postServerRequest("11", new ArrayList<>(images), "Desk " + word + " shade", "Fits any lamp",
                    5.25, LON, LAT, LAT, LON, "", "US", "", "USD", "", null, "1", false, false));
            bike = ((NewPostResponse) call(h -> new NewPostBAL(app, h).postServerRequest("12",
                    new ArrayList<>(images), "Old bike " + word, "Rusty", 30.0, LON, LAT, LAT, LON, "", "US", "", "USD", "", null, "1", false, false))).getPostId();
            // The bike is delisted as soon as it is made, giving postStatusChanges a post of
            // someone else's that is already removed.
            call(h -> new UpdatePostStatusBAL(app, h).postServerRequest(bike, PostStatusAction.ACTION_DELIST));
            call(h -> new NewPostBAL(app, h).postServerRequest("5", new ArrayList<String>(), "Any good dentist near " + word + "?", "",
                    -1.0, LON, LAT, LAT, LON, "", "US", "", "USD", "", null, "5", false, false));
        }
        // Signing up after the setup block means the tests run as a user other than the poster, so
        // the poster's posts count as someone else's.
        Accounts.signUp();
    }

    /** A photo put in the post-files bucket as NewLocalPostActivity puts one; its link. */
    static String upload() {
        // The nanoTime key keeps each upload at its own object in the post-files bucket.
        String key = "photo" + System.nanoTime() + ".jpg", bucket = AwsUtil.getBucketPostFiles();
        // The public-read ACL lets http() fetch the link with a plain URL and no credentials.
        AwsUtil.getS3Client(RuntimeEnvironment.getApplication()).putObject(new PutObjectRequest(bucket, key, photo()).withCannedAcl(CannedAccessControlList.PublicRead));
        return AwsUtil.getLink(key, bucket);
    }

    /** A JPEG photo in the app's files, as the camera or gallery leaves one. */
    static File photo() {
        try {
            // The name carries nanoTime, so two photos made in one test do not overwrite each
            // other in the external files directory.
            File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "photo" + System.nanoTime() + ".jpg");
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            image.setRGB(10, 10, 0xff8800);
            // ImageIO.write throws IOException on a write failure. That case becomes an
            // AssertionError below, so callers need no throws clause.
            ImageIO.write(image, "jpg", f);
            return f;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static void at(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled first, so a listener on it receives the simulated fix.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // The fix is stamped with the current time rather than left at zero.
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
    }

    /** The dialog of that type the activity shows, once it is up. */
    static <T extends DialogFragment> T dialog(FragmentActivity a, Class<T> type) {
        // The lambda below cannot assign a local variable, so the match is held in an
        // AtomicReference.
        AtomicReference<T> found = new AtomicReference<>();
        Await.until(type.getSimpleName(), () -> {
            // Only a fragment of that type whose view exists counts, so a dialog that is added but
            // not yet created keeps the wait going. If several match, the last one in the
            // manager's list wins.
            for (Fragment f : a.getSupportFragmentManager().getFragments())
                if (type.isInstance(f) && f.getView() != null) found.set(type.cast(f));
            return found.get() != null;
        });
        return found.get();
    }

    /** Clicks the row of the list that shows the text. */
    static void pick(ListView list, String text) {
        // Idling the main looper first lets the adapter's pending updates land before the rows are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        // A row matches if its item's text contains the given text, or if it is a MyPost whose
        // heading equals it, or a PostCategory whose title equals it. The && operators bind
        // tighter than ||, so each type check guards only its own cast.
        for (int i = 0; i < list.getCount(); i++)
            if (String.valueOf(list.getItemAtPosition(i)).contains(text)
                    || list.getItemAtPosition(i) instanceof MyPost
                    && text.equals(((MyPost) list.getItemAtPosition(i)).getHeading())
                    || list.getItemAtPosition(i) instanceof PostCategory
                    && ((PostCategory) list.getItemAtPosition(i)).getTitle().equals(text)) {
                // The item index is turned into a child index by subtracting the first visible
                // position, so the row must be laid out on screen.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                return;
            }
        throw new AssertionError(text + " not in the list");
    }

    static void click(Activity a, View root, int id) {
        // With a null root the id is looked up in the activity. Otherwise it is looked up inside
        // the given view, such as a dialog or list row that shares ids with the activity.
        View v = root == null ? a.findViewById(id) : root.findViewById(id);
        // performClick returns true only when a click listener ran, so this also checks that the
        // view was wired up. The looper idle afterwards runs any work the listener posted.
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits, as a user waits for the list, until the screen's requests (a search's wider rings) have ended and the
     * condition holds; on time-out the failure shows the screen.
     */
    static void until(Activity a, String what, BooleanSupplier condition) {
        // The app's requests run on the shared AsyncTask pool. Its active plus queued count is the
        // measure of pending work.
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        try {
            Await.until(what, () -> {
                // Results are only drained once no request is running or queued. A result may
                // start another request, such as a wider search ring, so the count is checked
                // again after the idle.
                if (requests.getActiveCount() + requests.getQueue().size() > 0) return false;
                shadowOf(Looper.getMainLooper()).idle(); // their results
                return requests.getActiveCount() + requests.getQueue().size() == 0 && condition.getAsBoolean();
            });
        } catch (AssertionError e) {
            // On time-out, the screen's description is added to the failure message while the
            // original error is kept as the cause.
            throw new AssertionError(e.getMessage() + "\n" + Start.describe(a), e);
        }
    }

    /**
     * Matches against the text Start.describe produces for the activity, not against a single
     * view.
     */
    static boolean shows(Activity a, String text) {
        return Start.describe(a).contains(text);
    }

    /**
     * The location is set before the build and again once the activity is up, so a listener the
     * activity registered during setup also receives a fix.
     */
    @Test
    public void browsesAndSearchesPostsNearby() {
        at(LAT, LON);
        LocalPostingActivity home = Robolectric.buildActivity(LocalPostingActivity.class).setup().get();
        at(LAT, LON);
        until(home, "posts near us", () -> shows(home, price));
        // With posts loaded, the ad card stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.ad_card_view).getVisibility());

        click(home, null, R.id.btnCategory);
        pick(dialog(home, CustomCategoryDialogFragment.class).getView().findViewById(R.id.lvCategory), "Jobs");
        // Once Jobs is chosen, the lamp's price must disappear while the job appears, showing the
        // category filter took effect.
        until(home, "the jobs", () -> shows(home, "Barista wanted") && !shows(home, price));

        click(home, null, R.id.btnLocation);
        View map = dialog(home, CustomMapDialogFragment.class).getView();
        ((SeekBar) map.findViewById(R.id.seekBarPostLocation)).setProgress(0);
        // The map fragment's view is cast to TextView, and the wait reads its text until it
        // contains our latitude. The long click then drops the pin there.
        View mapView = home.getFragmentManager().findFragmentById(R.id.mapPost).getView();
        until(home, "the map at us", () -> String.valueOf(((TextView) mapView).getText()).contains(String.valueOf(LAT)));
        assertTrue(mapView.performLongClick());
        click(home, map, R.id.btnSend);
        // Jobs is still the chosen category, and the barista lies outside the radius, so the
        // no-record view appears.
        until(home, "nothing within 0.1 mi", () -> home.findViewById(R.id.tvNoRecord).getVisibility() == View.VISIBLE
                && !shows(home, "Barista wanted"));

        click(home, null, R.id.ibSearch);
        View search = dialog(home, CustomSearchDialogFragment.class).getView();
        ((EditText) search.findViewById(R.id.tvKeyword)).setText("barista");
        click(home, search, R.id.btnSearch);
        until(home, "the barista", () -> shows(home, "Barista wanted"));

        click(home, null, R.id.ibSearch);
        search = dialog(home, CustomSearchDialogFragment.class).getView();
        ((EditText) search.findViewById(R.id.tvKeyword)).setText("plumber");
        click(home, search, R.id.btnSearch);
        // A word no post holds ends with the no-record view, once every widened ring has returned.
        until(home, "no results", () -> home.findViewById(R.id.tvNoRecord).getVisibility() == View.VISIBLE);
    }

    /**
     * The dropped pin is 20 degrees north of us. Since LAT is at most 49, that lies north of every
     * post any run places, so there are no real posts near it.
     */
    @Test
    public void showsSamplePostsWhereNoPostsAreNear() {
        // a pin dropped on the map far from any post
        DBAdapter.getInstance().replace(new KeyValuePair("KEY_POST_DROPPED_LOCATION", (LAT + 20) + "," + LON));
        LocalPostingActivity home = Robolectric.buildActivity(LocalPostingActivity.class).setup().get();
        // The wait ends once the empty-area message shows together with a price sign from the
        // sample posts.
        Start.runUntil("sample posts", () -> shows(home, "No posts near you yet") && shows(home, "$")); // SamplePostIService's
    }

    /** Clicks the bottom bar's button and follows the screen it starts. */
    static Activity bar(FragmentActivity a, int id) {
        // The bottom bar lives in its own fragment, so the button is looked up inside that
        // fragment's view.
        click(a, a.getSupportFragmentManager().findFragmentById(R.id.bottomToolbarFragment).getView(), id);
        return Start.launchNext();
    }

    /**
     * Each byte becomes one char under ISO_8859_1, so callers can compare leading bytes as text. A
     * failed fetch returns "", which keeps an enclosing wait polling instead of failing.
     */
    static String http(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    public void createsAPostWithAPhoto() {
        // Storage read access is granted so the gallery result can be used, and the network
        // provider is enabled, before the form is opened.
        LocalPostingActivity home = Robolectric.buildActivity(LocalPostingActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        LocationManager lm = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        NewLocalPostActivity form = (NewLocalPostActivity) bar(home, R.id.btnNewPost);
        // The fix is set after the form is open, so it reaches the form's own location request.
        at(LAT - 2, LON); // we post from home, 2 degrees south

        click(form, null, R.id.categoryBtn);
        View categories = dialog(form, CustomCategoryDialogFragment.class).getView();
        pick(categories.findViewById(R.id.lvCategory), "Marketplace");
        pick(categories.findViewById(R.id.lvSubCategory), "Electronics");
        // Choosing the category shows it on the form as parent and child joined by " / ".
        until(form, "the category", () -> shows(form, "Marketplace / Electronics"));

        ((EditText) form.findViewById(R.id.description)).setText("Works, with its remote");
        // Posting with a description but no title is refused, and the newest toast must be the
        // enter_title text.
        click(form, null, R.id.btnPost);
        assertEquals(form.getString(R.string.enter_title), ShadowToast.getTextOfLatestToast());

        // The nanoTime in the title lets the new post be found below among all of this user's
        // posts.
        String title = "Radio " + System.nanoTime();
        ((EditText) form.findViewById(R.id.title)).setText(title);
        ((EditText) form.findViewById(R.id.price)).setText("40");
        // Choosing gallery from the context menu starts an activity for a result. The Intent it
        // started is read back so the answer can be matched to it.
        form.onContextItemSelected(new RoboMenuItem(R.id.gallery));
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        Media photo = new Media();
        photo.setRelativePath(photo().getPath());
        photo.setFileType(Media.FileTypes.PHOTO);
        // The result carries a Media item under "editedMediaItem" pointing at a freshly written
        // photo, in the shape the app reads back.
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("editedMediaItem", photo));
        click(form, null, R.id.btnPost);
        until(form, "the post made", () -> form.findViewById(R.id.postSuccessContainer).getVisibility() == View.VISIBLE);

        // The post is found in the local database by its unique title among the signed-in user's
        // posts. get() fails the test if it is missing.
        MyPost mine = DBAdapter.getInstance().getAllMyPosts(null,
                ApplicationStateData.getInstance().getLogin().getUserName()).stream()
                .filter(p -> title.equals(p.getHeading())).findFirst().get();
        String link = DBAdapter.getInstance().getAllPostMedia(mine.getPostId()).get(0).getPostMediaUrl();
        // The upload may still be in progress, so the link is polled until its body begins with
        // the two bytes checked.
        until(form, "the photo in storage", () -> http(link).startsWith("\u00ff\u00d8"));
        PostFound sent = server(mine.getPostId());
        assertEquals(title, sent.getHeading());
        // The server must hold exactly one image, the same link stored locally.
        assertEquals(List.of(link), sent.getImages());
        assertEquals(40.0, sent.getAmount(), 0);
    }

    /** Opens the post that the home grid shows with that text, as a tap on it does. */
    static PostViewActivity open(LocalPostingActivity home, String text) {
        RecyclerView grid = home.findViewById(R.id.vertical_list);
        // Advancing the clock by 100 ms lets the grid lay out its latest posts before its children
        // are walked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // the next frame lays the list out with its new posts
        // Only laid-out children are searched, so the post must be within the screen's height.
        for (int i = 0; i < grid.getChildCount(); i++)
            if (Start.describe(home).contains(text) && viewShows(grid.getChildAt(i), text)) {
                // Tapping the cell starts the post view, which is returned as the next launched
                // activity.
                assertTrue(grid.getChildAt(i).performClick());
                return (PostViewActivity) Start.launchNext();
            }
        throw new AssertionError(text + " not shown");
    }

    /**
     * A depth-first walk that only counts TextViews, and subclasses such as Button, that are
     * actually shown. Hidden text does not count as a match.
     */
    static boolean viewShows(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (viewShows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Reads the post as the server holds it, independent of what the app has cached.
     */
    static PostFound server(String postId) {
        return ((PostDetailResponse) call(h -> new PostDetailBAL(
                RuntimeEnvironment.getApplication(), h).postServerRequest(postId))).getPost();
    }

    @Test
    public void viewsLikesAndFlagsAPost() {
        LocalPostingActivity home = Robolectric.buildActivity(LocalPostingActivity.class).setup().get();
        at(LAT, LON);
        until(home, "posts near us", () -> shows(home, price));
        PostViewActivity view = open(home, price);
        until(view, "the post", () -> shows(view, "Desk " + word) && shows(view, "A desk lamp, like new") && shows(view, price));
        // The post id is read from the MyPost the grid passed to the view under the "id" extra.
        String postId = ((MyPost) view.getIntent().getSerializableExtra("id")).getPostId();

        click(view, null, R.id.btnLike);
        // The wait needs both the server's count and the on-screen count to read 1, so the like
        // must be stored and shown.
        until(view, "the like", () -> server(postId).getLikeCount() == 1 && ((TextView) view.findViewById(R.id.tvLikeCount)).getText().toString().equals("1"));
        click(view, null, R.id.btnReport);
        // Reporting asks for confirmation first, and the flag is only sent after the positive
        // button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(view, "the flag", () -> server(postId).getFlagCount() == 1);

        ViewPager pager = view.findViewById(R.id.pager);
        // The first page of the image pager opens the full-screen image viewer.
        assertTrue(pager.getChildAt(0).findViewById(R.id.imageViewer).performClick());
        Activity images = Start.launchNext();
        assertEquals(PostImageViewerActivity.class, images.getClass());

        ListView page = view.findViewById(R.id.lvAnswers);
        // Scrolling to the last row brings the map fragment at the bottom into the layout before
        // its view is clicked.
        page.setSelection(page.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.getFragmentManager().findFragmentById(R.id.map).getView().performClick());
        Activity place = Start.launchNext();
        assertEquals(PostLocationMapViewerActivity.class, place.getClass());
    }

    /** "Message <poster>" on someone else's post: a chat with the poster, where the post goes first, then our text. */
    @Test
    public void messagesThePosterAboutTheirPost() {
        // Only id, poster and category are set, as the grid passes them on, so the view must load
        // the rest itself.
        MyPost found = new MyPost(); // as the home grid hands it on
        found.setPostId(lamp);
        found.setPosterId(poster.name);
        found.setCategoryId("11");
        PostViewActivity view = Robolectric.buildActivity(PostViewActivity.class, new Intent().putExtra("id", (Serializable) found)).setup().get();
        // The wait needs the title loaded and the btnRepost button shown, which on someone else's
        // post opens the chat.
        until(view, "the post", () -> shows(view, "Desk " + word) && view.findViewById(R.id.btnRepost).isShown());
        click(view, null, R.id.btnRepost);
        Activity chat = Start.launchNext();
        assertEquals(ChatActivity.class, chat.getClass());
        assertTrue(shows(chat, poster.name));
        // Opening the chat also marks the post as a favourite in the local database.
        assertTrue(DBAdapter.getInstance().getMyPost(lamp).isFavorite());
        // Sending before the XMPP client is logged in would not reach the poster, so the test
        // waits for it first.
        Start.runUntil("the XMPP login", () -> XmppClient.getInstance().isLoggedIn());
        ((EditText) chat.findViewById(R.id.message)).setText("Still there?");
        chat.findViewById(R.id.micIcon).performClick();
        // The poster receives two messages: first the post header, then the typed text.
        Start.runUntil("the post's header and the text at the poster", () -> poster.messages.size() == 2);
        Message header = poster.messages.poll();
        // The first message carries the post id in a PostMessageExtension, looked up by its
        // element name and namespace.
        assertEquals(lamp, ((PostMessageExtension) header.getExtension(PostMessageExtension.ELEMENT, PostMessageExtension.NAMESPACE)).getPostId());
        assertEquals("Still there?", poster.messages.poll().getBody());
    }

    /** Hands the finished activity's result to the one that started it, as the system does. */
    static void returnResult(Activity caller, Activity callee, Intent started) {
        // The callee must already be finishing, meaning it has set its result. The result is then
        // delivered to the caller under the same Intent it started.
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    @Test
    public void answersAnAskANeighbourPost() {
        LocalPostingActivity home = Robolectric.buildActivity(LocalPostingActivity.class).setup().get();
        at(LAT, LON);
        until(home, "posts near us", () -> shows(home, price));
        click(home, null, R.id.btnCategory);
        // Choosing the Ask a Neighbor category is what brings the question post onto the grid.
        pick(dialog(home, CustomCategoryDialogFragment.class).getView().findViewById(R.id.lvCategory), "Ask a Neighbor");
        String question = "Any good dentist near " + word + "?";
        until(home, "the questions", () -> shows(home, question));
        PostViewActivity view = open(home, question);
        until(view, "the question", () -> shows(view, question) && view.findViewById(R.id.btnAnswer).isShown());

        click(view, null, R.id.btnAnswer);
        // The Intent is peeked before Start.launchNext takes it, so the same Intent is available
        // for returnResult.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        AnswerPostActivity answer = (AnswerPostActivity) Start.launchNext();
        ((EditText) answer.findViewById(R.id.etAnswer)).setText("Dr. Lee on Main Street");
        click(answer, null, R.id.btnAnswer);
        // The answer screen finishes once the answer is sent, and only then is its result passed
        // back.
        until(answer, "the answer sent", answer::isFinishing);
        returnResult(view, answer, started);
        ((ListView) view.findViewById(R.id.lvAnswers)).setSelection(1); // scrolled to the answers under the question
        until(view, "the answer shown", () -> shows(view, "Dr. Lee on Main Street"));
        String postId = ((MyPost) view.getIntent().getSerializableExtra("id")).getPostId();
        // The server's first answer must match the sent text.
        assertEquals("Dr. Lee on Main Street", server(postId).getPostAnswers().get(0).getContent());
    }

    @Test
    public void showsAPostersProfileWithTheirPosts() {
        // nothing in the app starts this screen (PostViewActivity's poster link opens ContactInfoActivity): started as the system would
        PosterProfileActivity profile = Robolectric.buildActivity(PosterProfileActivity.class,
                new Intent().putExtra("id", poster.name)).setup().get();
        // The profile loads the poster's posts from more than one category, here the lamp and the
        // job.
        until(profile, "the poster's posts", () -> shows(profile, poster.name) && shows(profile, "Desk " + word) && shows(profile, "Barista wanted"));
    }

    /** A post of ours, as NewLocalPostActivity leaves it: on the server and in the app's own posts. */
    static MyPost ownPost(String title) {
        // The server post and the local row share the same values, so the screens can read the
        // post from either place.
        Application app = RuntimeEnvironment.getApplication();
        String link = upload();
        // Our own post is placed 2 degrees south of LAT, away from the poster's posts.
        String id = ((NewPostResponse) call(h -> new NewPostBAL(app, h).postServerRequest("12",
                new ArrayList<>(List.of(link)), title, "Solid oak", 80.0, LON, LAT - 2, LAT - 2, LON, "", "", "", "USD", "", null, "1", false, false))).getPostId();
        MyPost p = new MyPost();
        p.setPostId(id);
        p.setCategoryId("12");
        p.setParentCategoryId("1");
        p.setHeading(title);
        p.setDescription("Solid oak");
        p.setAmount(80);
        p.setCurrency("USD");
        p.setLatitude(LAT - 2);
        p.setLongitude(LON);
        p.setPostDate(System.currentTimeMillis());
        p.setPosterId(ApplicationStateData.getInstance().getLogin().getUserName());
        DBAdapter.getInstance().insert(p);
        MyPostMedia photo = new MyPostMedia();
        // The media row's id is set to the post id, which is the key getAllPostMedia looks up.
        photo.setPostMediaId(id);
        photo.setPostMediaUrl(link);
        DBAdapter.getInstance().insert(photo);
        return p;
    }

    /**
     * Unlike pick, this returns the row view itself, so buttons inside it can be clicked. Only
     * rows laid out on screen are searched.
     */
    static View row(ListView list, String heading) {
        for (int i = 0; i < list.getChildCount(); i++) if (viewShows(list.getChildAt(i), heading)) return list.getChildAt(i);
        throw new AssertionError(heading + " not in the list");
    }

    @Test
    public void editsMyPostFromItsView() {
        MyPost table = ownPost("Table " + System.nanoTime());
        LocalPostingActivity home = Robolectric.buildActivity(LocalPostingActivity.class).setup().get();
        MyPostsActivity mine = (MyPostsActivity) bar(home, R.id.btnMyPosts);
        // My posts are read from the local database, where ownPost has already put the post.
        until(mine, "my posts", () -> shows(mine, table.getHeading()));
        pick(mine.findViewById(R.id.lvPosts), table.getHeading());
        PostViewActivity view = (PostViewActivity) Start.launchNext();
        // Edit is only shown on our own post. The price prints as "$80" from the amount 80.
        until(view, "my post", () -> view.findViewById(R.id.btnEdit).isShown() && shows(view, "$80"));

        click(view, null, R.id.btnEdit);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        NewLocalPostActivity form = (NewLocalPostActivity) Start.launchNext();
        LocationManager lm = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        at(LAT - 2, LON);
        // The form opens prefilled, and the amount 80 shows as "80" with no decimals.
        assertEquals("80", ((EditText) form.findViewById(R.id.price)).getText().toString());
        ((EditText) form.findViewById(R.id.price)).setText("65.5");
        click(form, null, R.id.btnPost);
        until(form, "the post updated", () -> form.findViewById(R.id.postSuccessContainer).isShown());
        // Tapping the post-view link on the success panel finishes the form, which returnResult
        // requires.
        click(form, null, R.id.tvPostView);
        returnResult(view, form, started);
        until(view, "the new price", () -> shows(view, "$65.5"));
        // The new price must reach the server as well as the screen.
        assertEquals(65.5, server(table.getPostId()).getAmount(), 0);
    }

    @Test
    public void delistsAndRepostsMyPost() {
        MyPost table = ownPost("Table " + System.nanoTime());
        LocalPostingActivity home = Robolectric.buildActivity(LocalPostingActivity.class).setup().get();
        MyPostsActivity mine = (MyPostsActivity) bar(home, R.id.btnMyPosts);
        until(mine, "my posts", () -> shows(mine, table.getHeading()));
        ListView list = mine.findViewById(R.id.lvPosts);
        // The row's more button delists the post. The wait below needs both the local flag set and
        // the row's repost button shown.
        click(mine, row(list, table.getHeading()), R.id.moreButton);
        until(mine, "delisted", () -> DBAdapter.getInstance().getMyPost(table.getPostId()).isDelist()
                && row(list, table.getHeading()).findViewById(R.id.repostButton).isShown());
        // no longer found by others
        FindPostResponse found = (FindPostResponse) call(h ->
                new FindPostBAL(mine, h).postServerRequest(null, table.getHeading(), null, 0.0, 0.0, LON, LAT - 2, 0.0, 50.0, null, null, null, null));
        // The same title search around our post's position now returns nothing.
        assertTrue(found.getPosts().isEmpty());

        click(mine, row(list, table.getHeading()), R.id.repostButton);
        NewLocalPostActivity form = (NewLocalPostActivity) Start.launchNext();
        LocationManager lm = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        at(LAT - 2, LON);
        // Reposting opens the form with the post's title filled in.
        assertEquals(table.getHeading(), ((EditText) form.findViewById(R.id.title)).getText().toString());
        click(form, null, R.id.btnPost);
        until(form, "reposted", () -> form.findViewById(R.id.postSuccessContainer).isShown());
        found = (FindPostResponse) call(h ->
                new FindPostBAL(form, h).postServerRequest(null, table.getHeading(), null, 0.0, 0.0, LON, LAT - 2, 0.0, 50.0, null, null, null, null));
        // After the repost, the same search finds exactly one post.
        assertEquals(1, found.getPosts().size());
    }

    @Test
    public void setsTheHomeLocationInPostSettings() {
        ActivityController<PostSettingsActivity> settings = Robolectric.buildActivity(PostSettingsActivity.class).setup();
        // The preferences render into the framework's list with id android.R.id.list, inside the
        // fragment at notificationContainer.
        ListView prefs = settings.get().getFragmentManager().findFragmentById(R.id.notificationContainer).getView().findViewById(android.R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 opens the map for setting the home location. The rows are only laid out after the
        // idle above.
        prefs.performItemClick(prefs.getChildAt(1), 1, prefs.getItemIdAtPosition(1)); // Set home location
        HomeLocationMapViewerActivity map = (HomeLocationMapViewerActivity) Start.launchNext();
        // The fix is set once the map activity is up, so its marker moves to LAT + 1.
        at(LAT + 1, LON + 1);
        until(map, "the marker at us", () -> shows(map, "Marker") && shows(map, String.valueOf(LAT + 1)));
        click(map, null, R.id.rightButton);
        // The right button saves the location, and the saved latitude must match to within 1e-9.
        assertEquals(LAT + 1, DBAdapter.getInstance().getLastHomeLocation().getLatitude(), 1e-9);
        // Pausing and resuming the settings activity stands for returning to it from the map.
        settings.pause().resume(); // back on the settings screen
        prefs.performItemClick(prefs.getChildAt(0), 0, prefs.getItemIdAtPosition(0)); // Home location
        HomeLocationMapViewerActivity home = (HomeLocationMapViewerActivity) Start.launchNext();
        // Row 0 shows the saved home, whose marker must be at the latitude just stored.
        until(home, "the saved home", () -> shows(home, "Home location") && shows(home, "Marker") && shows(home, String.valueOf(LAT + 1)));
    }

    @Test
    public void bottomBarAndDrawerReachEachScreen() {
        LocalPostingActivity home = Robolectric.buildActivity(LocalPostingActivity.class).setup().get();
        // A LinkedHashMap keeps insertion order, so btnHome is clicked last and ends back on the
        // home screen.
        Map<Integer, Class<?>> bar = new LinkedHashMap<>();
        bar.put(R.id.btnSearch, MyPostsActivity.class);
        bar.put(R.id.btnNewPost, NewLocalPostActivity.class);
        // The chats button leads to RenvetoMainActivity, while both btnSearch and btnMyPosts lead
        // to MyPostsActivity.
        bar.put(R.id.btnChats, RenvetoMainActivity.class);
        bar.put(R.id.btnMyPosts, MyPostsActivity.class);
        bar.put(R.id.btnHome, LocalPostingActivity.class);
        for (Map.Entry<Integer, Class<?>> b : bar.entrySet()) {
            Activity next = bar(home, b.getKey());
            assertEquals(b.getValue(), next.getClass());
        }
        click(home, null, R.id.ibMenu);
        // Index 0 is never read because the loop starts at row 1. Each row's title tells which
        // list the shared MyPostsActivity shows.
        String[] titles = {null, "My Posts", "My Offers", "Favorites"};
        for (int row = 1; row <= 3; row++) {
            // The drawer's adapter builds the row with a FrameLayout as parent, and a click on
            // that view opens the screen.
            assertTrue(home.drawerAdapter.getView(row, null, new FrameLayout(home)).performClick());
            Activity next = Start.launchNext();
            assertTrue(Start.describe(next), next instanceof MyPostsActivity && shows(next, titles[row]));
        }
    }

    /** The search dialog's choices, sent as the find request: words (encoded), scope, price range, sort. */
    @Test
    public void searchRequestFollowsTheDialogsChoices() {
        LocalPostingActivity home = Robolectric.buildActivity(LocalPostingActivity.class).setup().get();
        at(LAT, LON);
        until(home, "posts near us", () -> shows(home, price));
        // choices holds, in order, the search-in spinner position, the sorting spinner position
        // and the maximum price. A maximum of 0 leaves the field blank.
        BiConsumer<String, int[]> search = (words, choices) -> {
            click(home, null, R.id.ibSearch);
            View d = dialog(home, CustomSearchDialogFragment.class).getView();
            ((EditText) d.findViewById(R.id.tvKeyword)).setText(words);
            ((Spinner) d.findViewById(R.id.spinnerSearchIn)).setSelection(choices[0]);
            ((Spinner) d.findViewById(R.id.spinnerSorting)).setSelection(choices[1]);
            ((EditText) d.findViewById(R.id.tvMaxAmount)).setText(choices[2] > 0 ? String.valueOf(choices[2]) : "");
            click(home, d, R.id.btnSearch);
        };
        search.accept("Desk " + word, new int[]{1, 1, 0}); // title only, oldest first
        // The lamp was posted before the shade, so sorting oldest first puts the lamp's price
        // earlier in the screen's text.
        until(home, "lamp then shade", () -> shows(home, "$5.25") && Start.describe(home).indexOf(price) < Start.describe(home).indexOf("$5.25"));
        search.accept("Desk " + word, new int[]{1, 2, 0}); // by price
        // The lamp is at least $100, so sorting by price puts the $5.25 shade first.
        until(home, "shade then lamp", () -> shows(home, price) && Start.describe(home).indexOf("$5.25") < Start.describe(home).indexOf(price));
        search.accept("like new", new int[]{1, 0, 0}); // the words are in the description only
        until(home, "none by title", () -> home.findViewById(R.id.tvNoRecord).isShown());
        search.accept("like new", new int[]{0, 0, 0});
        // With the wider search scope, the description's words find the lamp but not the shade.
        until(home, "the lamp by its description", () -> shows(home, price) && !shows(home, "$5.25"));
        search.accept("Desk " + word, new int[]{0, 0, 50}); // at most $50
        // The lamp costs at least $100, above the $50 limit, so only the shade is left.
        until(home, "the shade alone", () -> shows(home, "$5.25") && !shows(home, price));
        click(home, null, R.id.ibSearch); // a lone "." as the most: no limit, as a blank field
        View d = dialog(home, CustomSearchDialogFragment.class).getView();
        ((EditText) d.findViewById(R.id.tvMaxAmount)).setText(".");
        click(home, d, R.id.btnSearch);
        until(home, "both again", () -> shows(home, "$5.25") && shows(home, price));
    }

    /** Distances: the map dialog's seek bar in miles (US locale), kept and sent in km; prices as the app prints them. */
    @Test
    public void formatsDistancesAndPrices() {
        LocalPostingActivity home = Robolectric.buildActivity(LocalPostingActivity.class).setup().get();
        at(LAT, LON);
        click(home, null, R.id.btnLocation);
        View map = dialog(home, CustomMapDialogFragment.class).getView();
        // The seek bar's upper end is labelled "50mi".
        assertEquals("50mi", ((TextView) map.findViewById(R.id.tvMaxRadius)).getText().toString());
        ((SeekBar) map.findViewById(R.id.seekBarPostLocation)).setProgress(49); // 5.0 mi
        click(home, map, R.id.btnSend);
        assertEquals(8.05, RenvetoManager.getPostMapRadius(), 0); // 8.0467 km, rounded up
        click(home, null, R.id.btnLocation);
        map = dialog(home, CustomMapDialogFragment.class).getView();
        // 8.05 km / 1.609344 is about 5.002 mi, which returns the seek bar to position 49 when the
        // dialog reopens.
        assertEquals(49, ((SeekBar) map.findViewById(R.id.seekBarPostLocation)).getProgress()); // 8.05 km = 5.0 mi again

        // A zero amount prints the currency code and 0. 12.5 USD prints with a dollar sign and one
        // decimal, and 12 EUR with the euro sign and no decimals.
        assertEquals("USD 0", RenvetoManager.getCurrencyString(0, "USD"));
        assertEquals("$12.5", RenvetoManager.getCurrencyString(12.5, "USD"));
        assertEquals("\u20ac12", RenvetoManager.getCurrencyString(12, "EUR"));
    }

    /** Own post: active (edit, delist) to delisted (repost); someone else's delisted post: removed, also in favourites. */
    @Test
    public void postStatusChanges() {
        MyPost table = ownPost("Table " + System.nanoTime());
        PostViewActivity view = Robolectric.buildActivity(PostViewActivity.class, new Intent().putExtra("id", (Serializable) table)).setup().get();
        until(view, "my active post", () -> view.findViewById(R.id.btnEdit).isShown() && view.findViewById(R.id.btnDelist).isShown()
                && !view.findViewById(R.id.btnRepost).isShown());
        click(view, null, R.id.btnDelist);
        // Delisting asks for confirmation, and the positive button sends it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After delisting, repost replaces edit, and the local row is flagged as delisted.
        until(view, "my delisted post", () -> view.findViewById(R.id.btnRepost).isShown() && !view.findViewById(R.id.btnEdit).isShown()
                && DBAdapter.getInstance().getMyPost(table.getPostId()).isDelist());

        // the poster's bike, liked by us before the poster delisted it
        MyPost liked = new MyPost();
        liked.setPostId(bike);
        liked.setPosterId(poster.name);
        liked.setCategoryId("12");
        liked.setHeading("Old bike " + word);
        liked.setFavorite(true);
        liked.setOffer(true);
        // replace writes the bike into the local posts as a favourite and an offer, although the
        // server already has it delisted.
        DBAdapter.getInstance().replace(liked);
        LocalPostingActivity home = Robolectric.buildActivity(LocalPostingActivity.class).setup().get();
        // btnSearch opens MyPostsActivity, here showing the favourites that include the bike.
        MyPostsActivity favourites = (MyPostsActivity) bar(home, R.id.btnSearch);
        until(favourites, "the liked bike", () -> shows(favourites, "Old bike " + word));
        pick(favourites.findViewById(R.id.lvPosts), "Old bike " + word);
        PostViewActivity gone = (PostViewActivity) Start.launchNext();
        // Opening a post the server reports as delisted shows the delist message instead of the
        // post.
        until(gone, "removed", () -> shows(gone, gone.getString(R.string.delist_message)));
        MyPostsActivity again = (MyPostsActivity) bar(home, R.id.btnSearch); // the favourites again, now knowing the bike is removed
        pick(again.findViewById(R.id.lvPosts), "Old bike " + word);
        // Now that the bike is known to be removed, picking it starts no activity, and a dialog
        // with the delist message appears instead.
        assertEquals(null, Start.launchNext());
        assertTrue(viewShows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), gone.getString(R.string.delist_message)));
    }
}
