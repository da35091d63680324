/*
 * A JavaFX controller for a form that records one operation of code "DO": one product unloaded
 * from the tanks of table 1, further products unloaded through table 2, and one product loaded
 * into the tanks of table 3, each row holding litres and kilograms. Cell edit handlers convert
 * between the two units through the product's density and check amounts against tank stock or free
 * space, while the add buttons open modal searches that fill lista_1, lista_2 and lista_3. salva
 * validates the form, creates linked documents through sk1Comm and then calls insert_update, which
 * sends every SQL statement in one request and undoes those documents if the request fails.
 * modifica reloads a saved operation into the same controls and sets flag_modifica so that saving
 * replaces it, and elimina removes one after a typed confirmation.
 */
package vin.controller;

import java.io.IOException;
import java.net.URISyntaxException;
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
import javafx.scene.layout.VBox;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CertificazioneComboBox;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;
import java.awt.Desktop;
import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import java.io.FileNotFoundException;
import java.time.LocalDate;
import java.util.HashMap;
import java.net.URL;
import java.util.ResourceBundle;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.TableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;
import vin.Class.CheckBoxTableCell;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleCarico3;
import vin.Class.EditingCellDoubleScarico3;
import vin.Class.EditingCellDoubleString;
import java.util.Optional;
import javafx.scene.control.TextInputDialog;
import javafx.beans.value.ObservableValue;

public class TabDOLCController implements Initializable {

    @FXML
    public Label label_Sian;
    @FXML
    public CheckBox check_idSian;
    @FXML
    public DatePicker dtp_data;
    @FXML
    public TextArea note;

    @FXML
    private AnchorPane anchormaster;

    @FXML
    public TextField editText_prodotto1;
    @FXML
    public TextField editText_prodottodescrizione1;
    /**
     * This is built once, when the controller is created, from four global values, and later
     * changes to those globals do not change it. It prefixes the key under which the AnagProdotti
     * tab is stored in NavigatorICQRFController.openTabs, so one such tab is kept for each value
     * of this key.
     */
    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ
            + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;
    @FXML
    public TextField editText_percigp1;
    @FXML
    public TextField editText_titolo_alcol_tot1;
    @FXML
    private ComboBox<CertificazioneComboBox> cmbx_cert1;
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_entecertificatore;

    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrizionevasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuovasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascal1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascakg1;
    
    @FXML
    private VBox vbox_tablemosto2;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodotto2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrizionevasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuovasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascal2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascakg2;
    
    @FXML
    public TextField editText_prodotto3;
    @FXML
    public TextField editText_prodottodescrizione3;
    @FXML
    public TextField editText_percigp3;
    @FXML
    public TextField editText_titolo_alcol_tot3;
    @FXML
    public TextField editText_nprotidoneita3;
    @FXML
    public DatePicker dtp_dataidoneita3;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrizionevasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuovasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascal3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascakg3;
    
        // operazioni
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
     * This is true only after modifica has loaded a saved operation, and resetta sets it back to
     * false. While it is true, the cell edit handlers skip every stock check, salva asks about a
     * change of date, and insert_update deletes the old operation row before it inserts the new
     * one.
     */
    public boolean flag_modifica = false;
    /**
     * This is loaded from getParameters in initialize. The edit handlers and onProdotto1Changed
     * read this field, while btnAggiungi1, btnAggiungi2, btnAggiungi3 and modifica each read their
     * own local copy from the parameters.
     */
    boolean GESTIONE_VASCHE = false;
    /**
     * When true, kilograms that are derived from a litre value go through RoundUpCeiling.
     * Kilograms that the user types directly are never rounded.
     */
    boolean KG_ROUNDUP = false;
    /**
     * refreshLista replaces this reference instead of refilling it, so any code that still holds
     * the old list sees it emptied. table_operazioni is pointed at the new list each time.
     */
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();

    /**
     * These three lists are the rows behind table_vasca1, table_vasca2 and table_vasca3 once the
     * add buttons or modifica call setItems. salva sums the litres and kilograms of each list, and
     * insert_update reads the tables' items, which are the same lists after setItems.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();

    //CERTIFICAZIONE
    ObservableList<CertificazioneComboBox> items = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList();
    /**
     * This list also starts with a null entry. riempiComboBoxEnteCertificatore fills it once
     * during initialize, and resetta selects its first entry.
     */
    ObservableList<CodiceDescrizione> lista_entecertificatore = FXCollections.observableArrayList();
    /**
     * This holds the document records that salva obtains from SLCLCreate during the current save.
     * It is replaced with a new list at the start of each salva, so annullaDocsMX and the rollback
     * loops only undo documents from that save. insert_update splits each record on "|" and reads
     * seven parts from it.
     */
    List<String> docsMX = null;
    /**
     * This is the id of the operation being edited, and 0 otherwise, because resetta sets it to
     * zero. salva passes it to checkIFSameDate and SLCLCreate, and insert_update deletes the row
     * with this id when flag_modifica is set.
     */
    int idRowSelected = 0;

    /**
     * This value comes from the parameters in initialize and is passed negated to
     * refreshListaOperazioni.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
    /**
     * salva sets this to true only when the user confirms losing the progressive number.
     * insert_update reads it to decide whether the id stored in check_idSian is kept or set to
     * zero.
     */
    boolean controlIfChangeDate = false;

    /**
     * This opens the AnagProdotti view for the product code in editText_prodotto3 and makes it the
     * selected tab. btnActionModificaProdotto does the same for editText_prodotto1. Nothing
     * happens while the field is empty.
     */
    @FXML
    void btnActionModificaProdotto3(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto3.getText();

        if (!prodotto.equals("")) {

            // Both buttons use the same map key, so they share one tab: a second click reuses that
            // tab instead of adding another.
            Tab existingTab = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
            if (existingTab != null) {
                // A reused tab still gets content loaded again from the FXML. The product is
                // therefore handed to a new AnagProdottiController, not to the one that was
                // already showing.
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Node newContent = loader.load();
                existingTab.setContent(newContent);
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                TabPane tabPane = existingTab.getTabPane();
                tabPane.getSelectionModel().select(existingTab);

            } else {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent tabContent = loader.load();
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                // set content
                Tab newTab = new Tab();
                newTab.setText("ANAGRAFICA PRODOTTI");
                newTab.setContent(tabContent);

                // Add tab to parent TabPane
                TabPane tabPaneParent = (TabPane) anchormaster.getParent().getParent();
                tabPaneParent.getTabs().add(newTab);
                tabPaneParent.getSelectionModel().select(newTab);

                // Save to our list of open tabs
                NavigatorICQRFController.openTabs.put(chiave + "AnagProdotti.fxml", newTab);

                // Setup clean-up for when the tab is closed
                newTab.setOnClosed(new EventHandler<Event>() {
                    @Override
                    public void handle(Event event) {
                        NavigatorICQRFController.openTabs.remove(chiave + "AnagProdotti.fxml");
                    }
                });
            }
        }
    }

