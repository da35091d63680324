package vin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vin.Class.ColumnTableOperazioniCantina;

/**
 * Operation screens DERI, DISA, DIST, DOLC, ELMC, ETIC, EVAL, FRAB, FRGS, GIIN, LIEL: each is opened from the
 * navigator's menu, filled through its search dialogs and table cells, saved, read back, modified and
 * deleted. Products and vessels of this class start with OPB; their stock is loaded as a CASD load writes it.
 */
class OperazioniBTest {

    // ------------------------------------------------------------------ fixture

    @BeforeAll
    static void fixture() {
        pulisci();
    }

    @AfterAll
    static void close() {
        Fx.stop();
        pulisci();
    }

    /** Removes every row of this class: operations on its products, its products, vessels and ERP rows. */
    static void pulisci() {
        String mx = Fx.mx();
        Fx.exec("DELETE d FROM " + mx + ".mx_documenti d JOIN " + mx + ".mx_righe r ON r.id_doc=d.id WHERE r.cod_art LIKE 'OPB%'",
                "DELETE FROM " + mx + ".mx_lotti WHERE cod_art LIKE 'OPB%'",
                "DELETE FROM c_operazioni WHERE id IN (SELECT id_oper FROM c_movimenti WHERE cod_tipo_vino LIKE 'OPB%')",
                "DELETE FROM gen_vasi_vinari_mov WHERE id_vaso IN (SELECT id FROM gen_vasi_vinari_ana WHERE codice_vaso LIKE 'OPB%')",
                "DELETE FROM gen_tipo_vino_ana_mx WHERE codice LIKE 'OPB%'",
                "DELETE FROM gen_tipo_vino_ana WHERE codice LIKE 'OPB%'",
                "DELETE FROM gen_vasi_vinari_ana WHERE codice_vaso LIKE 'OPB%'");
    }

    /** A bulk product of this class (classified, certified, with an enological practice), linked to an ERP article. */
    static void prodotto(String codice, String categoria, double massa) {
        prodotto(codice, categoria, massa, "1", 0);
    }

    /** A product of this class in the physical state given (1 bulk, 2 packaged), with its nominal volume. */
    static void prodotto(String codice, String categoria, double massa, String stato, double volume) {
        Fx.exec("INSERT INTO gen_tipo_vino_ana (azienda, sotto_az, icqrf, cod_committente, codice, descrizione, sian_cat_prodotto,"
                + " sian_cod_stato_fisico, sian_annata, sian_classificazione, sian_atto_certificato, sian_colore, sian_pratiche_eno,"
                + " sian_massa_volumica, sian_volume_nominale) VALUES ('DEMO', '1', 'IC001', '', '" + codice + "', 'PRODOTTO " + codice
                + "', '" + categoria + "', '" + stato + "', '2024', '1', '1', '2', '1', " + massa + ", " + volume + ")",
                "INSERT INTO gen_tipo_vino_ana_mx (azienda, sotto_az, icqrf, cod_committente, id_tipo_vino_ana, codice, descrizione, iva, um)"
                + " SELECT 'DEMO', '1', 'IC001', '', id, codice, descrizione, '22', 'LT' FROM gen_tipo_vino_ana WHERE codice='" + codice + "'");
    }

    /** Empty vessels of this class, of 10000 hl each (capacities are in hectolitres, stocks in litres). */
    static void vasche(String... codici) {
        for (String v : codici) {
            Fx.exec("INSERT INTO gen_vasi_vinari_ana (azienda, sotto_az, icqrf, cod_committente, codice_vaso, tipo_vaso, descr_vaso,"
                    + " capacita, flg_no_invio_sian, flg_gruppo) VALUES ('DEMO', '1', 'IC001', '', '" + v + "', 'S', 'VASCA " + v + "', 10000, 0, 0)");
        }
    }

    /** Header of a CASD load with sigla CL (operation CA); its empty dates are NULL as the client's empty dates. */
    static final String TESTATA_CASD = "INSERT INTO c_operazioni (azienda, sotto_az, icqrf, cod_oper, data_oper, mx_doc_sigla, mx_doc_data,"
            + " invio_sian_data, cod_committente, invio_sian_operazione, data_doc_giustificativo) VALUES ('DEMO', '1', 'IC001', 'CA', CURDATE(),"
            + " 'CL', NULL, NULL, '', 1, NULL)";

    /** Stock of product in vessel, written as a CASD load (sigla CL) writes it: header CA, load movement, vessel movement. */
    static void carico(String prodotto, String vasca, double litri) {
        Fx.exec(TESTATA_CASD, "SET @id_oper:=(LAST_INSERT_ID())",
                "INSERT INTO c_movimenti (azienda, sotto_az, id_oper, tipo_mov, cod_tipo_vino, data_ido, qta, litri, cod_stato_fisico, icqrf,"
                + " prod_stato, cod_committente) VALUES ('DEMO', '1', @id_oper, 'C', '" + prodotto + "', NULL, " + litri + ", " + litri + ", '1',"
                + " 'IC001', 'B', '')",
                "SET @id_mov:=(LAST_INSERT_ID())",
                "INSERT INTO gen_vasi_vinari_mov (azienda, sotto_az, id_mov, id_vaso, tipo_mov, cod_oper, cod_tipo_vino, qta_mov, icqrf,"
                + " cod_committente, flg_invio_sian) SELECT 'DEMO', '1', @id_mov, id, 0, 'CA', '" + prodotto + "', " + litri
                + ", 'IC001', '', 1 FROM gen_vasi_vinari_ana WHERE codice_vaso='" + vasca + "'");
    }

    /** Stock of a packaged product in a lot, written as a CASD bottled load writes it. */
    static void caricoLotto(String prodotto, String lotto, int pezzi, double volume) {
        Fx.exec(TESTATA_CASD, "SET @id_oper:=(LAST_INSERT_ID())",
                "INSERT INTO c_movimenti (azienda, sotto_az, id_oper, tipo_mov, cod_tipo_vino, data_ido, volume, qta, litri, cod_stato_fisico, icqrf,"
                + " prod_stato, confez, cod_committente, cod_prod_mx) VALUES ('DEMO', '1', @id_oper, 'C', '" + prodotto + "', NULL, " + volume + ", "
                + pezzi * volume + ", " + pezzi * volume + ", '2', 'IC001', 'B', " + pezzi + ", '', '" + prodotto + "')",
                "SET @id_mov:=(LAST_INSERT_ID())",
                "INSERT INTO c_movimenti_lotti (id_mov, azienda, sotto_az, cod_lotto, qta, icqrf, mx_art, cod_committente) VALUES (@id_mov, 'DEMO', '1', '"
                + lotto + "', " + pezzi + ", 'IC001', '" + prodotto + "', '')");
    }

    // ------------------------------------------------------------------ reading back

