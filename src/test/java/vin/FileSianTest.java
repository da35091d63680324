/*
 * Integration tests that drive the JavaFX screens for SIAN operation files, opening-stock files,
 * the vessels registry file, the Mexal documents check and the CSV and external-database imports,
 * checking the database rows and written files they leave. Each test inserts its own operations
 * with operazione, opens a tab by firing a navigator button, sets controls and calls handlers by
 * name on the controller, and checks the result. Every action runs through esegui, which answers,
 * in the order given, each dialog that appears and records each dialog's text in Fx.messages,
 * which contenuti and genera then read. The import helpers share the static finestraImport, which
 * the first answer of importa sets and chiudiImport later closes.
 */
package vin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.jfoenix.controls.JFXDialog;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Labeled;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vin.Class.ColumnTableGeneraFileDRWEB;
import vin.Class.ColumnTableGridVasiVinari;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ProgressBAr;
import vin.controller.FXMLDocumentController;
import vin.controller.GeneraFileDRWEBController;

/**
 * SIAN files (operations, opening stock, vessels registry), their review and the reset of a sent
 * operation's progressive; the Mexal documents of an operation; the document imports (CSV files
 * and external database). Rows of this class: codes FS..., operations noted "FileSianTest", dated 2001.
 */
class FileSianTest {

    /**
     * Every row that operazione inserts carries this note, and operazione gets back the id it just
     * made as the largest id with this note, so no other inserter should use the same text.
     */
    static final String NOTE = "FileSianTest";
    /**
     * Today in ISO form (yyyy-mm-dd), the form of invio_sian_data: the tests expect a generated
     * file to stamp the day it ran, not the operation's date.
     */
    static final String OGGI = LocalDate.now().toString();

    /**
     * Seeds the registry records once per class; the check on FSVINO makes reruns against the same
     * database skip all four inserts, assuming the vineyard, vessels and supplier went in with it.
     */
    @BeforeAll
    static void anagrafiche() {
        if (Fx.sql("SELECT id FROM gen_tipo_vino_ana WHERE codice='FSVINO' AND icqrf='IC001'").length() == 0) {
            Fx.exec("INSERT INTO gen_tipo_vino_ana (azienda,sotto_az,icqrf,cod_committente,codice,descrizione,sian_cat_prodotto,"
                    + "sian_cod_stato_fisico,sian_annata,sian_atto_certificato,sian_colore,sian_cod_vigna) VALUES "
                    + "('DEMO','1','IC001','','FSVINO','VINO FS','7','1','2024','1','2','FSVIG')",
                    "INSERT INTO gen_vigneti_ana (azienda,sotto_az,icqrf,cod_committente,codice,descrizione) VALUES ('DEMO','1','IC001','','FSVIG','VIGNA FS')",
                    "INSERT INTO gen_vasi_vinari_ana (azienda,sotto_az,icqrf,cod_committente,codice_vaso,tipo_vaso,descr_vaso,capacita) VALUES "
                    + "('DEMO','1','IC001','','FSV01','S','VASCA FS 1',5000),('DEMO','1','IC001','','FSV02','S','VASCA FS 2',5000)",
                    "INSERT INTO gen_ana_clifor (azienda,sotto_az,tipo,codice,rag_soc,cod_fisc,p_iva,paese_iso,cod_istat_prov_comume) VALUES "
                    + "('DEMO','1','F','FSCLI','FORNITORE FS','FSCF01','FSIVA01','IT','058091')");
        }
    }

    @AfterAll
    static void chiudi() {
        Fx.stop();
    }

    // ------------------------------------------------------------------ GESTIONE INVII OPERAZIONI

    @Test
    void generaFileOperazioniSian() throws Exception {
        // Three operations in March 2001, stored with cod_oper CA or AA; lasciata is ticked and
        // then unticked below.
        int ca = operazione("CA", "2001-03-05", "C");
        int aa = operazione("AA", "2001-03-06", "S", "C");
        int lasciata = operazione("CA", "2001-03-07", "C");
        Fx.workspace();
        GeneraFileDRWEBController c = invii("btnActionRicercaOperazioni", "2001-03-01", "2001-03-31");
        // The operation stored with cod_oper CA is listed with the code CASD.
        assertEquals("CASD", riga(c, ca).getColumn_codoper());
        // the third box is ticked and unticked again: only the two left ticked go in the file
        spunta(c, r -> r.getColumn_id() == ca || r.getColumn_id() == aa || r.getColumn_id() == lasciata);
        // Firing the same check box again toggles it back, so spunta acts as a toggle and not as a
        // set-to-true.
        spunta(c, r -> r.getColumn_id() == lasciata);
        // Expects the file name prefix of registry and range and a count of 2 in the success
        // message.
        List<String> file = genera(c, "OPERAZIONI_IC001_2001-03-01_2001-03-31_", 2);

        // p is the progressive given to ca; aa must get p + 1, so within one generation the
        // progressives follow the ticked rows in date order.
        int p = invio(ca).getInt("invio_sian_id");
        assertTrue(p > 0);
        assertEquals(p + 1, invio(aa).getInt("invio_sian_id"));
        assertEquals(OGGI, invio(aa).getString("invio_sian_data"));
        // The unticked operation keeps 0, the value of an operation never sent.
        assertEquals(0, invio(lasciata).getInt("invio_sian_id"));
        assertTrue(file.get(0).startsWith("progressivo;tipo_oper;data_oper;sian_cod_oper;"), file.get(0));
        // Header plus one line per movement: ca has one movement and aa two, so 1 + 1 + 2 = 4
        // lines.
        assertEquals(4, file.size());
        assertTrue(file.get(1).startsWith(p + ";I;2001-03-05;CASD;"), file.get(1));
        assertTrue(file.get(1).contains(";FORNITORE FS;FSCF01;FSIVA01;IT;058091;C;FSVINO;100;100;"), file.get(1));
        assertTrue(file.get(1).endsWith(";FSV02;"), file.get(1));
        // lots of the discharge only (MEXAL_INVIO_LOTTI_SCARICO on)
        assertTrue(file.get(2).startsWith((p + 1) + ";I;2001-03-06;AARD;") && file.get(2).endsWith(";FSV01;FSLS"), file.get(2));
        assertTrue(file.get(3).endsWith(";FSV02;"), file.get(3));
        // After the file is written the sent rows leave the search result.
        assertTrue(righe(c).isEmpty());
    }

