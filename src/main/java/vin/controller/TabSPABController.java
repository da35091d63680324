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
 * Controller for the SPAB tab. It holds five pool tables (1, 3 and 4 are scarico, 5 is carico, 2
 * has its product in text fields) plus the operations table, and opens the product registry tab
 * for the product shown in tables 2 or 5.
 */
public class TabSPABController implements Initializable {

    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_4 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_5 = FXCollections.observableArrayList();
    
    ObservableList<CertificazioneComboBox> items = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_esoneroderoga = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();

    
    /**
     * Built once when the controller is created, from the global values current at that moment. A
     * later change of company or office does not update it, so the tab keys below stay tied to the
     * values at creation.
     */
    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ+FXMLDocumentController.GLOBAL_ICQRF+FXMLDocumentController.GLOBAL_CODCOMM;
    List<String> docsMX = null;
    int idRowSelected = 0;
    
    @FXML public Label label_Sian;
    @FXML private AnchorPane anchormaster;
    @FXML public CheckBox check_idSian;
    
    //TABELLA 1
    @FXML public TableView<ColumnTablePoolCompleta> table_scarico1;
    @FXML public TableColumn<ColumnTablePoolCompleta,Integer> column_id1;
    @FXML private TableColumn<ColumnTablePoolCompleta,Boolean> column_invio1;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_prodotto1;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_prodottodescr1;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_codiceVasca1;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_giacenza1;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_capacita1;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_residuo1;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_percigp1;    
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_titoloalcoltot1;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_titoloalcolpot1;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_titoloalcoleff1;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_qtaL1;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_qtaKg1;
    
    @FXML public DatePicker dtp_data;
    @FXML public ComboBox<CodiceDescrizione> cmbx_esoneroderoga; 
    @FXML public DatePicker dtp_datadocgiust;
    @FXML public TextField editText_numdocgiust;
    @FXML public TextArea note;
    
    
    //TABELLA2 
    @FXML public TextField editText_prodotto2;
    @FXML public TextField editText_prodottodescr2;
    @FXML public TextField editText_titoloalcoltot2;
    @FXML private TableView<ColumnTablePoolCompleta> table_scarico2;
    @FXML private TableColumn<ColumnTablePoolCompleta,Integer> column_id2;
    @FXML private TableColumn<ColumnTablePoolCompleta,Boolean> column_invio2;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_codiceVasca2;
    
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_capacita2;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_descrVasca2;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_giacenza2;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_residuo2;
    
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_qtaL2;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_qtaKg2;
    
    //TABELLA 3
    @FXML private TableView<ColumnTablePoolCompleta> table_scarico3;
    @FXML private TableColumn<ColumnTablePoolCompleta,Integer> column_id3;
    @FXML private TableColumn<ColumnTablePoolCompleta,Boolean> column_invio3;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_prodotto3;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_prodottodescr3;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_codiceVasca3;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_capacita3;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_giacenza3;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_residuo3;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_titoloalcolpot3;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_qtaL3;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_qtaKg3;
    
    //TABELLA 4
    @FXML private TableView<ColumnTablePoolCompleta> table_scarico4;
    @FXML private TableColumn<ColumnTablePoolCompleta,Integer> column_id4;
    @FXML private TableColumn<ColumnTablePoolCompleta,Boolean> column_invio4;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_prodotto4;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_prodottodescr4;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_capacita4;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_codiceVasca4;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_giacenza4;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_residuo4;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_percigp4;    
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_titoloalcoltot4;    
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_qtaL4;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_qtaKg4;
    
    //TABELLA 5
    @FXML public TextField editText_prodotto5;
    @FXML public TextField editText_prodottodescr5;
    @FXML public TextField editText_percigp5;
    @FXML public TextField editText_titoloalcoltot5;
    @FXML public TextField editText_titoloalcolpot5;
    @FXML public TextField editText_titoloalcoleff5;
    @FXML public ComboBox<CodiceDescrizione> cmbx_tenorezucchero5;
    @FXML public TableView<ColumnTablePoolCompleta> table_carico5;
    @FXML private TableColumn<ColumnTablePoolCompleta,Integer> column_id5;
    @FXML private TableColumn<ColumnTablePoolCompleta,Boolean> column_invio5;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_codiceVasca5;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_descrVasca5;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_giacenza5;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_capacita5;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_residuo5;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_qtaL5;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_qtaKg5;
        

    
    //####### TABELLA FORNITURE E OPERAZIONI ########################
    @FXML public TableView<ColumnTableOperazioniCantina> table_operazioni; 
    @FXML TableColumn<ColumnTableOperazioniCantina,Boolean> checked; 
    @FXML TableColumn<ColumnTableOperazioniCantina,Integer> column_id;
    @FXML TableColumn<ColumnTableOperazioniCantina,Integer> column_progressivo;
    @FXML TableColumn<ColumnTableOperazioniCantina,String> column_data;
    @FXML TableColumn<ColumnTableOperazioniCantina,String> column_operazione; 
    @FXML TableColumn<ColumnTableOperazioniCantina,String> column_codicetipovino; 
    @FXML TableColumn<ColumnTableOperazioniCantina,Double> column_qta;
    public boolean flag_modifica = false;
    
