// Stand-in for the Google Drive v3 REST API at https://www.googleapis.com (BackupService's google-api-client Drive
// calls; test code): files.create (metadata only, or resumable upload), files.update (resumable upload, addParents),
// files.list (q with name/mimeType equality, "'id' in parents" and trashed, joined by "and"; spaces) and files.get
// (metadata, or content with alt=media, also under /download). Files are kept in memory per signed-in account (the
// bearer token ends with it, after the last '.'; see GoogleAuthUtil).
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DriveApi {

    static final class File {
        String id, name, mimeType;
        List<String> parents = new ArrayList<>();
        byte[] data = new byte[0];
        long modified;
    }

    /** A resumable upload: the file it creates (fileId null) or replaces, its metadata and the bytes so far. */
    static final class Upload {
        String token, fileId, addParents;
        Map<String, Object> metadata;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private static final Map<String, Map<String, File>> accounts = new HashMap<>();
    private static final Map<String, Upload> uploads = new HashMap<>();
    private static final String VALUE = "'((?:[^'\\\\]|\\\\.)*)'";
    private static final Pattern CLAUSE = Pattern.compile("\\s*(?:(name|mimeType)\\s*=\\s*" + VALUE + "|" + VALUE
            + "\\s+in\\s+parents|trashed\\s*=\\s*(?:true|false))\\s*(?:and\\b|$)");

    static void handle(HttpExchange x) throws IOException {
        String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
        if (!auth.startsWith("Bearer ") || auth.length() < 8) {
            error(x, 401, "authError", "Login Required");
            return;
        }
        String token = auth.substring(7), path = x.getRequestURI().getRawPath(), method = x.getRequestMethod();
        if (x.getRequestHeaders().containsKey("X-HTTP-Method-Override")) method = x.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        Map<String, String> q = StubServer.query(x);
        byte[] body = StubServer.body(x);
        synchronized (DriveApi.class) {
            Map<String, File> files = accounts.computeIfAbsent(token.substring(token.lastIndexOf('.') + 1), k -> new HashMap<>());
            Matcher m = Pattern.compile("(/upload)?(/download)?/drive/v3/files(?:/([^/]+))?").matcher(path);
            if (!m.matches() || m.group(2) != null && !"media".equals(q.get("alt"))) {
                error(x, 404, "notFound", "Not Found");
                return;
            }
            String id = m.group(3) == null ? null : StubServer.decode(m.group(3));
            File f = id == null ? null : files.get(id);
            if (id != null && f == null && !(m.group(1) != null && method.equals("PUT"))) {
                error(x, 404, "notFound", "File not found: " + id + ".");
                return;
            }
            if (m.group(1) == null && method.equals("GET") && id == null) list(x, files, q);
            else if (m.group(1) == null && method.equals("GET"))
                if ("media".equals(q.get("alt"))) StubServer.send(x, 200, f.mimeType, f.data);
                else StubServer.sendJson(x, 200, json(f));
            else if (m.group(1) == null && method.equals("POST") && id == null)
                StubServer.sendJson(x, 200, json(save(files, null, metadata(body), new byte[0], null)));
            else if (m.group(1) != null && "resumable".equals(q.get("uploadType")) && q.get("upload_id") == null
                    && (method.equals("POST") && id == null || method.equals("PATCH") && id != null)) {
                Upload u = new Upload();
                u.token = token;
                u.fileId = id;
                u.metadata = metadata(body);
                u.addParents = q.get("addParents");
                String uploadId = RestApi.token();
                uploads.put(uploadId, u);
                StubServer.send(x, 200, null, null, "Location", "https://www.googleapis.com" + path + "?uploadType=resumable&upload_id=" + uploadId);
            } else if (m.group(1) != null && method.equals("PUT") && uploads.containsKey(q.get("upload_id"))) {
                Upload u = uploads.get(q.get("upload_id"));
                Matcher range = Pattern.compile("bytes (?:\\d+-\\d+|\\*)/(\\d+|\\*)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Content-Range")));
                if (!u.token.equals(token)) {
                    error(x, 401, "authError", "Invalid Credentials");
                    return;
                }
                u.data.write(body);
                if (range.matches() && !range.group(1).equals(String.valueOf(u.data.size())))
                    StubServer.send(x, 308, null, null, "Range", "bytes=0-" + (u.data.size() - 1));
                else {
                    uploads.remove(q.get("upload_id"));
                    StubServer.sendJson(x, 200, json(save(files, u.fileId == null ? null : files.get(u.fileId), u.metadata, u.data.toByteArray(), u.addParents)));
                }
            } else error(x, 400, "badRequest", "Bad Request");
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> metadata(byte[] body) throws IOException {
        return body.length == 0 ? new HashMap<>() : StubServer.JSON.readValue(body, Map.class);
    }

    /** Creates (f null) or updates a file from its metadata and content. */
    @SuppressWarnings("unchecked")
    private static File save(Map<String, File> files, File f, Map<String, Object> metadata, byte[] data, String addParents) {
        if (f == null) {
            f = new File();
            f.id = RestApi.token();
            f.name = "Untitled";
            f.mimeType = "application/octet-stream";
            f.parents.add("root");
            files.put(f.id, f);
            if (metadata.get("parents") instanceof List) f.parents = new ArrayList<>((List<String>) metadata.get("parents"));
        }
        if (metadata.get("name") != null) f.name = (String) metadata.get("name");
        if (metadata.get("mimeType") != null) f.mimeType = (String) metadata.get("mimeType");
        if (addParents != null) for (String p : StubServer.decode(addParents).split(",")) if (!f.parents.contains(p)) f.parents.add(p);
        f.data = data;
        f.modified = System.currentTimeMillis();
        return f;
    }

    private static void list(HttpExchange x, Map<String, File> files, Map<String, String> q) throws IOException {
        String query = StubServer.decode(q.get("q")), spaces = q.getOrDefault("spaces", "drive");
        if (query != null && matches(new File(), query) == null) {
            error(x, 400, "invalid", "Invalid Value");
            return;
        }
        List<Object> found = new ArrayList<>();
        for (File f : files.values())
            if ((query == null || matches(f, query)) && spaces.contains(inAppData(files, f, 0) ? "appDataFolder" : "drive")) found.add(json(f));
        StubServer.sendJson(x, 200, RestApi.map("kind", "drive#fileList", "incompleteSearch", false, "files", found));
    }

    /** Whether f matches the query; null when the query is not understood. */
    private static Boolean matches(File f, String query) {
        Matcher m = CLAUSE.matcher(query);
        boolean all = true;
        int at = 0;
        while (at < query.length()) {
            m.region(at, query.length());
            if (!m.lookingAt()) return null;
            if (m.group(1) != null) all &= unescape(m.group(2)).equals(m.group(1).equals("name") ? f.name : f.mimeType);
            else if (m.group(3) != null) all &= f.parents.contains(unescape(m.group(3)));
            at = m.end();
        }
        return all;
    }

    private static String unescape(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    private static boolean inAppData(Map<String, File> files, File f, int depth) {
        for (String p : f.parents)
            if (p.equals("appDataFolder") || files.containsKey(p) && depth < 50 && inAppData(files, files.get(p), depth + 1)) return true;
        return false;
    }

    private static Map<String, Object> json(File f) {
        return RestApi.map("kind", "drive#file", "id", f.id, "name", f.name, "mimeType", f.mimeType, "parents", f.parents,
                "size", String.valueOf(f.data.length), "modifiedTime", Instant.ofEpochMilli(f.modified).toString());
    }

    private static void error(HttpExchange x, int code, String reason, String message) throws IOException {
        StubServer.sendJson(x, code, Map.of("error", RestApi.map("code", code, "message", message,
                "errors", List.of(RestApi.map("domain", "global", "reason", reason, "message", message)))));
    }
}
