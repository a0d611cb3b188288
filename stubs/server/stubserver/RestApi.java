// Stand-in for the project's auth/user server https://as.chatapp.example/ (RenvetoAPIImpl; test code): it keeps
// devices with their api keys and shared secrets, users (with their ejabberd accounts), sessions, profiles,
// numbers, groups and broadcasts in memory, checks each signed call the way BaseAPI signs it and answers with the
// keys the reply beans read. Every answer is HTTP 200 with a status: "000" success, otherwise an ErrorCodes /
// RenvetoStatus code (600 for a bad session or signature, 404 for an unknown api key). What the real server would send
// by e-mail or SMS (a temporary password, a phone PIN) goes to an outbox that GET /outbox/<address> reads.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class RestApi {

    static final class Refused extends RuntimeException {
        final String status;

        Refused(String status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class Device {
        String id, apiKey, secret;
    }

    static final class User {
        String name, password, xmppPassword, email, number, fbId, accountId, first, last, gender, dob, joined, deviceId, dbKey,
                pendingNumber, pin;
        int regState = 4, backupSystem, backupType;
        boolean passwordReset;
        long backupSize;
        Long backupDate;
    }

    static final class Session {
        User user;
        String secret;
    }

    /** A group or a broadcast list: its owner and members (bare JIDs). */
    static final class Roster {
        String jid, name, owner;
        long created;
        Set<String> members = new LinkedHashSet<>();
    }

    /** One checked call: its body (JSON or form fields), the device of its api key and its session. */
    static final class Call {
        Map<String, Object> in;
        Device device;
        Session session;

        User user() {
            if (session == null) throw new Refused("600", "Unauthorized access");
            return session.user;
        }

        String s(String key) {
            Object v = in.get(key);
            return v == null ? null : String.valueOf(v);
        }

        double d(String key) {
            Object v = in.get(key);
            return v instanceof Number ? ((Number) v).doubleValue() : v == null ? 0 : Double.parseDouble(v.toString());
        }

        /** The values under key (a JSON array or repeated form fields), as they are. */
        List<Object> all(String key) {
            Object v = in.get(key);
            return v instanceof Collection ? new ArrayList<>((Collection<?>) v) : v == null ? new ArrayList<>() : new ArrayList<>(List.of(v));
        }

        List<String> list(String key) {
            List<String> l = new ArrayList<>();
            for (Object o : all(key)) l.add(String.valueOf(o));
            return l;
        }
    }

    static final Map<String, Device> devices = new HashMap<>();
    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, Session> sessions = new HashMap<>();
    static final Map<String, Roster> groups = new LinkedHashMap<>(), broadcasts = new LinkedHashMap<>();
    static final Map<String, String> outbox = new HashMap<>();
    private static final Set<String> UNSIGNED = Set.of("/register", "/login", "/request_api_key", "/user/forgot");

    static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getRawPath();
        if (x.getRequestMethod().equals("GET") && path.matches("/dp/(group/)?ava_[^/]+\\.jpg")) {
            String local = path.replaceAll(".*/ava_", "").replaceAll("(@.*)?\\.jpg$", "");
            Storage.Obj o = Storage.get(Storage.PREFIX + (path.startsWith("/dp/group/") ? "group" : "avatar"), local + "_pic.jpg");
            StubServer.send(x, o == null ? 404 : 200, o == null ? "text/plain" : o.type, o == null ? "Not found".getBytes() : o.data);
            return;
        }
        if (x.getRequestMethod().equals("GET") && path.startsWith("/outbox/")) {
            String m;
            synchronized (RestApi.class) {
                m = outbox.get(StubServer.decode(path.substring(8)));
            }
            StubServer.send(x, m == null ? 404 : 200, "text/plain", (m == null ? "Not found" : m).getBytes(StandardCharsets.UTF_8));
            return;
        }
        serve(x, (p, raw) -> route(p, call(x, p, raw, null, !UNSIGNED.contains(p))));
    }

    interface Handler {
        Object reply(String path, byte[] raw) throws IOException;
    }

    /** Answers a POST with the JSON reply the handler gives; a refusal becomes a reply with its status. */
    static void serve(HttpExchange x, Handler handler) throws IOException {
        if (!x.getRequestMethod().equals("POST")) {
            StubServer.send(x, 405, "text/plain", "Method not allowed".getBytes());
            return;
        }
        byte[] raw = StubServer.body(x);
        Object reply;
        try {
            synchronized (RestApi.class) {
                reply = handler.reply(x.getRequestURI().getRawPath(), raw);
            }
        } catch (Refused r) {
            reply = fail(r.status, r.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            reply = fail("400", "General server error");
        }
        StubServer.sendJson(x, 200, reply);
    }

    /**
     * Reads and checks a call. JSON calls are signed over the path, the sorted "k:v" query entries and the body;
     * multipart calls (form != null) over the path and the sorted entries with session_key and api_key added.
     * The key is SHA-1 of "userSecret::apiSecret:day" with the secrets of the session and api key the body names
     * ("null" for none), the day being the timestamp parameter in days.
     */
    @SuppressWarnings("unchecked")
    static synchronized Call call(HttpExchange x, String path, byte[] raw, Map<String, Object> form, boolean signed) {
        Call c = new Call();
        try {
            c.in = form != null ? form : raw.length == 0 ? new HashMap<>() : StubServer.JSON.readValue(raw, Map.class);
        } catch (IOException e) {
            throw new Refused("403", "Malformed JSON");
        }
        String apiKey = c.s("api_key"), sessionKey = c.s("session_key");
        c.device = apiKey == null ? null : devices.get(apiKey);
        if (apiKey != null && c.device == null) throw new Refused("404", "Invalid API Key, generate a new one and use");
        c.session = sessionKey == null || sessionKey.isEmpty() ? null : sessions.get(sessionKey);
        if (c.session == null && sessionKey != null && !sessionKey.isEmpty()) throw new Refused("600", "Unauthorized access");
        if (!signed) return c;
        Map<String, String> q = StubServer.query(x);
        List<String> entries = new ArrayList<>();
        q.forEach((k, v) -> {
            if (!k.equals("signature")) entries.add(k + ":" + v);
        });
        if (form != null) {
            entries.add("session_key:" + sessionKey);
            entries.add("api_key:" + apiKey);
        }
        Collections.sort(entries);
        long day;
        try {
            day = Long.parseLong(q.get("timestamp")) / 86400000L;
        } catch (NumberFormatException e) {
            throw new Refused("600", "Unauthorized access");
        }
        String key = hex("SHA-1", ((c.session == null ? "null" : c.session.secret) + "::"
                + (c.device == null ? "null" : c.device.secret) + ":" + day).getBytes(StandardCharsets.UTF_8));
        byte[] k = key.getBytes(StandardCharsets.UTF_8), prefix = (path + String.join("", entries)).getBytes(StandardCharsets.UTF_8);
        byte[] all = new byte[2 * k.length + prefix.length + (form == null ? raw.length : 0)];
        System.arraycopy(k, 0, all, 0, k.length);
        System.arraycopy(prefix, 0, all, k.length, prefix.length);
        if (form == null) System.arraycopy(raw, 0, all, k.length + prefix.length, raw.length);
        System.arraycopy(k, 0, all, all.length - k.length, k.length);
        if (!hex("MD5", all).equals(q.get("signature"))) throw new Refused("600", "Unauthorized access");
        return c;
    }

    private static Object route(String path, Call c) throws IOException {
        switch (path) {
            case "/request_api_key": return requestApiKey(c);
            case "/register": return register(c);
            case "/login": return login(c);
            case "/get_jid": {
                User u = find(c.s("email"), c.s("facebook_id"), name(c.s("user_name")), c.s("number"));
                return u == null ? ok() : with(fail("103", "Jabber Id exists"), "jid", jid(u.name));
            }
            case "/user/forgot": {
                User u = find(c.s("username"), null, name(c.s("username")), null);
                if (u == null) throw new Refused("107", "User not found");
                u.password = token().substring(0, 10);
                u.passwordReset = true;
                outbox.put(u.email, u.password);
                return ok("email", u.email);
            }
        }
        User u = c.user();
        switch (path) {
            case "/change_password":
                if (u.password == null || !u.password.equals(c.s("old_password"))) throw new Refused("104", "Invalid password");
                if (c.s("desired_password") == null || c.s("desired_password").isEmpty()) throw new Refused("402", "Required parameter missing");
                u.password = c.s("desired_password");
                u.passwordReset = false;
                return ok();
            case "/update_number": {
                // {number}: an SMS PIN goes to the number; {pin}: the PIN confirms the number; {number, account_id}: a
                // number already verified on the device (the account id) is set at once.
                String number = c.s("number");
                if (number == null && c.s("pin") != null) {
                    if (u.pendingNumber == null) throw new Refused("203", "Number does not exist");
                    if (!c.s("pin").equals(u.pin)) throw new Refused("201", "Invalid pin code");
                    number = u.pendingNumber;
                    u.pendingNumber = null;
                } else if (number != null && !number.isEmpty() && c.s("account_id") == null) {
                    User holder = find(null, null, null, number);
                    if (holder != null && holder != u) throw new Refused("103", "Number already in use");
                    u.pendingNumber = number;
                    u.pin = String.valueOf(1000 + new java.security.SecureRandom().nextInt(9000));
                    outbox.put(number, u.pin);
                    return ok("user_jid", jid(u.name));
                }
                User holder = find(null, null, null, number);
                if (number == null || number.isEmpty()) throw new Refused("402", "Required parameter missing");
                if (holder != null && holder != u) throw new Refused("103", "Number already in use");
                u.number = number;
                if (c.s("account_id") != null) u.accountId = c.s("account_id");
                return ok("user_jid", jid(u.name));
            }
            case "/update_profile":
                if (c.s("first_name") != null) u.first = c.s("first_name");
                if (c.s("last_name") != null) u.last = c.s("last_name");
                if (c.s("gender") != null) u.gender = c.s("gender");
                if (c.s("date_of_birth") != null) u.dob = c.s("date_of_birth");
                if (c.s("email") != null) u.email = c.s("email");
                if (u.first != null && u.regState == 4) u.regState = 3;
                return ok();
            case "/get_profile": {
                Map<String, Object> profiles = new LinkedHashMap<>();
                for (String jid : c.list("jids")) {
                    User p = users.get(local(jid));
                    if (p != null) profiles.put(jid, map("first_name", p.first, "last_name", p.last, "gender", p.gender,
                            "date_of_birth", p.dob, "email", p.email, "join_date", p.joined, "display_picture_url", avatarUrl(p.name)));
                }
                return ok("profiles", profiles);
            }
            case "/update_contact_numbers": return contacts(c, u);
            case "/server_time": return ok("time_stamp", timeStamp());
            case "/backup_updated":
                u.backupSystem = (int) c.d("backup_system");
                u.backupType = (int) c.d("backup_type");
                u.backupSize = (long) c.d("backup_size");
                u.backupDate = c.in.get("backup_date") == null ? null : (long) c.d("backup_date");
                return ok();
            case "/user/verify_before_deletion":
            case "/user/delete":
                boolean byName = u.name.equals(name(c.s("username"))) || u.name.equals(local(c.s("user_jid")));
                if (!(byName && u.password != null && u.password.equals(c.s("password")) || u.fbId != null && u.fbId.equals(c.s("fb_user_id"))))
                    throw new Refused("105", "Invalid username or password");
                if (path.equals("/user/delete")) {
                    users.remove(u.name);
                    sessions.values().removeIf(s -> s.user == u);
                    groups.values().forEach(g -> g.members.remove(jid(u.name)));
                    broadcasts.values().removeIf(b -> b.owner.equals(jid(u.name)));
                    PostingApi.removePostsOf(u.name);
                    Ejabberd.unregister(u.name);
                }
                return ok();
            case "/group/create": {
                String jid = c.s("group_jid") != null ? c.s("group_jid") : "group_" + u.name + "_" + System.currentTimeMillis() + "@multicast.chatapp.example";
                Roster g = groups.get(jid);
                if (g != null && !g.owner.equals(jid(u.name))) throw new Refused("600", "Unauthorized access");
                if (g == null) groups.put(jid, g = roster(jid, u));
                if (c.s("group_name") != null) g.name = c.s("group_name");
                g.members.retainAll(Set.of(g.owner));
                g.members.addAll(c.list("group_members"));
                return info(g, true);
            }
            case "/group/delete": {
                Roster g = groups.get(c.s("group_jid"));
                if (g == null) throw new Refused("203", "Group does not exist");
                if (!g.owner.equals(jid(u.name))) throw new Refused("600", "Unauthorized access");
                groups.remove(g.jid);
                return ok();
            }
            case "/broadcast/create": {
                Roster b = roster("broadcast_" + u.name + "_" + System.currentTimeMillis() + "@multicast.chatapp.example", u);
                b.members.clear();
                b.name = c.s("list_name");
                b.members.addAll(c.list("broadcast_members"));
                broadcasts.put(b.jid, b);
                return info(b, false);
            }
            case "/broadcast/update":
            case "/broadcast/remove":
            case "/broadcast/delete": {
                if (c.s("list_jid") == null) throw new Refused("402", "Required parameter missing");
                Roster b = broadcasts.get(c.s("list_jid"));
                if (b == null || !b.owner.equals(jid(u.name))) throw new Refused("203", "Broadcast list does not exist");
                if (path.endsWith("delete")) {
                    broadcasts.remove(b.jid);
                    return ok();
                }
                if (path.endsWith("remove")) b.members.removeAll(c.list("user_jid"));
                else {
                    if (c.s("list_name") != null) b.name = c.s("list_name");
                    b.members.clear();
                    b.members.addAll(c.list("broadcast_members"));
                }
                return info(b, false);
            }
        }
        throw new Refused("400", "General server error: unknown call " + path);
    }

    private static Object requestApiKey(Call c) {
        String adId = c.s("app_ad_id");
        if (adId == null) throw new Refused("402", "Required parameter missing");
        Device d = new Device();
        d.id = c.s("device_id");
        d.apiKey = token();
        d.secret = token();
        devices.put(d.apiKey, d);
        String[] storage = Storage.newCredentials();
        return ok("api_key", d.apiKey, "shared_secret", d.secret, "storage_key", encrypt(adId, storage[0]),
                "storage_secret", encrypt(adId, storage[1]), "storage_bucket_prefix", Storage.PREFIX,
                "storage_endpoint", Storage.ENDPOINT, "request_timeout", 30, "sync_full_addressbook", true,
                "tos_url", "https://app.example/terms.html", "domain", Ejabberd.DOMAIN, "max_file_size", 16 << 20,
                "max_video_size", 16 << 20, "max_video_duration", 180);
    }

    /** Storage credentials as AwsUtil.getDes reads them: Base64 of AES/CBC (zero IV) keyed by the first 16 hex digits of MD5(app_ad_id). */
    private static String encrypt(String adId, String value) {
        try {
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex("MD5", adId.getBytes(StandardCharsets.UTF_8)).substring(0, 16)
                    .getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(new byte[16]));
            return Base64.getEncoder().encodeToString(aes.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object register(Call c) throws IOException {
        if (c.device == null) throw new Refused("404", "Invalid API Key, generate a new one and use");
        String name = name(c.s("user_name")), email = c.s("email"), fb = c.s("facebook_id");
        if (name == null || name.isEmpty() || c.s("password") == null && fb == null) throw new Refused("402", "Required parameter missing");
        if (!name.matches("[a-z0-9._-]+")) throw new Refused("112", "User name not allowed");
        if (users.containsKey(name) || find(email, fb, null, null) != null) throw new Refused("103", "Jabber Id exists");
        User u = new User();
        u.name = name;
        u.password = c.s("password");
        u.email = email;
        u.fbId = fb;
        u.number = c.s("number");
        u.xmppPassword = token();
        u.joined = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        u.dbKey = token();
        Ejabberd.account(name, u.xmppPassword);
        users.put(name, u);
        return session(c, u);
    }

    private static Object login(Call c) throws IOException {
        if (c.device == null) throw new Refused("404", "Invalid API Key, generate a new one and use");
        String name = name(c.s("user_name")), fb = c.s("facebook_id");
        User u;
        if (name == null && fb != null) {
            u = find(null, fb, null, null);
            if (u == null || c.s("access_token") == null) throw new Refused("107", "User not found");
        } else {
            u = name == null ? null : find(name, null, name, null);
            if (u == null || u.password == null || !u.password.equals(c.s("password"))) throw new Refused("105", "Invalid username or password");
        }
        return session(c, u);
    }

    /** Opens a session for u on the caller's device; another device's session ends, and that device is told over XMPP. */
    private static Object session(Call c, User u) throws IOException {
        String old = u.deviceId;
        u.deviceId = c.device.id;
        if (old != null && !old.equals(u.deviceId)) {
            sessions.values().removeIf(s -> s.user == u);
            Ejabberd.systemMessage(u.name, "<device xmlns='urn:xmpp:msg:server:logout' id='" + Ejabberd.attr(old) + "'/>");
        }
        Session s = new Session();
        s.user = u;
        s.secret = token();
        String key = token();
        sessions.put(key, s);
        List<Object> g = new ArrayList<>(), b = new ArrayList<>();
        for (Roster r : groups.values()) if (r.members.contains(jid(u.name))) g.add(info(r, true));
        for (Roster r : broadcasts.values()) if (r.owner.equals(jid(u.name))) b.add(info(r, false));
        return ok("session_key", key, "user_shared_secret", s.secret, "xmpp_password", u.xmppPassword, "user_jid", jid(u.name),
                "time_stamp", timeStamp(), "last_register_state", u.regState, "email", u.email, "phone_number", u.number,
                "account_id", u.accountId, "first_name", u.first, "last_name", u.last, "gender", u.gender, "date_of_birth", u.dob,
                "join_date", u.joined, "display_picture_url", avatarUrl(u.name), "backup_system", u.backupSystem,
                "backup_type", u.backupType, "backup_size", u.backupSize, "backup_date", u.backupDate,
                "group_jid_list", g, "broadcast_list", b, "posts", PostingApi.postsOf(u.name), "sqlite_encryption", true,
                "sqlite_encryption_key", u.dbKey, "password_reset", u.passwordReset);
    }

    /** Matches the sent numbers with the users' numbers (digits only) and puts each match and the caller in each other's roster. */
    private static Object contacts(Call c, User u) throws IOException {
        List<Object> found = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>(c.list("contact_numbers_normalized"));
        seen.addAll(c.list("contact_numbers_unnormalized"));
        for (String number : seen) {
            User p = find(null, null, null, number);
            if (p == null || p == u) continue;
            Ejabberd.rosterItem(u.name, p.name, nick(p));
            Ejabberd.rosterItem(p.name, u.name, nick(u));
            found.add(map("number", number, "jid", jid(p.name), "name", nick(p), "email", p.email));
        }
        return ok("renvetoUsers", found);
    }

    private static User find(String email, String fbId, String name, String number) {
        String digits = number == null ? "" : number.replaceAll("\\D", "");
        for (User u : users.values())
            if (email != null && email.equalsIgnoreCase(u.email) || fbId != null && fbId.equals(u.fbId) || name != null && name.equals(u.name)
                    || !digits.isEmpty() && u.number != null && digits.equals(u.number.replaceAll("\\D", ""))) return u;
        return null;
    }

    private static Roster roster(String jid, User owner) {
        Roster r = new Roster();
        r.jid = jid;
        r.owner = jid(owner.name);
        r.created = System.currentTimeMillis();
        r.members.add(r.owner);
        return r;
    }

    /** A group as GroupInfoResponse reads it, or a broadcast list as BroadcastInfoResponse does. */
    private static Map<String, Object> info(Roster r, boolean group) {
        List<Object> members = new ArrayList<>();
        for (String m : r.members) members.add(group ? map("user_jid", m, "role", m.equals(r.owner) ? "owner" : "member") : map("user_jid", m));
        return group ? ok("owner_jid", r.owner, "group_jid", r.jid, "group_subject", r.name, "group_members", members,
                "created_date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(r.created)))
                : ok("broadcast_jid", r.jid, "list_name", r.name, "broadcast_members", members, "created_date", String.valueOf(r.created));
    }

    static String avatarUrl(String name) {
        return Storage.get(Storage.PREFIX + "avatar", name + "_pic.jpg") == null ? null : Storage.ENDPOINT + Storage.PREFIX + "avatar/" + name + "_pic.jpg";
    }

    static String nick(User u) {
        return u.first != null ? (u.first + (u.last == null ? "" : " " + u.last)) : u.name;
    }

    /** A typed user name as the app's LoginBAL keeps it: without "@messaging.example", lower case. */
    private static String name(String s) {
        return s == null ? null : s.replace("@" + Ejabberd.DOMAIN, "").toLowerCase();
    }

    static String local(String jid) {
        return jid == null ? null : jid.replaceAll("@.*", "");
    }

    static String jid(String name) {
        return name + "@" + Ejabberd.DOMAIN;
    }

    private static String timeStamp() {
        return Base64.getEncoder().encodeToString(String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
    }

    static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String hex(String algorithm, byte[] data) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data)) s.append(String.format("%02X", b));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A map of the given name/value pairs, leaving null values out. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(Object... kv) {
        return with(fail("000", "Success"), kv);
    }

    static Map<String, Object> fail(String status, String message) {
        return map("status", status, "message", message, "upgrade", 0);
    }

    static Map<String, Object> with(Map<String, Object> m, Object... kv) {
        m.putAll(map(kv));
        return m;
    }
}
