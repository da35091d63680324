/*
 * Runs the SIAN jobs off the FX thread behind a progress window. The jobs read the SIAN stock
 * report over HTTP, compare it with the register's products, link products automatically, rank
 * SIAN candidates for one product, or write the SIAN export file. Each public run method hands a
 * Task to avvia, which binds the progress bar, starts a thread and, through chiudi, stores the
 * Task's text result in dataSelect and closes the window. Database access goes through richiesta,
 * which wraps one parameterized statement for the server, and through leggi, which turns an error
 * reply into an exception. A second job on the same window would overwrite copyWorker, and the
 * first job to finish closes the window.
 */
package vin.controller;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static vin.controller.FXMLDocumentController.GLOBAL_AZIENDA;
import static vin.controller.FXMLDocumentController.GLOBAL_CODCOMM;
import static vin.controller.FXMLDocumentController.GLOBAL_ICQRF;
import static vin.controller.FXMLDocumentController.GLOBAL_IP;
import static vin.controller.FXMLDocumentController.GLOBAL_PORT;
import static vin.controller.FXMLDocumentController.GLOBAL_SOTTOAZZ;
import static vin.controller.FXMLDocumentController.jsonUtil;
import static vin.controller.FXMLDocumentController.sk1Comm;
import static vin.controller.FXMLDocumentController.util;

/**
 * Progress window (ProgressBarConfrontaSIAN.fxml) of the SIAN exchanges. The caller starts one job
 * before showing the window; the job runs in a Task and, when it ends, stores its result in
 * dataSelect and closes the window, so showAndWait returns and the caller reads getDataSelect().
 * Errors come back as text containing "#ERR:".
 */
public class ProgressBarConfrontaSIAN {

    @FXML
    private Label label_text;

    @FXML
    private ProgressBar progressbar;

    /** "TEST" or "REALE": which SIAN stock report is read. */
    String variabile = "";

    /**
     * Stays "" until the job ends, then holds the JSON text, an "#OK:" message or an "#ERR:"
     * message.
     */
    String dataSelect = "";

    /** SIAN stock per SIAN product code, filled by runWork. */
    HashMap<String, Double> dataHashMapSelect = new HashMap<String, Double>();

    /**
     * The running job; the success and failure handlers read its value and its exception.
     */
    Task<String> copyWorker;

    /**
     * Columns of the SIAN stock report, found by their header name, and the key each one fills.
     * The report is one line: records separated by "<br/>", fields by ";", the first record is the
     * header. Annata holds "value (percentage)".
     */
    static final String[][] COLONNE_SIAN = {
        {"CodPrimario", "cod_primario"},
        {"CodSecondario", "codice"},
        {"Categoria", "sian_cat_prodotto"},
        {"Annata", "sian_annata"},
        {"StatoFisico", "sian_cod_stato_fisico"},
        {"AttoCertificato", "sian_atto_certificato"},
        {"Biologico", "sian_biologico"},
        {"Classificazione", "sian_classificazione"},
        {"Colore", "sian_colore"},
        {"DopIgp", "sian_codice_dop_igp"},
        {"Ebacchus", "sian_cod_ebac"},
        {"Partita", "sian_cod_partita_gg_inv"},
        {"Sottozona", "sian_cod_sottozona"},
        {"Vigna", "sian_cod_vigna"},
        {"ZonaViticola", "sian_cod_zona_viticola"},
        {"NumIdo", "num_ido"},
        {"DataIdo", "data_ido"},
        {"MassaVolumica", "sian_massa_volumica"},
        {"Menzioni", "sian_menzioni"},
        {"OrigineUve", "sian_origine_uve"},
        {"PaesiProvenienza", "sian_paese_provenienza"},
        {"PraticheEnologiche", "sian_pratiche_eno"},
        {"Provenienza", "sian_paese"},
        {"Varieta", "sian_varieta"},
        {"PercVarieta", "sian_perc_varieta"},
        {"Giacenza", "giacenza"}};

