// Stand-in for the project's posting server https://post.chatapp.example/ (PostingAPIImpl; test code) and for the
// sample-post files at https://samples.example/dummy_posts/<CC>.zip (SamplePostIService). It keeps posts with their
// categories, answers and reactions in memory, signed and answered as RestApi does. The category tree is a small fixed
// seed. A user's post has post_type USER (DEMO, the one type the app names, marks the server's own demo posts: none
// here). Radii are taken as kilometres; the app URL-encodes post texts and search words, which are decoded here.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class PostingApi {

    /** id, parent id, title, type (0 priced goods; 1 and 2 without price and sorting, as CustomSearchDialogFragment shows them).
     * Titles are the names the app keeps strings for (RenvetoManager.getStringResourceByName); the Neighbors id is the
     * one LocalPostingActivity names. */
    private static final String[][] CATEGORIES = {{"1", null, "Marketplace", "0"}, {"11", "1", "Electronics", "0"},
            {"12", "1", "Furniture", "0"}, {"2", null, "Jobs", "1"}, {"3", null, "Community", "2"},
            {"4715a650-38eb-11e6-b37e-038d98738e1c", null, "Neighbors", "2"}, {"5", null, "Ask a Neighbor", "2"}};
    /** When the seed categories last changed. */
    private static final long CATEGORIES_TIME = 1704067200000L;
    private static final int PAGE = 20;
    private static final Set<String> ENCODED = Set.of("heading", "description", "city", "state", "country");
    private static final Set<String> POST_KEYS = Set.of("parent_category_id", "category_id", "images", "heading", "description",
            "amount", "currency", "latitude", "longitude", "approx_latitude", "approx_longitude", "city", "state", "country",
            "keywords", "show_actual_location");

    static final class Part {
        String fileName, type;
        byte[] data;
    }

    private static final Map<String, Map<String, Object>> posts = new LinkedHashMap<>();
    private static final Map<String, Map<String, Set<String>>> reactions = new HashMap<>();
    private static final Map<String, List<Map<String, Object>>> answers = new HashMap<>();
    private static final Map<String, Long> modified = new HashMap<>();
    private static final Set<String> delisted = new LinkedHashSet<>();

    static void handle(HttpExchange x) throws IOException {
        RestApi.serve(x, (path, raw) -> {
            RestApi.Call c = RestApi.call(x, path, raw, path.equals("/posts/upload_posters") ? form(x, raw) : null, true);
            return route(path, c, c.user().name);
        });
    }

    private static Object route(String path, RestApi.Call c, String me) throws IOException {
        if (path.equals("/posts/categories")) {
            List<Object> updated = new ArrayList<>();
            if ((long) c.d("last_sync_time") < CATEGORIES_TIME) for (int i = 0; i < CATEGORIES.length; i++)
                updated.add(RestApi.map("category_id", CATEGORIES[i][0], "parent_category_id", CATEGORIES[i][1],
                        "title", CATEGORIES[i][2], "type", Integer.parseInt(CATEGORIES[i][3]), "category_order", i));
            return RestApi.ok("categories", RestApi.map("updated", updated, "deleted", new ArrayList<>()),
                    "sync_time", System.currentTimeMillis());
        }
        if (path.equals("/posts/find")) return find(c);
        if (path.equals("/posts/add")) {
            String id = RestApi.token();
            posts.put(id, RestApi.map("post_id", id, "poster_id", me, "post_type", "USER", "post_date", System.currentTimeMillis(), "prohibited", false));
            edit(id, c);
            return RestApi.ok("post_id", id);
        }
        if (path.equals("/posts/poster")) {
            String poster = RestApi.local(c.s("poster_id"));
            RestApi.User u = RestApi.users.get(poster);
            List<Object> sellable = new ArrayList<>(), other = new ArrayList<>();
            for (String id : posts.keySet())
                if (poster != null && poster.equals(posts.get(id).get("poster_id")) && !delisted.contains(id))
                    ("0".equals(category(posts.get(id).get("category_id"))[3]) ? sellable : other).add(out(id));
            return RestApi.ok("poster_id", poster, "poster_name", u == null ? poster : RestApi.nick(u), "total_ratings", 0,
                    "rate_count", 0, "sellable_posts", sellable, "non_sellable_posts", other);
        }
        String id = c.s("post_id");
        Map<String, Object> post = posts.get(id);
        if (post == null) throw new RestApi.Refused("203", "Post does not exist");
        boolean mine = me.equals(post.get("poster_id"));
        switch (path) {
            case "/posts/update":
            case "/posts/upload_posters":
            case "/posts/update_status":
                if (!mine) throw new RestApi.Refused("400", "Not the poster of this post");
        }
        if (!mine && delisted.contains(id)) throw new RestApi.Refused("807", "Post delisted");
        switch (path) {
            case "/posts/update":
                edit(id, c);
                return RestApi.ok();
            case "/posts/detail":
                return RestApi.ok("post", out(id));
            case "/posts/answer":
                answers.computeIfAbsent(id, k -> new ArrayList<>()).add(RestApi.map("commenter", me, "content", c.s("content"),
                        "answer_date", c.in.get("answer_date") == null ? System.currentTimeMillis() : (long) c.d("answer_date")));
                return RestApi.ok();
            case "/posts/react": {
                String action = c.s("action");
                if (!Set.of("seen", "like", "flag").contains(action)) throw new RestApi.Refused("402", "Required parameter missing");
                reactions.computeIfAbsent(id, k -> new HashMap<>()).computeIfAbsent(action, k -> new LinkedHashSet<>()).add(me);
                return RestApi.ok();
            }
            case "/posts/update_status":
                if ("delist".equals(c.s("action"))) {
                    delisted.add(id);
                    Set<String> told = new LinkedHashSet<>(List.of(me));
                    reactions.getOrDefault(id, Map.of()).values().forEach(told::addAll);
                    answers.getOrDefault(id, List.of()).forEach(a -> told.add((String) a.get("commenter")));
                    for (String user : told)
                        Ejabberd.systemMessage(user, "<post xmlns='urn:xmpp:msg:server:posts' action='delisted' postId='" + Ejabberd.attr(id) + "'/>");
                } else if ("repost".equals(c.s("action"))) {
                    delisted.remove(id);
                    post.put("post_date", System.currentTimeMillis());
                } else throw new RestApi.Refused("402", "Required parameter missing");
                modified.put(id, System.currentTimeMillis());
                return RestApi.ok("post_id", id);
            case "/posts/upload_posters": {
                List<String> images = new ArrayList<>(c.list("urls"));
                for (Object f : c.all("files")) {
                    Part p = (Part) f;
                    String name = id + "_" + images.size() + (p.fileName != null && p.fileName.contains(".") ? p.fileName.substring(p.fileName.lastIndexOf('.')) : "");
                    images.add(Storage.put(Storage.PREFIX + "postfiles", name, p.data, p.type));
                }
                int first = (int) c.d("default_poster_index");
                if (first > 0 && first < images.size()) images.add(0, images.remove(first));
                post.put("images", images);
                modified.put(id, System.currentTimeMillis());
                return RestApi.ok("file_urls", images);
            }
        }
        throw new RestApi.Refused("400", "General server error: unknown call " + path);
    }

    /** Takes the post fields the request carries (texts URL-decoded); the parent category follows the category. */
    private static void edit(String id, RestApi.Call c) {
        Map<String, Object> post = posts.get(id);
        for (String k : POST_KEYS)
            if (c.in.get(k) != null) post.put(k, ENCODED.contains(k) ? StubServer.decode(c.s(k)) : c.in.get(k));
        String parent = category(post.get("category_id"))[1];
        if (parent != null) post.put("parent_category_id", parent);
        modified.put(id, System.currentTimeMillis());
    }

    private static String[] category(Object id) {
        for (String[] cat : CATEGORIES) if (cat[0].equals(id)) return cat;
        return new String[4];
    }

    /** Listed posts filtered by category, words (all of them), price and distance (km ring min_radius..max_radius), sorted, a page at a time. */
    private static Object find(RestApi.Call c) {
        List<String> categories = c.list("categories");
        String parent = c.s("parent_category_id"), words = StubServer.decode(c.s("keyword"));
        boolean title = "TitleOnly".equals(c.s("search_scope"));
        double min = c.d("min_amount"), max = c.d("max_amount"), lat = c.d("latitude"), lon = c.d("longitude");
        double near = c.d("min_radius"), far = c.d("max_radius");
        String currency = c.s("currency");
        List<String> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : posts.entrySet()) {
            Map<String, Object> p = e.getValue();
            if (delisted.contains(e.getKey())) continue;
            if (!categories.isEmpty() ? !categories.contains(String.valueOf(p.get("category_id")))
                    : parent != null && !parent.isEmpty() && !parent.equals(p.get("parent_category_id")) && !parent.equals(p.get("category_id")))
                continue;
            String text = (p.get("heading") + (title ? "" : " " + p.get("description") + " " + p.get("keywords"))).toLowerCase();
            if (words != null && !java.util.Arrays.stream(words.toLowerCase().split("\\s+")).allMatch(text::contains)) continue;
            double amount = num(p.get("amount"));
            if (min > 0 && amount < min || max > 0 && amount > max) continue;
            if ((min > 0 || max > 0) && currency != null && !currency.isEmpty() && !currency.equals(p.get("currency"))) continue;
            double km = distance(lat, lon, num(p.get("latitude")), num(p.get("longitude")));
            if (far > 0 && (km > far || near > 0 && km <= near)) continue;
            found.add(e.getKey());
        }
        Comparator<String> byDate = Comparator.comparingDouble(id -> num(posts.get(id).get("post_date")));
        String sort = String.valueOf(c.s("sort_order"));
        found.sort(sort.equals("Price") ? Comparator.comparingDouble(id -> num(posts.get(id).get("amount"))) : sort.equals("Date") ? byDate : byDate.reversed());
        int from;
        try {
            from = c.s("page_context") == null ? 0 : Integer.parseInt(c.s("page_context"));
        } catch (NumberFormatException e) {
            throw new RestApi.Refused("402", "Required parameter missing");
        }
        List<Object> page = new ArrayList<>();
        for (String id : found.subList(Math.min(from, found.size()), Math.min(from + PAGE, found.size()))) page.add(out(id));
        return RestApi.ok("page_context", from + PAGE < found.size() ? String.valueOf(from + PAGE) : null, "posts", page);
    }

    private static double num(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : 0;
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A post as PostFound reads it, with its counts and answers. */
    private static Map<String, Object> out(String id) {
        Map<String, Object> p = new LinkedHashMap<>(posts.get(id));
        Map<String, Set<String>> r = reactions.getOrDefault(id, Map.of());
        p.put("like_count", r.getOrDefault("like", Set.of()).size());
        p.put("seen_count", r.getOrDefault("seen", Set.of()).size());
        p.put("flag_count", r.getOrDefault("flag", Set.of()).size());
        p.put("post_answers", answers.getOrDefault(id, List.of()));
        return p;
    }

    /** The user's own posts as UserPost reads them (login reply). */
    static List<Object> postsOf(String name) {
        List<Object> l = new ArrayList<>();
        for (String id : posts.keySet())
            if (name.equals(posts.get(id).get("poster_id"))) l.add(RestApi.with(out(id), "delisted", delisted.contains(id)));
        return l;
    }

    static void removePostsOf(String name) {
        posts.values().removeIf(p -> name.equals(p.get("poster_id")));
    }

    /** multipart/form-data fields: text as String, files as Part; a repeated name gives a List. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> form(HttpExchange x, byte[] raw) {
        Map<String, Object> form = new LinkedHashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Content-Type")));
        if (!b.find()) throw new RestApi.Refused("403", "Malformed request");
        String all = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + b.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String head = part.substring(0, end), content = part.substring(end + 4, Math.max(end + 4, part.length() - 2));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            Matcher type = Pattern.compile("(?i)Content-Type: *([^\r\n]+)").matcher(head);
            if (!name.find()) continue;
            Object value;
            if (file.find()) {
                Part p = new Part();
                p.fileName = file.group(1);
                p.type = type.find() ? type.group(1) : null;
                p.data = content.getBytes(StandardCharsets.ISO_8859_1);
                value = p;
            } else value = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            Object old = form.get(name.group(1));
            if (old == null) form.put(name.group(1), value);
            else if (old instanceof List) ((List<Object>) old).add(value);
            else form.put(name.group(1), new ArrayList<>(List.of(old, value)));
        }
        return form;
    }

    /** GET /dummy_posts/<CC>.zip: <CC>.json with the listed posts in that country (ISO code or English name) and their cities. */
    static void samples(HttpExchange x) throws IOException {
        Matcher m = Pattern.compile("/dummy_posts/([A-Za-z]{2})\\.zip").matcher(x.getRequestURI().getRawPath());
        if (!m.matches() || !x.getRequestMethod().equals("GET")) {
            StubServer.send(x, 404, "text/plain", "Not found".getBytes());
            return;
        }
        String cc = m.group(1), name = new Locale("", cc.toUpperCase()).getDisplayCountry(Locale.ENGLISH);
        List<Object> list = new ArrayList<>();
        Map<String, double[]> cities = new LinkedHashMap<>();
        long last = CATEGORIES_TIME;
        synchronized (RestApi.class) {
            for (String id : posts.keySet()) {
                Map<String, Object> p = posts.get(id);
                String country = String.valueOf(p.get("country"));
                if (delisted.contains(id) || !country.equalsIgnoreCase(cc) && !country.equalsIgnoreCase(name)) continue;
                last = Math.max(last, modified.getOrDefault(id, 0L));
                Map<String, Object> gson = new LinkedHashMap<>(Map.of("heading", "", "description", ""));
                out(id).forEach((k, v) -> {
                    if (!k.equals("post_answers")) gson.put(Pattern.compile("_([a-z])").matcher(k).replaceAll(r -> r.group(1).toUpperCase()), v);
                });
                list.add(gson);
                if (p.get("city") != null) {
                    double[] sum = cities.computeIfAbsent((String) p.get("city"), k -> new double[3]);
                    sum[0] += num(p.get("latitude"));
                    sum[1] += num(p.get("longitude"));
                    sum[2]++;
                }
            }
        }
        String lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.Instant.ofEpochMilli(last).atZone(java.time.ZoneOffset.UTC));
        String since = x.getRequestHeaders().getFirst("If-Modified-Since");
        long sinceSecond = Long.MIN_VALUE;
        try {
            if (since != null) sinceSecond = ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
        } catch (RuntimeException ignored) {
        }
        if (last / 1000 <= sinceSecond) {
            StubServer.send(x, 304, null, null, "Last-Modified", lastModified);
            return;
        }
        List<Object> cityList = new ArrayList<>();
        cities.forEach((city, s) -> cityList.add(Map.of("location_city", city, "latitude", s[0] / s[2], "longitude", s[1] / s[2])));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(cc + ".json"));
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("cities", cityList);
            json.put("posts", list);
            out.write(StubServer.JSON.writeValueAsBytes(json));
        }
        StubServer.send(x, 200, "application/zip", zip.toByteArray(), "Last-Modified", lastModified);
    }
}
