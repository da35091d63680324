/*
 * Exercises the product registry by opening it from the menu, filling its form through the
 * controller's fields and calling its handlers with scripted answers for the windows they open.
 * Results are read back from gen_tipo_vino_ana and its link tables, and from the ERP server
 * through mexal. setUp clears rows left by earlier runs, and realPeer keeps the value
 * Fx.desktopStandIn returned so close can pass it back to Fx.desktopPeer. The answer helpers form,
 * click and search build Consumer<Node> values that on hands to Fx.run beside the handler call.
 */
package vin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vin.Class.SendFileToSk1;
import vin.controller.AnagProdottiController;

/**
 * The product registry (ANAGRAFICHE > Prodotti) as the user reaches it from the navigator; its helpers
 * serve AnagraficheVasiTest too. Own rows have codes starting with "AN".
 */
class AnagraficheTest {

    /**
     * Starts with a space so it can follow "WHERE" or " AND" directly, as in "WHERE" + WHERE
     * giving "WHERE azienda='DEMO' ...". It limits every check to DEMO, sub-company 1, IC001 and a
     * blank supplier.
     */
    static final String WHERE = " azienda='DEMO' AND sotto_az='1' AND icqrf='IC001' AND cod_committente=''";

    static Object realPeer;

    @BeforeAll
    static void setUp() throws Exception {
        // Link rows and movements go before the products they refer to. AN% also covers the ERP
        // article links (ANMX..) and the secondary code ANS41, while only products coded ANP.. are
        // removed.
        Fx.exec("DELETE FROM gen_tipo_vino_ana_mx WHERE codice LIKE 'AN%'",
                "DELETE FROM sian_comparatore WHERE codice_sian LIKE 'AN%'",
                "DELETE FROM c_movimenti WHERE cod_tipo_vino='ANPM'",
                "DELETE FROM gen_tipo_vino_ana WHERE codice LIKE 'ANP%'");
        realPeer = Fx.desktopStandIn();
    }

    @AfterAll
    static void close() throws Exception {
        Fx.stop();
        Fx.desktopPeer(realPeer);
    }

    // ---------------------------------------------------------------- helpers

    static AnagProdottiController prodotti() {
        Fx.workspace();
        return Fx.menu("btn_anagrafiche", "Prodotti");
    }

    static void text(Object c, String field, String value) {
        Fx.fx(() -> {
            ((TextField) Fx.field(c, field)).setText(value);
            return null;
        });
    }

    static String text(Object c, String field) {
        return Fx.fx(() -> ((TextField) Fx.field(c, field)).getText());
    }

    /** Selects the combo item equal to value (the program's items compare equal to their code). */
    static void combo(Object c, String field, String value) {
        Fx.fx(() -> {
            ComboBox<Object> box = Fx.field(c, field);
            // Null entries are skipped, so equals is called only on real items. get() throws if no
            // item equals value.
            box.getSelectionModel().select(box.getItems().stream().filter(i -> i != null && i.equals(value)).findFirst().get());
            return null;
        });
    }

    /** Selects the table row showing value, as a click on it does. */
    static void row(Object c, String table, String value) {
        Fx.fx(() -> {
            TableView<Object> t = Fx.field(c, table);
            // The first item showing value is selected; get() throws NoSuchElementException when
            // the table lacks it.
            t.getSelectionModel().select(t.getItems().stream().filter(i -> Fx.values(i).contains(value)).findFirst().get());
            return null;
        });
    }

    static boolean listed(Object c, String table, String value) {
        return Fx.fx(() -> ((TableView<?>) Fx.field(c, table)).getItems().stream().anyMatch(i -> Fx.values(i).contains(value)));
    }

    /**
     * Answer: fills the window's text fields ("#id", text, ...), presses its button labelled button, then
     * closes the window if that left it open (a refused save).
     */
    static Consumer<Node> form(String button, String... fields) {
        return root -> {
            // Fields come in pairs, a selector followed by its text.
            for (int i = 0; i < fields.length; i += 2) {
                ((TextField) root.lookup(fields[i])).setText(fields[i + 1]);
            }
            // The press is deferred so the answer returns first. Closing afterwards ends a window
            // that a refused press left open; a window the press already closed is simply closed
            // again.
            Platform.runLater(() -> {
                button(root, button).fire();
                ((javafx.stage.Stage) root.getScene().getWindow()).close();
            });
        };
    }

    /** Answer: presses the button labelled text once the answer has returned (its handler may open windows). */
    static Consumer<Node> click(String text) {
        return root -> Platform.runLater(() -> button(root, text).fire());
    }

