/*
 * Exercises operation-entry screens end to end. The fixture helpers write products, vessels,
 * article links and opening stock straight into the database with SQL. The driving helpers fill a
 * screen as a user would: searching products, adding vessel rows, editing cells and pressing save.
 * The reading helpers turn stored movements, vessel rows, lots and linked mx_ document rows into
 * short strings for comparison. Most tests save, then modify, then delete, and check after each
 * step that vessel stock and document rows move together and return to their opening values. Every
 * code the class creates starts with OC, which lets rows() clear leftovers and lets lastOp and the
 * readers ignore other data.
 */
package vin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Popup;
import javafx.stage.Window;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Operation screens PERD, PIGI, SCDS, SCZC, SFEC, SPAB, SPGS, SUPE, SVIN, TAGL, TRSO and USSD, driven
 * from the navigator's Operazioni menu. Products and vessels are the class's own (codes OC...).
 */
class OperazioniCTest {

    /**
     * The company, sub-company and registry filter added to fixture inserts and lookups. stock()
     * rewrites it for an aliased table: replacing each " AND " with " AND a." and prefixing "a."
     * turns it into "a.azienda='DEMO' AND a.sotto_az='1' AND a.icqrf='IC001'".
     */
    static final String CTX = "azienda='DEMO' AND sotto_az='1' AND icqrf='IC001'";

    /**
     * Runs once before any test and clears what an earlier run left behind. Without this, lastOp
     * could return a stale operation and mexalCount would count old document rows.
     */
    @BeforeAll
    static void rows() {
        // Deletes every operation with at least one movement on an OC product, and every mx_
        // document with an OC article row. Selection goes through the movement and row tables
        // because only those hold the product or article code.
        Fx.exec("DELETE FROM c_operazioni WHERE id IN (SELECT id_oper FROM c_movimenti WHERE cod_tipo_vino LIKE 'OC%')",
                "DELETE FROM " + Fx.mx() + ".mx_documenti WHERE id IN (SELECT id_doc FROM " + Fx.mx() + ".mx_righe WHERE cod_art LIKE 'OC%')");
    }

    /**
     * Runs once after every test of the class has finished.
     */
    @AfterAll
    static void close() {
        Fx.stop();
    }

    // ------------------------------------------------------------ fixture rows

    /** A product of the registry (category 7 = litres, 1 = kg), created once. */
    static void product(String code, String cat, String stato, double density) {
        // INSERT ... SELECT FROM DUAL WHERE NOT EXISTS makes this idempotent within the DEMO
        // context. A second call with the same code writes nothing, so the first call's category,
        // physical state and density stay. For example, scds first creates OCSCS as category 24;
        // the product(code, "7") inside load then adds nothing, so OCSCS stays category 24.
        Fx.exec("INSERT INTO gen_tipo_vino_ana (azienda,sotto_az,icqrf,cod_committente,codice,descrizione,sian_cat_prodotto,"
                + "sian_cod_stato_fisico,sian_annata,sian_atto_certificato,sian_colore,sian_massa_volumica,sian_volume_nominale,"
                + "sian_classificazione,sian_pratiche_eno,sian_cod_zona_viticola) SELECT 'DEMO','1','IC001','','" + code + "','PRODOTTO " + code
                + "','" + cat + "','" + stato + "','2024','1','2'," + density + ",0.75,'1','1','1' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM gen_tipo_vino_ana WHERE codice='" + code + "' AND " + CTX + ")");
    }

    /**
     * Shorthand for physical state "1" and density 0. This is the form load() uses, so a product
     * created only through load has density 0.
     */
    static void product(String code, String cat) {
        product(code, cat, "1", 0);
    }

    /** Links a product to a Mexal article, so the screens write a Mexal document for it. */
    static void mexal(String code, String article, String um) {
        // The product's id is read from its registry row in the DEMO context, so a code with no
        // registry row links nothing. The NOT EXISTS checks the article code with no context
        // filter, so an article already linked anywhere is not linked again. twoSides relies on
        // this when both sides share one product: the second call for the same article adds no
        // row.
        Fx.exec("INSERT INTO gen_tipo_vino_ana_mx (azienda,sotto_az,icqrf,cod_committente,id_tipo_vino_ana,codice,descrizione,iva,um) "
                + "SELECT 'DEMO','1','IC001','',id,'" + article + "','ARTICOLO " + article + "','22','" + um + "' FROM gen_tipo_vino_ana "
                + "WHERE codice='" + code + "' AND " + CTX + " AND NOT EXISTS (SELECT 1 FROM gen_tipo_vino_ana_mx WHERE codice='" + article + "')");
    }

    /** A vessel of the registry (capacity in hl), created once. */
    static void vessel(String code) {
        // Capacity is written as 100 for every vessel. That is the room
        // quantitiesAboveStockOrRoomAreRefused exceeds by typing 10001 litres, one litre above 100
        // hl.
        Fx.exec("INSERT INTO gen_vasi_vinari_ana (azienda,sotto_az,icqrf,cod_committente,codice_vaso,tipo_vaso,descr_vaso,capacita,flg_no_invio_sian,flg_gruppo) "
                + "SELECT 'DEMO','1','IC001','','" + code + "','S','VASCA " + code + "',100,0,0 FROM DUAL "
                + "WHERE NOT EXISTS (SELECT 1 FROM gen_vasi_vinari_ana WHERE codice_vaso='" + code + "' AND " + CTX + ")");
    }

    /** Stock of a product in a vessel, written as a CASD load (sigla CL) writes it. */
    static void load(String code, String vaso, double litri) {
        // Ensures the product and the vessel exist first, because the vessel-row insert looks the
        // vessel up by code and inserts nothing if it is missing.
        product(code, "7");
        vessel(vaso);
        // The three inserts must run in this order. The movement takes the operation's id from
        // LAST_INSERT_ID(), and the vessel row then takes the movement's id the same way. The
        // vessel row's qta_mov equals the litres loaded, which is what stock() later sums.
        Fx.exec("INSERT INTO c_operazioni (azienda,sotto_az,icqrf,cod_oper,data_oper,cali,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,"
                + "invio_sian_id,cod_committente,invio_sian_operazione) VALUES ('DEMO','1','IC001','CA',CURDATE(),0,'CL',1,1,1,0,'',1)",
                "INSERT INTO c_movimenti (azienda,sotto_az,id_oper,tipo_mov,cod_tipo_vino,volume,qta,litri,cod_stato_fisico,icqrf,prod_stato,"
                + "confez,cod_committente) VALUES ('DEMO','1',LAST_INSERT_ID(),'C','" + code + "',0," + litri + "," + litri + ",'1','IC001','B',0,'')",
                "INSERT INTO gen_vasi_vinari_mov (azienda,sotto_az,id_mov,id_vaso,tipo_mov,cod_oper,cod_tipo_vino,qta_mov,icqrf,cod_committente,flg_invio_sian) "
                + "SELECT 'DEMO','1',LAST_INSERT_ID(),id,0,'CA','" + code + "'," + litri + ",'IC001','',0 FROM gen_vasi_vinari_ana "
                + "WHERE codice_vaso='" + vaso + "' AND " + CTX);
    }

    /** Stock without vessels (kg products, bottles with their lot), shaped as a CASD load writes it. */
    static void loadNoVessel(String code, double qta, String lot, String article) {
        // The operation is inserted first so the movement can take its id from LAST_INSERT_ID(),
        // and a lot row in turn takes the movement's id. Without a lot the movement is in bulk:
        // volume 0, qta and litri both qta, physical state '1', confez 0. With a lot it counts
        // 0.75 l bottles: 100 bottles give volume 0.75, qta and litri 75, physical state '2' and
        // confez 100. When there is no lot, a SET statement that writes no row takes the lot
        // insert's place.
        Fx.exec("INSERT INTO c_operazioni (azienda,sotto_az,icqrf,cod_oper,data_oper,cod_committente) VALUES ('DEMO','1','IC001','CA',CURDATE(),'')",
                "INSERT INTO c_movimenti (azienda,sotto_az,id_oper,tipo_mov,cod_tipo_vino,volume,qta,litri,cod_stato_fisico,icqrf,prod_stato,confez,"
                + "cod_committente,cod_prod_mx) VALUES ('DEMO','1',LAST_INSERT_ID(),'C','" + code + "'," + (lot == null ? "0," + qta + "," + qta + ",'1'"
                : "0.75," + qta * 0.75 + "," + qta * 0.75 + ",'2'") + ",'IC001','B'," + (lot == null ? 0 : qta) + ",'','" + article + "')",
                lot == null ? "SET @x=0" : "INSERT INTO c_movimenti_lotti (id_mov,azienda,sotto_az,cod_lotto,qta,icqrf,mx_art,cod_committente) "
                + "VALUES (LAST_INSERT_ID(),'DEMO','1','" + lot + "'," + qta + ",'IC001','" + article + "','')");
    }

    // ------------------------------------------------------------ reading back

    static double stock(String vaso) {
        // Sums every vessel movement for that vessel code in the DEMO context. IFNULL turns a
        // vessel with no rows into 0, so after a delete stock("OCSB2") reads 0 rather than
        // failing. With 500 loaded and an unload of -120 saved, the sum is 380.
        return Fx.sql("SELECT IFNULL(SUM(m.qta_mov),0) AS q FROM gen_vasi_vinari_mov m JOIN gen_vasi_vinari_ana a ON a.id=m.id_vaso "
                + "WHERE a.codice_vaso='" + vaso + "' AND a." + CTX.replace(" AND ", " AND a.")).getJSONObject(0).getDouble("q");
    }

    /** Id of the newest operation with that internal code and one of our products. */
    static int lastOp(String codOper) {
        // MAX(o.id) picks the newest matching operation. The join keeps only operations with a
        // movement on an OC product, so seed data with the same internal code is skipped. With no
        // match the result is 0.
        JSONArray r = Fx.sql("SELECT IFNULL(MAX(o.id),0) AS id FROM c_operazioni o JOIN c_movimenti m ON m.id_oper=o.id "
                + "WHERE o.cod_oper='" + codOper + "' AND m.cod_tipo_vino LIKE 'OC%'");
        return r.getJSONObject(0).getInt("id");
    }

