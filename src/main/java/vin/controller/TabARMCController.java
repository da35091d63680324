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
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import java.net.URL;
import java.time.LocalDate;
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
import vin.Uility.Utility;
import java.io.FileNotFoundException;
import java.util.Optional;
import javafx.scene.control.TextInputDialog;
import javafx.beans.value.ObservableValue;
public class TabARMCController implements Initializable {
    
    /**
     * Prefix for the keys kept in NavigatorICQRFController.openTabs, joining the four global
     * context values with no separator. It is computed once, when the controller is built, so
     * later changes to those globals are not seen by this instance. Appending "AnagProdotti.fxml"
     * gives the key under which the product registry tab is stored, looked up and removed.
     */
    String chiave                                                    = FXMLDocumentController.GLOBAL_AZIENDA+ FXMLDocumentController.GLOBAL_SOTTOAZZ+ FXMLDocumentController.GLOBAL_ICQRF+ FXMLDocumentController.GLOBAL_CODCOMM;
    
    
    /**
     * Backing list of table_1, the vessels of the first discharged product. initialize binds it to
     * the table, so adding or removing here updates the view directly. salva sums its qtaL and
     * qtaKg columns into the totals for that product.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1                  = FXCollections.observableArrayList();
    /**
     * Backing list of table_2, for the second discharged product. Rows come from btnAggiungi2 or
     * modifica, and insert_update writes one vessel movement per row when the product's unit
     * allows vessel handling.
     */
    ObservableList<ColumnTablePoolCompleta> lista_2                  = FXCollections.observableArrayList();
    /**
     * Backing list of table_3, for the loaded product. btnAddCarico3 and modifica fill it, and its
     * quantities are written with a positive sign, while those of lista_1 and lista_2 are written
     * negated.
     */
    ObservableList<ColumnTablePoolCompleta> lista_3                  = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_4                  = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_5                  = FXCollections.observableArrayList();
    ObservableList<CertificazioneComboBox> items                     = FXCollections.observableArrayList();
    /**
     * Entries for both pratiche combos. riempiMetodoPraticheEno puts a null entry first, which
     * resetta selects with selectFirst to mean that no method is chosen; salva then leaves
     * metodope1 or metodope3 empty.
     */
    ObservableList<CodiceDescrizione> lista_metodope                 = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_tenorezucchero           = FXCollections.observableArrayList();
    
    /**
     * Descriptors of the documents created during the current save, one pipe-separated string per
     * SLCLCreate result, parsed as sigla, serie, numero, a yyyymmdd date, movement type, causale
     * and magazzino. salva replaces it with a new list on every save. insert_update counts it when
     * sizing its arrays and links each entry to the operation, and the rollback loops use it to
     * delete what was created.
     */
    List<String> docsMX                                              = null;
    /**
     * Id of the c_operazioni row being edited, or 0 when a new operation is entered. modifica sets
     * it and resetta puts it back to 0. It is passed to SLCLCreate and used in the DELETE that
     * insert_update issues in edit mode.
     */
    int idRowSelected                                                = 0;
    
    
    @FXML private Label             label_Sian;
    @FXML private CheckBox          check_idSian;
    
    @FXML private DatePicker        dtp_dataoper;
    @FXML private AnchorPane	    anchormaster;
    @FXML private DatePicker        dtp_datadocgiust;
    @FXML private TextField         editText_numdocgiust;
    @FXML private TextArea          note;
  
    @FXML public TextField		    editText_prodotto1;
    @FXML public TextField		    editText_prodottodescr1;
 
    @FXML private TextField         editText_igp1;
    @FXML private ComboBox<CodiceDescrizione> cmbx_metodope1;
    @FXML private TextField         editText_titoloalcoltot1;
    @FXML private TextField         editText_altrevarieta1;
    
    @FXML public TextField          editText_prodotto2;
    @FXML public TextField          editText_prodottodescr2;
    
    @FXML private TextField         editText_titoloalcolpot2;

    @FXML private TableView<ColumnTablePoolCompleta> table_1;
    @FXML private TableColumn<ColumnTablePoolCompleta, Integer> column_id1;
    @FXML private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio1;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_codice1;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_descrizione1;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_capacita1;
    
    
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza1;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_residuo1;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL1;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg1;

    @FXML public TextField		    editText_prodotto3;
    @FXML public TextField		    editText_prodottodescr3;
   
   
    @FXML private TextField         editText_igp3;
    @FXML private TextField         editText_titoloalcoltot3;
    @FXML private ComboBox<CodiceDescrizione> cmbx_metodope3;
    @FXML private TextField         editText_altrevarieta3;

    @FXML private TableView<ColumnTablePoolCompleta> table_2;
    
    
    @FXML private TableColumn<ColumnTablePoolCompleta, Integer> column_id2;
    @FXML private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio2;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_codice2;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_descrizione2;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza2;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_residuo2;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_capacita2;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL2;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg2;

    @FXML private TableView<ColumnTablePoolCompleta> table_3;
    @FXML private TableColumn<ColumnTablePoolCompleta, Integer> column_id3;
    @FXML private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio3;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_codice3;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_descrizione3;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza3;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_capacita3;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_residuo3;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL3;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg3;
        
    @FXML
    public TableView<ColumnTableOperazioniCantina>  table_operazioni;
    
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
     * True only while a loaded operation is being edited: modifica sets it after filling the form,
     * and resetta or a successful insert_update clears it. While it is true the quantity handlers
     * store values without the stock checks, and insert_update deletes the old operation before
     * inserting the new one.
     */
    public boolean flag_modifica                                 = false;
    
    
    /**
     * Default only, overwritten in initialize from the GESTIONE_VASCHE parameter. When true, the
     * quantity handlers check stock and residuo, the vessel searches filter by product, and the
     * stock and residuo columns stay visible.
     */
    boolean GESTIONE_VASCHE          = false;
    /**
     * Overwritten in initialize from KG_ROUNDUP. When true, kg values derived from litres pass
     * through RoundUpCeiling before being stored, both in the edit handlers and in the rows
     * rebuilt by modifica.
     */
    boolean KG_ROUNDUP               = false;
    
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni  = FXCollections.observableArrayList();
    
    /**
     * Read from the parameters in initialize and passed negated, together with the code "AR", to
     * refreshListaOperazioni, which uses it to choose which operations the list shows.
     */
    Integer  WBS_SHOW_LISTE_OPERAZIONI   = 0;
    
    /**
     * Set to false at the start of each salva. It becomes true only when an edited operation with
     * an unchecked sian box gets a new date and the user types PROCEDI. insert_update then resets
     * invio_sian_id to 0 and the send date to the zero date, instead of stamping today.
     */
    boolean controlIfChangeDate                                  = false;
    
