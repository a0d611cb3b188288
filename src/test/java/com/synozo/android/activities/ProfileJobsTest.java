/*
 * Runs the profile screens against the servers. The first test fills in ProfileInfoActivity after
 * sign-up. It hits the missing-name error and the missing-photo toast, then takes a photo, grants
 * location, feeds a GPS fix and ticks the post box. It checks the database, the uploaded avatar
 * and the first post. The second test edits the name, photo and status, passing each
 * InfoEditActivity result back with returnResult. It ends with a fresh login to see the name kept
 * on the server.
 */
package com.synozo.android.activities;

import static com.synozo.android.activities.AccountSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;

import com.synozo.android.Await;
import com.synozo.android.R;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Profile jobs: completing the profile after sign-up (with a neighbour post), my profile's name, photo and status. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @BeforeClass
    public static void servers() throws Exception {
        // The servers must be up before any test in the class logs in.
        StubServer.ensureStarted();
    }

    @Test
    public void completesTheProfileWithAPhotoAndANeighbourPost() throws Exception {
        String name = elsewhere(fresh("jo"), true);
        logIn(name, ProfileInfoActivity.class);
        // A first name of a single space counts as missing and shows the inline tvError1 message
        // rather than a toast.
        type(R.id.userName, " ");
        type(R.id.lastName, "Tester");
        type(R.id.etAboutMe, "New in the street");
        click(R.id.verifyBtn);
        assertEquals("Please enter your first name", text(R.id.tvError1));
        type(R.id.userName, "Jo");
        click(R.id.verifyBtn);
        // With a name but no photo the screen refuses with the add_profile_error toast, so a photo
        // has to come next.
        assertEquals(screen.getString(R.string.add_profile_error), ShadowToast.getTextOfLatestToast());
        installCamera();
        click(R.id.avatarPic);
        takeCroppedPhoto();
        // Permissions and enabled providers must be in place before verify, which then asks the
        // GPS provider for updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) screen.getSystemService(Activity.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.405);
        click(R.id.cbPost);
        click(R.id.verifyBtn);
        // simulateLocation only reaches listeners that are already registered, so the fix is sent
        // only after the screen's GPS request exists.
        Await.until("a location request", () -> !gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        gps.simulateLocation(here);
        next(LocalPostingActivity.class);
        // Completing the profile must leave registration state 3 and make LocalPostingActivity the
        // next screen.
        assertEquals(3, ApplicationStateData.getInstance().getLogin().getLastRegistrationState());
        assertEquals("Jo Tester", DBAdapter.getInstance().getProfile().getFirstName());
        // A 200 for the avatar under the user's name shows that the photo reached the server.
        assertEquals(200, status("https://as.chatapp.example/dp/ava_" + name + ".jpg"));
        // The first of the user's posts carries the full name as its heading.
        assertEquals("Jo Tester", DBAdapter.getInstance().getAllMyPosts(null, name).get(0).getHeading());
    }

    @Test
    public void changesMyNamePhotoAndStatus() throws Exception {
        String name = elsewhere(fresh("ki"), true);
        logIn(name, ProfileInfoActivity.class);
        ProfileActivity profile = launchScreen(ProfileActivity.class); // nothing in the app starts it (its menu entry is missing)
        // The screen fills the e-mail field from the server, so the test waits for the address
        // built from the user name before editing.
        Await.until("the profile from the server", () -> text(R.id.tvEmail).equals(name + "@mail.example"));
        click(R.id.firstName);
        InfoEditActivity edit = next(InfoEditActivity.class);
        type(R.id.etEditField, "Kim Doe");
        click(R.id.btnSave);
        // returnResult passes the edit screen's result back to ProfileActivity, which must then
        // show the new name.
        returnResult(edit, profile);
        assertEquals("Kim Doe", text(R.id.firstName));
        installCamera();
        com.synozo.android.Start.online(); // the screen takes a photo only while it can upload it
        click(R.id.editPic);
        takeCroppedPhoto();
        // The upload finishes in the background, so the avatar's status is polled; a failed
        // request counts as not yet.
        Await.until("the photo on the server", () -> {
            try {
                return status("https://as.chatapp.example/dp/ava_" + name + ".jpg") == 200;
            } catch (Exception e) {
                return false;
            }
        });
        click(R.id.avatarPic);
        next(AvatarImageEditActivity.class);

        StatusScreenActivity statuses = launchScreen(StatusScreenActivity.class); // nothing starts it either
        // Tapping the current status opens InfoEditActivity; its saved text must become both the
        // shown and the stored current status.
        click(R.id.currentStatusParent);
        edit = next(InfoEditActivity.class);
        type(R.id.etEditField, "At the market");
        click(R.id.btnSave);
        returnResult(edit, statuses);
        assertEquals("At the market", text(R.id.currStat));
        assertEquals("At the market", DBAdapter.getInstance().getCurrentStatus());
        // the current status's row edited (its swipe menu): the new text is current, and the next edit starts from it
        statuses.editStatus(row(statuses, "At the market"));
        edit = next(InfoEditActivity.class);
        type(R.id.etEditField, "At home");
        click(R.id.btnSave);
        returnResult(edit, statuses);
        assertEquals("At home", DBAdapter.getInstance().getCurrentStatus());
        click(R.id.currentStatusParent);
        edit = next(InfoEditActivity.class);
        // The edit screen starts from the current status, so after the row edit its field already
        // reads At home.
        assertEquals("At home", text(R.id.etEditField));
        type(R.id.etEditField, "At work");
        click(R.id.btnSave);
        returnResult(edit, statuses);
        // a row that is not current, saved unchanged: nothing changes
        int rows = DBAdapter.getInstance().getAllStatus().size();
        statuses.editStatus(row(statuses, "At home"));
        edit = next(InfoEditActivity.class);
        click(R.id.btnSave);
        returnResult(edit, statuses);
        assertEquals("At work", DBAdapter.getInstance().getCurrentStatus());
        assertEquals(rows, DBAdapter.getInstance().getAllStatus().size());
        launch();
        logIn(name, LocalPostingActivity.class); // with the name on the server the profile is complete
        assertEquals("Kim Doe", ApplicationStateData.getInstance().getLogin().getFirstName());
    }

    /** The position of the status list's row with that text. */
    static int row(StatusScreenActivity statuses, String status) {
        // Scans the adapter in order and returns the first row whose Status text equals the given
        // text, so with duplicates the first one wins. No match fails the test with an
        // AssertionError instead of returning a position.
        android.widget.ListView list = statuses.findViewById(R.id.statusList);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (status.equals(((com.synozo.android.beans.Status) list.getAdapter().getItem(i)).getStatus())) return i;
        throw new AssertionError(status + " not listed");
    }
}
