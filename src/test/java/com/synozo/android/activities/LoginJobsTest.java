/*
 * Drives the log-in, forgotten-password, password-change, e-mail-change, logout and
 * account-deletion screens end to end against StubServer, which is started once for the whole
 * class. Each test gets its account name from elsewhere(fresh(...), true) and then steps through
 * screens with the AccountSteps helpers. Those helpers act on the shared screen field, so a test
 * that leaves an activity must point screen back at the one it resumes. Each test checks an error
 * message on a bad input first, then repeats the step with good input.
 */
package com.synozo.android.activities;

import static com.synozo.android.activities.AccountSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.synozo.android.R;
import com.synozo.android.dataholder.ApplicationStateData;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Log-in, password and account jobs, against the servers. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @BeforeClass
    public static void servers() throws Exception {
        // Runs once before any test, so every test relies on StubServer already listening.
        StubServer.ensureStarted();
    }

    @Test
    public void logsInWithEmailOrNameAfterAWrongPassword() throws Exception {
        String name = elsewhere(fresh("cy"), true);
        launch();
        click(R.id.btnLogin);
        next(LoginActivity.class);
        click(R.id.login);
        // An empty form is rejected locally with the field error, before any request is made.
        assertEquals("Please enter a user name or e-mail address", text(R.id.tvError1));
        // The upper-cased name plus mail domain checks that log-in accepts an e-mail address and
        // does not depend on letter case.
        type(R.id.username, name.toUpperCase() + "@mail.example");
        type(R.id.password, "Wrong999!");
        click(R.id.login);
        assertEquals("Invalid user name or password", awaitDialog(DialogInterface.BUTTON_POSITIVE));
        type(R.id.password, PASSWORD);
        click(R.id.login);
        next(ProfileInfoActivity.class); // a new account's profile is still to be completed
        // Even though log-in used an upper-cased e-mail, the stored JID is built from the name as
        // fresh returned it.
        assertEquals(name + "@messaging.example", ApplicationStateData.getInstance().getLogin().getUserJid());

        // A second log-in by plain user name must reach the same profile screen and store that
        // name.
        logIn(name, ProfileInfoActivity.class);
        assertEquals(name, ApplicationStateData.getInstance().getLogin().getUserName());
    }

    @Test
    public void replacesAForgottenPasswordThenChangesPasswordAndEmail() throws Exception {
        String name = elsewhere(fresh("di"), true);
        launch();
        click(R.id.btnLogin);
        LoginActivity login = next(LoginActivity.class);
        click(R.id.loginStatLink);
        next(ForgotPasswordActivity.class);
        click(R.id.verifyBtn);
        assertEquals("Please enter your user name or e-mail address", text(R.id.tvError1));
        type(R.id.tvId, name);
        click(R.id.verifyBtn);
        // Polls until the success note names the address the reset mail went to, because the
        // request completes asynchronously.
        com.synozo.android.Await.until("the sent note", () -> text(R.id.tvNoteSuccess).contains(name + "@mail.example"));
        // The forgot-password screen is closed and screen is set back to login so the following
        // type and click calls reach the login form.
        screen.finish();
        screen = login;
        type(R.id.username, name);
        // The text outbox returns for that address is typed as the password, so log-in works with
        // what the reset mail carried.
        type(R.id.password, outbox(name + "@mail.example"));
        click(R.id.login);
        NewPasswordActivity reset = next(NewPasswordActivity.class);
        type(R.id.newPassword, "Fresh123!");
        type(R.id.retypeNewPassword, "Fresh124!");
        click(R.id.btnSave);
        // Mismatched entries fail locally with the field error, and the screen stays open.
        assertEquals("The passwords do not match", text(R.id.tvError3));
        type(R.id.retypeNewPassword, "Fresh123!");
        click(R.id.btnSave);
        com.synozo.android.Await.until("the new password", reset::isFinishing);
        // The result of reset is passed to login, which must then continue to the profile screen.
        returnResult(reset, login);
        next(ProfileInfoActivity.class);

        launchScreen(ChangePasswordActivity.class);
        type(R.id.oldPassword, "Wrong999!");
        type(R.id.newPassword, PASSWORD);
        type(R.id.retypeNewPassword, PASSWORD);
        click(R.id.btnSave);
        // A wrong old password produces a dialog whose text must mention the six-character
        // minimum.
        assertTrue(awaitDialog(DialogInterface.BUTTON_POSITIVE).contains("at least 6"));
        type(R.id.oldPassword, "Fresh123!");
        type(R.id.newPassword, PASSWORD);
        type(R.id.retypeNewPassword, PASSWORD);
        click(R.id.btnSave);
        assertEquals("Your password was changed.", awaitDialog(0));
        screen.finish();

        launchScreen(ChangeEmailActivity.class);
        type(R.id.oldEmail, "someone@mail.example");
        click(R.id.btnSave);
        assertEquals("The current e-mail address is not correct", text(R.id.tvError1));
        type(R.id.oldEmail, name + "@mail.example");
        type(R.id.NewEmail, name + "@new.example");
        type(R.id.retypeNewEmail, name + "@new.example");
        click(R.id.btnSave);
        assertEquals("A verification e-mail was sent to " + name + "@new.example.", awaitDialog(DialogInterface.BUTTON_POSITIVE));
        // Right after the verification mail, the stored login already carries the new address.
        assertEquals(name + "@new.example", ApplicationStateData.getInstance().getLogin().getEmail());
        // Log-in with the new address must already succeed.
        logIn(name + "@new.example", ProfileInfoActivity.class);
    }

    @Test
    public void aLoginElsewhereLogsOutThenTheUserLogsInAgain() throws Exception {
        String name = elsewhere(fresh("ed"), true);
        logIn(name, ProfileInfoActivity.class);
        // This is called again for the same name, but now with false; the following save then ends
        // in a dialog and the logged-out screen.
        elsewhere(name, false);
        launchScreen(ChangePasswordActivity.class);
        type(R.id.oldPassword, PASSWORD);
        type(R.id.newPassword, "Other123!");
        type(R.id.retypeNewPassword, "Other123!");
        click(R.id.btnSave);
        awaitDialog(DialogInterface.BUTTON_POSITIVE);
        next(LoggedOutActivity.class);
        // The logged-out screen keeps the user name filled in, so only the password error can
        // appear next.
        assertEquals(name, text(R.id.username));
        click(R.id.login);
        assertEquals("Please enter a password", text(R.id.tvError2));
        type(R.id.password, PASSWORD);
        click(R.id.login);
        // This time the log-in ends on LocalPostingActivity, not on ProfileInfoActivity.
        next(LocalPostingActivity.class);
    }

    @Test
    public void deletesTheAccountThenStartsAtTheFirstRunScreen() throws Exception {
        String name = elsewhere(fresh("fa"), true);
        logIn(name, ProfileInfoActivity.class);
        launchScreen(DeleteAccountActivity.class);
        type(R.id.editUserId, name);
        type(R.id.editPassword, "Wrong999!");
        click(R.id.btnDeleteAccount);
        // The first dialog is dismissed, and the failure text is read from the second one.
        awaitDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Verification failed. Please check your details.", awaitDialog(DialogInterface.BUTTON_POSITIVE));
        type(R.id.editPassword, PASSWORD);
        click(R.id.btnDeleteAccount);
        awaitDialog(DialogInterface.BUTTON_POSITIVE);
        next(SplashScreenActivity.class);
        // describe() is also the failure message, so a failing run prints what the splash screen
        // showed.
        assertTrue(describe(), describe().contains("Sign up with email"));
    }
}