    @Test
    void generaFileGiacenzaIniziale() throws Exception {
        int gi = operazione("GI", "2001-02-01", "C");
        // An AA operation on the same day as the GI one, to check that the opening-stock search
        // leaves it out.
        int aa = operazione("AA", "2001-02-01", "S", "C");
        Fx.workspace();
        GeneraFileDRWEBController c = invii("btnActionRicercaOperazioniGIIN", "2001-02-01", "2001-02-28");
        assertEquals("GIIN", riga(c, gi).getColumn_codoper());
        // The opening-stock search lists only GI operations.
        assertTrue(righe(c).stream().noneMatch(r -> r.getColumn_id() == aa));
        spunta(c, r -> r.getColumn_id() == gi);
        List<String> file = genera(c, "GIACENZA_IC001_2001-02-01_2001-02-28_", 1);

        int p = invio(gi).getInt("invio_sian_id");
        assertTrue(p > 0);
        assertEquals(OGGI, invio(gi).getString("invio_sian_data"));
        assertEquals(0, invio(aa).getInt("invio_sian_id"));
        assertTrue(file.get(0).startsWith("progressivo;tipo_oper;data_oper;sian_cod_oper;cod_tipo_vino;qta;litri;"), file.get(0));
        // The opening-stock layout puts wine code, quantity and litres right after the operation
        // code.
        assertTrue(file.get(1).startsWith(p + ";I;2001-02-01;GIIN;FSVINO;100;100;"), file.get(1));
        cerca(c, "btnActionRicercaOperazioni", "2001-02-01", "2001-02-28"); // the operations' search leaves GI out
        // Checked both ways: the operations search lists aa and not gi.
        assertTrue(righe(c).stream().anyMatch(r -> r.getColumn_id() == aa) && righe(c).stream().noneMatch(r -> r.getColumn_id() == gi));
    }

    @Test
    void ulterioriInformazioniSuSoggettiVigneVasi() {
        operazione("CA", "2001-06-04", "C");
        Fx.workspace();
        GeneraFileDRWEBController c = invii("btnActionRicercaOperazioni", "2001-06-01", "2001-06-30");
        List<List<String>> tabelle = new ArrayList<>();
        // The answer reads every table-view of the dialog while it is still open, then presses
        // CHIUDI; the tables are collected in lookup order.
        esegui(() -> Fx.call(c, "btnActionUlterioriInformazioni"), Fx.with(root -> {
            for (Node t : root.lookupAll(".table-view")) {
                tabelle.add(((TableView<?>) t).getItems().stream().map(r -> String.join("|", Fx.values(r))).collect(Collectors.toList()));
            }
            premi("CHIUDI").accept(root);
        }));
        // Three tables, checked below as subjects, vineyards and vessels, in that order.
        assertEquals(3, tabelle.size());
        assertTrue(tabelle.get(0).stream().anyMatch(r -> r.contains("FSCLI") && r.contains("FORNITORE FS")), tabelle.get(0).toString());
        assertTrue(tabelle.get(1).stream().anyMatch(r -> r.contains("FSVIG") && r.contains("VIGNA FS")), tabelle.get(1).toString());
        // The vessel stored with tipo_vaso 'S' is expected with the text SERBATOIO.
        assertTrue(tabelle.get(2).stream().anyMatch(r -> r.contains("FSV02") && r.contains("SERBATOIO")), tabelle.get(2).toString());
    }

    @Test
    void azzeraProgressivoDiOperazioneInviata() throws Exception {
        int aa = operazione("AA", "2001-04-02", "S", "C");
        // One more than the highest progressive in the table, so no other operation holds p.
        int p = 1 + Fx.sql("SELECT MAX(invio_sian_id) AS m FROM c_operazioni").getJSONObject(0).getInt("m");
        // Marks aa as sent with p on an earlier day, as a past generation would have left it.
        Fx.exec("UPDATE c_operazioni SET invio_sian_id=" + p + ",invio_sian_data='2001-04-03' WHERE id=" + aa);
        Fx.workspace();
        GeneraFileDRWEBController c = invii("btnActionRicercaOperazioni", "2001-04-01", "2001-04-30");
        // The reset works on the table's selected row, so the row of aa is selected first.
        Fx.fx(() -> {
            Fx.<TableView<ColumnTableGeneraFileDRWEB>>field(c, "table").getSelectionModel().select(riga(c, aa));
            return null;
        });
        // The reset asks for confirmation, answered with SI.
        esegui(() -> Fx.call(c, "btnActionAzzeraProgressivo"), premi("SI"));
        // The confirmation quotes the progressive, the listed code AARD and the operation date in
        // dd/MM/yyyy form.
        assertTrue(Fx.messages.get(0).contains("progressivo(" + p + ") dell'operazione AARD, datata 02/04/2001"), Fx.messages.toString());

        assertEquals(0, invio(aa).getInt("invio_sian_id"));
        // The reset sets the send date to the zero date, not NULL.
        assertEquals(1, Fx.sql("SELECT id FROM c_operazioni WHERE invio_sian_data='0000-00-00' AND id=" + aa).length());
        // The reset creates a row with tipo_oper 'C' that keeps progressive p, with the same code
        // and date as aa.
        JSONArray storno = Fx.sql("SELECT id,cod_oper,data_oper FROM c_operazioni WHERE tipo_oper='C' AND invio_sian_id=" + p);
        assertEquals(1, storno.length());
        assertEquals("AA", storno.getJSONObject(0).getString("cod_oper"));
        assertEquals("2001-04-02", storno.getJSONObject(0).getString("data_oper"));
        // The list is refreshed after the reset: the new row is already in it, shown with tipo C
        // and progressive p.
        ColumnTableGeneraFileDRWEB r = riga(c, storno.getJSONObject(0).getInt("id"));
        assertEquals("C", r.getColumn_tipooper());
        assertEquals(p, r.getColumn_progressivo());
        // aa itself stays listed, now with progressive 0, so it can be sent again.
        assertEquals(0, riga(c, aa).getColumn_progressivo());
    }