    /** Answer to a search window: types value in its search field, then picks the row showing it. */
    static Consumer<Node> search(String value) {
        return root -> {
            ((TextField) root.lookup(".text-field")).setText(value);
            Fx.pick(value).accept(root);
        };
    }

    static ButtonBase button(Node root, String text) {
        // Only nodes with the button style class are searched; get() throws if no label matches.
        return (ButtonBase) root.lookupAll(".button").stream().filter(n -> text.equals(((Labeled) n).getText())).findFirst().get();
    }

    /** Calls the controller's handler on the JavaFX thread, answering the dialogs it opens. */
    static void on(Object c, String handler, Consumer<Node>... answers) {
        Fx.run(() -> Fx.call(c, handler), answers);
    }


    static JSONObject prodotto(String code) {
        JSONArray r = Fx.sql("SELECT * FROM gen_tipo_vino_ana WHERE codice='" + code + "' AND" + WHERE);
        // null when no row matches; otherwise the first row.
        return r.length() == 0 ? null : r.getJSONObject(0);
    }

    /** Fills the form with a new wine in bulk (category 7, red, 2023). */
    static void nuovoVino(AnagProdottiController c, String code, String descr) {
        // btnNuovoTipoVino runs first so the fields typed next belong to a new product.
        on(c, "btnNuovoTipoVino");
        text(c, "editText_codice_tipovino", code);
        text(c, "editText_descr_tipovino", descr);
        combo(c, "cmbx_catprod_tipovino", "7");
        combo(c, "cmbx_codstatfis_tipovino", "1");
        combo(c, "cmbx_colore_tipovino", "2");
        text(c, "editText_annata", "2023");
    }

    static void salva(AnagProdottiController c, Consumer<Node>... answers) {
        on(c, "btnSalvaTipoVino", answers);
    }

    static String mexal(String code) {
        // An empty reply, "[]", means the ERP has no such article, as the pre-delete test checks.
        return Fx.server("mxSelectArti#@" + code + "#@DEMO#@1");
    }

    // ---------------------------------------------------------------- products

    @Test
    void productCreateModifyDuplicateDelete() {
        AnagProdottiController c = prodotti();
        nuovoVino(c, "ANP1", "ROSSO ANAG");
        salva(c);
        JSONObject p = prodotto("ANP1");
        assertEquals("ROSSO ANAG", p.getString("descrizione"));
        assertEquals("7", p.getString("sian_cat_prodotto"));
        assertEquals("1", p.getString("sian_cod_stato_fisico"));
        assertEquals("2", p.getString("sian_colore"));
        assertEquals("2023", p.getString("sian_annata"));

        row(c, "table_tipo_vino_ana", "ANP1");
        on(c, "btnModificaTipoVino");
        // Opening modifica on the selected row loads its code into the form.
        assertEquals("ANP1", text(c, "editText_codice_tipovino"));
        text(c, "editText_descr_tipovino", "ROSSO ANAG MOD");
        salva(c);
        assertEquals("ROSSO ANAG MOD", prodotto("ANP1").getString("descrizione"));

        row(c, "table_tipo_vino_ana", "ANP1");
        // The duplicate keeps every field but the code, so changing only the code saves a copy.
        on(c, "btnDuplicaTipoVino");
        text(c, "editText_codice_tipovino", "ANP2");
        salva(c);
        JSONObject d = prodotto("ANP2");
        assertEquals("ROSSO ANAG MOD", d.getString("descrizione"));
        assertEquals("2023", d.getString("sian_annata"));
        assertEquals("2", d.getString("sian_colore"));

        row(c, "table_tipo_vino_ana", "ANP2");
        on(c, "btnDeleteTipoVinoAna", Fx.type("PROCEDI"));
        assertEquals(null, prodotto("ANP2"));
        // The delete, confirmed with PROCEDI, removed only the selected copy.
        assertTrue(prodotto("ANP1") != null);
    }

