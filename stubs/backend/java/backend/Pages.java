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
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import backend.Backend.Req;
import backend.Backend.Res;

final class Pages {
    private static final Map<String, String> STATES = Map.of("active", "actives", "pending", "pendents", "finished", "finalitzades");
    private final Backend b;
    private final Data d;

    Pages(Backend b) { this.b = b; this.d = b.data; }

    /** news/... and html/... (p: the path after /mobileapi/v1/) for the signed-in member m. */
    Res page(Req r, String p, Map<String, String> m) throws IOException {
        String[] s = p.split("/");
        String uid = m.get("id");
        if (p.matches("news/list/\\d+")) return newsList(s[2]);
        if (p.matches("news/detail/\\d+")) {
            Map<String, String> n = Data.find(d.news, "id", s[2]);
            return n == null ? Backend.notFound() : html(n.get("title"), p("<small>" + n.get("date") + "</small>")
                    + p(n.get("body").replace("{api}", b.baseUrl() + "/mobileapi/v1")));
        }
        if (p.matches("html/activity(/.*)?")) return activity(r, p.replaceFirst("html/activity/?", ""), m);
        if (p.matches("html/appointments/(index|my_list)")) return appointments(r, uid, s[2].equals("index"));
        if (p.equals("html/collegiate/list")) {
            String name = norm(r.q("name")), surnames = norm(r.q("surnames")), ncol = r.q("numCol").trim();
            return html("Resultats", rows(d.members.stream().filter(x -> norm(x.get("name")).contains(name) && norm(x.get("surname")).contains(surnames)
                    && x.get("ncol").contains(ncol)).collect(Collectors.toList()), x -> esc(x.get("name") + " " + x.get("surname") + " (" + x.get("ncol") + ") ")
                    + a("tel:" + x.get("phone"), x.get("phone")) + " " + a("mailto:" + x.get("email"), x.get("email"))));
        }
        if (p.equals("html/dispensation_guide/list")) return products(r.query, "detailDisp", "detailDispAg");
        if (p.matches("html/dispensation_guide/detail/\\w+")) return product(s[3], "detailDispAg");
        if (p.equals("html/billing/index")) {
            // Entry of a secure connection: a secure id issued to the member, and the saved password if sent
            String saved = r.headers.getFirst("x-cofb-savedpass");
            if (!b.isSecureId(r.headers.getFirst("x-cofb-secureid"), uid) || saved != null && !saved.equals(m.get("pass")))
                return html(403, "Facturació", p("Accés no autoritzat"));
            return html("Facturació", name(m) + p(a("view:billingSuccess", "Els meus documents")));
        }
        if (p.equals("html/billing/detail")) return billingDetail(uid, r.q("path"));
        if (p.equals("html/billing/document")) return Backend.file(b.billing(uid, r.q("path")));
        if (p.equals("html/data/contact")) {
            String[] c = {"name", "address", "phone", "email", "hours"};
            for (int i = 0; i < c.length; i++) c[i] = d.site.getProperty("contact." + c[i]);
            return html("Contacte", p(esc(c[0])) + p(esc(c[1])) + p(a("tel:" + c[2], c[2])) + p(a("mailto:" + c[3], c[3])) + p(esc(c[4])));
        }
        if (p.equals("html/user/profile"))
            return html("Accés QR", name(m) + p("Núm. col·legiat: " + esc(m.get("ncol"))) + "<img alt=\"QR\" src=\"data:image/png;base64,"
                    + Base64.getEncoder().encodeToString(Backend.qr(uid, 290, true)) + "\">");
        if (p.equals("html/user/visit_card"))
            return html("Targeta de visita", name(m) + p("Farmacèutic col·legiat núm. " + esc(m.get("ncol"))) + p(esc(m.get("address")))
                    + p(a("tel:" + m.get("phone"), m.get("phone"))) + p(a("mailto:" + m.get("email"), m.get("email"))));
        return Backend.notFound();
    }

