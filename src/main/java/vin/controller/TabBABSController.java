package vin.controller;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;

/**
 * Controller for the BABS tab. It handles three vessel tables and the table of cellar operations.
 * Its quantity handlers keep each row's litre and kilogram values consistent through the product's
 * SIAN density, and block quantities above the vessel's stock or residue when GESTIONE_VASCHE is
 * on.
 */
public class TabBABSController implements Initializable {

    @FXML // fx:id="label_Sian"
    public Label label_Sian; // Value injected by FXMLLoader

    @FXML // fx:id="anchormaster"
    private AnchorPane anchormaster; // Value injected by FXMLLoader

    @FXML // fx:id="check_idSian"
    public CheckBox check_idSian; // Value injected by FXMLLoader

    /**
     * The key is assembled once, when the controller is created, from the global company,
     * sub-company, ICQRF and commission values. Changing those globals later does not change the
     * key for this instance.
     */
    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;

    @FXML // fx:id="dtp_data"
    public DatePicker dtp_data; // Value injected by FXMLLoader

    @FXML // fx:id="note"
    public TextArea note; // Value injected by FXMLLoader

    @FXML // fx:id="table_vasca1"
    private TableView<ColumnTablePoolCompleta> table_vasca1;

    @FXML // fx:id="column_invio1"
    private TableColumn<ColumnTablePoolCompleta,Boolean> column_invio1;

    @FXML // fx:id="column_prodotto1"
    private TableColumn<ColumnTablePoolCompleta, String> column_prodotto1;

    @FXML // fx:id="column_prodottodescr1"
    private TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr1;

    @FXML // fx:id="column_idvasca1"
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca1;

    @FXML // fx:id="column_codicevasca1"
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca1;

    @FXML // fx:id="column_descrvasca1"
    private TableColumn<ColumnTablePoolCompleta, String> column_descrvasca1;

    @FXML // fx:id="column_giacenzavasca1"
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca1;

    @FXML // fx:id="column_capacitavasca1"
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacitavasca1;

    @FXML // fx:id="column_capacita1"
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita1;

    @FXML // fx:id="column_titoloalcoltot1"
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltot1;

    @FXML // fx:id="column_titoloalcolpot1"
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot1;

    @FXML // fx:id="column_numprot1"
    private TableColumn<ColumnTablePoolCompleta, String> column_numprot1;

    @FXML // fx:id="column_entecert1"
    private TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_entecert1;

    @FXML // fx:id="column_dataido1"
    private TableColumn<ColumnTablePoolCompleta, Date> column_dataido1;

    @FXML // fx:id="column_titoloalcoleff1"
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleff1;

    @FXML // fx:id="column_altrevarieta1"
    private TableColumn<ColumnTablePoolCompleta, String> column_altrevarieta1;

    @FXML // fx:id="column_tenorezucchero1"
    private TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_tenorezucchero1;

    @FXML // fx:id="column_qtaL1"
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL1;

    @FXML // fx:id="column_qtaKg1"
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg1;

    @FXML // fx:id="table_vasca2"
    private TableView<ColumnTablePoolCompleta> table_vasca2;

    @FXML // fx:id="column_invio2"
    private TableColumn<ColumnTablePoolCompleta,Boolean> column_invio2;

    @FXML // fx:id="column_prodotto2"
    private TableColumn<ColumnTablePoolCompleta, String> column_prodotto2;

    @FXML // fx:id="column_prodottodescr2"
    private TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr2;

    @FXML // fx:id="column_idvasca2"
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca2;

    @FXML // fx:id="column_codicevasca2"
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca2;

    @FXML // fx:id="column_descrvasca2"
    private TableColumn<ColumnTablePoolCompleta, String> column_descrvasca2;

    @FXML // fx:id="column_giacenzavasca2"
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca2;

    @FXML // fx:id="column_capacitavasca2"
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacitavasca2;

    @FXML // fx:id="column_capacita2"
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita2;

    @FXML // fx:id="column_titoloalcoltot2"
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltot2;

    @FXML // fx:id="column_titoloalcoleff2"
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleff2;

    @FXML // fx:id="column_altrevarieta2"
    private TableColumn<ColumnTablePoolCompleta, String> column_altrevarieta2;

    @FXML // fx:id="column_qtaL2"
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL2;

    @FXML // fx:id="column_qtaKg2"
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg2;

    @FXML // fx:id="editText_prodotto3"
    public TextField editText_prodotto3; // Value injected by FXMLLoader

