// Stand-in for Dolp's chat server (chat-server.example port 6780, one JSON object a line) and for its
// HTTPS endpoints (port 443, every host name of stubs/hosts), with all state in memory.
// DolpServer.start() must run before any TLS use in the JVM: it writes its certificate into the PKCS12
// trust store named by -Djavax.net.ssl.trustStore (password -Djavax.net.ssl.trustStorePassword).
// The state is kept in System properties, so every class loader (each Robolectric sandbox, plain JUnit)
// of one JVM sees the same single server.
package com.obvotix.ble.stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;

public class DolpServer {

    static final String[] HOSTS = {"chat-server.example", "app.example", "server.example", "share-host.example",
            "share.example", "toy.example", "api.sample.example", "api.service.example", "store.example", "localhost"};
    static final String FILES = "https://chat-server.example/files/";

    private static final DolpServer INSTANCE = new DolpServer();
    @SuppressWarnings("unchecked")
    private static final Map<String, Object> S = (Map<String, Object>) shared();
    private static final Map<String, Map<String, String>> users = part("users", new LinkedHashMap<>());     // uid -> password, email, open_id, toy_stat
    private static final Map<String, Socket> online = part("online", new LinkedHashMap<>());                // uid -> socket he logged in on
    private static final Map<String, Set<String>> friends = part("friends", new LinkedHashMap<>());         // uid -> confirmed friends
    private static final Set<String> asked = part("asked", new HashSet<>());                                // "from to" friend requests not answered
    private static final Map<String, List<String>> offline = part("offline", new LinkedHashMap<>());        // uid -> messages for get_offline.php
    private static final Map<String, Set<String>> followers = part("followers", new LinkedHashMap<>());     // open_id -> open_ids following him
    private static final List<Map<String, String>> shares = part("shares", new ArrayList<>());              // shared patterns, oldest first
    private static final Map<String, byte[]> files = part("files", new LinkedHashMap<>());                  // name under /files/ -> content
    private static final Set<Socket> sockets = part("sockets", new HashSet<>());                            // open chat connections

    private static Object shared() {
        System.getProperties().putIfAbsent("dolp.stand-in", new ConcurrentHashMap<String, Object>());
        return System.getProperties().get("dolp.stand-in");
    }

    @SuppressWarnings("unchecked")
    private static <T> T part(String name, T empty) {
        S.putIfAbsent(name, empty);
        return (T) S.get(name);
    }

