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
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.SingleSelectionModel;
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
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;

public class TabACETController implements Initializable {

    @FXML
    private AnchorPane anchormaster;

    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_4 = FXCollections.observableArrayList();

    
    ObservableList<CodiceDescrizione> lista_esoneroderoga = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList();

    /**
     * Starts as null. Any use must check for that first.
     */
    List<String> docsMX = null;

  
    int idRowSelected = 0;


    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;

   
    /**
     * Starts false. Nothing in this class changes it.
     */
    boolean controlIfChangeDate = false;

    /**
     * Opens the product registry tab for the code in editText_prodotto3, or reloads it. An empty
     * code does nothing.
     */
    @FXML
    void btnActionModificaProdotto3(ActionEvent event) throws IOException, URISyntaxException {
        
        String prodotto = editText_prodotto3.getText();
        
        if (!prodotto.equals("")){
            
            // The open-tab map is keyed by the company/commission prefix in chiave plus the view
            // file name. This lets each context keep at most one registry tab.
            Tab er = NavigatorICQRFController.openTabs.get(chiave+"AnagProdotti.fxml");
        
            if (er != null) {
                
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                // An already open tab gets a fresh view load, so any unsaved state in it is
                // replaced by the selected product.
                er.setContent((Node) loader.load());
                AnagProdottiController controller = (AnagProdottiController) loader.getController();

                controller.setProdottoModificaOperazione(prodotto);
                   
                TabPane node = er.getTabPane();
                SingleSelectionModel<Tab> selectionModel = node.getSelectionModel();
                selectionModel.select(er);
                
            } else {
                
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent pa = (Parent) loader.load();
                     
                AnagProdottiController controller = (AnagProdottiController) loader.getController();
                
                controller.setProdottoModificaOperazione(prodotto);
                
                Tab tabe = new Tab("ANAGRAFICA PRODOTTI");
                tabe.setContent(pa);
                // Assumes this view sits two levels below a TabPane, with anchormaster inside the
                // tab content. Changing that nesting in the FXML breaks this cast.
                TabPane pane = (TabPane) anchormaster.getParent().getParent();    
                pane.getTabs().add(tabe);
                pane.getSelectionModel().select(tabe);
                
                // The tab is registered before its close handler is set. The handler removes the
                // same key, so a closed tab is reopened by the next click rather than reused.
                NavigatorICQRFController.openTabs.put(chiave+"AnagProdotti.fxml", tabe);

                tabe.setOnClosed(new EventHandler<Event>() {
                @Override
                public void handle(Event t) {
                    NavigatorICQRFController.openTabs.remove(chiave+"AnagProdotti.fxml");          
                }});
                
            }
            
        }
        
    }


    /**
     * Same behaviour as btnActionModificaProdotto3, driven by editText_prodotto4.
     */
    @FXML
    void btnActionModificaProdotto4(ActionEvent event) throws IOException, URISyntaxException {
         
        String prodotto = editText_prodotto4.getText();
        
        if (!prodotto.equals("")){
            
            Tab er = NavigatorICQRFController.openTabs.get(chiave+"AnagProdotti.fxml");
        
            if (er != null) {
                
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                er.setContent((Node) loader.load());
                AnagProdottiController controller = (AnagProdottiController) loader.getController();

                controller.setProdottoModificaOperazione(prodotto);
                   
                TabPane node = er.getTabPane();
                SingleSelectionModel<Tab> selectionModel = node.getSelectionModel();
                selectionModel.select(er);
                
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
                
                NavigatorICQRFController.openTabs.put(chiave+"AnagProdotti.fxml", tabe);

                tabe.setOnClosed(new EventHandler<Event>() {
                @Override
                public void handle(Event t) {
                    NavigatorICQRFController.openTabs.remove(chiave+"AnagProdotti.fxml");          
                }});
                
            }
            
        }

    }
    

    /**
     * Same behaviour as btnActionModificaProdotto3, driven by editText_prodotto2.
     */
    @FXML
    void btnActionModificaProdotto2(ActionEvent event) throws IOException, URISyntaxException { 
        
        String prodotto = editText_prodotto2.getText();
        
        if (!prodotto.equals("")){
            
            Tab er = NavigatorICQRFController.openTabs.get(chiave+"AnagProdotti.fxml");
        
            if (er != null) {
                
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                er.setContent((Node) loader.load());
                AnagProdottiController controller = (AnagProdottiController) loader.getController();

                controller.setProdottoModificaOperazione(prodotto);
                   
                TabPane node = er.getTabPane();
                SingleSelectionModel<Tab> selectionModel = node.getSelectionModel();
                selectionModel.select(er);
                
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
                
                NavigatorICQRFController.openTabs.put(chiave+"AnagProdotti.fxml", tabe);

                tabe.setOnClosed(new EventHandler<Event>() {
                @Override
                public void handle(Event t) {
                    NavigatorICQRFController.openTabs.remove(chiave+"AnagProdotti.fxml");          
                }});
                
            }
            
        }
       
    }

   
    @FXML
    public Label label_Sian;
    @FXML
    public CheckBox check_idSian;
    @FXML
    public DatePicker dtp_data;
    @FXML
    public TextArea note;