    // ------------------------------------------------------------------ GESTIONE INVII VASCHE

    @Test
    void generaFileAnagraficaVasi() throws Exception {
        Fx.workspace();
        Object c = apri("btn_filevasche");
        TableView<ColumnTableGridVasiVinari> t = Fx.fx(() -> Fx.field(c, "table"));
        Fx.fx(() -> {
            for (int i = 0; i < t.getItems().size(); i++) {
                if (List.of("FSV01", "FSV02").contains(t.getItems().get(i).getColumn_codicevaso())) {
                    // Ticks the vessel through the check box of column_invio, the same way spunta
                    // ticks operations.
                    commit(t, Fx.field(c, "column_invio"), i);
                }
            }
            return null;
        });
        // The file's success message is answered with one OK.
        esegui(() -> Fx.call(c, "btnGeneraFile"), Fx.ok());
        Matcher m = Pattern.compile("Creato File (\\S+)").matcher(Fx.messages.get(0));
        assertTrue(m.find(), Fx.messages.toString());
        // An exact list: only the two ticked vessels are written, one line each as
        // icqrf;code;type;capacity;description, with no header line.
        assertEquals(List.of("IC001;FSV01;S;5000;VASCA FS 1", "IC001;FSV02;S;5000;VASCA FS 2"), Files.readAllLines(new File(m.group(1)).toPath()));
        // Generating the vessels file must leave the main window showing.
        assertTrue(Fx.fx(() -> Fx.stage.isShowing()), "the program stays open");
    }

    // ------------------------------------------------------------------ documenti Mexal

    @Test
    void documentiMexalDiUnaOperazione() {
        int aa = operazione("AA", OGGI, "S", "C");
        // Two Mexal documents linked to aa by id_oper, one for a discharge and one for a load.
        Fx.exec("INSERT INTO c_movimenti_mx (azienda,sotto_az,icqrf,cod_committente,id_oper,tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data) VALUES "
                + "('DEMO','1','IC001',''," + aa + ",'SCA','SL',1,9401,'2001-03-05'),('DEMO','1','IC001',''," + aa + ",'CAR','CL',2,9402,'2001-03-06')");
        try {
            Fx.workspace();
            Object tab = Fx.menu("btn_operazioni", "AARD");
            // esegui with no answers fails on any dialog with buttons, so this proves the handler
            // stays silent without a selection.
            esegui(() -> Fx.call(tab, "btnCheckMexalDoc")); // no operation selected: nothing
            Fx.fx(() -> {
                TableView<ColumnTableOperazioniCantina> t = Fx.field(tab, "table_operazioni");
                // Selects the row by id; get() fails the test if aa is not listed.
                t.getSelectionModel().select(t.getItems().stream().filter(r -> r.getColumn_id() == aa).findFirst().get());
                return null;
            });
            Fx.run(() -> Fx.call(tab, "btnCheckMexalDoc"), Fx.ok());
            // Each document is listed as sigla series/number date, with the date in dd/MM/yyyy
            // form.
            String testo = Fx.messages.get(0);
            assertTrue(testo.contains("Documenti collegati su Mexal") && testo.contains("SL 1/9401 05/03/2001")
                    && testo.contains("CL 2/9402 06/03/2001"), testo);
        } finally {
            // Removes the operation even when an assertion fails; the c_movimenti_mx rows are not
            // deleted here.
            Fx.exec("DELETE FROM c_operazioni WHERE id=" + aa);
        }
    }

    // ------------------------------------------------------------------ import

