/*
 * Stand-in for the app's own server (and for the notice blog and image hosts), for tests and
 * runs on this machine. It is NOT the real server: state lives in memory only, nothing is
 * checked beyond what the app's code needs, and every answer is computed from what was posted.
 *
 * Routing is by path only (the Host header is ignored), so the same instance answers the REST
 * base URL and, through the JVM's http.proxyHost/http.proxyPort, the plain-http image and notice
 * hosts (requests then arrive with an absolute URI).
 *
 * Data files (word list, trend list, notice posts) are read at start from a data directory,
 * by default "stubs/server" relative to the working directory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    // ---- State (read freely by tests; every request is handled while holding this object's lock)

    public static class User {
        public String key, sk, uid, phone, name, status, gender = "unisex", pushKey, pic;
        public double clientVersion;
        public String updatedTime;
    }

    public static class Comment {
        public String user, comment, updatedTime;
    }

    public static class Talk {
        public String key, id, from, to, word, event, eventWord, pic, createdTime, updatedTime;
        public int width, combo;
        public boolean isCorrect;
        /** user key -> time of the like, in like order */
        public final Map<String, String> likes = new LinkedHashMap<>();
        /** oldest first */
        public final List<Comment> comments = new ArrayList<>();
    }

    public static class Image {
        public String key;
        public byte[] full, thumb;
    }

    public final Map<String, User> users = Collections.synchronizedMap(new LinkedHashMap<>());
    /** in creation order, which is also createdTime order */
    public final Map<String, Talk> talks = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, Image> images = Collections.synchronizedMap(new LinkedHashMap<>());
    /** user key -> keys that user has as friends (directed) */
    public final Map<String, Set<String>> friends = Collections.synchronizedMap(new HashMap<>());
    /** user key -> (phone hash -> contact name) */
    public final Map<String, Map<String, String>> contacts = Collections.synchronizedMap(new HashMap<>());
    /** users waiting for a random partner, oldest first */
    public final List<String> matchQueue = Collections.synchronizedList(new ArrayList<>());
    public final List<String> words = new ArrayList<>();
    public final List<String> trends = new ArrayList<>();
    /** notice posts as read from notices.json */
    public final JSONArray notices;
    /** a path whose next request fails (503), as a dropped connection would; null again after it */
    public volatile String failNext;

    // ---- Lifecycle

    private final HttpServer http;
    private final Set<String> allKeys = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private long lastMicros;
    private int nextTalkId = 1001;

    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS").withZone(ZoneOffset.UTC);
    private static final String KEY_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private StandInServer(int port, File dataDir) throws IOException {
        for (String line : Files.readAllLines(new File(dataDir, "words.txt").toPath(), StandardCharsets.UTF_8))
            if (!line.trim().isEmpty()) words.add(line.trim());
        for (String line : Files.readAllLines(new File(dataDir, "trends.txt").toPath(), StandardCharsets.UTF_8))
            if (!line.trim().isEmpty()) trends.add(line.trim());
        try {
            notices = new JSONArray(new String(Files.readAllBytes(new File(dataDir, "notices.json").toPath()),
                    StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("bad notices.json: " + e.getMessage());
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 = any free port), data files from ./stubs/server. */
    public static StandInServer start(int port) throws IOException {
        return start(port, new File("stubs/server"));
    }

    public static StandInServer start(int port, File dataDir) throws IOException {
        return new StandInServer(port, dataDir);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // ---- HTTP plumbing

    /** A reply: status, content type, bytes. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static final Reply NOT_FOUND = new Reply(404, null, null);

    private static Reply json(Object o) {
        return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply result(boolean ok) throws JSONException {
        return json(new JSONObject().put("result", ok));
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                if (ex.getRequestURI().getPath().equals(failNext)) {
                    failNext = null;
                    r = new Reply(503, null, null);
                } else {
                    r = route(ex, body);
                }
            }
        } catch (JSONException e) {
            r = new Reply(400, null, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = new Reply(500, null, null);
        }
        if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.body == null) {
            ex.sendResponseHeaders(r.status, -1);
        } else {
            ex.sendResponseHeaders(r.status, r.body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(r.body);
            }
        }
        ex.close();
    }

    private Reply route(HttpExchange ex, byte[] body) throws JSONException {
        String method = ex.getRequestMethod().toUpperCase();
        boolean get = method.equals("GET"), post = method.equals("POST");
        List<String> p = new ArrayList<>();
        for (String s : ex.getRequestURI().getPath().split("/")) if (!s.isEmpty()) p.add(s);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        int n = p.size();
        String a = n > 0 ? p.get(0) : "", b = n > 1 ? p.get(1) : "";

        if (post && n == 2 && a.equals("users") && b.equals("add")) return usersAdd(parse(body));
        if (post && n == 2 && a.equals("users") && b.equals("set"))
            return usersSet(ex.getRequestHeaders().getFirst("User"), parse(body));
        if (get && n == 1 && a.equals("words")) return json(new JSONArray(words));
        if (get && n == 1 && a.equals("trends")) return json(new JSONArray(trends));
        if (post && n == 2 && a.equals("contacts") && b.equals("add")) return contactsAdd(parse(body));
        if (get && n == 2 && a.equals("key")) return key(b, q.get("user_key"));
        if (post && n == 2 && a.equals("friends") && b.equals("add")) return friendsAdd(parse(body));
        if (get && n == 2 && a.equals("friends")) return friendsOf(b);
        if (get && n == 3 && a.equals("v2") && b.equals("recommend_friends")) return recommend(p.get(2));
        if (get && n == 5 && a.equals("v2") && b.equals("blog") && p.get(3).equals("posts") && p.get(4).equals("text"))
            return json(new JSONObject().put("response", new JSONObject().put("posts", notices)));
        if (post && n == 2 && a.equals("images") && b.equals("add"))
            return imagesAdd(q.get("key"), ex.getRequestHeaders().getFirst("Content-Type"), body);
        if (get && n == 3 && a.equals("images")) return image(b, p.get(2));
        if (post && n == 2 && a.equals("talks") && b.equals("add")) return talksAdd(parse(body));
        if (post && n == 3 && a.equals("talks") && b.equals("set")) return talksSet(p.get(2), parse(body));
        if (get && n == 2 && a.equals("talks") && b.equals("history")) return history(q);
        if (get && n == 2 && a.equals("talks")) return talksOf(b, q.get("last"));
        if (post && n == 1 && a.equals("match")) return match(parse(body));
        if (get && n == 2 && a.equals("feeds")) return feeds(b, q);
        if (post && n == 2 && a.equals("likes")) return like(b, parse(body));
        if (post && n == 2 && a.equals("comments")) return comment(b, parse(body));
        return NOT_FOUND;
    }

    // ---- Routes

    /** POST /users/add: an existing user (same uid, else same phone hash) or a new one. */
    private Reply usersAdd(JSONObject in) throws JSONException {
        String uid = str(in, "uid"), phone = str(in, "phone"), pushKey = str(in, "push_key");
        User u = null;
        for (User x : users.values()) {
            if (uid != null && uid.equals(x.uid)) { u = x; break; }
        }
        if (u == null && phone != null)
            for (User x : users.values()) if (phone.equals(x.phone)) { u = x; break; }
        if (u == null) {
            u = new User();
            u.key = newKey('U');
            u.sk = hex(16);
            u.uid = uid;
            u.phone = phone;
            u.name = clean(str(in, "name"));
            u.updatedTime = now();
            users.put(u.key, u);
            friends.put(u.key, new LinkedHashSet<>());
            if (phone != null)   // whoever already has this number in contacts gets the new user as a friend
                for (Map.Entry<String, Map<String, String>> c : contacts.entrySet())
                    if (c.getValue().containsKey(phone) && !c.getKey().equals(u.key)) friendSet(c.getKey()).add(u.key);
        } else {
            if (u.uid == null) u.uid = uid;
            if (u.phone == null) u.phone = phone;
        }
        if (pushKey != null) u.pushKey = pushKey;
        double v = in.optDouble("clientVersion", 0);
        u.clientVersion = v > 0 ? v : 1.1;
        return json(new JSONObject().put("key", u.key).put("sk", u.sk).put("name", nul(u.name))
                .put("status", nul(u.status)).put("gender", u.gender).put("pic", nul(u.pic))
                .put("clientVersion", u.clientVersion));
    }

    /** POST /users/set: the user is the one named by the User header. */
    private Reply usersSet(String userKey, JSONObject in) throws JSONException {
        User u = userKey == null ? null : users.get(userKey);
        if (u == null) return result(false);
        String name = clean(str(in, "name"));
        if (name != null && !name.isEmpty()) u.name = name;
        if (in.has("status")) u.status = clean(str(in, "status"));
        if (in.has("gender")) {
            String g = str(in, "gender");
            u.gender = "male".equals(g) || "female".equals(g) ? g : "unisex";
        }
        if (in.has("push_key")) u.pushKey = str(in, "push_key");
        u.updatedTime = now();
        return result(true);
    }

    /** POST /contacts/add: rows [hash, name(, friend object)] as strings, see DatabaseManager.addContacts. */
    private Reply contactsAdd(JSONObject in) throws JSONException {
        User me = users.get(str(in, "key"));
        if (me == null) return NOT_FOUND;
        Map<String, String> mine = contacts.computeIfAbsent(me.key, k -> new LinkedHashMap<>());
        JSONArray list = in.optJSONArray("contacts"), out = new JSONArray();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONArray c = list.optJSONArray(i);
            if (c == null || c.length() < 2) continue;
            String hash = c.getString(0), name = c.getString(1);
            mine.put(hash, name);
            JSONArray row = new JSONArray().put(hash).put(name);
            User f = userByPhone(hash);
            if (f != null && f != me) {
                friendSet(me.key).add(f.key);
                row.put(new JSONObject().put("key", f.key).put("pic", nul(f.pic))
                        .put("status", nul(f.status)).put("gender", f.gender).toString());
            }
            out.put(row.toString());
        }
        return json(out);
    }

    /** GET /key/{key}[?user_key=]: a user or a talk. */
    private Reply key(String key, String viewer) throws JSONException {
        User u = users.get(key);
        if (u != null)
            return json(new JSONObject().put("pic", nul(u.pic)));
        Talk t = talks.get(key);
        return t == null ? NOT_FOUND : json(talkJson(t, viewer, false));
    }

    /** GET /friends/{u} */
    private Reply friendsOf(String key) throws JSONException {
        if (!users.containsKey(key)) return NOT_FOUND;
        JSONArray out = new JSONArray();
        for (String f : friendSet(key)) {
            User u = users.get(f);
            out.put(new JSONObject().put("key", u.key).put("name", nul(u.name)).put("phone", nul(u.phone))
                    .put("pic", nul(u.pic)).put("status", nul(u.status)).put("updatedTime", u.updatedTime)
                    .put("gender", u.gender));
        }
        return json(out);
    }

    /** POST /friends/add {"user","friend"} */
    private Reply friendsAdd(JSONObject in) throws JSONException {
        String me = str(in, "user"), f = str(in, "friend");
        if (me == null || f == null || me.equals(f) || !users.containsKey(me) || !users.containsKey(f))
            return result(false);
        friendSet(me).add(f);
        return result(true);
    }

    /** GET /v2/recommend_friends/{u}: followers I don't follow back; talk partners who are not friends. */
    private Reply recommend(String key) throws JSONException {
        if (!users.containsKey(key)) return NOT_FOUND;
        Set<String> mine = friendSet(key), follower = new LinkedHashSet<>(), combo = new LinkedHashSet<>();
        for (Map.Entry<String, Set<String>> e : friends.entrySet())
            if (e.getValue().contains(key) && !mine.contains(e.getKey())) follower.add(e.getKey());
        for (Talk t : talks.values()) {
            String other = key.equals(t.from) ? t.to : key.equals(t.to) ? t.from : null;
            if (other != null && !mine.contains(other) && !follower.contains(other)) combo.add(other);
        }
        follower.remove(key);
        combo.remove(key);
        return json(new JSONObject().put("recommend_follower", recommendList(follower))
                .put("recommend_combo", recommendList(combo)));
    }

    private JSONArray recommendList(Set<String> keys) throws JSONException {
        JSONArray out = new JSONArray();
        for (String k : keys) {
            User u = users.get(k);
            out.put(new JSONObject().put("key", u.key).put("name", nul(u.name)).put("pic", nul(u.pic))
                    .put("phone", nul(u.phone)).put("status", nul(u.status)).put("gender", u.gender));
        }
        return out;
    }

    /** POST /images/add?key={talk or user key}, multipart parts full_image and thumb_image. */
    private Reply imagesAdd(String owner, String contentType, byte[] body) throws JSONException {
        Map<String, byte[]> parts = multipart(contentType, body);
        Talk t = owner == null ? null : talks.get(owner);
        User u = owner == null ? null : users.get(owner);
        if ((t == null && u == null) || !parts.containsKey("full_image")) return result(false);
        Image img = new Image();
        img.key = newKey('I');
        img.full = parts.get("full_image");
        img.thumb = parts.get("thumb_image");
        images.put(img.key, img);
        if (t != null) t.pic = img.key;
        if (u != null) {
            u.pic = img.key;
            u.updatedTime = now();
        }
        return json(new JSONObject().put("result", true).put("key", img.key));
    }

    /** GET /images/{id}/thumb|full; thumb falls back to full. */
    private Reply image(String id, String size) {
        Image img = images.get(id);
        if (img == null || !(size.equals("thumb") || size.equals("full"))) return NOT_FOUND;
        byte[] bytes = size.equals("thumb") && img.thumb != null ? img.thumb : img.full;
        return new Reply(200, "image/jpeg", bytes);
    }

    /** POST /talks/add: userFrom/userTo are key strings here. */
    private Reply talksAdd(JSONObject in) throws JSONException {
        String from = str(in, "userFrom"), to = str(in, "userTo");
        if (from == null || to == null || from.equals(to) || !users.containsKey(from) || !users.containsKey(to))
            return result(false);
        Talk t = new Talk();
        t.key = newKey('T');
        t.id = Integer.toString(nextTalkId++);
        t.from = from;
        t.to = to;
        t.word = str(in, "word");
        t.event = str(in, "event");
        t.width = in.optInt("width", 0);
        t.combo = in.optInt("combo", 1);
        t.isCorrect = in.optBoolean("isCorrect", false);
        t.createdTime = t.updatedTime = now();
        talks.put(t.key, t);
        return json(new JSONObject().put("result", true).put("key", t.key).put("id", t.id)
                .put("createdTime", t.createdTime).put("updatedTime", t.updatedTime));
    }

    /** POST /talks/set/{talkKey} {"event_word","isCorrect"}: the guess (or pass). */
    private Reply talksSet(String key, JSONObject in) throws JSONException {
        Talk t = talks.get(key);
        if (t == null) return result(false);
        t.eventWord = str(in, "event_word");
        t.isCorrect = in.optBoolean("isCorrect", false);
        t.updatedTime = now();
        return result(true);
    }

    /**
     * GET /talks/{u}[?last=]: talks of u, oldest first. With last: talks created after it, plus
     * a talk answered after it while it is still the newest talk of its pair (so the drawer sees
     * the answer, and an older talk never comes back after a newer one was delivered).
     */
    private Reply talksOf(String key, String last) throws JSONException {
        if (!users.containsKey(key)) return NOT_FOUND;
        Map<String, String> newest = new HashMap<>();
        for (Talk t : talks.values()) newest.put(pair(t), t.key);
        JSONArray out = new JSONArray();
        String time = null;
        for (Talk t : talks.values()) {
            if (!key.equals(t.from) && !key.equals(t.to)) continue;
            boolean fresh = last == null || t.createdTime.compareTo(last) > 0
                    || (t.updatedTime.compareTo(last) > 0 && t.key.equals(newest.get(pair(t))));
            if (!fresh) continue;
            out.put(talkJson(t, key, false));
            if (time == null || t.updatedTime.compareTo(time) > 0) time = t.updatedTime;
        }
        if (time == null) time = last != null ? last : now();
        return json(new JSONObject().put("time", time).put("matching", matchQueue.contains(key)).put("talks", out));
    }

    /** POST /match {"user"}: the second user to ask is matched with the first one waiting. */
    private Reply match(JSONObject in) throws JSONException {
        User me = users.get(str(in, "user"));
        if (me == null) return NOT_FOUND;
        for (String w : matchQueue) {
            if (w.equals(me.key)) continue;
            matchQueue.remove(w);
            matchQueue.remove(me.key);
            return json(new JSONObject().put("first", userJson(w)).put("second", userJson(me.key)));
        }
        if (!matchQueue.contains(me.key)) matchQueue.add(me.key);
        return json(new JSONObject().put("first", userJson(me.key)).put("second", JSONObject.NULL));
    }

    /** GET /talks/history?me&partner&limit&offset (offset = page index): newest first, split by sender. */
    private Reply history(Map<String, String> q) throws JSONException {
        String me = q.get("me"), partner = q.get("partner");
        int limit = intParam(q, "limit", 12), page = intParam(q, "offset", 0);
        List<Talk> between = new ArrayList<>();
        for (Talk t : talks.values())
            if ((t.from.equals(me) && t.to.equals(partner)) || (t.from.equals(partner) && t.to.equals(me)))
                between.add(0, t);
        JSONArray fromMe = new JSONArray(), fromPartner = new JSONArray();
        for (Talk t : page(between, page, limit))
            (t.from.equals(me) ? fromMe : fromPartner).put(talkJson(t, me, false));
        return json(new JSONObject().put("fromMe", fromMe).put("fromPartner", fromPartner));
    }

    /** GET /feeds/{u}?offset&limit&min: talks liked at least once, most recently liked first. */
    private Reply feeds(String key, Map<String, String> q) throws JSONException {
        if (!users.containsKey(key)) return NOT_FOUND;
        int limit = intParam(q, "limit", 10), page = intParam(q, "offset", 0);
        boolean min = "true".equalsIgnoreCase(q.get("min"));
        List<Talk> liked = new ArrayList<>();
        for (Talk t : talks.values()) if (!t.likes.isEmpty()) liked.add(t);
        liked.sort((x, y) -> lastLike(y).compareTo(lastLike(x)));
        JSONArray out = new JSONArray();
        for (Talk t : page(liked, page, limit)) out.put(new JSONObject().put("talk", talkJson(t, key, min)));
        return json(out);
    }

    /** POST /likes/{talkKey} {"user","unlike"} */
    private Reply like(String key, JSONObject in) throws JSONException {
        Talk t = talks.get(key);
        String user = str(in, "user");
        if (t == null || user == null || !users.containsKey(user)) return NOT_FOUND;
        if (in.optBoolean("unlike", false)) t.likes.remove(user);
        else if (!t.likes.containsKey(user)) t.likes.put(user, now());
        return json(talkJson(t, user, false));
    }

    /** POST /comments/{talkKey} {"user","comment"}: reply is the talk with all comments. */
    private Reply comment(String key, JSONObject in) throws JSONException {
        Talk t = talks.get(key);
        String user = str(in, "user");
        if (t == null || user == null || !users.containsKey(user)) return NOT_FOUND;
        Comment c = new Comment();
        c.user = user;
        c.comment = str(in, "comment") == null ? "" : str(in, "comment");
        c.updatedTime = now();
        t.comments.add(c);
        return json(talkJson(t, user, false));
    }

    // ---- Serialisers

    /** {key, name, pic, gender}: the User shape inside talks, comments and /match. */
    private JSONObject userJson(String key) throws JSONException {
        User u = users.get(key);
        return new JSONObject().put("key", key).put("name", nul(u == null ? null : u.name))
                .put("pic", nul(u == null ? null : u.pic)).put("gender", u == null ? "unisex" : u.gender);
    }

    /** The one Talk shape; min = only the last three comments. */
    private JSONObject talkJson(Talk t, String viewer, boolean min) throws JSONException {
        JSONArray comments = new JSONArray();
        for (int i = min ? Math.max(0, t.comments.size() - 3) : 0; i < t.comments.size(); i++) {
            Comment c = t.comments.get(i);
            comments.put(new JSONObject().put("comment", c.comment).put("updatedTime", c.updatedTime)
                    .put("user", userJson(c.user)));
        }
        return new JSONObject().put("key", t.key).put("id", t.id)
                .put("userFrom", userJson(t.from)).put("userTo", userJson(t.to))
                .put("createdTime", t.createdTime).put("updatedTime", t.updatedTime)
                .put("word", nul(t.word)).put("event", nul(t.event)).put("event_word", nul(t.eventWord))
                .put("width", t.width).put("combo", t.combo).put("isCorrect", t.isCorrect)
                .put("pic", nul(t.pic)).put("likes", new JSONArray(t.likes.keySet()))
                .put("nLikes", t.likes.size()).put("comments", comments).put("nComments", t.comments.size())
                .put("liked", viewer != null && t.likes.containsKey(viewer));
    }

    // ---- Helpers

    /** Strictly increasing UTC time, "yyyy-MM-ddTHH:mm:ss.ffffff". */
    private String now() {
        long micros = Math.max(System.currentTimeMillis() * 1000, lastMicros + 1);
        lastMicros = micros;
        return TIME.format(Instant.ofEpochSecond(micros / 1_000_000, (micros % 1_000_000) * 1000));
    }

    /** Kind letter + 19 chars of [A-Z2-9]: fixed length and unique, so never inside another key. */
    private String newKey(char kind) {
        String k;
        do {
            StringBuilder sb = new StringBuilder().append(kind);
            for (int i = 0; i < 19; i++) sb.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
            k = sb.toString();
        } while (!allKeys.add(k));
        return k;
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", random.nextInt(256)));
        return sb.toString();
    }

    private Set<String> friendSet(String key) {
        return friends.computeIfAbsent(key, k -> new LinkedHashSet<>());
    }

    private User userByPhone(String hash) {
        for (User u : users.values()) if (hash.equals(u.phone)) return u;
        return null;
    }

    private static String pair(Talk t) {
        return t.from.compareTo(t.to) < 0 ? t.from + "/" + t.to : t.to + "/" + t.from;
    }

    private static String lastLike(Talk t) {
        String max = "";
        for (String time : t.likes.values()) if (time.compareTo(max) > 0) max = time;
        return max;
    }

    private static <T> List<T> page(List<T> all, int page, int limit) {
        int from = Math.max(0, page) * Math.max(0, limit);
        return from >= all.size() ? Collections.emptyList() : all.subList(from, Math.min(all.size(), from + limit));
    }

    private static int intParam(Map<String, String> q, String name, int dflt) {
        try {
            return q.containsKey(name) ? Integer.parseInt(q.get(name)) : dflt;
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** A string member, or null when absent or JSON null. */
    private static String str(JSONObject o, String name) {
        return o.isNull(name) ? null : o.optString(name);
    }

    private static Object nul(String s) {
        return s == null ? JSONObject.NULL : s;
    }

    /** Removes the app's local record separators from free text. */
    private static String clean(String s) {
        return s == null ? null : s.replace(":!:", "").replace("%&@", "");
    }

    private static JSONObject parse(byte[] body) throws JSONException {
        String text = new String(body, StandardCharsets.UTF_8);
        return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            try {
                q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                q.put(k, v);
            }
        }
        return q;
    }

    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(?:\"([^\"]+)\"|([^;\\s]+))");
    private static final Pattern PART_NAME = Pattern.compile("(?i);\\s*name=\"([^\"]*)\"");

    /** Parts of a multipart/form-data body by their form name. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher m = contentType == null ? null : BOUNDARY.matcher(contentType);
        if (m == null || !m.find()) return parts;
        byte[] delim = ("--" + (m.group(1) != null ? m.group(1) : m.group(2))).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int end = next;
                if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
                for (String line : head.split("\r\n")) {
                    Matcher nm = PART_NAME.matcher(line);
                    if (line.toLowerCase().startsWith("content-disposition") && nm.find())
                        parts.put(nm.group(1), Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end)));
                }
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
