/*
 * Starts the program in each launch mode and checks what it shows, stores and ends on. Most tests
 * build the main window with Fx.start or startOn and then read its private controls through
 * Fx.field, keeping the window's controller in Fx.main for the helpers. Tests that end the program
 * run under noExit, so System.exit is refused and recorded in exitAsked. The update tests start a
 * second server process on PORT2 with extra settings and must stop it and delete its files
 * afterwards. The database tests delete rows first or clean up after, so each run begins from the
 * same data.
 */
package vin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.sun.javafx.application.ParametersImpl;

import vin.Class.ColumnTablePoolCompleta;
import vin.controller.FXMLDocumentController;
import vin.controller.NavigatorICQRFController;
import vin.controller.NewsController;

/** The program's start and its launch modes. */
class StartTest {

    /**
     * The -D system properties select the database; the default address is a local MariaDB schema.
     */
    static final String DB_URL = System.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/wbs");
    static final String MX_DB = System.getProperty("mx.db", "wbs_mx");
    static final File ROOT = new File(System.getProperty("user.dir"));

    @AfterAll
    static void close() {
        // Closes whatever window the last test left open, once every test has run.
        Fx.stop();
    }

    static List<String> tabs() {
        // Returns the navigator's tab texts in display order, so comparing them with a List also
        // checks their order.
        return Fx.fx(() -> ((TabPane) Fx.field(Fx.main, "tabs_navigator")).getTabs().stream()
                .map(t -> t.getText()).collect(Collectors.toList()));
    }

    /** The controller of the last view the main window loaded (the mode's own tab). */
    static <T> T screen() {
        // Returns getController() of the loader held in the window's fXMLLoader field, so the
        // result is the controller of its most recent load. The type is inferred at the call and
        // is not checked.
        return Fx.fx(() -> ((FXMLLoader) Fx.field(Fx.main, "fXMLLoader")).getController());
    }

    static String text(Object controller, String field) {
        // Reads the text of a private TextField of the given controller.
        return Fx.fx(() -> ((TextField) Fx.field(controller, field)).getText());
    }

