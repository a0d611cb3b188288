package com.synozo.android.activities;

import static com.synozo.android.activities.AccountSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;

import com.synozo.android.R;
import com.synozo.android.dataholder.ApplicationStateData;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Sign-up jobs from the first-run screen, against the servers. */
@RunWith(RobolectricTestRunner.class)
public class SignUpJobsTest {

    @BeforeClass
    public static void servers() throws Exception {
        StubServer.ensureStarted();
    }

    @Test
    public void signsUpByEmailWithPhotoNameAndInviteToTheMainScreen() throws Exception {
        String name = fresh("ann");
        launch();
        click(R.id.btnEmail);
        next(RegisterEmailActivity.class);
        type(R.id.etEmail, "ann.mail.example");
        click(R.id.btnNext);
        assertEquals("Please enter a valid e-mail address", text(R.id.tvError1));
        type(R.id.etEmail, name + "@mail.example");
        click(R.id.btnNext);
        next(RegisterPasswordActivity.class);
        type(R.id.etPassword, "abc");
        click(R.id.btnNext);
        assertTrue(text(R.id.tvError1), text(R.id.tvError1).contains("at least 6"));
        type(R.id.etPassword, PASSWORD);
        click(R.id.btnNext);
        RegisterWelcomeActivity welcome = next(RegisterWelcomeActivity.class);
        click(R.id.tvTerms);
        WebView terms = next(WebViewActivity.class).findViewById(R.id.webview);
        assertEquals("https://app.example/terms.html", shadowOf(terms).getLastLoadedUrl());
        screen.finish();
        screen = welcome;
        type(R.id.etUsername, "ann tester");
        click(R.id.btnNextChange);
        type(R.id.etUsername, name);
        click(R.id.btnNextChange);
        next(RegisterPhotoActivity.class);
        installCamera();
        click(R.id.ivCamera);
        takeCroppedPhoto();
        click(R.id.btnNext);
        next(RegisterAddNameActivity.class);
        assertEquals(200, status("https://as.chatapp.example/dp/ava_" + name + ".jpg"));

        restart(); // the process ends; the new start lands on the name step
        next(RegisterAddNameActivity.class);
        click(R.id.btnNext);
        assertEquals("Please enter your name", text(R.id.tvError1));
        type(R.id.etName, "Ann Tester");
        click(R.id.btnNext);
        next(RegisterInviteActivity.class);
        click(R.id.btnSkip);
        assertTrue(dialog(DialogInterface.BUTTON_NEGATIVE).contains("Invite them now"));
        next(LocalPostingActivity.class);
        assertEquals(3, ApplicationStateData.getInstance().getLogin().getLastRegistrationState());
        assertEquals("Ann Tester", com.synozo.android.db.DBAdapter.getInstance().getProfile().getFirstName());
    }

    @Test
    public void signsUpWithFacebookThenLogsInWithItOnANewInstall() throws Exception {
        String name = fresh("fb");
        System.setProperty("standin.facebook.id", "1" + name.substring(2));
        System.setProperty("standin.facebook.name", "Bo Facebook");
        System.setProperty("standin.facebook.email", name + "@fb.example");
        launch();
        click(R.id.btnRegisterFb);
        next(RegisterWelcomeActivity.class);
        type(R.id.etUsername, "");
        click(R.id.btnNextChange);
        assertEquals("The user name may contain letters, digits, dots and underscores.", text(R.id.tvError1));
        type(R.id.etUsername, name);
        click(R.id.btnNextChange);
        next(RegisterInviteActivity.class);

        launch(); // a new install on another phone: the same Facebook identity logs in
        click(R.id.btnRegisterFb);
        next(ProfileInfoActivity.class); // the server has no name yet: the profile is to be completed
        assertEquals(name + "@messaging.example", ApplicationStateData.getInstance().getLogin().getUserJid());
    }

    @Test
    public void signsUpOnTheLegacyFormThenSkipsThePhoneNumber() throws Exception {
        String name = fresh("ivy");
        launch();
        launchScreen(RegistrationActivity.class); // nothing in the app starts it (LoginManager's default, always replaced)
        type(R.id.userName, name);
        type(R.id.email, name + "@mail.example");
        type(R.id.password, PASSWORD);
        type(R.id.repassword, PASSWORD + "x");
        click(R.id.signupBtn);
        assertEquals("The passwords do not match", text(R.id.tvError3));
        type(R.id.repassword, PASSWORD);
        click(R.id.signupBtn);
        next(VerifyPhoneNumberActivity.class);
        click(R.id.btnSkip);
        next(ProfileInfoActivity.class);
        assertEquals(name + "@messaging.example", ApplicationStateData.getInstance().getLogin().getUserJid());
    }
}
