// Stand-in for the association's backend: the mobile API (/mobileapi/v1) and the apps_service
// scripts the app calls, on one port of 127.0.0.1, served from a data folder. Test code only.
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class Backend {
    // The keys the app holds (placeholders, see the protocol)
    static final String SHARED_KEY = "SHARED_KEY_PLACEHOLDER", PRIVATE_KEY = "PRIVATE_KEY_PLACEHOLDER";
    static final String CRYPT_KEY = "KEY_PLACEHOLDER0", CRYPT_IV = "IV_PLACEHOLDER00";
    static final String API = "/mobileapi/v1/", SVC = "/apps_service/";
    private static final ZoneId MADRID = ZoneId.of("Europe/Madrid");
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyyMMdd_HHmm");
    private static Backend shared;
    private static int sharedPort;

    final Data data;
    private final Pages pages;
    private final HttpServer server;
    private final ExecutorService pool;
    private volatile boolean stopped;

    // What the app changed
    private final Map<String, String> devices = new LinkedHashMap<>();    // did -> push token
    private final Map<String, Set<Integer>> taken = new HashMap<>();      // did -> notice ids
    private final Map<String, String> secureIds = new LinkedHashMap<>();  // secure id -> uid or did
    private final Map<String, byte[]> pictures = new HashMap<>();         // uid -> uploaded picture
    private final List<String[]> actions = new ArrayList<>();             // {a, posted params}
    private final Map<String, String> lastLogin = new HashMap<>();        // uid -> last login
    private final Map<String, Integer> calls = new HashMap<>();           // a= action -> requests

    private Backend(Path dataDir, int port) throws IOException {
        data = new Data(dataDir);
        pages = new Pages(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static Backend start(Path dataDir) throws IOException { return new Backend(dataDir, 0); }

    /** The one of this JVM (the app reads bbs.* once): a running one, else a new one on the last port. */
    public static synchronized Backend startDefault() throws IOException {
        if (shared == null || shared.stopped) {
            shared = new Backend(Paths.get("stubs/backend/data"), sharedPort);
            sharedPort = shared.port();
        }
        System.setProperty("bbs.api.host", shared.baseUrl());
        System.setProperty("bbs.server.url", shared.baseUrl() + "/");
        return shared;
    }

    public static void main(String[] args) throws IOException {
        System.out.println((args.length > 0 ? start(Paths.get(args[0])) : startDefault()).baseUrl());
    }

    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    public void stop() { stopped = true; server.stop(0); pool.shutdownNow(); }

    /** Push token of each device id registered (a=check) and not unregistered (a=del). */
    public synchronized Map<String, String> devices() { return new LinkedHashMap<>(devices); }
    /** Notice ids the device id marked as read (a=taken). */
    public synchronized Set<Integer> taken(String did) { return new TreeSet<>(taken.getOrDefault(did, Set.of())); }
    /** Secure ids issued (user/info/open_secure_id, a=open_secure_req), in order. */
    public synchronized List<String> secureIds() { return new ArrayList<>(secureIds.keySet()); }
    /** The last picture the member uploaded, or null. */
    public synchronized byte[] picture(String uid) { return pictures.get(uid); }
    /** Posted actions in order, each {a, posted params}. */
    public synchronized List<String[]> actions() { return new ArrayList<>(actions); }
    /** Signed requests to api_a.php with that action (a=...) so far. */
    public synchronized int calls(String a) { return calls.getOrDefault(a, 0); }

    // ---------------------------------------------------------------- requests and answers

    static final class Req {
        final String method, path;
        final Headers headers;
        final byte[] body;
        final Map<String, String> query, form;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            headers = ex.getRequestHeaders();
            body = ex.getRequestBody().readAllBytes();
            String q = ex.getRequestURI().getRawQuery();
            query = parse(q == null ? "" : q);
            String type = headers.getFirst("Content-Type");
            form = type != null && type.startsWith("application/x-www-form-urlencoded") ? parse(new String(body, UTF_8)) : Map.of();
        }

        static Map<String, String> parse(String s) {
            Map<String, String> m = new LinkedHashMap<>();
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (!kv.isEmpty()) m.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
            }
            return m;
        }

        static String decode(String s) {
            try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; }
        }

        String q(String k) { return query.getOrDefault(k, ""); }
        /** A field of the form body, else of the query. */
        String f(String k) { return form.containsKey(k) ? form.get(k) : q(k); }
        boolean post() { return method.equals("POST"); }
    }

    static final class Res {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Res(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
        static Res text(int code, String type, String s) { return new Res(code, type, s.getBytes(UTF_8)); }
    }

    static Res json(int code, String s) { return Res.text(code, "application/json; charset=utf-8", s); }
    static Res notFound() { return Res.text(404, "text/plain", "not found"); }
    static Res forbidden() { return Res.text(403, "text/plain", "forbidden"); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            Res res;
            try {
                res = route(r);
            } catch (RuntimeException e) {
                res = Res.text(500, "text/plain", String.valueOf(e));
            }
            if (r.path.startsWith(API) && !r.path.equals(API + "user/info/card")) {
                String rts = ts();
                res.headers.put("x-cofb-rts", rts);
                res.headers.put("x-cofb-rsg", sha1(rts + md5(res.body) + SHARED_KEY));
            }
            ex.getResponseHeaders().set("Content-Type", res.type);
            res.headers.forEach(ex.getResponseHeaders()::set);
            ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
            ex.getResponseBody().write(res.body);
        } finally {
            ex.close();
        }
    }

    private Res route(Req r) throws IOException {
        if (r.path.startsWith(API)) return api(r, r.path.substring(API.length()));
        if (r.path.equals(SVC + "api_a.php")) return apiA(r);
        if (r.path.equals(SVC + "action_a.v2.php")) return action(r);
        if (r.path.equals(SVC + "img/splash.php")) {
            Res res = file(data.dir.resolve("img/splash.png"));
            res.headers.put("X-Powered-By", data.site.getProperty("splash.delay"));
            return res;
        }
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        if (!name.matches("\\w[\\w.-]*")) return notFound();
        if (r.path.equals(SVC + "img/" + name)) return file(data.dir.resolve("img").resolve(name));
        if (r.path.equals(SVC + "docs/" + name)) return file(data.dir.resolve("docs").resolve(name));
        return notFound();
    }

    // ---------------------------------------------------------------- /mobileapi/v1

    private Res api(Req r, String p) throws IOException {
        if (p.equals("public/user/auth/bbs")) return login(r);
        if (p.startsWith("splash/data/android/")) return splash(r, p.substring(20));
        Map<String, String> m = signedMember(r);
        if (m == null) return json(403, "{\"success\":0,\"error\":\"bad signature\"}");
        String uid = m.get("id");
        if (p.startsWith("user/info/pic/")) {
            byte[] pic = picture(uid);
            return pic != null ? new Res(200, imageType(pic), pic) : file(data.dir.resolve("pics/" + uid + ".png"));
        }
        if (p.equals("user/upload/pic")) return upload(r, uid);
        if (p.equals("user/info/qr")) {
            int size = r.q("size").matches("\\d{2,3}") ? Integer.parseInt(r.q("size")) : 300;
            return new Res(200, "image/png", qr(uid, size, r.q("whiteBackground").equals("1")));
        }
        if (p.equals("user/info/card"))
            return new Res(200, "application/pdf", Data.pdf("Carnet de col.legiat\n" + m.get("name") + " " + m.get("surname")
                    + "\nNum. " + m.get("ncol") + (m.get("titular").equals("1") ? "\nTitular" : "") + "\nTipus: " + m.get("types")));
        if (p.equals("user/info/open_secure_id")) return Res.text(200, "text/plain", newSecureId(uid));
        if (p.startsWith("document/show/") || p.startsWith("public/document/show/")) {
            if (r.post()) return Res.text(405, "text/plain", "method not allowed");
            Path doc = doc(p.substring(p.lastIndexOf('/') + 1));
            if (doc == null) return notFound();
            Res res = new Res(302, "text/plain", new byte[0]);
            res.headers.put("Location", baseUrl() + SVC + "docs/" + doc.getFileName());
            return res;
        }
        return pages.page(r, p, m);
    }

    /** The member whose x-cofb-* headers (or query, in URLs the app signs) are right, else null. */
    private Map<String, String> signedMember(Req r) {
        String[] v = {"uid", "session", "token", "ts", "sg"};
        for (int i = 0; i < v.length; i++) {
            String h = r.headers.getFirst("x-cofb-" + v[i]);
            v[i] = h != null ? h : r.q(v[i]);
        }
        Map<String, String> m = Data.find(data.members, "id", v[0]);
        boolean ok = m != null && v[2].equals(sha1(v[0] + v[1] + PRIVATE_KEY)) && v[4].equals(sha1(v[0] + v[3] + SHARED_KEY)) && fresh(v[3]);
        return ok ? m : null;
    }

    private Res login(Req r) {
        String user = decrypt(r.f("username")), pass = decrypt(r.f("password"));
        Map<String, String> m = null;
        for (Map<String, String> x : data.members) if (x.get("user").equalsIgnoreCase(user)) m = x;
        if (m == null || !m.get("pass").equals(pass)) return json(401, "{\"success\":0,\"error\":\"Usuari o contrasenya incorrectes\"}");
        String uid = m.get("id"), ts = ts(), last;
        synchronized (this) {
            last = lastLogin.getOrDefault(uid, m.get("lastLogin"));
            lastLogin.put(uid, ZonedDateTime.now(MADRID).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        }
        return json(200, "{\"success\":1,\"data\":{\"uid\":" + q(uid) + ",\"name\":" + q(m.get("name")) + ",\"surname\":" + q(m.get("surname"))
                + ",\"ncol\":" + q(m.get("ncol")) + ",\"isTitular\":" + m.get("titular") + ",\"userTypes\":" + q(m.get("types"))
                + ",\"lastLogin\":" + q(last) + ",\"timestamp\":" + q(ts) + ",\"signature\":" + q(sha1(uid + ts + PRIVATE_KEY)) + "}}");
    }

    /** MCrypt: AES/CBC/PKCS5Padding as hex; null for anything else. */
    static String decrypt(String hex) {
        try {
            byte[] b = new byte[hex.length() / 2];
            for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CRYPT_KEY.getBytes(UTF_8), "AES"), new IvParameterSpec(CRYPT_IV.getBytes(UTF_8)));
            return new String(c.doFinal(b), UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** For app versions below splash.minVersion an update notice (revoked), else the current splash image. */
    private Res splash(Req r, String app) {
        Properties s = data.site;
        if (!app.equals(s.getProperty("splash.app"))) return json(404, "{\"success\":0,\"error\":\"unknown app\"}");
        boolean revoked = !r.q("v").matches("\\d+(\\.\\d+)?") || Double.parseDouble(r.q("v")) < Double.parseDouble(s.getProperty("splash.minVersion"));
        String k = revoked ? "splash.revoked." : "splash.";
        return json(200, "{\"success\":1,\"data\":{\"timeout\":" + s.getProperty("splash.timeout") + ",\"revoked\":" + (revoked ? 1 : 0)
                + ",\"text\":" + q(s.getProperty(k + "text")) + ",\"image\":" + q(revoked ? "" : baseUrl() + SVC + "img/splash.php?v2&" + app)
                + ",\"btn\":" + q(s.getProperty(k + "btn")) + ",\"url\":" + q(s.getProperty(k + "url")) + "}}");
    }

    /** The image in multipart part "photo". */
    private Res upload(Req r, String uid) {
        String type = r.headers.getFirst("Content-Type"), body = new String(r.body, ISO_8859_1);
        int at = type == null ? -1 : type.indexOf("boundary=");
        byte[] pic = null;
        if (type != null && type.startsWith("multipart/form-data") && at > 0)
            for (String part : body.split("--" + java.util.regex.Pattern.quote(type.substring(at + 9).replace("\"", "")))) {
                int h = part.indexOf("\r\n\r\n");
                if (h > 0 && part.substring(0, h).contains("name=\"photo\"")) pic = part.substring(h + 4).replaceFirst("\r\n\\z", "").getBytes(ISO_8859_1);
            }
        if (pic == null || imageType(pic) == null) return json(400, "{\"success\":0,\"error\":\"No s'ha rebut cap imatge\"}");
        synchronized (this) { pictures.put(uid, pic); }
        return json(200, "{\"success\":1,\"pic\":\"md\"}");
    }

    static String imageType(byte[] b) {
        String head = new String(b, 0, Math.min(b.length, 4), ISO_8859_1);
        return head.startsWith("\u0089PNG") ? "image/png" : head.startsWith("\u00ff\u00d8") ? "image/jpeg" : head.startsWith("GIF8") ? "image/gif" : null;
    }

    /** A QR-like code of the uid: 25 x 25 modules from SHA-1 of the uid, finder squares in three corners. */
    static byte[] qr(String uid, int size, boolean white) {
        int n = 25, cell = Math.max(1, size / (n + 4)), w = cell * (n + 4);
        int[] px = new int[w * w];
        Arrays.fill(px, white ? 0xffffffff : 0);
        StringBuilder bits = new StringBuilder();
        for (int i = 0; bits.length() < n * n; i++)
            for (char c : sha1(uid + ":" + i).toCharArray()) bits.append(Integer.toBinaryString(16 + Character.digit(c, 16)).substring(1));
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) {
                int fx = x < 7 ? x : x - (n - 7), fy = y < 7 ? y : y - (n - 7);
                boolean finder = fx >= 0 && fy >= 0 && (x < 7 || y < 7);
                boolean dark = finder ? fx % 6 == 0 || fy % 6 == 0 || (fx > 1 && fx < 5 && fy > 1 && fy < 5) : bits.charAt(y * n + x) == '1';
                for (int i = 0; dark && i < cell * cell; i++) px[((y + 2) * cell + i / cell) * w + (x + 2) * cell + i % cell] = 0xff000000;
            }
        return Data.png(w, w, px);
    }

    synchronized String newSecureId(String owner) {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        secureIds.put(hex(b), owner);
        return hex(b);
    }

    synchronized boolean isSecureId(String id, String owner) { return id != null && owner.equals(secureIds.get(id)); }

    // ---------------------------------------------------------------- apps_service/api_a.php

    /** sg = SHA1(did + type + SHARED_KEY + ts). */
    private synchronized Res apiA(Req r) {
        String did = r.q("did"), ts = r.q("ts"), a = r.q("a");
        if (did.isEmpty() || !fresh(ts) || !r.q("sg").equals(sha1(did + r.q("type") + SHARED_KEY + ts))) return forbidden();
        calls.merge(a, 1, Integer::sum);
        List<String> out = new ArrayList<>();
        if (a.equals("check")) {
            if (Data.find(data.members, "id", r.q("uid")) == null) return notFound();
            devices.put(did, r.q("scode"));
            return json(200, "1");
        } else if (a.equals("taken")) {
            if (Data.find(data.notices, "id", r.q("mid")) == null) return notFound();
            taken.computeIfAbsent(did, k -> new TreeSet<>()).add(Integer.parseInt(r.q("mid")));
            return json(200, "1");
        } else if (a.equals("del")) {  // the push token, whichever member it was registered for
            return json(200, devices.values().removeIf(t -> !t.isEmpty() && t.equals(r.q("scode"))) ? "1" : "0");
        } else if (a.equals("open_secure_req")) {
            return Res.text(200, "text/plain", newSecureId(did));
        } else if (a.equals("lastAlerts")) {
            // The association's notices, newest first; without "f" those for all devices or for this type only
            Set<Integer> read = taken.getOrDefault(did, Set.of());
            List<Map<String, String>> list = new ArrayList<>(data.notices);
            list.sort(Comparator.comparing((Map<String, String> n) -> n.get("date")).reversed());
            for (Map<String, String> n : list)
                if (r.query.containsKey("f") || n.get("ty").equals("all") || n.get("ty").equals(r.q("type")))
                    out.add("{\"id\":" + q(n.get("id")) + ",\"t\":" + q(n.get("title")) + ",\"c\":" + q(n.get("content").replace("{api}", baseUrl() + "/mobileapi/v1"))
                            + ",\"d\":" + q(n.get("date")) + ",\"r\":" + (read.contains(Integer.parseInt(n.get("id"))) ? 1 : 0) + ",\"ty\":" + q(n.get("ty")) + "}");
        } else if (a.equals("categories")) {
            // [id, ca, es, image, content_id, ord, active, ca_desc, es_desc, type]
            for (Map<String, String> c : data.categories)
                out.add("[" + String.join(",", c.get("id"), q(c.get("ca")), q(c.get("es")), q(c.get("image")), c.get("content"), c.get("ord"),
                        c.get("active"), q(c.get("caDesc")), q(c.get("esDesc")), q(c.get("type"))) + "]");
        } else if (a.equals("areas")) {
            // [id, lang, parent id or null, value, key]
            for (Map<String, String> c : data.areas)
                out.add("[" + String.join(",", c.get("id"), q(c.get("lang")), c.get("parent").isEmpty() ? "null" : q(c.get("parent")),
                        q(c.get("value")), q(c.get("key"))) + "]");
        } else {
            return json(400, "{\"error\":\"unknown action\"}");
        }
        return json(200, "[" + String.join(",", out) + "]");
    }

    // ---------------------------------------------------------------- apps_service/action_a.v2.php

    /** uid = MD5(uid + SHARED_KEY); sg = SHA1(params + uid + secure id + SHARED_KEY + ts), secure id "" or one issued to did. */
    private Res action(Req r) throws IOException {
        String params = new String(r.body, UTF_8), ts = r.q("ts"), did = r.q("did"), sid = null;
        Map<String, String> m = null;
        for (Map<String, String> x : data.members) if (md5(x.get("id") + SHARED_KEY).equals(r.q("uid"))) m = x;
        if (m == null || !fresh(ts)) return forbidden();
        List<String> ids = new ArrayList<>(List.of(""));
        synchronized (this) { secureIds.forEach((id, owner) -> { if (owner.equals(did)) ids.add(id); }); }
        for (String id : ids) if (sha1(params + m.get("id") + id + SHARED_KEY + ts).equals(r.q("sg"))) sid = id;
        if (sid == null) return forbidden();
        synchronized (this) { actions.add(new String[] {r.q("a"), params}); }
        return pages.action(r.q("a"), Req.parse(params), m, did, !sid.isEmpty());
    }

    // ---------------------------------------------------------------- files and helpers

    /** A file or folder under the member's billing folder, or null. */
    Path billing(String uid, String path) {
        try {
            Path root = data.dir.resolve("billing").resolve(uid).normalize(), p = root.resolve(path.replaceFirst("^/+", "")).normalize();
            return p.startsWith(root) && Files.exists(p) ? p : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The document of that name, with or without extension, in docs/, or null. */
    Path doc(String name) throws IOException {
        try (var files = Files.list(data.dir.resolve("docs"))) {
            return files.filter(f -> f.getFileName().toString().replaceFirst("\\.[^.]+$", "").equals(name) || f.getFileName().toString().equals(name))
                    .findFirst().orElse(null);
        }
    }

    static Res file(Path p) throws IOException {
        if (p == null || !Files.isRegularFile(p)) return notFound();
        String n = p.getFileName().toString();
        Map<String, String> types = Map.of("pdf", "application/pdf", "png", "image/png", "jpg", "image/jpeg", "txt", "text/plain; charset=utf-8",
                "csv", "text/csv", "xls", "application/vnd.ms-excel");
        return new Res(200, types.getOrDefault(n.substring(n.lastIndexOf('.') + 1), "application/octet-stream"), Files.readAllBytes(p));
    }

    static String ts() { return ZonedDateTime.now(MADRID).format(TS); }

    /** A timestamp "yyyyMMdd_HHmm" (Europe/Madrid) within 15 minutes of now. */
    static boolean fresh(String ts) {
        try {
            return Math.abs(Duration.between(LocalDateTime.parse(ts, TS).atZone(MADRID), ZonedDateTime.now(MADRID)).toMinutes()) <= 15;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** As the app's Utils.SHA1: the digest of the UTF-8 text. */
    static String sha1(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String s) { return md5(s.getBytes(UTF_8)); }

    static String md5(byte[] b) {
        try { return hex(MessageDigest.getInstance("MD5").digest(b)); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** A JSON string. */
    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }
}