    static void waitFor(String what, BooleanSupplier done) {
        // Polls until done holds, pausing 200 ms between checks. It fails with "still waiting for
        // ..." once 30 s have passed. A condition that already holds returns at once without a
        // pause.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "still waiting for " + what);
            Fx.pause(200);
        }
    }

    // ------------------------------------------------------------ exit refused while a step runs

    static volatile boolean exitAsked;

    /** Refuses System.exit only, noting that the program asked for it. */
    static final class NoExit extends SecurityManager {
        @Override
        public void checkPermission(Permission p) {
            // The exit permission's name starts with "exitVM". Every other check returns without
            // throwing, so nothing but System.exit is refused while this manager is installed.
            if (p.getName().startsWith("exitVM")) {
                exitAsked = true;
                throw new SecurityException("exit refused by the test");
            }
        }

        @Override
        public void checkPermission(Permission p, Object context) {
            // Routes the context form of the check through the same exit rule.
            checkPermission(p);
        }
    }

    /** Runs a step that may end the program: its System.exit is refused and noted in exitAsked. */
    static void noExit(Runnable step) {
        // Reset first, so exitAsked afterwards shows only whether this step asked to exit.
        exitAsked = false;
        System.setSecurityManager(new NoExit());
        try {
            step.run();
        } catch (SecurityException e) {
            // the exit the step asked for
        } finally {
            // Removing the manager in finally lifts the exit refusal even when an assertion inside
            // the step fails, so later tests can still call System.exit paths normally.
            System.setSecurityManager(null);
        }
    }

    /** Answer: presses the dialog's OK, whose action ends the program. */
    static Consumer<Node> okExit() {
        // Used as a dialog answer, so the button press that leads to System.exit runs inside
        // noExit.
        return root -> noExit(() -> Fx.press(root, true));
    }

    // ------------------------------------------------------------ a second stand-in server

    static final int PORT2 = Fx.PORT + 5;

    /** Starts another stand-in (from stubs/, on the same database) with extra settings. */
    static Process standIn(File work, String... settings) throws Exception {
        // The system properties go before -jar because java reads JVM options only ahead of it.
        // The proxy listens on PORT2 + 2, seven above Fx.PORT. The update file path is the one
        // adminDownloadsAndStartsTheServerUpdate waits for.
        List<String> cmd = new ArrayList<>(List.of("java", "-Dport=" + PORT2, "-Dproxy.port=" + (PORT2 + 2),
                "-Ddb.url=" + DB_URL, "-Dmx.db=" + MX_DB, "-Dwork.dir=" + work,
                "-Dupdate.file=" + new File(work, "update/server_update.zip")));
        // Extra settings go after the fixed ones and before -jar, so they also become system
        // properties of the new process.
        cmd.addAll(List.of(settings));
        cmd.addAll(List.of("-jar", "target/sk1-stub.jar"));
        // The process runs in ROOT/stubs with its output and errors written to stub.log in the
        // work directory. The caller must destroy it.
        Process p = new ProcessBuilder(cmd).directory(new File(ROOT, "stubs"))
                .redirectErrorStream(true).redirectOutput(new File(work, "stub.log")).start();
        // Ready once a TCP connection to Fx.HOST:PORT2 succeeds. The probe socket is closed
        // straight away by try-with-resources.
        waitFor("the second stand-in", () -> {
            try (Socket s = new Socket(Fx.HOST, PORT2)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        return p;
    }

    /** Fx.start against the second stand-in. */
    static FXMLDocumentController startOn(String mode, String arg8, Consumer<Node>... answers) {
        // Closes any earlier window before a new Wbs starts.
        Fx.stop();
        Wbs wbs = new Wbs();
        // ParametersImpl.registerParameters makes these nine strings what Wbs.getParameters()
        // returns in start. They match Fx.start's arguments except that the port is PORT2.
        ParametersImpl.registerParameters(wbs, new ParametersImpl(new String[] {Fx.AZIENDA, "1", Fx.ICQRF, "#@",
            Fx.HOST, String.valueOf(PORT2), "1", mode, arg8}));
        Fx.run(() -> {
            try {
                Fx.stage = new Stage();
                wbs.start(Fx.stage);
            } catch (Exception e) {
                // A failed start becomes an AssertionError, which fails the test.
                throw new AssertionError(e);
            }
        }, answers);
        // Points the helpers (tabs, screen) at this new window.
        Fx.main = wbs.controller;
        return Fx.main;
    }

    // ------------------------------------------------------------ tests

    @Test
    void userGetsHomeCompanyAndRegistryTabs() throws Exception {
        // Removing these two rows first lets the checks below show that opening the workspace
        // creates them again: KG_ROUNDUP with value "0" and exactly one @VASOWBS@ vessel.
        Fx.exec("DELETE FROM gen_ini WHERE azienda='DEMO' AND sotto_az='1' AND codice='KG_ROUNDUP'",
                "DELETE FROM gen_vasi_vinari_ana WHERE codice_vaso='@VASOWBS@' AND azienda='DEMO' AND sotto_az='1' AND icqrf='IC001'");
        NavigatorICQRFController nav = Fx.workspace();
        assertEquals(List.of("HOME", "DEMO(1)"), tabs());
        // The ids are sorted, so only the set of tabs is checked, not their order.
        assertEquals(List.of("IC001-1", "IC002-1-C001", "nullo"), Fx.fx(() -> ((TabPane) Fx.field(Fx.field(Fx.main, "tabNavigatorController"),
                "tab_mezzo")).getTabs().stream().map(Tab::getId).sorted().collect(Collectors.toList())));
        assertEquals("0", Fx.sql("SELECT valore FROM gen_ini WHERE azienda='DEMO' AND sotto_az='1' AND codice='KG_ROUNDUP'")
                .getJSONObject(0).getString("valore"));
        assertEquals(1, Fx.sql("SELECT id FROM gen_vasi_vinari_ana WHERE codice_vaso='@VASOWBS@' AND azienda='DEMO'"
                + " AND sotto_az='1' AND icqrf='IC001'").length());

        // Operazioni: one entry per SIAN code of gen_t_oper_sian
        JSONArray codes = Fx.sql("SELECT DISTINCT sian_cod_oper FROM gen_t_oper_sian ORDER BY sian_cod_oper");
        // The menu must list the codes in the same order as the query's ORDER BY, because
        // entries() returns them unsorted.
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < codes.length(); i++) {
            expected.add(codes.getJSONObject(i).getString("sian_cod_oper"));
        }
        assertEquals(expected, entries(nav, "btn_operazioni"));

        // Info: program and database versions
        Fx.run(() -> Fx.call(nav, "menuInfo"), Fx.ok());
        // The database part of the message must match the server's db_release.
        assertTrue(Fx.messages.get(0).contains("Versione Programma: 4.0.02\nVersione DB: " + Fx.server("db_release")),
                Fx.messages.toString());

        // Manuale entries, the operation screens' Info (cert) and the products' Manuale (anag): PDFs in doc/
        List<String> manuals = new ArrayList<>(entries(nav, "btn_manuale"));
        assertEquals(List.of("mipaaf", "wbs"), manuals);
        // cert and anag come from other screens' buttons, so they are added only for the file and
        // viewer checks.
        manuals.addAll(List.of("cert", "anag"));
        for (String m : manuals) {
            // Each PDF must begin with the %PDF signature, so a missing or empty file fails.
            assertTrue(new String(Files.readAllBytes(new File(ROOT, "doc/manuale_" + m + ".pdf").toPath())).startsWith("%PDF"), m);
        }

        // the manuals, in the viewer: Manuale entries, an operation screen's Info, the products' Manuale;
        // WebDesk (its address from gen_ini IPWEBDESK / PORTAWEBDESK) and the three portals, in the browser
        Object realPeer = Fx.desktopStandIn();
        try {
            Fx.desktop.clear();
            Fx.menu("btn_manuale", "mipaaf");
            Fx.menu("btn_manuale", "wbs");
            Object operation = Fx.menu("btn_operazioni", "TRSO");
            Fx.run(() -> Fx.call(operation, "btnInfoAction"));
            Object products = Fx.menu("btn_anagrafiche", "Prodotti");
            Fx.run(() -> Fx.call(products, "btnManuale"));
            // Clicking these four buttons hands four addresses to the desktop. The webdesk address
            // is built from gen_ini IPWEBDESK and PORTAWEBDESK.
            for (String b : List.of("btn_mexal", "btn_drwebTest", "btn_drwebReale", "btn_mipaaf")) {
                Node button = Fx.fx(() -> Fx.field(nav, b));
                Fx.run(() -> Event.fireEvent(button, Fx.mouse(MouseEvent.MOUSE_CLICKED)));
            }
            List<String> handed = new ArrayList<>();
            for (String m : manuals) {
                handed.add(new File(ROOT, "doc/manuale_" + m + ".pdf").toString());
            }
            handed.addAll(List.of("http://localhost:9004/webdesk", "http://drwebtest.portal.example/Login.aspx",
                    "http://drweb.portal.example/Login.aspx", "http://mipaaf.sian.it/portale-mipaaf/home.jsp"));
            // Four manuals plus four addresses make the eight hand-offs waited for. Both lists are
            // sorted, so the order in which they were handed over does not matter.
            assertEquals(handed.stream().sorted().collect(Collectors.toList()),
                    Fx.handedToDesktop(8).stream().map(Object::toString).sorted().collect(Collectors.toList()));
        } finally {
            Fx.desktopPeer(realPeer);
        }
    }

    /** Hovers a navigator menu and returns the ids of its entries. */
    static List<String> entries(NavigatorICQRFController nav, String menu) {
        return Fx.fx(() -> {
            // Hovering opens the menu. It assumes the first child of box_vis is the ScrollPane
            // whose content pane holds the entries.
            Event.fireEvent((Node) Fx.field(nav, menu), Fx.mouse(MouseEvent.MOUSE_ENTERED));
            ScrollPane bar = (ScrollPane) ((Pane) Fx.field(nav, "box_vis")).getChildren().get(0);
            return ((Pane) bar.getContent()).getChildren().stream().map(Node::getId).collect(Collectors.toList());
        });
    }

    @Test
    void newsShowAndPollersStopWhenTheWindowCloses() {
        Fx.start("MX", "#@" + Fx.UTENTE);
        // The threads are captured while the window is open so they can still be checked after it
        // closes.
        NewsController news = Fx.field(Fx.main, "tabNewsController");
        Thread newsThread = Fx.field(news.srv, "th");
        Thread updateThread = Fx.field(Wbs.upd, "th");
        waitFor("the news cards", () -> Fx.fx(() -> news.masonery.getChildren().size() > 0));
        String cards = Fx.fx(() -> news.masonery.getChildren().stream().map(Fx::text).collect(Collectors.joining("|")));
        // Joining the cards with "|" and splitting again counts them, so this assumes no card text
        // contains "|".
        assertEquals(2, cards.split("\\|").length, cards);
        assertTrue(cards.contains("02/09/2024 Notizie dal server di prova") && cards.contains("Archivio notizie SIAN"), cards);
        assertTrue(newsThread.isAlive() && updateThread.isAlive());

        Fx.fx(() -> Fx.call(Fx.main, "handleMinimizeButtonAction"));
        assertTrue(Fx.fx(() -> Fx.stage.isIconified()));
        // Fx.ok() confirms the exit question. The stage must then be hidden and both pollers must
        // end.
        Fx.run(() -> Fx.call(Fx.main, "handleCloseButtonAction"), Fx.ok());
        assertEquals("EXIT\nConfermi l'uscita dal programma ?\n", Fx.messages.get(0));
        assertFalse(Fx.fx(() -> Fx.stage.isShowing()));
        waitFor("the pollers to end", () -> !newsThread.isAlive() && !updateThread.isAlive());
    }

    /** A news fetch that fails (the pages out of reach) is tried again: the cards come once the pages are back. */
    @Test
    void newsTriedAgainAfterAFailedFetch() throws Exception {
        // The original proxy port is kept so it can be restored in finally.
        String porta = System.getProperty("http.proxyPort");
        NewsController news;
        Thread th;
        try {
            // Port 0 takes a free port. Closing the socket right away leaves nothing listening
            // there, so news fetches through this proxy are refused.
            try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
                System.setProperty("http.proxyPort", "" + s.getLocalPort());
            }
            news = Fx.fx(() -> {
                FXMLLoader loader = new FXMLLoader(NewsController.class.getResource("/vin/view/news.fxml"));
                loader.load();
                return loader.getController();
            });
            th = Fx.field(news.srv, "th");
            // TIMED_WAITING means the poller is sleeping before its next try. A dead thread also
            // ends the wait, but the card check below then fails.
            waitFor("the failed fetch", () -> th.getState() == Thread.State.TIMED_WAITING || !th.isAlive());
        } finally {
            System.setProperty("http.proxyPort", porta);
        }
        // The proxy port has been restored by now, so cards appear only if the poller fetches
        // again.
        waitFor("the news cards", () -> Fx.fx(() -> news.masonery.getChildren().size() > 0));
        news.srv.stopTask();
        waitFor("the poller to end", () -> !th.isAlive());
    }

    @Test
    void adminGetsTheSixAdminTabs() {
        Fx.start("MX", "#@adminwbs");
        // The admin user gets these six tabs, in this order, instead of the home and company tabs.
        assertEquals(List.of("PROFILO", "UTENTI", "ICQRF", "PARAMETRI", "INVIO SIAN", "MODULI"), tabs());
    }

    @Test
    void maFillsTheProductFromTheMexalArticle() {
        // Fx.pick("VINO01") answers the article choice that the MA start opens.
        Fx.start("MA", "VINO01#@" + Fx.UTENTE, Fx.pick("VINO01"));
        Object prodotti = screen();
        assertEquals(List.of("PRODOTTI"), tabs());
        assertEquals("VINO01", text(prodotti, "editText_codice_tipovino"));
        assertEquals("VINO ROSSO SFUSO", text(prodotti, "editText_descr_tipovino"));
        assertEquals(1, Fx.fx(() -> ((TableView<?>) Fx.field(prodotti, "table_ricerca_art_mexal")).getItems().size()));
    }

    @Test
    void mdOpensTheOperationOfTheDocument() {
        // Takes the operation of document 901, so the test does not rely on a fixed id.
        int id = Fx.sql("SELECT id FROM c_operazioni WHERE cod_oper='AQ' AND mx_doc_num=901").getJSONObject(0).getInt("id");
        Fx.start("MD", id + "#@" + Fx.UTENTE);
        Object casd = screen();
        assertEquals(List.of("CASD"), tabs());
        assertEquals("901", text(casd, "editText_numero_aq"));
        assertEquals("2024-09-10", Fx.fx(() -> String.valueOf(
                ((javafx.scene.control.DatePicker) Fx.field(casd, "dtp_data_aq")).getValue())));
        ColumnTablePoolCompleta row = Fx.fx(() -> ((TableView<ColumnTablePoolCompleta>) Fx.field(casd, "table_kg_aq")).getItems().get(0));
        assertEquals("UVA1 500.0", row.getColumn_prodotto() + " " + row.getColumn_qtaKg());
        // Adding one million gives an id that is assumed to have no operation. The start then
        // shows "Operazione non presente" and its OK asks to exit.
        Fx.start("MD", (id + 1000000) + "#@" + Fx.UTENTE, okExit());
        assertTrue(exitAsked);
        assertEquals(List.of("Operazione non presente\n"), Fx.mainDialogs());
    }

    @Test
    void etPreparesTheLabellingOfThePackagedArticle() {
        // The argument holds four "#@"-separated parts: article, user, package count 12 and lot.
        Fx.start("ET", "VINO075#@" + Fx.UTENTE + "#@12#@L2024-001");
        Object etic = screen();
        assertEquals(List.of("ETIC"), tabs());
        assertEquals("BT075", text(etic, "editText_prodotto2"));
        ColumnTablePoolCompleta lot = Fx.fx(() -> ((TableView<ColumnTablePoolCompleta>) Fx.field(etic, "table_lotto2")).getItems().get(0));
        assertEquals("VINO075 L2024-001 12.0", lot.getColumn_prodottoMexal() + " " + lot.getColumn_lotto() + " " + lot.getColumn_nconfez());
        assertEquals("NE075 12", text(etic, "editText_prodotto1") + " " + text(etic, "editText_qta1"));

        // Salva records the labelling and its ERP documents
        Fx.run(() -> Fx.call(etic, "btnSalvaMovimento"));
        // IFNULL gives 0 when no movement exists, so the assertions fail instead of the query
        // returning null.
        int id = Fx.sql("SELECT IFNULL(MAX(id_oper),0) AS id FROM c_movimenti WHERE cod_tipo_vino='BT075'").getJSONObject(0).getInt("id");
        // A shared join from the operation's c_movimenti_mx links to the documents it created in
        // the MX_DB schema, used by both the check and the cleanup.
        String documents = " FROM c_movimenti_mx AS x JOIN " + MX_DB + ".mx_documenti AS d ON d.azienda=x.azienda AND d.sigla=x.mx_doc_sigla"
                + " AND d.serie=x.mx_doc_ser AND d.numero=x.mx_doc_num";
        try {
            // GROUP_CONCAT ordered by tipo_mov puts C before S, so the loaded and unloaded
            // movements always come out in this order.
            assertEquals("ET C BT075 9 12 L2024-001 12|ET S NE075 -9 12 L2024-001 -12", Fx.sql("SELECT GROUP_CONCAT(CONCAT_WS(' ',"
                    + "o.cod_oper,m.tipo_mov,m.cod_tipo_vino,m.litri,m.confez,l.cod_lotto,l.qta) ORDER BY m.tipo_mov SEPARATOR '|') AS r"
                    + " FROM c_operazioni AS o JOIN c_movimenti AS m ON m.id_oper=o.id JOIN c_movimenti_lotti AS l ON l.id_mov=m.id"
                    + " WHERE o.id=" + id).getJSONObject(0).getString("r"), Fx.messages.toString());
            assertEquals("CL ETIC VINO075 12|SL ETIC NE075 12|SL ETIC-DBP NE075 12", Fx.sql("SELECT GROUP_CONCAT(CONCAT_WS(' ',d.sigla,d.nota,"
                    + "r.cod_art,r.qta) ORDER BY d.sigla,d.nota SEPARATOR '|') AS r" + documents + " JOIN " + MX_DB
                    + ".mx_righe AS r ON r.id_doc=d.id WHERE x.id_oper=" + id).getJSONObject(0).getString("r"));
        } finally {
            // The multi-table DELETE removes only the mx_documenti rows (alias d). It runs before
            // the operation is deleted, because the join reaches the documents through that
            // operation's c_movimenti_mx rows.
            Fx.exec("DELETE d" + documents + " WHERE x.id_oper=" + id, "DELETE FROM c_operazioni WHERE id=" + id);
        }

        // An article with no linked packaged product gives a message that Fx.ok() closes.
        Fx.start("ET", "STNESSUNO#@" + Fx.UTENTE + "#@1#@L1", Fx.ok());
        assertTrue(Fx.messages.get(0).contains("Prodotto Confezionato non collegato."), Fx.messages.toString());
    }

    @Test
    void startMistakesEndTheProgram() throws Exception {
        // no arguments: a Swing message, then exit
        Wbs wbs = new Wbs();
        // With no parameters, start shows a Swing message and then calls System.exit.
        ParametersImpl.registerParameters(wbs, new ParametersImpl(new String[0]));
        CompletableFuture<Void> started = new CompletableFuture<>();
        // wbs.start runs on the FX thread inside runLater, but it is still inside noExit, so the
        // manager is active when its exit comes.
        noExit(() -> {
            Platform.runLater(() -> {
                try {
                    wbs.start(new Stage());
                } catch (Exception e) {
                    // the refused exit
                }
                // Completes after the caught exception too, so the wait below ends once start has
                // returned.
                started.complete(null);
            });
            // The one-element array lets the polling lambda store the pane it found.
            JOptionPane[] pane = {null};
            waitFor("the message", () -> {
                for (java.awt.Window w : java.awt.Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        // Scans the AWT windows for a visible JDialog and takes its first
                        // component as the JOptionPane.
                        pane[0] = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    }
                }
                return pane[0] != null;
            });
            assertEquals("Errore Server WBS !\nIl programma viene arrestato.", pane[0].getMessage());
            // Setting OK_OPTION on the Event Dispatch Thread closes the message, which lets start
            // go on to exit.
            SwingUtilities.invokeLater(() -> pane[0].setValue(JOptionPane.OK_OPTION));
            waitFor("the start to end", started::isDone);
        });
        assertTrue(exitAsked);

        // a user not in gen_utenti
        Fx.start("MX", "#@nessuno", okExit());
        assertTrue(exitAsked);
        assertEquals(List.of("UTENTE non abilitato\n"), Fx.mainDialogs());
    }

    @Test
    void newServerReleaseDownloadsTheClient() throws Exception {
        // Builds a client package holding one file. It is expected to unpack to
        // ROOT/temp/st_client_update.txt.
        File work = Files.createTempDirectory("st-upd").toFile();
        File zip = new File(work, "client_update.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("temp/st_client_update.txt"));
            z.write("nuovo client".getBytes());
        }
        File arrived = new File(ROOT, "upd/client_update.zip");
        File unpacked = new File(ROOT, "temp/st_client_update.txt");
        // A higher server_release makes the client offer its new version and download this
        // package.
        Process stub = standIn(work, "-Dserver_release=9.9.9", "-Dclient.package=" + zip);
        try {
            startOn("MX", "#@" + Fx.UTENTE, okExit());
            assertTrue(Fx.messages.get(0).startsWith("Nuova Versione Programma"), Fx.messages.toString());
            assertTrue(exitAsked);
            // The downloaded copy in ROOT/upd must match the package byte for byte.
            assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(arrived.toPath()));
            waitFor("ClientUpdStart.sh", unpacked::isFile);
        } finally {
            // Stops the window before the server, then waits for the process to end before
            // deleting its directory and the files the update produced.
            Fx.stop();
            stub.destroy();
            stub.waitFor();
            org.apache.commons.io.FileUtils.deleteQuietly(work);
            arrived.delete();
            unpacked.delete();
            // createNewFile leaves upd/.gitkeep in place and does nothing if it already exists.
            new File(ROOT, "upd/.gitkeep").createNewFile();
        }
    }

    @Test
    void adminDownloadsAndStartsTheServerUpdate() throws Exception {
        File work = Files.createTempDirectory("st-srv").toFile();
        File source = new File(work, "server_package.zip");
        Files.write(source.toPath(), "pacchetto server".getBytes());
        // update.version and update.source make the second server offer a server update.
        Process stub = standIn(work, "-Dupdate.version=4.0.03", "-Dupdate.source=" + source);
        try {
            FXMLDocumentController main = startOn("MX", "#@adminwbs");
            Button update = main.btn_aggiornamento;
            // The listener records the name of any thread other than the FX thread that changes
            // the update button's image. The list must stay empty.
            List<String> offThread = java.util.Collections.synchronizedList(new ArrayList<>());
            Fx.run(() -> main.imageview_aggiornamento.imageProperty().addListener((o, was, now) -> {
                if (!Platform.isFxApplicationThread()) offThread.add(Thread.currentThread().getName());
            }));
            // flag_aggiornamento moves from start_download to start_update, and the button is
            // fired once in each state.
            waitFor("the download offer", () -> main.flag_aggiornamento.equals("start_download") && update.isVisible());
            // Fx.type("PROCEDI") fills in the confirmation the first fire asks for.
            Fx.run(update::fire, Fx.type("PROCEDI"));
            // The package arrives at the update.file path that standIn passed to the server.
            waitFor("the download", () -> new File(work, "update/server_update.zip").isFile());
            waitFor("the update offer", () -> main.flag_aggiornamento.equals("start_update") && !update.isDisabled());
            assertEquals(List.of(), offThread, "the update button changed off the FX thread");
            // The second confirmation also needs PROCEDI typed in. Its OK ends the program, which
            // noExit refuses.
            Fx.run(update::fire, root -> {
                ((TextField) root.lookup(".text-field")).setText("PROCEDI");
                okExit().accept(root);
            });
            assertTrue(exitAsked);
        } finally {
            Fx.stop();
            stub.destroy();
            stub.waitFor();
            org.apache.commons.io.FileUtils.deleteQuietly(work);
        }
    }
}
