/*
 * Drives the print screens end to end against a database that the class seeds itself. righe first
 * calls pulisci and then inserts products, a vessel and three operations as plain SQL through
 * Fx.exec; pulisci deletes those rows again when the class ends. Each test opens a screen with
 * Fx.menu, sets its options with imposta, and presses a handler on the FX thread through premi or
 * stampa. It then reads the report file that appears in temp/ with testo, which turns an XLS sheet
 * into lines of ';'-ended cells. The static comparatore is shared by all tests: it holds the
 * highest sian_comparatore id left after the seed, so tests and cleanup delete only the links
 * added later.
 */
package vin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableRintracciabilita;
import vin.Class.ColumnTableSian;

/**
 * The prints: the Stampe menu, the Ricerca print of an operation screen and the
 * vinification register. Each print is pressed as the user does and the report comes back from the
 * stand-in into temp/; the stand-in's report names itself and lists its parameters and rows.
 */
class StampeTest {

    /**
     * temp() builds a set from this folder's listing, so the folder must exist before any print;
     * otherwise list() returns null and Arrays.asList throws.
     */
    static final File TEMP = new File("temp");
    /**
     * The four leading column values of every insert (azienda, sotto_az, icqrf, cod_committente),
     * already quoted and comma-separated so that they can be spliced straight into a VALUES list
     * or a SELECT.
     */
    static final String CTX = "'DEMO','1','IC001',''";
    /**
     * Today's date as yyyy-MM-dd. It serves as the pressing's data_oper and as the expected date
     * in the vinification register, so that test holds on whatever day it runs.
     */
    static final String OGGI = LocalDate.now().toString();
    /** sian_comparatore rows of the seed: the SIAN tests link codes and drop their links. */
    static int comparatore;

    /**
     * Products, a vessel and operations of this class, as the screens save them: a purchase (AQ, TabCASD)
     * of bulk certified wine into vessel SPTV1 and of bottles of lot SPTL1, their sale (VE, TabUSSD) and a
     * pressing (PI, TabPIGI) dated today.
     */
    @BeforeAll
    static void righe() {
        // Cleans up first, so rows left by a run that stopped before close cannot duplicate the
        // SPT products or the StampeTest operations. comparatore is still 0 here, so the extra OR
        // clause of pulisci is not added.
        pulisci();
        // SPTSF is bulk and DOP01; SPTNO has the same class but is never moved, so it has no
        // stock; SPTIM is bottled at 0.75; SPTUV and SPTMO feed the pressing. Every code starts
        // with SPT, so the LIKE 'SPT%' in pulisci catches them all.
        Fx.exec("INSERT INTO gen_tipo_vino_ana (azienda,sotto_az,icqrf,cod_committente,codice,descrizione,sian_cat_prodotto,"
                + "sian_cod_stato_fisico,sian_annata,sian_classificazione,sian_atto_certificato,sian_codice_dop_igp,sian_colore,"
                + "sian_volume_nominale) VALUES (" + CTX + ",'SPTSF','VINO SFUSO STAMPE','7','1','2011','1','2','DOP01','1',0),"
                + "(" + CTX + ",'SPTNO','VINO SENZA GIACENZA','7','1','2011','1','2','DOP01','3',0),"
                + "(" + CTX + ",'SPTIM','VINO IMBOTTIGLIATO STAMPE','7','2','2011','','1','','2',0.75),"
                + "(" + CTX + ",'SPTUV','UVE STAMPE','1','1','2012','','1','','2',0),"
                + "(" + CTX + ",'SPTMO','VINO PIGIATURA STAMPE','7','1','2012','','1','','2',0)",
                "INSERT INTO gen_vasi_vinari_ana (azienda,sotto_az,icqrf,cod_committente,codice_vaso,tipo_vaso,descr_vaso,capacita)"
                + " VALUES (" + CTX + ",'SPTV1','S','VASCA STAMPE',5000)");
        // Purchase of 2024-03-01: 1000 of SPTSF with its IDO protocol into SPTV1, and 100 bottles
        // of SPTIM (75 litres at 0.75) in lot SPTL1. Each vaso or lotto row follows its mov, so it
        // binds to that movement's @id_mov.
        operazione("AQ", "2024-03-01", "BF", 101, mov("C", "SPTSF", 1000, 0, 0, "PROT-SPT"), vaso("AQ", 1000),
                mov("C", "SPTIM", 75, 100, 0.75, ""), lotto(100));
        // Sale of 2024-06-01: 300 of SPTSF and 20 bottles (15 litres) go out, which leaves 700 and
        // 60 litres in 80 bottles. The inventory checks dated after June expect those numbers,
        // while those at 2024-04-30 still see 1000.
        operazione("VE", "2024-06-01", "SL", 201, mov("S", "SPTSF", -300, 0, 0, "PROT-SPT"), vaso("VE", -300),
                mov("S", "SPTIM", -15, 20, 0.75, ""), lotto(-20));
        // Pressing dated today with no document (empty sigla, number 0): 500 of grapes out and 350
        // of SPTMO in.
        operazione("PI", OGGI, "", 0, mov("S", "SPTUV", -500, 0, 0, ""), mov("C", "SPTMO", 350, 0, 0, ""));
        // Read after the seed. IFNULL turns an empty table into 0. From now on, pulisci also
        // deletes every link above this id.
        comparatore = Fx.sql("SELECT IFNULL(MAX(id),0) AS n FROM sian_comparatore").getJSONObject(0).getInt("n");
    }

    @AfterAll
    static void close() {
        Fx.stop();
        pulisci();
    }

