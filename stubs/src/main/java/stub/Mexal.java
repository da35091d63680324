/*
 * Part of the stand-in for the Sk1/WBS server (see Sk1Server): stands in for the Mexal ERP, an outside
 * host the real server links to. It keeps what the client writes (articles, documents, lots) in its own
 * mx_* tables in its own database (setting mx.db, default wbs_mx), created at start, seeded from
 * mx_seed.sql (setting mx.seed) while they are empty, and answers reads from them. The shaker (mdsZAPPER) state lives in memory, STARTED at
 * start as a running ERP link would be.
 */
package stub;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the ERP commands that Sk1Server.dispatch forwards as SQL on the mx_* tables. Each request
 * gets a fresh connection from connect(), which switches the catalog to the mx.db database, so
 * init must run first for that database and its tables to exist. Arguments are split with
 * Sk1Server.rsplit, so the JSON or text in the first part may itself hold "#@". Replies are either
 * JSON arrays from Db.query or single "#OK:"/"#ERR:" lines. The shaker state is one volatile flag
 * shared by all request threads and changed only by START and STOP. createDoc works in one
 * transaction: a positive numero deletes the old header, whose lines go with it through ON DELETE
 * CASCADE, and then reuses that number; otherwise the number is MAX+1 read with SELECT ... FOR
 * UPDATE. Lines that carry a lotto also insert that lot if it is missing. deleteDoc deletes each
 * listed header and names every one not found, for example " B 1/7".
 */
public class Mexal {

    static volatile boolean started = true;

    static final String[] TABLES = {
        "CREATE TABLE IF NOT EXISTS mx_articoli (azienda VARCHAR(20) NOT NULL, codice VARCHAR(60) NOT NULL,"
            + " descrizione VARCHAR(255) NOT NULL DEFAULT '', iva VARCHAR(10) NOT NULL DEFAULT '', um VARCHAR(10) NOT NULL DEFAULT '',"
            + " cod_alt VARCHAR(60) NOT NULL DEFAULT '', pre_cancellato INT NOT NULL DEFAULT 0, PRIMARY KEY (azienda, codice))",
        "CREATE TABLE IF NOT EXISTS mx_lotti (azienda VARCHAR(20) NOT NULL, cod_art VARCHAR(60) NOT NULL, lotto VARCHAR(60) NOT NULL,"
            + " data DATE, PRIMARY KEY (azienda, cod_art, lotto))",
        "CREATE TABLE IF NOT EXISTS mx_clienti (azienda VARCHAR(20) NOT NULL, codice VARCHAR(60) NOT NULL, tipo CHAR(1) NOT NULL,"
            + " descrizione VARCHAR(255) NOT NULL DEFAULT '', PRIMARY KEY (azienda, codice))",
        "CREATE TABLE IF NOT EXISTS mx_magazzini (azienda VARCHAR(20) NOT NULL, codice INT NOT NULL,"
            + " descrizione VARCHAR(255) NOT NULL DEFAULT '', PRIMARY KEY (azienda, codice))",
        "CREATE TABLE IF NOT EXISTS mx_sottoaziende (azienda VARCHAR(20) NOT NULL, id_sottoaz INT NOT NULL,"
            + " descr_sottoaz VARCHAR(255) NOT NULL DEFAULT '', PRIMARY KEY (azienda, id_sottoaz))",
        "CREATE TABLE IF NOT EXISTS mx_documenti (id INT AUTO_INCREMENT PRIMARY KEY, azienda VARCHAR(20) NOT NULL,"
            + " sottaz VARCHAR(20), sigla VARCHAR(10) NOT NULL, serie INT NOT NULL, numero INT NOT NULL, data DATE, tip_put INT,"
            + " causale INT, cod_cli VARCHAR(60), nota VARCHAR(255), mag_da INT, mag_a INT, cod_pag INT,"
            + " UNIQUE KEY (azienda, sigla, serie, numero))",
        "CREATE TABLE IF NOT EXISTS mx_righe (id INT AUTO_INCREMENT PRIMARY KEY, id_doc INT NOT NULL, tipo_riga VARCHAR(5),"
            + " cod_art VARCHAR(60), um VARCHAR(10), qta DOUBLE, prz DOUBLE, sconto VARCHAR(20), iva VARCHAR(10), riga_desc VARCHAR(255),"
            + " descrizione VARCHAR(255), magr_da INT, magr_a INT, lotto VARCHAR(60), lotto_qta DOUBLE,"
            + " FOREIGN KEY (id_doc) REFERENCES mx_documenti (id) ON DELETE CASCADE)"
    };

    /** A connection whose default database is the ERP's own (setting mx.db, default wbs_mx). */
    static Connection connect() throws Exception {
        Connection c = Db.connect();
        c.setCatalog(Sk1Server.get("mx.db", "wbs_mx"));
        return c;
    }

