/*
 * Tests three sets of rules through the app's own classes under Robolectric: ValidateFieldsUtil's
 * form checks, the screen LoginManager starts after a login reply, and RenvetoManager's error
 * messages and failure dialogs. The form test builds its layout in code on a bare Activity, so
 * only the fields added here are checked. The routing test fills in a server reply, stores it as
 * the Login on ApplicationStateData, hands it to LoginManager on a real log-in screen and reads
 * which activity gets started. The error test ends by marking DBAdapter logged out, after which no
 * failure dialog is returned.
 */
package com.synozo.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.UserRegisterResponse;
import com.synozo.android.Await;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.utils.ValidateFieldsUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import stubserver.StubServer;

/** The rules the account jobs rest on: field checks, LoginManager's routing after a login, the error codes' handling. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @BeforeClass
    public static void servers() throws Exception {
        // Runs once for the class, before the first test, so that the servers the app calls are up
        // for every test.
        StubServer.ensureStarted();
    }

    @Test
    public void fieldChecksStopAtTheFirstEmptyFieldUnlessItIsSkipped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout form = new LinearLayout(activity), group = new LinearLayout(activity);
        EditText name = new EditText(activity), email = new EditText(activity), nested = new EditText(activity);
        name.setText("Ann");
        // The id 7 is the one listed as skipped below; the other id passed there, 3, belongs to no
        // view in this form.
        email.setId(7);
        // Lets the check give this field focus, as the assertion after the first check expects.
        email.setFocusableInTouchMode(true);
        Button next = new Button(activity);
        next.setText("Next");
        // The nested field sits inside a child group, which the layout check does not enter but
        // isAllFieldsFilled does.
        group.addView(nested);
        form.addView(name);
        form.addView(email);
        form.addView(next);
        form.addView(group);
        activity.setContentView(form);

        // With no ids, "Ann" passes, the empty e-mail field stops the check with false, and that
        // field takes focus.
        assertFalse(ValidateFieldsUtil.isLyaoutFieldsFilled(activity, form, null));
        assertTrue(email.hasFocus());
        assertTrue("a listed id is skipped", ValidateFieldsUtil.isLyaoutFieldsFilled(activity, form, 3, 7));
        email.setVisibility(View.GONE);
        // A gone field still counts when no ids are given; with any id list, even one matching
        // nothing such as 99, it is skipped.
        assertFalse("a gone field counts without ids", ValidateFieldsUtil.isLyaoutFieldsFilled(activity, form, null));
        assertTrue("and is skipped with them", ValidateFieldsUtil.isLyaoutFieldsFilled(activity, form, 99));
        email.setVisibility(View.VISIBLE);
        email.setText("ann@mail.example");
        assertTrue("fields in a nested group are not checked", ValidateFieldsUtil.isLyaoutFieldsFilled(activity, form, null));

        // The top-level fields are now filled, but the visible nested group still holds an empty
        // field.
        assertFalse("each visible group is checked", ValidateFieldsUtil.isAllFieldsFilled(activity, form, null));
        nested.setText("x");
        assertTrue(ValidateFieldsUtil.isAllFieldsFilled(activity, form, null));
        form.removeView(group);
        // With no child group left, the check returns false rather than passing.
        assertFalse("no group to check", ValidateFieldsUtil.isAllFieldsFilled(activity, form, null));
    }

    @Test
    public void loginManagerRoutesByRegistrationStateBackupAndPasswordReset() {
        // The arguments are registration state, backup system ordinal, password reset and
        // encryption; state 3 without a backup leads to the local posting screen.
        Intent next = route(3, 0, false, true);
        assertEquals(LocalPostingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ACTION_INITIALIZE_APP", next.getAction());
        assertEquals(ProfileInfoActivity.class.getName(), route(4, 0, false, true).getComponent().getClassName());
        next = route(4, BackupSettingsActivity.BackupSystem.GOOGLE_DRIVE.ordinal(), false, true);
        assertEquals(RestoreActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ACTION_RESTORE_BACKUP", next.getAction());
        assertEquals(NewPasswordActivity.class.getName(), route(3, 0, true, true).getComponent().getClassName());
        // With encryption off, no screen is started within the 5 s limit, so route returns null.
        assertNull("no database key: no login", route(3, 0, false, false));
    }

    /** A login reply as the server gives it, handed to LoginManager on the log-in screen; the screen it starts. */
    private static Intent route(int state, int backup, boolean reset, boolean encryption) {
        UserRegisterResponse reply = new UserRegisterResponse("000", "Success");
        reply.setUserJid("kim@messaging.example");
        reply.setLastRegistrationState(state);
        reply.setBackupSystem(backup);
        reply.setPasswordReset(reset);
        reply.setEncryption(encryption);
        reply.setEncryptionKey("key-of-kim");
        reply.setGroupInfoResponse(new ArrayList<>());
        reply.setBroadcastInfoResponse(new ArrayList<>());
        // LoginManager works on this stored Login, so it must be set before the log-in screen and
        // the login call.
        ApplicationStateData.getInstance().setLogin(new com.synozo.android.beans.Login(reply, "kim", "Secret123!"));
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginManager.getInstance(login).login(reply, null, null);
        Intent[] started = new Intent[1];
        long end = System.currentTimeMillis() + 5000;
        // The deadline makes the condition true after 5 s, so a login that starts nothing returns
        // null instead of failing the wait.
        Await.until("a screen", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                || System.currentTimeMillis() > end);
        return started[0];
    }

    @Test
    public void errorCodesShowTheirMessagesAnUpdateOfferOrNothingWhenLoggedOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("Invalid user name or password", RenvetoManager.getErrorMessage(activity, new ErrorCode("105", "Error", "x")));
        // Codes 103 and 112 give the same message, whatever that message is.
        assertEquals(RenvetoManager.getErrorMessage(activity, new ErrorCode("103", "Error", "x")),
                RenvetoManager.getErrorMessage(activity, new ErrorCode("112", "Error", "y")));
        assertEquals("Please try again.", RenvetoManager.getErrorMessage(activity, new ErrorCode("404", "Error", "x")));
        // For code 201 the message is the third argument, the server's own text.
        assertEquals("the server's text", RenvetoManager.getErrorMessage(activity, new ErrorCode("201", "Error", "the server's text")));

        // Code 407 gives an update offer whose positive button opens the app's store page.
        android.app.AlertDialog update = RenvetoManager.showFailureDialog(activity, new ErrorCode("407", "Error", "x"));
        assertEquals(activity.getString(com.synozo.android.R.string.app_update_required), shadowOf(update).getMessage().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.synozo.android",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertEquals("x", ((TextView) RenvetoManager.showFailureDialog(activity, new ErrorCode("500", "Error", "x"))
                .findViewById(android.R.id.message)).getText().toString());
        // Once logged out, the same code 500 that showed a dialog just above gives none.
        DBAdapter.getInstance().setLoggedOut(true);
        assertNull(RenvetoManager.showFailureDialog(activity, new ErrorCode("500", "Error", "x")));
    }
}