    /** Product attributes (gen_tipo_vino_ana columns) compared between SIAN and WBS products. */
    static final String[] ATTRIBUTI = {"sian_cat_prodotto", "sian_cod_stato_fisico", "sian_atto_certificato",
        "sian_annata", "sian_annata_percentuale", "sian_biologico", "sian_classificazione", "sian_colore",
        "sian_codice_dop_igp", "sian_cod_ebac", "sian_cod_partita_gg_inv", "sian_cod_sottozona", "sian_cod_vigna",
        "sian_cod_zona_viticola", "sian_massa_volumica", "sian_menzioni", "sian_origine_uve",
        "sian_paese_provenienza", "sian_pratiche_eno", "sian_paese", "sian_varieta", "sian_perc_varieta"};

    /** Fields of the operations file, one line per movement, after a header line with these names. */
    static final String[] CAMPI_OPERAZIONI = {"progressivo", "tipo_oper", "data_oper", "sian_cod_oper",
        "cod_esonero_deroga", "numero_doc_giustificativo", "data_doc_giustificativo", "mx_doc_sigla", "mx_doc_ser",
        "mx_doc_num", "mx_doc_data", "mx_doc_clifor", "rag_soc", "cod_fisc", "p_iva", "paese_iso",
        "cod_istat_prov_comume", "tipo_mov", "cod_tipo_vino", "qta", "litri", "confez", "num_prot_ido", "ente_cert",
        "data_ido", "tenore_zucchero", "titolo_alcol_tot", "titolo_alcol_pot", "titolo_alcol_eff", "perc_igp",
        "metodope", "trattamenti"};

    /** Fields of the opening-stock file (GI operations). */
    static final String[] CAMPI_GIACENZA = {"progressivo", "tipo_oper", "data_oper", "sian_cod_oper",
        "cod_tipo_vino", "qta", "litri", "confez", "num_prot_ido", "ente_cert", "data_ido"};

    /**
     * Must be set before runWork, runWorkAssocia or runMatchWBSSIAN; any value other than "TEST"
     * reads the real report.
     */
    public void setVariabile(String variabile) {
        this.variabile = variabile;
    }

    public String getDataSelect() {
        return dataSelect;
    }

    public HashMap<String, Double> getDataHashMapSelect() {
        return dataHashMapSelect;
    }

    /**
     * SIAN stock at alladata compared with the register's products: dataSelect gets one JSON row per
     * SIAN product (codice = SIAN code, codice_prod = the WBS codes linked to it in sian_comparatore,
     * joined by '|'), then one row per unlinked WBS product (codice empty); the stock map gets the
     * SIAN stock per SIAN code.
     */
    public void runWork(String alladata) {
        // The Task body runs on a background thread, and confronta replaces dataHashMapSelect from
        // there before the window closes.
        avvia("Lettura giacenze SIAN (" + variabile + ") in corso...", new Task<String>() {
            @Override
            protected String call() throws Exception {
                return confronta(alladata);
            }
        });
    }

    /**
     * Links each unlinked WBS product to the SIAN product of the stock report at alladata whose
     * attributes are all equal to its own, when there is exactly one (INSERT INTO sian_comparatore).
     */
    public void runWorkAssocia(String alladata) {
        avvia("Associazione codici SIAN in corso...", new Task<String>() {
            @Override
            protected String call() throws Exception {
                return associa(alladata);
            }
        });
    }

    /**
     * SIAN products of today's stock report that share at least one attribute with the WBS product,
     * best first; "esactly" holds the number of equal attributes.
     */
    public void runMatchWBSSIAN(String prodotto) {
        avvia("Ricerca codici SIAN per " + prodotto + " in corso...", new Task<String>() {
            @Override
            protected String call() throws Exception {
                return cercaSIAN(prodotto);
            }
        });
    }