    /** Movements of an operation: "tipo_mov cod_tipo_vino litri" sorted, with its vessel rows "vaso qta_mov". */
    static List<String> movements(int id) {
        // Gives one string per movement and vessel-row pair in insertion order (ORDER BY m.id,
        // v.id). A movement with no vessel row still shows because of the LEFT JOIN. A movement
        // split over two vessels shows twice with its full litres: in the decimal transfer test,
        // "C OCRD 30.3 30.3" appears once with OCRD2 10.1 and once with OCRD3 20.2.
        List<String> out = new ArrayList<>();
        JSONArray r = Fx.sql("SELECT m.tipo_mov,m.cod_tipo_vino,m.litri,m.qta,IFNULL(a.codice_vaso,'') AS vaso,IFNULL(v.qta_mov,'') AS qta_mov "
                + "FROM c_movimenti m LEFT JOIN gen_vasi_vinari_mov v ON v.id_mov=m.id LEFT JOIN gen_vasi_vinari_ana a ON a.id=v.id_vaso "
                + "WHERE m.id_oper=" + id + " ORDER BY m.id,v.id");
        for (int i = 0; i < r.length(); i++) {
            JSONObject o = r.getJSONObject(i);
            // Fields are tipo_mov, product, litri, qta, then vessel and qta_mov when a vessel row
            // exists. num is applied to qta_mov only in that case, because for a movement without
            // vessels the IFNULL gives an empty string, which Double.parseDouble would reject.
            out.add(o.getString("tipo_mov") + " " + o.getString("cod_tipo_vino") + " " + num(o.getString("litri")) + " "
                    + num(o.getString("qta")) + (o.getString("vaso").isEmpty() ? "" : " " + o.getString("vaso") + " " + num(o.getString("qta_mov"))));
        }
        return out;
    }

