/*
 * Part of the stand-in for the Sk1/WBS server (see Sk1Server): the database jobs the real server does
 * for the client: dbInteraction (the client's own SQL, run on MariaDB), the per-user vinification
 * table, db_release, ImportTabelleEsterne and the product CSV import sent on the upload port.
 */
package stub;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class Db {

    static final String DEFAULT_URL = "jdbc:mariadb://127.0.0.1:3306/wbs";

    /** A new connection with a lax sql_mode (loose GROUP BY, zero dates, '' for numbers). */
    static Connection connect() throws SQLException {
        Properties p = new Properties();
        p.setProperty("user", Sk1Server.get("db.user", "wbs"));
        p.setProperty("password", Sk1Server.get("db.password", "wbs"));
        p.setProperty("tinyInt1isBit", "false");
        Connection c = DriverManager.getConnection(Sk1Server.get("db.url", DEFAULT_URL), p);
        try (Statement s = c.createStatement()) {
            s.execute("SET SESSION sql_mode=''");
        }
        return c;
    }

    /**
     * Rows as the client reads them: keys are lower-cased column labels, every value a string, NULL as "null".
     * A zero date (the stored form of an empty date) reads as NULL: the screens parse any date that is not
     * "null" (e.g. data_doc_giustificativo when an operation is opened for modification).
     */
    static JSONArray rows(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        JSONArray out = new JSONArray();
        while (rs.next()) {
            JSONObject r = new JSONObject();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String v = rs.getString(i);
                int t = md.getColumnType(i);
                if (v != null && v.startsWith("0000-00-00") && (t == Types.DATE || t == Types.TIMESTAMP)) {
                    v = null;
                }
                r.put(md.getColumnLabel(i).toLowerCase(), v == null ? "null" : v);
            }
            out.put(r);
        }
        return out;
    }

    static JSONArray query(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rows(rs);
            }
        }
    }

    static int update(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        }
    }

    /** dbInteraction#@{"testata":[{"0":{strSQL,tipo_ins,valore,transaction,...},"1":...}, ...copies]} */
    static String interaction(String json) {
        try {
            JSONArray testata = new JSONObject(json).getJSONArray("testata");
            if (testata.length() == 0) {
                return "[]";
            }
            JSONObject all = testata.getJSONObject(0);
            List<String> keys = new ArrayList<>(all.keySet());
            keys.sort(Comparator.comparingInt(Integer::parseInt));
            boolean tx = keys.size() > 0 && "ON".equalsIgnoreCase(all.getJSONObject(keys.get(0)).optString("transaction"));
            try (Connection c = connect()) {
                c.setAutoCommit(!tx);
                try {
                    JSONArray last = new JSONArray();
                    for (String k : keys) {
                        JSONObject st = all.getJSONObject(k);
                        String sql = st.getString("strSQL");
                        try (PreparedStatement ps = c.prepareStatement(sql)) {
                            bind(c, ps, sql, st.optJSONArray("tipo_ins"), st.optJSONArray("valore"));
                            if (ps.execute()) {
                                try (ResultSet rs = ps.getResultSet()) {
                                    last = rows(rs);
                                }
                            }
                        }
                    }
                    if (tx) {
                        c.commit();
                    }
                    return last.toString();
                } catch (Exception e) {
                    if (tx) {
                        c.rollback();
                    }
                    throw e;
                }
            }
        } catch (Exception e) {
            return "#ERR: " + e.getMessage();
        }
    }

    /** Binds the values to the statement's placeholders; "@name" means the session variable of that name. */
    static void bind(Connection c, PreparedStatement ps, String sql, JSONArray tipi, JSONArray valori) throws SQLException {
        int n = Math.min(countParams(sql), valori == null ? 0 : valori.length());
        for (int i = 0; i < n; i++) {
            int idx = i + 1;
            String v = valori.isNull(i) ? null : valori.get(i).toString();
            String tipo = tipi != null && i < tipi.length() && !tipi.isNull(i) ? tipi.get(i).toString() : "";
            if (v != null && v.matches("@[A-Za-z_][A-Za-z0-9_]*")) {
                Object var;
                try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT " + v)) {
                    rs.next();
                    var = rs.getObject(1);
                }
                if (var == null) {
                    ps.setNull(idx, Types.VARCHAR);
                } else {
                    ps.setObject(idx, var);
                }
            } else if (v == null) {
                ps.setNull(idx, Types.VARCHAR);
            } else if (tipo.equals("int") || tipo.equals("double")) {
                BigDecimal d;
                try {
                    d = v.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.trim());
                } catch (NumberFormatException e) {
                    ps.setString(idx, v);
                    continue;
                }
                if (tipo.equals("int")) {
                    ps.setLong(idx, d.longValue());
                } else {
                    ps.setDouble(idx, d.doubleValue());
                }
            } else if (tipo.equals("date")) {
                ps.setString(idx, v.trim().isEmpty() ? "0000-00-00" : v);
            } else {
                ps.setString(idx, v);
            }
        }
    }

    /** Number of ? placeholders outside quotes and comments. */
    static int countParams(String sql) {
        int n = 0;
        char q = 0;
        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            if (q != 0) {
                if (ch == '\\' && q != '`') {
                    i++;
                } else if (ch == q) {
                    q = 0;
                }
            } else if (ch == '\'' || ch == '"' || ch == '`') {
                q = ch;
            } else if (ch == '#' || (ch == '-' && sql.startsWith("-- ", i))) {
                int e = sql.indexOf('\n', i);
                i = e < 0 ? sql.length() : e;
            } else if (ch == '/' && sql.startsWith("/*", i)) {
                int e = sql.indexOf("*/", i + 2);
                i = e < 0 ? sql.length() : e + 1;
            } else if (ch == '?') {
                n++;
            }
        }
        return n;
    }

    /**
     * CreaTabellaTemporaneaTempUtente#@{"testata":[{azienda,sotto_az,icqrf,cod_committente,utente,dadata,adata,dadatavin,adatavin}]}:
     * (re)builds table_<utente> with the movements of the vinification operations (pressing PI, racking SV,
     * lees separation SF) of that company context, dated inside both ranges.
     */
    static String creaTabellaUtente(String json) throws Exception {
        JSONObject t = new JSONObject(json).getJSONArray("testata").getJSONObject(0);
        String table = "table_" + t.getString("utente").toLowerCase();
        if (!table.matches("[a-z0-9_]+")) {
            return "#ERR: nome utente non valido per una tabella: " + t.getString("utente");
        }
        try (Connection c = connect()) {
            try (Statement s = c.createStatement()) {
                s.execute("DROP TABLE IF EXISTS " + table);
                s.execute("CREATE TABLE " + table + " (id INT AUTO_INCREMENT PRIMARY KEY, invio_sian_id INT, data_oper DATE,"
                        + " cod_oper VARCHAR(20), sigla VARCHAR(20), num_doc VARCHAR(60), cod_tipo_vino VARCHAR(60), descrizione VARCHAR(255),"
                        + " annata VARCHAR(20), num_prot_ido VARCHAR(60), ente_cert VARCHAR(255), data_ido DATE, qta DOUBLE,"
                        + " cod_mx VARCHAR(60), cod_clifor VARCHAR(60), sian_cat_prodotto VARCHAR(20), sian_cod_stato_fisico VARCHAR(20),"
                        + " litri DOUBLE, progr INT)");
            }
            int n = update(c, "INSERT INTO " + table + " (invio_sian_id,data_oper,cod_oper,sigla,num_doc,cod_tipo_vino,descrizione,annata,"
                    + "num_prot_ido,ente_cert,data_ido,qta,cod_mx,cod_clifor,sian_cat_prodotto,sian_cod_stato_fisico,litri) "
                    + "SELECT o.invio_sian_id,o.data_oper,o.cod_oper,o.mx_doc_sigla,"
                    + "IF(o.mx_doc_num<>0,CONCAT(o.mx_doc_ser,'/',o.mx_doc_num),o.numero_doc_giustificativo),"
                    + "m.cod_tipo_vino,p.descrizione,p.sian_annata,m.num_prot_ido,m.ente_cert,m.data_ido,m.qta,m.cod_prod_mx,"
                    + "o.mx_doc_clifor,p.sian_cat_prodotto,p.sian_cod_stato_fisico,m.litri "
                    + "FROM c_operazioni o JOIN c_movimenti m ON m.id_oper=o.id "
                    + "LEFT JOIN gen_tipo_vino_ana p ON p.codice=m.cod_tipo_vino AND p.azienda=m.azienda AND p.sotto_az=m.sotto_az"
                    + " AND p.icqrf=m.icqrf AND p.cod_committente=m.cod_committente "
                    + "WHERE o.azienda=? AND o.sotto_az=? AND o.icqrf=? AND o.cod_committente=? AND o.cod_oper IN ('PI','SV','SF')"
                    + " AND o.data_oper BETWEEN ? AND ? AND o.data_oper BETWEEN ? AND ? ORDER BY o.data_oper,o.id,m.id",
                    t.optString("azienda"), t.optString("sotto_az"), t.optString("icqrf"), t.optString("cod_committente"),
                    t.optString("dadata"), t.optString("adata"), t.optString("dadatavin"), t.optString("adatavin"));
            update(c, "UPDATE " + table + " SET progr=id");
            return "#OK: " + table + " " + n;
        }
    }

    static String release() throws SQLException {
        try (Connection c = connect()) {
            return c.getCatalog() + " - " + c.getMetaData().getDatabaseProductName() + " " + c.getMetaData().getDatabaseProductVersion();
        }
    }

    /** Runs a SQL file (statements end with ';' at the end of a line, "--" lines are comments). */
    static int runScript(Connection c, File f) throws Exception {
        int n = 0;
        StringBuilder sb = new StringBuilder();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().startsWith("--")) {
                continue;
            }
            sb.append(line).append('\n');
            if (line.trim().endsWith(";")) {
                try (Statement s = c.createStatement()) {
                    s.execute(sb.toString().trim().replaceAll(";$", ""));
                }
                sb.setLength(0);
                n++;
            }
        }
        return n;
    }

    /** ImportTabelleEsterne: runs the import script named by the setting import.esterne.sql, in one transaction. */
    static String importTabelleEsterne() throws Exception {
        if (Sk1Server.get("import.esterne.sql", "").isEmpty()) {
            return "#OK: nessuna tabella esterna configurata (import.esterne.sql)";
        }
        File f = Sk1Server.file("import.esterne.sql", "");
        try (Connection c = connect()) {
            c.setAutoCommit(false);
            try {
                int n = runScript(c, f);
                c.commit();
                return "#OK: " + n + " istruzioni eseguite da " + f.getName();
            } catch (Exception e) {
                c.rollback();
                throw e;
            }
        }
    }

    /**
     * IMPORT_ANAG_PRODOTTI upload: a CSV whose first line names gen_tipo_vino_ana columns (';' or ',' separated),
     * one product per following line; all rows in one transaction.
     */
    static String importProdotti(File f) throws Exception {
        List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        lines.removeIf(l -> l.trim().isEmpty());
        if (lines.isEmpty()) {
            return "#ERR: file vuoto";
        }
        String head = lines.get(0).replace("\uFEFF", "");
        String sep = head.contains(";") ? ";" : ",";
        String[] cols = split(head, sep);
        try (Connection c = connect()) {
            Set<String> known = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT * FROM gen_tipo_vino_ana LIMIT 0")) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    known.add(rs.getMetaData().getColumnName(i));
                }
            }
            StringBuilder names = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            for (String col : cols) {
                if (!known.contains(col) || col.equalsIgnoreCase("id")) {
                    return "#ERR: colonna sconosciuta in intestazione: " + col;
                }
                names.append(names.length() > 0 ? "," : "").append('`').append(col.toLowerCase()).append('`');
                marks.append(marks.length() > 0 ? "," : "").append('?');
            }
            c.setAutoCommit(false);
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO gen_tipo_vino_ana (" + names + ") VALUES (" + marks + ")")) {
                for (int r = 1; r < lines.size(); r++) {
                    String[] v = split(lines.get(r), sep);
                    for (int i = 0; i < cols.length; i++) {
                        ps.setString(i + 1, i < v.length ? v[i] : "");
                    }
                    ps.executeUpdate();
                }
                c.commit();
            } catch (Exception e) {
                c.rollback();
                throw e;
            }
            return "#OK: " + (lines.size() - 1) + " prodotti importati";
        }
    }

    /** One CSV line: fields split at sep, a field in double quotes may hold sep and "" for a quote. */
    static String[] split(String line, String sep) {
        List<String> out = new ArrayList<>();
        StringBuilder f = new StringBuilder();
        boolean q = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (q && ch == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                f.append('"');
                i++;
            } else if (ch == '"') {
                q = !q;
            } else if (!q && ch == sep.charAt(0)) {
                out.add(f.toString().trim());
                f.setLength(0);
            } else {
                f.append(ch);
            }
        }
        out.add(f.toString().trim());
        return out.toArray(new String[0]);
    }
}
