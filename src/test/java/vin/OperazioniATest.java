/*
 * Drives each operation screen of the Operazioni menu end to end and checks what it writes, by
 * reading the operation header, movement, lot, vessel-movement and ERP-document tables back with
 * SQL. Each test seeds OPA products, vessels and stock with direct inserts, opens the screen,
 * fills it through helper methods that type, pick and edit cells much as a user does, then saves,
 * modifies and deletes while asserting the rows after each step. The helpers depend on one another
 * in a fixed order: a side is filled (product, vessel button, litre cell) before a save, and a
 * listed operation is selected before it is modified or deleted. Every expected list matches
 * sorted text, because the read-back queries order by their concatenated row. All seeded rows
 * share the OPA prefix, so pulisci can remove them before and after the whole class.
 */
package vin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vin.Class.CodiceDescrizione;

/**
 * Operation screens AARD, ACET, ACID, APRT, ARMC, AUCO, AVLT, BABS, CASD, CERT, DENT: each is opened from the
 * navigator's Operazioni menu, filled through its search dialogs and table cells, saved, read back, modified
 * and deleted. Products and vessels of this class start with OPA; stock is loaded as a CASD load writes it.
 */
class OperazioniATest {

    // ------------------------------------------------------------------ fixture

    @BeforeAll
    static void fixture() {
        // Clears rows left by an earlier interrupted run, so the fixed product and vessel codes
        // can be inserted again without clashing.
        pulisci();
    }

    /**
     * Shuts the program down first, then removes every OPA row again so none stays in the database
     * after the class.
     */
    @AfterAll
    static void close() {
        Fx.stop();
        pulisci();
    }

    /** Removes every row of this class: operations on its products, its products, vessels and ERP rows. */
    static void pulisci() {
        // Order matters: each delete finds its rows through a table that a later statement
        // empties. Operations are found through their movements, and vessel movements through
        // vessel codes, so both run before the products and vessels go. The ERP-side product rows
        // go before their base products.
        Fx.exec("DELETE d FROM " + Fx.mx() + ".mx_documenti d JOIN " + Fx.mx() + ".mx_righe r ON r.id_doc=d.id WHERE r.cod_art LIKE 'OPA%'",
                "DELETE FROM " + Fx.mx() + ".mx_lotti WHERE cod_art LIKE 'OPA%'",
                "DELETE FROM c_operazioni WHERE id IN (SELECT id_oper FROM c_movimenti WHERE cod_tipo_vino LIKE 'OPA%')",
                "DELETE FROM gen_vasi_vinari_mov WHERE id_vaso IN (SELECT id FROM gen_vasi_vinari_ana WHERE codice_vaso LIKE 'OPA%')",
                "DELETE FROM gen_tipo_vino_ana_mx WHERE codice LIKE 'OPA%'",
                "DELETE FROM gen_tipo_vino_ana WHERE codice LIKE 'OPA%'",
                "DELETE FROM gen_vasi_vinari_ana WHERE codice_vaso LIKE 'OPA%'");
    }

    /** A bulk product of this class (classified, not certified, with an enological practice), linked to an ERP article. */
    static void prodotto(String codice, String categoria, double massa) {
        // The second insert finds the new product's id by its code. A massa of 0 leaves the
        // density at zero, which the kg tests without a density rely on.
        Fx.exec("INSERT INTO gen_tipo_vino_ana (azienda, sotto_az, icqrf, cod_committente, codice, descrizione, sian_cat_prodotto,"
                + " sian_cod_stato_fisico, sian_annata, sian_classificazione, sian_atto_certificato, sian_colore, sian_pratiche_eno,"
                + " sian_massa_volumica) VALUES ('DEMO', '1', 'IC001', '', '" + codice + "', 'PRODOTTO " + codice + "', '" + categoria
                + "', '1', '2024', '1', '1', '2', '1', " + massa + ")",
                "INSERT INTO gen_tipo_vino_ana_mx (azienda, sotto_az, icqrf, cod_committente, id_tipo_vino_ana, codice, descrizione, iva, um)"
                + " SELECT 'DEMO', '1', 'IC001', '', id, codice, descrizione, '22', 'LT' FROM gen_tipo_vino_ana WHERE codice='" + codice + "'");
    }

    /** Empty vessels of this class, 10000 hl each. */
    static void vasche(String... codici) {
        // Capacity is stored as 10000; destinazioneSvuotata treats a capacity of 10 as 1000 L, so
        // each of these vessels has room for 1,000,000 L.
        for (String v : codici) {
            Fx.exec("INSERT INTO gen_vasi_vinari_ana (azienda, sotto_az, icqrf, cod_committente, codice_vaso, tipo_vaso, descr_vaso,"
                    + " capacita, flg_no_invio_sian, flg_gruppo) VALUES ('DEMO', '1', 'IC001', '', '" + v + "', 'S', 'VASCA " + v + "', 10000, 0, 0)");
        }
    }

    /** Stock of product in vessel, written as a CASD load (sigla CL) writes it: header CA, load movement, vessel movement. */
    static void carico(String prodotto, String vasca, double litri) {
        // The session variables carry the header id and the movement id to the inserts that
        // follow, since each insert replaces LAST_INSERT_ID(). The quantity and the litres both
        // take litri. The vessel movement is selected by vessel code, so an unknown code writes no
        // vessel row.
        Fx.exec("INSERT INTO c_operazioni (azienda, sotto_az, icqrf, cod_oper, data_oper, mx_doc_sigla, cod_committente, invio_sian_operazione)"
                + " VALUES ('DEMO', '1', 'IC001', 'CA', CURDATE(), 'CL', '', 1)",
                "SET @id_oper:=(LAST_INSERT_ID())",
                "INSERT INTO c_movimenti (azienda, sotto_az, id_oper, tipo_mov, cod_tipo_vino, qta, litri, cod_stato_fisico, icqrf, prod_stato,"
                + " cod_committente) VALUES ('DEMO', '1', @id_oper, 'C', '" + prodotto + "', " + litri + ", " + litri + ", '1', 'IC001', 'B', '')",
                "SET @id_mov:=(LAST_INSERT_ID())",
                "INSERT INTO gen_vasi_vinari_mov (azienda, sotto_az, id_mov, id_vaso, tipo_mov, cod_oper, cod_tipo_vino, qta_mov, icqrf,"
                + " cod_committente, flg_invio_sian) SELECT 'DEMO', '1', @id_mov, id, 0, 'CA', '" + prodotto + "', " + litri
                + ", 'IC001', '', 1 FROM gen_vasi_vinari_ana WHERE codice_vaso='" + vasca + "'");
    }

    // ------------------------------------------------------------------ reading back

    /** Stock of a vessel: the sum of its movements. */
    static double giacenza(String vasca) {
        // IFNULL turns a vessel with no movements into 0. Example: a 1000 L load followed by a 300
        // L discharge sums to 700.
        return Double.parseDouble(Fx.sql("SELECT IFNULL(SUM(m.qta_mov),0) AS g FROM gen_vasi_vinari_mov m JOIN gen_vasi_vinari_ana a"
                + " ON a.id=m.id_vaso WHERE a.codice_vaso='" + vasca + "'").getJSONObject(0).getString("g"));
    }

    /** Id of the (only) operation with this internal code that moves the product, or 0. */
    static int operazione(String codOper, String prodotto) {
        // DISTINCT collapses the many movements of one operation that move the same product into
        // one id.
        JSONArray r = Fx.sql("SELECT DISTINCT o.id FROM c_operazioni o JOIN c_movimenti m ON m.id_oper=o.id WHERE o.cod_oper='" + codOper
                + "' AND m.cod_tipo_vino='" + prodotto + "'");
        // More than one match would make the returned id ambiguous, so the test fails here rather
        // than picking one.
        assertTrue(r.length() <= 1, "more than one operation: " + r);
        // Returns 0 when nothing matches, which registra and salva use to tell "not saved" from a
        // saved id.
        return r.length() == 0 ? 0 : Integer.parseInt(r.getJSONObject(0).getString("id"));
    }