    @FXML
    void btnActionModificaProdotto(ActionEvent event) throws IOException, URISyntaxException {

        String prodotto = editText_prodotto1.getText();

        if (!prodotto.equals("")) {

            Tab existingTab = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
            if (existingTab != null) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Node newContent = loader.load();
                existingTab.setContent(newContent);
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                TabPane tabPane = existingTab.getTabPane();
                tabPane.getSelectionModel().select(existingTab);

            } else {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent tabContent = loader.load();
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                // set content
                Tab newTab = new Tab();
                newTab.setText("ANAGRAFICA PRODOTTI");
                newTab.setContent(tabContent);

                // Add tab to parent TabPane
                TabPane tabPaneParent = (TabPane) anchormaster.getParent().getParent();
                tabPaneParent.getTabs().add(newTab);
                tabPaneParent.getSelectionModel().select(newTab);

                // Save to our list of open tabs
                NavigatorICQRFController.openTabs.put(chiave + "AnagProdotti.fxml", newTab);

                // Setup clean-up for when the tab is closed
                newTab.setOnClosed(new EventHandler<Event>() {
                    @Override
                    public void handle(Event event) {
                        NavigatorICQRFController.openTabs.remove(chiave + "AnagProdotti.fxml");
                    }
                });
            }
        }

    }

    /**
     * This is the commit handler for the kilogram columns of tables 1 and 2, set in initialize. It
     * reads the product's unit and density, derives the other unit, checks the amount against the
     * row's stock when the rules call for it, and then writes both quantities into the row.
     */
    public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> cellEdit) throws JSONException {
        ColumnTablePoolCompleta row = cellEdit.getRowValue();
        // The stock of the row is the upper limit in litres for this unload. It is fixed when the
        // row is added or loaded.
        double giacenza = row.getColumn_giacenza();

        // The header text of the column decides the direction of the conversion. A header
        // containing "kg" in any letter case is treated as kilograms, so renaming a column in the
        // view changes the behaviour.
        String nomeColonna = cellEdit.getTableColumn().getText();

        int id_vaso = row.getColumn_id();
        // Rows whose vessel getFlagGruppoVaso reports as a group skip the stock check further
        // down.
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);

        //RECUPERO MASSA VOLUMICA DEL PRODOTTO
        String prodotto = row.getColumn_prodotto();
        String sian = "", categoria = "", um = "";
        String error = "";
        double massa = 0.0;
        // With an empty product code, um stays empty and massa stays 0. The two units are then
        // copied one to one, and the stock check cannot apply.
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0;
            // A reply containing "#ERR" leaves massa at 0. Otherwise the loop keeps the density of
            // the last record in the array.
            if (!sian.contains("#ERR")) {
                JSONArray sianArray = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < sianArray.length(); i++) {
                    JSONObject sianObject = sianArray.getJSONObject(i);
                    massa = sianObject.getDouble("sian_massa_volumica");
                }
            }
        }

        double qtaKg = 0, qtaL = 0;

        //CALCOLO QT KG E L       
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = (double) cellEdit.getNewValue();

            if ((um.toLowerCase().equals("kg") && massa > 0)) {
                //calcolo densità per litri
                
                if ( massa < 99){
                    qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                } else {
                    qtaL = qtaKg;
                }
                
            } else {
                //litro lineare
                qtaL = qtaKg;
            }

        } else {
            qtaL = (double) cellEdit.getNewValue();

            if ((um.toLowerCase().equals("kg") && massa > 0)) {
                //calcolo densità per chilogrammi
                
                if ( massa < 99){
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                } else {
                    qtaKg = qtaL;
                }
                
            } else {
                //litro lineare
                qtaKg = qtaL;
            }

        }

        // The stock check runs only when all four of these hold: no operation is being edited,
        // GESTIONE_VASCHE is on, the vessel is not a group, and the unit is either kg with a
        // positive density or l. In every other case the typed value is stored without a check.
        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if (flg_gruppoVaso == false) {
                    //kg e litri
                    //se um è kg e con densità oppure se um è litri entro
                    if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                        //CONTROLLO QTA INSERITA
                        //kg e litri

                        double giacenzaLimit = giacenza;
                        // The comparison is always made in litres, even after a kilogram edit.
                        // With a stock of 800, entering 820 kg at density 1.05 passes, because it
                        // is 780.952 L.
                        if (qtaL <= giacenzaLimit) {

                            cellEdit.getTableView().getItems().get(cellEdit.getTablePosition().getRow()).setColumn_qtaKg((double) cellEdit.getNewValue());
                        } else {
                            // Returning here leaves the row's stored quantities as they were
                            // before the edit. The toast is the only feedback the user gets.
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                            return;
                        }
                    } else {
                        //altre um diverse da kg e litri, litri ex kg
                        cellEdit.getTableView().getItems().get(cellEdit.getTablePosition().getRow()).setColumn_qtaKg((double) cellEdit.getNewValue());

                    }

                } else {
                    //set valore
                    cellEdit.getTableView().getItems().get(cellEdit.getTablePosition().getRow()).setColumn_qtaKg((double) cellEdit.getNewValue());
                }
            } else {
                cellEdit.getTableView().getItems().get(cellEdit.getTablePosition().getRow()).setColumn_qtaKg((double) cellEdit.getNewValue());
            }

        } else {
            //set valore
            cellEdit.getTableView().getItems().get(cellEdit.getTablePosition().getRow()).setColumn_qtaKg((double) cellEdit.getNewValue());
        }

        // The other unit is written last. After a kilogram edit the litres follow as computed.
        // After a litre edit the kilograms follow, rounded up by RoundUpCeiling when KG_ROUNDUP is
        // on.
        if (nomeColonna.toLowerCase().contains("kg")) {
            row.setColumn_qtaL(qtaL);
        } else {
            //l
            if (KG_ROUNDUP) {
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            } 
            row.setColumn_qtaKg(qtaKg);
        }

    }
    
     /**
      * This is the same steps as scaricoControlloKg, except that the typed value goes into the
      * litre field. It is reached through onScaricoEdit and onScaricoEdit2 for the litre columns
      * of tables 1 and 2.
      */
     public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> cellEdit) throws JSONException {
        ColumnTablePoolCompleta row = cellEdit.getRowValue();
        double giacenza = row.getColumn_giacenza();

        String nomeColonna = cellEdit.getTableColumn().getText();

        int id_vaso = row.getColumn_id();
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);

        //RECUPERO MASSA VOLUMICA DEL PRODOTTO
        String prodotto = row.getColumn_prodotto();
        String sian = "", categoria = "", um = "";
        String error = "";
        double massa = 0.0;
        if (!prodotto.equals("")) {
            // Product lookups use three calls to ricerca: the first returns the JSON text that
            // carries the density, and the category found by the second gives the unit through the
            // third.
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0;
            if (!sian.contains("#ERR")) {
                JSONArray sianArray = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < sianArray.length(); i++) {
                    JSONObject sianObject = sianArray.getJSONObject(i);
                    massa = sianObject.getDouble("sian_massa_volumica");
                }
            }
        }

        double qtaKg = 0, qtaL = 0;

        //CALCOLO QT KG E L       
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = (double) cellEdit.getNewValue();

            if ((um.toLowerCase().equals("kg") && massa > 0)) {
                //calcolo densità per litri
                
                
                if ( massa < 99){
                    qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                } else {
                    qtaL = qtaKg;
                }
                
            } else {
                //litro lineare
                qtaL = qtaKg;
            }

        } else {
            qtaL = (double) cellEdit.getNewValue();

            // Example: 1000 L at density 0.998 with unit kg gives 998 kg, which is rounded up
            // afterwards only if KG_ROUNDUP is on.
            if ((um.toLowerCase().equals("kg") && massa > 0)) {
                //calcolo densità per chilogrammi
                
                if ( massa < 99){
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                } else {
                    qtaKg = qtaL;
                }

                
            } else {
                //litro lineare
                qtaKg = qtaL;
            }

        }

        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if (flg_gruppoVaso == false) {
                    //kg e litri
                    //se um è kg e con densità oppure se um è litri entro
                    if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                        //CONTROLLO QTA INSERITA
                        //kg e litri

                        double giacenzaLimit = giacenza;
                        // The limit is the row's stock in litres. Values equal to the stock are
                        // accepted.
                        if (qtaL <= giacenzaLimit) {

                            cellEdit.getTableView().getItems().get(cellEdit.getTablePosition().getRow()).setColumn_qtaL((double) cellEdit.getNewValue());
                        } else {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                            return;
                        }
                    } else {
                        //altre um diverse da kg e litri, litri ex kg
                        cellEdit.getTableView().getItems().get(cellEdit.getTablePosition().getRow()).setColumn_qtaL((double) cellEdit.getNewValue());

                    }

                } else {
                    //set valore
                    cellEdit.getTableView().getItems().get(cellEdit.getTablePosition().getRow()).setColumn_qtaL((double) cellEdit.getNewValue());
                }
            } else {
                cellEdit.getTableView().getItems().get(cellEdit.getTablePosition().getRow()).setColumn_qtaL((double) cellEdit.getNewValue());
            }

        } else {
            //set valore
            cellEdit.getTableView().getItems().get(cellEdit.getTablePosition().getRow()).setColumn_qtaL((double) cellEdit.getNewValue());
        }

        if (nomeColonna.toLowerCase().contains("kg")) {
            row.setColumn_qtaL(qtaL);
        } else {
            //l
            
            
            if (KG_ROUNDUP) {
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            } 
            
            
            row.setColumn_qtaKg(qtaKg);
        }

    }

    
    ///////    EVENTI    /////////////////////////////////////////////////////////////////////////////////////////////////
    
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException{
        
        // This is the load-side check for litre edits in table 3, reached through onCaricoEdit.
        // The conversions match the unload handlers, but the limit is the row's residuo times 100
        // instead of its stock, and group vessels get no exemption.
        ColumnTablePoolCompleta d = t.getRowValue();
        d.getColumn_giacenza();
        String nomeColonna =  t.getTableColumn().getText();
        // The residuo comes from the tank search, or from the computation in btnAggiungi3 when the
        // tank is also used in table 1.
        double residuo = d.getColumn_residuo();
        
        String prodotto = d.getColumn_prodotto(); 
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        
        double massa = 0;
        
        if(!prodotto.equals("")){
           //prendo il sian dal prodotto dell'ana
           sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
           //prendo la categoria dal prodotto
           categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
           //prendo la UM dallla categoria
           um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
           
           massa = 0;
           if(!sian.contains("#ERR")){  
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {                    
                    JSONObject obj = ar.getJSONObject(i); 
                    massa = obj.getDouble("sian_massa_volumica");
                } //for
           }//if        
        }//if
        
        double qtaKg = 0;
        double qtaL = 0;
        
        if(nomeColonna.toLowerCase().contains("kg")){
            qtaKg = (double) t.getNewValue();
            
            if((um.toLowerCase().equals("kg")) && (massa > 0)){
                if(massa < 99){
                    qtaL = FXMLDocumentController.util.MyMathRound((qtaKg/massa), 3);
                }else{
                    qtaL = qtaKg;
                }
            }else{
                qtaL = qtaKg;
            }  
        }else{
            qtaL = (double) t.getNewValue();
            if((um.toLowerCase().equals("kg")) && (massa > 0)){
                if(massa < 99){
                    qtaKg = FXMLDocumentController.util.MyMathRound((qtaL*massa), 3);
                }else{
                    qtaKg = qtaL;
                }  
            }else{
                qtaKg = qtaL;
            }              
        }
                
        if(!flag_modifica){
            if(GESTIONE_VASCHE){
                if ((um.toLowerCase().equals("kg")) && (massa > 0) || um.toLowerCase().equals("l")){
                    // Example: a residuo of 12.5 gives a limit of 1250. Entering 1250 L is
                    // accepted, while 1250.001 is refused. For kg products the litres derived from
                    // the density are compared.
                    double fr = FXMLDocumentController.util.MyMathRound((residuo*100), 3);
                    //se ho scelto KG ma per fare i controlli trasformo in L
                    if(qtaL <= fr){
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());    
                    }else{
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                        return;
                    }          
                }else{
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());    
                }   
            }else{
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
            }
        }else{
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue()); 
        }
        
        // As in the unload handlers, only the unit the user did not type is overwritten here.
        if(nomeColonna.toLowerCase().contains("kg")){
            d.setColumn_qtaL(qtaL);
        }else{
            if(KG_ROUNDUP){
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }        
    }
    
    //EVENTO CONTROLLO SULLA MODIFICA DELL KG
    public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException{
        
        // This is the load-side check for the kilogram column of table 3, with the same limit rule
        // as caricoControlloL. It stores the typed value in the kilogram field and the derived
        // litres in the litre field.
        ColumnTablePoolCompleta d = t.getRowValue();
        d.getColumn_giacenza();
        String nomeColonna =  t.getTableColumn().getText();
        double residuo = d.getColumn_residuo();
        
        String prodotto = d.getColumn_prodotto(); 
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        
        double massa = 0;
        if(!prodotto.equals("")){
           //prendo il sian dal prodotto dell'ana
           sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
           //prendo la categoria dal prodotto
           categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
           //prendo la UM dallla categoria
           um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
           
           massa = 0;
           if(!sian.contains("#ERR")){  
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {                    
                    JSONObject obj = ar.getJSONObject(i); 
                    massa = obj.getDouble("sian_massa_volumica");
                } //for
           }//if        
        }//if
        
        double qtaKg = 0;
        double qtaL = 0;
        
        if(nomeColonna.toLowerCase().contains("kg")){
            qtaKg = (double) t.getNewValue();
            
            if((um.toLowerCase().equals("kg")) && (massa > 0)){
                if(massa < 99){
                    qtaL = FXMLDocumentController.util.MyMathRound((qtaKg/massa), 3);
                }else{
                    qtaL = qtaKg;
                }
            }else{
                qtaL = qtaKg;
            }  
        }else{
            qtaL = (double) t.getNewValue();
            if((um.toLowerCase().equals("kg")) && (massa > 0)){
                if(massa < 99){
                    qtaKg = FXMLDocumentController.util.MyMathRound((qtaL*massa), 3);
                }else{
                    qtaKg = qtaL;
                }  
            }else{
                qtaKg = qtaL;
            }              
        }
             
        if(!flag_modifica){
            if(GESTIONE_VASCHE){
                if ((um.toLowerCase().equals("kg")) && (massa > 0) || um.toLowerCase().equals("l")){
                    // The limit is scaled the same way as in caricoControlloL, so a residuo of 0
                    // refuses any positive amount.
                    double fr = FXMLDocumentController.util.MyMathRound((residuo*100), 3);
                    //se ho scelto KG ma per fare i controlli trasformo in L
                    if(qtaL <= fr){
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());    
                    }else{
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                        return;
                    }      
                }else{
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());    
                }
            }else{
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());      
            }
        }else{
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());      
        }
        
        if(nomeColonna.toLowerCase().contains("kg")){
            d.setColumn_qtaL(qtaL);
        }else{
            if(KG_ROUNDUP){
                qtaKg =FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }        
    }
        
        
    ///////    MOVIMENTI    ///////////////////////////
    
    ///////EVENTI PULSANTI    //////////////////////////////////////////////////////////////////////////////////////////
    @FXML
    void btnEliminaMovimento(ActionEvent event) {
        // This does nothing when no operation is selected. An exception thrown by elimina or by
        // the reset steps is caught here.
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if(oper != null){
            try{
                int id_delete = oper.getColumn_id();
                // elimina asks for the typed confirmation itself. Whatever it returns, the form is
                // then reset and the list reloaded.
                elimina(id_delete);
                editText_prodotto1.setEditable(true);
                editText_prodotto3.setEditable(true);
                clearCampi();
                resetta();
                refreshLista();
            } catch (Exception e) { 
            }
        }
    }
    
    @FXML
    private void btnInfoAction(ActionEvent event) {
        // Opening the manual runs on its own thread, so the click handler returns without waiting
        // for the desktop viewer.
        new Thread(() -> {
        try{
            if(Desktop.isDesktopSupported()){
                String br = FXMLDocumentController.util.getPathSO();
                String workingDir = System.getProperty("user.dir");
                // The PDF is looked up under the doc folder of the working directory, and
                // getPathSO supplies the separator. A missing file makes Desktop.open throw, which
                // leads to the error alert.
                String pathToSave = workingDir+br+"doc"+br+"manuale_cert.pdf";

                File myFile = new File(pathToSave);
                Desktop.getDesktop().open(myFile);
            }
        }catch(Exception ex){
          FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
        }).start();
       
    }
    
    @FXML
    void btnNuovaOperazione(ActionEvent event) {
        // This unlocks both product fields, which modifica and the product searches lock, then
        // empties the form and reloads the operation list.
        try{
            editText_prodotto1.setEditable(true);
            editText_prodotto3.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();
        } catch (Exception e) { 
        }
    }
    
    @FXML
    void btnRicercaOperazione(ActionEvent event) {
        // This opens the search dialog for operations of code "DO" as a modal window. It then
        // shows either the full list or the records the dialog returned.
        try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
                Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Ricerca");
                Scene scene = new Scene((Pane) loader.load());
                
                // The second entry of the layout check, trimmed, picks the stylesheet. "Layout
                // Default", "Layout Chiaro" and "Layout Scuro" map to the default, light and dark
                // themes, and any other value adds no stylesheet.
                List<String> check = FXMLDocumentController.util.checkLayout();
                    
                    String layout = check.get(1).trim();
                    if(layout.equals("Layout Default") || check.equals("")){
                        scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
                    }else{
                        if(layout.equals("Layout Chiaro")){
                            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
                        }else{
                            if(layout.equals("Layout Scuro")){
                               scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
                            }
                        }
                    }
                                 
                stage.setScene(scene);
                stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/vin/images/search.png")));
                RicercaStampaOperazioneController controller = (RicercaStampaOperazioneController)loader.getController();
                controller.setOperazione("DO");
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);
                stage.showAndWait();
                
                // An empty result reloads the full list. A result starting with "#ERR:" is shown
                // as an error with that prefix removed. Anything else is parsed as a JSON array of
                // operations.
                String resultJSON = controller.getResult();
                
                //non ho fatto la ricerca aggiorno la lista
                if(resultJSON.equals("")){
                    refreshLista();
                    //ho fatto la ricerca ora popolo la lista
                }else{
                    String r = "";
                        if(!resultJSON.startsWith("#ERR:")){
                            // The list is cleared only on a successful result; an error reply
                            // starts with "#ERR:".
                            lista_operazioni.clear();
                            
                            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
                            
                            for (int i = 0; i < arrayJson.length(); i++) {
                                try{
                                    JSONObject rec = arrayJson.getJSONObject(i);
                                    // The stored date is turned from year-month-day order into
                                    // day-month-year order before it is shown. A date that cannot
                                    // be parsed ends the loop through the catch below.
                                    String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));                              
                                    lista_operazioni.add(new ColumnTableOperazioniCantina(false, 
                                                                                          rec.getInt("id"),
                                                                                          currentDate, 
                                                                                          rec.getString("cod_oper"), 
                                                                                          rec.getDouble("qta"), 
                                                                                          rec.getString("cod_tipo_vino"),
                                                                                          rec.getInt("progressivo")));
                                }catch(JSONException | ParseException ex){
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    // Returning here leaves the list filled up to the bad record
                                    // and skips clearCampi and resetta.
                                    return;
                                }
                            }     
                            table_operazioni.setItems(lista_operazioni);  
                        }else{
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));  

                        }        
                }
                // These run after either branch, so a search always ends with an empty form.
                clearCampi();
                resetta();
            } catch (IOException | JSONException ex) {
               Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }
    }
    
    @FXML
    void btnSalvaMovimento(ActionEvent event) {
        // Every exception from salva is only logged here. salva shows its own alerts for the cases
        // it handles.
        try {
            salva();
        } catch (Exception ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    ///////ALTRI EVENTI    //////////////////////////////////////////////////////////////////////////////////////////
    @FXML
    void modificaMovimentazione(ActionEvent event) {
        // This needs a selected operation. With no selection, nothing happens.
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if(oper != null){
            try {
                editText_prodotto1.setEditable(false);
                editText_prodotto3.setEditable(false);
                clearCampi();
                resetta();
                refreshLista();
                // The id has to be read after resetta, because resetta sets idRowSelected to 0.
                // modifica resets the form again and stores the same id.
                idRowSelected = oper.getColumn_id();
                modifica(idRowSelected);
            } catch (Exception ex) {
                Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }
        } 
    }
    
    ///////REFRESH LISTA    ///////////////////////////
    public void refreshLista() throws JSONException {
        // The table is pointed at the new list, because the field itself is replaced.
        lista_operazioni.clear();
        lista_operazioni = FXMLDocumentController.ricerca.refreshListaOperazioni("DO",-WBS_SHOW_LISTE_OPERAZIONI);
        table_operazioni.setItems(lista_operazioni);
    }
    
    
    @FXML
    void btnCheckMexalDoc(ActionEvent event) {
        try{
            // This lists the linked documents stored in c_movimenti_mx for the selected operation
            // and shows them in an information alert.
            ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
            if(oper != null){
                List<String> strSQL = new ArrayList();
                List<String> tipoSQL = new ArrayList();
                List<Boolean> lastID = new ArrayList();
                
                strSQL = new ArrayList();
                tipoSQL = new ArrayList();
                lastID = new ArrayList();

                lastID.add(false);
                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper="+oper.getColumn_id());
                tipoSQL.add("select");

                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);   

                String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);  
                
                if(!data_select.contains("#ERR:")){
                   JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                   List<String> stringa  = new ArrayList<String>();
                   for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        // Each document becomes one line of sigla, series/number and date, with
                        // the date in day-month-year order.
                        stringa.add(rec.getString("mx_doc_sigla")+" "+rec.getInt("mx_doc_ser")+"/"+rec.getInt("mx_doc_num")+" "+FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data"))+"\n"  );
                   }
                   // The list's "[a, b]" text form is flattened by removing the brackets and
                   // commas. The lines are therefore separated by a newline followed by a space,
                   // and any comma inside a value is removed as well.
                   FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION, "INFORMAZIONE","Documenti collegati su Mexal", stringa.toString().replace("[","").replace("]", "").replace(",", "").trim());
                }else{
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",data_select);
                }
            }
        }catch(JSONException | ParseException e){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",e.toString());
        }
    }


    @FXML
    void btnAggiungi2(ActionEvent event) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
        
        // This adds one row to table 2. First a modal product search runs, limited by the extra
        // SQL condition passed to it to the listed stato fisico and category codes. Then, for
        // products measured in litres or in kg with a density, a modal tank search follows.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
        Stage stage = new Stage();
        stage.setMaximized(false);
        stage.setTitle("Prodotto");
        stage.setScene(new Scene((Pane) loader.load()));
        SearchProdottoPool controller = (SearchProdottoPool) (loader.getController());
        controller.setSearch("", " AND a.sian_cod_stato_fisico='1' "
                + "AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR "
                        + "(CAST(a.sian_cat_prodotto AS UNSIGNED)=9) OR "
                        + "(CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR "
                        + "(CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR "
                        + "(CAST(a.sian_cat_prodotto AS UNSIGNED)=11)) ", "");
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.showAndWait();
        // Only the code and description are used. The other getters are called without keeping
        // their results.
        String codice = controller.getCodice();
        String descr = controller.getDesString();
        controller.getAttoCert();
        controller.getAnno();
        controller.getCapacita();
        controller.getID();
        
         
        stage.close();
        
        // An empty code means nothing is added.
        if (!codice.equals("")) {

            HashMap map = FXMLDocumentController.util.getParameters();
            // This local copy shadows the field, so a parameter changed since initialize takes
            // effect in this method.
            boolean GESTIONE_VASCHE = ((boolean) map.get("GESTIONE_VASCHE"));
            String prodotto = codice;
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

            double massa = 0;

            if (!prodotto.equals("")) {

                if (!sian.contains("#ERR")) {

                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);

                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                }

                // Products measured in l, or in kg with a positive density, are tied to tanks.
                // Every other product gets one row carrying its whole stock, without a tank.
                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && (massa > 0))) {

                    loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchVasca controller2 = (SearchVasca) (loader.getController());

                    FXMLDocumentController.util.getParameters();

                    // With tank management on, the tank search is limited to tanks holding this
                    // product with stock above zero. The product code has backslashes doubled and
                    // single quotes doubled so that it fits inside the quoted literal.
                    if (GESTIONE_VASCHE) {
                        controller2.setSearch("", " WHERE giacenza>0 AND a.cod_tipo_vino='" + prodotto.replace("\\", "\\\\").replace("'", "''") + "'  GROUP BY codice_vaso ");
                    } else {
                        controller2.setSearch(" GROUP BY codice_vaso ", "");
                    }

                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();
                    String codiceV = controller2.getCodice();
                    String descrV = controller2.getDescrizione();
                    Double capacitaV = controller2.getCapacita();

                    Double residuoV = controller2.getResiduo();
                    Double giacenzaV = controller2.getGiacenza();
                    int idV = controller2.getID();

                    if (!"".equals(codiceV)) {

                        int s = 0;

                        // A tank code already present in table 2 is refused with a toast. The
                        // count is only tested against zero.
                        for (int i = 0; i < lista_2.size(); i++) {
                            if (lista_2.get(i).getColumn_codiceVasca().equals(codiceV)) {
                                s = s + 1;
                            }
                        }

                        if (s == 0) {
                            // The new row starts with both quantities at 0, the send flag off, and
                            // the product code and description from the product search. The tank's
                            // stock, residuo and capacity come from the tank search.
                            lista_2.add(new ColumnTablePoolCompleta(
                                    idV,
                                    prodotto,
                                    descr,
                                    codiceV,
                                    descrV,
                                    giacenzaV, residuoV,
                                    "",
                                    "",
                                    "",
                                    "",
                                    null,
                                    FXMLDocumentController.util.MyMathRound(0.00, 3),
                                    FXMLDocumentController.util.MyMathRound(0.00, 3),
                                    false,
                                    "",
                                    "",
                                    null,
                                     null,
                                    "",
                                    "",
                                    "",
                                    0.00,
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    capacitaV
                            ));

                            table_vasca2.setItems(lista_2);

                        } else {
                             
                            FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }

                    }

                } else {
                    // product not kept in tanks: one row with its whole stock
                    JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                    // The loop keeps the litres of the last record giacenzaVino returns, and 0.0
                    // when there are none. A bad record shows an alert but does not stop the row
                    // from being added.
                    Double giacenza = 0.0;

                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            giacenza = rec.getDouble("litri");
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                    }

                    // Each call on this path appends a new row with tank id 0 and no tank code.
                    // The tank-code check used above does not apply here.
                    lista_2.add(new ColumnTablePoolCompleta(
                            0,
                            prodotto,
                            descr,
                            "",
                            "",
                            giacenza, 0.00,
                            "",
                            "",
                            "",
                            "",
                            null,
                            FXMLDocumentController.util.MyMathRound(0.00, 3),
                            FXMLDocumentController.util.MyMathRound(0.00, 3),
                            false,
                            "",
                            "",
                            null,
                            null,
                            "",
                            "",
                            "",
                            0.00,
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            0.00
                    ));

                    table_vasca2.setItems(lista_2);
                }
            }

        }
        
    }

    @FXML
    void btnElimina2(ActionEvent event) {
        try {

            // A selected index of -1 means no row is selected, and nothing is removed.
            int idriga = table_vasca2.getSelectionModel().getSelectedIndex();

            if (idriga != -1) {
                lista_2.remove(idriga);
                table_vasca2.setItems(lista_2);
            }

        } catch (Exception e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    @FXML
    void btnAggiungi1(ActionEvent event) {
        try {

            // This adds one tank row to table 1 for the product typed in editText_prodotto1. When
            // a certification is chosen in cmbx_cert1, its protocol number, body and date narrow
            // the tank search so that only tanks holding that certified batch appear.
            CertificazioneComboBox val = cmbx_cert1.getSelectionModel().getSelectedItem();

            String num_prot = "";
            String data_ido = "";
            String ente_cert = "";

            if (val != null) {

                // These three values stay empty when the blank entry is selected. The search then
                // matches only tanks whose stored values are empty too.
                num_prot = val.getCodice().trim();
                ente_cert = val.getEntecert().trim();
                data_ido = val.getDescrizione().trim();

            }

            HashMap map = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = ((boolean) map.get("GESTIONE_VASCHE"));
            // The product comes from the form field here, not from a search dialog, and its
            // description stays empty in the new row.
            String prodotto = editText_prodotto1.getText().trim();
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

            double massa = 0;

            if (!prodotto.equals("")) {

                if (!sian.contains("#ERR")) {

                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);

                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                }

                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && (massa > 0))) {

                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchVasca controller2 = (SearchVasca) (loader.getController());

                    FXMLDocumentController.util.getParameters();

                    // Each value is escaped the same way before it is placed inside quotes, so
                    // that a quote in a code does not end the SQL literal.
                    if (GESTIONE_VASCHE) {
                        controller2.setSearch("", " WHERE giacenza>0 AND a.cod_tipo_vino='" + prodotto.replace("\\", "\\\\").replace("'", "''")
                                + "' AND a.data_ido='" + data_ido.replace("\\", "\\\\").replace("'", "''")
                                + "' AND a.ente_cert='" + ente_cert.replace("\\", "\\\\").replace("'", "''")
                                + "' AND a.num_prot_ido='" + num_prot.replace("\\", "\\\\").replace("'", "''") + "' GROUP BY codice_vaso ");
                    } else {
                        controller2.setSearch(" GROUP BY codice_vaso ", "");
                    }
                    
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();
                    String codice = controller2.getCodice();
                    String descr = controller2.getDescrizione();
                    Double capacita = controller2.getCapacita();

                    Double residuo = controller2.getResiduo();
                    Double giacenza = controller2.getGiacenza();
                    
                    int id = controller2.getID();

                    if (!codice.equals("")) {

                        int s = 0;

                        for (int i = 0; i < lista_1.size(); i++) {
                            if (lista_1.get(i).getColumn_codiceVasca().equals(codice)) {
                                s = s + 1;
                            }
                        }

                        if (s == 0) {
                            // Rows added to table 1 start with the send flag set, unlike the rows
                            // added to tables 2 and 3.
                            lista_1.add(new ColumnTablePoolCompleta(
                                    id,
                                    prodotto,
                                    "",
                                    codice,
                                    descr,
                                    giacenza, residuo,
                                    "",
                                    "",
                                    "",
                                    "",
                                    null,
                                    FXMLDocumentController.util.MyMathRound(0.00, 3),
                                    FXMLDocumentController.util.MyMathRound(0.00, 3),
                                    true,
                                    "",
                                    "",
                                    null,
                                     null,
                                    "",
                                    "",
                                    "",
                                    0.00,
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    capacita
                            ));
                            
                            table_vasca1.setItems(lista_1);
                        } else {
                              
                            FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }
                    }

                } else {
                    // product not kept in tanks: one row with its whole stock
                    JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                    // The non-tank fallback behaves like the one in btnAggiungi2: it uses the
                    // whole stock from giacenzaVino and adds a new row on every call.
                    Double giacenza = 0.0;

                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            giacenza = rec.getDouble("litri");
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                    }

                    lista_1.add(new ColumnTablePoolCompleta(
                            0,
                            prodotto,
                            "",
                            "",
                            "",
                            giacenza, 0.00,
                            "",
                            "",
                            "",
                            "",
                            null,
                            FXMLDocumentController.util.MyMathRound(0.00, 3),
                            FXMLDocumentController.util.MyMathRound(0.00, 3),
                            false,
                            "",
                            "",
                            null,
                            null,
                            "",
                            "",
                            "",
                            0.00,
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            0.00
                    ));

                    table_vasca1.setItems(lista_1);
                }
            }

        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }

    }

    @FXML
    void btnAggiungi3(ActionEvent event) {
        

        try {

            // This collects the ids of table 1 tanks whose planned unload equals their whole
            // stock. The tank search then lets them appear as free alongside empty tanks.
            List<Integer> id_vasca = new ArrayList<Integer>();

            for (int i = 0; i < lista_1.size(); i++) {
                double val = lista_1.get(i).getColumn_giacenza();
                double val2 = lista_1.get(i).getColumn_qtaL();

                // This is an exact double comparison. A stock of 1000.0 with 999.999 typed does
                // not count as emptied.
                if (val == val2) {
                    id_vasca.add(lista_1.get(i).getColumn_id());

                }
            }

            // The certification data of the load comes from the panel 3 fields. It filters the
            // tanks that may already hold the same certified product.
            String num_prot = editText_nprotidoneita3.getText().trim();

            String data_ido = "";
            LocalDate enddtpw = dtp_dataidoneita3.getValue();

            if (enddtpw != null) {
                data_ido = enddtpw.toString();
            }

            String ente_cert = "";

            CodiceDescrizione we = cmbx_entecertificatore.getSelectionModel().getSelectedItem();

            if (we != null) {

                ente_cert = we.getDescrizione();
            }

            HashMap map = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = ((boolean) map.get("GESTIONE_VASCHE"));
            String prodotto = editText_prodotto3.getText().trim();

            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

            double massa = 0;

            if (!prodotto.equals("")) {

                if (!sian.contains("#ERR")) {

                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);

                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                }

                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && (massa > 0))) {

                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchVasca controller2 = (SearchVasca) (loader.getController());

                    if (GESTIONE_VASCHE) {
                        // Tanks with zero stock are always offered. Each emptied table 1 tank is
                        // added with an OR on its id.
                        String src = " WHERE giacenza=0 ";

                        // tanks fully emptied into the first table count as free
                        for (int i = 0; i < id_vasca.size(); i++) {
                            src = src + " OR id=" + id_vasca.get(i) + " ";
                        }

                        // The second clause offers tanks with free space that either hold this
                        // product with the same certification and no group flag, or carry the
                        // group flag whatever they hold.
                        controller2.setSearch(src, " WHERE ((residuo>0 AND a.cod_tipo_vino='" + prodotto.replace("\\", "\\\\").replace("'", "''")
                                + "' AND a.data_ido='" + data_ido.replace("\\", "\\\\").replace("'", "''")
                                + "' AND a.ente_cert='" + ente_cert.replace("\\", "\\\\").replace("'", "''")
                                + "' AND a.num_prot_ido='" + num_prot.replace("\\", "\\\\").replace("'", "''")
                                + "' AND a.flg_gruppo=0) OR (residuo>0 AND a.flg_gruppo=1)) GROUP BY codice_vaso ");

                    } else {
                        
                        controller2.setSearch(" GROUP BY codice_vaso ", "");
                    }

                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();
                    String codice = controller2.getCodice();
                    String descr = controller2.getDescrizione();
                    Double residuo = controller2.getResiduo();

                    Double capacita = controller2.getCapacita();
                    Double giacenza = controller2.getGiacenza();
                    int id = controller2.getID();

                    if (!codice.equals("")) {

                        int s = 0;

                        for (int i = 0; i < lista_3.size(); i++) {
                            if (lista_3.get(i).getColumn_codiceVasca().equals(codice)) {
                                s = s + 1;
                            }
                        }

                        // a tank also used in the first table keeps what is left after that draw
                        for (int i = 0; i < lista_1.size(); i++) {
                            if (lista_1.get(i).getColumn_codiceVasca().equals(codice)) {

                                // Example: getCapacitaVasca gives 50, table 1 stock 3000 with 1000
                                // L planned out. Capacity becomes 5000, stock 2000, and residuo
                                // (5000 - 2000) / 100 = 30 before MyMathRound.
                                capacita = FXMLDocumentController.ricerca.getCapacitaVasca(lista_1.get(i).getColumn_id());
                                giacenza = lista_1.get(i).getColumn_giacenza() - lista_1.get(i).getColumn_qtaL();

                                // The capacity stored in the new row is this multiplied value, not
                                // the one returned by the tank search.
                                capacita = capacita * 100;

                                residuo = capacita - giacenza;

                                residuo = FXMLDocumentController.util.MyMathRound((double) residuo / 100, 3);

                            }
                        }

                        // The duplicate check runs over table 3 only. A tank used in table 1 can
                        // still be added here, which is the case handled just above.
                        if (s == 0) {
                            lista_3.add(new ColumnTablePoolCompleta(
                                    id,
                                    prodotto,
                                    "",
                                    codice,
                                    descr,
                                    giacenza, residuo,
                                    "",
                                    "",
                                    "",
                                    "",
                                    null,
                                    FXMLDocumentController.util.MyMathRound(0.00, 3),
                                    FXMLDocumentController.util.MyMathRound(0.00, 3),
                                    false,
                                    "",
                                    "",
                                    null,
                                     null,
                                    "",
                                    "",
                                    "",
                                    0.00,
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    capacita
                            ));
                            table_vasca3.setItems(lista_3);
                        } else {
                             
                            FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }
                    }

                } else {
                    // product not kept in tanks: one row with its whole stock
                    JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                    Double giacenza = 0.0;

                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            giacenza = rec.getDouble("litri");
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                    }

                    lista_3.add(new ColumnTablePoolCompleta(
                            0,
                            prodotto,
                            "",
                            "",
                            "",
                            giacenza, 0.00,
                            "",
                            "",
                            "",
                            "",
                            null,
                            FXMLDocumentController.util.MyMathRound(0.00, 3),
                            FXMLDocumentController.util.MyMathRound(0.00, 3),
                            false,
                            "",
                            "",
                            null,
                            null,
                            "",
                            "",
                            "",
                            0.00,
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            0.00
                    ));

                    table_vasca3.setItems(lista_3);
                }

            }

        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }

    }


    @FXML
    void btnElimina3(ActionEvent event) {
        try {
            // This removes the selected row of table 3. With no selection nothing changes, and an
            // exception is shown as an alert.
            int idriga = table_vasca3.getSelectionModel().getSelectedIndex();
            if (idriga != -1) {
                lista_3.remove(idriga);
                table_vasca3.setItems(lista_3);
            }
        } catch (Exception e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }


    @FXML
    void btnElimina1(ActionEvent event) {
        try {
            // This removes the selected row of table 1. The same rules apply as for btnElimina3.
            int idriga = table_vasca1.getSelectionModel().getSelectedIndex();
            if (idriga != -1) {
                lista_1.remove(idriga);
                table_vasca1.setItems(lista_1);
            }
        } catch (Exception e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }


    /**
     * Initializes the controller class.
     */
    @Override
    @SuppressWarnings("empty-statement")
    public void initialize(URL url, ResourceBundle rb) {
        // This reads the three parameters, binds every column to its row property, installs the
        // editing cells and their commit handlers, and hooks the product fields. Any exception,
        // including a missing parameter that fails to unbox, skips the rest of the setup and shows
        // an alert.
        try {
            HashMap lis = FXMLDocumentController.util.getParameters();
            // A null value for these keys throws while unboxing, and control jumps straight to the
            // catch at the end.
            GESTIONE_VASCHE = (Boolean) lis.get("GESTIONE_VASCHE");
            KG_ROUNDUP = (Boolean) lis.get("KG_ROUNDUP");
            WBS_SHOW_LISTE_OPERAZIONI = (Integer) lis.get("WBS_SHOW_LISTE_OPERAZIONI");
            // PropertyValueFactory looks up a property or getter named after each string on the
            // row class. A string that does not match a member of ColumnTableOperazioniCantina
            // leaves the cells empty.
            checked.setCellValueFactory(new PropertyValueFactory("checked"));
            column_id.setCellValueFactory(new PropertyValueFactory("column_id"));
            column_data.setCellValueFactory(new PropertyValueFactory("column_data"));
            column_operazione.setCellValueFactory(new PropertyValueFactory("column_operazione"));
            column_codicetipovino.setCellValueFactory(new PropertyValueFactory("column_codicetipovino"));
            column_qta.setCellValueFactory(new PropertyValueFactory("column_qta"));
            column_progressivo.setCellValueFactory(new PropertyValueFactory("column_progressivo"));

            // The first column of the operations table shows a CheckBoxTableCell for each row.
            checked.setCellFactory(
                    new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                        @Override
                        public TableCell<ColumnTableOperazioniCantina, Boolean> call(
                                TableColumn<ColumnTableOperazioniCantina, Boolean> column) {
                            CheckBoxTableCell v = new CheckBoxTableCell();
                            return v;
                        }
                    });

            // Tables 1, 2 and 3 share the same ColumnTablePoolCompleta property names. Table 2
            // also shows the product code and its editable titoloalcolpot.
            column_invio1.setCellValueFactory(new PropertyValueFactory("column_invio"));
            column_idvasca1.setCellValueFactory(new PropertyValueFactory("column_id"));
            column_codicevasca1.setCellValueFactory(new PropertyValueFactory("column_codiceVasca"));
            column_descrizionevasca1.setCellValueFactory(new PropertyValueFactory("column_descrVasca"));
            column_giacenzavasca1.setCellValueFactory(new PropertyValueFactory("column_giacenza"));
            column_capacita1.setCellValueFactory(new PropertyValueFactory("column_capacita"));
            column_residuovasca1.setCellValueFactory(new PropertyValueFactory("column_residuo"));
            column_qtavascal1.setCellValueFactory(new PropertyValueFactory("column_qtaL"));
            column_qtavascakg1.setCellValueFactory(new PropertyValueFactory("column_qtaKg"));

            //Tabella Pool Scarico
            column_capacita2.setCellValueFactory(new PropertyValueFactory("column_capacita"));
            column_invio2.setCellValueFactory(new PropertyValueFactory("column_invio"));
            column_idvasca2.setCellValueFactory(new PropertyValueFactory("column_id"));
            column_codicevasca2.setCellValueFactory(new PropertyValueFactory("column_codiceVasca"));
            column_descrizionevasca2.setCellValueFactory(new PropertyValueFactory("column_descrVasca"));
            column_giacenzavasca2.setCellValueFactory(new PropertyValueFactory("column_giacenza"));
            column_residuovasca2.setCellValueFactory(new PropertyValueFactory("column_residuo"));
            column_qtavascal2.setCellValueFactory(new PropertyValueFactory("column_qtaL"));
            column_qtavascakg2.setCellValueFactory(new PropertyValueFactory("column_qtaKg"));
            column_titoloalcolpot2.setCellValueFactory(new PropertyValueFactory("column_titoloalcolpot"));
            column_prodotto2.setCellValueFactory(new PropertyValueFactory("column_prodotto"));

            column_capacita3.setCellValueFactory(new PropertyValueFactory("column_capacita"));
            column_invio3.setCellValueFactory(new PropertyValueFactory("column_invio"));
            column_idvasca3.setCellValueFactory(new PropertyValueFactory("column_id"));
            column_codicevasca3.setCellValueFactory(new PropertyValueFactory("column_codiceVasca"));
            column_descrizionevasca3.setCellValueFactory(new PropertyValueFactory("column_descrVasca"));
            column_giacenzavasca3.setCellValueFactory(new PropertyValueFactory("column_giacenza"));
            column_residuovasca3.setCellValueFactory(new PropertyValueFactory("column_residuo"));
            column_qtavascal3.setCellValueFactory(new PropertyValueFactory("column_qtaL"));
            column_qtavascakg3.setCellValueFactory(new PropertyValueFactory("column_qtaKg"));

            // Each factory returns a new cell for every cell the table creates. Tables 1 and 2 use
            // the unload cell class for their quantity columns, and table 3 uses the load one.
            Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> invioflag
                    = new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellBoolean();
                }
            };
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> scarico
                    = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellDoubleScarico3("");
                }
            };

            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> carico
                    = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellDoubleCarico3("");
                }
            };

            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> cellDouble
                    = new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellDoubleString();
                }
            };

            editText_prodotto1.setEditable(true);
            editText_prodotto3.setEditable(true);

            // The operation list is loaded first. resetta and clearCampi then bring the form to
            // its empty state: tables cleared, today's date, and the check_idSian text set to "0".
            refreshLista();
            resetta();
            clearCampi();

            // Without tank management, stock and residuo are hidden in all three tables. The edit
            // handlers skip their checks in that case too.
            if (GESTIONE_VASCHE == false) {
                column_giacenzavasca1.setVisible(false);
                column_giacenzavasca2.setVisible(false);
                column_giacenzavasca3.setVisible(false);
                column_residuovasca2.setVisible(false);
                column_residuovasca1.setVisible(false);
                column_residuovasca3.setVisible(false);
            }

            column_invio1.setCellFactory(invioflag);

            // The send flag of a row is written straight from the checkbox cell, without any
            // check.
            column_invio1.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
                onInvioEdit(t);
            });

            // The kilogram columns call the check handlers directly, and their exceptions are
            // ignored. The litre columns go through the small on...Edit methods, which do the
            // same.
            column_qtavascakg1.setCellFactory(scarico);
            column_qtavascakg1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) {
                    try {
                        scaricoControlloKg(event);
                    } catch (Exception ex) {
                    }
                }
            });

            column_qtavascal1.setCellFactory(scarico);
            column_qtavascal1.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
                onScaricoEdit(t);
            });

            //pool Scarico
            column_invio2.setCellFactory(invioflag);
            column_invio2.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
                onInvioEdit2(t);
            });

            column_qtavascakg2.setCellFactory(scarico);
            column_qtavascakg2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) {
                    try {
                        scaricoControlloKg(event);
                    } catch (Exception ex) {
                    }
                }
            });

            column_qtavascal2.setCellFactory(scarico);
            column_qtavascal2.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
                onScaricoEdit2(t);
            });

            // The titoloalcolpot text is stored as typed. salva later refuses a table 2 row where
            // it is empty.
            column_titoloalcolpot2.setCellFactory(cellDouble);
            column_titoloalcolpot2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> event) {
                    event.getTableView().getItems().get(event.getTablePosition().getRow()).setColumn_titoloalcolpot(event.getNewValue());
                }
            });

