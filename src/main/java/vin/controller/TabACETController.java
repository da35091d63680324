/*
 * Drives the JavaFX form for operations of code "AC". The user fills lista_1 with unloaded
 * products and vessels, an optional quantity-less product in editText_prodotto2, a second unloaded
 * product with its vessels in lista_3, and the loaded product with its vessels in lista_4.
 * Quantity edits are converted between litres and kg through the product's sian_massa_volumica and
 * checked against vessel stock or residue. salva validates the form, creates unload and load
 * documents through sk1Comm and then calls insert_update, which sends one SQL batch and deletes
 * those documents again if the batch fails. modifica reloads a saved operation so the next save
 * replaces it, and elimina removes one.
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
import java.util.HashMap;
import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;
import vin.Class.CheckBoxTableCell;
import vin.Class.ComboBoxCell;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleCarico3;
import vin.Class.EditingCellDoublePoolCompleta;
import vin.Class.EditingCellDoubleScarico3;
import vin.Class.EditingCellDoubleString;
import vin.Uility.Utility;
import java.io.FileNotFoundException;
import java.util.Optional;
import javafx.scene.control.TextInputDialog;
import javafx.beans.value.ObservableValue;

/**
 * Keeps the form's state in fields that all handlers share: the three vessel lists, flag_modifica
 * and idRowSelected for edit mode, docsMX for the documents created during the current save, and
 * the parameter flags read in initialize. Only resetta and clearCampi clear this state, and the
 * new, edit, delete and search handlers call them.
 */
public class TabACETController implements Initializable {

    @FXML
    private AnchorPane anchormaster;

    /**
     * Unloaded rows. Each row is one vessel or, for a product not kept in vessels, a single row
     * with id 0 and an empty vessel code. insert_update writes each row as its own S movement with
     * prod_stato B and, when the product is tank-tracked, adds one vessel movement for it.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    /**
     * Vessels for the single product in editText_prodotto3. All rows share that product, so
     * insert_update writes one S movement with prod_stato I2 for the summed quantity and one
     * vessel movement per row.
     */
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    /**
     * Vessels that receive the product in editText_prodotto4. Under the single C movement with
     * prod_stato F they become vessel movements with positive litres.
     */
    ObservableList<ColumnTablePoolCompleta> lista_4 = FXCollections.observableArrayList();

    
    ObservableList<CodiceDescrizione> lista_esoneroderoga = FXCollections.observableArrayList();
    /**
     * Items of the tenore_zucchero combo cells in table_vasca1. All ComboBoxCell instances share
     * this list, so refilling it changes every cell's choices.
     */
    ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList();

    /**
     * Strings returned by SLCLCreate, one per document created in the current salva, with
     * pipe-separated fields. insert_update adds one statement row per entry and links it to the
     * operation. The rollback loops split the same strings to delete the documents, and the size
     * feeds the array sizing in insert_update.
     */
    List<String> docsMX = null;

  
    /**
     * Id of the operation being edited, or 0 for a new one. insert_update uses it for the DELETE
     * of the old row, and salva passes it to SLCLCreate. modificaMovimentazione and modifica set
     * it, and resetta zeroes it.
     */
    int idRowSelected = 0;


    /**
     * Read from the parameters in initialize. refreshLista passes it negated to
     * refreshListaOperazioni.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;

   
    /**
     * salva sets this to false at the start of each save. It becomes true only when the user
     * confirms a date change with the password. insert_update then writes a sian id of 0 instead
     * of keeping it.
     */
    boolean controlIfChangeDate = false;

    /**
     * Opens the AnagProdotti view on the code in editText_prodotto3, or does nothing when the
     * field is empty. It looks up a tab in NavigatorICQRFController.openTabs under chiave plus the
     * FXML name. An existing tab gets a freshly loaded view and controller. Otherwise a new tab is
     * added to this form's TabPane, selected and registered.
     */
    @FXML
    void btnActionModificaProdotto3(ActionEvent event) throws IOException, URISyntaxException {
        
        String prodotto = editText_prodotto3.getText();
        
        if (!prodotto.equals("")){
            
            Tab er = NavigatorICQRFController.openTabs.get(chiave+"AnagProdotti.fxml");
        
            if (er != null) {
                
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                // Loading new content replaces whatever that tab showed before. The key stays
                // registered, so the same Tab object is reused.
                er.setContent((Node) loader.load());
                AnagProdottiController controller = (AnagProdottiController) loader.getController();

                controller.setProdottoModificaOperazione(prodotto);
                   
                // The selection goes through the tab's own TabPane, which is the pane the tab was
                // added to when it was created.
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
                // Takes the second ancestor of anchormaster as the TabPane, which holds when this
                // form is the content of a tab. With any other layout the cast throws
                // ClassCastException and the loaded view is never shown.
                TabPane pane = (TabPane) anchormaster.getParent().getParent();    
                pane.getTabs().add(tabe);
                pane.getSelectionModel().select(tabe);
                
                // The key is the same one used for the lookup, so later clicks on any of the three
                // ModificaProdotto buttons reuse this tab.
                NavigatorICQRFController.openTabs.put(chiave+"AnagProdotti.fxml", tabe);

                tabe.setOnClosed(new EventHandler<Event>() {
                @Override
                public void handle(Event t) {
                    // Removing the key on close makes the next click build a new tab instead of
                    // selecting a Tab that is no longer displayed.
                    NavigatorICQRFController.openTabs.remove(chiave+"AnagProdotti.fxml");          
                }});
                
            }
            
        }
        
    }


    /**
     * Same flow as btnActionModificaProdotto3, but it reads the code from editText_prodotto4. The
     * openTabs key is shared, so both buttons drive one AnagProdotti tab.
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
     * Same flow again for the code in editText_prodotto2. The product passed to
     * setProdottoModificaOperazione is the only difference.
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

   
    /**
     * modifica shows this label only when the loaded operation has an invio_sian_id above 0.
     * clearCampi and elimina hide it again.
     */
    @FXML
    public Label label_Sian;
    /**
     * The text holds the invio_sian_id as digits, and insert_update reads it with
     * Integer.parseInt, so it must stay numeric; clearCampi resets it to "0". Whether the box is
     * ticked decides whether insert_update keeps the id or, after a confirmed date change, clears
     * it.
     */
    @FXML
    public CheckBox check_idSian;
    /**
     * salva sends the date as ISO yyyy-MM-dd text. A cleared picker sends an empty string.
     */
    @FXML
    public DatePicker dtp_data;
    /**
     * Free text saved with the operation. initialize limits it to 250 characters with
     * Utility.addTextLimiter.
     */
    @FXML
    public TextArea note;

    /*
    ----------------------------------------------------------------------------  2 Scarico nella Vasca 1
     */
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca1;
    /**
     * Send flag per row. insert_update turns it into flg_invio 1 or 0 on the vessel movement
     * written for that row.
     */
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
    /**
     * initialize hides this column, like the other stock and residue columns, when GESTIONE_VASCHE
     * is off.
     */
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca1;
    /**
     * initialize binds this column to column_residuo, so it shows the vessel residue rather than a
     * capacity.
     */
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacitavasca1;
    
    /**
     * Bound to column_capacita, which comes from the vessel picker or, on edit, from the vessel
     * query. Rows without a vessel show 0.0.
     */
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

    /**
     * Edited through ComboBoxCell over lista_cmbx_tenorezucchero. Its commit handler stores the
     * chosen CodiceDescrizione, or null, on the row.
     */
    @FXML 
    private TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_tenorezucchero1;
    /**
     * The litres and kg columns of this table commit through scaricoControlloL and
     * scaricoControlloKg, which set both quantities of the row together.
     */
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg1;

    /*
    ----------------------------------------------------------------------------  3 Scarico nella Vasca 2
     */
    @FXML
    private VBox vbox_tablemosto2;

    /**
     * This product has no table. When the field is not empty, insert_update writes it as an S
     * movement with prod_stato I1 and zero quantities. Typing a first character opens the picker
     * through handleProdotto2Change.
     */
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
    /**
     * Shows lista_3. btnAggiungi3 adds vessels only after editText_prodotto3 has a product.
     */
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
    /**
     * The four text fields of this section are saved as typed on the C movement of
     * editText_prodotto4. salva applies no check to them.
     */
    @FXML
    public TextField editText_titolo_alcol_pot4;
    @FXML
    public TextField editText_titolo_alcol_eff4;
    @FXML
    public TextField editText_montegradi4;
    @FXML
    public TextField editText_gradoacidita4;
    /**
     * Shows lista_4. Its quantity columns commit through the residue-based caricoControlloKg and
     * caricoControlloL.
     */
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

     /**
      * Lists saved operations. refreshLista and btnRicercaOperazione replace its items. The
      * selected row drives editing, deletion and the linked-document lookup.
      */
     @FXML
    public TableView<ColumnTableOperazioniCantina> table_operazioni;

    /**
     * Rendered by CheckBoxTableCell, installed in initialize, from the checked property of each
     * row.
     */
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
     * True while a loaded operation is being edited. In that state the quantity handlers skip
     * their stock limits, salva asks about a changed date, and insert_update deletes the old
     * operation before inserting. modifica sets it; resetta and a successful insert_update clear
     * it.
     */
    public boolean flag_modifica = false;
    /**
     * Read from the parameters in initialize. It turns on the stock and residue limits in the edit
     * handlers and hides the stock columns when off. btnAggiungi1, btnAggiungi3, btnAggiungi4 and
     * modifica read the parameter again into a local variable with the same name.
     */
    boolean GESTIONE_VASCHE = false;
    /**
     * When true, kg derived from typed litres is rounded with RoundUpCeiling. Kg typed directly is
     * stored as entered.
     */
    boolean KG_ROUNDUP = false;
    
    /**
     * refreshLista replaces this reference with the list ricerca returns. btnRicercaOperazione
     * clears and refills it in place.
     */
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    
    /**
     * Built once, when the controller is created, from the global company fields. The tab key
     * therefore reflects those globals at creation time.
     */
    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;