    static void init() throws Exception {
        String db = Sk1Server.get("mx.db", "wbs_mx");
        if (!db.matches("\\w+")) {
            throw new IllegalArgumentException("mx.db non valido: " + db);
        }
        try (Connection c0 = Db.connect(); Statement s0 = c0.createStatement()) {
            s0.execute("CREATE DATABASE IF NOT EXISTS " + db);
        }
        try (Connection c = connect()) {
            try (Statement s = c.createStatement()) {
                for (String t : TABLES) {
                    s.execute(t);
                }
            }
            JSONObject n = Db.query(c, "SELECT (SELECT COUNT(*) FROM mx_articoli) + (SELECT COUNT(*) FROM mx_clienti)"
                    + " + (SELECT COUNT(*) FROM mx_magazzini) + (SELECT COUNT(*) FROM mx_sottoaziende) AS n").getJSONObject(0);
            File seed = Sk1Server.file("mx.seed", "mx_seed.sql");
            if (n.getInt("n") == 0 && seed.isFile()) {
                System.out.println("sk1-stub: ERP seed, " + Db.runScript(c, seed) + " statements from " + seed);
            }
        }
    }

    static String command(String cmd, String arg) throws Exception {
        if (cmd.equals("mdsZAPPER")) {
            if (arg.equals("START")) {
                started = true;
            } else if (arg.equals("STOP")) {
                started = false;
            } else if (!arg.equals("STATUS")) {
                return "#ERR: comando mdsZAPPER sconosciuto: " + arg;
            }
            return started ? "STARTED" : "STOPPED";
        }
        try (Connection c = connect()) {
            switch (cmd) {
                case "mxSelectArti": {
                    // text#@az#@saz: the exact code match comes last (the client keeps the last row)
                    String[] p = Sk1Server.rsplit(arg, 3);
                    return Db.query(c, "SELECT descrizione, codice, iva, um, cod_alt FROM mx_articoli WHERE azienda=? AND pre_cancellato=0"
                            + " AND (codice LIKE CONCAT('%',?,'%') OR descrizione LIKE CONCAT('%',?,'%')) ORDER BY codice=?, codice",
                            p[1], p[0], p[0], p[0]).toString();
                }
                case "mxSelectCli": {
                    String[] p = Sk1Server.rsplit(arg, 3);
                    JSONObject o = new JSONObject(p[0]);
                    String text = o.getJSONArray("testata").getJSONObject(0).optString("text");
                    String tipo = o.getJSONArray("corpo").getJSONObject(0).optString("tipo");
                    return Db.query(c, "SELECT codice, descrizione FROM mx_clienti WHERE azienda=? AND tipo=?"
                            + " AND (codice LIKE CONCAT('%',?,'%') OR descrizione LIKE CONCAT('%',?,'%')) ORDER BY descrizione",
                            p[1], tipo, text, text).toString();
                }
                case "mxSelectMag":
                    return Db.query(c, "SELECT codice, descrizione FROM mx_magazzini WHERE azienda=? ORDER BY codice",
                            Sk1Server.rsplit(arg, 2)[0]).toString();
                case "mxGetSottoAzie":
                    return Db.query(c, "SELECT id_sottoaz, descr_sottoaz FROM mx_sottoaziende WHERE azienda=? ORDER BY id_sottoaz",
                            arg.trim()).toString();
                case "mxGetLotto": {
                    String[] p = Sk1Server.rsplit(arg, 3);
                    return Db.query(c, "SELECT lotto FROM mx_lotti WHERE azienda=? AND cod_art=? ORDER BY data DESC, lotto", p[1], p[0]).toString();
                }
                case "mxCreaLotto": {
                    // az#@saz#@yyyyMMdd#@lotto#@codArt
                    String[] p = Sk1Server.rsplit(arg, 5);
                    Db.update(c, "INSERT INTO mx_lotti (azienda, cod_art, lotto, data) VALUES (?,?,?,STR_TO_DATE(?,'%Y%m%d'))"
                            + " ON DUPLICATE KEY UPDATE data=VALUES(data)", p[0], p[4], p[3], p[2]);
                    return "#OK: lotto " + p[3] + " creato per " + p[4];
                }
                case "InsertAnaArticolo": {
                    String[] p = Sk1Server.rsplit(arg, 3);
                    JSONObject a = new JSONObject(p[0]).getJSONArray("corpo").getJSONObject(0);
                    Db.update(c, "INSERT INTO mx_articoli (azienda, codice, descrizione, iva, um, cod_alt) VALUES (?,?,?,?,?,?)"
                            + " ON DUPLICATE KEY UPDATE descrizione=VALUES(descrizione), iva=VALUES(iva), um=VALUES(um),"
                            + " cod_alt=VALUES(cod_alt), pre_cancellato=0",
                            p[1], a.getString("cod_art"), a.optString("descr_art"), a.optString("iva_art"), a.optString("um_art"), a.optString("codAlt"));
                    return "#OK: articolo " + a.getString("cod_art") + " inserito";
                }
                case "DeletePreAnaArticolo": {
                    // codice#@az#@saz#@S (mark pre-deleted) / N (restore)
                    String[] p = Sk1Server.rsplit(arg, 4);
                    int n = Db.update(c, "UPDATE mx_articoli SET pre_cancellato=? WHERE azienda=? AND codice=?",
                            p[3].equals("S") ? 1 : 0, p[1], p[0]);
                    return n == 0 ? "#ERR: articolo " + p[0] + " non trovato" : "#OK: articolo " + p[0] + (p[3].equals("S") ? " precancellato" : " ripristinato");
                }
                case "createGESTDoc":
                    return createDoc(c, Sk1Server.rsplit(arg, 2));
                case "deleteGESTDoc":
                    return deleteDoc(c, Sk1Server.rsplit(arg, 3));
                default:
                    return "#ERR: comando sconosciuto: " + cmd;
            }
        }
    }