    /** Starts the servers once per JVM (whatever class loader asks) and returns the stand-in. */
    public static DolpServer start() {
        synchronized (S) {
            if (S.get("started") != null) return INSTANCE;
            try {
                HeldCertificate.Builder b = new HeldCertificate.Builder().commonName("Dolp stand-in");
                for (String h : HOSTS) b.addSubjectAlternativeName(h);
                HeldCertificate cert = b.build();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                char[] pw = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
                ks.load(null, pw);
                ks.setCertificateEntry("dolp-stand-in", cert.certificate());
                File f = new File(System.getProperty("javax.net.ssl.trustStore"));
                f.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(f)) {
                    ks.store(out, pw);
                }

                MockWebServer web = new MockWebServer();
                Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
                web.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
                web.setDispatcher(new Dispatcher() {
                    @Override
                    public MockResponse dispatch(RecordedRequest r) {
                        try {
                            return answer(r);
                        } catch (Exception e) {
                            return new MockResponse().setResponseCode(500);
                        }
                    }
                });
                web.start(InetAddress.getByName("127.0.0.1"), 443);

                final ServerSocket chat = new ServerSocket();
                chat.setReuseAddress(true);
                chat.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), 6780));
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        while (true) {
                            try {
                                final Socket s = chat.accept();
                                synchronized (S) { sockets.add(s); }
                                Thread c = new Thread(new Runnable() { public void run() { serveChat(s); } }, "dolp-chat");
                                c.setDaemon(true);
                                c.start();
                            } catch (Exception e) {
                                return;
                            }
                        }
                    }
                }, "dolp-chat-accept");
                t.setDaemon(true);
                t.start();
                S.put("started", Boolean.TRUE);
                return INSTANCE;
            } catch (Exception e) {
                throw new IllegalStateException("the Dolp stand-in could not start", e);
            }
        }
    }

    /** Forgets every user, friendship, message, share and file, and drops the open chat connections. */
    public static void reset() {
        synchronized (S) {
            for (Socket s : sockets) {
                try { s.close(); } catch (Exception e) { }
            }
            users.clear(); online.clear(); friends.clear(); asked.clear(); offline.clear();
            followers.clear(); shares.clear(); files.clear(); sockets.clear();
        }
    }

    /** Sets (null: removes) what the share site keeps of a user and the app never sends: "photo" (his picture's url),
     *  "album" (his photos' urls, ';' between), "age", "gender" ("1": male), "pageviews", "profile" (null: he has none). */
    public static void set(String uid, String field, String value) {
        synchronized (S) {
            if (value == null) users.get(uid).remove(field);
            else users.get(uid).put(field, value);
        }
    }

    // ---- chat socket ----

    private static void serveChat(Socket s) {
        String me = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                if (line.trim().length() == 0) continue;
                JSONObject m = new JSONObject(line);
                String cmd = m.optString("cmd"), to = m.optString("to_uid"), msg = m.optString("message");
                synchronized (S) {
                    if (cmd.equals("login")) {
                        Map<String, String> u = users.get(m.optString("uid"));
                        boolean ok = u != null && u.get("password").equals(m.optString("ps"));
                        send(s, new JSONObject().put("cmd", "login").put("res", ok ? "1" : "0"));
                        if (ok) {
                            me = m.optString("uid");
                            online.put(me, s);
                            notice(me);
                        }
                    } else if (me == null || cmd.equals("keep")) {
                        continue;
                    } else if (cmd.equals("get_friend_list")) {
                        JSONObject f = new JSONObject();
                        for (String uid : friendsOf(me)) {
                            f.put(uid, new JSONObject().put("stat", "1").put("online", online.containsKey(uid) ? "1" : "0")
                                    .put("toy_stat", users.get(uid).get("toy_stat")));
                        }
                        send(s, new JSONObject().put("cmd", cmd).put("res", "1").put("num", f.length()).put("f", f));
                    } else if (cmd.equals("chat") || cmd.equals("add_friend") || cmd.equals("ack_add_friend")) {
                        if (!users.containsKey(to)) continue;
                        JSONObject out = new JSONObject().put("cmd", cmd).put("from_uid", me).put("message", msg);
                        if (cmd.equals("chat")) out.put("message_type", m.optString("message_type"));
                        if (online.containsKey(to)) {
                            send(online.get(to), out);
                        } else {
                            if (!offline.containsKey(to)) offline.put(to, new ArrayList<String>());
                            offline.get(to).add(out.toString());
                        }
                        if (cmd.equals("add_friend")) asked.add(me + " " + to);
                        if (cmd.equals("ack_add_friend") && asked.remove(to + " " + me) && msg.equals("1")) {
                            friendsOf(me).add(to);
                            friendsOf(to).add(me);
                            poke(me);
                            poke(to);
                        }
                    } else if (cmd.equals("control") || cmd.equals("ask_control") || cmd.equals("ack_ask_control")
                            || cmd.equals("stop_control")) {
                        JSONObject out = new JSONObject().put("cmd", cmd).put("from_uid", me);
                        if (m.has("message")) out.put("message", msg);
                        if (online.containsKey(to)) send(online.get(to), out);
                    } else if (cmd.equals("toy_stat")) {
                        if (!m.optString("stat").equals(users.get(me).put("toy_stat", m.optString("stat")))) notice(me);
                    } else if (cmd.equals("logout")) {
                        send(s, new JSONObject().put("cmd", "logout").put("res", "1"));
                        leave(me, s);
                        me = null;
                    }
                }
            }
        } catch (Exception e) {
            // a broken line or connection ends this client
        }
        synchronized (S) {
            sockets.remove(s);
            try {
                if (me != null) leave(me, s);
            } catch (Exception e) { }
        }
        try { s.close(); } catch (Exception e) { }
    }

    private static void leave(String uid, Socket s) throws Exception {
        if (online.get(uid) != s) return;
        online.remove(uid);
        if (users.containsKey(uid)) users.get(uid).put("toy_stat", "0");
        notice(uid);
    }

    private static Set<String> friendsOf(String uid) {
        if (!friends.containsKey(uid)) friends.put(uid, new LinkedHashSet<String>());
        return friends.get(uid);
    }

    // his online friends fetch their lists again
    private static void notice(String uid) throws Exception {
        for (String f : friendsOf(uid)) poke(f);
    }

    private static void poke(String uid) throws Exception {
        if (online.containsKey(uid)) send(online.get(uid), new JSONObject().put("cmd", "notice"));
    }

    private static void send(Socket s, JSONObject o) {
        synchronized (s) {
            try {
                s.getOutputStream().write((o.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                s.getOutputStream().flush();
            } catch (Exception e) {
                // he is gone; his reading thread notices
            }
        }
    }

    // ---- HTTPS ----

    private static MockResponse answer(RecordedRequest r) throws Exception {
        HttpUrl url = r.getRequestUrl();
        String path = url.encodedPath();
        Map<String, String> p = new HashMap<String, String>();
        for (String n : url.queryParameterNames()) p.put(n, url.queryParameter(n));
        byte[] upfile = body(r, p);
        if (!r.getMethod().equals("POST") && (path.equals("/mobile_app/reg.php") || path.equals("/mobile_app/del_friend.php")
                || path.equals("/mobile_app/get_offline.php"))) {
            return new MockResponse().setResponseCode(405);   // these take the password: a POST form, never the url
        }
        String uid = p.get("uid");
        synchronized (S) {
            Map<String, String> u = uid == null ? null : users.get(uid);
            boolean pass = u != null && u.get("password").equals(p.get("password"));
            if (path.startsWith("/files/")) {
                byte[] b = files.get(path.substring(7));
                return b == null ? new MockResponse().setResponseCode(404)
                        : new MockResponse().setBody(new okio.Buffer().write(b));
            } else if (path.equals("/mobile_app/reg.php")) {
                if (u != null) return json(new JSONObject().put("ret", "0").put("desc", "The user id " + uid + " is taken"));
                u = new HashMap<String, String>();
                u.put("password", p.get("password"));
                u.put("email", p.get("email"));
                u.put("open_id", "dolp" + next());
                u.put("toy_stat", "0");
                u.put("profile", "1");
                users.put(uid, u);
                return json(new JSONObject().put("ret", "1"));
            } else if (path.equals("/mobile_app/get_photo.php")) {
                if (u == null || u.get("photo") == null) return json(new JSONObject().put("ret", "0"));
                return json(new JSONObject().put("ret", "1").put("photo", u.get("photo")));
            } else if (path.equals("/chat_u.php")) {
                if (upfile == null) return json(new JSONObject().put("ret", "0"));
                String ext = p.get("upfile").replaceAll("^.*?(\\.[A-Za-z0-9]+)?$", "$1");
                String name = next() + ext;
                files.put(name, upfile);
                return json(new JSONObject().put("ret", "1").put("url", FILES + name));
            } else if (path.equals("/mobile_app/get_share_list.php")) {
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                for (Map<String, String> sh : shares) list.add(0, sh);   // newest first
                if ("hot".equals(p.get("sort"))) {
                    list.sort((a, c) -> Integer.parseInt(c.get("like_num")) - Integer.parseInt(a.get("like_num")));
                }
                int b = Integer.parseInt(p.get("b")), len = Integer.parseInt(p.get("len"));
                JSONArray arr = new JSONArray();
                for (int i = b; i < list.size() && i < b + len; i++) arr.put(new JSONObject(list.get(i)));
                return json(new JSONObject().put("ret", "1").put("num", arr.length()).put("share", arr));
            } else if (path.startsWith("/share/")) {
                return share(path, p);
            } else if (!pass && (path.equals("/mobile_app/get_offline.php") || path.equals("/mobile_app/del_friend.php")
                    || path.equals("/mobile_app/share.php") || path.equals("/mobile_app/get_open_id.php"))) {
                return json(new JSONObject().put("ret", "0"));
            } else if (path.equals("/mobile_app/get_offline.php")) {
                JSONArray arr = new JSONArray();
                List<String> l = offline.remove(uid);
                if (l != null) for (String m : l) arr.put(new JSONObject(m));
                return json(new JSONObject().put("ret", "1").put("num", arr.length()).put("offline_message", arr));
            } else if (path.equals("/mobile_app/del_friend.php")) {
                String to = p.get("to_uid");
                friendsOf(uid).remove(to);
                friendsOf(to).remove(uid);
                poke(uid);
                poke(to);
                return json(new JSONObject().put("ret", "1"));
            } else if (path.equals("/mobile_app/share.php")) {
                Map<String, String> sh = new LinkedHashMap<String, String>();
                sh.put("uid", uid);
                sh.put("share_desc", p.get("share_desc"));
                sh.put("like_num", "0");
                sh.put("share_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                sh.put("shark_time", p.get("shark_time"));
                sh.put("url", p.get("url"));
                shares.add(sh);
                return json(new JSONObject().put("ret", "1"));
            } else if (path.equals("/mobile_app/get_open_id.php")) {
                return json(new JSONObject().put("open_id", u.get("open_id")));
            }
        }
        return new MockResponse().setResponseCode(404);
    }

    // the profile endpoints under /share/
    private static MockResponse share(String path, Map<String, String> p) throws Exception {
        List<String> all = new ArrayList<String>(users.keySet());
        all.removeIf(x -> users.get(x).get("profile") == null);
        if (path.equals("/share/getUser.php")) {
            String uid = byOpenId(p.get("open_id"));
            if (!all.contains(uid)) return json(new JSONObject().put("res", "0"));
            return json(new JSONObject().put("res", "1").put("data", new JSONArray().put(profile(uid)).toString()));
        } else if (path.equals("/share/attention.php")) {
            String uid = byOpenId(p.get("open_id")), own = p.get("own_open_id");
            if (uid == null || byOpenId(own) == null) return json(new JSONObject().put("res", "0"));
            if (!followers.containsKey(p.get("open_id"))) followers.put(p.get("open_id"), new LinkedHashSet<String>());
            if ("1".equals(p.get("reattention"))) followers.get(p.get("open_id")).add(own);
            else followers.get(p.get("open_id")).remove(own);
            return json(new JSONObject().put("res", "1"));
        } else if (path.equals("/share/getAllUsers.php")) {
            all.sort((a, c) -> stars(users.get(c).get("open_id")) - stars(users.get(a).get("open_id")));   // hot: most followed first
            int page = p.get("page") == null ? 1 : Integer.parseInt(p.get("page"));
            JSONArray arr = new JSONArray();
            for (int i = (page - 1) * 20; i >= 0 && i < all.size() && i < page * 20; i++) arr.put(profile(all.get(i)));
            return json(new JSONObject().put("res", "1").put("data", arr.toString()));
        } else if (path.equals("/share/nearby.php")) {
            JSONArray arr = new JSONArray();   // nobody's place is known: the first 20 users
            for (int i = 0; i < all.size() && i < 20; i++) arr.put(profile(all.get(i)));
            return json(new JSONObject().put("res", "1").put("data", arr.toString()));
        }
        return new MockResponse().setResponseCode(404);
    }

    private static String byOpenId(String openId) {
        for (Map.Entry<String, Map<String, String>> e : users.entrySet()) {
            if (e.getValue().get("open_id").equals(openId)) return e.getKey();
        }
        return null;
    }

    private static int stars(String openId) {
        return followers.containsKey(openId) ? followers.get(openId).size() : 0;
    }

    // the profile fields UserActivity, FriendFragment and fFragment1/2 read
    private static JSONObject profile(String uid) throws Exception {
        Map<String, String> u = users.get(uid);
        String openId = u.get("open_id"), photo = u.get("photo");
        Set<String> f = followers.containsKey(openId) ? followers.get(openId) : new HashSet<String>();
        JSONArray photos = new JSONArray(u.get("album") != null ? u.get("album").split(";") : photo != null ? new String[] {photo} : new String[0]);
        return new JSONObject().put("name", uid).put("open_id", openId).put("age", or(u.get("age"))).put("gender", or(u.get("gender")))
                .put("hobby", "").put("headimg", photo == null ? "" : photo)
                .put("photo", photos.length() == 0 ? "" : photos.toString())
                .put("followed", String.join(";", f)).put("pageviews", or(u.get("pageviews"))).put("star", String.valueOf(f.size()))
                .put("platform", "Dolp").put("account", uid).put("platform_other", "").put("account_other", "")
                .put("platform_another", "").put("account_another", "");
    }

    private static String or(String value) {
        return value == null ? "0" : value;
    }

    private static int next() {
        int n = S.containsKey("seq") ? (Integer) S.get("seq") + 1 : 1;   // not reset: urls stay unique in a JVM
        S.put("seq", n);
        return n;
    }

    private static MockResponse json(JSONObject o) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString());
    }

    // adds the form or multipart fields to p; returns the bytes of the "upfile" part (its file name in p)
    private static byte[] body(RecordedRequest r, Map<String, String> p) throws Exception {
        String type = r.getHeader("Content-Type");
        byte[] upfile = null;
        if (type == null) return null;
        String b = r.getBody().readString(StandardCharsets.ISO_8859_1);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            for (String kv : b.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        } else if (type.startsWith("multipart/")) {
            String boundary = type.replaceAll("^.*boundary=\"?([^\";]+)\"?.*$", "$1");
            for (String part : b.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int i = part.indexOf("\r\n\r\n");
                if (i < 0) continue;
                String head = part.substring(0, i), value = part.substring(i + 4, Math.max(i + 4, part.length() - 2));
                String name = head.replaceAll("(?s)^.*\\bname=\"([^\"]*)\".*$", "$1");
                if (head.contains("filename=")) {
                    p.put(name, head.replaceAll("(?s)^.*filename=\"([^\"]*)\".*$", "$1"));
                    if (name.equals("upfile")) upfile = value.getBytes(StandardCharsets.ISO_8859_1);
                } else {
                    p.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }
        return upfile;
    }
}