    /**
     * Writes the SIAN file of the operations ids (tipo "GIACENZA": opening stock, else operations)
     * into <user.dir>/sian, numbers the operations not yet numbered and marks them sent
     * (invio_sian_id, invio_sian_data). flag "1" (MEXAL_INVIO_LOTTI_SCARICO) adds the lots of the
     * unloading movements. dataSelect gets "#OK:" and the message for the user.
     */
    public void doWorkGeneraFile(String dadata, String adata, String flag, List<String> ids, String tipo) {
        avvia("Generazione file SIAN in corso...", new Task<String>() {
            @Override
            protected String call() throws Exception {
                return generaFile(dadata, adata, flag, ids, tipo);
            }
        });
    }

    /**
     * Binds the progress bar to the Task, wires both outcomes to chiudi and starts the Task on a
     * new thread. The handlers run on the FX thread, so chiudi may touch the window.
     */
    private void avvia(String testo, Task<String> worker) {
        copyWorker = worker;
        label_text.setText(testo);
        progressbar.progressProperty().unbind();
        progressbar.progressProperty().bind(copyWorker.progressProperty());
        copyWorker.setOnSucceeded(event -> chiudi(copyWorker.getValue()));
        copyWorker.setOnFailed(event -> {
            Throwable ex = copyWorker.getException();
            String msg = ex.getMessage();
            // Errors already worded as "#ERR:..." (thrown by leggi and leggiReportSIAN) pass
            // through unchanged. Any other exception is prefixed, e.g. a NullPointerException
            // becomes "#ERR: java.lang.NullPointerException".
            chiudi(msg != null && msg.startsWith("#ERR:") ? msg : "#ERR: " + ex);
        });
        new Thread(copyWorker).start();
    }

    /**
     * Unbinding before closing leaves the progress bar free to be bound again. Closing the stage
     * is what ends the caller's wait, after which it reads dataSelect.
     */
    private void chiudi(String risultato) {
        dataSelect = risultato;
        progressbar.progressProperty().unbind();
        Stage stage = (Stage) label_text.getScene().getWindow();
        stage.close();
    }

    /**
     * Keys of righe are SIAN codes in report order, so each SIAN product yields one row however
     * many WBS products link to it. WBS-only rows are kept apart and appended at the end.
     */
    private String confronta(String alladata) throws Exception {
        LinkedHashMap<String, JSONObject> sian = leggiReportSIAN(alladata);
        JSONArray wbs = prodottiWBS(null);
        LinkedHashMap<String, JSONObject> righe = new LinkedHashMap<String, JSONObject>();
        HashMap<String, Double> giacenze = new HashMap<String, Double>();
        for (Map.Entry<String, JSONObject> entry : sian.entrySet()) {
            righe.put(entry.getKey(), riga(entry.getKey(), "", entry.getValue()));
            // Stock comes only from the report, so codes added below for linked products absent
            // from it get no entry in the map.
            giacenze.put(entry.getKey(), entry.getValue().getDouble("giacenza"));
        }
        List<JSONObject> soloWBS = new ArrayList<JSONObject>();
        for (int i = 0; i < wbs.length(); i++) {
            JSONObject prod = wbs.getJSONObject(i);
            String codice = testo(prod, "codice");
            String codsian = testo(prod, "codice_sian");
            if (codsian.equals("")) {
                // The deleted flag filters only unlinked products; a deleted product with a link
                // still appears through its SIAN code.
                if (!testo(prod, "cancellato").equals("1")) {
                    soloWBS.add(riga("", codice, prod));
                }
            } else if (!righe.containsKey(codsian)) {
                // Linked to a SIAN code that has no stock in the report.
                righe.put(codsian, riga(codsian, codice, prod));
            } else {
                // Several WBS products can link to one SIAN code, and each code is joined once.
                // E.g. with codice_prod "A|B", codice "B" is skipped because "|A|B|" contains
                // "|B|", while "C" gives "A|B|C". The bars on both sides stop "B" from matching
                // inside "AB".
                JSONObject r = righe.get(codsian);
                String codici = r.getString("codice_prod");
                if (codici.equals("")) {
                    r.put("codice_prod", codice);
                } else if (!("|" + codici + "|").contains("|" + codice + "|")) {
                    r.put("codice_prod", codici + "|" + codice);
                }
            }
        }
        JSONArray ret = new JSONArray(righe.values());
        for (JSONObject r : soloWBS) {
            ret.put(r);
        }
        dataHashMapSelect = giacenze;
        return ret.toString();
    }