    @Test
    void importaDocumentiDaFileCsv() throws Exception {
        // the seed's registry IC002 of the committente C001, with its wine VINOCT and vessel VCT1
        try {
            // The id of the seeded vessel VCT1, written into the vessels file below.
            int vaso = Fx.sql("SELECT id FROM gen_vasi_vinari_ana WHERE codice_vaso='VCT1'").getJSONObject(0).getInt("id");
            File dir = cartella("wbsfsimport");
            // The shared fields azienda;sotto_az;icqrf;committente that every import file line
            // carries, in the same order as the table columns.
            String dc = "DEMO;1;IC002;C001;";
            // Keys 1 and 11 recur across the four files, tying the header, its row, the row's
            // vessel and its lot together.
            csv(dir, "TESTATA_DOCUMENTI.csv", "1;AQ;" + dc + "2001-05-03;BF;1;9601;0;1;FSCLI;G;FORNITORE FS;;;VIA FS 1;00100;058091;IT;FSCF01;FSIVA01;IMPORT FS;F");
            csv(dir, "RIGHE_DOCUMENTI.csv", "1;11;" + dc + "C;VINOCT;;0;0;250;250;;");
            csv(dir, "VASCHE_DOCUMENTI.csv", "11;" + vaso + ";77;" + dc + "VINOCT;250");
            csv(dir, "LOTTI_DOCUMENTI.csv", "11;1;" + dc + "FSL96;;250");
            Fx.workspace();
            // The import takes the registry from the selected tab, so IC002 is selected before
            // importing.
            registro("IC002");
            importa(Fx.menu("btn_operazioni", "CASD"), dir, Fx.with(root -> {
                Fx.press(root, true);
                chiudiImport();
            }));
            // Index 1: the first recorded text is the import window itself, the second is the
            // result alert.
            assertTrue(Fx.messages.get(1).contains("Import completato con successo"), Fx.messages.toString());

            // One row per movement with its vessel and lot; LEFT JOIN keeps the row when the
            // vessel or lot is absent.
            JSONArray r = Fx.sql("SELECT a.cod_oper,a.data_oper,a.mx_doc_sigla,a.mx_doc_clifor,a.cod_committente,b.tipo_mov,b.cod_tipo_vino,b.qta,b.litri,"
                    + "v.id_vaso,v.cod_tipo_vino AS vino_vaso,v.qta_mov,l.cod_lotto,l.qta AS qta_lotto FROM c_operazioni AS a "
                    + "JOIN c_movimenti AS b ON b.id_oper=a.id LEFT JOIN gen_vasi_vinari_mov AS v ON v.id_mov=b.id "
                    + "LEFT JOIN c_movimenti_lotti AS l ON l.id_mov=b.id WHERE a.icqrf='IC002' AND a.mx_doc_num=9601");
            // Exactly one row: one movement with one vessel line and one lot.
            assertEquals(1, r.length(), r.toString());
            JSONObject o = r.getJSONObject(0);
            // Compared as strings, so the numbers are written as text: 250, and the vessel id
            // turned into text by + "".
            assertEquals(List.of("AQ", "2001-05-03", "BF", "FSCLI", "C001", "C", "VINOCT", "250", "250", vaso + "", "VINOCT", "250", "FSL96", "250"),
                    List.of(o.getString("cod_oper"), o.getString("data_oper"), o.getString("mx_doc_sigla"), o.getString("mx_doc_clifor"),
                            o.getString("cod_committente"), o.getString("tipo_mov"), o.getString("cod_tipo_vino"), o.getString("qta"),
                            o.getString("litri"), o.getString("id_vaso"), o.getString("vino_vaso"), o.getString("qta_mov"),
                            o.getString("cod_lotto"), o.getString("qta_lotto")));
            // the header's causale (0) is stored too
            assertEquals("0", Fx.sql("SELECT mx_doc_causale FROM c_operazioni WHERE icqrf='IC002' AND mx_doc_num=9601")
                    .getJSONObject(0).getString("mx_doc_causale"));
        } finally {
            // Deletes by registry and document number, so a rerun finds no leftover operation with
            // 9601.
            Fx.exec("DELETE FROM c_operazioni WHERE icqrf='IC002' AND mx_doc_num=9601");
            Fx.stop();
        }
    }

    @Test
    void secondoStartNonReinserisceIlPrimoImport() throws Exception {
        try {
            int vaso = Fx.sql("SELECT id FROM gen_vasi_vinari_ana WHERE codice_vaso='VCT1'").getJSONObject(0).getInt("id");
            File dir = cartella("wbsfsdoppio");
            // A second folder holding only a lots file, with a different lot code FSL98.
            File lotti = cartella("wbsfslotti");
            String dc = "DEMO;1;IC002;C001;";
            csv(dir, "TESTATA_DOCUMENTI.csv", "1;AQ;" + dc + "2001-05-04;BF;1;9603;0;1;FSCLI;G;FORNITORE FS;;;VIA FS 1;00100;058091;IT;FSCF01;FSIVA01;IMPORT FS;F");
            csv(dir, "RIGHE_DOCUMENTI.csv", "1;11;" + dc + "C;VINOCT;;0;0;250;250;;");
            csv(dir, "VASCHE_DOCUMENTI.csv", "11;" + vaso + ";77;" + dc + "VINOCT;250");
            csv(dir, "LOTTI_DOCUMENTI.csv", "11;1;" + dc + "FSL97;;250");
            // The same keys as the first lots file, so a second import that acted on it would link
            // to the already imported row.
            csv(lotti, "LOTTI_DOCUMENTI.csv", "11;1;" + dc + "FSL98;;250");
            Fx.workspace();
            registro("IC002");
            importa(Fx.menu("btn_operazioni", "CASD"), dir, Fx.with(root -> {
                Fx.press(root, true);
                // START again in the same window, only the lots file chosen: the worker START runs
                // (the native chooser, opened again here, takes no keys without a window manager)
                ProgressBAr pb = Fx.field(((Button) finestraImport.lookup("#btn_ok")).getOnAction(), "this$0");
                // The START handler's enclosing ProgressBAr is read from the handler's this$0
                // field, the reference every inner class instance holds to its outer instance, and
                // a worker for just the lots file is run.
                pb.createWorker(List.of(new File(lotti, "LOTTI_DOCUMENTI.csv"))).run();
                chiudiImport();
            }));
            // Still one operation with document 9603: the second START inserted no copy of it.
            assertEquals(1, Fx.sql("SELECT id FROM c_operazioni WHERE icqrf='IC002' AND mx_doc_num=9603").length(), Fx.messages.toString());
        } finally {
            Fx.exec("DELETE FROM c_operazioni WHERE icqrf='IC002' AND mx_doc_num=9603");
            Fx.stop();
        }
    }

