package vin.controller;

import static vin.controller.FXMLDocumentController.GLOBAL_AZIENDA;
import static vin.controller.FXMLDocumentController.GLOBAL_CODCOMM;
import static vin.controller.FXMLDocumentController.GLOBAL_ICQRF;
import static vin.controller.FXMLDocumentController.GLOBAL_IP;
import static vin.controller.FXMLDocumentController.GLOBAL_PORT;
import static vin.controller.FXMLDocumentController.GLOBAL_SOTTOAZZ;
import static vin.controller.FXMLDocumentController.GLOBAL_themeDark;
import static vin.controller.FXMLDocumentController.GLOBAL_themeDefault;
import static vin.controller.FXMLDocumentController.GLOBAL_themeLight;
import static vin.controller.FXMLDocumentController.jsonUtil;
import static vin.controller.FXMLDocumentController.ricerca;
import static vin.controller.FXMLDocumentController.sk1Comm;
import static vin.controller.FXMLDocumentController.sqlUtil;
import static vin.controller.FXMLDocumentController.toast;
import static vin.controller.FXMLDocumentController.util;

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
import javafx.beans.value.ObservableValue;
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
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
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.CheckBoxTableCell;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleCarico3;
import vin.Class.EditingCellDoubleScarico3;
import vin.Class.EditingCellDoubleString;

/**
 * Handlers share their state through fields: lista_1, lista_2 and lista_3 back the three vessel
 * tables, flag_modifica and idRowSelected mark an operation loaded for editing, and docsMX holds
 * the document keys created during the current save. Many methods repeat one test, called the unit
 * condition in these comments: the product's unit of measure is "l", or it is "kg" and the density
 * (sian_massa_volumica) is above 0. Products that meet it are handled per vessel; all others are
 * handled as a single cellar stock figure. Several handlers read GESTIONE_VASCHE again from a
 * fresh util.getParameters call into a local of the same name, which hides the field.
 */
@SuppressWarnings("ALL")
public class TabAVLTController implements Initializable{

    @FXML
    public Label label_Sian;

    @FXML
    private AnchorPane anchormaster;
    
    @FXML
    public CheckBox check_idSian;
    
    @FXML
    public ComboBox<CodiceDescrizione> cmbx_esonero_deroga;
    
    @FXML
    public DatePicker dtp_data_doc_giust;

    @FXML
    public TextField numero_doc_giust;
    
    @FXML
    public TextField editText_prodotto2;
    
    @FXML
    public TextField editText_prodottodescrizione2;
    
    @FXML
    public TextField editText_prodotto3;
    
    @FXML
    public TextField editText_prodottodescrizione3;
    
    @FXML
    public TextField editText_titolo_alcol_tot3;
    
    @FXML
    public TextArea note; 
    
    /**
     * Key prefix for NavigatorICQRFController.openTabs, built once when the controller is created
     * from the four globals. Appending "AnagProdotti.fxml" gives the entry under which the product
     * registry tab is looked up or registered, so one such tab is reused for each combination of
     * these values.
     */
    String chiave=GLOBAL_AZIENDA+GLOBAL_SOTTOAZZ+GLOBAL_ICQRF+GLOBAL_CODCOMM;

    /**
     * Source rows. Each row is either a vessel row (vessel id and code, stock, residual) or a
     * stock row without a vessel code, depending on the unit condition of its product.
     * insert_update writes every row as a separate outgoing movement.
     */
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta,Boolean> column_invio1; 
    @FXML
    private TableColumn<ColumnTablePoolCompleta,String> column_prodotto1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta,String> column_prodottodescr1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta,Integer> column_idvasca1;
    @FXML
    public TableColumn<ColumnTablePoolCompleta,Double> column_capacita1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta,String> column_codicevasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta,String> column_descrvasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta,Double> column_giacenzavasca1;
    /**
     * Shows the row's residual value: initialize binds this column to column_residuo. With
     * GESTIONE_VASCHE off it is hidden together with the stock columns.
     */
    @FXML
    private TableColumn<ColumnTablePoolCompleta,Double> column_capacitavasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta,String> column_titoloalcoltot1;     
    @FXML
    private TableColumn<ColumnTablePoolCompleta,String> column_titoloalcolpot1;     
    @FXML
    private TableColumn<ColumnTablePoolCompleta,String> column_titoloalcoleff1;     
    @FXML
    private TableColumn<ColumnTablePoolCompleta,Double> column_qtaL1; 
    @FXML
    private TableColumn<ColumnTablePoolCompleta,Double> column_qtaKg1; 
    
    /**
     * Rows for the optional second outgoing product. btnAggiungi2 and modifica fill it only for
     * the code in editText_prodotto2, and insert_update writes one vessel movement per row when
     * that product meets the unit condition.
     */
    @FXML
    public TableView<ColumnTablePoolCompleta> table_vasca2;
    @FXML
    public TableColumn<ColumnTablePoolCompleta,Integer> column_idvasca2;
    @FXML
    public TableColumn<ColumnTablePoolCompleta,Boolean> column_invio2;
    @FXML
    public TableColumn<ColumnTablePoolCompleta,String> column_codicevasca2;
    @FXML
    public TableColumn<ColumnTablePoolCompleta,String> column_descrizionevasca2;
    @FXML
    public TableColumn<ColumnTablePoolCompleta,Double> column_giacenzavasca2; 
    @FXML
    public TableColumn<ColumnTablePoolCompleta,Double> column_capacita2; 
    @FXML
    public TableColumn<ColumnTablePoolCompleta,Double> column_residuovasca2; 
    @FXML
    public TableColumn<ColumnTablePoolCompleta,Double> column_qtavascaL2;
    @FXML
    public TableColumn<ColumnTablePoolCompleta,Double> column_qtavascaKg2;
    
    /**
     * Destination rows for the product in editText_prodotto3. Entries are limited by residual
     * space rather than stock (caricoControlloL and caricoControlloKg), and insert_update writes
     * their litres as positive vessel movements.
     */
    @FXML
    public TableView<ColumnTablePoolCompleta> table_vasca3;
    @FXML
    public TableColumn<ColumnTablePoolCompleta,Integer> column_idvasca3;
    @FXML
    public TableColumn<ColumnTablePoolCompleta,Boolean> column_invio3;
    @FXML
    public TableColumn<ColumnTablePoolCompleta,Double> column_capacita3; 
    @FXML
    public TableColumn<ColumnTablePoolCompleta,String> column_codicevasca3;
    @FXML
    public TableColumn<ColumnTablePoolCompleta,String> column_descrizionevasca3;
    @FXML
    public TableColumn<ColumnTablePoolCompleta,Double> column_giacenzavasca3; 
    @FXML
    public TableColumn<ColumnTablePoolCompleta,Double> column_residuovasca3; 
    @FXML
    public TableColumn<ColumnTablePoolCompleta,Double> column_qtavascaL3;
    @FXML
    public TableColumn<ColumnTablePoolCompleta,Double> column_qtavascaKg3;
    
    
    @FXML
    public CheckBox chk_creadocmexal;
    
    @FXML
    public DatePicker dtp_data; 
    