    /** action_a.v2.php?a=...; secure: signed with a secure id of the device. */
    Res action(String a, Map<String, String> q, Map<String, String> m, String did, boolean secure) throws IOException {
        String uid = m.get("id");
        switch (a) {
            case "activities":
                return html("Activitats", rows(filter(q), x -> a("view:activityDetail:" + x.get("id"), x.get("title")) + " " + x.get("date")));
            case "activityDetail":
                Map<String, String> act = Data.find(d.activities, "id", q.getOrDefault("act", ""));
                return act == null ? Backend.notFound() : html(act.get("title"), activityInfo(act));
            case "detailDisp":
                return product(q.getOrDefault("code", ""), "resultsDispAgrup");
            case "resultsDispAgrup":
                return products(Map.of("ag", q.getOrDefault("agrup", "")), "detailDisp", "resultsDispAgrup");
            case "facturing":
                Path root = b.billing(uid, "");
                try (var files = Files.walk(root)) {
                    return html("Facturació", rows(files.filter(Files::isRegularFile).map(f -> root.relativize(f).toString()).sorted()
                            .collect(Collectors.toList()), f -> a("view:detailFact:" + f, f)));
                }
            case "detailFact":  // path=P&rawdid=D, where did = MD5(D + uid)
                boolean mine = secure && Backend.md5(q.getOrDefault("rawdid", "") + uid).equals(did);
                return mine ? Backend.file(b.billing(uid, q.getOrDefault("path", ""))) : Backend.forbidden();
            default:
                return Backend.notFound();
        }
    }

    private Res newsList(String idc) {
        String title = d.site.getProperty("news." + idc);
        for (Map<String, String> c : d.categories) if (c.get("type").equals("n") && c.get("content").equals(idc)) title = c.get("ca");
        if (title == null) return Backend.notFound();
        return html(title, rows(d.news.stream().filter(n -> n.get("content").equals(idc)).sorted(by("date").reversed()).collect(Collectors.toList()),
                n -> a("view:newDetail:" + n.get("id"), n.get("title")) + " <small>" + n.get("date") + "</small>"));
    }

    // ---------------------------------------------------------------- activities and courses

    private Res activity(Req r, String p, Map<String, String> m) throws IOException {
        String[] s = p.split("/");
        String uid = m.get("id");
        List<Map<String, String>> mine;
        synchronized (d) { mine = d.registrations.stream().filter(x -> x.get("uid").equals(uid)).collect(Collectors.toList()); }
        if (p.isEmpty()) {
            String h = "";
            for (String st : List.of("active", "pending", "finished"))
                h += "<li>" + a("view:" + st, "Activitats " + STATES.get(st) + " (" + mine.stream().filter(x -> x.get("state").equals(st)).count() + ")") + "</li>";
            return html("Les meves inscripcions", "<ul>" + h + "</ul>");
        }
        if (p.equals("list")) {
            String form = "<script>function toggleMenu(){var f=document.getElementById('filter');f.style.display=f.style.display=='none'?'block':'none';}"
                    + "</script><form id=\"filter\" style=\"display:none\" action=\"list\">";
            for (String f : new String[] {"ti", "ar", "di", "df", "ty"}) form += "<input name=\"" + f + "\" value=\"" + esc(r.q(f)) + "\">";
            return html("Activitats del Col·legi", form + "<button>Filtra</button></form>" + rows(filter(r.query), x -> a("view:detail:" + x.get("id"),
                    x.get("title")) + " " + x.get("date") + " " + a("view:registerActivity:" + x.get("id"), "Inscripció")));
        }
        if (p.equals("daily")) {
            String h = "", day = "";
            for (Map<String, String> x : d.activities.stream().sorted(by("date")).collect(Collectors.toList())) {
                if (!x.get("date").equals(day)) h += "<h2>" + (day = x.get("date")) + "</h2>";
                h += p(a("view:detail:" + x.get("id"), x.get("title")) + " " + x.get("time") + " " + a("view:addToCalendar:" + title(x.get("title")) + ":"
                        + arg(x.get("date")) + ":" + arg(x.get("time")) + ":" + arg(x.get("desc")), "Afegeix al calendari"));
            }
            return html("Activitats per dia", h);
        }
        if (s.length == 2 && (s[0].equals("detail") || s[0].equals("registration"))) {
            Map<String, String> act = Data.find(d.activities, "id", s[1]), reg = Data.find(mine, "activity", s[1]);
            if (act == null) return Backend.notFound();
            if (reg == null && s[0].equals("registration") && r.post()) reg = register(uid, s[1]);
            return html(act.get("title"), activityInfo(act) + (reg != null ? p("Inscripció " + reg.get("id") + ": " + reg.get("state"))
                    : s[0].equals("detail") ? p(a("view:registerActivity:" + s[1], "Inscripció")) : "<form method=\"post\"><button>Inscriu-me</button></form>"));
        }
        if (p.matches("active|pending|finished|years")) {
            String state = p.equals("years") ? "finished" : p, year = r.q("year");
            List<Map<String, String>> list = mine.stream().filter(x -> x.get("state").equals(state) && act(x).get("date").startsWith(year))
                    .collect(Collectors.toList());
            if (!state.equals("finished") || !year.isEmpty())
                return html(("Activitats " + STATES.get(state) + " " + year).trim(), rows(list, x -> a("view:detail:" + x.get("id") + ":" + state, act(x).get("title"))
                        + " " + act(x).get("date")));
            TreeSet<String> years = new TreeSet<>(Comparator.reverseOrder());
            for (Map<String, String> x : list) years.add(act(x).get("date").substring(0, 4));
            return html("Activitats " + STATES.get(state), rows(new ArrayList<>(years), y -> a("view:finished:" + y, y)));
        }
        // {state}/detail/{id}, certificate/{id}, document/{id}/{name} of one of the member's registrations
        Map<String, String> reg = s.length > 1 ? Data.find(mine, "id", s[s.length == 3 && s[1].equals("detail") ? 2 : 1]) : null;
        if (reg == null) return Backend.notFound();
        Map<String, String> act = act(reg);
        boolean finished = reg.get("state").equals("finished");
        List<String> docs = List.of(reg.get("docs").split(","));
        if (s.length == 3 && s[1].equals("detail") && s[0].equals(reg.get("state"))) {
            String h = activityInfo(act) + (finished ? p(a("view:certificate:" + reg.get("id"), "Certificat")) : "");
            for (String doc : docs) h += doc.isEmpty() ? "" : p(a("view:document:" + reg.get("id") + ":" + doc, doc));
            return html(act.get("title"), h);
        }
        if (s.length == 2 && s[0].equals("certificate") && finished)
            return new Res(200, "application/pdf", Data.pdf("Certificat d'assistencia\n" + m.get("name") + " " + m.get("surname")
                    + "\nha assistit a: " + act.get("title") + "\nData: " + act.get("date")));
        if (s.length == 3 && s[0].equals("document") && docs.contains(s[2])) return Backend.file(b.doc(s[2]));
        return Backend.notFound();
    }

