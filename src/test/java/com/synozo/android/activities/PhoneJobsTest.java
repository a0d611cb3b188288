package com.synozo.android.activities;

import static com.synozo.android.activities.AccountSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import com.synozo.android.Await;
import com.synozo.android.R;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.generic.HandleServerResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import stubserver.StubServer;

/** Phone jobs: the number screen, the SMS PIN screens and the number change, against the servers. */
@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest {

    @BeforeClass
    public static void servers() throws Exception {
        // Every test here logs in over the network, so the servers must be running before any test
        // method starts.
        StubServer.ensureStarted();
    }

    @Test
    public void confirmsANumberWithTheSmsPin() throws Exception {
        String name = elsewhere(fresh("gu"), true);
        logIn(name, ProfileInfoActivity.class);
        // The suffix is nanoTime % 89999999 plus 10000000, which lies in 10000000..99999998 for a
        // non-negative nanoTime, so it always has eight digits. For example, 123456789012 %
        // 89999999 = 66790383, giving 76790383.
        String number = "+49151" + (10000000 + System.nanoTime() % 89999999);
        // The handler ignores both outcomes; the test follows the PIN through the outbox instead
        // of through the callback.
        HandleServerResponse sent = mock();
        VerifyPhoneNumberActivity.processNumber(number, null, screen, sent); // the number step asks for a PIN
        // Polls until this number's outbox holds a four-character PIN; an exception from outbox
        // counts as not sent yet.
        Await.until("the PIN", () -> { try { return outbox(number).length() == 4; } catch (Exception e) { return false; } });
        HashMap<String, String> extras = new HashMap<>();
        extras.put("NUMBER", number);
        // VerifyPinActivity reads the number from a HashMap extra under "id", keyed NUMBER, and
        // the instruction text must echo it.
        screen = Robolectric.buildActivity(VerifyPinActivity.class, new Intent().putExtra("id", extras)).setup().get();
        assertTrue(text(R.id.verifyInstruction), text(R.id.verifyInstruction).contains(number));
        click(R.id.verifyBtn);
        assertEquals("Please enter the code", ShadowToast.getTextOfLatestToast());
        type(R.id.pincode, "0000");
        click(R.id.verifyBtn);
        // A PIN of the right length but the wrong value must come back as a dialog with this text.
        assertEquals("Invalid pin code", awaitDialog(DialogInterface.BUTTON_POSITIVE));
        type(R.id.pincode, outbox(number));
        click(R.id.verifyBtn);
        next(ProfileInfoActivity.class);
        assertEquals(4, ApplicationStateData.getInstance().getLogin().getLastRegistrationState());
        // Starting the app over and logging in again checks that the confirmed number is what a
        // fresh login reports.
        launch();
        logIn(name, ProfileInfoActivity.class);
        assertEquals(number, ApplicationStateData.getInstance().getLogin().getPhoneNumber());
    }

    @Test
    public void changesTheNumberWithTheSmsPin() throws Exception {
        // One suffix serves three numbers: the registered 151, the mistyped 160 and the new 152.
        long n = 10000000 + System.nanoTime() % 89999999;
        String name = elsewhere(fresh("ha"), "+49151" + n, true);
        logIn(name, ProfileInfoActivity.class);
        launchScreen(ChangeNumberActivity.class);
        click(R.id.auth_button);
        next(ChangeNumberNewActivity.class);
        type(R.id.code, "49");
        type(R.id.phoneNumber, "160" + n);
        type(R.id.newCode, "49");
        type(R.id.newPhoneNumber, "152" + n);
        screen.findViewById(R.id.rightButton).performClick();
        // The text of the first dialog is not checked; only the one after it must be the mismatch
        // message.
        awaitDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("The numbers do not match", awaitDialog(DialogInterface.BUTTON_POSITIVE));
        type(R.id.phoneNumber, "151" + n);
        screen.findViewById(R.id.rightButton).performClick();
        // Once 151n matches the registered number, the confirmation dialog must open with the full
        // new number.
        String confirm = awaitDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirm, confirm.startsWith("+49152" + n));
        next(ChangeNumberPinActivity.class);
        // The PIN is read from the outbox of the new number, not the old one.
        type(R.id.editPinCode, outbox("+49152" + n));
        screen.findViewById(R.id.rightButton).performClick();
        Await.until("the new number", () -> text(R.id.phoneNumber).equals("152" + n));
        assertEquals("+49152" + n, ApplicationStateData.getInstance().getLogin().getPhoneNumber());
    }

    /**
     * processNumber needs a handler, and this one does nothing with either result.
     */
    private static HandleServerResponse mock() {
        return new HandleServerResponse() {
            public void onSuccessResult(com.renveto.clientapi.bean.BaseResponse r, Object o) {
            }

            public void onFailureResult(com.renveto.clientapi.bean.ErrorCode e, Object o) {
            }
        };
    }
}
