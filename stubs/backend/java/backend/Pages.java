// Stand-in for the association's backend: the HTML pages of the app's web views, whose links use
// the app's view:COMMAND:ARG scheme, and the pages of action_a.v2.php. Test code only.
package backend;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import backend.Backend.Req;
import backend.Backend.Res;

final class Pages {
    private final Backend b;
    private final Data d;

    Pages(Backend b) { this.b = b; this.d = b.data; }

    /** news/... and html/... pages; p is the path after /mobileapi/v1/, m the signed-in member. */
    Res page(Req r, String p, Map<String, String> m) throws IOException {
        String[] s = p.split("/");
        String uid = m.get("id");
        if (p.matches("news/list/\\d+")) return newsList(s[2]);
        if (p.matches("news/detail/\\d+")) return newsDetail(s[2]);
        if (p.equals("html/activity") || p.startsWith("html/activity/")) return activity(r, p.substring(13).replaceFirst("^/", ""), m);
        if (p.equals("html/appointments/index")) return appointments(r, uid);
        if (p.equals("html/appointments/my_list")) return myAppointments(r, uid);
        if (p.equals("html/collegiate/list")) return collegiates(r);
        if (p.equals("html/dispensation_guide/list")) return products(r.query, "detailDisp", "detailDispAg");
        if (p.matches("html/dispensation_guide/detail/\\w+")) return product(s[3], "detailDispAg");
        if (p.equals("html/billing/index")) return billingIndex(r, m);
        if (p.equals("html/billing/detail")) return billingDetail(uid, r.q("path"));
        if (p.equals("html/billing/document")) return Backend.file(b.billing(uid, r.q("path")));
        if (p.equals("html/data/contact")) return contact();
        if (p.equals("html/user/profile")) return html("Accés QR", name(m) + "<p>Núm. col·legiat: " + esc(m.get("ncol")) + "</p><img alt=\"QR\" src=\"data:image/png;base64,"
                + Base64.getEncoder().encodeToString(Backend.qr(uid, 290, true)) + "\">");
        if (p.equals("html/user/visit_card")) return html("Targeta de visita", name(m) + "<p>Farmacèutic col·legiat núm. " + esc(m.get("ncol"))
                + "</p><p>" + esc(m.get("address")) + "</p><p>" + a("tel:" + m.get("phone"), m.get("phone")) + "</p><p>"
                + a("mailto:" + m.get("email"), m.get("email")) + "</p>");
        return Backend.notFound();
    }

    /** Pages of action_a.v2.php?a=...; secure when signed with a secure id of that device. */
    Res action(String a, Map<String, String> q, Map<String, String> m, String did, boolean secure) throws IOException {
        String uid = m.get("id");
        switch (a) {
            case "activities":
                return html("Activitats", rows(filter(q), x -> a("view:activityDetail:" + x.get("id"), x.get("title")) + " " + esc(x.get("date"))));
            case "activityDetail":
                Map<String, String> act = Data.find(d.activities, "id", q.getOrDefault("act", ""));
                return act == null ? Backend.notFound() : html(act.get("title"), activityInfo(act));
            case "detailDisp":
                return product(q.getOrDefault("code", ""), "resultsDispAgrup");
            case "resultsDispAgrup":
                return products(Map.of("ag", q.getOrDefault("agrup", "")), "detailDisp", "resultsDispAgrup");
            case "facturing":
                return html("Facturació", rows(billingFiles(uid), f -> a("view:detailFact:" + f, f)));
            case "detailFact":
                if (!secure || !Backend.md5(q.getOrDefault("rawdid", "") + uid).equals(did)) return Backend.forbidden();
                return Backend.file(b.billing(uid, q.getOrDefault("path", "")));
            default:
                return Backend.notFound();
        }
    }

    // ---------------------------------------------------------------- news

    private Res newsList(String idc) {
        Map<String, String> cat = null;
        for (Map<String, String> c : d.categories) if (c.get("type").equals("n") && c.get("content").equals(idc)) cat = c;
        if (cat == null) return Backend.notFound();
        List<Map<String, String>> list = d.news.stream().filter(n -> n.get("content").equals(idc))
                .sorted((x, y) -> y.get("date").compareTo(x.get("date"))).collect(Collectors.toList());
        return html(cat.get("ca"), rows(list, n -> a("view:newDetail:" + n.get("id"), n.get("title")) + " <small>" + esc(n.get("date")) + "</small>"));
    }

