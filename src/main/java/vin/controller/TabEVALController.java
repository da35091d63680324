/*
 * Drives a JavaFX tab that records an "EV" cellar operation made of two outgoing products, each
 * drawn from a list of vats, and one incoming product loaded into vats. Products are picked
 * through search dialogs that open when the first character is typed, and vats through a vat
 * search. Litres or kilograms typed into editable cells are converted with the product's density
 * and capped by the vat's stock or free room. salva validates the form, creates outgoing and
 * incoming documents through sk1Comm, then insert_update sends every database statement in one
 * request and deletes the created documents if that request fails. modifica reloads a saved
 * operation into the same form and sets flag_modifica so the next save replaces it, while elimina
 * removes an operation and its linked documents after a typed confirmation; the three row lists,
 * flag_modifica, idRowSelected and docsMX carry state between these steps, and resetta empties
 * them.
 */
package vin.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.CertificazioneComboBox;
import vin.Class.CheckBoxTableCell;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleCarico3;
import vin.Class.EditingCellDoubleScarico3;
import vin.Class.EditingCellDoubleString;

public class TabEVALController implements Initializable {

    /**
     * Evaluated once when the controller is built, from the four FXMLDocumentController globals
     * joined with no separator; it prefixes the openTabs key so each combination of those globals
     * gets its own product registry tab.
     */
    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + ""
            + FXMLDocumentController.GLOBAL_SOTTOAZZ + ""
            + FXMLDocumentController.GLOBAL_ICQRF + ""
            + FXMLDocumentController.GLOBAL_CODCOMM;
    @FXML
    private AnchorPane anchormaster;
    /**
     * Rows of table_1, the vats the first outgoing product is drawn from; salva sums their qtaL
     * and qtaKg and insert_update writes one negative vat movement per row, so every row must hold
     * both units already converted.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    /**
     * Rows of table_2, the vats of the second outgoing product, saved with prod_stato "I1"; salva
     * requires their summed kilograms to be above zero.
     */
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    /**
     * Rows of table_3, the vats that receive the incoming product; insert_update writes their
     * litres as positive vat movements and modifica reloads them from movements of type "C" with
     * prod_stato "F".
     */
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_4 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_5 = FXCollections.observableArrayList();
    ObservableList<CertificazioneComboBox> items = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_trattamenti = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();
    /**
     * Identifiers of the documents created during the current save, one string per document with
     * pipe-separated fields: sigla, series, number, date as yyyyMMdd, movement type, causal code
     * and warehouse. salva fills it and insert_update both stores it and uses it to delete the
     * documents when a later step fails.
     */
    List<String> docsMX = null;
    /**
     * Id of the c_operazioni row being edited, 0 when the form holds a new operation; resetta
     * zeroes it, modifica sets it, and insert_update deletes that row before inserting the
     * replacement.
     */
    int idRowSelected = 0;
    @FXML
    public Label label_Sian;
    @FXML
    public CheckBox check_idSian;
    @FXML
    public DatePicker dtp_dataoper;
    @FXML
    public TextArea note_aprt;
    @FXML
    public TextField editText_prodotto1;
    @FXML
    public TextField editText_prodottodescr1;
    @FXML
    public TextField editText_igp1;
    @FXML
    public TextField editText_titoloalcoleff1;
    @FXML
    public TextField editText_titoloalcoltot1;
    @FXML
    public TextField editText_altrevarieta1;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_id1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codice1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrizione1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuo1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg1;
    @FXML
    public TextField editText_prodotto2;
    @FXML
    public TextField editText_prodottodescr2;
    @FXML
    private TextField editText_titoloalcoleff2;
    @FXML
    private TextField editText_titoloalcoltot2;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_id2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codice2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrizione2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuo2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg2;
    //PRODOTTO IN ARRIVO
    @FXML
    public TextField editText_prodotto3;
    @FXML
    public TextField editText_prodottodescr3;
    @FXML
    private TextField editText_igp3;
    @FXML
    private TextField editText_titoloalcoleff3;
    @FXML
    private TextField editText_titoloalcoltot3;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_id3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codice3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrizione3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuo3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg3;
    @FXML
    public TableView<ColumnTableOperazioniCantina> table_operazioni;
    @FXML
    TableColumn<ColumnTableOperazioniCantina, Boolean> checked;
    @FXML
    TableColumn<ColumnTableOperazioniCantina, Integer> column_id;
    @FXML
    TableColumn<ColumnTableOperazioniCantina, Integer> column_progressivo;
    @FXML
    TableColumn<ColumnTableOperazioniCantina, String> column_data;
    @FXML
    TableColumn<ColumnTableOperazioniCantina, String> column_operazione;
    @FXML
    TableColumn<ColumnTableOperazioniCantina, String> column_codicetipovino;
    @FXML
    TableColumn<ColumnTableOperazioniCantina, Double> column_qta;
  
    /**
     * True only after modifica has loaded every movement of a saved operation; it lifts the stock
     * and room checks in the cell handlers, asks for the date-change confirmation in salva and
     * makes insert_update start with a DELETE.
     */
    public boolean flag_modifica = false;
    /**
     * Copied from the parameters map in initialize; when false the stock and room columns are
     * hidden and the cell handlers skip their limits. Several methods read a fresh local value
     * from the parameters instead of this field.
     */
    boolean GESTIONE_VASCHE = false;
    /**
     * When true, kilograms derived from litres go through util.RoundUpCeiling before being stored,
     * both in the cell handlers and when modifica rebuilds rows.
     */
    boolean KG_ROUNDUP=false;
    /**
     * Backing list of table_operazioni; refreshLista replaces the object with the one returned by
     * the search helper, so any reference kept elsewhere to the old list stops receiving updates.
     */
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    /**
     * Read from the parameters in initialize and passed negated to refreshListaOperazioni, so a
     * setting of 30 is sent as -30.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
    /**
     * Set by salva only when the user confirms with the word PROCEDI; insert_update then clears
     * the saved sian id and writes the zero date instead of keeping the id with today's date.
     */
    boolean controlIfChangeDate = false;
    
    @FXML
    void btnActionModificaProdotto(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto1.getText();
        // getText on a TextField returns an empty string rather than null for an empty field, so
        // this equality test is enough to skip the empty case.
        if (!prodotto.equals("")) {
        // The map key is chiave plus the FXML name, the same key written on creation and removed
        // on close, so the lookup finds the tab only while it is still open.
        Tab er = NavigatorICQRFController.openTabs.get(chiave+"AnagProdotti.fxml");
        if (er != null) {
            // The existing tab gets a freshly loaded view and controller, so whatever was shown in
            // it before is discarded and replaced by the registry opened on this product.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
            er.setContent(loader.load());
            AnagProdottiController c2 = loader.getController();
            c2.setProdottoModificaOperazione(prodotto);
            TabPane node = er.getTabPane();
            SingleSelectionModel<Tab> selectionModel = node.getSelectionModel();
            selectionModel.select(er);
        } else {
            // Here no registry tab exists yet, so a new one is built, added to the same TabPane as
            // this controller's view and selected.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
            Parent pa = loader.load();
            AnagProdottiController controller = loader.getController();
            controller.setProdottoModificaOperazione(prodotto);
            Tab tabe = new Tab("ANAGRAFICA PRODOTTI");
            tabe.setContent(pa);
            // Climbs two parents from anchormaster and casts to TabPane; if the view is ever
            // hosted in a different node tree this cast throws ClassCastException, which
            // propagates out of the handler.
            TabPane node = (TabPane) anchormaster.getParent().getParent();
            node.getTabs().add(tabe);
            SingleSelectionModel<Tab> selectionModel = node.getSelectionModel();
            selectionModel.select(tabe);
            // Registering before the close handler is attached is fine because both happen on the
            // FX thread before the user can close the tab.
            NavigatorICQRFController.openTabs.put(chiave+"AnagProdotti.fxml", tabe);
            // Removing the key on close lets the next click build a new tab instead of reusing a
            // closed one that is no longer in any TabPane.
            tabe.setOnClosed(new EventHandler<Event>() {
                public void handle(Event t) {
                    NavigatorICQRFController.openTabs.remove(chiave+"AnagProdotti.fxml");
                }
            });
        }
        }
    }
    
    @FXML
    void btnActionModificaProdotto2(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto2.getText();
        if (!prodotto.equals("")) {
        Tab er = NavigatorICQRFController.openTabs.get(chiave+"AnagProdotti.fxml");
        if (er != null) {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
            er.setContent(loader.load());
            AnagProdottiController c2 = loader.getController();
            c2.setProdottoModificaOperazione(prodotto);
            TabPane node = er.getTabPane();
            SingleSelectionModel<Tab> selectionModel = node.getSelectionModel();
            selectionModel.select(er);
        } else {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
            Parent pa = loader.load();
            AnagProdottiController controller = loader.getController();
            controller.setProdottoModificaOperazione(prodotto);
            Tab tabe = new Tab("ANAGRAFICA PRODOTTI");
            tabe.setContent(pa);
            TabPane node = (TabPane) anchormaster.getParent().getParent();
            node.getTabs().add(tabe);
            SingleSelectionModel<Tab> selectionModel = node.getSelectionModel();
            selectionModel.select(tabe);
            NavigatorICQRFController.openTabs.put(chiave+"AnagProdotti.fxml", tabe);
            tabe.setOnClosed(new EventHandler<Event>() {
                public void handle(Event t) {
                    NavigatorICQRFController.openTabs.remove(chiave+"AnagProdotti.fxml");
                }
            });
        }
        }
    }
    
    @FXML
    void btnActionModificaProdotto3(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto3.getText();
        if (!prodotto.equals("")) {
        Tab er = NavigatorICQRFController.openTabs.get(chiave+"AnagProdotti.fxml");
        if (er != null) {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
            er.setContent(loader.load());
            AnagProdottiController c2 = loader.getController();
            c2.setProdottoModificaOperazione(prodotto);
            TabPane node = er.getTabPane();
            SingleSelectionModel<Tab> selectionModel = node.getSelectionModel();
            selectionModel.select(er);
        } else {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
            Parent pa = loader.load();
            AnagProdottiController controller = loader.getController();
            controller.setProdottoModificaOperazione(prodotto);
            Tab tabe = new Tab("ANAGRAFICA PRODOTTI");
            tabe.setContent(pa);
            TabPane node = (TabPane) anchormaster.getParent().getParent();
            node.getTabs().add(tabe);
            SingleSelectionModel<Tab> selectionModel = node.getSelectionModel();
            selectionModel.select(tabe);
            NavigatorICQRFController.openTabs.put(chiave+"AnagProdotti.fxml", tabe);
            tabe.setOnClosed(new EventHandler<Event>() {
                public void handle(Event t) {
                    NavigatorICQRFController.openTabs.remove(chiave+"AnagProdotti.fxml");
                }
            });
        }
        }
    }

    /**
     * Commit handler for the kilogram cells of the outgoing tables: it converts the typed value to
     * the other unit with the product's density, checks the litres against the vat's stock when
     * vats are managed, then stores the typed value and its counterpart on the row. A rejected
     * value leaves the row's quantities as they were.
     */
    public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza();
        // The header text decides which unit was typed: any header containing "kg", in any case,
        // is treated as kilograms, everything else as litres, so renaming a column header changes
        // the conversion direction.
        String nomeColonna = t.getTableColumn().getText();