    /**
     * A link is made only when exactly one SIAN product matches on every attribute. No match, or
     * several, leaves the product unlinked, because the right SIAN product cannot be told apart.
     */
    private String associa(String alladata) throws Exception {
        LinkedHashMap<String, JSONObject> sian = leggiReportSIAN(alladata);
        JSONArray wbs = prodottiWBS(null);
        String sql = "";
        List<String> tipi = new ArrayList<String>();
        List<String> valori = new ArrayList<String>();
        int associati = 0;
        for (int i = 0; i < wbs.length(); i++) {
            JSONObject prod = wbs.getJSONObject(i);
            // Products already linked, or deleted, are not candidates.
            if (!testo(prod, "codice_sian").equals("") || testo(prod, "cancellato").equals("1")) {
                continue;
            }
            String trovato = "";
            int uguali = 0;
            for (Map.Entry<String, JSONObject> entry : sian.entrySet()) {
                if (punti(prod, entry.getValue()) == ATTRIBUTI.length) {
                    trovato = entry.getKey();
                    uguali++;
                }
            }
            if (uguali == 1) {
                // Builds one multi-row VALUES list, e.g. three links give "(?,?),(?,?),(?,?)" with
                // six parameters in the same order in tipi and valori.
                sql += (associati == 0 ? "" : ",") + "(?,?)";
                tipi.add("string");
                valori.add(trovato);
                tipi.add("int");
                valori.add(testo(prod, "id"));
                associati++;
            }
        }
        // Without this check the INSERT would have an empty VALUES list.
        if (associati == 0) {
            return "#OK:Nessun prodotto da associare";
        }
        String data_select = richiesta("insert", "INSERT INTO sian_comparatore (codice_sian,id_prodotto) VALUES " + sql, tipi, valori);
        if (data_select.contains("#ERR:")) {
            return data_select;
        }
        return "#OK:Associati " + associati + " prodotti";
    }

    /**
     * Only the first register row is used; further rows for the same product differ only in
     * codice_sian.
     */
    private String cercaSIAN(String prodotto) throws Exception {
        JSONArray wbs = prodottiWBS(prodotto);
        if (wbs.length() == 0) {
            return "#ERR: Prodotto " + prodotto + " non trovato";
        }
        JSONObject prod = wbs.getJSONObject(0);
        // The report is read at today's date, whatever date the other jobs used.
        LinkedHashMap<String, JSONObject> sian = leggiReportSIAN(LocalDate.now().toString());
        List<JSONObject> candidati = new ArrayList<JSONObject>();
        for (Map.Entry<String, JSONObject> entry : sian.entrySet()) {
            int punti = punti(prod, entry.getValue());
            if (punti > 0) {
                JSONObject r = riga(entry.getKey(), prodotto, entry.getValue());
                r.put("esactly", punti + "");
                candidati.add(r);
            }
        }
        // Ranked by the number of equal attributes, highest first. optInt reads the stored string
        // back as a number, and the stable sort keeps report order among ties.
        candidati.sort(Comparator.comparingInt((JSONObject r) -> r.optInt("esactly")).reversed());
        return new JSONArray(candidati).toString();
    }