    /** The values of a query's one column r, in order. */
    static List<String> righe(String select) {
        // Each query passed in must alias the one column it reads as r.
        List<String> out = new ArrayList<>();
        JSONArray r = Fx.sql(select);
        for (int i = 0; i < r.length(); i++) {
            out.add(r.getJSONObject(i).getString("r"));
        }
        return out;
    }

    /** The operation's movements: "tipo_mov prodotto litri kg" each. */
    static List<String> movimenti(int id) {
        // Sorting by the text puts every C (load) row before the S (discharge) rows; that order is
        // what the expected lists in the tests follow.
        return righe("SELECT CONCAT_WS(' ', tipo_mov, cod_tipo_vino, litri, qta) AS r FROM c_movimenti WHERE id_oper=" + id + " ORDER BY r");
    }

    /** The operation's vessel movements: "vessel qta_mov" each. */
    static List<String> vasiMov(int id) {
        // Vessel movements are reached through the operation's movements, so a movement without a
        // vessel, such as a kg product, adds no row here.
        return righe("SELECT CONCAT_WS(' ', a.codice_vaso, v.qta_mov) AS r FROM gen_vasi_vinari_mov v JOIN c_movimenti m ON m.id=v.id_mov"
                + " JOIN gen_vasi_vinari_ana a ON a.id=v.id_vaso WHERE m.id_oper=" + id + " ORDER BY r");
    }

    /** The ERP documents the operation links to: "sigla nota article qta" per line, read from the ERP stand-in's tables. */
    static List<String> documentiMexal(int id) {
        String mx = Fx.mx();
        // Each link row is matched to its document by company, sigla, series and number. One
        // output row is produced per document line, so a document with three lines gives three
        // entries.
        return righe("SELECT CONCAT_WS(' ', d.sigla, d.nota, r.cod_art, r.qta) AS r FROM c_movimenti_mx m JOIN " + mx + ".mx_documenti d ON d.azienda=m.azienda"
                + " AND d.sigla=m.mx_doc_sigla AND d.serie=m.mx_doc_ser AND d.numero=m.mx_doc_num JOIN " + mx + ".mx_righe r ON r.id_doc=d.id"
                + " WHERE m.id_oper=" + id + " ORDER BY 1");
    }

    /** Rows of the operation left in its header and movement tables. */
    static int resto(int id) {
        // Adds the four counts into one number. cancella compares it before and after, and 0 means
        // the header, movements, ERP links and vessel movements are all gone.
        return Integer.parseInt(Fx.sql("SELECT (SELECT COUNT(*) FROM c_operazioni WHERE id=" + id + ") + (SELECT COUNT(*) FROM c_movimenti"
                + " WHERE id_oper=" + id + ") + (SELECT COUNT(*) FROM c_movimenti_mx WHERE id_oper=" + id + ") + (SELECT COUNT(*) FROM"
                + " gen_vasi_vinari_mov v JOIN c_movimenti m ON m.id=v.id_mov WHERE m.id_oper=" + id + ") AS n").getJSONObject(0).getString("n"));
    }

    // ------------------------------------------------------------------ driving a screen

    /** Starts the program and opens the operation screen from the navigator's Operazioni menu. */
    static <T> T apri(String codice) {
        // The return type is inferred at the call site; the tests take it as Object and reach the
        // screen only through field names and handler names.
        Fx.workspace();
        return Fx.menu("btn_operazioni", codice);
    }

    /** Types the first letter of the product in the screen's product field and picks it in the search dialog. */
    static void scegli(Object c, String campo, String prodotto) {
        // Only the first letter is typed, so the search dialog lists candidates; the full code is
        // then picked from that list.
        TextField f = Fx.fx(() -> Fx.field(c, campo));
        Fx.run(() -> f.setText(prodotto.substring(0, 1)), Fx.pick(prodotto));
        // After the pick the field must hold the whole code, which proves the dialog answered
        // rather than the typed letter staying.
        assertEquals(prodotto, Fx.fx(() -> f.getText()));
    }

    /** Presses a button of the screen (its handler) and picks the given rows in the dialogs it opens. */
    @SuppressWarnings("unchecked")
    static void premi(Object c, String handler, String... scelte) {
        // One responder per expected dialog, in the order the button opens them; the handler's
        // dialogs take these answers one after another.
        List<Consumer<Node>> risposte = new ArrayList<>();
        for (String s : scelte) {
            risposte.add(Fx.pick(s));
        }
        // The raw Consumer array is why the method suppresses unchecked warnings.
        Fx.run(() -> Fx.call(c, handler), risposte.toArray(new Consumer[0]));
    }

    /** Selects the item with this code in a combo box of the screen. */
    @SuppressWarnings("unchecked")
    static void combo(Object c, String campo, String codice) {
        Fx.fx(() -> {
            ComboBox<CodiceDescrizione> b = Fx.field(c, campo);
            // Null items are skipped. If no item has the code, get() throws and the test fails at
            // this call.
            b.getSelectionModel().select(b.getItems().stream().filter(i -> i != null && i.getCodice().equals(codice)).findFirst().get());
            return null;
        });
    }

    /**
     * Edits a table cell as the user does: starts editing the cell, types the value in its text field and
     * presses Enter, so the real cell class commits it (on the key or on the focus it moves) and the column's
     * handler runs.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void cella(Object c, String tabella, String colonna, int riga, String valore, Consumer<Node>... risposte) {
        // Table and column are fetched by field name, so a renamed field on the screen fails here
        // rather than at the edit.
        TableView t = Fx.fx(() -> Fx.field(c, tabella));
        TableColumn col = Fx.fx(() -> Fx.field(c, colonna));
        Fx.run(() -> {
            t.scrollToColumn(col);
            // One CSS and layout pass is not always enough for rows added since the last pulse to
            // get cells, so two passes run before the edit.
            for (int i = 0; i < 2; i++) { // rows added since the last pulse get their skin and cells
                t.applyCss();
                t.layout();
            }
            // Selecting the row first mirrors a user click; the edit call then targets that row
            // and column.
            t.getSelectionModel().clearAndSelect(riga);
            t.edit(riga, col);
            // The text field appears only after the editing cell is laid out again, so it cannot
            // be found before this pass.
            t.applyCss(); // the editing cell puts its text field in the scene
            t.layout();
            TextField f = null;
            // Scans every cell and keeps the last one in the wanted column and row whose graphic
            // is a TextField; cells recycled for other rows are skipped by the index check.
            for (Node n : t.lookupAll(".table-cell")) {
                TableCell cell = (TableCell) n;
                if (cell.getTableColumn() == col && cell.getIndex() == riga && cell.getGraphic() instanceof TextField) {
                    f = (TextField) cell.getGraphic();
                }
            }
            // No text field means the column is not editable or the row is missing, reported with
            // the column and row.
            assertTrue(f != null, "cell " + colonna + "[" + riga + "] does not edit");
            // Focus goes to the field before typing so a commit that fires when focus moves has
            // the field as its source.
            f.requestFocus();
            f.setText(valore);
            // Both the press and the release of Enter are fired, since the cell may commit on
            // either; the column's commit handler then runs and may open dialogs answered by
            // risposte.
            Event.fireEvent(f, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            Event.fireEvent(f, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
        }, risposte);
    }

    /** A table's rows. */
    @SuppressWarnings("unchecked")
    static <R> List<R> righe(Object c, String tabella) {
        // Copies the items into a new list, so assertions see the rows as they were at this
        // moment, unaffected by later edits.
        return Fx.fx(() -> new ArrayList<R>(((TableView<R>) Fx.field(c, tabella)).getItems()));
    }