    private Res newsDetail(String id) {
        Map<String, String> n = Data.find(d.news, "id", id);
        return n == null ? Backend.notFound() : html(n.get("title"), "<p><small>" + esc(n.get("date")) + "</small></p><p>"
                + n.get("body").replace("{api}", b.baseUrl() + "/mobileapi/v1") + "</p>");
    }

    // ---------------------------------------------------------------- activities and courses

    private Res activity(Req r, String p, Map<String, String> m) throws IOException {
        String uid = m.get("id");
        String[] s = p.split("/");
        List<Map<String, String>> mine = new ArrayList<>();
        synchronized (d) { for (Map<String, String> x : d.registrations) if (x.get("uid").equals(uid)) mine.add(x); }
        if (p.isEmpty()) {
            StringBuilder h = new StringBuilder();
            String[][] states = {{"active", "Activitats actives"}, {"pending", "Activitats pendents"}, {"finished", "Activitats finalitzades"}};
            for (String[] st : states)
                h.append("<li>").append(a("view:" + st[0], st[1] + " (" + mine.stream().filter(x -> x.get("state").equals(st[0])).count() + ")")).append("</li>");
            return html("Les meves inscripcions", "<ul>" + h + "</ul>");
        }
        if (p.equals("list")) {
            StringBuilder form = new StringBuilder("<script>function toggleMenu(){var f=document.getElementById('filter');"
                    + "f.style.display=f.style.display=='none'?'block':'none';}</script><form id=\"filter\" style=\"display:none\" action=\"list\">");
            for (String f : new String[] {"ti", "ar", "di", "df", "ty"})
                form.append("<input name=\"").append(f).append("\" value=\"").append(esc(r.q(f))).append("\">");
            return html("Activitats del Col·legi", form + "<button>Filtra</button></form>" + rows(filter(r.query),
                    x -> a("view:detail:" + x.get("id"), x.get("title")) + " " + esc(x.get("date")) + " " + a("view:registerActivity:" + x.get("id"), "Inscripció")));
        }
        if (p.equals("daily")) {
            StringBuilder h = new StringBuilder();
            String day = "";
            for (Map<String, String> x : d.activities) {
                if (!x.get("date").equals(day)) h.append("<h2>").append(esc(day = x.get("date"))).append("</h2>");
                h.append("<p>").append(a("view:detail:" + x.get("id"), x.get("title"))).append(" ").append(esc(x.get("time"))).append(" ")
                        .append(a("view:addToCalendar:" + arg(x.get("title")) + ":" + arg(x.get("date")) + ":" + arg(x.get("time")) + ":" + arg(x.get("desc")),
                                "Afegeix al calendari")).append("</p>");
            }
            return html("Activitats per dia", h.toString());
        }
        if (s.length == 2 && s[0].equals("detail")) {
            Map<String, String> act = Data.find(d.activities, "id", s[1]);
            return act == null ? Backend.notFound() : html(act.get("title"), activityInfo(act) + "<p>" + a("view:registerActivity:" + s[1], "Inscripció") + "</p>");
        }
        if (s.length == 2 && s[0].equals("registration")) return registration(r, s[1], uid, mine);
        if (p.equals("active") || p.equals("pending"))
            return html(p.equals("active") ? "Activitats actives" : "Activitats pendents", rows(withState(mine, p),
                    x -> a("view:detail:" + x.get("id") + ":" + p, title(x)) + " " + esc(date(x))));
        if ((p.equals("finished") || p.equals("years")) && r.q("year").isEmpty()) {
            TreeSet<String> years = new TreeSet<>();
            for (Map<String, String> x : withState(mine, "finished")) years.add(date(x).substring(0, 4));
            return html("Activitats finalitzades", rows(new ArrayList<>(years.descendingSet()), y -> a("view:finished:" + y, y)));
        }
        if (p.equals("finished"))
            return html("Activitats finalitzades " + r.q("year"), rows(withState(mine, "finished").stream().filter(x -> date(x).startsWith(r.q("year")))
                    .collect(Collectors.toList()), x -> a("view:detail:" + x.get("id") + ":finished", title(x)) + " " + esc(date(x))));
        Map<String, String> reg = s.length > 1 ? Data.find(mine, "id", s[s.length == 3 && s[1].equals("detail") ? 2 : 1]) : null;
        if (reg == null) return Backend.notFound();
        boolean finished = reg.get("state").equals("finished");
        List<String> docs = reg.get("docs").isEmpty() ? List.of() : List.of(reg.get("docs").split(","));
        if (s.length == 3 && s[1].equals("detail") && s[0].equals(reg.get("state"))) {
            Map<String, String> act = Data.find(d.activities, "id", reg.get("activity"));
            StringBuilder h = new StringBuilder(activityInfo(act));
            if (finished) h.append("<p>").append(a("view:certificate:" + reg.get("id"), "Certificat")).append("</p>");
            for (String doc : docs) h.append("<p>").append(a("view:document:" + reg.get("id") + ":" + doc, doc)).append("</p>");
            return html(act.get("title"), h.toString());
        }
        if (s.length == 2 && s[0].equals("certificate") && finished)
            return new Res(200, "application/pdf", Data.pdf("Certificat d'assistencia\n" + m.get("name") + " " + m.get("surname")
                    + "\nha assistit a: " + title(reg) + "\nData: " + date(reg)));
        if (s.length == 3 && s[0].equals("document") && docs.contains(s[2])) return Backend.file(b.doc(s[2]));
        return Backend.notFound();
    }