    /*
    ----------------------------------------------------------------------------  2 Scarico nella Vasca 1
     */
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodotto1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr1;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca1;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrvasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacitavasca1;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita1;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleff1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_gradoacidita1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_montegradi;

    @FXML 
    private TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_tenorezucchero1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg1;

    /*
    ----------------------------------------------------------------------------  3 Scarico nella Vasca 2
     */
    @FXML
    private VBox vbox_tablemosto2;

    @FXML
    public TextField editText_prodotto2;
    
    @FXML
    public TextField editText_prodottodescrizione2;
    
    /*
    ----------------------------------------------------------------------------  4 Scarico nella Vasca 3
     */
    @FXML
    public TextField editText_prodotto3;
    @FXML
    public TextField editText_prodottodescrizione3;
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
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuovasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaL3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaKg3;

    /*
    ----------------------------------------------------------------------------  5 Vasca 4 Totale (A+C+ET+T)
     */
    @FXML
    public TextField editText_prodotto4;
    @FXML
    public TextField editText_prodottodescrizione4;
    @FXML
    public TextField editText_titolo_alcol_pot4;
    @FXML
    public TextField editText_titolo_alcol_eff4;
    @FXML
    public TextField editText_montegradi4;
    @FXML
    public TextField editText_gradoacidita4;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrizionevasca4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_giacenzavasca4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_residuovasca4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaL4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaKg4;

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
     * When true, quantity edits skip the giacenza limit entirely.
     */
    public boolean flag_modifica = false;
    /**
     * Enables the giacenza limit on quantity edits for tanks that are not grouped.
     */
    boolean GESTIONE_VASCHE = false;
    /**
     * When true, kilograms derived from litres are rounded up with RoundUpCeiling.
     */
    boolean KG_ROUNDUP = false;
    
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    
    /**
     * Built once, when the controller is created, from the global selections in effect at that
     * moment. A later change to those globals does not change the keys this controller uses.
     */
    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;

    /**
     * Handles an edit on a quantity cell of a tank row. The edited column's header text decides
     * the direction: a header containing "kg" is read as kilograms and litres are derived, any
     * other header as litres with kilograms derived. The same edited value is first written to the
     * row's kg field, and then the derived side is written. On a rejected edit the method returns
     * before writing, so the row keeps its earlier quantities.
     */
    public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException{
                
        ColumnTablePoolCompleta d = (ColumnTablePoolCompleta) t.getRowValue();        
        double giacenza = d.getColumn_giacenza();
        
        String nomeColonna = t.getTableColumn().getText();   
        
        int id_vaso = d.getColumn_id();       
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        
        String prodotto = d.getColumn_prodotto();
        
        String sian = "", categoria = "", um= "", error = "";
        double massa = 0d;
        
        // An empty product code skips every lookup. um then stays "" and massa stays 0, so the
        // giacenza check below is also skipped.
        if (!prodotto.equals("")){
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            
            massa = 0d;
            
            // The lookup result is parsed as a JSON array only when it carries no "#ERR" marker.
            // Otherwise massa stays 0 and quantities are copied one to one.
            if (!sian.contains("#ERR")){
            
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                   
                // When the array holds more than one object, each one overwrites massa, so the
                // last entry's sian_massa_volumica is the one used. An empty array leaves massa at
                // 0, which turns conversion off below.
                for(int i=0; i<ar.length();i++){
                   JSONObject obj = ar.getJSONObject(i);  
                   massa = obj.getDouble("sian_massa_volumica");
                }
            
            }
            
        }
        
        
        double qtaKg = 0d;
        double qtaL = 0d;
        
        // The direction test uses the column header, not the column object, so renaming a column's
        // header text in the view changes which quantity is treated as the input.
        if (nomeColonna.toLowerCase().contains("kg")){
            
            qtaKg = (double) t.getNewValue();
            
            // A conversion happens only when the product's unit is "kg" and a positive massa was
            // read. With no product, a failed lookup or any other unit, litres and kilograms are
            // set equal. Example: 100 kg with massa 1.25 gives 80.000 L.
            if (um.toLowerCase().equals("kg") && (massa > 0d)){
            
                // A massa of 99 or more is not used as a factor, and the quantity is copied
                // unchanged.
                if (massa < 99d){
                    qtaL = FXMLDocumentController.util.MyMathRound(qtaKg/massa,3);
                } else {
                    qtaL = qtaKg;
                }
                
            } else {
            
                qtaL = qtaKg;

            }
            
        } else {
            
            qtaL = (double) t.getNewValue();
            
            if (um.toLowerCase().equals("kg") && (massa > 0d)) {
                
                if (massa < 99d){                
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL*massa,3);
                } else {
                    qtaKg = qtaL;
                }
                
            } else {
                
                qtaKg = qtaL;
                
            }
        
        }
        