    /** Stock of a vessel: the sum of its movements. */
    static double giacenza(String vasca) {
        JSONArray r = Fx.sql("SELECT IFNULL(SUM(m.qta_mov),0) AS g FROM gen_vasi_vinari_mov m JOIN gen_vasi_vinari_ana a ON a.id=m.id_vaso"
                + " WHERE a.codice_vaso='" + vasca + "'");
        return Double.parseDouble(r.getJSONObject(0).getString("g"));
    }

    /** Id of the (only) operation with this internal code that moves the product, or 0. */
    static int operazione(String codOper, String prodotto) {
        JSONArray r = Fx.sql("SELECT DISTINCT o.id FROM c_operazioni o JOIN c_movimenti m ON m.id_oper=o.id WHERE o.cod_oper='" + codOper
                + "' AND m.cod_tipo_vino='" + prodotto + "'");
        assertTrue(r.length() <= 1, "more than one operation: " + r);
        return r.length() == 0 ? 0 : Integer.parseInt(r.getJSONObject(0).getString("id"));
    }

    /** The operation's movements: "tipo_mov prodotto litri" each, ordered. */
    static List<String> movimenti(int id) {
        List<String> out = new ArrayList<>();
        JSONArray r = Fx.sql("SELECT tipo_mov, cod_tipo_vino, litri FROM c_movimenti WHERE id_oper=" + id + " ORDER BY tipo_mov, cod_tipo_vino, litri");
        for (int i = 0; i < r.length(); i++) {
            JSONObject o = r.getJSONObject(i);
            out.add(o.getString("tipo_mov") + " " + o.getString("cod_tipo_vino") + " " + Double.parseDouble(o.getString("litri")));
        }
        return out;
    }

    /** The operation's vessel movements: "vessel qta_mov" each, ordered. */
    static List<String> vasiMov(int id) {
        List<String> out = new ArrayList<>();
        JSONArray r = Fx.sql("SELECT a.codice_vaso, v.qta_mov FROM gen_vasi_vinari_mov v JOIN c_movimenti m ON m.id=v.id_mov"
                + " JOIN gen_vasi_vinari_ana a ON a.id=v.id_vaso WHERE m.id_oper=" + id + " ORDER BY a.codice_vaso, v.qta_mov");
        for (int i = 0; i < r.length(); i++) {
            out.add(r.getJSONObject(i).getString("codice_vaso") + " " + Double.parseDouble(r.getJSONObject(i).getString("qta_mov")));
        }
        return out;
    }

    /** Rows of the operation left in a movement table (c_movimenti, or one hanging on its movements). */
    static int righe(int id, String tabella) {
        String where = tabella.equals("c_movimenti") || tabella.equals("c_movimenti_mx") ? "id_oper=" + id
                : "id_mov IN (SELECT id FROM c_movimenti WHERE id_oper=" + id + ")";
        return Integer.parseInt(Fx.sql("SELECT COUNT(*) AS n FROM " + tabella + " WHERE " + where).getJSONObject(0).getString("n"));
    }

    /** Band seals of an operation's lots: "serie total first-last lot", by serie (format with the operation's id). */
    static final String FASCETTE = "SELECT CONCAT(e.serie, ' ', e.qta_mov, ' ', e.n_etic_mov_da, '-', e.n_etic_mov_a, ' ', e.cod_lotto) AS f"
            + " FROM c_movimenti_etic e JOIN c_movimenti m ON m.id=e.id_mov WHERE m.id_oper=%d ORDER BY e.serie";

    /** The column f of each row of a SELECT. */
    static List<String> valori(String select) {
        List<String> out = new ArrayList<>();
        JSONArray r = Fx.sql(select);
        for (int i = 0; i < r.length(); i++) {
            out.add(r.getJSONObject(i).getString("f"));
        }
        return out;
    }

