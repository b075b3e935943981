// Stand-in for the association's backend: the mobile API (/mobileapi/v1) and the apps_service
// scripts the app calls, on one port of 127.0.0.1, served from a data folder. Test code only.
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Backend {
    /** The keys the app holds (placeholders, see the protocol). */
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

    /**
     * The backend of this JVM on stubs/backend/data, pointed at by bbs.api.host and bbs.server.url.
     * The app reads those once per JVM, so a running one is returned, and a new one takes the old port.
     */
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
        Backend b = args.length > 0 ? start(Paths.get(args[0])) : startDefault();
        System.out.println(b.baseUrl());
    }

    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    public void stop() { stopped = true; server.stop(0); pool.shutdownNow(); }

    // Accessors for tests
    /** Push token registered (a=check) for each device id, less those unregistered (a=del). */
    public synchronized Map<String, String> devices() { return new LinkedHashMap<>(devices); }
    /** Notice ids that device id marked as read (a=taken). */
    public synchronized Set<Integer> taken(String did) { return new TreeSet<>(taken.getOrDefault(did, Set.of())); }
    /** Secure ids issued so far, in order (user/info/open_secure_id and a=open_secure_req). */
    public synchronized List<String> secureIds() { return new ArrayList<>(secureIds.keySet()); }
    /** The last picture the member uploaded, or null. */
    public synchronized byte[] picture(String uid) { return pictures.get(uid); }
    /** Posted actions in order, each {a, posted params}. */
    public synchronized List<String[]> actions() { return new ArrayList<>(actions); }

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
            // WVClient caches a page by asking for url + "?cache=1", also when url has a query
            query = parse(q == null ? "" : q.replace("?cache=1", "&cache=1"));
            String type = headers.getFirst("Content-Type");
            form = type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? parse(new String(body, StandardCharsets.UTF_8)) : Map.of();
        }

        static Map<String, String> parse(String s) {
            Map<String, String> m = new LinkedHashMap<>();
            for (String kv : s.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                m.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
            }
            return m;
        }

        static String decode(String s) {
            try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
        }

        String q(String k) { return query.getOrDefault(k, ""); }
        /** A form field of the body, else of the query. */
        String f(String k) { return form.containsKey(k) ? form.get(k) : q(k); }
        boolean post() { return method.equals("POST"); }
    }

    static final class Res {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Res(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
        static Res text(int code, String type, String s) { return new Res(code, type, s.getBytes(StandardCharsets.UTF_8)); }
    }

    static Res json(int code, String s) { return Res.text(code, "application/json; charset=utf-8", s); }
    static Res notFound() { return Res.text(404, "text/plain; charset=utf-8", "not found"); }
    static Res forbidden() { return Res.text(403, "text/plain; charset=utf-8", "forbidden"); }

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
            boolean noBody = res.body.length == 0 || r.method.equals("HEAD");
            ex.sendResponseHeaders(res.code, noBody ? -1 : res.body.length);
            if (!noBody) try (OutputStream out = ex.getResponseBody()) { out.write(res.body); }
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
        if (!name.matches("[\\w.-]+") || name.startsWith(".")) return notFound();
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
            byte[] pic;
            synchronized (this) { pic = pictures.get(uid); }
            return pic != null ? new Res(200, imageType(pic), pic) : file(data.dir.resolve("pics/" + uid + ".png"));
        }
        if (p.equals("user/upload/pic")) return upload(r, uid);
        if (p.equals("user/info/qr")) {
            int size = r.q("size").matches("\\d{2,4}") ? Math.min(Integer.parseInt(r.q("size")), 1000) : 300;
            return new Res(200, "image/png", qr(uid, size, r.q("whiteBackground").equals("1")));
        }
        if (p.equals("user/info/card"))
            return new Res(200, "application/pdf", Data.pdf("Carnet de col.legiat\n" + m.get("name") + " " + m.get("surname")
                    + "\nNum. " + m.get("ncol") + (m.get("titular").equals("1") ? "\nTitular" : "") + "\nTipus: " + m.get("types")));
        if (p.equals("user/info/open_secure_id")) return Res.text(200, "text/plain", newSecureId(uid));
        if (p.startsWith("document/show/") || p.startsWith("public/document/show/")) {
            Path doc = doc(p.substring(p.lastIndexOf('/') + 1));
            if (doc == null) return notFound();
            Res res = new Res(302, "text/plain", new byte[0]);
            res.headers.put("Location", baseUrl() + SVC + "docs/" + doc.getFileName());
            return res;
        }
        return pages.page(r, p, m);
    }

    /** The member whose signed headers (or query, for URLs signed by the app) are right, else null. */
    private Map<String, String> signedMember(Req r) {
        String[] v = new String[5];
        String[] names = {"uid", "session", "token", "ts", "sg"};
        for (int i = 0; i < 5; i++) {
            v[i] = r.headers.getFirst("x-cofb-" + names[i]);
            if (v[i] == null) v[i] = r.q(names[i]);
        }
        Map<String, String> m = Data.find(data.members, "id", v[0]);
        boolean ok = m != null && v[2].equals(sha1(v[0] + v[1] + PRIVATE_KEY))
                && v[4].equals(sha1(v[0] + v[3] + SHARED_KEY)) && fresh(v[3]);
        return ok ? m : null;
    }

    private Res login(Req r) {
        String user = decrypt(r.f("username")), pass = decrypt(r.f("password"));
        Map<String, String> m = null;
        for (Map<String, String> x : data.members) if (x.get("user").equalsIgnoreCase(user)) m = x;
        if (m == null || !m.get("pass").equals(pass))
            return json(401, "{\"success\":0,\"error\":\"Usuari o contrasenya incorrectes\"}");
        String uid = m.get("id"), ts = ts(), last;
        synchronized (this) {
            last = lastLogin.getOrDefault(uid, m.get("lastLogin"));
            lastLogin.put(uid, ZonedDateTime.now(MADRID).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        }
        return json(200, "{\"success\":1,\"data\":{\"uid\":" + q(uid) + ",\"name\":" + q(m.get("name"))
                + ",\"surname\":" + q(m.get("surname")) + ",\"ncol\":" + q(m.get("ncol")) + ",\"isTitular\":" + m.get("titular")
                + ",\"userTypes\":" + q(m.get("types")) + ",\"lastLogin\":" + q(last) + ",\"timestamp\":" + q(ts)
                + ",\"signature\":" + q(sha1(uid + ts + PRIVATE_KEY)) + "}}");
    }

    /** MCrypt: AES/CBC/PKCS5Padding, hex text; null when it is not such a text. */
    static String decrypt(String hex) {
        try {
            byte[] b = new byte[hex.length() / 2];
            for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CRYPT_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(CRYPT_IV.getBytes(StandardCharsets.UTF_8)));
            return new String(c.doFinal(b), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Splash of app version v: an update notice below splash.minVersion, else the current splash. */
    private Res splash(Req r, String app) {
        Properties s = data.site;
        if (!app.equals(s.getProperty("splash.app"))) return json(404, "{\"success\":0,\"error\":\"unknown app\"}");
        double v;
        try { v = Double.parseDouble(r.q("v")); } catch (NumberFormatException e) { v = 0; }
        boolean revoked = v < Double.parseDouble(s.getProperty("splash.minVersion"));
        String k = revoked ? "splash.revoked." : "splash.";
        String image = revoked ? "" : baseUrl() + SVC + "img/splash.php?v2&" + app;
        return json(200, "{\"success\":1,\"data\":{\"timeout\":" + s.getProperty("splash.timeout") + ",\"revoked\":"
                + (revoked ? 1 : 0) + ",\"text\":" + q(s.getProperty(k + "text")) + ",\"image\":" + q(image)
                + ",\"btn\":" + q(s.getProperty(k + "btn")) + ",\"url\":" + q(s.getProperty(k + "url")) + "}}");
    }

    /** Multipart part "photo", or form field photo holding base64; it must be an image. */
    private Res upload(Req r, String uid) {
        byte[] pic = null;
        String type = r.headers.getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data") && type.contains("boundary=")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            String body = new String(r.body, StandardCharsets.ISO_8859_1);
            for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int h = part.indexOf("\r\n\r\n");
                if (h > 0 && part.substring(0, h).contains("name=\"photo\"")) {
                    String content = part.substring(h + 4);
                    if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                    pic = content.getBytes(StandardCharsets.ISO_8859_1);
                }
            }
        } else if (!r.f("photo").isEmpty()) {
            try { pic = Base64.getMimeDecoder().decode(r.f("photo")); } catch (IllegalArgumentException e) { pic = null; }
        }
        if (pic == null || imageType(pic) == null) return json(400, "{\"success\":0,\"error\":\"No s'ha rebut cap imatge\"}");
        synchronized (this) { pictures.put(uid, pic); }
        return json(200, "{\"success\":1,\"pic\":\"md\"}");
    }

    static String imageType(byte[] b) {
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b.length > 6 && new String(b, 0, 4, StandardCharsets.ISO_8859_1).equals("GIF8")) return "image/gif";
        if (b.length > 12 && new String(b, 8, 4, StandardCharsets.ISO_8859_1).equals("WEBP")) return "image/webp";
        return null;
    }

    /** A QR-like code of the uid: 25 x 25 modules from SHA-1 of the uid, finder squares in three corners. */
    static byte[] qr(String uid, int size, boolean white) {
        int n = 25, cell = Math.max(1, size / (n + 4));
        int w = cell * (n + 4);
        int[] px = new int[w * w];
        java.util.Arrays.fill(px, white ? 0xffffffff : 0);
        StringBuilder bits = new StringBuilder();
        for (int i = 0; bits.length() < n * n; i++)
            for (char c : sha1(uid + ":" + i).toCharArray()) bits.append(String.format("%4s", Integer.toBinaryString(Character.digit(c, 16))));
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) {
                int fx = x < 7 ? x : x >= n - 7 ? x - (n - 7) : -1, fy = y < 7 ? y : y >= n - 7 ? y - (n - 7) : -1;
                boolean finder = fx >= 0 && fy >= 0 && !(x >= n - 7 && y >= n - 7);
                boolean dark = finder ? (fx == 0 || fx == 6 || fy == 0 || fy == 6 || (fx >= 2 && fx <= 4 && fy >= 2 && fy <= 4))
                        : bits.charAt(y * n + x) == '1';
                if (!dark) continue;
                for (int dy = 0; dy < cell; dy++)
                    for (int dx = 0; dx < cell; dx++) px[((y + 2) * cell + dy) * w + (x + 2) * cell + dx] = 0xff000000;
            }
        return Data.png(w, w, px);
    }

    synchronized String newSecureId(String owner) {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        String id = hex(b);
        secureIds.put(id, owner);
        return id;
    }

    synchronized boolean isSecureId(String id, String owner) { return id != null && owner.equals(secureIds.get(id)); }

    // ---------------------------------------------------------------- apps_service/api_a.php

    private Res apiA(Req r) {
        String did = r.q("did"), ts = r.q("ts");
        if (did.isEmpty() || !fresh(ts) || !r.q("sg").equals(sha1(did + r.q("type") + SHARED_KEY + ts))) return forbidden();
        String a = r.q("a");
        StringBuilder out = new StringBuilder("[");
        synchronized (this) {
            if (a.equals("check")) {
                if (Data.find(data.members, "id", r.q("uid")) == null) return notFound();
                devices.put(did, r.q("scode"));
                return json(200, "1");
            } else if (a.equals("taken")) {
                if (Data.find(data.notices, "id", r.q("mid")) == null) return notFound();
                taken.computeIfAbsent(did, k -> new LinkedHashSet<>()).add(Integer.parseInt(r.q("mid")));
                return json(200, "1");
            } else if (a.equals("del")) {
                String token = r.q("scode");
                return json(200, devices.values().removeIf(t -> !token.isEmpty() && t.equals(token)) ? "1" : "0");
            } else if (a.equals("open_secure_req")) {
                return Res.text(200, "text/plain", newSecureId(did));
            } else if (a.equals("lastAlerts")) {
                // Notices for every member; without "f" only those for all devices or for this type
                List<Map<String, String>> list = new ArrayList<>(data.notices);
                list.sort((x, y) -> y.get("date").compareTo(x.get("date")));
                Set<Integer> read = taken.getOrDefault(did, Set.of());
                for (Map<String, String> n : list) {
                    if (!r.query.containsKey("f") && !n.get("ty").equals("all") && !n.get("ty").equals(r.q("type"))) continue;
                    out.append(out.length() > 1 ? "," : "").append("{\"id\":").append(q(n.get("id"))).append(",\"t\":").append(q(n.get("title")))
                            .append(",\"c\":").append(q(n.get("content").replace("{api}", baseUrl() + API.substring(0, API.length() - 1))))
                            .append(",\"d\":").append(q(n.get("date"))).append(",\"r\":").append(read.contains(Integer.parseInt(n.get("id"))) ? 1 : 0)
                            .append(",\"ty\":").append(q(n.get("ty"))).append("}");
                }
            } else if (a.equals("categories")) {
                // [id, ca, es, image, content_id, ord, active, ca_desc, es_desc, type]
                for (Map<String, String> c : data.categories)
                    out.append(out.length() > 1 ? "," : "").append("[").append(c.get("id")).append(",").append(q(c.get("ca"))).append(",")
                            .append(q(c.get("es"))).append(",").append(q(c.get("image"))).append(",").append(c.get("content")).append(",")
                            .append(c.get("ord")).append(",").append(c.get("active")).append(",").append(q(c.get("caDesc"))).append(",")
                            .append(q(c.get("esDesc"))).append(",").append(q(c.get("type"))).append("]");
            } else if (a.equals("areas")) {
                // [id, lang, parent id or null, value, key]
                for (Map<String, String> c : data.areas)
                    out.append(out.length() > 1 ? "," : "").append("[").append(c.get("id")).append(",").append(q(c.get("lang"))).append(",")
                            .append(c.get("parent").isEmpty() ? "null" : q(c.get("parent"))).append(",").append(q(c.get("value"))).append(",")
                            .append(q(c.get("key"))).append("]");
            } else {
                return json(400, "{\"error\":\"unknown action\"}");
            }
        }
        return json(200, out.append("]").toString());
    }

    // ---------------------------------------------------------------- apps_service/action_a.v2.php

    /** uid = MD5(uid + SHARED_KEY), sg = SHA1(params + uid + secure id + SHARED_KEY + ts), secure id "" or one issued to did. */
    private Res action(Req r) throws IOException {
        String params = new String(r.body, StandardCharsets.UTF_8), ts = r.q("ts"), did = r.q("did");
        Map<String, String> m = null;
        for (Map<String, String> x : data.members) if (md5(x.get("id") + SHARED_KEY).equals(r.q("uid"))) m = x;
        if (m == null || !fresh(ts)) return forbidden();
        List<String> candidates = new ArrayList<>();
        candidates.add("");
        synchronized (this) { secureIds.forEach((id, owner) -> { if (owner.equals(did)) candidates.add(id); }); }
        String sid = null;
        for (String c : candidates) if (sha1(params + m.get("id") + c + SHARED_KEY + ts).equals(r.q("sg"))) sid = c;
        if (sid == null) return forbidden();
        synchronized (this) { actions.add(new String[] {r.q("a"), params}); }
        return pages.action(r.q("a"), Req.parse(params), m, did, !sid.isEmpty());
    }

    // ---------------------------------------------------------------- files and helpers

    /** A file under the member's billing folder, or null. */
    Path billing(String uid, String path) {
        try {
            Path root = data.dir.resolve("billing").resolve(uid).normalize();
            Path p = root.resolve(path.replaceFirst("^/+", "")).normalize();
            return p.startsWith(root) && Files.exists(p) ? p : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The document of that name (with or without its extension) in the docs folder, or null. */
    Path doc(String name) throws IOException {
        try (var files = Files.list(data.dir.resolve("docs"))) {
            return files.filter(f -> { String n = f.getFileName().toString(); return n.equals(name) || n.replaceFirst("\\.[^.]+$", "").equals(name); })
                    .findFirst().orElse(null);
        }
    }

    static Res file(Path p) throws IOException {
        if (p == null || !Files.isRegularFile(p)) return notFound();
        String n = p.getFileName().toString(), ext = n.substring(n.lastIndexOf('.') + 1).toLowerCase();
        Map<String, String> types = Map.of("pdf", "application/pdf", "png", "image/png", "jpg", "image/jpeg", "gif", "image/gif",
                "txt", "text/plain; charset=utf-8", "html", "text/html; charset=utf-8", "csv", "text/csv", "xls", "application/vnd.ms-excel");
        return new Res(200, types.getOrDefault(ext, "application/octet-stream"), Files.readAllBytes(p));
    }

    static String ts() { return ZonedDateTime.now(MADRID).format(TS); }

    /** A timestamp "yyyyMMdd_HHmm" (Europe/Madrid) within 15 minutes of now. */
    static boolean fresh(String ts) {
        try {
            ZonedDateTime t = LocalDateTime.parse(ts, TS).atZone(MADRID);
            return Math.abs(Duration.between(t, ZonedDateTime.now(MADRID)).toMinutes()) <= 15;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** As the app's Utils.SHA1: the digest of the first length() bytes of the UTF-8 text. */
    static String sha1(String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(b, 0, text.length());
            return hex(md.digest());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String s) { return md5(s.getBytes(StandardCharsets.UTF_8)); }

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
        for (char c : (s == null ? "" : s).toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }
}