    @Test
    void importaDaDbEsterno() throws Exception {
        Fx.workspace();
        Object casd = Fx.menu("btn_operazioni", "CASD");
        // The first import runs against the configured server and ends with one OK.
        esegui(() -> Fx.call(casd, "btnImportDBEsterno"), Fx.ok());
        // contenuti returns exactly one text, so exactly one alert was answered, and it is the
        // success one.
        assertEquals(List.of("Import completato con successo"), contenuti());
        // After success no window titled IMPORT is left showing.
        assertTrue(finestre("IMPORT").isEmpty());

        // the server out of reach: the error is shown and the window stays open until the user closes it
        int porta = FXMLDocumentController.GLOBAL_PORT;
        // Port 0 asks for any free port; closing the socket at once leaves nothing listening
        // there, so the import's connection fails.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            FXMLDocumentController.GLOBAL_PORT = s.getLocalPort();
        }
        List<Window> aperte = new ArrayList<>();
        try {
            esegui(() -> Fx.call(casd, "btnImportDBEsterno"), Fx.with(root -> {
                Fx.press(root, true);
                aperte.addAll(finestre("IMPORT"));
                aperte.forEach(Window::hide);
            }));
        } finally {
            // The real port is restored even if the run fails, since later tests import against
            // it.
            FXMLDocumentController.GLOBAL_PORT = porta;
        }
        assertTrue(contenuti().get(0).startsWith("#ERR: Errore di risposta dal server"), Fx.messages.toString());
        // Exactly one IMPORT window was still showing after the error.
        assertEquals(1, aperte.size());
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    void fileSianSenzaSceltaNonFaNulla() {
        int aa = operazione("AA", "2001-08-02", "S", "C");
        Fx.workspace();
        GeneraFileDRWEBController c = apri("btn_filesian");
        // No answers are given, so any dialog with buttons in these calls fails the test.
        esegui(() -> Fx.call(c, "btnActionUlterioriInformazioni")); // before any search
        cerca(c, "btnActionRicercaOperazioni", null, "2001-08-31"); // no start date
        // Without a start date the search lists nothing.
        assertTrue(righe(c).isEmpty());
        cerca(c, "btnActionRicercaOperazioni", "2001-08-01", "2001-08-31");
        esegui(() -> Fx.call(c, "btnActionGeneraFile")); // nothing ticked
        Fx.fx(() -> {
            Fx.<TableView<ColumnTableGeneraFileDRWEB>>field(c, "table").getSelectionModel().select(riga(c, aa));
            return null;
        });
        esegui(() -> Fx.call(c, "btnActionAzzeraProgressivo")); // never sent
        // A reset on a never-sent operation leaves its progressive at 0.
        assertEquals(0, invio(aa).getInt("invio_sian_id"));

        Object v = apri("btn_filevasche");
        // With no vessel ticked the vessels generation shows no dialog either.
        esegui(() -> Fx.call(v, "btnGeneraFile")); // no vessel ticked
    }

    @Test
    void progressivoSianTenutoNeiReinviiEdErroreSenzaOperazioni() throws Exception {
        int inviata = operazione("AA", "2001-07-02", "S", "C");
        int nuova = operazione("CA", "2001-07-03", "C");
        int cancellata = operazione("CA", "2001-07-04", "C");
        // As in the reset test, p exceeds every progressive in the table, so a stale value cannot
        // match it.
        int p = 1 + Fx.sql("SELECT MAX(invio_sian_id) AS m FROM c_operazioni").getJSONObject(0).getInt("m");
        Fx.exec("UPDATE c_operazioni SET invio_sian_id=" + p + ",invio_sian_data='2001-07-05' WHERE id=" + inviata);
        Fx.workspace();
        GeneraFileDRWEBController c = invii("btnActionRicercaOperazioni", "2001-07-01", "2001-07-31");

        // the only ticked operation was deleted meanwhile: the error shows, the list stays
        spunta(c, r -> r.getColumn_id() == cancellata);
        // Deleted after it was ticked: the list still shows the row, but the table no longer has
        // it.
        Fx.exec("DELETE FROM c_operazioni WHERE id=" + cancellata);
        esegui(() -> Fx.call(c, "btnActionGeneraFile"), Fx.ok());
        assertTrue(contenuti().get(0).contains("Nessuna operazione trovata"), Fx.messages.toString());
        // The error leaves the row ticked in the list.
        assertTrue(riga(c, cancellata).getColumn_inviosian());

        // sent again, an operation keeps its progressive; a new one takes the next of the registry
        spunta(c, r -> r.getColumn_id() == inviata || r.getColumn_id() == nuova);
        // cancellata is still ticked but gone from the table, so the count of 2 covers only the
        // two operations found.
        List<String> file = genera(c, "OPERAZIONI_IC001_2001-07-01_2001-07-31_", 2);
        // A resend keeps the old progressive p and only updates the date to today.
        assertEquals(p, invio(inviata).getInt("invio_sian_id"));
        assertEquals(OGGI, invio(inviata).getString("invio_sian_data"));
        assertEquals(p + 1, invio(nuova).getInt("invio_sian_id"));
        assertTrue(file.get(1).startsWith(p + ";I;2001-07-02;AARD;") && file.get(3).startsWith((p + 1) + ";I;2001-07-03;CASD;"), file.toString());
    }