    /**
     * Lists saved operations of type "AV". The selected row supplies the id for modifica, for
     * elimina and for the linked-documents dialog.
     */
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
     * True while the form holds an operation loaded by modifica. It switches off the stock and
     * residual limits in the edit handlers, and it makes insert_update delete the old c_operazioni
     * row before inserting the new one. resetta and a successful insert_update set it back to
     * false.
     */
    public boolean flag_modifica=false;
    /**
     * Copy of the GESTIONE_VASCHE setting, taken in initialize. When it is off, there are no stock
     * or residual limits on entry and the stock and residual columns are hidden.
     */
    boolean GESTIONE_VASCHE=false;
    /**
     * Copy of the KG_ROUNDUP setting. When true, a kilogram figure derived from litres passes
     * through util.RoundUpCeiling before it is stored in a row.
     */
    boolean KG_ROUNDUP=false;
    /**
     * Backs table_operazioni. refreshLista clears this object and then replaces it with a new
     * list, so code that kept the earlier reference is left holding an empty list.
     */
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni=FXCollections.observableArrayList();
    /**
     * Working lists behind table_vasca1, table_vasca2 and table_vasca3. resetta empties all three,
     * and modifica refills them from the database.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    /**
     * Choices for cmbx_esonero_deroga. riempiEsoneroDeroga puts a null entry first, so selecting
     * the first item means that no code is chosen.
     */
    ObservableList<CodiceDescrizione> lista_esoneroderoga = FXCollections.observableArrayList();  
    /**
     * Keys of the external documents created during the current salva, one string per document.
     * Split on "|", a key gives sigla, series, number, date as eight digits (year first), movement
     * type, causale and warehouse. salva uses the keys to delete documents after a failure, and
     * insert_update stores them in c_movimenti_mx.
     */
    List<String> docsMX=null;
    /**
     * Database id of the operation being edited, 0 otherwise. insert_update deletes the
     * c_operazioni row with this id, and salva passes it to each document creation.
     */
    int idRowSelected=0;
    /**
     * Setting read in initialize. refreshLista passes its negative to
     * ricerca.refreshListaOperazioni; for example, a setting of 30 is sent as -30.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI=0;
    /**
     * Set to true only when the user confirms a date change by typing PROCEDI during an edit.
     * insert_update then resets invio_sian_id to 0 and invio_sian_data to '0000-00-00', unless
     * check_idSian is ticked.
     */
    boolean controlIfChangeDate=false;
    
    
    @FXML
    void btnActionModificaProdotto3(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto3.getText();
        if (!prodotto.equals("")) {
            Tab er = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
            if (er != null) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                er.setContent(loader.load());
                AnagProdottiController controller = loader.<AnagProdottiController>getController();
                controller.setProdottoModificaOperazione(prodotto);
                TabPane node = (TabPane) er.getTabPane();
                node.getSelectionModel().select(er);
            } else {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent pa = (Parent) loader.load();
                AnagProdottiController controller = (AnagProdottiController) loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                Tab tabe = new Tab("ANAGRAFICA PRODOTTI");
                tabe.setContent(pa);
                // Assumes anchormaster sits two levels below the TabPane that holds this tab. With
                // any other layout this cast throws ClassCastException.
                TabPane pane = (TabPane) anchormaster.getParent().getParent();
                pane.getTabs().add(tabe);
                pane.getSelectionModel().select(tabe);
                NavigatorICQRFController.openTabs.put(chiave + "AnagProdotti.fxml", tabe);
                tabe.setOnClosed(new EventHandler<Event>() {
                    @Override
                    public void handle(Event t) {
                        NavigatorICQRFController.openTabs.remove(chiave + "AnagProdotti.fxml");
                    }
                });
            }
        }
    }

    @FXML
    void btnActionModificaProdotto2(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto2.getText();
        if (!prodotto.equals("")) {
            Tab er = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
            if (er != null) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                er.setContent(loader.load());
                AnagProdottiController controller = loader.<AnagProdottiController>getController();
                controller.setProdottoModificaOperazione(prodotto);
                TabPane node = (TabPane) er.getTabPane();
                node.getSelectionModel().select(er);
            } else {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent pa = (Parent) loader.load();
                AnagProdottiController controller = (AnagProdottiController) loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                Tab tabe = new Tab("ANAGRAFICA PRODOTTI");
                tabe.setContent(pa);
                TabPane pane = (TabPane) anchormaster.getParent().getParent();
                pane.getTabs().add(tabe);
                pane.getSelectionModel().select(tabe);
                NavigatorICQRFController.openTabs.put(chiave + "AnagProdotti.fxml", tabe);
                tabe.setOnClosed(new EventHandler<Event>() {
                    @Override
                    public void handle(Event t) {
                        NavigatorICQRFController.openTabs.remove(chiave + "AnagProdotti.fxml");
                    }
                });
            }
        }
    }
    
    
    /**
     * Commit handler for the kilogram columns of table_vasca1 and table_vasca2. It looks up the
     * product's unit and density and derives the other unit from the typed value. Under the
     * conditions checked further down, it refuses a litre figure above the row's stock with an
     * error toast. Otherwise it stores the typed value in column_qtaKg and then writes the derived
     * figure according to the column header.
     */
    public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta,Double> t) throws JSONException{
      
        ColumnTablePoolCompleta d = t.getRowValue();
        // Stock of the vessel or stock row as shown in the table; it is the upper limit for
        // outgoing litres.
        double giacenza=d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        
            int id_vaso = d.getColumn_id();
            
            // Group flag of the vessel with this id, obtained from util. Group vessels skip the
            // stock limit below.
            boolean flg_gruppoVaso = util.getFlagGruppoVaso(id_vaso);
            String prodotto = d.getColumn_prodotto();
            
            String sian = "";
            String categoria = "";
            String um = "";
            String error = "";
            double massa = 0;
            // Without a product code the unit stays empty and the density stays 0, so no
            // conversion takes place and the limit check below is skipped.
            if (!prodotto.equals("")) {
                sian = ricerca.getSianAnaProdotto(prodotto);
                categoria = ricerca.getCategoriaProdottofromProdotto(prodotto);
                um = ricerca.getUMfromCategoriaProdotto(categoria);
                massa = 0;
                if (!sian.contains("#ERR")) {
                    JSONArray ar = jsonUtil.strJsonToJSONArray(sian);
                    // If the lookup returns several records, the density of the last one is used.
                    // A record without sian_massa_volumica throws JSONException out of this
                    // method, and the commit handlers in initialize catch it without a message.
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                }
            }

            double qtaKg = 0;
            double qtaL = 0;
            // The header text decides which figure was typed, matched case-insensitively on "kg".
            // Kilograms become litres by dividing by the density, and litres become kilograms by
            // multiplying, rounded to 3 places by util.MyMathRound. This happens only for kg
            // products whose density lies between 0 and 99, both excluded; in every other case the
            // number is copied unchanged.
            if (nomeColonna.toLowerCase().contains("kg")) {
                qtaKg = (double) t.getNewValue();
                if (um.toLowerCase().equals("kg") && massa > 0) {
                    // Example: with density 1.25, typing 150 kg gives 150 / 1.25 = 120.000 litres.
                    // With a density of 99 or more, the 150 is used as litres unchanged.
                    if (massa < 99) {
                        qtaL = util.MyMathRound((qtaKg / massa), 3);
                    } else {
                        qtaL = qtaKg;
                    }
                } else {
                    qtaL = qtaKg;
                }

            } else {
                qtaL = (double) t.getNewValue();
                if (um.toLowerCase().equals("kg") && massa > 0) {
                    if (massa < 99) {
                        qtaKg = util.MyMathRound((qtaL * massa), 3);
                    } else {
                        qtaKg = qtaL;
                    }
                } else {
                    qtaKg = qtaL;
                }
            }
            
            // The stock limit applies only to a new operation (flag_modifica false) with
            // GESTIONE_VASCHE on, a vessel that is not a group vessel, and a product meeting the
            // unit condition. Every other path stores the typed value without a check.
            if (!flag_modifica) {
                if (GESTIONE_VASCHE) {
                    if (!flg_gruppoVaso) {
                        if ((um.toLowerCase().equals("kg") && massa > 0) || (um.toLowerCase().equals("l"))) {
                            double fr = giacenza;
                            // The litre figure, not the kilograms, is compared with the stock.
                            // Example: stock 500, density 1.25 and 700 kg typed give 560 litres,
                            // which exceeds 500 and is rejected.
                            if (qtaL <= fr) {
                            t.getTableView().getItems().get(t.getTablePosition().getRow())
                            .setColumn_qtaKg((double) t.getNewValue());                              
                            } else {
                                error = "La Qta inserita non può essere superiore alla Giacenza.";
                                toast.startToast(error, "ERRORE", "ERRORE");
                                // Returning here leaves the row as it was. The commit handler set
                                // in initialize replaces the table's default one, and nothing has
                                // been written before this point.
                                return;
                            }
                            
                        } else {
                        t.getTableView().getItems().get(t.getTablePosition().getRow())
                        .setColumn_qtaKg((double) t.getNewValue());     
                        }
                    } else {
                    t.getTableView().getItems().get(t.getTablePosition().getRow())
                    .setColumn_qtaKg((double) t.getNewValue()); 
                    }
                } else {
                t.getTableView().getItems().get(t.getTablePosition().getRow())
                .setColumn_qtaKg((double) t.getNewValue()); 
                }
            } else {
            t.getTableView().getItems().get(t.getTablePosition().getRow())
            .setColumn_qtaKg((double) t.getNewValue()); 
            }
            
            // After the typed value is stored, the derived figure is written into the other
            // column: litres for a "kg" header, kilograms otherwise. With KG_ROUNDUP on, the
            // kilograms pass through util.RoundUpCeiling first.
            if (nomeColonna.toLowerCase().contains("kg")) {
                d.setColumn_qtaL(qtaL);
            } else {

                if (KG_ROUNDUP) {
                    qtaKg = util.RoundUpCeiling(qtaKg);             
                }
                d.setColumn_qtaKg(qtaKg);

            }
            
            
    }
    
    
    /**
     * Commit handler for the litre columns of table_vasca1 and table_vasca2, with the same
     * lookups, conversion and stock limit as scaricoControlloKg. The difference is that the typed
     * value is stored in column_qtaL, and for a header without "kg" the kilogram figure derived
     * from it replaces column_qtaKg.
     */
    public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta,Double> t) throws JSONException{
        
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza=d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
       
            int id_vaso = d.getColumn_id();
            boolean flg_gruppoVaso = util.getFlagGruppoVaso(id_vaso);

            String prodotto = d.getColumn_prodotto();
            
            String sian = "";
            String categoria = "";
            String um = "";
            String error = "";
            double massa = 0;
            if (!prodotto.equals("")) {
                sian = ricerca.getSianAnaProdotto(prodotto);
                categoria = ricerca.getCategoriaProdottofromProdotto(prodotto);
                um = ricerca.getUMfromCategoriaProdotto(categoria);
                massa = 0;
                if (!sian.contains("#ERR")) {
                    JSONArray ar = jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                }
            }

            double qtaKg = 0;
            double qtaL = 0;
            if (nomeColonna.toLowerCase().contains("kg")) {
                qtaKg = (double) t.getNewValue();
                if (um.toLowerCase().equals("kg") && massa > 0) {
                    if (massa < 99) {
                        qtaL = util.MyMathRound((qtaKg / massa), 3);
                    } else {
                        qtaL = qtaKg;
                    }
                } else {
                    qtaL = qtaKg;
                }

            } else {
                // Example: with density 1.25, typing 80 litres gives 100.000 kg. With KG_ROUNDUP
                // on, that figure goes through util.RoundUpCeiling before it is stored.
                qtaL = (double) t.getNewValue();
                if (um.toLowerCase().equals("kg") && massa > 0) {
                    if (massa < 99) {
                        qtaKg = util.MyMathRound((qtaL * massa), 3);
                    } else {
                        qtaKg = qtaL;
                    }
                } else {
                    qtaKg = qtaL;
                }
            }
            
            // As in scaricoControlloKg, only a new operation with GESTIONE_VASCHE on, a non-group
            // vessel and a product meeting the unit condition is held to the row's stock.
            if (!flag_modifica) {
                if (GESTIONE_VASCHE) {
                    if (!flg_gruppoVaso) {
                        if ((um.toLowerCase().equals("kg") && massa > 0) || (um.toLowerCase().equals("l"))) {
                            double fr = giacenza;
                            if (qtaL <= fr) {
                            t.getTableView().getItems().get(t.getTablePosition().getRow())
                            .setColumn_qtaL((double) t.getNewValue());                            
                            } else {
                                error = "La Qta inserita non può essere superiore alla Giacenza.";
                                toast.startToast(error, "ERRORE", "ERRORE");
                                return;
                            }
                            
                        } else {
                        t.getTableView().getItems().get(t.getTablePosition().getRow())
                        .setColumn_qtaL((double) t.getNewValue());     
                        }
                    } else {
                    t.getTableView().getItems().get(t.getTablePosition().getRow())
                    .setColumn_qtaL((double) t.getNewValue()); 
                    }
                } else {
                t.getTableView().getItems().get(t.getTablePosition().getRow())
                .setColumn_qtaL((double) t.getNewValue()); 
                }
            } else {
            t.getTableView().getItems().get(t.getTablePosition().getRow())
            .setColumn_qtaL((double) t.getNewValue()); 
            }
            
            if (nomeColonna.toLowerCase().contains("kg")) {
                d.setColumn_qtaL(qtaL);
            } else {

                if (KG_ROUNDUP) {
                    qtaKg = util.RoundUpCeiling(qtaKg);                 
                }
                d.setColumn_qtaKg(qtaKg);
            }
            
    }
    
    
    /**
     * Commit handler for the litre column of table_vasca3, where quantity enters a vessel. It uses
     * the same unit lookup and conversion as the outgoing handlers, with three differences: the
     * limit is the row's residual value multiplied by 100, there is no group-vessel exception, and
     * the check is skipped while editing or with GESTIONE_VASCHE off.
     */
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta,Double> t) throws JSONException{
        
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza=d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        // Residual value of the destination vessel, as it came from the vessel dialog or as
        // rebuilt by modifica, which adds qta/100 to it. The factor of 100 below works on the same
        // scale.
        double residuo=d.getColumn_residuo();
        
            String prodotto = d.getColumn_prodotto();
            
            String sian = "";
            String categoria = "";
            String um = "";
            String error = "";
            double massa = 0;
            if (!prodotto.equals("")) {
                sian = ricerca.getSianAnaProdotto(prodotto);
                categoria = ricerca.getCategoriaProdottofromProdotto(prodotto);
                um = ricerca.getUMfromCategoriaProdotto(categoria);
                massa = 0;
                if (!sian.contains("#ERR")) {
                    JSONArray ar = jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                }
            }
            
            double qtaKg = 0;
            double qtaL = 0;
            if (nomeColonna.toLowerCase().contains("kg")) {
                qtaKg = (double) t.getNewValue();
                if (um.toLowerCase().equals("kg") && massa > 0) {
                    if (massa < 99) {
                        qtaL = util.MyMathRound((qtaKg / massa), 3);
                    } else {
                        qtaL = qtaKg;
                    }
                } else {
                    qtaL = qtaKg;
                }

            } else {
                qtaL = (double) t.getNewValue();
                if (um.toLowerCase().equals("kg") && massa > 0) {
                    if (massa < 99) {
                        qtaKg = util.MyMathRound((qtaL * massa), 3);
                    } else {
                        qtaKg = qtaL;
                    }
                } else {
                    qtaKg = qtaL;
                }
            }
            
            if (!flag_modifica) {
                if (GESTIONE_VASCHE) {
                if ((um.toLowerCase().equals("kg") && massa > 0) || (um.toLowerCase().equals("l"))) {
                   // Example: residuo 3.5 gives a limit of 350.000 litres. Typing 360 litres, or
                   // 450 kg at density 1.25 (which is 360 litres), is rejected with an error
                   // toast.
                   double fr = util.MyMathRound(residuo * 100, 3);
                    if (qtaL <= fr) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow())
                    .setColumn_qtaL((double) t.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        toast.startToast(error, "ERRORE", "ERRORE");
                        return;
                    }
                        
                } else {
                t.getTableView().getItems().get(t.getTablePosition().getRow())
                .setColumn_qtaL((double) t.getNewValue());     
                }
            } else {
            t.getTableView().getItems().get(t.getTablePosition().getRow())
            .setColumn_qtaL((double) t.getNewValue()); 
            }
            } else {
            t.getTableView().getItems().get(t.getTablePosition().getRow())
            .setColumn_qtaL((double) t.getNewValue()); 
            }
            
            // Same finishing step as the outgoing handlers: the figure that was not typed is
            // written from the conversion, with kilograms passing through util.RoundUpCeiling when
            // KG_ROUNDUP is on.
            if (nomeColonna.toLowerCase().contains("kg")) {
                d.setColumn_qtaL(qtaL);
            } else {

                if (KG_ROUNDUP) {
                    qtaKg = util.RoundUpCeiling(qtaKg);                  
                }
                d.setColumn_qtaKg(qtaKg);
            }
    }
    
    
    /**
     * Kilogram counterpart of caricoControlloL for table_vasca3. It applies the same residual
     * check to the litre figure, then stores the typed value in column_qtaKg, and writes the
     * derived litres into column_qtaL when the header contains "kg".
     */
    public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta,Double> t) throws JSONException{
        
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza=d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        double residuo=d.getColumn_residuo();
        
            String prodotto = d.getColumn_prodotto();
            
            String sian = "";
            String categoria = "";
            String um = "";
            String error = "";
            double massa = 0;
            if (!prodotto.equals("")) {
                sian = ricerca.getSianAnaProdotto(prodotto);
                categoria = ricerca.getCategoriaProdottofromProdotto(prodotto);
                um = ricerca.getUMfromCategoriaProdotto(categoria);
                massa = 0;
                if (!sian.contains("#ERR")) {
                    JSONArray ar = jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                }
            }

            double qtaKg = 0;
            double qtaL = 0;
            if (nomeColonna.toLowerCase().contains("kg")) {
                qtaKg = (double) t.getNewValue();
                if (um.toLowerCase().equals("kg") && massa > 0) {
                    if (massa < 99) {
                        qtaL = util.MyMathRound((qtaKg / massa), 3);
                    } else {
                        qtaL = qtaKg;
                    }
                } else {
                    qtaL = qtaKg;
                }

            } else {
                qtaL = (double) t.getNewValue();
                if (um.toLowerCase().equals("kg") && massa > 0) {
                    if (massa < 99) {
                        qtaKg = util.MyMathRound((qtaL * massa), 3);
                    } else {
                        qtaKg = qtaL;
                    }
                } else {
                    qtaKg = qtaL;
                }
            }
                    
            if (!flag_modifica) {
                if (GESTIONE_VASCHE) {
                if ((um.toLowerCase().equals("kg") && massa > 0) || (um.toLowerCase().equals("l"))) {
                   double fr = util.MyMathRound(residuo * 100, 3);
                    if (qtaL <= fr) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow())
                    .setColumn_qtaKg((double) t.getNewValue()); 
                    } else {
                       error = "La Qta inserita non può essere superiore al Residuo.";
                       toast.startToast(error, "ERRORE", "ERRORE");
                       return; 
                    }
                        
                } else {
                t.getTableView().getItems().get(t.getTablePosition().getRow())
                .setColumn_qtaKg((double) t.getNewValue());     
                }
            } else {
            t.getTableView().getItems().get(t.getTablePosition().getRow())
            .setColumn_qtaKg((double) t.getNewValue()); 
            }
            } else {
            t.getTableView().getItems().get(t.getTablePosition().getRow())
            .setColumn_qtaKg((double) t.getNewValue()); 
            }
            
            if (nomeColonna.toLowerCase().contains("kg")) {
                d.setColumn_qtaL(qtaL);
            } else {

                if (KG_ROUNDUP) {
                    qtaKg = util.RoundUpCeiling(qtaKg);                  
                }
                d.setColumn_qtaKg(qtaKg);
            }
    }
    
    
    @FXML
    void btnEliminaMovimento(ActionEvent event) {
        ColumnTableOperazioniCantina oper=table_operazioni.getSelectionModel().getSelectedItem();
        if (oper!=null){
            try{
                int id_delete=oper.getColumn_id();
                elimina(id_delete);
                editText_prodotto2.setEditable(true);
                editText_prodotto3.setEditable(true);
                clearCampi();
                resetta();
                refreshLista();
            }catch(Exception e){
         
            }  }}
    
    
        @FXML
        private void btnInfoAction(ActionEvent event) {
            // Runs on a new thread, so the JavaFX thread is not held while the external
            // application starts.
            new Thread(() -> {
            try {
                if (Desktop.isDesktopSupported()) {
                    String br = util.getPathSO();
                    String workingDir = System.getProperty("user.dir");
                    // util.getPathSO supplies the separator placed between the segments; if it
                    // returns "/", the path becomes <working dir>/doc/manuale_cert.pdf.
                    String pathToSave = workingDir + br + "doc" + br + "manuale_cert.pdf";
                    File myFile = new File(pathToSave);
                    Desktop.getDesktop().open(myFile);
                }
            } catch (Exception ex) {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
            }
            }).start();
        }
    
    
    @FXML
    void btnNuovaOperazione(ActionEvent event) {
        try{
            editText_prodotto2.setEditable(true);
            editText_prodotto3.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();    
        }catch(Exception e){
        }
    }

    @FXML
    void btnRicercaOperazione(ActionEvent event) {
         try{
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Ricerca");
            Scene scene=new Scene(loader.load());
            // The second entry of util.checkLayout names the layout. "Layout Default", "Layout
            // Chiaro" and "Layout Scuro" pick the matching global stylesheet; any other name
            // leaves the scene without one.
            List<String> check=util.checkLayout();
            String layout=check.get(1).trim();
            if (layout.equals("Layout Default")||check.equals("")){
                scene.getStylesheets().add(GLOBAL_themeDefault);
            } else if (layout.equals("Layout Chiaro")){
               scene.getStylesheets().add(GLOBAL_themeLight);
            } else if (layout.equals("Layout Scuro")){
                scene.getStylesheets().add(GLOBAL_themeDark);
            }
            stage.setScene(scene);
            stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/vin/images/search.png")));
            RicercaStampaOperazioneController controller = loader.<RicercaStampaOperazioneController>getController(); 
            controller.setOperazione("AV");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            // showAndWait blocks until the dialog closes, so getResult below reads the user's
            // final choice.
            stage.showAndWait();
            String resultJSON=controller.getResult();
            if (resultJSON.equals("")){
               refreshLista(); 
            } else {
                String er="";
                if (!resultJSON.startsWith("#ERR:")){
                    lista_operazioni.clear();
                    String currentDate;
                    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(resultJSON);
                    for (int i=0;i<arrayJson.length();i++){
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            // data_oper arrives in year-month-day order and is turned into
                            // day-month-year for display. A record that fails stops the loop with
                            // an alert. lista_operazioni then keeps only the records read so far,
                            // and the reset below is skipped.
                            currentDate=util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                            lista_operazioni.add(new ColumnTableOperazioniCantina(false,rec.getInt("id"),currentDate,rec.getString("cod_oper"),rec.getDouble("qta"),rec.getString("cod_tipo_vino"),rec.getInt("progressivo")));
                        } catch (JSONException | ParseException ex) {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                    }
                    table_operazioni.setItems(lista_operazioni);
                } else {
                    util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",resultJSON.replace("#ERR:", ""));
                }
            }  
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
        ColumnTableOperazioniCantina oper=table_operazioni.getSelectionModel().getSelectedItem();
        if (oper!=null){
            try{
                editText_prodotto2.setEditable(false);
                editText_prodotto3.setEditable(false);
                clearCampi();
                resetta();
                refreshLista();
                idRowSelected=oper.getColumn_id();
                modifica(idRowSelected);
            } catch (JSONException | IOException | URISyntaxException ex) {
                Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }  }
    }
    
    /**
     * Reloads table_operazioni with operations of type "AV" from ricerca.refreshListaOperazioni.
     * The old list is cleared, and the returned list becomes both the table's items and the new
     * lista_operazioni.
     */
    public void refreshLista() throws JSONException{
        lista_operazioni.clear();
        lista_operazioni=ricerca.refreshListaOperazioni("AV",-WBS_SHOW_LISTE_OPERAZIONI);
        table_operazioni.setItems(lista_operazioni);
    }

    @FXML
    void btnCheckMexalDoc(ActionEvent event) {
      
        try {
            ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
            if (oper != null) {
                List<String> strSQL = new ArrayList<>();
                List<String> tipoSQL = new ArrayList<>();
                List<Boolean> lastID = new ArrayList<>();
                String strJson, data_select;
                JSONArray arrayJson;
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper=" + oper.getColumn_id());
                tipoSQL.add("select");
                strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (!data_select.contains("#ERR:")) {
                    arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                    List<String> stringa = new ArrayList<>();
                    for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        // Example: sigla "FT", series 1 and number 25 give the line "FT 1/25 "
                        // followed by the date in day-month-year form and a newline.
                        stringa.add(rec.getString("mx_doc_sigla") + " " + rec.getInt("mx_doc_ser") + "/" + rec.getInt("mx_doc_num") + " " + util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data")) + "\n");
                    }
                    // List.toString wraps the lines in brackets and separates them with ", ".
                    // Removing the brackets and commas leaves the lines one under another.
                    util.alertWindow(Alert.AlertType.INFORMATION, "INFORMAZIONE", "Documenti collegati su Mexal", stringa.toString().replace("[", "").replace("]", "").replace(",", "").trim());
                } else {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }
            }
        } catch (JSONException | ParseException e) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
    }   
    
    
    @FXML
    void btnAggiungi1(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Prodotto");
            stage.setScene(new Scene(loader.load()));
            SearchProdottoPool controller = loader.<SearchProdottoPool>getController();
            // Reads GESTIONE_VASCHE afresh into a local variable that hides the field of the same
            // name.
            HashMap lis=util.getParameters();
            boolean GESTIONE_VASCHE=(boolean)lis.get("GESTIONE_VASCHE");
         
            String er="";
            // With tank management on, ">0" is passed as the third setSearch argument;
            // SearchProdottoPool decides what it restricts.
            if (GESTIONE_VASCHE){
                er=">0";
            }
            controller.setSearch("", " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=9) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=23)) ",er);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);          
            stage.showAndWait();
            String prodotto=controller.getCodice();
            String descr=controller.getDesString();
            controller.getAttoCert();
            controller.getAnno();
            Double capacita=controller.getCapacita();
            controller.getID();
            stage.close();
                        
            if (!prodotto.equals("")){
            
                String sian=ricerca.getSianAnaProdotto(prodotto);
                String categoria=ricerca.getCategoriaProdottofromProdotto(prodotto);
                String um=ricerca.getUMfromCategoriaProdotto(categoria);
                double massa=0;
                

                if (!prodotto.equals("")){
                    if (!sian.contains("#ERR")){            
                    JSONArray ar = jsonUtil.strJsonToJSONArray(sian);
                    for(int i=0;i<ar.length();i++){
                            JSONObject obj = ar.getJSONObject(i);
                            massa=obj.getDouble("sian_massa_volumica");
                    }}
                }
                
                
                // The unit condition decides between a vessel row and a stock row: litres, or
                // kilograms with a positive density, go through a vessel, and any other product
                // gets a row without a vessel.
                if ((um.toLowerCase().equals("l")) || (um.toLowerCase().equals("kg") && massa > 0)) {
                    
                        FXMLLoader loaderw = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                        stage = new Stage();
                        stage.setMaximized(false);
                        stage.setTitle("Vasca");
                        stage.setScene(new Scene(loaderw.load()));
                        SearchVasca controller2 = loaderw.<SearchVasca>getController();
                        if (GESTIONE_VASCHE){
                            // With tank management on, the vessel search is limited to vessels
                            // that hold stock of this product, with the code passed through
                            // sqlLiteral. Without it, all vessels, grouped by code, are offered.
                            controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='"+sqlLiteral(prodotto)+"' GROUP BY codice_vaso ");
                        } else {
                            controller2.setSearch(" GROUP BY codice_vaso ","");
                        }
                        stage.initModality(Modality.APPLICATION_MODAL);
                        stage.setResizable(false);
                        stage.showAndWait();
                        String codice=controller2.getCodice();
                        descr=controller2.getDescrizione();
                        capacita=controller2.getCapacita();
                        Double giacenza=controller2.getGiacenza();
                        int idd=controller2.getID();
                        // An empty code means the dialog was closed without a choice. A vessel
                        // code already present in lista_1 is refused with a toast, so this handler
                        // never adds the same vessel twice.
                        if (!codice.equals("")){
                            int s=0;
                            for (int i=0;i<lista_1.size();i++){
                                if(lista_1.get(i).getColumn_codiceVasca().equals(codice)){s++;}
                            }
                            if (s==0){
                            // New vessel row: stock from the dialog, the dialog's getCapacita
                            // value in the seventh position (the one modifica fills with the
                            // residual), both quantities 0.000 and the send flag off.
                            lista_1.add(new ColumnTablePoolCompleta(idd,prodotto,"",codice,descr,giacenza,capacita,"","","","",null,util.MyMathRound(0, 3),util.MyMathRound(0, 3),false,"","",null,null,"","","",0.0,"","","","","","","","","",0.0));
                            table_vasca1.setItems(lista_1);
                            } else {
                               toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE"); 
                            }
                        }
               

                } else {
                                          
                    // Stock row: the last record's "litri" from ricerca.giacenzaVino becomes its
                    // stock, or 0.0 when no record comes back. A record without "litri" is
                    // reported in an alert but does not stop the loop.
                    JSONArray arrayJson = ricerca.giacenzaVino(prodotto,"","");    
                    Double giacenza=0.0;
                    

                for (int i=0;i<arrayJson.length();i++){
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        giacenza=rec.getDouble("litri");
                    } catch (JSONException ex) {
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
                    }
                }
                
                    
                // Stock rows are not checked for duplicates, so choosing the same product twice
                // adds two rows.
                lista_1.add(new ColumnTablePoolCompleta(0,prodotto,"","","",giacenza,0.0,"","","","",null,util.MyMathRound(0.0, 3),util.MyMathRound(0.0, 3),false,"","",null,null,"","","",0.0,"","","","","","","","","",0.0));
                table_vasca1.setItems(lista_1);  
                }
            
            }
        } catch (IOException | URISyntaxException | JSONException e) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }
    
    
    @FXML
    void btnElimina1(ActionEvent event) {
        try {
            int idriga = table_vasca1.getSelectionModel().getSelectedIndex();
            if (idriga != -1) {
                lista_1.remove(idriga);
                table_vasca1.setItems(lista_1);
            }
        } catch (Exception e) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }
    
    
    @FXML
    void btnAggiungi2(ActionEvent event) {
        try {
            HashMap map=util.getParameters();
            boolean GESTIONE_VASCHE=(boolean)map.get("GESTIONE_VASCHE");
            
            
            String prodotto=editText_prodotto2.getText().trim();
            String sian=ricerca.getSianAnaProdotto(prodotto);
            String categoria=ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um=ricerca.getUMfromCategoriaProdotto(categoria);
            double massa=0;
            
            // Only a non-empty product goes on from here, although the lookups above have already
            // run with the empty code.
            if (!prodotto.equals("")){
                if (!sian.contains("#ERR")){            
                JSONArray ar = jsonUtil.strJsonToJSONArray(sian);
                for(int i=0;i<ar.length();i++){
                        JSONObject obj = ar.getJSONObject(i);
                        massa=obj.getDouble("sian_massa_volumica");
                }}
            
            
            if ((um.toLowerCase().equals("l")) || (um.toLowerCase().equals("kg") && massa > 0)) {
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene(loader.load()));
                    SearchVasca controller2 = loader.<SearchVasca>getController();
                            if (GESTIONE_VASCHE){
                                controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='"+sqlLiteral(prodotto)+"' GROUP BY codice_vaso ");
                            } else {
                                controller2.setSearch(" GROUP BY codice_vaso ","");
                            }
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();
                    String codice=controller2.getCodice();
                    String descr=controller2.getDescrizione();
                    Double capacita=controller2.getCapacita();
                    Double giacenza=controller2.getGiacenza();
                    int id=controller2.getID();
                    if (!codice.equals("")){
                        int s=0;
                        for (int i=0;i<lista_2.size();i++){
                            if(lista_2.get(i).getColumn_codiceVasca().equals(codice)){s++;}
                        }
                        if (s==0){
                        lista_2.add(new ColumnTablePoolCompleta(id,prodotto,"",codice,descr,giacenza,capacita,"","","","",null,util.MyMathRound(0, 3),util.MyMathRound(0, 3),true,"","",null,null,"","","",0.0,"","","","","","","","","",0.0));
                        table_vasca2.setItems(lista_2);
                        } else {
                           toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");  
                        }
                    }      
              
                } else {
                    JSONArray arrayJson = ricerca.giacenzaVino(prodotto,"","");    
                    Double giacenza=0.0;                    
                    for (int i=0;i<arrayJson.length();i++){
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            giacenza=rec.getDouble("litri");
                        } catch (JSONException ex) {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
                        }
                    }
                    
                        
                    lista_2.add(new ColumnTablePoolCompleta(0,prodotto,"","","",giacenza,0.0,"","","","",null,util.MyMathRound(0.0, 3),util.MyMathRound(0.0, 3),false,"","",null,null,"","","",0.0,"","","","","","","","","",0.0));
                    table_vasca2.setItems(lista_2);                             
                }
            }
           
        } catch (IOException | URISyntaxException | JSONException e) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }
    

    
    @FXML
    void btnElimina2(ActionEvent event) {
        try {
            int idriga = table_vasca2.getSelectionModel().getSelectedIndex();
            if (idriga != -1) {
                lista_2.remove(idriga);
                table_vasca2.setItems(lista_2);
            }
        } catch (Exception e) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }
    
    
    @FXML
    void btnAggiungi3(ActionEvent event) {
        try {
            
            List<Integer> id_vasca=new ArrayList<>();
            // Collects the ids of source rows whose litres equal their whole stock. Example: a
            // source vessel with stock 500 and 500 litres entered is collected; one with 300 of
            // 500 is not.
            for (int i=0; i<lista_1.size();i++){
                double val=lista_1.get(i).getColumn_giacenza();
                double val2=lista_1.get(i).getColumn_qtaL();
                if (val==val2){
                id_vasca.add(lista_1.get(i).getColumn_id());
                }
            }
             
            
            HashMap map=util.getParameters();
            boolean GESTIONE_VASCHE=(boolean)map.get("GESTIONE_VASCHE");
            
            
            String prodotto=editText_prodotto3.getText().trim();
            String sian=ricerca.getSianAnaProdotto(prodotto);
            String categoria=ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um=ricerca.getUMfromCategoriaProdotto(categoria);
            double massa=0;
            
            if (!prodotto.equals("")){
                if (!sian.contains("#ERR")){            
                JSONArray ar = jsonUtil.strJsonToJSONArray(sian);
                for(int i=0;i<ar.length();i++){
                        JSONObject obj = ar.getJSONObject(i);
                        massa=obj.getDouble("sian_massa_volumica");
                }}
            
            
            if ((um.toLowerCase().equals("l")) || (um.toLowerCase().equals("kg") && massa > 0)) {
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene(loader.load()));
                    SearchVasca controller2 = loader.<SearchVasca>getController();
                            if (GESTIONE_VASCHE){
                             
                                // First filter: vessels with zero stock, plus each collected id as
                                // an extra OR clause. Example: ids 7 and 9 give giacenza=0 OR id=7
                                // OR id=9, followed by the grouping on codice_vaso.
                                String src=" WHERE giacenza=0 ";
                                for (int i=0;i<id_vasca.size();i++){
                                    src=src+" OR id="+id_vasca.get(i)+" ";
                                }
                                src=src+" GROUP BY codice_vaso";
                                // Second filter: vessels with residual space that either hold this
                                // product with flg_gruppo '0', or have flg_gruppo '1' whatever
                                // they hold.
                                controller2.setSearch(src, " WHERE (residuo>0 AND cod_tipo_vino='"+sqlLiteral(prodotto)+"' AND flg_gruppo='0') OR (residuo>0 AND flg_gruppo='1') GROUP BY codice_vaso ");
                            } else {
                                controller2.setSearch(" GROUP BY codice_vaso ","");
                            }
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();
                    String codice=controller2.getCodice();
                    String descr=controller2.getDescrizione();
                    Double capacita=controller2.getCapacita();
                    Double giacenza=controller2.getGiacenza();
                    int id=controller2.getID();
                    if (!codice.equals("")){
                        int s=0;
                        for (int i=0;i<lista_3.size();i++){
                            if(lista_3.get(i).getColumn_codiceVasca().equals(codice)){s++;}
                        }
                        if (s==0){
                        lista_3.add(new ColumnTablePoolCompleta(id,prodotto,"",codice,descr,giacenza,capacita,"","","","",null,util.MyMathRound(0, 3),util.MyMathRound(0, 3),true,"","",null,null,"","","",0.0,"","","","","","","","","",0.0));
                        table_vasca3.setItems(lista_3);
                        } else {
                           toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");  
                        }
                    }      
             
                } else {
                    JSONArray arrayJson = ricerca.giacenzaVino(prodotto,"","");    
                    Double giacenza=0.0;                    
                    for (int i=0;i<arrayJson.length();i++){
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            giacenza=rec.getDouble("litri");
                        } catch (JSONException ex) {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
                        }
                    }
                
                        
                    // Destination stock rows start with the send flag on, unlike the stock rows of
                    // table_vasca1.
                    lista_3.add(new ColumnTablePoolCompleta(0,prodotto,"","","",giacenza,0.0,"","","","",null,util.MyMathRound(0.0, 3),util.MyMathRound(0.0, 3),true,"","",null,null,"","","",0.0,"","","","","","","","","",0.0));
                    table_vasca3.setItems(lista_3);                          
                }
            }
           
        } catch (IOException | URISyntaxException | JSONException e) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }
    
    
    
    @FXML
    void btnElimina3(ActionEvent event) {
        try {
            int idriga = table_vasca3.getSelectionModel().getSelectedIndex();
            if (idriga != -1) {
                lista_3.remove(idriga);
                table_vasca3.setItems(lista_3);
            }
        } catch (Exception e) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }
    
    
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        try{
            
            HashMap lis=util.getParameters();
            GESTIONE_VASCHE=(boolean)lis.get("GESTIONE_VASCHE");  
            KG_ROUNDUP=(boolean)lis.get("KG_ROUNDUP"); 
            WBS_SHOW_LISTE_OPERAZIONI=(Integer)lis.get("WBS_SHOW_LISTE_OPERAZIONI");   
                      
            // PropertyValueFactory resolves each name to a property or getter on the row class by
            // reflection. A name that does not match a member leaves that column's cells empty
            // instead of failing at compile time.
            checked.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina,Boolean>("checked"));
            column_id.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina,Integer>("column_id"));    
            column_data.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina,String>("column_data"));
            column_operazione.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina,String>("column_operazione"));
            column_codicetipovino.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina,String>("column_codicetipovino"));
            column_qta.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina,Double>("column_qta"));
            column_progressivo.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina,Integer>("column_progressivo")); 
        
            
            checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                @Override
                public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> p) {
                    return new CheckBoxTableCell();
                }
            });
            
            //ALTRA TABELLA
            
           column_invio1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Boolean>("column_invio"));
           column_idvasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Integer>("column_id"));
           column_codicevasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_codiceVasca"));
           column_descrvasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_descrVasca"));
           column_giacenzavasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_giacenza"));
           column_capacitavasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_residuo"));
           column_prodotto1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_prodotto"));
           column_prodottodescr1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_prodottodescr"));
           column_titoloalcolpot1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_titoloalcolpot"));
           column_titoloalcoltot1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_titoloalcoltot"));
           column_titoloalcoleff1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_titoloalcoleff"));
           column_qtaKg1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_qtaKg"));
           column_qtaL1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_qtaL"));
           // column_capacita in all three tables reads the last constructor argument. modifica
           // fills it from the vessel record; the add handlers leave it at 0.0.
           column_capacita1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_capacita"));
    
           column_capacita2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_capacita"));
           column_capacita3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_capacita"));
           
           column_invio2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Boolean>("column_invio"));
           column_idvasca2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Integer>("column_id"));
           column_codicevasca2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_codiceVasca"));
           column_descrizionevasca2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_descrVasca"));
           column_giacenzavasca2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_giacenza"));
           column_residuovasca2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_residuo"));
           column_qtavascaKg2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_qtaKg"));
           column_qtavascaL2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_qtaL"));

           column_invio3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Boolean>("column_invio"));
           column_idvasca3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Integer>("column_id"));
           column_codicevasca3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_codiceVasca"));
           column_descrizionevasca3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_descrVasca"));
           column_giacenzavasca3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_giacenza"));
           column_residuovasca3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_residuo"));
           column_qtavascaKg3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_qtaKg"));
           column_qtavascaL3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_qtaL"));
           
            // refreshLista runs here, before the cell factories are installed, so a failure while
            // loading the list leaves the tables without their editors.
            editText_prodotto2.setEditable(true);
            editText_prodotto3.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();  
            
            
            // One factory object per kind of cell, shared by several columns: EditingCellBoolean
            // for the send flags, EditingCellDoubleScarico3 for outgoing quantities,
            // EditingCellDoubleCarico3 for incoming ones, and EditingCellDoubleString for the
            // alcohol strength texts.
            Callback<TableColumn<ColumnTablePoolCompleta, Boolean>,
            TableCell<ColumnTablePoolCompleta, Boolean>> invioflag
            = new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>,
            TableCell<ColumnTablePoolCompleta, Boolean>>() {
            @Override
            public TableCell call(TableColumn p) {
            return new EditingCellBoolean();
               }
            };
            
            
            Callback<TableColumn<ColumnTablePoolCompleta, Double>,
            TableCell<ColumnTablePoolCompleta, Double>> scarico
            = new Callback<TableColumn<ColumnTablePoolCompleta, Double>,
            TableCell<ColumnTablePoolCompleta, Double>>() {
            @Override
            public TableCell call(TableColumn p) {
            return new EditingCellDoubleScarico3("");
               }
            };
            
            
            Callback<TableColumn<ColumnTablePoolCompleta, Double>,
            TableCell<ColumnTablePoolCompleta, Double>> carico
            = new Callback<TableColumn<ColumnTablePoolCompleta, Double>,
            TableCell<ColumnTablePoolCompleta, Double>>() {
            @Override
            public TableCell call(TableColumn p) {
            return new EditingCellDoubleCarico3("");
               }
            };
            
            
            Callback<TableColumn<ColumnTablePoolCompleta, String>,
            TableCell<ColumnTablePoolCompleta, String>> cellDouble
            = new Callback<TableColumn<ColumnTablePoolCompleta, String>,
            TableCell<ColumnTablePoolCompleta, String>>() {
            @Override
            public TableCell call(TableColumn p) {
            return new EditingCellDoubleString();
               }
                    };
            
            // Without tank management, the stock and residual columns of all three tables are
            // hidden; their values are still loaded into the rows.
            if (!GESTIONE_VASCHE){
           column_giacenzavasca1.setVisible(false);
           column_giacenzavasca2.setVisible(false);
           column_giacenzavasca3.setVisible(false);
           column_capacitavasca1.setVisible(false);
           column_residuovasca2.setVisible(false);
           column_residuovasca3.setVisible(false);
            }
            
            
            column_invio1.setCellFactory(invioflag);
            // The send flag is written straight into the row. insert_update turns it into
            // flg_invio 1 or 0 for that row's vessel movement.
            column_invio1.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
                    t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                        .setColumn_invio(t.getNewValue());
            }); 
            column_qtaKg1.setCellFactory(scarico);
            // Exceptions from the check, such as a JSONException from the product lookup, are
            // dropped here. The row keeps whatever the check wrote before it failed.
            column_qtaKg1.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
                    try {
                        scaricoControlloKg(t);
                    } catch (Exception e) {
                    }
            });
            
            
            column_qtaL1.setCellFactory(scarico);
            column_qtaL1.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
                    try {
                        scaricoControlloL(t);
                    } catch (Exception e) {
                    }
            });
            
            
           // The three alcohol strength texts are stored as typed, with no unit or limit check.
           // insert_update writes them into each source movement.
           column_titoloalcolpot1.setCellFactory(cellDouble);
           column_titoloalcolpot1.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
               @Override
               public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                 t.getTableView().getItems().get(
                     t.getTablePosition().getRow())
                     .setColumn_titoloalcolpot(t.getNewValue());
               }
            }
            );


           column_titoloalcoltot1.setCellFactory(cellDouble);
           column_titoloalcoltot1.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
               @Override
               public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                 t.getTableView().getItems().get(
                     t.getTablePosition().getRow())
                     .setColumn_titoloalcoltot(t.getNewValue());
               }
            }
            );

           
           column_titoloalcoleff1.setCellFactory(cellDouble);
           column_titoloalcoleff1.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
               @Override
               public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                 t.getTableView().getItems().get(
                     t.getTablePosition().getRow())
                     .setColumn_titoloalcoleff(t.getNewValue());
               }
            }
            );
           
           
           column_invio2.setCellFactory(invioflag);
            column_invio2.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
                    t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                        .setColumn_invio(t.getNewValue());
            });

            // table_vasca2 uses the same outgoing checks as table_vasca1.
            column_qtavascaKg2.setCellFactory(scarico);
            column_qtavascaKg2.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
               @Override
               public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                       try {
                        scaricoControlloKg(t);
                    } catch (Exception e) {
                    }
               }
            }
            );


            column_qtavascaL2.setCellFactory(scarico);
            column_qtavascaL2.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
                    try {
                        scaricoControlloL(t);
                    } catch (Exception e) {
                    }
            });
            
            
           column_invio3.setCellFactory(invioflag);
            column_invio3.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
                    t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                        .setColumn_invio(t.getNewValue());
            });
            
            // table_vasca3 uses the incoming checks, which are limited by residual space.
            column_qtavascaKg3.setCellFactory(carico);
            column_qtavascaKg3.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
               @Override
               public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                       try {
                        caricoControlloKg(t);
                    } catch (Exception e) {
                    }
               }
            }
            );


           column_qtavascaL3.setCellFactory(carico);
           column_qtavascaL3.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
                    try {
                        caricoControlloL(t);
                    } catch (Exception e) {
                    }
           });
            
           
           dtp_data.setValue(LocalDate.now());
           
           // util.addTextLimiter keeps the note at 250 characters at most.
           util.addTextLimiter(note,250);
           
                 
            // Typing the first character into editText_prodotto2 opens the product search, limited
            // to two sian_cat_prodotto codes. A chosen code replaces the text and makes the field
            // read-only; cancelling empties it and makes it editable again.
            editText_prodotto2.textProperty().addListener((ChangeListener<String>) (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                try {
                    if (!newValue.equals("")) {
                        // Only a length of exactly one opens the dialog. Setting the full code
                        // below, or the empty text set by resetta, therefore does not reopen it,
                        // and pasting several characters into an empty field skips the search.
                        if (newValue.length() == 1) {
                            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                            Stage stage = new Stage();
                            stage.setMaximized(false);
                            stage.setTitle("Prodotto");
                            stage.setScene(new Scene(loader.load()));
                            SearchProdottoPool controller = loader.<SearchProdottoPool>getController();
                            String er = "";
                            controller.setSearch("", " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=102) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=11)) ", er);
                            stage.initModality(Modality.APPLICATION_MODAL);
                            stage.setResizable(false);
                            stage.showAndWait();
                            String codice = controller.getCodice();
                            String descr = controller.getDesString();
                            controller.getAttoCert();
                            controller.getStatoFisico();
                            controller.getAnno();
                            controller.getCapacita();
                            controller.getID();
                            if (!codice.equals("")) {
                                editText_prodotto2.setText(codice);
                                editText_prodotto2.setEditable(false);
                                editText_prodottodescrizione2.setText(descr);
                            } else {
                                editText_prodotto2.setText("");
                                editText_prodotto2.setEditable(true);
                                editText_prodottodescrizione2.setText("");
                            }
                            stage.close();
                        }
                    }
                } catch (Exception ex) {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                }
            });
            
            
            // Same search behaviour for editText_prodotto3, limited to a single sian_cat_prodotto
            // code.
            editText_prodotto3.textProperty().addListener((ChangeListener<String>) (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                try {

                    if (!newValue.equals("")) {
                        if (newValue.length() == 1) {
                            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                            Stage stage = new Stage();
                            stage.setMaximized(false);
                            stage.setTitle("Prodotto");
                            stage.setScene(new Scene(loader.load()));
                            SearchProdottoPool controller = loader.<SearchProdottoPool>getController();
                            String er = "";
                            controller.setSearch("", " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=34)) ", er);
                            stage.initModality(Modality.APPLICATION_MODAL);
                            stage.setResizable(false);
                            stage.showAndWait();
                            String codice = controller.getCodice();
                            String descr = controller.getDesString();
                            controller.getAttoCert();
                            controller.getStatoFisico();
                            controller.getAnno();
                            controller.getCapacita();
                            controller.getID();
                            if (!codice.equals("")) {

                                editText_prodotto3.setText(codice);
                                editText_prodotto3.setEditable(false);
                                editText_prodottodescrizione3.setText(descr);

                            } else {

                                editText_prodotto3.setText("");
                                editText_prodotto3.setEditable(true);
                                editText_prodottodescrizione3.setText("");
                            }
                            stage.close();
                        }
                    }

                } catch (Exception ex) {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                }
            });
            
            // Runs last, so an exception in any earlier step leaves the deroga combo box without
            // items.
            riempiEsoneroDeroga();
            
        } catch(Exception ex){
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }
    
    
    /**
     * Prepares a value for use inside single quotes in the SQL that this class builds. null
     * becomes "", and each backslash and each single quote is doubled. Example: a'b\c becomes
     * a''b\\c.
     */
    private static String sqlLiteral(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }
    
    
    /**
     * Fills cmbx_esonero_deroga from sian_t_causale_obbligo_deroga. The list is cleared and starts
     * with a null entry, then one CodiceDescrizione is added per returned record. A record missing
     * a field stops with an alert before the items are set, and an error reply leaves the combo
     * box as it was.
     */
    private void riempiEsoneroDeroga() throws JSONException {
        
        lista_esoneroderoga.clear();
        // The leading null entry is what resetta selects with selectFirst, meaning no code is
        // chosen.
        lista_esoneroderoga.add(null);
        List<String> tipoSQL=new ArrayList<>();
        List<String> strSQL=new ArrayList<>();
        List<Integer> lenghtBidimensionalArray=new ArrayList<>();
        List<Boolean> lastID=new ArrayList<>();
        String str="";
        String data_select="";
        
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_causale_obbligo_deroga ");
       
                        
        str=util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
        data_select=sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@"+str);
        if (!data_select.contains("#ERR:")){
            
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            for (int i=0;i<arrayJson.length();i++){
                try{
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_esoneroderoga.add(new CodiceDescrizione(rec.getString("codice"),rec.getString("descrizione")));
                }catch(JSONException ex){
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
            }
            cmbx_esonero_deroga.setItems(lista_esoneroderoga);
            
        } else {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }
    
    
    /**
     * Hides the sent-operation controls and sets check_idSian back to the text "0", unticked.
     * insert_update parses that text as an integer, so it has to stay numeric.
     */
    public void clearCampi(){

        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        check_idSian.setText("0");
        check_idSian.setSelected(false);
            
    }
    
    /**
     * Saves the form in three stages: validation of the products and their registry data, creation
     * of the external documents, and insert_update for the database batch. Validation messages are
     * collected and shown together. A document step that fails deletes the documents already
     * created and stops, and a failed insert_update deletes all of them.
     */
    public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {
        
    // Cleared at the start of each save, so a confirmation given during an earlier save does not
    // carry over.
    controlIfChangeDate=false;

    String prodotto1="";
    String prodotto2="";
    String prodotto3="";
    String prodotto4="";
    
    String titoloalcoltot1="";
    String titoloalcolpot1="";
    String titoloalcoleff1="";
    
    String num_prot1="";
    String ente_cert1="";
    String data_ido1="";
    
    String tenore_zucchero1="";
    String tenore_zucchero3="";
            
    String titoloalcoltot2="";
    String titoloalcoltot3="";
    String titoloalcolpot2="";
    String titoloalcolpot3="";
    String titoloalcoleff3="";
            
    String perc_igp1="";
    String perc_igp2="";
    String perc_igp3="";
            
    String note="";
    String data_operazione="";
    String temp_double="";
    
    double qtaL1=0;
    double qtaKg1=0;
    
    double qtaL2=0;
    double qtaKg2=0;
    
    double qtaL3=0;
    double qtaKg3=0;
    String invio_sian_oper="";           
    String esonero_deroga="";
    String num_doc_giust="";
    String data_doc_giust="";
           
      
        prodotto2=editText_prodotto2.getText().trim();
        prodotto3=editText_prodotto3.getText().trim();
        note=this.note.getText().trim();
       
        titoloalcoltot3=editText_titolo_alcol_tot3.getText().trim();
        
        
        // With no selection, or with the leading null entry selected, esonero_deroga stays empty.
        CodiceDescrizione er=cmbx_esonero_deroga.getSelectionModel().getSelectedItem();
        if (er!=null){
            esonero_deroga=er.getCodice();
        }
        
        
       // Totals for each table. The second-product and destination totals become single movements
       // in insert_update, while source rows are written there one by one.
       for (int i=0;i<lista_1.size();i++){
           qtaKg1=qtaKg1+lista_1.get(i).getColumn_qtaKg();
           qtaL1=qtaL1+lista_1.get(i).getColumn_qtaL(); 
       } 
       
       for (int i=0;i<lista_2.size();i++){
           qtaKg2=qtaKg2+lista_2.get(i).getColumn_qtaKg();
           qtaL2=qtaL2+lista_2.get(i).getColumn_qtaL(); 
       } 
       
       for (int i=0;i<lista_3.size();i++){
           qtaKg3=qtaKg3+lista_3.get(i).getColumn_qtaKg();
           qtaL3=qtaL3+lista_3.get(i).getColumn_qtaL(); 
       } 
       
       // LocalDate.toString gives yyyy-MM-dd; an empty picker leaves an empty string.
       LocalDate dat = dtp_data.getValue();
       if (dat!=null){
           data_operazione=dat.toString();
       }
       
       dat = dtp_data_doc_giust.getValue();
       if (dat!=null){
           data_doc_giust=dat.toString();
       }
       
       num_doc_giust=numero_doc_giust.getText().trim();
       
       
       // --------------------------------------- CONTROLLO VALIDAZIONE
        String[] campi_vuoti;
        // Messages for blocking problems, filled from index 0, with count pointing at the next
        // free slot.
        campi_vuoti = new String[20];
        int count = 0;
        
                
        // Each source row needs a product code, and that product's registry record needs a
        // classification and a physical state. When the lookup returns several records, the last
        // one supplies the values.
        for (int i=0;i<lista_1.size();i++){
           
            prodotto1=lista_1.get(i).getColumn_prodotto();
            if (prodotto1.equals("")) {
                campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante ";
                count++;
            } else {
                String sian=ricerca.getSianAnaProdotto(prodotto1);
                JSONArray ret = jsonUtil.strJsonToJSONArray(sian);
                String stato_fisico = "";
                String atto_certificato="";
                String classificazione="";
                for (int k = 0; k < ret.length(); k++) {
                    JSONObject obj = ret.getJSONObject(k);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    atto_certificato = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                }
                if (classificazione.equals("")){
                    campi_vuoti[count] = "(Classificazione Scarico) Campo bloccante";
                count++;
                }
                if (stato_fisico.equals("")) {
                    campi_vuoti[count] = "(StatoFisico Scarico) Campo bloccante";
                    count++;
                }
            }
        }
    
        
       // The second product is optional; when it is present, only its physical state is required.
       if (!prodotto2.equals("")){
        String sian=ricerca.getSianAnaProdotto(prodotto2);
        JSONArray ret = jsonUtil.strJsonToJSONArray(sian);
        String stato_fisico = "";
        String atto_certificato="";
        String classificazione="";
        for (int i = 0; i < ret.length(); i++) {
                JSONObject obj = ret.getJSONObject(i);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                atto_certificato = obj.getString("sian_atto_certificato");
                classificazione = obj.getString("sian_classificazione");
            }          
         
            if (stato_fisico.equals("")) {
                campi_vuoti[count] = "(Stato Fisico Scarico 2) Campo bloccante";
                count++;
            }
                          
        }
       
       
       // The destination product is required, together with a classification, a total alcohol
       // strength typed in editText_titolo_alcol_tot3, and physical state code "1".
       if (prodotto3.equals("")) {
                campi_vuoti[count] = "(Prodotto Carico) Campo bloccante ";
                count++;
       } else {
                String sian=ricerca.getSianAnaProdotto(prodotto3);
                JSONArray ret = jsonUtil.strJsonToJSONArray(sian);
                String stato_fisico = "";
                String atto_certificato="";
                String classificazione="";
                for (int i=0;i<ret.length();i++){
                    JSONObject obj = ret.getJSONObject(i);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    atto_certificato = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                }
                if (classificazione.equals("")){
                 campi_vuoti[count] = "(Classificazione Carico) Campo bloccante";
                 count++;
                }

                
                if (titoloalcoltot3.equals("")){
                 campi_vuoti[count] = "(TitoloAlcolTot Carico) Campo bloccante";
                 count++;
                }
                
                if (!stato_fisico.equals("1")) {
                    campi_vuoti[count] = "(Stato Fisico Carico) Campo bloccante";
                    count++;
                }
       }
            
        
        HashMap lis=util.getParameters();
        String collegamento=lis.get("MEXAL_COLLEGAMENTO").toString();
        String mexal_collegamento_prodotto_conf=lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String mexal_produzione=lis.get("MEXAL_PRODUZIONE").toString();
        
        
        // Applies when editing an operation whose check_idSian is not ticked and whose date
        // differs from the stored one according to util.checkIFSameDate. The user is then asked to
        // type PROCEDI. Only that answer sets controlIfChangeDate; the save continues either way.
        if (flag_modifica){
            boolean trap=check_idSian.isSelected();
            boolean dater=util.checkIFSameDate(idRowSelected,data_operazione);
            if (!trap && !dater){
                TextInputDialog dialogim = new TextInputDialog("");
                dialogim.setTitle("SICUREZZA");
                dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                dialogim.setContentText("Password (PROCEDI):");
                Optional<String> resultim = dialogim.showAndWait();
               
                if (resultim.isPresent() && resultim.get().trim().trim().equals("PROCEDI")) {
                    controlIfChangeDate=true;
                } 
            }
        }
        
        
        // Messages fill from index 0, so a null first slot means nothing was recorded. Otherwise
        // the non-null messages are joined with line breaks into one alert and nothing is saved.
        if (campi_vuoti[0] != null) {
            StringBuilder builder = new StringBuilder();
            for (String s : campi_vuoti) {
                if (s != null) {
                    builder.append(s + "\r\n");
                }
            }
            util.alertWindow(Alert.AlertType.ERROR,"ERRORE:","VALIDAZIONE",builder.toString());                
        } else {
            
             
            String ret = "";
            String resulT = "";
            // docsMX starts empty for this save; the rollback loops below and insert_update both
            // read it.
            docsMX = new ArrayList<>();
            docsMX.clear();
            List<String> prodotto = new ArrayList<>();
            List<Double> qta = new ArrayList<>();
            List<String> lotto = new ArrayList<>();
            List<Double> lotto_qta = new ArrayList<>();
           
            // Documents are created only while the server answers "STARTED" to this status
            // request; any other answer ends the save with an error alert.
            String shakeron=sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "mdsZAPPER#@STATUS");
            if (shakeron.equals("STARTED")){
            
            //Genero i documenti per ogni vasca e relativi movmex se la tipologia ha collegamento mexal e articolo
             prodotto.clear();
             qta.clear();
             lotto.clear();
             lotto_qta.clear();
            // Each source row whose product the sk1Comm link check reports with a count above zero
            // becomes a line of the outgoing document. The line uses litres for products meeting
            // the unit condition and kilograms otherwise, with empty lot data.
            for (ColumnTablePoolCompleta liss : lista_1) {

                String categoria = ricerca.getCategoriaProdottofromProdotto(liss.getColumn_prodotto());
                String um = ricerca.getUMfromCategoriaProdotto(categoria);
                Double massa = ricerca.getMassaFromProdottoReturn(liss.getColumn_prodotto());
                resulT = sk1Comm.checkArtMexal(liss.getColumn_prodotto());
                        
                // An error reply from the link check stops the save before any document exists.
                if (!resulT.contains("#ERR:")) {
                    int collegato = Integer.parseInt(resulT);
                    if (collegato > 0) {
                        String h="";
                        if ((massa > 0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
                        prodotto.add(liss.getColumn_prodotto());
                        qta.add(liss.getColumn_qtaL());
                        lotto.add("");
                        lotto_qta.add(0.0);
                        } else {
                        prodotto.add(liss.getColumn_prodotto());
                        qta.add(liss.getColumn_qtaKg());
                        lotto.add("");
                        lotto_qta.add(0.0);
                        }
                
                    
                }
                } else {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT);
                    return;
                }
            }

            if (prodotto.size()>0){    
            // A single outgoing document holds all the collected source lines and carries the
            // operation date. idRowSelected is passed along; it is 0 for a new operation.
            ret = sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA","AVLT",lotto,lotto_qta,idRowSelected);
            // On an error reply, every document already listed in docsMX is deleted and the
            // message is shown. A reply mentioning "Documento" also gets a hint to close the
            // document left open.
            if (ret.contains("#ERR")) {
                for (int i = 0; i < docsMX.size(); i++) {
                    String[] si = new String[1];
                    int[] se = new int[1];
                    int[] nu = new int[1];
                    String[] da = new String[1];
                    String[] cl = new String[1];
                    // Key parts: sigla; series and number, parsed as doubles and floored; and the
                    // date, rewritten from eight digits YYYYMMDD into YYYY-MM-DD.
                    String[] h = docsMX.get(i).split("\\|");
                    si[0] = h[0];
                    se[0] = (int) Math.floor(Double.parseDouble(h[1]));
                    nu[0] = (int) Math.floor(Double.parseDouble(h[2]));
                    String anno = h[3].substring(0, 4);
                    String mese = h[3].substring(4, 6);
                    String gg = h[3].substring(6, 8);
                    da[0] = anno + "-" + mese + "-" + gg;
                    cl[0] = "";
                    sk1Comm.deleteDocMexal(si, se, nu, da, cl);
                }
                if (ret.contains("Documento")) {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                    return;
                } else {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                    return;
                }

            } else {
                // A successful reply is itself the document key; it is kept both for rollback and
                // for insert_update.
                docsMX.add(ret);
            }       } 
            
            
            //Genero i documenti per ogni vasca e relativi movmex se la tipologia ha collegamento mexal e articolo
             prodotto.clear();
             // The lists are reused for the incoming document, which receives the second product's
             // total, if there is a second product, and the destination product's total.
             qta.clear();
             lotto.clear();
             lotto_qta.clear();                
                if (!prodotto2.equals("")) {
                    
                    
                    String categoria=ricerca.getCategoriaProdottofromProdotto(prodotto2);
                    String um=ricerca.getUMfromCategoriaProdotto(categoria);
                    double massa=ricerca.getMassaFromProdottoReturn(prodotto2);
                    
                resulT = sk1Comm.checkArtMexal(prodotto2);
                if (!resulT.contains("#ERR:")) {
                    int collegato = Integer.parseInt(resulT);
                    if (collegato > 0) {
                        String h="";
                        if ((massa > 0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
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
                } else {
                    // A link-check error here deletes the outgoing document created above before
                    // stopping.
                    for (int i = 0; i < docsMX.size(); i++) {
                        String[] h = docsMX.get(i).trim().split("\\|");
                        sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))}, new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
                    }
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT);
                    return;
                }
                
                }
                
                
                    // The destination product is checked without an emptiness test, because
                    // validation has already required it.
                    String categoria=ricerca.getCategoriaProdottofromProdotto(prodotto3);
                    String um=ricerca.getUMfromCategoriaProdotto(categoria);
                    double massa=ricerca.getMassaFromProdottoReturn(prodotto3);
                                    
                    resulT = sk1Comm.checkArtMexal(prodotto3);
                    if (!resulT.contains("#ERR:")) {
                        int collegato = Integer.parseInt(resulT);
                        if (collegato > 0) {
                            String h="";
                            if ((massa > 0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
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
                    } else {
                        for (int i = 0; i < docsMX.size(); i++) {
                            String[] h = docsMX.get(i).trim().split("\\|");
                            sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))}, new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
                        }
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT);
                        return;
                    }

            
            if (prodotto.size()>0){
            // Incoming document of type "CL"/"CAR". It contains only products that the link check
            // reported, so it is skipped when none qualify.
            ret=sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR","AVLT",lotto,lotto_qta,idRowSelected);
            if (ret.contains("#ERR")) {
                for (int i = 0; i < docsMX.size(); i++) {
                    String[] si = new String[1];
                    int[] se = new int[1];
                    int[] nu = new int[1];
                    String[] da = new String[1];
                    String[] cl = new String[1];
                    String[] h = docsMX.get(i).split("\\|");
                    si[0] = h[0];
                    se[0] = (int) Math.floor(Double.parseDouble(h[1]));
                    nu[0] = (int) Math.floor(Double.parseDouble(h[2]));
                    String anno = h[3].substring(0, 4);
                    String mese = h[3].substring(4, 6);
                    String gg = h[3].substring(6, 8);
                    da[0] = anno + "-" + mese + "-" + gg;
                    cl[0] = "";
                    sk1Comm.deleteDocMexal(si, se, nu, da, cl);
                }
                if (ret.contains("Documento")) {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                    return;
                } else {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                    return;
                }

            } else {
                docsMX.add(ret);
            }                
            }        

             
            // insert_update returns false when the batch reply contains "#ERR:". The documents
            // created above are then deleted so they do not remain without a saved operation.
            if (!insert_update(data_operazione, prodotto2, prodotto3, qtaKg1, qtaL1, qtaKg2, qtaL2, qtaKg3, qtaL3, titoloalcoltot3,num_doc_giust,data_doc_giust,esonero_deroga,note)) {
                for (int i = 0; i < docsMX.size(); i++) {
                    String[] h = docsMX.get(i).trim().split("\\|");
                    sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))}, new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
                }
            }
            
            
        } else {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
        }
    
        }
    
    }
        
    
    /**
     * Empties the form for a new operation: texts, the date (back to today), the first (null)
     * deroga entry, the three vessel lists and tables, the edit id and the supporting-document
     * fields. It also clears flag_modifica. check_idSian is left to clearCampi.
     */
    public void resetta(){
       
    note.setText("");    
    editText_prodotto2.setText("");
    editText_prodottodescrizione2.setText("");
    editText_prodotto3.setText("");
    editText_prodottodescrizione3.setText("");
    editText_titolo_alcol_tot3.setText("");
    flag_modifica=false;
    
    dtp_data.setValue(LocalDate.now());
    cmbx_esonero_deroga.getSelectionModel().selectFirst();
       
       lista_1.clear();
       lista_2.clear();
       lista_3.clear();
       table_vasca1.getItems().clear();
       table_vasca2.getItems().clear();
       table_vasca3.getItems().clear();
       table_vasca1.refresh();
       table_vasca2.refresh();
       table_vasca3.refresh();
       
       idRowSelected=0;
       dtp_data_doc_giust.setValue(null);
       numero_doc_giust.setText("");
    }
        
    
    /**
     * Loads operation rowID into the form for editing. A first query reads its sent id and date to
     * set up check_idSian. A second query reads every movement with its product data, and each
     * movement is routed by tipo_mov and prod_stato: S/B goes to table_vasca1, S/I1 to the second
     * product, C/F to the destination product. A movement with vessel movements becomes one row
     * per vessel, with stock and residual recomputed from the current values and the moved
     * quantity; a movement without them becomes a stock row.
     */
    public void modifica(int rowID) throws IOException, JSONException, FileNotFoundException, URISyntaxException{
    
        HashMap lis=util.getParameters();
        String collegamento=lis.get("MEXAL_COLLEGAMENTO").toString();
        String mexal_collegamento_prodotto_conf=lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String mexal_produzione=lis.get("MEXAL_PRODUZIONE").toString();

        
        boolean GESTIONE_VASCHE=(boolean)lis.get("GESTIONE_VASCHE");
        
        resetta();
        
        // Set again here because resetta, just called, zeroes idRowSelected.
        idRowSelected=rowID;
        
        int id_sian;
        String data_sian;
        
        int id_mov = 0;
        
        List<String> tipoSQL=new ArrayList<>();
        List<String> strSQL=new ArrayList<>();
        List<Integer> lenghtBidimensionalArray=new ArrayList<>();
        List<Boolean> lastID=new ArrayList<>();
    
        String str="";
        String data_select="";
        String[][] tipo_ins=null;
        String [][]valore=null;
        int i;
        
        String ente_cert_vecchio="";
        String ente_cert="";
        lastID.add(false);
        String data_ido_vecchio="";
        
        id_sian=0;
        data_sian="";
        lastID.add(false);
        tipoSQL.add("select");
        // The SQL turns a stored '0000-00-00' into NULL before the value reaches the checks below.
        strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id="+idRowSelected+"");
                        
        str=util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
        data_select=sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@"+str);
        if (!data_select.contains("#ERR:")){
        JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
        for (i=0;i<arrayJson.length();i++){
            JSONObject rec = arrayJson.getJSONObject(i);
            
            id_sian=rec.getInt("invio_sian_id");
            data_sian=rec.getString("invio_sian_data");
        }
        
        // A positive sent id makes check_idSian visible, with the id as its text. The box is
        // ticked only when the sent date is neither empty, '0000-00-00' nor the text "null".
        if (id_sian>0){
                        
                        label_Sian.setVisible(true);
                        check_idSian.setVisible(true);
                        check_idSian.setText(id_sian+"");
  
                        if ((!data_sian.equals(""))){
                        if (!(data_sian.equals("0000-00-00"))){
                               if (data_sian.equals("null")){              
                              check_idSian.setSelected(false);
                            } else {
                              check_idSian.setSelected(true);
                            }
                        } else {                            
                            check_idSian.setSelected(false);
                        }} else {
                            check_idSian.setSelected(false);                
                        }
       
        } else {                    
                    check_idSian.setSelected(false);
                    check_idSian.setText("0");
                                  
                    label_Sian.setVisible(false);
                    check_idSian.setVisible(false);
        }

        
        tipoSQL=new ArrayList<>();
        strSQL=new ArrayList<>();
        lenghtBidimensionalArray=new ArrayList<>();
        lastID=new ArrayList<>();
        
        lastID.add(false);

        tipoSQL.add("select");
        // The WHERE clause tests the joined gen_tipo_vino_ana columns, so only movements whose
        // product belongs to the current company keys are returned.
        strSQL.add("SELECT u.descrizione AS descr_cod_esonero_deroga,a.invio_sian_operazione,k.DESCRIZIONE AS descr_tenore_zucchero,z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,b.tenore_zucchero,z.sian_massa_volumica,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,z.descrizione,b.cod_stato_fisico,z.codice,b.id,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume FROM c_operazioni AS a LEFT JOIN c_movimenti AS b ON b.id_oper=a.id LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf LEFT JOIN sian_t_tenore_zuccheri AS k ON k.CODICE=b.tenore_zucchero LEFT JOIN sian_t_causale_obbligo_deroga AS u ON a.cod_esonero_deroga=u.codice WHERE a.id="+idRowSelected+" AND z.azienda='"+GLOBAL_AZIENDA+"' AND z.sotto_az='"+GLOBAL_SOTTOAZZ+"' AND z.icqrf='"+GLOBAL_ICQRF+"' AND z.cod_committente='"+GLOBAL_CODCOMM+"'");
        str=util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
        data_select=sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@"+str);
        if (!data_select.contains("#ERR:")){
            arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            String tipo_mov="";
            String cod_stato_fisico="";
            String num_prot="";
            id_mov=0;
            String prodotto="";
            String tipovino_car="";
            String prod_stato="";
            String descrizione="";
            String percigp="";
            String titolo_alcol_tot="";
            String titolo_alcol_pot="";
            String titolo_alcol_eff="";
            String data_ido="";
            String note="";
            String prodottoMexal="";
            double qta_mov=0;
            double litri=0;
            int invio_sian_operazione=0;
            String prodottoS="";
            String esonero_deroga="";
            String descr_esonero_deroga="";
            String tenore_zucchero="";
            String descr_tenore_zucchero="";
            String prodottodescr="";
            String data_documento_giust="";
            String num_doc_giust="";
            String cod_prod_mx="";
            boolean relbool=false;
            String atto_cert="";
            String data_oper="";
            double massa=0;
            
            int ls=0;
            
             
            // Header values such as note, date and deroga code repeat on every record, so the
            // values shown after the loop come from the last record.
            for (int jtr=0; jtr < arrayJson.length(); jtr++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(jtr);
                    tipo_mov=rec.getString("tipo_mov"); 
                    prod_stato=rec.getString("prod_stato");
                    descrizione=rec.getString("descrizione");
                    cod_prod_mx=rec.getString("cod_prod_mx");
                    descr_tenore_zucchero=rec.getString("descr_tenore_zucchero");
                    percigp=rec.getString("perc_igp");
                    qta_mov=rec.getDouble("qta");
                    litri=rec.getDouble("litri");
                    invio_sian_operazione=rec.getInt("invio_sian_operazione");
                    titolo_alcol_pot=rec.getString("titolo_alcol_pot");
                    titolo_alcol_tot=rec.getString("titolo_alcol_tot");
                    titolo_alcol_eff=rec.getString("titolo_alcol_eff");
                    id_mov=rec.getInt("id");  
                    atto_cert=rec.getString("sian_atto_certificato");

                    num_prot=rec.getString("num_prot_ido");
                    ente_cert=rec.getString("ente_cert");                
                    // replace("null", "") turns a "null" text into an empty string; it also
                    // removes that word wherever else it appears in the value.
                    data_ido=rec.getString("data_ido").replace("null", "");
                    data_oper=rec.getString("data_oper");
                    percigp=rec.getString("perc_igp");
                    prodotto=rec.getString("cod_tipo_vino");
                    prodottodescr=rec.getString("descrizione");
                    // Only products in kg turn litres into kg through the density, as the entry handlers do.
                    massa = ricerca.getUMfromCategoriaProdotto(ricerca.getCategoriaProdottofromProdotto(prodotto)).toLowerCase().equals("kg") ? rec.getDouble("sian_massa_volumica") : 0;
                    tenore_zucchero=rec.getString("tenore_zucchero");
                    esonero_deroga=rec.getString("cod_esonero_deroga");
                    descr_esonero_deroga=rec.getString("descr_cod_esonero_deroga");
                    data_documento_giust=rec.getString("data_doc_giustificativo").replace("null", "");
                    num_doc_giust=rec.getString("numero_doc_giustificativo").replace("null", "");
                                                           
                    note=rec.getString("note").replace("null","");
                    
                    // Source movement. insert_update stored its quantities negated, so qta_mov is
                    // negated here to get the positive figure shown as kilograms.
                    if (tipo_mov.equals("S") && prod_stato.equals("B")){
                            qta_mov=qta_mov*-1;
                        
                            tipoSQL=new ArrayList<>();
                            strSQL=new ArrayList<>();
                            lastID=new ArrayList<>();
                            lastID.add(false);
                            // Reads the vessel movements of this movement, one row per vessel
                            // code, with flg_invio_sian defaulting to 0.
                            strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov="+id_mov+" "+
                            "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                            tipoSQL.add("select");
                            String strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
                            if (!data_select.contains("#ERR:")) {
                            double qta=0;
                            JSONArray arrayo = jsonUtil.strJsonToJSONArray(data_select);
                            if (arrayo.length()>0){
                            for (int te=0; te < arrayo.length();te++) {
                                try {
                                    JSONObject recr = arrayo.getJSONObject(te);
                                    qta=recr.getDouble("qta_mov")*-1;                 
                                    int id=recr.getInt("id");
                                    
                                    JSONArray array=null;
                                    
                                    // With tank management on, a group vessel's stock is read only
                                    // for the same product, num_prot_ido, ente_cert and data_ido,
                                    // while a non-group vessel's stock is read regardless. Without
                                    // tank management, the vessel is read by id alone.
                                    if (GESTIONE_VASCHE){
                                    array = ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+sqlLiteral(prodotto)+"' AND num_prot_ido='"+sqlLiteral(num_prot)+"' AND ente_cert='"+sqlLiteral(ente_cert)+"' AND data_ido='"+sqlLiteral(data_ido)+"' AND id="+id+" AND flg_gruppo='1') OR (id="+id+" AND flg_gruppo='0')  GROUP BY id "); 
                                    } else {
                                    array = ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id ");     
                                    }
                                    double capacita=recr.getDouble("capacita");
                                    
                                    double giacenza_back=0;
                                    double residuo_back=0;
                           
                               for (int j=0;j<array.length();j++){
                               JSONObject recd = array.getJSONObject(j);
                               // Stored source vessel movements are negative, so qta is positive
                               // and is added back to the current stock. Example: a current stock
                               // of 200 and a stored movement of -300 give 500.
                               giacenza_back=util.MyMathRound(recd.getDouble("giacenza")+qta,3);
                               residuo_back=util.MyMathRound(recd.getDouble("residuo") + qta /100.0,2);
                                }
                               
                               relbool=false;
                               if (recr.getInt("flg_invio_sian")==1){relbool=true;}
                               
                              double kg=0;
                              
                              // Example: 300 litres at density 1.25 give 375.000 kg; for a product
                              // measured in litres, massa is 0 and the 300 is reused as kilograms.
                              if (massa>0 && massa<99){
                              kg=util.MyMathRound((qta*massa),3);
                              } else {
                              kg=qta;    
                              }                    
                                        double L=qta;
                                        
                                        boolean KG_ROUNDUP=(boolean)lis.get("KG_ROUNDUP");
                                        if (KG_ROUNDUP){
                                        kg=util.RoundUpCeiling(kg);
                                        }
                            
                                    // Table row for the vessel: recomputed stock and residual, the
                                    // movement's alcohol strengths and product code, the send flag
                                    // from flg_invio_sian, and the vessel capacity in the last
                                    // position, which column_capacita reads.
                                    lista_1.add(new ColumnTablePoolCompleta(id,prodotto,prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"),giacenza_back,residuo_back,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,util.MyMathRound(L, 3),util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",capacita));
                                } catch (JSONException ex) {
                                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    return;
                                }
                            }
                            // con vasi collegati non si aggiunge la riga di storno da cantina
                            continue;
                            }
                            
                            //STORNO DA CANTINA
                    
                    JSONArray ar = ricerca.giacenzaVino(prodotto,"",""); 
                    double giacenza_back=0;
                for (int j=0;j<ar.length();j++){
                JSONObject obj = ar.getJSONObject(j);
                giacenza_back=util.MyMathRound(obj.getDouble("litri")+qta_mov,3);
                }
                    
                    // Stock row. It takes the movement id as row id and the stored litres negated
                    // as its litre quantity; the stock shown is the current cellar figure plus
                    // qta_mov.
                    lista_1.add(new ColumnTablePoolCompleta(id_mov,prodotto,prodottodescr,"","",giacenza_back,0.0,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,util.MyMathRound(litri * -1, 3),util.MyMathRound(qta_mov, 3),false,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",0.0));  
                            }
                            // Whether vessel rows or a stock row were added, this record is
                            // finished; a failed vessel query adds neither.
                            continue;
                    }
                    
                       // Second outgoing product. Its code and description go into the text fields
                       // (the search listener fires only for a one-character code), and lista_2 is
                       // rebuilt from the vessel movements, or from a stock row when there are
                       // none.
                       if (tipo_mov.equals("S") && prod_stato.equals("I1")){             
                    
                    editText_prodotto2.setText(prodotto);
                    editText_prodottodescrizione2.setText(descrizione);
                    
                    tipoSQL=new ArrayList<>();
                            strSQL=new ArrayList<>();
                            lastID=new ArrayList<>();
                            lastID.add(false);
                            strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov="+id_mov+" "+
                            "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                            tipoSQL.add("select");
                            String strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
                            if (!data_select.contains("#ERR:")) {
                            double qta=0;
                            JSONArray arrayo = jsonUtil.strJsonToJSONArray(data_select);
                            // lista_2 is emptied for each S/I1 record, so when there are several
                            // such records only the rows of the last one remain. lista_3 below
                            // behaves the same way.
                            lista_2.clear();
                            if (arrayo.length()>0){
                            for (int te=0; te < arrayo.length();te++) {
                                try {
                                    JSONObject recr = arrayo.getJSONObject(te);
                                    qta=recr.getDouble("qta_mov")*-1; 
                  
                                    int id=recr.getInt("id");
                                    
                                    JSONArray array=null;
                                    
                                    if (GESTIONE_VASCHE){
                                    array = ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+sqlLiteral(prodotto)+"' AND id="+id+" AND flg_gruppo='1' ) OR (id="+id+" AND flg_gruppo='0' )   GROUP BY id "); 
                                    } else {
                                    array = ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id "); 
                                    }
                                    
                                    double capacita=recr.getDouble("capacita");
                                    
                                    double giacenza_back=0;
                                    double residuo_back=0;    
                           
                               for (int j=0;j<array.length();j++){
                               JSONObject recd = array.getJSONObject(j);   
                               giacenza_back=util.MyMathRound(recd.getDouble("giacenza")-qta,3);
                               residuo_back=util.MyMathRound(recd.getDouble("residuo") + qta /100.0,2);                               
                                }
                         
                               relbool=false;
                               if (recr.getInt("flg_invio_sian")==1){relbool=true;}
                               
                              double kg=0;
                              
                              if (massa>0 && massa<99){
                              kg=util.MyMathRound((qta*massa),3);
                              } else {
                              kg=qta;    
                              } 
                              
                                        double L=qta;
                                        
                                        boolean KG_ROUNDUP=(boolean)lis.get("KG_ROUNDUP");
                                        if (KG_ROUNDUP){
                                        kg=util.RoundUpCeiling(kg);
                                        }
                                    
                                    lista_2.add(new ColumnTablePoolCompleta(id,prodotto,prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"),giacenza_back,residuo_back,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,util.MyMathRound(L, 3),util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",capacita));
                                } catch (JSONException ex) {
                                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    return;
                                }
                            }
                            continue;
                            }
                                    // The negation happens only here, after the vessel branch,
                                    // because that branch negates its own figures.
                                    qta_mov=qta_mov*-1;
                    
                    JSONArray ar = ricerca.giacenzaVino(prodotto,"",""); 
                    double giacenza_back=0;
                for (int j=0;j<ar.length();j++){
                JSONObject obj = ar.getJSONObject(j);
                giacenza_back=util.MyMathRound(obj.getDouble("litri")+qta_mov,3);
                }
                    
                    lista_2.add(new ColumnTablePoolCompleta(id_mov,prodotto,prodottodescr,"","",giacenza_back,0.0,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,util.MyMathRound(litri * -1, 3),util.MyMathRound(qta_mov, 3),false,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",0.0));
                            }
                            continue;
                    }
                    
                    
                    // Destination movement: fills the destination product fields, including the
                    // total alcohol strength, and rebuilds lista_3.
                    if (tipo_mov.equals("C") && prod_stato.equals("F")){
                    
                    editText_prodotto3.setText(prodotto);
                    editText_prodottodescrizione3.setText(descrizione);    
                    editText_titolo_alcol_tot3.setText(titolo_alcol_tot);
                    
                      tipoSQL=new ArrayList<>();
                            strSQL=new ArrayList<>();
                            lastID=new ArrayList<>();
                            lastID.add(false);
                            strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov="+id_mov+" "+
                            "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                            tipoSQL.add("select");
                            String strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
                            if (!data_select.contains("#ERR:")) {
                            
                            double qta=0;
                            JSONArray arrayo = jsonUtil.strJsonToJSONArray(data_select);
                            lista_3.clear();
                            if (arrayo.length()>0){
                            for (int te=0; te < arrayo.length();te++) {
                                try {
                                    JSONObject recr = arrayo.getJSONObject(te);
                                    // Destination vessel movements are stored positive, so qta is
                                    // used as read. It is subtracted from the current stock and
                                    // added to the residual after dividing by 100. Example: stock
                                    // 800 and a movement of 300 give 500, and a residual of 0.10
                                    // becomes 3.10.
                                    qta=recr.getDouble("qta_mov"); 
                    
                                    int id=recr.getInt("id");
                                    
                                    JSONArray array=null;

                                    if (GESTIONE_VASCHE){
                                    array = ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+sqlLiteral(prodotto)+"' AND id="+id+" AND flg_gruppo='1' ) OR (id="+id+" AND flg_gruppo='0' )   GROUP BY id "); 
                                    } else {
                                    array = ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id "); 
                                    }
                                    
                                    double capacita=recr.getDouble("capacita");
                                    
                                    double giacenza_back=0;
                                    double residuo_back=0;
                           
                               for (int j=0;j<array.length();j++){
                               JSONObject recd = array.getJSONObject(j);
                               giacenza_back=util.MyMathRound(recd.getDouble("giacenza")-qta,3);
                               residuo_back=util.MyMathRound(recd.getDouble("residuo") + qta /100.0,2);                              
                                }
                         
                               relbool=false;
                               if (recr.getInt("flg_invio_sian")==1){relbool=true;}
                               
                              double kg=0;
                              
                              if (massa>0 && massa<99){
                              kg=util.MyMathRound((qta*massa),3);
                              } else {
                              kg=qta;    
                              } 
                              
                                        double L=qta;
                                        
                                        boolean KG_ROUNDUP=(boolean)lis.get("KG_ROUNDUP");
                                        if (KG_ROUNDUP){
                                        kg=util.RoundUpCeiling(kg);
                                        }
                                    
                                    lista_3.add(new ColumnTablePoolCompleta(id,prodotto,prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"),giacenza_back,residuo_back,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,util.MyMathRound(L, 3),util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",capacita));
                                } catch (JSONException ex) {
                                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    return;
                                }
                            }
                            continue;
                            }
                    
                    JSONArray ar = ricerca.giacenzaVino(prodotto,"",""); 
                    double giacenza_back=0;
                for (int j=0;j<ar.length();j++){
                JSONObject obj = ar.getJSONObject(j);
                giacenza_back=util.MyMathRound(obj.getDouble("litri")+qta_mov * -1,3);
                }
                    
                    // Destination stock row: the positive stored figures are used as they are, and
                    // the stock shown is the current cellar figure minus qta_mov.
                    lista_3.add(new ColumnTablePoolCompleta(id_mov,prodotto,prodottodescr,"","",giacenza_back,0.0,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,util.MyMathRound(litri, 3),util.MyMathRound(qta_mov, 3),false,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",0.0));
                            }
                    }

                } catch (JSONException ex) {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                return;
                }
            }
            
            
            table_vasca1.setItems(lista_1);
            table_vasca2.setItems(lista_2);
            table_vasca3.setItems(lista_3);
            this.note.setText(note);
            dtp_data.setValue(LocalDate.parse(data_oper));
            
            // A stored deroga code is selected through a new CodiceDescrizione built from the code
            // and its description; an empty code selects the leading null entry.
            if (!esonero_deroga.equals("")){
               CodiceDescrizione ds=new CodiceDescrizione(esonero_deroga,descr_esonero_deroga);
               cmbx_esonero_deroga.getSelectionModel().select(ds);
            } else {
               cmbx_esonero_deroga.getSelectionModel().selectFirst(); 
            }
             
            numero_doc_giust.setText(num_doc_giust);
            if (!data_documento_giust.equals("")){
                dtp_data_doc_giust.setValue(LocalDate.parse(data_documento_giust));
            } else {
            dtp_data_doc_giust.setValue(null);
            }
            
            // Set last, because resetta cleared it at the start, so that the next save from this
            // form replaces the loaded operation.
            flag_modifica=true;
            
        } else {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    } else {
        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
    }
     
    }
    
                         
    public boolean  insert_update(String data_operazione,String prodotto2,String prodotto3,double qtaKg1,double qtaL1,double qtaKg2,double qtaL2,double qtaKg3,double qtaL3,String titoloalcoltot3,String num_doc_giust,String data_doc_giust,String esonero_deroga,String note) throws IOException, JSONException, FileNotFoundException, URISyntaxException{
        
        int iterator=0;
        boolean rt=false;
        HashMap lis=util.getParameters();
         
        List<String> tipoSQL=new ArrayList<>();
        List<String> strSQL=new ArrayList<>();
        List<Integer> lenghtBidimensionalArray=new ArrayList<>();
        List<Boolean> lastID=new ArrayList<>();
        String str="";
        String data_select="";
        
        String[][] tipo_ins=null;
        String [][]valore=null;
        
         // Base rows: the insert and SET @id_oper, plus the delete when editing.
         int mo=2;
          if (flag_modifica){mo=3;}

        int size1=table_vasca1.getItems().size();
        int size2=table_vasca2.getItems().size();
        int size3=table_vasca3.getItems().size();
         
        String sian="";

        int idsi=0;
        // One more row when check_idSian holds a positive id, for the update at the end of the
        // batch.
        if (Integer.parseInt(check_idSian.getText())>0){idsi=1;}
        
        
        int mas2=0;
        String stato_fisico="";
        String categoria=ricerca.getCategoriaProdottofromProdotto(prodotto2);
        String um=ricerca.getUMfromCategoriaProdotto(categoria);
        sian=ricerca.getSianAnaProdotto(prodotto2);
        JSONArray ar = jsonUtil.strJsonToJSONArray(sian);
        double massa=0;
        double volume_nominale=0;
        for(int j=0;j<ar.length();j++){
            JSONObject obj = ar.getJSONObject(j);
            stato_fisico=obj.getString("sian_cod_stato_fisico");
            massa=obj.getDouble("sian_massa_volumica");
            volume_nominale=obj.getDouble("sian_volume_nominale");
        }
        
        // Second product: the movement and its SET are always counted, plus one row per lista_2
        // entry when the unit condition holds; they are counted even when prodotto2 is empty.
        if ((massa>0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))){
         mas2=mas2+2+size2;   
        } else {
            mas2=mas2+2;
        }
        
        
        int mas=0;
        // Each source row counts 3 (movement, SET, vessel movement) when its product meets the
        // unit condition, 2 otherwise. Example: two rows meeting the condition and one that does
        // not give 3 + 3 + 2 = 8.
        for (int i=0;i<size1;i++){
            
        stato_fisico="";
        categoria=ricerca.getCategoriaProdottofromProdotto(table_vasca1.getItems().get(i).getColumn_prodotto());
        um=ricerca.getUMfromCategoriaProdotto(categoria);
        sian=ricerca.getSianAnaProdotto(table_vasca1.getItems().get(i).getColumn_prodotto());
        ar = jsonUtil.strJsonToJSONArray(sian);
        massa=0;
        volume_nominale=0;
        for(int j=0;j<ar.length();j++){
            JSONObject obj = ar.getJSONObject(j);
            stato_fisico=obj.getString("sian_cod_stato_fisico");
            massa=obj.getDouble("sian_massa_volumica");
            volume_nominale=obj.getDouble("sian_volume_nominale");
        }
        
        if ((massa>0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))){
         mas=mas+3;   
        } else {
            mas=mas+2;
        }
        }
        
        
        int mas3=0;
        stato_fisico="";
        categoria=ricerca.getCategoriaProdottofromProdotto(prodotto3);
        um=ricerca.getUMfromCategoriaProdotto(categoria);
        sian=ricerca.getSianAnaProdotto(prodotto3);
        
        ar = jsonUtil.strJsonToJSONArray(sian);
        massa=0;
        volume_nominale=0;
        for(int j=0;j<ar.length();j++){
            JSONObject obj = ar.getJSONObject(j);
            stato_fisico=obj.getString("sian_cod_stato_fisico");
            massa=obj.getDouble("sian_massa_volumica");
            volume_nominale=obj.getDouble("sian_volume_nominale");
        }
        
        if ((massa>0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))){
         mas3=mas3+2+size3;   
        } else {
            mas3=mas3+2;
        }
            
        // numero di righe del batch: una per ogni istruzione accodata sotto
        int towt=mas2+mo+docsMX.size()+idsi+mas+mas3;
        // Each row gets 35 parameter slots. Rows carrying plain SQL statements fill only slot 0,
        // with "".
        tipo_ins=new String[towt][35];
        valore=new String[towt][35];
        
        
        // When editing, the old operation row is deleted and a fresh one is inserted below, so the
        // saved operation receives a new id from that insert.
        if (flag_modifica) {
                    strSQL.add("DELETE FROM c_operazioni WHERE id=" + idRowSelected);
                    tipoSQL.add("delete");
                    lastID.add(false);
                    tipo_ins[iterator][0] = "";
                    valore[iterator][0] = "";
                    lenghtBidimensionalArray.add(0);
                    iterator++;                    
        }

        // Each sqlUtil insert_ call fills sqlUtil's statement, type, length and lastID lists and
        // its per-row type and value lists. They are copied here immediately, and the same
        // copy-after-call pattern follows every sqlUtil call below.
        sqlUtil.insert_c_operazioni(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, GLOBAL_ICQRF, "AV", data_operazione, "0", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "0",GLOBAL_CODCOMM,esonero_deroga,note,"1","",data_doc_giust,num_doc_giust,"0");
        strSQL.addAll(sqlUtil.strSQL);
        tipoSQL.addAll(sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
        lastID.addAll(sqlUtil.lastID);
        tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
        iterator++;
                
        lastID.add(false);
        tipoSQL.add("insert");
        // Stores LAST_INSERT_ID() in @id_oper so the movement rows below link to the new
        // operation; this relies on the batch running in this order on one connection.
        strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator++;

        
        String cod_prod_mx="";
        String res="";
       for (int k=0;k<size1;k++){
            
        String prodotto1=table_vasca1.getItems().get(k).getColumn_prodotto();
            
        res = ricerca.getMXProdottoFromProdotto(prodotto1);
        // On an "#ERR" reply, cod_prod_mx keeps the value of the previous row; otherwise a "null"
        // text is removed.
        if (!res.equals("#ERR")) {
        cod_prod_mx = res.replace("null", "");
        }
            
            stato_fisico="";
            sian=ricerca.getSianAnaProdotto(prodotto1);
            
            categoria=ricerca.getCategoriaProdottofromProdotto(prodotto1);
            um=ricerca.getUMfromCategoriaProdotto(categoria);        
            ar = jsonUtil.strJsonToJSONArray(sian);
            massa=0;
            volume_nominale=0;
                for(int j=0;j<ar.length();j++){
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico=obj.getString("sian_cod_stato_fisico");
                massa=obj.getDouble("sian_massa_volumica");
                volume_nominale=obj.getDouble("sian_volume_nominale");
                }            
                        
         // Source movement: type S, state B, kilogram and litre quantities negated, plus the row's
         // alcohol strengths and percentage.
         sqlUtil.insert_c_movimenti(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, "@id_oper", "S", prodotto1, "", "", "", "0", (table_vasca1.getItems().get(k).getColumn_qtaKg()*-1)+"",(table_vasca1.getItems().get(k).getColumn_qtaL()*-1)+"", stato_fisico, GLOBAL_ICQRF, "B", "0", GLOBAL_CODCOMM, cod_prod_mx, "",table_vasca1.getItems().get(k).getColumn_percigp(),table_vasca1.getItems().get(k).getColumn_titoloalcoltot(),table_vasca1.getItems().get(k).getColumn_titoloalcolpot(),table_vasca1.getItems().get(k).getColumn_titoloalcoleff(),"","","","","","");
        strSQL.addAll(sqlUtil.strSQL);
        tipoSQL.addAll(sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
        lastID.addAll(sqlUtil.lastID);
        tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
        iterator++;

        
        lastID.add(false);
        tipoSQL.add("insert");
        // @id_mov is reassigned after every movement, so each vessel movement has to follow its
        // own movement directly.
        strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator++;

            
         // Only products meeting the unit condition get a vessel movement, which matches the count
         // of 3 per row used above.
         if ((massa>0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))){
            int flg_invio=0;
                            
                            if (table_vasca1.getItems().get(k).getColumn_invio()) {
                                flg_invio = 1;
                            }

                            // The tank movement is written with causale AV and negative litres.
                            sqlUtil.insert_gen_vasi_vinari_mov(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, "@id_mov", table_vasca1.getItems().get(k).getColumn_id()+"", "0", "AV", prodotto1, (table_vasca1.getItems().get(k).getColumn_qtaL() * -1)+"", GLOBAL_ICQRF, GLOBAL_CODCOMM,flg_invio+"");
                            strSQL.addAll(sqlUtil.strSQL);
                            tipoSQL.addAll(sqlUtil.tipoinsSQL);
                            lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                            lastID.addAll(sqlUtil.lastID);
                            tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                            valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                            iterator++;
        }
        }
        
       
       // The second product is written only when its code is filled in. Its vessel rows come from
       // lista_2, and its movement uses the totals qtaKg2 and qtaL2.
       if (!prodotto2.equals("")) {
       //STORNO DA CANTINA
       
       res = ricerca.getMXProdottoFromProdotto(prodotto2);
       if (!res.equals("#ERR")) {
       cod_prod_mx = res.replace("null", "");
       }
              
       stato_fisico="";
       categoria=ricerca.getCategoriaProdottofromProdotto(prodotto2);
       um=ricerca.getUMfromCategoriaProdotto(categoria);               
       sian=ricerca.getSianAnaProdotto(prodotto2);
       ar = jsonUtil.strJsonToJSONArray(sian);
       massa=0;
       volume_nominale=0;
       for(int j=0;j<ar.length();j++){
       JSONObject obj = ar.getJSONObject(j);
       stato_fisico=obj.getString("sian_cod_stato_fisico");
       massa=obj.getDouble("sian_massa_volumica");
       volume_nominale=obj.getDouble("sian_volume_nominale");
       }
              
        // Type S, state I1, with the totals qtaKg2 and qtaL2 negated.
        sqlUtil.insert_c_movimenti(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, "@id_oper", "S", prodotto2, "", "", "", "0", (qtaKg2*-1)+"",(qtaL2*-1)+"", stato_fisico, GLOBAL_ICQRF, "I1", "0", GLOBAL_CODCOMM, cod_prod_mx, "", "", "", "", "", "", "", "", "", "", "");
        strSQL.addAll(sqlUtil.strSQL);
        tipoSQL.addAll(sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
        lastID.addAll(sqlUtil.lastID);
        tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
        iterator++;

        
        lastID.add(false);
        tipoSQL.add("insert");
        strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator++;

        
          if ((massa>0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))){
        
        for (int i=0;i<size2;i++){                
        int flg_invio=0;                                               
        if (lista_2.get(i).getColumn_invio()) {flg_invio = 1;}
                
        sqlUtil.insert_gen_vasi_vinari_mov(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, "@id_mov", lista_2.get(i).getColumn_id()+"", "0", "AV", prodotto2, lista_2.get(i).getColumn_qtaL()*-1.0+"", GLOBAL_ICQRF, GLOBAL_CODCOMM,flg_invio+"");
        strSQL.addAll(sqlUtil.strSQL);
        tipoSQL.addAll(sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
        lastID.addAll(sqlUtil.lastID);
        tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
        iterator++;

        }}
        
       } 
       
    
           res = ricerca.getMXProdottoFromProdotto(prodotto3);
           if (!res.equals("#ERR")) {
           cod_prod_mx = res.replace("null", "");
           }
          
           stato_fisico="";    
           categoria=ricerca.getCategoriaProdottofromProdotto(prodotto3);
           um=ricerca.getUMfromCategoriaProdotto(categoria);                    
           sian=ricerca.getSianAnaProdotto(prodotto3);
           ar = jsonUtil.strJsonToJSONArray(sian);
           massa=0;
           volume_nominale=0;
           for(int j=0;j<ar.length();j++){
               JSONObject obj = ar.getJSONObject(j);
               stato_fisico=obj.getString("sian_cod_stato_fisico");
               massa=obj.getDouble("sian_massa_volumica");
               volume_nominale=obj.getDouble("sian_volume_nominale");
           }           
           
           // Destination movement: type C, state F, positive totals, and titoloalcoltot3 as its
           // total alcohol strength.
           sqlUtil.insert_c_movimenti(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, "@id_oper", "C", prodotto3, "", "", "", "0", qtaKg3+"",qtaL3+"", stato_fisico, GLOBAL_ICQRF, "F", "0", GLOBAL_CODCOMM, cod_prod_mx, "", "", titoloalcoltot3, "", "", "", "", "", "", "", "");
           strSQL.addAll(sqlUtil.strSQL);
           tipoSQL.addAll(sqlUtil.tipoinsSQL);
           lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
           lastID.addAll(sqlUtil.lastID);
           tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
           valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
           iterator++;

        
           lastID.add(false);
           tipoSQL.add("insert");
           strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
           lenghtBidimensionalArray.add(0);
           tipo_ins[iterator][0] = "";
           valore[iterator][0] = "";
           iterator++;

        
          if ((massa>0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))){   
          for (int i=0;i<size3;i++){
           
                int flg_invio=0;
                                
                if (lista_3.get(i).getColumn_invio()) {flg_invio = 1;}
                            
                // Destination vessel movements carry positive litres, the opposite sign of the
                // source ones.
                sqlUtil.insert_gen_vasi_vinari_mov(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, "@id_mov", lista_3.get(i).getColumn_id()+"", "0", "AV", prodotto3, lista_3.get(i).getColumn_qtaL()+"", GLOBAL_ICQRF, GLOBAL_CODCOMM,flg_invio+"");
                strSQL.addAll(sqlUtil.strSQL);
                tipoSQL.addAll(sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                lastID.addAll(sqlUtil.lastID);
                tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;

         }}

        
          for (int i=0;i<docsMX.size();i++){  
          String[] parti = docsMX.get(i).trim().split("\\|");  
          String sigla = parti[0];
          // Series, number, causale and warehouse are parsed as doubles and floored, so "3.0"
          // becomes 3.
          int serie = (int) Math.floor(Double.parseDouble(parti[1]));
          int numero = (int) Math.floor(Double.parseDouble(parti[2]));
          int causale = (int) Math.floor(Double.parseDouble(parti[5]));
          int magazzino = (int) Math.floor(Double.parseDouble(parti[6]));
          String anno = parti[3].substring(0, 4);
          String mese = parti[3].substring(4, 6);
          String gg = parti[3].substring(6, 8);
          String data = anno + "-" + mese + "-" + gg;
          String tipo_mov = parti[4];
          sqlUtil.insert_c_movimenti_mx(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, GLOBAL_ICQRF, "@id_oper", sigla, serie + "", numero + "", data, causale + "", magazzino + "", "", "", "", "", "", "", "", "", "", "", "", "", "", tipo_mov, GLOBAL_CODCOMM);
          strSQL.addAll(sqlUtil.strSQL);
          tipoSQL.addAll(sqlUtil.tipoinsSQL);
          lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
          lastID.addAll(sqlUtil.lastID);
          tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
          valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
          iterator++;

        }

                     
                // Only an operation with a positive sent id gets this update. It runs after the
                // insert and targets @id_oper.
                if (Integer.parseInt(check_idSian.getText().trim())>0){                
                lastID.add(false);
                tipoSQL.add("update");
                boolean er=check_idSian.isSelected();
                
                String hj="UPDATE c_operazioni SET invio_sian_id=";
                // If the box is ticked, or unticked without a confirmed date change, the id is
                // kept and invio_sian_data is set to today. If it is unticked and
                // controlIfChangeDate is true, the id becomes 0 and the date '0000-00-00'.
                if (er){
                    hj=hj+Integer.parseInt(check_idSian.getText())+",invio_sian_data='"+LocalDate.now().toString()+"' ";
                }  else if (!er && !controlIfChangeDate){
                    hj=hj+Integer.parseInt(check_idSian.getText())+",invio_sian_data='"+LocalDate.now().toString()+"' ";
                } else if (!er && controlIfChangeDate){
                hj=hj+"0,invio_sian_data='0000-00-00' ";
                }
                hj=hj+"WHERE id=@id_oper";
                strSQL.add(hj);
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator++;
                }
                        

                // The whole batch goes out in one request. An error reply leaves the form
                // unchanged and only shows the message.
                str = util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + str);
                if (!data_select.contains("#ERR:")) {                 
                resetta();
                editText_prodotto2.setEditable(true);
                editText_prodotto3.setEditable(true);
                clearCampi();
                refreshLista();
                flag_modifica=false;
                rt=true;
                toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
                } else {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }
          
          return rt;              
    }  
    
    
    /**
     * Deletes operation id_delete after the user types PROCEDI. It first deletes the linked
     * external documents, then reads the operation's sent id, code and date. It then sends one
     * batch that deletes the c_operazioni row and, when a sent id exists, inserts a replacement
     * header of type "C" carrying that id, code and date. btnEliminaMovimento does not read the
     * returned value.
     */
    public boolean elimina(int id_delete) throws IOException, JSONException, FileNotFoundException, URISyntaxException {

        int id_sian_deri = 0;
        String cod_oper_de = "";
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;
        String strJson = "";
        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();

        if (resultim.isPresent() && resultim.get().trim().equals("PROCEDI")) {

            new ArrayList<>();

            new ArrayList<>();

            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();

            lastID.add(false);

            strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx  WHERE id_oper=" + id_delete);
            tipoSQL.add("select");
            strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);

            if (!data_select.contains("#ERR:")) {
                // An empty JSON array means there are no linked documents, so nothing is deleted.
                if (!data_select.equals("[]")) {
                    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                    int[] mx_num = new int[arrayJson.length()];
                    String[] mx_data = new String[arrayJson.length()];
                    String[] mx_cod_cli = new String[arrayJson.length()];
                    String[] mx_sigla = new String[arrayJson.length()];
                    int[] mx_ser = new int[arrayJson.length()];
                    int[] mx_mag = new int[arrayJson.length()];

                    for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        mx_sigla[i] = rec.getString("mx_doc_sigla");
                        // Dates are passed to the deletion without dashes, as eight digits.
                        mx_data[i] = rec.getString("mx_doc_data").replace("-", "");
                        mx_mag[i] = rec.getInt("mx_doc_magazzino");
                        mx_num[i] = rec.getInt("mx_doc_num");
                        mx_ser[i] = rec.getInt("mx_doc_ser");
                        mx_cod_cli[i] = rec.getString("mx_doc_clifor");
                    }

                    // All linked documents go in one call, through parallel arrays indexed by
                    // record.
                    String err = sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num, mx_data, mx_cod_cli);

                    // A reply saying the document was not found is not reported. Any other reply
                    // without "#OK:" only raises a warning, and the database delete goes on.
                    if (!err.contains("#OK:") && !err.toUpperCase().contains("DOCUMENTO NON TROVATO")) {
                        util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "", err);
                    }

                }
            } else {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return false;
            }

            String data_oper = "";
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            // Read before the delete, because the replacement header below needs these values;
            // when several records come back, the last one is used.
            strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id=" + id_delete);
            tipoSQL.add("select");
            strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    id_sian_deri = rec.getInt("invio_sian_id");
                    cod_oper_de = rec.getString("cod_oper");
                    data_oper = rec.getString("data_oper");
                }
            } else {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return false;
            }

            int id_mov_ = 0;
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            strSQL.add("SELECT id FROM c_movimenti WHERE id_oper=" + id_delete);
            tipoSQL.add("select");
            strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    id_mov_ = rec.getInt("id");
                }
            } else {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return false;
            }

            
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lenghtBidimensionalArray = new ArrayList<>();       
                       
            int iterator = 0;
           
            // The parameter arrays hold the delete row and, when needed, the replacement insert
            // row, with 14 slots each.
            if (id_sian_deri > 0) {
                tipo_ins = new String[2][14];
                valore = new String[2][14];
            } else {
                tipo_ins = new String[1][14];
                valore = new String[1][14];
            }
            
                 
            lastID.add(false);
            strSQL.add("DELETE FROM c_operazioni WHERE id=" + id_delete);
            tipoSQL.add("delete");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;
            

            if (id_sian_deri > 0) {
                // Replacement header: 14 placeholders, matched by the type and value slots below,
                // with the document fields left empty or zero.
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

                valore[iterator][0] = GLOBAL_AZIENDA;
                valore[iterator][1] = GLOBAL_SOTTOAZZ;
                valore[iterator][2] = cod_oper_de;
                valore[iterator][3] = data_oper;
                valore[iterator][4] = "";
                valore[iterator][5] = "0";
                valore[iterator][6] = "0";
                valore[iterator][7] = "0";
                valore[iterator][8] = "";
                valore[iterator][9] = "0";
                valore[iterator][10] = GLOBAL_ICQRF;
                valore[iterator][11] = GLOBAL_CODCOMM;
                valore[iterator][12] = "C";
                valore[iterator][13] = id_sian_deri + "";
                iterator++;
            }

            str = util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + str);
            // On success the form is reset and the sent-id controls are hidden, the same steps
            // clearCampi performs; the list refresh is left to btnEliminaMovimento.
            if (!data_select.contains("#ERR:")) {
                resetta();
                check_idSian.setVisible(false);
                label_Sian.setVisible(false);
                check_idSian.setText("0");
                check_idSian.setSelected(false);
                toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
                return false;
            } else {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return false;
            }

        } else {
            return false;
        }

    }
    
}