    /**
     * Opens the product registry for the code in editText_prodotto3. If a registry tab is already
     * registered under chiave, it is reloaded and selected; otherwise a new tab is added to the
     * TabPane that holds this form. An empty code does nothing.
     */
    @FXML void btnActionModificaProdotto3(ActionEvent event)throws IOException, URISyntaxException {
        String prodotto=editText_prodotto3.getText();
        if (!prodotto.equals("")){
            // The key joins chiave with the FXML name, so each company context tracks its own
            // registry tab.
            Tab openTab = NavigatorICQRFController.openTabs.get(chiave+"AnagProdotti.fxml");
            if (openTab != null) {
                FXMLLoader loader=new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                // Loading a fresh FXML replaces the whole tab content and its controller, so
                // anything unsaved in the registry tab is dropped before
                // setProdottoModificaOperazione receives the code.
                openTab.setContent((Node) loader.load());
                AnagProdottiController controller=(AnagProdottiController)loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                TabPane tabPane = openTab.getTabPane();
                // The reused tab may sit in any TabPane, so its own pane is asked to select it.
                tabPane.getSelectionModel().select(openTab);
            }else{
                FXMLLoader loader=new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent content=loader.load();
                AnagProdottiController controller=(AnagProdottiController)loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                Tab newTab = new Tab("ANAGRAFICA PRODOTTI");
                newTab.setContent(content);
                // The node two levels above anchormaster must be the TabPane. If the form is ever
                // placed in another container, this cast throws ClassCastException.
                TabPane pane= (TabPane) anchormaster.getParent().getParent();
                pane.getTabs().add(newTab);
                pane.getSelectionModel().select(newTab);
                // Registering the tab lets the next click reuse it. The close handler below
                // removes the key, so a closed tab is never looked up again.
                NavigatorICQRFController.openTabs.put(chiave+"AnagProdotti.fxml", newTab);
                newTab.setOnClosed(new EventHandler<Event>() {
                    @Override
                    public void handle(Event t) {
                        NavigatorICQRFController.openTabs.remove(chiave+"AnagProdotti.fxml");
                    }
                });
            }
        }
    }
    /**
     * Same flow as btnActionModificaProdotto3, reading the code of the first discharged product
     * from editText_prodotto1.
     */
    @FXML void btnActionModificaProdotto(ActionEvent event)throws IOException, URISyntaxException {
        String prodotto=editText_prodotto1.getText();
        if (!prodotto.equals("")){
            Tab openTab = NavigatorICQRFController.openTabs.get(chiave+"AnagProdotti.fxml");
            if (openTab != null) {
                FXMLLoader loader=new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                openTab.setContent((Node) loader.load());
                AnagProdottiController controller=(AnagProdottiController)loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                TabPane tabPane = openTab.getTabPane();
                tabPane.getSelectionModel().select(openTab);
            }else{
                FXMLLoader loader=new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent content=loader.load();
                AnagProdottiController controller=(AnagProdottiController)loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                Tab newTab = new Tab("ANAGRAFICA PRODOTTI");
                newTab.setContent(content);
                TabPane pane= (TabPane) anchormaster.getParent().getParent();
                pane.getTabs().add(newTab);
                pane.getSelectionModel().select(newTab);
                NavigatorICQRFController.openTabs.put(chiave+"AnagProdotti.fxml", newTab);
                newTab.setOnClosed(new EventHandler<Event>() {
                    @Override
                    public void handle(Event t) {
                        NavigatorICQRFController.openTabs.remove(chiave+"AnagProdotti.fxml");
                    }
                });
            }
        }
    }
    /**
     * Same flow as btnActionModificaProdotto3, reading the code of the second discharged product
     * from editText_prodotto2.
     */
    @FXML void btnActionModificaProdotto2(ActionEvent event)throws IOException, URISyntaxException {
        String prodotto=editText_prodotto2.getText();
        if (!prodotto.equals("")){
            Tab openTab = NavigatorICQRFController.openTabs.get(chiave+"AnagProdotti.fxml");
            if (openTab != null) {
                FXMLLoader loader=new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                openTab.setContent((Node) loader.load());
                AnagProdottiController controller=(AnagProdottiController)loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                TabPane tabPane = openTab.getTabPane();
                tabPane.getSelectionModel().select(openTab);
            }else{
                FXMLLoader loader=new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent content=loader.load();
                AnagProdottiController controller=(AnagProdottiController)loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                Tab newTab = new Tab("ANAGRAFICA PRODOTTI");
                newTab.setContent(content);
                TabPane pane= (TabPane) anchormaster.getParent().getParent();
                pane.getTabs().add(newTab);
                pane.getSelectionModel().select(newTab);
                NavigatorICQRFController.openTabs.put(chiave+"AnagProdotti.fxml", newTab);
                newTab.setOnClosed(new EventHandler<Event>() {
                    @Override
                    public void handle(Event t) {
                        NavigatorICQRFController.openTabs.remove(chiave+"AnagProdotti.fxml");
                    }
                });
            }
        }
    }
    /**
     * Commit handler for the kg columns of table_1 and table_2. It looks up the product's unit and
     * density, converts the entered value into the other unit, and runs the stock check that
     * applies to new operations. It then stores the entered value in qtaKg and writes the derived
     * value into qtaL.
     */
    public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) throws JSONException{
        ColumnTablePoolCompleta row=event.getRowValue();
        double giacenza=row.getColumn_giacenza();
        String nomeColonna = event.getTableColumn().getText();
        int id_vaso=row.getColumn_id();
        // Group vessels skip the stock check below. The flag is read on every edit, from the
        // vessel id of the row.
        boolean flg_gruppoVaso=FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        
        String prodotto=row.getColumn_prodotto();
        String sian="";
        String categoria="";
        String um="";
        String error="";
        double massa=0;
        // With no product code, the unit stays "" and the density 0. The conversion then copies
        // the value unchanged, and the stock check is skipped because the unit is neither "kg" nor
        // "l".
        if (!prodotto.equals("")){
            sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            // The unit comes from the product's category, not from the product itself, so two
            // products of the same category always convert the same way.
            um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa=0;
            // The density comes from the last object in the returned array. A reply containing
            // "#ERR" leaves it at 0, which makes litres equal kg below.
            if (!sian.contains("#ERR")){
                JSONArray ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i=0;i<ar.length();i++){
                    JSONObject obj=ar.getJSONObject(i);
                    massa=obj.getDouble("sian_massa_volumica");
                }
            }
        }
        
        double qtaKg=0;
        double qtaL=0;
        
        // The direction of the conversion is chosen from the column header text, not from which
        // column fired. Any header containing "kg", in any case, is treated as the kg input.
        if (nomeColonna.toLowerCase().contains("kg")){
            qtaKg=event.getNewValue();
            // Only kg products with a positive density are converted. For example, 104 kg at
            // density 1.04 gives 104 / 1.04 = 100 litres, rounded by MyMathRound to 3 places.
            if (um.toLowerCase().equals("kg") && massa>0){
                // values of 99 or more are not treated as a density
                if (massa<99){
                    qtaL=FXMLDocumentController.util.MyMathRound(qtaKg/massa,3);
                } else qtaL=qtaKg;
            } else {
                qtaL=qtaKg;
            }
        } else {
            qtaL=event.getNewValue();
            // Litres to kg follows the same rule in reverse: 100 litres at density 1.04 gives 104
            // kg. A density of 99 or more, or none at all, copies the value unchanged.
            if (um.toLowerCase().equals("kg") && massa>0){
                if (massa<99){
                    qtaKg=FXMLDocumentController.util.MyMathRound(qtaL*massa, 3);
                } else qtaKg=qtaL;
            } else {
                qtaKg=qtaL;
            }
        }
        
        // The stock test applies only to new operations with vessel management on, a vessel that
        // is not a group, and a product measurable in litres. It always compares litres, even when
        // kg were entered: with giacenza 500, an entry of 520 kg at density 1.04 is 500 litres and
        // is accepted.
        if (!flag_modifica){
            if (GESTIONE_VASCHE){
                if (!flg_gruppoVaso){
                    if ((um.toLowerCase().equals("kg") && massa>0) || (um.toLowerCase().equals("l"))){
                        double giacenzaValue=giacenza;
                        if (qtaL<=giacenzaValue){
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaKg(event.getNewValue());
                        } else {
                            // Returning here leaves both quantities of the row unchanged, so
                            // neither unit is written for a rejected entry; only the toast reports
                            // it.
                            error="La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                            return;
                        }
                    } else {
                        (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaKg(event.getNewValue());
                    }            
                } else {
                    (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaKg(event.getNewValue());
                }
            } else {
                (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaKg(event.getNewValue());
            }
        } else {
            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaKg(event.getNewValue());
        }
        // After the entered unit is stored, the other unit is filled in. KG_ROUNDUP affects only
        // kg derived from litres; kg typed by the user are kept as entered.
        if (nomeColonna.toLowerCase().contains("kg")){
            row.setColumn_qtaL(qtaL);
        } else {
            if (KG_ROUNDUP) qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            row.setColumn_qtaKg(qtaKg);
        }
    }
    /**
     * Commit handler for the litre columns of table_1 and table_2. It matches scaricoControlloKg
     * except that the entered value is stored in qtaL, after which the derived kg value is written
     * into qtaKg.
     */
    public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) throws JSONException{
        ColumnTablePoolCompleta row=event.getRowValue();
        
        double giacenza=row.getColumn_giacenza();
        String nomeColonna = event.getTableColumn().getText();
        int id_vaso=row.getColumn_id();
        boolean flg_gruppoVaso=FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        
        String prodotto=row.getColumn_prodotto();
        String sian="";
        String categoria="";
        String um="";
        String error="";
        double massa=0;
        if (!prodotto.equals("")){
            sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa=0;
            if (!sian.contains("#ERR")){
                JSONArray ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i=0;i<ar.length();i++){
                    JSONObject obj=ar.getJSONObject(i);
                    massa=obj.getDouble("sian_massa_volumica");
                }
            }
        }
        
        double qtaKg=0;
        double qtaL=0;
        
        // This handler is wired only to litre columns, so normally the else branch runs. The kg
        // branch exists because the header text, not the wiring, chooses the direction.
        if (nomeColonna.toLowerCase().contains("kg")){
            qtaKg=event.getNewValue();
            if (um.toLowerCase().equals("kg") && massa>0){
                if (massa<99){
                    qtaL=FXMLDocumentController.util.MyMathRound(qtaKg/massa,3);
                } else qtaL=qtaKg;
            } else {
                qtaL=qtaKg;
            }
        } else {
            qtaL=event.getNewValue();
            if (um.toLowerCase().equals("kg") && massa>0){
                if (massa<99){
                    qtaKg=FXMLDocumentController.util.MyMathRound(qtaL*massa, 3);
                } else qtaKg=qtaL;
            } else {
                qtaKg=qtaL;
            }
        }
        
        if (!flag_modifica){
            if (GESTIONE_VASCHE){
                if (!flg_gruppoVaso){
                    if ((um.toLowerCase().equals("kg") && massa>0) || (um.toLowerCase().equals("l"))){
                        double giacenzaValue=giacenza;
                        // A quantity equal to the stock passes, so a vessel can be emptied
                        // completely. btnAddCarico3 later recognises such vessels by a qtaL equal
                        // to their giacenza.
                        if (qtaL<=giacenzaValue){
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaL(event.getNewValue());
                        } else {
                            error="La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                            return;
                        }
                    } else {
                        (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaL(event.getNewValue());
                    }            
                } else {
                    (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaL(event.getNewValue());
                }
            } else {
                (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaL(event.getNewValue());
            }  
        } else {
            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaL(event.getNewValue());
        }
        if (nomeColonna.toLowerCase().contains("kg")){
            // The derived value completes the row; with a litre header, kg are computed from the
            // density and rounded up when KG_ROUNDUP is set.
            row.setColumn_qtaL(qtaL);
        } else {
            if (KG_ROUNDUP) qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            row.setColumn_qtaKg(qtaKg);
        }
    }


    /**
     * Commit handler for the litre column of table_3, the loaded product. Unlike the discharge
     * handlers, it checks the entered litres against the vessel's residuo rather than its stock,
     * and it does not test the vessel's group flag.
     */
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException{   
        ColumnTablePoolCompleta d = t.getRowValue();
        d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        // The residuo is scaled by 100 before the comparison below, the same scale btnAddCarico3
        // uses when it combines residuo with litres.
        double residuoL =  d.getColumn_residuo();
        String declarableCarico1 = d.getColumn_prodotto();
        
        
        String sian = ""; String categoria = "";
        String um = ""; String error = "";
        double massa = 0.0;

        if(!declarableCarico1.equals("")){
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(declarableCarico1);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(declarableCarico1);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0.0;
            // The same density lookup as the discharge handlers; a failed lookup leaves massa at
            // 0, so litres and kg become equal.
            if (!sian.contains("#ERR")) {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }   
        // Both quantities start at 0 and are filled by the branch chosen from the header text.
        double qtaKg = 0.0; double qtaL = 0.0;
        if(nomeColonna.toLowerCase().contains("kg")){
                    qtaKg = (double)t.getNewValue();
                    if (um.toLowerCase().equals("kg") && massa > 0) {
                          
                        if(massa<99){
                            qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                        } else {
                            qtaL = qtaKg;
                        }
                    } else {
                        qtaL = qtaKg;
                    } 
                    
        } else {
                    qtaL = (double)t.getNewValue();
                   if (um.toLowerCase().equals("kg") && massa > 0) {
                        if(massa<99){
                            qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                        } else {
                            qtaKg = qtaL;
                        }  
                       
                    } else {
                        qtaKg = qtaL;
                    }  
        }
        if(!flag_modifica){
            if(GESTIONE_VASCHE){
                 if ((um.toLowerCase().equals("kg")&&massa>0) || um.toLowerCase().equals("l")) {
                    // Limit in litres derived from the residuo: a residuo of 52 gives 5200, so
                    // 5100 litres pass and 5300 litres are rejected with a toast and no change to
                    // the row.
                    double fr = FXMLDocumentController.util.MyMathRound(residuoL * 100, 3);
                    if (qtaL <= fr) {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                         FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                        return;
                    }
                } else {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                }
            } else {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
            }
        } else {
           t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
        } 
       
        
        // For a litre column, the kg value is derived and rounded up when KG_ROUNDUP is set. For a
        // kg header, only the litre value is written back.
        if(!nomeColonna.toLowerCase().contains("kg")){
            if(KG_ROUNDUP){
               qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            } 
            d.setColumn_qtaKg(qtaKg);
        } else {
            d.setColumn_qtaL(qtaL);
            
        }
               
    }

    /**
     * Commit handler for the kg column of table_3, following caricoControlloL but storing the
     * entered value in qtaKg. It writes through the table's item list, which holds the same object
     * as the row value d.
     */
    public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException{   
        ColumnTablePoolCompleta d = t.getRowValue();
        d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        double residuoL =  d.getColumn_residuo();
        String declarableCarico1 = d.getColumn_prodotto();

        
        String sian = ""; String categoria = "";
        String um = ""; String error = "";
        double massa = 0.0;

        if(!declarableCarico1.equals("")){
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(declarableCarico1);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(declarableCarico1);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0.0;
            if (!sian.contains("#ERR")) {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }   
         double qtaKg = 0.0; double qtaL = 0.0;
        if(nomeColonna.toLowerCase().contains("kg")){
                    qtaKg = (double)t.getNewValue();
                    if (um.toLowerCase().equals("kg") && massa > 0) {
                          
                        if(massa<99){
                            qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                        } else {
                            qtaL = qtaKg;
                        }
                    } else {
                        qtaL = qtaKg;
                    } 
                    
        } else {
                    qtaL = (double)t.getNewValue();
                   if (um.toLowerCase().equals("kg") && massa > 0) {
                        if(massa<99){
                            qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                        } else {
                            qtaKg = qtaL;
                        }  
                       
                    } else {
                        qtaKg = qtaL;
                    }  
        }
        
        
        // When editing a saved operation, the residuo check is skipped and the entered kg are
        // stored as they are.
        if(!flag_modifica){
            
            if(GESTIONE_VASCHE){
                
               if ((um.toLowerCase().equals("kg")&&massa>0) || um.toLowerCase().equals("l")) {
                    // The entered kg are compared in litres against residuo times 100: at density
                    // 1.04, 5200 kg are 5000 litres and pass a residuo of 52.
                    double fr = FXMLDocumentController.util.MyMathRound(residuoL * 100, 3);
                    if (qtaL <= fr) {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                         FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                        return;
                    }
                } else {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                }
            } else {
                 t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
            }
        } else {
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
        }
       
        
        // Only a litre header derives kg here. With the usual kg header, the litres computed from
        // the density are written into qtaL.
        if(!nomeColonna.toLowerCase().contains("kg")){
            if(KG_ROUNDUP){
               qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            } 
             t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(qtaKg);
        } else {
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(qtaL);
            
        }
 
    }
    
    
       /**
        * Deletes the operation selected in table_operazioni through elimina, which asks for
        * confirmation itself. It then returns the form to a new-operation state; the unlock, reset
        * and refresh run whether or not the deletion went ahead.
        */
       @FXML
    void btnEliminaMovimento(ActionEvent event) {
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                int id_delete = oper.getColumn_id();
                // elimina shows its own messages, and its return value is not used here.
                elimina(id_delete);
                
                editText_prodotto2.setEditable(true);
                editText_prodotto1.setEditable(true);
                editText_prodotto3.setEditable(true);
                
                clearCampi();
                resetta();
                refreshLista();

            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens the PDF manual in the doc folder of the working directory with the desktop's default
     * viewer. The call runs on a new thread so the JavaFX thread is not held while the viewer
     * starts. On systems without desktop support, nothing happens.
     */
    @FXML
    private void btnInfoAction(ActionEvent event) {
        new Thread(() -> {
        try {
            if (Desktop.isDesktopSupported()) {
                // getPathSO supplies the separator placed between the working directory, "doc" and
                // the file name.
                String br = FXMLDocumentController.util.getPathSO();
                String workingDir = System.getProperty("user.dir");
                String pathToSave = workingDir + br + "doc" + br + "manuale_cert.pdf";
                
                File myFile = new File(pathToSave);
                Desktop.getDesktop().open(myFile);
            }
        } catch (Exception ex) {
            // Any failure, such as a missing file or no associated viewer, is reported with the
            // exception text.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
        }).start();
    }
    
    /**
     * Unlocks the three product fields, clears every field, list and flag, and reloads the
     * operation list, so the form is ready for a new entry.
     */
    @FXML
    void btnNuovaOperazione(ActionEvent event) {
        try {
            editText_prodotto2.setEditable(true);
            editText_prodotto1.setEditable(true);
            editText_prodotto3.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();
        } catch (Exception e) {

        }

    }

    /**
     * Opens the modal search dialog for operations of code "AR" and shows its result in
     * table_operazioni. An empty result reloads the default list, and a result starting with
     * "#ERR:" is shown as an error. Anything else replaces the list with the operations found, and
     * the form is cleared afterwards in all three cases.
     */
    @FXML
    void btnRicercaOperazione(ActionEvent event) {
        List<String > check;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Ricerca");
            Scene scene = new Scene((Pane) loader.load());
            
                    // Element 1 of checkLayout holds the layout name. An unknown name adds no
                    // stylesheet, so the dialog keeps the default JavaFX look.
                    check = FXMLDocumentController.util.checkLayout();
                    String layout = check.get(1).trim();
                    if (layout.equals("Layout Default") || check.equals("")) {
                        scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
                    } else if (layout.equals("Layout Chiaro")) {
                        scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
                    } else if (layout.equals("Layout Scuro")) {
                        scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
                    }
            
            stage.setScene(scene);
       
       
            // The icon is read from the classpath; a missing resource makes the Image constructor
            // fail before the dialog is shown.
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/search.png")));
            RicercaStampaOperazioneController controller = loader.getController();
            // "AR" restricts the search to the operations this form manages.
            controller.setOperazione("AR");
            
            
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            // showAndWait blocks until the dialog closes, so getResult is read only after the user
            // has chosen.
            stage.showAndWait();
            
            String resultJSON = controller.getResult();

            if (resultJSON.equals("")) {
                editText_prodotto1.setEditable(true);
                refreshLista();

            } else {
                String r = "";
                // A result starting with "#ERR:" is an error. Anything else is parsed as a JSON
                // array.
                if (!resultJSON.startsWith("#ERR:")) {
                    // The current list is emptied first, so the table shows only the operations
                    // returned by this search.
                    lista_operazioni.clear();
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
                    for (int i = 0; i < arrayJson.length(); ++i) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            // Operation dates are converted by AnnoMeseGiornoTOGiornoMeseAnno
                            // before display. A bad date or field stops the loop with an alert,
                            // leaving only the rows added so far.
                            String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                            lista_operazioni.add(new ColumnTableOperazioniCantina(false, rec.getInt("id"), currentDate, rec.getString("cod_oper"), rec.getDouble("qta"), rec.getString("cod_tipo_vino"), rec.getInt("progressivo")));
                        } catch (JSONException | ParseException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                    }
                    // The table is bound again to the filled list, which is the same object
                    // refreshLista last assigned.
                    table_operazioni.setItems(lista_operazioni);
                } else {
                    // The prefix is removed so the alert shows only the server's text.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));
                }
            }
            // Clearing after the search drops any operation being edited, so idRowSelected and
            // flag_modifica return to a new entry.
            clearCampi();
            resetta();

        } catch (IOException | JSONException ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);

        }
    }

    /**
     * Any checked exception from salva, including a NumberFormatException from parsing a server
     * count, is logged rather than shown.
     */
    @FXML
    void btnSalvaMovimento(ActionEvent event) {
        try {
            salva();
        } catch (Exception ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Loads the selected operation for editing. The product fields are locked first, then resetta
     * clears the form and the id, so the id is assigned afterwards; modifica then fills the form
     * and sets flag_modifica.
     */
    @FXML
    void modificaMovimentazione(ActionEvent event) {
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {

                editText_prodotto2.setEditable(false);
                editText_prodotto1.setEditable(false);
                editText_prodotto3.setEditable(false);
                clearCampi();
                resetta();
                refreshLista();
                // Must come after resetta, which puts idRowSelected back to 0.
                idRowSelected = oper.getColumn_id();
                modifica(idRowSelected);

            } catch (Exception ex) {
                Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Replaces lista_operazioni with the list returned for code "AR" and rebinds the table.
     * Because the field now holds a new object, the table must be given it again; otherwise it
     * would keep showing the old, cleared list.
     */
    public void refreshLista() throws JSONException {
        lista_operazioni.clear();
        lista_operazioni = FXMLDocumentController.ricerca.refreshListaOperazioni("AR", -WBS_SHOW_LISTE_OPERAZIONI);
        table_operazioni.setItems(lista_operazioni);
    }
    
    /**
     * Shows the documents linked to the selected operation in c_movimenti_mx, one line per
     * document as sigla, serie/numero and date. With no selection, nothing is shown.
     */
    @FXML
        void btnCheckMexalDoc(ActionEvent event) {
            try {
                ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
                if(oper!=null){
                    List<String> strSQL = new ArrayList<>();
                    List<String> tipoSQL = new ArrayList<>();
                    List<Boolean> lastID = new ArrayList<>();
                    
                    
                    strSQL = new ArrayList<>();
                    tipoSQL = new ArrayList<>();
                    lastID = new ArrayList<>();
                    lastID.add(false);
                    // The operation id is an int taken from the table row and concatenated
                    // directly into the query.
                    strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper=" +oper.getColumn_id());
                    tipoSQL.add("select");
                    // "OFF" with no type or value arrays sends a plain select, the same form
                    // riempiMetodoPraticheEno uses.
                    String strJson1 = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);

                    // The request goes through sk1Comm to the configured host and port, prefixed
                    // with the dbInteraction command.
                    String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson1);
                    if (!data_select.contains("#ERR:")) {
                        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                        List<String> stringa = new ArrayList<>();
                        for (int i = 0; i < arrayJson.length(); ++i) {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            stringa.add(rec.getString("mx_doc_sigla")+" "+rec.getInt("mx_doc_ser")+"/"+rec.getInt("mx_doc_num")+" "+FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data"))+"\n");
                        }
                        // Each entry ends with a newline, so stripping the brackets and commas
                        // that List.toString adds leaves one document per line. Commas inside the
                        // values are removed as well.
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION, "INFORMAZIONE", "Documenti collegati su Mexal", stringa.toString().replace("[", "").replace("]", "").replace(",", "").trim());


                    } else {
                        // A server error is shown as it came back, including its "#ERR:" marker.
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                        return;
                    }

                    
                }
            } catch (JSONException | ParseException e) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
                return;
            }
        }
        
    
    /**
     * Adds a vessel for the loaded product to table_3. It first collects the vessels of table_1
     * whose entered litres equal their whole stock, because the search then offers empty vessels
     * plus those ones. A vessel already in table_3 is refused with a toast.
     */
    @FXML
    void btnAddCarico3(ActionEvent event) {
        try {
                List<Integer> id_vasca = new ArrayList<>();
                for(int i=0; i<lista_1.size(); i++){
                    double val = lista_1.get(i).getColumn_giacenza();
                    double val2 = lista_1.get(i).getColumn_qtaL();
                    // Exact equality of two doubles: a vessel with giacenza 300.0 and qtaL 300.0
                    // qualifies, while one at 299.999 does not.
                    if(val == val2){
                        id_vasca.add(lista_1.get(i).getColumn_id());
                    }
                }
            String prodotto = editText_prodotto3.getText().trim();
            // No vessel search opens until a loaded product code has been entered.
            if(!prodotto.equals("")){
                 FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchVasca controller2 = loader.getController();
                    HashMap map = FXMLDocumentController.util.getParameters();
                    // Read again from the parameters into a local variable that hides the field of
                    // the same name.
                    boolean GESTIONE_VASCHE = (boolean) map.get("GESTIONE_VASCHE");
                    if(GESTIONE_VASCHE){
                        // Builds a filter of empty vessels plus each emptied id, for example "
                        // WHERE giacenza=0  OR id=12  OR id=15 ".
                        String src = " WHERE giacenza=0 ";
                        for(int i=0; i<id_vasca.size(); i++){
                            src+=" OR id="+id_vasca.get(i)+" ";
                        }
                        // quotes doubled so the product name stays a single SQL literal
                        controller2.setSearch(src,
                                " WHERE ((residuo>0 AND a.cod_tipo_vino='" + prodotto.replace("'", "''") + "' AND  a.flg_gruppo=0) OR (residuo>0 AND a.flg_gruppo=1)) GROUP BY codice_vaso ");
                    }else{
                        controller2.setSearch(" GROUP BY codice_vaso ", "");
                    }
                    
                    
                   stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();                       
                    // The getters are read after showAndWait returns, so they hold the user's
                    // choice or the dialog's empty values.
                    String codiceV = controller2.getCodice();                
                    String descrV = controller2.getDescrizione();
                    Double capacitaV = controller2.getCapacita();
                    Double residuoV = controller2.getResiduo();
                    Double giacenzaV = controller2.getGiacenza();
                    int idV = controller2.getID();
                    // An empty code means the dialog was closed without choosing a vessel.
                    if(!codiceV.equals("")){
                        int s=0;
                        for (int i = 0; i < lista_3.size(); i++) {
                            String codVaso = lista_3.get(i).getColumn_codiceVasca();
                            if(codVaso.equals(codiceV)){
                                s+=1;
                            }
                        }
                        // s counts the rows of lista_3 with the chosen code, so 0 means the vessel
                        // is not yet in the table.
                        if (s == 0) {
                        boolean rer = false;
                        for (int i = 0; i < lista_1.size(); i++) {
                            String codVaso = lista_1.get(i).getColumn_codiceVasca();
                            if (codVaso.equals(codiceV)) {
                                rer = true;
                            }
                        }
                  
                        // When the chosen vessel is also being emptied in table_1, its row is
                        // adjusted so that the load is measured against what remains after the
                        // discharge.
                        if(rer){
                            for(int i=0; i<lista_1.size(); i++){
                                String codVaso = lista_1.get(i).getColumn_codiceVasca();
                                if(codVaso.equals(codiceV)){
                                    // The discharged litres come off the stock: with stock 300 and
                                    // qtaL 300, the row shows 0.
                                    giacenzaV = giacenzaV - lista_1.get(i).getColumn_qtaL();
                                     // Residuo 50 with qtaL 200 gives (5000+200)/100 = 52.0. One
                                     // row is added for each matching row of lista_1.
                                     double residuo = FXMLDocumentController.util.MyMathRound((residuoV*100+lista_1.get(i).getColumn_qtaL())/100, 3);
                                    lista_3.add(new ColumnTablePoolCompleta(idV, prodotto, prodotto, codiceV, descrV, giacenzaV ,  residuo, codiceV, codiceV, codiceV, codiceV,null,0.00,0.00,true,codiceV,codiceV,null,null,prodotto,descrV,prodotto,0.00,codiceV,codiceV,codiceV,codiceV,codiceV,codiceV,"","","",capacitaV));
                                }
                            }
                        }else{
                            // A vessel not involved in the discharge keeps the stock and residuo
                            // the search returned. The row's flag is true, as in btnAddScarico1.
                            lista_3.add(new ColumnTablePoolCompleta(idV, prodotto, prodotto, codiceV, descrV, giacenzaV ,  residuoV, codiceV, codiceV, codiceV, codiceV,null,0.00,0.00,true,codiceV,codiceV,null,null,prodotto,descrV,prodotto,0.00,codiceV,codiceV,codiceV,codiceV,codiceV,codiceV,"","","",capacitaV));
                        }
                        // lista_3 is already bound in initialize; setting it again keeps the table
                        // pointed at the same list.
                        table_3.setItems(lista_3);  
                        } else {
                           
                                // The toast reports a duplicate code; the table is left as it was.
                                FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }
                        

                }
            }
        } catch (IOException | URISyntaxException |JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    
    /**
     * Adds a vessel to table_1 for the first discharged product. With vessel management on, the
     * search offers only vessels holding stock of that product; otherwise it lists every vessel
     * grouped by code. The new row starts with zero litres and kg, and with invio set.
     */
    @FXML
    void btnAddScarico1(ActionEvent event) { 
         try {  
                 String prodotto = editText_prodotto1.getText().trim();
                 
                 FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                 Stage stage = new Stage();
                 stage.setMaximized(false);
                 stage.setTitle("Vasca");
                 stage.setScene(new Scene((Pane) loader.load()));
                 SearchVasca controller = (SearchVasca) loader.getController();
                 
                 HashMap lis= FXMLDocumentController.util.getParameters();
                 // A missing GESTIONE_VASCHE key makes the unboxing throw NullPointerException,
                 // which the catch clause below does not handle.
                 boolean GESTIONE_VASCHE=(Boolean) lis.get("GESTIONE_VASCHE");
                 
                 if(GESTIONE_VASCHE){                     
                    // Single quotes in the product code are doubled so the code stays one SQL
                    // literal. An empty code gives cod_tipo_vino='' and therefore an empty search.
                    controller.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='"+prodotto.replace("'", "''")+"' ");
                 }
                 else{
                     controller.setSearch(" GROUP BY codice_vaso ", "");
                 }
                 stage.initModality(Modality.APPLICATION_MODAL);
                 stage.setResizable(false);
                 // showAndWait blocks here, so the values read below are the user's choice.
                 stage.showAndWait();
                 String codiceV=controller.getCodice();
                 String descrV=controller.getDescrizione();
                 Double capacitaV=controller.getCapacita();
                 Double residuoV=controller.getResiduo();
                 Double giacenzaV=controller.getGiacenza();
                 int idV=controller.getID();
                 // A vessel already present in lista_1 is refused with a toast, so each vessel
                 // code appears at most once in this table.
                 if(!codiceV.equals("")){
                   int s=0;
                   for(int i=0;i<lista_1.size();i++){
                       if(lista_1.get(i).getColumn_codiceVasca().equals(codiceV)){
                           s++;
                       }
                   }
                   if(s==0){
                        // Quantities start at 0 and are set through the cell handlers; capacita
                        // goes in the last argument.
                        lista_1.add(new ColumnTablePoolCompleta(idV,prodotto,"",codiceV,descrV,giacenzaV,residuoV,"","","","",null,
                                FXMLDocumentController.util.MyMathRound(0D, 3), FXMLDocumentController.util.MyMathRound(0D, 3),true, "","",
                                null,null,"","","",0D,"","","","","","","","","",capacitaV));
                        table_1.setItems(lista_1);
                   }
                   else{
                      FXMLDocumentController.toast.startToast ("Vasca già inserita.", "INFORMAZIONE" ,  "INFORMAZIONE");      
                   }
                 }
           } catch (IOException | JSONException | URISyntaxException ex) {
               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());             
           }
    }

    /**
     * Opens the product registry, maximised and modal, to create a new product based on the first
     * discharged one. The code it returns becomes the loaded product in editText_prodotto3 and
     * locks that field; an empty return clears the field and unlocks it.
     */
    @FXML
    void btnCrea(ActionEvent event) { 
        try {                 
                 String prodotto1 = editText_prodotto1.getText().trim();
                 if(!prodotto1.equals("")){
                    // Nothing opens until a first discharged product has been chosen.
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                    Parent rootLayout = (Parent) loader.load();
                    Scene scene = new Scene(rootLayout);
                    Stage stage = new Stage();

                    stage.setTitle("ANAGRAFICA PRODOTTI");
                    stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/vin/images/registry.png")));
                    stage.setScene(scene);
                    AnagProdottiController controller = (AnagProdottiController) loader.getController();
                    // The registry controller receives its own stage, so it can close the window
                    // itself before the codes are read below.
                    controller.setMyPrimaryStage(stage);
                    controller.setTipoVinoCrea(prodotto1);
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setMaximized(true);
                    stage.setResizable(true);
                    stage.showAndWait();
                    stage.close();
                    // Read after the modal window closes; an empty code means nothing was created.
                    String codice=controller.getCodiceTipoVino();
                    controller.getAttocert();
                    if(!codice.equals("")){
                        // setText fires the field listener, which opens a search dialog only when
                        // the text is exactly one character long.
                        editText_prodotto3.setText(codice);
                        editText_prodottodescr3.setText(controller.getDescrizioneTipoVino());
                        editText_prodotto3.setEditable(false);
                    }else{
                        editText_prodotto3.setText("");
                        editText_prodottodescr3.setText("");
                        editText_prodotto3.setEditable(true);
                    }
                 }
           } catch (Exception ex) {
              FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());             
           }
    }

    /**
     * Removes the selected row of table_1. getSelectedIndex returns -1 when nothing is selected,
     * and the guard skips that case.
     */
    @FXML
    void btnDelete1(ActionEvent event) { 
      int idriga=table_1.getSelectionModel().getSelectedIndex();
      if(idriga!=-1){
          lista_1.remove(idriga);
          // The list is already bound; refresh redraws the cells after the removal.
          table_1.setItems(lista_1);
          table_1.refresh();
      }
    }
    /**
     * Removes the selected row of table_3, skipping when nothing is selected.
     */
    @FXML
    void btnDelete3(ActionEvent event) { 
      int idriga=table_3.getSelectionModel().getSelectedIndex();
      if(idriga!=-1){
          lista_3.remove(idriga);
          table_3.setItems(lista_3);
          table_3.refresh();
      }
    }

    /**
     * Adds a row to table_2 for the second discharged product. Products in litres, or in kg with a
     * density, get a vessel row chosen from SearchVasca. Any other product gets one row with no
     * vessel, id 0 and the product's overall stock.
     */
    @FXML
    void btnAggiungi2(ActionEvent event) {
         try {
              String prodotto = editText_prodotto2.getText().trim();
                 
              FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
              Stage stage = new Stage();
              stage.setMaximized(false);
              stage.setTitle("Vasca");
              stage.setScene(new Scene((Pane) loader.load()));
              SearchVasca controller = (SearchVasca) loader.getController();
              
              HashMap lis= FXMLDocumentController.util.getParameters();
              boolean GESTIONE_VASCHE=(Boolean) lis.get("GESTIONE_VASCHE");

              // The product's sian data, category and unit decide below whether a vessel can be
              // chosen.
              String sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
              String categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
              String um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
              double massa=0;
              JSONArray ar;
              JSONObject obj;
              if(!prodotto.equals("")){
                 
                 // The density is taken from the last object of the sian array, and stays 0 when
                 // the lookup reports "#ERR".
                 if(sian.contains("#ERR")==false){        
                    ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) {                           
                       obj=ar.getJSONObject(i);
                       massa=obj.getDouble("sian_massa_volumica");                          
                    }
                 }
                 // This unit test matches the one insert_update uses to decide whether to write
                 // vessel movements, so the vessel-free rows built in the else branch never become
                 // vessel movements.
                 if(um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa>0)){         
                    loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchVasca controller2 = (SearchVasca) loader.getController();
                    if(GESTIONE_VASCHE){                     
                       // With vessel management on, only vessels holding stock of this product are
                       // offered, grouped by vessel code.
                       controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='"+prodotto.replace("'", "''")+"'  GROUP BY codice_vaso ");
                    }
                    else{
                       controller2.setSearch(" GROUP BY codice_vaso ", "");
                    }
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();
                    String codiceV=controller2.getCodice();
                    String descrV=controller2.getDescrizione();
                    Double capacitaV=controller2.getCapacita();
                    Double residuoV=controller2.getResiduo();            
                    Double giacenzaV=controller2.getGiacenza();
                    int idV=controller2.getID();
                    // An empty code means the dialog was closed without a choice, and nothing is
                    // added.
                    if(!codiceV.equals("")){
                      int s=0;
                      for(int i=0;i<lista_2.size();i++){
                          if(lista_2.get(i).getColumn_codiceVasca().equals(codiceV)){
                              s++;
                          }
                      }
                      if(s==0){
                           // Like the row built in btnAddScarico1, this row passes residuoV
                           // before the empty fields and puts capacitaV last, but its flag is
                           // false instead of true.
                           lista_2.add(new ColumnTablePoolCompleta(idV,prodotto,"",codiceV,descrV,giacenzaV,residuoV,"","","","",null,
                                   FXMLDocumentController.util.MyMathRound(0D, 3), FXMLDocumentController.util.MyMathRound(0D, 3),false, "","",
                                   null,null,"","","",0D,"","","","","","","","","",capacitaV));
                      }else{
                         FXMLDocumentController.toast.startToast ("Vasca già inserita.", "INFORMAZIONE" ,  "INFORMAZIONE");      
                      }
                    }
                 }
                 else{
                    //in questo caso salvo le informazioni solo con prodotto e litri        
                    JSONArray arrayJson=FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");  

                    // The stock is the litri of the last record returned, or 0 when none is found.
                    // A malformed record shows an alert, and the loop goes on.
                    Double giacenza=0D;
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                           JSONObject rec = arrayJson.getJSONObject(i);
                           giacenza=rec.getDouble("litri");                    
                        } catch (JSONException ex) {
                           FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                       }
                    }    
                    // This branch has no duplicate check, so each click adds another stock row for
                    // the product.
                    lista_2.add(new ColumnTablePoolCompleta(0,prodotto,"","","",giacenza,0D,"","","","",null,
                                   FXMLDocumentController.util.MyMathRound(0D, 3), FXMLDocumentController.util.MyMathRound(0D, 3),false, "","",
                                   null,null,"","","",0D,"","","","","","","","","",0D));
                 }     
             } 
         } catch (IOException | JSONException | URISyntaxException ex) {
           FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());             
        }
    }
    
    
    /**
     * Removes the selected row of table_2, skipping when nothing is selected.
     */
    @FXML
    void btnDelete2(ActionEvent event) {
      int idriga=table_2.getSelectionModel().getSelectedIndex();
      if(idriga!=-1){
          lista_2.remove(idriga);
          table_2.setItems(lista_2);
          table_2.refresh();
      }
    }

    
    /**
     * Runs once after FXML injection. It reads the parameters into the fields, binds each column
     * to a ColumnTablePoolCompleta or ColumnTableOperazioniCantina property, clears the form and
     * loads the operation list. It then installs editing cells and commit handlers on the quantity
     * and invio columns, attaches the product listeners, binds the three lists and fills the
     * pratiche combos.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            HashMap lis = FXMLDocumentController.util.getParameters();
            // Each cast unboxes a parameter, so a missing key throws NullPointerException, which
            // none of the catch clauses below handles.
            this.GESTIONE_VASCHE = (Boolean) lis.get("GESTIONE_VASCHE");
            this.KG_ROUNDUP = (Boolean) lis.get("KG_ROUNDUP");
            this.WBS_SHOW_LISTE_OPERAZIONI = (Integer) lis.get("WBS_SHOW_LISTE_OPERAZIONI");
            
            // Inizializzo la tabella delle operazioni
            checked.setCellValueFactory(new PropertyValueFactory<>("checked"));
            // PropertyValueFactory finds each value through a getter named after the string, such
            // as getColumn_id, so renaming a model property means changing the string too.
            column_id.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_data.setCellValueFactory(new PropertyValueFactory<>("column_data"));
            column_operazione.setCellValueFactory(new PropertyValueFactory<>("column_operazione"));
            column_codicetipovino.setCellValueFactory(new PropertyValueFactory<>("column_codicetipovino"));
            column_qta.setCellValueFactory(new PropertyValueFactory<>("column_qta"));
            column_progressivo.setCellValueFactory(new PropertyValueFactory<>("column_progressivo"));
            // The selection column of the operation list uses CheckBoxTableCell cells.
            checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> column) {
                    return new CheckBoxTableCell();
                }
            });            
            
                        
            // Inizializzo la tabella delle giacenze
            column_id1.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_codice1.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_descrizione1.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
            column_giacenza1.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
            column_residuo1.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_qtaL1.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
            column_qtaKg1.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
            column_invio1.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
            column_capacita1.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));

            column_id2.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_codice2.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_descrizione2.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
            column_giacenza2.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));          
            column_residuo2.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_qtaL2.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
            column_qtaKg2.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));   
            column_invio2.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
            column_capacita2.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));
            
            column_invio3.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
            column_codice3.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_descrizione3.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
            column_id3.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_giacenza3.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
            column_residuo3.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_qtaL3.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
            column_qtaKg3.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));   
            column_capacita3.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));
            
            
            // Products can be typed into new operations; modificaMovimentazione locks these fields
            // again when editing.
            editText_prodotto1.setEditable(true);
            editText_prodotto2.setEditable(true);
            editText_prodotto3.setEditable(true);
            
            // Clearing runs before the text listeners are attached further down, so the empty
            // texts set by resetta cannot open search dialogs.
            clearCampi();
            resetta();
            refreshLista();
            
            // Each factory returns a new cell on every call, and the same factory instance is then
            // shared by several columns.
            Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> invioflag = new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public TableCell call(final TableColumn column) {
                    return new EditingCellBoolean();
                }
            };
            // Cells for the discharge tables, table_1 and table_2; table_3 uses the carico factory
            // below.
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> scarico = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                @Override
                public TableCell call(final TableColumn column) {
                    return new EditingCellDoubleScarico3("");
                }
            };
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> carico = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                @Override
                public TableCell call(final TableColumn column) {
                    return new EditingCellDoubleCarico3("");
                }
            };
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> textStyle = new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                @Override
                public TableCell call(final TableColumn column) {
                    return new EditingCellDoubleString();
                }
            };                        
            
            // Without vessel management, stock and residuo are not checked, so those columns are
            // hidden.
            if (this.GESTIONE_VASCHE==false) {
               column_giacenza1.setVisible(false);
               column_giacenza2.setVisible(false);
               column_giacenza3.setVisible(false);
               column_residuo2.setVisible(false);
               column_residuo1.setVisible(false);
               column_residuo3.setVisible(false);
            }            
            
            column_invio1.setCellFactory(invioflag);
            // invio is stored straight into the row; insert_update turns it into flg_invio 1 or 0
            // for each vessel movement.
            column_invio1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> event) {
                    event.getTableView().getItems().get(event.getTablePosition().getRow()).setColumn_invio(event.getNewValue());

                }
            });
            // kg columns go to the kg handlers and litre columns to the litre handlers. table_1
            // and table_2 use the discharge checks against stock, and table_3 uses the load checks
            // against residuo.
            column_qtaKg1.setCellFactory(scarico);
            column_qtaKg1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) {
                    try {
                        scaricoControlloKg(event);
                    } catch (JSONException ex) {
                        Logger.getLogger(TabARMCController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
            column_qtaL1.setCellFactory(scarico);
            column_qtaL1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) {
                    try {
                        scaricoControlloL(event);
                    } catch (JSONException ex) {
                        Logger.getLogger(TabARMCController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
            
            column_invio2.setCellFactory(invioflag);
            column_invio2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> event) {
                    event.getTableView().getItems().get(event.getTablePosition().getRow()).setColumn_invio(event.getNewValue());

                }
            });
            column_qtaKg2.setCellFactory(scarico);
            column_qtaKg2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) {
                    try {
                        scaricoControlloKg(event);
                    } catch (JSONException ex) {
                        Logger.getLogger(TabARMCController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
            column_qtaL2.setCellFactory(scarico);
            column_qtaL2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) {
                    try {
                        scaricoControlloL(event);
                    } catch (JSONException ex) {
                        Logger.getLogger(TabARMCController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
            
            column_invio3.setCellFactory(invioflag);
            column_invio3.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> event) {
                    event.getTableView().getItems().get(event.getTablePosition().getRow()).setColumn_invio(event.getNewValue());

                }
            });
            column_qtaKg3.setCellFactory(carico);
            column_qtaKg3.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) {
                    try {
                        caricoControlloKg(event);
                    } catch (JSONException ex) {
                        Logger.getLogger(TabARMCController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
            column_qtaL3.setCellFactory(carico);
            column_qtaL3.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) {
                    try {
                        caricoControlloL(event);
                    } catch (JSONException ex) {
                        Logger.getLogger(TabARMCController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });

            
            // New operations default to today; resetta sets the same default again later.
            dtp_dataoper.setValue(LocalDate.now());
            // The note is capped at 250 characters while the user types.
            Utility.addTextLimiter(this.note, 250);
    
            // Each product field opens its search dialog from this listener when its text becomes
            // a single character; see the handleProdotto methods.
            editText_prodotto1.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
                handleProdotto1Input(observable, oldValue, newValue);
            });
            editText_prodotto2.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
                handleProdotto2Input(observable, oldValue, newValue);
            });
            editText_prodotto3.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
                handleProdotto3Input(observable, oldValue, newValue);
            });         
            
            // From here on, every change to the three lists shows in the tables without further
            // calls.
            table_1.setItems(lista_1);
            table_2.setItems(lista_2);
            table_3.setItems(lista_3);
            
            // Fills lista_metodope before both combos are bound to it, so they show the same
            // entries.
            riempiMetodoPraticheEno();
            
            cmbx_metodope1.setItems(lista_metodope);
            cmbx_metodope3.setItems(lista_metodope);
            
        } catch (JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());

        } catch (IOException | URISyntaxException ex) {
            Logger.getLogger(TabARMCController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    // riempie la lista di metodo pratiche enologiche
    private void riempiMetodoPraticheEno() throws JSONException {
        
        // The null first entry is what resetta selects through selectFirst when no method is
        // chosen.
        lista_metodope.clear();
        lista_metodope.add(null);
      
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<String [][]>  parms = new ArrayList<>();        
        List<Boolean> lastID = new ArrayList<>();
        lastID.add(Boolean.FALSE);         
        
        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_metodo_pratiche_enologiche ");
        
        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        // A reply containing "#ERR:" is shown as an error, and the combos keep only the null
        // entry.
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec = arrayJson.getJSONObject(i);
                // One entry per record, in the order the server returns them, after the null
                // entry.
                lista_metodope.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
            }
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }            
    }

    // resetta i campi
    public void clearCampi() {
        // The sian controls are hidden and their text set to "0". insert_update parses this text
        // as an int, so it must always hold a number.
        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        check_idSian.setText("0");
        check_idSian.setSelected(false);
    }


    /**
     * Reads the form, sums the table quantities, and validates the required fields and product
     * attributes. It asks for confirmation when an edited operation changes date, checks that the
     * server reports STARTED, and creates the SL document for the two discharged products and the
     * CL document for the loaded one. Finally it calls insert_update; any document created before
     * a failure is deleted again before returning.
     */
    public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {

        // Reset on every save, so a confirmation given in an earlier save does not carry over.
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
        String titoloalcoltot4 = "";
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
        double qtaL1 = 0;
        double qtaKg1 = 0;
        double qtaL2 = 0;
        double qtaKg2 = 0;
        double qtaL3 = 0;
        double qtaKg3 = 0;
        double qtaL4 = 0;
        double qtaKg4 = 0;
        double qtaL5 = 0;
        double qtaKg5 = 0;

        String tenore_zucchero1 = "";

        String tenore_zucchero3 = "";
        String metodope1 = "";
        String metodope3 = "";
        String altre_varieta1 = "";
        String altre_varieta3 = "";
        String esonero_deroga = "";
        String num_doc_giust = "";
        String data_doc_giust = "";

        prodotto2 = editText_prodotto2.getText().trim();
        prodotto1 = editText_prodotto1.getText().trim();
        prodotto3 = editText_prodotto3.getText().trim();
        altre_varieta1 = editText_altrevarieta1.getText().trim();
        altre_varieta3 = editText_altrevarieta3.getText().trim();

        note_ = note.getText().trim();
        // Dates are sent in the ISO form that LocalDate.toString produces. An empty picker leaves
        // the string empty, which for the justifying document date fails validation below.
        LocalDate fty = dtp_dataoper.getValue();
        if (fty != null) {
            data_operazione = fty.toString();
        }
        fty = dtp_datadocgiust.getValue();
        if (fty != null) {
            data_doc_giust = fty.toString();
        }
        num_doc_giust = editText_numdocgiust.getText().trim();
        // Texts are passed as trimmed strings, with no numeric parsing, straight into the movement
        // rows.
        perc_igp1 = editText_igp1.getText().trim();
        perc_igp3 = editText_igp3.getText().trim();
        titoloalcoltot1 = editText_titoloalcoltot1.getText().trim();
        titoloalcolpot2 = editText_titoloalcolpot2.getText().trim();

        titoloalcoltot3 = editText_titoloalcoltot3.getText().trim();

        // A selected null entry, or no selection, leaves the method code empty.
        CodiceDescrizione des;
        des = cmbx_metodope1.getSelectionModel().getSelectedItem();
        if (des != null) {
            metodope1 = des.getCodice();
        }
        des = cmbx_metodope3.getSelectionModel().getSelectedItem();
        if (des != null) {
            metodope3 = des.getCodice();
        }

        // Totals per product from the table rows: two vessels of 200 and 150.5 litres give qtaL1 =
        // 350.5. These totals go into the documents and the movement rows.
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

        // Room for 30 messages; this method adds at most 11, so the array cannot overflow.
        String[] campi_vuoti = new String[30];
        int count = 0;

        // Both fields of the justifying document are required for every save, new or edited.
        if (num_doc_giust.equals("")) {
            campi_vuoti[count] = "NumeroDocGiust Campo bloccante";
            count++;
        }

        if (data_doc_giust.equals("")) {
            campi_vuoti[count] = "DataDocGiust Campo bloccante";
            count++;
        }
        // The first discharged product must have an atto/certificato, a classificazione, a pratica
        // enologica and a stato fisico of "1". The values come from the last object of its sian
        // data, so an empty array fails all four checks.
        if (prodotto1.equals("")) {
            campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante";
            count++;
        } else {
            //-------dovrebbero essere dei vini sfusi
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);

            JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);

            String atto_cert = "";
            String classificazione = "";
            String codice_zona_viticola = "";
            String pratica_enologica = "";
            String stato_fisico = "";
            for (int j = 0; j < arr.length(); j++) {
                JSONObject obj = arr.getJSONObject(j);

                atto_cert = obj.getString("sian_atto_certificato");
                classificazione = obj.getString("sian_classificazione");
                codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                pratica_enologica = obj.getString("sian_pratiche_eno");
                stato_fisico = obj.getString("sian_cod_stato_fisico");

            }

            //------------VALORI CARATTERISTICI SCARICO
            if (atto_cert.equals("")) {
                campi_vuoti[count] = "(Prodotto scarico) Atto/Certificato Campo bloccante";

                count++;
            }
            if (classificazione.equals("")) {
                campi_vuoti[count] = "(Prodotto scarico) Classificazione Campo bloccante";

                count++;
            }
            // The code "1" is compared as text, so "01" would not match.
            if (!stato_fisico.equals("1")) {
                campi_vuoti[count] = "(Prodotto scarico) Stato Fisico Campo bloccante";

                count++;
            }
            if (pratica_enologica.equals("")) {
                campi_vuoti[count] = "(Prodotto scarico) Pratica Enologica Campo bloccante";

                count++;
            }

        }

        // For the second discharged product, only its titoloalcolpot field is required; its sian
        // attributes are read but not checked.
        if (prodotto2.equals("")) {
            campi_vuoti[count] = "(Prodotto Scarico2) Campo bloccante";
            count++;
        } else {
            //-------dovrebbero essere dei vini sfusi
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);

            JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);

            String atto_cert = "";
            String classificazione = "";
            String codice_zona_viticola = "";
            String pratica_enologica = "";
            String stato_fisico = "";
            double massa_vol = 0;
            for (int j = 0; j < arr.length(); j++) {
                JSONObject obj = arr.getJSONObject(j);

                atto_cert = obj.getString("sian_atto_certificato");
                classificazione = obj.getString("sian_classificazione");
                codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                pratica_enologica = obj.getString("sian_pratiche_eno");
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa_vol = obj.getDouble("sian_massa_volumica");

            }

            //------------VALORI CARATTERISTICI SCARICO
            if (titoloalcolpot2.equals("")) {
                campi_vuoti[count] = "(Prodotto scarico2) TitoloAlcolPot Campo bloccante";

                count++;
            }
        }
        //----PRODOTTO3 CARICO
        if (prodotto3.equals("")) {
            campi_vuoti[count] = "(Prodotto Carico) Campo bloccante";
            count++;
        } else {
            //-------dovrebbero essere dei vini sfusi
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);

            JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);

            String atto_cert = "";
            String classificazione = "";
            String codice_zona_viticola = "";
            String pratica_enologica = "";
            String stato_fisico = "";
            for (int j = 0; j < arr.length(); j++) {
                JSONObject obj = arr.getJSONObject(j);

                atto_cert = obj.getString("sian_atto_certificato");
                classificazione = obj.getString("sian_classificazione");
                codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                pratica_enologica = obj.getString("sian_pratiche_eno");
                stato_fisico = obj.getString("sian_cod_stato_fisico");

            }

            //------------VALORI CARATTERISTICI CARICO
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
            if (atto_cert.equals("")) {
                campi_vuoti[count] = "(Prodotto carico) Atto/Certificato Campo bloccante";

                count++;
            }
        }
        // the parameters must be present, otherwise a NullPointerException is raised
        HashMap lis = FXMLDocumentController.util.getParameters();
        lis.get("MEXAL_COLLEGAMENTO").toString();
        lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        lis.get("MEXAL_PRODUZIONE").toString();
        String result = "";

        // Asked only when editing, with the sian box unchecked and a date different from the
        // stored one. Typing PROCEDI, after trimming, sets controlIfChangeDate; any other answer,
        // or cancel, lets the save continue with the sian data kept. The question comes before the
        // validation result, so it can appear even for a form that is then rejected.
        if (flag_modifica) {
            boolean trap = check_idSian.isSelected();
            boolean dater = FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_operazione);
            TextInputDialog dialogim;
            if (!trap && !dater) {
                dialogim = new TextInputDialog("");
                dialogim.setTitle("SICUREZZA");
                dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                dialogim.setContentText("Password (PROCEDI):");

                Optional<String> resultim = dialogim.showAndWait();
                if (resultim.isPresent()) {
                    //------PASSWORD 
                    if (resultim.get().trim().trim().equals("PROCEDI")) {
                        controlIfChangeDate = true;

                    }
                }
            }
        }

        //--se campi vuoti
        if (campi_vuoti[0] != null) {
            // Messages are joined with CRLF in the order they were found, and nothing is saved.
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

        result = "";
        // A new list for this save, so documents from an earlier save are no longer tracked.
        docsMX = new ArrayList<String>();
        List<String> prodotto = new ArrayList<String>();
        List<Double> qta = new ArrayList<Double>();
        List<String> lotto = new ArrayList<String>();
        List<Double> lotto_qta = new ArrayList<Double>();

        // The save stops here, before any document exists, unless the server answers exactly
        // "STARTED".
        String shakeron = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER#@STATUS");
        if (!shakeron.equals("STARTED")) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
            return;
        }

        String stato_fisico = "";
        double massa = 0;
        double volume_nominale = 0;
        // For the document, only the unit matters: it decides whether the litre or the kg total of
        // the product is sent.
        String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);

        String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

        String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);

        JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        massa = 0;
        volume_nominale = 0;

        for (int j = 0; j < ar.length(); j++) {
            JSONObject obj = ar.getJSONObject(j);
            stato_fisico = obj.getString("sian_cod_stato_fisico");
            massa = obj.getDouble("sian_massa_volumica");
            volume_nominale = obj.getDouble("sian_volume_nominale");
        }

        // checkArtMexal returns a count as text or an "#ERR:" message. Any other text makes
        // parseInt throw NumberFormatException, which leaves salva and is logged by
        // btnSalvaMovimento.
        result = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto1);
        if (result.contains("#ERR:")) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", result.toString());
            return;
        }
        int collegato = Integer.parseInt(result);

        // A count of 0 leaves the product out of the document. With unit "l" and qtaL1 = 350.5,
        // the entry is the product with 350.5; otherwise qtaKg1 is used.
        if (collegato > 0) {
            String h = "";

            //collegato
            if (um.toLowerCase().equals("l")) {
                prodotto.add(prodotto1);
                qta.add(qtaL1);
                lotto.add("");
                lotto_qta.add(0d);
            } else {
                prodotto.add(prodotto1);
                qta.add(qtaKg1);
                lotto.add("");
                lotto_qta.add(0d);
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

            // The second discharged product is checked the same way; an error here returns before
            // any document has been created.
            result = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto2);
            if (result.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", result.toString());
                return;
            }
            int collegato1 = Integer.parseInt(result);

            if (collegato1 > 0) {
                String h = "";

                //collegato
                if (um.toLowerCase().equals("l")) {
                    prodotto.add(prodotto2);
                    qta.add(qtaL2);
                    lotto.add("");
                    lotto_qta.add(0d);
                } else {
                    prodotto.add(prodotto2);
                    qta.add(qtaKg2);
                    lotto.add("");
                    lotto_qta.add(0d);
                }

            }
            // Both discharged products go into one document, with codes "SL" and "SCA". When
            // neither product is linked, no document is created.
            if (prodotto.size() > 0) {
                ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "ARMC", lotto, lotto_qta, idRowSelected);

                // On failure, the documents already listed in docsMX are deleted before the
                // message is shown. A message mentioning "Documento" also asks the user to close
                // the document left open and confirm again.
                if (ret.contains("#ERR")) {
                for (int i = 0; i < docsMX.size(); i++) {
                    String[] si = new String[1];
                    int[] se = new int[1];
                    int[] nu = new int[1];
                    String[] da = new String[1];
                    String[] cl = new String[1];

                    // Each descriptor is split on "|". Fields 1 and 2 are parsed as doubles and
                    // floored to int, and field 3, in yyyymmdd form, becomes yyyy-mm-dd through
                    // the substrings 0-4, 4-6 and 6-8.
                    String h[] = docsMX.get(i).trim().split("\\|");
                    si[0] = h[0];
                    se[0] = (int) Math.floor(Double.parseDouble(h[1]));
                    nu[0] = (int) Math.floor(Double.parseDouble(h[2]));
                    String anno = h[3].substring(0, 4);
                    String mese = h[3].substring(4, 6);
                    String gg = h[3].substring(6, 8);
                    da[0] = anno + "-" + mese + "-" + gg;

                    cl[0] = "";
                    FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);

                }
                if (ret.contains("Documento")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \n"
                            + "Chiudere il documento rimasto aperto su Mexal e riconfermare " + "l'operazione su WBS");
                    return;
                }
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                return;
            }
            // Only created documents are added, so every rollback deletes exactly what this save
            // produced.
            docsMX.add(ret);

            }
            // The lists are emptied so the load document contains only the third product.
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

            // A failed article check for the loaded product first deletes the discharge document
            // already created, then reports the error.
            result = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto3);
            if (result.contains("#ERR:")) {
                for (int i = 0; i < docsMX.size(); i++) {
                    String h[] = docsMX.get(i).trim().split("\\|");
                    FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                            new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
                }
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", result.toString());
                return;
            }
            // As for the discharged products, a non-numeric reply throws here and leaves the save.
            int collegato2 = Integer.parseInt(result);
            if (collegato2 > 0) {
                String h = "";

                //collegato
                if (um.toLowerCase().equals("l")) {
                    prodotto.add(prodotto3);
                    qta.add(qtaL3);
                    lotto.add("");
                    lotto_qta.add(0d);
                } else {
                    prodotto.add(prodotto3);
                    qta.add(qtaKg3);
                    lotto.add("");
                    lotto_qta.add(0d);
                }

            }

            if (prodotto.size() > 0) {
                // The loaded product goes into its own document, with codes "CL" and "CAR", the
                // same date, and the id of the operation being edited (0 for a new one).
                ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR", "ARMC", lotto, lotto_qta, idRowSelected);
                if (ret.contains("#ERR")) {
                for (int i = 0; i < docsMX.size(); i++) {
                    String[] si = new String[1];
                    int[] se = new int[1];
                    int[] nu = new int[1];
                    String[] da = new String[1];
                    String[] cl = new String[1];
                    String h[] = docsMX.get(i).toString().split("\\|");
                    si[0] = h[0];
                    se[0] = ((int) Math.floor(Double.parseDouble(h[1])));
                    nu[0] = ((int) Math.floor(Double.parseDouble(h[2])));
                    String anno = h[3].substring(0, 4);
                    String mese = h[3].substring(4, 6);
                    String gg = h[3].substring(6, 8);
                    da[0] = anno + "-" + mese + "-" + gg;
                    cl[0] = "";
                    FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);

                }
                if (ret.contains("Documento")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \n"
                            + "Chiudere il documento rimasto aperto su Mexal e riconfermare " + "l'operazione su WBS");
                    return;
                }
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                return;
            }

            // After both documents, docsMX holds up to two descriptors, which insert_update links
            // to the operation.
            docsMX.add(ret);

            }

            // Runs only after validation and document creation. insert_update also reads docsMX,
            // flag_modifica, idRowSelected, controlIfChangeDate and the tables directly.
            this.insert_update(data_operazione, prodotto1, prodotto2, prodotto3, qtaKg1, qtaL1, qtaKg2, qtaL2, qtaKg3, qtaL3,
                    perc_igp1, titoloalcoltot1, titoloalcolpot2, perc_igp3, titoloalcoltot3, note_,
                    altre_varieta1, altre_varieta3, metodope1, metodope3,
                    num_doc_giust, data_doc_giust);
    }

    /**
     * Clears every input, the three vessel lists and the pratiche choices, dates the operation
     * today, sets flag_modifica to false and idRowSelected to 0. The sian controls are left to
     * clearCampi, so callers run both.
     */
    public void resetta() {
        note.setText("");

        editText_prodotto2.setText("");
        editText_prodotto1.setText("");
        editText_prodotto3.setText("");
        editText_prodottodescr2.setText("");
        editText_prodottodescr1.setText("");
        editText_prodottodescr3.setText("");

        // The justifying document date is cleared, while the operation date is reset to today
        // further down.
        dtp_datadocgiust.setValue(null);
        editText_igp1.setText("");
        editText_igp3.setText("");
        editText_numdocgiust.setText("");
        editText_titoloalcoltot1.setText("");
        editText_titoloalcolpot2.setText("");
        editText_titoloalcoltot3.setText("");
        editText_altrevarieta1.setText("");
        editText_altrevarieta3.setText("");

        flag_modifica = false;
        dtp_dataoper.setValue(LocalDate.now());
        idRowSelected = 0;

        // Clearing the bound lists also empties the three vessel tables.
        lista_1.clear();
        lista_3.clear();
        lista_2.clear();
        // The first entry is the null one added by riempiMetodoPraticheEno, meaning that no method
        // is chosen.
        cmbx_metodope1.getSelectionModel().selectFirst();
        cmbx_metodope3.getSelectionModel().selectFirst();

    }

    
    /**
     * Loads operation rowID into the form. It reads the sian id and send date into check_idSian,
     * then reads every movement of the operation joined with product data and routes each row by
     * type and state: S with B fills product 1 and lista_1, S with I1 fills product 2 and lista_2,
     * and C with F fills product 3 and lista_3. flag_modifica is set only when every row has
     * loaded.
     */
    public void modifica(int rowID) throws JSONException
    {
        try {
            HashMap lis =FXMLDocumentController.util.getParameters();
            String mexal_collegamento=lis.get("MEXAL_COLLEGAMENTO").toString();
            String mexal_conf=lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
            String mexal_produzione=lis.get("MEXAL_PRODUZIONE").toString();
            boolean GESTIONE_VASCHE=(boolean) lis.get("GESTIONE_VASCHE");
        
            // resetta clears idRowSelected, so rowID is stored again right after.
            resetta();
            idRowSelected=rowID;
            
            int id_mov=0;

            List<String> tipoSQL = new ArrayList(); 
            List<String> strSQL = new ArrayList();
            List<Integer> lenghtBidimensionalArray = new ArrayList();
            List<Boolean> lastID = new ArrayList();

            String str="",data_select="";
            String[][] campirighe = null;
            String[][] dati = null;
            
               
            String ente_cert_vecchio="",ente_cert="",data_ido_vecchio="";
            lastID.add(false);
                
            lastID.add(false);

            tipoSQL.add("select");
            // A zero send date is returned as null, so only a real date marks the operation as
            // already sent.
            strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data "
                    + "FROM c_operazioni WHERE id="+idRowSelected+"");

            str=FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, campirighe, dati, lastID, null);
            data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);
            if(!data_select.contains("#ERR:"))
            {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                int id_sian=0;
                String data_sian="";
                for(int i = 0; i < arrayJson.length(); i++)
                {
                    JSONObject rec = arrayJson.getJSONObject(i); 
                    id_sian=rec.getInt("invio_sian_id");
                    data_sian=rec.getString("invio_sian_data");
                }
                
                // The box is shown whenever the operation has a sian id, and it is ticked only
                // when a send date is present, that is, not "", not the zero date and not the text
                // "null".
                if(id_sian>0){
                   label_Sian.setVisible(true);
                   check_idSian.setVisible(true);
                   check_idSian.setText(id_sian+"");
                   if(!data_sian.equals("")){
                       if(!data_sian.equals("0000-00-00")){
                           if(data_sian.equals("null")){
                               check_idSian.setSelected(false);
                           }else{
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
                
                tipoSQL = new ArrayList(); 
                strSQL = new ArrayList();
                lenghtBidimensionalArray = new ArrayList();
                lastID = new ArrayList();
                lastID.add(false);
                
                tipoSQL.add("select");
                // The operation's fields repeat on each movement row, and the product join is
                // limited to the current company context through the four globals.
                strSQL.add("SELECT "+
                            "b.altre_varieta,b.trattamenti,u.DESCRIZIONE AS descr_trattamenti,h.descrizione AS descr_cod_esonero_deroga,f.DESCRIZIONE AS descr_tenore_zucchero,z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,b.tenore_zucchero,z.sian_massa_volumica,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,z.descrizione,b.cod_stato_fisico,z.codice,b.id,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume,b.metodope,t.DESCRIZIONE AS descr_metodope "+
                            "FROM c_operazioni AS a "+
                            "LEFT JOIN c_movimenti AS b ON b.id_oper=a.id "+
                            "LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf "+
                            "LEFT JOIN sian_t_tenore_zuccheri AS f ON b.tenore_zucchero=f.CODICE "+
                            "LEFT JOIN sian_t_causale_obbligo_deroga AS h ON a.cod_esonero_deroga=h.codice "+
                            "LEFT JOIN sian_t_metodo_pratiche_enologiche AS t ON b.metodope=t.CODICE "+
                            "LEFT JOIN sian_t_trattamenti AS u ON b.trattamenti=u.CODICE "+
                            "WHERE a.id="+idRowSelected+" "+
                            "AND z.azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' "+
                            "AND z.sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' "+
                            "AND z.icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' "+
                            "AND z.cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"'");
                
                str=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL, strSQL, campirighe, dati, lastID,null);
                data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);
                if(!data_select.contains("#ERR:"))
                {
                    JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    String tipo_mov="",cod_stato_fisico="",num_prot="",prodotto="",descr_tipovino_car="",
                            prod_stato="",descrizione="",percigp="",titolo_alcol_tot="",titolo_alcol_pot="",
                            titolo_alcol_eff="",data_ido="",note="",prodottoMexal="",
                            prodottoS="",trattamenti="",esonero_deroga="",tenore_zucchero="",descr_tenore_zucchero="",
                            prodottodescr="",data_documento_giust="",num_doc_giust="",
                            cod_prod_mx="",atto_cert="",data_oper="",altre_varieta="",descr_esonero="",
                            descr_trattamenti="",descr_metodope="",metodope="";

                    double qta_mov=0;
                    double litri=0,massa=0;
                    int ls=0;
                    // One iteration per movement. An error in any record shows an alert and stops,
                    // leaving the form partly filled and flag_modifica false.
                    for(int i = 0; i < arrayJson1.length(); i++)
                    {
                        try
                        {    
                            JSONObject rec = arrayJson1.getJSONObject(i); 
                            tipo_mov=rec.getString("tipo_mov");
                            prod_stato=rec.getString("prod_stato");
                            descrizione=rec.getString("descrizione");
                            cod_prod_mx=rec.getString("cod_prod_mx");
                            percigp=rec.getString("perc_igp");
                            qta_mov=rec.getDouble("qta");
                            litri=rec.getDouble("litri");
                            titolo_alcol_pot=rec.getString("titolo_alcol_pot");
                            titolo_alcol_tot=rec.getString("titolo_alcol_tot");
                            titolo_alcol_eff=rec.getString("titolo_alcol_eff");
                            id_mov=rec.getInt("id");
                            atto_cert=rec.getString("sian_atto_certificato");
                            num_prot=rec.getString("num_prot_ido");
                            ente_cert=rec.getString("ente_cert");
                            // replace("null","") turns the text of a JSON null into an empty
                            // string for the optional fields.
                            data_ido=rec.getString("data_ido").replace("null", "");
                            data_oper=rec.getString("data_oper");
                            percigp=rec.getString("perc_igp");
                            prodotto=rec.getString("cod_tipo_vino");
                            prodottodescr=rec.getString("descrizione");
                            // Only products in kg turn litres into kg through the density, as the entry handlers do.
                            massa = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto)).toLowerCase().equals("kg") ? rec.getDouble("sian_massa_volumica") : 0;
                            tenore_zucchero=rec.getString("tenore_zucchero");
                            descr_tenore_zucchero=rec.getString("descr_tenore_zucchero");
                            esonero_deroga=rec.getString("cod_esonero_deroga");
                            descr_esonero=rec.getString("descr_cod_esonero_deroga");
                            trattamenti=rec.getString("trattamenti").replace("null", "");
                            descr_trattamenti=rec.getString("descr_trattamenti").replace("null", "");
                            data_documento_giust=rec.getString("data_doc_giustificativo").replace("null","");
                            num_doc_giust=rec.getString("numero_doc_giustificativo").replace("null","");
                            note=rec.getString("note").replace("null","");
                            altre_varieta=rec.getString("altre_varieta").replace("null","");
                            descr_metodope=rec.getString("descr_metodope").replace("null","");
                            metodope=rec.getString("metodope").replace("null","");
                            
                            // The note and dates come from the operation and are the same on every
                            // row, so writing them each time gives the same result.
                            this.note.setText(note);
                            if(!data_oper.equals(""))
                            {
                                this.dtp_dataoper.setValue(LocalDate.parse(data_oper));
                            }
                            if(!data_documento_giust.equals(""))
                            this.dtp_datadocgiust.setValue(LocalDate.parse(data_documento_giust));
                            this.editText_numdocgiust.setText(num_doc_giust);
                            
                            // The discharged product with state B is the first product of the
                            // form; its pratiche entry is rebuilt from the stored code and
                            // description.
                            if(tipo_mov.equals("S")&&prod_stato.equals("B")){
                                this.editText_igp1.setText(percigp);
                                this.editText_titoloalcoltot1.setText(titolo_alcol_tot);
                                this.editText_altrevarieta1.setText(altre_varieta);
                                
                                if(!metodope.equals(""))
                                {
                                    CodiceDescrizione ert= new CodiceDescrizione(metodope,descr_metodope.replace("null", ""));
                                    if(ert!=null)
                                        cmbx_metodope1.getSelectionModel().select(ert);
                                }
                                else
                                {
                                    cmbx_metodope1.getSelectionModel().selectFirst();
                                }
                                
                                // The field is locked at this point, and setText opens a search
                                // only for single-character text, so a loaded code normally does
                                // not open one.
                                this.editText_prodotto1.setText(prodotto);
                                this.editText_prodottodescr1.setText(descrizione);
                                
                                tipoSQL = new ArrayList(); 
                                strSQL = new ArrayList();
                                lastID = new ArrayList();
                                lastID.add(false);
                                      
                                // Vessel movements linked to this movement id, one row per vessel
                                // code.
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,"
                                        + "b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT "
                                        + "b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM "
                                        + "gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
                                        + "WHERE b.id_mov="+id_mov+" "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");

                                tipoSQL.add("select");
                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, campirighe, dati, lastID,null);
                                data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
                                if(!data_select.contains("#ERR:"))
                                {

                                    double qta=0;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    if(arrayo.length()>0)
                                    {
                                        for(int k=0;k<arrayo.length();k++)
                                        {

                                            try {
                                                JSONObject recr = arrayo.getJSONObject(k); 
                                                // Discharges are stored negative, so a qta_mov of
                                                // -200 becomes 200 litres in the table.
                                                qta=recr.getDouble("qta_mov")*-1;
                                                int id=recr.getInt("id");

                                                JSONArray array=null;
                                                // With vessel management on, group vessels count
                                                // only if they hold this product with the same
                                                // protocol, certifier and date; other vessels match
                                                // by id alone.
                                                if(GESTIONE_VASCHE)
                                                    array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+sqlString(prodotto)+"' AND num_prot_ido='"+sqlString(num_prot)+"' AND ente_cert='"+sqlString(ente_cert)+"' AND data_ido='"+sqlString(data_ido)+"' AND id="+id+" AND flg_gruppo='1') OR (id="+id+" AND flg_gruppo='0')  GROUP BY id ");
                                                else{
                                                    array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id ");
                                                }
                                                double giacenza=0,residuo=0,capacita=0;
                                                capacita=recr.getDouble("capacita");

                                                // Stock and residuo come from the last record
                                                // returned, or 0 when the vessel is not found.
                                                for(int j=0;j<array.length();j++)
                                                {
                                                    JSONObject recd = array.getJSONObject(j);
                                                    giacenza=FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"),3);
                                                    residuo=FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"),3);
                                                }

                                                boolean relbool=false;
                                                // flg_invio_sian 1 ticks the row's invio box; the
                                                // query turns a missing flag into 0.
                                                if(recr.getInt("flg_invio_sian")==1)
                                                    relbool=true;

                                                double kg=0,L=0;
                                                // The same density rule as the edit handlers: 200
                                                // litres at 1.04 become 208 kg. With no density, or
                                                // one of 99 or more, kg stay equal to litres.
                                                if(massa>0&&massa<99){
                                                    kg=FXMLDocumentController.util.MyMathRound((qta*massa),3);
                                                }else
                                                    kg=qta;

                                                L=qta;
                                                // Read per vessel from the parameters, so a change
                                                // made while editing applies to the next row.
                                                boolean KG_ROUNDUP=(boolean) lis.get("KG_ROUNDUP");
                                                if(KG_ROUNDUP)
                                                    kg=FXMLDocumentController.util.RoundUpCeiling(kg);

                                                this.lista_1.add(new ColumnTablePoolCompleta(
                                                        id, 
                                                        prodotto, //cod tipo vino
                                                        prodottodescr,
                                                        recr.getString("codice_vaso"), //cod_vaso
                                                        recr.getString("descr_vaso"),
                                                        giacenza,//giacenza
                                                        residuo,//disponibile
                                                        percigp,
                                                        titolo_alcol_tot,
                                                        titolo_alcol_pot,
                                                        titolo_alcol_eff,
                                                        null,
                                                        FXMLDocumentController.util.MyMathRound(L,3),//in litri
                                                        FXMLDocumentController.util.MyMathRound(kg,3),//in KG
                                                        relbool,
                                                        "",
                                                        "",
                                                        null,
                                                        null,
                                                        cod_prod_mx,
                                                        "",
                                                        "",
                                                        0,
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        capacita));
                                            } catch (JSONException ex) {
                                                // A malformed vessel record aborts the whole load
                                                // with flag_modifica still false.
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                                                return;
                                            }
                                        }
                                        // con vasi presenti non si aggiunge la riga di giacenza complessiva
                                        continue;
                                    }   
                                    
                                    // With no vessel movements, one row is built without a vessel,
                                    // using the movement id and the product's overall stock, with
                                    // litri and qta negated back to positive.
                                    JSONArray ar=FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                    double giacenza_back=0;
                                    for(int j=0;j<ar.length();j++)
                                    {
                                        JSONObject obj = ar.getJSONObject(j);
                                        giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"),3);
                                    }

                                    this.lista_1.add(new ColumnTablePoolCompleta(
                                            id_mov, 
                                            prodotto, //cod tipo vino sian
                                            prodottodescr,
                                            "", //cod_vaso
                                            "",
                                            giacenza_back,//giacenza
                                            0,//disponibile
                                            percigp,
                                            titolo_alcol_tot,
                                            titolo_alcol_pot,
                                            titolo_alcol_eff,
                                            null,
                                            FXMLDocumentController.util.MyMathRound(litri*-1,3),//in litri
                                            FXMLDocumentController.util.MyMathRound(qta_mov*-1,3),//in KG
                                            false,
                                            "",
                                            "",
                                            null,
                                            null,
                                            cod_prod_mx,
                                            "",
                                            "",
                                            0,
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            0));
                                }
                            }else if(tipo_mov.equals("S")&&prod_stato.equals("I1")) 
                            {
                                // The I1 product carries only its code, description and
                                // titoloalcolpot in the form.
                                this.editText_prodotto2.setText(prodotto);
                                this.editText_prodottodescr2.setText(descrizione);
                                this.editText_titoloalcolpot2.setText(titolo_alcol_pot);
                                
                                tipoSQL = new ArrayList(); 
                                strSQL = new ArrayList();
                                lastID = new ArrayList();
                                lastID.add(false);
                                       
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,"
                                        + "b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT "
                                        + "b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM "
                                        + "gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
                                        + "WHERE b.id_mov="+id_mov+" "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");

                                tipoSQL.add("select");
                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, campirighe, dati, lastID,null);
                                data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
                                if(!data_select.contains("#ERR:"))
                                {

                                    double qta=0;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    if(arrayo.length()>0)
                                    {
                                        for(int k=0;k<arrayo.length();k++)
                                        {

                                            try {
                                                JSONObject recr = arrayo.getJSONObject(k); 
                                                // Negated as for the first product, since both are
                                                // discharges.
                                                qta=recr.getDouble("qta_mov")*-1;
                                                int id=recr.getInt("id");

                                                JSONArray array=null;

                                                // The same stock lookup as for the first product,
                                                // filtered by this movement's product and
                                                // certification data.
                                                if(GESTIONE_VASCHE)
                                                    array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+sqlString(prodotto)+"' AND num_prot_ido='"+sqlString(num_prot)+"' AND ente_cert='"+sqlString(ente_cert)+"' AND data_ido='"+sqlString(data_ido)+"' AND id="+id+" AND flg_gruppo='1') OR (id="+id+" AND flg_gruppo='0')  GROUP BY id ");
                                                else{
                                                    array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id ");
                                                }

                                                double giacenza=0,residuo=0,capacita=0;
                                                capacita=recr.getDouble("capacita");

                                                for(int j=0;j<array.length();j++)
                                                {
                                                    JSONObject recd = array.getJSONObject(j);
                                                    giacenza=FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"),3);
                                                    residuo=FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"),3);
                                                }

                                                boolean relbool=false;
                                                if(recr.getInt("flg_invio_sian")==1)
                                                    relbool=true;

                                                double kg=0,L=0;
                                                if(massa>0&&massa<99){
                                                    kg=FXMLDocumentController.util.MyMathRound((qta*massa),3);
                                                }else
                                                    kg=qta;

                                                L=qta;
                                                boolean KG_ROUNDUP=(boolean) lis.get("KG_ROUNDUP");
                                                if(KG_ROUNDUP)
                                                    kg=FXMLDocumentController.util.RoundUpCeiling(kg);

                                                this.lista_2.add(new ColumnTablePoolCompleta(
                                                        id, 
                                                        prodotto, //cod tipo vino
                                                        prodottodescr,
                                                        recr.getString("codice_vaso"), //cod_vaso
                                                        recr.getString("descr_vaso"),
                                                        giacenza,//giacenza
                                                        residuo,//disponibile
                                                        percigp,
                                                        titolo_alcol_tot,
                                                        titolo_alcol_pot,
                                                        titolo_alcol_eff,
                                                        null,
                                                        FXMLDocumentController.util.MyMathRound(L,3),//in litri
                                                        FXMLDocumentController.util.MyMathRound(kg,3),//in KG
                                                        relbool,
                                                        "",
                                                        "",
                                                        null,
                                                        null,
                                                        cod_prod_mx,
                                                        "",
                                                        "",
                                                        0,
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        capacita));
                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                                                return;
                                            }
                                        }
                                        // con vasi presenti non si aggiunge la riga di giacenza complessiva
                                        continue;
                                    }   

                                    // The fallback without vessels, as for the first product,
                                    // filling lista_2 instead.
                                    JSONArray ar=FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                    double giacenza_back=0;
                                    for(int j=0;j<ar.length();j++)
                                    {
                                        JSONObject obj = ar.getJSONObject(j);
                                        giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"),3);
                                    }

                                    this.lista_2.add(new ColumnTablePoolCompleta(
                                            id_mov, 
                                            prodotto, //cod tipo vino sian
                                            prodottodescr,
                                            "", //cod_vaso
                                            "",
                                            giacenza_back,//giacenza
                                            0,//disponibile
                                            percigp,
                                            titolo_alcol_tot,
                                            titolo_alcol_pot,
                                            titolo_alcol_eff,
                                            null,
                                            FXMLDocumentController.util.MyMathRound(litri*-1,3),//in litri
                                            FXMLDocumentController.util.MyMathRound(qta_mov*-1,3),//in KG
                                            false,
                                            "",
                                            "",
                                            null,
                                            null,
                                            cod_prod_mx,
                                            "",
                                            "",
                                            0,
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            0));
                                }
                            }else if(tipo_mov.equals("C")&&prod_stato.equals("F"))
                            {
                                // The loaded product fills the third group of fields, including
                                // its pratiche combo.
                                this.editText_prodotto3.setText(prodotto);
                                this.editText_prodottodescr3.setText(descrizione);
                                this.editText_igp3.setText(percigp);
                                this.editText_titoloalcoltot3.setText(titolo_alcol_tot);
                                this.editText_altrevarieta3.setText(altre_varieta);
                                
                                if(!metodope.equals(""))
                                {
                                    CodiceDescrizione ert= new CodiceDescrizione(metodope,descr_metodope.replace("null", ""));
                                    if(ert!=null)
                                        cmbx_metodope3.getSelectionModel().select(ert);
                                }
                                else
                                {
                                    cmbx_metodope3.getSelectionModel().selectFirst();
                                }
                                
                                
                                tipoSQL = new ArrayList(); 
                                strSQL = new ArrayList();
                                lastID = new ArrayList();
                                lastID.add(false);
                                       
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,"
                                        + "b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT "
                                        + "b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM "
                                        + "gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
                                        + "WHERE b.id_mov="+id_mov+" "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");

                                tipoSQL.add("select");
                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, campirighe, dati, lastID,null);
                                data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
                                if(!data_select.contains("#ERR:"))
                                {

                                    double qta=0;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    if(arrayo.length()>0)
                                    {
                                        for(int k=0;k<arrayo.length();k++)
                                        {

                                            try {
                                                JSONObject recr = arrayo.getJSONObject(k); 
                                                // Loads are stored positive, so there is no sign
                                                // change here, unlike in the two discharge branches.
                                                qta=recr.getDouble("qta_mov");
                                                int id=recr.getInt("id");

                                                JSONArray array=null;

                                                if(GESTIONE_VASCHE)
                                                    array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+sqlString(prodotto)+"' AND num_prot_ido='"+sqlString(num_prot)+"' AND ente_cert='"+sqlString(ente_cert)+"' AND data_ido='"+sqlString(data_ido)+"' AND id="+id+" AND flg_gruppo='1') OR (id="+id+" AND flg_gruppo='0')  GROUP BY id ");
                                                else{
                                                    array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id ");
                                                }

                                                double giacenza=0,residuo=0,capacita=0;
                                                capacita=recr.getDouble("capacita");

                                                for(int j=0;j<array.length();j++)
                                                {
                                                    JSONObject recd = array.getJSONObject(j);
                                                    giacenza=FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"),3);
                                                    residuo=FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"),3);
                                                }

                                                boolean relbool=false;
                                                if(recr.getInt("flg_invio_sian")==1)
                                                    relbool=true;

                                                double kg=0,L=0;
                                                if(massa>0&&massa<99){
                                                    kg=FXMLDocumentController.util.MyMathRound((qta*massa),3);
                                                }else
                                                    kg=qta;

                                                L=qta;
                                                boolean KG_ROUNDUP=(boolean) lis.get("KG_ROUNDUP");
                                                if(KG_ROUNDUP)
                                                    kg=FXMLDocumentController.util.RoundUpCeiling(kg);

                                                this.lista_3.add(new ColumnTablePoolCompleta(
                                                        id, 
                                                        prodotto, //cod tipo vino
                                                        prodottodescr,
                                                        recr.getString("codice_vaso"), //cod_vaso
                                                        recr.getString("descr_vaso"),
                                                        giacenza,//giacenza
                                                        residuo,//disponibile
                                                        percigp,
                                                        titolo_alcol_tot,
                                                        titolo_alcol_pot,
                                                        titolo_alcol_eff,
                                                        null,
                                                        FXMLDocumentController.util.MyMathRound(L,3),//in litri
                                                        FXMLDocumentController.util.MyMathRound(kg,3),//in KG
                                                        relbool,
                                                        "",
                                                        "",
                                                        null,
                                                        null,
                                                        cod_prod_mx,
                                                        "",
                                                        "",
                                                        0,
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        capacita));
                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                                                return;
                                            }
                                        }
                                        // con vasi presenti non si aggiunge la riga di giacenza complessiva
                                        continue;
                                    }   

                                    JSONArray ar=FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                    double giacenza_back=0;
                                    for(int j=0;j<ar.length();j++)
                                    {
                                        JSONObject obj = ar.getJSONObject(j);
                                        giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"),3);
                                    }

                                    // The fallback row for the loaded product uses litri and qta
                                    // as stored, positive for a load.
                                    this.lista_3.add(new ColumnTablePoolCompleta(
                                            id_mov, 
                                            prodotto, //cod tipo vino sian
                                            prodottodescr,
                                            "", //cod_vaso
                                            "",
                                            giacenza_back,//giacenza
                                            0,//disponibile
                                            percigp,
                                            titolo_alcol_tot,
                                            titolo_alcol_pot,
                                            titolo_alcol_eff,
                                            null,
                                            FXMLDocumentController.util.MyMathRound(litri,3),//in litri
                                            FXMLDocumentController.util.MyMathRound(qta_mov,3),//in KG
                                            false,
                                            "",
                                            "",
                                            null,
                                            null,
                                            cod_prod_mx,
                                            "",
                                            "",
                                            0,
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            0));
                                }
                            }
                        }catch (JSONException ex) 
                        {
                           FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                           return;
                        }
                    }
                    // Set only when the loop has ended without an error return, so the next save
                    // deletes and re-inserts this operation.
                    flag_modifica=true;
                }else
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);  
            }else
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);  
        } catch (IOException | URISyntaxException | JSONException ex) {
             // Network, resource and parse failures end up here, with the exception message shown
             // and the form possibly partly filled.
             FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.getMessage());
        }
    }

    /**
     * Doubles backslashes and then single quotes so a value stays one SQL string literal: O'Neil
     * becomes O''Neil, and a\b becomes a\\b. null stays null, which concatenates as the text
     * "null".
     */
    private static String sqlString(String value)
    {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }


    /**
     * Builds one batch of statements and sends it in a single dbInteraction request. In edit mode
     * it starts with a DELETE of the old operation, then inserts the c_operazioni row, one
     * movement per product each followed by its vessel movements, the sian update, and one link
     * row per document. Statement texts, types and id flags go into parallel lists, and the
     * parameter types and values of statement number iterator go into row iterator of tipo_ins and
     * valore.
     */
    public void insert_update(String data_operazione, String prodotto1, String prodotto2, String prodotto3,
                              double qtaKg1, double qtaL1, double qtaKg2, double qtaL2, double qtaKg3, double qtaL3,
                              String percigp1, String titoloalcoltot1, String titoloalcolpot2, String percigp3, String titoloalcoltot3,
                              String note, String altre_varieta1, String altre_varieta3, String metodope1, String metodope3,
                              String num_doc_giust, String data_doc_giust) {

        try{

            int iterator=0;

            HashMap map;
            map = FXMLDocumentController.util.getParameters();
            boolean invio_sian = Boolean.parseBoolean(map.get("SIAN_INVIO_VASI").toString());
            int iteratorVasca=0,iteratorProdotto=0;
            double qtaKg=0;

            String num_protC="",data_idoC="",ente_certC="";

            List<String> tipoSQL = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<>();
            List<Boolean> lastID  = new ArrayList<>();
            String str="",data_select="";
            String[][] tipo_ins = null;
            String[][] valore = null;

            // Row counts of the three tables, used both to size the arrays and to bound the vessel
            // loops.
            int size1 = table_1.getItems().size();
            int size2 = table_2.getItems().size();
            int size3 = table_3.getItems().size();
            // Two fixed rows, the operation insert and its SET @id_oper, plus the DELETE in edit
            // mode.
            int mo = 2;
            if(flag_modifica == true) {
                mo = 3;
            }

            int idsi = 0;
            // One extra row for the sian update when the operation has a sian id; clearCampi keeps
            // this text numeric.
            if(Integer.parseInt(check_idSian.getText()) > 0) {
                idsi = 1;
            }
            int mas1 = 0, mas2 = 0, mas3 = 0;

            String stato_fisico = "",categoria = "", um = "", sian = "";
            JSONArray ar = null;
            double massa = 0, volume_nominale = 0;
            String prodotto = "";

            // prodotto is reused for each of the three products in turn, to count the rows each
            // one will need.
            prodotto = prodotto1;
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            volume_nominale = 0;
            for (int j = 0; j < ar.length(); ++j) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            //righe per il movimento del prodotto, più una per vaso se si lavora con i vasi
            if (massa>0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                mas1 = 1 + 1 + size1;
            } else {
                mas1 = 1+1;
            }
            prodotto = prodotto2;
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            volume_nominale = 0;
            for (int j = 0; j < ar.length(); ++j) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            //righe per il movimento del prodotto, più una per vaso se si lavora con i vasi
            if (massa>0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                mas2 = 1 + 1 + size2;
            } else {
                mas2 = 1+1;
            }
            prodotto = prodotto3;
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            volume_nominale = 0;
            for (int j = 0; j < ar.length(); ++j) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            //righe per il movimento del prodotto, più una per vaso se si lavora con i vasi
            if (massa>0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                mas3 = 1 + 1 + size3;
            } else {
                mas3 = 1+1;
            }

            // Example: a new operation with no sian id, two documents, and all-litre products with
            // 2, 1 and 1 vessels gives 2 + 2 + 0 + 4 + 3 + 3 = 14 rows, exactly as many as
            // iterator advances.
            int towt = mo + docsMX.size() + idsi + mas1 + mas2 + mas3;

            // 35 slots per row for parameter types and values.
            tipo_ins = new String[towt][35];
            valore = new String[towt][35];


            if (flag_modifica == true) {

                // The old operation is deleted inside the same batch, so the re-insert below
                // receives a new id.
                strSQL.add("DELETE FROM c_operazioni WHERE id="+idRowSelected);
                tipoSQL.add("delete");
                lastID.add(false);
                // Statements without parameters still take a row, with an empty first slot, to
                // keep rows aligned with statements.
                tipo_ins[iterator][0] ="";
                valore[iterator][0] ="";
                lenghtBidimensionalArray.add(0);
                iterator++;

            }

            // Fills sqlUtil's lists with the insert for the operation; they are copied below,
            // before the next sqlUtil call.
            FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA,
                    FXMLDocumentController.GLOBAL_SOTTOAZZ,
                    FXMLDocumentController.GLOBAL_ICQRF,
                    "AR",
                    data_operazione,
                    "0",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "0",
                    FXMLDocumentController.GLOBAL_CODCOMM, "",
                    note,
                    "1",
                    "",
                    data_doc_giust,
                    num_doc_giust,
                    "0"
            );

            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            // The insert's parameter types and values become this row of the two arrays.
            tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;


            lastID.add(false);
            tipoSQL.add("insert");
            // LAST_INSERT_ID must be read right after the operation insert, because the movement
            // and document rows refer to @id_oper.
            strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] ="";
            valore[iterator][0] ="";
            iterator++;

            //movimento di scarico dal prodotto di partenza
            String cod_prod_mx=""; String res="";
            res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto1);
            // On a lookup error the method returns with no message and without sending the batch.
            if (res.equals("#ERR")) {
                return;
            }

            // A missing product code comes back as the text "null", which becomes an empty string.
            cod_prod_mx = res.replace("null", "");
            stato_fisico = "";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            for (int j = 0; j < ar.length(); ++j) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
            }

            // Discharge quantities are negated: qtaL1 = 350.5 is written as "-350.5", with state
            // "B".
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,
                    FXMLDocumentController.GLOBAL_SOTTOAZZ,
                    "@id_oper",
                    "S",
                    prodotto1,
                    "",
                    "",
                    "",
                    "0",
                    -1.0*qtaKg1+"",
                    -1.0*qtaL1+"",
                    stato_fisico,
                    FXMLDocumentController.GLOBAL_ICQRF,
                    "B",
                    "0",
                    FXMLDocumentController.GLOBAL_CODCOMM,
                    cod_prod_mx,
                    "",
                    percigp1,
                    titoloalcoltot1,
                    "",
                    "",
                    "",
                    "",
                    "",
                    metodope1,
                    "",
                    altre_varieta1
            );
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;


            lastID.add(false);
            tipoSQL.add("insert");
            // @id_mov is set after each movement insert, so the vessel rows refer to the movement
            // just inserted.
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] ="";
            valore[iterator][0] ="";
            iterator++;


            //se l'unità è litri, o kg con massa volumica, lavoro con i vasi
            if (um.toLowerCase().equals("l") || um.toLowerCase().equals("kg") && massa>0) {

                for(int i = 0; i < size1; ++i) {

                    int flg_invio = 0;
                    if (lista_1.get(i).getColumn_invio() == true) {
                        flg_invio = 1;
                    }

                    // One row per vessel of table_1, carrying the vessel id, code "AR", the
                    // product and the invio flag.
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(
                            FXMLDocumentController.GLOBAL_AZIENDA,
                            FXMLDocumentController.GLOBAL_SOTTOAZZ,
                            "@id_mov",
                            table_1.getItems().get(i).getColumn_id() + "",
                            "0",
                            "AR",
                            prodotto1,
                            -1.0*table_1.getItems().get(i).getColumn_qtaL()+"",
                            FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + ""
                    );

                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
                }
            }

            //movimento di scarico del secondo prodotto
            cod_prod_mx="";res="";
            res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto2);
            if (res.equals("#ERR")) {
                return;
            }

            cod_prod_mx = res.replace("null", "");
            stato_fisico = "";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            for (int j = 0; j < ar.length(); ++j) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
            }

            // The second discharged product is written with state "I1" and only its
            // titoloalcolpot, negated like the first.
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,
                    FXMLDocumentController.GLOBAL_SOTTOAZZ,
                    "@id_oper",
                    "S",
                    prodotto2,
                    "",
                    "",
                    "",
                    "0",
                    -1.0*qtaKg2+"",
                    -1.0*qtaL2+"",
                    stato_fisico,
                    FXMLDocumentController.GLOBAL_ICQRF,
                    "I1",
                    "0",
                    FXMLDocumentController.GLOBAL_CODCOMM,
                    cod_prod_mx,
                    "",
                    "",
                    "",
                    titoloalcolpot2,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    ""
            );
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
            tipo_ins[iterator][0] ="";
            valore[iterator][0] ="";
            iterator++;

            //se l'unità è litri, o kg con massa volumica, lavoro con i vasi
            if (um.toLowerCase().equals("l") || um.toLowerCase().equals("kg") && massa>0) {

                // The vessel rows of table_2 follow the same pattern, with their litres negated.
                for(int i = 0; i < size2; ++i) {

                    int flg_invio = 0;
                    if (lista_2.get(i).getColumn_invio() == true) {
                        flg_invio = 1;
                    }

                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(
                            FXMLDocumentController.GLOBAL_AZIENDA,
                            FXMLDocumentController.GLOBAL_SOTTOAZZ,
                            "@id_mov",
                            lista_2.get(i).getColumn_id() + "", "0", "AR",
                            prodotto2,
                            -1.0*table_2.getItems().get(i).getColumn_qtaL()+"",
                            FXMLDocumentController.GLOBAL_ICQRF,
                            FXMLDocumentController.GLOBAL_CODCOMM,
                            flg_invio + ""
                    );

                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
                }
            }

            //movimento di carico del prodotto arricchito
            cod_prod_mx="";res="";
            res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto3);
            if (res.equals("#ERR")) {
                return;
            }

            cod_prod_mx = res.replace("null", "");
            stato_fisico = "";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            for (int j = 0; j < ar.length(); ++j) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
            }

            // The loaded product is written as type "C", state "F", with positive quantities.
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,
                    FXMLDocumentController.GLOBAL_SOTTOAZZ,
                    "@id_oper",
                    "C",
                    prodotto3,
                    "",
                    "",
                    "",
                    "0",
                    qtaKg3+"",
                    qtaL3+"",
                    stato_fisico,
                    FXMLDocumentController.GLOBAL_ICQRF,
                    "F",
                    "0",
                    FXMLDocumentController.GLOBAL_CODCOMM,
                    cod_prod_mx,
                    "",
                    percigp3,
                    titoloalcoltot3,
                    "",
                    "",
                    "",
                    "",
                    "",
                    metodope3,
                    "",
                    altre_varieta3
            );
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
            tipo_ins[iterator][0] ="";
            valore[iterator][0] ="";
            iterator++;

            //se l'unità è litri, o kg con massa volumica, lavoro con i vasi
            if(um.toLowerCase().equals("l") || um.toLowerCase().equals("kg") && massa>0) {

                for(int i = 0; i < size3; ++i) {
                    int flg_invio=0;
                    if(lista_3.get(i).getColumn_invio()==true){flg_invio=1;}

                    // Load vessel rows carry each vessel's litres with a positive sign.
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,
                            FXMLDocumentController.GLOBAL_SOTTOAZZ,
                            "@id_mov",
                            lista_3.get(i).getColumn_id() + "",
                            "0",
                            "AR",
                            prodotto3,
                            table_3.getItems().get(i).getColumn_qtaL()+"",
                            FXMLDocumentController.GLOBAL_ICQRF,
                            FXMLDocumentController.GLOBAL_CODCOMM,
                            flg_invio+""
                    );

                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
                }
            }

            //se esiste id sian lo associo all'operazione
            if(Integer.parseInt(check_idSian.getText().trim())>0){
                lastID.add(false);
                tipoSQL.add("update");

                boolean er = check_idSian.isSelected();
                String hj = "UPDATE c_operazioni SET invio_sian_id=";
                if (er == true) {
                    hj += Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
                } else if (er == false && controlIfChangeDate==false) {
                    hj += Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
                } else if (er == false && controlIfChangeDate == true) {
                    hj += "0,invio_sian_data='0000-00-00' ";
                }
                hj += "WHERE id=@id_oper";
                strSQL.add(hj);
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] ="";
                valore[iterator][0] ="";
                iterator++;
            }

            //associo i documenti mx
            for (int i=0;i<docsMX.size();++i){

                String[] a = docsMX.get(i).trim().split("\\|");
                String sigla=a[0];
                int serie = (int) Math.floor(Double.parseDouble(a[1]));
                int numero = (int) Math.floor(Double.parseDouble(a[2]));
                int causale = (int) Math.floor(Double.parseDouble(a[5]));
                int magazzino = (int) Math.floor(Double.parseDouble(a[6]));
                String anno = a[3].substring(0,4);
                String mese = a[3].substring(4,6);
                String gg = a[3].substring(6,8);
                String data = anno+"-"+mese+"-"+gg;
                String tipo_mov = a[4];

                // Each link row refers to @id_oper, so the documents attach to the operation
                // inserted in this batch.
                FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA,
                        FXMLDocumentController.GLOBAL_SOTTOAZZ,
                        FXMLDocumentController.GLOBAL_ICQRF,
                        "@id_oper",
                        sigla,
                        serie+"",
                        numero+"",
                        data,
                        causale+"",
                        magazzino+"",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        tipo_mov,
                        FXMLDocumentController.GLOBAL_CODCOMM
                );
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;

            }


            // "ON" is passed together with the types, values and lengths, so the server receives
            // parameters for each statement.
            String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);

            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@" + strJson);

            // On success, the form is reset and the list reloaded. On failure, the documents
            // created by salva are deleted before the error is shown, so they do not remain
            // without an operation.
            if (data_select.contains("#ERR:") == false) {

                editText_prodotto1.setEditable(true);
                editText_prodotto2.setEditable(true);
                editText_prodotto3.setEditable(true);
                clearCampi();
                resetta();
                refreshLista();
                flag_modifica = false;
                FXMLDocumentController.toast.startToast("Operazione completata." , "SUCCESSO" , "SUCCESSO");

            }else{
                for (int i = 0; i < docsMX.size(); i++) {
                    String h[] = docsMX.get(i).trim().split("\\|");
                    FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                            new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
                }
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
            }


        }catch (IOException | URISyntaxException | JSONException ex){
            // Network, resource and parse failures show their message; the documents created by
            // salva are not deleted on this path.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.getMessage());
        }

    }

    
    /**
     * Deletes an operation after the user types PROCEDI. It deletes the documents linked in
     * c_movimenti_mx, reads the operation's sian id, code and date, and deletes the c_operazioni
     * row. When the operation had a sian id, it then inserts a row with tipo_oper "C" carrying the
     * same code, date and sian id. Every path returns false, so callers act on its messages rather
     * than on its result.
     */
    public boolean elimina(int id_delete) {
        int id_sian_deri = 0;
        String cod_oper_de = "";

        List<String> tipoSQL = new ArrayList<String>();
        List<String> strSQL = new ArrayList<String>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();

        String text = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;

        String strJson = "";

        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();

        // The trimmed text must equal PROCEDI exactly. Cancel gives an empty Optional, and the
        // method returns false with nothing changed.
        if (resultim.isPresent() && resultim.get().trim().trim().equals("PROCEDI")) {

            try {

                ArrayList<String> array1 = new ArrayList<String>();

                ArrayList<String> array2 = new ArrayList<String>();

                strSQL = new ArrayList<String>();
                tipoSQL = new ArrayList<String>();
                lastID = new ArrayList<Boolean>();

                strSQL = new ArrayList<String>();
                tipoSQL = new ArrayList<String>();
                lastID = new ArrayList<Boolean>();

                lastID.add(false);
                strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx "
                        + " WHERE id_oper="
                        + id_delete);
                tipoSQL.add("select");
                strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (!data_select.contains("#ERR:")) {
                    // "[]" means no linked documents, so the external delete is skipped.
                    if (!data_select.equals("[]")) {
                        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                        int[] mx_num = new int[arrayJson.length()];
                        String[] mx_data = new String[arrayJson.length()];
                        String[] mx_cod_cli = new String[arrayJson.length()];
                        String[] mx_sigla = new String[arrayJson.length()];
                        int[] mx_ser = new int[arrayJson.length()];
                        int[] mx_mag = new int[arrayJson.length()];
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                mx_sigla[i] = rec.getString("mx_doc_sigla");
                                // Dashes are removed, so the date reaches deleteDocMexal in
                                // yyyymmdd form.
                                mx_data[i] = rec.getString("mx_doc_data").replace("-", "");
                                mx_mag[i] = rec.getInt("mx_doc_magazzino");
                                mx_num[i] = rec.getInt("mx_doc_num");
                                mx_ser[i] = rec.getInt("mx_doc_ser");
                                mx_cod_cli[i] = rec.getString("mx_doc_clifor");
                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                return false;
                            }
                        }  // end for i

                        // All linked documents are passed in one call, as parallel arrays indexed
                        // by record.
                        String err = FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num, mx_data, mx_cod_cli);
                        // A document that is already missing counts as deleted. Any other answer
                        // without "#OK:" is only a warning, and the deletion goes on.
                        if (!err.contains("#OK:") && !err.toUpperCase().contains("DOCUMENTO NON TROVATO")) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "", err);
                        }
                    }  // end if !=0

                    String data_oper = "";

                    strSQL = new ArrayList<String>();
                    tipoSQL = new ArrayList<String>();
                    lastID = new ArrayList<Boolean>();
                    // no lastID  !!
                    lastID.add(false);
                    // The stored code and date are read so that the row inserted below can repeat
                    // them.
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
                                cod_oper_de = rec.getString("cod_oper");  // VALORE DA MANDARE PER EVENTUALE OPERAZIONE DERIVATA
                                data_oper = rec.getString("data_oper");
                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                return false;
                            }
                        }

                        int id_mov_ = 0;

                        strSQL = new ArrayList<String>();
                        tipoSQL = new ArrayList<String>();
                        lastID = new ArrayList<Boolean>();
                        // no lastID  !!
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

                            int iterator = 0;

                            strSQL = new ArrayList<String>();
                            tipoSQL = new ArrayList<String>();
                            lastID = new ArrayList<Boolean>();
                            lenghtBidimensionalArray = new ArrayList<Integer>();

                            // One array row per statement: either the DELETE alone, or the DELETE
                            // followed by the insert of the row that keeps the sian id.
                            if (id_sian_deri > 0) {
                                tipo_ins = new String[2][14];  // 14 SAREBBE NUM CAMPI MASSIMO
                                valore = new String[2][14];
                            } else {
                                // solo cancellazione
                                tipo_ins = new String[1][14];
                                valore = new String[1][14];
                            }

                            lastID.add(false);
                            strSQL.add("DELETE FROM c_operazioni WHERE id="
                                    + id_delete);
                            tipoSQL.add("delete");
                            lenghtBidimensionalArray.add(0);
                            tipo_ins[iterator][0] = "";
                            valore[iterator][0] = "";
                            iterator++;

                            lastID.add(false);
                            if (id_sian_deri > 0) {
                                // Fourteen placeholders match the fourteen types and values set
                                // below, in the same order.
                                strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id)"
                                        + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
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

                                // The removed operation's code is repeated in the new row.
                                valore[iterator][2] = cod_oper_de;  // VALORE DA MANDARE PER EVENTUALE OPERAZIONE DERIVATA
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

                            strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                            if (!data_select.contains("#ERR:")) {
                                // The form is cleared here, and btnEliminaMovimento clears it and
                                // reloads the list again afterwards.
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
        } else {
            // password errata (o cancel)       
            return false;
        }
    }

    /**
     * Opens the product search when editText_prodotto3 changes from empty to a single character,
     * passing that character and a filter on stato fisico and category. A chosen code is written
     * into the field, which fires this listener again with longer text that is ignored; a cancel
     * clears the field and unlocks it.
     */
    private void handleProdotto3Input(ObservableValue observable, String oldValue, String newValue) {

        try {

            // Text set by code, such as the codes loaded by modifica, opens the dialog only if it
            // is exactly one character long.
            if (!newValue.equals("")) {
                if (newValue.length() == 1) {
                    String idSearch = editText_prodotto3.getText().trim();
                    FXMLLoader loader;
                    loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Prodotto");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchProdottoPool controller = loader.getController();
                    controller.setSearch(newValue, " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=1) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=23))",
                            "");
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();

                    // Read after the modal dialog closes; an empty code means no product was
                    // chosen.
                    String codice = controller.getCodice();
                    String descr = controller.getDesString();
                    String attoCert = controller.getAttoCert();
                    String anno = controller.getAnno();
                    String capacita = String.valueOf(controller.getCapacita());
                    String ID = controller.getID();
                    if (!codice.equals("")) {
                        editText_prodottodescr3.setText(descr);
                        editText_prodotto3.setText(codice);
                        // Locking the field keeps the chosen code from being edited by hand.
                        editText_prodotto3.setEditable(false);
                    } else {
                        editText_prodottodescr3.setText("");
                        editText_prodotto3.setText("");
                        editText_prodotto3.setEditable(true);
                    }

                    stage.close();
                }
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * The same flow for the second discharged product, with a different category filter; with
     * vessel management on, ">0" is also passed to the search.
     */
    private void handleProdotto2Input(ObservableValue observable, String oldValue, String newValue) {

        try {

            if (!newValue.equals("")) {
                if (newValue.length() == 1) {
                    String idSearch = editText_prodotto2.getText().trim();
                    FXMLLoader loader;
                    loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Prodotto");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchProdottoPool controller = loader.getController();
                    if (GESTIONE_VASCHE) {
                        controller.setSearch(newValue, " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=9) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=102) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=11) )",
                                ">0");
                    } else {
                        controller.setSearch(newValue, " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=9) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=102) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=11) )",
                                "");
                    }
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();

                    String codice = controller.getCodice();
                    String descr = controller.getDesString();
                    String attoCert = controller.getAttoCert();
                    String stato_fisico = controller.getStatoFisico();
                    String anno = controller.getAnno();
                    String capacita = String.valueOf(controller.getCapacita());
                    String ID = controller.getID();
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
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * The same flow for the first discharged product. Its two filters list the same categories in
     * a different order and differ only in the ">0" passed when vessel management is on.
     */
    private void handleProdotto1Input(ObservableValue observable, String oldValue, String newValue) {

        try {

            if (!newValue.equals("")) {
                if (newValue.length() == 1) {
                    String idSearch = editText_prodotto1.getText().trim();
                    FXMLLoader loader;
                    loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Prodotto");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchProdottoPool controller = loader.getController();
                    if (GESTIONE_VASCHE) {
                        controller.setSearch(newValue, " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=1) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=23))",
                                ">0");
                    } else {
                        controller.setSearch(newValue, " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=1) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=23))",
                                "");
                    }
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();

                    String codice = controller.getCodice();
                    String descr = controller.getDesString();
                    String attoCert = controller.getAttoCert();
                    String anno = controller.getAnno();
                    String capacita = String.valueOf(controller.getCapacita());
                    String ID = controller.getID();
                    if (!codice.equals("")) {
                        editText_prodottodescr1.setText(descr);
                        editText_prodotto1.setText(codice);
                        editText_prodotto1.setEditable(false);
                    } else {
                        editText_prodottodescr1.setText("");
                        editText_prodotto1.setText("");
                        editText_prodotto1.setEditable(true);
                    }

                    stage.close();
                }
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }
}
