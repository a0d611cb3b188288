package com.synozo.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.Await;
import com.synozo.android.R;
import com.synozo.android.Start;
import com.synozo.android.bal.DeviceRegistrationBAL;
import com.synozo.android.bal.NewPostBAL;
import com.synozo.android.bal.UserRegistrationBAL;
import com.synozo.android.generic.HandleServerResponse;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import stubserver.StubServer;

/** The local posts jobs from the main screen, against the posting server stand-in and storage. */
@RunWith(RobolectricTestRunner.class)
public class LocalPostsTest {

    /** Where the user is: posts of another user (the poster) lie around it. */
    static final double LAT = 40.7, LON = -74.0;
    static String poster, word, price;

    @BeforeClass
    public static void servers() throws Exception {
        StubServer.ensureStarted();
    }

    /** Stand-in for the device's Android key store (a system service Robolectric lacks): AES keys kept in memory by alias. */
    public static final class KeyStoreStandIn extends java.security.Provider {
        static final java.util.Map<String, java.security.Key> KEYS = new java.util.concurrent.ConcurrentHashMap<>();

        KeyStoreStandIn() {
            super("AndroidKeyStore", 1.0, "stand-in");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        static void install() {
            if (java.security.Security.getProvider("AndroidKeyStore") == null) java.security.Security.addProvider(new KeyStoreStandIn());
        }

        public static final class Generator extends javax.crypto.KeyGeneratorSpi {
            private String alias;

            protected void engineInit(java.security.SecureRandom random) {
            }

            protected void engineInit(java.security.spec.AlgorithmParameterSpec spec, java.security.SecureRandom random) {
                alias = ((android.security.keystore.KeyGenParameterSpec) spec).getKeystoreAlias();
            }

            protected void engineInit(int size, java.security.SecureRandom random) {
            }

            protected javax.crypto.SecretKey engineGenerateKey() {
                byte[] key = new byte[32];
                new java.security.SecureRandom().nextBytes(key);
                javax.crypto.SecretKey secret = new javax.crypto.spec.SecretKeySpec(key, "AES");
                KEYS.put(alias, secret);
                return secret;
            }
        }

        public static final class Store extends java.security.KeyStoreSpi {
            public java.security.Key engineGetKey(String alias, char[] password) {
                return KEYS.get(alias);
            }

            public java.security.KeyStore.Entry engineGetEntry(String alias, java.security.KeyStore.ProtectionParameter protection) {
                return KEYS.containsKey(alias) ? new java.security.KeyStore.SecretKeyEntry((javax.crypto.SecretKey) KEYS.get(alias)) : null;
            }

            public java.security.cert.Certificate[] engineGetCertificateChain(String alias) {
                return null;
            }

            public java.security.cert.Certificate engineGetCertificate(String alias) {
                return null;
            }

            public java.util.Date engineGetCreationDate(String alias) {
                return null;
            }

            public void engineSetKeyEntry(String alias, java.security.Key key, char[] password, java.security.cert.Certificate[] chain) {
                KEYS.put(alias, key);
            }

            public void engineSetKeyEntry(String alias, byte[] key, java.security.cert.Certificate[] chain) {
                throw new UnsupportedOperationException();
            }

            public void engineSetCertificateEntry(String alias, java.security.cert.Certificate cert) {
                throw new UnsupportedOperationException();
            }

            public void engineDeleteEntry(String alias) {
                KEYS.remove(alias);
            }

            public java.util.Enumeration<String> engineAliases() {
                return java.util.Collections.enumeration(KEYS.keySet());
            }

            public boolean engineContainsAlias(String alias) {
                return KEYS.containsKey(alias);
            }

            public int engineSize() {
                return KEYS.size();
            }

            public boolean engineIsKeyEntry(String alias) {
                return KEYS.containsKey(alias);
            }

            public boolean engineIsCertificateEntry(String alias) {
                return false;
            }

            public String engineGetCertificateAlias(java.security.cert.Certificate cert) {
                return null;
            }

            public void engineStore(java.io.OutputStream stream, char[] password) {
            }

            public void engineLoad(java.io.InputStream stream, char[] password) {
            }
        }
    }