    private Map<String, String> register(String uid, String activity) {
        Map<String, String> reg = new LinkedHashMap<>();
        synchronized (d) {
            reg.put("id", String.valueOf(d.registrations.stream().mapToInt(x -> Integer.parseInt(x.get("id"))).max().orElse(0) + 1));
            reg.putAll(Map.of("uid", uid, "activity", activity, "state", "pending", "docs", ""));
            d.registrations.add(reg);
        }
        return reg;
    }

    private Map<String, String> act(Map<String, String> reg) { return Data.find(d.activities, "id", reg.get("activity")); }

    private String activityInfo(Map<String, String> x) {
        Map<String, String> area = Data.find(d.areas, "key", x.get("area"));
        return p(x.get("date") + " " + x.get("time")) + p(esc(x.get("place"))) + p(esc(x.get("desc"))) + p(area == null ? "" : esc(area.get("value")))
                + p(a("tel:" + x.get("phone"), x.get("phone")) + " " + a("mailto:" + x.get("email"), x.get("email")));
    }

    /** Activities by ti (in the title), ar (area key, sub-areas included), di/df (dd/MM/yyyy) and ty (a type, else all). */
    private List<Map<String, String>> filter(Map<String, String> q) {
        String ti = norm(q.getOrDefault("ti", "")), ar = q.getOrDefault("ar", ""), ty = q.getOrDefault("ty", "");
        String di = isoDate(q.getOrDefault("di", "")), df = isoDate(q.getOrDefault("df", ""));
        boolean byType = d.activities.stream().anyMatch(x -> x.get("type").equals(ty));
        return d.activities.stream().filter(x -> norm(x.get("title")).contains(ti) && x.get("area").startsWith(ar) && x.get("date").compareTo(di) >= 0
                && (df.isEmpty() || x.get("date").compareTo(df) <= 0) && (!byType || x.get("type").equals(ty))).collect(Collectors.toList());
    }

    private static String isoDate(String dmy) {
        return dmy.matches("\\d\\d/\\d\\d/\\d{4}") ? dmy.substring(6) + "-" + dmy.substring(3, 5) + "-" + dmy.substring(0, 2) : "";
    }

    // ---------------------------------------------------------------- appointments, guide, billing