    @Test
    void importCsvRifiutaTestataIncompleta() throws Exception {
        File dir = cartella("wbsfsrifiuto");
        // The same layout as the valid header, with the date field empty.
        csv(dir, "TESTATA_DOCUMENTI.csv", "1;AQ;DEMO;1;IC001;FSC;;BF;1;9602;0;1;FSCLI;G;FORNITORE FS;;;;;;IT;;;;F");
        Fx.workspace();
        importa(Fx.menu("btn_operazioni", "CASD"), dir, Fx.with(root -> {
            Fx.press(root, true);
            chiudiImport();
        }));
        // The exact text, with its double space; Riga:1 counts from the first line after the
        // heading line that csv writes.
        assertEquals("Data operazione mancante  (Riga:1 Foglio: Testata)", contenuti().get(1));
        // The rejected header leaves no operation with its document number.
        assertEquals(0, Fx.sql("SELECT id FROM c_operazioni WHERE mx_doc_num=9602").length());
    }

    // ------------------------------------------------------------------ helpers

    /**
     * An operation of the registry IC001 as the operation screens save it: the header (supplier FSCLI),
     * then per movement (S discharge from FSV01, C load into FSV02) its row, vessel row and lot; returns its id.
     */
    static int operazione(String codOper, String data, String... movimenti) {
        // The header goes in with an empty tipo_oper and supplier FSCLI; LAST_INSERT_ID() into
        // @id_oper links the movements, so these statements must run in order in one session.
        List<String> sql = new ArrayList<>(List.of("INSERT INTO c_operazioni (azienda,sotto_az,icqrf,cod_committente,cod_oper,data_oper,tipo_oper,"
                + "mx_doc_clifor,note) VALUES ('DEMO','1','IC001','','" + codOper + "','" + data + "','','FSCLI','" + NOTE + "')",
                "SET @id_oper:=LAST_INSERT_ID()"));
        for (String m : movimenti) {
            // Discharges are stored negative: for ("AA", "S", "C") the movements get -100 and +100
            // in both qta and litri.
            int q = m.equals("S") ? -100 : 100;
            sql.add("INSERT INTO c_movimenti (azienda,sotto_az,icqrf,cod_committente,id_oper,tipo_mov,cod_tipo_vino,cod_stato_fisico,prod_stato,qta,litri) "
                    + "VALUES ('DEMO','1','IC001','',@id_oper,'" + m + "','FSVINO','1','B'," + q + "," + q + ")");
            sql.add("SET @id_mov:=LAST_INSERT_ID()");
            // INSERT … SELECT picks the vessel by code so its id need not be known; if the vessel
            // code is missing, no vessel row is inserted.
            sql.add("INSERT INTO gen_vasi_vinari_mov (azienda,sotto_az,icqrf,cod_committente,id_mov,id_vaso,tipo_mov,cod_oper,cod_tipo_vino,qta_mov,flg_invio_sian) "
                    + "SELECT 'DEMO','1','IC001','',@id_mov,id,0,'" + codOper + "','FSVINO'," + q + ",1 FROM gen_vasi_vinari_ana "
                    + "WHERE icqrf='IC001' AND codice_vaso='" + (m.equals("S") ? "FSV01" : "FSV02") + "'");
            // The lot code is FSL plus the movement type, giving FSLS or FSLC.
            sql.add("INSERT INTO c_movimenti_lotti (azienda,sotto_az,icqrf,cod_committente,id_mov,cod_lotto,qta) VALUES ('DEMO','1','IC001','',@id_mov,'FSL" + m + "'," + q + ")");
        }
        Fx.exec(sql.toArray(new String[0]));
        // The newest row with the note is taken as this operation's row; getJSONObject(0) throws
        // if none exists.
        return Fx.sql("SELECT MAX(id) AS id FROM c_operazioni WHERE note='" + NOTE + "'").getJSONObject(0).getInt("id");
    }

    static JSONObject invio(int id) {
        // getJSONObject(0) throws JSONException when no operation has that id.
        return Fx.sql("SELECT invio_sian_id,invio_sian_data FROM c_operazioni WHERE id=" + id).getJSONObject(0);
    }

    /** Clicks a navigator button that opens a tab (btn_filesian, btn_filevasche); returns the tab's controller. */
    static <T> T apri(String bottone) {
        // The navigator's field with the button's name is the node that gets the click.
        Node b = Fx.fx(() -> Fx.field(Fx.navigator, bottone));
        Fx.run(() -> Event.fireEvent(b, Fx.mouse(MouseEvent.MOUSE_CLICKED)));
        // After the click the navigator's loader holds the opened tab's loader, whose controller
        // is returned cast to whatever type the caller expects.
        return Fx.fx(() -> ((FXMLLoader) Fx.field(Fx.navigator, "fXMLLoader")).getController());
    }

    /** Opens GESTIONE INVII OPERAZIONI and searches (handler) in the date range. */
    static GeneraFileDRWEBController invii(String ricerca, String dal, String al) {
        GeneraFileDRWEBController c = apri("btn_filesian");
        cerca(c, ricerca, dal, al);
        return c;
    }

    static void cerca(GeneraFileDRWEBController c, String ricerca, String dal, String al) {
        Fx.fx(() -> {
            // A null start date is allowed, to test the search without one; the end date must be
            // given.
            Fx.<DatePicker>field(c, "dtp_dadata").setValue(dal == null ? null : LocalDate.parse(dal));
            Fx.<DatePicker>field(c, "dtp_adata").setValue(LocalDate.parse(al));
            // The search handler is called with both pickers already set.
            return Fx.call(c, ricerca);
        });
    }

