/*
 * Part of the stand-in for the Sk1/WBS server (see Sk1Server): stands in for the outside web pages the
 * client reads with Java's HTTP stack. The client is started with -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=<proxy.port>, so its requests for those URLs come here: the two news pages (items from
 * the data file named by the setting news.file) and the SIAN stock report ReportGiacenzeWBS.aspx, computed
 * from the register's movements of the ICQRF in the URL. Any other URL: 404.
 */
package stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An HTTP server on the given port sends every request to handle on a cached thread pool. handle
 * keys each page by host plus path, taking the host from the absolute URI a proxied request
 * carries or else from the Host header with its port cut off, and picks a page builder by exact
 * match. The query string is not part of that key. Each builder returns a whole HTML string. send
 * encodes it as UTF-8 and gives the byte count as its length. An exception from a builder, such as
 * a failed read of the data file, which is read again on every news request, becomes a 500 page
 * with the escaped message. The stock report splits the query with params and runs one grouped SQL
 * query through Db. It writes a header line and then one "<br/>"-prefixed record per product whose
 * stock is not zero. field turns semicolons into commas and angle brackets and line breaks into
 * spaces, so the client's split keeps its shape. Errors in the report stay in a 200 body as an
 * ERRORE line.
 */
public class WebProxy {

    static void start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(port), 0);
        s.createContext("/", WebProxy::handle);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            }
            String page = host + uri.getPath();
            String body;
            if (page.equals("www.news-vendor.example/news") || page.equals("vendor.example/news")) {
                body = news("vendor");
            } else if (page.equals("www.sian.it/portale-mipaaf/archivioNotizie.jsp")) {
                body = news("sian");
            } else if (page.equals("reports.vendor.example/wbs/ReportGiacenzeWBS.aspx")
                    || page.equals("reports-test.vendor.example/wbs/ReportGiacenzeWBS.aspx")) {
                body = giacenze(params(uri.getRawQuery()));
            } else {
                send(ex, 404, "<html><body>404 Not Found: " + esc(uri.toString()) + "</body></html>\n");
                return;
            }
            send(ex, 200, body);
        } catch (Exception e) {
            send(ex, 500, "<html><body>500 " + esc(String.valueOf(e.getMessage())) + "</body></html>\n");
        }
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    static Map<String, String> params(String q) {
        Map<String, String> m = new HashMap<>();
        for (String kv : q == null ? new String[0] : q.split("&")) {
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * News items of one source from the data file: lines "source TAB dd/MM/yyyy TAB categories TAB title TAB text";
     * vendor rows in the producer page's shape (.cmsNewslistComp-row), sian rows as a.notizie-box links.
     */
    static String news(String source) throws IOException {
        List<String> lines = Files.readAllLines(Sk1Server.file("news.file", "news.tsv").toPath(), StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>News</title></head><body>\n");
        for (String l : lines) {
            String[] f = l.split("\t");
            if (l.startsWith("#") || f.length < 5 || !f[0].equals(source)) {
                continue;
            }
            if (source.equals("vendor")) {
                sb.append("<div class=\"cmsNewslistComp-row\"><div class=\"cmsFieldcategoriesComp\">").append(esc(f[2]))
                        .append("</div><div class=\"cmsFieldtitleComp\">").append(esc(f[1] + " " + f[3]))
                        .append("</div><div class=\"cmsFieldsummaryComp\">").append(esc(f[4])).append("</div></div>\n");
            } else {
                sb.append("<a class=\"notizie-box\" href=\"#\"><strong>").append(esc(f[1])).append("</strong> NEWS ")
                        .append(esc(f[3])).append(" - ").append(esc(f[4])).append("</a>\n");
            }
        }
        return sb.append("</body></html>\n").toString();
    }

    /** Header names of the stock report and the gen_tipo_vino_ana column each one shows ("" = none). */
    static final String[][] COLUMNS = {{"CodPrimario", "codice"}, {"CodSecondario", ""}, {"Categoria", "sian_cat_prodotto"},
        {"Annata", "sian_annata"}, {"StatoFisico", "sian_cod_stato_fisico"}, {"AttoCertificato", "sian_atto_certificato"},
        {"Biologico", "sian_biologico"}, {"Classificazione", "sian_classificazione"}, {"Colore", "sian_colore"},
        {"DopIgp", "sian_codice_dop_igp"}, {"Ebacchus", "sian_cod_ebac"}, {"Partita", "sian_cod_partita_gg_inv"},
        {"Sottozona", "sian_cod_sottozona"}, {"Vigna", "sian_cod_vigna"}, {"ZonaViticola", "sian_cod_zona_viticola"},
        {"NumIdo", ""}, {"DataIdo", ""}, {"MassaVolumica", "sian_massa_volumica"}, {"Menzioni", "sian_menzioni"},
        {"OrigineUve", "sian_origine_uve"}, {"PaesiProvenienza", "sian_paese_provenienza"},
        {"PraticheEnologiche", "sian_pratiche_eno"}, {"Provenienza", "sian_paese"}, {"Varieta", "sian_varieta"},
        {"PercVarieta", "sian_perc_varieta"}};

    /**
     * ReportGiacenzeWBS.aspx?icqrf=..&data=yyyy-MM-dd: stock per product at that date (SUM of its movements)
     * of every company of the ICQRF, with the product's SIAN attributes. The client reads the line that holds
     * "CodPrimario": records split by "<br/>", fields by ';', the 4th field "annata (percentage)".
     */
    static String giacenze(Map<String, String> p) {
        StringBuilder sb = new StringBuilder("<html><head><title>ReportGiacenzeWBS</title></head><body>\n");
        String icqrf = p.getOrDefault("icqrf", "").trim();
        String data = p.getOrDefault("data", "").trim();
        try {
            LocalDate.parse(data);
            if (icqrf.isEmpty()) {
                throw new IllegalArgumentException("parametro icqrf mancante");
            }
            StringBuilder cols = new StringBuilder();
            for (String[] c : COLUMNS) {
                if (!c[1].isEmpty() && !c[1].equals("codice")) {
                    cols.append(", IFNULL(MAX(t.").append(c[1]).append("),'') AS ").append(c[1]);
                }
            }
            JSONArray rows;
            try (Connection c = Db.connect()) {
                rows = Db.query(c, "SELECT m.cod_tipo_vino AS codice, IFNULL(MAX(t.sian_annata_percentuale),0) AS perc" + cols
                        + ", ROUND(SUM(m.qta),3) AS giacenza FROM c_movimenti m JOIN c_operazioni o ON o.id=m.id_oper"
                        + " LEFT JOIN gen_tipo_vino_ana t ON t.codice=m.cod_tipo_vino AND t.azienda=m.azienda AND t.sotto_az=m.sotto_az"
                        + " AND t.icqrf=m.icqrf AND t.cod_committente=m.cod_committente"
                        + " WHERE m.icqrf=? AND o.data_oper<=? GROUP BY m.cod_tipo_vino HAVING giacenza<>0 ORDER BY codice",
                        icqrf, data);
            }
            for (String[] col : COLUMNS) {
                sb.append(col[0]).append(';');
            }
            sb.append("Giacenza");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                sb.append("<br/>");
                for (String[] col : COLUMNS) {
                    sb.append(col[1].isEmpty() ? "" : field(r.getString(col[1])));
                    sb.append(col[0].equals("Annata") ? " (" + r.getString("perc") + ");" : ";");
                }
                sb.append(r.getString("giacenza"));
            }
        } catch (Exception e) {
            sb.append("ERRORE: ").append(field(String.valueOf(e.getMessage())));
        }
        return sb.append("\n</body></html>\n").toString();
    }

    static String field(String s) {
        return s.replace(';', ',').replace('<', ' ').replace('>', ' ').replace('\n', ' ').replace('\r', ' ');
    }
}