    /** Sign-up of a fresh user through the app's own registration classes, as the sign-up screens run them. */
    static void signUp(String name) {
        Application app = RuntimeEnvironment.getApplication();
        call(h -> new DeviceRegistrationBAL(app, h).postServerRequest());
        call(h -> new UserRegistrationBAL(app, h).postServerRequest(name, "secret1", name + "@mail.example", null));
        com.synozo.android.dataholder.ApplicationStateData.getInstance().setLastRegistrationState(3);
    }

    static Object call(Consumer<HandleServerResponse> send) {
        AtomicReference<Object> reply = new AtomicReference<>();
        send.accept(new HandleServerResponse() {
            public void onSuccessResult(BaseResponse response, Object data) {
                reply.set(response);
            }

            public void onFailureResult(ErrorCode error, Object data) {
                reply.set(error);
            }
        });
        Await.until("the reply", () -> reply.get() != null);
        if (reply.get() instanceof ErrorCode) throw new AssertionError(String.valueOf(reply.get()));
        return reply.get();
    }

    /** Once a run (the app's state lives on as in one process): a poster with two posts near us, then us. */
    @Before
    public void signedUpNearPosts() {
        KeyStoreStandIn.install();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // the providers of the manifest, as the system creates them when the app starts
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.synozo.android.com.squareup.picasso");
        try { // each test is a new start of the app: the location helper must not keep an earlier start's system service
            java.lang.reflect.Field lm = com.synozo.android.utils.LocationUtility.class.getDeclaredField("locationManager");
            lm.setAccessible(true);
            lm.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (poster != null) {
            for (String key : new String[]{"KEY_POST_DROPPED_LOCATION", "KEY_POST_MAP_RADIUS"})
                com.synozo.android.db.DBAdapter.getInstance().delete(new com.synozo.android.beans.KeyValuePair(key, null));
            return;
        }
        long t0 = System.currentTimeMillis();
        long n = System.nanoTime() % 100000000;
        poster = "poster" + n;
        word = "lamp" + n;
        price = "$" + (100 + n % 900);
        signUp(poster);
        String key = poster + "_1.jpg", bucket = com.synozo.android.utils.AwsUtil.getBucketPostFiles();
        com.synozo.android.utils.AwsUtil.getS3Client(app).putObject(new com.amazonaws.services.s3.model.PutObjectRequest(bucket, key, photo())
                .withCannedAcl(com.amazonaws.services.s3.model.CannedAccessControlList.PublicRead));
        java.util.List<String> images = new ArrayList<>(java.util.List.of(com.synozo.android.utils.AwsUtil.getLink(key, bucket)));
        call(h -> new NewPostBAL(app, h).postServerRequest("11", images, "Desk " + word, "A desk lamp, like new",
                100.0 + n % 900, LON, LAT, LAT + 0.01, LON + 0.01, "", "US", "", "USD", "", null, "1", false, false));
        call(h -> new NewPostBAL(app, h).postServerRequest("2", new ArrayList<String>(), "Barista wanted", "Mornings",
                -1.0, LON + 0.05, LAT, LAT, LON + 0.05, "", "US", "", "USD", "", null, "2", false, false));
        call(h -> new NewPostBAL(app, h).postServerRequest("5", new ArrayList<String>(), "Any good dentist near " + word + "?", "",
                -1.0, LON, LAT, LAT, LON, "", "US", "", "USD", "", null, "5", false, false));
        signUp("viewer" + n);
        System.out.println("TIMING setup " + (System.currentTimeMillis() - t0));
    }

    /** A JPEG photo in the app's files, as the camera or gallery leaves one. */
    static java.io.File photo() {
        try {
            java.io.File f = new java.io.File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "photo" + System.nanoTime() + ".jpg");
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
            image.setRGB(10, 10, 0xff8800);
            javax.imageio.ImageIO.write(image, "jpg", f);
            return f;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static void at(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
    }

    /** The dialog of that type the activity shows, once it is up. */
    static <T extends androidx.fragment.app.DialogFragment> T dialog(androidx.fragment.app.FragmentActivity a, Class<T> type) {
        AtomicReference<T> found = new AtomicReference<>();
        Await.until(type.getSimpleName(), () -> {
            for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments())
                if (type.isInstance(f) && f.getView() != null) found.set(type.cast(f));
            return found.get() != null;
        });
        return found.get();
    }

    /** Clicks the row of the list that shows the text. */
    static void pick(android.widget.ListView list, String text) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getCount(); i++)
            if (String.valueOf(list.getItemAtPosition(i)).contains(text)
                    || list.getItemAtPosition(i) instanceof com.synozo.android.beans.PostCategory
                    && ((com.synozo.android.beans.PostCategory) list.getItemAtPosition(i)).getTitle().equals(text)) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                return;
            }
        throw new AssertionError(text + " not in the list");
    }

    static void click(android.app.Activity a, android.view.View root, int id) {
        android.view.View v = root == null ? a.findViewById(id) : root.findViewById(id);
        assertTrue(v.performClick());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Waits for the condition; on time-out the failure shows the screen. */
    static void until(android.app.Activity a, String what, java.util.function.BooleanSupplier condition) {
        long t = System.currentTimeMillis();
        try {
            Await.until(what, condition);
            System.out.println("TIMING " + what + " " + (System.currentTimeMillis() - t));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "\n" + Start.describe(a), e);
        }
    }

    static boolean shows(android.app.Activity a, String text) {
        return Start.describe(a).contains(text);
    }

    @Test
    public void browsesAndSearchesPostsNearby() {
        at(LAT, LON);
        LocalPostingActivity home = Robolectric.buildActivity(LocalPostingActivity.class).setup().get();
        at(LAT, LON);
        until(home, "posts near us", () -> shows(home, price));
        assertEquals(android.view.View.GONE, home.findViewById(R.id.ad_card_view).getVisibility());

        click(home, null, R.id.btnCategory);
        pick(dialog(home, com.synozo.android.views.custom.CustomCategoryDialogFragment.class).getView().findViewById(R.id.lvCategory), "Jobs");
        until(home, "the jobs", () -> shows(home, "Barista wanted") && !shows(home, price));

        click(home, null, R.id.btnLocation);
        android.view.View map = dialog(home, com.synozo.android.views.custom.CustomMapDialogFragment.class).getView();
        ((android.widget.SeekBar) map.findViewById(R.id.seekBarPostLocation)).setProgress(0);
        android.view.View mapView = home.getFragmentManager().findFragmentById(R.id.mapPost).getView();
        until(home, "the map at us", () -> String.valueOf(((android.widget.TextView) mapView).getText()).contains(String.valueOf(LAT)));
        assertTrue(mapView.performLongClick());
        click(home, map, R.id.btnSend);
        until(home, "nothing within 0.1 mi", () -> home.findViewById(R.id.tvNoRecord).getVisibility() == android.view.View.VISIBLE
                && !shows(home, "Barista wanted"));

        click(home, null, R.id.ibSearch);
        android.view.View search = dialog(home, com.synozo.android.views.custom.CustomSearchDialogFragment.class).getView();
        ((android.widget.EditText) search.findViewById(R.id.tvKeyword)).setText("barista");
        click(home, search, R.id.btnSearch);
        until(home, "the barista", () -> shows(home, "Barista wanted"));

        click(home, null, R.id.ibSearch);
        search = dialog(home, com.synozo.android.views.custom.CustomSearchDialogFragment.class).getView();
        ((android.widget.EditText) search.findViewById(R.id.tvKeyword)).setText("plumber");
        click(home, search, R.id.btnSearch);
        until(home, "no results", () -> home.findViewById(R.id.tvNoRecord).getVisibility() == android.view.View.VISIBLE);
    }

    @Test
    public void showsSamplePostsWhereNoPostsAreNear() {
        // a pin dropped on the map far from any post
        com.synozo.android.db.DBAdapter.getInstance().replace(new com.synozo.android.beans.KeyValuePair("KEY_POST_DROPPED_LOCATION", (LAT + 20) + "," + LON));
        LocalPostingActivity home = Robolectric.buildActivity(LocalPostingActivity.class).setup().get();
        android.content.Intent[] fetch = new android.content.Intent[1];
        until(home, "the sample posts fetch", () -> (fetch[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        Robolectric.buildIntentService(com.synozo.android.services.SamplePostIService.class, fetch[0]).handleIntent();
        until(home, "sample posts", () -> shows(home, "No posts near you yet") && shows(home, price));
    }

    /** Clicks the bottom bar's button and follows the screen it starts. */
    static android.app.Activity bar(androidx.fragment.app.FragmentActivity a, int id) {
        click(a, a.getSupportFragmentManager().findFragmentById(R.id.bottomToolbarFragment).getView(), id);
        return Start.launchNext();
    }

    static String http(String url) {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    public void createsAPostWithAPhoto() {
        LocalPostingActivity home = Robolectric.buildActivity(LocalPostingActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        LocationManager lm = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        NewLocalPostActivity form = (NewLocalPostActivity) bar(home, R.id.btnNewPost);
        at(LAT, LON);

        click(form, null, R.id.categoryBtn);
        android.widget.ListView[] lists = {null, null};
        android.view.View categories = dialog(form, com.synozo.android.views.custom.CustomCategoryDialogFragment.class).getView();
        pick(categories.findViewById(R.id.lvCategory), "Marketplace");
        pick(categories.findViewById(R.id.lvSubCategory), "Electronics");
        until(form, "the category", () -> shows(form, "Marketplace / Electronics"));

        ((android.widget.EditText) form.findViewById(R.id.description)).setText("Works, with its remote");
        click(form, null, R.id.btnPost);
        assertEquals(form.getString(R.string.enter_title), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        String title = "Radio " + System.nanoTime();
        ((android.widget.EditText) form.findViewById(R.id.title)).setText(title);
        ((android.widget.EditText) form.findViewById(R.id.price)).setText("40");
        form.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.gallery));
        android.content.Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        com.synozo.android.beans.Media photo = new com.synozo.android.beans.Media();
        photo.setRelativePath(photo().getPath());
        photo.setFileType(com.synozo.android.beans.Media.FileTypes.PHOTO);
        shadowOf(form).receiveResult(gallery, android.app.Activity.RESULT_OK, new android.content.Intent().putExtra("editedMediaItem", photo));
        click(form, null, R.id.btnPost);
        until(form, "the post made", () -> form.findViewById(R.id.postSuccessContainer).getVisibility() == android.view.View.VISIBLE);

        com.synozo.android.beans.MyPost mine = com.synozo.android.db.DBAdapter.getInstance().getAllMyPosts(null,
                com.synozo.android.dataholder.ApplicationStateData.getInstance().getLogin().getUserName()).stream()
                .filter(p -> title.equals(p.getHeading())).findFirst().get();
        String link = com.synozo.android.db.DBAdapter.getInstance().getAllPostMedia(mine.getPostId()).get(0).getPostMediaUrl();
        until(form, "the photo in storage", () -> http(link).startsWith("\u00ff\u00d8"));
        com.renveto.posting.clientapi.beans.response.PostFound sent = ((com.renveto.posting.clientapi.beans.response.PostDetailResponse)
                call(h -> new com.synozo.android.bal.PostDetailBAL(form, h).postServerRequest(mine.getPostId()))).getPost();
        assertEquals(title, sent.getHeading());
        assertEquals(java.util.List.of(link), sent.getImages());
        assertEquals(40.0, sent.getAmount(), 0);
    }

    /** Opens the post that the home grid shows with that text, as a tap on it does. */
    static PostViewActivity open(LocalPostingActivity home, String text) {
        androidx.recyclerview.widget.RecyclerView grid = home.findViewById(R.id.vertical_list);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (Start.describe(home).contains(text) && viewShows(grid.getChildAt(i), text)) {
                assertTrue(grid.getChildAt(i).performClick());
                return (PostViewActivity) Start.launchNext();
            }
        throw new AssertionError(text + " not shown");
    }

    static boolean viewShows(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && v.isShown() && ((android.widget.TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) if (viewShows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    static com.renveto.posting.clientapi.beans.response.PostFound server(String postId) {
        return ((com.renveto.posting.clientapi.beans.response.PostDetailResponse) call(h -> new com.synozo.android.bal.PostDetailBAL(
                RuntimeEnvironment.getApplication(), h).postServerRequest(postId))).getPost();
    }

    @Test
    public void viewsLikesAndFlagsAPostAndMessagesItsPoster() {
        LocalPostingActivity home = Robolectric.buildActivity(LocalPostingActivity.class).setup().get();
        at(LAT, LON);
        until(home, "posts near us", () -> shows(home, price));
        PostViewActivity view = open(home, price);
        until(view, "the post", () -> shows(view, "Desk " + word) && shows(view, "A desk lamp, like new") && shows(view, price));
        String postId = view.getIntent().getSerializableExtra("id") instanceof com.synozo.android.beans.MyPost
                ? ((com.synozo.android.beans.MyPost) view.getIntent().getSerializableExtra("id")).getPostId() : null;

        click(view, null, R.id.btnLike);
        until(view, "the like", () -> server(postId).getLikeCount() == 1 && ((android.widget.TextView) view.findViewById(R.id.tvLikeCount)).getText().toString().equals("1"));
        click(view, null, R.id.btnReport);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        until(view, "the flag", () -> server(postId).getFlagCount() == 1);

        androidx.viewpager.widget.ViewPager pager = view.findViewById(R.id.pager);
        assertTrue(pager.getChildAt(0).findViewById(R.id.imageViewer).performClick());
        android.app.Activity images = Start.launchNext();
        assertEquals(PostImageViewerActivity.class, images.getClass());
        System.out.println(Start.describe(images));

        android.widget.ListView page = view.findViewById(R.id.lvAnswers);
        page.setSelection(page.getCount() - 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(view.getFragmentManager().findFragmentById(R.id.map).getView().performClick());
        android.app.Activity place = Start.launchNext();
        assertEquals(PostLocationMapViewerActivity.class, place.getClass());
        System.out.println(Start.describe(place));

        click(view, null, R.id.btnRepost); // "Message <poster>" on someone else's post
        android.app.Activity chat = Start.launchNext();
        assertEquals(ChatActivity.class, chat.getClass());
        assertTrue(shows(chat, poster));
        assertTrue(com.synozo.android.db.DBAdapter.getInstance().getMyPost(postId).isFavorite());
    }

    /** Hands the finished activity's result to the one that started it, as the system does. */
    static void returnResult(android.app.Activity caller, android.app.Activity callee, android.content.Intent started) {
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    @Test
    public void answersAnAskANeighbourPost() {
        LocalPostingActivity home = Robolectric.buildActivity(LocalPostingActivity.class).setup().get();
        at(LAT, LON);
        until(home, "posts near us", () -> shows(home, price));
        click(home, null, R.id.btnCategory);
        pick(dialog(home, com.synozo.android.views.custom.CustomCategoryDialogFragment.class).getView().findViewById(R.id.lvCategory), "Ask a Neighbor");
        String question = "Any good dentist near " + word + "?";
        until(home, "the questions", () -> shows(home, question));
        PostViewActivity view = open(home, question);
        until(view, "the question", () -> shows(view, question) && view.findViewById(R.id.btnAnswer).isShown());

        click(view, null, R.id.btnAnswer);
        android.content.Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        AnswerPostActivity answer = (AnswerPostActivity) Start.launchNext();
        ((android.widget.EditText) answer.findViewById(R.id.etAnswer)).setText("Dr. Lee on Main Street");
        click(answer, null, R.id.btnAnswer);
        until(answer, "the answer sent", answer::isFinishing);
        returnResult(view, answer, started);
        ((android.widget.ListView) view.findViewById(R.id.lvAnswers)).setSelection(1); // scrolled to the answers under the question
        until(view, "the answer shown", () -> shows(view, "Dr. Lee on Main Street"));
        String postId = ((com.synozo.android.beans.MyPost) view.getIntent().getSerializableExtra("id")).getPostId();
        assertEquals("Dr. Lee on Main Street", server(postId).getPostAnswers().get(0).getContent());
    }

    @Test
    public void showsAPostersProfileWithTheirPosts() {
        // nothing in the app starts this screen (PostViewActivity's poster link opens ContactInfoActivity): started as the system would
        PosterProfileActivity profile = Robolectric.buildActivity(PosterProfileActivity.class,
                new android.content.Intent().putExtra("id", poster)).setup().get();
        until(profile, "the poster's posts", () -> shows(profile, poster) && shows(profile, "Desk " + word) && shows(profile, "Barista wanted"));
        System.out.println(Start.describe(profile));
    }
}