    /** GET: the member's state for the activity; POST: registers the member (pending). */
    private Res registration(Req r, String id, String uid, List<Map<String, String>> mine) {
        Map<String, String> act = Data.find(d.activities, "id", id);
        if (act == null) return Backend.notFound();
        Map<String, String> reg = Data.find(mine, "activity", id);
        if (reg == null && r.post()) {
            synchronized (d) {
                reg = new LinkedHashMap<>();
                reg.put("id", String.valueOf(d.registrations.stream().mapToInt(x -> Integer.parseInt(x.get("id"))).max().orElse(0) + 1));
                reg.putAll(Map.of("uid", uid, "activity", id, "state", "pending", "docs", ""));
                d.registrations.add(reg);
            }
        }
        return html("Inscripció: " + act.get("title"), reg == null
                ? "<form method=\"post\"><button>Inscriu-me</button></form>"
                : "<p>Inscripció " + esc(reg.get("id")) + ": " + esc(reg.get("state")) + "</p>" + a("view:detail:" + id, "Veure l'activitat"));
    }

    private String activityInfo(Map<String, String> x) {
        Map<String, String> area = Data.find(d.areas, "key", x.get("area"));
        return "<p>" + esc(x.get("date") + " " + x.get("time")) + "</p><p>" + esc(x.get("place")) + "</p><p>" + esc(x.get("desc")) + "</p><p>"
                + esc(area == null ? "" : area.get("value")) + "</p><p>" + a("tel:" + x.get("phone"), x.get("phone")) + " "
                + a("mailto:" + x.get("email"), x.get("email")) + "</p>";
    }

    /** Activities by ti (title), ar (area key and its sub-areas), di/df (dd/MM/yyyy) and ty (a type; others: all). */
    private List<Map<String, String>> filter(Map<String, String> q) {
        String ti = norm(q.getOrDefault("ti", "")), ar = q.getOrDefault("ar", ""), ty = q.getOrDefault("ty", "");
        String di = isoDate(q.getOrDefault("di", "")), df = isoDate(q.getOrDefault("df", ""));
        boolean byType = d.activities.stream().anyMatch(x -> x.get("type").equals(ty));
        return d.activities.stream().filter(x -> norm(x.get("title")).contains(ti) && x.get("area").startsWith(ar)
                && (di.isEmpty() || x.get("date").compareTo(di) >= 0) && (df.isEmpty() || x.get("date").compareTo(df) <= 0)
                && (!byType || x.get("type").equals(ty))).collect(Collectors.toList());
    }

    private static String isoDate(String dmy) { return dmy.matches("\\d\\d/\\d\\d/\\d{4}") ? dmy.substring(6) + "-" + dmy.substring(3, 5) + "-" + dmy.substring(0, 2) : ""; }

