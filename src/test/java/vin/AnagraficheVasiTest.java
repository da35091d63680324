/*
 * Drives the vessel registry and the Conferimenti Socio and Obbiettivi tables in the same way,
 * reusing AnagraficheTest's helpers for fields, combos, table rows and dialog answers. setUp
 * clears rows from earlier runs and inserts the wine ANW1 that stocked vessels hold.
 * vasoConGiacenza builds such a vessel directly in the database, and giacenza reads its stock back
 * as the sum of its movements. The Conferimenti views are loaded straight from their FXML into the
 * navigator's tab pane, since their menu is hidden. Tests share the database, so each one uses its
 * own vessel or target code.
 */
package vin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vin.AnagraficheTest.WHERE;
import static vin.AnagraficheTest.button;
import static vin.AnagraficheTest.combo;
import static vin.AnagraficheTest.form;
import static vin.AnagraficheTest.listed;
import static vin.AnagraficheTest.on;
import static vin.AnagraficheTest.row;
import static vin.AnagraficheTest.search;
import static vin.AnagraficheTest.text;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vin.controller.AnagVasiVinariController;

/**
 * The vessel registry (ANAGRAFICHE > VasiVinari) and the two Conferimenti tables (Socio, Obbiettivi), as
 * the user reaches them. Own rows have codes starting with "AN" (targets with "94").
 */
class AnagraficheVasiTest {

    static Object realPeer;

    @BeforeAll
    static void setUp() throws Exception {
        // The first statement is a multi-table DELETE that removes operations whose movements
        // carry ANW1. Then AN vessels, the ANW1 product and targets starting with 94 are removed.
        // Finally ANW1 is inserted again with atto certificato '1', so every run starts from the
        // same wine.
        Fx.exec("DELETE o FROM c_operazioni AS o JOIN c_movimenti AS m ON m.id_oper=o.id WHERE m.cod_tipo_vino='ANW1'",
                "DELETE FROM gen_vasi_vinari_ana WHERE codice_vaso LIKE 'AN%'",
                "DELETE FROM gen_tipo_vino_ana WHERE codice='ANW1'",
                "DELETE FROM conf_t_obbiettivi WHERE obbiettivo LIKE '94%'",
                "INSERT INTO gen_tipo_vino_ana (azienda, sotto_az, icqrf, cod_committente, codice, descrizione, sian_cat_prodotto,"
                + " sian_cod_stato_fisico, sian_annata, sian_atto_certificato, sian_colore) VALUES ('DEMO', '1', 'IC001', '', 'ANW1',"
                + " 'VINO VASCHE', '7', '1', '2024', '1', '2')");
        realPeer = Fx.desktopStandIn();
    }

    @AfterAll
    static void close() throws Exception {
        Fx.stop();
        Fx.desktopPeer(realPeer);
    }

    static AnagVasiVinariController vasi() {
        Fx.workspace();
        return Fx.menu("btn_anagrafiche", "VasiVinari");
    }

