/*
 * Drives the administrator's tabs by selecting each tab, taking its controller from a button
 * handler its view bound, then setting controls, calling handler methods by name and checking the
 * database with SQL. The helpers serve every test: tab yields a controller, select and text set
 * form controls, cell finds a table cell for a given row object, and column and count read query
 * results back as text or as a row count. Tests that add data give it ADT-prefixed names so it
 * stays apart from the seed user operatore, company DEMO and registry IC001. Many tests remove
 * what they added, some in a finally block.
 */
package vin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.SelectionModel;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vin.Class.ColumnTableOrdineOperazioni;

/** The administrator's tabs (user adminwbs) and the rules they rest on. */
class AdminTest {

    /**
     * Runs once for the class, so every test shares the same tabs. A value left in a form by one
     * test is seen by the next, which is why some tests call resetta at their end.
     */
    @BeforeAll
    static void open() {
        Fx.start("MX", "#@adminwbs");
    }

    @AfterAll
    static void close() {
        Fx.stop();
    }

    // ---------------------------------------------------------------- helpers

    /** Selects the admin tab and returns its controller, reached through a handler its view bound. */
    static <T> T tab(String title) {
        // The tab is selected before its content is searched. The first button whose action
        // handler's class name contains ControllerMethodEventHandler supplies the controller
        // through its handler and controller fields. If no tab has the title, get() throws
        // NoSuchElementException.
        return Fx.fx(() -> {
            TabPane tabs = Fx.field(Fx.main, "tabs_navigator");
            Tab tab = tabs.getTabs().stream().filter(t -> title.equals(t.getText())).findFirst().get();
            tabs.getSelectionModel().select(tab);
            for (Node n : ((Parent) tab.getContent()).lookupAll("*")) {
                EventHandler<?> h = n instanceof ButtonBase ? ((ButtonBase) n).getOnAction() : null;
                if (h != null && h.getClass().getName().contains("ControllerMethodEventHandler")) {
                    return Fx.field(Fx.field(h, "handler"), "controller");
                }
            }
            // Reached when no button in the tab's content has such a handler.
            throw new AssertionError("no controller for " + title);
        });
    }

    /** Fires the button with that text inside root (e.g. a dialog's SI / SELEZIONA / ANNULLA). */
    static void fire(Node root, String text) {
        // Only the first matching button is fired. A missing label fails with an AssertionError
        // naming the text rather than with a bare NoSuchElementException.
        root.lookupAll("*").stream().filter(n -> n instanceof ButtonBase && text.equals(((ButtonBase) n).getText()))
                .map(n -> (ButtonBase) n).findFirst().orElseThrow(() -> new AssertionError("no button " + text)).fire();
    }

    /**
     * Wraps fire as a Consumer so it can be passed to Fx.run next to the action, as in press("SI")
     * after an elimina button.
     */
    static Consumer<Node> press(String text) {
        return root -> fire(root, text);
    }

    /** The first node under root (laid out anew) that passes the test, e.g. a table's or a list's cell. */
    @SuppressWarnings("unchecked")
    static <T extends Node> T node(Parent root, Predicate<Node> test) {
        // applyCss and layout come first so that cells for the current items exist before the
        // lookup. Without them, a row that was just selected or scrolled to may have no cell yet.
        // The AssertionError thrown on no match is what parameter catches while it scrolls.
        return Fx.fx(() -> {
            root.applyCss();
            root.layout();
            return (T) root.lookupAll("*").stream().filter(test).findFirst()
                    .orElseThrow(() -> new AssertionError("node not found in " + root));
        });
    }

    /** The cell of column in the row showing item. */
    static TableCell<?, ?> cell(TableView<?> table, TableColumn<?, ?> column, Object item) {
        // Rows are compared by identity (==), so item must be the very object held in the table's
        // items, such as the one select returns. Cells with no TableRow are skipped.
        return node(table, n -> n instanceof TableCell && ((TableCell<?, ?>) n).getTableColumn() == column
                && ((TableCell<?, ?>) n).getTableRow() != null && ((TableCell<?, ?>) n).getTableRow().getItem() == item);
    }

    /** Selects the first item whose getters show value, in a table, list or combo box field of controller. */
    @SuppressWarnings("unchecked")
    static Object select(Object controller, String field, String value) {
        // An item matches when its toString equals value or when value is among Fx.values of it.
        // The first match in list order is selected and returned, so callers can pass it to cell.
        // The cast to List and SelectionModel fits tables, lists and combo boxes alike, since each
        // has getItems and getSelectionModel.
        return Fx.fx(() -> {
            Object c = Fx.field(controller, field);
            List<?> items = (List<?>) Fx.call(c, "getItems");
            Object item = items.stream().filter(i -> i.toString().equals(value) || Fx.values(i).contains(value)).findFirst()
                    .orElseThrow(() -> new AssertionError("no " + value + " in " + field + ": " + items));
            ((SelectionModel<Object>) Fx.call(c, "getSelectionModel")).select(item);
            return item;
        });
    }