    static List<ColumnTableGeneraFileDRWEB> righe(GeneraFileDRWEBController c) {
        // A copy, so later changes of the controller's list do not reach the caller's stream.
        return Fx.fx(() -> new ArrayList<>(Fx.<List<ColumnTableGeneraFileDRWEB>>field(c, "lista")));
    }

    static ColumnTableGeneraFileDRWEB riga(GeneraFileDRWEBController c, int id) {
        // Fails with the missing id rather than a bare NoSuchElementException.
        return righe(c).stream().filter(r -> r.getColumn_id() == id).findFirst().orElseThrow(() -> new AssertionError("no row " + id));
    }

    /** Ticks (or unticks) the rows with a click on their check box in the tick column. */
    static void spunta(GeneraFileDRWEBController c, Predicate<ColumnTableGeneraFileDRWEB> quali) {
        Fx.fx(() -> {
            TableView<ColumnTableGeneraFileDRWEB> t = Fx.field(c, "table");
            for (int i = 0; i < t.getItems().size(); i++) {
                if (quali.test(t.getItems().get(i))) {
                    // Clicks column_inviosian, the tick column that the generation reads.
                    commit(t, Fx.field(c, "column_inviosian"), i);
                }
            }
            return null;
        });
    }

    static <S> void commit(TableView<S> t, TableColumn<S, Boolean> col, int row) {
        // TableView creates cells only for rows on screen, so the row is scrolled to and CSS and
        // layout applied before its cells are searched.
        t.scrollTo(row);
        t.applyCss();
        t.layout();
        ((CheckBox) t.lookupAll(".table-cell").stream().map(n -> (TableCell<?, ?>) n)
                .filter(cella -> cella.isVisible() && cella.getTableColumn() == col && cella.getIndex() == row).findFirst().get().getGraphic()).fire();
    }

    /** Genera file: answers the success dialog, checks the file's name and count; returns the file's lines. */
    static List<String> genera(GeneraFileDRWEBController c, String nome, int operazioni) throws Exception {
        // The success dialog is the only one expected and is answered with OK.
        esegui(() -> Fx.call(c, "btnActionGeneraFile"), Fx.ok());
        // Group 1 is the written path, group 2 the number of operations it reports.
        Matcher m = Pattern.compile("Creato File (\\S+) \\((\\d+) operazioni\\)").matcher(Fx.messages.get(0));
        assertTrue(m.find(), Fx.messages.toString());
        assertTrue(new File(m.group(1)).getName().startsWith(nome), m.group(1));
        // Compared as text: 2 operations must read "2".
        assertEquals(operazioni + "", m.group(2));
        return Files.readAllLines(new File(m.group(1)).toPath());
    }

    /** Presses the dialog's button with that text. */
    static Consumer<Node> premi(String testo) {
        // The first button whose text equals testo exactly; none fails the test.
        return root -> root.lookupAll(".button").stream().filter(b -> testo.equals(((Labeled) b).getText())).findFirst()
                .map(b -> (Button) b).orElseThrow(() -> new AssertionError("no button " + testo)).fire();
    }

    /** Selects the ICQRF tab of the company tab, as Fx.workspace does for IC001. */
    static void registro(String icqrf) {
        Fx.fx(() -> {
            TabPane top = Fx.field(Fx.main, "tabs_navigator");
            // The selected company tab's content holds the registries' TabPane as one of its
            // direct children.
            TabPane reg = (TabPane) ((Parent) top.getSelectionModel().getSelectedItem().getContent()).getChildrenUnmodifiable().stream()
                    .filter(n -> n instanceof TabPane).findFirst().get();
            // The registry tab is the one whose id starts with the ICQRF code.
            reg.getSelectionModel().select(reg.getTabs().stream().filter(t -> t.getId() != null && t.getId().startsWith(icqrf)).findFirst().get());
            return null;
        });
        // Proves that selecting the tab updated the global registry the screens read.
        assertEquals(icqrf, FXMLDocumentController.GLOBAL_ICQRF);
    }

    /** An empty folder of the temporary directory for the import files. */
    static File cartella(String nome) {
        // A fixed name under the temporary directory, so each run reuses and empties the same
        // folder.
        File dir = new File(System.getProperty("java.io.tmpdir"), nome);
        dir.mkdirs();
        // Only files directly inside are deleted, so leftovers from earlier runs are not imported.
        for (File f : dir.listFiles()) {
            f.delete();
        }
        return dir;
    }

    /**
     * Root of the latest import window: set by importa's first answer, used by chiudiImport and by
     * the second-START test.
     */
    static Node finestraImport;

    /** The tab's Import button: in the import window START, every file of the folder chosen; then the answers. */
    @SafeVarargs
    static void importa(Object tab, File dir, Consumer<Node>... poi) {
        // The first answer handles the import window: it keeps its root, starts the keyboard
        // thread, then fires START.
        List<Consumer<Node>> risposte = new ArrayList<>(List.of(Fx.with(root -> {
            finestraImport = root;
            // Started before START fires: the START call does not return while the native chooser
            // is open, so the keys must come from another thread.
            scegliTutti(dir);
            ((Button) root.lookup("#btn_ok")).fire();
        })));
        // The caller's answers follow, for the dialogs after START.
        risposte.addAll(List.of(poi));
        esegui(() -> Fx.call(tab, "btnImport"), risposte.toArray(new Consumer[0]));
    }

    static void chiudiImport() {
        ((Stage) finestraImport.getScene().getWindow()).close();
    }

    static void csv(File dir, String nome, String riga) throws Exception {
        Files.writeString(new File(dir, nome).toPath(), "intestazione\n" + riga + "\n");
    }