    @FXML // fx:id="editText_prodottodescrizione3"
    public TextField editText_prodottodescrizione3; // Value injected by FXMLLoader

    @FXML // fx:id="editText_titolo_alcol_tot3"
    public TextField editText_titolo_alcol_tot3; // Value injected by FXMLLoader

    @FXML // fx:id="editText_titolo_alcol_eff3"
    public TextField editText_titolo_alcol_eff3; // Value injected by FXMLLoader

    @FXML // fx:id="editText_percigp3"
    public TextField editText_percigp3; // Value injected by FXMLLoader

    @FXML // fx:id="editText_altrevarieta3"
    public TextField editText_altrevarieta3; // Value injected by FXMLLoader

    @FXML // fx:id="dtp_datadocgiust"
    private DatePicker dtp_datadocgiust; // Value injected by FXMLLoader

    @FXML // fx:id="editText_numdocgiust"
    private TextField editText_numdocgiust; // Value injected by FXMLLoader

    @FXML // fx:id="cmbx_esoneroderoga"
    private ComboBox<CodiceDescrizione> cmbx_esoneroderoga; // Value injected by FXMLLoader

    @FXML // fx:id="table_vasca3"
    private TableView<ColumnTablePoolCompleta> table_vasca3;

    @FXML // fx:id="column_idvasca3"
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca3;

    @FXML // fx:id="column_invio3"
    private TableColumn<ColumnTablePoolCompleta,Boolean> column_invio3;

    @FXML // fx:id="column_codicevasca3"
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca3;

    @FXML // fx:id="column_descrizionevasca3"
    private TableColumn<ColumnTablePoolCompleta, String> column_descrizionevasca3;

    @FXML // fx:id="column_capacita3"
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita3;

    @FXML // fx:id="column_giacenzavasca3"
    private TableColumn<ColumnTablePoolCompleta, String> column_giacenzavasca3;

    @FXML // fx:id="column_residuovasca3"
    private TableColumn<ColumnTablePoolCompleta, String> column_residuovasca3;

    @FXML // fx:id="column_qtavascaL3"
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaL3;

    @FXML // fx:id="column_qtavascaKg3"
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaKg3;

    @FXML // fx:id="table_operazioni"
    public TableView<ColumnTableOperazioniCantina> table_operazioni;
    @FXML // fx:id="checked"
    TableColumn<ColumnTableOperazioniCantina, Boolean> checked;
    @FXML // fx:id="column_id"
    TableColumn<ColumnTableOperazioniCantina, Integer> column_id;
    @FXML // fx:id="column_progressivo"
    TableColumn<ColumnTableOperazioniCantina, Integer> column_progressivo;
    @FXML // fx:id="column_data"
    TableColumn<ColumnTableOperazioniCantina, String> column_data;
    @FXML // fx:id="column_operazione"
    TableColumn<ColumnTableOperazioniCantina, String> column_operazione;
    @FXML // fx:id="column_codicetipovino"
    TableColumn<ColumnTableOperazioniCantina, String> column_codicetipovino;
    @FXML // fx:id="column_qta"
    TableColumn<ColumnTableOperazioniCantina, Double> column_qta;

    /**
     * When true, the row is being edited rather than created, and all three handlers skip their
     * quantity limits.
     */
    public boolean flag_modifica = false;
    /**
     * Enables the giacenza and residuo limits in the quantity handlers. It starts false, so no
     * limit is applied unless it is set elsewhere.
     */
    boolean GESTIONE_VASCHE = false;
    /**
     * When true, kilograms derived from a litre entry are rounded up with RoundUpCeiling before
     * they are stored.
     */
    boolean KG_ROUNDUP = false;

    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_esoneroderoga = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_ente = FXCollections.observableArrayList();
    List<String> docsMX = null;

    int idRowSelected = 0;
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
    boolean controlIfChangeDate = false;

