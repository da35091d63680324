/*
 * Part of the stand-in for the Sk1/WBS server (see Sk1Server): stands in for its report engine, whose
 * report templates are the real server's and don't exist here. JasperReport#@json writes a plain PDF
 * (tipoFile 1, hand-written PDF) or XLS (tipoFile 2, POI HSSF) that names the report, lists its
 * parameters and the rows of its QUERY, and returns the file's path; SianGeneraFileAnagVasi writes the
 * SIAN vessels file from gen_vasi_vinari_ana.
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * jasper collects the corpo key/value pairs in their order. If there is a QUERY parameter it runs
 * that as raw SQL. Without one, an ana_vasi_vinari template instead gets a fixed vessel query
 * bound to AZIENDA, SOTTO_AZ, ICQRF and COD_COMMITTENTE, each "" when absent, and any other
 * template gets no rows. read records the column labels, the rows with nulls turned into "", and
 * which columns have a numeric SQL type. writeXls uses those flags to store numeric cells as
 * numbers, caps text at 32767 characters and stops at row 65536, the HSSF limits. lines pads each
 * column to its widest value, up to 30 characters. writePdf wraps lines at 160 characters, puts 52
 * lines on a page, and numbers the objects so page p is object 4+2p with its contents at 5+2p; it
 * then builds the xref from recorded byte offsets. sianAnagVasi appends the client's WHERE text to
 * its SELECT and deletes the file when no row matches.
 */
public class Reports {