    /** Selects the operation in the screen's list (rows with a getColumn_id). */
    @SuppressWarnings("unchecked")
    static void seleziona(Object c, int id) {
        // The list rows are found by reflection because the test does not name their class; the id
        // getter must return an int.
        Fx.fx(() -> {
            TableView<Object> t = Fx.field(c, "table_operazioni");
            for (Object r : t.getItems()) {
                if ((int) r.getClass().getMethod("getColumn_id").invoke(r) == id) {
                    t.getSelectionModel().select(r);
                    return null;
                }
            }
            // Raised inside the lambda when the id is not in the list, so the test stops before
            // modifying or deleting the wrong row.
            throw new AssertionError("operation " + id + " not listed");
        });
    }


    /**
     * One side of an operation: its product field (null where the vessel button's own product search picks it),
     * the button that adds a vessel and what it picks in the dialogs it opens, the vessel table and its litre column.
     */
    record Lato(String campo, String prodotto, String pulsante, String tabella, String colonna, String... scelte) {
    }

    /**
     * Fills each side (product, vessel, litres) and saves; returns the id of the operation moving the last side's
     * product. The first save, with the ERP's shaker stopped, is refused with its message and writes nothing.
     */
    static int registra(Object c, String codOper, String litri, Lato... lati) {
        // Each side is filled completely before the next one starts. A side with a null field is
        // left to the vessel button's own product search.
        for (Lato l : lati) {
            if (l.campo() != null) {
                scegli(c, l.campo(), l.prodotto());
            }
            premi(c, l.pulsante(), l.scelte());
            // Litres always go in row 0, so each side here carries exactly one vessel.
            cella(c, l.tabella(), l.colonna(), 0, litri);
        }
        // The last side's product is the one looked up after saving, normally the loaded product.
        String prodotto = lati[lati.length - 1].prodotto();
        // The stop must answer STOPPED; otherwise the refused save below would not be tested.
        assertEquals("STOPPED", Fx.server("mdsZAPPER#@STOP"));
        try {
            // The finally block restarts the shaker even when the save or the OK dialog throws, so
            // later tests are not left with it stopped.
            Fx.run(() -> Fx.call(c, "btnSalvaMovimento"), Fx.ok());
        } finally {
            Fx.server("mdsZAPPER#@START");
        }
        // The refused save must show the shaker message and leave no operation for the product;
        // the message list is printed when this fails.
        assertTrue(Fx.messages.get(0).contains("Sheker arrestato.") && operazione(codOper, prodotto) == 0, Fx.messages.toString());
        // The second save, with the shaker running, must succeed; salva returns the new id or
        // fails the test.
        return salva(c, "btnSalvaMovimento", codOper, prodotto);
    }

    /** Loads the listed operation, puts new litres in each side's first vessel and saves; returns the new id. */
    static int cambia(Object c, int id, String codOper, String litri, Lato... lati) {
        // The operation must be selected in the list before modificaMovimentazione loads it into
        // the screen.
        seleziona(c, id);
        Fx.run(() -> Fx.call(c, "modificaMovimentazione"));
        for (Lato l : lati) {
            // Only row 0 of each side's table is rewritten, with the same litres on every side;
            // other rows keep their values.
            cella(c, l.tabella(), l.colonna(), 0, litri);
        }
        // Returns the id found after this save, which callers use from then on instead of the one
        // passed in.
        return salva(c, "btnSalvaMovimento", codOper, lati[lati.length - 1].prodotto());
    }

    /**
     * Deletes the listed operation: a wrong confirmation word leaves it; PROCEDI deletes it with its movements and
     * the ERP documents it made.
     */
    static void cancella(Object c, int id) {
        // The document keys are read before the delete because the link rows vanish with it, and
        // the documents are checked afterwards by these keys.
        List<String> documenti = righe("SELECT CONCAT_WS('/', mx_doc_sigla, mx_doc_ser, mx_doc_num) AS r FROM c_movimenti_mx WHERE id_oper=" + id);
        // Row count before the wrong-word attempt, to prove that attempt changes nothing.
        int righe = resto(id);
        seleziona(c, id);
        // Lowercase procedi does not match the confirmation word, so the operation must stay with
        // all its rows.
        Fx.run(() -> Fx.call(c, "btnEliminaMovimento"), Fx.type("procedi"));
        assertEquals(righe, resto(id));
        seleziona(c, id);
        // The operation is selected again before the second attempt; PROCEDI must delete
        // everything resto counts.
        Fx.run(() -> Fx.call(c, "btnEliminaMovimento"), Fx.type("PROCEDI"));
        assertEquals(0, resto(id));
        // Each document the operation linked to must be gone from the ERP tables as well.
        for (String d : documenti) {
            assertEquals(List.of(), righe("SELECT id AS r FROM " + Fx.mx() + ".mx_documenti WHERE azienda='DEMO' AND CONCAT_WS('/', sigla, serie, numero)='"
                    + d + "'"), d);
        }
    }

    // ------------------------------------------------------------------ jobs

    /** Answers a choice dialog: picks the item, then OK. */
    @SuppressWarnings("unchecked")
    static Consumer<Node> scelta(String item) {
        // Picks the entry in the dialog's only combo box, then confirms; CASD passes an empty item
        // for its lot dialog.
        return Fx.with(root -> {
            ((ComboBox<String>) root.lookup(".combo-box")).getSelectionModel().select(item);
            Fx.press(root, true);
        });
    }

    /** Answers a search dialog that lists nothing until a text is typed: types the code, then picks its row. */
    static Consumer<Node> cerca(String codice) {
        // The text must be set before picking, because this dialog lists nothing until a code is
        // typed.
        return Fx.with(root -> {
            ((TextField) root.lookup("#editText_searcharticolo")).setText(codice);
            Fx.pick(codice).accept(root);
        });
    }

    /** Saves the screen through its save handler; returns the id of the operation (code) that moves the product. */
    static int salva(Object c, String handler, String codOper, String prodotto) {
        // No dialog answers are given, so a save that opens a dialog is not answered here.
        Fx.run(() -> Fx.call(c, handler));
        int id = operazione(codOper, prodotto);
        // Prints the collected messages and toasts when no operation was written, to show why the
        // save was refused.
        assertTrue(id > 0, "not saved: " + Fx.messages + Fx.toasts());
        return id;
    }