//pool Carico

            column_invio3.setCellFactory(invioflag);
            column_invio3.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
                onInvioEdit3(t);
            });

            // Table 3 uses the load handlers, which compare against residuo instead of stock.
            column_qtavascakg3.setCellFactory(carico);
            column_qtavascakg3.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) {
                    try {
                        caricoControlloKg(event);
                    } catch (Exception ex) {
                    }
                }
            });

            column_qtavascal3.setCellFactory(carico);
            column_qtavascal3.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
                onCaricoEdit(t);
            });

            // The operation date starts as today. resetta sets it back to today after every save,
            // delete or new form.
            dtp_data.setValue(LocalDate.now());

            // Every text change of the unload product reloads its certifications, including the
            // change back to an empty field that resetta causes. Failures are ignored.
            editText_prodotto1.textProperty().addListener((observable, oldValue, newValue) -> {
                try {
                    riempiComboBoxCertificazione(newValue);
                } catch (Exception ex) {

                }
            });
            // A second listener on the same field opens the product search when the first
            // character is typed.
            editText_prodotto1.textProperty().addListener(this::onProdotto1Changed);
            editText_prodotto3.textProperty().addListener(this::onProdotto3Changed);
            // The certifying bodies are loaded once. Both combo boxes are then bound to their
            // lists, which are later refilled in place.
            riempiComboBoxEnteCertificatore();
            cmbx_cert1.setItems(items);
            cmbx_entecertificatore.setItems(lista_entecertificatore);
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }

    }

    // Loads the certifying bodies of the current company into the combo box list
    private void riempiComboBoxEnteCertificatore() throws JSONException {
        // A null entry first gives the combo a blank choice, and resetta selects it.
        lista_entecertificatore.clear();
        lista_entecertificatore.add(null);
        List<String> tipoSQL = new ArrayList();
        List<String> strSQL = new ArrayList();
        List<String[]> arrayGenerico = new ArrayList();
        List<Boolean> lastID = new ArrayList();
        lastID.add(false);
        tipoSQL.add("select");
        // The bodies are filtered by the current values of GLOBAL_AZIENDA and GLOBAL_SOTTOAZZ.
        strSQL.add("SELECT id,descrizione FROM ente_certificatore WHERE azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' ");
        String jsonQuery = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + jsonQuery);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    // The id is stored as text together with the description. Only the description
                    // is later written into movements.
                    lista_entecertificatore.add(new CodiceDescrizione(rec.getInt("id") + "", rec.getString("descrizione")));
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    // A bad record stops loading, so the list keeps the entries read up to that
                    // point.
                    return;
                }
            }

        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);

        }

    }

    // Fills the certification list from rows shaped "[a#@b#@c, ...]"
    private void riempiComboBoxCertificazione(String prodotto) throws JSONException {
        // idoneitaAnagGiacenza returns the certifications for this product as text, not JSON. The
        // list is rebuilt from it each time, starting with the blank entry.
        String res = FXMLDocumentController.ricerca.idoneitaAnagGiacenza(prodotto);
        items.clear();
        items.add(null);
        if (!res.contains("#ERR:")) {
            // Replies containing "[|null|]" or "[]" leave only the blank entry.
            if (!res.contains("[|null|]") && !res.contains("[]")) {
                String[] row = res.replace("[", "").replace("]", "").split(",");
                for (int i = 0; i < row.length; i++) {
                    // A limit of -1 keeps empty trailing fields, so "a#@b#@" still gives three
                    // parts. Entries with any other number of parts are skipped.
                    String[] rowinrow = row[i].split("\\#@", -1);
                    if (rowinrow.length == 3) {
                        items.add(new CertificazioneComboBox(rowinrow[0].trim(), rowinrow[1].trim(), rowinrow[2].trim()));
                    }
                }
            }

        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res);

        }
        // The same list object is set again so that cmbx_cert1 shows the rebuilt items.
        cmbx_cert1.setItems(items);

    }

   
    public void clearCampi() {
        // This hides the send marker and sets its text to "0". insert_update parses that text as
        // an integer, so it must always stay a number.
        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        check_idSian.setText("0");
               check_idSian.setSelected(false);
    }

   
    /**
     * This collects the form into local values and validates them, gathering every error message
     * into one alert. It then creates the unload and load documents through sk1Comm and hands
     * everything to insert_update. Documents created before a later failure are deleted again.
     */
    public void salva() throws ParseException {
        try {
            // This is cleared on every save, so only a confirmation given during this save can
            // zero the send marker.
            controlIfChangeDate=false;
            String prodotto1 = "";
            String prodotto2 = "";
            String prodotto3 = "";
            String titoloalcoltot1 = "";
            String titoloalcolpot1 = "";
            String titoloalcoltot2 = "";
            String titoloalcoltot3 = "";
            String titoloalcolpot2 = "";
            String titoloalcolpot3 = "";
            String perc_igp1 = "";
            String perc_igp2 = "";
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
            double qtaL1 = 0;
            double qtaKg1 = 0;
            double qtaL2 = 0;
            double qtaKg2 = 0;
            double qtaL3 = 0;
            double qtaKg3 = 0;
            String tenore_zucchero1 = "";
            String tenore_zucchero3 = "";
            
            
              // A null selection, which is the blank entry, leaves the three certification values
              // of the unload empty.
              CertificazioneComboBox tr = (CertificazioneComboBox) cmbx_cert1.getSelectionModel().getSelectedItem(); 
            if (tr != null) {
                num_prot1 = tr.getCodice();
                data_ido1 = tr.getDescrizione();
                ente_cert1 = tr.getEntecert();
            
            
            }
            CodiceDescrizione we = cmbx_entecertificatore.getSelectionModel().getSelectedItem(); 
            if (we != null) {
                ente_cert3 = we.getDescrizione();
            
            }
            // The load certification comes from the panel 3 fields, not from a combo of existing
            // certifications.
            num_prot3=editText_nprotidoneita3.getText().trim();
            LocalDate dr = dtp_dataidoneita3.getValue();
            if (dr != null) {
                data_ido3 = dr.toString();
            }
            prodotto1 = this.editText_prodotto1.getText().trim();
            prodotto3 = editText_prodotto3.getText().trim();  
            note_ = this.note.getText().trim();
            titoloalcoltot1 = this.editText_titolo_alcol_tot1.getText().trim();
            titoloalcoltot3 = this.editText_titolo_alcol_tot3.getText().trim();
            
            perc_igp1 = this.editText_percigp1.getText().trim();
            perc_igp3 = this.editText_percigp3.getText().trim();
            
            //CONTROLLO QTA
            for(int i=0;i<lista_1.size();i++)
            {
                // These sums drive both the zero-quantity checks and the kilogram amounts sent to
                // SLCLCreate.
                qtaKg1+=lista_1.get(i).getColumn_qtaKg();
                qtaL1+=lista_1.get(i).getColumn_qtaL();
            }
            
             for(int i=0;i<lista_2.size();i++)
            {
                qtaKg2+=lista_2.get(i).getColumn_qtaKg();
                qtaL2+=lista_2.get(i).getColumn_qtaL();
            }
             
               for(int i=0;i<lista_3.size();i++)
            {
                qtaKg3+=lista_3.get(i).getColumn_qtaKg();
                qtaL3+=lista_3.get(i).getColumn_qtaL();
            }
             
            
            // Without a date, data_operazione stays empty and is passed on as it is. No validation
            // message covers it.
            LocalDate dat = dtp_data.getValue();
            if (dat != null) {
                
                data_operazione = dat.toString();
            }

           
  //        VALIDAZIONE
            String[] campi_vuoti = new String[30];
            // Messages are stored from slot 0 onward. Further down, only slot 0 is tested to
            // decide whether any error exists.
            int count = 0;
            if (prodotto1.equals("")) {
                campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante ";
                count++;
            } else {
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                // For the unload product, empty stato fisico, pratica enologica or classificazione
                // in its JSON record each add a message, and so does an empty total alcohol field.
                JSONArray ret = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                String stato_fisico = "";
                String pratica_enologica = "";
                String classificazione = "";
                for (int i = 0; i < ret.length(); i++) {
                    JSONObject obj = ret.getJSONObject(i);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                    classificazione = obj.getString("sian_classificazione");
                }
                if (stato_fisico.equals("")) {
                    campi_vuoti[count] = "(Stato fisico Scarico) Campo bloccante";
                    count++;
                }
                if (pratica_enologica.equals("")) {
                    campi_vuoti[count] = "(Pratica enologica Scarico) Campo bloccante";
                    count++;
                }
                if (classificazione.equals("")) {
                    campi_vuoti[count] = "(Classificazione Scarico) Campo bloccante";
                    count++;
                }
                if (titoloalcoltot1.equals("")) {
                    campi_vuoti[count] = "(Titolo Alcol Tot Scarico) Campo bloccante";
                    count++;
                }
            }
            // Each table 2 row is validated on its own: a missing product, empty stato fisico or
            // empty titoloalcolpot each add a message.
            ObservableList<ColumnTablePoolCompleta> tabella2 = table_vasca2.getItems(); 
            for(int k=0;k<tabella2.size();k++)
            {
                prodotto2 = tabella2.get(k).getColumn_prodotto();
                titoloalcolpot2= tabella2.get(k).getColumn_titoloalcolpot();
                if (prodotto2.equals("")) {
                    campi_vuoti[count] = "(Prodotto 2 Scarico) Campo bloccante ";
                    count++;
                } else {
                    String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
                    JSONArray ret = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    String stato_fisico = "";
                    String pratica_enologica = "";
                    String classificazione = "";
                    for (int i = 0; i < ret.length(); i++) {
                        JSONObject obj = ret.getJSONObject(i);
                        stato_fisico = obj.getString("sian_cod_stato_fisico");
                        pratica_enologica = obj.getString("sian_pratiche_eno");
                        classificazione = obj.getString("sian_classificazione");
                    }
                    if (stato_fisico.equals("")) {
                        campi_vuoti[count] = "(Stato fisico Scarico 2) Campo bloccante";
                        count++;
                    }
                    if (titoloalcolpot2.equals("")) {
                        campi_vuoti[count] = "(Titolo Alcol Pot Scarico 2) Campo bloccante";
                        count++;
                    }
                    
                    
                }
            }
            
            // The load product gets the same four checks as the unload product.
            if (prodotto3.equals("")) {
                campi_vuoti[count] = "(Prodotto Carico) Campo bloccante ";
                count++;
            } else {
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
                JSONArray ret = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                String stato_fisico = "";
                String pratica_enologica = "";
                String classificazione = "";
                for (int i = 0; i < ret.length(); i++) {
                    JSONObject obj = ret.getJSONObject(i);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                    classificazione = obj.getString("sian_classificazione");
                }
                if (stato_fisico.equals("")) {
                    campi_vuoti[count] = "(Stato fisico Carico) Campo bloccante";
                    count++;
                }
                if (pratica_enologica.equals("")) {
                    campi_vuoti[count] = "(Pratica enologica Carico) Campo bloccante";
                    count++;
                }
                if (classificazione.equals("")) {
                    campi_vuoti[count] = "(Classificazione Carico) Campo bloccante";
                    count++;
                }
                if (titoloalcoltot3.equals("")) {
                    campi_vuoti[count] = "(Titolo Alcol Tot Carico) Campo bloccante";
                    count++;
                }
            }
          
            
              HashMap lis = FXMLDocumentController.util.getParameters();
            String flag_collegamento = lis.get("MEXAL_COLLEGAMENTO").toString();
            String flag_art_config = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
            String flag_produzione = lis.get("MEXAL_PRODUZIONE").toString();
            
            
             // When editing, the check runs only if the send marker is unticked and
             // checkIFSameDate reports a different date. Typing the confirmation word then sets
             // controlIfChangeDate. A refusal does not stop the save.
             if(flag_modifica)
            {
                
                boolean trap=check_idSian.isSelected();
                boolean dater=false; 
                dater=FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_operazione); 
                if(!trap && !dater)
                {
                    TextInputDialog dialogim = new TextInputDialog("");
            dialogim.setTitle("SICUREZZA");
            dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
            dialogim.setContentText("Password (PROCEDI):");
            Optional<String> resultim = dialogim.showAndWait();
            if(resultim.isPresent() && resultim.get().trim().trim().equals("PROCEDI"))
            {
                controlIfChangeDate=true;
            }
                    
          
                }  
            }
            
          
            // A total of 0 litres in any of the three tables blocks the save. This includes an
            // empty table 2.
            if (qtaL1 == 0) {
                campi_vuoti[count] = "(Qta Scarico) campo bloccante ";
                count++;
            }
            
            if (qtaL2 == 0) {
                campi_vuoti[count] = "(Qta Scarico 2) campo bloccante ";
                count++;
            }
            
            if (qtaL3 == 0) {
                campi_vuoti[count] = "(Qta Carico) campo bloccante ";
                count++;
            }
              
            
            // All collected messages are joined with line breaks into a single alert, and nothing
            // is written.
            if (campi_vuoti[0] != null) {
                StringBuilder builder = new StringBuilder();
                for (String s : campi_vuoti) {
                    if (s != null) {
                        builder.append(s + "\r\n");
                    }
                }
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
                return;
            }
            

            String ret = "";
            String resulT = "";
            // A new list means earlier saves' documents are never undone by this one.
            docsMX = new ArrayList();
           List <String> prodotto=new ArrayList();
             List <Double> qta=new ArrayList();
             List <String> lotto=new ArrayList();
                List <Double> lotto_qta=new ArrayList();
                 // Nothing further happens unless the status request returns exactly "STARTED".
                 // Otherwise an error alert is shown.
                 String shakeron=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER#@STATUS");
    if(shakeron.equals("STARTED"))
    {
            int collegato=0;
               prodotto.clear();
                  qta.clear();
                   lotto.clear();
                 lotto_qta.clear();
                // Each unload product is checked with sk1Comm, and its reply is parsed as an
                // integer. Only products with a value above 0 go into the unload document,
                // together with their kilogram quantity.
                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto1);
                if (resulT.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                    return;
                }
                else
                   { 
                    collegato = Integer.parseInt(resulT);
                    if(collegato>0)
                    {
                           // The four lists stay aligned by index. Every product gets an empty lot
                           // and a lot quantity of 0.
                           prodotto.add(prodotto1);
                          qta.add(qtaKg1);
                           lotto.add("");
                          lotto_qta.add(0.0);
                    }
                }
                for(int i=0;i<table_vasca2.getItems().size();i++)
                {
                    resulT = FXMLDocumentController.sk1Comm.checkArtMexal(table_vasca2.getItems().get(i).getColumn_prodotto());
                if (resulT.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                    return;
                }
                else
                   { 
                    collegato = Integer.parseInt(resulT);
                    if(collegato>0)
                    {
                           prodotto.add(table_vasca2.getItems().get(i).getColumn_prodotto());
                          qta.add(table_vasca2.getItems().get(i).getColumn_qtaKg());
                           lotto.add("");
                          lotto_qta.add(0.0);
                    }
                }
                }
             
                // The unload document is created only if at least one product qualified. Its reply
                // is kept as one record in docsMX.
                if(prodotto.size()>0)
                {
                 ret=FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta,prodotto, "SL", "SCA", "DOLC",  lotto,lotto_qta, idRowSelected);
                if(ret.contains("#ERR")){
              
                // annulla su Mexal i documenti già creati
                for(int i=0;i<docsMX.size();i++)
                {
                    String [] si=new String[1];
                            int [] se=new int[1];
                                   int [] nu=new int[1];
                                          String [] da=new String[1];
                                                String[] cl=new String[1];
                   // Each record is split on "|". Parts 1 and 2 are floored to integers, and part
                   // 3, an eight-character year-month-day date, is turned into year-month-day with
                   // dashes.
                   String[] h = docsMX.get(i).split("\\|"); 
                     si[0]=h[0];
                     se[0]=(int)Math.floor(Double.parseDouble(h[1]));
                     nu[0]=(int)Math.floor(Double.parseDouble(h[2]));  
                     String anno=h[3].substring(0, 4);
                     String mese=h[3].substring(4, 6);
                     String gg=h[3].substring(6, 8);
                    
                     da[0]=anno+"-"+mese+"-"+gg;
                     cl[0]="";
                     
                   
                 FXMLDocumentController.sk1Comm.deleteDocMexal(si , se,nu , da , cl);  
                }
                
                // A reply containing "Documento" adds a hint about an open document to the alert.
                // Either way, the save stops here.
                if(ret.contains("Documento"))
                {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
                            ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                    return;
                }
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                    return;
                       
                }
                docsMX.add(ret);
                }
                
            
               // The lists are emptied so that the load document carries only the load product.
               prodotto.clear();
                  qta.clear();
                   lotto.clear();
                 lotto_qta.clear();
                 resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto3.toString().trim());
                if (resulT.contains("#ERR:")) {
                    // From here on, a failure calls annullaDocsMX, which deletes the unload
                    // document created above.
                    annullaDocsMX();
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                    return;
                }
                else
                   { 
                    collegato = Integer.parseInt(resulT);
                    if(collegato>0)
                    {
                           prodotto.add(prodotto3);
                          qta.add(qtaKg3);
                           lotto.add("");
                          lotto_qta.add(0.0);
                    }
                }
              
             
                if(prodotto.size()>0)
                {
                
                     // The load document uses "CL" and "CAR" where the unload used "SL" and "SCA".
                     // Its record is appended to docsMX after the unload one.
                     ret=FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta,prodotto, "CL", "CAR", "DOLC",  lotto,lotto_qta, idRowSelected);
                if(ret.contains("#ERR")){
              
                // annulla su Mexal i documenti già creati
                for(int i=0;i<docsMX.size();i++)
                {
                    String [] si=new String[1];
                            int [] se=new int[1];
                                   int [] nu=new int[1];
                                          String [] da=new String[1];
                                                String[] cl=new String[1];
                   String[] h = docsMX.get(i).split("\\|"); 
                     si[0]=h[0];
                     se[0]=(int)Math.floor(Double.parseDouble(h[1]));
                     nu[0]=(int)Math.floor(Double.parseDouble(h[2]));  
                     String anno=h[3].substring(0, 4);
                     String mese=h[3].substring(4, 6);
                     String gg=h[3].substring(6, 8);
                    
                     da[0]=anno+"-"+mese+"-"+gg;
                     cl[0]="";
                     
                   
                 FXMLDocumentController.sk1Comm.deleteDocMexal(si , se,nu , da , cl);  
                }
                if(ret.contains("Documento"))
                {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
                            ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                    return;
                }
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                    return;
            }
              docsMX.add(ret);
                }
 
            
            // insert_update writes the database rows and the docsMX references. If that request
            // fails, it deletes the documents itself.
            insert_update(data_operazione, prodotto1, prodotto3, qtaKg1, qtaL1, perc_igp1, titoloalcoltot1, num_prot1, data_ido1, ente_cert1, num_prot3, data_ido3, ente_cert3, qtaKg3, qtaL3, perc_igp3, titoloalcoltot3, note_); 
            
        }
        else
           {
             // With the status reply not "STARTED", no document or database row is written.
             FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE",   "", "Sheker arrestato."); 
           }
            
               
        } catch (JSONException | IOException | URISyntaxException ex) {
           FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }

    }

    /**
     * This brings the form back to an empty new operation: fields and tables cleared, today's
     * date, no edit mode, and idRowSelected 0.
     */
    public void resetta() {
        note.setText("");
        // Clearing the product fields fires their text listeners. This is why items is reset last
        // below, after the listener may have refilled it.
        editText_prodotto1.setText("");    
        editText_prodotto3.setText("");   
        editText_prodottodescrizione1.setText(""); 
        editText_prodottodescrizione3.setText("");  
        editText_percigp1.setText("");
        editText_percigp3.setText("");
        editText_titolo_alcol_tot1.setText("");
        editText_titolo_alcol_tot3.setText("");
        // The first entry is the blank null one added by riempiComboBoxEnteCertificatore.
        cmbx_entecertificatore.getSelectionModel().selectFirst();
        editText_nprotidoneita3.setText("");
        dtp_dataidoneita3.setValue(null);
        flag_modifica=false;
        dtp_data.setValue(LocalDate.now());
        idRowSelected=0;
        // Clearing the tables' items also empties lista_1, lista_2 and lista_3 once setItems has
        // bound them.
        table_vasca1.getItems().clear();
        table_vasca2.getItems().clear();
        table_vasca3.getItems().clear();
        cmbx_cert1.getSelectionModel().clearSelection();
        cmbx_cert1.getSelectionModel().selectFirst();
        items.clear();
        items.add(null);
      
    
    }


    // CARICA L'OPERAZIONE SELEZIONATA NEI TAB E NELLE TABELLE DEI VASI
    public void modifica(int rowID) throws JSONException {
        // This loads a saved operation into the form. First it reads the send marker of the
        // operation. Then it reads every movement and sends each one, by tipo_mov and prod_stato,
        // to panel 1, table 2 or panel 3, rebuilding the tank rows of each. flag_modifica is set
        // only when everything loaded.
        try {

            HashMap lis = FXMLDocumentController.util.getParameters();

            lis.get("MEXAL_COLLEGAMENTO").toString();
            lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
            lis.get("MEXAL_PRODUZIONE").toString();
            boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");

            // resetta clears idRowSelected, so the id is stored only after it.
            resetta();

            idRowSelected = rowID;

            int id_mov=0;
            int id_ente=0;

            List<String> tipoSQL = new ArrayList<String>();
            List<String> strSQL = new ArrayList<String>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
            List<Boolean> lastID = new ArrayList<Boolean>();
            String str = "",data_select="";
            String[][] tipo_ins=null;
            String[][] valore=null;
            String ente_cert_vecchio="";
            String ente_cert="";

            lastID.add(false);
            String data_ido = "",data_ido_vecchio="";

            int id_sian = 0;
            String data_sian = "";
            lastID.add(false);

            tipoSQL.add("select");
            // The query returns the zero date as null, so it reaches the checks below as null or
            // as text.
            strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id=" + idRowSelected + "");
            str = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);

            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+str);
            if (data_select.contains("#ERR:") == false) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    id_sian = rec.getInt("invio_sian_id");
                    data_sian = rec.getString("invio_sian_data");
                }

                // The marker is shown only for a positive id. It is ticked only when the date is
                // not empty, not the zero date and not "null".
                if(id_sian>0){
                    label_Sian.setVisible(true);
                    check_idSian.setVisible(true);
                    check_idSian.setText(id_sian+"");
                    if (!data_sian.equals("")) { // vuoto
                        if(!data_sian.equals("0000-00-00")) { // data vuota nel database
                            if (data_sian.equals("null")) { // valore nullo
                                check_idSian.setSelected(false);
                            }else {
                                check_idSian.setSelected(true);
                            }
                        }else{
                            check_idSian.setSelected(false);
                        }
                    }else{
                        check_idSian.setSelected(false);
                    }
                }else{
                    check_idSian.setSelected(false);
                    check_idSian.setText("0");
                    label_Sian.setVisible(false);
                    check_idSian.setVisible(false);
                }


                tipoSQL = new ArrayList<String>();
                strSQL = new ArrayList<String>();
                lenghtBidimensionalArray = new ArrayList<Integer>();
                lastID = new ArrayList<Boolean>();

                lastID.add(false);
                tipoSQL.add("select");
                // One row comes back per movement. The joins add the product's registry data, the
                // sugar content description and the certifying body's id. The WHERE on z limits
                // the rows to the current globals.
                strSQL.add("SELECT "
                        + "h.id AS id_ente,"
                        + "f.DESCRIZIONE AS descr_tenore_zucchero,"
                        + "z.sian_atto_certificato,"
                        + "b.cod_prod_mx,"
                        + "a.note,"
                        + "a.data_doc_giustificativo,"
                        + "a.numero_doc_giustificativo,"
                        + "a.cod_esonero_deroga,"
                        + "b.tenore_zucchero,"
                        + "z.sian_massa_volumica,"
                        + "b.perc_igp,"
                        + "b.titolo_alcol_tot,"
                        + "b.titolo_alcol_pot,"
                        + "b.titolo_alcol_eff,"
                        + "a.invio_sian_operazione,"
                        + "a.note,"
                        + "z.descrizione,"
                        + "b.cod_stato_fisico,"
                        + "z.codice,"
                        + "b.id,"
                        + "b.tipo_mov,"
                        + "b.cod_tipo_vino,"
                        + "b.data_ido,"
                        + "b.ente_cert,"
                        + "b.num_prot_ido,"
                        + "b.litri,"
                        + "b.qta,"
                        + "b.prod_stato,"
                        + "a.cod_oper,"
                        + "a.data_oper,"
                        + "b.confez,"
                        + "b.volume "
                        + "FROM c_operazioni AS a "
                        + "LEFT JOIN c_movimenti AS b ON b.id_oper=a.id "
                        + "LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf "
                        + "LEFT JOIN sian_t_tenore_zuccheri AS f ON b.tenore_zucchero=f.CODICE "
                        + "LEFT JOIN ente_certificatore AS h ON b.ente_cert=h.descrizione "
                        + "WHERE a.id="+idRowSelected+" "
                        + "AND z.azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' "
                        + "AND z.sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' "
                        + "AND z.icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' "
                        + "AND z.cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"'"
                        + "");

                str = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+str);
                if (data_select.contains("#ERR:") == false) {
                    JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    JSONArray arrayo,ar;
                    String tipo_mov="",cod_stato_fisico ="",num_prot="";
                    id_mov=0;
                    id_ente=0;
                    String prodotto = "", tipovino_car = "",prod_stato="",descrizione ="",percigp="",titolo_alcol_tot="",titolo_alcol_pot="",titolo_alcol_eff="";
                    String note="",prodottoMexal="",prodottoS="",esonero_deroga="",tenore_zucchero="",descr_tenore_zucchero="";
                    String prodottodescr = "",data_documento_giust="",num_doc_giust="",cod_prod_mx="",atto_cert="",data_oper="";
                    double qta_mov=0,litri=0,massa=0.0;
                    int ls=0;
                    // Table 2 can receive several I1 movements, so its list is cleared once before
                    // the loop. Tables 1 and 3 are cleared inside their own branch.
                    lista_2.clear();

                    for (int i = 0; i < arrayJson1.length(); i++) {

                        try {
                            JSONObject rec = arrayJson1.getJSONObject(i);
                            tipo_mov=rec.getString("tipo_mov");
                            prod_stato=rec.getString("prod_stato");
                            descrizione = rec.getString("descrizione");
                            cod_prod_mx = rec.getString("cod_prod_mx");
                            percigp=rec.getString("perc_igp").trim();
                            qta_mov=rec.getDouble("qta");
                            litri=rec.getDouble("litri");
                            titolo_alcol_pot=rec.getString("titolo_alcol_pot");
                            titolo_alcol_tot=rec.getString("titolo_alcol_tot");
                            titolo_alcol_eff=rec.getString("titolo_alcol_eff");
                            id_mov=rec.getInt("id");
                            // JSON null prints as "null", which becomes "0", so a movement without
                            // a matching body gets id 0.
                            id_ente=Integer.parseInt(rec.get("id_ente").toString().replace("null","0"));
                            atto_cert=rec.getString("sian_atto_certificato");
                            num_prot=rec.getString("num_prot_ido");
                            ente_cert=rec.getString("ente_cert");
                            // For every field read with .replace("null",""), the text "null"
                            // becomes empty.
                            data_ido=rec.getString("data_ido").replace("null","");
                            data_oper=rec.getString("data_oper");
                            percigp=rec.getString("perc_igp");
                            prodotto=rec.getString("cod_tipo_vino");;
                            prodottodescr=rec.getString("descrizione");
                            // Only products in kg turn litres into kg through the density, as the entry handlers do.
                            massa=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto)).toLowerCase().equals("kg") ? rec.getDouble("sian_massa_volumica") : 0;
                            tenore_zucchero=rec.getString("tenore_zucchero");
                            descr_tenore_zucchero=rec.getString("descr_tenore_zucchero");
                            esonero_deroga=rec.getString("cod_esonero_deroga");
                            data_documento_giust=rec.getString("data_doc_giustificativo").replace("null","");
                            num_doc_giust=rec.getString("numero_doc_giustificativo").replace("null","");
                            note=rec.getString("note").replace("null","");
                            // The note is written on every movement row. All rows share the
                            // operation's note, so the last write has the same value.
                            this.note.setText(note);

                                if (data_oper.equals("") == false) {
                                    dtp_data.setValue(LocalDate.parse(data_oper));
                                }

                            // An S movement with state B fills panel 1, I1 fills table 2, and C
                            // with state F fills panel 3. Any other combination is ignored.
                            if (tipo_mov.equals("S") && prod_stato.equals("B")) {
                                editText_prodotto1.setText(prodotto);
                                editText_prodotto1.setEditable(false);
                                editText_prodottodescrizione1.setText(descrizione);
                                editText_percigp1.setText(percigp);
                                editText_titolo_alcol_tot1.setText(titolo_alcol_tot);
                                // The certifications have to be loaded before selecting one.
                                // select finds an entry only if CertificazioneComboBox equality
                                // matches the new instance built from the stored values.
                                riempiComboBoxCertificazione(prodotto);
                                if(num_prot.equals("") ==false) {
                                    CertificazioneComboBox rt = new CertificazioneComboBox(num_prot, data_ido, ente_cert);
                                    cmbx_cert1.getSelectionModel().select(rt);
                                }else{
                                    cmbx_cert1.getSelectionModel().selectFirst();
                                }
                                tipoSQL = new ArrayList<String>();
                                strSQL = new ArrayList<String>();
                                lastID = new ArrayList<Boolean>();
                                lastID.add(false);

                                // This reads one row per tank that the movement went through, with
                                // the stored quantity and the send flag.
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " " +
                                        "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");

                                tipoSQL.add("select");
                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);

                                if (data_select.contains("#ERR:") == false) {
                                    int id = 0;
                                    double qta = 0;
                                    arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    lista_1.clear();
                                    if (arrayo.length() > 0) {
                                        for (int k = 0; k < arrayo.length(); k++) {
                                            try {
                                                JSONObject recr = arrayo.getJSONObject(k);
                                                // Unloads are stored as negative quantities, so they
                                                // are negated for display. A stored -500 shows as
                                                // 500.
                                                qta = recr.getDouble("qta_mov") * -1;
                                                id = recr.getInt("id");


                                                // GIACENZA DEL GRUPPO DI VASI SE GESTIONE_VASCHE, ALTRIMENTI DEL SINGOLO VASO
                                                JSONArray array=null;
                                                // With tank management on, the stock is looked up
                                                // for the tank only when it matches the same
                                                // certified product as a group, or when it is not a
                                                // group.
                                                if(GESTIONE_VASCHE) {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='" + sqlText(prodotto) + "' AND num_prot_ido='" + sqlText(num_prot) + "' AND ente_cert='" + sqlText(ente_cert) + "' AND data_ido='" + sqlText(data_ido) + "' AND id=" + id + " AND flg_gruppo='1') OR (id=" + id + " AND flg_gruppo='0')  GROUP BY id ");
                                                }else {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                                }
                                                double capacita=recr.getDouble("capacita");
                                                double giacenza=0,residuo=0;
                                                // The loop keeps the stock and residuo of the last
                                                // record. With no record, both stay 0.
                                                for (int j = 0; j < array.length(); j++) {
                                                    JSONObject recd = array.getJSONObject(j);
                                                    recd.getInt("id");
                                                    giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"),3);
                                                    residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"),3);

                                                }


                                                // Table 1 rows always come back with the send flag
                                                // set. Tables 2 and 3 use the stored flg_invio_sian
                                                // instead.
                                                boolean relbool=true;

                                                double L=0,kg=0;

                                                // Kilograms are litres times the density only for a
                                                // kg product whose density lies strictly between 0
                                                // and 99. Otherwise kilograms equal litres. Example: 1000 L
                                                // with density 0.998 gives 998 kg.
                                                if(massa>0 && massa <99) {
                                                    kg=FXMLDocumentController.util.MyMathRound((qta*massa),3);

                                                }else{
                                                    kg=qta;
                                                }
                                                L=qta;

                                                // This reads the parameter again instead of the
                                                // field, with the same rounding rule as the edit
                                                // handlers.
                                                boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                                                if (KG_ROUNDUP) {
                                                    kg=FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }


                                                lista_1.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr, recr.getString("codice_vaso"), recr.getString("descr_vaso"),
                                                                                        giacenza, residuo,
                                                                                         percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",capacita));

                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                return;
                                            }
                                        }
                                    } else {

                                        // With no tank rows, a single row is built from the
                                        // movement itself, using the movement id and the product's
                                        // whole stock.
                                        ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto,"","");
                                        double giacenza_back=0;
                                        for (int j = 0; j < ar.length(); j++) {
                                            JSONObject obj = ar.getJSONObject(j);
                                            giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"),3);

                                        }

                                        // Here the litres from the movement fill the litre column
                                        // and the stored qta fills the kilogram column, both
                                        // negated.
                                        qta= qta_mov*-1;
                                        litri=litri*-1;
                                        lista_1.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr, "", "", giacenza_back,0,
                                                percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(litri,3),FXMLDocumentController.util.MyMathRound(qta,3),false,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",0.0));
                                    }

                                }
                                table_vasca1.setItems(lista_1);
                            }else if (tipo_mov.equals("S") && prod_stato.equals("I1")) {
                                tipoSQL = new ArrayList<String>();
                                strSQL = new ArrayList<String>();
                                lastID = new ArrayList<Boolean>();
                                lastID.add(false);

                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " " +
                                        "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");

                                tipoSQL.add("select");
                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);

                                if (data_select.contains("#ERR:") == false) {
                                    int id = 0;
                                    double qta = 0;
                                    arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    if (arrayo.length() > 0) {
                                        for (int k = 0; k < arrayo.length(); k++) {
                                            try {
                                                JSONObject recr = arrayo.getJSONObject(k);
                                                qta = recr.getDouble("qta_mov") * -1;
                                                id = recr.getInt("id");

                                                // GIACENZA DEL GRUPPO DI VASI SE GESTIONE_VASCHE, ALTRIMENTI DEL SINGOLO VASO

                                                JSONArray array=null;
                                                // The group match for table 2 uses only the product
                                                // code, without the certification values.
                                                if(GESTIONE_VASCHE) {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='" + sqlText(prodotto) + "' AND id=" + id + " AND flg_gruppo='1') OR (id=" + id + " AND flg_gruppo='0')  GROUP BY id ");
                                                }else {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                                }
                                                double capacita=recr.getDouble("capacita");

                                                double giacenza=0,residuo=0;
                                                for (int j = 0; j < array.length(); j++) {
                                                    JSONObject recd = array.getJSONObject(j);
                                                    giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"),3);
                                                    residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"),3);

                                                }

                                                // The flag is true only when the stored value is
                                                // exactly 1.
                                                boolean relbool=false;
                                                if(recr.getInt("flg_invio_sian")==1){
                                                    relbool=true;
                                                }

                                                double L=0,kg=0;

                                                if(massa>0 && massa <99) {

                                                    kg=FXMLDocumentController.util.MyMathRound((qta*massa),3);

                                                }else{
                                                    kg=qta;
                                                }
                                                L=qta;

                                                boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                                                if (KG_ROUNDUP) {
                                                    kg=FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }

                                                lista_2.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr, recr.getString("codice_vaso"), recr.getString("descr_vaso"),
                                                        giacenza, residuo,
                                                        percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",capacita));

                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                return;
                                            }
                                        }
                                    } else {

                                        qta= qta_mov*-1;
                                        litri=litri*-1;
                                        ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto,"","");
                                        double giacenza_back=0;
                                        for (int j = 0; j < ar.length(); j++) {
                                            JSONObject obj = ar.getJSONObject(j);
                                            giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"),3);

                                        }

                                        lista_2.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr, "", "", giacenza_back,0,
                                                percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(litri,3),FXMLDocumentController.util.MyMathRound(qta,3),false,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",0.0));
                                    }

                                }
                                table_vasca2.setItems(lista_2);
                            }else if (tipo_mov.equals("C") && prod_stato.equals("F")) {
                                // The load product field is locked, just as after a product
                                // search.
                                editText_prodotto3.setText(prodotto);
                                editText_prodotto3.setEditable(false);
                                editText_prodottodescrizione3.setText(descrizione);
                                editText_percigp3.setText(percigp);
                                editText_titolo_alcol_tot3.setText(titolo_alcol_tot);
                                // With no certifying body, the first entry is selected. Otherwise
                                // a new instance built from id and description is selected, which
                                // matches an item only through CodiceDescrizione equality.
                                if(ente_cert.equals("")) {
                                    cmbx_entecertificatore.getSelectionModel().selectFirst();
                                }else{
                                    CodiceDescrizione we = new CodiceDescrizione(id_ente +"",ente_cert);
                                    if(we!=null) {
                                        cmbx_entecertificatore.getSelectionModel().select(we);
                                    }
                                }
                                editText_nprotidoneita3.setText(num_prot);
                                // An empty certification date leaves the date picker empty.
                                if(data_ido.equals("") ==false) {
                                    dtp_dataidoneita3.setValue(LocalDate.parse(data_ido));
                                }else{
                                    dtp_dataidoneita3.setValue(null);
                                }

                                    tipoSQL = new ArrayList<String>();
                                    strSQL = new ArrayList<String>();
                                    lastID = new ArrayList<Boolean>();
                                    lastID.add(false);
                                    strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " " +
                                            "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");

                                    tipoSQL.add("select");
                                    String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                                    if (data_select.contains("#ERR:") == false) {
                                        int id = 0;
                                        double qta = 0;
                                        arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                        // Table 3 is cleared before its tank rows are rebuilt.
                                        lista_3.clear();
                                        if (arrayo.length() > 0) {


                                            for (int k = 0; k < arrayo.length(); k++) {
                                                try {
                                                    JSONObject recr = arrayo.getJSONObject(k);
                                                    // Loads are stored as positive quantities, so they
                                                    // are used without negation.
                                                    qta = recr.getDouble("qta_mov");
                                                    id = recr.getInt("id");

                                                    // GIACENZA DEL GRUPPO DI VASI SE GESTIONE_VASCHE, ALTRIMENTI DEL SINGOLO VASO
                                                    JSONArray array=null;
                                                    if(GESTIONE_VASCHE) {
                                                        array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='" + sqlText(prodotto) + "' AND num_prot_ido='" + sqlText(num_prot) + "' AND ente_cert='" + sqlText(ente_cert) + "' AND data_ido='" + sqlText(data_ido) + "' AND id=" + id + " AND flg_gruppo='1') OR (id=" + id + " AND flg_gruppo='0')  GROUP BY id ");
                                                    }else {
                                                        array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                                    }
                                                    double capacita=recr.getDouble("capacita");
                                                    double giacenza=0,residuo=0;
                                                    for (int j = 0; j < array.length(); j++) {
                                                        JSONObject recd = array.getJSONObject(j);
                                                        giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"),3);
                                                        residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"),3);

                                                    }

                                                    boolean relbool=false;
                                                    if(recr.getInt("flg_invio_sian")==1){
                                                        relbool=true;
                                                    }

                                                    double L=0,kg=0;
                                                    if(massa>0 && massa <99) {

                                                        kg=FXMLDocumentController.util.MyMathRound((qta*massa),3);

                                                    }else{
                                                        kg=qta;
                                                    }
                                                    L=qta;

                                                    boolean KG_ROUNDUP = (boolean)lis.get("KG_ROUNDUP");
                                                    if (KG_ROUNDUP) {
                                                        kg=FXMLDocumentController.util.RoundUpCeiling(kg);
                                                    }

                                                    lista_3.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr, recr.getString("codice_vaso"), recr.getString("descr_vaso"),
                                                            giacenza, residuo,
                                                            percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",capacita));

                                                } catch (JSONException ex) {
                                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                    return;
                                                }
                                            }
                                        } else {

                                            ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto,"","");
                                            double giacenza_back=0;
                                            for (int j = 0; j < ar.length(); j++) {
                                                JSONObject obj = ar.getJSONObject(j);
                                                giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"),3);

                                            }

                                            // In the load fallback, the litres are not negated,
                                            // matching the positive sign of loads.
                                            qta= qta_mov;
                                            lista_3.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr, "", "", giacenza_back,0,
                                                    percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(litri,3),FXMLDocumentController.util.MyMathRound(qta,3),false,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",0.0));
                                        }

                                    }table_vasca3.setItems(lista_3);
                            }
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                    }


                    // This is reached only when every movement row was handled. Any early return
                    // leaves the form in new-operation mode with whatever was loaded.
                    flag_modifica=true;


                } else {
                   // An error reply to the movement query is shown as it is.
                   FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    return;
                }
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }

        } catch (IOException | URISyntaxException | JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    }

    // VALORE TESTUALE PER UN LETTERALE SQL TRA APICI
    private static String sqlText(String value) {
        // Backslashes and single quotes are each doubled so that the value can sit inside a quoted
        // SQL literal. A null value is returned as null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    // ANNULLA SU MEXAL I DOCUMENTI GIA' CREATI (si|se|nu|yyyyMMdd)
    private void annullaDocsMX() {
        // This deletes every document recorded in docsMX, one call per record. The first exception
        // stops the loop and shows an alert.
        try {
            for (int i = 0; i < docsMX.size(); i++) {
                String[] h = docsMX.get(i).split("\\|");
                String[] si = {h[0]};
                int[] se = {(int) Math.floor(Double.parseDouble(h[1]))};
                int[] nu = {(int) Math.floor(Double.parseDouble(h[2]))};
                // Part 3 must be eight characters in year-month-day order. For example "20240131"
                // becomes "2024-01-31".
                String[] da = {h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)};
                String[] cl = {""};
                FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }


    public void insert_update(String data_operazione, String prodotto1, String prodotto3, double qtaKg1, double qtaL1, String percigp1, String titoloalcoltot1, String num_prot1, String data_ido1, String ente_cert1, String num_prot3, String data_ido3, String ente_cert3, double qtaKg3, double qtaL3, String percigp3, String titoloalcoltot3, String note){
        try {
            // This builds one batch of SQL statements: an optional delete of the old operation,
            // the operation row, one movement per product with its tank rows, one row per
            // document, and an optional send-marker update. It sends them as a single request,
            // resets the form on success and deletes the documents on failure.
            int iterator=0;
            double quantitaVino=0;
            HashMap map=FXMLDocumentController.util.getParameters();
            // The value is parsed from the parameter's text, so anything other than "true" in any
            // letter case reads as false.
            boolean INVIO_VASI=Boolean.parseBoolean(map.get("SIAN_INVIO_VASI").toString());
            double valore_modifica=0;
            int iteratorVasca=0;
            int iteratorProdotto=0;

            //TABELLA INVIO
            double qtaKg = 0;
            String num_protC = "";
            String data_idoC = "";
            String ente_certC ="";
            List<String> tipoSQL=new ArrayList<>();
            List<String> strSQL=new ArrayList<>();
            List<Integer> lenghtBidimensionalArray=new ArrayList<>();
            List<Boolean> lastID=new ArrayList<>();
            String str="";
            String data_select="";
            String[][] tipo_ins=null;
            String[][] valore=null;

            int size3=table_vasca3.getItems().size();
            int size2=table_vasca2.getItems().size();
            int size1=table_vasca1.getItems().size();
            // Two fixed rows hold the operation insert and its SET. Editing adds a third for the
            // delete.
            int mo=2;
            if(flag_modifica){mo=3;}

            //TRATTA FINALE PER SIAN
            int idsi=0;
            // Any positive number in check_idSian reserves one row for the marker update at the
            // end.
            if(Integer.parseInt(check_idSian.getText())>0){
                idsi=1;
            }

            //TROVA IL PRODOTTO DA VINIFICARE
            int mas=0;
            String stato_fisico="";
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            double massa = 0.0;
            double volume_nominale = 0.0;
            for(int j = 0; j < ar.length(); j++){
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            // Tank rows are counted for the unload product only when it is measured in l, or in kg
            // with a positive density. The same test decides further down whether they are
            // written.
            if((massa>0 && um.toLowerCase().equals("kg"))||(um.toLowerCase().equals("l"))){
                mas=mas+2+size1;
            }else{
                mas=mas+2;
            }


            //QUANTITA VASI TOGLIE
            int mas2=0;
            // Each table 2 row needs its movement insert and SET, plus one tank row under the same
            // unit rule.
            for(int i=0;i<size2;i++) {

                //TROVA IL PRODOTTO DA VINIFICARE
                stato_fisico="";
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(table_vasca2.getItems().get(i).getColumn_prodotto());
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(table_vasca2.getItems().get(i).getColumn_prodotto());
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa = 0.0;
                volume_nominale = 0.0;
                for(int j = 0; j < ar.length(); j++){
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }
                if((massa>0 && um.toLowerCase().equals("kg"))||(um.toLowerCase().equals("l"))){
                    mas2=mas2+3;
                }else{
                    mas2=mas2+2;
                }
            }

            int mas3=0;
            //TROVA IL PRODOTTO DA VINIFICARE
            stato_fisico="";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0.0;
            volume_nominale = 0.0;
            for(int j = 0; j < ar.length(); j++){
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            if((massa>0 && um.toLowerCase().equals("kg"))||(um.toLowerCase().equals("l"))){
                mas3=mas3+2+size3;
            }else{
                mas3=mas3+2;
            }

            // The number of rows must equal the number of increments of iterator below, because
            // each statement writes row iterator. Example: a new operation, unload in l with 2
            // tanks, one table 2 row in l, load in l with 1 tank, 2 documents and no marker gives
            // 3 + 3 + 2 + 2 + 0 + 4 = 14.
            int towt = mas2+mas3+mo+docsMX.size()+idsi+mas;
            tipo_ins=new String[towt][35];
            valore=new String[towt][35];


            // Editing deletes the old operation row and inserts a new one, so the saved operation
            // gets a new id.
            if(flag_modifica){
                strSQL.add("DELETE FROM c_operazioni WHERE id="+idRowSelected);
                tipoSQL.add("delete");
                lastID.add(false);
                tipo_ins[iterator][0]="";
                valore[iterator][0]="";
                lenghtBidimensionalArray.add(0);
                iterator++;
            }


            //C_OPERAZIONE
            FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "DO", data_operazione,
                    "0", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "0",
                    FXMLDocumentController.GLOBAL_CODCOMM, "", note, "1", "", "", "", "0");

            //C_OPERAZIONI
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            // After each sqlUtil call, its lists are appended here so that strSQL, tipoSQL,
            // lengths and lastID stay aligned by statement. Its value types and values fill row
            // iterator of tipo_ins and valore.
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
            lastID.add(false);
            tipoSQL.add("insert");
            // The SET must follow the operation insert directly, so that @id_oper captures that
            // row's id. Every movement and document row below refers to @id_oper.
            strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0]="";
            valore[iterator][0]="";
            iterator++;

            //C_MOVIMENTI
            String cod_prod_mx = "";
            String res="";

            res="";
            // A reply of "#ERR" leaves the product code for documents empty, and the text "null"
            // also becomes empty.
            res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto1);
            if(!res.equals("#ERR")){
                cod_prod_mx = res.replace("null","");
            }
            stato_fisico="";
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0.0;
            volume_nominale = 0.0;
            for(int j = 0; j < ar.length(); j++){
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }

            // Unload quantities are written negated. Kilograms come first and litres second,
            // matching the order of the arguments.
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", prodotto1, num_prot1, ente_cert1, data_ido1, "0", -1*qtaKg1+"", -1*qtaL1+"", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B",
                    "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", percigp1, titoloalcoltot1, "", "", "",
                    "", "", "", "", "");
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
            //TOGLI VINO
            lastID.add(false);
            tipoSQL.add("insert");
            // @id_mov is reset after each movement insert. The tank rows that follow are therefore
            // attached to the movement just written.
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0]="";
            valore[iterator][0]="";
            iterator++;

            //VASI VINARI MOV A -
            if((massa>0 && um.toLowerCase().equals("kg"))||(um.toLowerCase().equals("l"))){
                // Each table 1 tank gets a negative quantity in litres and its own send flag.
                for(int i=0;i<size1;i++){


                    int flg_invio=0;
                    if(table_vasca1.getItems().get(i).getColumn_invio()){
                        flg_invio=1;
                    }

                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", table_vasca1.getItems().get(i).getColumn_id()+"",
                            "0",  "DO", prodotto1, -1*table_vasca1.getItems().get(i).getColumn_qtaL()+"", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio+"");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;

                }
            }

            // Each table 2 row writes its own movement with state I1, its own @id_mov and, when
            // the unit rule allows, one tank row.
            for(int k=0;k<size2;k++) {

                //C_MOVIMENTI
                cod_prod_mx = "";
                String prodotto2=table_vasca2.getItems().get(k).getColumn_prodotto();
                res="";
                res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto2);
                if(!res.equals("#ERR")){
                    cod_prod_mx = res.replace("null","");
                }
                stato_fisico="";
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa = 0.0;
                volume_nominale = 0.0;
                for(int j = 0; j < ar.length(); j++){
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }

                FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", table_vasca2.getItems().get(k).getColumn_prodotto(), "", "", "", "0", -1*table_vasca2.getItems().get(k).getColumn_qtaKg()+"", -1*table_vasca2.getItems().get(k).getColumn_qtaL()+"", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "I1",
                        "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", "", "", table_vasca2.getItems().get(k).getColumn_titoloalcolpot(), "", "",
                        "", "", "", "", "");
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;
                //TOGLI VINO
                lastID.add(false);
                tipoSQL.add("insert");
                strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0]="";
                valore[iterator][0]="";
                iterator++;


                //VASI VINARI MOV A - (solo il vaso della riga corrente)
                if((massa>0 && um.toLowerCase().equals("kg"))||(um.toLowerCase().equals("l"))){
                    // Only the tank of row k is written here, because each table 2 row holds its
                    // own product and tank.
                    int i=k;

                    int flg_invio=0;
                    if(table_vasca2.getItems().get(i).getColumn_invio()){
                        flg_invio=1;
                    }

                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", table_vasca2.getItems().get(i).getColumn_id()+"",
                            "0",  "DO", prodotto2, -1*table_vasca2.getItems().get(i).getColumn_qtaL()+"", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio+"");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
                }

            }

            //C_MOVIMENTI
            cod_prod_mx = "";
            res="";
            res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto3);
            if(!res.equals("#ERR")){
                cod_prod_mx = res.replace("null","");
            }
            stato_fisico="";
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0.0;
            volume_nominale = 0.0;
            for(int j = 0; j < ar.length(); j++){
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }

            // The load movement is written with positive quantities, state F and the certification
            // data of panel 3.
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "C", prodotto3, num_prot3, ente_cert3, data_ido3, "0", qtaKg3+"", qtaL3+"", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "F",
                    "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", percigp3, titoloalcoltot3, "", "", "",
                    "", "", "", "", "");
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
            lastID.add(false);
            tipoSQL.add("insert");
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0]="";
            valore[iterator][0]="";
            iterator++;

            //VASI VINARI MOV AL +
            if((massa>0 && um.toLowerCase().equals("kg"))||(um.toLowerCase().equals("l"))){
                // The load tank rows carry positive litres. Otherwise they follow the same rule as
                // the unload rows.
                for(int i=0;i<size3;i++){


                    int flg_invio=0;
                    if(table_vasca3.getItems().get(i).getColumn_invio()){
                        flg_invio=1;
                    }

                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", table_vasca3.getItems().get(i).getColumn_id()+"",
                            "0", "DO", prodotto3, table_vasca3.getItems().get(i).getColumn_qtaL()+"", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio+"");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
                }


            }

            //DOCUMENTI FATTURAZIONE MAGAZZINO ELETTRONICI
            for(int i=0;i<docsMX.size();i++){
                // Records are trimmed and split on "|". Parts 1, 2, 5 and 6 are floored to
                // integers, part 3 becomes a dashed date, and part 4 is stored as text.
                String[] parti = docsMX.get(i).trim().split("\\|");
                String sigla = parti[0];
                int serie = (int)Math.floor(Double.parseDouble(parti[1]));
                int numero = (int)Math.floor(Double.parseDouble(parti[2]));
                int causale = (int)Math.floor(Double.parseDouble(parti[5]));
                int magazzino = (int)Math.floor(Double.parseDouble(parti[6]));
                String anno = parti[3].substring(0,4);
                String mese = parti[3].substring(4,6);
                String gg = parti[3].substring(6,8);
                String data = anno+"-"+mese+"-"+gg;
                String tipo_mov = parti[4];
                FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "@id_oper", sigla,
                        serie+"", numero+"", data, causale+"", magazzino+"", "", "", "", "", "", "", "", "", "",
                        "", "", "", "", tipo_mov, FXMLDocumentController.GLOBAL_CODCOMM);
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;
            }

            //IF CHECKBOX INVIO SIAN VASTO DIVERSO DA 0 ALLORA CE GIA INVIATA OLTRE LA LAVORAZIONE LA CHIUSURA DEL VASTO
            if(Integer.parseInt(check_idSian.getText().trim())>0){
                // The marker update targets @id_oper, which is the newly inserted operation row.
                lastID.add(false);
                tipoSQL.add("update");
                boolean er=check_idSian.isSelected();
                String hj="UPDATE c_operazioni SET invio_sian_id=";
                // The id is kept with today's date when the box is ticked, or when no confirmation
                // was given in salva. Only an unticked box together with the confirmation sets id
                // 0 and the zero date.
                if(er){
                    hj=hj+Integer.parseInt(check_idSian.getText())+",invio_sian_data='"+LocalDate.now().toString()+"' ";
                }else if(!er && !controlIfChangeDate){
                    hj=hj+Integer.parseInt(check_idSian.getText())+",invio_sian_data='"+LocalDate.now().toString()+"' ";
                }else if(!er && controlIfChangeDate){
                    hj=hj+"0,invio_sian_data='0000-00-00' ";
                }
                hj=hj+"WHERE id=@id_oper";

                strSQL.add(hj);
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0]="";
                valore[iterator][0]="";
                iterator++;
            }

            // The whole batch goes in one request. A reply containing "#ERR:" counts as failure.
            String strJson = FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL,strSQL,tipo_ins,valore,lastID,lenghtBidimensionalArray);

            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);

            //CONTROLLO SE RITORNA CONRETTAMENTE LA REQUEST
            if(!data_select.contains("#ERR:")){
                // On success, the form returns to a new operation and the list is reloaded.
                resetta();
                editText_prodotto1.setEditable(true);
                editText_prodotto3.setEditable(true);
                flag_modifica=false;
                clearCampi();
                refreshLista();
                FXMLDocumentController.toast.startToast("Operazione completata.","SUCCESSO","SUCCESSO");
            }else{
                // On failure, the documents created during salva are deleted. The form keeps its
                // values, so the user can try again.
                annullaDocsMX();
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
            }

        } catch (IOException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "", ex.getMessage());
        } catch (URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "", ex.getMessage());
        } catch (JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "", ex.getMessage());
        }
    }



    /**
     * This deletes one operation after a typed confirmation. It first deletes the linked documents
     * through sk1Comm, then reads the operation's code, date and send marker, and deletes its row.
     * A positive marker is carried over to a new row with type "C".
     */
    public boolean elimina(int id_delete){
        int id_sian_deri=0;
        String data_oper = "";
        String cod_oper_de="";
        List<String> tipoSQL = new ArrayList();
        List<String> strSQL = new ArrayList();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<Boolean>();
        String testo="",data_select="";
        String[][] tipo_ins=null;
        String[][] valore=null;
        String strJson="";
        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        // Traditional way to get the response value.
        Optional<String> resultim = dialogim.showAndWait();
        // Anything other than the requested word, after trimming, or a cancelled dialog, returns
        // before anything is read or deleted.
        if (resultim.isPresent() && resultim.get().trim().trim().equals("PROCEDI")) {
            //ok
        }
        else { //password errata o comunque azzerato o annullato
            return false;
        }

        try {

            //cancella anche il movimento
            //prima leggo il movimento fatto
            List<String> arraySQL = new ArrayList();
            List<String> arrayJSON = new ArrayList();
            strSQL = new ArrayList();
            tipoSQL = new ArrayList();
            lastID = new ArrayList<Boolean>();
            strSQL = new ArrayList();
            tipoSQL = new ArrayList();
            lastID = new ArrayList<Boolean>();
            lastID.add(false);
            // The reply "[]" means no linked documents, and the delete step is skipped.
            strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx  WHERE id_oper="+id_delete);
            tipoSQL.add("select");
            strJson=FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL,strSQL,null,null,lastID,null);
            data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
            if (!data_select.contains("#ERR:")) { //null se niente significa nessun risultato
                if(!data_select.equals("[]")){
                    JSONArray arrayJson= FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    int mx_num[]=new int[arrayJson.length()];
                    String mx_data[]=new String [arrayJson.length()];
                    String mx_cod_cli[]=new String[arrayJson.length()];
                    String mx_sigla[] =new String[arrayJson.length()];
                    int mx_ser[]=new int[arrayJson.length()];
                    int mx_mag[]=new int[arrayJson.length()];

                    for (int i = 0; i < arrayJson.length(); i++){
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            mx_sigla[i] = rec.getString("mx_doc_sigla");
                            // Dashes are removed from the dates, so the delete call receives them
                            // in year-month-day order without separators.
                            mx_data[i] = rec.getString("mx_doc_data").replace("-","");
                            mx_mag[i] = rec.getInt("mx_doc_magazzino");
                            mx_num[i] = rec.getInt("mx_doc_num");
                            mx_ser[i] = rec.getInt("mx_doc_ser");
                            mx_cod_cli[i] = rec.getString("mx_doc_clifor");
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString()); return false;
                        }
                    }

                    String err=FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla,mx_ser,mx_num,mx_data,mx_cod_cli);
                    // A reply with "#OK:" or "DOCUMENTO NON TROVATO", in any letter case, counts
                    // as deleted. Any other reply only shows a warning, and the database delete
                    // still goes ahead.
                    if(err.contains("#OK:") || err.toUpperCase().contains("DOCUMENTO NON TROVATO"))
                    {   //cancella  anche sul db
                    }
                    else { //non cancella
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "", err);
                    }
                }
            }
            else{
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select); return false;
            }
            //elimina movimento
            //dati per cancellare il movimento
            strSQL = new ArrayList();
            tipoSQL = new ArrayList();
            lastID = new ArrayList<Boolean>();
            lastID.add(false);
            // These values are read before the delete so that the replacement row can reuse them.
            strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id="+id_delete);
            tipoSQL.add("select");
            strJson=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
            data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
            if (!data_select.contains("#ERR:")) { //null se niente significa nessun risultato
                JSONArray arrayJson= FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++){
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        id_sian_deri=rec.getInt("invio_sian_id");
                        cod_oper_de=rec.getString("cod_oper");
                        data_oper = rec.getString("data_oper");
                    } catch (JSONException ex) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString()); return false;
                    }
                }
            }
            else{
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select); return false;
            }

            //cancella anche il movimento associato
            int id_mov_=0;
            strSQL = new ArrayList();
            tipoSQL = new ArrayList();
            lastID = new ArrayList<Boolean>();
            lastID.add(false);
            strSQL.add("SELECT id FROM c_movimenti WHERE id_oper="+id_delete);
            tipoSQL.add("select");
            strJson=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
            data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
            if (!data_select.contains("#ERR:")) { //null se niente significa nessun risultato
                JSONArray arrayJson= FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++){
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        id_mov_=rec.getInt("id");
                    } catch (JSONException ex) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString()); return false;
                    }
                }
            }
            else{
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select); return false;
            }
            strSQL = new ArrayList();
            tipoSQL = new ArrayList();
            lastID = new ArrayList<Boolean>();
            lenghtBidimensionalArray =new ArrayList<>();
            int iterator=0;
            // The row count matches the statements below: the delete, plus the insert when the
            // marker is positive. Each row has 14 columns for the insert's parameters.
            if(id_sian_deri>0){
                tipo_ins=new String[2][14];
                valore=new String[2][14];
            }
            else{
                tipo_ins=new String[1][14];
                valore =new String[1][14];}
            lastID.add(false);
            strSQL.add("DELETE FROM c_operazioni WHERE id="+id_delete);
            tipoSQL.add("delete");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;
            //movimento -
            lastID.add(false);
            // The new row keeps the operation code, the date and the marker id, with the document
            // fields empty or 0. Its id is new, since it is an insert.
            if(id_sian_deri>0) { //la deriva non sempre c'è
                strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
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
                iterator++;
            }
            strJson=FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL,strSQL,tipo_ins,valore,lastID,lenghtBidimensionalArray);
            data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
            if (!data_select.contains("#ERR:")) {
                // On success, the form and the send marker are reset. btnEliminaMovimento then
                // resets the form and reloads the list again.
                resetta(); check_idSian.setVisible(false); label_Sian.setVisible(false); check_idSian.setText("0"); check_idSian.setSelected(false);
                FXMLDocumentController.toast.startToast("Operazione completata.","SUCCESSO", "SUCCESSO");
                return false;
            }
            else{
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select); return false;
            }
        }
        catch (Exception ex)
        {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());    return false;
        }
    }

    /**
     * This opens the load product search when the field goes to exactly one character, seeded with
     * that character. The search is limited by the SQL condition passed to it to the listed stato
     * fisico and category codes.
     */
    private void onProdotto3Changed(ObservableValue observable, String oldValue, String newValue) {
        try {
            // Setting the chosen code below changes the text again, and a code longer than one
            // character does not reopen the search.
            if (!newValue.equals("") && newValue.length()==1) {
                String numFatt = editText_prodotto3.getText().trim();
                //inizio import
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                final Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Prodotto");
                stage.setScene(new Scene((Pane) loader.load()));
                SearchProdottoPool controller = ((SearchProdottoPool) loader.getController());
                controller.setSearch(newValue," AND a.sian_cod_stato_fisico='1' AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=21) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=28) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=29)) ","");
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);
                stage.showAndWait();
                String codice = controller.getCodice();
                String descr = controller.getDesString();
                String atto_cert = controller.getAttoCert();
                String stato_fisico = controller.getStatoFisico();
                String anno = controller.getAnno();
                float capacita = controller.getCapacita().floatValue();
                String id_rif_acq = controller.getID();
                // A chosen product locks the field. A cancelled search empties it and unlocks it.
                if (!codice.equals("")) {
                    editText_prodotto3.setText(codice);
                    editText_prodotto3.setEditable(false);
                    editText_prodottodescrizione3.setText(descr);
                }
                else {
                    editText_prodotto3.setText("");
                    editText_prodotto3.setEditable(true);
                    editText_prodottodescrizione3.setText("");
                }
                stage.close();
            }
        }
        catch (Exception ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }

    }

    /**
     * This opens the unload product search on the first character, like onProdotto3Changed. With
     * tank management on, ">0" is passed as the third argument of the search.
     */
    private void onProdotto1Changed(ObservableValue observable, String oldValue, String newValue) {
        try {
            if (!newValue.equals("") && newValue.length()==1) {
                String numFatt = editText_prodotto1.getText().trim();
                //inizio import
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                final Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Prodotto");
                stage.setScene(new Scene((Pane) loader.load()));
                SearchProdottoPool controller = ((SearchProdottoPool) loader.getController());
                if(GESTIONE_VASCHE)
                    controller.setSearch(newValue," AND a.sian_cod_stato_fisico='1' AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=21) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=28) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=29)) ",">0"); //ricerca per vasche
                else
                    controller.setSearch(newValue," AND a.sian_cod_stato_fisico='1' AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=21) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=28) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=29)) ","");
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);
                stage.showAndWait();
                String codice = controller.getCodice();
                String descr = controller.getDesString();
                String atto_cert = controller.getAttoCert();
                String anno = controller.getAnno();
                float capacita = controller.getCapacita().floatValue();
                String id_rif_acq = controller.getID();
                if (!codice.equals("")) {
                    // The certifications are reloaded explicitly only when getAttoCert returns
                    // "2". Setting the code below also reloads them through the other text
                    // listener.
                    if(atto_cert.equals("2")){
                        riempiComboBoxCertificazione(codice); //ricerco le certificazioni possibili
                    }
                    editText_prodottodescrizione1.setText(descr);
                    editText_prodotto1.setText(codice);
                    editText_prodotto1.setEditable(false);
                }
                else {
                    editText_prodottodescrizione1.setText("");
                    editText_prodotto1.setText("");
                    editText_prodotto1.setEditable(true);
                }
                stage.close();
            }
        }
        catch (Exception ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Edits of the litre column in table 3 reach caricoControlloL here, and any exception is
     * ignored.
     */
    private void onCaricoEdit(TableColumn.CellEditEvent t) {
        try {
            caricoControlloL(t);
        }
        catch (Exception ie){}
    }

    /**
     * This stores the new send flag of a table 3 row as it is. The row is found by its position in
     * the table's items.
     */
    private static void onInvioEdit3(TableColumn.CellEditEvent t) {
        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow()))
                .setColumn_invio((Boolean) t.getNewValue());
    }

    /**
     * Edits of the litre column in table 1 reach scaricoControlloL here, and exceptions are
     * ignored.
     */
    private void onScaricoEdit(TableColumn.CellEditEvent t) {
        try {
            scaricoControlloL(t);
        }
        catch (Exception ie){}
    }

    /**
     * This stores the send flag for table 2 rows, the same way as for table 3.
     */
    private static void onInvioEdit2(TableColumn.CellEditEvent t) {
        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow()))
                .setColumn_invio((Boolean) t.getNewValue());
    }

    /**
     * Edits of the litre column in table 2 use the same unload check as table 1.
     */
    private void onScaricoEdit2(TableColumn.CellEditEvent t) {
        try {
            scaricoControlloL(t);
        }
        catch (Exception ie){}
    }

    /**
     * This stores the send flag for table 1 rows. Rows added through btnAggiungi1 start with the
     * flag set.
     */
    private static void onInvioEdit(TableColumn.CellEditEvent t) {
        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow()))
                .setColumn_invio((Boolean) t.getNewValue());
    }
}