    /**
     * Commit handler for the kg columns of table_vasca1 and table_vasca3. It reads the row
     * product's unit and density, derives litres from the typed kg, and refuses the edit with an
     * error toast when the checks apply and those litres exceed the row's giacenza. On acceptance
     * the typed kg goes to qtaKg and the derived litres to qtaL, so salva sums a consistent pair.
     * It throws JSONException when the sian record cannot be parsed, before anything is stored.
     */
    public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException{
                
        ColumnTablePoolCompleta d = t.getRowValue();        
        double giacenza = d.getColumn_giacenza();
        
        // The header text sets the direction. A header that contains "kg" in any case means the
        // new value is kilograms; any other header means litres. Renaming a header in the FXML
        // therefore changes the conversion.
        String nomeColonna = t.getTableColumn().getText();   
        
        int id_vaso = d.getColumn_id();       
        // For a vessel whose group flag is true, the giacenza limit below is skipped.
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        
        String prodotto = d.getColumn_prodotto();
        
        String sian = "", categoria = "", um= "", error = "";
        double massa = 0d;
        
        // An empty product leaves um empty and massa 0. Litres and kg then stay equal, and the
        // limit below does not apply.
        if (!prodotto.equals("")){
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            
            massa = 0d;
            
            // A lookup answer containing #ERR leaves massa at 0. If the array has several records,
            // the density of the last one is used.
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
        
        // Kg to litres. With unit kg and density 1.25, 100 kg gives MyMathRound(100/1.25,3) =
        // 80.000 L. A density of 99 or more, another unit, or a density of 0 copies kg to litres
        // unchanged.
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
        
        // The limit applies only to a new operation, with GESTIONE_VASCHE on, on a vessel outside
        // a group, and for a tank-tracked product (unit l, or kg with a positive density). In
        // every other case the value is accepted.
        if (flag_modifica == false){
                       
            if (GESTIONE_VASCHE){
    
                if (flg_gruppoVaso == false){
                    
                    if ( (um.toLowerCase().equals("kg") && (massa > 0d)) ||  (um.toLowerCase().equals("l")) ){
                        
                        double fr = giacenza;

                        // The limit is checked on litres. With giacenza 500 and density 1.25, 600
                        // kg gives 480 L and passes, while 650 kg gives 520 L and is refused.
                        if (!(qtaL <= fr)) {

                            error = "La Qta inserita non può essere superiore alla Giacenza.";

                            FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");

                            // The return skips both setters, so the row keeps its previous
                            // quantities and the toast is the only feedback.
                            return;

                        } else {
                            // The row fetched from the table's items at the edited index is the
                            // same object as d.
                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());
                        }
                        
                    } else {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());
                    }
                    
                } else {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());
                }       
                
            } else {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());
            }
             
        } else {
            
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());
        
        }
        
        
        // The derived side is written last. In the litres branch, kg is first rounded up when
        // KG_ROUNDUP is set.
        if (nomeColonna.toLowerCase().contains("kg")){
            d.setColumn_qtaL(qtaL);
        } else { 
            if (KG_ROUNDUP){
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }
 
    }

    /**
     * Counterpart of scaricoControlloKg for the litres columns of table_vasca1 and table_vasca3.
     * Kg is derived as litres times density, rounded to three decimals, when the unit is kg and
     * the density is between 0 and 99. The same giacenza limit applies, then the typed litres go
     * to qtaL and the derived kg to qtaKg. For example, 80 L at density 1.25 gives 100.000 kg, or
     * RoundUpCeiling of it with KG_ROUNDUP.
     */
    public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
                
        ColumnTablePoolCompleta d = t.getRowValue();        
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
                        
                        // Same rule as in the kg handler: 480 L against a giacenza of 500 passes,
                        // while 520 L is refused and leaves the row unchanged.
                        if (!(qtaL <= fr)) {

                            error = "La Qta inserita non può essere superiore alla Giacenza.";

                            FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");

                            return;

                        } else {
                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
                        }
                        
                    } else {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
                    }
                    
                } else {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
                }       
                
            } else {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
            }
            
          
        } else {
            
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
        
        }
        
        if (nomeColonna.toLowerCase().contains("kg")){
            d.setColumn_qtaL(qtaL);
        } else {
            // Only kg derived from litres is rounded up. The typed litres stay as entered.
            if (KG_ROUNDUP){
                 qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }

    }

    
    /**
     * Commit handler for the litres column of table_vasca4, where product is loaded into vessels.
     * The conversion matches scaricoControlloL, but the limit is the row's residuo scaled by 100
     * instead of giacenza, and grouped vessels are not exempt. Edits made while flag_modifica is
     * set, with GESTIONE_VASCHE off, or for a product that is not tank-tracked are stored without
     * any limit.
     */
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> edit) throws JSONException {
        ColumnTablePoolCompleta d = edit.getRowValue();
        d.getColumn_giacenza();
        String nomeColonna=edit.getTableColumn().getText();
        double residuo=d.getColumn_residuo();
        String prodotto=d.getColumn_prodotto();
        String sian="";
        String categoria="";
        String um="";
        double massa=0;
        String error="";
        
        if(!prodotto.equals(""))
        {
            sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa=0;
            if(!sian.contains("#ERR"))
            {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for(int i= 0;i<ar.length();i++){
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }
        
        double qtaKg=0;
        double qtaL=0;
        
        if(nomeColonna.toLowerCase().contains("kg"))
        {
            qtaKg=(double) edit.getNewValue();
            
            if(um.toLowerCase().equals("kg") && massa>0)
            {
                if(massa<99)
                {
                    qtaL=FXMLDocumentController.util.MyMathRound(qtaKg/massa, 3);
                }
                else
                {
                    qtaL=qtaKg;
                }
            }
            else
            {
                qtaL=qtaKg;
            }
        }
        else
        {
            qtaL=(double) edit.getNewValue();
            
            if(um.toLowerCase().equals("kg") && massa>0)
            {
                if(massa<99)
                {
                    qtaKg=FXMLDocumentController.util.MyMathRound(qtaL*massa,3);
                }
                else
                {
                    qtaKg=qtaL;
                }
            }
            else
            {
                qtaKg=qtaL;
            }
        }

        // Controllo solo se non sono in modifica
        if(!flag_modifica)
        {
            if(GESTIONE_VASCHE)
            {
                if((um.toLowerCase().equals("kg") && massa>0) || um.toLowerCase().equals("l") ) // vedo se ho la categoria corrispondente al kg o ho il sian con la massa
                {
                    // Worked example: residuo 12.5 gives a limit of 1250.000. Typing 1200 L
                    // passes, while 1300 L is refused with a toast and leaves the row's quantities
                    // unchanged.
                    double fr=FXMLDocumentController.util.MyMathRound(residuo*100, 3);
                    if(qtaL<=fr)
                    {
                        edit.getTableView().getItems().get(edit.getTablePosition().getRow()).setColumn_qtaL((double) edit.getNewValue());
                    }
                    else
                    {
                        error="La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                        return;
                    }                
                }
                else
                {
                    edit.getTableView().getItems().get(edit.getTablePosition().getRow()).setColumn_qtaL((double) edit.getNewValue());
                }
            }
            else // senza gestione vasche
            {
                edit.getTableView().getItems().get(edit.getTablePosition().getRow()).setColumn_qtaL((double) edit.getNewValue());
            }                
        }
        else
        {
            edit.getTableView().getItems().get(edit.getTablePosition().getRow()).setColumn_qtaL((double) edit.getNewValue());
        }
        
        // The kg branch is taken only when this handler is attached to a kg column. For the litres
        // column, kg is derived and may be rounded up.
        if(nomeColonna.toLowerCase().contains("kg"))
        {
            d.setColumn_qtaL(qtaL);
        }
        else
        {
            if(KG_ROUNDUP)
                qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            
            d.setColumn_qtaKg(qtaKg);
        }
    }
    
    /**
     * Kg counterpart for table_vasca4. The typed kg goes to qtaKg. The litres derived from it (kg
     * divided by density) are checked against residuo times 100 and then written to qtaL. Example:
     * residuo 8, density 1.25 and 1000 kg give 800 L, equal to the 800 limit, so the edit is
     * accepted.
     */
    public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> edit) throws JSONException {
        ColumnTablePoolCompleta d = edit.getRowValue();
        d.getColumn_giacenza();
        String nomeColonna=edit.getTableColumn().getText();
        double residuo=d.getColumn_residuo();
        String prodotto=d.getColumn_prodotto();
        String sian="";
        String categoria="";
        String um="";
        double massa=0;
        String error="";
        
        if(!prodotto.equals(""))
        {
            sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa=0;
            if(!sian.contains("#ERR"))
            {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for(int i= 0;i<ar.length();i++){
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }
        
        double qtaKg=0;
        double qtaL=0;
        
        if(nomeColonna.toLowerCase().contains("kg"))
        {
            qtaKg=(double) edit.getNewValue();
            
            if(um.toLowerCase().equals("kg") && massa>0)
            {
                if(massa<99)
                {
                    qtaL=FXMLDocumentController.util.MyMathRound(qtaKg/massa,3);
                }
                else
                {
                    qtaL=qtaKg;
                }
            }
            else
            {
                qtaL=qtaKg;
            }
        }
        else
        {
            qtaL=(double) edit.getNewValue();
            
            if(um.toLowerCase().equals("kg") && massa>0)
            {
                if(massa<99)
                {
                    qtaKg=FXMLDocumentController.util.MyMathRound(qtaL*massa,3);
                }
                else
                {
                    qtaKg=qtaL;
                }
            }
            else
            {
                qtaKg=qtaL;
            }
        }
        
        
        // Controllo solo se non sono in modifica
        if(!flag_modifica)
        {
            if(GESTIONE_VASCHE)
            {
                if((um.toLowerCase().equals("kg") && massa>0) || um.toLowerCase().equals("l") ) // vedo se ho la categoria corrispondente al kg o ho il sian con la massa
                {
                    // The limit compares litres, not kg. With a density above 1, a kg figure
                    // larger than the limit can therefore still pass.
                    double fr=FXMLDocumentController.util.MyMathRound(residuo*100, 3);
                    if(qtaL<=fr)
                    {
                        edit.getTableView().getItems().get(edit.getTablePosition().getRow()).setColumn_qtaKg((double) edit.getNewValue());    
                    }
                    else
                    {
                        error="La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                        return;
                    }                
                }
                else
                {
                    edit.getTableView().getItems().get(edit.getTablePosition().getRow()).setColumn_qtaKg((double) edit.getNewValue());
                }
            }
            else
            {
                edit.getTableView().getItems().get(edit.getTablePosition().getRow()).setColumn_qtaKg((double) edit.getNewValue());
            }
        }
        else
        {
            edit.getTableView().getItems().get(edit.getTablePosition().getRow()).setColumn_qtaKg((double) edit.getNewValue());
        }
        
        if(nomeColonna.toLowerCase().contains("kg"))
        {
            d.setColumn_qtaL(qtaL);
        }
        else
        {
            if(KG_ROUNDUP)
                qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            
            d.setColumn_qtaKg(qtaKg);
        }
    }
    
    
    /**
     * Deletes the selected operation through elimina, then unlocks the product fields, clears the
     * form and reloads the list. These steps run whether or not the password was confirmed,
     * because elimina's result is not read. Without a selection nothing happens.
     */
    @FXML
    void btnEliminaMovimento(ActionEvent event) {
    
        ColumnTableOperazioniCantina open=table_operazioni.getSelectionModel().getSelectedItem();
        
        if(open!=null)
        {
            try {
                int id_delete=open.getColumn_id();
            
                // cancello dal database elemento selezionato
                elimina(id_delete);
            
                editText_prodotto2.setEditable(true);
                editText_prodotto3.setEditable(true);
                editText_prodotto4.setEditable(true);
                clearCampi();
                resetta();
                
                refreshLista();
                
            } catch (Exception e) {
            }
            
        }
        
    }
  
    
    /**
     * Opens doc/manuale_cert.pdf under the working directory with the desktop's default handler.
     * The path is joined with the separator returned by getPathSO. The work runs on a new thread,
     * so the FX thread returns at once. Nothing happens when the Desktop API is unsupported.
     */
    @FXML
    private void btnInfoAction(ActionEvent event) {
        new Thread(() -> {
        try {
            if (Desktop.isDesktopSupported()) {
                String br = FXMLDocumentController.util.getPathSO();
                String workingDir = System.getProperty("user.dir"); 
                String pathToSave = workingDir + br + "doc" + br + "manuale_cert.pdf";
                File myFile = new File(pathToSave);
                Desktop.getDesktop().open(myFile);
            } 
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
        }).start();
    }
    
    /**
     * Starts a blank operation. It unlocks the three product fields that a pick or an edit may
     * have locked, hides the sian controls, clears fields, tables and edit state through resetta,
     * and reloads the list.
     */
    @FXML
    void btnNuovaOperazione(ActionEvent event) {
        try {
                
            editText_prodotto2.setEditable(true);
            editText_prodotto3.setEditable(true);
            editText_prodotto4.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();

        } catch (Exception exp) 
        {
            
        }
    }
    
    /**
     * Opens the modal search view for operation "AC", styled with the user's chosen layout.
     * table_operazioni is then filled from the JSON the search returns.
     */
    @FXML
    void btnRicercaOperazione(ActionEvent event) {
        try {
            FXMLLoader loader=new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Ricerca");
            Scene scene = new Scene((Pane) loader.load());
             //updating the stylesheet
            List<String> check=FXMLDocumentController.util.checkLayout();
            // Index 1 of checkLayout holds the layout name. A name other than the three known ones
            // adds no stylesheet.
            String layout=check.get(1).trim();
            
            if((layout.equals("Layout Default")) || (check.equals("")))
            {
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
                
            }
            else if(layout.equals("Layout Chiaro"))
            {
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
                
            }
            else if(layout.equals("Layout Scuro"))
            {
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
                
            }

            stage.setScene(scene);
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/search.png")));
            
            RicercaStampaOperazioneController controller = loader.<RicercaStampaOperazioneController>getController();
            controller.setOperazione("AC");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            // showAndWait blocks until the search window closes, so getResult below reads the
            // final choice.
            stage.showAndWait();
            
            String resultJSON=controller.getResult();
            // An empty result means nothing was chosen, and the default list is reloaded.
            if(resultJSON.equals(""))
            {
                
                refreshLista();
            }
            else
            {
                String r="";
            
                // A result starting with #ERR: is shown without that prefix. Any other result is
                // parsed as a JSON array of operation records.
                if(!resultJSON.startsWith("#ERR:"))
                {
                    lista_operazioni.clear();

                    // trasformo stringa in JSONArray
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);

                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            // Estraggo il record
                            JSONObject rec = arrayJson.getJSONObject(i);
                            // Per recuperare i valori del campi del record
                            String currentDate=FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                            // Each record becomes a row with checked set to false. data_oper is
                            // converted from year-month-day to day-month-year order for display.
                            lista_operazioni.add(new ColumnTableOperazioniCantina(
                            false,
                            rec.getInt("id"),
                            currentDate,
                            rec.getString("cod_oper"),
                            rec.getDouble("qta"),
                            rec.getString("cod_tipo_vino"),
                            rec.getInt("progressivo")));
                        } catch (JSONException | ParseException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            // A bad record stops the loop and returns before setItems, clearCampi
                            // and resetta run.
                            return;
                        }
                    }
                    table_operazioni.setItems(lista_operazioni);  
                }
                else
                {   
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));
                }
            }
            
            // The form is cleared after every outcome except a record error, so an operation open
            // for editing is dropped.
            clearCampi();
            resetta();
        } catch (IOException | JSONException ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    
    /**
     * Runs salva. Any exception it raises, including the declared JSON, parse and I/O ones, is
     * only logged.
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
     * Loads the selected operation for editing. The product fields are locked first, so typing
     * cannot open the pickers over the loaded codes. idRowSelected is assigned after resetta,
     * which zeroes it, and modifica then fills the form.
     */
    @FXML
    void modificaMovimentazione(ActionEvent event) {
        
        ColumnTableOperazioniCantina open=table_operazioni.getSelectionModel().getSelectedItem();
        
        if(open!=null)
        {
            try
            {
                editText_prodotto2.setEditable(false);
                editText_prodotto3.setEditable(false);
                editText_prodotto4.setEditable(false);
                clearCampi();
                resetta();
                refreshLista();
                idRowSelected=open.getColumn_id();

                modifica(idRowSelected);
                
            } catch (Exception ex) {
                Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }    
    }

    
    /**
     * Reloads the "AC" operations. The parameter is passed negated, so a WBS_SHOW_LISTE_OPERAZIONI
     * of 30 sends -30. The field then points at the list ricerca returns, and the table shows that
     * list.
     */
    public void refreshLista() throws JSONException {
        lista_operazioni.clear();
        lista_operazioni=FXMLDocumentController.ricerca.refreshListaOperazioni("AC",-WBS_SHOW_LISTE_OPERAZIONI);
        table_operazioni.setItems(lista_operazioni);
    
    }

    
    /**
     * Shows the documents linked to the selected operation, read from c_movimenti_mx, one line per
     * document. Without a selection nothing happens.
     */
    @FXML
    void btnCheckMexalDoc(ActionEvent event) {
        
        try
        {
            ColumnTableOperazioniCantina d =  table_operazioni.getSelectionModel().getSelectedItem();
           
            String data_select;
            List<String> strSQL = new ArrayList<>();
            List<String> tipoSQL = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();

            if(d!=null)
            {
            
                // documenti collegati
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper="+d.getColumn_id());
                tipoSQL.add("select");
                String strJson=FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL,strSQL, null, null, lastID, null);                 
                // Database requests in this class go through sk1Comm as "dbInteraction#@" followed
                // by the JSON from makeStringJsonDB. Replies containing #ERR: are treated as
                // errors.
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
                
                if(!data_select.contains("#ERR:"))
                {
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    
                    List<String> stringa=new ArrayList<>();
                    for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        // Each line holds sigla, then serie/numero read as integers, then the date
                        // in day-month-year order.
                        stringa.add(rec.getString("mx_doc_sigla")+" "+rec.getInt("mx_doc_ser")+"/"+rec.getInt("mx_doc_num")+" "+FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data"))+"\n");
                    }
                    // List.toString adds brackets and comma separators. Removing the brackets and
                    // every comma leaves the lines joined by their own newlines, so a comma inside
                    // a sigla disappears as well.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION, "INFORMAZIONE", "Documenti collegati su Mexal", stringa.toString().replace("[", "").replace("]", "").replace(",", "").trim());
                }
                else
                {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }
            }
        }
        catch (JSONException | ParseException e)
        {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
        
    }


    /**
     * Adds an unloaded product to lista_1. A product picker limited to a fixed set of
     * sian_cat_prodotto values opens first. A tank-tracked product then goes through a vessel
     * picker, and the chosen vessel becomes a row. Any other product is added without a vessel,
     * with its overall stock from giacenzaVino.
     */
    @FXML
    void btnAggiungi1(ActionEvent event) {
        try{
            FXMLLoader loader=new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            Stage stage=new Stage();
            stage.setMaximized(false);
            stage.setTitle("Prodotto");
            stage.setScene(new Scene((Pane)loader.load()));
            SearchProdottoPool controller=loader.getController();
            HashMap lis=FXMLDocumentController.util.getParameters();            
            // Re-reads GESTIONE_VASCHE into a local variable that hides the field. If the
            // parameter is absent, unboxing the null throws NullPointerException.
            boolean GESTIONE_VASCHE=(Boolean)lis.get(("GESTIONE_VASCHE"));
            String rt="";
            if(GESTIONE_VASCHE){
                // With vessel management on, ">0" is passed as the picker's third argument;
                // otherwise the argument is empty.
                rt=">0";
            }
            controller.setSearch("", 
                    " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=12) "
                            + "OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21) "
                            + "OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=35) "
                            + "OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=37) "
                            + "OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=38)) ",rt);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            // After the modal closes, the picker's getters give the choice. An empty code ends the
            // method without any change.
            String prodotto=controller.getCodice();
            String descr=controller.getDesString();
            controller.getAttoCert();
            controller.getAnno();
            Double capacita=controller.getCapacita();
            controller.getID();
            
            stage.close();
            
            if(!prodotto.equals("")){
                String sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                String um_categoria = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                double massa=0;
                if(!prodotto.equals("")){
                    if(!sian.contains("#ERR")){
                        JSONArray ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                                for(int i=0;i<ar.length();i++){
                                    JSONObject obj=ar.getJSONObject(i);
                                    massa=obj.getDouble("sian_massa_volumica");
                                }
                    }
                    
                    // products in litres, or in kg with a known density, are taken from a tank
                    if(um_categoria.toLowerCase().equals("l") || (um_categoria.toLowerCase().equals("kg")&&massa>0)){
                        
                        loader=new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                        stage=new Stage();
                        stage.setMaximized(false);
                        stage.setTitle("Vasca");
                        stage.setScene(new Scene((Pane)loader.load()));
                        SearchVasca controller2=loader.getController();
                        
                        if(GESTIONE_VASCHE){
                            // The code is embedded in SQL text, so backslashes and single quotes
                            // are doubled, as sqlLiteral does. With vessel management on, only
                            // vessels with positive giacenza that hold this product are offered.
                            String prodottoSql=prodotto.replace("\\", "\\\\").replace("'", "''");
                            controller2.setSearch("",
                                " WHERE giacenza>0 AND cod_tipo_vino='"+prodottoSql+"' GROUP BY codice_vaso ");
                        }else{
                             // Without vessel management, every vessel is offered, grouped by
                             // codice_vaso.
                             controller2.setSearch(" GROUP BY codice_vaso ","");
                        }

                        
                        stage.initModality(Modality.APPLICATION_MODAL);
                        stage.setResizable(false);
                        stage.showAndWait();
                        String codice=controller2.getCodice();
                        descr=controller2.getDescrizione();
                        capacita=controller2.getCapacita();
                        double residuo=controller2.getResiduo();
                        Double giacenza=controller2.getGiacenza();    
                        int idd=controller2.getID();
 
                        // Cancelling the vessel picker leaves an empty code, and nothing is added.
                        if(!codice.equals("")){
                            int s=0;
                            // A vessel code already present in lista_1 is refused with a toast, so
                            // each vessel appears once in the table.
                            for(int i=0;i<lista_1.size();i++){
                                if(lista_1.get(i).getColumn_codiceVasca().equals(codice)){
                                    s++;
                                }
                            }
                            
                            if(s==0){
                                // Litres and kg start at 0 and are filled by the edit handlers.
                                // The boolean after the two quantities is the send flag, which
                                // starts true only for lista_1 rows. The capacity comes from the
                                // vessel picker.
                                lista_1.add(new ColumnTablePoolCompleta(
                                        idd,
                                        prodotto,
                                        "", 
                                        codice, 
                                        descr,
                                        giacenza,
                                        residuo, 
                                        "", 
                                        "",
                                        "",
                                        "",
                                        null,
                                        FXMLDocumentController.util.MyMathRound(0.0, 3),
                                        FXMLDocumentController.util.MyMathRound(0.0, 3),
                                        true,
                                        "", 
                                        "", 
                                        null, 
                                        null, 
                                        "", "", "", 0.0, "", "", "", "",
                                        "0.0", "0.0","","","",capacita));
                                        table_vasca1.setItems(lista_1);
                            }else{
                                FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                            }
                        }
                    }else{
                        // A product that is not tank-tracked gets no vessel. Its stock is the
                        // litri of the last record from giacenzaVino, and the row has id 0 and
                        // empty vessel fields. No duplicate check runs on this path.
                        JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto,"","");
                        Double giacenza=0.0;
                        for (int i=0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                
                                giacenza=rec.getDouble("litri");
                            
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
                                giacenza,
                                0.0, 
                                "", 
                                "",
                                "",
                                "",
                                null,
                                FXMLDocumentController.util.MyMathRound(0.0, 3),
                                FXMLDocumentController.util.MyMathRound(0.0, 3),
                                false,
                                "", 
                                "", 
                                null, 
                                null, 
                                "", "", "", 0.0, "", "", "", "",
                                "0.0", "0.0","","","",0.0));
                        table_vasca1.setItems(lista_1);
                    }
                    
                }
            }
            
        }catch(IOException | URISyntaxException | JSONException e){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    /**
     * Removes the selected row. With no selection the index is -1 and nothing changes.
     */
    @FXML
    void btnElimina1(ActionEvent event) {
        try{
            int idriga=table_vasca1.getSelectionModel().getSelectedIndex();
            if(idriga!=-1){
                lista_1.remove(idriga);
                table_vasca1.setItems(lista_1);
            }
        }catch(Exception e){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    /**
     * Adds a vessel for the product already in editText_prodotto3; an empty field adds nothing.
     * The vessel filter and the fallback without a vessel follow btnAggiungi1, but rows go to
     * lista_3 with the send flag false.
     */
    @FXML
    void btnAggiungi3(ActionEvent event) {
        try{
            HashMap map=FXMLDocumentController.util.getParameters();
           
            boolean GESTIONE_VASCHE=(Boolean)map.get(("GESTIONE_VASCHE"));
            
            String prodotto=editText_prodotto3.getText().trim();
            
            String sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um_categoria = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            double massa=0;
            if(!prodotto.equals("")){
                if(!sian.contains("#ERR")){
                    JSONArray ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                            for(int i=0;i<ar.length();i++){
                                JSONObject obj=ar.getJSONObject(i);
                                massa=obj.getDouble("sian_massa_volumica");
                            }
                }


                if(um_categoria.toLowerCase().equals("l") || (um_categoria.toLowerCase().equals("kg")&&massa>0)){
                    FXMLLoader loader=new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage=new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane)loader.load()));
                    SearchVasca controller2=loader.getController();
                    
                    if(GESTIONE_VASCHE){
                        String prodottoSql=prodotto.replace("\\", "\\\\").replace("'", "''");
                        controller2.setSearch("",
                                " WHERE giacenza>0 AND cod_tipo_vino='"+prodottoSql+"' GROUP BY codice_vaso ");
                    }else{
                            controller2.setSearch(" GROUP BY codice_vaso ","");
                    }

                    
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();
                    String codice=controller2.getCodice();
                    String descr=controller2.getDescrizione();
                    Double capacita=controller2.getCapacita();
                    Double residuo=controller2.getResiduo();
                    Double giacenza=controller2.getGiacenza();      
                    int id=controller2.getID();  
                    
                    // A duplicate vessel code in lista_3 is refused with the same toast as in
                    // lista_1.
                    if(!codice.equals("")){

                        int s=0;
                        for(int i=0;i<lista_3.size();i++){
                            if(lista_3.get(i).getColumn_codiceVasca().equals(codice)){
                                s++;
                            }
                        }
                        if(s==0){
                            lista_3.add(new ColumnTablePoolCompleta(
                                    id,
                                    prodotto,
                                    "",
                                    codice, 
                                    descr,
                                    giacenza,
                                    residuo, 
                                    "", 
                                    "",
                                    "",
                                    "",
                                    null,
                                    FXMLDocumentController.util.MyMathRound(0.0, 3),
                                    FXMLDocumentController.util.MyMathRound(0.0, 3),
                                    false,
                                    "", 
                                    "", 
                                    null, 
                                    null, 
                                    "", "", "", 0.0, "", "", "", "",
                                    "0.0", "0.0","","","",capacita));
                                    table_vasca3.setItems(lista_3);
                        }else{
                            FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }
                    }
                }else{
                    JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                    Double giacenza=0.0;
                    for (int i=0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            
                            giacenza=rec.getDouble("litri");
                            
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
                            giacenza,
                            0.0, 
                            "", 
                            "",
                            "",
                            "",
                            null,
                            FXMLDocumentController.util.MyMathRound(0.0, 3),
                            FXMLDocumentController.util.MyMathRound(0.0, 3),
                            false,
                            "", 
                            "", 
                            null, 
                            null, 
                            "", "", "", 0.0, "", "", "", "",
                            "0.0", "0.0","","","",0.0));
                    table_vasca3.setItems(lista_3);
                }
            }
            
        }catch(IOException | URISyntaxException | JSONException e){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    /**
     * Removes the selected lista_3 row. An index of -1 changes nothing.
     */
    @FXML
    void btnElimina3(ActionEvent event) {
        try{
            int idriga=table_vasca3.getSelectionModel().getSelectedIndex();
            if(idriga!=-1){
                lista_3.remove(idriga);
                table_vasca3.setItems(lista_3);
            }
        }catch(Exception e){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    /**
     * Adds a destination vessel for the product in editText_prodotto4. With vessel management on,
     * the picker gets two filter strings: one for empty vessels plus those lista_1 empties
     * completely, and one for vessels with residue. Rows go to lista_4 with empty grado_acidita
     * and montegradi strings instead of "0.0".
     */
    @FXML
    void btnAggiungi4(ActionEvent event) {
        try{
            
            // tanks of list 1 that are emptied completely can be reused as destination
            List<Integer> id_vasca=new ArrayList<Integer>();

            for(int i=0;i<lista_1.size();i++){
                double val=lista_1.get(i).getColumn_giacenza();
                double val2=lista_1.get(i).getColumn_qtaL();
                // This is an exact double comparison. A vessel qualifies only when its unloaded
                // litres equal its giacenza exactly, as with 500.0 and 500.0; 499.9999 does not
                // qualify.
                if(val==val2){
                    id_vasca.add(lista_1.get(i).getColumn_id());
                }
            }
            
            
            HashMap map=FXMLDocumentController.util.getParameters();
           
            boolean GESTIONE_VASCHE=(Boolean)map.get(("GESTIONE_VASCHE"));
            
            String prodotto=editText_prodotto4.getText().trim();
            
            String sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um_categoria = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            double massa=0;
            if(!prodotto.equals("")){
                if(!sian.contains("#ERR")){
                    JSONArray ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                            for(int i=0;i<ar.length();i++){
                                JSONObject obj=ar.getJSONObject(i);
                                massa=obj.getDouble("sian_massa_volumica");
                            }
                }


                if(um_categoria.toLowerCase().equals("l") || (um_categoria.toLowerCase().equals("kg")&&massa>0)){
                    FXMLLoader loader=new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage=new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane)loader.load()));
                    SearchVasca controller2=loader.getController();
                    
                    if(GESTIONE_VASCHE){
                        // Worked example: if lista_1 empties vessel 7 completely, src becomes "
                        // WHERE giacenza=0  OR id=7  GROUP BY codice_vaso". With no such vessel,
                        // it is the giacenza=0 filter followed by the grouping.
                        String src=" WHERE giacenza=0 ";
                        for(int i=0;i<id_vasca.size();i++){
                            src=src+" OR id="+id_vasca.get(i)+" ";
                        }
                        src=src+" GROUP BY codice_vaso";
                        
                        String prodottoSql=prodotto.replace("\\", "\\\\").replace("'", "''");
                        // The second filter, with the product escaped as in sqlLiteral, admits
                        // vessels with residuo above 0 that hold this product and have flg_gruppo
                        // '0', and any vessel with residuo above 0 and flg_gruppo '1'.
                        controller2.setSearch(
                               src,
                                " WHERE (residuo>0 AND cod_tipo_vino='"+prodottoSql+"' AND flg_gruppo='0') "
                                        + "OR (residuo>0 AND flg_gruppo='1') GROUP BY codice_vaso ");

                    }else{
                            controller2.setSearch(" GROUP BY codice_vaso ","");
                    }

                    
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();
                    String codice=controller2.getCodice();
                    String descr=controller2.getDescrizione();
                    Double capacita=controller2.getCapacita();
                    Double residuo=controller2.getResiduo();
                    Double giacenza=controller2.getGiacenza();      
                    int id=controller2.getID();  
                    
                    if(!codice.equals("")){

                        int s=0;
                        for(int i=0;i<lista_4.size();i++){
                            if(lista_4.get(i).getColumn_codiceVasca().equals(codice)){
                                s++;
                            }
                        }
                        if(s==0){
                            // The send flag starts false here as well. The capacity comes from the
                            // picker and is shown in column_capacita4.
                            lista_4.add(new ColumnTablePoolCompleta(
                                    id,
                                    prodotto,
                                    "",
                                    codice, 
                                    descr,
                                    giacenza,
                                    residuo, 
                                    "", 
                                    "",
                                    "",
                                    "",
                                    null,
                                    FXMLDocumentController.util.MyMathRound(0.0, 3),
                                    FXMLDocumentController.util.MyMathRound(0.0, 3),
                                    false,
                                    "", 
                                    "", 
                                    null, 
                                    null, 
                                    "", "", "", 0.0, "", "", "", "",
                                    "", "","","","",capacita));
                                    table_vasca4.setItems(lista_4);
                        }else{
                            FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }
                    }
                }else{
                    JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                    Double giacenza=0.0;
                    for (int i=0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            
                            giacenza=rec.getDouble("litri");
                            
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                    }

                    lista_4.add(new ColumnTablePoolCompleta(
                            0,
                            prodotto,
                            "", 
                            "", 
                            "",
                            giacenza,
                            0.0, 
                            "", 
                            "",
                            "",
                            "",
                            null,
                            FXMLDocumentController.util.MyMathRound(0.0, 3),
                            FXMLDocumentController.util.MyMathRound(0.0, 3),
                            false,
                            "", 
                            "", 
                            null, 
                            null, 
                            "", "", "", 0.0, "", "", "", "",
                            "", "","","","",0.0));
                    table_vasca4.setItems(lista_4);
                }
            }
            
        }catch(IOException | URISyntaxException | JSONException e){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    /**
     * Removes the selected lista_4 row. An index of -1 changes nothing.
     */
    @FXML
    void btnElimina4(ActionEvent event) {
        try{
            int idriga=table_vasca4.getSelectionModel().getSelectedIndex();
            if(idriga!=-1){
                lista_4.remove(idriga);
                table_vasca4.setItems(lista_4);
            }
        }catch(Exception e){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }



    //Inizializzazione
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Reads the three parameters and binds the columns to their row properties. It clears the
        // form, loads the operation list, installs the editing cells and commit handlers, loads
        // the combo items, sets today's date and hooks the product fields. Any exception stops the
        // remaining setup and is shown in one alert.
        try {
            HashMap lis = FXMLDocumentController.util.getParameters();
            // If a parameter is absent, unboxing the null throws NullPointerException. The catch
            // below reports it, and every later setup step is skipped.
            GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
            WBS_SHOW_LISTE_OPERAZIONI = (Integer) lis.get("WBS_SHOW_LISTE_OPERAZIONI");

            //tabella liste operazioni Cantina
            checked.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Boolean>("checked"));
            column_id.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Integer>("column_id"));
            column_data.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_data"));
            column_operazione.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_operazione"));
            column_codicetipovino.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_codicetipovino"));
            column_qta.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Double>("column_qta"));
            column_progressivo.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Integer>("column_progressivo"));


            //checkbox della lista operazioni
            checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                @Override
                public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> column) {
                    return new CheckBoxTableCell<>();
                }
            });

            //tabella  Trasferimenti vasca/vasca
            column_invio1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));
            column_idvasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
            column_codicevasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
            column_descrvasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_descrVasca"));
            column_giacenzavasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza"));
            // This column shows column_residuo, not a capacity.
            column_capacitavasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_residuo"));
            column_prodotto1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
            column_prodottodescr1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
            column_titoloalcolpot1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcolpot"));
            column_titoloalcoleff1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoleff"));
            column_qtaKg1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
            column_qtaL1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));
            column_montegradi.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_montegradi"));
            column_gradoacidita1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_gradoacidita"));
            column_tenorezucchero1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_tenorezucchero"));
            column_capacita1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_capacita"));

            //tabella  Trasferimenti vasca/prodotto
            column_invio3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));
            column_idvasca3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
            column_codicevasca3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
            column_descrizionevasca3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_descrVasca"));
            column_giacenzavasca3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza"));
            column_residuovasca3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_residuo"));
            column_qtavascaKg3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
            column_qtavascaL3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));
            column_capacita3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_capacita"));

            //tabella  Carico da prodotto
            column_invio4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));
            column_idvasca4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
            column_codicevasca4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
            column_descrizionevasca4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_descrVasca"));
            column_giacenzavasca4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_giacenza"));
            column_residuovasca4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_residuo"));
            column_qtavascaKg4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
            column_qtavascaL4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));
            column_capacita4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_capacita"));

            editText_prodotto4.setEditable(true);
            editText_prodotto2.setEditable(true);
            editText_prodotto3.setEditable(true);

            // The FXML fields are injected before initialize runs, so resetta and refreshLista can
            // already use the tables here.
            clearCampi();
            resetta();
            refreshLista();
            // With vessel management off, the stock and residue columns are hidden.
            // column_capacitavasca1 is hidden too, since it shows residue.
            if (!GESTIONE_VASCHE) {
                column_giacenzavasca1.setVisible(false);
                column_giacenzavasca3.setVisible(false);
                column_giacenzavasca4.setVisible(false);
                column_residuovasca3.setVisible(false);
                column_residuovasca4.setVisible(false);
                column_capacitavasca1.setVisible(false);
            }

            // Each call returns a new cell, because a JavaFX cell instance cannot be shared
            // between table positions.
            Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> invioflag =
                    new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
                        public TableCell call(TableColumn p) {
                            return new EditingCellBoolean();
                        }
                    };
            // The unloading tables use EditingCellDoubleScarico3 for both litres and kg.
            // table_vasca4 uses EditingCellDoubleCarico3 instead.
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> scarico =
                    new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                        public TableCell call(TableColumn p) {
                            return new EditingCellDoubleScarico3("");
                        }
                    };
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> carico =
                    new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                        public TableCell call(TableColumn p) {
                            return new EditingCellDoubleCarico3("");
                        }
                    };
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> cellDoubleString =
                    new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                        public TableCell call(TableColumn p) {
                            return new EditingCellDoubleString();
                        }
                    };
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> cellDouble =
                    new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                        public TableCell call(TableColumn p) {
                            return new EditingCellDoublePoolCompleta();
                        }
                    };
            Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> cellCombobox =
                    new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                        public TableCell call(TableColumn p) {

                            // Every combo cell receives the same lista_cmbx_tenorezucchero
                            // instance.
                            return new ComboBoxCell(lista_cmbx_tenorezucchero);
                        }
                    };
            //tabella Trasferimenti vasca/vasca
            column_invio1.setCellFactory(invioflag);
            // Flag commits write the new value straight into the row. Quantity commits go through
            // the checking methods instead.
            column_invio1.setOnEditCommit(
                    (CellEditEvent<ColumnTablePoolCompleta, Boolean> evento) -> {
                        setColumnInvio1(evento);
                    }
            );
            // The kg and litres columns of table_vasca1 reach scaricoControlloKg and
            // scaricoControlloL through wrappers that log JSONException.
            column_qtaKg1.setCellFactory(scarico);
            column_qtaKg1.setOnEditCommit(
                    (CellEditEvent<ColumnTablePoolCompleta, Double> evento) -> {
                        handleScaricoKg(evento);
                    }
            );
            column_qtaL1.setCellFactory(scarico);
            column_qtaL1.setOnEditCommit(
                    (CellEditEvent<ColumnTablePoolCompleta, Double> evento) -> {
                        handleScaricoL1(evento);
                    }
            );
            column_titoloalcolpot1.setCellFactory(cellDoubleString);
            column_titoloalcolpot1.setOnEditCommit(
                    new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                        @Override
                        public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                            // The committed text is stored on the row exactly as the cell delivers
                            // it.
                            t.getTableView().getItems().get(
                                    t.getTablePosition().getRow()).setColumn_titoloalcolpot(t.getNewValue());
                        }
                    }
            );
            column_titoloalcoleff1.setCellFactory(cellDoubleString);
            column_titoloalcoleff1.setOnEditCommit(
                    new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                        @Override
                        public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                            t.getTableView().getItems().get(
                                    t.getTablePosition().getRow()).setColumn_titoloalcoleff(t.getNewValue());
                        }
                    }
            );
            column_gradoacidita1.setCellFactory(cellDoubleString);
            column_gradoacidita1.setOnEditCommit(
                    new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                        @Override
                        public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                            t.getTableView().getItems().get(
                                    t.getTablePosition().getRow()).setColumn_gradoacidita(t.getNewValue());
                        }
                    }
            );
            column_montegradi.setCellFactory(cellDoubleString);
            column_montegradi.setOnEditCommit(
                    new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                        @Override
                        public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                            t.getTableView().getItems().get(
                                    t.getTablePosition().getRow()).setColumn_montegradi(t.getNewValue());
                        }
                    }
            );
            // A null choice, the first combo entry, is stored as null on the row.
            column_tenorezucchero1.setCellFactory(cellCombobox);
            column_tenorezucchero1.setOnEditCommit(
                    new EventHandler<CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                        @Override
                        public void handle(CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione> t) {
                            t.getTableView().getItems().get(
                                    t.getTablePosition().getRow()).setColumn_tenorezucchero(t.getNewValue());
                        }
                    }
            );

            //tabella trasferimenti vasca/prodotto
            column_invio3.setCellFactory(invioflag);
            column_invio3.setOnEditCommit(
                    (CellEditEvent<ColumnTablePoolCompleta, Boolean> evento) -> {
                        setColumnInvio3(evento);
                    }
            );
            column_qtavascaKg3.setCellFactory(scarico);
            // The kg column of table_vasca3 calls scaricoControlloKg directly from an anonymous
            // handler, while its litres column goes through handleScaricoL3.
            column_qtavascaKg3.setOnEditCommit(
                    new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                        public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                            try {
                                scaricoControlloKg(t);
                            } catch (JSONException ex) {
                                Logger.getLogger(TabARMCController.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
            );
            column_qtavascaL3.setCellFactory(scarico);
            column_qtavascaL3.setOnEditCommit(
                    (CellEditEvent<ColumnTablePoolCompleta, Double> evento) -> {
                        handleScaricoL3(evento);
                    }
            );

            //tabella carico vasca/prodotto
            column_invio4.setCellFactory(invioflag);
            column_invio4.setOnEditCommit(
                    (CellEditEvent<ColumnTablePoolCompleta, Boolean> evento) -> {
                        setColumnInvio4(evento);
                    }
            );
            // The loading columns use the residue-based checks, caricoControlloKg and
            // caricoControlloL.
            column_qtavascaKg4.setCellFactory(carico);
            column_qtavascaKg4.setOnEditCommit(
                    new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                        public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                            try {
                                caricoControlloKg(t);
                            } catch (JSONException ex) {
                                Logger.getLogger(TabARMCController.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
            );
            column_qtavascaL4.setCellFactory(carico);
            column_qtavascaL4.setOnEditCommit(
                    (CellEditEvent<ColumnTablePoolCompleta, Double> evento) -> {
                        handleCaricoL(evento);
                    }
            );
            // A server error while loading combo items shows an alert inside riempiTenoreZucchero,
            // and initialize continues.
            riempiTenoreZucchero();
            dtp_data.setValue(LocalDate.now());
            Utility util = FXMLDocumentController.util;
            Utility.addTextLimiter(note, 250);
            // Each listener opens its product picker when the field changes to a single character.
            // See handleProdotto2Change.
            editText_prodotto2.textProperty().addListener((observable, oldValue, newValue) -> {
                handleProdotto2Change(observable, oldValue, newValue);
            });
            editText_prodotto3.textProperty().addListener((observable, oldValue, newValue) -> {
                handleProdotto3Change(observable, oldValue, newValue);
            });
            editText_prodotto4.textProperty().addListener((observable, oldValue, newValue) -> {
                handleProdotto4Change(observable, oldValue, newValue);
            });
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",ex.toString());
        }
    }

    /**
     * Hides the sian controls and resets them to "0" and unticked. The "0" matters because
     * insert_update parses this text as an integer.
     */
    public void clearCampi() {
        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        check_idSian.setText("0");
        check_idSian.setSelected(false);
    }

    
    /**
     * Reloads the combo items from sian_t_tenore_zuccheri: it clears the list, adds null first,
     * then adds one CodiceDescrizione per returned record.
     */
    private void riempiTenoreZucchero() throws JSONException {
        lista_cmbx_tenorezucchero.clear();
        // The null entry lets a row keep no tenore_zucchero value.
        lista_cmbx_tenorezucchero.add(null);

        //Lettura dei tenori di zucchero dal DB tramite il server
        List<String> tipoSQL = new ArrayList<String>();
        List<String> strSQL = new ArrayList<String>();
        List<List<Object>> parametri = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<Boolean>();
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_tenore_zuccheri ");
        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        // If the reply contains #ERR:, an alert shows it and only the null entry remains.
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

        if (!(data_select.contains("#ERR:"))) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec;
                try {
                    rec = arrayJson.getJSONObject(i);
                    lista_cmbx_tenorezucchero.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    // A bad record stops the load, and the entries added before it stay in the
                    // list.
                    return;
                }
            }

        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            return;
        }

    }

    /**
     * Saves the form in stages. It reads fields and sums the table quantities, validates products,
     * asks about a changed date in edit mode, and stops with all messages if any check failed.
     * When the server status is STARTED, it creates an unload and a load document through
     * SLCLCreate for products checkArtMexal reports as linked, keeps them in docsMX, and calls
     * insert_update. A failure after a document exists deletes the documents created so far.
     */
    public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {

        // Reset on every save, so only a confirmation given during this call lets insert_update
        // drop the sian id.
        controlIfChangeDate = false;
        String prodotto1 = "";
        String prodotto2 = "";
        String prodotto3 = "";
        String prodotto4 = "";

        String titoloalcoltot1 = "";
        String titoloalcolpot1 = "";
        String titoloalcoleff1 = "";
        String num_prot1 = "";
        String ente_cert1 = "";
        String data_ido1 = "";
        String tenore_zucchero1 = "";

        String tenore_zucchero3 = "";

        String titoloalcoltot2 = "";

        String titoloalcoltot3 = "";

        String titoloalcolpot2 = "";
        String titoloalcolpot4 = "";

        String titoloalcoleff4 = "";

        String grado_acidita = "";

        String montegradi = "";

        String perc_igp1 = "";

        String perc_igp2 = "";

        String perc_igp3 = "";

        String note = "";

        String data_operazione = "";

        String temp_double = "";

        double qtaL1 = 0;
        double qtaKg1 = 0;

        double qtaL4 = 0;
        double qtaKg4 = 0;

        double qtaL3 = 0;
        double qtaKg3 = 0;

        String invio_sian_oper = "";

        String esonero_deroga = "";

        String num_doc_giust = "";

        String data_doc_giust = "";

        // Inputs are trimmed. editText_prodotto2 holds the product that has no quantity.
        prodotto2 = editText_prodotto2.getText().trim();
        prodotto3 = editText_prodotto3.getText().trim();
        prodotto4 = editText_prodotto4.getText().trim();
        note = this.note.getText().trim();

        titoloalcolpot4 = editText_titolo_alcol_pot4.getText().trim();
        titoloalcoleff4 = editText_titolo_alcol_eff4.getText().trim();

        grado_acidita = editText_gradoacidita4.getText().trim();

        montegradi = editText_montegradi4.getText().trim();

        //ricavo valori lista 1
        for (int i = 0; i < lista_1.size(); i++) {
            // Totals per table: lista_1 rows with 100 and 250.5 litres give qtaL1 = 350.5. The
            // lista_3 and lista_4 totals are written on their single movements, while lista_1 rows
            // are written one by one.
            qtaKg1 = qtaKg1 + lista_1.get(i).getColumn_qtaKg();
            qtaL1 = qtaL1 + lista_1.get(i).getColumn_qtaL();
        }

        for (int i = 0; i < lista_4.size(); i++) {
            qtaKg4 = qtaKg4 + lista_4.get(i).getColumn_qtaKg();
            qtaL4 = qtaL4 + lista_4.get(i).getColumn_qtaL();
        }

        for (int i = 0; i < lista_3.size(); i++) {
            qtaKg3 = qtaKg3 + lista_3.get(i).getColumn_qtaKg();
            qtaL3 = qtaL3 + lista_3.get(i).getColumn_qtaL();
        }

        LocalDate dat = dtp_data.getValue();
        // A cleared date leaves data_operazione empty, and that empty string still reaches
        // SLCLCreate and insert_update.
        if (dat != null) {
            data_operazione = dtp_data.getValue().toString();
        }

        //validazione dei campi
        int count = 0;
        // Messages go into a 20-slot array indexed by count. The form passes when the first slot
        // stays null.
        String[] campi_vuoti = new String[20];

        // Each lista_1 row needs a product, a titolo_alcol_pot and a titolo_alcol_eff other than
        // zero, and sian_cod_stato_fisico "1". One row can therefore add up to three messages.
        for (int i = 0; i < lista_1.size(); i++) {
            prodotto1 = lista_1.get(i).getColumn_prodotto();
            if (prodotto1.equals("")) {
                campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante ";
                count++;
            } else {
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                JSONArray ret = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                String stato_fisico = "";
                String atto_certificato = "";
                String classificazione = "";
                // The fields come from the last sian record. An empty array leaves stato_fisico
                // empty, which fails the "1" check.
                for (int k = 0; k < ret.length(); k++) {
                    JSONObject obj = ret.getJSONObject(k);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    atto_certificato = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                }
                String titolo_potenziale = lista_1.get(i).getColumn_titoloalcolpot();
                String titolo_eff = lista_1.get(i).getColumn_titoloalcoleff();
                // Only "0", "0.0" and an empty string count as zero, so "0.00" counts as filled.
                if (titolo_eff.equals("0") || titolo_eff.equals("") || titolo_eff.equals("0.0")) {
                    campi_vuoti[count] = "(Titolo Alcol Eff Scarico) Campo bloccante";
                    count++;
                }
                if (titolo_potenziale.equals("0") || titolo_potenziale.equals("") || titolo_potenziale.equals("0.0")) {
                    campi_vuoti[count] = "(Titolo Alcol Pot Scarico) Campo bloccante";
                    count++;
                }
                if (!(stato_fisico.equals("1"))) {
                    campi_vuoti[count] = "(StatoFisico Scarico) Campo bloccante";
                    count++;
                }
            }
        }

        // The loaded product is required, and its sian record must give some stato fisico. Unlike
        // lista_1, any non-empty value is accepted.
        if (prodotto4.equals("")) {
            campi_vuoti[count] = "(Prodotto Carico) Campo bloccante ";
            count++;
        } else {
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto4);
            JSONArray ret = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            String stato_fisico = "";
            String atto_certificato = "";
            String classificazione = "";
            for (int i = 0; i < ret.length(); i++) {
                JSONObject obj = ret.getJSONObject(i);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                atto_certificato = obj.getString("sian_atto_certificato");
                classificazione = obj.getString("sian_classificazione");
            }
            if (stato_fisico.equals("")) {
                campi_vuoti[count] = "(Stato Fisico Carico) Campo bloccante";
                count++;
            }
        }

        HashMap lis = FXMLDocumentController.util.getParameters();
        String MEXAL_COLLEGAMENTO = lis.get("MEXAL_COLLEGAMENTO").toString();
        String MEXAL_COLLEGAMENTO_PRODOTTO_CONF = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String MEXAL_PRODUZIONE = lis.get("MEXAL_PRODUZIONE").toString();

        // This runs before the validation messages are shown, so the password dialog can appear
        // even when the save then stops on validation.
        if (flag_modifica) {

            boolean trap = check_idSian.isSelected();

            // dater is false when checkIFSameDate reports that the date now picked differs from
            // the one stored for idRowSelected.
            boolean dater = FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_operazione);
            
            //verifica se la data è cambiata durante la modifica
            if (!trap && !dater) {
                // Asked only when the sian box is unticked and the date changed. Typing PROCEDI,
                // with surrounding spaces ignored, sets controlIfChangeDate, and insert_update
                // then clears the sian id. Any other answer, or cancel, still lets the save go on
                // with the id kept.
                TextInputDialog dialog = new TextInputDialog("");
                dialog.setTitle("SICUREZZA");
                dialog.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                dialog.setContentText("Password (PROCEDI):");

                Optional<String> result = dialog.showAndWait();

                if (result.isPresent()) {
                    if (result.get().trim().trim().equals("PROCEDI")) {
                        controlIfChangeDate = true;
                    }
                }
            } 

        }

        // The messages are joined with CRLF into one alert. Nothing has been sent to the server at
        // this point.
        if (!(campi_vuoti[0] == null)) {
            StringBuilder builder = new StringBuilder();
            for (String s : campi_vuoti) {
                if (s != null) {
                    builder.append(s + "\r\n");
                }
            }
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
            return;
        }
       
         String ret="";
        
          String resulT="";
          // docsMX is recreated here, so the rollback loops below see only documents created
          // during this call.
          docsMX=new ArrayList<String>();
           List<String> prodotto=new ArrayList<String>();
           List<Double> qta=new ArrayList<Double>();
           List<String> lotto=new ArrayList<String>();
           List<Double> lotto_qta=new ArrayList<Double>();
          // Documents and database changes are made only when this status request answers exactly
          // STARTED.
          String shakeron=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER#@STATUS");
          if(shakeron.equals("STARTED")){
            prodotto.clear();qta.clear();lotto.clear();lotto_qta.clear();
           // For each lista_1 row, checkArtMexal returns a count as text. A count above 0 puts the
           // product on the unload document with its litres for unit l, or its kg for any other
           // unit.
           for(ColumnTablePoolCompleta liss:lista_1){
                String categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(liss.getColumn_prodotto());
            String um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    Double massa=FXMLDocumentController.ricerca.getMassaFromProdottoReturn(liss.getColumn_prodotto());
              resulT=FXMLDocumentController.sk1Comm.checkArtMexal(liss.getColumn_prodotto());
                    if(resulT.contains("#ERR:")){
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT);
                        return;
                    }
             // A reply that is neither #ERR: nor digits makes Integer.parseInt throw
             // NumberFormatException, which btnSalvaMovimento logs.
             int collegato=Integer.parseInt(resulT);
            if(collegato>0){
                  String h="";
                   if(um.toLowerCase().equals("l")){
                       prodotto.add(liss.getColumn_prodotto());
                       qta.add(liss.getColumn_qtaL());
                       lotto.add("");
                       lotto_qta.add(0.0);
                   }else{
                                   prodotto.add(liss.getColumn_prodotto());
                       qta.add(liss.getColumn_qtaKg());
                       lotto.add("");
                       lotto_qta.add(0.0);
                   }
               
            }
           }
           
           //prodotto3
           String categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
            // The product of editText_prodotto3 joins the same unload document with the lista_3
            // totals. This check runs even when the field is empty.
            String um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    Double massa=FXMLDocumentController.ricerca.getMassaFromProdottoReturn(prodotto3);
             resulT=FXMLDocumentController.sk1Comm.checkArtMexal(prodotto3);
                    if(resulT.contains("#ERR:")){
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT);
                        return;
                    }
             int collegato=Integer.parseInt(resulT);
            if(collegato>0){
                  String h="";
                   if(um.toLowerCase().equals("l")){
                       prodotto.add(prodotto3);
                       qta.add(qtaL3);
                       lotto.add("");
                       lotto_qta.add(0.0);
                   }else{
                                   prodotto.add(prodotto3);
                       qta.add(qtaKg3);
                       lotto.add("");
                       lotto_qta.add(0.0);
                   }
               
            }
           
           //PROSEGUO
           if(prodotto.size()>0){
                
                   // One SL document with "SCA" and "ACET" carries every linked unloaded product.
                   // idRowSelected, which is 0 for a new operation, is passed along.
                   ret=FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione,qta,prodotto,"SL", "SCA", "ACET",lotto, lotto_qta,this.idRowSelected);
              if(ret.contains("#ERR")){
                  //rollback
                           String[] si=new String[1];
int[] se = new int[1];
int[] nu = new int[1];
String[] da = new String[1];
String[] cl = new String[1];
                           // docsMX is still empty at this point, so this loop deletes nothing.
                           for (int i = 0; i < docsMX.size(); i++) {
                   String h[] = docsMX.get(i).split("\\|");
                   si[0] = h[0];
                   // A docsMX entry has pipe-separated fields: sigla, serie, numero, then a
                   // yyyyMMdd date. Serie and numero may arrive as decimals, so "3.0" is parsed
                   // and floored to 3.
                   se[0] = (int) Math.floor(Double.parseDouble(h[1]));
                   nu[0] = (int) Math.floor(Double.parseDouble(h[2]));
                   // The eight-digit date is cut into year, month and day and joined with dashes
                   // for deleteDocMexal.
                   String anno = h[3].substring(0, 4);
                   String mese = h[3].substring(4, 6);
                   String gg = h[3].substring(6, 8);
                   da[0] = anno + "-" + mese + "-" + gg;
                   cl[0] = "";
                   FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);
               }
               // A reply mentioning Documento gets an extra line asking the user to close the
               // document left open in the external program and confirm again.
               if(ret.contains("Documento")){
               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
               }else{
               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
               }
               return;
              }else{
                  //documento chiuso ok
                  docsMX.add(ret);
              }
           
           }
           
           //prodotto4
            prodotto.clear();qta.clear();lotto.clear();lotto_qta.clear();
           // The lists are cleared so the load document carries only prodotto4. Its category, unit
           // and density are looked up again.
           categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto4);
            um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                     massa=FXMLDocumentController.ricerca.getMassaFromProdottoReturn(prodotto4);
              resulT=FXMLDocumentController.sk1Comm.checkArtMexal(prodotto4);
                    if(resulT.contains("#ERR:")){
                        // A failed check on the loaded product deletes the unload document already
                        // in docsMX before the alert.
                        for (int i = 0; i < docsMX.size(); i++) {
                            String h[] = docsMX.get(i).split("\\|");
                            FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                                    new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
                        }
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT);
                        return;
                    }
             int collega=Integer.parseInt(resulT);
            if(collega>0){
                  String h="";
                   if(um.toLowerCase().equals("l")){
                       prodotto.add(prodotto4);
                       qta.add(qtaL4);
                       lotto.add("");
                       lotto_qta.add(0.0);
                   }else{
                                   prodotto.add(prodotto4);
                       qta.add(qtaKg4);
                       lotto.add("");
                       lotto_qta.add(0.0);
                   }
               
            }
               
           
           //PROSEGUO
           if(prodotto.size()>0){
               
                // The CL document with "CAR" carries the loaded product with the lista_4 total, in
                // litres or kg according to its unit. On error, every document in docsMX,
                // including the unload one, is deleted.
                ret=FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto,"CL", "CAR", "ACET",lotto, lotto_qta,this.idRowSelected);
                if(ret.contains("#ERR")){
                    //rollback
                     String[] si=new String[1];
int[] se = new int[1];
int[] nu = new int[1];
String[] da = new String[1];
String[] cl = new String[1];
                           for (int i = 0; i < docsMX.size(); i++) {
                   String h[] = docsMX.get(i).split("\\|");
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
                   if(ret.contains("Documento")){
               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                   }else{
               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                   }
               return;
                    
                }else{
                    //documento chiuso
                    docsMX.add(ret);
                }
           
           }
           
            // insert_update returns false when the batch fails, and the documents just created are
            // then deleted, so none remain without an operation. On success, insert_update has
            // already reset the form.
            if(!insert_update(data_operazione, prodotto2, prodotto4, prodotto3, qtaKg1, qtaL1, qtaKg4, qtaL4, qtaKg3, qtaL3, titoloalcolpot4, titoloalcoleff4, grado_acidita, montegradi, note)){
                for (int i = 0; i < docsMX.size(); i++) {
                    String h[] = docsMX.get(i).split("\\|");
                    FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                            new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
                }
            }
           
            return;
          }else{
              // A status other than STARTED ends the save before any document or database change
              // is made.
              FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
              return;
          }
        
    }

    /**
     * Returns the form to a blank new operation: it empties the fields and the three tables, sets
     * today's date, and clears flag_modifica and idRowSelected. The sian controls and field
     * editability are left to clearCampi and the callers.
     */
    public void resetta() {

        note.setText("");
        // Clearing a product field fires its listener with an empty value, which the listener
        // ignores, so no picker opens.
        this.editText_prodotto2.setText("");
        this.editText_prodottodescrizione2.setText("");
        this.editText_prodotto3.setText("");
        this.editText_prodottodescrizione3.setText("");
        this.editText_prodotto4.setText("");
        this.editText_prodottodescrizione4.setText("");
        this.editText_titolo_alcol_pot4.setText("");
        this.editText_titolo_alcol_eff4.setText("");
        this.editText_gradoacidita4.setText("");
        this.editText_montegradi4.setText("");
        this.flag_modifica = false;
        this.dtp_data.setValue(LocalDate.now());
        lista_1.clear();
        lista_4.clear();
        lista_3.clear();
        table_vasca1.getItems().clear();
        table_vasca4.getItems().clear();
        table_vasca3.getItems().clear();

        table_vasca1.refresh();
        table_vasca4.refresh();
        table_vasca3.refresh();
        this.idRowSelected = 0;
        note.setText("");

    }

    
    /**
     * Escapes a value for a single-quoted SQL literal by doubling backslashes and single quotes,
     * so A'B\C becomes A''B\\C.
     */
    private static String sqlLiteral(String value){
        return value.replace("\\", "\\\\").replace("'", "''");
    }
    
    
    /**
     * Loads operation rowID into the form. After resetta it reads the sian id and date, then one
     * row per movement. S/B rows fill lista_1, S/I1 fills editText_prodotto2, S/I2 fills
     * editText_prodotto3 and lista_3, and C/F fills editText_prodotto4, its attribute fields and
     * lista_4. Vessel rows come from gen_vasi_vinari_mov, with current stock and residue. On
     * success flag_modifica is set, so the next salva replaces this operation.
     */
    public void modifica(int rowID) throws IOException, JSONException, FileNotFoundException, URISyntaxException{
        HashMap lis  = FXMLDocumentController.util.getParameters();
        lis.get("MEXAL_COLLEGAMENTO").toString();
        lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        lis.get("MEXAL_PRODUZIONE").toString();
        boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
        // resetta zeroes idRowSelected, so it is assigned again on the next line.
        resetta();
     
        idRowSelected=rowID;    
        int id_mov=0; 
        List<String> tipoSQL=new ArrayList<>();
        List<String> strSQL=new ArrayList<>();
        List<Integer> lenghtBidimensionalArray=new ArrayList(); 
        List<Boolean> lastID=new ArrayList();
        String str="";
        String data_select="";
        String[][] tipo_ins=null;
        String[][] valore=null;
        String ente_cert_vecchio="";
        String ente_cert="";
        lastID.add(false);
        String data_ido_vecchio="";
        
        int id_sian=0;
        String data_sian="";     
       
        lastID.add(false); 
        tipoSQL.add("select");
        // A stored 0000-00-00 comes back as null, so an operation never sent reads as null or an
        // empty string rather than as a date.
        strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id="+idRowSelected+"");
        str=  FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, tipo_ins, valore, lastID, null);
        data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str); 
       
        if(!data_select.contains("#ERR:")){
            JSONArray arrayJson=FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec=arrayJson.getJSONObject(i) ;
               id_sian = rec.getInt("invio_sian_id");  
               data_sian = rec.getString("invio_sian_data");
            }
            // With an id above 0, the box shows the id and is ticked only when a real send date
            // exists. An id of 0 hides the controls and keeps the text "0" for insert_update.
            if(id_sian>0){             
                label_Sian.setVisible(true);
                check_idSian.setVisible(true);
                check_idSian.setText(id_sian+"");
                if(!data_sian.equals("")){
                    if(!data_sian.equals("0000-00-00")){
                        if(data_sian.equals("null")){ check_idSian.setSelected(false);}else{check_idSian.setSelected(true);}
                        
                    }else{check_idSian.setSelected(false);}
                }else{check_idSian.setSelected(false);}
                    
            }else{
                check_idSian.setSelected(false);
                check_idSian.setText("0");
                label_Sian.setVisible(false);
                check_idSian.setVisible(false);
            }
                         
        
        tipoSQL=new ArrayList<>();
        strSQL=new ArrayList<>();
        lenghtBidimensionalArray=new ArrayList(); 
        lastID=new ArrayList();   
        lastID.add(false); 
        tipoSQL.add("select");
        // Returns one row per movement, joined with the descriptions of product, tenore_zucchero
        // and esonero_deroga. The WHERE conditions on z keep only movements whose product record
        // matches the current company globals, so a movement without such a record is not
        // returned.
        strSQL.add("SELECT IFNULL(b.montegradi,0) AS montegradi,IFNULL(b.grado_acidita,0) AS grado_acidita,u.descrizione AS descr_cod_esonero_deroga,a.invio_sian_operazione,k.DESCRIZIONE AS descr_tenore_zucchero,z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,b.tenore_zucchero,"
                + "z.sian_massa_volumica,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,z.descrizione,b.cod_stato_fisico,z.codice,"
                + "b.id,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,"
                + "b.confez,"
                + "b.volume "
                + "FROM c_operazioni AS a "
                + "LEFT JOIN c_movimenti AS b ON b.id_oper=a.id "
                + "LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf "              
                + "LEFT JOIN sian_t_tenore_zuccheri AS k ON k.CODICE=b.tenore_zucchero "
                + "LEFT JOIN sian_t_causale_obbligo_deroga AS u ON a.cod_esonero_deroga=u.codice "
                + "WHERE a.id="+idRowSelected+" AND z.azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' AND z.sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"'"
                + " AND z.icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' AND z.cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"'");
        str=  FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null,null, lastID, null);
        data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);
       
        if(!data_select.contains("#ERR:")){
             JSONArray arrayJson1=FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select) ;    
        
            String tipo_mov="",cod_stato_fisico="",num_prot="",prodotto="",tipovino_car="",prod_stato="",descrizione="",percigp="",titolo_alcol_tot="",titolo_alcol_pot="",titolo_alcol_eff="",data_ido="",note="",prodottoMexal="",esonero_deroga="";
            double qta_mov=0,litri=0;
            int invio_sian_operazione=0;      
            String prodottoS="",descr_esonero_deroga="";
            String tenore_zucchero="",descr_tenore_zucchero="",prodottodescr="",data_documento_giust="",num_doc_giust="",cod_prod_mx="";
            boolean relbool=false;
            String atto_cert="",data_oper="";
            double massa=0,montegradi=0,grado_acidita=0;
            int ls=0;double qta=0;
             // Each pass overwrites the shared variables from one movement row before branching on
             // tipo_mov and prod_stato.
             for (int i = 0; i < arrayJson1.length(); i++) {
                try {
                    JSONObject rec=arrayJson1.getJSONObject(i);
                    tipo_mov=rec.getString("tipo_mov"); 
                    prod_stato=rec.getString("prod_stato");
                    descrizione=rec.getString("descrizione");  
                    cod_prod_mx=rec.getString("cod_prod_mx"); 
                    descr_tenore_zucchero=rec.getString("descr_tenore_zucchero");
                    percigp=rec.getString("perc_igp");
                    qta_mov=rec.getDouble("qta"); 
                    litri=rec.getDouble("litri"); 
                    invio_sian_operazione=rec.getInt("invio_sian_operazione"); 
                    montegradi=rec.getDouble("montegradi"); 
                    grado_acidita=rec.getDouble("grado_acidita"); 
                    titolo_alcol_pot=rec.getString("titolo_alcol_pot"); 
                    titolo_alcol_tot=rec.getString("titolo_alcol_tot"); 
                    titolo_alcol_eff=rec.getString("titolo_alcol_eff"); 
                    
                    id_mov = rec.getInt("id");
                    atto_cert = rec.getString("sian_atto_certificato");
                    num_prot = rec.getString("num_prot_ido");
                    ente_cert = rec.getString("ente_cert");
                    // JSON nulls arrive as the text "null" and are blanked here. data_ido then
                    // feeds the vessel filter below.
                    data_ido = rec.getString("data_ido").replace("null", "");
                    data_oper = rec.getString("data_oper");                    
                    percigp = rec.getString("perc_igp");
                    prodotto = rec.getString("cod_tipo_vino");
                    prodottodescr = rec.getString("descrizione");
                    // Only products in kg turn litres into kg through the density, as the entry handlers do.
                    massa = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto)).toLowerCase().equals("kg") ? rec.getDouble("sian_massa_volumica") : 0;
                    tenore_zucchero=rec.getString("tenore_zucchero");
                    esonero_deroga=rec.getString("cod_esonero_deroga");                    
                    descr_esonero_deroga=rec.getString("descr_cod_esonero_deroga");
                    data_documento_giust=rec.getString("data_doc_giustificativo").replace ("null", "");
                    num_doc_giust=rec.getString("numero_doc_giustificativo").replace ("null", "");
                    note=rec.getString("note").replace ("null", ""); 
                    
                    // Unload movements are stored with negative quantities. Negating qta_mov
                    // restores the positive figure the tables show.
                    if(tipo_mov.equals("S")&&prod_stato.equals("B")){
                        
                        qta_mov*=-1;
                         tipoSQL=new ArrayList<>();
                         strSQL=new ArrayList<>();
                         lastID=new ArrayList();   
                         lastID.add(false);       
                         // Reads the vessels touched by this movement, one per codice_vaso, with
                         // their capacity and stored qta_mov.
                         strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                                 + "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a "
                                 + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov="+id_mov+" "
                                 + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                         tipoSQL.add("select");  
                        
                         String strJson=  FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null,null, lastID, null);
                         data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson); 
                         if(!data_select.contains("#ERR:")){
                             // qta is reset here. If no vessel rows come back, the summary row
                             // uses the movement's own qta for the kg column.
                             qta=0; 
                              JSONArray arrayo=FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                              if(arrayo.length()>0){
                                  for (int k = 0; k < arrayo.length(); k++) {
                                      try{
                                          JSONObject recr=arrayo.getJSONObject(k);
                                          // Vessel quantities are stored negative for unloading,
                                          // so -120 becomes 120 litres.
                                          qta=recr.getDouble("qta_mov")*-1;
                                           int id = recr.getInt("id");
                                           JSONArray array = null;
                                           // With vessel management on, a grouped vessel must also
                                           // match product, num_prot_ido, ente_cert and data_ido
                                           // to return its current stock. An ungrouped vessel
                                           // matches by id alone.
                                           if(GESTIONE_VASCHE){

                                              array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+sqlLiteral(prodotto)+"' AND num_prot_ido='"+sqlLiteral(num_prot)+"' AND ente_cert='"+sqlLiteral(ente_cert)+"'"
                                                     + " AND data_ido='"+sqlLiteral(data_ido)+"' AND id="+id+" AND flg_gruppo='1') OR (id="+id+" AND flg_gruppo='0') "
                                                     + " GROUP BY id ");
                                           }else{
                                              array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id ");
                                           }
                                          double capacita=recr.getDouble("capacita");  
                                          double giacenza_back=0,residuo_back=0;
                                          
                                          for(int j=0;j<array.length();j++){
                                              JSONObject recd=array.getJSONObject(j) ;
                                               // Stock is rounded to 3 decimals and residue to 2.
                                               // With several records the last one wins; with none,
                                               // both stay 0.
                                               giacenza_back=FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"),3);   
                                               residuo_back=FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"),2);   
                                              
                                          }                                        
                                         
                                          relbool=false;
                                          if(recr.getInt("flg_invio_sian")==1)
                                          relbool=true;
                                           double kg=0;
                                          // The conversion follows the edit handlers: 120 L at
                                          // density 1.25 gives 150.000 kg. Otherwise kg equals
                                          // litres, and KG_ROUNDUP then rounds it up.
                                          if(massa>0&&massa<99){
                                                    kg=FXMLDocumentController.util.MyMathRound(qta*massa,3); 

                                                }else
                                                    kg=qta;
                                                double L=qta;
                                           
                                           boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                                            if(KG_ROUNDUP)
                                            kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                        
                                   // Rows are appended without clearing lista_1, so the vessels of
                                   // every S/B movement end up in it. grado_acidita and montegradi
                                   // are stored as their double text.
                                   lista_1.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"),giacenza_back,residuo_back,percigp,titolo_alcol_tot,titolo_alcol_pot,
                                            titolo_alcol_eff ,null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx,"","",0,"","","","",grado_acidita+"",montegradi+"","","","",capacita));
                                                                   
                                      }catch(JSONException ex){
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                            return;
                                                
                                        
                                            }
                                  }
                                  // vessel rows were added: no summary row for this movement
                                  continue;
                              } 
                              // Fallback for an S/B movement with no vessel records: one row keyed
                              // by the movement id, with the product's total stock, litres from
                              // litri negated back, and kg from qta_mov, already made positive.
                              JSONArray ar=FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                            double giacenza_back=0;
                            for(int j=0;j<ar.length();j++){
                                JSONObject obj=ar.getJSONObject(j) ;
                                giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"),3);
                          
                            }
                      lista_1.add(new ColumnTablePoolCompleta(id_mov,prodotto,prodottodescr,"","",giacenza_back,0,percigp,titolo_alcol_tot,titolo_alcol_pot,
                                            titolo_alcol_eff ,null,FXMLDocumentController.util.MyMathRound(litri*-1,3),FXMLDocumentController.util.MyMathRound(qta_mov,3),false,"","",null,null,cod_prod_mx,"","",0,"","","","",String.valueOf(grado_acidita),String.valueOf(montegradi),"","","",0)); 
                             
                              
                         }
                          
                         
                        } 
                        else if(tipo_mov.equals("S")&&prod_stato.equals("I1")){
                             // An I1 movement carries only a product. Setting the text works even
                             // on the locked field, and the listener opens a picker only for a
                             // one-character code.
                             editText_prodotto2.setText(prodotto);
                             editText_prodottodescrizione2.setText(descrizione);
                            }
                        else if(tipo_mov.equals("S")&&prod_stato.equals("I2")) {
                           editText_prodotto3.setText(prodotto);
                            editText_prodottodescrizione3.setText(descrizione);
                            
                            tipoSQL=new ArrayList<>();
                            strSQL=new ArrayList<>();
                            lastID=new ArrayList();   
                            lastID.add(false);  
                            strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                                    + "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a "
                                    + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov="+id_mov+" "
                                    + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                            tipoSQL.add("select");  
                           
                            String strJson=  FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null,null, lastID, null);
                            data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson); 
                            if(!data_select.contains("#ERR:")){
                                qta=0; 
                                 JSONArray arrayo=FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                 // lista_3 is cleared for each I2 movement, so only the vessels of
                                 // the last one remain.
                                 lista_3.clear(); 
                                 if(arrayo.length()>0){
                                     for (int k = 0; k < arrayo.length(); k++) {
                                         try{
                                             JSONObject recr=arrayo.getJSONObject(k);
                                             qta=recr.getDouble("qta_mov")*-1;
                                              int id = recr.getInt("id");
                                              JSONArray array = null;
                                             if(GESTIONE_VASCHE){

                                                 array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+sqlLiteral(prodotto)+"' AND id="+id+" AND flg_gruppo='1' ) OR (id="+id+" AND flg_gruppo='0' )  "
                                                         + " GROUP BY id ");
                                             }else{
                                                 array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id ");
                                             }
                                             double capacita=recr.getDouble("capacita");  
                                             double giacenza_back=0,residuo_back=0;

                                             for(int j=0;j<array.length();j++){
                                                 JSONObject recd=array.getJSONObject(j) ;
                                                  giacenza_back=FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"),3);   
                                                  residuo_back=FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"),2);   

                                             }                                        

                                             relbool=false;
                                             if(recr.getInt("flg_invio_sian")==1)
                                             relbool=true;
                                             double kg=0;
                                             if(massa>0&&massa<99){
                                                       kg=FXMLDocumentController.util.MyMathRound(qta*massa,3); 

                                                   }else
                                                       kg=qta;
                                                   double L=qta;

                                              boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                                               if(KG_ROUNDUP)
                                               kg = FXMLDocumentController.util.RoundUpCeiling(kg);

                                      lista_3.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"),giacenza_back,residuo_back,percigp,titolo_alcol_tot,titolo_alcol_pot,
                                               titolo_alcol_eff ,null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx,"","",0,"","","","","0.0","0.0","","","",capacita));

                                           }catch(JSONException ex){
                                                      FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                               return;


                                               }
                                     }
                                     // vessel rows were added: no summary row for this movement
                                     continue;
                                 } 
                                 JSONArray ar=FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                double giacenza_back=0;
                                for(int j=0;j<ar.length();j++){
                                    JSONObject obj=ar.getJSONObject(j) ;
                                    giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"),3);

                                }
                              // qta_mov was not negated earlier in this branch, so multiplying by
                              // -1 gives the positive kg for the summary row.
                              lista_3.add(new ColumnTablePoolCompleta(id_mov,prodotto,prodottodescr,"","",giacenza_back,0,percigp,titolo_alcol_tot,titolo_alcol_pot,
                                               titolo_alcol_eff ,null,FXMLDocumentController.util.MyMathRound(litri*-1,3),FXMLDocumentController.util.MyMathRound(qta_mov*-1,3),false,"","",null,null,cod_prod_mx,"","",0,"","","","","0.0","0.0","","","",0)); 
                             } 
                        }else if(tipo_mov.equals("C")&&prod_stato.equals("F")) {
                              // The loaded product fills editText_prodotto4 and its attribute
                              // fields. Double values show in Java's text form, so 0 appears as
                              // 0.0.
                              editText_prodotto4.setText(prodotto);
                              editText_prodottodescrizione4.setText(descrizione);            
                              editText_titolo_alcol_pot4.setText(titolo_alcol_pot);
                              editText_titolo_alcol_eff4.setText(titolo_alcol_eff);
                              editText_gradoacidita4.setText(grado_acidita+"");
                              editText_montegradi4.setText(montegradi+"");
                              
                              tipoSQL=new ArrayList<>();
                              strSQL=new ArrayList<>();
                              lastID=new ArrayList();   
                              lastID.add(false);        
                              strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                                      + "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a "
                                      + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov="+id_mov+" "
                                      + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                              tipoSQL.add("select");  
                           
                            String strJson=  FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null,null, lastID, null);
                            data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson); 
                            if(!data_select.contains("#ERR:")){
                                qta=0; 
                                JSONArray arrayo=FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                // Cleared for each C/F movement, as lista_3 is for I2.
                                lista_4.clear(); 
                                if(arrayo.length()>0){
                                    for (int k = 0; k < arrayo.length(); k++) {
                                        try{
                                            JSONObject recr=arrayo.getJSONObject(k);
                                            // Loaded quantities are stored positive and are used
                                            // as they are.
                                            qta=recr.getDouble("qta_mov");
                                           int id = recr.getInt("id");
                                           JSONArray array = null;
                                            if(GESTIONE_VASCHE){

                                                 array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+sqlLiteral(prodotto)+"' AND id="+id+" AND flg_gruppo='1' ) OR (id="+id+" AND flg_gruppo='0' )  "
                                                         + " GROUP BY id ");
                                             }else{
                                                 array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id ");
                                             }
                                            double capacita=recr.getDouble("capacita");  
                                            double giacenza_back=0,residuo_back=0;

                                            for(int j=0;j<array.length();j++){
                                                JSONObject recd=array.getJSONObject(j) ;
                                                 giacenza_back=FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"),3);   
                                                 residuo_back=FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"),2);   

                                            }                                        

                                            relbool=false;
                                            if(recr.getInt("flg_invio_sian")==1)
                                            relbool=true;
                                            double kg=0;
                                            if(massa>0&&massa<99){
                                                      kg=FXMLDocumentController.util.MyMathRound(qta*massa,3); 

                                                  }else
                                                      kg=qta;
                                                  double L=qta;

                                             boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                                              if(KG_ROUNDUP)
                                              kg = FXMLDocumentController.util.RoundUpCeiling(kg);

                                     lista_4.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"),giacenza_back,residuo_back,percigp,titolo_alcol_tot,titolo_alcol_pot,
                                              titolo_alcol_eff ,null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx,"","",0,"","","","",String.valueOf(grado_acidita),String.valueOf(montegradi),"","","",capacita));

                                          }catch(JSONException ex){
                                                     FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                              return;


                                              }
                                    }
                                    // vessel rows were added: no summary row for this movement
                                    continue;
                                } 
                                JSONArray ar=FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                               double giacenza_back=0;
                               for(int j=0;j<ar.length();j++){
                                   JSONObject obj=ar.getJSONObject(j) ;
                                   giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"),3);

                               }
                             // The kg column of the summary row uses the movement's own qta.
                             lista_4.add(new ColumnTablePoolCompleta(id_mov,prodotto,prodottodescr,"","",giacenza_back,0,percigp,titolo_alcol_tot,titolo_alcol_pot,
                                              titolo_alcol_eff ,null,FXMLDocumentController.util.MyMathRound(litri,3),FXMLDocumentController.util.MyMathRound(qta_mov,3),false,"","",null,null,cod_prod_mx,"","",0,"","","","",String.valueOf(grado_acidita),String.valueOf(montegradi),"","","",0)); 
                            } 
                        }
                        
                } catch (JSONException ex) {FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());return;}
            }
           
            // The tables are pointed at the lists only after the loop. A JSON error inside the
            // loop returns earlier and leaves flag_modifica false.
            table_vasca1.setItems(lista_1);
            table_vasca4.setItems(lista_4);  
            table_vasca3.setItems(lista_3);             
            this.note.setText(note);
            // LocalDate.parse needs ISO yyyy-MM-dd. An operation with no returned movement rows
            // leaves data_oper empty, so parse throws, and modificaMovimentazione logs the
            // exception.
            dtp_data.setValue(LocalDate.parse(data_oper));
            // From here on, a save deletes operation idRowSelected and inserts the form as a new
            // operation.
            flag_modifica=true;
            
         }
        else
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            
     }else
         FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        
   }


	/**
	 * Builds the whole save as parallel lists plus two 2D arrays, one row per statement: statement
	 * text, type, lastID flag, parameter count, parameter types and values. Everything is sent in
	 * one request. The order is the optional delete of the old operation, the operation row, the
	 * movements with their vessel rows, the document links, then the sian update. Returns true and
	 * resets the form on success, or false after an error alert.
	 */
	public boolean insert_update(String data_operazione, String prodotto2, String prodotto4, String prodotto3, double qtaKg1, double qtaL1, double qtaKg4, double qtaL4, double qtaKg3, double qtaL3, String titoloalcolpot4, String titoloalcoleff4, String grado_acidita4, String montegradi4, String note) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
		int iterator=0;
		boolean rt=false;
		FXMLDocumentController.util.getParameters();
		List<String> tipoSQL = new ArrayList<String>();
		List<String> strSQL = new ArrayList<String>();
		List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>(); 
		List<Boolean> lastID = new ArrayList<Boolean>();
		String testo = "";
		String data_select = "";
		String[][] tipo_ins= null;
	    String[][] valore= null;
		
	    // The row counts come from the tables, whose items are lista_1, lista_4 and lista_3 once
	    // setItems has run.
	    int size1 = table_vasca1.getItems().size();
		int size4 = table_vasca4.getItems().size();
		int size3 = table_vasca3.getItems().size();
	    
	    //CALCOLO NUMERO DI ISTRUZIONI SQL PER DIMENSIONARE tipo_ins E valore
		int mo=2;
		// mo counts the operation insert and the SET @id_oper statement, plus the DELETE in edit
		// mode.
		if(flag_modifica)
			mo=3;
		
		int idsi=0;
		// Parses the text of check_idSian; a non-numeric text throws NumberFormatException.
		if(Integer.parseInt(check_idSian.getText())>0) {idsi=1;}
		  
		int mas2 = 0;
    	String stato_fisico="";
    	String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto4);
     	String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
     	String sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto4);
     	JSONArray ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        double massa=0;
        double volume_nominale=0;
     	for(int j=0; j<ar.length(); ++j) {
     		JSONObject obj = ar.getJSONObject(j);
     		stato_fisico=obj.getString("sian_cod_stato_fisico");
     		massa=obj.getDouble("sian_massa_volumica");
     		volume_nominale=obj.getDouble("sian_volume_nominale");
     	}
     	// The loaded product needs its C movement and a SET @id_mov, plus one vessel row per
     	// lista_4 entry when it is tank-tracked.
     	if((massa>0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {mas2+=2+size4;}else { mas2+=2;}
		int mas=0;
		for(int i=0; i<size1; i++) {
			stato_fisico="";
	    	categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(table_vasca1.getItems().get(i).getColumn_prodotto());
	     	um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
	     	sian=FXMLDocumentController.ricerca.getSianAnaProdotto(table_vasca1.getItems().get(i).getColumn_prodotto());
	     	ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
	        massa=0;
	        volume_nominale=0;
	     	for(int j=0; j<ar.length(); ++j) {
	     		JSONObject obj = ar.getJSONObject(j);
	     		stato_fisico=obj.getString("sian_cod_stato_fisico");
	     		massa=obj.getDouble("sian_massa_volumica");
	     		volume_nominale=obj.getDouble("sian_volume_nominale");
	     	}
	     	// Each lista_1 row needs its movement and a SET @id_mov, plus a vessel row when
	     	// tank-tracked, giving 3 or 2.
	     	if((massa>0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {mas+=3;}else { mas+=2;}
		}
		int mas3 = 0;
		if(!prodotto3.equals("")) {
			stato_fisico="";
	    	categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
	     	um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
	     	sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
	     	ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
	        massa=0;
	        volume_nominale=0;
	     	for(int j=0; j<ar.length(); ++j) {
	     		JSONObject obj = ar.getJSONObject(j);
	     		stato_fisico=obj.getString("sian_cod_stato_fisico");
	     		massa=obj.getDouble("sian_massa_volumica");
	     		volume_nominale=obj.getDouble("sian_volume_nominale");
	     	}
	     	// prodotto3 adds its movement and SET, plus one vessel row per lista_3 entry when
	     	// tank-tracked.
	     	if((massa>0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {mas3+=2+size3;}else { mas3+=2;}
		}
		int mas4=0;
		if(!prodotto2.equals("")) mas4=1;
		// Worked example: a new operation with two litre rows in lista_1, prodotto3 in litres with
		// one vessel, prodotto4 in litres with two vessels, no prodotto2, two documents and sian
		// id 0 gives 4+2+2+0+6+3+0 = 17, the same count as the statements appended below.
		int towt = mas2+mo+docsMX.size()+idsi+mas+mas3+mas4;
     	// Each row has room for 35 parameters.
     	tipo_ins = new String[towt][35];
        valore = new String[towt][35];
     	  
	    if(flag_modifica) {
	    	// In edit mode the old operation is deleted first in the same batch, so the operation
	    	// is replaced rather than updated in place.
	    	strSQL.add("DELETE FROM c_operazioni WHERE id="+idRowSelected);
			tipoSQL.add("delete");
			lastID.add(false);
			tipo_ins[iterator][0]= "";
            valore[iterator][0]="";
            lenghtBidimensionalArray.add(0);
            iterator++;
	    }
     	  
		//INIZIO INSERIMENTO MOVIMENTO IN C_OPERAZIONI
		FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,FXMLDocumentController.GLOBAL_ICQRF,"AC",data_operazione,"0","","","","","","","","","","","","","","","","","","","","","0",FXMLDocumentController.GLOBAL_CODCOMM,"",note,"1","","","","0");
		// insert_c_operazioni leaves its statement in sqlUtil's lists, which are copied into this
		// batch right after the call and before the next sqlUtil call.
		strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
		tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
		lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
		lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
		tipo_ins[iterator]= FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
		valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
		  	
		iterator++;
		lastID.add(false);
		tipoSQL.add("insert");
		// Stores the new operation id in @id_oper right after its insert, before another insert
		// changes LAST_INSERT_ID. The movements, document links and sian update below refer to
		// @id_oper.
		strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
		lenghtBidimensionalArray.add(0);
		tipo_ins[iterator][0]= "";
        valore[iterator][0]="";
        iterator++;
		  	
		String cod_prod_mx="";
		String res="";
		  	
		for(int k=0; k<size1; k++) {
			//INSERIMENTO MOVIMENTO IN C_MOVIMENTI
			String prodotto1=table_vasca1.getItems().get(k).getColumn_prodotto();
			res=FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto1);
			if(!res.equals("#ERR")) {cod_prod_mx=res.replace("null","");}
			stato_fisico = "";
        	sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
        	categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
         	um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
         	ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa=0;
            volume_nominale=0;
         	for(int j=0; j<ar.length(); ++j) {
         		JSONObject obj = ar.getJSONObject(j);
         		stato_fisico=obj.getString("sian_cod_stato_fisico");
         		massa=obj.getDouble("sian_massa_volumica");
         		volume_nominale=obj.getDouble("sian_volume_nominale");
         	} 
         
			// Unloaded rows become S/B movements with kg and litres negated; for example, 120 L
			// becomes -120.0.
			FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,"@id_oper","S",prodotto1,"","","","0",(-1.00*table_vasca1.getItems().get(k).getColumn_qtaKg())+"", (-1.00*table_vasca1.getItems().get(k).getColumn_qtaL())+"", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF,"B","0",FXMLDocumentController.GLOBAL_CODCOMM,cod_prod_mx,"",table_vasca1.getItems().get(k).getColumn_percigp(),table_vasca1.getItems().get(k).getColumn_titoloalcoltot(),table_vasca1.getItems().get(k).getColumn_titoloalcolpot(),table_vasca1.getItems().get(k).getColumn_titoloalcoleff(),"",table_vasca1.getItems().get(k).getColumn_gradoacidita(),table_vasca1.getItems().get(k).getColumn_montegradi(),"","",""); 
			strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
			tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
			lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
			lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
			tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
			valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
			iterator++;
			
			lastID.add(false);
			tipoSQL.add("insert");
			// @id_mov is set right after each movement insert, so the vessel row that follows
			// links to this movement and not to an earlier one.
			strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
			lenghtBidimensionalArray.add(0);
			tipo_ins[iterator][0]= "";
            valore[iterator][0]="";
            iterator++;
			
			//INSERIMENTO MOVIMENTO IN GEN-VASI-VINARI-MOV
			if((massa>0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {
				int flg_invio=0;
				if(table_vasca1.getItems().get(k).getColumn_invio()==true) {flg_invio=1;}
				// The vessel row carries the negated litres, and flg_invio is 1 when the row's
				// send flag is ticked.
				FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,"@id_mov",table_vasca1.getItems().get(k).getColumn_id()+"","0", "AC", prodotto1, (-1.00*table_vasca1.getItems().get(k).getColumn_qtaL())+"",FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM,flg_invio+"");
				strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
				tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
				lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
				lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
				tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
				valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
				iterator++;
			}
		}

		// The I1 movement carries zero quantities and no vessel rows.
		if(!prodotto2.equals("")) {
			//INSERIMENTO MOVIMENTO IN C_MOVIMENTI
			FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,"@id_oper","S",prodotto2,"","","","0","0","0",stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "I1","0",FXMLDocumentController.GLOBAL_CODCOMM,"","","","","","","","","","","","");
	   		strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
			tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
			lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
			lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
			tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
			valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
			iterator++;
	   	}
	  	if(!prodotto3.equals("")) {
	  		res=FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto3);
   			if(!res.equals("#ERR")) {cod_prod_mx=res.replace("null","");}
   			stato_fisico = "";
       		categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
	     	um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
	     	sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
	     	ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
	        massa=0;
	        volume_nominale=0;
	     	for(int j=0; j<ar.length(); ++j) {
	     		JSONObject obj = ar.getJSONObject(j);
	     		stato_fisico=obj.getString("sian_cod_stato_fisico");
	     		massa=obj.getDouble("sian_massa_volumica");
	     		volume_nominale=obj.getDouble("sian_volume_nominale");
	     	} 
	     	
	   		//INSERIMENTO MOVIMENTO IN C_MOVIMENTI
	   		FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,"@id_oper","S",prodotto3,"","","","0",(-1.00*qtaKg3)+"",(-1.00*qtaL3)+"", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "I2", "0",FXMLDocumentController.GLOBAL_CODCOMM,cod_prod_mx,"","","","","","","","","","","");
	   		// prodotto3 gets one S/I2 movement with the lista_3 totals negated.
	   		strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
			tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
			lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
			lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
			tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
			valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
			iterator++;
	   		
	   		lastID.add(false);
			tipoSQL.add("insert");
			strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
			lenghtBidimensionalArray.add(0);
			tipo_ins[iterator][0]= "";
            valore[iterator][0]="";
            iterator++;
			
            //INSERIMENTO MOVIMENTO IN GEN-VASI-VINARI-MOV
            
			if((massa>0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {
				for(int i=0; i<size3; i++) {	
					int flg_invio=0;
					if(lista_3.get(i).getColumn_invio()==true) {flg_invio=1;}
					// Each lista_3 vessel gets its own negated litres under the same @id_mov.
					FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,"@id_mov", lista_3.get(i).getColumn_id()+"","0", "AC", prodotto3, (-1.00*lista_3.get(i).getColumn_qtaL())+"",FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM,flg_invio+"");
	        		strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
					tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
					lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
					lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
					tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
					valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
					iterator++;
	        	}
			}
	   	}
	  	
	  	// The loaded product is written without an emptiness check, since salva has already
	  	// rejected an empty one.
	  	res=FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto4);
   		if(!res.equals("#ERR")) {cod_prod_mx=res.replace("null","");}
   		stato_fisico = "";
    	categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto4);
     	um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
     	sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto4);
     	ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        massa=0;
        volume_nominale=0;
     	for(int j=0; j<ar.length(); ++j) {
     		JSONObject obj = ar.getJSONObject(j);
     		stato_fisico=obj.getString("sian_cod_stato_fisico");
     		massa=obj.getDouble("sian_massa_volumica");
     		volume_nominale=obj.getDouble("sian_volume_nominale");
     	} 
	  	//INSERIMENTO MOVIMENTO IN C_MOVIMENTI
	  	FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,"@id_oper","C",prodotto4,"","","","0",qtaKg4+"", qtaL4+"", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF,"F","0",FXMLDocumentController.GLOBAL_CODCOMM,cod_prod_mx,"","","",titoloalcolpot4,titoloalcoleff4,"",grado_acidita4,montegradi4,"","","");
	  	// The C/F movement gets the positive totals qtaKg4 and qtaL4 and the attribute fields from
	  	// the editText_*4 controls.
	  	strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
		tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
		lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
		lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
		tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
		valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
		iterator++;
		
		
		lastID.add(false);
		tipoSQL.add("insert");
		strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
		lenghtBidimensionalArray.add(0);
		tipo_ins[iterator][0]= "";
        valore[iterator][0]="";
        iterator++;
		
		//INSERIMENTO MOVIMENTO IN GEN-VASI-VINARI-MOV
		if((massa>0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {
			for(int i=0; i<size4; i++) {
				int flg_invio=0;
				if(lista_4.get(i).getColumn_invio()==true) {flg_invio=1;}
				// Vessel rows for loading carry positive litres.
				FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,"@id_mov", lista_4.get(i).getColumn_id()+"","0", "AC", prodotto4, lista_4.get(i).getColumn_qtaL()+"",FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM,flg_invio+"");
	        	strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
				tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
				lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
				lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
				tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
				valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
				iterator++;
			}
		}
	  	                  
	    // Each docsMX string needs at least seven pipe fields. Sigla, serie, numero, date,
	    // tipo_mov, causale and magazzino go into c_movimenti_mx under @id_oper.
	    for(int i=0; i<docsMX.size(); i++) {
        	String [] campi=docsMX.get(i).trim().split("\\|");
        	
        	String sigla = campi[0];
        	int serie=(int)Math.floor(Double.parseDouble(campi[1]));
        	int numero = (int)Math.floor(Double.parseDouble(campi[2]));
        	int causale = (int)Math.floor(Double.parseDouble(campi[5]));
        	int magazzino = (int)Math.floor(Double.parseDouble(campi[6]));
        	
        	String anno= campi[3].substring(0,4);
        	String mese = campi[3].substring(4,6);
        	String gg = campi[3].substring(6,8);
        	String data = anno+"-"+mese+"-"+gg;
        	
        	String tipo_mov = campi[4];
        	
	    	FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,FXMLDocumentController.GLOBAL_ICQRF,"@id_oper",sigla,serie+"",numero+"",data,causale+"",magazzino+"","","","","","","","","","","","","","",tipo_mov,FXMLDocumentController.GLOBAL_CODCOMM); 
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
			tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
			lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
			lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
			tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
			valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
			iterator++;
        }
	    
	    //AGGIUNGO NUMERO ID FILE SIAN INVIATO
		//1) SE SIAN, OPERAZIONE INVIATA
			if(Integer.parseInt(check_idSian.getText().trim())>0) {
				// The sian update is sent only when the form holds an id above 0. A ticked box, or
				// an unticked box without a confirmed date change, keeps the id and stamps today's
				// date. An unticked box with controlIfChangeDate set writes id 0 and date
				// 0000-00-00.
				lastID.add(false);
				tipoSQL.add("update");
				boolean er=check_idSian.isSelected();
				String hj="UPDATE c_operazioni SET invio_sian_id=";
				if(er) {
					hj+=Integer.parseInt(check_idSian.getText())+",invio_sian_data='"+LocalDate.now().toString()+"' ";
				}else {
					if (!er && !controlIfChangeDate){
						hj+=Integer.parseInt(check_idSian.getText())+",invio_sian_data='"+LocalDate.now().toString()+"' ";
					}else {
						if(!er && controlIfChangeDate) {
							hj+="0,invio_sian_data='0000-00-00' ";
						}
					}
				}
				hj+= "WHERE id=@id_oper";
				strSQL.add(hj);
			 
				lenghtBidimensionalArray.add(0);
				tipo_ins[iterator][0]= "";
			    valore[iterator][0]="";
			    iterator++;
			}
		//FINE SIAN
			
		 
	   	String strJson = FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL,strSQL,tipo_ins,valore,lastID,lenghtBidimensionalArray);
	   		
	   	// All statements travel in this one request. A reply containing #ERR: means the save
	   	// failed and false is returned.
	   	data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
   		if(!data_select.contains("#ERR:")) { 
   			// On success the form is reset, the product fields are unlocked and the list is
   			// reloaded, and flag_modifica is cleared again explicitly.
   			resetta();
   			editText_prodotto2.setEditable(true); editText_prodotto3.setEditable(true); editText_prodotto4.setEditable(true);
	     	clearCampi();
	     	resetta();
	     	refreshLista();
	     	flag_modifica=false;
	     	rt=true;
	     	FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
   		}else {
   			FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
   		}

		return rt;
	}


    /**
     * Deletes operation id_delete after the user types PROCEDI. It first deletes the linked
     * documents, then reads the operation's sian id, code and date. In one batch it deletes the
     * operation and, if a sian id existed, inserts a replacement row with tipo_oper C that keeps
     * that id. Every path returns false; success is signalled only by the toast.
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
        String tipo_ins[][] = null;
        String valore[][] = null;
        String strJson = "";
        String data_oper = "";

        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();
        // Cancel, or any other answer, ends without deleting anything.
        if (resultim.isPresent()) {
            if (resultim.get().trim().equals("PROCEDI")) {

                List<String> cod_mov = new ArrayList<>();
                List<Double> quantita_mov = new ArrayList<>();
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();

                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
                strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx  WHERE id_oper=" + id_delete);
                tipoSQL.add("select");
                strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (data_select.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    return false;
                }
                // A reply of "[]" means there are no linked documents. Otherwise all of them go to
                // deleteDocMexal in a single call as parallel arrays.
                if (!data_select.equals("[]")) {
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    int mx_num[] = new int[arrayJson.length()];
                    String mx_data[] = new String[arrayJson.length()];
                    String mx_cod_cli[] = new String[arrayJson.length()];
                    String mx_sigla[] = new String[arrayJson.length()];
                    int mx_ser[] = new int[arrayJson.length()];
                    int mx_mag[] = new int[arrayJson.length()];

                    for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        mx_sigla[i] = rec.getString("mx_doc_sigla");
                        // Dates are sent without dashes, as yyyyMMdd.
                        mx_data[i] = rec.getString("mx_doc_data").replace("-", "");
                        mx_mag[i] = rec.getInt("mx_doc_magazzino");
                        mx_num[i] = rec.getInt("mx_doc_num");
                        mx_ser[i] = rec.getInt("mx_doc_ser");
                        mx_cod_cli[i] = rec.getString("mx_doc_clifor");
                    }
                    //cancella i documenti di mexal se ci sono  
                    String err = FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num, mx_data, mx_cod_cli);
                    // A reply without #OK: is shown as a warning unless it says the document was
                    // not found. Deletion of the operation continues in both cases.
                    if (!err.contains("#OK:") && !err.toUpperCase().contains("DOCUMENTO NON TROVATO")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "", err);
                    }
                }

                //autorizzazione Sian dell'operazione
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
                strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id=" + id_delete);
                tipoSQL.add("select");
                strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (data_select.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    return false;
                }
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    id_sian_deri = rec.getInt("invio_sian_id");
                    cod_oper_de = rec.getString("cod_oper");
                    data_oper = rec.getString("data_oper");
                }

                int id_mov_ = 0;

                //movimento collegato all'operazione
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
                strSQL.add("SELECT id FROM c_movimenti WHERE id_oper=" + id_delete);
                tipoSQL.add("select");
                strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (data_select.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    return false;
                }
                JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson1.length(); i++) {
                    JSONObject rec = arrayJson1.getJSONObject(i);
                    id_mov_ = rec.getInt("id");
                }

                //elimina operazione
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lenghtBidimensionalArray = new ArrayList<>();

                int iterator = 0;

                // The arrays hold one row for the DELETE alone, or two when the replacement insert
                // for a sent operation follows.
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
                    // The replacement row takes fourteen parameters whose types and values are set
                    // below. Its document fields are blank or 0, and cod_oper and data_oper are
                    // copied from the deleted row.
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
                strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (data_select.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    return false;
                }

                // Clears the form and hides the sian controls the same way clearCampi does.
                resetta();
                check_idSian.setVisible(false);
                label_Sian.setVisible(false);
                check_idSian.setText("0");
                check_idSian.setSelected(false);
                FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
            }
        }
        return false;
    }

    /**
     * Opens the product picker when the field text changes to exactly one character, limited to a
     * fixed set of sian_cat_prodotto values. A choice fills the code and description and locks the
     * field; cancelling clears both and unlocks it. Setting the code fires this listener again,
     * which does nothing unless the code is one character long.
     */
    private void handleProdotto4Change(ObservableValue observable, String oldValue, String newValue) {
        try {
            if (!newValue.equals("")) {
                if (newValue.length() == 1) {
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Prodotto");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchProdottoPool controller = loader.<SearchProdottoPool>getController();
                    String rt = "";
                    // Unlike the editText_prodotto3 picker, this one gets no stock condition as
                    // its third argument.
                    controller.setSearch("", " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=35) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=37)"
                            + " OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=38) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=39)"
                            + " OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=40)) ", rt);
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
                        editText_prodotto4.setText(codice);
                        editText_prodotto4.setEditable(false);
                        editText_prodottodescrizione4.setText(descr);
                    } else {
                        editText_prodotto4.setText("");
                        editText_prodotto4.setEditable(true);
                        editText_prodottodescrizione4.setText("");
                    }
                    stage.close();
                }
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Same picker flow for editText_prodotto3 with its own category filter. With vessel management
     * on, ">0" is passed as the third argument, as in btnAggiungi1.
     */
    private void handleProdotto3Change(ObservableValue observable, String oldValue, String newValue) {
        try {
            if (!newValue.equals("")) {
                if (newValue.length() == 1) {
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Prodotto");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchProdottoPool controller = loader.<SearchProdottoPool>getController();
                    String rt = "";
                    // This reads the GESTIONE_VASCHE field set in initialize, not a fresh
                    // parameter read.
                    if (GESTIONE_VASCHE) {
                        rt = ">0";
                    }
                    controller.setSearch("", " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=116) OR ((CAST(a.sian_cat_prodotto AS UNSIGNED)=117))) ", rt);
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
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Same flow for editText_prodotto2, with a single category and no stock condition.
     */
    private void handleProdotto2Change(ObservableValue observable, String oldValue, String newValue) {
        try {
            if (!newValue.equals("")) {
                if (newValue.length() == 1) {
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Prodotto");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchProdottoPool controller = loader.<SearchProdottoPool>getController();
                    String rt = "";
                    controller.setSearch("", " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=130)) ", rt);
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
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Lets the commit lambda call caricoControlloL without handling JSONException. The error is
     * logged, and since it arises before any setter runs, the row stays unchanged.
     */
    private void handleCaricoL(TableColumn.CellEditEvent t) {
        try {
            caricoControlloL(t);
        } catch (JSONException ex) {
            Logger.getLogger(TabARMCController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Stores the committed checkbox value on the row; insert_update later turns it into flg_invio.
     */
    private static void setColumnInvio4(TableColumn.CellEditEvent t) {
        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_invio((Boolean) t.getNewValue());
    }

    /**
     * Logging wrapper around scaricoControlloL for the litres column of table_vasca3.
     */
    private void handleScaricoL3(TableColumn.CellEditEvent t) {
        try {
            scaricoControlloL(t);
        } catch (JSONException ex) {
            Logger.getLogger(TabARMCController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Same as setColumnInvio4, for table_vasca3.
     */
    private static void setColumnInvio3(TableColumn.CellEditEvent t) {
        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_invio((Boolean) t.getNewValue());
    }

    /**
     * Logging wrapper around scaricoControlloL for the litres column of table_vasca1.
     */
    private void handleScaricoL1(TableColumn.CellEditEvent t) {
        try {
            scaricoControlloL(t);
        } catch (JSONException ex) {
            Logger.getLogger(TabARMCController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Logging wrapper around scaricoControlloKg for the kg column of table_vasca1.
     */
    private void handleScaricoKg(TableColumn.CellEditEvent t) {
        try {
            scaricoControlloKg(t);
        } catch (JSONException ex) {
            Logger.getLogger(TabARMCController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Same as setColumnInvio4, for table_vasca1, whose rows start with the flag ticked.
     */
    private static void setColumnInvio1(TableColumn.CellEditEvent t) {
        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_invio((Boolean) t.getNewValue());
    }
}