    /**
     * CASD load with a vessel row, a bottled lot and a kg row. OPACA2 is a bottle of 0.75, so a
     * lot of 12 gives 12 × 0.75 = 9 litres in the movement, while its ERP line keeps 12. Only the
     * vessel row writes a vessel movement. After the change to 400 and the delete, the vessel's
     * stock goes 500 → 400 → 0, since this load is its only stock.
     */
    @Test
    void casd() {
        prodotto("OPACA1", "7", 0);
        prodotto("OPACA2", "7", 0);
        prodotto("OPACA3", "1", 0);
        Fx.exec("UPDATE gen_tipo_vino_ana SET sian_cod_stato_fisico='2', sian_volume_nominale=0.75 WHERE codice='OPACA2'");
        vasche("OPACA1");
        Object c = apri("CASD");
        combo(c, "cmbx_sigla_aq", "CL");
        premi(c, "btnAggiungiVascaAQ", "OPACA1", "OPACA1");
        cella(c, "table_vasca_aq", "column_qtaL_aq", 0, "500");
        Fx.run(() -> Fx.call(c, "btnAggiungiLottoAQ"), cerca("OPACA2"), scelta(""));
        cella(c, "table_lotto_aq", "column_codicelotto_aq", 0, "L1");
        cella(c, "table_lotto_aq", "column_qtalotto_aq", 0, "12");
        Fx.run(() -> Fx.call(c, "btnAggiungiKgAQ"), cerca("OPACA3"));
        cella(c, "table_kg_aq", "column_qta_kg_aq", 0, "80");
        int id = salva(c, "btnSalvaOperazione", "CA", "OPACA1");
        assertEquals(List.of("C OPACA1 500 500", "C OPACA2 9 9", "C OPACA3 80 80"), movimenti(id));
        assertEquals(List.of("OPACA1 500"), vasiMov(id));
        assertEquals(List.of("L1 12"), righe("SELECT CONCAT_WS(' ', l.cod_lotto, l.qta) AS r FROM c_movimenti_lotti l JOIN c_movimenti m"
                + " ON m.id=l.id_mov WHERE m.id_oper=" + id));
        assertEquals(List.of("CL CASD OPACA1 500", "CL CASD OPACA2 12", "CL CASD OPACA3 80"), documentiMexal(id));
        assertEquals(500.0, giacenza("OPACA1"));
        seleziona(c, id);
        Fx.run(() -> Fx.call(c, "btnModificaOperazione"));
        cella(c, "table_vasca_aq", "column_qtaL_aq", 0, "400");
        id = salva(c, "btnSalvaOperazione", "CA", "OPACA1");
        assertEquals(List.of("C OPACA1 400 400", "C OPACA2 9 9", "C OPACA3 80 80"), movimenti(id));
        assertEquals(400.0, giacenza("OPACA1"));
        assertEquals(List.of("CL CASD OPACA1 400", "CL CASD OPACA2 12", "CL CASD OPACA3 80"), documentiMexal(id));
        seleziona(c, id);
        Fx.run(() -> Fx.call(c, "btnEliminaOperazione"), Fx.type("PROCEDI"));
        assertEquals(0, resto(id));
        assertEquals(0.0, giacenza("OPACA1"));
    }

    /**
     * AARD moves 300 L from OPAAA1 to OPAAA2: 1000 - 300 leaves 700. A later change to 200 leaves
     * 800, and the delete brings it back to 1000.
     */
    @Test
    void aard() {
        prodotto("OPAAA1", "7", 0);
        prodotto("OPAAA2", "7", 0);
        vasche("OPAAA1", "OPAAA2");
        carico("OPAAA1", "OPAAA1", 1000);
        Object c = apri("AARD");
        Lato s = new Lato("editText_prodotto1", "OPAAA1", "btnAggiungi1", "table_1", "column_qtaL1", "OPAAA1");
        Lato k = new Lato("editText_prodotto2", "OPAAA2", "btnAggiungi2", "table_2", "column_qtaL2", "OPAAA2");
        int id = registra(c, "AA", "300", s, k);
        assertEquals(List.of("C OPAAA2 300 300", "S OPAAA1 -300 -300"), movimenti(id));
        assertEquals(List.of("OPAAA1 -300", "OPAAA2 300"), vasiMov(id));
        assertEquals(700.0, giacenza("OPAAA1"));
        assertEquals(List.of("CL AARD OPAAA2 300", "SL AARD OPAAA1 300"), documentiMexal(id));
        // a change of date asks to confirm the loss of the operation's progressive number
        seleziona(c, id);
        Fx.run(() -> Fx.call(c, "modificaMovimentazione"));
        cella(c, "table_1", "column_qtaL1", 0, "200");
        cella(c, "table_2", "column_qtaL2", 0, "200");
        // Moving the date back one day makes the save ask for confirmation, answered by typing
        // PROCEDI.
        Fx.fx(() -> {
            ((javafx.scene.control.DatePicker) Fx.field(c, "dtp_dataoper")).setValue(java.time.LocalDate.now().minusDays(1));
            return null;
        });
        Fx.run(() -> Fx.call(c, "btnSalvaMovimento"), Fx.type("PROCEDI"));
        assertTrue(Fx.messages.get(0).contains("perdita di progressivo"), Fx.messages.toString());
        // The id is looked up again after the dated save rather than kept from before it.
        id = operazione("AA", "OPAAA2");
        assertEquals(List.of(java.time.LocalDate.now().minusDays(1).toString()), righe("SELECT data_oper AS r FROM c_operazioni WHERE id=" + id));
        assertEquals(List.of("C OPAAA2 200 200", "S OPAAA1 -200 -200"), movimenti(id));
        assertEquals(800.0, giacenza("OPAAA1"));
        assertEquals(List.of("CL AARD OPAAA2 200", "SL AARD OPAAA1 200"), documentiMexal(id));
        cancella(c, id);
        assertEquals(1000.0, giacenza("OPAAA1"));
    }

    /**
     * ACET fills its discharge vessel up front, with two picks and its potential and actual
     * alcohol cells, then its litres. That side has no product field and no picks, so only the
     * load side goes through registra; s is still passed to cambia so both sides' litres change to
     * 200.
     */
    @Test
    void acet() {
        prodotto("OPAAC1", "21", 0);
        prodotto("OPAAC4", "35", 0);
        vasche("OPAAC1", "OPAAC4");
        carico("OPAAC1", "OPAAC1", 1000);
        Object c = apri("ACET");
        premi(c, "btnAggiungi1", "OPAAC1", "OPAAC1");
        cella(c, "table_vasca1", "column_titoloalcolpot1", 0, "12");
        cella(c, "table_vasca1", "column_titoloalcoleff1", 0, "11");
        Lato s = new Lato(null, "OPAAC1", "btnAggiungi1", "table_vasca1", "column_qtaL1");
        Lato k = new Lato("editText_prodotto4", "OPAAC4", "btnAggiungi4", "table_vasca4", "column_qtavascaL4", "OPAAC4");
        cella(c, s.tabella(), s.colonna(), 0, "300");
        int id = registra(c, "AC", "300", k);
        assertEquals(List.of("C OPAAC4 300 300", "S OPAAC1 -300 -300"), movimenti(id));
        assertEquals(List.of("OPAAC1 -300", "OPAAC4 300"), vasiMov(id));
        assertEquals(List.of("CL ACET OPAAC4 300", "SL ACET OPAAC1 300"), documentiMexal(id));
        id = cambia(c, id, "AC", "200", s, k);
        assertEquals(List.of("C OPAAC4 200 200", "S OPAAC1 -200 -200"), movimenti(id));
        assertEquals(800.0, giacenza("OPAAC1"));
        cancella(c, id);
        assertEquals(1000.0, giacenza("OPAAC1"));
    }

    /**
     * ACID follows the common discharge-then-load path with 300 L, changed to 200 L: 1000 - 200 =
     * 800 stock, restored to 1000 by the delete.
     */
    @Test
    void acid() {
        prodotto("OPAAD1", "7", 0);
        prodotto("OPAAD3", "7", 0);
        vasche("OPAAD1", "OPAAD3");
        carico("OPAAD1", "OPAAD1", 1000);
        Object c = apri("ACID");
        Lato s = new Lato("editText_prodotto1", "OPAAD1", "btnAggiungi1", "table_vasca1", "column_qtavascaL1", "OPAAD1");
        Lato k = new Lato("editText_prodotto3", "OPAAD3", "btnAggiungi3", "table_vasca3", "column_qtavascaL3", "OPAAD3");
        int id = registra(c, "AD", "300", s, k);
        assertEquals(List.of("C OPAAD3 300 300", "S OPAAD1 -300 -300"), movimenti(id));
        assertEquals(List.of("OPAAD1 -300", "OPAAD3 300"), vasiMov(id));
        assertEquals(List.of("CL ACID OPAAD3 300", "SL ACID OPAAD1 300"), documentiMexal(id));
        id = cambia(c, id, "AD", "200", s, k);
        assertEquals(List.of("C OPAAD3 200 200", "S OPAAD1 -200 -200"), movimenti(id));
        assertEquals(800.0, giacenza("OPAAD1"));
        cancella(c, id);
        assertEquals(1000.0, giacenza("OPAAD1"));
    }

