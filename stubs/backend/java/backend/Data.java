// Stand-in for the association's backend: its data (read from the data folder) and the small
// PDF and PNG writers it uses for cards, certificates and QR codes. Test code only.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Data {
    final Path dir;
    final Properties site = new Properties();
    final List<Map<String, String>> members, notices, categories, areas, news, activities,
            registrations, slots, products;

    Data(Path dir) throws IOException {
        this.dir = dir;
        try (Reader r = Files.newBufferedReader(dir.resolve("site.properties"))) { site.load(r); }
        members = table("members"); notices = table("notices"); categories = table("categories");
        areas = table("areas"); news = table("news"); activities = table("activities");
        registrations = table("registrations"); slots = table("appointments"); products = table("products");
    }

    /** NAME.properties: "_fields" names the |-separated fields of the other entries, keyed by a numeric id. */
    private List<Map<String, String>> table(String name) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(dir.resolve(name + ".properties"))) { p.load(r); }
        String[] fields = p.getProperty("_fields").split("\\|");
        List<Map<String, String>> rows = new ArrayList<>();
        for (String id : p.stringPropertyNames()) {
            if (id.equals("_fields")) continue;
            String[] v = p.getProperty(id).split("\\|", -1);
            Map<String, String> row = new LinkedHashMap<>();
            row.put("id", id);
            for (int i = 0; i < fields.length; i++) row.put(fields[i], i < v.length ? v[i].trim() : "");
            rows.add(row);
        }
        rows.sort(Comparator.comparing(row -> Integer.valueOf(row.get("id"))));
        return rows;
    }

    static Map<String, String> find(List<Map<String, String>> rows, String field, String value) {
        for (Map<String, String> r : rows) if (r.get(field).equals(value)) return r;
        return null;
    }

    /** A PDF with one page per text; lines of a page are separated by "\n". */
    static byte[] pdf(String... pages) {
        int n = pages.length;
        List<String> objs = new ArrayList<>();
        objs.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) kids.append(4 + 2 * i).append(" 0 R ");
        objs.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + n + " >>");
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < n; i++) {
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            StringBuilder s = new StringBuilder("BT /F1 14 Tf 50 790 Td");
            for (String line : pages[i].split("\n"))
                s.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj 0 -22 Td");
            s.append(" ET");
            objs.add("<< /Length " + s.length() + " >>\nstream\n" + s + "\nendstream");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objs.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", out.length()));
            out.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
        }
        out.append(xref).append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n");
        int start = out.indexOf("xref\n");
        out.append(start).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** An RGBA PNG of w x h pixels given as ARGB ints. */
    static byte[] png(int w, int h, int[] argb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + 4 * w];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int c = argb[y * w + x];
                        row[1 + 4 * x] = (byte) (c >> 16); row[2 + 4 * x] = (byte) (c >> 8);
                        row[3 + 4 * x] = (byte) c; row[4 + 4 * x] = (byte) (c >>> 24);
                    }
                    z.write(row);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            byte[] ihdr = {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 6, 0, 0, 0};
            chunk(png, "IHDR", ihdr);
            chunk(png, "IDAT", raw.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(int4(data.length)); out.write(t); out.write(data);
        CRC32 crc = new CRC32(); crc.update(t); crc.update(data);
        out.write(int4((int) crc.getValue()));
    }

    private static byte[] int4(int v) { return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}; }
}