    private String generaFile(String dadata, String adata, String flag, List<String> ids, String tipo) throws Exception {
        // These three parameters serve the MAX query and are then extended with the ids for the
        // main query, so their order must match the placeholders of both.
        List<String> tipi = new ArrayList<String>(Arrays.asList("string", "string", "string"));
        List<String> valori = new ArrayList<String>(Arrays.asList(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, GLOBAL_ICQRF));
        JSONArray max = leggi("SELECT IFNULL(MAX(invio_sian_id),0) AS progressivo FROM c_operazioni WHERE azienda=? AND sotto_az=? AND icqrf=?", tipi, valori);
        // Parsed as a double so that both "7" and "7.0" are accepted. With no operation sent yet
        // the maximum is 0, so the first new operation gets 1.
        int progressivo = max.length() > 0 ? (int) Double.parseDouble(testo(max.getJSONObject(0), "progressivo")) : 0;

        String in = "";
        for (String id : ids) {
            in += (in.equals("") ? "?" : ",?");
            tipi.add("int");
            valori.add(id);
        }
        // Returns one row per movement of each operation, with the product's SIAN attributes, the
        // vessels flagged for SIAN and the lots joined by '|'. Ordering by date and then id_order
        // fixes the order of operations in the file, and so the progressives they get below.
        String sql = "SELECT a.id,IF(IFNULL(a.tipo_oper,'')='','I',a.tipo_oper) AS tipo_oper,IFNULL(a.invio_sian_id,0) AS invio_sian_id,a.data_oper,"
                + "IFNULL((SELECT k.sian_cod_oper FROM gen_t_oper_sian AS k WHERE k.tipo_oper=a.cod_oper LIMIT 1),'') AS sian_cod_oper,"
                + "IFNULL((SELECT k.id_order FROM gen_t_oper_sian AS k WHERE k.tipo_oper=a.cod_oper LIMIT 1),0) AS id_order,"
                + "a.cod_esonero_deroga,a.numero_doc_giustificativo,a.data_doc_giustificativo,a.mx_doc_sigla,a.mx_doc_ser,a.mx_doc_num,a.mx_doc_data,a.mx_doc_clifor,"
                + "c.rag_soc,c.cod_fisc,c.p_iva,c.paese_iso,c.cod_istat_prov_comume,"
                + "b.tipo_mov,b.cod_tipo_vino,b.qta,b.litri,b.confez,b.num_prot_ido,b.ente_cert,b.data_ido,b.tenore_zucchero,"
                + "b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,b.perc_igp,b.metodope,b.trattamenti";
        for (String k : ATTRIBUTI) {
            sql += ",p." + k;
        }
        sql += ",(SELECT GROUP_CONCAT(o.codice_vaso SEPARATOR '|') FROM gen_vasi_vinari_mov AS v LEFT JOIN gen_vasi_vinari_ana AS o ON v.id_vaso=o.id WHERE v.id_mov=b.id AND v.flg_invio_sian=1) AS vasi"
                + ",(SELECT GROUP_CONCAT(CAST(l.cod_lotto AS CHAR) SEPARATOR '|') FROM c_movimenti_lotti AS l WHERE l.id_mov=b.id) AS lotti"
                + " FROM c_operazioni AS a LEFT JOIN c_movimenti AS b ON a.id=b.id_oper"
                + " LEFT JOIN gen_tipo_vino_ana AS p ON b.cod_tipo_vino=p.codice AND a.azienda=p.azienda AND a.sotto_az=p.sotto_az AND a.icqrf=p.icqrf AND a.cod_committente=p.cod_committente"
                + " LEFT JOIN gen_ana_clifor AS c ON a.mx_doc_clifor=c.codice AND a.azienda=c.azienda AND a.sotto_az=c.sotto_az"
                + " WHERE a.azienda=? AND a.sotto_az=? AND a.icqrf=? AND a.id IN (" + in + ")"
                + " ORDER BY a.data_oper,id_order,a.id,b.id";
        JSONArray righe = leggi(sql, tipi, valori);

        // An operation keeps the progressive it already has (resent, or a 'C' row from the reset),
        // otherwise it gets the next one of the registry, in file order.
        LinkedHashMap<String, Integer> progressivi = new LinkedHashMap<String, Integer>();
        // Each operation id gets its progressive at its first row. E.g. with MAX 7, operations 12
        // (already 5), 15 and 18 get 5, 8 and 9.
        for (int i = 0; i < righe.length(); i++) {
            JSONObject r = righe.getJSONObject(i);
            String id = testo(r, "id");
            if (!progressivi.containsKey(id)) {
                int prog = (int) Double.parseDouble(testo(r, "invio_sian_id").equals("") ? "0" : testo(r, "invio_sian_id"));
                progressivi.put(id, prog > 0 ? prog : ++progressivo);
            }
        }
        // Empty when no id matched this company, sub-company and ICQRF; nothing is then written or
        // marked.
        if (progressivi.isEmpty()) {
            return "#ERR: Nessuna operazione trovata";
        }

        // The header is the chosen field list plus the attributes, vessels and lots, and every
        // line has the same fields in the same order.
        List<String> campi = new ArrayList<String>(Arrays.asList(tipo.equals("GIACENZA") ? CAMPI_GIACENZA : CAMPI_OPERAZIONI));
        campi.addAll(Arrays.asList(ATTRIBUTI));
        campi.add("vasi");
        campi.add("lotti");
        String br = util.getPathSO();
        // The folder is created if missing; mkdirs does nothing when it already exists.
        File cartella = new File(System.getProperty("user.dir") + br + "sian");
        cartella.mkdirs();
        // The ICQRF code is stripped to letters and digits for the file name, and the timestamp,
        // to the second, keeps repeated exports of the same range apart.
        String nome = (tipo.equals("GIACENZA") ? "GIACENZA_" : "OPERAZIONI_") + GLOBAL_ICQRF.replaceAll("[^A-Za-z0-9]", "")
                + "_" + dadata + "_" + adata + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".txt";
        File file = new File(cartella, nome);
        try (PrintWriter writer = new PrintWriter(file, "UTF-8")) {
            writer.println(String.join(";", campi));
            for (int i = 0; i < righe.length(); i++) {
                JSONObject r = righe.getJSONObject(i);
                List<String> linea = new ArrayList<String>();
                for (String campo : campi) {
                    String v;
                    if (campo.equals("progressivo")) {
                        // Every movement line of an operation repeats that operation's
                        // progressive.
                        v = progressivi.get(testo(r, "id")) + "";
                    } else if (campo.equals("lotti")) {
                        // Lots are written only when flag is "1", and then only for unloading
                        // movements ("S").
                        v = flag.equals("1") && testo(r, "tipo_mov").equals("S") ? testo(r, "lotti") : "";
                    } else {
                        v = testo(r, campo);
                    }
                    // Semicolons inside values become commas and line breaks become spaces, so no
                    // value can add a field or a line.
                    linea.add(v.replace(";", ",").replace("\r", " ").replace("\n", " "));
                }
                writer.println(String.join(";", linea));
            }
        }

        // Marks the operations sent: one UPDATE, the progressive chosen per id with CASE.
        String casi = "";
        String lista = "";
        // Parameters follow placeholder order: the date, then one id/progressive pair per WHEN,
        // then the ids of the IN list.
        tipi = new ArrayList<String>(Arrays.asList("date"));
        valori = new ArrayList<String>(Arrays.asList(LocalDate.now().toString()));
        for (Map.Entry<String, Integer> entry : progressivi.entrySet()) {
            // E.g. two operations give "CASE id WHEN ? THEN ? WHEN ? THEN ? END".
            casi += " WHEN ? THEN ?";
            tipi.add("int");
            valori.add(entry.getKey());
            tipi.add("int");
            valori.add(entry.getValue() + "");
        }
        for (String id : progressivi.keySet()) {
            lista += (lista.equals("") ? "?" : ",?");
            tipi.add("int");
            valori.add(id);
        }
        String data_select = richiesta("update", "UPDATE c_operazioni SET invio_sian_data=?,invio_sian_id=CASE id" + casi + " END WHERE id IN (" + lista + ")", tipi, valori);
        if (data_select.contains("#ERR:")) {
            // The file is deleted when marking fails, so no file is left for operations that were
            // not marked.
            file.delete();
            return data_select;
        }
        return "#OK:Creato File " + file.getPath() + " (" + progressivi.size() + " operazioni)";
    }