    /**
     * Product 2 has no vessel: its 10 typed in a text field is written as a discharge of -10
     * litres and -10 kg, with its own ERP line of 10 but no vessel movement.
     */
    @Test
    void aprt() {
        prodotto("OPAAP1", "7", 0);
        prodotto("OPAAP2", "101", 0);
        prodotto("OPAAP3", "7", 0);
        vasche("OPAAP1", "OPAAP3");
        carico("OPAAP1", "OPAAP1", 1000);
        Object c = apri("APRT");
        Lato s = new Lato("editText_prodotto1", "OPAAP1", "btnAddScarico1", "table_1", "column_qtaL1", "OPAAP1");
        Lato k = new Lato("editText_prodotto3", "OPAAP3", "btnAddCarico3", "table_3", "column_qtaL3", "OPAAP3");
        TextField qta2 = Fx.fx(() -> Fx.field(c, "editText_qta2"));
        scegli(c, "editText_prodotto2", "OPAAP2");
        Fx.run(() -> qta2.setText("10"));
        int id = registra(c, "AP", "300", s, k);
        assertEquals(List.of("C OPAAP3 300 300", "S OPAAP1 -300 -300", "S OPAAP2 -10 -10"), movimenti(id));
        assertEquals(List.of("OPAAP1 -300", "OPAAP3 300"), vasiMov(id));
        assertEquals(List.of("CL APRT OPAAP3 300", "SL APRT OPAAP1 300", "SL APRT OPAAP2 10"), documentiMexal(id));
        // Modifica shows product 2's stored discharge as the positive quantity typed; the re-save keeps it
        seleziona(c, id);
        Fx.run(() -> Fx.call(c, "modificaMovimentazione"));
        // The field shows "10.0", the stored -10 made positive, and cambia's re-save keeps the -10
        // movement.
        assertEquals("10.0", Fx.fx(() -> qta2.getText()));
        id = cambia(c, id, "AP", "200", s, k);
        assertEquals(List.of("C OPAAP3 200 200", "S OPAAP1 -200 -200", "S OPAAP2 -10 -10"), movimenti(id));
        assertEquals(800.0, giacenza("OPAAP1"));
        cancella(c, id);
        assertEquals(1000.0, giacenza("OPAAP1"));
    }

    /**
     * ARMC needs its justifying document number and date and a potential alcohol of 12 before it
     * saves. Two discharges of 50 each feed one load of 50; after the change to 40, OPAAR2 holds
     * 100 - 40 = 60.
     */
    @Test
    void armc() {
        prodotto("OPAAR1", "7", 0);
        prodotto("OPAAR2", "102", 0);
        prodotto("OPAAR3", "7", 0);
        vasche("OPAAR1", "OPAAR2", "OPAAR3");
        carico("OPAAR1", "OPAAR1", 1000);
        carico("OPAAR2", "OPAAR2", 100);
        Object c = apri("ARMC");
        Fx.fx(() -> {
            ((TextField) Fx.field(c, "editText_numdocgiust")).setText("7");
            ((javafx.scene.control.DatePicker) Fx.field(c, "dtp_datadocgiust")).setValue(java.time.LocalDate.now());
            ((TextField) Fx.field(c, "editText_titoloalcolpot2")).setText("12");
            return null;
        });
        Lato s1 = new Lato("editText_prodotto1", "OPAAR1", "btnAddScarico1", "table_1", "column_qtaL1", "OPAAR1");
        Lato s2 = new Lato("editText_prodotto2", "OPAAR2", "btnAggiungi2", "table_2", "column_qtaL2", "OPAAR2");
        Lato k = new Lato("editText_prodotto3", "OPAAR3", "btnAddCarico3", "table_3", "column_qtaL3", "OPAAR3");
        int id = registra(c, "AR", "50", s1, s2, k);
        assertEquals(List.of("C OPAAR3 50 50", "S OPAAR1 -50 -50", "S OPAAR2 -50 -50"), movimenti(id));
        assertEquals(List.of("OPAAR1 -50", "OPAAR2 -50", "OPAAR3 50"), vasiMov(id));
        assertEquals(List.of("CL ARMC OPAAR3 50", "SL ARMC OPAAR1 50", "SL ARMC OPAAR2 50"), documentiMexal(id));
        id = cambia(c, id, "AR", "40", s1, s2, k);
        assertEquals(List.of("C OPAAR3 40 40", "S OPAAR1 -40 -40", "S OPAAR2 -40 -40"), movimenti(id));
        assertEquals(60.0, giacenza("OPAAR2"));
        cancella(c, id);
        assertEquals(100.0, giacenza("OPAAR2"));
    }

    /**
     * Besides the usual checks, the vessel movements of this operation must carry AV as their
     * operation code, not the CA of the stock load.
     */
    @Test
    void avlt() {
        prodotto("OPAAV1", "7", 0);
        prodotto("OPAAV3", "34", 0);
        vasche("OPAAV1", "OPAAV3");
        carico("OPAAV1", "OPAAV1", 1000);
        Object c = apri("AVLT");
        Fx.fx(() -> {
            ((TextField) Fx.field(c, "editText_titolo_alcol_tot3")).setText("12");
            return null;
        });
        Lato s = new Lato(null, "OPAAV1", "btnAggiungi1", "table_vasca1", "column_qtaL1", "OPAAV1", "OPAAV1");
        Lato k = new Lato("editText_prodotto3", "OPAAV3", "btnAggiungi3", "table_vasca3", "column_qtavascaL3", "OPAAV3");
        int id = registra(c, "AV", "300", s, k);
        assertEquals(List.of("C OPAAV3 300 300", "S OPAAV1 -300 -300"), movimenti(id));
        assertEquals(List.of("OPAAV1 -300", "OPAAV3 300"), vasiMov(id));
        assertEquals(List.of("AV"), righe("SELECT DISTINCT v.cod_oper AS r FROM gen_vasi_vinari_mov v JOIN c_movimenti m ON m.id=v.id_mov WHERE m.id_oper=" + id));
        assertEquals(List.of("CL AVLT OPAAV3 300", "SL AVLT OPAAV1 300"), documentiMexal(id));
        id = cambia(c, id, "AV", "200", s, k);
        assertEquals(List.of("C OPAAV3 200 200", "S OPAAV1 -200 -200"), movimenti(id));
        assertEquals(800.0, giacenza("OPAAV1"));
        cancella(c, id);
        assertEquals(1000.0, giacenza("OPAAV1"));
    }

    /**
     * BABS adds the discharge vessel through the button's own product search, answered twice with
     * the same code.
     */
    @Test
    void babs() {
        prodotto("OPABA1", "7", 0);
        prodotto("OPABA3", "113", 0);
        vasche("OPABA1", "OPABA3");
        carico("OPABA1", "OPABA1", 1000);
        Object c = apri("BABS");
        Lato s = new Lato(null, "OPABA1", "btnAggiungi1", "table_vasca1", "column_qtaL1", "OPABA1", "OPABA1");
        Lato k = new Lato("editText_prodotto3", "OPABA3", "btnAggiungi3", "table_vasca3", "column_qtavascaL3", "OPABA3");
        int id = registra(c, "BA", "300", s, k);
        assertEquals(List.of("C OPABA3 300 300", "S OPABA1 -300 -300"), movimenti(id));
        assertEquals(List.of("OPABA1 -300", "OPABA3 300"), vasiMov(id));
        assertEquals(List.of("CL BABS OPABA3 300", "SL BABS OPABA1 300"), documentiMexal(id));
        id = cambia(c, id, "BA", "200", s, k);
        assertEquals(List.of("C OPABA3 200 200", "S OPABA1 -200 -200"), movimenti(id));
        assertEquals(800.0, giacenza("OPABA1"));
        cancella(c, id);
        assertEquals(1000.0, giacenza("OPABA1"));
    }