    /** A vessel of its own with stock litres of the class's own wine ANW1, recorded as a load (CASD) records it; returns its id. */
    static int vasoConGiacenza(String code, double litres) {
        // Records stock the way a load does: a vessel with capacity 10000, an operation ANCA, a
        // movement of the given litres of ANW1, and a vessel movement whose qta_mov equals those
        // litres. LAST_INSERT_ID is kept in @id_oper and @id_mov to link the rows. These session
        // variables carry over only if all statements run in one database session.
        Fx.exec("INSERT INTO gen_vasi_vinari_ana (azienda, sotto_az, icqrf, cod_committente, codice_vaso, tipo_vaso, descr_vaso, capacita,"
                + " flg_no_invio_sian, flg_gruppo) VALUES ('DEMO', '1', 'IC001', '', '" + code + "', 'S', 'VASCA " + code + "', 10000, 0, 0)",
                "INSERT INTO c_operazioni (azienda, sotto_az, icqrf, cod_committente, cod_oper, tipo_oper, data_oper)"
                + " VALUES ('DEMO', '1', 'IC001', '', 'ANCA', 'C', CURDATE())",
                "SET @id_oper:=LAST_INSERT_ID()",
                "INSERT INTO c_movimenti (id_oper, azienda, sotto_az, icqrf, cod_committente, tipo_mov, cod_tipo_vino, cod_stato_fisico,"
                + " prod_stato, qta, litri) VALUES (@id_oper, 'DEMO', '1', 'IC001', '', 'C', 'ANW1', '1', 'B', " + litres + ", " + litres + ")",
                "SET @id_mov:=LAST_INSERT_ID()",
                "INSERT INTO gen_vasi_vinari_mov (id_mov, id_vaso, azienda, sotto_az, icqrf, cod_committente, tipo_mov, cod_oper, cod_tipo_vino,"
                + " qta_mov) SELECT @id_mov, id, 'DEMO', '1', 'IC001', '', 0, 'ANCA', 'ANW1', " + litres
                + " FROM gen_vasi_vinari_ana WHERE codice_vaso='" + code + "'");
        return Fx.sql("SELECT id FROM gen_vasi_vinari_ana WHERE codice_vaso='" + code + "'").getJSONObject(0).getInt("id");
    }

    static double giacenza(int idVaso) {
        // Stock is the sum of qta_mov. IFNULL turns the NULL sum of a vessel with no movements
        // into 0. For example, vasoConGiacenza("ANV47", 500) reads back as 500.0.
        return Fx.sql("SELECT IFNULL(SUM(qta_mov),0) AS g FROM gen_vasi_vinari_mov WHERE id_vaso=" + idVaso).getJSONObject(0).getDouble("g");
    }

    /** Loads a Conferimenti view with its controller into the registry's tab pane, as the navigator's menu would. */
    static <T> T conferimenti(String view) {
        Fx.workspace();
        return Fx.fx(() -> {
            // Fails early if the Conferimenti menu shows, since the test relies on it being
            // hidden.
            assertFalse(((Node) Fx.field(Fx.navigator, "btn_conferimenti")).isVisible(), "module check off: no Conferimenti menu");
            // The resource path is absolute, so the class used to resolve it does not change the
            // result; view names the fxml file under /vin/view.
            FXMLLoader loader = new FXMLLoader(AnagraficheTest.class.getResource("/vin/view/" + view + ".fxml"));
            Parent root = loader.load();
            TabPane tabs = Fx.field(Fx.navigator, "tabs");
            Tab tab = new Tab(view, root);
            tabs.getTabs().add(tab);
            // Selecting the new tab shows the view, as choosing it from a menu would.
            tabs.getSelectionModel().select(tab);
            return loader.getController();
        });
    }

    static JSONObject vaso(String code) {
        // Returns null when no vessel has the code within the WHERE scope.
        JSONArray r = Fx.sql("SELECT * FROM gen_vasi_vinari_ana WHERE codice_vaso='" + code + "' AND" + WHERE);
        return r.length() == 0 ? null : r.getJSONObject(0);
    }

    static void nuovoVaso(AnagVasiVinariController c, String code, String descr, String capacita) {
        on(c, "btnNuovo");
        text(c, "editText_codicevaso", code);
        combo(c, "cmbx_tipovaso", "S");
        text(c, "editText_descrizione", descr);
        text(c, "editText_capacita", capacita);
    }