    private static List<Map<String, String>> withState(List<Map<String, String>> regs, String state) {
        return regs.stream().filter(x -> x.get("state").equals(state)).collect(Collectors.toList());
    }

    private String title(Map<String, String> reg) { return Data.find(d.activities, "id", reg.get("activity")).get("title"); }
    private String date(Map<String, String> reg) { return Data.find(d.activities, "id", reg.get("activity")).get("date"); }

    // ---------------------------------------------------------------- appointments

    /** GET: free slots; POST slot=ID books it for the member. */
    private Res appointments(Req r, String uid) {
        String done = "";
        if (r.post()) {
            synchronized (d) {
                Map<String, String> slot = Data.find(d.slots, "id", r.f("slot"));
                if (slot == null || !slot.get("uid").isEmpty()) return html(409, "Cita prèvia", "<p>Aquesta hora ja no està disponible.</p>");
                slot.put("uid", uid);
            }
            done = done("appointmentCreated", "Cita reservada");
        }
        StringBuilder h = new StringBuilder(done + "<p>" + a("view:myAppointments", "Les meves cites") + "</p>");
        synchronized (d) {
            for (Map<String, String> x : d.slots)
                if (x.get("uid").isEmpty())
                    h.append("<form method=\"post\"><input type=\"hidden\" name=\"slot\" value=\"").append(x.get("id")).append("\">")
                            .append(esc(slot(x))).append(" <button>Reserva</button></form>");
        }
        return html("Cita prèvia", h.toString());
    }

    /** GET: the member's appointments; POST cancel=ID frees one of them. */
    private Res myAppointments(Req r, String uid) {
        String done = "";
        StringBuilder h = new StringBuilder();
        synchronized (d) {
            if (r.post()) {
                Map<String, String> slot = Data.find(d.slots, "id", r.f("cancel"));
                if (slot == null || !slot.get("uid").equals(uid)) return Backend.notFound();
                slot.put("uid", "");
                done = done("appointmentDeleted", "Cita anul·lada");
            }
            for (Map<String, String> x : d.slots)
                if (x.get("uid").equals(uid))
                    h.append("<p>").append(esc(slot(x))).append(" ").append(a("view:addToCalendar:" + arg(x.get("service")) + ":" + arg(x.get("date"))
                            + ":" + arg(x.get("time")) + ":" + arg(x.get("place")), "Afegeix al calendari"))
                            .append("<form method=\"post\"><input type=\"hidden\" name=\"cancel\" value=\"").append(x.get("id"))
                            .append("\"><button>Anul·la</button></form></p>");
        }
        return html("Les meves cites", done + h);
    }

    private static String slot(Map<String, String> x) { return x.get("date") + " " + x.get("time") + " " + x.get("service") + ", " + x.get("place"); }

    private static String done(String cmd, String text) {
        return "<script>location.href='view:" + cmd + "';</script><p>" + a("view:" + cmd, text) + "</p>";
    }

    // ---------------------------------------------------------------- directory and dispensation guide

    /** Members whose name, surnames and number contain the given ones (accents and case ignored). */
    private Res collegiates(Req r) {
        String name = norm(r.q("name")), surnames = norm(r.q("surnames")), ncol = r.q("numCol").trim();
        List<Map<String, String>> list = d.members.stream().filter(x -> norm(x.get("name")).contains(name)
                && norm(x.get("surname")).contains(surnames) && x.get("ncol").contains(ncol)).collect(Collectors.toList());
        return html("Resultats", list.isEmpty() ? "<p>Cap resultat</p>" : rows(list, x -> esc(x.get("name") + " " + x.get("surname"))
                + " (" + esc(x.get("ncol")) + ") " + a("tel:" + x.get("phone"), x.get("phone")) + " " + a("mailto:" + x.get("email"), x.get("email"))));
    }