    /**
     * Certification into the same vessel: OPACE1 is discharged and OPACE2 loaded into OPACE1, so
     * the vessel shows -300 and +300 and its stock stays 1000.
     */
    @Test
    void cert() {
        prodotto("OPACE1", "21", 0);
        prodotto("OPACE2", "21", 0);
        Fx.exec("UPDATE gen_tipo_vino_ana SET sian_atto_certificato='2' WHERE codice='OPACE2'");
        vasche("OPACE1");
        carico("OPACE1", "OPACE1", 1000);
        Object c = apri("CERT");
        // The protocol number and date are set again for the second part below, because the screen
        // is filled afresh after the first operation is deleted.
        Fx.fx(() -> {
            ((TextField) Fx.field(c, "editText_nprotidoneita2")).setText("P7");
            ((javafx.scene.control.DatePicker) Fx.field(c, "dtp_dataidoneita2")).setValue(java.time.LocalDate.now());
            return null;
        });
        // Uses whatever certifying body comes first in the table; its id is the code matched in
        // the combo box.
        combo(c, "cmbx_entecertificatore", Fx.sql("SELECT id AS r FROM ente_certificatore").getJSONObject(0).getString("r"));
        scegli(c, "editText_prodotto2", "OPACE2");
        Lato s = new Lato("editText_prodotto1", "OPACE1", "btnAggiungiVasca1", "table_vasca1", "column_qtaL1", "OPACE1");
        int id = registra(c, "CE", "300", s);
        assertEquals(List.of("C OPACE2 300 300", "S OPACE1 -300 -300"), movimenti(id));
        assertEquals(List.of("OPACE1 -300", "OPACE1 300"), vasiMov(id));
        assertEquals(List.of("CL CERT OPACE2 300", "SL CERT OPACE1 300"), documentiMexal(id));
        id = cambia(c, id, "CE", "200", s);
        assertEquals(List.of("C OPACE2 200 200", "S OPACE1 -200 -200"), movimenti(id));
        cancella(c, id);
        assertEquals(1000.0, giacenza("OPACE1"));
        // bottles: each lot row writes a movement on both sides
        prodotto("OPACE3", "21", 0);
        prodotto("OPACE4", "21", 0);
        // Seeds bottled stock of 0.75 for OPACE3, with lots L0 and L1 of 100 each, written
        // straight into the tables rather than through carico.
        Fx.exec("UPDATE gen_tipo_vino_ana SET sian_cod_stato_fisico='2', sian_volume_nominale=0.75 WHERE codice IN ('OPACE3', 'OPACE4')",
                "UPDATE gen_tipo_vino_ana SET sian_atto_certificato='2' WHERE codice='OPACE4'",
                "INSERT INTO c_operazioni (azienda, sotto_az, icqrf, cod_oper, data_oper, cod_committente) VALUES ('DEMO', '1', 'IC001', 'CA', CURDATE(), '')",
                "INSERT INTO c_movimenti (azienda, sotto_az, id_oper, tipo_mov, cod_tipo_vino, volume, qta, litri, cod_stato_fisico, icqrf, prod_stato, confez,"
                + " cod_committente, cod_prod_mx) VALUES ('DEMO', '1', LAST_INSERT_ID(), 'C', 'OPACE3', 0.75, 150, 150, '2', 'IC001', 'B', 200, '', 'OPACE3')",
                "INSERT INTO c_movimenti_lotti (id_mov, azienda, sotto_az, cod_lotto, qta, icqrf, mx_art, cod_committente) VALUES"
                + " (LAST_INSERT_ID(), 'DEMO', '1', 'L0', 100, 'IC001', 'OPACE3', ''), (LAST_INSERT_ID(), 'DEMO', '1', 'L1', 100, 'IC001', 'OPACE3', '')");
        Fx.fx(() -> {
            ((TextField) Fx.field(c, "editText_nprotidoneita2")).setText("P7");
            ((javafx.scene.control.DatePicker) Fx.field(c, "dtp_dataidoneita2")).setValue(java.time.LocalDate.now());
            return null;
        });
        combo(c, "cmbx_entecertificatore", Fx.sql("SELECT id AS r FROM ente_certificatore").getJSONObject(0).getString("r"));
        scegli(c, "editText_prodotto2", "OPACE4");
        scegli(c, "editText_prodotto1", "OPACE3");
        // Each lot row is added through its own button press and then given its code and 12
        // bottles; 12 × 0.75 = 9 litres gives one C and one S movement per row.
        for (int i = 0; i < 2; i++) {
            premi(c, "btnAggiungiLotto1", "OPACE3");
            cella(c, "table_lotto1", "column_codicelotto1", i, "L" + i);
            cella(c, "table_lotto1", "column_qtalotto1", i, "12");
        }
        id = salva(c, "btnSalvaMovimento", "CE", "OPACE4");
        assertEquals(List.of("C OPACE4 9 9", "C OPACE4 9 9", "S OPACE3 -9 -9", "S OPACE3 -9 -9"), movimenti(id));
    }

    /**
     * Product 2 is only chosen, never given a quantity, and is written as a load of 0 alongside
     * the 300 L transfer.
     */
    @Test
    void dent() {
        prodotto("OPADE1", "7", 0);
        prodotto("OPADE2", "120", 0);
        prodotto("OPADE3", "7", 0);
        vasche("OPADE1", "OPADE3");
        carico("OPADE1", "OPADE1", 1000);
        Object c = apri("DENT");
        scegli(c, "editText_prodotto2", "OPADE2");
        Lato s = new Lato("editText_prodotto1", "OPADE1", "btnAggiungi1", "table_vasca1", "column_qtavascaL1", "OPADE1");
        Lato k = new Lato("editText_prodotto3", "OPADE3", "btnAggiungi3", "table_vasca3", "column_qtavascaL3", "OPADE3");
        int id = registra(c, "DE", "300", s, k);
        assertEquals(List.of("C OPADE2 0 0", "C OPADE3 300 300", "S OPADE1 -300 -300"), movimenti(id));
        assertEquals(List.of("OPADE1 -300", "OPADE3 300"), vasiMov(id));
        assertEquals(List.of("CL DENT OPADE3 300", "SL DENT OPADE1 300"), documentiMexal(id));
        id = cambia(c, id, "DE", "200", s, k);
        assertEquals(List.of("C OPADE2 0 0", "C OPADE3 200 200", "S OPADE1 -200 -200"), movimenti(id));
        assertEquals(800.0, giacenza("OPADE1"));
        cancella(c, id);
        assertEquals(1000.0, giacenza("OPADE1"));
    }