    /** index: the free slots, POST slot=ID books one; my_list: the member's, POST cancel=ID frees one. */
    private Res appointments(Req r, String uid, boolean index) {
        String field = index ? "slot" : "cancel", owner = index ? "" : uid, h = index ? p(a("view:myAppointments", "Les meves cites")) : "";
        synchronized (d) {
            if (r.post()) {
                Map<String, String> x = Data.find(d.slots, "id", r.f(field));
                if (x == null || !x.get("uid").equals(owner)) return html(409, "Cita prèvia", p("Cita no disponible"));
                x.put("uid", index ? uid : "");
                String cmd = index ? "appointmentCreated" : "appointmentDeleted";
                h = "<script>location.href='view:" + cmd + "';</script>" + p(a("view:" + cmd, index ? "Cita reservada" : "Cita anul·lada")) + h;
            }
            for (Map<String, String> x : d.slots)
                if (x.get("uid").equals(owner))
                    h += "<form method=\"post\">" + esc(x.get("date") + " " + x.get("time") + " " + x.get("service") + ", " + x.get("place"))
                            + (index ? "" : " " + a("view:addToCalendar:" + title(x.get("service")) + ":" + arg(x.get("date")) + ":" + arg(x.get("time"))
                            + ":" + arg(x.get("place")), "Afegeix al calendari")) + "<input type=\"hidden\" name=\"" + field + "\" value=\"" + x.get("id")
                            + "\"><button>" + (index ? "Reserva" : "Anul·la") + "</button></form>";
        }
        return html(index ? "Cita prèvia" : "Les meves cites", h);
    }

    /** Products by name, code, pa (active ingredient) and ag (grouping). */
    private Res products(Map<String, String> q, String detailCmd, String groupCmd) {
        String name = norm(q.getOrDefault("name", "")), code = q.getOrDefault("code", "").trim(), pa = norm(q.getOrDefault("pa", "")), ag = q.getOrDefault("ag", "");
        return html("Resultats", rows(d.products.stream().filter(x -> norm(x.get("name")).contains(name) && x.get("id").startsWith(code)
                && norm(x.get("pa")).contains(pa) && (ag.isEmpty() || x.get("ag").equals(ag))).collect(Collectors.toList()),
                x -> a("view:" + detailCmd + ":" + x.get("id"), x.get("name")) + " " + a("view:" + groupCmd + ":" + x.get("ag"), x.get("pa"))));
    }

    private Res product(String code, String groupCmd) {
        Map<String, String> x = Data.find(d.products, "id", code);
        return x == null ? Backend.notFound() : html(x.get("name"), p("Codi nacional: " + code) + p("Principi actiu: " + esc(x.get("pa")))
                + p(esc(x.get("notes"))) + p(a("view:" + groupCmd + ":" + x.get("ag"), "Mateixa agrupació")));
    }

    /** A folder of the member's billing ("/" its root): folders open billingDetail, files billingDoc. */
    private Res billingDetail(String uid, String path) throws IOException {
        Path dir = b.billing(uid, path), root = b.billing(uid, "");
        if (dir == null || !Files.isDirectory(dir)) return Backend.notFound();
        try (var files = Files.list(dir)) {
            return html("Facturació /" + root.relativize(dir), rows(files.sorted().collect(Collectors.toList()), f -> a((Files.isDirectory(f)
                    ? "view:billingDetail:" : "view:billingDoc:") + root.relativize(f).toString().replace('\\', '/'), f.getFileName().toString())));
        }
    }

    // ---------------------------------------------------------------- HTML helpers

    static Res html(String title, String body) { return html(200, title, body); }

    static Res html(int code, String title, String body) {
        return Res.text(code, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>");
    }

    private static <T> String rows(List<T> items, Function<T, String> row) {
        return items.isEmpty() ? p("Cap resultat") : items.stream().map(x -> "<li>" + row.apply(x) + "</li>").collect(Collectors.joining("", "<ul>", "</ul>"));
    }

    private static Comparator<Map<String, String>> by(String field) { return Comparator.comparing(x -> x.get(field)); }
    private static String name(Map<String, String> m) { return "<h2>" + esc(m.get("name") + " " + m.get("surname")) + "</h2>"; }
    private static String p(String html) { return "<p>" + html + "</p>"; }
    static String a(String href, String text) { return "<a href=\"" + esc(href) + "\">" + esc(text) + "</a>"; }

    /** A view: argument as WVClient.unserializeParam reads it: ":" as "**", URL-encoded. */
    static String arg(String s) { return URLEncoder.encode(s.replace(":", "**"), StandardCharsets.UTF_8); }

    /** A calendar title: URL-encoded before it is serialized, as the app decodes it once more after unserializeParam. */
    static String title(String s) { return arg(URLEncoder.encode(s, StandardCharsets.UTF_8)); }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    static String norm(String s) { return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase().trim(); }
}
