// Stand-in servers' link to XMPP (test code): Debian's ejabberd, configured by stubs/ejabberd.yml, is started with
// ejabberdctl when it is not running, with the stand-ins' certificate (the app checks the server's certificate and
// name); accounts, rosters and server messages go through its HTTP admin API (127.0.0.1:5281/api, open to loopback).
// Server messages come from system@messaging.example.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class Ejabberd {

    static final String DOMAIN = "messaging.example";
    private static boolean startedHere;

    static void ensureRunning() throws Exception {
        if (ctl("status") != 0) {
            Path config = Files.createTempFile("ejabberd", ".yml"), pem = Files.createTempFile("ejabberd", ".pem");
            Files.writeString(pem, pem());
            Files.writeString(config, Files.readString(Path.of("stubs/ejabberd.yml")).replace("/etc/ejabberd/ejabberd.pem", pem.toString()));
            for (Path p : new Path[]{config, pem}) Files.setPosixFilePermissions(p, PosixFilePermissions.fromString("rw-r--r--"));
            if (ctl("--config", config.toString(), "start") != 0 || ctl("started") != 0)
                throw new IllegalStateException("ejabberd did not start");
            startedHere = true;
        }
        for (int i = 0; ; i++) {
            try {
                account("system", UUID.randomUUID().toString());
                break;
            } catch (IOException e) {
                if (i == 30) throw e;
                Thread.sleep(1000);
            }
        }
    }

    /** The stand-ins' key and certificate (stub.keystore) as PEM, the form ejabberd reads. */
    private static String pem() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = StubServer.keyStore();
        Base64.Encoder base64 = Base64.getMimeEncoder(64, new byte[]{'\n'});
        return "-----BEGIN PRIVATE KEY-----\n" + base64.encodeToString(ks.getKey("stub", pass).getEncoded())
                + "\n-----END PRIVATE KEY-----\n-----BEGIN CERTIFICATE-----\n"
                + base64.encodeToString(ks.getCertificate("stub").getEncoded()) + "\n-----END CERTIFICATE-----\n";
    }

    static void stopIfStartedHere() {
        if (startedHere) {
            ctl("stop");
            ctl("stopped");
            startedHere = false;
        }
    }

    private static int ctl(String... args) {
        String[] cmd = new String[args.length + 3];
        cmd[0] = "ejabberdctl";
        cmd[1] = "--ctl-config";
        cmd[2] = "/dev/null";
        System.arraycopy(args, 0, cmd, 3, args.length);
        try {
            return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start().waitFor();
        } catch (Exception e) {
            return -1;
        }
    }

    /** Calls an admin command; fields are name/value pairs. Returns the reply text, throws on an error reply. */
    static String call(String command, String... fields) throws IOException {
        Map<String, String> body = new LinkedHashMap<>();
        for (int i = 0; i + 1 < fields.length; i += 2) body.put(fields[i], fields[i + 1]);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:5281/api/" + command).openConnection(Proxy.NO_PROXY);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(StubServer.JSON.writeValueAsBytes(body));
        }
        int code = c.getResponseCode();
        byte[] reply = (code < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
        if (code != 200) throw new IOException("ejabberd " + command + ": " + code + " " + new String(reply, StandardCharsets.UTF_8));
        return new String(reply, StandardCharsets.UTF_8);
    }

    /** Creates the account, or sets its password when ejabberd already holds it. */
    static void account(String user, String password) throws IOException {
        try {
            call("register", "user", user, "host", DOMAIN, "password", password);
        } catch (IOException e) {
            call("change_password", "user", user, "host", DOMAIN, "newpass", password);
        }
    }

    static void unregister(String user) throws IOException {
        call("unregister", "user", user, "host", DOMAIN);
    }

    /** Puts contact into user's roster with subscription both. */
    static void rosterItem(String user, String contact, String nick) throws IOException {
        call("add_rosteritem", "localuser", user, "localhost", DOMAIN, "user", contact, "host", DOMAIN,
                "nick", nick, "group", "Contacts", "subs", "both");
    }

    /** Sends a chat message from system@ carrying the given child element to user. */
    static void systemMessage(String user, String child) throws IOException {
        String from = "system@" + DOMAIN, to = user + "@" + DOMAIN;
        call("send_stanza", "from", from, "to", to, "stanza", "<message type='chat' from='" + from + "' to='" + to
                + "' id='" + UUID.randomUUID() + "'>" + child + "</message>");
    }

    static String attr(String s) {
        return s.replace("&", "&amp;").replace("'", "&apos;").replace("<", "&lt;");
    }
}
