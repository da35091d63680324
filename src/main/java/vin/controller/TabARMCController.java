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

/**
 * Controller of the tab that handles pool tables of tanks and the list of cellar operations. It
 * converts quantities between kilograms and litres using the density of the product.
 */
public class TabARMCController implements Initializable {
    
    /**
     * The key joins the global company, sub-company, ICQRF and commercial codes, as read when this
     * controller is created. Tabs opened from here are registered under this key plus the view
     * file name, so they are reused only within the same context.
     */
    String chiave                                                    = FXMLDocumentController.GLOBAL_AZIENDA+ FXMLDocumentController.GLOBAL_SOTTOAZZ+ FXMLDocumentController.GLOBAL_ICQRF+ FXMLDocumentController.GLOBAL_CODCOMM;
    
    
    ObservableList<ColumnTablePoolCompleta> lista_1                  = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2                  = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3                  = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_4                  = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_5                  = FXCollections.observableArrayList();
    ObservableList<CertificazioneComboBox> items                     = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_metodope                 = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_tenorezucchero           = FXCollections.observableArrayList();
    
    List<String> docsMX                                              = null;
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
     * When true, an existing operation is being edited and the stock check on quantities is
     * skipped.
     */
    public boolean flag_modifica                                 = false;
    
    
    /**
     * Turns on the check that an outgoing quantity does not exceed the stock of the tank.
     */
    boolean GESTIONE_VASCHE          = false;
    /**
     * When true, kilograms derived from litres are rounded up with RoundUpCeiling.
     */
    boolean KG_ROUNDUP               = false;
    
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni  = FXCollections.observableArrayList();
    
    Integer  WBS_SHOW_LISTE_OPERAZIONI   = 0;
    
    boolean controlIfChangeDate                                  = false;
    