    /**
     * The order matters. Operations go by their note, then the vessel, then the SIAN links. The
     * links must go before the products, because their subquery finds the SPT products by
     * id_prodotto and would match nothing once those are deleted.
     */
    static void pulisci() {
        Fx.exec("DELETE FROM c_operazioni WHERE note='StampeTest'", "DELETE FROM gen_vasi_vinari_ana WHERE codice_vaso='SPTV1'",
                "DELETE FROM sian_comparatore WHERE id_prodotto IN (SELECT id FROM gen_tipo_vino_ana WHERE codice LIKE 'SPT%')"
                + (comparatore > 0 ? " OR id>" + comparatore : ""),
                "DELETE FROM gen_tipo_vino_ana WHERE codice LIKE 'SPT%'");
    }

    /** c_operazioni header, then its rows; each movement is followed by SET @id_mov for its vessel or lot row. */
    static void operazione(String cod, String data, String sigla, int numero, String... righe) {
        // Each operation is saved with tipo_oper 1, document series 1 and note 'StampeTest', the
        // note that pulisci deletes by. LAST_INSERT_ID goes into the session variable @id_oper,
        // which every mov of the same Fx.exec call reads.
        List<String> sql = new ArrayList<>(List.of("INSERT INTO c_operazioni (azienda,sotto_az,icqrf,cod_committente,cod_oper,"
                + "data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,tipo_oper,invio_sian_operazione,note) VALUES (" + CTX + ",'" + cod
                + "','" + data + "','" + sigla + "',1," + numero + ",'',1,'StampeTest')", "SET @id_oper:=(LAST_INSERT_ID())"));
        // The statements keep the given order, and only a c_movimenti insert refreshes @id_mov. A
        // vessel or lot row therefore attaches to the nearest movement before it.
        for (String r : righe) {
            sql.add(r);
            if (r.startsWith("INSERT INTO c_movimenti ")) {
                sql.add("SET @id_mov:=(LAST_INSERT_ID())");
            }
        }
        Fx.exec(sql.toArray(new String[0]));
    }

    /**
     * An INSERT … SELECT from the product's row: the physical state is copied from the product,
     * and an unknown product code inserts nothing. qta is written to both qta and litri. A
     * protocol adds the certifying body and the IDO date 2024-02-20, while an empty one writes
     * '0000-00-00'. Example: mov("C","SPTSF",1000,0,0,"PROT-SPT") writes 1000.0 litres with
     * PROT-SPT.
     */
    static String mov(String tipo, String prodotto, double qta, int confez, double volume, String protocollo) {
        boolean ido = !protocollo.isEmpty();
        return "INSERT INTO c_movimenti (azienda,sotto_az,icqrf,cod_committente,id_oper,tipo_mov,cod_tipo_vino,qta,litri,confez,"
                + "volume,cod_stato_fisico,prod_stato,num_prot_ido,ente_cert,data_ido) SELECT " + CTX + ",@id_oper,'" + tipo + "',codice,"
                + qta + "," + qta + "," + confez + "," + volume + ",sian_cod_stato_fisico,'B','" + protocollo + "','"
                + (ido ? "ENTE CERTIFICATORE DEMO" : "") + "'," + (ido ? "'2024-02-20'" : "'0000-00-00'")
                + " FROM gen_tipo_vino_ana WHERE codice='" + prodotto + "'";
    }

    /**
     * Always books SPTSF into the vessel found by codice_vaso SPTV1, with tipo_mov 0 and the
     * operation code given. Outflows pass a negative quantity, as in vaso("VE",-300).
     */
    static String vaso(String cod, double qta) {
        return "INSERT INTO gen_vasi_vinari_mov (azienda,sotto_az,icqrf,cod_committente,id_mov,id_vaso,tipo_mov,cod_oper,cod_tipo_vino,"
                + "qta_mov,flg_invio_sian) SELECT " + CTX + ",@id_mov,id,0,'" + cod + "','SPTSF'," + qta + ",1 FROM gen_vasi_vinari_ana"
                + " WHERE codice_vaso='SPTV1'";
    }

    /**
     * Pieces of lot SPTL1 for the last movement inserted. The count is negative for an outflow, so
     * the seed leaves 100 - 20 = 80 pieces.
     */
    static String lotto(int pezzi) {
        return "INSERT INTO c_movimenti_lotti (azienda,sotto_az,icqrf,cod_committente,id_mov,cod_lotto,qta,mx_art) VALUES (" + CTX
                + ",@id_mov,'SPTL1'," + pezzi + ",'')";
    }

    // ---------------------------------------------------------------- steps

    /** A fresh workspace and the print screen of the Stampe menu. */
    static <T> T schermo(String codice) {
        // The generic return lets each caller assign the screen's controller to whatever type it
        // uses.
        Fx.workspace();
        return Fx.menu("btn_stampe", codice);
    }

    /** Sets the screen's options: name, value pairs (a date picker takes yyyy-MM-dd or null, a radio button any value). */
    static void imposta(Object schermo, Object... campi) {
        // Runs on the FX thread. campi alternates names and values, so an odd count reads past the
        // end of the array. Any field that is neither a DatePicker nor a TextField is cast to
        // RadioButton and selected whatever its value is, so passing false still selects it.
        Fx.fx(() -> {
            for (int i = 0; i < campi.length; i += 2) {
                Object f = Fx.field(schermo, (String) campi[i]);
                if (f instanceof DatePicker) {
                    ((DatePicker) f).setValue(campi[i + 1] == null ? null : LocalDate.parse((String) campi[i + 1]));
                } else if (f instanceof TextField) {
                    ((TextField) f).setText((String) campi[i + 1]);
                } else {
                    ((RadioButton) f).setSelected(true);
                }
            }
            return null;
        });
    }