    /** Lot rows of an operation's movements: "lot qty article". */
    static List<String> lots(int id) {
        // Lot rows come from every movement of the operation. No ORDER BY is given; each test that
        // reads lots writes a single lot.
        JSONArray r = Fx.sql("SELECT l.cod_lotto,l.qta,l.mx_art FROM c_movimenti_lotti l JOIN c_movimenti m ON m.id=l.id_mov WHERE m.id_oper=" + id);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < r.length(); i++) {
            out.add(r.getJSONObject(i).getString("cod_lotto") + " " + num(r.getJSONObject(i).getString("qta")) + " " + r.getJSONObject(i).getString("mx_art"));
        }
        return out;
    }

    /** Mexal documents linked to an operation, read back from the ERP stand-in: "sigla nota article qty" per row. */
    static List<String> mexalDocs(int id) {
        // Name of the schema holding the mx_ document tables, used as a qualifier in the join
        // below.
        String mx = Fx.mx();
        // Follows the operation's link rows in c_movimenti_mx to their documents by company,
        // sigla, series and number, then to each document's rows. One string per document row,
        // ordered by link id then row id; a document with two rows, as in scds, gives two strings.
        JSONArray r = Fx.sql("SELECT d.sigla,d.nota,r.cod_art,r.qta FROM c_movimenti_mx x JOIN " + mx + ".mx_documenti d ON d.azienda=x.azienda "
                + "AND d.sigla=x.mx_doc_sigla AND d.serie=x.mx_doc_ser AND d.numero=x.mx_doc_num JOIN " + mx + ".mx_righe r ON r.id_doc=d.id "
                + "WHERE x.id_oper=" + id + " ORDER BY x.id,r.id");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < r.length(); i++) {
            JSONObject o = r.getJSONObject(i);
            out.add(o.getString("sigla") + " " + o.getString("nota") + " " + o.getString("cod_art") + " " + num(o.getString("qta")));
        }
        return out;
    }

    /** Rows of the ERP stand-in's documents with that article (to see a document deleted). */
    static int mexalCount(String article) {
        String mx = Fx.mx();
        // Counts document rows with that article across every document, not only one operation's.
        // After a delete, 0 shows the linked documents' rows are gone from the table.
        return Fx.sql("SELECT COUNT(*) AS n FROM " + mx + ".mx_righe WHERE cod_art='" + article + "'").getJSONObject(0).getInt("n");
    }

    /**
     * Normalises a number read back as text so whole values drop their decimals: "120.000" parses
     * to 120.0, equals its rint, and prints as "120". "30.3" is not whole and prints as "30.3". A
     * non-numeric string throws NumberFormatException.
     */
    static String num(String v) {
        double d = Double.parseDouble(v);
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    // ------------------------------------------------------------ driving a screen

    /** Types the first character of a product field: the screen opens its search dialog, where the product is picked. */
    static void product(Object c, String field, String code) {
        // Only the first character is typed; the search dialog that opens is answered with the
        // full code. The assertion then checks the field ends up holding the whole code, which
        // shows the pick reached the screen.
        TextInputControl f = Fx.field(c, field);
        Fx.run(() -> f.setText(code.substring(0, 1)), Fx.pick(code));
        assertEquals(code, Fx.fx(f::getText), field);
    }

    /** Edits a table cell as the user does: opens the editor, types the value, presses Enter. */
    static void edit(Object c, String table, int row, String column, String value) {
        // Passing row as the selected row as well means the edited row is also the selected one.
        edit(c, table, row, row, column, value);
    }

    /** As {@link #edit}, with another row selected, as when the user ends the edit by clicking that row. */
    static void edit(Object c, String table, int selected, int row, String column, String value) {
        // Both the table and the column are read from the controller by field name, so the column
        // argument must name a TableColumn field of the same controller.
        TableView<?> t = Fx.field(c, table);
        TableColumn<?, ?> col = Fx.field(c, column);
        TextField tf = Fx.fx(() -> {
            for (Window w : new ArrayList<>(Window.getWindows())) { // earlier toasts away, so only this edit's show
                if (w instanceof Popup) {
                    w.hide();
                }
            }
            // applyCss and layout make the table build its cells now. cell() only finds cells that
            // exist in the scene graph, and edit() on an unrealised row would leave no editing
            // cell to find.
            t.applyCss();
            t.layout();
            // Selection is set before editing, so a selected row other than the edited one is in
            // place while the edit runs, as when a user clicks elsewhere.
            t.getSelectionModel().clearAndSelect(selected);
            t.edit(row, (TableColumn) col);
            TableCell<?, ?> cell = cell(t, row, col);
            assertTrue(cell != null && cell.isEditing(), "no editing cell " + column);
            // The edited cell's graphic is expected to be a TextField editor; any other graphic
            // makes this cast fail.
            return (TextField) cell.getGraphic();
        });
        // Focus is requested before the text is set, and Enter is fired as a press then a release.
        // This mirrors a user committing the edit from the keyboard, which is when the screen
        // validates the value.
        Fx.run(() -> {
            tf.applyCss();
            tf.requestFocus();
            tf.setText(value);
            Event.fireEvent(tf, key(KeyEvent.KEY_PRESSED));
            Event.fireEvent(tf, key(KeyEvent.KEY_RELEASED));
        });
    }

    static TableCell<?, ?> cell(TableView<?> t, int row, TableColumn<?, ?> col) {
        // Searches only cells that exist in the scene graph, matching both the column object and
        // the row index. Returns null when the row is not laid out or the column is not shown.
        for (Node n : t.lookupAll(".table-cell")) {
            TableCell<?, ?> c = (TableCell<?, ?>) n;
            if (c.getTableColumn() == col && c.getIndex() == row) {
                return c;
            }
        }
        return null;
    }

    static KeyEvent key(javafx.event.EventType<KeyEvent> type) {
        // An Enter key event carrying "\r" as its character and text, with no modifier keys held.
        return new KeyEvent(type, "\r", "\r", KeyCode.ENTER, false, false, false, false);
    }

    /** Quantity (L and kg) a vessel row holds, and the texts its L and kg cells show: "L kg | shownL shownKg". */
    static String row(Object c, String table, int row, String colL, String colKg) {
        // The table is read from the controller, and layout runs first so the cells reflect the
        // latest edit before their text is read.
        TableView<?> t = Fx.field(c, table);
        return Fx.fx(() -> {
            t.layout();
            // Every table this is used on holds ColumnTablePoolCompleta rows; any other row type
            // fails this cast. The stored quantities go through num, while the cell texts are kept
            // as shown, hence a result like "100 125 | 100.0 125.0".
            vin.Class.ColumnTablePoolCompleta r = (vin.Class.ColumnTablePoolCompleta) t.getItems().get(row);
            return num(String.valueOf(r.getColumn_qtaL())) + " " + num(String.valueOf(r.getColumn_qtaKg())) + " | "
                    + cell(t, row, Fx.field(c, colL)).getText() + " " + cell(t, row, Fx.field(c, colKg)).getText();
        });
    }

    /** Runs a handler expecting one alert: returns its text. */
    static String alert(Object c, String handler) {
        // Exactly one dialog answer is supplied, so a handler that shows no alert, or more than
        // one, does not fit this helper.
        Fx.run(() -> Fx.call(c, handler), Fx.ok());
        // Only the last line of the first message is returned after trimming. In
        // pigiCalculatorNeedsQuantityProductsAndPercentage that last line is the specific reason,
        // such as "Campo Qta bloccante".
        String[] lines = Fx.messages.get(0).trim().split("\n");
        return lines[lines.length - 1];
    }


    static Object open(String code) {
        // Every test that opens its first screen goes through here, so the screen is reached the
        // same way each time.
        Fx.workspace();
        return Fx.menu("btn_operazioni", code);
    }

    /** Answers a search dialog: types the value when it lists nothing yet (as the user does), then picks its row. */
    static java.util.function.Consumer<Node> find(String value) {
        // Returns an answer for one search dialog. The dialog's first table-view and first
        // text-field are looked up from the dialog's root node.
        return root -> {
            // Typing is only needed when the list starts empty. When the dialog already lists
            // rows, the value is picked directly without filtering.
            if (((TableView<?>) root.lookup(".table-view")).getItems().isEmpty()) {
                ((TextField) root.lookup(".text-field")).setText(value);
            }
            Fx.pick(value).accept(root);
        };
    }

    /** Presses an add button and picks in turn the rows of the search dialogs it opens (product, vessel). */
    static void add(Object c, String handler, String... picks) {
        // One answer per pick, in the order the dialogs open. For a pool screen, btnAggiungi1 with
        // ("OCSZS", "OCSZ1") answers the product search with OCSZS and then the vessel search with
        // OCSZ1.
        java.util.function.Consumer<Node>[] answers = new java.util.function.Consumer[picks.length];
        for (int i = 0; i < picks.length; i++) {
            answers[i] = find(picks[i]);
        }
        // The answers array is generic, so it is created as a raw array and filled with find()
        // answers.
        Fx.run(() -> Fx.call(c, handler), answers);
    }

    /** Types a text in one of the screen's fields. */
    static void set(Object c, String field, String text) {
        // The lambda returns null because this call form expects a value back; the text is set
        // with no key events, so no cell validation runs.
        Fx.fx(() -> {
            ((TextInputControl) Fx.field(c, field)).setText(text);
            return null;
        });
    }

    /** The screen's save button (the document screen USSD names its handlers apart). */
    static String saveHandler(Object c) {
        // USSD names its save handler btnSalvaOperazione; every other screen here uses
        // btnSalvaMovimento.
        return c instanceof vin.controller.TabUSSDController ? "btnSalvaOperazione" : "btnSalvaMovimento";
    }

    /** Saves the screen and returns the id of the operation it recorded. */
    static int save(Object c, String codOper) {
        // The new operation's id is looked up by its internal code rather than returned by the
        // screen, so it relies on lastOp picking the newest OC operation.
        Fx.run(() -> Fx.call(c, saveHandler(c)));
        int id = lastOp(codOper);
        // Checks the header of the saved operation. It is compared as "today's ISO date DEMO 1
        // IC001", so a save that wrote another date or context fails here rather than in a later
        // count.
        JSONObject h = Fx.sql("SELECT data_oper,azienda,sotto_az,icqrf FROM c_operazioni WHERE id=" + id).getJSONObject(0);
        assertEquals(java.time.LocalDate.now() + " DEMO 1 IC001",
                h.getString("data_oper") + " " + h.getString("azienda") + " " + h.getString("sotto_az") + " " + h.getString("icqrf"));
        return id;
    }

    /** Opens the operation from the screen's list, changes it, saves it: returns its new id (the screens write it anew). */
    static int modify(Object c, int id, String codOper, Runnable change) {
        // USSD uses btnModificaOperazione for this; the other screens use modificaMovimentazione.
        onOperation(c, id, c instanceof vin.controller.TabUSSDController ? "btnModificaOperazione" : "modificaMovimentazione");
        change.run();
        int id2 = save(c, codOper);
        // Because the screens write a modified operation anew, the new id must exceed the old one,
        // and the old header must be gone. This is checked right below by an empty query on the
        // old id.
        assertTrue(id2 > id, "modified operation not saved");
        assertEquals(0, Fx.sql("SELECT id FROM c_operazioni WHERE id=" + id).length());
        return id2;
    }

    /** Deletes the operation from the screen's list (answering PROCEDI) and sees it and its movements gone. */
    static void delete(Object c, int id) {
        // Deletion asks for confirmation, so the answer passed types PROCEDI into that prompt.
        // USSD's handler is btnEliminaOperazione; the others use btnEliminaMovimento.
        onOperation(c, id, c instanceof vin.controller.TabUSSDController ? "btnEliminaOperazione" : "btnEliminaMovimento", Fx.type("PROCEDI"));
        assertEquals(0, Fx.sql("SELECT id FROM c_operazioni WHERE id=" + id).length());
        // movements() on a deleted id must be empty, which shows the movements went with the
        // header.
        assertEquals(List.of(), movements(id));
    }

    /** Selects the operation in the screen's list and runs a handler on it (modify, delete). */
    static void onOperation(Object c, int id, String handler, java.util.function.Consumer<Node>... answers) {
        // The row is found by calling getColumn_id by reflection, so every row class of
        // table_operazioni must have that method returning an int id.
        TableView<?> t = Fx.field(c, "table_operazioni");
        Fx.fx(() -> {
            for (int i = 0; i < t.getItems().size(); i++) {
                Object row = t.getItems().get(i);
                // The (int) cast unboxes the Integer returned by invoke; a row class without
                // getColumn_id makes getMethod throw inside the lambda.
                if ((int) row.getClass().getMethod("getColumn_id").invoke(row) == id) {
                    t.getSelectionModel().clearAndSelect(i);
                    return null;
                }
            }
            // Thrown when the list does not show the operation, so a test fails here instead of
            // running the handler on whichever row happens to be selected.
            throw new AssertionError("operation " + id + " not in the list");
        });
        // The handler runs on the row selected above, with any dialog answers supplied in order.
        Fx.run(() -> Fx.call(c, handler), answers);
    }

    // ------------------------------------------------------------ jobs

    @Test
    void editedOperationWithoutVesselRowsKeepsItsQuantities() {
        // Both products are kg (category 1) and the operation is written straight into the tables
        // with no vessel rows, which is the shape the inline comment describes.
        product("OCZNK", "1");
        product("OCZNC", "1");
        // @o keeps the operation id, because both movements are inserted in one statement and each
        // needs the same id.
        Fx.exec("INSERT INTO c_operazioni (azienda,sotto_az,icqrf,cod_oper,data_oper,cod_committente,invio_sian_operazione) VALUES ('DEMO','1','IC001','SZ',CURDATE(),'',1)",
                "SET @o:=LAST_INSERT_ID()", // a kg unload and load without vessel rows, as the screen writes them
                "INSERT INTO c_movimenti (azienda,sotto_az,id_oper,tipo_mov,cod_tipo_vino,volume,qta,litri,cod_stato_fisico,icqrf,prod_stato,confez,cod_committente) "
                + "VALUES ('DEMO','1',@o,'S','OCZNK',0,-100,-100,'1','IC001','B',0,''),('DEMO','1',@o,'C','OCZNC',0,100,100,'1','IC001','F',0,'')");
        Object c = open("SCZC");
        // Modified with an empty change, so the quantities asserted next come only from reopening
        // and re-saving the stored rows.
        int id = modify(c, lastOp("SZ"), "SZ", () -> { });
        assertEquals(List.of("S OCZNK -100 -100", "C OCZNC 100 100"), movements(id));
        delete(c, id);
        // A single kg unload with no vessel row is written for PERD, where the modified operation
        // must keep its -100.
        Fx.exec("INSERT INTO c_operazioni (azienda,sotto_az,icqrf,cod_oper,data_oper,cod_committente,invio_sian_operazione) VALUES ('DEMO','1','IC001','PE',CURDATE(),'',1)",
                "INSERT INTO c_movimenti (azienda,sotto_az,id_oper,tipo_mov,cod_tipo_vino,volume,qta,litri,cod_stato_fisico,icqrf,prod_stato,confez,cod_committente) "
                + "VALUES ('DEMO','1',LAST_INSERT_ID(),'S','OCZNK',0,-100,-100,'1','IC001','B',0,'')");
        c = open("PERD");
        id = modify(c, lastOp("PE"), "PE", () -> { });
        assertEquals(List.of("S OCZNK -100 -100"), movements(id));
        delete(c, id);
    }

    @Test
    void transferOfEqualTotalsSplitInDecimalsIsSaved() {
        // Three vessels: OCRD1 holds 500 l of OCRD, and OCRD2 and OCRD3 are empty and receive the
        // transfer.
        load("OCRD", "OCRD1", 500);
        vessel("OCRD2");
        vessel("OCRD3");
        Object c = open("TRSO");
        product(c, "editText_prodotto1", "OCRD");
        add(c, "btnAggiungi1", "OCRD1");
        add(c, "btnAggiungi2", "OCRD2");
        add(c, "btnAggiungi2", "OCRD3");
        // 30.3 out, against 10.1 + 20.2 in. The totals are equal, but this test checks the
        // equality still passes once the 30.3 litres are split into two decimal parts.
        edit(c, "table_vasca1", 0, "column_qtavascaL1", "30.3");
        edit(c, "table_vasca2", 0, "column_qtavascaL2", "10.1");
        edit(c, "table_vasca2", 1, "column_qtavascaL2", "20.2");
        int id = save(c, "TR");
        // The unload shows one vessel row, and the load movement appears twice, once per target
        // vessel, each with the full 30.3 litres.
        assertEquals(List.of("S OCRD -30.3 -30.3 OCRD1 -30.3", "C OCRD 30.3 30.3 OCRD2 10.1", "C OCRD 30.3 30.3 OCRD3 20.2"), movements(id));
        delete(c, id);
    }

    @Test
    void perd() {
        // OCPE1 starts at 500 l and OCPE is linked to article OCPEMX in litres, so saving also
        // writes a linked document.
        load("OCPE", "OCPE1", 500);
        mexal("OCPE", "OCPEMX", "LT");
        Object c = open("PERD");
        product(c, "editText_prodotto1", "OCPE");
        add(c, "btnAggiungi1", "OCPE1");
        edit(c, "table_vasca1", 0, "column_qtaL1", "120");
        int id = save(c, "PE");
        assertEquals(List.of("S OCPE -120 -120 OCPE1 -120"), movements(id));
        // 500 loaded minus 120 unloaded leaves 380.
        assertEquals(380, stock("OCPE1"));
        assertEquals(List.of("SL PERD OCPEMX 120"), mexalDocs(id));
        // Changing 120 to 150 rewrites the operation: the vessel falls to 350 and the linked
        // document now carries 150.
        id = modify(c, id, "PE", () -> edit(c, "table_vasca1", 0, "column_qtaL1", "150"));
        assertEquals(List.of("S OCPE -150 -150 OCPE1 -150"), movements(id));
        assertEquals(350, stock("OCPE1"));
        assertEquals(List.of("SL PERD OCPEMX 150"), mexalDocs(id));
        // Only one document row remains for the article after the modify, so the earlier 120-litre
        // document was replaced, not kept alongside the new one.
        assertEquals(1, mexalCount("OCPEMX"));
        delete(c, id);
        // Deleting restores the opening 500 and removes the article's document rows.
        assertEquals(500, stock("OCPE1"));
        assertEquals(0, mexalCount("OCPEMX"));
    }

    @Test
    void perdOfBottlesWritesLots() {
        // A litre product in physical state "2", stocked as 100 bottles of lot OCL1 with no
        // vessel.
        product("OCPB", "7", "2", 0);
        mexal("OCPB", "OCPBMX", "PZ");
        loadNoVessel("OCPB", 100, "OCL1", "OCPBMX");
        Object c = open("PERD");
        product(c, "editText_prodotto1", "OCPB");
        add(c, "btnAggiungiLotto1", "OCPBMX");
        edit(c, "table_lotto_perd", 0, "column_codicelotto1", "OCL1");
        edit(c, "table_lotto_perd", 0, "column_qtalotto1", "12");
        int id = save(c, "PE");
        // 12 bottles of 0.75 l give the -9 litres on the movement, while the lot row and the
        // document keep the bottle count of 12.
        assertEquals(List.of("S OCPB -9 -9"), movements(id));
        assertEquals(List.of("OCL1 -12 OCPBMX"), lots(id));
        assertEquals(List.of("SL PERD OCPBMX 12"), mexalDocs(id));
        // The document row also carries the lot code chosen in the lot table.
        assertEquals("OCL1", Fx.sql("SELECT r.lotto FROM " + Fx.mx() + ".mx_righe r WHERE r.cod_art='OCPBMX'").getJSONObject(0).getString("lotto"));
        delete(c, id);
        assertEquals(0, mexalCount("OCPBMX"));
    }

    /**
     * The shape most screens share: product S out of vessel 1 (table_vasca1) into product C in vessel 2
     * (table_vasca2); catS/catC their categories (catC null: the same product, as TRSO moves it). With pool
     * the first add button picks product and vessel, otherwise the product comes from editText_prodotto1.
     */
    static void twoSides(String screen, String cod, String catS, String catC, boolean pool, String colS, String colC, boolean docs) {
        // The source product is p+"S" and the target is p+"C", or p+"S" again when catC is null.
        // For sczc, p is "OCSZ": OCSZS moves out of OCSZ1 (500 l) into OCSZC in OCSZ2.
        String p = "OC" + cod, pc = catC == null ? p + "S" : p + "C";
        // Created with catS before load runs, so load's own product(code, "7") writes nothing and
        // the category stays catS.
        product(p + "S", catS);
        load(p + "S", p + "1", 500);
        // When catC is null this call finds p+"S" already present and writes nothing.
        product(pc, catC == null ? catS : catC);
        vessel(p + "2");
        mexal(p + "S", p + "SMX", "LT");
        mexal(pc, pc + "MX", "LT");
        Object c = open(screen);
        // Pool screens pick product and vessel from the first add button; the others take the
        // product from a field and only the vessel from the button.
        if (pool) {
            add(c, "btnAggiungi1", p + "S", p + "1");
        } else {
            product(c, "editText_prodotto1", p + "S");
            add(c, "btnAggiungi1", p + "1");
        }
        if (catC != null) {
            product(c, "editText_prodotto2", pc);
        }
        add(c, "btnAggiungi2", p + "2");
        edit(c, "table_vasca1", 0, colS, "100");
        edit(c, "table_vasca2", 0, colC, "100");
        int id = save(c, cod);
        // 100 out of vessel 1 and 100 into vessel 2: the stock checks below expect 500 - 100 = 400
        // and 0 + 100 = 100.
        assertEquals(List.of("S " + p + "S -100 -100 " + p + "1 -100", "C " + pc + " 100 100 " + p + "2 100"), movements(id));
        assertEquals(400, stock(p + "1"));
        assertEquals(100, stock(p + "2"));
        // With docs, an SL document unloads the source article and a CL document loads the target
        // article, both noted with the screen code; without docs (TRSO) no document is linked.
        assertEquals(docs ? List.of("SL " + screen + " " + p + "SMX 100", "CL " + screen + " " + pc + "MX 100") : List.of(), mexalDocs(id));
        // Both sides change to 80, so vessel 1 goes back up to 420.
        id = modify(c, id, cod, () -> {
            edit(c, "table_vasca1", 0, colS, "80");
            edit(c, "table_vasca2", 0, colC, "80");
        });
        assertEquals(List.of("S " + p + "S -80 -80 " + p + "1 -80", "C " + pc + " 80 80 " + p + "2 80"), movements(id));
        assertEquals(420, stock(p + "1"));
        assertEquals(docs ? List.of("SL " + screen + " " + p + "SMX 80", "CL " + screen + " " + pc + "MX 80") : List.of(), mexalDocs(id));
        delete(c, id);
        assertEquals(500, stock(p + "1"));
        assertEquals(0, stock(p + "2"));
        // After delete both vessels are back to 500 and 0, and no document rows remain for either
        // article.
        assertEquals(0, mexalCount(p + "SMX") + mexalCount(pc + "MX"));
    }

    @Test
    void sczc() {
        // Source category 7 and target category 32, with pool-style adding and documents expected.
        twoSides("SCZC", "SZ", "7", "32", true, "column_qtaL1", "column_qtavascaL2", true);
    }

    @Test
    void spgs() {
        // Source category 21 into target category 27.
        twoSides("SPGS", "SP", "21", "27", true, "column_qtaL1", "column_qtavascaL2", true);
    }

    @Test
    void supe() {
        // Both sides are category 7 but are separate products.
        twoSides("SUPE", "SU", "7", "7", true, "column_qtaL1", "column_qtavascaL2", true);
    }

    @Test
    void trso() {
        // The same product on both sides, added from the product field, with no documents
        // expected.
        twoSides("TRSO", "TR", "7", null, false, "column_qtavascaL1", "column_qtavascaL2", false);
    }

    @Test
    void tagl() {
        // Two source products in their own vessels, blended into OCTAC; only OCTAC is linked to an
        // article.
        load("OCTAA", "OCTA1", 500);
        load("OCTAB", "OCTA3", 500);
        product("OCTAC", "7");
        vessel("OCTA2");
        mexal("OCTAC", "OCTACMX", "LT");
        Object c = open("TAGL");
        add(c, "btnAggiungi1", "OCTAA", "OCTA1");
        add(c, "btnAggiungi1", "OCTAB", "OCTA3");
        product(c, "editText_prodotto2", "OCTAC");
        add(c, "btnAggiungi2", "OCTA2");
        // 60 + 40 out must match the 100 in.
        edit(c, "table_vasca1", 0, "column_qtaL1", "60");
        edit(c, "table_vasca1", 1, "column_qtaL1", "40");
        edit(c, "table_vasca2", 0, "column_qtavascaL2", "100");
        int id = save(c, "TA");
        assertEquals(List.of("S OCTAA -60 -60 OCTA1 -60", "S OCTAB -40 -40 OCTA3 -40", "C OCTAC 100 100 OCTA2 100"), movements(id));
        assertEquals(440, stock("OCTA1"));
        // Only the linked target writes a document, so there is a CL document and no SL one.
        assertEquals(List.of("CL TAGL OCTACMX 100"), mexalDocs(id));
        // Source row two goes from 40 to 50 and the target from 100 to 110, keeping the totals
        // equal; OCTA3 then holds 500 - 50 = 450.
        id = modify(c, id, "TA", () -> {
            edit(c, "table_vasca1", 1, "column_qtaL1", "50");
            edit(c, "table_vasca2", 0, "column_qtavascaL2", "110");
        });
        assertEquals(List.of("S OCTAA -60 -60 OCTA1 -60", "S OCTAB -50 -50 OCTA3 -50", "C OCTAC 110 110 OCTA2 110"), movements(id));
        assertEquals(450, stock("OCTA3"));
        assertEquals(List.of("CL TAGL OCTACMX 110"), mexalDocs(id));
        delete(c, id);
        assertEquals(500, stock("OCTA3"));
        assertEquals(0, stock("OCTA2"));
        assertEquals(0, mexalCount("OCTACMX"));
    }

    @Test
    void svin() {
        // One source in a vessel, and three target products of categories 17, 15 and 4; only the
        // last of these gets a vessel.
        load("OCSVS", "OCSV1", 500);
        product("OCSVV", "17");
        product("OCSVF", "15");
        product("OCSVC", "4");
        vessel("OCSV2");
        mexal("OCSVS", "OCSVSMX", "LT");
        Object c = open("SVIN");
        // Targets 2 and 3 get their quantities from the qta text fields, not from vessel tables,
        // which is why their movements below have no vessel part.
        product(c, "editText_prodotto1", "OCSVS");
        add(c, "btnAggiungi1", "OCSV1");
        product(c, "editText_prodotto2", "OCSVV");
        product(c, "editText_prodotto3", "OCSVF");
        product(c, "editText_prodotto4", "OCSVC");
        add(c, "btnAggiungi4", "OCSV2");
        set(c, "editText_qta2", "20");
        set(c, "editText_qta3", "10");
        edit(c, "table_vasca1", 0, "column_qtavascaL1", "100");
        edit(c, "table_vasca4", 0, "column_qtavascaL4", "70");
        // 20 + 10 + 70 equals the 100 unloaded.
        int id = save(c, "SV");
        assertEquals(List.of("S OCSVS -100 -100 OCSV1 -100", "C OCSVV 20 20", "C OCSVF 10 10", "C OCSVC 70 70 OCSV2 70"), movements(id));
        assertEquals(400, stock("OCSV1"));
        assertEquals(70, stock("OCSV2"));
        // Only the source has an article link, so one SL document results.
        assertEquals(List.of("SL SVIN OCSVSMX 100"), mexalDocs(id));
        // Only the vessel target changes, from 70 to 75; the other targets and the source keep
        // their values.
        id = modify(c, id, "SV", () -> edit(c, "table_vasca4", 0, "column_qtavascaL4", "75"));
        assertEquals(List.of("S OCSVS -100 -100 OCSV1 -100", "C OCSVV 20 20", "C OCSVF 10 10", "C OCSVC 75 75 OCSV2 75"), movements(id));
        assertEquals(75, stock("OCSV2"));
        delete(c, id);
        assertEquals(500, stock("OCSV1"));
        assertEquals(0, stock("OCSV2"));
        assertEquals(0, mexalCount("OCSVSMX"));
    }

    @Test
    void sfec() {
        // The source is unloaded from OCSF1; OCSFF receives a quantity typed in a field; OCSFC is
        // added with its vessel through btnAggiungi3.
        load("OCSFS", "OCSF1", 500);
        product("OCSFF", "15");
        product("OCSFC", "7");
        vessel("OCSF2");
        mexal("OCSFS", "OCSFSMX", "LT");
        Object c = open("SFEC");
        product(c, "editText_prodotto1", "OCSFS");
        add(c, "btnAggiungi1", "OCSF1");
        product(c, "editText_prodotto2", "OCSFF");
        set(c, "editText_qta2", "5");
        add(c, "btnAggiungi3", "OCSFC", "OCSF2");
        edit(c, "table_1", 0, "column_qtaL1", "100");
        edit(c, "table_3", 0, "column_qtaL3", "95");
        // A percentage typed in its own column on the same row as the quantity.
        edit(c, "table_3", 0, "column_percigp3", "15");
        int id = save(c, "SF");
        // The percentage is stored on the target movement as perc_igp.
        assertEquals("15", Fx.sql("SELECT perc_igp AS p FROM c_movimenti WHERE id_oper=" + id + " AND cod_tipo_vino='OCSFC'").getJSONObject(0).getString("p"));
        assertEquals(List.of("S OCSFS -100 -100 OCSF1 -100", "C OCSFF 5 5", "C OCSFC 95 95 OCSF2 95"), movements(id));
        assertEquals(400, stock("OCSF1"));
        assertEquals(95, stock("OCSF2"));
        assertEquals(List.of("SL SFEC OCSFSMX 100"), mexalDocs(id));
        // Only the source changes, to 110; the targets stay at 5 and 95, and the source vessel
        // drops to 390.
        id = modify(c, id, "SF", () -> edit(c, "table_1", 0, "column_qtaL1", "110"));
        assertEquals(List.of("S OCSFS -110 -110 OCSF1 -110", "C OCSFF 5 5", "C OCSFC 95 95 OCSF2 95"), movements(id));
        assertEquals(390, stock("OCSF1"));
        delete(c, id);
        assertEquals(500, stock("OCSF1"));
        assertEquals(0, stock("OCSF2"));
        assertEquals(0, mexalCount("OCSFSMX"));
    }

    @Test
    void pigi() {
        // OCPIU is a kg product carrying 4 and 15 in altre_raspi and altre_vinacce, stocked as
        // 1000 without a vessel.
        product("OCPIU", "1");
        Fx.exec("UPDATE gen_tipo_vino_ana SET altre_raspi=4,altre_vinacce=15 WHERE codice='OCPIU'");
        loadNoVessel("OCPIU", 1000, null, "");
        product("OCPIR", "18");
        product("OCPIV", "16");
        product("OCPIM", "4");
        vessel("OCPI1");
        // OCPIV gets no article link, so no document is expected for it below.
        mexal("OCPIU", "OCPIUMX", "KG");
        mexal("OCPIR", "OCPIRMX", "KG");
        mexal("OCPIM", "OCPIMMX", "LT");
        Object c = open("PIGI");
        product(c, "editText_prodotto1", "OCPIU");
        product(c, "editText_prodotto2", "OCPIR");
        product(c, "editText_prodotto3", "OCPIV");
        product(c, "editText_prodotto4", "OCPIM");
        set(c, "editText_qta1", "1000");
        set(c, "editText_titoloalcoltot4", "11.2");
        set(c, "editText_titoloalcolpot4", "12.0");
        // The two calculators fill editText_qta2 and editText_qta3. The expected 40.0 and 150.0
        // are 4 and 15 per cent of the 1000 typed in editText_qta1.
        Fx.run(() -> Fx.call(c, "btnCalcolaRaspi"));
        Fx.run(() -> Fx.call(c, "btnCalcolaVinacce"));
        assertEquals("40.0", Fx.fx(() -> ((TextInputControl) Fx.field(c, "editText_qta2")).getText()));
        assertEquals("150.0", Fx.fx(() -> ((TextInputControl) Fx.field(c, "editText_qta3")).getText()));
        add(c, "btnAggiungi4", "OCPI1");
        // Only the last target has a vessel row, holding 700.
        edit(c, "table_vasca4", 0, "column_qtavascaL", "700");
        int id = save(c, "PI");
        assertEquals(List.of("S OCPIU -1000 -1000", "C OCPIR 40 40", "C OCPIV 150 150", "C OCPIM 700 700 OCPI1 700"), movements(id));
        assertEquals(700, stock("OCPI1"));
        // Documents follow the links: SL for the unloaded OCPIU, CL for OCPIR and OCPIM, and none
        // for the unlinked OCPIV.
        assertEquals(List.of("SL PIGI OCPIUMX 1000", "CL PIGI OCPIRMX 40", "CL PIGI OCPIMMX 700"), mexalDocs(id));
        // The alcohol fields are stored on the finished-state movement of OCPIM as typed, "11.2"
        // and "12.0".
        assertEquals("11.2 12.0", Fx.sql("SELECT CONCAT(titolo_alcol_tot,' ',titolo_alcol_pot) AS t FROM c_movimenti WHERE id_oper=" + id
                + " AND prod_stato='F' AND cod_tipo_vino='OCPIM'").getJSONObject(0).getString("t"));
        // Before editing, the reopened screen must show both alcohol values loaded back from the
        // stored movement.
        id = modify(c, id, "PI", () -> {
            assertEquals("11.2 12.0", Fx.fx(() -> Fx.<TextInputControl>field(c, "editText_titoloalcoltot4").getText() + " "
                    + Fx.<TextInputControl>field(c, "editText_titoloalcolpot4").getText()));
            edit(c, "table_vasca4", 0, "column_qtavascaL", "720");
        });
        assertEquals(List.of("S OCPIU -1000 -1000", "C OCPIR 40 40", "C OCPIV 150 150", "C OCPIM 720 720 OCPI1 720"), movements(id));
        assertEquals(720, stock("OCPI1"));
        assertEquals(List.of("SL PIGI OCPIUMX 1000", "CL PIGI OCPIRMX 40", "CL PIGI OCPIMMX 720"), mexalDocs(id));
        delete(c, id);
        assertEquals(0, stock("OCPI1"));
        assertEquals(0, mexalCount("OCPIUMX") + mexalCount("OCPIMMX"));
    }

    @Test
    void scds() {
        // Created as category 24 first, so the load below keeps that category.
        product("OCSCS", "24");
        load("OCSCS", "OCSC1", 500);
        // Two more sources, OCSCB and OCSCD, each with 200 in their own vessel; OCSCD gets no
        // article link.
        load("OCSCB", "OCSC3", 200);
        load("OCSCD", "OCSC5", 200);
        product("OCSCC", "25");
        vessel("OCSC2");
        vessel("OCSC4");
        mexal("OCSCS", "OCSCSMX", "LT");
        mexal("OCSCB", "OCSCBMX", "LT");
        mexal("OCSCC", "OCSCCMX", "LT");
        Object c = open("SCDS");
        product(c, "editText_prodotto1", "OCSCS");
        add(c, "btnAggiungi1S", "OCSC1");
        // The second table's first add opens three dialogs. The first is a product search answered
        // with the seed's VINODOC; the second is answered by selecting the last combo item and
        // pressing the dialog's button; the third is a search answered with vessel V03.
        Fx.run(() -> Fx.call(c, "btnAggiungi2"), find("VINODOC"), Fx.with(root -> { // the seed's certified wine: its suitability is picked
            ((javafx.scene.control.ComboBox<?>) root.lookup(".combo-box")).getSelectionModel().selectLast();
            Fx.press(root, true);
        }), find("V03"));
        add(c, "btnAggiungi2", "OCSCB", "OCSC3");
        add(c, "btnAggiungi2", "OCSCD", "OCSC5");
        product(c, "editText_prodotto3", "OCSCC");
        add(c, "btnAggiungi3S", "OCSC2");
        add(c, "btnAggiungi3S", "OCSC4");
        // Sources total 100 + 10 + 20 + 30 = 160, and targets 100 + 50 = 150 are split over two
        // vessels of the same product.
        edit(c, "table_1S", 0, "column_qtaL1S", "100");
        edit(c, "table_2", 0, "column_qtaL2", "10");
        edit(c, "table_2", 1, "column_qtaL2", "20");
        edit(c, "table_2", 2, "column_qtaL2", "30");
        edit(c, "table_3S", 0, "column_qtaL3S", "100");
        edit(c, "table_3S", 1, "column_qtaL3S", "50");
        set(c, "editText_altrevarieta3", "MERLOT");
        int id = save(c, "SC");
        assertEquals("MERLOT", Fx.sql("SELECT DISTINCT altre_varieta AS v FROM c_movimenti WHERE id_oper=" + id + " AND tipo_mov='C'").getJSONObject(0).getString("v"));
        // Each target movement carries the 150 total with its own vessel share, 100 and 50.
        assertEquals(List.of("S OCSCS -100 -100 OCSC1 -100", "S VINODOC -10 -10 V03 -10", "S OCSCB -20 -20 OCSC3 -20", "S OCSCD -30 -30 OCSC5 -30",
                "C OCSCC 150 150 OCSC2 100", "C OCSCC 150 150 OCSC4 50"), movements(id));
        assertEquals(400, stock("OCSC1"));
        assertEquals(180, stock("OCSC3"));
        // Documents exist only for the linked articles: OCSCB and OCSCS unloads, and OCSCC loads,
        // one document row per target vessel row.
        assertEquals(List.of("SL SCDS OCSCBMX 20", "SL SCDS OCSCSMX 100", "CL SCDS OCSCCMX 100", "CL SCDS OCSCCMX 50"), mexalDocs(id));
        // The third row of table_2 goes from 30 to 40 and the second target row from 50 to 60, so
        // the target total becomes 160.
        id = modify(c, id, "SC", () -> {
            edit(c, "table_2", 2, "column_qtaL2", "40");
            edit(c, "table_3S", 1, "column_qtaL3S", "60");
        });
        assertEquals(List.of("S OCSCS -100 -100 OCSC1 -100", "S VINODOC -10 -10 V03 -10", "S OCSCB -20 -20 OCSC3 -20", "S OCSCD -40 -40 OCSC5 -40",
                "C OCSCC 160 160 OCSC2 100", "C OCSCC 160 160 OCSC4 60"), movements(id));
        assertEquals("MERLOT", Fx.sql("SELECT DISTINCT altre_varieta AS v FROM c_movimenti WHERE id_oper=" + id + " AND tipo_mov='C'").getJSONObject(0).getString("v"));
        assertEquals(List.of("SL SCDS OCSCBMX 20", "SL SCDS OCSCSMX 100", "CL SCDS OCSCCMX 100", "CL SCDS OCSCCMX 60"), mexalDocs(id));
        // The VINODOC movement keeps the data_ido value from the seed after the modify.
        assertEquals("2024-07-15", Fx.sql("SELECT data_ido FROM c_movimenti WHERE id_oper=" + id + " AND cod_tipo_vino='VINODOC'").getJSONObject(0).getString("data_ido"));
        assertEquals(60, stock("OCSC4"));
        delete(c, id);
        assertEquals(500, stock("OCSC1"));
        assertEquals(200, stock("OCSC3"));
        // Both target vessels return to 0 once the operation is deleted.
        assertEquals(0, stock("OCSC2") + stock("OCSC4"));
        assertEquals(0, mexalCount("OCSCSMX") + mexalCount("OCSCBMX") + mexalCount("OCSCCMX"));
    }

    @Test
    void spab() {
        // The unload and load tables of this screen have their own add buttons and table names.
        load("OCSBS", "OCSB1", 500);
        product("OCSBC", "26");
        vessel("OCSB2");
        mexal("OCSBS", "OCSBSMX", "LT");
        mexal("OCSBC", "OCSBCMX", "LT");
        Object c = open("SPAB");
        add(c, "btnAggiungiScaricoSPAB", "OCSBS", "OCSB1");
        product(c, "editText_prodotto5", "OCSBC");
        set(c, "editText_titoloalcoltot5", "11.5");
        add(c, "btnAggiungiCaricoCSPAB", "OCSB2");
        edit(c, "table_scarico1", 0, "column_qtaL1", "100");
        edit(c, "table_carico5", 0, "column_qtaL5", "100");
        int id = save(c, "SB");
        assertEquals(List.of("S OCSBS -100 -100 OCSB1 -100", "C OCSBC 100 100 OCSB2 100"), movements(id));
        assertEquals(400, stock("OCSB1"));
        assertEquals(List.of("SL SPAB OCSBSMX 100", "CL SPAB OCSBCMX 100"), mexalDocs(id));
        // Both sides change from 100 to 90 together.
        id = modify(c, id, "SB", () -> {
            edit(c, "table_scarico1", 0, "column_qtaL1", "90");
            edit(c, "table_carico5", 0, "column_qtaL5", "90");
        });
        assertEquals(List.of("S OCSBS -90 -90 OCSB1 -90", "C OCSBC 90 90 OCSB2 90"), movements(id));
        assertEquals(90, stock("OCSB2"));
        delete(c, id);
        assertEquals(500, stock("OCSB1"));
        assertEquals(0, stock("OCSB2"));
        assertEquals(0, mexalCount("OCSBSMX") + mexalCount("OCSBCMX"));
    }

    /**
     * Selects the combo item whose code equals sigla; null items are skipped by the filter, and a
     * sigla not in the list makes get() throw NoSuchElementException.
     */
    static void sigla(Object c, String sigla) {
        Fx.fx(() -> {
            javafx.scene.control.ComboBox<vin.Class.CodiceDescrizione> cb = Fx.field(c, "cmbx_sigla_ve");
            cb.getSelectionModel().select(cb.getItems().stream().filter(i -> i != null && sigla.equals(i.getCodice())).findFirst().get());
            return null;
        });
    }

    @Test
    void ussd() {
        // Three kinds of stock for one USSD unload: OCVE in a vessel, OCVK in kg without a vessel,
        // OCVB as 100 bottles of lot OCL2.
        load("OCVE", "OCVE1", 500);
        product("OCVK", "1");
        product("OCVB", "7", "2", 0);
        for (String p : List.of("OCVE", "OCVK", "OCVB")) {
            mexal(p, p + "MX", "LT");
        }
        loadNoVessel("OCVK", 100, null, "OCVKMX");
        loadNoVessel("OCVB", 100, "OCL2", "OCVBMX");
        Object c = open("USSD");
        // SL is chosen as the sigla; ussdOtherSiglaNeedsSeriesAndNumberAndWritesNoMexalDocument
        // covers another sigla.
        sigla(c, "SL");
        add(c, "btnAggiungiKgVE", "OCVK");
        add(c, "btnAggiungiVascaVE", "OCVE", "OCVE1");
        // The lot add answers a product search with OCVB, then a dialog where the lot combo is set
        // to OCL2 and confirmed.
        Fx.run(() -> Fx.call(c, "btnAggiungiLottoVE"), find("OCVB"), root -> {
            ((javafx.scene.control.ComboBox<String>) root.lookup(".combo-box")).getSelectionModel().select("OCL2");
            Fx.ok().accept(root);
        });
        edit(c, "table_kg_ve", 0, "column_qta_kg_ve", "30");
        edit(c, "table_vasca_ve", 0, "column_qtaL_ve", "200");
        edit(c, "table_lotto_ve", 0, "column_qtalotto_ve", "12");
        // Quantities are 30 kg, 200 l from the vessel and 12 bottles.
        int id = save(c, "VE");
        // The bottle movement holds 12 × 0.75 = 9 litres, while the lot row keeps -12 bottles.
        assertEquals(List.of("S OCVK -30 -30", "S OCVE -200 -200 OCVE1 -200", "S OCVB -9 -9"), movements(id));
        assertEquals(List.of("OCL2 -12 OCVBMX"), lots(id));
        assertEquals(300, stock("OCVE1"));
        // The operation header records the document sigla it was saved with.
        JSONObject op = Fx.sql("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num FROM c_operazioni WHERE id=" + id).getJSONObject(0);
        assertEquals("SL", op.getString("mx_doc_sigla"));
        // With sigla SL, a single save writes one document row per article with the quantities as
        // entered, including 12 for the bottles.
        assertEquals(List.of("SL USSD OCVKMX 30", "SL USSD OCVEMX 200", "SL USSD OCVBMX 12"), mexalDocs(id));
        // Only the vessel row changes, from 200 to 250, leaving 250 in OCVE1.
        id = modify(c, id, "VE", () -> edit(c, "table_vasca_ve", 0, "column_qtaL_ve", "250"));
        assertEquals(List.of("S OCVK -30 -30", "S OCVE -250 -250 OCVE1 -250", "S OCVB -9 -9"), movements(id));
        assertEquals(250, stock("OCVE1"));
        assertEquals(List.of("SL USSD OCVKMX 30", "SL USSD OCVEMX 250", "SL USSD OCVBMX 12"), mexalDocs(id));
        delete(c, id);
        assertEquals(500, stock("OCVE1"));
    }

    @Test
    void kgAndLitresFollowTheDensity() {
        // Density 1.25 is fixed here, before load calls product() without one.
        product("OCKG", "1", "1", 1.25);
        load("OCKG", "OCKG1", 800);
        Object c = open("PERD");
        product(c, "editText_prodotto1", "OCKG");
        add(c, "btnAggiungi1", "OCKG1");
        edit(c, "table_vasca1", 0, "column_qtaL1", "100");
        // 100 l at density 1.25 gives 125 kg, and both cells show the same values as the row.
        assertEquals("100 125 | 100.0 125.0", row(c, "table_vasca1", 0, "column_qtaL1", "column_qtaKg1"));
        edit(c, "table_vasca1", 0, "column_qtaKg1", "50");
        // Typing 50 kg works back to 50 / 1.25 = 40 l.
        assertEquals("40 50 | 40.0 50.0", row(c, "table_vasca1", 0, "column_qtaL1", "column_qtaKg1"));
        // A second screen is opened while PERD stays open, so the same conversion is checked in
        // USSD's vessel table.
        Object u = Fx.menu("btn_operazioni", "USSD");
        add(u, "btnAggiungiVascaVE", "OCKG", "OCKG1");
        edit(u, "table_vasca_ve", 0, "column_qtaKg_ve", "250");
        // 250 kg / 1.25 = 200 l, and 80 l × 1.25 = 100 kg below.
        assertEquals("200 250 | 200.0 250.0", row(u, "table_vasca_ve", 0, "column_qtaL_ve", "column_qtaKg_ve"));
        edit(u, "table_vasca_ve", 0, "column_qtaL_ve", "80");
        assertEquals("80 100 | 80.0 100.0", row(u, "table_vasca_ve", 0, "column_qtaL_ve", "column_qtaKg_ve"));
    }

    static int operations() {
        // Counts every operation in the table, not only OC ones, so refused() compares the whole
        // table before and after.
        return Fx.sql("SELECT COUNT(*) AS n FROM c_operazioni").getJSONObject(0).getInt("n");
    }

    /** Saves expecting the validation alert: returns its text, and sees nothing saved. */
    static String refused(Object c) {
        // The total is taken before the save attempt, so any operation written by the refused save
        // would raise the count.
        int n = operations();
        Fx.run(() -> Fx.call(c, saveHandler(c)), Fx.ok());
        assertEquals(n, operations());
        // The first message is returned whole, unlike alert(), so callers can look for several
        // reasons in one text.
        return Fx.messages.get(0);
    }

    @Test
    void emptyScreensShowTheirValidationAndSaveNothing() {
        Fx.workspace();
        StringBuilder first = new StringBuilder();
        // Each screen is opened fresh and saved empty; one alert is expected per screen.
        for (String screen : List.of("PERD", "PIGI", "SCDS", "SCZC", "SFEC", "SPAB", "SPGS", "SUPE", "SVIN", "TAGL", "TRSO", "USSD")) {
            String text = refused(Fx.menu("btn_operazioni", screen));
            // Keeps the text from the first '(' to the end of that line. For example,
            // "...(Prodotto Scarico) Campo bloccante" followed by more lines gives "(Prodotto
            // Scarico) Campo bloccante". A message with no '(' makes substring throw.
            first.append(screen).append(text.substring(text.indexOf('(')).split("[\\r\\n]")[0].trim()).append('\n');
        }
        String scarico = "(Prodotto Scarico) Campo bloccante", carico = "(Prodotto Carico) Campo bloccante";
        // The first reason differs by screen: some report the unload product first, others the
        // load product, and USSD reports the missing sigla.
        assertEquals("PERD" + scarico + "\nPIGI" + scarico + "\nSCDS" + scarico + "\nSCZC" + carico + "\nSFEC" + scarico + "\nSPAB" + carico
                + "\nSPGS" + carico + "\nSUPE" + carico + "\nSVIN" + scarico + "\nTAGL" + carico + "\nTRSO" + scarico
                + "\nUSSD(Sigla) Campo obbligatorio\n", first.toString());
    }

    @Test
    void quantitiesAboveStockOrRoomAreRefused() {
        load("OCLM", "OCLM1", 500);
        vessel("OCLM2");
        Object c = open("PERD");
        product(c, "editText_prodotto1", "OCLM");
        add(c, "btnAggiungi1", "OCLM1");
        // 600 is above the 500 in stock, so the toast is expected and the row's quantities go back
        // to 0.
        edit(c, "table_vasca1", 0, "column_qtaL1", "600");
        assertTrue(Fx.toasts().contains("La Qta inserita non può essere superiore alla Giacenza."), Fx.toasts());
        assertEquals("0 0 | 0.0 0.0", row(c, "table_vasca1", 0, "column_qtaL1", "column_qtaKg1"));
        Object t = Fx.menu("btn_operazioni", "TRSO");
        product(t, "editText_prodotto1", "OCLM");
        add(t, "btnAggiungi2", "OCLM2");
        // 10001 litres is above the room of an empty 100 hl vessel, which holds 10000 litres.
        edit(t, "table_vasca2", 0, "column_qtavascaL2", "10001");
        assertTrue(Fx.toasts().contains("La Qta inserita non può essere superiore al Residuo."), Fx.toasts());
        assertEquals("0 0 | 0.0 0.0", row(t, "table_vasca2", 0, "column_qtavascaL2", "column_qtavascaKg2"));
        Object u = Fx.menu("btn_operazioni", "USSD");
        add(u, "btnAggiungiVascaVE", "OCLM", "OCLM1");
        // 500.5 is half a litre above the stock and is refused; 500 equals the stock and is
        // accepted below, so a quantity equal to the stock passes.
        edit(u, "table_vasca_ve", 0, "column_qtaL_ve", "500.5");
        assertTrue(Fx.toasts().contains("La Qta inserita non può essere superiore alla Giacenza."), Fx.toasts());
        assertTrue(row(u, "table_vasca_ve", 0, "column_qtaL_ve", "column_qtaKg_ve").startsWith("0 0 |"));
        edit(u, "table_vasca_ve", 0, "column_qtaL_ve", "500");
        assertTrue(row(u, "table_vasca_ve", 0, "column_qtaL_ve", "column_qtaKg_ve").startsWith("500 500 |"));
    }

    @Test
    void stoppedShakerBlocksTheSave() {
        load("OCSH", "OCSH1", 500);
        Object c = open("PERD");
        product(c, "editText_prodotto1", "OCSH");
        add(c, "btnAggiungi1", "OCSH1");
        edit(c, "table_vasca1", 0, "column_qtaL1", "100");
        // The save is then expected to fail with the stopped message and write no operation.
        Fx.server("mdsZAPPER#@STOP");
        try {
            assertTrue(refused(c).contains("Sheker arrestato."), Fx.messages.toString());
        } finally {
            Fx.server("mdsZAPPER#@START");
        }
        // The refused save left the vessel at its loaded 500.
        assertEquals(500, stock("OCSH1"));
    }

    @Test
    void ussdOtherSiglaNeedsSeriesAndNumberAndWritesNoMexalDocument() {
        load("OCSR", "OCSR1", 500);
        mexal("OCSR", "OCSRMX", "LT");
        Object c = open("USSD");
        // With a sigla other than SL, series and number become required, and the first save
        // attempt must report both.
        sigla(c, "FT");
        add(c, "btnAggiungiVascaVE", "OCSR", "OCSR1");
        edit(c, "table_vasca_ve", 0, "column_qtaL_ve", "50");
        String text = refused(c);
        assertTrue(text.contains("(Numero) Campo obbligatorio") && text.contains("(Serie) Campo obbligatorio"), text);
        set(c, "editText_serie_ve", "2");
        set(c, "editText_numero_ve", "77");
        // With series 2 and number 77 set, the save goes through and the header stores sigla,
        // series and number as typed.
        int id = save(c, "SR");
        assertEquals(List.of("S OCSR -50 -50 OCSR1 -50"), movements(id));
        JSONObject op = Fx.sql("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num FROM c_operazioni WHERE id=" + id).getJSONObject(0);
        assertEquals("FT 2 77", op.getString("mx_doc_sigla") + " " + op.getString("mx_doc_ser") + " " + op.getString("mx_doc_num"));
        // OCSR is linked to an article, yet this sigla writes no document row for it.
        assertEquals(0, mexalCount("OCSRMX"));
        assertEquals(450, stock("OCSR1"));
    }

    /** A double click on a search dialog's list with no row selected picks nothing: the dialog stays for the pick (lots, vessels). */
    @Test
    void doubleClickWithNoRowSelectedPicksNothing() {
        // Fixtures cover both search kinds checked here: vessel OCDC1 for vessel searches and lot
        // OCDL of bottles OCDB for lot searches.
        load("OCDC", "OCDC1", 500);
        product("OCDB", "7", "2", 0);
        mexal("OCDB", "OCDBMX", "LT");
        loadNoVessel("OCDB", 100, "OCDL", "OCDBMX");
        Object c = open("PERD");
        product(c, "editText_prodotto1", "OCDB");
        // Each add starts with an answer for a double click made with no row selected, and that
        // answer must not pick anything.
        Fx.run(() -> Fx.call(c, "btnAggiungiLotto1"), Fx.unselected(find("OCDBMX")));
        Object t = Fx.menu("btn_operazioni", "TRSO");
        product(t, "editText_prodotto1", "OCDC");
        Fx.run(() -> Fx.call(t, "btnAggiungi1"), Fx.unselected(find("OCDC1")));
        Object u = Fx.menu("btn_operazioni", "USSD");
        Fx.run(() -> Fx.call(u, "btnAggiungiVascaVE"), find("OCDC"), Fx.unselected(find("OCDC1")));
        Fx.run(() -> Fx.call(u, "btnAggiungiLottoVE"), Fx.unselected(find("OCDB")), root -> {
            ((javafx.scene.control.ComboBox<String>) root.lookup(".combo-box")).getSelectionModel().select("OCDL");
            Fx.ok().accept(root);
        });
        // Each of the four tables ends with exactly one row: one from each completed pick, none
        // from a double click with no row selected.
        assertEquals(List.of(1, 1, 1, 1), Fx.fx(() -> List.of(Fx.<TableView<?>>field(c, "table_lotto_perd").getItems().size(),
                Fx.<TableView<?>>field(t, "table_vasca1").getItems().size(), Fx.<TableView<?>>field(u, "table_vasca_ve").getItems().size(),
                Fx.<TableView<?>>field(u, "table_lotto_ve").getItems().size())));
    }

    /** The server out of reach at USSD's vessel search: an error shows, the dialog lists nothing and no row is added. */
    @Test
    void vesselSearchWithTheServerOutOfReachShowsAnError() throws java.io.IOException {
        load("OCSO", "OCSO1", 500);
        Object c = open("USSD");
        // The current port is saved so the finally block can put it back.
        int port = vin.controller.FXMLDocumentController.GLOBAL_PORT;
        int closed;
        // Port 0 lets the system choose a free port; the socket is closed at the end of the try
        // block, so nothing here listens on that number.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        try {
            // Answers run in order: the vessel search is filled and then the port is switched, the
            // error dialog must be a DialogPane and is confirmed, and the last dialog is
            // cancelled.
            Fx.run(() -> Fx.call(c, "btnAggiungiVascaVE"), root -> {
                find("OCSO").accept(root);
                vin.controller.FXMLDocumentController.GLOBAL_PORT = closed;
            }, root -> {
                assertTrue(root instanceof javafx.scene.control.DialogPane, Fx.text(root));
                Fx.ok().accept(root);
            }, Fx.cancel());
        } finally {
            // Restored even on failure, so later tests reach the server again.
            vin.controller.FXMLDocumentController.GLOBAL_PORT = port;
        }
        // No vessel row was added, because the search failed.
        assertEquals(0, Fx.fx(() -> Fx.<TableView<?>>field(c, "table_vasca_ve").getItems().size()));
    }

    /** A vessel cell of USSD edited while another row is selected checks and updates its own row. */
    @Test
    void vesselCellEditsItsOwnRowNotTheSelectedOne() {
        // Two vessels of the same product: OCSE1 holds 500 and OCSE2 holds 100.
        load("OCSE", "OCSE1", 500);
        load("OCSE", "OCSE2", 100);
        Object c = open("USSD");
        add(c, "btnAggiungiVascaVE", "OCSE", "OCSE1");
        add(c, "btnAggiungiVascaVE", "OCSE", "OCSE2");
        // Row 1 (OCSE2, stock 100) is edited while row 0 is selected. 300 is refused against row
        // 1's 100; checking row 0's 500 would have let it through.
        edit(c, "table_vasca_ve", 0, 1, "column_qtaL_ve", "300");
        assertTrue(Fx.toasts().contains("La Qta inserita non può essere superiore alla Giacenza."), Fx.toasts());
        // 50 fits row 1's stock and lands on row 1, while row 0 stays at 0.
        edit(c, "table_vasca_ve", 0, 1, "column_qtaL_ve", "50");
        assertTrue(row(c, "table_vasca_ve", 0, "column_qtaL_ve", "column_qtaKg_ve").startsWith("0 0 |"));
        assertTrue(row(c, "table_vasca_ve", 1, "column_qtaL_ve", "column_qtaKg_ve").startsWith("50 50 |"));
    }

    @Test
    void transferNeedsEqualTotalsAndBlendTwoProducts() {
        load("OCRT", "OCRT1", 500);
        vessel("OCRT2");
        Object c = open("TRSO");
        product(c, "editText_prodotto1", "OCRT");
        add(c, "btnAggiungi1", "OCRT1");
        add(c, "btnAggiungi2", "OCRT2");
        edit(c, "table_vasca1", 0, "column_qtavascaL1", "100");
        edit(c, "table_vasca2", 0, "column_qtavascaL2", "90");
        // 100 out against 90 in breaks the equal-totals rule, so the save is refused.
        assertTrue(refused(c).contains("(Qta Scarico-Carico) la qta  totale deve essere uguale sia in carico che in scarico"), Fx.messages.toString());
        // The same product and vessels in TAGL with only one source product, which that screen
        // refuses.
        Object t = Fx.menu("btn_operazioni", "TAGL");
        add(t, "btnAggiungi1", "OCRT", "OCRT1");
        product(t, "editText_prodotto2", "OCRT");
        add(t, "btnAggiungi2", "OCRT2");
        edit(t, "table_vasca1", 0, "column_qtaL1", "100");
        edit(t, "table_vasca2", 0, "column_qtavascaL2", "100");
        assertTrue(refused(t).contains("(Prodotti) inserire almeno due o più prodotti nello scarico"), Fx.messages.toString());
    }

    @Test
    void pigiCalculatorNeedsQuantityProductsAndPercentage() {
        product("OCPQ", "1");
        // altre_raspi starts at 0, which the third calculator attempt reports as a missing
        // registry parameter.
        Fx.exec("UPDATE gen_tipo_vino_ana SET altre_raspi=0 WHERE codice='OCPQ'");
        loadNoVessel("OCPQ", 100, null, "");
        Object c = open("PIGI");
        List<String> seen = new ArrayList<>();
        // Each attempt meets one more filled input: no quantity, then no first product, then no
        // parameter, then no second product.
        seen.add(alert(c, "btnCalcolaRaspi"));
        set(c, "editText_qta1", "100");
        seen.add(alert(c, "btnCalcolaRaspi"));
        product(c, "editText_prodotto1", "OCPQ");
        seen.add(alert(c, "btnCalcolaRaspi"));
        // Setting the parameter to 5 gets past the registry check, so the fourth attempt stops at
        // the missing second product.
        Fx.exec("UPDATE gen_tipo_vino_ana SET altre_raspi=5 WHERE codice='OCPQ'");
        seen.add(alert(c, "btnCalcolaRaspi"));
        assertEquals(List.of("Campo Qta bloccante", "Campo Prodotto1 bloccante", "Parametro in anagrafica prodotto non inserito",
                "Campo Prodotto2 bloccante"), seen);
    }

    /** A litre product with a density, opened and saved again unchanged, keeps kg equal to litres on its vessel rows. */
    @Test
    void editedLitreProductWithADensityKeepsItsKg() {
        // A litre product with density 1.1; reopening must not turn its litres into kg.
        product("OCDL", "7", "1", 1.1);
        load("OCDL", "OCDL1", 500);
        vessel("OCDL2");
        for (String[] s : new String[][] {{"TRSO", "TR"}, {"SUPE", "SU"}}) {
            // Statement prefixes: each movement takes the operation id from @o, and each vessel
            // row takes the movement id from LAST_INSERT_ID().
            String mov = "INSERT INTO c_movimenti (azienda,sotto_az,id_oper,tipo_mov,cod_tipo_vino,volume,qta,litri,cod_stato_fisico,icqrf,prod_stato,confez,cod_committente) VALUES ('DEMO','1',@o,";
            String vaso = "INSERT INTO gen_vasi_vinari_mov (azienda,sotto_az,id_mov,id_vaso,tipo_mov,cod_oper,cod_tipo_vino,qta_mov,icqrf,cod_committente,flg_invio_sian) SELECT 'DEMO','1',LAST_INSERT_ID(),id,0,'" + s[1] + "','OCDL',";
            // The vessel insert must follow its own movement, because LAST_INSERT_ID() then holds
            // that movement's id. @o is needed because the second movement comes after a vessel
            // insert, which has changed LAST_INSERT_ID().
            Fx.exec("INSERT INTO c_operazioni (azienda,sotto_az,icqrf,cod_oper,data_oper,cod_committente,invio_sian_operazione) VALUES ('DEMO','1','IC001','" + s[1] + "',CURDATE(),'',1)",
                    "SET @o:=LAST_INSERT_ID()", mov + "'S','OCDL',0,-100,-100,'1','IC001','B',0,'')", vaso + "-100,'IC001','',0 FROM gen_vasi_vinari_ana WHERE codice_vaso='OCDL1' AND " + CTX,
                    mov + "'C','OCDL',0,100,100,'1','IC001','F',0,'')", vaso + "100,'IC001','',0 FROM gen_vasi_vinari_ana WHERE codice_vaso='OCDL2' AND " + CTX);
            Object c = open(s[0]);
            int id = modify(c, lastOp(s[1]), s[1], () -> { });
            // Quantities stay at 100 after an unchanged modify, not 100 × 1.1.
            assertEquals(List.of("S OCDL -100 -100 OCDL1 -100", "C OCDL 100 100 OCDL2 100"), movements(id), s[0]);
            delete(c, id);
        }
    }

    /** With the Mexal link stopped, SCDS and SUPE say so and record nothing, as the other screens do. */
    @Test
    void shakerStoppedSavesNothing() {
        // Category 24 is fixed before load; fixtures for SUPE follow below.
        product("OCZFS", "24");
        load("OCZFS", "OCZF1", 500);
        product("OCZFC", "25");
        vessel("OCZF2");
        Object scds = open("SCDS");
        product(scds, "editText_prodotto1", "OCZFS");
        add(scds, "btnAggiungi1S", "OCZF1");
        product(scds, "editText_prodotto3", "OCZFC");
        add(scds, "btnAggiungi3S", "OCZF2");
        edit(scds, "table_1S", 0, "column_qtaL1S", "100");
        edit(scds, "table_3S", 0, "column_qtaL3S", "100");
        product("OCZUS", "7");
        load("OCZUS", "OCZU1", 500);
        product("OCZUC", "7");
        vessel("OCZU2");
        Object supe = open("SUPE");
        add(supe, "btnAggiungi1", "OCZUS", "OCZU1");
        product(supe, "editText_prodotto2", "OCZUC");
        add(supe, "btnAggiungi2", "OCZU2");
        edit(supe, "table_vasca1", 0, "column_qtaL1", "100");
        edit(supe, "table_vasca2", 0, "column_qtavascaL2", "100");
        // Both screens are filled before the stop, so each refusal comes only from the stopped
        // service.
        Fx.server("mdsZAPPER#@STOP");
        try {
            assertTrue(refused(scds).contains("Sheker arrestato."));
            assertTrue(refused(supe).contains("Sheker arrestato."));
        } finally {
            // Restarted even when an assertion fails.
            Fx.server("mdsZAPPER#@START");
        }
    }

    @Test
    void quantityTypedWithACommaIsReported() {
        for (String[] screen : new String[][] {{"PIGI", "editText_qta1"}, {"SVIN", "editText_qta2"}}) {
            Object c = open(screen[0]);
            set(c, screen[1], "1,5");
            assertTrue(refused(c).contains("NumberFormatException"), Fx.messages.toString());
        }
    }

    /** Products in litres with a density keep kg equal to litres when their operation is opened for Modifica and saved unchanged. */
    @Test
    void modificaInLitriConDensita() {
        // Each entry holds screen, internal code, source category and target category; p becomes
        // OCDSZ or OCDSP.
        for (String[] s : new String[][] {{"SCZC", "SZ", "7", "32"}, {"SPGS", "SP", "21", "27"}}) {
            String p = "OCD" + s[1];
            // Density 0.99 is set here, before load's own product() call, which then writes
            // nothing.
            product(p + "S", s[2], "1", 0.99);
            load(p + "S", p + "1", 500);
            product(p + "C", s[3], "1", 0.99);
            vessel(p + "2");
            Object c = open(s[0]);
            add(c, "btnAggiungi1", p + "S", p + "1");
            product(c, "editText_prodotto2", p + "C");
            add(c, "btnAggiungi2", p + "2");
            edit(c, "table_vasca1", 0, "column_qtaL1", "100");
            edit(c, "table_vasca2", 0, "column_qtavascaL2", "100");
            // Saved, then at once reopened and saved unchanged; the reopened copy must keep 100 on
            // both sides.
            int id = modify(c, save(c, s[1]), s[1], () -> { });
            assertEquals(List.of("S " + p + "S -100 -100 " + p + "1 -100", "C " + p + "C 100 100 " + p + "2 100"), movements(id), s[0]);
            delete(c, id);
        }
    }

    @Test
    void svinKgCellFillsBothQuantities() {
        // load gives OCSVK density 0, as product(code, cat) writes it.
        load("OCSVK", "OCSVK1", 800);
        Object c = open("SVIN");
        product(c, "editText_prodotto1", "OCSVK");
        add(c, "btnAggiungi1", "OCSVK1");
        // Only the kg cell is typed, and the row ends up with 50 in both the litre and the kg
        // value.
        edit(c, "table_vasca1", 0, "column_qtavascaKg1", "50");
        assertEquals("50 50 | 50.0 50.0", row(c, "table_vasca1", 0, "column_qtavascaL1", "column_qtavascaKg1"));
    }

    @Test
    void blendUnloadsEachLinkedRowToMexal() {
        // Two blended sources, of which only OCTMA has an article link.
        load("OCTMA", "OCTM1", 500);
        load("OCTMB", "OCTM3", 500);
        product("OCTMC", "7");
        vessel("OCTM2");
        mexal("OCTMA", "OCTMAMX", "LT");
        Object c = open("TAGL");
        add(c, "btnAggiungi1", "OCTMA", "OCTM1");
        add(c, "btnAggiungi1", "OCTMB", "OCTM3");
        product(c, "editText_prodotto2", "OCTMC");
        add(c, "btnAggiungi2", "OCTM2");
        edit(c, "table_vasca1", 0, "column_qtaL1", "60");
        edit(c, "table_vasca1", 1, "column_qtaL1", "40");
        edit(c, "table_vasca2", 0, "column_qtavascaL2", "100");
        int id = save(c, "TA");
        // One SL document for OCTMA's 60 litres; the unlinked OCTMB source writes none.
        assertEquals(List.of("SL TAGL OCTMAMX 60"), mexalDocs(id));
        delete(c, id);
        assertEquals(0, mexalCount("OCTMAMX"));
    }
}