    @Test
    void vesselCreateModifyDuplicateDelete() {
        AnagVasiVinariController c = vasi();
        // The code is typed in lowercase, yet the database and the table are both expected to hold
        // ANV1.
        nuovoVaso(c, "anv1", "VASCA ANAG", "5000");
        on(c, "btnSalva");
        JSONObject v = vaso("ANV1");
        assertEquals("S", v.getString("tipo_vaso"));
        assertEquals("VASCA ANAG", v.getString("descr_vaso"));
        assertEquals(5000.0, v.getDouble("capacita"));
        assertTrue(listed(c, "table_vaso", "ANV1"));

        row(c, "table_vaso", "ANV1");
        on(c, "btnModifica");
        assertEquals("ANV1", text(c, "editText_codicevaso"));
        text(c, "editText_descrizione", "VASCA ANAG MOD");
        text(c, "editText_capacita", "6000");
        on(c, "btnSalva");
        v = vaso("ANV1");
        assertEquals("VASCA ANAG MOD", v.getString("descr_vaso"));
        assertEquals(6000.0, v.getDouble("capacita"));

        row(c, "table_vaso", "ANV1");
        // Only the code changes, so ANV2 must keep the copied description and tipo vaso S.
        on(c, "btnDuplica");
        text(c, "editText_codicevaso", "ANV2");
        on(c, "btnSalva");
        assertEquals("VASCA ANAG MOD", vaso("ANV2").getString("descr_vaso"));
        assertEquals("S", vaso("ANV2").getString("tipo_vaso"));

        row(c, "table_vaso", "ANV2");
        // Delete is confirmed with PROCEDI, and the row must leave both the database and the
        // table.
        on(c, "btnElimina", Fx.type("PROCEDI"));
        assertEquals(null, vaso("ANV2"));
        assertFalse(listed(c, "table_vaso", "ANV2"));
    }

    @Test
    void vesselCodeChangedThenNewVesselAfterDeletingTheEditedOne() {
        AnagVasiVinariController c = vasi();
        nuovoVaso(c, "ANV3", "VASCA CODICE", "100");
        on(c, "btnSalva");
        int id = vaso("ANV3").getInt("id");
        row(c, "table_vaso", "ANV3");
        on(c, "btnModifica");
        text(c, "editText_codicevaso", "ANV4");
        on(c, "btnSalva");
        // The id stays the same after the rename, so saving an edit updates the row rather than
        // inserting one, and ANV3 no longer exists.
        assertEquals(id, vaso("ANV4").getInt("id"));
        assertEquals(null, vaso("ANV3"));

        row(c, "table_vaso", "ANV4");
        on(c, "btnModifica");
        // The vessel under edit is deleted and the form is filled without pressing new. The save
        // must still store ANV5 as a new vessel.
        on(c, "btnElimina", Fx.type("PROCEDI"));
        text(c, "editText_codicevaso", "ANV5");
        combo(c, "cmbx_tipovaso", "S");
        text(c, "editText_descrizione", "VASCA NUOVA");
        text(c, "editText_capacita", "200");
        on(c, "btnSalva");
        assertEquals("VASCA NUOVA", vaso("ANV5").getString("descr_vaso"));
    }

    @Test
    void vesselRegistryPrinted() throws Exception {
        AnagVasiVinariController c = vasi();
        Fx.desktop.clear();
        on(c, "btnStampa");
        File f = (File) Fx.handedToDesktop(1).get(0);
        // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as text for its
        // header, the report name and VASCA 1, the description of the seeded vessel V01.
        String pdf = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
        assertTrue(pdf.startsWith("%PDF"));
        assertTrue(pdf.contains("ana_vasi_vinari.jrxml"));
        assertTrue(pdf.contains("VASCA 1"));
        f.delete();
    }

    @Test
    void vesselStockZeroedOut() {
        int id = vasoConGiacenza("ANV47", 500);
        AnagVasiVinariController c = vasi();
        assertEquals(500.0, giacenza(id));
        // The first answer presses Aggiungi and then Salva in one runLater task and closes the
        // window. The windows that follow are answered in turn by searching ANW1 and picking
        // ANV47.
        on(c, "btnAzzeramento", root -> Platform.runLater(() -> {
            button(root, "Aggiungi").fire();
            button(root, "Salva").fire();
            ((javafx.stage.Stage) root.getScene().getWindow()).close();
        }), search("ANW1"), Fx.pick("ANV47"));
        // After zeroing, the summed stock is 0.0. The newest AZZERAMENTO operation for DEMO must
        // carry the note, the wine ANW1 and movement type S.
        assertEquals(0.0, giacenza(id));
        JSONObject op = Fx.sql("SELECT a.note, b.tipo_mov, b.cod_tipo_vino FROM c_operazioni AS a JOIN c_movimenti AS b ON b.id_oper=a.id"
                + " WHERE a.cod_oper='AZZERAMENTO' AND a.azienda='DEMO' ORDER BY a.id DESC").getJSONObject(0);
        assertEquals("AZZERAMENTO VASI", op.getString("note"));
        assertEquals("ANW1", op.getString("cod_tipo_vino"));
        assertEquals("S", op.getString("tipo_mov"));
    }