        int id_vaso = d.getColumn_id();
        // Group vats skip the stock check below; the flag comes from util.getFlagGruppoVaso for
        // the row's vat id.
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);

        String prodotto = d.getColumn_prodotto();
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        double massa = 0;
        // With no product on the row the unit stays "" and the density 0, which makes every branch
        // below copy the typed value one to one into both units.
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0;
            // A lookup answer containing "#ERR" leaves the density at 0; otherwise the loop keeps
            // the sian_massa_volumica of the last element, so with several records only the last
            // one counts.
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
        // Kilograms become litres by dividing by the density, rounded to three places: with a
        // density of 1.2 and 120 kg typed, qtaL is 100.0. Products not measured in kg, or with
        // density 0, copy the value unchanged.
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = t.getNewValue().doubleValue();
            if (um.toLowerCase().equals("kg") && massa > 0) {
                // Densities of 99 or more are not applied and the value is copied one to one
                // between units, the same rule used in the litre branch and in modifica.
                if (massa < 99) {
                    qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                } else {
                    qtaL = qtaKg;
                }
            } else {
                qtaL = qtaKg;
            }
        } else {
            qtaL = t.getNewValue().doubleValue();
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
        // The stock limit applies only to a new operation with vat management on and a single,
        // non-group vat; editing a saved operation or working without vats stores any value.
        if (flag_modifica == false) {
            if (GESTIONE_VASCHE == true) {
                //provvedo ad assegnare un valore se non sono selezionati gruppi
               
                if (flg_gruppoVaso == false) {
                    if (um.toLowerCase().equals("kg") && massa > 0) {
                        double fr = giacenza;

                        // The comparison is always in litres even though kilograms were typed: a
                        // vat with 500 L in stock accepts 540 kg at density 1.2 (450 L) but
                        // refuses 660 kg (550 L).
                        if (qtaL <= fr) {
                            t.getTableView().getItems().get(
                                    t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                        } else {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                            // Returning here skips both setters, so the row keeps its previous
                            // kilograms and litres and only the toast reports the refusal.
                            return;
                        }
                    } else if (um.toLowerCase().equals("l")) {
                        double fr = giacenza;

                        if (qtaL <= fr) {
                            t.getTableView().getItems().get(
                                    t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                        } else {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                            return;
                        }
                    } else {
                        // Units other than "kg" with a density and "l" have no limit, so the value
                        // is stored as typed.
                        t.getTableView().getItems().get(
                                t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                    }
                } else {
                    t.getTableView().getItems().get(
                            t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                }
            } else {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
            }
        } else {
            t.getTableView().getItems().get(
                    t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
        }
        // After the typed unit is stored, the other unit is written from the values computed
        // above, so both columns stay consistent on the row.
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else {
            // Rounding up applies only to kilograms derived from litres; kilograms typed directly
            // are stored as entered.
            if(KG_ROUNDUP==true){
                qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }
    }

    /**
     * Commit handler for the litre cells of the outgoing tables; it follows the same conversion
     * and stock check as scaricoControlloKg but stores the typed value in qtaL instead of qtaKg.
     */
    public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();

        int id_vaso = d.getColumn_id();
        // Group vats bypass the stock check below, exactly as in the kilogram handler.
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
        // The typed unit is again taken from the header text, so a litre handler attached to a
        // column whose header contains "kg" would convert as kilograms.
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = t.getNewValue().doubleValue();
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
            // Litres become kilograms by multiplying by the density, rounded to three places: 100
            // L at density 0.99 gives 99.0 kg.
            qtaL = t.getNewValue().doubleValue();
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
        if (flag_modifica == false) {
            if (GESTIONE_VASCHE == true) {
                //provvedo ad assegnare un valore se non sono selezionati gruppi
               
                if (flg_gruppoVaso == false) {
                    if (um.toLowerCase().equals("kg") && massa > 0) {
                        double fr = giacenza;

                        // The cap is the vat's current stock in litres: with 300 L in stock, 300
                        // is accepted and 300.5 is refused.
                        if (qtaL <= fr) {
                            t.getTableView().getItems().get(
                                    t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                        } else {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                            // Leaving here keeps the previous row values; no litres and no derived
                            // kilograms are written.
                            return;
                        }
                    } else if (um.toLowerCase().equals("l")) {
                        double fr = giacenza;

                        if (qtaL <= fr) {
                            t.getTableView().getItems().get(
                                    t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                        } else {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                            return;
                        }
                    } else {
                        t.getTableView().getItems().get(
                                t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                    }
                } else {
                    t.getTableView().getItems().get(
                            t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                }
            } else {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
            }
        } else {
            t.getTableView().getItems().get(
                    t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
        }
        // The counterpart is written last so that a refused value, which returned earlier, never
        // changes it.
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else {
            if(KG_ROUNDUP==true){
                qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }
    }

    /**
     * Commit handler for the litre cells of the incoming table; instead of stock it caps the
     * litres by the vat's free room taken from the row's residuo, and stores the typed value in
     * qtaL.
     */
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        // giacenza is read but only residuo takes part in the check for incoming vats.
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
        // Conversion between units follows the same density rules as the outgoing handlers,
        // including the one-to-one copy for densities of 99 or more.
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = t.getNewValue().doubleValue();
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
            qtaL = t.getNewValue().doubleValue();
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

        // The room check runs only for new operations with vat management on; unlike the outgoing
        // handlers it applies to group vats as well because no group flag is read.
        if (flag_modifica == false) {
            if (GESTIONE_VASCHE == true) {
                if (um.toLowerCase().equals("kg") && massa > 0) {
                    // The cap is residuo multiplied by 100 and rounded to three places: a residuo
                    // of 12.5 allows up to 1250 L, and 1250.001 is refused.
                    double fr = FXMLDocumentController.util.MyMathRound(residuo * 100, 3);
                    if (qtaL <= fr) {
                        t.getTableView().getItems().get(
                                t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                        // A refused quantity leaves both units of the row unchanged and only shows
                        // the toast.
                        return;
                    }
                } else if (um.toLowerCase().equals("l")) {
                    double fr = FXMLDocumentController.util.MyMathRound(residuo * 100, 3);
                    if (qtaL <= fr) {
                        t.getTableView().getItems().get(
                                t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                        return;
                    }
                } else {
                    t.getTableView().getItems().get(
                            t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                }
            } else {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
            }
        } else {
            t.getTableView().getItems().get(
                    t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
        }

        // Derived kilograms are written after the check, with the optional round-up, matching the
        // other handlers.
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else {
            if(KG_ROUNDUP==true){
                qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }
    }

    /**
     * Commit handler for the kilogram cells of the incoming table; the density conversion and the
     * residuo-based room check are those of caricoControlloL, but the typed value is stored in
     * qtaKg.
     */
    public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza();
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
        // Typed kilograms are converted to litres before the room check, so the cap is always
        // compared in litres.
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = t.getNewValue().doubleValue();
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
            qtaL = t.getNewValue().doubleValue();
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

        if (flag_modifica == false) {
            if (GESTIONE_VASCHE == true) {
                if (um.toLowerCase().equals("kg") && massa > 0) {
                    // Same cap as for litres: residuo 8 gives 800, so 900 kg at density 1.2 (750
                    // L) is accepted and 1000 kg (about 833.333 L) is refused.
                    double fr = FXMLDocumentController.util.MyMathRound(residuo * 100, 3);
                    if (qtaL <= fr) {
                        t.getTableView().getItems().get(
                                t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                        return;
                    }
                } else if (um.toLowerCase().equals("l")) {
                    double fr = FXMLDocumentController.util.MyMathRound(residuo * 100, 3);
                    if (qtaL <= fr) {
                        t.getTableView().getItems().get(
                                t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                        return;
                    }
                } else {
                    t.getTableView().getItems().get(
                            t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                }
            } else {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
            }
        } else {
            t.getTableView().getItems().get(
                    t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
        }
        // Only the unit that was not typed is overwritten here, so the value the user entered
        // stays exactly as committed.
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else {
            if(KG_ROUNDUP==true){
                qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }

    }

    @FXML
    void btnEliminaMovimento(ActionEvent event) {
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                int id_delete = oper.getColumn_id();
                // elimina asks for the confirmation word itself; whatever it decides, the lines
                // below still reset the form and reload the list.
                elimina(id_delete);
                // The product fields are reopened for typing because modificaMovimentazione may
                // have locked them while an operation was loaded.
                editText_prodotto1.setEditable(true);editText_prodotto2.setEditable(true);editText_prodotto3.setEditable(true);
                clearCampi();
                resetta();
                // Any exception from these steps is caught and discarded without a message.
                refreshLista();
            } catch (Exception e) {
                
            }
        }
    }

    @FXML
    private void btnInfoAction(ActionEvent event) {
        new Thread(() -> {
        try {
            if (Desktop.isDesktopSupported()) {
                // The path is built from the working directory, the separator string returned by
                // util.getPathSO and the fixed name: with "/" it becomes user.dir +
                // "/doc/manuale_cert.pdf".
                String br = FXMLDocumentController.util.getPathSO();
                String workingDir = System.getProperty("user.dir");
                String PathToSave = workingDir + br + "doc" + br + "manuale_cert.pdf";
                File myFile = new File(PathToSave);
                // When the desktop is not supported nothing happens and no message is shown; a
                // missing file or viewer ends in the catch below.
                Desktop.getDesktop().open(myFile);
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
        }).start();
    }

    @FXML
    void btnNuovaOperazione(ActionEvent event) {
        try {
            editText_prodotto1.setEditable(true);editText_prodotto2.setEditable(true);editText_prodotto3.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();
        } catch (Exception e) {
            
        }
    }

    @FXML
    void btnRicercaOperazione(ActionEvent event)  {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Ricerca");
            stage.setScene(new Scene((Pane) loader.load()));
            // The second entry of util.checkLayout, trimmed, names the theme; any name other than
            // the three known ones leaves the scene with no added stylesheet.
            List<String> check = FXMLDocumentController.util.checkLayout();
            String layout = check.get(1).trim();
            if (layout.equals("Layout Default") || check.equals("")) {
                stage.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
            } else {
                if (layout.equals("Layout Chiaro")) {
                    stage.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
                } else if (layout.equals("Layout Scuro")) {
                    stage.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
                }
            }
            stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/vin/images/search.png")));
            RicercaStampaOperazioneController controller = loader.getController();
            // "EV" tells the search dialog which operation code to look for, the same code
            // refreshLista and insert_update use.
            controller.setOperazione("EV");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            // showAndWait blocks until the dialog closes, so getResult below reads the final
            // answer.
            stage.showAndWait();
            String resultJSON = controller.getResult();
            // An empty result means no search was run or nothing was chosen, and the normal list
            // is reloaded.
            if (resultJSON.equals("")) {
                refreshLista();
            } else {
                String currentDate;
                int i;
                String r = "";
                if (!resultJSON.startsWith("#ERR:")) {
                    // The current rows are removed before parsing, so a result that fails halfway
                    // leaves only the rows read so far.
                    lista_operazioni.clear();
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
                    for (i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            // Stored dates arrive as year-month-day and are shown as
                            // day-month-year.
                            currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                            lista_operazioni.add(new ColumnTableOperazioniCantina(false, rec.getInt("id"), currentDate,
                                    rec.getString("cod_oper"), rec.getDouble("qta"), rec.getString("cod_tipo_vino"),rec.getInt("progressivo")));
                        } catch (JSONException | ParseException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            // A bad record shows its error and returns at once, skipping the reset
                            // below, so the form keeps what it had.
                            return;
                        }
                    }
                    table_operazioni.setItems(lista_operazioni);
                } else {
                    // A result starting with "#ERR:" is shown without that prefix and the table
                    // keeps its previous rows.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));
                }
            }
            // The form is reset after every search except the failed-record case above.
            clearCampi();
            resetta();
        } catch (IOException | JSONException ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    void btnSalvaMovimento(ActionEvent event) {
        try {
            salva();
        } catch (Exception ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    void modificaMovimentazione(ActionEvent event) {
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                // The product fields are locked first because modifica fills them with the stored
                // codes, which should not be retyped while editing.
                editText_prodotto1.setEditable(false);
                editText_prodotto2.setEditable(false);
                editText_prodotto3.setEditable(false);
                clearCampi();
                resetta();
                // The list is reloaded before loading, so table_operazioni is refreshed but the
                // selected operation object read above is still used for its id.
                refreshLista();
                idRowSelected = oper.getColumn_id();
                // modifica calls resetta again and then sets idRowSelected itself, so the
                // assignment just above only matters if modifica fails before that point.
                modifica(idRowSelected);
            } catch (Exception ex) {
                Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Rebuilds the operations table from refreshListaOperazioni for code "EV"; the old list is
     * cleared and then replaced by the returned object.
     */
    public void refreshLista() throws JSONException {
        lista_operazioni.clear();
        // The window setting is passed negated, as described on WBS_SHOW_LISTE_OPERAZIONI.
        lista_operazioni = FXMLDocumentController.ricerca.refreshListaOperazioni("EV", -WBS_SHOW_LISTE_OPERAZIONI);
        table_operazioni.setItems(lista_operazioni);
    }
    
    @FXML
    void btnCheckMexalDoc(ActionEvent event) {
        try {
            //prendo la riga selezionata
            ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
            if (oper != null) {
                //cerco i documenti mx della riga selezionata
                List<String> strSQL = new ArrayList();
                List<String> tipoSQL = new ArrayList();
                List<Boolean> lastID = new ArrayList();
                strSQL = new ArrayList();
                tipoSQL = new ArrayList();
                lastID = new ArrayList();
                lastID.add(false);
                // The id is an int from the selected row, so concatenating it into the query
                // cannot inject text.
                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper=" + oper.getColumn_id());
                tipoSQL.add("select");
                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                // Database requests go through the socket helper with the "dbInteraction#@" prefix
                // followed by the JSON built just above; any answer containing "#ERR:" is shown as
                // an error.
                String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                //controllo risultato
                if (!data_select.contains("#ERR:")) {
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    //stampo il risultato del controllo su mexal
                    List<String> stringa = new ArrayList();
                    for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        // Each document becomes one line of sigla, series/number and the date
                        // turned to day-month-year: sigla "AB", series 1 and number 25 give "AB
                        // 1/25 " followed by the date.
                        stringa.add(rec.getString("mx_doc_sigla") + " " + rec.getInt("mx_doc_ser") + "/" + rec.getInt("mx_doc_num") + " " + FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data"))+"\n");
                    }
                    // The list's toString is stripped of brackets and commas to leave one document
                    // per line, so any comma inside a document field is removed as well.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION, "INFORMAZIONE", "Documenti collegati su Mexal", stringa.toString().replace("[", "").replace("]", "").replace(",", "").trim());
                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }
            }
        } catch (JSONException | ParseException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
    }
    
    
    
    @FXML
    void btnAddCarico3(ActionEvent event) {
        try {
            List<Integer> id_vasca = new ArrayList();
            // Vats of the first outgoing table whose entered litres equal their whole stock will
            // be empty after this operation, so their ids are added to the search filter as
            // candidates.
            for (int i = 0; i < lista_1.size(); i++) {
                double val = lista_1.get(i).getColumn_giacenza();
                double val2 = lista_1.get(i).getColumn_qtaL();
                if (val == val2) {
                    id_vasca.add(lista_1.get(i).getColumn_id());
                }
            }
            String prodotto = editText_prodotto3.getText().trim();
            if (!prodotto.equals("")) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Vasca");
                stage.setScene(new Scene((Pane) loader.load()));
                SearchVasca c2 = loader.getController();
                HashMap map = FXMLDocumentController.util.getParameters();
                // A fresh value is read from the parameters here instead of using the field set in
                // initialize.
                boolean GESTIONE_VASCHE = (boolean) map.get("GESTIONE_VASCHE");
                if (GESTIONE_VASCHE == true) {
                    // The first filter accepts empty vats plus the ones collected above: ids 4 and
                    // 9 give " WHERE giacenza=0  OR id=4  OR id=9 ".
                    String src = " WHERE giacenza=0 ";
                    for (int i = 0; i < id_vasca.size(); i++) {
                        src += " OR id=" + id_vasca.get(i) + " ";
                    }
                    // The second filter keeps vats with free room that either hold the same
                    // product as single vats or are group vats; the product code is escaped before
                    // going inside the quotes.
                    c2.setSearch(src, " WHERE ((residuo>0 AND a.cod_tipo_vino='" + escapeSqlLiteral(prodotto) + "' AND  a.flg_gruppo=0) OR (residuo>0 AND a.flg_gruppo=1)) GROUP BY codice_vaso ");
                } else {
                    // Without vat management the search lists every vat grouped by code, with no
                    // stock or product filter.
                    c2.setSearch(" GROUP BY codice_vaso ", "");
                }
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);
                stage.showAndWait();
                // The search controller's getters are read after the modal dialog closes; an empty
                // code means the dialog was closed without a choice.
                String codiceV = c2.getCodice();
                String descrV = c2.getDescrizione();
                Double capacitaV = c2.getCapacita();
                Double residuoV = c2.getResiduo();
                Double giacenzaV = c2.getGiacenza();
                int idV = c2.getID();
                if (!codiceV.equals("")) {
                    int s = 0;
                    // Duplicates are checked against the codes in the first outgoing table; a vat
                    // found there is refused with an information toast.
                    for (int i = 0; i < lista_1.size(); i++) {
                        if (lista_1.get(i).getColumn_codiceVasca().equals(codiceV)) {
                            s++;
                        }
                    }
                    if (s == 0) {
                        boolean re = true;
                        boolean rer = false;
                        for (int i = 0; i < lista_1.size(); i++) {
                            if (lista_1.get(i).getColumn_codiceVasca().equals(codiceV)) {
                                rer = true;
                            }
                        }
                        if (rer == false) {
                            // The new incoming row starts with zero litres and zero kilograms and
                            // the sent flag on; quantities are entered afterwards in the editable
                            // cells.
                            lista_3.add(new ColumnTablePoolCompleta(idV, prodotto, prodotto, codiceV, descrV, giacenzaV, residuoV,
                                    codiceV, codiceV, codiceV, codiceV, null, 0,0, re, codiceV, codiceV,
                                    null, null, prodotto, descrV, prodotto, 0D, codiceV, codiceV, codiceV, codiceV, codiceV, codiceV, "", "", "",capacitaV));
                        } else {
                            for (int i = 0; i < lista_1.size(); i++) {
                                if (lista_1.get(i).getColumn_codiceVasca().equals(codiceV)) {
                                    giacenzaV = giacenzaV - lista_1.get(i).getColumn_qtaL();
                                    double residuo = FXMLDocumentController.util.MyMathRound(((residuoV * 100) + lista_1.get(i).getColumn_qtaL()) / 100, 3);
                                    lista_3.add(new ColumnTablePoolCompleta(idV, prodotto, prodotto, codiceV, descrV, giacenzaV, residuo,
                                            codiceV, codiceV, codiceV, codiceV, null, 0,0, re, codiceV, codiceV,
                                            null, null, prodotto, descrV, prodotto, 0D, codiceV, codiceV, codiceV, codiceV, codiceV, codiceV, "", "", "",capacitaV));
                                }
                            }
                        }
                        // setItems with the same list keeps the table bound to lista_3; the added
                        // row is already visible through the observable list.
                        table_3.setItems(lista_3);
                    } else {
                        FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                    }
                }
            }
        } catch (IOException | URISyntaxException | JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    @FXML
    void btnAddScarico1(ActionEvent event) {
        try {
            String prodotto = editText_prodotto1.getText().trim();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Vasca");
            stage.setScene(new Scene((Pane) loader.load()));
            SearchVasca c2 = loader.getController();
            HashMap lis = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            if (GESTIONE_VASCHE == true) {
                // With vat management only vats holding stock of this product are offered; an
                // empty product code matches only vats whose cod_tipo_vino is empty.
                c2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='" + escapeSqlLiteral(prodotto) + "' ");
            } else {
                c2.setSearch(" GROUP BY codice_vaso ", "");
            }
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            String codiceV = c2.getCodice();
            String descrV = c2.getDescrizione();
            Double capacitaV = c2.getCapacita();
            Double residuoV = c2.getResiduo();
            Double giacenzaV = c2.getGiacenza();
            int idV = c2.getID();
            // Closing the dialog without a choice returns an empty code and adds nothing.
            if (!codiceV.equals("")) {
                int s = 0;
                for (int i = 0; i < lista_1.size(); i++) {
                    if (lista_1.get(i).getColumn_codiceVasca().equals(codiceV)) {
                        s++;
                    }
                }
                if (s == 0) {
                    // The row starts with both quantities at MyMathRound(0, 3) and the sent flag
                    // on, so salva sums zero for it until a cell is edited.
                    lista_1.add(new ColumnTablePoolCompleta(idV, prodotto, "", codiceV, descrV, giacenzaV, residuoV,
                            "",  "", "", "", null, FXMLDocumentController.util.MyMathRound(0, 3),FXMLDocumentController.util.MyMathRound(0, 3), true, "", "",
                            null, null, "", "", "", 0D, "", "", "", "", "", "", "", "", "",capacitaV));
                    table_1.setItems(lista_1);
                } else {
                    FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                }
            }
        } catch (IOException | JSONException | URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    @FXML
    void btnAddScarico2(ActionEvent event) {
        try {
            String prodotto = editText_prodotto2.getText().trim();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Vasca");
            stage.setScene(new Scene((Pane) loader.load()));
            SearchVasca c2 = loader.getController();
            HashMap lis = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            if (GESTIONE_VASCHE == true) {
                c2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='" + escapeSqlLiteral(prodotto) + "' ");
            } else {
                c2.setSearch(" GROUP BY codice_vaso ", "");
            }
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            String codiceV = c2.getCodice();
            String descrV = c2.getDescrizione();
            Double capacitaV = c2.getCapacita();
            Double residuoV = c2.getResiduo();
            Double giacenzaV = c2.getGiacenza();
            int idV = c2.getID();
            // A vat code already present in lista_2 is refused; the same vat may still appear in
            // the other tables.
            if (!codiceV.equals("")) {
                int s = 0;
                for (int i = 0; i < lista_2.size(); i++) {
                    if (lista_2.get(i).getColumn_codiceVasca().equals(codiceV)) {
                        s++;
                    }
                }
                if (s == 0) {
                    lista_2.add(new ColumnTablePoolCompleta(idV, prodotto, "", codiceV, descrV, giacenzaV, residuoV,
                            "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0, 3),FXMLDocumentController.util.MyMathRound(0, 3), true, "", "",
                            null, null, "", "", "", 0D, "", "", "", "", "", "", "", "", "",capacitaV));
                    table_2.setItems(lista_2);
                } else {
                    FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                }
            }
        } catch (IOException | JSONException | URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    @FXML
    void btnCrea(ActionEvent event) {
        try {
            String prodotto1 = editText_prodotto1.getText().trim();
            if (!prodotto1.equals("")) {
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent rootLayout = fxmlLoader.load();
                Scene scene = new Scene(rootLayout);
                Stage stage = new Stage();
                stage.setTitle("ANAGRAFICA PRODOTTI");
                stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/vin/images/registry.png")));
                stage.setScene(scene);
                AnagProdottiController controller = fxmlLoader.getController();
                controller.setMyPrimaryStage(stage);
                // setTipoVinoCrea receives the first outgoing code so the registry can build the
                // new product from it.
                controller.setTipoVinoCrea(prodotto1);
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setMaximized(true);
                stage.setResizable(true);
                // The registry stage is modal and showAndWait blocks, so the getters below read
                // what the user left when closing it.
                stage.showAndWait();
                stage.close();
                String codice = controller.getCodiceTipoVino();
                controller.getAttocert();
                // A returned code fills the incoming product fields and locks them; an empty one
                // clears them and makes the code typable again.
                if (!codice.equals("")) {
                    //setto il nuovo campo inserito
                    editText_prodotto3.setText(codice);
                    editText_prodottodescr3.setText(controller.getDescrizioneTipoVino());
                    editText_prodotto3.setEditable(false);
                } else {
                    //svuoto i campi
                    editText_prodotto3.setText("");
                    editText_prodottodescr3.setText("");
                    editText_prodotto3.setEditable(true);
                }
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }

    }

    @FXML
    void btnDelete2(ActionEvent event) {
        int idriga = table_2.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            // Removing from the backing list updates the table; the setItems and refresh calls
            // that follow redraw it with the same list.
            lista_2.remove(idriga);
            table_2.setItems(lista_2);
            table_2.refresh();
        }
    }

    @FXML
    void btnDelete1(ActionEvent event) {
        int idriga = table_1.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_1.remove(idriga);
            table_1.setItems(lista_1);
            table_1.refresh();
        }
    }

    @FXML
    void btnDelete3(ActionEvent event) {
        int idriga = table_3.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_3.remove(idriga);
            table_3.setItems(lista_3);
            table_3.refresh();
        }
    }

    /**
     * Runs once after FXML injection: reads the parameters, binds every column to its row
     * property, installs editable cells and their commit handlers, clears the form, loads the
     * operation list and adds the product search listeners. Any exception stops the remaining
     * setup and is shown in an alert.
     */
    public void initialize(URL url, ResourceBundle rb) {
        try {
            // The casts unbox map values, so a missing GESTIONE_VASCHE or KG_ROUNDUP key throws
            // NullPointerException and the rest of the setup is skipped.
            HashMap lis = FXMLDocumentController.util.getParameters();
            GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            KG_ROUNDUP=(boolean) lis.get("KG_ROUNDUP");
            WBS_SHOW_LISTE_OPERAZIONI = (Integer) lis.get("WBS_SHOW_LISTE_OPERAZIONI");
            //operazione
            checked.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Boolean>("checked"));
            column_id.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Integer>("column_id"));
            column_data.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_data"));
            column_operazione.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_operazione"));
            column_codicetipovino.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_codicetipovino"));
            column_qta.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Double>("column_qta"));
            column_progressivo.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Integer>("column_progressivo"));
            // The selection column uses CheckBoxTableCell from vin.Class rather than JavaFX's
            // class of the same name.
            checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                @Override
                public TableCell<ColumnTableOperazioniCantina, Boolean> call(
                        TableColumn<ColumnTableOperazioniCantina, Boolean> p) {
                    return new CheckBoxTableCell();
                }
            });
            //imposta tabella 1
            column_id1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
            column_codice1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
            column_descrizione1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_descrVasca"));
            column_giacenza1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza"));
            column_residuo1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_residuo"));
            column_qtaL1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));
            column_qtaKg1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
            column_invio1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));
            column_capacita1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_capacita"));
            
            //imposta tabella2
            column_id2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
            column_codice2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
            column_descrizione2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_descrVasca"));
            column_giacenza2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza"));
            column_residuo2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_residuo"));
            column_qtaL2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));
            column_qtaKg2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
            column_invio2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));
            column_capacita2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_capacita"));
            //imposta tabella3
            column_capacita3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_capacita"));
            column_invio3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));
            column_codice3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
            column_descrizione3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_descrVasca"));
            column_id3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
            column_giacenza3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza"));
            column_residuo3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_residuo"));
            column_qtaL3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));
            column_qtaKg3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
            
            // A single callback instance serves all three sent-flag columns; it creates a new
            // EditingCellBoolean for every cell the table asks for.
            final Callback<TableColumn<ColumnTablePoolCompleta, Boolean>,
                    TableCell<ColumnTablePoolCompleta, Boolean>> invioflag
                    = new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellBoolean();
                }
            };
            // Outgoing tables use EditingCellDoubleScarico3 cells, whose committed values reach
            // scaricoControlloKg or scaricoControlloL.
            final Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> scarico = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellDoubleScarico3("");
                }
            };
            // The incoming table uses EditingCellDoubleCarico3 cells, whose committed values reach
            // caricoControlloKg or caricoControlloL.
            final Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> carico = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellDoubleCarico3("");
                }
            };
            final Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> lotto = new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellDoubleString();
                }
            };
            // Without vat management the stock and free room columns mean nothing to the user, so
            // they are hidden in all three tables; the values remain on the rows.
            if (GESTIONE_VASCHE == false) {
                column_giacenza1.setVisible(false);
                column_giacenza2.setVisible(false);
                column_giacenza3.setVisible(false);
                column_residuo2.setVisible(false);
                column_residuo1.setVisible(false);
                column_residuo3.setVisible(false);
            }
            // The form is cleared before the text listeners below are attached, so emptying the
            // product fields here cannot open any search dialog.
            editText_prodotto1.setEditable(true);editText_prodotto2.setEditable(true);editText_prodotto3.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();
            //PRODOTTO IN USCITA
            column_invio1.setCellFactory(invioflag);
            // The sent flag is stored on the row as committed, with no checks.
            column_invio1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                    t.getTableView().getItems().get(
                            t.getTablePosition().getRow()).setColumn_invio(t.getNewValue());
                }
            });
            // Kilogram cells of the first outgoing table are limited by stock through
            // scaricoControlloKg.
            column_qtaKg1.setCellFactory(scarico);
            column_qtaKg1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    // Exceptions from the check are caught and dropped, so a failed lookup leaves
                    // the row as it was with no message.
                    try {
                        scaricoControlloKg(t);
                    } catch (Exception e) {
                       
                    }
                }
            });
            // Litre cells of the first outgoing table go through scaricoControlloL, which stores
            // the typed litres and derives kilograms.
            column_qtaL1.setCellFactory(scarico);
            column_qtaL1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        scaricoControlloL(t);
                    } catch (Exception e) {
                        
                    }
                }
            });
            //PRODOTTO IN USCITA2
            column_invio2.setCellFactory(invioflag);
            column_invio2.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                    t.getTableView().getItems().get(
                            t.getTablePosition().getRow()).setColumn_invio(t.getNewValue());
                }
            });
            // The second outgoing table is wired exactly like the first, with stock as the limit.
            column_qtaKg2.setCellFactory(scarico);
            column_qtaKg2.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        scaricoControlloKg(t);
                    } catch (Exception e) {
                       
                    }
                }
            });
            column_qtaL2.setCellFactory(scarico);
            column_qtaL2.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        scaricoControlloL(t);
                    } catch (Exception e) {
                      
                    }
                }
            });
            column_invio3.setCellFactory(invioflag);
            column_invio3.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                    t.getTableView().getItems().get(
                            t.getTablePosition().getRow()).setColumn_invio(t.getNewValue());
                }
            });
            // The incoming table is limited by free room instead of stock, through the carico
            // handlers.
            column_qtaKg3.setCellFactory(carico);
            column_qtaKg3.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        caricoControlloKg(t);
                    } catch (Exception e) {
                      
                    }
                }
            });
            column_qtaL3.setCellFactory(carico);
            column_qtaL3.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        caricoControlloL(t);
                    } catch (Exception e) {
                       
                    }
                }
            });
            //imposto il datepicker
            dtp_dataoper.setValue(LocalDate.now());
            // Notes are limited to 250 characters by the shared text limiter.
            FXMLDocumentController.util.addTextLimiter(note_aprt, 250);
            //alla prima lettera digitata apro la ricerca prodotto
            editText_prodotto1.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            try {
                // Only a change to exactly one character triggers the search; clearing the field
                // (new text "") and setting longer codes programmatically pass through without
                // opening it.
                if (!newValue.equals("") && newValue.length() == 1) {
                    String prodotto = editText_prodotto1.getText().trim();
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Prodotto");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchProdottoPool c2 = loader.getController();
                    if (GESTIONE_VASCHE == true) {
                        // Both filters keep only products with sian_cod_stato_fisico 1 in the
                        // listed category codes; the third argument is ">0" with vat management
                        // and empty otherwise.
                        c2.setSearch(newValue, " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)>=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21) )", ">0");
                    } else {
                        c2.setSearch(newValue, " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)>=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21) )", "");
                    }
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    // The search is modal and blocks here until closed; the results are read
                    // afterwards.
                    stage.showAndWait();
                    String codice = c2.getCodice();
                    String descr = c2.getDesString();
                    c2.getAttoCert();
                    c2.getAnno();
                    c2.getCapacita();
                    c2.getID();
                    if (!codice.equals("")) {
                        editText_prodottodescr1.setText(descr);
                        // Setting the chosen code fires this listener again, but it returns at
                        // once unless the code is a single character.
                        editText_prodotto1.setText(codice);
                        editText_prodotto1.setEditable(false);
                    } else {
                        // Cancelling empties both fields and leaves the code typable, so typing a
                        // character opens the search again.
                        editText_prodottodescr1.setText("");
                        editText_prodotto1.setText("");
                        editText_prodotto1.setEditable(true);
                    }
                    stage.close();
                }
            } catch (Exception ex) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
            }
        });
            // Same flow for the second outgoing product, with its own category filter and the same
            // ">0" rule under vat management.
            editText_prodotto2.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            try {
                if (!newValue.equals("") && newValue.length() == 1) {
                    String prodotto = editText_prodotto2.getText().trim();
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Prodotto");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchProdottoPool c2 = loader.getController();
                    if (GESTIONE_VASCHE == true) {
                        c2.setSearch(newValue, " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=113) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=114) )", ">0");
                    } else {
                        c2.setSearch(newValue, " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=113) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=114) )", "");
                    }
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();
                    String codice = c2.getCodice();
                    String descr = c2.getDesString();
                    c2.getAttoCert();
                    c2.getStatoFisico();
                    c2.getAnno();
                    c2.getCapacita();
                    c2.getID();
                    if (!codice.equals("")) {                        
                        editText_prodotto2.setText(codice);
                        editText_prodotto2.setEditable(false);
                        editText_prodottodescr2.setText(descr);
                    } else {
                        editText_prodotto2.setText("");
                        editText_prodotto2.setEditable(true);
                        editText_prodottodescr2.setText("");
                    }
                    stage.close();
                }
            } catch (Exception ex) {
               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
            }
        });
            // Same flow for the incoming product; its filter has no vat-management variant and
            // always passes an empty third argument.
            editText_prodotto3.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            try {
                if (!newValue.equals("") && newValue.length() == 1) {
                    String prodotto = editText_prodotto3.getText().trim();
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Prodotto");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchProdottoPool c2 = loader.getController();
                    c2.setSearch(newValue, " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)>=14) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=20) )", "");
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();
                    String codice = c2.getCodice();
                    String descr = c2.getDesString();
                    c2.getAttoCert();
                    c2.getAnno();
                    c2.getCapacita();
                    c2.getID();
                    if (!codice.equals("")) {
                        editText_prodottodescr3.setText(descr);
                        editText_prodotto3.setText(codice);
                        editText_prodotto3.setEditable(false);
                    } else {
                        editText_prodottodescr3.setText("");
                        editText_prodotto3.setText("");
                        editText_prodotto3.setEditable(true);
                    }
                    stage.close();
                }
            } catch (Exception ex) {
               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
            }
        });
            //imposto le tabelle
            table_1.setItems(lista_1);
            table_3.setItems(lista_3);
            table_2.setItems(lista_2);
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Escapes a value before it is placed between single quotes in SQL text: backslashes are
     * doubled first, then quotes, so O'Neil becomes O''Neil and a\b becomes a\\b.
     */
    private static String escapeSqlLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Hides the sian id box and its label and sets the box back to "0", unticked.
     */
    public void clearCampi() {
        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        // insert_update parses this text with Integer.parseInt, so it must stay a number; "0"
        // means no sian id is attached.
        check_idSian.setText("0");
        check_idSian.setSelected(false);
    }

    /**
     * Saves the form: reads and sums the entered values, validates the three products, asks for
     * confirmation when an edited operation changes date, creates the outgoing and incoming
     * documents, and finally calls insert_update. Every early exit shows an alert and leaves the
     * form as it is.
     */
    public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {
        // Reset on every save so a confirmation given during an earlier save never carries over.
        controlIfChangeDate = false;
        String prodotto1 = "";
        String prodotto2 = "";
        String prodotto3 = "";
        String prodotto4 = "";
        String prodotto5 = "";
        String titoloalcoltot1 = "";
        String titoloalcolpot1 = "";
        String titoloalcoltot2 = "";
        String titoloalcoltot3 = "";
        String titoloalcoleff2 = "";
        String titoloalcoltot5 = "";
        String titoloalcolpot2 = "";
        String titoloalcolpot3 = "";
        String titoloalcolpot4 = "";
        String titoloalcolpot5 = "";
        String titoloalcoleff3 = "";
        String titoloalcoleff1 = "";
        String perc_igp1 = "";
        String perc_igp2 = "";
        String perc_igp5 = "";
        String perc_igp3 = "";
        String ente_cert1 = "";
        String num_prot1 = "";
        String data_ido1 = "";
        String ente_cert3 = "";
        String num_prot3 = "";
        String data_ido3 = "";
        String note_ = "";
        String data_operazione = "";
        String temp_double = "";
        double qtaL1 = 0, qtaKg1 = 0, qtaL2 = 0, qtaKg2 = 0, qtaL3 = 0, qtaKg3 = 0, qtaL4 = 0, qtaKg4 = 0, qtaL5 = 0, qtaKg5 = 0;
        String tenore_zucchero1 = "";
        String tenore_zucchero3 = "";
        String trattamenti3 = "";
        String altre_varieta1 = "";
        String altre_varieta3 = "";
        String esonero_deroga = "";
        String num_doc_giust = "";
        String data_doc_giust = "";
        //campi principali
        prodotto2 = editText_prodotto2.getText().trim();
        prodotto1 = editText_prodotto1.getText().trim();
        prodotto3 = editText_prodotto3.getText().trim();
        altre_varieta1 = editText_altrevarieta1.getText().trim();
        note_ = note_aprt.getText().trim();
        // With no date chosen the operation date stays "" and is passed on as such.
        LocalDate fty = dtp_dataoper.getValue();
        if (fty != null) {
            data_operazione = fty.toString();
        }
        perc_igp1 = editText_igp1.getText().trim();
        perc_igp3 = editText_igp3.getText().trim();
        titoloalcoleff2 = editText_titoloalcoleff2.getText().trim();
        titoloalcoltot2 = editText_titoloalcoltot2.getText().trim();
        titoloalcoleff1 = editText_titoloalcoleff1.getText().trim();
        titoloalcoleff3 = editText_titoloalcoleff3.getText().trim();
        titoloalcoltot1 = editText_titoloalcoltot1.getText().trim();
        titoloalcoltot3 = editText_titoloalcoltot3.getText().trim();
        // Totals per table are summed from the rows: two vats at 100 L and 50.5 L give qtaL1
        // 150.5, and kilograms are summed the same way.
        for (int i = 0; i < lista_1.size(); i++) {
            qtaKg1 += lista_1.get(i).getColumn_qtaKg();
            qtaL1 += lista_1.get(i).getColumn_qtaL();
        }
        for (int i = 0; i < lista_2.size(); i++) {
            qtaKg2 += lista_2.get(i).getColumn_qtaKg();
            qtaL2 += lista_2.get(i).getColumn_qtaL();
        }
        for (int i = 0; i < lista_3.size(); i++) {
            qtaKg3 += lista_3.get(i).getColumn_qtaKg();
            qtaL3 += lista_3.get(i).getColumn_qtaL();
        }
        //validazione
        String[] campi_vuoti = new String[30];
        int count = 0;
        if (prodotto1.equals("")) {
            campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante";
            count++;
        } else {
            // When the product lookup returns no record every field stays "", so classification,
            // physical state and oenological practice are all reported as missing.
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            String atto_cert = "", classificazione = "", codice_zona_viticola = "", pratica_enologica = "", stato_fisico = "";
            for (int j = 0; j < arr.length(); j++) {
                JSONObject obj = arr.getJSONObject(j);
                atto_cert = obj.getString("sian_atto_certificato");
                classificazione = obj.getString("sian_classificazione");
                codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                pratica_enologica = obj.getString("sian_pratiche_eno");
                stato_fisico = obj.getString("sian_cod_stato_fisico");
            }
            if (classificazione.equals("")) {
                campi_vuoti[count] = "(Prodotto scarico) Classificazione Campo bloccante";
                count++;
            }
            // Only physical state "1" is accepted, the same value the product search filters on.
            if (!stato_fisico.equals("1")) {
                campi_vuoti[count] = "(Prodotto scarico) Stato Fisico Campo bloccante";
                count++;
            }
            if (pratica_enologica.equals("")) {
                campi_vuoti[count] = "(Prodotto scarico) Pratica Enologica Campo bloccante";
                count++;
            }
        }
        if (prodotto3.equals("")) {
            campi_vuoti[count] = "(Prodotto Carico) Campo bloccante";
            count++;
        } else {
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
            JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            String atto_cert = "", classificazione = "", codice_zona_viticola = "", pratica_enologica = "", stato_fisico = "";
            for (int j = 0; j < arr.length(); j++) {
                JSONObject obj = arr.getJSONObject(j);
                atto_cert = obj.getString("sian_atto_certificato");
                classificazione = obj.getString("sian_classificazione");
                codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                pratica_enologica = obj.getString("sian_pratiche_eno");
                stato_fisico = obj.getString("sian_cod_stato_fisico");
            }
            if (!stato_fisico.equals("1")) {
                campi_vuoti[count] = "(Prodotto carico) Stato Fisico Campo bloccante";
                count++;
            }
            if (pratica_enologica.equals("")) {
                campi_vuoti[count] = "(Prodotto carico) Pratica Enologica Campo bloccante";
                count++;
            }
            if (classificazione.equals("")) {
                campi_vuoti[count] = "(Prodotto carico) Classificazione Campo bloccante";
                count++;
            }
        }
        // The second outgoing product is the only one whose quantity and effective alcohol are
        // checked here.
        if (prodotto2.equals("")) {
            campi_vuoti[count] = "(Prodotto Scarico2) Campo bloccante";
            count++;
        } else {
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
            JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            String atto_cert = "", classificazione = "", codice_zona_viticola = "", pratica_enologica = "", stato_fisico = "";
            for (int j = 0; j < arr.length(); j++) {
                JSONObject obj = arr.getJSONObject(j);
                atto_cert = obj.getString("sian_atto_certificato");
                classificazione = obj.getString("sian_classificazione");
                codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                pratica_enologica = obj.getString("sian_pratiche_eno");
                stato_fisico = obj.getString("sian_cod_stato_fisico");
            }
            // The comparison is literal: "0.0" is rejected but "0" or "0.00" pass.
            if (titoloalcoleff2.equals("") || titoloalcoleff2.equals("0.0")) {
                campi_vuoti[count] = "(Prodotto scarico2) Titolo Alcol Eff Campo bloccante";
                count++;
            }
            // The second outgoing total in kilograms must be above zero; litres are not checked.
            if (qtaKg2 <= 0) {
                campi_vuoti[count] = "(Prodotto scarico2) Qta Campo bloccante";
                count++;
            }
        }
        // toString on a missing key throws NullPointerException, which leaves salva and is logged
        // by btnSalvaMovimento.
        HashMap lis = FXMLDocumentController.util.getParameters();
        String MEXAL_COLLEGAMENTO = lis.get("MEXAL_COLLEGAMENTO").toString();
        String MEXAL_COLLEGAMENTO_PRODOTTO_CONF = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String MEXAL_PRODUZIONE = lis.get("MEXAL_PRODUZIONE").toString();
        boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
        String resulT = "";
        // For an edited operation, an unticked sian box together with a changed date asks for the
        // word PROCEDI; typing it sets controlIfChangeDate so insert_update clears the sian id.
        if (flag_modifica == true) {
            boolean trap=check_idSian.isSelected();
            // util.checkIFSameDate compares the stored date of idRowSelected with the date now in
            // the form.
            boolean dater=FXMLDocumentController.util.checkIFSameDate(idRowSelected,data_operazione);
            if(trap==false && dater==false){
                TextInputDialog dialogim = new TextInputDialog("");
                dialogim.setTitle("SICUREZZA");
                dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                dialogim.setContentText("Password (PROCEDI):");
                Optional<String> resultim = dialogim.showAndWait();
                if (resultim.isPresent()) {
                    // Only the exact word after trimming counts; cancelling or typing anything
                    // else does not stop the save, it just keeps controlIfChangeDate false.
                    if(resultim.get().trim().trim().equals("PROCEDI")){
                        controlIfChangeDate=true;
                    }
                }
            }
        }
        
        // Messages are written from index 0 upward, so an empty first slot means validation found
        // nothing.
        if (campi_vuoti[0] != null) {
            StringBuilder builder = new StringBuilder();
            for (String s : campi_vuoti) {
                if (s != null) {
                    builder.append(s + "\r\n");
                }
            }
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
        } else {
            String ret = "";
            resulT = "";
            // A new list per save, so documents from an earlier save are never deleted or stored
            // again.
            docsMX = new ArrayList();
            //prendo la lista che conterrà l'elenco dei prodotti
            List<String> prodotto = new ArrayList();
            List<Double> qta = new ArrayList();
            List<String> lotto = new ArrayList();
            List<Double> lotto_qta = new ArrayList();
            // Nothing is created unless the server answers "STARTED" to the status request; any
            // other answer ends in the alert at the end.
            String shakeron = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER#@STATUS");
            if (shakeron.equals("STARTED")) {
                String stato_fisico = "";
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                double massa = 0, volume_nominale = 0;
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }
                //verificare se il valore è collegato a mexal
                resulT=FXMLDocumentController.sk1Comm.checkArtMexal(prodotto1);
                if(resulT.contains("#ERR:")){
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
                    return;
                }
                // A non-numeric answer that lacks "#ERR:" makes parseInt throw, ending the save
                // through btnSalvaMovimento's catch.
                int collegato = Integer.parseInt(resulT);
                if (collegato > 0) {
                    int j = 0;
                    
                    // The grouping is ((density > 0 and unit kg) or unit l) and physical state
                    // "1": those products are sent in litres, every other linked product in
                    // kilograms.
                    if (((massa > 0) && (um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) && stato_fisico.equals("1")) {
                        prodotto.add(prodotto1);
                        qta.add(qtaL1);
                        lotto.add("");
                        lotto_qta.add(0.0);
                    } else {
                        prodotto.add(prodotto1);
                        qta.add(qtaKg1);
                        lotto.add("");
                        lotto_qta.add(0.0);
                    }
                }
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa = 0;
                volume_nominale = 0;
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }
                //verificare se il valore è collegato a mexal
                resulT=FXMLDocumentController.sk1Comm.checkArtMexal(prodotto2);
                if(resulT.contains("#ERR:")){
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
                    return;
                }
                int collegato1 = Integer.parseInt(resulT);
                if (collegato1 > 0) {
                    int j = 0;
                    
                    if (((massa > 0) && (um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) && stato_fisico.equals("1")) {
                        prodotto.add(prodotto2);
                        qta.add(qtaL2);
                        lotto.add("");
                        lotto_qta.add(0.0);
                    } else {
                        prodotto.add(prodotto2);
                        qta.add(qtaKg2);
                        lotto.add("");
                        lotto_qta.add(0.0);
                    }
                }
                // Both outgoing products, when linked, go into a single "SL" document; if neither
                // is linked no outgoing document is created.
                if (prodotto.size() > 0) {
                    //crea documento
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "EVAL", lotto, lotto_qta,idRowSelected);
                    // At this first creation docsMX holds no entry yet, so the loop deletes
                    // nothing; the same cleanup after the incoming document removes the outgoing
                    // one already created.
                    if (ret.contains("#ERR")) {
                        //rimuovi operazioni
                        for (int i = 0; i < docsMX.size(); i++) {
                            String[] si = new String[1];
                            int[] se = new int[1];
                            int[] nu = new int[1];
                            String[] da = new String[1];
                            String[] cl = new String[1];
                            String[] fields = docsMX.get(i).trim().split("\\|");
                            si[0] = fields[0];
                            se[0] = (int) Math.floor(Double.parseDouble(fields[1]));
                            nu[0] = (int) Math.floor(Double.parseDouble(fields[2]));
                            // The date field is yyyyMMdd and is rewritten as yyyy-MM-dd for the
                            // delete call: 20240105 becomes 2024-01-05.
                            String anno = fields[3].substring(0, 4);
                            String mese = fields[3].substring(4, 6);
                            String gg = fields[3].substring(6, 8);
                            da[0] = anno + "-" + mese + "-" + gg;
                            cl[0] = "";
                            String ret2 = FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);
                        }
                        // An error mentioning "Documento" gets an extra line asking to close the
                        // document left open and confirm again.
                        if (ret.contains("Documento")) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                        } else {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                        }
                        return;
                    } else {
                        //aggiungi lista operazioni
                        docsMX.add(ret);
                    }
                }
                // The same lists are reused for the incoming product, so they are emptied after
                // the outgoing document.
                prodotto.clear();
                qta.clear();
                lotto.clear();
                lotto_qta.clear();
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa = 0;
                volume_nominale = 0;
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }
                //verificare se il valore è collegato a mexal
                resulT=FXMLDocumentController.sk1Comm.checkArtMexal(prodotto3);
                // A failed link check for the incoming product deletes every document already
                // created in this save before stopping.
                if(resulT.contains("#ERR:")){
                    for (int i = 0; i < docsMX.size(); i++) {
                        String[] h = docsMX.get(i).split("\\|");
                        FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                                new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
                    }
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
                    return;
                }
                int collegato2 = Integer.parseInt(resulT);
                if (collegato2 > 0) {
                    int j = 0;
                    
                    if (((massa > 0) && (um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) && stato_fisico.equals("1")) {
                        prodotto.add(prodotto3);
                        qta.add(qtaL3);
                        lotto.add("");
                        lotto_qta.add(0.0);
                    } else {
                        prodotto.add(prodotto3);
                        qta.add(qtaKg3);
                        lotto.add("");
                        lotto_qta.add(0.0);
                    }
                }
                if (prodotto.size() > 0) {
                    // The incoming product goes into its own "CL" document, created only when it
                    // is linked.
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR", "EVAL", lotto, lotto_qta,idRowSelected);
                    if (ret.contains("#ERR")) {
                        //rimuovi operazioni 
                        for (int i = 0; i < docsMX.size(); i++) {
                            String[] si = new String[1];
                            int[] se = new int[1];
                            int[] nu = new int[1];
                            String[] da = new String[1];
                            String[] cl = new String[1];
                            String[] fields = docsMX.get(i).toString().split("\\|");
                            si[0] = fields[0];
                            se[0] = (int) Math.floor(Double.parseDouble(fields[1]));
                            nu[0] = (int) Math.floor(Double.parseDouble(fields[2]));
                            String anno = fields[3].substring(0, 4);
                            String mese = fields[3].substring(4, 6);
                            String gg = fields[3].substring(6, 8);
                            da[0] = anno + "-" + mese + "-" + gg;
                            cl[0] = "";
                            String ret2 = FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);
                        }
                        if (ret.contains("Documento")) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                        } else {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                        }
                        return;
                    } else {
                        //aggiungi lista operazioni
                        docsMX.add(ret);
                    }
                }
                // The database write runs only after both documents exist, so insert_update can
                // store their identifiers and delete them if the write fails.
                insert_update(data_operazione, prodotto1, prodotto2,
                        prodotto3, qtaKg1, qtaL1, qtaKg2, qtaL2, qtaKg3, qtaL3,
                        perc_igp1, titoloalcoltot1, titoloalcoleff1,
                        perc_igp3, titoloalcoltot3, titoloalcoleff3, note_,
                        altre_varieta1,titoloalcoleff2,titoloalcoltot2);
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
            }
        }
    }

    /**
     * Returns the form to a new operation: empties texts and row lists, sets today's date and
     * clears flag_modifica and idRowSelected. Editability of the product fields is left to the
     * callers.
     */
    public void resetta() {
        //ripulisco i campi
        note_aprt.setText("");
        // Emptying the product fields fires their listeners with "", which they ignore, so no
        // search opens here.
        editText_prodotto2.setText("");editText_prodotto1.setText("");editText_prodotto3.setText("");
        editText_prodottodescr2.setText("");editText_prodottodescr1.setText("");editText_prodottodescr3.setText("");
        editText_igp1.setText("");editText_igp3.setText("");
        editText_titoloalcoleff1.setText("");editText_titoloalcoltot1.setText("");
        editText_titoloalcoltot2.setText("");
        editText_titoloalcoleff3.setText("");editText_titoloalcoltot3.setText("");
        editText_titoloalcoleff2.setText("");
        editText_altrevarieta1.setText("");
        
        // Clearing the edit state here means any later save creates a new operation instead of
        // replacing one.
        flag_modifica = false;
        dtp_dataoper.setValue(LocalDate.now());
        idRowSelected = 0;

        lista_1.clear();
        lista_2.clear();
        lista_3.clear();
    }

    /**
     * Loads a saved operation into the form: the sian id and its date into the checkbox, then each
     * movement into the matching product section with its vat rows. flag_modifica is set only when
     * every movement loaded.
     */
    public void modifica(int rowID) throws JSONException {
        //reset prima di iniziare
        try{
        HashMap lis = FXMLDocumentController.util.getParameters();
        String MEXAL_COLLEGAMENTO = lis.get("MEXAL_COLLEGAMENTO").toString();
        String MEXAL_COLLEGAMENTO_PRODOTTO_CONF = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String MEXAL_PRODUZIONE = lis.get("MEXAL_PRODUZIONE").toString();
        boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
        // resetta zeroes idRowSelected, so the id is assigned right after it.
        resetta();
        idRowSelected = rowID;
        int id_mov = 0;
        List<String> tipoSQL = new ArrayList();
        List<String> strSQL = new ArrayList();
        List<Integer> lenghtBidimensionalArray = new ArrayList();
        List<Boolean> lastID = new ArrayList();
        String jsonReq = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;
        String ente_cert_vecchio = "";
        String ente_cert = "";
        lastID.add(false);
        String data_ido_vecchio = "";
        int id_sian = 0;
        String data_sian="";
        lastID.add(false);
            tipoSQL.add("select");
            // A zero date is turned into SQL NULL so the checkbox rules below see "null" rather
            // than "0000-00-00".
            strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id=" + idRowSelected + "");
            jsonReq = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + jsonReq);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    //prendo id_sian
                    id_sian = rec.getInt("invio_sian_id");
                    data_sian=rec.getString("invio_sian_data");
                }
                // A sian id above 0 shows the box with the id as its text; it is ticked only when
                // the stored date is neither empty, the zero date nor "null".
                if (id_sian > 0) {
                    label_Sian.setVisible(true);
                    check_idSian.setVisible(true);
                    check_idSian.setText(id_sian + "");
                    if(data_sian.equals("")){
                            check_idSian.setSelected(false);
                        }else{
                            if(!data_sian.equals("0000-00-00")){
                                if(data_sian.equals("null")){
                                    check_idSian.setSelected(false);
                                }else{
                                    check_idSian.setSelected(true);
                                }
                            }else{
                                check_idSian.setSelected(false);
                            }
                        }
                } else {
                    check_idSian.setSelected(false);
                    check_idSian.setText("0");
                    label_Sian.setVisible(false);
                    check_idSian.setVisible(false);
                }
                tipoSQL = new ArrayList();
                strSQL = new ArrayList();
                lenghtBidimensionalArray = new ArrayList();
                lastID = new ArrayList();
                lastID.add(false);
                tipoSQL.add("select");
                // One row per movement of the operation; the conditions on z in the WHERE clause
                // also drop movements whose product has no registry row for the current globals.
                strSQL.add("" +
                        "SELECT b.altre_varieta,b.trattamenti,u.DESCRIZIONE AS descr_trattamenti,h.descrizione AS descr_cod_esonero_deroga,"
                        + "f.DESCRIZIONE AS descr_tenore_zucchero,"
                        + "z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,"
                        + "b.tenore_zucchero,z.sian_massa_volumica,b.perc_igp,b.titolo_alcol_tot,"
                        + "b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,z.descrizione,"
                        + "b.cod_stato_fisico,z.codice,b.id,b.tipo_mov,b.cod_tipo_vino,"
                        + "b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,"
                        + "b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume,"
                        + "b.metodope,t.DESCRIZIONE AS descr_metodope "
                        + "FROM c_operazioni AS a "
                        + "LEFT JOIN c_movimenti AS b ON b.id_oper=a.id "
                        + "LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino "
                        + "AND z.azienda=b.azienda "
                        + "AND z.sotto_az=b.sotto_az "
                        + "AND z.icqrf=b.icqrf "
                        + "LEFT JOIN sian_t_tenore_zuccheri AS f ON b.tenore_zucchero=f.CODICE "
                        + "LEFT JOIN sian_t_causale_obbligo_deroga AS h ON a.cod_esonero_deroga=h.codice "
                        + "LEFT JOIN sian_t_metodo_pratiche_enologiche AS t ON b.metodope=t.CODICE "
                        + "LEFT JOIN sian_t_trattamenti AS u ON b.trattamenti=u.CODICE WHERE a.id=" + idRowSelected + " "
                        + "AND z.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                        + "AND z.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                        + "AND z.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' "
                        + "AND z.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
                jsonReq = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + jsonReq);
                if (!data_select.contains("#ERR:")) {
                    arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    String tipo_mov = "", cod_stato_fisico = "", num_prot = "", prodotto = "",
                            tipovino_car = "", prod_stato = "", descrizione = "", percigp = "",
                            titolo_alcol_tot = "", titolo_alcol_pot = "", titolo_alcol_eff = "",
                            data_ido = "", note = "", prodottoMexal = "";
                    id_mov = 0;
                    double qta_mov = 0, litri = 0;
                    String prodottoS = "", trattamenti = "", esonero_deroga = "",
                            tenore_zucchero = "", descr_tenore_zucchero = "", prodottodescr = "",
                            data_documento_giust = "", num_doc_giust = "", cod_prod_mx = "", atto_cert = "";
                    String data_oper = "";
                    String altre_varieta = "";
                    String descr_esonero = "", descr_trattamenti = "", descr_metodope = "";
                    double massa = 0;
                    // A JSON error on any movement shows an alert and returns, leaving
                    // flag_modifica false so a later save creates a new operation.
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            tipo_mov = rec.getString("tipo_mov");
                            
                            prod_stato = rec.getString("prod_stato");
                            descrizione = rec.getString("descrizione");
                            cod_prod_mx = rec.getString("cod_prod_mx");
                            percigp = rec.getString("perc_igp");
                            qta_mov = rec.getDouble("qta");
                            litri = rec.getDouble("litri");
                            titolo_alcol_pot = rec.getString("titolo_alcol_pot");
                            titolo_alcol_tot = rec.getString("titolo_alcol_tot");
                            titolo_alcol_eff = rec.getString("titolo_alcol_eff");
                            id_mov = rec.getInt("id");
                            atto_cert = rec.getString("sian_atto_certificato");
                            num_prot = rec.getString("num_prot_ido");
                            ente_cert = rec.getString("ente_cert");
                            // Replacing "null" turns a missing date into "" but also removes those
                            // four letters anywhere in the value.
                            data_ido = rec.getString("data_ido").replace("null", "");
                            data_oper = rec.getString("data_oper");
                            percigp = rec.getString("perc_igp");
                            prodotto = rec.getString("cod_tipo_vino");
                            prodottodescr = rec.getString("descrizione");
                            // Only products in kg turn litres into kg through the density, as the entry handlers do.
                            massa = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto)).toLowerCase().equals("kg") ? rec.getDouble("sian_massa_volumica") : 0;
                            tenore_zucchero = rec.getString("tenore_zucchero");
                            descr_tenore_zucchero = rec.getString("descr_tenore_zucchero");
                            esonero_deroga = rec.getString("cod_esonero_deroga");
                            descr_esonero = rec.getString("descr_cod_esonero_deroga");
                            trattamenti = rec.getString("trattamenti").replace("null", "");
                            descr_trattamenti = rec.getString("descr_trattamenti").replace("null", "");
                            data_documento_giust = rec.getString("data_doc_giustificativo").replace("null", "");
                            num_doc_giust = rec.getString("numero_doc_giustificativo").replace("null", "");
                            note = rec.getString("note").replace("null", "");
                            altre_varieta = rec.getString("altre_varieta").replace("null", "");
                            descr_metodope = rec.getString("descr_metodope").replace("null", "");
                            note_aprt.setText(note);
                            // LocalDate.parse accepts only yyyy-MM-dd; any other text throws an
                            // unchecked exception that leaves modifica and is logged by
                            // modificaMovimentazione.
                            if (!data_oper.equals("")) {
                                dtp_dataoper.setValue(LocalDate.parse(data_oper));
                            }
                            // Movement type "S" with prod_stato "B" fills the first outgoing
                            // section, "S" with "I1" the second, and "C" with "F" the incoming
                            // one; other pairs are skipped.
                            if (tipo_mov.equals("S") && prod_stato.equals("B")) {
                                //SCARICO
                                editText_igp1.setText(percigp);
                                editText_titoloalcoltot1.setText(titolo_alcol_tot);
                                editText_titoloalcoleff1.setText(titolo_alcol_eff);
                                editText_altrevarieta1.setText(altre_varieta);
                                editText_prodotto1.setText(prodotto);
                                editText_prodottodescr1.setText(descrizione);
                                tipoSQL = new ArrayList();
                                strSQL = new ArrayList();
                                lastID = new ArrayList();
                                lastID.add(false);
                                // Reads the vat movements recorded for this movement, one row per
                                // vat code within the company keys.
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
                                        + "WHERE b.id_mov=" + id_mov + " "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b"
                                );
                                tipoSQL.add("select");
                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                                if (!data_select.contains("#ERR:")) {
                                    double qta = 0;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    if (arrayo.length() > 0) {
                                        for (int k = 0; k < arrayo.length(); k++) {
                                            try {
                                                JSONObject recr = arrayo.getJSONObject(k);
                                                // Outgoing vat movements are stored negative, so the
                                                // sign is flipped to show positive litres: -250
                                                // becomes 250.
                                                qta = recr.getDouble("qta_mov") * -1;
                                                int id = recr.getInt("id");
                                                double giacenza = 0;
                                                double residuo = 0;
                                                JSONArray array = null;
                                                // With vat management, group vats are matched also
                                                // on product, protocol number, certifying body and
                                                // date from the movement, while single vats match on
                                                // id alone.
                                                if (GESTIONE_VASCHE == true) {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='" + prodotto + "' AND num_prot_ido='" + num_prot + "' AND ente_cert='" + ente_cert + "' AND data_ido='" + data_ido + "' AND id=" + id + " AND flg_gruppo='1') OR (id=" + id + " AND flg_gruppo='0')  GROUP BY id ");
                                                } else {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                                }
                                                double capacita = recr.getDouble("capacita");
                                                // The last returned row gives stock and room; with
                                                // no rows both stay 0.
                                                for (int j = 0; j < array.length(); j++) {
                                                    JSONObject recd = array.getJSONObject(j);
                                                    //prendi dati vaso
                                                    int id_vaso = recd.getInt("id");
                                                    giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                    residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                                }
                                                boolean relbool = false;
                                                if (recr.getInt("flg_invio_sian") == 1) {
                                                    relbool = true;
                                                }
                                                double kg=0;
                                                // Kilograms are rebuilt from litres with the same
                                                // density rule as the cell handlers: 250 L at
                                                // density 0.9 gives 225.0 kg, and a density of 0 or
                                                // of 99 and more copies the litres.
                                                if (massa > 0 && massa < 99) {
                                                    kg = FXMLDocumentController.util.MyMathRound(qta * massa, 3);
                                                } else {
                                                    kg = qta;
                                                }
                                                double L=qta;
                                                boolean KG_ROUNDUP=(boolean) lis.get("KG_ROUNDUP");
                                                if(KG_ROUNDUP==true){
                                                    kg=FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }
                                                // The row carries the movement's alcohol and
                                                // percentage values and the stored cod_prod_mx, so a
                                                // later save writes them back.
                                                lista_1.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr, recr.getString("codice_vaso"),
                                                        recr.getString("descr_vaso"), giacenza, residuo, percigp,
                                                        titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(L, 3),FXMLDocumentController.util.MyMathRound(kg, 3),
                                                        relbool, "", "", null, null, cod_prod_mx, "", "", 0D, "", "", "", "", "", "", "", "", "",capacita));
                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                return;
                                            }
                                        }
                                    } else {
                                        //prendo la giacenza del prodotto
                                        JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                        double giacenza_back=0;
                                        for (int j = 0; j < ar.length(); j++) {
                                            JSONObject obj = ar.getJSONObject(j);
                                            giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                        }
                                        // The movement id stands in the row's id field, and the
                                        // stored litres and quantity are negated to show as
                                        // positive.
                                        lista_1.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr,
                                                "", "", giacenza_back, 0,
                                                percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(-litri, 3),FXMLDocumentController.util.MyMathRound(-qta_mov, 3),
                                                false, "", "", null, null, cod_prod_mx, "", "", 0D, "", "", "", "", "", "", "", "", "",0D));
                                    }
                                }
                            } else if (tipo_mov.equals("S") && prod_stato.equals("I1")) {
                                //SCARICO_BIS
                                editText_titoloalcoltot2.setText(titolo_alcol_tot);
                                editText_titoloalcoleff2.setText(titolo_alcol_eff);
                                editText_prodotto2.setText(prodotto);
                                editText_prodottodescr2.setText(descrizione);
                                tipoSQL = new ArrayList();
                                strSQL = new ArrayList();
                                lastID = new ArrayList();
                                lastID.add(false);
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
                                        + "WHERE b.id_mov=" + id_mov + " "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b"
                                );
                                tipoSQL.add("select");
                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                                if (!data_select.contains("#ERR:")) {
                                    double qta = 0;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    if (arrayo.length() > 0) {
                                        for (int k = 0; k < arrayo.length(); k++) {
                                            try {
                                                JSONObject recr = arrayo.getJSONObject(k);
                                                qta = recr.getDouble("qta_mov") * -1;
                                                int id = recr.getInt("id");
                                                double giacenza = 0;
                                                double residuo = 0;
                                                JSONArray array = null;
                                                if (GESTIONE_VASCHE == true) {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='" + prodotto + "' AND num_prot_ido='" + num_prot + "' AND ente_cert='" + ente_cert + "' AND data_ido='" + data_ido + "' AND id=" + id + " AND flg_gruppo='1') OR (id=" + id + " AND flg_gruppo='0')  GROUP BY id ");
                                                } else {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                                }
                                                double capacita = recr.getDouble("capacita");
                                                for (int j = 0; j < array.length(); j++) {
                                                    JSONObject recd = array.getJSONObject(j);
                                                    //prendi dati vaso
                                                    int id_vaso = recd.getInt("id");
                                                    giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                    residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                                }
                                                boolean relbool = false;
                                                if (recr.getInt("flg_invio_sian") == 1) {
                                                    relbool = true;
                                                }
                                                double kg=0;
                                                if (massa > 0 && massa < 99) {
                                                    kg = FXMLDocumentController.util.MyMathRound(qta * massa, 3);
                                                } else {
                                                    kg = qta;
                                                }
                                                double L=qta;
                                                boolean KG_ROUNDUP=(boolean) lis.get("KG_ROUNDUP");
                                                if(KG_ROUNDUP==true){
                                                    kg=FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }
                                                lista_2.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr, recr.getString("codice_vaso"),
                                                        recr.getString("descr_vaso"), giacenza, residuo, percigp,
                                                        titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(L, 3),FXMLDocumentController.util.MyMathRound(kg, 3),
                                                        relbool, "", "", null, null, cod_prod_mx, "", "", 0D, "", "", "", "", "", "", "", "", "",capacita));
                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                return;
                                            }
                                        }
                                    } else {
                                        //prendo la giacenza del prodotto
                                        JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                        double giacenza_back=0;
                                        for (int j = 0; j < ar.length(); j++) {
                                            JSONObject obj = ar.getJSONObject(j);
                                            giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                        }
                                        lista_2.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr,
                                                "", "", giacenza_back, 0,
                                                percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(-litri, 3),FXMLDocumentController.util.MyMathRound(-qta_mov, 3),
                                                false, "", "", null, null, cod_prod_mx, "", "", 0D, "", "", "", "", "", "", "", "", "",0D));
                                    }
                                }
                            } else if (tipo_mov.equals("C") && prod_stato.equals("F")) {
                                //CARICO
                                editText_prodotto3.setText(prodotto);
                                editText_prodottodescr3.setText(descrizione);
                                editText_igp3.setText(percigp);
                                editText_titoloalcoltot3.setText(titolo_alcol_tot);
                                editText_titoloalcoleff3.setText(titolo_alcol_eff);
                                tipoSQL = new ArrayList();
                                strSQL = new ArrayList();
                                lastID = new ArrayList();
                                lastID.add(false);
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
                                        + "WHERE b.id_mov=" + id_mov + " "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b"
                                );
                                tipoSQL.add("select");
                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                                if (!data_select.contains("#ERR:")) {
                                    double qta = 0;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    if (arrayo.length() > 0) {
                                        for (int k = 0; k < arrayo.length(); k++) {
                                            try {
                                                JSONObject recr = arrayo.getJSONObject(k);
                                                qta = recr.getDouble("qta_mov");
                                                int id = recr.getInt("id");
                                                double giacenza = 0;
                                                double residuo = 0;
                                                JSONArray array = null;
                                                if (GESTIONE_VASCHE == true) {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='" + prodotto + "' AND num_prot_ido='" + num_prot + "' AND ente_cert='" + ente_cert + "' AND data_ido='" + data_ido + "' AND id=" + id + " AND flg_gruppo='1') OR (id=" + id + " AND flg_gruppo='0')  GROUP BY id ");
                                                } else {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                                }
                                                double capacita = recr.getDouble("capacita");
                                                for (int j = 0; j < array.length(); j++) {
                                                    JSONObject recd = array.getJSONObject(j);
                                                    //prendi dati vaso
                                                    giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                    residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                                }
                                                boolean relbool = false;
                                                if (recr.getInt("flg_invio_sian") == 1) {
                                                    relbool = true;
                                                }
                                                double kg=0;
                                                if (massa > 0 && massa < 99) {
                                                    kg = FXMLDocumentController.util.MyMathRound(qta * massa, 3);
                                                } else {
                                                    kg = qta;
                                                }
                                                double L=qta;
                                                boolean KG_ROUNDUP=(boolean) lis.get("KG_ROUNDUP");
                                                if(KG_ROUNDUP==true){
                                                    kg=FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }
                                                lista_3.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr, recr.getString("codice_vaso"),
                                                        recr.getString("descr_vaso"), giacenza, residuo, percigp,
                                                        titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(L, 3),FXMLDocumentController.util.MyMathRound(kg, 3),
                                                        relbool, "", "", null, null, cod_prod_mx, "", "", 0D, "", "", "", "", "", "", "", "", "",capacita));
                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                return;
                                            }
                                        }
                                    } else {
                                        //prendo la giacenza del prodotto
                                        JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                        double giacenza_back=0;
                                        for (int j = 0; j < ar.length(); j++) {
                                            JSONObject obj = ar.getJSONObject(j);
                                            giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                        }
                                        // The fallback row for incoming movements keeps the stored
                                        // litres and quantity with their sign.
                                        lista_3.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr,
                                                "", "", giacenza_back, 0,
                                                percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(litri, 3),FXMLDocumentController.util.MyMathRound(qta_mov, 3),
                                                false, "", "", null, null, cod_prod_mx, "", "", 0D, "", "", "", "", "", "", "", "", "",0D));
                                    }
                                }
                            }
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                    }
                    // Set only after every movement is loaded, so a partial load does not switch
                    // the next save into replace mode.
                    flag_modifica = true;
                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
        } catch (IOException | URISyntaxException | JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    }

    /**
     * Builds every statement for the operation and sends them as one database request: an optional
     * DELETE of the edited operation, the operation header, one movement per product each followed
     * by its vat movements, the sian id update and one row per created document.
     */
    public void insert_update(String data_operazione,
            String prodotto1, String prodotto2, String prodotto3, double qtaKg1, double qtaL1,
            double qtaKg2, double qtaL2, double qtaKg3, double qtaL3, String percigp1, String titoloalcoltot1,
            String titoloalcoleff1, String percigp3, String titoloalcoltot3,
            String titoloalcolef3, String note, String altre_varieta1, 
            String titoloalcoleff2,String titoloalcoltot2) {
        try {
            int iterator = 0;
            Double litri = 0D;
            HashMap map = FXMLDocumentController.util.getParameters();
            boolean faivasi = Boolean.parseBoolean(map.get("SIAN_INVIO_VASI").toString());
            Double r = 0D;
            int iteratorVasca = 0;
            int iteratorProdotto = 0;
            double qtaKg = 0;
            String num_protC = "";
            String data_idoC = "";
            String ente_certC = "";
            List<String> tipoSQL = new ArrayList();
            List<String> strSQL = new ArrayList();
            List<Integer> lenghtBidimensionalArray = new ArrayList();
            List<Boolean> lastID = new ArrayList();
            String jsonReq = "";
            String data_select = "";
            String[][] tipo_ins = null;
            String[][] valore = null;
            // The row counts are taken from the tables before anything is built, since they size
            // the value arrays below.
            int size1 = table_1.getItems().size();
            int size3 = table_3.getItems().size();
            int size2 = table_2.getItems().size();
            // Two slots for the header insert and its SET @id_oper, plus one for the DELETE when
            // editing.
            int mo = 2;
            if (flag_modifica == true) {
                mo = 3;
            }
            int idsi = 0;
            // One slot for the sian update when the box holds an id above 0; the text must be
            // numeric or parseInt throws.
            if (Integer.parseInt(check_idSian.getText()) > 0) {
                idsi = 1;
            }
            int mas1 = 0, mas2 = 0, mas3 = 0;
            String stato_fisico = "";
            String categoria = "";
            String um = "";
            String sian = "";
            JSONArray ar = null;
            double massa = 0, volume_nominale = 0;
            //calcolo le righe necessarie per ogni prodotto
            String prodotto = prodotto1;
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            volume_nominale = 0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            // Each product takes two slots, its movement insert and SET @id_mov, plus one per vat
            // row when it is measured in litres or in kilograms with a density.
            if (massa > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                mas1 += (2 + size1);
            } else {
                mas1 += 2;
            }
            prodotto = prodotto3;
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            volume_nominale = 0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            if (massa > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                mas3 += (2 + size3);
            } else {
                mas3 += 2;
            }
            prodotto = prodotto2;
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            volume_nominale = 0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            if (massa > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                mas2 += (2 + size2);
            } else {
                mas2 += 2;
            }
            // Example: a new operation (2) with two documents, no sian id, the first product in
            // litres with two vats (4), the second in kilograms without density (2) and the
            // incoming one in litres with one vat (3) gives 2+2+0+4+2+3 = 13 rows.
            int towt = mo + docsMX.size() + idsi + mas1 + mas2 + mas3;
            // Each statement occupies one row of 35 types and values; statements without
            // parameters only set the first cell to "".
            tipo_ins = new String[towt][35];
            valore = new String[towt][35];
            // The old operation is deleted in the same request that inserts its replacement, so
            // both happen together in one request.
            if (flag_modifica == true) {
                strSQL.add("DELETE FROM c_operazioni WHERE id=" + idRowSelected);
                tipoSQL.add("delete");
                lastID.add(false);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                lenghtBidimensionalArray.add(0);
                iterator += 1;
            }
            // The sqlUtil helpers leave their statement in shared lists; they are copied right
            // after each call so every statement's SQL and values land at the same index.
            FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA,
                    FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "EV",
                    data_operazione, "0", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "", "",
                    "", "", "0", FXMLDocumentController.GLOBAL_CODCOMM, "", note, "1", "", "", "", "0");
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator += 1;
            // LAST_INSERT_ID must be read right after the header insert, so SET @id_oper has to
            // follow it in the same request for the movements to reference it.
            lastID.add(false);
            tipoSQL.add("insert");
            strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator += 1;
            String cod_prod_mx = "";
            //scarico
            //prendi il tipovino di mexal per cod_prod_mx
            String res=FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto1);
            if(res.contains("#ERR:")){
                for (int i = 0; i < docsMX.size(); i++) {
                    String[] h = docsMX.get(i).split("\\|");
                    FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                            new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
                }
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res);
                return;
            }
            // A "null" answer becomes "", so the movement is stored with an empty external code.
            cod_prod_mx=res.replace("null", "");
            stato_fisico = "";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
            }
            // Outgoing movements are written negative: 150 kg and 150.5 L become "-150.0" and
            // "-150.5".
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", prodotto1, "", "", "", "0", (-1 * qtaKg1) + "", (-1 * qtaL1) + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", percigp1, titoloalcoltot1, "", titoloalcoleff1, "", "", "", "", "", altre_varieta1);
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator += 1;
            lastID.add(false);
            tipoSQL.add("insert");
            // @id_mov is reset after each movement insert, so the vat rows that follow belong to
            // the latest movement.
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator += 1;
            //insert gen_vasi_vinari_mov per ogni vaso
            if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                for (int i = 0; i < size1; i++) {
                    int flg_invio = 1;
                    if (lista_1.get(i).getColumn_invio()) {
                        flg_invio = 1;
                    } else {
                        flg_invio = 1;
                    }
                    // Each vat movement stores the row's litres negated, with the vat id taken
                    // from table_1's items.
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", table_1.getItems().get(i).getColumn_id() + "", "0", "EV", prodotto1, (-1 * table_1.getItems().get(i).getColumn_qtaL()) + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator += 1;
                }
            }
            res=FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto2);
            if(res.contains("#ERR:")){
                for (int i = 0; i < docsMX.size(); i++) {
                    String[] h = docsMX.get(i).split("\\|");
                    FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                            new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
                }
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res);
                return;
            }
            cod_prod_mx=res.replace("null", "");
            stato_fisico = "";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
            }
            //scarico_bis
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", prodotto2, "", "", "", "0", (-1 * qtaKg2) + "", (-1 * qtaL2) + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "I1", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", "", titoloalcoltot2, "", titoloalcoleff2, "", "", "", "", "", "");
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator += 1;
            lastID.add(false);
            tipoSQL.add("insert");
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator += 1;
            if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                for (int i = 0; i < size2; i++) {
                    int flg_invio = 0;
                    // For the second outgoing table the sent flag follows the row's checkbox:
                    // ticked gives 1, unticked 0.
                    if (lista_2.get(i).getColumn_invio()) {
                        flg_invio = 1;
                    } else {
                        flg_invio = 0;
                    }
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", table_2.getItems().get(i).getColumn_id() + "", "0", "EV", prodotto2, (-1 * table_2.getItems().get(i).getColumn_qtaL()) + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator += 1;
                }
            }
            cod_prod_mx = "";
            //carico
            //prendi il tipovino di mexal per cod_prod_mx
            res=FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto3);
            if(res.contains("#ERR:")){
                for (int i = 0; i < docsMX.size(); i++) {
                    String[] h = docsMX.get(i).split("\\|");
                    FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                            new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
                }
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res);
                return;
            }
            cod_prod_mx=res.replace("null", "");
            stato_fisico = "";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
            }
            // The incoming movement is written with positive quantities and prod_stato "F".
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "C", prodotto3, "", "", "", "0", qtaKg3 + "", qtaL3 + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "F", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", percigp3, titoloalcoltot3, "", titoloalcolef3, "", "", "", "", "", "");
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator += 1;
            lastID.add(false);
            tipoSQL.add("insert");
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator += 1;
            //insert gen_vasi_vinari_mov per ogni vaso
            if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                for (int i = 0; i < size3; i++) {
                    int flg_invio = 1;
                    if (lista_3.get(i).getColumn_invio()) {
                        flg_invio = 1;
                    } else {
                        flg_invio = 1;
                    }
                    // Incoming vat movements store the row's litres as they are, without negation.
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", lista_3.get(i).getColumn_id() + "", "0", "EV", prodotto3, table_3.getItems().get(i).getColumn_qtaL() + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator += 1;
                }
            }
            //update c_operazioni.invio_sian_id = idsian 
            if (Integer.parseInt(check_idSian.getText().trim()) > 0) {
                lastID.add(false);
                tipoSQL.add("update");
                boolean er = check_idSian.isSelected();
                String hj = "UPDATE c_operazioni SET invio_sian_id=";
                // A ticked box, or an unticked one without a confirmed date change, keeps the id
                // with today's date; an unticked box after confirmation writes 0 and the zero
                // date.
                if(er==true){
                    hj+=Integer.parseInt(check_idSian.getText())+",invio_sian_data='"+LocalDate.now().toString()+"' ";
                }else if(er==false && controlIfChangeDate==false){
                    hj+=Integer.parseInt(check_idSian.getText())+",invio_sian_data='"+LocalDate.now().toString()+"' ";
                }else if(er==false && controlIfChangeDate==true){
                    hj+="0,invio_sian_data='0000-00-00' ";
                }
                hj+="WHERE id=@id_oper";
                strSQL.add(hj);
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator += 1;
            }
            //insert c_movimenti_mx per ogni movimento di mexal
            for (int i = 0; i < docsMX.size(); i++) {
                String[] parts = docsMX.get(i).trim().split("\\|");
                String sigla = parts[0];
                int serie = (int) Math.floor(Double.parseDouble(parts[1]));
                int numero = (int) Math.floor(Double.parseDouble(parts[2]));
                // Series, number, causal code and warehouse may arrive as decimals, so they are
                // parsed as doubles and floored: "12.0" gives 12.
                int causale = (int) Math.floor(Double.parseDouble(parts[5]));
                int magazzino = (int) Math.floor(Double.parseDouble(parts[6]));
                String anno = parts[3].substring(0, 4);
                String mese = parts[3].substring(4, 6);
                String gg = parts[3].substring(6, 8);
                String data = anno + "-" + mese + "-" + gg;
                String tipo_mov = parts[4];
                FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA,
                        FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "@id_oper",
                        sigla, serie + "", numero + "", data, causale + "", magazzino + "",
                        "", "", "", "", "", "", "", "", "", "", "",
                        "", "", tipo_mov, FXMLDocumentController.GLOBAL_CODCOMM);
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator += 1;
            }
            // The whole batch is sent once; success clears the form and reloads the list, failure
            // deletes the documents created by salva.
            jsonReq = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + jsonReq);
            if (!data_select.contains("#ERR:")) {
                resetta();
                editText_prodotto2.setEditable(true);editText_prodotto1.setEditable(true);editText_prodotto3.setEditable(true);
                flag_modifica = false;
                clearCampi();
                refreshLista();
                FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
            } else {
                // The write failed, so each document in docsMX is deleted to leave no document
                // without its operation.
                for (int i = 0; i < docsMX.size(); i++) {
                    String[] h = docsMX.get(i).split("\\|");
                    FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                            new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
                }
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
        } catch (IOException | URISyntaxException | JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    }

    /**
     * Deletes an operation after the word PROCEDI is typed: its linked documents are removed
     * first, then the operation row, and when it had a sian id a bare operation row keeping that
     * id is inserted again. The return value is false on every path, and btnEliminaMovimento
     * ignores it.
     */
    public boolean elimina(int id_delete) {
        int id_sian_deri = 0;
        String cod_oper_de = "";
        List<String> tipoSQL = new ArrayList();
        List<String> strSQL = new ArrayList();
        List<Integer> lenghtBidimensionalArray = new ArrayList();
        List<Boolean> lastID = new ArrayList();
        String jsonReq = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;
        String data_oper = "";
        String strJson = "";
        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();
        // Cancelling or typing anything else leaves everything untouched.
        if (resultim.isPresent() && resultim.get().trim().equals("PROCEDI")) {
            try {
                List<String> docsMX = new ArrayList();
                List<String> docsMX_back = new ArrayList();
                strSQL = new ArrayList();
                tipoSQL = new ArrayList();
                lastID = new ArrayList();
                strSQL = new ArrayList();
                tipoSQL = new ArrayList();
                lastID = new ArrayList();
                lastID.add(false);
                //doc_connessi
                strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx  WHERE id_oper=" + id_delete);
                tipoSQL.add("select");
                strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (!data_select.contains("#ERR:")) {
                    // An empty JSON array means no linked documents and the deletion goes straight
                    // to the database part.
                    if (!data_select.equals("[]")) {
                        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                        int mx_num[] = new int[arrayJson.length()];
                        String mx_data[] = new String[arrayJson.length()];
                        String mx_cod_cli[] = new String[arrayJson.length()];
                        String mx_sigla[] = new String[arrayJson.length()];
                        int mx_ser[] = new int[arrayJson.length()];
                        int mx_mag[] = new int[arrayJson.length()];
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                mx_sigla[i] = rec.getString("mx_doc_sigla");
                                // Dates are sent to the delete call as yyyyMMdd, with the dashes
                                // removed: 2024-01-05 becomes 20240105.
                                mx_data[i] = rec.getString("mx_doc_data").replace("-", "");
                                mx_mag[i] = rec.getInt("mx_doc_magazzino");
                                mx_num[i] = rec.getInt("mx_doc_num");
                                mx_ser[i] = rec.getInt("mx_doc_ser");
                                mx_cod_cli[i] = rec.getString("mx_doc_clifor");
                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                return false;
                            }
                        }
                        //elimina da mexal
                        String err = FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num, mx_data, mx_cod_cli);
                        // A successful answer or "documento non trovato" in any case counts as
                        // done; any other answer only raises a warning and the database deletion
                        // still proceeds.
                        if (err.contains("#OK:") || err.toUpperCase().contains("DOCUMENTO NON TROVATO")) {
                            //delete done
                        } else {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "", err);
                        }
                    }
                    strSQL = new ArrayList();
                    tipoSQL = new ArrayList();
                    lastID = new ArrayList();
                    lastID.add(false);
                    // The sian id, operation code and date are read before deleting so they can be
                    // written into the replacement row.
                    strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id=" + id_delete);
                    tipoSQL.add("select");
                    strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                    if (!data_select.contains("#ERR:")) {
                        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                id_sian_deri = rec.getInt("invio_sian_id");
                                cod_oper_de = rec.getString("cod_oper");
                                data_oper = rec.getString("data_oper");
                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                return false;
                            }
                        }
                        int id_mov_ = 0;
                        //SELECT c_movimenti_id
                        strSQL = new ArrayList();
                        tipoSQL = new ArrayList();
                        lastID = new ArrayList();
                        lastID.add(false);
                        strSQL.add("SELECT id FROM c_movimenti WHERE id_oper=" + id_delete);
                        tipoSQL.add("select");
                        strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                        if (!data_select.contains("#ERR:")) {
                            JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                            for (int i = 0; i < arrayJson1.length(); i++) {
                                try {
                                    JSONObject rec = arrayJson1.getJSONObject(i);
                                    id_mov_ = rec.getInt("id");
                                } catch (JSONException ex) {
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    return false;
                                }
                            }
                            //elimina vecchi dati
                            strSQL = new ArrayList();
                            tipoSQL = new ArrayList();
                            lastID = new ArrayList();
                            lenghtBidimensionalArray = new ArrayList();
                            int iterator = 0;
                            // Arrays sized for the DELETE alone, or for the DELETE plus the
                            // re-insert when a sian id exists.
                            if (id_sian_deri > 0) {
                                tipo_ins = new String[2][14];
                                valore = new String[2][14];
                            } else {
                                tipo_ins = new String[1][14];
                                valore = new String[1][14];
                            }
                            lastID.add(false);
                            // Deleting c_operazioni by id is the only delete statement sent here.
                            strSQL.add("DELETE FROM c_operazioni WHERE id=" + id_delete);
                            tipoSQL.add("delete");
                            lenghtBidimensionalArray.add(0);
                            tipo_ins[iterator][0] = "";
                            valore[iterator][0] = "";
                            iterator += 1;
                            lastID.add(false);
                            // With a sian id, a new bare operation row keeps that id, the original
                            // code and date, empty document fields and tipo_oper "C", so the sian
                            // link is not lost with the deleted operation.
                            if (id_sian_deri > 0) {
                                strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id) "
                                        + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                                tipoSQL.add("insert");
                                lenghtBidimensionalArray.add(14);
                                lastID.add(false);
                                tipo_ins[iterator][0] = "string";
                                tipo_ins[iterator][1] = "string";
                                tipo_ins[iterator][2] = "string";
                                tipo_ins[iterator][3] = "date";
                                tipo_ins[iterator][4] = "string";
                                tipo_ins[iterator][5] = "int";
                                tipo_ins[iterator][6] = "int";
                                tipo_ins[iterator][7] = "int";
                                tipo_ins[iterator][8] = "string";
                                tipo_ins[iterator][9] = "int";
                                tipo_ins[iterator][10] = "string";
                                tipo_ins[iterator][11] = "string";
                                tipo_ins[iterator][12] = "string";
                                tipo_ins[iterator][13] = "int";
                                valore[iterator][0] = FXMLDocumentController.GLOBAL_AZIENDA;
                                valore[iterator][1] = FXMLDocumentController.GLOBAL_SOTTOAZZ;
                                valore[iterator][2] = cod_oper_de;
                                valore[iterator][3] = data_oper;
                                valore[iterator][4] = "";
                                valore[iterator][5] = "0";
                                valore[iterator][6] = "0";
                                valore[iterator][7] = "0";
                                valore[iterator][8] = "";
                                valore[iterator][9] = "0";
                                valore[iterator][10] = FXMLDocumentController.GLOBAL_ICQRF;
                                valore[iterator][11] = FXMLDocumentController.GLOBAL_CODCOMM;
                                valore[iterator][12] = "C";
                                valore[iterator][13] = "" + id_sian_deri;
                                iterator += 1;
                            }
                            strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                            // On success the form and sian box are reset and a toast is shown; the
                            // operations list is reloaded by the caller.
                            if (!data_select.contains("#ERR:")) {
                                resetta();
                                check_idSian.setVisible(false);
                                label_Sian.setVisible(false);
                                check_idSian.setText("0");
                                check_idSian.setSelected(false);
                                FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
                                return false;
                            } else {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                                return false;
                            }
                        } else {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                            return false;
                        }
                    } else {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                        return false;
                    }
                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    return false;
                }
            } catch (Exception ex) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
                return false;
            }
        }
        // Reached when the confirmation is refused; nothing was deleted.
        return false;
    }
    
   
}