    static void text(Object controller, String field, String value) {
        // Only the text changes, because setText fires no action. Values typed here are read when
        // a later save handler is called.
        Fx.fx(() -> {
            ((TextInputControl) Fx.field(controller, field)).setText(value);
            return null;
        });
    }


    /** The first column of every row, joined by "; ". */
    static String column(String select) {
        // Callers select one column, because the keys of an org.json JSONObject keep no column
        // order; with one column, keys().next() is that column. Two rows "a" and "b" give "a; b",
        // and no rows give "", which profile relies on after a delete.
        JSONArray rows = Fx.sql(select);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            sb.append(i > 0 ? "; " : "").append(rows.getJSONObject(i).get(rows.getJSONObject(i).keys().next()));
        }
        return sb.toString();
    }

    static int count(String select) {
        // Counts the rows returned, so callers select a plain column rather than COUNT(*).
        return Fx.sql(select).length();
    }

    /** Removes a user of this test's own with its companies and registries. */
    static void dropUser(String name) {
        // Child rows go first. The registry links are reached through the user's company rows,
        // then the company rows themselves, and the user last. Deleting the user first would leave
        // the ids subquery empty and strand the other rows. Names are compared as stored, and the
        // form stores them in capitals (adt_u1 is read back as ADT_U1), so callers pass capitals.
        String ids = "(SELECT id FROM gen_utenti WHERE username='" + name + "')";
        Fx.exec("DELETE FROM gen_icqrf_conf WHERE id_genutenticonf IN (SELECT id FROM gen_utenti_conf WHERE id_utente IN " + ids + ")",
                "DELETE FROM gen_utenti_conf WHERE id_utente IN " + ids, "DELETE FROM gen_utenti WHERE username='" + name + "'");
    }

    /** A user of this test's own (any earlier copy removed first); returns its id. */
    static String user(String name) {
        dropUser(name);
        // A plain non-administrator user with password x, added straight to the table rather than
        // through the form.
        Fx.exec("INSERT INTO gen_utenti (username,password,administrator) VALUES ('" + name + "','x',0)");
        // After dropUser only one row has the name, so column returns a single id and not a ";
        // "-joined list.
        return column("SELECT id FROM gen_utenti WHERE username='" + name + "'");
    }

    static String ini(String codice) {
        // Reads the DEMO row and the blank-company row together. When both exist for a code,
        // column joins them, for example "1; 0", which no assertion here expects.
        return column("SELECT valore FROM gen_ini WHERE azienda IN ('DEMO','') AND codice='" + codice + "'");
    }

    // ---------------------------------------------------------------- users

    @Test
    void usersCreateModifyDelete() {
        Object u = tab("UTENTI");
        // Clears any ADT_U1 left by an earlier run, which the form would otherwise refuse as
        // already present.
        dropUser("ADT_U1");
        text(u, "editText_utente", "adt_u1");
        text(u, "editText_password", "pw1");
        Fx.run(() -> Fx.call(u, "btnSalvaAction"));
        // "pw1 0" is the password followed by administrator 0: a user saved from the form with the
        // box unticked is not an administrator.
        assertEquals("pw1 0", column("SELECT CONCAT(password,' ',administrator) FROM gen_utenti WHERE username='ADT_U1'"));
        String id = column("SELECT id FROM gen_utenti WHERE username='ADT_U1'");
        // Gives the user a company row so the delete at the end can be checked to remove
        // gen_utenti_conf rows too.
        Fx.exec("INSERT INTO gen_utenti_conf (id_utente,azienda,sotto_az) VALUES (" + id + ",'DEMO','1')");

        TableView<?> table = Fx.fx(() -> Fx.field(u, "table"));
        Object row = select(u, "table", "ADT_U1");
        // Ticks the row's own box and then opens that row's modifica button. The tick must reach
        // the form's chk_admin, as the next assertion checks, so the following save stores
        // administrator 1.
        Fx.run(() -> ((CheckBox) cell(table, Fx.field(u, "column_admin"), row).getGraphic()).fire()); // the row's Amministratore box
        Fx.run(() -> ((ButtonBase) Fx.field(cell(table, Fx.field(u, "column_modifica"), row), "addButton")).fire());
        assertTrue(Fx.fx(() -> ((CheckBox) Fx.field(u, "chk_admin")).isSelected()), "tick not in the form");
        text(u, "editText_password", "pw2");
        Fx.run(() -> Fx.call(u, "btnSalvaAction"));
        assertEquals("pw2 1", column("SELECT CONCAT(password,' ',administrator) FROM gen_utenti WHERE id=" + id));

        // The row is looked up again after the save because cell matches rows by identity.
        Object again = select(u, "table", "ADT_U1");
        // SI answers the confirmation that the elimina button asks for.
        Fx.run(() -> ((ButtonBase) Fx.field(cell(table, Fx.field(u, "column_elimina"), again), "addButton")).fire(), press("SI"));
        assertEquals(0, count("SELECT id FROM gen_utenti WHERE id=" + id));
        // The user's company rows are deleted along with the user.
        assertEquals(0, count("SELECT id FROM gen_utenti_conf WHERE id_utente=" + id));
    }

    @Test
    void userFormRefusesEmptyNameOrPasswordExistingUserAndAdminwbs() {
        Object u = tab("UTENTI");
        int users = count("SELECT id FROM gen_utenti");
        // Each case holds a name, a password and the message fragment expected. The adminwbs name
        // is refused with the same message as an empty name.
        String[][] cases = {{"", "pw", "Campo utente obbligatorio"}, {"ADT_U2", "", "Campo password obbligatorio"},
            {"operatore", "pw", "Utente già presente in anagrafica."}, {"adminwbs", "pw", "Campo utente obbligatorio"}};
        for (String[] c : cases) {
            text(u, "editText_utente", c[0]);
            text(u, "editText_password", c[1]);
            // Fx.ok() is passed for the message each refused save shows, and the first entry of
            // Fx.messages is then checked.
            Fx.run(() -> Fx.call(u, "btnSalvaAction"), Fx.ok());
            assertTrue(Fx.messages.get(0).contains(c[2]), Fx.messages.toString());
        }
        // No case added a row.
        assertEquals(users, count("SELECT id FROM gen_utenti"));
        // operatore still has password operatore, so the existing-user case did not overwrite it.
        assertEquals("operatore", column("SELECT password FROM gen_utenti WHERE username='operatore'"));
        // Called after the last case because later tests use the same UTENTI tab.
        Fx.fx(() -> Fx.call(u, "resetta"));
    }

    @Test
    void userButtonsActOnTheirOwnRowNotTheSelectedOne() {
        String id = user("ADT_U3");
        user("ADT_U4");
        Object u = tab("UTENTI");
        // The two users were inserted directly, so the table is reloaded to show them.
        Fx.fx(() -> Fx.call(u, "refreshList"));
        TableView<?> table = Fx.fx(() -> Fx.field(u, "table"));
        // ADT_U3's row object is kept, then ADT_U4 is made the selection. Firing ADT_U3's elimina
        // button must delete ADT_U3; the next two assertions show that ADT_U3 is gone and the
        // selected ADT_U4 is kept.
        Object row = select(u, "table", "ADT_U3");
        select(u, "table", "ADT_U4");
        Fx.run(() -> ((ButtonBase) Fx.field(cell(table, Fx.field(u, "column_elimina"), row), "addButton")).fire(), press("SI"));
        assertEquals(0, count("SELECT id FROM gen_utenti WHERE id=" + id));
        assertEquals(1, count("SELECT id FROM gen_utenti WHERE username='ADT_U4'"));
        dropUser("ADT_U4");
    }

    // ---------------------------------------------------------------- profile

    /** Adds company DEMO (or registry IC001) to the selected user (company) through its dialog; a refused
     * choice leaves the dialog open, then it is closed with ANNULLA. */
    static void add(Object p, String handler, String item, boolean refused) {
        Fx.run(() -> Fx.call(p, handler), Fx.with(root -> {
            // The first list-view in the dialog holds the choices. The first item whose toString
            // contains item is selected, and get() throws if there is none.
            ListView<Object> list = (ListView<Object>) root.lookup(".list-view");
            list.getSelectionModel().select(list.getItems().stream().filter(i -> i.toString().contains(item)).findFirst().get());
            fire(root, "SELEZIONA");
            if (refused) {
                fire(root, "ANNULLA");
            }
        }));
    }

    /** The user's companies with their registries, e.g. "DEMO 1 1" (no registry: "DEMO 1 -"). */
    static String profile(String id) {
        // The LEFT JOIN keeps a company with no registry, and IFNULL turns its missing id into
        // "-". A company with two registries yields two entries, joined by "; " by column. A user
        // with no company gives "".
        return column("SELECT CONCAT_WS(' ',c.azienda,c.sotto_az,IFNULL(i.id_genicqrf,'-')) FROM gen_utenti_conf AS c"
                + " LEFT JOIN gen_icqrf_conf AS i ON i.id_genutenticonf=c.id WHERE c.id_utente=" + id);
    }

    @Test
    void assignCompanyAndRegistryToUser() {
        String id = user("ADT_P1");
        Object p = tab("PROFILO");
        // The user was inserted directly, so the user list is refreshed before it is selected.
        Fx.run(() -> Fx.call(p, "btnRefreshUtentiAction"));
        select(p, "listview_utenti", "ADT_P1");
        add(p, "btnAddAziendaAction", "DEMO", false);
        // The company is selected before the registry is added, because the registry goes to the
        // selected company.
        select(p, "listview_aziende", "DEMO");
        add(p, "btnAddICQRFAction", "IC001", false);
        assertEquals("DEMO 1 1", profile(id));

        // The item text, including its trailing space, must match the item's toString or a value
        // exactly.
        select(p, "listview_icqrf", "STABILIMENTO DEMO - IC001(1) ");
        Fx.run(() -> Fx.call(p, "btnDeleteICQRFAction"), press("SI"));
        assertEquals("DEMO 1 -", profile(id));
        add(p, "btnAddICQRFAction", "IC001", false);
        // The company row's id is read before that row is deleted, so the assertion below can
        // check that its registry links went with it.
        String conf = column("SELECT id FROM gen_utenti_conf WHERE id_utente=" + id);
        Fx.run(() -> Fx.call(p, "btnDeleteAziendaAction"), press("SI"));
        assertEquals("", profile(id));
        assertEquals(0, count("SELECT id FROM gen_icqrf_conf WHERE id_genutenticonf=" + conf));
        dropUser("ADT_P1");
    }

    @Test
    void profileRefusesSameCompanyOrRegistryTwice() {
        String id = user("ADT_P2");
        Object p = tab("PROFILO");
        Fx.run(() -> Fx.call(p, "btnRefreshUtentiAction"));
        select(p, "listview_utenti", "ADT_P2");
        add(p, "btnAddAziendaAction", "DEMO", false);
        // The second choice of DEMO is refused: it leaves a toast and the dialog open, and add
        // then closes the dialog with ANNULLA.
        add(p, "btnAddAziendaAction", "DEMO", true);
        assertTrue(Fx.toasts().contains("Azienda già presente in lista"), Fx.toasts());
        select(p, "listview_aziende", "DEMO");
        add(p, "btnAddICQRFAction", "IC001", false);
        add(p, "btnAddICQRFAction", "IC001", true);
        assertTrue(Fx.toasts().contains("ICQRF già presente in lista"), Fx.toasts());
        // Only one company row and one registry link remain after the refused repeats.
        assertEquals("DEMO 1 1", profile(id));
        dropUser("ADT_P2");
    }

    static void adminPassword(Object p, String password, String again) {
        // Both fields are set before the save; the save compares them.
        text(p, "editText_password", password);
        text(p, "editText_repassword", again);
        Fx.run(() -> Fx.call(p, "btnSalvaAction"));
    }

    @Test
    void adminPasswordChange() {
        Object p = tab("PROFILO");
        adminPassword(p, "adt_new", "adt_new");
        assertEquals("adt_new", column("SELECT password FROM gen_utenti WHERE username='adminwbs'"));
        // Puts back the password adminwbs, which adminPasswordNeedsBothFieldsEqual expects to
        // find.
        adminPassword(p, "adminwbs", "adminwbs");
        assertEquals("adminwbs", column("SELECT password FROM gen_utenti WHERE username='adminwbs'"));
    }

    @Test
    void adminPasswordNeedsBothFieldsEqual() {
        Object p = tab("PROFILO");
        // Different values are refused with a toast.
        adminPassword(p, "adt_a", "adt_b");
        assertTrue(Fx.toasts().contains("Password non uguale alla RePassword"), Fx.toasts());
        // An empty repeat field is refused as well, and the stored password is unchanged.
        adminPassword(p, "adt_a", "");
        assertEquals("adminwbs", column("SELECT password FROM gen_utenti WHERE username='adminwbs'"));
    }

    // ---------------------------------------------------------------- ICQRF registries

    /** Fills the registry form: company DEMO, its sub-company 1 and, from the ERP, warehouse 1 and supplier F001. */
    static void registryForm(Object c, String icqrf) {
        // Company, sub-company, warehouse and supplier are picked from their combo boxes by value;
        // description and code are typed.
        select(c, "cmbx_azienda", "DEMO");
        select(c, "cmbx_sottoaz", "1");
        select(c, "cmbx_magazzino", "MAGAZZINO CANTINA");
        select(c, "cmbx_codcommittente", "F001");
        text(c, "editText_descrizione", "ADT REGISTRO");
        text(c, "editText_icqrf", icqrf);
    }

    @Test
    void registryCreateAndDelete() {
        // Removes an ADT01 registry left by an earlier run, which the save would refuse as already
        // present.
        Fx.exec("DELETE FROM gen_t_icqrf_mxmag WHERE icqrf='ADT01'");
        Object c = tab("ICQRF");
        registryForm(c, "ADT01");
        Fx.run(() -> Fx.call(c, "btnSalvaAction"));
        // CONCAT_WS follows the column order azienda, sotto_az, descrizione, cod_committente,
        // mx_nmag, giving DEMO, 1, ADT REGISTRO, F001 and the warehouse number 1.
        assertEquals("DEMO 1 ADT REGISTRO F001 1", column("SELECT CONCAT_WS(' ',azienda,sotto_az,descrizione,cod_committente,mx_nmag)"
                + " FROM gen_t_icqrf_mxmag WHERE icqrf='ADT01'"));

        TableView<?> table = Fx.fx(() -> Fx.field(c, "table"));
        Object row = select(c, "table", "ADT01");
        Fx.run(() -> ((ButtonBase) Fx.field(cell(table, Fx.field(c, "column_elimina"), row), "addButton")).fire(), press("SI"));
        assertEquals(0, count("SELECT id FROM gen_t_icqrf_mxmag WHERE icqrf='ADT01'"));
    }

    @Test
    void registryDeleteButtonActsOnItsOwnRowNotTheSelectedOne() {
        // Both registries are inserted directly, with a blank supplier and warehouse 1, after any
        // earlier copies are removed.
        Fx.exec("DELETE FROM gen_t_icqrf_mxmag WHERE icqrf IN ('ADT02','ADT03')",
                "INSERT INTO gen_t_icqrf_mxmag (azienda,sotto_az,icqrf,descrizione,cod_committente,mx_nmag)"
                + " VALUES ('DEMO','1','ADT02','ADT','',1),('DEMO','1','ADT03','ADT','',1)");
        Object c = tab("ICQRF");
        Fx.fx(() -> Fx.call(c, "refreshList"));
        TableView<?> table = Fx.fx(() -> Fx.field(c, "table"));
        // ADT02's row object is kept while ADT03 is made the selection. Only ADT02 must go, so
        // exactly "ADT03" remains.
        Object row = select(c, "table", "ADT02");
        select(c, "table", "ADT03");
        Fx.run(() -> ((ButtonBase) Fx.field(cell(table, Fx.field(c, "column_elimina"), row), "addButton")).fire(), press("SI"));
        assertEquals("ADT03", column("SELECT icqrf FROM gen_t_icqrf_mxmag WHERE icqrf IN ('ADT02','ADT03')"));
        Fx.exec("DELETE FROM gen_t_icqrf_mxmag WHERE icqrf='ADT03'");
    }

    @Test
    void registryNeedsItsCodeAndIsNotSavedTwice() {
        Object c = tab("ICQRF");
        int rows = count("SELECT id FROM gen_t_icqrf_mxmag");
        // Three saves that must be refused: an empty code, the seed code IC001, which shows a
        // message, and a new code with the blank sub-company.
        registryForm(c, "");
        Fx.run(() -> Fx.call(c, "btnSalvaAction"));
        registryForm(c, "IC001");
        Fx.run(() -> Fx.call(c, "btnSalvaAction"), Fx.ok());
        assertTrue(Fx.messages.get(0).contains("Configurazione già presente in tabella."), Fx.messages.toString());
        registryForm(c, "ADT04");
        select(c, "cmbx_sottoaz", ""); // the blank sub-company
        Fx.run(() -> Fx.call(c, "btnSalvaAction"));
        // None of the three saves added a row.
        assertEquals(rows, count("SELECT id FROM gen_t_icqrf_mxmag"));
        Fx.fx(() -> Fx.call(c, "resetta"));
    }

    // ---------------------------------------------------------------- parameters

    /** The parameter control with that text in the company's parameter list. */
    static ButtonBase parameter(Object s, String label) {
        ListView<?> list = Fx.field(s, "listview_parametri");
        // The loop scrolls one row further each time because only visible rows have cells. An
        // AssertionError from node means the label is not in view yet. Once i passes the item
        // count, for example i = 10 in a list of 10, the error is rethrown; otherwise the loop
        // ends by returning the button.
        for (int i = 0;; i++) {
            int row = i;
            Fx.fx(() -> {
                list.scrollTo(row); // the list shows only the cells in view
                return null;
            });
            try {
                return node(list, n -> n instanceof ButtonBase && label.equals(((ButtonBase) n).getText()));
            } catch (AssertionError e) {
                if (i >= list.getItems().size()) {
                    throw e;
                }
            }
        }
    }

    static void click(ButtonBase b, Consumer<Node>... answers) {
        Fx.run(b::fire, answers);
    }

    @Test
    void companyParameters() {
        Object s = tab("PARAMETRI");
        select(s, "listview_aziende", "DEMO");
        // ARROTONDA UP switches KG_ROUNDUP between 1 and 0, so the second click below sets it back
        // to 0. The buttons labelled 6 and 3 store that number in WBS_SHOW_LISTE_OPERAZIONI.
        click(parameter(s, "ARROTONDA UP"));
        assertEquals("1", ini("KG_ROUNDUP"));
        click(parameter(s, "6"));
        assertEquals("6", ini("WBS_SHOW_LISTE_OPERAZIONI"));
        click(parameter(s, "ARROTONDA UP"));
        click(parameter(s, "3"));
        assertEquals("0 3", ini("KG_ROUNDUP") + " " + ini("WBS_SHOW_LISTE_OPERAZIONI"));
    }

    @Test
    void refreshShowsNewCompanies() {
        Object s = tab("PARAMETRI");
        // After this database is created, the refreshed list is expected to show a company
        // WBSNUOVA.
        Fx.exec("CREATE DATABASE IF NOT EXISTS wbsnuova_rp");
        try {
            Fx.run(() -> Fx.call(s, "btnRefreshAziendeAction"));
            // DEMO is selected first so the parameter list holds rows. The empty list after
            // WBSNUOVA then shows that the list was emptied, not that it was never filled.
            select(s, "listview_aziende", "DEMO");
            select(s, "listview_aziende", "WBSNUOVA"); // a company with no parameter rows shows none of DEMO's
            assertEquals(List.of(), ((ListView<?>) Fx.field(s, "listview_parametri")).getItems());
        } finally {
            // Dropped in finally so a failed assertion does not leave the extra company for later
            // tests.
            Fx.exec("DROP DATABASE wbsnuova_rp");
        }
    }

    @Test
    void tankManagementGoesOffOnlyWithProcediAndForGood() {
        Object s = tab("PARAMETRI");
        select(s, "listview_aziende", "DEMO");
        try {
            // The lowercase word is refused and the value stays 1. Only PROCEDI in capitals turns
            // tank management off.
            click(parameter(s, "GESTIONE VASCHE"), Fx.type("procedi"));
            assertEquals("1", ini("GESTIONE_VASCHE"));
            // The parameter list is rebuilt for DEMO before the second click.
            Fx.fx(() -> Fx.call(s, "refreshListParametri", "DEMO"));
            click(parameter(s, "GESTIONE VASCHE"), Fx.type("PROCEDI"));
            assertEquals("0", ini("GESTIONE_VASCHE"));
            // Once off, the control is disabled, so the setting cannot be turned back on from this
            // tab.
            assertTrue(parameter(s, "GESTIONE VASCHE").isDisable());
        } finally {
            // Restored directly in the table, since the disabled control cannot switch it back.
            Fx.exec("UPDATE gen_ini SET valore='1' WHERE azienda='DEMO' AND codice='GESTIONE_VASCHE'");
        }
    }

    static void webDesk(Object s, String ip, String port) {
        text(s, "editText_ip", ip);
        text(s, "editText_porta", port);
        // The handler's name is btnsalvaAction with a lowercase s, unlike the other tabs' save
        // handlers.
        Fx.run(() -> Fx.call(s, "btnsalvaAction"));
    }

    @Test
    void webDeskAddress() {
        Object s = tab("PARAMETRI");
        webDesk(s, "webdesk.local", "9100");
        assertEquals("webdesk.local:9100", ini("IPWEBDESK") + ":" + ini("PORTAWEBDESK"));
        // Puts the address back to localhost:9004 after the check.
        webDesk(s, "localhost", "9004");
        assertEquals("localhost:9004", ini("IPWEBDESK") + ":" + ini("PORTAWEBDESK"));
    }

    @Test
    void databaseBackup() {
        Object s = tab("PARAMETRI");
        Fx.run(() -> Fx.call(s, "btnBackUpAction"), Fx.ok());
        assertTrue(Fx.messages.get(0).contains("Backup eseguito"), Fx.messages.toString());
    }

    @Test
    void shakerStopAndStart() {
        Object s = tab("PARAMETRI");
        ToggleButton shaker = Fx.fx(() -> Fx.field(s, "toogleShaker"));
        // Polls up to 50 times with 100 ms pauses, about 5 seconds, for the switch to show the
        // running shaker before asserting.
        for (int i = 0; i < 50 && !Fx.fx(shaker::isSelected); i++) {
            Fx.pause(100);
        }
        assertTrue(Fx.fx(shaker::isSelected), "the switch shows the running shaker");
        try {
            click(shaker);
            // The reply to the status request must match the switch: the first click stops the
            // shaker and the second starts it again.
            assertEquals("STOPPED", Fx.server("mdsZAPPER#@STATUS"));
            click(shaker);
            assertEquals("STARTED", Fx.server("mdsZAPPER#@STATUS"));
        } finally {
            // Sent in finally so a failed assertion does not leave the shaker stopped.
            Fx.server("mdsZAPPER#@START");
        }
    }

    /** At start the switch takes the shaker's state from the server on the JavaFX thread, in the shown window. */
    @Test
    void shakerStateAtStart() {
        // Appends may come from any thread, and each entry records whether it ran on the JavaFX
        // thread, hence a thread-safe list.
        List<String> stati = new CopyOnWriteArrayList<>();
        // When Fx.stage is added to the open windows, the listener finds the PARAMETRI tab's
        // toogleShaker and records every later change of its selection, with the new value and the
        // thread it ran on.
        ListChangeListener<Window> finestre = w -> {
            while (w.next()) {
                if (w.getAddedSubList().contains(Fx.stage)) {
                    TabPane tabs = (TabPane) Fx.stage.getScene().lookup("#tabs_navigator");
                    Tab parametri = tabs.getTabs().stream().filter(t -> "PARAMETRI".equals(t.getText())).findFirst().get();
                    ((ToggleButton) parametri.getContent().lookup("#toogleShaker")).selectedProperty().addListener((o, prima, dopo) ->
                            stati.add(dopo + (Platform.isFxApplicationThread() ? " on" : " off") + " the JavaFX thread"));
                }
            }
        };
        Fx.fx(() -> {
            // Registered before Fx.start so it sees the stage when it is added.
            Window.getWindows().addListener(finestre);
            return null;
        });
        try {
            Fx.start("MX", "#@adminwbs");
            // Waits up to about 5 seconds for the first change.
            for (int i = 0; i < 50 && stati.isEmpty(); i++) {
                Fx.pause(100);
            }
            // Exactly one change is expected, to true and on the JavaFX thread. A second change,
            // or a change made off that thread, fails the check.
            assertEquals(List.of("true on the JavaFX thread"), stati);
        } finally {
            Fx.fx(() -> {
                // Removed in finally so windows opened by later tests are not watched.
                Window.getWindows().removeListener(finestre);
                return null;
            });
        }
    }

    // ---------------------------------------------------------------- SIAN sends

    /** Three operations of the seed's registry marked as sent: GI today, GI 10 days ago, AA today. */
    static void sentOperations() {
        // Clears ADT rows from an earlier run, so sent() sees exactly these three.
        Fx.exec("DELETE FROM c_operazioni WHERE note='ADT'");
        String old = LocalDate.now().minusDays(10).toString();
        // Each string supplies cod_oper and data_oper. Every row gets today's invio_sian_data,
        // invio_sian_id 9 and note ADT, which marks it as sent and as this test's own.
        for (String v : new String[] {"'GI',CURDATE()", "'GI','" + old + "'", "'AA',CURDATE()"}) {
            Fx.exec("INSERT INTO c_operazioni (azienda,sotto_az,icqrf,cod_committente,cod_oper,data_oper,invio_sian_data,invio_sian_id,note)"
                    + " VALUES ('DEMO','1','IC001',''," + v + ",CURDATE(),9,'ADT')");
        }
    }

    /** Which of the three are still marked as sent, e.g. "GI:0 GI:1 AA:1" (newest GI first). */
    static String sent() {
        // inviata is 1 only when both the send id and the send date are set. Ordering by cod_oper
        // DESC puts GI before AA, and data_oper DESC puts today's GI before the 10-day-old one, so
        // the string's positions stay fixed.
        JSONArray rows = Fx.sql("SELECT cod_oper,invio_sian_id<>0 AND invio_sian_data<>'0000-00-00' AS inviata FROM c_operazioni"
                + " WHERE note='ADT' ORDER BY cod_oper DESC, data_oper DESC");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            sb.append(i > 0 ? " " : "").append(rows.getJSONObject(i).getString("cod_oper")).append(':')
                    .append(rows.getJSONObject(i).getString("inviata"));
        }
        // Every call also deletes the three rows, so a second call returns "".
        Fx.exec("DELETE FROM c_operazioni WHERE note='ADT'");
        return sb.toString();
    }

    static Object sianTab() {
        Object c = tab("INVIO SIAN");
        // Both refreshes run before the registry entry is selected, so rows inserted by
        // sentOperations are loaded.
        Fx.run(() -> {
            Fx.call(c, "btnRefreshAziendeAction");
            Fx.call(c, "refreshTable");
        });
        // The entry text, including its trailing space, must match exactly.
        select(c, "listview_aziende", "DEMO 1 STABILIMENTO DEMO IC001 ");
        return c;
    }

    @Test
    void reopenSentOpeningStock() {
        sentOperations();
        Object c = sianTab();
        Fx.run(() -> Fx.call(c, "btnSfleggaInviiGiacenzeAction"), Fx.type("PROCEDI"));
        // Only today's GI is reopened; the 10-day-old GI and the AA stay sent.
        assertEquals("GI:0 GI:1 AA:1", sent());
    }

    @Test
    void reopenSentOperations() {
        sentOperations();
        Object c = sianTab();
        // Operations are reopened with PROCEDI, and Fx.cancel() answers the second window. Only
        // the AA row is reopened, and both GI rows stay sent.
        Fx.run(() -> Fx.call(c, "btnSfleggaInviiOperazioniAction"), Fx.type("PROCEDI"), Fx.cancel());
        assertEquals("GI:1 GI:1 AA:0", sent());
    }

    @Test
    void reopeningNeedsProcediAndARegistry() {
        sentOperations();
        Object c = sianTab();
        // Lowercase procedi is refused by both actions.
        Fx.run(() -> Fx.call(c, "btnSfleggaInviiGiacenzeAction"), Fx.type("procedi"));
        Fx.run(() -> Fx.call(c, "btnSfleggaInviiOperazioniAction"), Fx.type("procedi"), Fx.cancel());
        Fx.fx(() -> {
            ((ListView<?>) Fx.field(c, "listview_aziende")).getSelectionModel().clearSelection();
            return null;
        });
        Fx.run(() -> Fx.call(c, "btnSfleggaInviiGiacenzeAction"));
        // Nothing was reopened by any of the three refused attempts.
        assertEquals("GI:1 GI:1 AA:1", sent());
    }

    /** Starts editing the send order of the operation code's row, types value in the spinner and releases key. */
    static void editOrder(Object c, String code, String value, KeyCode key) {
        TableView<?> table = Fx.fx(() -> Fx.field(c, "table_operazioni"));
        Object row = select(c, "table_operazioni", code);
        TableCell<?, ?> cell = cell(table, Fx.field(c, "column_ordine"), row);
        Spinner<?> spinner = Fx.fx(() -> {
            // startEdit, then CSS and layout, so the cell builds its spinner graphic before it is
            // read.
            cell.startEdit();
            table.applyCss();
            table.layout();
            return (Spinner<?>) cell.getGraphic();
        });
        assertTrue(spinner != null && Fx.fx(cell::isEditing), "the order cell opens its spinner");
        Fx.run(() -> {
            spinner.getEditor().setText(value);
            // A press and a release of key are fired on the spinner's editor. ENTER commits the
            // typed value and ESCAPE drops it, as sendOrder and escapeCancelsTheOrderEdit check.
            Event.fireEvent(spinner.getEditor(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, false, false, false, false));
            Event.fireEvent(spinner.getEditor(), new KeyEvent(KeyEvent.KEY_RELEASED, "", "", key, false, false, false, false));
        });
    }

    @Test
    void sendOrder() {
        Object c = sianTab();
        try {
            editOrder(c, "AARD", "7", KeyCode.ENTER);
            assertEquals("7", column("SELECT id_order FROM gen_t_oper_sian WHERE sian_cod_oper='AARD'"));
            // The table's item for AARD must show 7 too, not only the database.
            assertEquals(7, ((ColumnTableOrdineOperazioni) select(c, "table_operazioni", "AARD")).getColumn_ordine());
        } finally {
            // Restores AARD's order to 1 even if an assertion fails.
            Fx.exec("UPDATE gen_t_oper_sian SET id_order=1 WHERE sian_cod_oper='AARD'");
        }
    }

    @Test
    void escapeCancelsTheOrderEdit() {
        Object c = sianTab();
        editOrder(c, "ACET", "9", KeyCode.ESCAPE);
        // ESCAPE leaves ACET's stored order at 2, and the cell stops editing and shows 2 rather
        // than the typed 9.
        assertEquals("2", column("SELECT id_order FROM gen_t_oper_sian WHERE sian_cod_oper='ACET'"));
        TableCell<?, ?> cell = cell(Fx.field(c, "table_operazioni"), Fx.field(c, "column_ordine"), select(c, "table_operazioni", "ACET"));
        assertFalse(Fx.fx(cell::isEditing));
        assertEquals("2", Fx.fx(cell::getText));
    }

    // ---------------------------------------------------------------- modules

    @Test
    void modulesListUsers() {
        user("ADT_M1");
        Object m = tab("MODULI");
        Fx.run(() -> Fx.call(m, "btnRefreshUtentiAction"));
        List<String> users = Fx.fx(() -> ((ListView<?>) Fx.field(m, "listview_utenti")).getItems().stream()
                .map(Object::toString).collect(Collectors.toList()));
        // The list shows both added and seed users.
        assertTrue(users.contains("ADT_M1") && users.contains("operatore"), users.toString());
        // The administrator is never listed, in any letter case.
        assertFalse(users.stream().anyMatch(x -> x.equalsIgnoreCase("adminwbs")), users.toString());
        dropUser("ADT_M1");
    }
}