    @Test
    void vesselZeroedWithoutChoosingASuitability() {
        vasoConGiacenza("ANV49", 200);
        // ANW1 gets atto certificato '2' for this test only. The finally block restores the '1'
        // set by setUp, so other tests see the same wine.
        Fx.exec("UPDATE gen_tipo_vino_ana SET sian_atto_certificato='2' WHERE codice='ANW1'");
        try {
            AnagVasiVinariController c = vasi();
            java.util.List<Integer> scelte = new java.util.ArrayList<>();
            java.util.List<Integer> righe = new java.util.ArrayList<>();
            // Records how many items the window's first combo offers, then cancels that window.
            Consumer<Node> annulla = root -> {
                scelte.add(((ComboBox<?>) root.lookup(".combo-box")).getItems().size());
                Fx.cancel().accept(root);
            };
            // Aggiungi is pressed twice, and each press is answered by search, pick and annulla,
            // so the answers come in two groups of three. righe records the table rows after both
            // presses. The finally block closes the window even if a lookup throws.
            on(c, "btnAzzeramento", root -> Platform.runLater(() -> {
                try {
                    button(root, "Aggiungi").fire();
                    button(root, "Aggiungi").fire();
                    righe.add(((TableView<?>) root.lookup(".table-view")).getItems().size());
                } finally {
                    ((javafx.stage.Stage) root.getScene().getWindow()).close();
                }
            }), search("ANW1"), Fx.pick("ANV49"), annulla, search("ANW1"), Fx.pick("ANV49"), annulla);
            Fx.fx(() -> null);
            // Each window offered exactly one choice, and both rows were still added to the table.
            assertEquals(java.util.List.of(1, 1), scelte);
            assertEquals(java.util.List.of(2), righe);
        } finally {
            Fx.exec("UPDATE gen_tipo_vino_ana SET sian_atto_certificato='1' WHERE codice='ANW1'");
        }
    }

    @Test
    void vesselRules() {
        AnagVasiVinariController c = vasi();
        // Saving with an empty capacity is blocked, and nothing is stored.
        nuovoVaso(c, "ANVR", "SENZA CAPACITA", "");
        on(c, "btnSalva", Fx.ok());
        assertTrue(Fx.messages.get(0).contains("Campo Capacità Vaso obbligatorio"), Fx.messages.toString());
        assertEquals(null, vaso("ANVR"));

        // V01 already exists, so the save only shows a toast and the original description VASCA 1
        // stays.
        nuovoVaso(c, "V01", "DOPPIONE", "100");
        on(c, "btnSalva");
        assertTrue(Fx.toasts().contains("Codice Vaso già inserito."), Fx.toasts());
        assertEquals("VASCA 1", vaso("V01").getString("descr_vaso"));

        int id = vasoConGiacenza("ANVG", 300);
        // ANVG was inserted behind the controller, so the form is reset and the list reloaded
        // before the vessel can be selected.
        on(c, "btnNuovo");
        on(c, "refreshLista");
        row(c, "table_vaso", "ANVG");
        on(c, "btnModifica");
        // A capacity of 2 is below the stock of 300, so the save is refused with a toast and
        // capacita stays 10000.
        text(c, "editText_capacita", "2");
        on(c, "btnSalva");
        assertTrue(Fx.toasts().contains("svuotamento per ridurre la capacità del vaso."), Fx.toasts());
        assertEquals(10000.0, vaso("ANVG").getDouble("capacita"));

        row(c, "table_vaso", "ANVG");
        // Delete is refused while the vessel holds stock; both the stock and the row stay
        // unchanged.
        on(c, "btnElimina", Fx.ok());
        assertTrue(Fx.messages.get(0).contains("Vaso con giacenza, impossibile cancellare."), Fx.messages.toString());
        assertEquals(300.0, giacenza(id));
        assertTrue(vaso("ANVG") != null);
    }