    /**
     * Reads the SIAN stock report at alladata (REALE or TEST address by variabile) and returns its
     * products by SIAN code (CodSecondario, or CodPrimario when empty) with the stock summed.
     */
    private LinkedHashMap<String, JSONObject> leggiReportSIAN(String alladata) throws IOException, JSONException {
        String host = variabile.equals("TEST") ? "http://reports-test.vendor.example" : "http://reports.vendor.example";
        URL url = new URL(host + "/wbs/ReportGiacenzeWBS.aspx?icqrf=" + GLOBAL_ICQRF + "&data=" + alladata);
        URLConnection urlConnection = url.openConnection();
        // Timeouts are in milliseconds: 30 s to connect and 60 s between reads.
        urlConnection.setConnectTimeout(30000);
        urlConnection.setReadTimeout(60000);
        String report = null;
        // The report sits on one line. Reading stops at the first line holding the header or an
        // error, and the rest of the page is not read.
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains("CodPrimario") || line.contains("ERRORE")) {
                    report = line;
                    break;
                }
            }
        }
        // The message starts with "#ERR:" so avvia passes it on unchanged. A null report means
        // neither kind of line was found.
        if (report == null || !report.contains("CodPrimario")) {
            throw new IOException("#ERR: Risposta SIAN: " + report);
        }
        // Text before the header name is dropped, so anything ahead of it on the same line cannot
        // shift the first field.
        String[] rec = report.substring(report.indexOf("CodPrimario")).split("<br/>");
        // The -1 limit keeps trailing empty fields, so column positions stay aligned.
        String[] intestazione = rec[0].split(";", -1);
        int[] pos = new int[COLONNE_SIAN.length];
        for (int c = 0; c < COLONNE_SIAN.length; c++) {
            pos[c] = -1;
            for (int j = 0; j < intestazione.length; j++) {
                // Header names match ignoring case and surrounding spaces. A column missing from
                // the header keeps -1 and gives "" in every record.
                if (intestazione[j].trim().equalsIgnoreCase(COLONNE_SIAN[c][0])) {
                    pos[c] = j;
                }
            }
        }
        LinkedHashMap<String, JSONObject> prodotti = new LinkedHashMap<String, JSONObject>();
        for (int i = 1; i < rec.length; i++) {
            String[] dat = rec[i].split(";", -1);
            JSONObject r = new JSONObject();
            r.put("sian_annata_percentuale", "");
            for (int c = 0; c < COLONNE_SIAN.length; c++) {
                // Short records give "" for the columns past their end.
                r.put(COLONNE_SIAN[c][1], pos[c] >= 0 && pos[c] < dat.length ? dat[pos[c]].trim() : "");
            }
            String annata = r.getString("sian_annata");
            // E.g. "2019 (85)" becomes sian_annata "2019" and sian_annata_percentuale "85".
            // Without a parenthesis the percentage stays "".
            if (annata.contains("(")) {
                r.put("sian_annata", annata.substring(0, annata.indexOf("(")).trim());
                r.put("sian_annata_percentuale", annata.substring(annata.indexOf("(") + 1).replace(")", "").trim());
            }
            String codice = r.getString("codice").equals("") ? r.getString("cod_primario") : r.getString("codice");
            // Records with neither code are skipped.
            if (codice.equals("")) {
                continue;
            }
            double giacenza = numero(r.getString("giacenza"));
            // Records with the same code keep the first record's attributes and add up their
            // stock, e.g. 100 and "50,5" give 150.5.
            if (prodotti.containsKey(codice)) {
                JSONObject p = prodotti.get(codice);
                p.put("giacenza", p.getDouble("giacenza") + giacenza);
            } else {
                r.put("codice", codice);
                r.put("giacenza", giacenza);
                prodotti.put(codice, r);
            }
        }
        return prodotti;
    }

    /** Products of the register (one, when prodotto is given) with their SIAN attributes and link. */
    private JSONArray prodottiWBS(String prodotto) throws Exception {
        // The LEFT JOIN gives one row per link, so a product linked to several SIAN codes appears
        // several times, and an unlinked one appears once with codice_sian "".
        String sql = "SELECT a.id,a.codice,IFNULL(a.cancellato,0) AS cancellato,IFNULL(c.codice_sian,'') AS codice_sian";
        for (String k : ATTRIBUTI) {
            sql += ",a." + k;
        }
        sql += " FROM gen_tipo_vino_ana AS a LEFT JOIN sian_comparatore AS c ON c.id_prodotto=a.id"
                + " WHERE a.azienda=? AND a.sotto_az=? AND a.icqrf=? AND a.cod_committente=?";
        List<String> tipi = new ArrayList<String>(Arrays.asList("string", "string", "string", "string"));
        List<String> valori = new ArrayList<String>(Arrays.asList(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, GLOBAL_ICQRF, GLOBAL_CODCOMM));
        if (prodotto != null) {
            sql += " AND a.codice=?";
            tipi.add("string");
            valori.add(prodotto);
        }
        sql += " ORDER BY a.codice";
        return leggi(sql, tipi, valori);
    }

    private JSONArray leggi(String sql, List<String> tipi, List<String> valori) throws Exception {
        String data_select = richiesta("select", sql, tipi, valori);
        // Error replies are thrown as IOException, so the job fails with the server's own message.
        if (data_select.contains("#ERR:")) {
            throw new IOException(data_select);
        }
        return jsonUtil.strJsonToJSONArray(data_select);
    }

    /** One statement with its values as parameters, sent through dbInteraction. */
    private String richiesta(String tipo, String sql, List<String> tipi, List<String> valori) throws JSONException {
        // Builds the single-statement lists that makeStringJsonDB takes: lastID is false, and the
        // size entry is the parameter count. The first argument is "OFF" for selects and "ON"
        // otherwise.
        List<String> tipoSQL = new ArrayList<String>();
        List<String> strSQL = new ArrayList<String>();
        List<Boolean> lastID = new ArrayList<Boolean>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
        tipoSQL.add(tipo);
        strSQL.add(sql);
        lastID.add(false);
        lenghtBidimensionalArray.add(valori.size());
        String[][] tipo_ins = {tipi.toArray(new String[0])};
        String[][] valore = {valori.toArray(new String[0])};
        String str = util.makeStringJsonDB(tipo.equals("select") ? "OFF" : "ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
        // Sent to the main server port with the "dbInteraction" command; the raw reply text is
        // returned, errors included.
        return sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + str);
    }

    /** A row as the Confronta screens read it: every value a string. */
    private JSONObject riga(String codice, String codiceProd, JSONObject attributi) throws JSONException {
        // Missing attributes become "", so rows built from the report and from the register carry
        // the same keys.
        JSONObject r = new JSONObject();
        r.put("codice", codice);
        r.put("codice_prod", codiceProd);
        for (String k : ATTRIBUTI) {
            r.put(k, testo(attributi, k));
        }
        r.put("num_ido", testo(attributi, "num_ido"));
        r.put("data_ido", testo(attributi, "data_ido"));
        return r;
    }

    /** Number of attributes equal in the two products (numbers compared as numbers, 0 as empty). */
    private int punti(JSONObject a, JSONObject b) {
        // Counts over all of ATTRIBUTI, so a full match equals ATTRIBUTI.length, which is what
        // associa requires.
        int punti = 0;
        for (String k : ATTRIBUTI) {
            if (normalizza(testo(a, k)).equals(normalizza(testo(b, k)))) {
                punti++;
            }
        }
        return punti;
    }

    private String normalizza(String valore) {
        try {
            // E.g. "1,50" and "1.5" both give "1.5", "0" and "0,0" give "", and " rosso" gives
            // "ROSSO"; a 0 and an empty field therefore compare equal.
            double d = Double.parseDouble(valore.replace(",", "."));
            return d == 0 ? "" : BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return valore.trim().toUpperCase();
        }
    }

    private double numero(String valore) {
        try {
            // Unreadable or empty stock counts as 0, so one bad field does not stop the report.
            return Double.parseDouble(valore.replace(",", "."));
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /** The value as text; a missing key or SQL NULL ("null") gives "". */
    private String testo(JSONObject rec, String key) {
        String v = rec.optString(key, "");
        return v.equals("null") ? "" : v;
    }
}