    /**
     * AUCO is a discharge with a document reference: sigla FT, series 1, number 5. The vessel row
     * goes 1000 - 300 = 700; the kg row writes -50 with no vessel movement.
     */
    @Test
    void auco() {
        prodotto("OPAAU1", "7", 0);
        prodotto("OPAAU2", "1", 0);
        vasche("OPAAU1");
        carico("OPAAU1", "OPAAU1", 1000);
        Object c = apri("AUCO");
        combo(c, "cmbx_sigla_au", "FT");
        Fx.fx(() -> {
            ((TextField) Fx.field(c, "editText_serie_au")).setText("1");
            ((TextField) Fx.field(c, "editText_numero_au")).setText("5");
            return null;
        });
        Fx.run(() -> Fx.call(c, "btnAggiungiVascaAU"), cerca("OPAAU1"), Fx.pick("OPAAU1"));
        cella(c, "table_vasca_au", "column_qtaL_au", 0, "300");
        Fx.run(() -> Fx.call(c, "btnAggiungiKgAU"), cerca("OPAAU2"));
        cella(c, "table_kg_au", "column_qta_kg_au", 0, "50");
        int id = salva(c, "btnSalvaOperazione", "AU", "OPAAU1");
        assertEquals(List.of("S OPAAU1 -300 -300", "S OPAAU2 -50 -50"), movimenti(id));
        assertEquals(List.of("OPAAU1 -300"), vasiMov(id));
        assertEquals(700.0, giacenza("OPAAU1"));
        seleziona(c, id);
        Fx.run(() -> Fx.call(c, "btnModificaOperazione"));
        // The screen shows 50 as the kg row's quantity after Modifica, not its stored -50.
        assertEquals(50.0, riga(c, "table_kg_au").getColumn_qtaKg()); // the kg row shows what was saved, not its negative
        cella(c, "table_vasca_au", "column_qtaL_au", 0, "200");
        id = salva(c, "btnSalvaOperazione", "AU", "OPAAU1");
        assertEquals(List.of("S OPAAU1 -200 -200", "S OPAAU2 -50 -50"), movimenti(id));
        // Summing every OPAAU2 movement proves the re-save kept one -50 row, without doubling it
        // or flipping its sign.
        assertEquals(List.of("-50"), righe("SELECT SUM(qta) AS r FROM c_movimenti WHERE cod_tipo_vino='OPAAU2'"));
        assertEquals(800.0, giacenza("OPAAU1"));
        seleziona(c, id);
        // AUCO deletes through btnEliminaOperazione with PROCEDI, without the wrong-word step
        // cancella adds for the other screens.
        Fx.run(() -> Fx.call(c, "btnEliminaOperazione"), Fx.type("PROCEDI"));
        assertEquals(0, resto(id));
        assertEquals(1000.0, giacenza("OPAAU1"));
    }

    /**
     * An operation on kg products without a density has no vessel rows: each screen shows one row per movement,
     * and saving it again unchanged keeps its litres and kg with their signs.
     */
    @Test
    void modificaSenzaVasche() {
        // Kg products without a density, so none of the operations below has a vessel row.
        prodotto("OPANS", "1", 0);
        prodotto("OPANC", "1", 0);
        prodotto("OPANI", "1", 0);
        // A stock load without vessels gives OPANS and OPANI 1000 each for the screens to
        // discharge.
        Fx.exec("INSERT INTO c_operazioni (azienda, sotto_az, icqrf, cod_oper, data_oper, cod_committente) VALUES ('DEMO', '1', 'IC001', 'CA', CURDATE(), '')",
                "INSERT INTO c_movimenti (azienda, sotto_az, id_oper, tipo_mov, cod_tipo_vino, qta, litri, cod_stato_fisico, icqrf, prod_stato, cod_committente)"
                + " SELECT 'DEMO', '1', LAST_INSERT_ID(), 'C', codice, 1000, 1000, '1', 'IC001', 'B', '' FROM gen_tipo_vino_ana WHERE codice IN ('OPANS', 'OPANI')");
        // screen, operation code, its movements "tipo_mov prod_stato product qta"
        String[][] schermi = {{"AARD", "AA", "S B OPANS -300", "C F OPANC 300"}, {"ACET", "AC", "S B OPANS -300", "C F OPANC 300"},
            {"ACID", "AD", "S B OPANS -300", "C F OPANC 300"}, {"APRT", "AP", "S B OPANS -300", "S I1 OPANI -10", "C F OPANC 300"},
            {"ARMC", "AR", "S B OPANS -300", "S I1 OPANI -50", "C F OPANC 350"}, {"AVLT", "AV", "S B OPANS -300", "C F OPANC 300"},
            {"BABS", "BA", "S B OPANS -300", "C F OPANC 300"}, {"DENT", "DE", "S B OPANS -300", "C I1 OPANI 0", "C F OPANC 300"},
            {"CERT", "CE", "S B OPANS -300", "C F OPANC 300"}};
        // The workspace is opened once, and each screen is opened from the menu inside the loop.
        Fx.workspace();
        for (String[] s : schermi) {
            // Each screen's operation gets a justifying document number and date, which ARMC asks
            // for, and is flagged for sending.
            List<String> sql = new ArrayList<>(List.of("INSERT INTO c_operazioni (azienda, sotto_az, icqrf, cod_oper, data_oper, cod_committente,"
                    + " invio_sian_operazione, numero_doc_giustificativo, data_doc_giustificativo) VALUES ('DEMO', '1', 'IC001', '" + s[1] + "', CURDATE(), '',"
                    + " 1, '7', CURDATE())", "SET @id_oper:=(LAST_INSERT_ID())"));
            // Each spec splits as tipo_mov, prod_stato, product, quantity. The quantity goes into
            // both qta and litri, and the alcohol and certification columns are filled the same
            // way on every row.
            for (int i = 2; i < s.length; i++) {
                String[] m = s[i].split(" ");
                sql.add("INSERT INTO c_movimenti (azienda, sotto_az, id_oper, tipo_mov, cod_tipo_vino, qta, litri, cod_stato_fisico, icqrf, prod_stato,"
                        + " cod_committente, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, num_prot_ido, ente_cert, data_ido) VALUES ('DEMO', '1', @id_oper, '"
                        + m[0] + "', '" + m[2] + "', " + m[3] + ", " + m[3] + ", '1', 'IC001', '" + m[1] + "', '', '12', '12', '11', 'P7', 'ENTE CERTIFICATORE DEMO',"
                        + " CURDATE())");
            }
            Fx.exec(sql.toArray(new String[0]));
            // Each screen's operation code differs, so looking it up by code and OPANC finds
            // exactly one operation.
            int id = operazione(s[1], "OPANC");
            List<String> prima = movimenti(id);
            Object c = Fx.menu("btn_operazioni", s[0]);
            seleziona(c, id);
            Fx.run(() -> Fx.call(c, "modificaMovimentazione"));
            // The re-saved operation must have exactly the movements it had before, in the same
            // sorted order; ARMC's 350 load is kept as 300 + 50.
            assertEquals(prima, movimenti(salva(c, "btnSalvaMovimento", s[1], "OPANC")), s[0] + " " + Fx.messages);
        }
    }

    /** A source vessel emptied by the operation is offered as its destination with the room it has after the discharge. */
    @Test
    void destinazioneSvuotata() {
        prodotto("OPARS", "7", 0);
        prodotto("OPARC", "7", 0);
        // A capacity of 10 is 1000 L, so OPARV is full at 1000 L and holds 300 after carico.
        Fx.exec("INSERT INTO gen_vasi_vinari_ana (azienda, sotto_az, icqrf, cod_committente, codice_vaso, tipo_vaso, descr_vaso, capacita,"
                + " flg_no_invio_sian, flg_gruppo) VALUES ('DEMO', '1', 'IC001', '', 'OPARV', 'S', 'VASCA OPARV', 10, 0, 0)");
        carico("OPARS", "OPARV", 300);
        Fx.workspace();
        // Per screen: name, discharge vessel button, load product field, load vessel button, load
        // table and litre column.
        for (String[] s : new String[][] {{"AARD", "btnAggiungi1", "editText_prodotto2", "btnAggiungi2", "table_2", "column_qtaL2"},
            {"ARMC", "btnAddScarico1", "editText_prodotto3", "btnAddCarico3", "table_3", "column_qtaL3"}}) {
            Object c = Fx.menu("btn_operazioni", s[0]);
            scegli(c, "editText_prodotto1", "OPARS");
            premi(c, s[1], "OPARV");
            // Discharging all 300 L empties OPARV, so as a destination it has its whole 1000 L
            // capacity free.
            cella(c, "table_1", "column_qtaL1", 0, "300");
            scegli(c, s[2], "OPARC");
            premi(c, s[3], "OPARV");
            // 1200 exceeds the 1000 L free, so the cell is refused and the row keeps 0.
            cella(c, s[4], s[5], 0, "1200"); // capacity 1000 L
            assertEquals(0.0, riga(c, s[4]).getColumn_qtaL(), s[0]);
            // Exactly the free room is accepted and committed.
            cella(c, s[4], s[5], 0, "1000");
            assertEquals(1000.0, riga(c, s[4]).getColumn_qtaL(), s[0]);
        }
    }

