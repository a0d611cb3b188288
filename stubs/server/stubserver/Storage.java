// Stand-in for the project's S3-compatible storage at http://storage.chatapp.example/ (AwsUtil; test code): path-style
// PUT, GET and HEAD of objects in the five buckets <PREFIX>userfiles, postfiles, avatar, groupshare and group, kept in
// memory. A PUT must carry an AWS Signature V4 made with credentials that request_api_key handed out (verified in
// full; the payload hash is the x-amz-content-sha256 header when sent, else the body's; an aws-chunked body,
// STREAMING-AWS4-HMAC-SHA256-PAYLOAD, has each chunk's signature checked); an object stored with x-amz-acl
// public-read can be read by anyone, others only by a signed GET.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Storage {

    static final String PREFIX = "chatapp-", ENDPOINT = "http://storage.chatapp.example/";
    private static final String STREAMING = "STREAMING-AWS4-HMAC-SHA256-PAYLOAD";
    private static final Set<String> BUCKETS = Set.of(PREFIX + "userfiles", PREFIX + "postfiles", PREFIX + "avatar", PREFIX + "groupshare", PREFIX + "group");

    static final class Obj {
        byte[] data;
        String type, etag;
        boolean readable;
        long modified;
    }

    private static final Map<String, Obj> objects = new ConcurrentHashMap<>();
    private static final Map<String, String> secrets = new ConcurrentHashMap<>();

    /** A new access key id and secret key. */
    static String[] newCredentials() {
        String id = "AKST" + RestApi.token().substring(0, 16).toUpperCase(), secret = RestApi.token() + RestApi.token().substring(0, 8);
        secrets.put(id, secret);
        return new String[]{id, secret};
    }

    static Obj get(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    /** Stores a public object and gives its URL. */
    static String put(String bucket, String key, byte[] data, String type) {
        Obj o = new Obj();
        o.data = data;
        o.type = type == null ? "application/octet-stream" : type;
        o.etag = "\"" + RestApi.hex("MD5", data).toLowerCase() + "\"";
        o.readable = true;
        o.modified = System.currentTimeMillis();
        objects.put(bucket + "/" + key, o);
        return ENDPOINT + bucket + "/" + key;
    }

    static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getRawPath(), method = x.getRequestMethod();
        int slash = path.indexOf('/', 1);
        String bucket = StubServer.decode(slash < 0 ? path.substring(1) : path.substring(1, slash));
        String key = slash < 0 ? "" : StubServer.decode(path.substring(slash + 1));
        byte[][] body = {StubServer.body(x)};
        // Only the Authorization header is read as a signature, so a presigned URL
        // (X-Amz-Signature in the query) counts as unsigned here; S3 accepts it.
        String refusal = x.getRequestHeaders().containsKey("Authorization") ? verify(x, body) : "AccessDenied";
        // A path with no key gets 405 for any method, and only PUT, GET and HEAD are served below;
        // S3 would act on the bucket (a GET lists it) and would honour DELETE.
        if (!BUCKETS.contains(bucket)) error(x, 404, "NoSuchBucket");
        else if (key.isEmpty()) error(x, 405, "MethodNotAllowed");
        else if (method.equals("PUT")) {
            if (refusal != null) error(x, 403, refusal);
            else {
                String url = put(bucket, key, body[0], x.getRequestHeaders().getFirst("Content-Type"));
                get(bucket, key).readable = "public-read".equals(x.getRequestHeaders().getFirst("x-amz-acl"));
                StubServer.send(x, 200, null, new byte[0], "ETag", get(bucket, key).etag, "Location", url);
            }
        } else if (method.equals("GET") || method.equals("HEAD")) {
            Obj o = get(bucket, key);
            if (o == null) error(x, 404, "NoSuchKey");
            else if (!o.readable && refusal != null) error(x, 403, refusal);
            else {
                if (method.equals("HEAD")) x.getResponseHeaders().set("Content-Length", String.valueOf(o.data.length));
                // Range and If-None-Match are ignored and the whole object goes out with 200,
                // where S3 answers 206 or 304.
                StubServer.send(x, 200, o.type, o.data, "ETag", o.etag, "Last-Modified",
                        DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(o.modified), ZoneOffset.UTC)));
            }
        } else error(x, 405, "MethodNotAllowed");
    }

    private static void error(HttpExchange x, int code, String s3Code) throws IOException {
        StubServer.send(x, code, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + s3Code
                + "</Code><Message>" + s3Code + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Checks the AWS4-HMAC-SHA256 Authorization header; gives null when it holds, else the S3 error code. An
     * aws-chunked body[0] is replaced by the data of its chunks.
     */
    private static String verify(HttpExchange x, byte[][] bodyRef) {
        byte[] body = bodyRef[0];
        String auth = x.getRequestHeaders().getFirst("Authorization");
        Matcher m = Pattern.compile("AWS4-HMAC-SHA256 Credential=([^/]+)/([^,]+), ?SignedHeaders=([^,]+), ?Signature=([0-9a-f]+)").matcher(auth);
        if (!m.matches()) return "AccessDenied";
        String secret = secrets.get(m.group(1));
        if (secret == null) return "InvalidAccessKeyId";
        String[] scope = m.group(2).split("/");
        // X-Amz-Date only enters the string to sign and its age is never checked, where S3 refuses
        // a time more than 15 minutes off with RequestTimeTooSkewed.
        String sent = x.getRequestHeaders().getFirst("x-amz-content-sha256"), actual = hex(sha256(body)), date = x.getRequestHeaders().getFirst("X-Amz-Date");
        boolean chunked = STREAMING.equals(sent);
        if (sent != null && !chunked && !sent.equals("UNSIGNED-PAYLOAD") && !sent.equals(actual)) return "XAmzContentSHA256Mismatch";
        StringBuilder headers = new StringBuilder();
        for (String h : m.group(3).split(";")) {
            List<String> values = x.getRequestHeaders().get(h);
            List<String> trimmed = new ArrayList<>();
            if (values != null) for (String v : values) trimmed.add(v.trim().replaceAll(" +", " "));
            headers.append(h).append(':').append(String.join(",", trimmed)).append('\n');
        }
        Map<String, String> query = new TreeMap<>(StubServer.query(x));
        StringBuilder q = new StringBuilder();
        query.forEach((k, v) -> q.append(q.length() == 0 ? "" : "&").append(k).append('=').append(v));
        String raw = x.getRequestURI().getRawPath();
        for (String uri : new String[]{raw, raw.replace("%", "%25")}) {
            String canonical = x.getRequestMethod() + "\n" + uri + "\n" + q + "\n" + headers + "\n" + m.group(3) + "\n" + (sent != null ? sent : actual);
            String toSign = "AWS4-HMAC-SHA256\n" + date + "\n" + m.group(2) + "\n" + hex(sha256(canonical.getBytes(StandardCharsets.UTF_8)));
            byte[] k = ("AWS4" + secret).getBytes(StandardCharsets.UTF_8);
            for (String part : scope) k = hmac(k, part);
            if (hex(hmac(k, toSign)).equals(m.group(4))) return chunked ? chunks(bodyRef, k, date, m.group(2), m.group(4)) : null;
        }
        return "SignatureDoesNotMatch";
    }

    /** Decodes "size;chunk-signature=sig" chunks, each signed over the previous signature and its data's hash. */
    private static String chunks(byte[][] bodyRef, byte[] key, String date, String scope, String previous) {
        byte[] body = bodyRef[0];
        java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
        Pattern head = Pattern.compile("([0-9a-fA-F]+);chunk-signature=([0-9a-f]+)\r\n");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (int at = 0, size = -1; size != 0; ) {
            Matcher m = head.matcher(text);
            if (!m.find(at) || m.start() != at) return "IncompleteBody";
            size = Integer.parseInt(m.group(1), 16);
            if (m.end() + size + 2 > body.length) return "IncompleteBody";
            byte[] chunk = java.util.Arrays.copyOfRange(body, m.end(), m.end() + size);
            String toSign = "AWS4-HMAC-SHA256-PAYLOAD\n" + date + "\n" + scope + "\n" + previous + "\n" + hex(sha256(new byte[0])) + "\n" + hex(sha256(chunk));
            if (!hex(hmac(key, toSign)).equals(m.group(2))) return "SignatureDoesNotMatch";
            previous = m.group(2);
            data.write(chunk, 0, size);
            at = m.end() + size + 2;
        }
        bodyRef[0] = data.toByteArray();
        return null;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte v : b) s.append(String.format("%02x", v));
        return s.toString();
    }
}