    /**
     * Opens the product registry for the code typed in editText_prodotto3. An empty code does
     * nothing.
     */
    @FXML
    void btnActionModificaProdotto3(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto3.getText();
        if (!prodotto.equals("")) {
            // Only one registry tab is kept per chiave. If one is already open, its content is
            // reloaded so that it shows this product, and it is selected instead of a new tab
            // being added.
            Tab er = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
            if (er != null) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                // Loading again replaces the tab's previous content. Any unsaved state in that
                // view is discarded.
                er.setContent((Node) loader.load());
                AnagProdottiController controller = (AnagProdottiController) loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                TabPane node = er.getTabPane();
                node.getSelectionModel().select(er);
            } else {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent pa = loader.load();
                AnagProdottiController controller = (AnagProdottiController) loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                Tab tabe = new Tab("ANAGRAFICA PRODOTTI");
                tabe.setContent(pa);
                // The new tab is added to the TabPane two parents above anchormaster. This cast
                // fails if the view is placed in a layout where that ancestor is not a TabPane.
                TabPane pane = (TabPane) anchormaster.getParent().getParent();
                pane.getTabs().add(tabe);
                pane.getSelectionModel().select(tabe);
                // The tab is registered before the close handler is attached. The key used here
                // must match the lookup above, or a second tab would be opened.
                NavigatorICQRFController.openTabs.put(chiave + "AnagProdotti.fxml", tabe);
                tabe.setOnClosed(new EventHandler<Event>() {
                    @Override
                    public void handle(Event t) {
                        // Removing the entry on close lets the next call create a fresh tab
                        // instead of selecting a closed one.
                        NavigatorICQRFController.openTabs.remove(chiave + "AnagProdotti.fxml");
                    }
                });
            }
        }
    }

    /**
     * Cell-edit handler for a discharge quantity column. It stores the typed value as kilograms,
     * then writes the converted counterpart into the other unit. The stock check uses the vessel's
     * giacenza and is skipped for vessel groups.
     */
    public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = (ColumnTablePoolCompleta) t.getRowValue();
        double giacenza = d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        int id_vaso = d.getColumn_id();
        // Vessels that are part of a group skip the giacenza check further down.
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);

        String prodotto = d.getColumn_prodotto();
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        double massa = 0;
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0;

            if (!sian.contains("#ERR")) {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);

                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    // Only the last element of the SIAN array sets the density. If the lookup
                    // returned "#ERR", or the product code is empty, massa stays 0 and every
                    // quantity below is copied one-to-one between litres and kilograms.
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }

        double qtaKg = 0;
        double qtaL = 0;

        // The edited column is told apart by its header text: any header containing "kg" in any
        // case counts as the kilogram column, and everything else counts as litres. Renaming a
        // header changes which conversion runs.
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = (Double) t.getNewValue();
            // conversione da kg a litri
            if (um.toLowerCase().equals("kg") && massa > 0) {
                // A density of 99 or more is not applied; the quantity is copied unchanged.
                // Example with massa 0.995: 100 kg gives 100 / 0.995 = 100.50251…, rounded to 3
                // decimals as 100.503 L.
                if (massa < 99) {
                    qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                } else {
                    qtaL = qtaKg;
                }
            } else {
                qtaL = qtaKg;
            }
        } else {
            qtaL = (Double) t.getNewValue();
            // conversione da litri a kg
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    // Example with massa 0.995: 100 L gives 100 * 0.995 = 99.5 kg. The quantity is
                    // only converted when the product's unit of measure is "kg" and a positive
                    // density below 99 was found.
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }

        // The stock check runs only for a new entry with GESTIONE_VASCHE on. When flag_modifica is
        // true, the value is always accepted without any limit.
        if (flag_modifica == false) { //se non sono in modifica ma in nuovo    
            if (GESTIONE_VASCHE) {
                if (flg_gruppoVaso == false) { //controllo solo se vasca singola, nn negli accorpamenti
                    // Only products measured in kg with a known density, or measured in litres,
                    // are checked. For any other unit of measure the value is written without a
                    // limit.
                    if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                        double fr = giacenza;
                        // The limit is compared against the litre figure, even when the user typed
                        // kilograms. An entry exactly equal to giacenza is accepted.
                        if (qtaL <= fr) {
                            t.getTableView().getItems().get(
                                    t.getTablePosition().getRow()).setColumn_qtaKg(
                                    t.getNewValue());
                        } else {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                            // On rejection nothing is written to the row, so the row keeps its
                            // previous quantities, including the paired litre value.
                            return;
                        }
                    } else {
                        t.getTableView().getItems().get(
                                t.getTablePosition().getRow()).setColumn_qtaKg(
                                t.getNewValue());
                    }
                } else {
                    t.getTableView().getItems().get(
                            t.getTablePosition().getRow()).setColumn_qtaKg(
                            t.getNewValue());
                }
            } else {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow()).setColumn_qtaKg(
                        t.getNewValue());
            }
        } else {  //sono in modifica
            t.getTableView().getItems().get(
                    t.getTablePosition().getRow()).setColumn_qtaKg(
                    t.getNewValue());
        }

        // The paired quantity is written after the typed value. The kilogram value is rounded up
        // only when it was derived from litres, never when the user typed it.
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else { //nomecolonna = L
            if (KG_ROUNDUP) {
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }
    }

    /**
     * Cell-edit handler for a discharge quantity column, matching scaricoControlloKg except that
     * the typed value is stored as litres. When the edited header contains "kg", qtaL is first set
     * to the typed number and is then replaced by the converted litre value further down.
     */
    public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = (ColumnTablePoolCompleta) t.getRowValue();
        double giacenza = d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        int id_vaso = d.getColumn_id();
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);

        String prodotto = d.getColumn_prodotto();
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        double massa = 0;
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0;

            if (!sian.contains("#ERR")) {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);

                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }

        double qtaKg = 0;
        double qtaL = 0;

        // The column is detected by its header text here too, so this handler gives correct
        // results on either unit column only while the headers keep "kg" or not.
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = (Double) t.getNewValue();
            // conversione da kg a litri
            if (um.toLowerCase().equals("kg") && massa > 0) {
                // Same threshold as the kilogram handler: a density of 99 or more means no
                // conversion is applied.
                if (massa < 99) {
                    qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                } else {
                    qtaL = qtaKg;
                }
            } else {
                qtaL = qtaKg;
            }
        } else {
            qtaL = (Double) t.getNewValue();
            // conversione da litri a kg
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }

        if (flag_modifica == false) { //se non sono in modifica ma in nuovo    
            if (GESTIONE_VASCHE) {
                if (flg_gruppoVaso == false) { //controllo solo se vasca singola, nn negli accorpamenti
                    if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                        double fr = giacenza;
                        // qtaL is already converted to litres at this point, so giacenza is always
                        // compared against litres.
                        if (qtaL <= fr) {
                            t.getTableView().getItems().get(
                                    t.getTablePosition().getRow()).setColumn_qtaL(
                                    t.getNewValue());
                        } else {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                            // Returning here leaves the row untouched. The rejected entry is
                            // discarded and both quantities keep their prior values.
                            return;
                        }
                    } else {
                        t.getTableView().getItems().get(
                                t.getTablePosition().getRow()).setColumn_qtaL(
                                t.getNewValue());
                    }
                } else {
                    t.getTableView().getItems().get(
                            t.getTablePosition().getRow()).setColumn_qtaL(
                            t.getNewValue());
                }
            } else {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow()).setColumn_qtaL(
                        t.getNewValue());
            }
        } else {  //sono in modifica
            t.getTableView().getItems().get(
                    t.getTablePosition().getRow()).setColumn_qtaL(
                    t.getNewValue());
        }

        // For a kg column, this call replaces the raw number written above with the converted
        // litres.
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else { //nomecolonna = L
            if (KG_ROUNDUP) {
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }
    }

    /**
     * Cell-edit handler for a load quantity column. The limit comes from the vessel's residuo
     * rather than its giacenza. Unlike the discharge handlers, it applies the check to vessel
     * groups as well.
     */
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = (ColumnTablePoolCompleta) t.getRowValue();
        d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        double residuo = d.getColumn_residuo();

        String prodotto = d.getColumn_prodotto();
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        double massa = 0;
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0;

            if (!sian.contains("#ERR")) {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);

                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }

        double qtaKg = 0;
        double qtaL = 0;

        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = (Double) t.getNewValue();
            // conversione da kg a litri
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                } else {
                    qtaL = qtaKg;
                }
            } else {
                qtaL = qtaKg;
            }
        } else {
            qtaL = (Double) t.getNewValue();
            // conversione da litri a kg
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }

        if (flag_modifica == false) { //se non sono in modifica ma in nuovo    
            if (GESTIONE_VASCHE) {
                if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                    // The limit is residuo scaled by 100 and rounded to 3 decimals. For example,
                    // residuo 12.3456 gives a limit of 1234.56. A quantity equal to the limit is
                    // accepted.
                    double fr = FXMLDocumentController.util.MyMathRound(residuo * 100, 3);
                    if (qtaL <= fr) {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                        // On rejection the row is left unchanged and only the error toast is
                        // shown.
                        return;
                    }
                } else {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                }
            } else {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
            }
        } else {  //sono in modifica
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
        }

        // As in the discharge handlers, the derived unit is written last. The KG_ROUNDUP rounding
        // only affects kilograms computed from a litre entry.
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else { //nomecolonna = L
            if (KG_ROUNDUP) {
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }
    }

}