    /**
     * Chooses every file of the folder in the native file chooser about to open, with the keyboard as
     * the user does: Ctrl+L, the folder's path (pasted: typed, it races the chooser's completion), Enter,
     * Ctrl+A, Enter; again if the chooser was not ready for the keys.
     */
    static void scegliTutti(File dir) {
        // A separate thread, since the FX thread is held by the chooser while the keys are sent.
        new Thread(() -> {
            try {
                java.awt.Robot r = new java.awt.Robot();
                // 40 ms between robot events, so the chooser gets time to take each key.
                r.setAutoDelay(40);
                java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                        new java.awt.datatransfer.StringSelection(dir.getAbsolutePath() + "/"), null);
                int ctrl = java.awt.event.KeyEvent.VK_CONTROL;
                int enter = java.awt.event.KeyEvent.VK_ENTER;
                // Waits up to 5 s for the chooser to open; the keys are sent even if it was not
                // seen.
                attendi(false);
                // At most three tries: the first always runs, and each later one only if the
                // chooser is still open 5 s after the previous keys.
                for (int i = 0; i < 3 && (i == 0 || !attendi(true)); i++) {
                    Fx.pause(1500);
                    tasti(r, ctrl, java.awt.event.KeyEvent.VK_L);
                    tasti(r, ctrl, java.awt.event.KeyEvent.VK_V);
                    Fx.pause(500);
                    tasti(r, enter);
                    Fx.pause(1000);
                    tasti(r, ctrl, java.awt.event.KeyEvent.VK_A);
                    Fx.pause(500);
                    tasti(r, enter);
                }
            } catch (java.awt.AWTException e) {
                // An AWTException, for example when the platform allows no robot input, ends only
                // this thread; the test then waits in esegui.
                throw new IllegalStateException(e);
            }
        }).start();
    }

    /** Waits (up to 5 s) until the FX thread is out of (chiusa) or in the native file chooser; true if so. */
    static boolean attendi(boolean chiusa) {
        // The FX thread is found by its standard name; get() fails if no such thread exists.
        Thread fx = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("JavaFX Application Thread")).findFirst().get();
        // 50 checks 100 ms apart, at most 5 s.
        for (int i = 0; i < 50; i++, Fx.pause(100)) {
            // Being in the chooser means the method name appears among the FX thread's stack
            // frames; the wait ends when that differs from chiusa.
            if (List.of(fx.getStackTrace()).toString().contains("showFileChooser") != chiusa) {
                return true;
            }
        }
        return false;
    }

    static void tasti(java.awt.Robot r, int... keys) {
        // Pressed in order and released in reverse: Ctrl+L gives Ctrl down, L down, L up, Ctrl up.
        for (int k : keys) {
            r.keyPress(k);
        }
        for (int i = keys.length - 1; i >= 0; i--) {
            r.keyRelease(keys[i]);
        }
    }

    static List<Window> finestre(String titolo) {
        return Fx.fx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing()
                && String.valueOf(((Stage) w).getTitle()).startsWith(titolo)).collect(Collectors.toList()));
    }

    /** The content texts of the alerts answered in the last run. */
    static List<String> contenuti() {
        // The second line of each recorded text: "IMPORT\nImport completato con successo" gives
        // the success text, and a text with one line gives "".
        return Fx.messages.stream().map(t -> t.split("\n", -1)).map(p -> p.length > 1 ? p[1] : "").collect(Collectors.toList());
    }

    /**
     * As Fx.run, for actions that show a progress window closing by itself (a window with no button):
     * it may close before it is seen, so it is passed over and takes no answer.
     */
    @SafeVarargs
    static void esegui(Runnable action, Consumer<Node>... answers) {
        // Texts are collected only for this run.
        Fx.messages.clear();
        // Dialogs already on screen are recorded as seen, so only the ones the action opens are
        // answered.
        Set<Object> visti = new HashSet<>(Fx.fx(Fx::dialogs));
        CompletableFuture<Object> done = new CompletableFuture<>();
        // The action is posted and not waited on, because it may stay inside a modal dialog while
        // this loop answers it.
        Platform.runLater(() -> {
            try {
                action.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        int next = 0;
        long end = System.currentTimeMillis() + 60_000;
        // Runs until the action has returned and every answer is used, or 60 s have passed.
        while ((!done.isDone() || next < answers.length) && System.currentTimeMillis() < end) {
            // visti.add is true only the first time a dialog is met, so each is answered once;
            // windows are reduced to their scene root.
            List<Node> nuovi = Fx.fx(() -> Fx.dialogs().stream().filter(visti::add)
                    .map(d -> d instanceof Window ? ((Window) d).getScene().getRoot() : (Node) d)
                    .filter(n -> n instanceof JFXDialog || !n.lookupAll(".button").isEmpty()).collect(Collectors.toList()));
            for (Node root : nuovi) {
                // A dialog beyond the given answers fails with its text and the texts so far.
                assertTrue(next < answers.length, "dialog not expected: " + Fx.fx(() -> Fx.text(root)) + " after " + Fx.messages);
                Consumer<Node> a = answers[next++];
                Fx.fx(() -> {
                    // The text is recorded before answering, so it is kept even if the answer
                    // closes the dialog.
                    Fx.messages.add(Fx.text(root));
                    a.accept(root);
                    return null;
                });
            }
            Fx.pause(100);
        }
        // Fewer dialogs than answers, for example after the 60 s limit, also fails.
        assertEquals(answers.length, next, "dialogs answered: " + Fx.messages);
        try {
            // Rethrows an exception from the action as an AssertionError with its cause, and fails
            // if the action has not ended within another 60 s.
            done.get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e.getCause() != null ? e.getCause() : e);
        }
    }
}
