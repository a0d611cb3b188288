/*
 * Downloads a country's zipped sample posts over HTTP, parses the JSON inside as a stream, and
 * turns its cities, posts and post image URLs into multi-row SQL INSERT statements for the local
 * database. A static starter method queues an intent, and onHandleIntent hands it to the fetch
 * routine on the service's worker thread. Rows are built in StringBuilders and written in batches
 * once more than BATCH_COUNT posts are buffered. The first write of a run clears the city table
 * and the old sample posts and media. The server's Last-Modified time and the country are stored
 * only after the final write succeeds. On a later run for the same country they make the download
 * conditional.
 */
package com.synozo.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.KeyValuePair;
import com.synozo.android.beans.MyPost;
import com.synozo.android.beans.MyPostFound;
import com.synozo.android.beans.PostCity;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.events.SamplePostsEvent;
import com.synozo.android.utils.DeviceInfoUtil;
import com.synozo.android.utils.LogUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.greenrobot.eventbus.EventBus;

/**
 * As an IntentService it handles queued intents one at a time on a background thread, so the long
 * download, parse and insert work never runs on the caller's thread.
 */
public class SamplePostIService extends IntentService {

    private static final String TAG = SamplePostIService.class.getCanonicalName();
    /**
     * Static so the static starter can see it; it is true only while onHandleIntent is working on
     * an intent.
     */
    private static boolean running = false;

    /**
     * The %1$s placeholder takes the country code, so "DE" yields the archive DE.zip, which must
     * contain an entry named DE.json.
     */
    private static final String SAMPLE_POSTS_URL = "https://samples.example/dummy_posts/%1$s.zip";
    private static final String NEIGHBOUR_POSTS_URL = "https://samples.example/dummy_posts/neighbour_%1$s.zip";
    private static final String ACTION_FETCH_SAMPLE_POSTS = "ACTION_FETCH_SAMPLE_POSTS";
    private static final String EXTRA_COUNTRY = "COUNTRY";
    private static final String EXTRA_POST_TYPE = "EXTRA_POST_TYPE";
    private static final String EXTRA_LOCATION = "EXTRA_LOCATION";
    private static final String POSTS_NODE = "posts";
    /**
     * A batch is written once the buffered post list grows past this value, so each full batch
     * holds 2001 posts.
     */
    private static final int BATCH_COUNT = 2000;

    /**
     * Holds the If-Modified-Since value sent with the request, then the response's Last-Modified
     * value that is saved after a successful write.
     */
    private long lastModifiedDate;
    private String lastCountry;
    /**
     * Running count of posts parsed by this instance; it feeds only the log lines.
     */
    private int postCount = 0;
    /**
     * Becomes true once this run has cleared the old sample data and written the cities, so the
     * clearing happens once per run and the final block knows a batch was already written.
     */
    private boolean clearPosts = false;

    public SamplePostIService() {
        super("SamplePostIService");
    }

    /**
     * Convenience overload that fetches plain sample posts with no location.
     */
    public static void startActionFetchSamplePosts(Context context, String country) {
        startActionFetchSamplePosts(context, country, MyPost.DemoPostType.SamplePost, null);
    }