    /** The ERP documents the operation links to: "sigla nota article qta" per line, read from the ERP stand-in's tables. */
    static List<String> documentiMexal(int id) {
        String mx = Fx.mx();
        JSONArray r = Fx.sql("SELECT d.sigla, d.nota, r.cod_art, r.qta FROM c_movimenti_mx m JOIN " + mx + ".mx_documenti d ON d.azienda=m.azienda"
                + " AND d.sigla=m.mx_doc_sigla AND d.serie=m.mx_doc_ser AND d.numero=m.mx_doc_num JOIN " + mx + ".mx_righe r ON r.id_doc=d.id"
                + " WHERE m.id_oper=" + id + " ORDER BY d.sigla, r.cod_art");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < r.length(); i++) {
            JSONObject o = r.getJSONObject(i);
            out.add(o.getString("sigla") + " " + o.getString("nota") + " " + o.getString("cod_art") + " " + Double.parseDouble(o.getString("qta")));
        }
        return out;
    }

    // ------------------------------------------------------------------ driving a screen

    /** Starts the program and opens the operation screen from the navigator's Operazioni menu. */
    static <T> T apri(String codice) {
        Fx.workspace();
        return Fx.menu("btn_operazioni", codice);
    }

    /** Types the first letter of the product in the screen's product field and picks it in the search dialog. */
    static void scegli(Object c, String campo, String prodotto) {
        TextField f = Fx.fx(() -> Fx.field(c, campo));
        Fx.run(() -> f.setText(prodotto.substring(0, 1)), Fx.pick(prodotto));
        assertEquals(prodotto, Fx.fx(() -> f.getText()));
    }

    /** Presses a button of the screen (its handler) and picks the given rows in the dialogs it opens. */
    static void premi(Object c, String handler, String... scelte) {
        List<Consumer<Node>> risposte = new ArrayList<>();
        for (String s : scelte) {
            risposte.add(Fx.pick(s));
        }
        Fx.run(() -> Fx.call(c, handler), risposte.toArray(new Consumer[0]));
    }

    /**
     * Edits a table cell as the user does: starts editing the cell, types the value in its text field and
     * presses Enter (the field's action), so the real cell class commits it and the column's handler runs.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void cella(Object c, String tabella, String colonna, int riga, String valore) {
        TableView t = Fx.fx(() -> Fx.field(c, tabella));
        TableColumn col = Fx.fx(() -> Fx.field(c, colonna));
        TextField f = Fx.fx(() -> {
            t.layout();
            t.edit(riga, col);
            for (Node n : t.lookupAll(".table-cell")) {
                TableCell cell = (TableCell) n;
                if (cell.getTableColumn() == col && cell.getIndex() == riga && cell.getGraphic() instanceof TextField) {
                    return (TextField) cell.getGraphic();
                }
            }
            throw new AssertionError("cell " + colonna + "[" + riga + "] does not edit");
        });
        Fx.run(() -> {
            f.setText(valore);
            f.fireEvent(new ActionEvent());
        });
    }

    /** A value of a table's first row, read through its getter (e.g. "qtaL" reads getColumn_qtaL). */
    static Object valore(Object c, String tabella, String colonna) {
        return Fx.fx(() -> {
            Object r = ((TableView<?>) Fx.field(c, tabella)).getItems().get(0);
            return r.getClass().getMethod("getColumn_" + colonna).invoke(r);
        });
    }

    /** Selects the operation in the screen's list. */
    static void seleziona(Object c, int id) {
        Fx.fx(() -> {
            TableView<ColumnTableOperazioniCantina> t = Fx.field(c, "table_operazioni");
            t.getSelectionModel().select(t.getItems().stream().filter(r -> r.getColumn_id() == id).findFirst()
                    .orElseThrow(() -> new AssertionError("operation " + id + " not listed")));
            return null;
        });
    }

    /** Loads the listed operation into the screen for a change. */
    static void modifica(Object c, int id) {
        seleziona(c, id);
        Fx.run(() -> Fx.call(c, "modificaMovimentazione"));
    }

    /** Deletes the listed operation, answering the PROCEDI prompt. */
    static void elimina(Object c, int id) {
        seleziona(c, id);
        Fx.run(() -> Fx.call(c, "btnEliminaMovimento"), Fx.type("PROCEDI"));
    }

    /** Selects the combo box item whose text is the value. */
    static void combo(Object c, String campo, String valore) {
        Fx.fx(() -> {
            javafx.scene.control.ComboBox<Object> b = Fx.field(c, campo);
            b.getSelectionModel().select(b.getItems().stream().filter(i -> i != null && i.toString().contains(valore)).findFirst()
                    .orElseThrow(() -> new AssertionError("no " + valore + " in " + b.getItems())));
            return null;
        });
    }


    /**
     * One side of an operation: load or discharge, its product field (null where the vessel dialog's own product
     * search picks it), the button that adds a vessel and what it picks in the dialogs it opens (the vessel last),
     * the vessel table and its litre column.
     */
    record Lato(boolean carico, String campo, String prodotto, String pulsante, String tabella, String colonna, String... scelte) {

        String vasca() {
            return scelte[scelte.length - 1];
        }
    }

    static Lato scarico(String campo, String prodotto, String pulsante, String tabella, String colonna, String... scelte) {
        return new Lato(false, campo, prodotto, pulsante, tabella, colonna, scelte);
    }

    static Lato carico(String campo, String prodotto, String pulsante, String tabella, String colonna, String... scelte) {
        return new Lato(true, campo, prodotto, pulsante, tabella, colonna, scelte);
    }

    /** Fills each side: picks its product, adds its vessel, types its litres. */
    static void riempi(Object c, String litri, Lato... lati) {
        for (Lato l : lati) {
            if (l.campo() != null) {
                scegli(c, l.campo(), l.prodotto());
            }
            premi(c, l.pulsante(), l.scelte());
            cella(c, l.tabella(), l.colonna(), 0, litri);
        }
    }

    /** Sets a text field of the screen. */
    static void testo(Object c, String campo, String valore) {
        Fx.fx(() -> {
            ((TextField) Fx.field(c, campo)).setText(valore);
            return null;
        });
    }

    /** Saves the screen; returns the id of the operation that moves the product. */
    static int salva(Object c, String codOper, String prodotto) {
        Fx.run(() -> Fx.call(c, "btnSalvaMovimento"));
        int id = operazione(codOper, prodotto);
        assertTrue(id > 0, "not saved: " + Fx.messages + Fx.toasts());
        return id;
    }

    /** Loads the operation, puts new litres in each side's first vessel and saves; returns the new id. */
    static int cambia(Object c, int id, String codOper, String litri, Lato... lati) {
        modifica(c, id);
        for (Lato l : lati) {
            cella(c, l.tabella(), l.colonna(), 0, litri);
        }
        return salva(c, codOper, lati[lati.length - 1].prodotto());
    }

    /** Deletes the operation and checks that its header and every movement row went with it. */
    static void cancella(Object c, int id) {
        JSONArray docs = Fx.sql("SELECT mx_doc_sigla, mx_doc_ser, mx_doc_num FROM c_movimenti_mx WHERE id_oper=" + id);
        elimina(c, id);
        String mx = Fx.mx();
        for (int i = 0; i < docs.length(); i++) {
            JSONObject d = docs.getJSONObject(i);
            assertEquals(0, Fx.sql("SELECT id FROM " + mx + ".mx_documenti WHERE azienda='DEMO' AND sigla='" + d.getString("mx_doc_sigla")
                    + "' AND serie=" + d.getString("mx_doc_ser") + " AND numero=" + d.getString("mx_doc_num")).length(), "ERP document left: " + d);
        }
        assertEquals(0, Fx.sql("SELECT id FROM c_operazioni WHERE id=" + id).length());
        for (String t : new String[] {"c_movimenti", "gen_vasi_vinari_mov", "c_movimenti_lotti", "c_movimenti_etic", "c_movimenti_mx"}) {
            assertEquals(0, righe(id, t), t);
        }
    }

    /**
     * The job on a screen filled with 300 litres a side: saves it and reads back its movements, vessel movements,
     * vessel stocks and ERP documents (sigla SL/CL with the screen's code as note; none where nota is null);
     * changes every side to 200 litres and reads them back again; deletes it and sees the stocks as before.
     */
    static void ciclo(Object c, String codOper, String nota, Lato... lati) {
        ciclo(c, codOper, nota, null, lati);
    }

    /** As above, with a check of the screen's own on the operation first saved. */
    static void ciclo(Object c, String codOper, String nota, java.util.function.IntConsumer controllo, Lato... lati) {
        java.util.Map<String, Double> prima = new java.util.HashMap<>();
        for (Lato l : lati) {
            prima.put(l.vasca(), giacenza(l.vasca()));
        }
        String prodotto = lati[lati.length - 1].prodotto();
        int id = salva(c, codOper, prodotto);
        verifica(id, nota, 300, prima, lati);
        if (controllo != null) {
            controllo.accept(id);
        }
        id = cambia(c, id, codOper, "200", lati);
        verifica(id, nota, 200, prima, lati);
        cancella(c, id);
        for (Lato l : lati) {
            assertEquals(prima.get(l.vasca()), giacenza(l.vasca()), l.vasca());
        }
    }

    static void verifica(int id, String nota, double litri, java.util.Map<String, Double> prima, Lato... lati) {
        List<String> mov = new ArrayList<>(), vasi = new ArrayList<>(), doc = new ArrayList<>();
        for (Lato l : lati) {
            double q = l.carico() ? litri : -litri;
            mov.add((l.carico() ? "C " : "S ") + l.prodotto() + " " + q);
            vasi.add(l.vasca() + " " + q);
            if (nota != null) {
                doc.add((l.carico() ? "CL " : "SL ") + nota + " " + l.prodotto() + " " + litri);
            }
            assertEquals(prima.get(l.vasca()) + q, giacenza(l.vasca()), l.vasca());
        }
        java.util.Collections.sort(mov);
        java.util.Collections.sort(vasi);
        java.util.Collections.sort(doc);
        assertEquals(mov, movimenti(id));
        assertEquals(vasi, vasiMov(id));
        assertEquals(doc, documentiMexal(id));
    }

    // ------------------------------------------------------------------ jobs

    @Test
    void frgs() {
        prodotto("OPBFG1", "7", 0);
        prodotto("OPBFG2", "29", 0);
        vasche("OPBFG1", "OPBFG2");
        carico("OPBFG1", "OPBFG1", 1000);
        Object c = apri("FRGS");
        Lato s = scarico(null, "OPBFG1", "btnAggiungi1", "table_vasca1", "column_qtaL1", "OPBFG1", "OPBFG1");
        Lato k = carico("editText_prodotto2", "OPBFG2", "btnAggiungi2", "table_vasca2", "column_qtavascaL2", "OPBFG2");
        riempi(c, "300", s, k);
        ciclo(c, "FG", "FRGS", s, k);
    }

    @Test
    void elmc() {
        prodotto("OPBEL1", "7", 0);
        prodotto("OPBEL2", "10", 0);
        vasche("OPBEL1", "OPBEL2");
        carico("OPBEL1", "OPBEL1", 1000);
        Object c = apri("ELMC");
        Lato s = scarico("editText_prodotto1", "OPBEL1", "btnAggiungi1", "table_1", "column_qtaL1", "OPBEL1");
        Lato k = carico("editText_prodotto2", "OPBEL2", "btnAggiungi2", "table_2", "column_qtaL2", "OPBEL2");
        riempi(c, "300", s, k);
        ciclo(c, "EL", "ELMC", s, k);
        // a litre product with a density: Modifica shows the kg the cell gave it (kg = litres)
        Fx.exec("UPDATE gen_tipo_vino_ana SET sian_massa_volumica=1.25 WHERE codice='OPBEL2'");
        riempi(c, "100", s, k);
        modifica(c, salva(c, "EL", "OPBEL2"));
        assertEquals(100.0, valore(c, "table_2", "qtaKg"));
    }

    @Test
    void disa() {
        prodotto("OPBDS1", "7", 0);
        prodotto("OPBDS3", "7", 0);
        vasche("OPBDS1", "OPBDS3");
        carico("OPBDS1", "OPBDS1", 1000);
        Object c = apri("DISA");
        Lato s = scarico("editText_prodotto1", "OPBDS1", "btnAggiungi1", "table_1", "column_qtaL1", "OPBDS1");
        Lato k = carico("editText_prodotto3", "OPBDS3", "btnAggiungi3", "table_3", "column_qtaL3", "OPBDS3");
        riempi(c, "300", s, k);
        ciclo(c, "DS", "DISA", s, k);
        // product 2 (an I1 discharge): Modifica shows the positive quantity typed; the re-save keeps it
        prodotto("OPBDS2", "103", 0);
        riempi(c, "300", s, k);
        scegli(c, "editText_prodotto2", "OPBDS2");
        testo(c, "editText_qta2", "10");
        int id = salva(c, "DS", "OPBDS2");
        assertEquals(List.of("C OPBDS3 300.0", "S OPBDS1 -300.0", "S OPBDS2 -10.0"), movimenti(id));
        modifica(c, id);
        assertEquals("10.0", Fx.fx(() -> ((TextField) Fx.field(c, "editText_qta2")).getText()));
        id = cambia(c, id, "DS", "200", s, k);
        assertEquals(List.of("C OPBDS3 200.0", "S OPBDS1 -200.0", "S OPBDS2 -10.0"), movimenti(id));
    }

    @Test
    void eval() {
        prodotto("OPBEV1", "7", 0);
        prodotto("OPBEV2", "113", 0);
        prodotto("OPBEV3", "29", 0);
        vasche("OPBEV1", "OPBEV2", "OPBEV3");
        carico("OPBEV1", "OPBEV1", 1000);
        carico("OPBEV2", "OPBEV2", 1000);
        Object c = apri("EVAL");
        testo(c, "editText_titoloalcoleff2", "96");
        Lato s1 = scarico("editText_prodotto1", "OPBEV1", "btnAddScarico1", "table_1", "column_qtaL1", "OPBEV1");
        Lato s2 = scarico("editText_prodotto2", "OPBEV2", "btnAddScarico2", "table_2", "column_qtaL2", "OPBEV2");
        Lato k = carico("editText_prodotto3", "OPBEV3", "btnAddCarico3", "table_3", "column_qtaL3", "OPBEV3");
        riempi(c, "300", s1, s2, k);
        ciclo(c, "EV", "EVAL", s1, s2, k);
    }

    @Test
    void liel() {
        prodotto("OPBLI1", "7", 0);
        prodotto("OPBLI2", "113", 0);
        prodotto("OPBLI3", "22", 0);
        vasche("OPBLI1", "OPBLI2", "OPBLI3");
        carico("OPBLI1", "OPBLI1", 1000);
        carico("OPBLI2", "OPBLI2", 1000);
        Object c = apri("LIEL");
        Lato s1 = scarico(null, "OPBLI1", "btnAggiungi1", "table_vasca1", "column_qtaL1", "OPBLI1", "OPBLI1");
        Lato s2 = scarico(null, "OPBLI2", "btnAggiungi2", "table_vasca2", "column_qtaL2", "OPBLI2", "OPBLI2");
        Lato k = carico("editText_prodotto3", "OPBLI3", "btnAggiungi3", "table_vasca3", "column_qtavascaL3", "OPBLI3");
        riempi(c, "300", s1, s2, k);
        ciclo(c, "LI", "LIEL", id -> assertEquals(List.of("LI"), valori("SELECT DISTINCT v.cod_oper AS f FROM gen_vasi_vinari_mov v"
                + " JOIN c_movimenti m ON m.id=v.id_mov WHERE m.id_oper=" + id)), s1, s2, k);
    }

    /** DIST loads two products (I1 and F) from the distilled wine. */
    @Test
    void dist() {
        prodotto("OPBDI1", "21", 0);
        prodotto("OPBDI2", "113", 0);
        prodotto("OPBDI3", "28", 0);
        vasche("OPBDI1", "OPBDI2", "OPBDI3");
        carico("OPBDI1", "OPBDI1", 1000);
        Object c = apri("DIST");
        testo(c, "editText_titoloalcoleff2", "12");
        testo(c, "editText_titoloalcoleff3", "90");
        Lato s = scarico(null, "OPBDI1", "btnAggiungi1", "table_1", "column_qtaL1", "OPBDI1", "OPBDI1");
        Lato k1 = carico("editText_prodotto2", "OPBDI2", "btnAggiungi2", "table_2", "column_qtaL2", "OPBDI2");
        Lato k2 = carico("editText_prodotto3", "OPBDI3", "btnAggiungi3", "table_3", "column_qtaL3", "OPBDI3");
        riempi(c, "300", s, k1, k2);
        ciclo(c, "DI", "DIST", s, k1, k2);
        // load products without an ERP article; two discharge rows, each moving its own vessel once
        Fx.exec("DELETE FROM gen_tipo_vino_ana_mx WHERE codice IN ('OPBDI2', 'OPBDI3')");
        vasche("OPBDI4");
        carico("OPBDI1", "OPBDI4", 1000);
        testo(c, "editText_titoloalcoleff2", "12");
        testo(c, "editText_titoloalcoleff3", "90");
        riempi(c, "100", s, k1, k2);
        premi(c, "btnAggiungi1", "OPBDI1", "OPBDI4");
        cella(c, "table_1", "column_qtaL1", 1, "80");
        int id = salva(c, "DI", "OPBDI2");
        assertEquals(List.of("C OPBDI2 100.0", "C OPBDI3 100.0", "S OPBDI1 -100.0", "S OPBDI1 -80.0"), movimenti(id));
        assertEquals(List.of("OPBDI1 -100.0", "OPBDI2 100.0", "OPBDI3 100.0", "OPBDI4 -80.0"), vasiMov(id));
        assertEquals(List.of(900.0, 920.0), List.of(giacenza("OPBDI1"), giacenza("OPBDI4")));
        assertEquals(List.of("SL DIST OPBDI1 100.0", "SL DIST OPBDI1 80.0"), documentiMexal(id).stream().sorted().toList());
        modifica(c, id);
        assertEquals(List.of(100.0, 80.0), Fx.fx(() -> Fx.<TableView<vin.Class.ColumnTablePoolCompleta>>field(c, "table_1").getItems()
                .stream().map(r -> r.getColumn_qtaL()).sorted(java.util.Comparator.reverseOrder()).toList()));
        cancella(c, id);
        assertEquals(List.of(1000.0, 1000.0), List.of(giacenza("OPBDI1"), giacenza("OPBDI4")));
    }

    @Test
    void dolc() {
        prodotto("OPBDO1", "21", 0);
        prodotto("OPBDO2", "7", 0);
        prodotto("OPBDO3", "21", 0);
        vasche("OPBDO1", "OPBDO2", "OPBDO3");
        carico("OPBDO1", "OPBDO1", 1000);
        carico("OPBDO2", "OPBDO2", 1000);
        Object c = apri("DOLC");
        testo(c, "editText_titolo_alcol_tot1", "12");
        testo(c, "editText_titolo_alcol_tot3", "12");
        Lato s1 = scarico("editText_prodotto1", "OPBDO1", "btnAggiungi1", "table_vasca1", "column_qtavascal1", "OPBDO1");
        Lato s2 = scarico(null, "OPBDO2", "btnAggiungi2", "table_vasca2", "column_qtavascal2", "OPBDO2", "OPBDO2");
        Lato k = carico("editText_prodotto3", "OPBDO3", "btnAggiungi3", "table_vasca3", "column_qtavascal3", "OPBDO3");
        riempi(c, "300", s1, s2, k);
        cella(c, "table_vasca2", "column_titoloalcolpot2", 0, "13");
        ciclo(c, "DO", "DOLC", s1, s2, k);
        // two I1 rows of product 2: Modifica shows both, and a re-save without retyping writes both
        vasche("OPBDO4");
        carico("OPBDO2", "OPBDO4", 1000);
        testo(c, "editText_titolo_alcol_tot1", "12");
        testo(c, "editText_titolo_alcol_tot3", "12");
        riempi(c, "100", s1, s2);
        premi(c, "btnAggiungi2", "OPBDO2", "OPBDO4");
        cella(c, "table_vasca2", "column_qtavascal2", 1, "80");
        cella(c, "table_vasca2", "column_titoloalcolpot2", 0, "13");
        cella(c, "table_vasca2", "column_titoloalcolpot2", 1, "13");
        riempi(c, "180", k);
        modifica(c, salva(c, "DO", "OPBDO3"));
        assertEquals(2, (int) Fx.fx(() -> ((TableView<?>) Fx.field(c, "table_vasca2")).getItems().size()));
        int id = salva(c, "DO", "OPBDO3");
        assertEquals(List.of("C OPBDO3 180.0", "S OPBDO1 -100.0", "S OPBDO2 -100.0", "S OPBDO2 -80.0"), movimenti(id));
        assertEquals(List.of(900.0, 920.0), List.of(giacenza("OPBDO2"), giacenza("OPBDO4")));
    }

    @Test
    void frab() {
        prodotto("OPBFR1", "7", 0);
        prodotto("OPBFR3", "28", 0);
        vasche("OPBFR1", "OPBFR3");
        carico("OPBFR1", "OPBFR1", 1000);
        Object c = apri("FRAB");
        testo(c, "editText_titoloalcoltot3", "12");
        Lato s = scarico(null, "OPBFR1", "btnAggiungi1", "table1", "column_qtaL1", "OPBFR1", "OPBFR1");
        Lato k = carico("editText_prodotto3", "OPBFR3", "btnAggiungiCarico3", "table_caricoC_frab", "column_qtaL3", "OPBFR3");
        riempi(c, "300", s, k);
        ciclo(c, "FR", "FRAB", s, k);
    }

    @Test
    void deri() {
        prodotto("OPBDR1", "7", 0);
        prodotto("OPBDR2", "7", 0);
        vasche("OPBDR1", "OPBDR2");
        carico("OPBDR1", "OPBDR1", 1000);
        Object c = apri("DERI");
        Lato s = scarico("editText_prodottoS_deri", "OPBDR1", "btnAggiungiDeriS", "table_vascaS_deri", "column_qtavascaLS_deri", "OPBDR1");
        Lato k = carico("editText_prodottoC_deri", "OPBDR2", "btnAggiungiDeriC", "table_vascaC_deri", "column_qtavascaLC_deri", "OPBDR2");
        riempi(c, "300", s, k);
        ciclo(c, "DR", "DERI", s, k);
    }

    /** GIIN's vessel totals follow the cells; its sugar content is stored with the movement; it writes no ERP document. */
    @Test
    void giin() {
        prodotto("OPBGI1", "7", 0);
        vasche("OPBGI1");
        Object c = apri("GIIN");
        Lato k = carico("editText_tipovino_giacenza1", "OPBGI1", "btnAggiungiVascaGiacenza", "table_vasca_giacenza", "column_qtaL_giacenza",
                "OPBGI1");
        riempi(c, "300", k);
        assertEquals("300.0", etichetta(c, "editText_qtalitri_giacenza"));
        combo(c, "cmbx_tenorezucchero_giacenza", "SECCO");
        ciclo(c, "GI", null, id -> assertEquals("1", Fx.sql("SELECT tenore_zucchero FROM c_movimenti WHERE id_oper=" + id).getJSONObject(0)
                .getString("tenore_zucchero")), k);
        assertTrue(Fx.fx(() -> ((TextField) Fx.field(c, "editText_tipovino_giacenza1")).isVisible()), "product field hidden after a delete");
        // a litre product with a density: Modifica shows the kg the cell gave it (kg = litres)
        Fx.exec("UPDATE gen_tipo_vino_ana SET sian_massa_volumica=1.25 WHERE codice='OPBGI1'");
        riempi(c, "100", k);
        modifica(c, salva(c, "GI", "OPBGI1"));
        assertEquals("100.0", etichetta(c, "editText_qta_giacenza"));
    }

    /** A double click with no row selected in GIIN's product and vessel lists and DERI's lot list picks nothing: each waits for the pick. */
    @Test
    void doppioClicSenzaRigaSceltaNonSceglieNulla() {
        prodotto("OPBDC1", "7", 0);
        prodotto("OPBDC2", "7", 0, "2", 0.75);
        vasche("OPBDC1");
        caricoLotto("OPBDC2", "OPBDL", 10, 0.75);
        Object c = apri("GIIN");
        TextField f = Fx.fx(() -> Fx.field(c, "editText_tipovino_giacenza1"));
        Fx.run(() -> f.setText("O"), Fx.unselected(root -> {
            ((TextField) root.lookup(".text-field")).setText("OPBDC1");
            Fx.pick("OPBDC1").accept(root);
        }));
        Fx.run(() -> Fx.call(c, "btnAggiungiVascaGiacenza"), Fx.unselected(Fx.pick("OPBDC1")));
        assertEquals("OPBDC1", valore(c, "table_vasca_giacenza", "codiceVasca"));
        Object d = apri("DERI");
        scegli(d, "editText_prodottoS_deri", "OPBDC2");
        Fx.run(() -> Fx.call(d, "btnAggiungiDeriS"), Fx.unselected(Fx.pick("OPBDC2")));
        assertEquals("OPBDC2", valore(d, "table_lottoS_deri", "prodottomexal"));
    }

    /** A label of the screen (totals). */
    static String etichetta(Object c, String campo) {
        return Fx.fx(() -> ((Labeled) Fx.field(c, campo)).getText());
    }

    /**
     * Opening stock of a packaged product in lots: an ERP lot (mxGetLotto) and a new one (created in the ERP on
     * save through mxCreaLotto when the ERP link is on); the totals follow the lot cells (packages x nominal
     * volume, kg with the density); a lot without quantity blocks the save.
     */
    @Test
    void giinLotti() {
        prodotto("OPBGI2", "7", 1.2, "2", 0.75);
        Fx.server("mxCreaLotto#@DEMO#@1#@20240101#@OPBL1#@OPBGI2");
        Object c = apri("GIIN");
        scegli(c, "editText_tipovino_giacenza1", "OPBGI2");
        premi(c, "btnAggiungiLottoGiacenza", "OPBL1");
        cella(c, "table_lotto_giacenza", "column_qtalotto_giacenza", 0, "10");
        assertEquals("7.5", etichetta(c, "editText_qtalitri_giacenza"));
        assertEquals("9.0", etichetta(c, "editText_qta_giacenza"));
        Fx.run(() -> Fx.call(c, "btnCreaLottoGiacenza"), Fx.type("OPBL2"), Fx.pick("OPBGI2"));
        Fx.run(() -> Fx.call(c, "btnSalvaMovimento"), Fx.ok());
        assertTrue(Fx.messages.get(0).contains("(Qta Lotto) Campo Obbligatorio"), Fx.messages.toString());
        assertEquals(0, operazione("GI", "OPBGI2"));
        cella(c, "table_lotto_giacenza", "column_qtalotto_giacenza", 1, "4");
        assertEquals("10.5", etichetta(c, "editText_qtalitri_giacenza"));
        assertEquals("12.6", etichetta(c, "editText_qta_giacenza"));
        Fx.exec("UPDATE gen_ini SET valore='1' WHERE azienda='DEMO' AND sotto_az='1' AND codice='MEXAL_COLLEGAMENTO'");
        int id;
        try {
            id = salva(c, "GI", "OPBGI2");
        } finally {
            Fx.exec("UPDATE gen_ini SET valore='0' WHERE azienda='DEMO' AND sotto_az='1' AND codice='MEXAL_COLLEGAMENTO'");
        }
        assertTrue(Fx.server("mxGetLotto#@OPBGI2#@DEMO#@1").contains("OPBL2"));
        assertEquals(List.of("C OPBGI2 3.0", "C OPBGI2 7.5"), movimenti(id));
        assertEquals(List.of("OPBL1 10", "OPBL2 4"), valori("SELECT CONCAT(l.cod_lotto, ' ', l.qta) AS f FROM c_movimenti_lotti l"
                + " JOIN c_movimenti m ON m.id=l.id_mov WHERE m.id_oper=" + id + " ORDER BY l.cod_lotto"));
        cancella(c, id);
    }

    /** GIIN's lot search finds the lots of a product whose code holds a quote (the code is a bound value). */
    @Test
    void giinLottiCodiceConApice() {
        prodotto("OPB\\'Q", "7", 1.2, "2", 0.75);
        Fx.server("mxCreaLotto#@DEMO#@1#@20240101#@OPBLQ#@OPB'Q");
        Object c = apri("GIIN");
        scegli(c, "editText_tipovino_giacenza1", "OPB'Q");
        premi(c, "btnAggiungiLottoGiacenza", "OPBLQ");
        assertEquals(1, (int) Fx.fx(() -> ((TableView<?>) Fx.field(c, "table_lotto_giacenza")).getItems().size()));
    }

    /**
     * With the dark layout chosen in the options, GIIN's lot dialogs (lots, ERP lots) change their scene's
     * stylesheets on the JavaFX thread, once the scene is in its window.
     */
    @Test
    void giinLottiTema() throws Exception {
        prodotto("OPBGT", "7", 1.2, "2", 0.75);
        Object c = apri("GIIN");
        scegli(c, "editText_tipovino_giacenza1", "OPBGT");
        File config = new vin.Uility.Utility().checkIfExistOrCreateConfigProperties("config.properties");
        byte[] prima = Files.readAllBytes(config.toPath());
        List<String> temi = new CopyOnWriteArrayList<>();
        int[] dialoghi = {0};
        ListChangeListener<Window> finestre = w -> {
            while (w.next()) {
                for (Window n : w.getAddedSubList()) {
                    if (n instanceof Stage && "Lotti".equals(((Stage) n).getTitle())) {
                        String d = "dialog " + ++dialoghi[0];
                        n.getScene().getStylesheets().addListener((ListChangeListener<String>) t -> temi.add(d
                                + (Platform.isFxApplicationThread() ? " on" : " off") + " the JavaFX thread"));
                    }
                }
            }
        };
        Files.writeString(config.toPath(), "\ndefault_layout=Layout Scuro\n", StandardOpenOption.APPEND);
        Fx.fx(() -> {
            Window.getWindows().addListener(finestre);
            return null;
        });
        try {
            Fx.run(() -> Fx.call(c, "btnAggiungiLottoGiacenza"), Fx.cancel());
            Fx.run(() -> Fx.call(c, "btnCreaLottoGiacenza"), Fx.type("OPBLT"), Fx.pick("OPBGT"));
            assertEquals(List.of("dialog 1 on the JavaFX thread", "dialog 2 on the JavaFX thread"),
                    Fx.fx(() -> temi.stream().distinct().collect(Collectors.toList())));
        } finally {
            Fx.fx(() -> {
                Window.getWindows().removeListener(finestre);
                return null;
            });
            Files.write(config.toPath(), prima);
        }
    }

    @Test
    void etic() {
        prodotto("OPBET1", "7", 0, "3", 0.75);
        prodotto("OPBET2", "7", 0, "2", 0.75);
        caricoLotto("OPBET1", "OPBLE", 24, 0.75);
        Object c = apri("ETIC");
        scegli(c, "editText_prodotto1", "OPBET1");
        combo(c, "cmbx_lotto1", "OPBLE");
        testo(c, "editText_qta1", "12");
        scegli(c, "editText_prodotto2", "OPBET2");
        premi(c, "btnAggiungi2", "OPBET2");
        cella(c, "table_lotto2", "column_qta2", 0, "12");
        cella(c, "table_lotto2", "column_serie2", 0, "AB");
        cella(c, "table_lotto2", "column_da2", 0, "101");
        cella(c, "table_lotto2", "column_a2", 0, "112");
        int id = salva(c, "ET", "OPBET2");
        assertEquals(List.of("C OPBET2 9.0", "S OPBET1 -9.0"), movimenti(id));
        assertEquals(List.of("AB 12 101-112 OPBLE"), valori(String.format(FASCETTE, id)));
        assertEquals(List.of("OPBLE -12", "OPBLE 12"), valori("SELECT CONCAT(l.cod_lotto, ' ', l.qta) AS f FROM c_movimenti_lotti l"
                + " JOIN c_movimenti m ON m.id=l.id_mov WHERE m.id_oper=" + id + " ORDER BY l.qta"));
        assertEquals(List.of("CL ETIC OPBET2 12.0", "SL ETIC OPBET1 12.0"), documentiMexal(id));
        modifica(c, id);
        testo(c, "editText_qta1", "10");
        cella(c, "table_lotto2", "column_qta2", 0, "10");
        id = salva(c, "ET", "OPBET2");
        assertEquals(List.of("C OPBET2 7.5", "S OPBET1 -7.5"), movimenti(id));
        cancella(c, id);
    }

    /** Labelling into two rows of an ERP article with a bill of materials: one DBP discharge of its component per row. */
    @Test
    void eticDueRigheConDistinta() {
        prodotto("OPBED1", "7", 0, "3", 0.75);
        prodotto("OPBED2", "7", 0, "2", 0.75);
        caricoLotto("OPBED1", "OPBLD", 24, 0.75);
        Fx.exec("INSERT INTO gen_tipo_vino_ana_mx_comp (azienda, sotto_az, icqrf, cod_committente, codice_pf_mx, codice_comp_mx, qta_form)"
                + " VALUES ('DEMO', '1', 'IC001', '', 'OPBED2', 'OPBED1', '1')",
                "INSERT INTO " + Fx.mx() + ".mx_articoli (azienda, codice, descrizione, iva, um, cod_alt) VALUES ('DEMO', 'OPBED1', 'OPBED1', '22', 'PZ', '')");
        try {
            Object c = apri("ETIC");
            scegli(c, "editText_prodotto1", "OPBED1");
            combo(c, "cmbx_lotto1", "OPBLD");
            testo(c, "editText_qta1", "12");
            scegli(c, "editText_prodotto2", "OPBED2");
            premi(c, "btnAggiungi2", "OPBED2");
            premi(c, "btnAggiungi2", "OPBED2");
            cella(c, "table_lotto2", "column_qta2", 0, "5");
            cella(c, "table_lotto2", "column_qta2", 1, "7");
            int id = salva(c, "ET", "OPBED2");
            assertEquals(List.of("CL ETIC OPBED2 5.0", "CL ETIC OPBED2 7.0", "SL ETIC OPBED1 12.0", "SL ETIC-DBP OPBED1 5.0",
                    "SL ETIC-DBP OPBED1 7.0"), documentiMexal(id).stream().sorted().toList());
            cancella(c, id);
        } finally {
            Fx.exec("DELETE FROM gen_tipo_vino_ana_mx_comp WHERE codice_pf_mx='OPBED2'", "DELETE FROM " + Fx.mx() + ".mx_articoli WHERE codice='OPBED1'");
        }
    }

    // ------------------------------------------------------------------ rules and error paths

    /** Number of operations in the registry. */
    static int operazioni() {
        return Integer.parseInt(Fx.sql("SELECT COUNT(*) AS n FROM c_operazioni").getJSONObject(0).getString("n"));
    }

    /** Saves and expects the validation alert with the message; nothing is saved. */
    static void rifiuta(Object c, String messaggio) {
        int prima = operazioni();
        Fx.run(() -> Fx.call(c, "btnSalvaMovimento"), Fx.ok());
        assertTrue(Fx.messages.size() == 1 && Fx.messages.get(0).contains("VALIDAZIONE") && Fx.messages.get(0).contains(messaggio),
                Fx.messages.toString());
        assertEquals(prima, operazioni());
    }

    /**
     * Required fields: an empty form (FRGS); a certified load product without its protocol, date and body
     * (DERI); labelled pieces that differ from the unlabelled ones (ETIC).
     */
    @Test
    void campiObbligatori() {
        rifiuta(apri("FRGS"), "(Prodotto Carico) Campo bloccante");

        prodotto("OPBOB0", "7", 0);
        prodotto("OPBOB1", "7", 0);
        vasche("OPBOB0");
        carico("OPBOB0", "OPBOB0", 100);
        Fx.exec("UPDATE gen_tipo_vino_ana SET sian_atto_certificato='2' WHERE codice='OPBOB1'");
        Object c = apri("DERI");
        scegli(c, "editText_prodottoS_deri", "OPBOB0");
        scegli(c, "editText_prodottoC_deri", "OPBOB1");
        rifiuta(c, "(Prodotto carico) Num.Protocollo Campo Bloccante");
        assertTrue(Fx.messages.get(0).contains("(Prodotto carico) Data Certificazione Campo Bloccante")
                && Fx.messages.get(0).contains("(Prodotto carico) Ente Certificatore Campo Bloccante"));

        prodotto("OPBOB2", "7", 0, "3", 0.75);
        prodotto("OPBOB3", "7", 0, "2", 0.75);
        c = apri("ETIC");
        scegli(c, "editText_prodotto1", "OPBOB2");
        testo(c, "editText_qta1", "12");
        scegli(c, "editText_prodotto2", "OPBOB3");
        premi(c, "btnAggiungi2", "OPBOB3");
        cella(c, "table_lotto2", "column_qta2", 0, "10");
        Fx.exec("UPDATE gen_tipo_vino_ana SET sian_classificazione='' WHERE codice='OPBOB3'");
        rifiuta(c, "(Qta) il totale della qta(pz) in scarico deve essere uguale alla qta in carico");
        assertTrue(Fx.messages.get(0).contains("(Classificazione Carico) Campo bloccante"), Fx.messages.toString());
    }

    /**
     * A discharge above the vessel's stock and a load above its free room (capacity in hl less the stock) are
     * refused by the cell and leave the row as it was: the screens' own handlers (FRGS) and the vessel cell
     * class (DERI).
     */
    @Test
    void giacenzaEResiduo() {
        prodotto("OPBGR1", "7", 0);
        prodotto("OPBGR2", "29", 0);
        vasche("OPBGR1", "OPBGR2");
        Fx.exec("UPDATE gen_vasi_vinari_ana SET capacita=10 WHERE codice_vaso='OPBGR2'");
        carico("OPBGR1", "OPBGR1", 1000);
        Object c = apri("FRGS");
        premi(c, "btnAggiungi1", "OPBGR1", "OPBGR1");
        cella(c, "table_vasca1", "column_qtaL1", 0, "1200");
        assertTrue(Fx.toasts().contains("La Qta inserita non può essere superiore alla Giacenza."), Fx.toasts());
        assertEquals(0.0, valore(c, "table_vasca1", "qtaL"));
        scegli(c, "editText_prodotto2", "OPBGR2");
        premi(c, "btnAggiungi2", "OPBGR2");
        cella(c, "table_vasca2", "column_qtavascaL2", 0, "1001");
        assertTrue(Fx.toasts().contains("La Qta inserita non può essere superiore al Residuo."), Fx.toasts());
        assertEquals(0.0, valore(c, "table_vasca2", "qtaL"));

        Object d = apri("DERI");
        scegli(d, "editText_prodottoS_deri", "OPBGR1");
        premi(d, "btnAggiungiDeriS", "OPBGR1");
        cella(d, "table_vascaS_deri", "column_qtavascaLS_deri", 0, "1200");
        assertTrue(Fx.toasts().contains("La Qta inserita non può essere superiore alla Giacenza."), Fx.toasts());
        assertEquals(1000.0, valore(d, "table_vascaS_deri", "qtaL"));

        prodotto("OPBGR3", "10", 0);
        vasche("OPBGR3");
        Fx.exec("UPDATE gen_vasi_vinari_ana SET capacita=10 WHERE codice_vaso='OPBGR3'");
        carico("OPBGR3", "OPBGR3", 500);
        Object e = apri("ELMC");
        scegli(e, "editText_prodotto2", "OPBGR3");
        premi(e, "btnAggiungi2", "OPBGR3");
        cella(e, "table_2", "column_qtaL2", 0, "600");
        assertEquals(0.0, valore(e, "table_2", "qtaL"));
    }

    /** kg and litres with the product's density (1.25): the screens' own handlers (DISA) and the vessel cell classes (GIIN). */
    @Test
    void kgLitri() {
        prodotto("OPBKG1", "1", 1.25);
        prodotto("OPBKG2", "1", 1.25);
        prodotto("OPBKG3", "7", 0);
        vasche("OPBKG1", "OPBKG2", "OPBKG3");
        carico("OPBKG1", "OPBKG1", 1000);
        Object c = apri("DISA");
        scegli(c, "editText_prodotto1", "OPBKG1");
        premi(c, "btnAggiungi1", "OPBKG1");
        cella(c, "table_1", "column_qtaL1", 0, "100");
        assertEquals(125.0, valore(c, "table_1", "qtaKg"));
        cella(c, "table_1", "column_qtaKg1", 0, "250");
        assertEquals(200.0, valore(c, "table_1", "qtaL"));
        riempi(c, "200", carico("editText_prodotto3", "OPBKG3", "btnAggiungi3", "table_3", "column_qtaL3", "OPBKG3"));
        assertEquals(List.of("OPBKG1 -200.0", "OPBKG3 200.0"), vasiMov(salva(c, "DS", "OPBKG3")));
        Fx.exec("UPDATE gen_tipo_vino_ana SET sian_massa_volumica=1.25 WHERE codice='OPBKG3'"); // a litre product keeps kg = litres
        modifica(c, operazione("DS", "OPBKG3"));
        int id = salva(c, "DS", "OPBKG3");
        assertEquals(200.0, Fx.sql("SELECT qta FROM c_movimenti WHERE cod_tipo_vino='OPBKG3' AND id_oper=" + id).getJSONObject(0).getDouble("qta"));

        Object g = apri("GIIN");
        scegli(g, "editText_tipovino_giacenza1", "OPBKG2");
        premi(g, "btnAggiungiVascaGiacenza", "OPBKG2");
        cella(g, "table_vasca_giacenza", "column_qtaKg_giacenza", 0, "125");
        assertEquals(100.0, valore(g, "table_vasca_giacenza", "qtaL"));
        assertEquals("125.0", etichetta(g, "editText_qta_giacenza"));
        assertEquals("100.0", etichetta(g, "editText_qtalitri_giacenza"));
    }

    /** DERI's band seals of packaged lots: each row's total is last - first + 1, saved with the lot's seals. */
    @Test
    void deriFascette() {
        prodotto("OPBDF1", "7", 0, "2", 0.75);
        prodotto("OPBDF2", "7", 0, "2", 0.75);
        caricoLotto("OPBDF1", "OPBLF", 24, 0.75);
        Object c = apri("DERI");
        scegli(c, "editText_prodottoS_deri", "OPBDF1");
        premi(c, "btnAggiungiDeriS", "OPBDF1");
        scegli(c, "editText_prodottoC_deri", "OPBDF2");
        premi(c, "btnAggiungiDeriC", "OPBDF2");
        for (String[] l : new String[][] {{"table_lottoS_deri", "S", "1", "12"}, {"table_lottoC_deri", "C", "201", "212"}}) {
            cella(c, l[0], "column_codicelotto" + l[1] + "_deri", 0, "OPBLF");
            cella(c, l[0], "column_qtalotto" + l[1] + "_deri", 0, "12");
            cella(c, l[0], "column_serie" + l[1] + "_deri", 0, "F" + l[1]);
            cella(c, l[0], "column_da" + l[1] + "_deri", 0, l[2]);
            cella(c, l[0], "column_a" + l[1] + "_deri", 0, l[3]);
            assertEquals("12", valore(c, l[0], "tot"));
        }
        int id = salva(c, "DR", "OPBDF2");
        assertEquals(List.of("FC 12 201-212 OPBLF", "FS 12 1-12 OPBLF"), valori(String.format(FASCETTE, id)));
        cancella(c, id);
    }
}