    /** JasperReport#@{"testata":[{"nomeFileJRXML","tipoFile"}],"corpo":[{"key","value"},...]} */
    static String jasper(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        JSONObject t = o.getJSONArray("testata").getJSONObject(0);
        String nome = t.getString("nomeFileJRXML");
        int tipo = t.optInt("tipoFile", 1);
        Map<String, String> par = new LinkedHashMap<>();
        JSONArray corpo = o.optJSONArray("corpo");
        for (int i = 0; corpo != null && i < corpo.length(); i++) {
            par.put(corpo.getJSONObject(i).getString("key"), corpo.getJSONObject(i).optString("value"));
        }
        List<String> cols = new ArrayList<>();
        List<List<String>> rows = new ArrayList<>();
        boolean[] num = new boolean[0];
        try (Connection c = Db.connect()) {
            if (par.containsKey("QUERY")) {
                try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(par.get("QUERY"))) {
                    num = read(rs, cols, rows);
                }
            } else if (nome.startsWith("ana_vasi_vinari")) {
                // the template's own query: the vessel registry of the company context
                try (var ps = c.prepareStatement("SELECT codice_vaso, descr_vaso, tipo_vaso, capacita FROM gen_vasi_vinari_ana"
                        + " WHERE azienda=? AND sotto_az=? AND icqrf=? AND cod_committente=? AND codice_vaso<>'@VASOWBS@' ORDER BY codice_vaso")) {
                    ps.setString(1, par.getOrDefault("AZIENDA", ""));
                    ps.setString(2, par.getOrDefault("SOTTO_AZ", ""));
                    ps.setString(3, par.getOrDefault("ICQRF", ""));
                    ps.setString(4, par.getOrDefault("COD_COMMITTENTE", ""));
                    try (ResultSet rs = ps.executeQuery()) {
                        num = read(rs, cols, rows);
                    }
                }
            }
        }
        String base = new File(nome).getName().replaceAll("\\.jrxml$", "");
        File f = Sk1Server.newFile("reports", base, tipo == 2 ? ".xls" : ".pdf");
        if (tipo == 2) {
            writeXls(f, nome, par, cols, rows, num);
        } else {
            writePdf(f, lines(nome, par, cols, rows));
        }
        return f.getAbsolutePath();
    }

    /** Reads the columns and rows; returns which columns are numeric. */
    static boolean[] read(ResultSet rs, List<String> cols, List<List<String>> rows) throws Exception {
        boolean[] num = new boolean[rs.getMetaData().getColumnCount()];
        for (int i = 1; i <= num.length; i++) {
            cols.add(rs.getMetaData().getColumnLabel(i));
            switch (rs.getMetaData().getColumnType(i)) {
                case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
                case Types.FLOAT: case Types.REAL: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC:
                    num[i - 1] = true;
                    break;
                default:
            }
        }
        while (rs.next()) {
            List<String> r = new ArrayList<>();
            for (int i = 1; i <= cols.size(); i++) {
                String v = rs.getString(i);
                r.add(v == null ? "" : v);
            }
            rows.add(r);
        }
        return num;
    }

    /** The report as text lines: name, parameters, then the rows in columns. */
    static List<String> lines(String nome, Map<String, String> par, List<String> cols, List<List<String>> rows) {
        List<String> out = new ArrayList<>();
        out.add("Report " + nome + " - " + LocalDateTime.now().withNano(0).toString().replace('T', ' '));
        out.add("");
        out.add("Parametri:");
        par.forEach((k, v) -> out.add("  " + k + " = " + v));
        out.add("");
        out.add("Righe: " + rows.size());
        int[] w = new int[cols.size()];
        for (int i = 0; i < w.length; i++) {
            w[i] = cols.get(i).length();
            for (List<String> r : rows) {
                w[i] = Math.min(30, Math.max(w[i], r.get(i).length()));
            }
        }
        List<List<String>> all = new ArrayList<>();
        all.add(cols);
        all.addAll(rows);
        for (List<String> r : all) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < w.length; i++) {
                String v = r.get(i).length() > w[i] ? r.get(i).substring(0, w[i]) : r.get(i);
                sb.append(i > 0 ? " | " : "").append(String.format("%-" + Math.max(1, w[i]) + "s", v));
            }
            out.add(sb.toString());
        }
        return out;
    }

    static void writeXls(File f, String nome, Map<String, String> par, List<String> cols, List<List<String>> rows, boolean[] num) throws IOException {
        try (HSSFWorkbook wb = new HSSFWorkbook(); OutputStream os = new FileOutputStream(f)) {
            HSSFSheet sh = wb.createSheet("Report");
            int n = 0;
            sh.createRow(n++).createCell(0).setCellValue("Report " + nome);
            for (Map.Entry<String, String> e : par.entrySet()) {
                HSSFRow r = sh.createRow(n++);
                r.createCell(0).setCellValue(e.getKey());
                r.createCell(1).setCellValue(e.getValue().length() > 32767 ? e.getValue().substring(0, 32767) : e.getValue());
            }
            n++;
            HSSFRow h = sh.createRow(n++);
            for (int i = 0; i < cols.size(); i++) {
                h.createCell(i).setCellValue(cols.get(i));
            }
            for (int k = 0; k < rows.size() && n < 65536; k++) {
                HSSFRow r = sh.createRow(n++);
                for (int i = 0; i < cols.size(); i++) {
                    String v = rows.get(k).get(i);
                    if (num[i] && v.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?")) {
                        r.createCell(i).setCellValue(Double.parseDouble(v));
                    } else {
                        r.createCell(i).setCellValue(v);
                    }
                }
            }
            wb.write(os);
        }
    }

    /** A plain PDF: A4 landscape, Courier 8 pt, the lines wrapped and cut into pages. */
    static void writePdf(File f, List<String> text) throws IOException {
        final int perLine = 160;
        final int perPage = 52;
        List<String> lines = new ArrayList<>();
        for (String l : text) {
            do {
                lines.add(l.substring(0, Math.min(perLine, l.length())));
                l = l.length() > perLine ? "    " + l.substring(perLine) : "";
            } while (!l.isEmpty());
        }
        int pages = Math.max(1, (lines.size() + perPage - 1) / perPage);
        List<byte[]> objs = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages; p++) {
            kids.append(4 + 2 * p).append(" 0 R ");
        }
        objs.add(latin("<< /Type /Catalog /Pages 2 0 R >>"));
        objs.add(latin("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>"));
        objs.add(latin("<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding /WinAnsiEncoding >>"));
        for (int p = 0; p < pages; p++) {
            StringBuilder cs = new StringBuilder("BT /F1 8 Tf 10 TL 30 575 Td\n");
            for (String l : lines.subList(p * perPage, Math.min(lines.size(), (p + 1) * perPage))) {
                cs.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
            }
            cs.append("ET");
            byte[] content = latin(cs.toString());
            objs.add(latin("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 842 595] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * p) + " 0 R >>"));
            ByteArrayOutputStream st = new ByteArrayOutputStream();
            st.write(latin("<< /Length " + content.length + " >>\nstream\n"));
            st.write(content);
            st.write(latin("\nendstream"));
            objs.add(st.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(latin("%PDF-1.4\n"));
        List<Integer> offs = new ArrayList<>();
        for (int i = 0; i < objs.size(); i++) {
            offs.add(out.size());
            out.write(latin((i + 1) + " 0 obj\n"));
            out.write(objs.get(i));
            out.write(latin("\nendobj\n"));
        }
        int xref = out.size();
        StringBuilder x = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
        for (int off : offs) {
            x.append(String.format("%010d 00000 n \n", off));
        }
        x.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.write(latin(x.toString()));
        Files.write(f.toPath(), out.toByteArray());
    }

    static byte[] latin(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * SianGeneraFileAnagVasi#@<ICQRF>#@<WHERE over gen_vasi_vinari_ana a, as the client builds it>:
     * one record per vessel, "ICQRF;codice_vaso;tipo_vaso;capacita;descr_vaso".
     */
    static String sianAnagVasi(String icqrf, String where) throws Exception {
        File f = Sk1Server.newFile("sian", icqrf + "_ANAGVASI", ".txt");
        int n = 0;
        try (Connection c = Db.connect(); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT a.codice_vaso, a.tipo_vaso, a.capacita, a.descr_vaso FROM gen_vasi_vinari_ana AS a " + where);
             PrintWriter w = new PrintWriter(f, StandardCharsets.UTF_8)) {
            while (rs.next()) {
                w.print(icqrf + ";" + rs.getString(1) + ";" + rs.getString(2) + ";" + rs.getString(3) + ";"
                        + String.valueOf(rs.getString(4)).replace(';', ',') + "\r\n");
                n++;
            }
        }
        if (n == 0) {
            f.delete();
            return "#ERR: nessun vaso selezionato";
        }
        return f.getAbsolutePath();
    }
}