    /**
     * Turns on the stock check in scaricoControlloKg. While it is false, any quantity is accepted.
     */
    boolean GESTIONE_VASCHE = false;
    /**
     * When true, Kg worked out from a litre edit is rounded up by RoundUpCeiling. Kg typed in
     * directly is not rounded.
     */
    boolean KG_ROUNDUP = false;
    
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
    boolean controlIfChangeDate = false;
    
      
    /**
     * Opens the product registry tab on the product in field 5. An empty field does nothing. Only
     * one registry tab exists per chiave, tracked in NavigatorICQRFController.openTabs.
     */
    @FXML
    void btnActionModificaProdotto5(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = this.editText_prodotto5.getText();
        if (!prodotto.equals("")) {
            //Controlla se la tab è già aperta.
            Tab oldSelectedTab = NavigatorICQRFController.openTabs.get(chiave+"AnagProdotti.fxml");
            if (oldSelectedTab != null) {//TAB GIà APERTA
                // An open tab gets a freshly loaded view, so any unsaved edits in it are replaced
                // by the new product.
                FXMLLoader loadingAnim = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                final Parent root = (Parent) loadingAnim.load();
                oldSelectedTab.setContent(root);

                AnagProdottiController ClassController = (AnagProdottiController)loadingAnim.getController();                
                ClassController.setProdottoModificaOperazione(prodotto);

                TabPane tabPane = oldSelectedTab.getTabPane();
                tabPane.getSelectionModel().select(oldSelectedTab);

            } else {//Tab non aperta
                FXMLLoader loadingAnim = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                final Parent root = (Parent) loadingAnim.load();
                AnagProdottiController ClassController = (AnagProdottiController)loadingAnim.getController();                
                ClassController.setProdottoModificaOperazione(prodotto);

                final Tab nuova_tab = new Tab("ANAGRAFICA PRODOTTI");
                nuova_tab.setContent(root);

                // This assumes anchormaster sits exactly two levels below the TabPane. Changing
                // the nesting in the FXML breaks this cast.
                TabPane tabPane = (TabPane) anchormaster.getParent().getParent();
                tabPane.getTabs().add(nuova_tab);
                tabPane.getSelectionModel().select(nuova_tab);
                // The tab is registered before the close handler is attached. The handler removes
                // this key, so the next click builds a new tab instead of finding a closed one.
                NavigatorICQRFController.openTabs.put(chiave+"AnagProdotti.fxml", nuova_tab);

                nuova_tab.setOnClosed(new EventHandler<Event>() {
                    @Override
                    public void handle(Event arg0) {
                        NavigatorICQRFController.openTabs.remove(chiave+"AnagProdotti.fxml");
                    }
                });
            }
        }
    }

    /**
     * Same flow as btnActionModificaProdotto5, but it takes the product from field 2.
     */
    @FXML
    void btnActionModificaProdotto2(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = this.editText_prodotto2.getText();
        if (!prodotto.equals("")) {
            //Controlla se la tab è già aperta.
            Tab oldSelectedTab = NavigatorICQRFController.openTabs.get(chiave+"AnagProdotti.fxml");
            if (oldSelectedTab != null) {//TAB GIà APERTA
                FXMLLoader loadingAnim = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                final Parent root = (Parent) loadingAnim.load();
                oldSelectedTab.setContent(root);

                AnagProdottiController ClassController = (AnagProdottiController)loadingAnim.getController();                
                ClassController.setProdottoModificaOperazione(prodotto);

                TabPane tabPane = oldSelectedTab.getTabPane();
                tabPane.getSelectionModel().select(oldSelectedTab);

            } else {//Tab non aperta
                FXMLLoader loadingAnim = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                final Parent root = (Parent) loadingAnim.load();
                AnagProdottiController ClassController = (AnagProdottiController)loadingAnim.getController();                
                ClassController.setProdottoModificaOperazione(prodotto);

                final Tab nuova_tab = new Tab("ANAGRAFICA PRODOTTI");
                nuova_tab.setContent(root);

                TabPane tabPane = (TabPane) anchormaster.getParent().getParent();
                tabPane.getTabs().add(nuova_tab);
                tabPane.getSelectionModel().select(nuova_tab);
                NavigatorICQRFController.openTabs.put(chiave+"AnagProdotti.fxml", nuova_tab);

                nuova_tab.setOnClosed(new EventHandler<Event>() {
                    @Override
                    public void handle(Event arg0) {
                        NavigatorICQRFController.openTabs.remove(chiave+"AnagProdotti.fxml");
                    }
                });
            }
        }
    }
    