    /**
     * Opens the product registry for the product in the third field. If a registry tab for this
     * context is already open, its content is reloaded and that tab is selected. Otherwise a new
     * tab is added next to this one. An empty code does nothing.
     */
    @FXML void btnActionModificaProdotto3(ActionEvent event)throws IOException, URISyntaxException {
        String prodotto=editText_prodotto3.getText();
        if (!prodotto.equals("")){
            Tab openTab = NavigatorICQRFController.openTabs.get(chiave+"AnagProdotti.fxml");
            if (openTab != null) {
                FXMLLoader loader=new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                // Loading the view again gives a fresh controller, so the product to edit is
                // passed to the new controller after the load.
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
                // This assumes that two levels above the root pane of this view there is the
                // TabPane that holds the tabs.
                TabPane pane= (TabPane) anchormaster.getParent().getParent();
                pane.getTabs().add(newTab);
                pane.getSelectionModel().select(newTab);
                // The tab is registered so that later clicks reuse it instead of opening a copy.
                NavigatorICQRFController.openTabs.put(chiave+"AnagProdotti.fxml", newTab);
                newTab.setOnClosed(new EventHandler<Event>() {
                    @Override
                    public void handle(Event t) {
                        // When the tab is closed its entry is removed, so the next click creates a
                        // new tab.
                        NavigatorICQRFController.openTabs.remove(chiave+"AnagProdotti.fxml");
                    }
                });
            }
        }
    }
    /**
     * Same as btnActionModificaProdotto3, for the product in the first field.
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
     * Same as btnActionModificaProdotto3, for the product in the second field.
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
     * Handles an edit in a quantity cell of a pool table and keeps the kilogram and litre values
     * of the row in step. The column title decides the direction: any title containing "kg", in
     * any case, is read as kilograms, every other title as litres.
     */
    public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) throws JSONException{
        ColumnTablePoolCompleta row=event.getRowValue();
        double giacenza=row.getColumn_giacenza();
        String nomeColonna = event.getTableColumn().getText();
        int id_vaso=row.getColumn_id();
        // Tanks flagged as grouped are never checked against their stock in the branch below.
        boolean flg_gruppoVaso=FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        
        String prodotto=row.getColumn_prodotto();
        String sian="";
        String categoria="";
        String um="";
        String error="";
        double massa=0;
        // An empty product code skips all lookups, so the unit stays "" and the density stays 0.
        if (!prodotto.equals("")){
            sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa=0;
            // A lookup result containing "#ERR" leaves the density at 0, so the quantities are
            // copied one to one below. When the array has several entries, the density of the last
            // one wins.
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
        
        if (nomeColonna.toLowerCase().contains("kg")){
            qtaKg=event.getNewValue();
            if (um.toLowerCase().equals("kg") && massa>0){
                // values of 99 or more are not treated as a density
                if (massa<99){
                    // Kilograms to litres, rounded to 3 decimals. For example 100 kg with a
                    // density of 1.25 gives 80.000 L.
                    qtaL=FXMLDocumentController.util.MyMathRound(qtaKg/massa,3);
                } else qtaL=qtaKg;
            } else {
                // Without a positive density, or when the unit of measure is not kg, the two
                // quantities are kept equal.
                qtaL=qtaKg;
            }
        } else {
            qtaL=event.getNewValue();
            if (um.toLowerCase().equals("kg") && massa>0){
                if (massa<99){
                    // Litres to kilograms, rounded to 3 decimals. For example 80 L with a density
                    // of 1.25 gives 100.000 kg.
                    qtaKg=FXMLDocumentController.util.MyMathRound(qtaL*massa, 3);
                } else qtaKg=qtaL;
            } else {
                qtaKg=qtaL;
            }
        }
        
        // The stock check runs only when tank management is on, the tank is not part of a group,
        // the operation is not being edited, and the unit is either litres or kilograms with a
        // known density. In every other case the value is stored without a check.
        if (!flag_modifica){
            if (GESTIONE_VASCHE){
                if (!flg_gruppoVaso){
                    if ((um.toLowerCase().equals("kg") && massa>0) || (um.toLowerCase().equals("l"))){
                        double giacenzaValue=giacenza;
                        // The check compares litres, so a value entered in kilograms is compared
                        // after conversion. Equal to the stock is allowed.
                        if (qtaL<=giacenzaValue){
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaKg((Double)event.getNewValue());
                        } else {
                            error="La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                            // Returning here leaves both quantities of the row as they were before
                            // the edit.
                            return;
                        }
                    } else {
                        (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaKg((Double)event.getNewValue());
                    }            
                } else {
                    (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaKg((Double)event.getNewValue());
                }
            } else {
                (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaKg((Double)event.getNewValue());
            }
        } else {
            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaKg((Double)event.getNewValue());
        }
        // Only the quantity that was not typed is written back here, so the typed value keeps its
        // exact input.
        if (nomeColonna.toLowerCase().contains("kg")){
            row.setColumn_qtaL(qtaL);
        } else {
            // When rounding up is enabled, it applies only to kilograms derived from litres.
            // Kilograms typed directly are left as entered.
            if (KG_ROUNDUP) qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            row.setColumn_qtaKg(qtaKg);
        }
    }
    /**
     * Same conversion and stock check as scaricoControlloKg, but the accepted value is written to
     * the litre field of the row.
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
                        // The stock here is compared in litres as well. An edit that exceeds it
                        // shows an error toast and changes nothing.
                        if (qtaL<=giacenzaValue){
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaL((Double)event.getNewValue());
                        } else {
                            error="La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                            return;
                        }
                    } else {
                        (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaL((Double)event.getNewValue());
                    }            
                } else {
                    (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaL((Double)event.getNewValue());
                }
            } else {
                (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaL((Double)event.getNewValue());
            }  
        } else {
            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaL((Double)event.getNewValue());
        }
        // After the accepted value is stored, the other unit is filled from the conversion above.
        if (nomeColonna.toLowerCase().contains("kg")){
            row.setColumn_qtaL(qtaL);
        } else {
            if (KG_ROUNDUP) qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            row.setColumn_qtaKg(qtaKg);
        }
    }
}