    /** Products by name, code, pa (active ingredient) or ag (grouping). */
    private Res products(Map<String, String> q, String detailCmd, String groupCmd) {
        String name = norm(q.getOrDefault("name", "")), code = q.getOrDefault("code", "").trim();
        String pa = norm(q.getOrDefault("pa", "")), ag = q.getOrDefault("ag", "");
        List<Map<String, String>> list = d.products.stream().filter(x -> norm(x.get("name")).contains(name) && x.get("id").startsWith(code)
                && norm(x.get("pa")).contains(pa) && (ag.isEmpty() || x.get("ag").equals(ag))).collect(Collectors.toList());
        return html("Resultats", list.isEmpty() ? "<p>Cap resultat</p>" : rows(list, x -> a("view:" + detailCmd + ":" + x.get("id"), x.get("name"))
                + " " + a("view:" + groupCmd + ":" + x.get("ag"), x.get("pa"))));
    }

    private Res product(String code, String groupCmd) {
        Map<String, String> x = Data.find(d.products, "id", code);
        return x == null ? Backend.notFound() : html(x.get("name"), "<p>Codi nacional: " + esc(code) + "</p><p>Principi actiu: " + esc(x.get("pa"))
                + "</p><p>" + esc(x.get("notes")) + "</p><p>" + a("view:" + groupCmd + ":" + x.get("ag"), "Mateixa agrupació") + "</p>");
    }

    // ---------------------------------------------------------------- billing

    /** Entry page of a secure connection: needs a secure id issued to the member (and the saved password, if sent). */
    private Res billingIndex(Req r, Map<String, String> m) {
        String saved = r.headers.getFirst("x-cofb-savedpass");
        if (!b.isSecureId(r.headers.getFirst("x-cofb-secureid"), m.get("id")) || (saved != null && !saved.equals(m.get("pass"))))
            return html(403, "Facturació", "<p>Accés no autoritzat</p>");
        return html("Facturació", name(m) + "<p>" + a("view:billingSuccess", "Els meus documents") + "</p>");
    }

    /** A folder of the member's billing: sub-folders open billingDetail, files billingDoc. */
    private Res billingDetail(String uid, String path) throws IOException {
        Path dir = b.billing(uid, path), root = b.billing(uid, "");
        if (dir == null || !Files.isDirectory(dir)) return Backend.notFound();
        List<String> h = new ArrayList<>();
        try (var files = Files.list(dir)) {
            for (Path f : files.sorted().collect(Collectors.toList())) {
                String rel = root.relativize(f).toString().replace('\\', '/');
                h.add(a((Files.isDirectory(f) ? "view:billingDetail:" : "view:billingDoc:") + rel, f.getFileName().toString()));
            }
        }
        return html("Facturació /" + root.relativize(dir), rows(h, x -> x));
    }

    private List<String> billingFiles(String uid) throws IOException {
        Path root = b.billing(uid, "");
        if (root == null) return List.of();
        try (var files = Files.walk(root)) {
            return files.filter(Files::isRegularFile).map(f -> root.relativize(f).toString().replace('\\', '/')).sorted().collect(Collectors.toList());
        }
    }

    private Res contact() {
        java.util.Properties s = d.site;
        return html("Contacte", "<p>" + esc(s.getProperty("contact.name")) + "</p><p>" + esc(s.getProperty("contact.address")) + "</p><p>"
                + a("tel:" + s.getProperty("contact.phone"), s.getProperty("contact.phone")) + "</p><p>"
                + a("mailto:" + s.getProperty("contact.email"), s.getProperty("contact.email")) + "</p><p>" + esc(s.getProperty("contact.hours")) + "</p>");
    }

    // ---------------------------------------------------------------- HTML helpers

    private static String name(Map<String, String> m) { return "<h2>" + esc(m.get("name") + " " + m.get("surname")) + "</h2>"; }

    static Res html(String title, String body) { return html(200, title, body); }

    static Res html(int code, String title, String body) {
        return Res.text(code, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>");
    }

    private static <T> String rows(List<T> items, java.util.function.Function<T, String> row) {
        return items.stream().map(x -> "<li>" + row.apply(x) + "</li>").collect(Collectors.joining("", "<ul>", "</ul>"));
    }

    static String a(String href, String text) { return "<a href=\"" + esc(href) + "\">" + esc(text) + "</a>"; }

    /** A view: argument as WVClient.unserializeParam reads it back: ":" as "**", URL-encoded. */
    static String arg(String s) { return URLEncoder.encode(s.replace(":", "**"), StandardCharsets.UTF_8); }

    static String esc(String s) { return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    static String norm(String s) { return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase().trim(); }
}