        // The giacenza check runs only when flag_modifica is false, GESTIONE_VASCHE is on, the
        // tank is not part of a group, and the unit can be expressed in litres: kg with a known
        // massa, or l. In every other case the value is written without a limit.
        if (flag_modifica == false){
                       
            if (GESTIONE_VASCHE){
    
                if (flg_gruppoVaso == false){
                    
                    if ( (um.toLowerCase().equals("kg") && (massa > 0d)) ||  (um.toLowerCase().equals("l")) ){
                        
                        double fr = giacenza;

                        // The comparison is always made in litres against giacenza, even when the
                        // edit was in kg. Example: giacenza 50, 100 kg at massa 1.25 gives 80 L,
                        // which is rejected.
                        if (!(qtaL <= fr)) {

                            error = "La Qta inserita non può essere superiore alla Giacenza.";

                            // The rejected value is never written to the row. The cell display may
                            // still show what was typed until the table refreshes.
                            FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");

                            return;

                        } else {
                            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((double) t.getNewValue());
                        }
                        
                    } else {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((double) t.getNewValue());
                    }
                    
                } else {
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((double) t.getNewValue());
                }       
                
            } else {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((double) t.getNewValue());
            }
             
        } else {
            
            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((double) t.getNewValue());
        
        }
        
        
        // After the edited side is stored, only the other side is recomputed here, so the two
        // fields stay paired for the same edit.
        if (nomeColonna.toLowerCase().contains("kg")){
            d.setColumn_qtaL(qtaL);
        } else { 
            // Rounding up applies only when kilograms are derived from litres. A kilogram value
            // typed directly is kept as entered.
            if (KG_ROUNDUP){
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }
 
    }

    /**
     * Same flow as scaricoControlloKg, but the edited value is first stored in the row's litre
     * field. Keep the two methods in step: they share the conversion, the massa rule and the
     * giacenza limit.
     */
    public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
                
        ColumnTablePoolCompleta d = (ColumnTablePoolCompleta) t.getRowValue();        
        double giacenza = d.getColumn_giacenza();
        
        String nomeColonna = t.getTableColumn().getText();   
        
        int id_vaso = d.getColumn_id();       
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        
        String prodotto = d.getColumn_prodotto();
        
        String sian = "", categoria = "", um= "", error = "";
        double massa = 0d;
        
        if (!prodotto.equals("")){
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                      
            massa = 0d;
            
            if (!sian.contains("#ERR")){
            
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                   
                for(int i=0; i<ar.length();i++){
                   JSONObject obj = ar.getJSONObject(i);  
                   massa = obj.getDouble("sian_massa_volumica");
                }
            
            }
            
        }
        
        
        double qtaKg = 0d;
        double qtaL = 0d;
        
        if (nomeColonna.toLowerCase().contains("kg")){
            
            qtaKg = (double) t.getNewValue();
            
            if (um.toLowerCase().equals("kg") && (massa > 0d)){
            
                if (massa < 99d){
                    qtaL = FXMLDocumentController.util.MyMathRound(qtaKg/massa,3);
                } else {
                    qtaL = qtaKg;
                }
                
            } else {
            
                qtaL = qtaKg;

            }
            
        } else {
            
            qtaL = (double) t.getNewValue();
            
            if (um.toLowerCase().equals("kg") && (massa > 0d)) {
                
                if (massa < 99d){                
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL*massa,3);
                } else {
                    qtaKg = qtaL;
                }
                
            } else {
                
                qtaKg = qtaL;
                
            }
        
        }
        
        if (flag_modifica == false){
                       
            if (GESTIONE_VASCHE){
    
                if (flg_gruppoVaso == false){
                    
                    if ( (um.toLowerCase().equals("kg") && (massa > 0d)) ||  (um.toLowerCase().equals("l")) ){
                        
                        double fr = giacenza;
                        
                        // The limit is again in litres, so for a litre edit the typed value itself
                        // is compared with giacenza. Example: giacenza 50 and 60 L typed is
                        // rejected.
                        if (!(qtaL <= fr)) {

                            error = "La Qta inserita non può essere superiore alla Giacenza.";

                            FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");

                            return;

                        } else {
                            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((double) t.getNewValue());
                        }
                        
                    } else {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((double) t.getNewValue());
                    }
                    
                } else {
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((double) t.getNewValue());
                }       
                
            } else {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((double) t.getNewValue());
            }
            
          
            
        } else {
            
            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((double) t.getNewValue());
        
        }
        
        // A kg-named column routed here still stores the typed value as litres before the derived
        // litres overwrite it.
        if (nomeColonna.toLowerCase().contains("kg")){
            d.setColumn_qtaL(qtaL);
        } else {
            if (KG_ROUNDUP){
                 qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }

    }
    
    
}