    /** createGESTDoc#@json#@az: numero 0 = a new document with the next number of its sigla/serie, else replaces that one. */
    static String createDoc(Connection c, String[] p) throws Exception {
        JSONObject o = new JSONObject(p[0]);
        JSONObject t = o.getJSONArray("testata").getJSONObject(0);
        String az = p[1];
        String sigla = t.getString("sigla");
        int serie = (int) t.getDouble("serie");
        int numero = (int) t.optDouble("numero", 0);
        c.setAutoCommit(false);
        try {
            if (numero > 0) {
                Db.update(c, "DELETE FROM mx_documenti WHERE azienda=? AND sigla=? AND serie=? AND numero=?", az, sigla, serie, numero);
            } else {
                numero = Db.query(c, "SELECT IFNULL(MAX(numero),0)+1 AS n FROM mx_documenti WHERE azienda=? AND sigla=? AND serie=? FOR UPDATE",
                        az, sigla, serie).getJSONObject(0).getInt("n");
            }
            Db.update(c, "INSERT INTO mx_documenti (azienda, sottaz, sigla, serie, numero, data, tip_put, causale, cod_cli, nota, mag_da, mag_a, cod_pag)"
                    + " VALUES (?,?,?,?,?,STR_TO_DATE(?,'%Y%m%d'),?,?,?,?,?,?,?)",
                    az, t.optString("sottaz"), sigla, serie, numero, t.optString("data"), t.optInt("tip_put"), t.optInt("causale"),
                    t.optString("cod_cli"), t.optString("nota"), (int) t.optDouble("mag_da", 0), (int) t.optDouble("mag_a", 0),
                    (int) t.optDouble("cod_pag", 0));
            int id = Db.query(c, "SELECT LAST_INSERT_ID() AS id").getJSONObject(0).getInt("id");
            JSONArray corpo = o.optJSONArray("corpo");
            for (int i = 0; corpo != null && i < corpo.length(); i++) {
                JSONObject r = corpo.getJSONObject(i);
                Db.update(c, "INSERT INTO mx_righe (id_doc, tipo_riga, cod_art, um, qta, prz, sconto, iva, riga_desc, descrizione, magr_da, magr_a, lotto, lotto_qta)"
                        + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                        id, r.optString("tipo_riga"), r.optString("cod_art"), r.optString("um"), r.optDouble("qta", 0), r.optDouble("prz", 0),
                        r.optString("sconto"), r.optString("iva"), r.optString("riga_desc"), r.optString("descrizione"),
                        (int) r.optDouble("magr_da", 0), (int) r.optDouble("magr_a", 0), r.optString("lotto"), r.optDouble("lotto_qta", 0));
                if (!r.optString("lotto").isEmpty()) {
                    Db.update(c, "INSERT IGNORE INTO mx_lotti (azienda, cod_art, lotto, data) VALUES (?,?,?,STR_TO_DATE(?,'%Y%m%d'))",
                            az, r.optString("cod_art"), r.optString("lotto"), t.optString("data"));
                }
            }
            c.commit();
            return String.valueOf(numero);
        } catch (Exception e) {
            c.rollback();
            throw e;
        }
    }

    /** deleteGESTDoc#@{"testata":[{sigla,serie,numero,data,cod_cli},...]}#@az#@saz */
    static String deleteDoc(Connection c, String[] p) throws Exception {
        JSONArray t = new JSONObject(p[0]).getJSONArray("testata");
        StringBuilder missing = new StringBuilder();
        int n = 0;
        for (int i = 0; i < t.length(); i++) {
            JSONObject d = t.getJSONObject(i);
            String sigla = d.getString("sigla");
            int serie = (int) d.getDouble("serie");
            int numero = (int) d.getDouble("numero");
            int k = Db.update(c, "DELETE FROM mx_documenti WHERE azienda=? AND sigla=? AND serie=? AND numero=?", p[1], sigla, serie, numero);
            if (k == 0) {
                missing.append(' ').append(sigla).append(' ').append(serie).append('/').append(numero);
            }
            n += k;
        }
        return missing.length() > 0 ? "#ERR: DOCUMENTO NON TROVATO:" + missing : "#OK: " + n + " documenti cancellati";
    }
}
