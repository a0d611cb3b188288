// Stand-in for the project's servers (test code, not app code): one program that serves, by the Host header,
// https://as.chatapp.example (RestApi), https://post.chatapp.example and https://samples.example (PostingApi),
// https://www.googleapis.com (DriveApi) and the plain pages on port 443, and http://storage.chatapp.example
// (Storage), www.tessaro.example and www.google.com on port 80; XMPP is Debian's ejabberd (Ejabberd).
// Tests and the start call ensureStarted() and stop(); the JVM needs -Djdk.net.hosts.file=stubs/hosts and
// -Dstub.keystore (the TLS key, password changeit).
package stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    static final ObjectMapper JSON = new ObjectMapper();
    private static HttpsServer https;
    private static HttpServer http;
    private static Process server;

    public static void main(String[] args) throws Exception {
        Ejabberd.ensureRunning();
        listen();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            https.stop(0);
            http.stop(0);
            Ejabberd.stopIfStartedHere();
        }));
        System.out.println("Stub servers listening on " + address().getHostAddress() + ":443 and :80");
        Thread.currentThread().join();
    }

    /** For tests and the start: runs this program in a JVM of its own (with this JVM's hosts file, key store and class
     *  path) unless one is already listening; stop() or this JVM's end stops it. A program of its own, as the real
     *  servers are: inside Robolectric the JDK's TLS server can't run (Conscrypt is the first security provider). */
    public static synchronized void ensureStarted() throws Exception {
        if (listening()) return;
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-Dstub.keystore=" + System.getProperty("stub.keystore"), "-cp", cp, StubServer.class.getName())
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
        for (long end = System.currentTimeMillis() + 60000; !listening(); Thread.sleep(100)) {
            if (!server.isAlive() || System.currentTimeMillis() > end) throw new IllegalStateException("the stub server did not start");
        }
    }

    /** Stops the server program that ensureStarted started (which stops ejabberd if it started it). */
    public static synchronized void stop() {
        if (server == null) return;
        server.destroy();
        try {
            server.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = null;
    }

    private static boolean listening() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(address(), 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The loopback address the hosts file gives the servers' names (127.0.0.1 in stubs/hosts). */
    private static InetAddress address() throws IOException {
        return InetAddress.getByName("as.chatapp.example");
    }

    /** The stand-ins' TLS key and certificate (-Dstub.keystore), password changeit, alias stub. */
    static KeyStore keyStore() throws Exception {
        return KeyStore.getInstance(new File(System.getProperty("stub.keystore", "target/stub-tls/server.jks")), "changeit".toCharArray());
    }

    private static void listen() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(address(), 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        http = HttpServer.create(new InetSocketAddress(address(), 80), 50);
        for (HttpServer s : new HttpServer[]{https, http}) {
            s.createContext("/", StubServer::dispatch);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
    }

    private static void dispatch(HttpExchange x) throws IOException {
        try {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
            boolean tls = x instanceof com.sun.net.httpserver.HttpsExchange;
            String path = x.getRequestURI().getRawPath();
            if (tls && host.equals("as.chatapp.example")) RestApi.handle(x);
            else if (tls && host.equals("post.chatapp.example")) PostingApi.handle(x);
            else if (tls && host.equals("samples.example")) PostingApi.samples(x);
            else if (tls && host.equals("www.googleapis.com")) DriveApi.handle(x);
            else if (!tls && host.equals("storage.chatapp.example")) Storage.handle(x);
            else if (!tls && host.equals("www.google.com")) send(x, 204, null, null);
            else if (tls && (host.equals("app.example") || host.equals("vendor.example")) && path.matches("/(terms|privacy)\\.html")
                    || !tls && host.equals("www.tessaro.example") && path.equals("/about")) page(x, host, path);
            else send(x, 404, "text/plain", "Not found".getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "text/plain", String.valueOf(e).getBytes());
        } finally {
            x.close();
        }
    }

    private static void page(HttpExchange x, String host, String path) throws IOException {
        String title = path.contains("terms") ? "Terms of service" : path.contains("privacy") ? "Privacy policy" : "About";
        send(x, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + host + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a reply; a null body sends none (HEAD, 204, 304), a null type leaves Content-Type out. */
    static void send(HttpExchange x, int code, String type, byte[] body, String... headers) throws IOException {
        if (type != null) x.getResponseHeaders().set("Content-Type", type);
        for (int i = 0; i + 1 < headers.length; i += 2) x.getResponseHeaders().set(headers[i], headers[i + 1]);
        boolean none = body == null || x.getRequestMethod().equals("HEAD");
        x.sendResponseHeaders(code, none ? -1 : body.length == 0 ? -1 : body.length);
        if (!none && body.length > 0) x.getResponseBody().write(body);
    }

    static void sendJson(HttpExchange x, int code, Object value) throws IOException {
        send(x, code, "application/json; charset=UTF-8", JSON.writeValueAsBytes(value));
    }

    /** The request body, un-gzipped when the client compressed it. */
    static byte[] body(HttpExchange x) throws IOException {
        InputStream in = x.getRequestBody();
        if ("gzip".equalsIgnoreCase(x.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        return in.readAllBytes();
    }

    /** Query parameters as sent (not decoded), in their order. */
    static Map<String, String> query(HttpExchange x) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (!p.isEmpty()) q.put(i < 0 ? p : p.substring(0, i), i < 0 ? "" : p.substring(i + 1));
        }
        return q;
    }

    static String decode(String s) {
        return s == null ? null : java.net.URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