    /**
     * Runs the action as a click does and waits for it, answering with OK the alerts it shows (their texts are
     * returned); progress windows close by themselves.
     */
    static List<String> premi(Runnable azione) {
        // The future links the two threads: the action runs later on the FX thread, while the test
        // thread polls here until it completes.
        CompletableFuture<Void> fatto = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                azione.run();
                fatto.complete(null);
            } catch (Throwable t) {
                // Whatever the action throws is kept in the future and rethrown by the join below,
                // wrapped in a CompletionException.
                fatto.completeExceptionally(t);
            }
        });
        List<String> alert = new ArrayList<>();
        // Until the action finishes, every dialog that shows up is answered every 100 ms, so an
        // alert waiting for OK cannot keep the action from ending.
        while (!fatto.isDone()) {
            rispondi(alert);
            Fx.pause(100);
        }
        fatto.join();
        return alert;
    }

    /**
     * Only a Stage whose root is a DialogPane counts as an alert, so progress windows are left
     * open. Its text is recorded before it is pressed, which keeps the list in the order the
     * alerts were answered.
     */
    static void rispondi(List<String> alert) {
        Fx.fx(() -> {
            for (Object d : Fx.dialogs()) {
                if (d instanceof Stage && ((Stage) d).getScene().getRoot() instanceof DialogPane) {
                    alert.add(Fx.text(((Stage) d).getScene().getRoot()));
                    Fx.press(((Stage) d).getScene().getRoot(), true);
                }
            }
            return null;
        });
    }

    /**
     * Presses the screen's print button and waits for the report the stand-in sends back into temp/, answering
     * the error alert of the missing file viewer that follows. Returns the report's text (an XLS one row a line,
     * cells ended by ';').
     */
    static String stampa(Object schermo, String handler) {
        // Names present before the press; any name missing from this set afterwards counts as the
        // report.
        Set<String> prima = temp();
        List<String> alert = premi(() -> Fx.call(schermo, handler));
        // Waits up to 30 s and stops at the first alert. Once a new file appears, the deadline
        // drops to at most 5 s later, and Math.min keeps later passes from extending it again.
        // Those seconds still answer the viewer's error alert and give a second file time to show
        // up. Example: a file at 2 s moves the deadline to 7 s.
        for (long fine = System.currentTimeMillis() + 30_000; alert.isEmpty() && System.currentTimeMillis() < fine; Fx.pause(100)) {
            if (nuovi(prima).length > 0) {
                fine = Math.min(fine, System.currentTimeMillis() + 5_000);
            }
            rispondi(alert);
        }
        // Fails on no report (a timeout) and on more than one, and puts the alerts collected into
        // the message.
        assertEquals(1, nuovi(prima).length, "one report in temp/, alerts: " + alert);
        return letto(nuovi(prima)[0]);
    }

    /** The report's text; the file is removed from temp/. */
    static String letto(File report) {
        String r = testo(report);
        report.delete();
        return r;
    }

    static Set<String> temp() {
        // Compared by name only, so a report that overwrites a name already in temp/ does not
        // count as new.
        return new HashSet<>(Arrays.asList(TEMP.list()));
    }

    static File[] nuovi(Set<String> prima) {
        // Every entry of temp/ that was not in the snapshot, whichever process wrote it.
        return TEMP.listFiles((d, n) -> !prima.contains(n));
    }

    /**
     * Reports that are not XLS are read as ISO-8859-1, which maps each byte to one char, so no
     * decoding error can occur. An XLS yields only its first sheet. Each cell is formatted as
     * DataFormatter displays it and followed by ';', and each row ends with '\n'. Cells never
     * written are not visited, so gaps close up: a row holding A_DATA and 2024-04-30 becomes
     * "A_DATA;2024-04-30;".
     */
    static String testo(File f) {
        try {
            if (!f.getName().endsWith(".xls")) {
                return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
            }
            StringBuilder sb = new StringBuilder();
            try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(f))) {
                for (Row r : wb.getSheetAt(0)) {
                    for (Cell c : r) {
                        sb.append(new DataFormatter().formatCellValue(c)).append(';');
                    }
                    sb.append('\n');
                }
            }
            return sb.toString();
        } catch (IOException e) {
            // Unchecked, so the callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    /** The report's line that starts with the text (a row begins with its first column). */
    static String riga(String report, String inizio) {
        // Splits on runs of CR and LF, so blank lines vanish. With no match it returns a message
        // carrying the whole report instead of null, so an assertEquals against it fails and shows
        // the report.
        return Arrays.stream(report.split("[\r\n]+")).filter(l -> l.startsWith(inizio)).findFirst()
                .orElse("no line " + inizio + " in:\n" + report);
    }

    static Set<Window> popup() {
        // Collects on the FX thread. Stages such as alerts and progress windows are not
        // PopupWindows, so only popups that are showing are kept.
        return Fx.fx(() -> Window.getWindows().stream().filter(w -> w instanceof PopupWindow && w.isShowing()).collect(Collectors.toSet()));
    }

    /**
     * Presses a button whose required option is missing: returns the text of the toast it shows (waiting up to
     * 5 s) after checking that no report came, once the progress window the press may open has closed.
     */
    static String manca(Object schermo, String handler) {
        // Popups already showing before the press, so a toast left by an earlier step is not taken
        // as this press's.
        Set<Window> aperti = popup();
        Set<String> prima = temp();
        // as on a desktop, the window the press opens (a progress window) takes the focus from the others
        Fx.fx(() -> {
            Window.getWindows().forEach(w -> com.sun.javafx.stage.WindowHelper.setFocused(w, false));
            return null;
        });
        // The empty list means the missing field must not raise an alert; the message has to come
        // as a toast.
        assertEquals(List.of(), premi(() -> Fx.call(schermo, handler)));
        Set<Window> nuovi = popup();
        // Polls up to 50 × 100 ms = 5 s and ends as soon as a popup not in aperti shows up.
        for (int i = 0; i < 50 && aperti.containsAll(nuovi); i++, Fx.pause(100)) {
            nuovi = popup();
        }
        // Keeps only the popups opened by this press.
        nuovi.removeAll(aperti);
        // Leaves half a second for a report to land, if one were produced anyway, before asserting
        // that none did.
        Fx.pause(500);
        assertEquals(0, nuovi(prima).length);
        // Waits up to 5 s for the open dialogs, such as the progress window, to close.
        for (int i = 0; i < 50 && !Fx.fx(Fx::dialogs).isEmpty(); i++) {
            Fx.pause(100);
        }
        // Drops a toast that has already hidden. With none left the result is the empty string, so
        // the callers' contains check fails.
        nuovi.removeIf(w -> !Fx.fx(w::isShowing));
        // Several toasts are joined by newlines.
        return nuovi.stream().map(w -> Fx.fx(() -> Fx.text(w.getScene().getRoot()))).collect(Collectors.joining("\n"));
    }

    /** The compare screen's rows: SIAN code|WBS code|annata|%|SIAN stock|WBS stock|difference|points. */
    static List<String> confronto(Object schermo) {
        // The stock values are numbers turned into text with "" +, so 700 reads "700.0". An empty
        // last column leaves the row ending in '|', as in "SPTSF|SPTSF|2011|0|700.0|700.0|0.0|".
        List<ColumnTableSian> l = Fx.field(schermo, "lista_table");
        return Fx.fx(() -> l.stream().map(r -> String.join("|", r.getColumn_codsian(), r.getColumn_codwbs(), r.getColumn_annata(),
                r.getColumn_percannata(), "" + r.getColumn_giacenzaSian(), "" + r.getColumn_giacenzaWBS(), r.getColumn_differenze(),
                r.getColumn_esactly())).collect(Collectors.toList()));
    }

    /** Exports the compare table as its XLS button does once the file is chosen (SaveFile), and reads it back. */
    static String esporta(Object schermo) throws IOException {
        // The file is created outside temp/, so it never counts as a print, and it is deleted when
        // the JVM exits. SaveFile is called directly with the file, so no chooser opens.
        File f = File.createTempFile("confronto", ".xls");
        f.deleteOnExit();
        Fx.fx(() -> Fx.call(schermo, "SaveFile", f));
        return testo(f);
    }

    // ---------------------------------------------------------------- the print jobs

    @Test
    void inventarioAllaData() {
        // At 2024-04-30 only the March purchase counts, so SPTSF shows 1000 before the June sale.
        Object c = schermo("Inventario");
        imposta(c, "dtp_alladata", "2024-04-30");
        String r = stampa(c, "btnActionStampa");
        assertTrue(r.startsWith("Report inventarioE.jrxml"), r);
        // The report lists each parameter as a name;value line after its header.
        assertTrue(r.contains("\nA_DATA;2024-04-30;"), r);
        assertEquals("SPTSF;VINO SFUSO STAMPE;2011;1000;1000;0;PROT-SPT;ENTE CERTIFICATORE DEMO;2024-02-20;;", riga(r, "SPTSF;"));
    }

    @Test
    void movimentiTraDueDate() {
        // The product filter keeps both SPTSF operations: AQ appears as CASD and VE as USSD, each
        // document as series/number (1/101 and 1/201). SPTIM stays out although it moved in the
        // same operations.
        Object c = schermo("Movimenti");
        imposta(c, "dtp_dalladata", "2024-01-01", "dtp_alladata", "2024-12-31", "editText_prodotto", "SPTSF");
        String r = stampa(c, "btnActionStampa");
        assertTrue(r.startsWith("Report movimenti_stdE.jrxml"), r);
        assertTrue(r.contains("\nDA_DATA;2024-01-01;\nA_DATA;2024-12-31;"), r);
        assertTrue(r.contains(";2024-03-01;CASD;BF;1/101;SPTSF;VINO SFUSO STAMPE;2011;PROT-SPT;"), r);
        assertTrue(r.contains(";2024-06-01;USSD;SL;1/201;SPTSF;VINO SFUSO STAMPE;2011;PROT-SPT;"), r);
        assertFalse(r.contains("SPTIM"), r);
        // the DOP/IGP code chosen keeps only its products
        imposta(c, "editText_prodotto", "", "editText_coddopigp", "DOP01");
        r = stampa(c, "btnActionStampa");
        assertTrue(r.contains(";CASD;BF;1/101;SPTSF;") && !r.contains("SPTIM"), r);
    }

    @Test
    void inventarioLotti() {
        // No date is set. SPTIM shows 75 - 15 = 60 litres and 100 - 20 = 80 pieces of lot SPTL1.
        Object c = schermo("InventarioL");
        imposta(c, "editText_prodotto", "SPTIM");
        String r = stampa(c, "btnActionStampa");
        assertTrue(r.startsWith("Report inventario_lottiE.jrxml"), r);
        assertEquals("SPTIM;VINO IMBOTTIGLIATO STAMPE;2011;60;80;SPTL1;", riga(r, "SPTIM;"));
        // the chart draws the litres of each row: none for a product without lots
        imposta(c, "editText_prodotto", "");
        assertEquals(List.of(), premi(() -> Fx.call(c, "btnActionGrafico")));
        BarChart<String, Number> grafico = Fx.field(c, "bar_chart");
        // Only the first series is read. toMap with Double::sum adds up the bars that share a
        // label, so each product maps to its total.
        Map<String, Double> litri = Fx.fx(() -> grafico.getData().get(0).getData().stream()
                .collect(Collectors.toMap(XYChart.Data::getXValue, d -> d.getYValue().doubleValue(), Double::sum)));
        assertEquals(60.0, litri.get("SPTIM"));
        assertEquals(0.0, litri.get("SPTSF"));
        // the DOP/IGP code chosen keeps only its products
        imposta(c, "editText_coddopigp", "DOP01");
        r = stampa(c, "btnActionStampa");
        assertTrue(r.contains("\nSPTSF;") && !r.contains("SPTIM"), r);
    }

    @Test
    void inventarioCertificazioni() {
        // At year end SPTSF shows 700. VINODOC is not inserted by righe; its row must already be
        // in the database for this check to pass.
        Object c = schermo("InventarioC");
        imposta(c, "dtp_alladata", "2024-12-31");
        String r = stampa(c, "btnActionStampa");
        assertTrue(r.startsWith("Report inventario_idoE.jrxml"), r);
        assertTrue(r.contains("\nA_DATA;2024-12-31;"), r);
        assertEquals("SPTSF;VINO SFUSO STAMPE;2011;700;700;0;PROT-SPT;ENTE CERTIFICATORE DEMO;2024-02-20;", riga(r, "SPTSF;"));
        assertEquals("VINODOC;VINO ROSSO DOC;2024;1000;1000;0;IDO-2024-001;ENTE CERTIFICATORE DEMO;2024-07-15;", riga(r, "VINODOC;"));
        assertFalse(r.contains("SPTIM"), r);
        // the DOP/IGP code chosen keeps only its products
        imposta(c, "editText_coddopigp", "IGP01");
        r = stampa(c, "btnActionStampa");
        assertFalse(r.contains("SPTSF") || r.contains("VINODOC"), r);
    }

    @Test
    void giacenzaVasiVinari() {
        Object c = schermo("SVasiVinari");
        // At 2024-04-30 SPTV1 holds the 1000 of the purchase; its tipo_vaso 'S' prints as
        // SERBATOIO.
        imposta(c, "dtp_alladata", "2024-04-30");
        String r = stampa(c, "btnActionStampa");
        assertTrue(r.startsWith("Report vasi_vinariE.jrxml"), r);
        assertTrue(r.contains(";SPTV1;VASCA STAMPE;SERBATOIO;SPTSF;VINO SFUSO STAMPE;PROT-SPT;ENTE CERTIFICATORE DEMO;2024-02-20;1000;"), r);
        // the DOP/IGP code chosen keeps only the vessels holding its products
        imposta(c, "editText_coddopigp", "IGP01");
        r = stampa(c, "btnActionStampa");
        assertFalse(r.contains("SPTV1"), r);
        // bottled only: the vessel of bulk wine is left out of the print and of the chart
        imposta(c, "editText_coddopigp", "", "chk_imbo", true);
        r = stampa(c, "btnActionStampa");
        assertFalse(r.contains("SPTV1"), r);
        assertEquals(List.of(), premi(() -> Fx.call(c, "btnActionGrafico")));
        BarChart<String, Number> grafico = Fx.field(c, "bar_chart");
        // The chart labels each bar with the vessel code followed by a space.
        assertFalse(Fx.fx(() -> grafico.getData().get(0).getData().stream().anyMatch(d -> d.getXValue().startsWith("SPTV1 "))));
    }

    @Test
    void caricoProdotti() {
        Object c = schermo("CaricoProdotti");
        // Over 2024 only the loads count: SPTSF has 1000, and SPTIM has 75 litres and 100 pieces.
        // The sale is not a load.
        imposta(c, "dtp_dalladata", "2024-01-01", "dtp_alladata", "2024-12-31");
        String r = stampa(c, "btnActionStampa");
        assertTrue(r.startsWith("Report casd_prodottiE.jrxml"), r);
        assertTrue(r.contains("\nDA_DATA;2024-01-01;\nA_DATA;2024-12-31;"), r);
        assertEquals("SPTSF;VINO SFUSO STAMPE;1000;1000;0;", riga(r, "SPTSF;"));
        assertEquals("SPTIM;VINO IMBOTTIGLIATO STAMPE;75;75;100;", riga(r, "SPTIM;"));
        // bulk only: the bottled product is left out
        imposta(c, "chk_sfuso", true);
        r = stampa(c, "btnActionStampa");
        assertTrue(r.contains("\nSPTSF;") && !r.contains("SPTIM"), r);
        // the vintage and the SIAN operation chosen keep only their rows, in the print and in the chart
        imposta(c, "editText_annata", "2012");
        assertFalse(stampa(c, "btnActionStampa").contains("SPTSF"));
        // Back to 2011, but only PIGI loads. SPTSF came in through CASD, so its bar is missing;
        // switching to CASD brings it back in the print.
        imposta(c, "editText_annata", "2011", "editText_codoper", "PIGI");
        assertEquals(List.of(), premi(() -> Fx.call(c, "btnActionGrafico")));
        BarChart<String, Number> grafico = Fx.field(c, "bar_chart");
        assertFalse(Fx.fx(() -> grafico.getData().get(0).getData().stream().anyMatch(d -> d.getXValue().equals("SPTSF"))));
        imposta(c, "editText_codoper", "CASD");
        assertTrue(stampa(c, "btnActionStampa").contains("\nSPTSF;"));
    }

    @Test
    void giacenzeSIANTestInCsv() {
        // No date is set, so the CSV carries the current stock: SPTSF ends with 700.000. Its first
        // columns are copied from gen_tipo_vino_ana, with the secondary code empty and Annata% 0.
        Object c = schermo("SIANgtest");
        String r = stampa(c, "btnActionStampa");
        assertTrue(r.startsWith("CodPrimario;CodSecondario;Categoria;Annata;Annata%;StatoFisico;"), r);
        String sf = riga(r, "SPTSF;");
        assertTrue(sf.startsWith("SPTSF;;7;2011;0;1;2;") && sf.endsWith(";700.000;"), sf);
    }

    @Test
    void giacenzeSIANRealeInCsv() {
        // At 2024-04-30 the annata is printed with its percentage in brackets, "2011 (0)", and the
        // stock reads 1000.000 with no trailing ';'.
        Object c = schermo("SIANgreale");
        imposta(c, "dtp_alladata", "2024-04-30");
        String r = stampa(c, "btnActionStampa");
        assertTrue(r.startsWith("CodPrimario;CodSecondario;Categoria;Annata;StatoFisico;"), r);
        String sf = riga(r, "SPTSF;");
        assertTrue(sf.startsWith("SPTSF;;7;2011 (0);1;2;") && sf.endsWith(";1000.000"), sf);
    }

    @Test
    void confrontoSIANTest() throws IOException {
        // Only SPTIM is linked to a SIAN code. Unlinked SPTSF shows up twice: once on the SIAN
        // side with an empty WBS code, once on the WBS side with an empty SIAN code, each with 700
        // on its own side.
        Fx.exec("DELETE FROM sian_comparatore WHERE id>" + comparatore,
                "INSERT INTO sian_comparatore (codice_sian,id_prodotto) SELECT 'SPTIM',id FROM gen_tipo_vino_ana WHERE codice='SPTIM'");
        Object c = schermo("ConfrontaSIANTEST");
        assertEquals(List.of(), premi(() -> Fx.call(c, "btnRefreshTable")));
        List<String> righe = confronto(c);
        assertTrue(righe.contains("SPTIM|SPTIM|2011|0|60.0|60.0|0.0|"), righe.toString());
        assertTrue(righe.contains("SPTSF||2011|0|700.0|0.0|0.0|"), righe.toString());
        assertTrue(righe.contains("|SPTSF|2011|0|0.0|700.0|0.0|"), righe.toString());
        // Beyond the two codes, the exported row carries values taken from the product record.
        String xls = esporta(c);
        assertTrue(xls.startsWith("CODICE SIAN;CODICE WBS;CODICE CATEGORIA;"), xls);
        assertTrue(xls.contains("\nSPTIM;SPTIM;7;2;1;2011;0;"), xls);
    }

    @Test
    void confrontoSIANRealeAssociaECorreggi() throws IOException {
        // Removes the links made by earlier tests, so the association starts from the seed's links
        // alone.
        Fx.exec("DELETE FROM sian_comparatore WHERE id>" + comparatore);
        Object c = schermo("ConfrontaSIANREALE");
        // The association links SPTSF to the SIAN code of the same name. SPTNO has no stock and
        // stays unlinked.
        assertEquals(List.of(), premi(() -> Fx.call(c, "btnRefreshTableAndAssocia")));
        assertEquals("SPTSF", Fx.sql("SELECT codice_sian FROM sian_comparatore s JOIN gen_tipo_vino_ana p ON p.id=s.id_prodotto"
                + " WHERE p.codice='SPTSF'").getJSONObject(0).getString("codice_sian"));
        assertEquals(0, Fx.sql("SELECT s.id FROM sian_comparatore s JOIN gen_tipo_vino_ana p ON p.id=s.id_prodotto"
                + " WHERE p.codice='SPTNO'").length());
        assertEquals(List.of(), premi(() -> Fx.call(c, "btnRefreshTable")));
        List<String> righe = confronto(c);
        assertTrue(righe.contains("SPTSF|SPTSF|2011|0|700.0|700.0|0.0|"), righe.toString());
        assertTrue(righe.contains("|SPTNO|2011|0|0.0|0.0|0.0|"), righe.toString());
        assertTrue(esporta(c).contains("\nSPTSF;SPTSF;7;1;2;2011;0;"));
        // the fix button of the row with a WBS code and no SIAN code lists the SIAN products like it
        imposta(c, "editText_search", "SPTNO");
        assertEquals(List.of(), premi(() -> {
            TableView<?> t = Fx.field(c, "table");
            t.applyCss();
            t.layout();
            ((Button) t.lookup(".table-row-cell .button")).fire();
        }));
        imposta(c, "editText_search", "");
        righe = confronto(c);
        // After the press, the first row pairs SIAN code SPTSF with SPTNO, shows an empty
        // difference, and ends with 21 in the points column.
        assertEquals("SPTSF|SPTNO|2011|0|0.0|0.0||21", righe.get(0), righe.toString());
    }

    @Test
    void rintracciabilitaDiUnLotto() {
        Object c = schermo("Rintracciabilita");
        ComboBox<CodiceDescrizione> prodotto = Fx.field(c, "cmbx_prodotto");
        ComboBox<CodiceDescrizione> lotto = Fx.field(c, "cmbx_lotto");
        List<ColumnTableRintracciabilita> lista = Fx.field(c, "lista");
        Fx.fx(() -> {
            // Picking the product fills lista with its trace.
            prodotto.getSelectionModel().select(prodotto.getItems().stream().filter(p -> p.getCodice().equals("SPTIM")).findFirst().get());
            return null;
        });
        // every operation that moved the product, with all its movements
        List<String> traccia = List.of("AQ SPTIM SPTL1 100", "AQ SPTSF  ", "VE SPTIM SPTL1 -20", "VE SPTSF  ");
        assertEquals(traccia, tracce(lista));
        // the lot shows its code: typed and confirmed with Enter, it is picked and traced again
        Fx.fx(() -> {
            // Cleared first, so the trace below has to refill it.
            lista.clear();
            lotto.getEditor().setText("SPTL1");
            // The key release on the editor filters the lot items by the typed text; only SPTL1 is
            // left.
            lotto.getEditor().fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "1", "1", KeyCode.DIGIT1, false, false, false, false));
            assertEquals(List.of("SPTL1"), lotto.getItems().stream().map(Object::toString).collect(Collectors.toList()));
            // commitValue turns the editor's text into the combo's value through its converter.
            lotto.commitValue();
            assertEquals("SPTL1", lotto.getValue().getCodice());
            lotto.hide();
            return null;
        });
        assertEquals(traccia, tracce(lista));
        // a double click on a row keeps it in the left list
        Fx.fx(() -> {
            TableView<?> t = Fx.field(c, "table");
            t.applyCss();
            t.layout();
            // Only filled rows have an item; filler rows below the data return null and are
            // skipped.
            Node riga = t.lookupAll(".table-row-cell").stream().filter(r -> ((TableRow<?>) r).getItem() != null
                    && tracce(List.of((ColumnTableRintracciabilita) ((TableRow<?>) r).getItem())).equals(List.of("AQ SPTIM SPTL1 100")))
                    .findFirst().get();
            // A synthesized click with clickCount 2, the primary button down and no modifiers.
            riga.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2, false, false, false, false,
                    true, false, false, true, false, false, null));
            return null;
        });
        assertEquals(List.of("AQ SPTIM SPTL1 100"), tracce(Fx.field(c, "lista_left")));
        assertEquals(traccia, tracce(lista));
        // The print of the trace is only checked for showing no alert.
        assertEquals(List.of(), premi(() -> Fx.call(c, "btnStampa")));
    }

    static List<String> tracce(List<ColumnTableRintracciabilita> l) {
        // Sorted, so the order of the table's rows does not matter to the comparisons.
        return Fx.fx(() -> l.stream().map(r -> r.getColumn_codoper().get() + " " + r.getColumn_prodotto().get() + " "
                + r.getColumn_codlotto().get() + " " + r.getColumn_pezzi().get()).sorted().collect(Collectors.toList()));
    }

    @Test
    void ricercaEStampaOperazioniCASD() {
        Fx.workspace();
        Object casd = Fx.menu("btn_operazioni", "CASD");
        // A search by product SPTSF with OK finds only the purchase, listed as CASD BF 1/101.
        ricerca(casd, "#btnOk");
        List<vin.Class.ColumnTableOperazioniDocumenti> lista = Fx.field(casd, "lista_operazioni");
        assertEquals(List.of("CASD BF 1/101"), Fx.fx(() -> lista.stream().map(o -> o.getColumn_operazione() + " " + o.getColumn_sigla()
                + " " + o.getColumn_serie() + "/" + o.getColumn_numero()).collect(Collectors.toList())));
        Set<String> prima = temp();
        // Fx.ok() answers the dialog that follows the Stampa button.
        ricerca(casd, "#btnStampa", Fx.ok());
        assertEquals(1, nuovi(prima).length);
        String r = letto(nuovi(prima)[0]);
        assertTrue(r.contains("(Report movimenti_casd.jrxml") && r.contains("(Righe: 1)"), r);
        // (?s) lets . span lines. The row is matched with '|' separators and columns padded with
        // spaces.
        assertTrue(r.matches("(?s).*\\(\\d+ +\\| 2024-03-01 \\| CASD +\\| 101 +\\| 1 +\\| BF +\\| SPTSF .*"), r);
    }

    /** A double click with no row selected in the Ricerca dialog's product list picks nothing: the list waits for the pick. */
    @Test
    void doppioClicSenzaRigaSceltaNonSceglieNulla() {
        Fx.workspace();
        Object casd = Fx.menu("btn_operazioni", "CASD");
        Node[] ricerca = new Node[1];
        // The code field gets "S". The pick is made while no row is selected, then OK is fired on
        // the Ricerca dialog kept in ricerca[0]. The field must then read SPTSF.
        Fx.run(() -> Fx.call(casd, "btnRicercaOperazione"), Fx.with(root -> {
            ricerca[0] = root;
            Platform.runLater(() -> ((TextField) root.lookup("#editText_codice")).setText("S"));
        }), Fx.unselected(root -> {
            Fx.pick("SPTSF").accept(root);
            Platform.runLater(() -> ((Button) ricerca[0].lookup("#btnOk")).fire());
        }));
        assertEquals("SPTSF", Fx.fx(() -> ((TextField) ricerca[0].lookup("#editText_codice")).getText()));
    }

    /** The operation screen's Ricerca dialog: product SPTSF, then the button; the dialog closes itself. */
    @SafeVarargs
    static void ricerca(Object schermo, String bottone, Consumer<Node>... dopo) {
        // The first answer types SPTSF and fires the button on the dialog. Any further consumers
        // take the windows that follow, as Fx.ok() does for the print.
        List<Consumer<Node>> risposte = new ArrayList<>(List.of(Fx.with(root -> {
            ((TextField) root.lookup("#editText_codice")).setText("SPTSF");
            Platform.runLater(() -> ((Button) root.lookup(bottone)).fire());
        })));
        risposte.addAll(List.of(dopo));
        Fx.run(() -> Fx.call(schermo, "btnRicercaOperazione"), risposte.toArray(new Consumer[0]));
    }

    @Test
    void registroVinificazione() {
        Fx.workspace();
        Object pigi = Fx.menu("btn_operazioni", "PIGI");
        // The register carries its QUERY parameter and today's two pressing movements, both of
        // vintage 2012.
        String r = stampa(pigi, "btnStampaVinificazione");
        assertTrue(r.startsWith("Report stampa_vinificazione.jrxml"), r);
        assertTrue(r.contains("\nQUERY;SELECT id,invio_sian_id,data_oper,"), r);
        assertTrue(r.contains(";" + OGGI + ";PI;;;SPTUV;UVE STAMPE;2012;"), r);
        assertTrue(r.contains(";" + OGGI + ";PI;;;SPTMO;VINO PIGIATURA STAMPE;2012;"), r);
    }

    // ---------------------------------------------------------------- rules the prints rest on

    @Test
    void dataObbligatoriaMancanteMostraIlMessaggioENonStampa() {
        Fx.workspace();
        Object inventario = Fx.menu("btn_stampe", "Inventario");
        // A null value empties the date picker.
        imposta(inventario, "dtp_alladata", null);
        assertTrue(manca(inventario, "btnActionStampa").contains("(Alla Data) Campo obbligatorio"));
        Object movimenti = Fx.menu("btn_stampe", "Movimenti");
        imposta(movimenti, "dtp_dalladata", null);
        assertTrue(manca(movimenti, "btnActionStampa").contains("(Dalla Data) Campo obbligatorio"));
        Object sian = Fx.menu("btn_stampe", "SIANgtest");
        imposta(sian, "dtp_alladata", null);
        assertTrue(manca(sian, "btnActionStampa").contains("(Alla Data) Campo obbligatorio"));
        // Drops the links, so the count below proves the association did not run while the date
        // was missing.
        Fx.exec("DELETE FROM sian_comparatore WHERE id>" + comparatore);
        Object confronto = Fx.menu("btn_stampe", "ConfrontaSIANREALE");
        imposta(confronto, "dtp_alladata", null);
        assertTrue(manca(confronto, "btnRefreshTableAndAssocia").contains("(Alla Data) Campo obbligatorio"));
        assertEquals(0, Fx.sql("SELECT id FROM sian_comparatore WHERE id>" + comparatore).length());
    }

    /** The server out of reach at a print: the program stays open. */
    @Test
    void serverIrraggiungibileNonChiudeIlProgramma() throws IOException {
        Object c = schermo("Inventario");
        imposta(c, "dtp_alladata", "2024-04-30");
        // Opening and closing a ServerSocket on port 0 yields a free port on which nothing listens
        // once the socket is closed. The old port is saved so finally can restore it.
        int porta = vin.controller.FXMLDocumentController.GLOBAL_PORT;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            vin.controller.FXMLDocumentController.GLOBAL_PORT = s.getLocalPort();
        }
        StartTest.exitAsked = false;
        // NoExit is installed only for the press. finally removes it and restores the port so the
        // following tests reach the server, and StartTest.exitAsked must stay false.
        System.setSecurityManager(new StartTest.NoExit());
        try {
            premi(() -> Fx.call(c, "btnActionStampa"));
            // Polls up to 100 × 100 ms for the controller's field wd to become null.
            for (int i = 0; i < 100 && Fx.field(c, "wd") != null; i++) {
                Fx.pause(100);
            }
        } finally {
            System.setSecurityManager(null);
            vin.controller.FXMLDocumentController.GLOBAL_PORT = porta;
        }
        assertFalse(StartTest.exitAsked);
    }

    @Test
    void statoFisicoFormatoEDettaglioScelgonoIlReport() {
        Object c = schermo("Inventario");
        // Bottled and PDF select inventarioP, whose query excludes stato fisico '1', so SPTSF is
        // left out.
        imposta(c, "chk_imbo", true, "chk_pdf", true);
        String r = stampa(c, "btnActionStampa");
        assertTrue(r.contains("(Report inventarioP.jrxml") && r.contains("sian_cod_stato_fisico<>'1'"), r);
        assertTrue(r.contains("SPTIM") && !r.contains("SPTSF"), r);
        // Bulk, XLS and DOP01 picked through its search dialog select inventarioEcoddop. No date
        // is set, so SPTSF shows 700.
        imposta(c, "chk_sfuso", true, "chk_xls", true);
        Fx.run(() -> Fx.call(c, "btnSearchCodDop"), Fx.pick("DOP01"));
        r = stampa(c, "btnActionStampa");
        assertTrue(r.startsWith("Report inventarioEcoddop.jrxml"), r);
        assertTrue(r.contains("SPTSF;VINO SFUSO STAMPE;2011;700;") && !r.contains("SPTIM"), r);
        Object m = Fx.menu("btn_stampe", "Movimenti");
        // The extended PDF of SPTSF's movements selects movimenti_extP, with the two rows naming
        // vessel SPTV1.
        imposta(m, "chk_estesa", true, "chk_pdf", true, "editText_prodotto", "SPTSF");
        r = stampa(m, "btnActionStampa");
        assertTrue(r.contains("(Report movimenti_extP.jrxml") && r.contains("(Righe: 2)") && r.contains("SPTV1"), r);
    }
}
