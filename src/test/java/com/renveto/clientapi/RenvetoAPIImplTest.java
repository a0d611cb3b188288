/*
 * Drives RenvetoAPIImpl against a StubServer started once for the class. Each call is sent with a
 * handler that stores the Response; the test waits for it through Await.until and then checks the
 * body's status. The first test chains device key, registration and a signed time sync. The second
 * checks the reply to a failed connection. The third checks the signature helpers in RenvetoUtils
 * directly.
 */
package com.renveto.clientapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.DeviceInfo;
import com.renveto.clientapi.bean.DeviceRegistrationResponse;
import com.renveto.clientapi.bean.Request;
import com.renveto.clientapi.bean.Response;
import com.renveto.clientapi.bean.TimeSyncResponse;
import com.renveto.clientapi.bean.UserInfoRequest;
import com.renveto.clientapi.bean.UserRegisterResponse;
import com.renveto.clientapi.bean.UserRequest;
import com.renveto.clientapi.util.RenvetoUtils;
import com.renveto.security.SecureKeyManager;
import com.synozo.android.Await;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import stubserver.StubServer;

/** The REST client on its own (a plain Application): BaseAPI's JSON calls, signed and unsigned, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RenvetoAPIImplTest {

    private static final String HOST = "https://as.chatapp.example";

    @BeforeClass
    public static void servers() throws Exception {
        // Runs before any test of this class, because every test except the signature one needs
        // the server to answer.
        StubServer.ensureStarted();
    }

    /**
     * Uses "/" as the API root path and the production key environment; the Application comes from
     * Robolectric.
     */
    private static RenvetoAPIImpl api(String host) {
        return new RenvetoAPIImpl(host, "/", SecureKeyManager.Environment.PRODUCTION, RuntimeEnvironment.getApplication());
    }

    /**
     * Blocks until the handler has stored a non-null Response, then returns its body; callers cast
     * the body to the reply type they expect.
     */
    private static BaseResponse call(Consumer<RenvetoResponseHandler> send) {
        AtomicReference<Response> reply = new AtomicReference<>();
        send.accept(reply::set);
        Await.until("the reply", () -> reply.get() != null);
        return reply.get().getBody();
    }

    private static Request signed(UserRequest body, DeviceRegistrationResponse device, String userSecret) {
        Request request = new Request(body);
        // The timestamp is the local clock in milliseconds, e.g. "1700000000000". The user's
        // shared secret and the device's API shared secret both go on the request.
        request.setServerTimestamp(String.valueOf(System.currentTimeMillis()));
        request.setPlatform("Android");
        request.setSharedSecret(userSecret);
        request.setApiSharedSecret(device.getSharedSecret());
        return request;
    }

    @Test
    public void registersUnsignedThenSignsACallThatTheServerAccepts() {
        RenvetoAPIImpl api = api(HOST);
        DeviceInfo device = new DeviceInfo();
        // nanoTime makes the device id new on every run, so this registration does not collide
        // with an earlier one.
        device.setDeviceId("device-" + System.nanoTime());
        device.setAppAdId("ad-1");
        DeviceRegistrationResponse key = (DeviceRegistrationResponse) call(h -> api.requestApiKey(new Request(device), h));
        assertEquals("000", key.getStatus());
        assertNotNull(key.getApiKey());

        UserInfoRequest user = new UserInfoRequest();
        user.setApiKey(key.getApiKey());
        // Keeps at most six digits: a nanoTime of 123456789012 gives "rest789012".
        String name = "rest" + System.nanoTime() % 1000000;
        user.setUserName(name);
        user.setPassword("secret1");
        user.setEmail(name + "@mail.example");
        UserRegisterResponse registered = (UserRegisterResponse) call(h -> api.register(new Request(user), h));
        assertEquals("000", registered.getStatus());
        assertNotNull(registered.getXmppPassword());

        UserRequest time = new UserRequest();
        time.setApiKey(key.getApiKey());
        time.setSessionKey(registered.getSessionKey());
        // The signed request carries the session key from registration and the secret the server
        // issued to this user. The server therefore accepts it, and the reply body is a
        // TimeSyncResponse.
        BaseResponse ok = call(h -> api.syncServerTime(signed(time, key, registered.getSharedSecret()), h));
        assertEquals(TimeSyncResponse.class, ok.getClass());
        assertEquals("000", ok.getStatus());

        // signed with a secret the server doesn't hold: refused as unauthorised
        BaseResponse refused = call(h -> api.syncServerTime(signed(time, key, "not-the-secret"), h));
        assertEquals("600", refused.getStatus());
    }

    @Test
    public void aFailedConnectionGivesTheCommunicationFailureReply() {
        UserInfoRequest user = new UserInfoRequest();
        user.setUserName("nobody");
        // Port 9 of the test host gives a failed connection. The client still delivers a reply,
        // with status 999, which call waits for.
        BaseResponse reply = call(h -> api("https://as.chatapp.example:9").login(new Request(user), h));
        assertEquals("999", reply.getStatus());
    }

    @Test
    public void signatureHashesTheSortedParametersBetweenTheKey() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("timestamp", "1700000000000");
        params.put("signature", "ignored");
        params.put("apiVersion", "1.0");
        params.put("platform", "Android");
        String prefix = RenvetoUtils.getHashPrefix("/server_time", params);
        // The path comes first, then the parameters sorted by name as name:value with no
        // separators; the signature parameter is left out.
        assertEquals("/server_timeapiVersion:1.0platform:Androidtimestamp:1700000000000", prefix);
        // This is the MD5 of "abc" in uppercase hex, the standard test vector.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", RenvetoUtils.md5("abc"));
        // The two-argument md5 hashes the key, then the data, then the key again.
        assertEquals(RenvetoUtils.md5("K" + prefix + "{}" + "K"), RenvetoUtils.md5("K", (prefix + "{}").getBytes()));
    }
}