    /**
     * Converts the edited quantity between Kg and litres using the product's
     * volumetric mass and checks it against the stock of the vessel.
     */
    public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) throws JSONException {        
        ColumnTablePoolCompleta riga = event.getRowValue();
        double giacenza = riga.getColumn_giacenza();
        
        String NomeText = event.getTableColumn().getText();
        int id_vaso = riga.getColumn_id();
        // This is looked up before any branch, so it runs even when flag_modifica or
        // GESTIONE_VASCHE later make it unused.
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        String sian = "";
        String prodotto = riga.getColumn_prodotto();
        String categoria = "";
        String um = "";
        String error = "";
        double massa = 0;
        
        // With an empty product, um stays "" and massa stays 0. The quantity then maps 1:1, and
        // the stock check below is skipped because um is neither kg nor l.
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0;
            // If the lookup returns an "#ERR" string, massa stays 0 and the conversion falls back
            // to 1:1.
            if (!sian.contains("#ERR")) {
                JSONArray data = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                // When the array has several entries, the last sian_massa_volumica wins.
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }
        double Kg = 0;
        double Litri = 0;
        if (NomeText.toLowerCase().contains("kg")) {
            Kg = (double) event.getNewValue();            
            // Conversion only happens when the category unit is kg and massa is positive.
            // Otherwise Kg and litres are equal.
            if (um.toLowerCase().equals("kg") && massa > 0) {               
                // A massa of 99 or more is not divided and leaves the value 1:1. For example, 100
                // Kg with massa 0.98 gives 100 / 0.98 = 102.0408, rounded to 102.041 L.
                if (massa < 99) {
                    Litri = FXMLDocumentController.util.MyMathRound(Kg/massa, 3);
                } else 
                    Litri = Kg;
            } else
                Litri = Kg;
            
        } else {
            Litri = (double) event.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0) {
                // For example, 100 L with massa 0.98 gives 98.000 Kg. With massa 99 or more, Kg
                // equals litres.
                if (massa < 99) {
                    Kg = FXMLDocumentController.util.MyMathRound(Litri*massa, 3);
                } else 
                    Kg = Litri;                
            } else
                Kg = Litri;
        }
        
        // When editing an existing operation, the stock check is skipped entirely.
        if (flag_modifica) {
           ColumnTablePoolCompleta tableRow2 = event.getTableView().getItems().get(event.getTablePosition().getRow());
           tableRow2.setColumn_qtaKg((Double) event.getNewValue());
        } else {
            if (GESTIONE_VASCHE) {
                // Vessels that belong to a group are not checked against their stock.
                if (flg_gruppoVaso) {
                    ColumnTablePoolCompleta tableRow2 = event.getTableView().getItems().get(event.getTablePosition().getRow());
                    tableRow2.setColumn_qtaKg((Double) event.getNewValue());
                } else {
                    // The check applies only when litres are meaningful: a kg product with a known
                    // massa, or a litre product.
                    if (um.toLowerCase().equals("kg") && massa > 0  || um.toLowerCase().equals("l")) {
                        double dGiacenza = (double)giacenza;
                        // The comparison is always in litres against giacenza, whichever column
                        // was edited. A quantity equal to the stock is allowed.
                        if (Litri<=dGiacenza) {
                            ColumnTablePoolCompleta tableRow2 = event.getTableView().getItems().get(event.getTablePosition().getRow());
                            tableRow2.setColumn_qtaKg((Double) event.getNewValue());
                        } else {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                            // On rejection nothing is written to the row. The paired column keeps
                            // its previous value, and the toast is the only feedback.
                            return;
                        }
                    } else {
                        // A product whose unit is neither kg nor l is accepted without a stock
                        // check.
                        ColumnTablePoolCompleta tableRow2 = event.getTableView().getItems().get(event.getTablePosition().getRow());
                        tableRow2.setColumn_qtaKg((Double) event.getNewValue());
                    }
                }
            } else {
                ColumnTablePoolCompleta tableRow2 = event.getTableView().getItems().get(event.getTablePosition().getRow());
                tableRow2.setColumn_qtaKg((Double) event.getNewValue());
            }
        }
                
        // This fills the other column. For a Kg edit, qtaKg already holds the typed value and qtaL
        // gets the derived litres. For a litre edit, qtaKg was set to the typed litres above and
        // is now replaced by the converted Kg.
        if (NomeText.toLowerCase().contains("kg")) {
            riga.setColumn_qtaL( Litri );
        } else {
            // Rounding applies after conversion and only on this path. For example, a derived
            // 98.000 Kg is passed to RoundUpCeiling before it is stored.
            if (KG_ROUNDUP) {
                Kg = FXMLDocumentController.util.RoundUpCeiling(Kg);
            }
            riga.setColumn_qtaKg( Kg );            
        }
    }
   
}