    /**
     * Returns true only when a fetch is already in progress and nothing was queued. It returns
     * false otherwise, including when a country cannot be found.
     */
    public static boolean startActionFetchSamplePosts(Context context, String country, MyPost.DemoPostType postType, LatLng postLocation) {
        if (!running) {

            // A null country is replaced by the device locale's country, and the method calls
            // itself again with it.
            if (country == null) {
                Locale deviceLocaleInfo = DeviceInfoUtil.getCurrentLocale(context);
                LogUtility.error(TAG, "locale getCountry: " + deviceLocaleInfo.getCountry());
                String deviceCountry = deviceLocaleInfo.getCountry();
                if (deviceCountry != null) {
                    startActionFetchSamplePosts(context, deviceCountry, postType, postLocation);
                }
            } else {
                LogUtility.error(TAG, "starting SamplePostIService: ");
                Intent intent = new Intent(context, SamplePostIService.class);
                intent.setAction(ACTION_FETCH_SAMPLE_POSTS);
                intent.putExtra(EXTRA_COUNTRY, country);
                intent.putExtra(EXTRA_POST_TYPE, postType.toString());
                // LatLng is Parcelable, so it travels in the intent and is read back with
                // getParcelableExtra in onHandleIntent.
                intent.putExtra(EXTRA_LOCATION, postLocation);
                context.startService(intent);
            }
            return false;
        } else {
            LogUtility.error(TAG, "Already running SamplePostIService: ");
            return true;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Set before the action check and cleared after it, so the flag covers intents with an
        // unknown action as well.
        running = true;
        if (intent != null) {
            final String action = intent.getAction();
            // Only this action is handled; other intents pass through without any work.
            if (ACTION_FETCH_SAMPLE_POSTS.equals(action)) {
                final String country = intent.getStringExtra(EXTRA_COUNTRY);
                String postType = intent.getStringExtra(EXTRA_POST_TYPE);
                LatLng postLocation = intent.getParcelableExtra(EXTRA_LOCATION);

                handleActionFetchSamplePosts(country, postType, postLocation);
            }
        }
        running = false;
    }

    /**
     * Downloads the zipped sample posts of the given country and stores
     * its cities, posts and post images in the database.
     */
    private void handleActionFetchSamplePosts(final String country, final String postType, final LatLng postLocation) {

        long startPostFetchTime = System.currentTimeMillis();

        LogUtility.error(TAG, "handleActionFetchSamplePosts:: START :: ");
        RenvetoManager.enableHttpResponseCache(getApplicationContext());
        // Reset for each run, because the same service instance can handle several queued intents.
        clearPosts = false;

        List<MyPostFound> myPostFoundList = new ArrayList<MyPostFound>();

        HttpURLConnection conn;

        StringBuilder postsSqlQuery = null;
        StringBuilder postsCitySqlQuery = null;
        StringBuilder postMediaSqlQuery = null;

        InputStream in = null;
        ZipInputStream zis = null;
        JsonReader reader = null;

        try {

            DBAdapter dbAdapter = DBAdapter.getInstance();

            String sampleLocationUrl = String.format(SAMPLE_POSTS_URL, country);

            lastCountry = dbAdapter.getValue("LastSampleLocaiton");
            // A different stored country resets the date to 0, which sends no If-Modified-Since
            // condition, so the full archive is downloaded. The same country, or none stored yet,
            // reuses the saved date.
            if (lastCountry != null && !lastCountry.equals(country)) {
                //     if its a different country. reset lastModified field to 0.
                lastModifiedDate = 0;
            } else {
                lastModifiedDate = dbAdapter.getLastModifiedDate("LastModifiedDate");
            }

            URL url = new URL(sampleLocationUrl);
            conn = (HttpURLConnection) url.openConnection();

            // fill in http header here
            conn.setRequestMethod("GET");
            conn.setUseCaches(true);
            conn.setRequestProperty("charset", "utf-8");
            // With a saved date the server can answer that nothing changed. In that case no zip
            // entries are read, nothing is written, and the stored date and country stay as they
            // were.
            conn.setIfModifiedSince(lastModifiedDate);


            in = conn.getInputStream();
            // getLastModified returns 0 when the response has no Last-Modified header, and that 0
            // is what gets saved.
            lastModifiedDate = conn.getLastModified();


            LogUtility.error(TAG, "samplePosts before parsing: time delta:  " + (System.currentTimeMillis() - startPostFetchTime));

            // The builders are created only after the connection opened, so a failed request skips
            // the parse and the database section entirely.
            postsSqlQuery = new StringBuilder();
            postMediaSqlQuery = new StringBuilder();
            postsCitySqlQuery = new StringBuilder();

            try {
                zis = new ZipInputStream(in);

                // ZipInputStream.available() reports 1 until the current entry's data is used up,
                // so on a fresh stream this adds the my_post header; later headers are added where
                // each batch is reset.
                if (zis.available() == 1) {
                    postsSqlQuery.append("INSERT INTO my_post(post_id, longitude, city, parent_category_id, state, demo_post, like_count, seen_count, amount, offer, poster_id, country, description, favorite, latitude, heading, disabled, show_location, post_date, delist, flag_count, currency, category_id, delist_date, keywords) VALUES");
                }

                postMediaSqlQuery.append("INSERT INTO post_images(post_id, post_url) VALUES");


                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                    LogUtility.error(TAG, "Unzipping " + ze.getName());
                    // Only the non-directory entry named after the country is parsed; every other
                    // entry is skipped by the next getNextEntry call.
                    if (!ze.isDirectory() && ze.getName().equals(country + ".json")) {
                        reader = new JsonReader(new InputStreamReader(zis, "UTF-8"));

                        String jsonTag = "";

                        Gson gson = new GsonBuilder().create();

                        String seperator = "";
                        String mediaSeparator = "";

                        // The JSON is read as one top-level object whose keys are handled one at a
                        // time, so the whole file is never held in memory.
                        reader.beginObject();
                        while (reader.hasNext()) {
                            jsonTag = reader.nextName();
                            LogUtility.error(TAG, "samplePosts parsing : jsonTag" + jsonTag);
                            try {
                                if (jsonTag.equals("cities")) {
                                    reader.beginArray();
                                    // All cities go into one multi-row statement. The separator is
                                    // empty before the first row and a comma after it, so three
                                    // cities give "VALUES ('a',..),('b',..),('c',..)".
                                    postsCitySqlQuery.append("INSERT INTO post_city(city, latitude, longitude) VALUES ");
                                    seperator = "";

                                    while (reader.hasNext()) {
                                        PostCity postCity = gson.fromJson(reader, PostCity.class);
                                        postsCitySqlQuery.append(seperator);
                                        postsCitySqlQuery.append("(");
                                        // sqlEscapeString wraps the value in single quotes and
                                        // doubles any quote inside it, so a name like O'Neil stays
                                        // a single SQL literal.
                                        postsCitySqlQuery.append(DatabaseUtils.sqlEscapeString(String.valueOf(postCity.getLocation_city())));
                                        postsCitySqlQuery.append(",");

                                        postsCitySqlQuery.append(DatabaseUtils.sqlEscapeString(String.valueOf(postCity.getLatitude())));
                                        postsCitySqlQuery.append(",");

                                        postsCitySqlQuery.append(DatabaseUtils.sqlEscapeString(String.valueOf(postCity.getLongitude())));
                                        postsCitySqlQuery.append(")");
                                        seperator = ",";
                                    }

                                    reader.endArray();

                                    continue;
                                } else if (jsonTag.equals("posts")) {
                                    reader.beginArray();
                                    seperator = "";
                                    mediaSeparator = "";

                                    // Each post is read by Gson straight from the stream into a
                                    // MyPostFound and appended as one row tuple.
                                    while (reader.hasNext()) {

                                        MyPostFound postFound = gson.fromJson(reader, MyPostFound.class);
                                        // The separator is empty for the first row of each
                                        // statement, including the first row after a batch reset,
                                        // so no statement ever starts with a comma.
                                        postsSqlQuery.append(seperator);
                                        postsSqlQuery.append("(");
                                        postsSqlQuery.append(DatabaseUtils.sqlEscapeString(String.valueOf(postFound.getPostId())));

                                        postsSqlQuery.append(",");
                                        // Numeric fields are appended without quoting, while text
                                        // fields go through sqlEscapeString.
                                        postsSqlQuery.append(postFound.getLongitude());

                                        postsSqlQuery.append(",");
                                        postsSqlQuery.append(DatabaseUtils.sqlEscapeString(String.valueOf(postFound.getCity())));

                                        postsSqlQuery.append(",");
                                        postsSqlQuery.append(DatabaseUtils.sqlEscapeString(String.valueOf(postFound.getParentCategoryId())));

                                        postsSqlQuery.append(",");
                                        postsSqlQuery.append(DatabaseUtils.sqlEscapeString(String.valueOf(postFound.getState())));

                                        postsSqlQuery.append(",");
                                        // The demo_post column always gets the SamplePost ordinal.
                                        // Offer, favorite, disabled, show_location, delist and
                                        // delist_date are filled with 0, and the value order must
                                        // match the 25-column list in the header.
                                        postsSqlQuery.append(MyPost.DemoPostType.SamplePost.ordinal());

                                        postsSqlQuery.append(",");
                                        postsSqlQuery.append(postFound.getLikeCount());

                                        postsSqlQuery.append(",");
                                        postsSqlQuery.append(postFound.getSeenCount());

                                        postsSqlQuery.append(",");
                                        postsSqlQuery.append(postFound.getAmount());

                                        postsSqlQuery.append(",");
                                        postsSqlQuery.append(0);

                                        postsSqlQuery.append(",");
                                        postsSqlQuery.append(DatabaseUtils.sqlEscapeString(String.valueOf(postFound.getPosterId())));

                                        postsSqlQuery.append(",");
                                        postsSqlQuery.append(DatabaseUtils.sqlEscapeString(String.valueOf(postFound.getCountry())));

                                        postsSqlQuery.append(",");
                                        postsSqlQuery.append(DatabaseUtils.sqlEscapeString(postFound.getDescription()));

                                        postsSqlQuery.append(",");
                                        postsSqlQuery.append(0);

                                        postsSqlQuery.append(",");
                                        postsSqlQuery.append(postFound.getLatitude());

                                        postsSqlQuery.append(",");
                                        postsSqlQuery.append(DatabaseUtils.sqlEscapeString(postFound.getHeading()));

                                        postsSqlQuery.append(",");
                                        postsSqlQuery.append(0);
                                        postsSqlQuery.append(",");
                                        postsSqlQuery.append(0);

                                        postsSqlQuery.append(",");
                                        postsSqlQuery.append(postFound.getPostDate());

                                        postsSqlQuery.append(",");
                                        postsSqlQuery.append(0);

                                        postsSqlQuery.append(",");
                                        postsSqlQuery.append(postFound.getFlagCount());

                                        postsSqlQuery.append(",");
                                        postsSqlQuery.append(DatabaseUtils.sqlEscapeString(String.valueOf(postFound.getCurrency())));
                                        postsSqlQuery.append(",");

                                        postsSqlQuery.append(DatabaseUtils.sqlEscapeString(String.valueOf(postFound.getCategoryId())));

                                        postsSqlQuery.append(",");
                                        postsSqlQuery.append(0);
                                        postsSqlQuery.append(",");

                                        postsSqlQuery.append(DatabaseUtils.sqlEscapeString(String.valueOf(postFound.getKeywords())));
                                        postsSqlQuery.append(")");

                                        // Each image URL becomes its own (post_id, url) row in the
                                        // post_images statement. It has its own separator because
                                        // rows from many posts share one statement.
                                        List<String> mediaImages = postFound.getImages();

                                        if (mediaImages != null) {
                                            for (String postImageUrl : postFound.getImages()) {

                                                postMediaSqlQuery.append(mediaSeparator);
                                                postMediaSqlQuery.append("(");
                                                postMediaSqlQuery.append(DatabaseUtils.sqlEscapeString(String.valueOf(postFound.getPostId())));
                                                postMediaSqlQuery.append(",");
                                                postMediaSqlQuery.append(DatabaseUtils.sqlEscapeString(postImageUrl));
                                                postMediaSqlQuery.append(")");
                                                mediaSeparator = ",";
                                            }
                                        }

                                        myPostFoundList.add(postFound);
                                        postCount = postCount + 1;
                                        // For example, when the 2001st post is added the list size
                                        // becomes 2001, which is more than 2000, so the batch is
                                        // written; the log then shows 2001 % 2000 = 1.
                                        if (myPostFoundList.size() > BATCH_COUNT) {
                                            try {
                                                LogUtility.error(TAG, "inserting batch: " + postCount % BATCH_COUNT);

                                                // Before the first batch, the city table is cleared
                                                // and refilled from the cities statement built so
                                                // far, and then the old sample media and posts are
                                                // removed. Cities that appear after the posts in the
                                                // JSON are therefore not in that city insert.
                                                if (!clearPosts) {
                                                    dbAdapter.clearTable("post_city");
                                                    dbAdapter.execSQL(postsCitySqlQuery.toString());
                                                    dbAdapter.removeAllSamplePostsMedia();
                                                    dbAdapter.removeAllSamplePosts();
                                                    clearPosts = true;
                                                    LogUtility.error(TAG, "clearing database: ");
                                                }

                                                dbAdapter.execSQL(postsSqlQuery.toString());
                                                // A media statement that still ends with its header
                                                // has no rows, so it is not executed.
                                                if (!postMediaSqlQuery.toString().endsWith("VALUES")) {
                                                    dbAdapter.execSQL(postMediaSqlQuery.toString());
                                                }
                                                LogUtility.error(TAG, "inserting batch: " + postCount % BATCH_COUNT + " ENDED");
                                            } catch (Exception ex) {
                                                // a failed batch is dropped, parsing goes on with fresh statements
                                            } finally {
                                                postsSqlQuery = new StringBuilder();
                                                postsSqlQuery.append("INSERT INTO my_post(post_id, longitude, city, parent_category_id, state, demo_post, like_count, seen_count, amount, offer, poster_id, country, description, favorite, latitude, heading, disabled, show_location, post_date, delist, flag_count, currency, category_id, delist_date, keywords) VALUES");

                                                postMediaSqlQuery = new StringBuilder();
                                                postMediaSqlQuery.append("INSERT INTO post_images(post_id, post_url) VALUES");

                                                myPostFoundList = new ArrayList<MyPostFound>();
                                            }
                                            // Clearing both separators together with the
                                            // `continue` below skips the `seperator = ","` step,
                                            // so the next post starts the fresh statement without
                                            // a leading comma.
                                            mediaSeparator = "";
                                            seperator = "";
                                            continue;
                                        }
                                        seperator = ",";

                                    }
                                    reader.endArray();
                                    continue;
                                } else {
                                    // Keys other than cities and posts are skipped whole, value
                                    // and all.
                                    reader.skipValue();
                                }
                            } catch (Exception ex) {
                                // A failure under one key is logged and the loop moves on to the
                                // next key name.
                                LogUtility.error(TAG, "samplePosts Ex: " + ex.getMessage());

                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // A parse or stream error ends the parse here. The finally block below still
                // writes whatever posts were buffered up to that point.
                LogUtility.error(TAG, "samplePosts Exception: " + ex.getMessage());
            } finally {
                if (zis != null) {
                    zis.close();
                }
                if (reader != null) {
                    reader.close();
                }
                // Runs if posts are left after the last batch or if a batch was already written.
                if (myPostFoundList.size() > 0 || clearPosts) {
                    try {
                        LogUtility.error(TAG, "database section starting ========================: ");

                        // When no batch was written during the parse, the clearing and city insert
                        // happen here instead, just before the remaining posts are inserted.
                        if (!clearPosts) {
                            dbAdapter.clearTable("post_city");
                            dbAdapter.execSQL(postsCitySqlQuery.toString());
                            dbAdapter.removeAllSamplePostsMedia();
                            dbAdapter.removeAllSamplePosts();
                        }


                        // After a batch flush the list can be empty while clearPosts is true; the
                        // post insert is skipped then, because the reset statement holds only its
                        // header.
                        if (myPostFoundList.size() > 0) {
                            dbAdapter.execSQL(postsSqlQuery.toString());
                        }
                        if (!postMediaSqlQuery.toString().endsWith("VALUES")) {
                            dbAdapter.execSQL(postMediaSqlQuery.toString());
                        }

                        // The sticky event is posted only after the inserts above succeed, so a
                        // subscriber that registers later still receives it.
                        final SamplePostsEvent event = new SamplePostsEvent(false);
                        EventBus.getDefault().postSticky(event);

                        // Saved only when the inserts above succeeded.
                        saveLastModifiedDate(lastModifiedDate, postType);
                        saveLastLocation(country);

                    } catch (Exception ex) {
                        LogUtility.error(TAG, "postMedia ex: " + ex.getMessage());
                    }
                    LogUtility.error(TAG, "database section ending ========================: ");
                }

            }
        } catch (MalformedURLException exIO) {
            // MalformedURLException is a subclass of IOException, so Java requires this catch to
            // come before the IOException catch.
            LogUtility.error(TAG, exIO);
        } catch (IOException exIO) {
            LogUtility.error(TAG, exIO);
        }
        LogUtility.error(TAG, "end: time delta:  " + (System.currentTimeMillis() - startPostFetchTime));
        LogUtility.error(TAG, "handleActionFetchSamplePosts:: END :: ");

    }


    /**********************************************************
     *  Last Modified Update
     **********************************************************/
    public static void saveLastModifiedDate(long lastModified, String postType) {
        // It is stored under the same key that handleActionFetchSamplePosts reads back with
        // getLastModifiedDate, and it replaces the earlier value.
        KeyValuePair lastModifiedStrKvp = new KeyValuePair("LastModifiedDate", String.valueOf(lastModified));
        DBAdapter dbAdapter = DBAdapter.getInstance();
        dbAdapter.replace(lastModifiedStrKvp, false);
    }

    private void saveLastLocation(String country) {
        // The key, spelled "LastSampleLocaiton", must match exactly the key read at the start of
        // each fetch; otherwise the country comparison would never find a stored value.
        KeyValuePair lastLocationKvp = new KeyValuePair("LastSampleLocaiton", String.valueOf(country));
        DBAdapter dbAdapter = DBAdapter.getInstance();
        dbAdapter.replace(lastLocationKvp, false);
    }
}