    @Test
    void productPreDeletedWithItsMexalArticleAndRestored() {
        // The ERP article is created first so the search window can find it.
        Fx.server("InsertAnaArticolo#@{\"corpo\":[{\"cod_art\":\"ANMX39\",\"descr_art\":\"ARTICOLO ANAG\",\"iva_art\":\"22\",\"um_art\":\"LT\"}]}#@DEMO#@1");
        AnagProdottiController c = prodotti();
        nuovoVino(c, "ANP39", "VINO PRECANCELLATO");
        on(c, "btnAddArticoloMexal", search("ANMX39"));
        salva(c);
        assertEquals("ANMX39", Fx.sql("SELECT codice FROM gen_tipo_vino_ana_mx WHERE id_tipo_vino_ana="
                + prodotto("ANP39").getInt("id")).getJSONObject(0).getString("codice"));

        row(c, "table_tipo_vino_ana", "ANP39");
        // Two PROCEDI answers are needed. The product stays with cancellato 1, leaves the table
        // and loses its ERP article.
        on(c, "btnPreCancella", Fx.type("PROCEDI"), Fx.type("PROCEDI"));
        assertEquals(1, prodotto("ANP39").getInt("cancellato"));
        assertFalse(listed(c, "table_tipo_vino_ana", "ANP39"));
        assertEquals("[]", mexal("ANMX39"));

        // A search by code brings the pre-deleted product back into the table so it can be
        // selected, and the restore button then shows.
        on(c, "btnRicerca", form("Ricerca", "#editText_codice", "ANP39"));
        row(c, "table_tipo_vino_ana", "ANP39");
        assertTrue(Fx.fx(() -> ((Node) Fx.field(c, "btn_riprisitna")).isVisible()));
        // SI and then PROCEDI restore the product, its table row and the ERP article.
        on(c, "btnRipristinaPreCancella", click("SI"), Fx.type("PROCEDI"));
        assertEquals(0, prodotto("ANP39").getInt("cancellato"));
        assertTrue(listed(c, "table_tipo_vino_ana", "ANP39"));
        assertTrue(mexal("ANMX39").contains("\"ANMX39\""));
    }

    @Test
    void mexalArticleCreatedForProduct() {
        AnagProdottiController c = prodotti();
        nuovoVino(c, "ANP40", "VINO CON ARTICOLO");
        // The first window is cancelled with Annulla, so only the second one, with VAT 22 and unit
        // LT, creates the article.
        on(c, "btnCreaArticoloMexal", form("Annulla"));
        on(c, "btnCreaArticoloMexal", form("Crea", "#editText_iva", "22", "#editText_um", "LT"));
        salva(c);
        JSONObject a = new JSONArray(mexal("ANP40")).getJSONObject(0);
        assertEquals("ANP40", a.getString("codice"));
        assertEquals("VINO CON ARTICOLO", a.getString("descrizione"));
        assertEquals("22", a.getString("iva"));
        assertEquals("LT", a.getString("um"));
        JSONArray links = Fx.sql("SELECT * FROM gen_tipo_vino_ana_mx WHERE id_tipo_vino_ana=" + prodotto("ANP40").getInt("id"));
        // Exactly one link exists, so the cancelled window left none.
        assertEquals(1, links.length());
        JSONObject link = links.getJSONObject(0);
        assertEquals("ANP40", link.getString("codice"));
        assertEquals("22", link.getString("iva"));
    }

    @Test
    void productChangeSentToSian() {
        AnagProdottiController c = prodotti();
        nuovoVino(c, "ANP41", "VINO SIAN");
        salva(c);
        // A secondary code is linked directly, which makes the later save ask for PROCEDI and send
        // the change.
        Fx.exec("INSERT INTO sian_comparatore (codice_sian, id_prodotto) SELECT 'ANS41', id FROM gen_tipo_vino_ana WHERE codice='ANP41' AND" + WHERE);
        // Emptied so index 0 holds what this save hands over.
        Fx.desktop.clear();
        row(c, "table_tipo_vino_ana", "ANP41");
        on(c, "btnModificaTipoVino");
        text(c, "editText_annata", "2022");
        text(c, "editText_codice_partita_gg_tipovino", "GG 1");
        salva(c, Fx.type("PROCEDI"));
        assertTrue(Fx.messages.get(0).contains("codice secondario ANS41"), Fx.messages.toString());
        assertEquals(1, Fx.handedToDesktop(1).size());
        String url = Fx.desktop.get(0).toString();
        assertTrue(url.startsWith("http://sian-gateway.example/WBS/ModificaAnagraficaProdottoWBS.aspx?"), url);
        // The -1 limit keeps trailing empty parameters, so all 27 positions are counted. Index 1
        // carries the secondary code, index 4 the new vintage 2022 and index 9 the lot "GG 1" with
        // its space encoded as %20.
        List<String> p = Arrays.asList(url.substring(url.indexOf('?') + 1).split("&", -1));
        assertEquals(27, p.size(), url);
        assertEquals("IC001", p.get(0));
        assertEquals("ANS41", p.get(1));
        assertEquals("2022", p.get(4));
        assertEquals("GG%201", p.get(9));
        assertEquals("1", p.get(11));
        assertEquals("7", p.get(14));
        assertEquals("2", p.get(17));
        assertEquals("2022", prodotto("ANP41").getString("sian_annata"));
    }