    /** Saving an empty screen shows its validation message and writes nothing, in every screen of this class. */
    @Test
    void campiObbligatori() {
        // Per screen: name, save handler, and the text its first validation message must contain.
        String[][] schermi = {{"AARD", "btnSalvaMovimento", "(Prodotto Scarico) Campo bloccante"},
            {"ACET", "btnSalvaMovimento", "(Prodotto Carico) Campo bloccante"}, {"ACID", "btnSalvaMovimento", "(Prodotto Scarico) Campo bloccante"},
            {"APRT", "btnSalvaMovimento", "(Prodotto Scarico) Campo bloccante"}, {"ARMC", "btnSalvaMovimento", "NumeroDocGiust Campo bloccante"},
            {"AUCO", "btnSalvaOperazione", "(Sigla) Campo obbligatorio"}, {"AVLT", "btnSalvaMovimento", "(Prodotto Carico) Campo bloccante"},
            {"BABS", "btnSalvaMovimento", "Prodotto Scarico Qta bloccante"}, {"CASD", "btnSalvaOperazione", "(Sigla) Campo obbligatorio"},
            {"CERT", "btnSalvaMovimento", "(Prodotto Scarico) Campo bloccante"}, {"DENT", "btnSalvaMovimento", "(Prodotto (cloruro,solfato)) Campo bloccante"}};
        // The operation count is read before and after, so a screen that writes despite its
        // message fails the last assertion.
        String prima = Fx.sql("SELECT COUNT(*) AS r FROM c_operazioni").getJSONObject(0).getString("r");
        Fx.workspace();
        for (String[] s : schermi) {
            Object c = Fx.menu("btn_operazioni", s[0]);
            // OK is pressed on each message dialog; exactly one message must come back per screen.
            Fx.run(() -> Fx.call(c, s[1]), Fx.ok());
            assertTrue(Fx.messages.size() == 1 && Fx.messages.get(0).contains(s[2]), s[0] + ": " + Fx.messages);
        }
        assertEquals(prima, Fx.sql("SELECT COUNT(*) AS r FROM c_operazioni").getJSONObject(0).getString("r"));
    }

    /** The row under edit in a table. */
    static vin.Class.ColumnTablePoolCompleta riga(Object c, String tabella) {
        // Row 0 of the table, read as a ColumnTablePoolCompleta.
        return OperazioniATest.<vin.Class.ColumnTablePoolCompleta>righe(c, tabella).get(0);
    }

    /**
     * The quantity cells of each screen's discharge (and CASD's load) vessel table: a quantity beyond the vessel's
     * stock (free room for a load) is refused with its message and not committed; a committed kg quantity sets the
     * row's litres through the product's density (1.25 for the kg product, one to one for the litre product), and
     * committed litres set its kg.
     */
    @Test
    void celleQuantita() {
        // OPAXK has a density of 1.25; OPAXL has none, so its litres and kg are equal.
        prodotto("OPAXK", "1", 1.25);
        prodotto("OPAXL", "21", 0);
        vasche("OPAXK", "OPAXL");
        // OPAXR has a capacity of 1, which is 100 L, so CASD's load of 150 exceeds its free room.
        Fx.exec("INSERT INTO gen_vasi_vinari_ana (azienda, sotto_az, icqrf, cod_committente, codice_vaso, tipo_vaso, descr_vaso, capacita,"
                + " flg_no_invio_sian, flg_gruppo) VALUES ('DEMO', '1', 'IC001', '', 'OPAXR', 'S', 'VASCA PICCOLA', 1, 0, 0)");
        carico("OPAXK", "OPAXK", 1000);
        carico("OPAXL", "OPAXL", 1000);
        // screen, product field ("" = the button's own product search), vessel button, table, litre and kg columns, product
        String[][] scarichi = {{"AARD", "editText_prodotto1", "btnAggiungi1", "table_1", "column_qtaL1", "column_qtaKg1", "OPAXL"},
            {"ACET", "", "btnAggiungi1", "table_vasca1", "column_qtaL1", "column_qtaKg1", "OPAXL"},
            {"ACID", "editText_prodotto1", "btnAggiungi1", "table_vasca1", "column_qtavascaL1", "column_qtavascaKg1", "OPAXK"},
            {"APRT", "editText_prodotto1", "btnAddScarico1", "table_1", "column_qtaL1", "column_qtaKg1", "OPAXK"},
            {"ARMC", "editText_prodotto1", "btnAddScarico1", "table_1", "column_qtaL1", "column_qtaKg1", "OPAXK"},
            {"AVLT", "", "btnAggiungi1", "table_vasca1", "column_qtaL1", "column_qtaKg1", "OPAXL"},
            {"BABS", "", "btnAggiungi1", "table_vasca1", "column_qtaL1", "column_qtaKg1", "OPAXL"},
            {"CERT", "editText_prodotto1", "btnAggiungiVasca1", "table_vasca1", "column_qtaL1", "column_qtaKg1", "OPAXL"},
            {"DENT", "editText_prodotto1", "btnAggiungi1", "table_vasca1", "column_qtavascaL1", "column_qtavascaKg1", "OPAXK"},
            {"AUCO", null, "btnAggiungiVascaAU", "table_vasca_au", "column_qtaL_au", "column_qtaKg_au", "OPAXK"},
            {"CASD", null, "btnAggiungiVascaAQ", "table_vasca_aq", "column_qtaL_aq", "column_qtaKg_aq", "OPAXK"}};
        Fx.workspace();
        for (String[] s : scarichi) {
            Object c = Fx.menu("btn_operazioni", s[0]);
            // CASD is the only load here, so it checks free room against OPAXR instead of stock
            // against the product's own vessel.
            boolean carico = s[0].equals("CASD");
            if (s[1] == null) {
                // CASD picks the product straight away and AUCO must type it first; then CASD
                // picks the small vessel while AUCO picks the product's vessel.
                Fx.run(() -> Fx.call(c, s[2]), carico ? Fx.pick(s[6]) : cerca(s[6]), Fx.pick(carico ? "OPAXR" : s[6]));
            } else if (s[1].isEmpty()) {
                premi(c, s[2], s[6], s[6]);
            } else {
                scegli(c, s[1], s[6]);
                premi(c, s[2], s[6]);
            }
            // 1500 exceeds the 1000 L of stock; 150 exceeds OPAXR's 100 L free.
            cella(c, s[3], s[4], 0, carico ? "150" : "1500");
            // A refused quantity leaves litres at 0 and shows a toast naming stock or free room.
            assertTrue(riga(c, s[3]).getColumn_qtaL() == 0 && Fx.toasts().contains(carico ? "superiore al Residuo" : "superiore alla Giacenza"),
                    s[0] + ": " + riga(c, s[3]).getColumn_qtaL() + " " + Fx.toasts());
            double massa = s[6].equals("OPAXK") ? 1.25 : 1;
            cella(c, s[3], s[4], 0, "40"); // the same cell again, as the user corrects it
            // Example: 40 L of OPAXK commits 40 × 1.25 = 50 kg; for OPAXL it is 40 kg.
            assertEquals(40 * massa, riga(c, s[3]).getColumn_qtaKg(), 0.001, s[0]);
            cella(c, s[3], s[5], 0, "100");
            // Example: 100 kg of OPAXK commits 100 / 1.25 = 80 L; for OPAXL it is 100 L.
            assertEquals(100 / massa, riga(c, s[3]).getColumn_qtaL(), 0.001, s[0]);
        }
    }
}