    // ---------------------------------------------------------------- conferimenti tables

    @Test
    void memberTableTakesTheMemberFromTheCustomers() {
        Object c = conferimenti("ConfTabellaSocio");
        // The member search is answered by picking F001, and the code must land in
        // editText_conferente.
        on(c, "btnCercaSocio", Fx.pick("F001"));
        assertEquals("F001", text(c, "editText_conferente"));
    }

    @Test
    void yieldTargetAddedListedAndDeleted() {
        Object c = conferimenti("ConfTabellaObbiettivi");
        // The year is never typed, so the stored anno must equal the current year.
        int anno = java.time.LocalDate.now().getYear();
        // The category is chosen in its combo before form fills target 9453 with kg 2.5, grade 18
        // and percent 10 and presses Salva.
        on(c, "btnAggiungi", root -> {
            ((ComboBox<String>) root.lookup("#cmbx_categoria")).getSelectionModel().select("UVE ROSSE");
            form("Salva", "#editText_obbiettivo", "9453", "#editText_kgceppo", "2.5", "#editText_gradomin", "18", "#editText_percpiu", "10")
                    .accept(root);
        });
        JSONObject o = Fx.sql("SELECT * FROM conf_t_obbiettivi WHERE obbiettivo='9453'").getJSONObject(0);
        assertEquals(anno, o.getInt("anno"));
        assertEquals("UVE ROSSE", o.getString("categoria"));
        assertEquals(2.5, o.getDouble("kgceppo"));
        assertEquals(18.0, o.getDouble("gradomin"));
        assertTrue(listed(c, "table", "9453"));
        // The grade column must show gradomin 18 as "18.0". The row index comes from the position
        // of the matching item.
        assertEquals("18.0", Fx.fx(() -> {
            TableView<?> t = Fx.field(c, "table");
            int i = t.getItems().indexOf(t.getItems().stream().filter(r -> Fx.values(r).contains("9453")).findFirst().get());
            return ((javafx.scene.control.TableColumn<?, ?>) Fx.field(c, "column_grado")).getCellData(i);
        }));

        row(c, "table", "9453");
        // Delete is confirmed with ok, and the row must leave both the table and the database.
        on(c, "btnElimina", Fx.ok());
        assertEquals(0, Fx.sql("SELECT id FROM conf_t_obbiettivi WHERE obbiettivo='9453'").length());
        assertFalse(listed(c, "table", "9453"));
    }

    @Test
    void yieldTargetRules() {
        Object c = conferimenti("ConfTabellaObbiettivi");
        // The year is cleared and no category is chosen. Both are named as blocking in one message
        // acknowledged with ok, and 9454 is not saved.
        on(c, "btnAggiungi", form("Salva", "#editText_anno", "", "#editText_obbiettivo", "9454"), Fx.ok());
        assertTrue(Fx.messages.get(1).contains("(Anno) Campo bloccante"), Fx.messages.toString());
        assertTrue(Fx.messages.get(1).contains("(Categoria) Campo bloccante"), Fx.messages.toString());
        assertEquals(0, Fx.sql("SELECT id FROM conf_t_obbiettivi WHERE obbiettivo='9454'").length());

        Consumer<Node> target = root -> {
            ((ComboBox<String>) root.lookup("#cmbx_categoria")).getSelectionModel().select("UVE BIANCHE");
            form("Salva", "#editText_obbiettivo", "9455", "#editText_kgceppo", "3", "#editText_gradomin", "17", "#editText_percpiu", "5")
                    .accept(root);
        };
        // The first add saves 9455. The identical second add is refused as already present for
        // that year, leaving one row.
        on(c, "btnAggiungi", target);
        on(c, "btnAggiungi", target, Fx.ok());
        assertTrue(Fx.messages.get(1).contains("Obbiettivo già presente per l'anno inserito"), Fx.messages.toString());
        assertEquals(1, Fx.sql("SELECT id FROM conf_t_obbiettivi WHERE obbiettivo='9455'").length());
    }
}