    @Test
    void productsImportedFromCsv() throws Exception {
        AnagProdottiController c = prodotti();
        File csv = File.createTempFile("anag_prodotti", ".csv");
        // A semicolon-separated header plus one DEMO product row.
        Files.writeString(csv.toPath(), "azienda;sotto_az;icqrf;cod_committente;codice;descrizione;sian_cat_prodotto;sian_cod_stato_fisico\n"
                + "DEMO;1;IC001;;ANP42;VINO IMPORTATO;7;1\n");
        assertTrue(new SendFileToSk1().sendFile("IMPORT_ANAG_PRODOTTI", csv, Fx.HOST, Fx.PORT + 1));
        csv.delete();
        // The list is reloaded so the imported row can be found.
        on(c, "refreshLista");
        assertTrue(listed(c, "table_tipo_vino_ana", "ANP42"));
        JSONObject p = prodotto("ANP42");
        assertEquals("VINO IMPORTATO", p.getString("descrizione"));
        assertEquals("7", p.getString("sian_cat_prodotto"));
    }

    @Test
    void productsExportedToXls() throws Exception {
        AnagProdottiController c = prodotti();
        File xls = new File("temp/export_anagrafica_prodotti.xls");
        // Any earlier export is deleted so the file read below is this run's.
        xls.delete();
        on(c, "btnExportCSV", root -> {
            Node ok = root.lookup("#btn_ok");
            // Waits up to 200 × 100 ms, about 20 seconds, for btn_ok to be enabled before pressing
            // it.
            for (int i = 0; i < 200 && ok.isDisabled(); i++) {
                Fx.spin(100);
            }
            ((ButtonBase) ok).fire();
        });
        try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(xls))) {
            Sheet s = wb.getSheet("WBS-Prodotti");
            assertEquals("CODICE", s.getRow(0).getCell(0).getStringCellValue());
            Row vino = null;
            // The last row whose first cell is VINO1 is kept. Without such a row, vino stays null
            // and the next line fails.
            for (Row r : s) {
                if ("VINO1".equals(r.getCell(0).getStringCellValue())) {
                    vino = r;
                }
            }
            assertEquals("VINO ROSSO", vino.getCell(1).getStringCellValue());
            assertEquals("7", vino.getCell(2).getStringCellValue());
            assertEquals("2024", vino.getCell(4).getStringCellValue());
        }
    }

    @Test
    void catalogueSearchedAndPrinted() throws Exception {
        AnagProdottiController c = prodotti();
        on(c, "btnRicerca", form("Ricerca", "#editText_codice", "VINO1"));
        // A search for code VINO1 leaves exactly one product in the table.
        assertEquals(1, Fx.fx(() -> ((TableView<?>) Fx.field(c, "table_tipo_vino_ana")).getItems().size()));
        assertTrue(listed(c, "table_tipo_vino_ana", "VINO1"));

        Fx.desktop.clear();
        // Stampa hands a file over instead of filling the table; it is the only item taken.
        on(c, "btnRicerca", form("Stampa", "#editText_codice", "VINO1"));
        File f = (File) Fx.handedToDesktop(1).get(0);
        assertTrue(f.getName().startsWith("catalogo") && f.getName().endsWith(".xls"), f.toString());
        try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(f))) {
            Sheet s = wb.getSheetAt(0);
            assertEquals("Report catalogo.jrxml", s.getRow(0).getCell(0).getStringCellValue());
            boolean found = false;
            for (Row r : s) {
                // The code is looked for in the third column of any row.
                found |= r.getCell(2) != null && "VINO1".equals(r.getCell(2).toString());
            }
            assertTrue(found, "VINO1 in the catalogue");
        }
        f.delete();
    }

    @Test
    void everyCategoryOfTheComboChosenAndKeptOnSave() {
        AnagProdottiController c = prodotti();
        List<Throwable> thrown = new ArrayList<>();
        int n = Fx.fx(() -> {
            // Each item is selected with the thread's handler swapped for one that collects
            // exceptions. The old handler is put back before returning, so failures during
            // selection are gathered rather than lost.
            Thread.UncaughtExceptionHandler h = Thread.currentThread().getUncaughtExceptionHandler();
            Thread.currentThread().setUncaughtExceptionHandler((t, e) -> thrown.add(e));
            ComboBox<Object> box = Fx.field(c, "cmbx_catprod_tipovino");
            box.getItems().forEach(i -> box.getSelectionModel().select(i));
            Thread.currentThread().setUncaughtExceptionHandler(h);
            return box.getItems().size();
        });
        assertEquals(List.of(), thrown);
        // The combo holds one more item than sian_t_categoria has rows.
        assertEquals(Fx.sql("SELECT codice FROM sian_t_categoria").length() + 1, n);
        for (String cat : List.of("34", "22", "24", "1")) {
            nuovoVino(c, "ANPC" + cat, "CATEGORIA " + cat);
            combo(c, "cmbx_catprod_tipovino", cat);
            combo(c, "cmbx_attocert_tipovino", "1");
            on(c, "btnAddPraticheEnologiche", search("PRATICA DEMO 1"));
            salva(c);
            JSONObject p = prodotto("ANPC" + cat);
            // Each category keeps its value on save, next to physical state 1, colour 2, vintage
            // 2023, certificate 1 and practice 1.
            assertEquals(List.of(cat, "1", "2", "2023", "1", "1"), List.of(p.getString("sian_cat_prodotto"), p.getString("sian_cod_stato_fisico"),
                    p.getString("sian_colore"), p.getString("sian_annata"), p.getString("sian_atto_certificato"), p.getString("sian_pratiche_eno")));
        }
    }

    /** A double click with no row selected in the ERP article and enological practice lists picks nothing: each waits for the pick. */
    @Test
    void doubleClickWithNoRowSelectedPicksNothing() {
        Fx.server("InsertAnaArticolo#@{\"corpo\":[{\"cod_art\":\"ANMX41\",\"descr_art\":\"ARTICOLO CLIC\",\"iva_art\":\"22\",\"um_art\":\"LT\"}]}#@DEMO#@1");
        AnagProdottiController c = prodotti();
        nuovoVino(c, "ANP41", "VINO DOPPIO CLIC");
        on(c, "btnAddArticoloMexal", Fx.unselected(search("ANMX41")));
        on(c, "btnAddPraticheEnologiche", Fx.unselected(search("PRATICA DEMO 1")));
        // The product's ERP article table and its practice table each end with exactly one row.
        assertEquals(List.of(1, 1), Fx.fx(() -> List.of(Fx.<TableView<?>>field(c, "table_ricerca_art_mexal").getItems().size(),
                Fx.<TableView<?>>field(c, "table_praticheenologiche").getItems().size())));
    }

    @Test
    void productRules() {
        AnagProdottiController c = prodotti();
        int before = Fx.sql("SELECT id FROM gen_tipo_vino_ana WHERE" + WHERE).length();
        // An empty code is refused with a message, and no row is added.
        nuovoVino(c, "", "SENZA CODICE");
        salva(c, Fx.ok());
        assertTrue(Fx.messages.get(0).contains("Campo Codice Bloccante."), Fx.messages.toString());
        assertEquals(before, Fx.sql("SELECT id FROM gen_tipo_vino_ana WHERE" + WHERE).length());

        nuovoVino(c, "ANPV", "CONFEZIONATO SENZA VOLUME");
        // Physical state 2 needs a nominal volume, so this save is refused too.
        combo(c, "cmbx_codstatfis_tipovino", "2");
        salva(c, Fx.ok());
        assertTrue(Fx.messages.get(0).contains("Campo Volume Nominale  Bloccante."), Fx.messages.toString());
        assertEquals(null, prodotto("ANPV"));

        // A code already in use is refused with a toast; the stored VINO1 keeps its description
        // and is not doubled.
        nuovoVino(c, "VINO1", "DOPPIONE");
        salva(c);
        assertTrue(Fx.toasts().contains("Codice Prodotto già utilizzato."), Fx.toasts());
        assertEquals("VINO ROSSO", prodotto("VINO1").getString("descrizione"));
        assertEquals(1, Fx.sql("SELECT id FROM gen_tipo_vino_ana WHERE codice='VINO1' AND" + WHERE).length());

        nuovoVino(c, "ANPM", "VINO MOVIMENTATO");
        salva(c);
        // A movement for ANPM makes the product count as moved, so the delete below is refused.
        Fx.exec("INSERT INTO c_movimenti (azienda, sotto_az, icqrf, cod_committente, tipo_mov, cod_tipo_vino, qta, litri)"
                + " VALUES ('DEMO', '1', 'IC001', '', 'C', 'ANPM', 10, 10)");
        row(c, "table_tipo_vino_ana", "ANPM");
        on(c, "btnDeleteTipoVinoAna", Fx.ok());
        assertTrue(Fx.messages.get(0).contains("Prodotto già movimentato ,impossibile cancellare."), Fx.messages.toString());
        assertTrue(prodotto("ANPM") != null);
    }
}
