/*
 * Drives a JavaFX tab that records a cellar operation with code "SP". The user lists source tanks
 * and the quantities to unload (table_vasca1 over lista_1), picks one destination product in
 * editText_prodotto2 with its destination tanks (table_vasca2 over lista_2), and saves. Quantity
 * edits go through the scarico and carico handlers, which derive litres from kilograms or the
 * reverse through the product's density and check stock or residual room. salva validates, creates
 * the Mexal unload and load documents, keeps them in docsMX and calls insert_update, which sends
 * one SQL batch; the documents are deleted again when that write fails. modifica reloads a saved
 * operation and sets flag_modifica so the next save replaces it, elimina removes one, and resetta
 * with clearCampi returns the form to a new operation.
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
import vin.Class.ComboBoxCell;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleCarico3;
import vin.Class.EditingCellDoublePoolCompleta;
import vin.Class.EditingCellDoubleScarico3;
import vin.Class.EditingCellDoubleString;
import vin.Uility.Utility;

/**
 * FXML Controller class
 */

public class TabSPGSController implements Initializable {

    /**
     * Shown together with check_idSian only when the loaded operation has a SIAN id above zero;
     * clearCampi and a successful elimina hide it again.
     */
    @FXML
    public Label label_Sian;
    /**
     * The text of this box carries the SIAN id of the loaded operation, or "0" when there is none,
     * and insert_update parses that text as an int. Whether the box is ticked decides if the send
     * date is kept or, after a confirmed date change, cleared.
     */
    @FXML
    public CheckBox check_idSian;

    /**
     * Operation date; salva passes its ISO text to Mexal and to the database, and resetta puts it
     * back to today.
     */
    @FXML
    public DatePicker dtp_data;

    /**
     * Free note stored on the operation row, limited to 250 characters by initialize.
     */
    @FXML
    public TextArea note;
    // *************************************************************************************************************************
    // VASCA1*******************************************************************************************************************
    @FXML private TableView<ColumnTablePoolCompleta> table_vasca1; // tabella vasche di origine
    /**
     * Key prefix for NavigatorICQRFController.openTabs, built once when the controller is created
     * from the four global identifiers; later changes to those globals do not change it.
     */
    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;
    @FXML private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio1;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_prodotto1;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr1;
    @FXML private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca1;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca1;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_descrvasca1;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca1;
     /**
      * Root pane of this tab; btnActionModificaProdotto2 climbs two parents from it to reach the
      * TabPane that receives the registry tab.
      */
     @FXML private AnchorPane anchormaster;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_capacitavasca1;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_capacita1;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltot1;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot1;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleff1;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_altrevarieta1;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL1;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg1;
     /**
      * Destination product code. Its text listener opens the product search when the text becomes
      * exactly one character long; the field is locked after a choice and for the whole time a
      * saved operation is being edited.
      */
     @FXML public TextField editText_prodotto2;//vino uscente
    @FXML public TextField editText_prodottodescrizione2;//vino uscente
    @FXML public TextField editText_titolo_alcol_tot2;//vino uscente
    @FXML public TextField editText_titolo_alcol_eff2;//vino uscente
    @FXML public TextField editText_altrevarieta2;
    /**
     * Sugar content choices filled by riempiTenoreZucchero; the first entry is null, which resetta
     * selects, so a save with no choice stores an empty code.
     */
    @FXML public ComboBox <CodiceDescrizione> cmbx_tenorezucchero2;
    @FXML private TableView<ColumnTablePoolCompleta> table_vasca2;
    @FXML private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca2;
    @FXML private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio2;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca2;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_descrizionevasca2;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_capacita2;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_giacenzavasca2;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_residuovasca2;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaL2;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaKg2;
    /**
     * List of saved "SP" operations; the delete, edit and Mexal-documents buttons all act on its
     * selected row and do nothing without one.
     */
    @FXML public    TableView<ColumnTableOperazioniCantina> table_operazioni;
    @FXML TableColumn<ColumnTableOperazioniCantina, Boolean> checked;
    @FXML TableColumn<ColumnTableOperazioniCantina, Integer> column_id;
    @FXML TableColumn<ColumnTableOperazioniCantina, Integer> column_progressivo;
    @FXML TableColumn<ColumnTableOperazioniCantina, String> column_data;
    @FXML TableColumn<ColumnTableOperazioniCantina, String> column_operazione;
    @FXML TableColumn<ColumnTableOperazioniCantina, String> column_codicetipovino;
    @FXML TableColumn<ColumnTableOperazioniCantina, Double> column_qta;
    /**
     * True while a saved operation loaded by modifica is on screen. It turns off the limit checks
     * in the four quantity handlers, adds the DELETE of the old row to the save batch and enables
     * the date-change prompt in salva. resetta sets it back to false.
     */
    public boolean flag_modifica = false;
    /**
     * Read from the parameters in initialize. When false the quantity handlers skip their limit
     * checks and the stock and residue columns are hidden; several methods read their own fresh
     * copy into a local with the same name instead of using this field.
     */
    boolean GESTIONE_VASCHE = false;
    /**
     * Read in initialize; when true, kg values derived from litres pass through RoundUpCeiling
     * before being stored in the row.
     */
    boolean KG_ROUNDUP = false;
      /**
       * Rows of table_operazioni. refreshLista clears this list and then replaces the reference,
       * so any code still holding the old list sees it emptied rather than updated.
       */
      public  ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    /**
     * Source rows bound to table_vasca1; each row becomes one "S" movement when the operation is
     * saved, plus a tank movement when its product is measured in litres or in kg with a density.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    /**
     * Destination rows bound to table_vasca2; their quantities are summed into the single "C"
     * movement, and each row becomes a tank movement under the same unit rule.
     */
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_4 = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_esoneroderoga = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList();
    /**
     * Mexal documents created by the current save, one pipe-separated string each. salva creates
     * the list and fills it, insert_update records its entries in c_movimenti_mx, and
     * eliminaDocsMX and the error paths in salva delete them. It is null until the first save
     * runs.
     */
    List<String> docsMX = null;
    /**
     * Id of the operation loaded for editing, 0 for a new one. resetta zeroes it; the date check
     * in salva, the DELETE in insert_update and the SLCLCreate calls all read it.
     */
    int idRowSelected = 0;
    /**
     * Parameter read in initialize and passed negated to refreshListaOperazioni, so a setting of
     * 30 is sent as -30.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI=0;
    /**
     * Set only by salva when the user types PROCEDI at the date-change prompt for an edited
     * operation whose SIAN box is not ticked; insert_update then writes SIAN id 0 and the zero
     * date instead of keeping the id.
     */
    boolean controlIfChangeDate=false;

    /**
     * Opens the product registry on the destination product code; an empty code does nothing. If a
     * registry tab is recorded in openTabs under chiave plus the FXML name, its content is
     * reloaded so that a fresh controller receives the code, and that tab is selected. Otherwise a
     * new tab is built, added to the TabPane above anchormaster, selected and registered.
     */
    @FXML
    void btnActionModificaProdotto2(ActionEvent event) throws IOException, URISyntaxException { // lanciata da bottone "Modifica" in interfaccia di carico
        String prodotto = editText_prodotto2.getText();
        if (!prodotto.equals("")) {
            Tab er = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
            if (er != null) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));

                er.setContent(loader.load());
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                TabPane node = er.getTabPane();
                node.getSelectionModel().select(er);
            } else {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent pa = loader.load();
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                Tab tabe = new Tab("ANAGRAFICA PRODOTTI");
                tabe.setContent(pa);
                // The cast assumes anchormaster sits exactly two levels below a TabPane; any other
                // nesting throws ClassCastException out of this handler.
                TabPane pane = (TabPane) anchormaster.getParent().getParent();
                pane.getTabs().add(tabe);
                pane.getSelectionModel().select(tabe);
                 // Registering under the same key lets later calls reuse this tab, and the close
                 // handler removes the key so a closed tab is never looked up again.
                 NavigatorICQRFController.openTabs.put(chiave+"AnagProdotti.fxml", tabe);
                tabe.setOnClosed(new EventHandler<Event>() {
                    @Override
                    public void handle(Event t) {
                         NavigatorICQRFController.openTabs.remove(chiave+"AnagProdotti.fxml");
                    }
                });
            }
        }
    }

    /**
     * Commit handler of the source kg column. It reads unit and density of the row's product,
     * derives the other quantity, applies the stock limit, stores the typed value through
     * setColumn_qtaKg and then writes the derived value; a failed check shows a toast and returns
     * before the row changes. Example with unit kg and density 0.99: typing 99 kg gives qtaL =
     * 99/0.99 = 100 before MyMathRound(…, 3), so the stock must be at least 100.
     */
    public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException { // qta dello scarico
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        int  id_vaso=d.getColumn_id();
        // Looked up per edit from the tank id; a tank with this flag set skips the stock limit
        // below.
        boolean flg_gruppoVaso=FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        
        //DATI DAL PRODOTTO//
        String prodotto=d.getColumn_prodotto();
        String sian="";
        String categoria="";
        String um="";
        String error="";
        double massa = 0;
            // Only a non-empty product is looked up. A SIAN reply containing "#ERR" leaves the
            // density at 0, and when several records come back the density of the last one wins.
            if (!prodotto.equals("")){
                    sian= FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                    categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                    um= FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    massa = 0;  
                    if (!sian.contains("#ERR")){
                            JSONArray ar= FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                            for (int i=0;i<ar.length();i++){
                                    JSONObject obj = ar.getJSONObject(i);
                                    massa = obj.getDouble("sian_massa_volumica");
                            }

                    }
            }
        //FINE DATI DAL PRODOTTO//
        
        double qtaKg = 0;//QtaKg
        double qtaL = 0;//QtaL
        
	//qta
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = (double) t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0){
                if(massa<99){
                     qtaL =FXMLDocumentController.util.MyMathRound(qtaKg/massa, 3);
                }else{
                    qtaL=qtaKg;
                }
            }else{
                qtaL=qtaKg;
            }
        } else {
            qtaL = (double) t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0){
                if(massa<99){
                     qtaKg =FXMLDocumentController.util.MyMathRound(qtaL*massa, 3);
                }else{
                    qtaKg=qtaL;
                }
            }else{
                  qtaKg=qtaL;
            }
        }
	//qta
        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if (!flg_gruppoVaso) {
                    if ((um.toLowerCase().equals("kg") && massa > 0) || (um.toLowerCase().equals("l"))) {
                        double fr = giacenza;
                        // Both sides are litres: the derived or typed qtaL against the giacenza
                        // the row received from the tank search.
                        if (!(qtaL <= fr)) {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                            return;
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
        } else {
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());
        }
      
        // The last step fills the other column: after a kg edit the litres, after a litre edit the
        // kg, passed through RoundUpCeiling first when KG_ROUNDUP is on.
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else {
            if(KG_ROUNDUP){
            qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }
    }
      /**
       * Twin of scaricoControlloKg for the source litre column: the same conversion and stock
       * limit, but the typed value is stored through setColumn_qtaL. Example with unit kg and
       * density 1.2: typing 50 L gives qtaKg = 50 × 1.2 = 60 before MyMathRound, then
       * RoundUpCeiling when KG_ROUNDUP is set.
       */
      public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException { // qta dello scarico
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        int  id_vaso=d.getColumn_id();
        boolean flg_gruppoVaso=FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        
        //DATI DAL PRODOTTO//
        String prodotto=d.getColumn_prodotto();
        String sian="";
        String categoria="";
        String um="";
        String error="";
        double massa = 0;
            if (!prodotto.equals("")){
                    sian= FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                    categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                    um= FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    massa = 0;  
                    if (!sian.contains("#ERR")){
                            JSONArray ar= FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                            for (int i=0;i<ar.length();i++){
                                    JSONObject obj = ar.getJSONObject(i);
                                    massa = obj.getDouble("sian_massa_volumica");
                            }

                    }
            }
        //FINE DATI DAL PRODOTTO//
        
        double qtaKg = 0;//QtaKg
        double qtaL = 0;//QtaL
        
	//qta
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = (double) t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0){
                if(massa<99){
                     qtaL =FXMLDocumentController.util.MyMathRound(qtaKg/massa, 3);
                }else{
                    qtaL=qtaKg;
                }
            }else{
                qtaL=qtaKg;
            }
        } else {
            qtaL = (double) t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0){
                if(massa<99){
                     qtaKg =FXMLDocumentController.util.MyMathRound(qtaL*massa, 3);
                }else{
                    qtaKg=qtaL;
                }
            }else{
                  qtaKg=qtaL;
            }
        }
	//qta
        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if (!flg_gruppoVaso) {
                    if ((um.toLowerCase().equals("kg") && massa > 0) || (um.toLowerCase().equals("l"))) {
                        double fr = giacenza;
                        // A rejected value leaves both qtaL and qtaKg as they were before the
                        // edit, because the return comes before any setter.
                        if (!(qtaL <= fr)) {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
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
        
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else {
            if(KG_ROUNDUP){
            qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }
    }
  
  
    /**
     * Commit handler of the destination litre column. Conversion matches the source handlers, but
     * the limit is the tank's residuo multiplied by 100 and passed through MyMathRound, with no
     * group-flag exception. Example: residuo 12.5 gives a limit of 1250, so 1300 litres is
     * rejected with a toast and the row keeps its old values.
     */
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException { // qta del carico
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        double residuo=d.getColumn_residuo();
        //DATI DAL PRODOTTO//
        String prodotto=d.getColumn_prodotto();
        String sian="";
        String categoria="";
        String um="";
        String error="";
        double massa = 0;
            if (!prodotto.equals("")){
                    sian= FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                    categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                    um= FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    massa = 0;  
                    if (!sian.contains("#ERR")){
                            JSONArray ar= FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                            for (int i=0;i<ar.length();i++){
                                    JSONObject obj = ar.getJSONObject(i);
                                    massa = obj.getDouble("sian_massa_volumica");
                            }

                    }
            }
        //FINE DATI DAL PRODOTTO//
        
        double qtaKg = 0;//QtaKg
        double qtaL = 0;//QtaL
        
	//qta
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = (double) t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0){
                if(massa<99){
                     qtaL =FXMLDocumentController.util.MyMathRound(qtaKg/massa, 3);
                }else{
                    qtaL=qtaKg;
                }
            }else{
                qtaL=qtaKg;
            }
        } else {
            qtaL = (double) t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0){
                if(massa<99){
                     qtaKg =FXMLDocumentController.util.MyMathRound(qtaL*massa, 3);
                }else{
                    qtaKg=qtaL;
                }
            }else{
                  qtaKg=qtaL;
            }
        }
	//qta
        if(!flag_modifica){
            if(GESTIONE_VASCHE){
                if((um.toLowerCase().equals("kg") && massa>0)||(um.toLowerCase().equals("l"))){
                    // residuo is scaled by 100 before the comparison, so a residuo of 0 allows
                    // only 0 litres.
                    double fr=FXMLDocumentController.util.MyMathRound(residuo*100, 3);
                    if(!(qtaL<=fr)){
                           error = "La Qta inserita non può essere superiore al Residuo.";
                           FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                           return;
                    }else{
                          t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
                    }
                }else{
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
                }
            }else{
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
            }
        } else {
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
        }
       
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else {
             if(KG_ROUNDUP){
            qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }     
    }

    /**
     * Twin of caricoControlloL for the destination kg column; the typed kg is stored through
     * setColumn_qtaKg, and the litres derived from it are what the residue limit checks. Example
     * with unit kg and density 0.98: 490 kg gives 500 L, which passes only when residuo is at
     * least 5.
     */
    public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException { // qta del carico
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        double residuo=d.getColumn_residuo();
        //DATI DAL PRODOTTO//
        String prodotto=d.getColumn_prodotto();
        String sian="";
        String categoria="";
        String um="";
        String error="";
        double massa = 0;
            if (!prodotto.equals("")){
                    sian= FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                    categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                    um= FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    massa = 0;  
                    if (!sian.contains("#ERR")){
                            JSONArray ar= FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                            for (int i=0;i<ar.length();i++){
                                    JSONObject obj = ar.getJSONObject(i);
                                    massa = obj.getDouble("sian_massa_volumica");
                            }

                    }
            }
        //FINE DATI DAL PRODOTTO//
        
        double qtaKg = 0;//QtaKg
        double qtaL = 0;//QtaL
        
	//qta
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = (double) t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0){
                if(massa<99){
                     qtaL =FXMLDocumentController.util.MyMathRound(qtaKg/massa, 3);
                }else{
                    qtaL=qtaKg;
                }
            }else{
                qtaL=qtaKg;
            }
        } else {
            qtaL = (double) t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0){
                if(massa<99){
                     qtaKg =FXMLDocumentController.util.MyMathRound(qtaL*massa, 3);
                }else{
                    qtaKg=qtaL;
                }
            }else{
                  qtaKg=qtaL;
            }
        }
	//qta
        if(!flag_modifica){
            if(GESTIONE_VASCHE){
                if((um.toLowerCase().equals("kg") && massa>0)||(um.toLowerCase().equals("l"))){
                    double fr=FXMLDocumentController.util.MyMathRound(residuo*100, 3);
                    if(!(qtaL<=fr)){
                           error = "La Qta inserita non può essere superiore al Residuo.";
                           FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                           return;
                    }else{
                          t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());
                    }
                }else{
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());
                }
            }else{
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());
            }
        } else {
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());
        }
       
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else {
             if(KG_ROUNDUP){
            qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }     
    }

    /**
     * Deletes the selected operation through elimina, then unlocks the product field, hides the
     * SIAN controls, clears the form and reloads the list, without looking at elimina's result. An
     * exception from any step is dropped without a message and skips the steps after it; no
     * selection does nothing.
     */
    @FXML
    void btnEliminaMovimento(ActionEvent event) { // btnElimina invio sian
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                int id_delete = oper.getColumn_id();
                elimina(id_delete);
                editText_prodotto2.setEditable(true);
                clearCampi();
                resetta();
                refreshLista();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens doc/manuale_cert.pdf under the working directory with the desktop's default viewer, on
     * its own thread so the JavaFX thread is not held while the viewer starts; getPathSO supplies
     * the separator placed between the parts. Without desktop support nothing happens.
     */
    @FXML  private void btnInfoAction(ActionEvent event) {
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
     * Discards the current form: unlocks the product field, hides the SIAN controls, empties
     * fields and tables and reloads the operation list. Exceptions are dropped without a message.
     */
    @FXML
    void btnNuovaOperazione(ActionEvent event) { // btnNuovoCarico
        try {
            editText_prodotto2.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();
        } catch (Exception e) {
        }
    }

    /**
     * Opens the operation search for "SP" as an application-modal window and waits for it to
     * close. An empty result reloads the normal list, a result starting with "#ERR:" is shown as
     * an error, and anything else is parsed as a JSON array of operations that replaces the list.
     * The form is cleared afterwards, except when a record fails to parse, which returns early.
     */
    @FXML
    void btnRicercaOperazione(ActionEvent event) { // bottone ricerca movimenti 
        try {
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
            Stage stage = new Stage(); // dichiaro uno stage
            stage.setMaximized(false);
            stage.setTitle("Ricerca");
            Scene scene = new Scene(loader.load());
            // The second entry of checkLayout names the theme; "Layout Default" uses the default
            // stylesheet, the light and dark names their own, and any other name adds no
            // stylesheet.
            List<String> check = FXMLDocumentController.util.checkLayout();
            String layout = check.get(1).trim();
            if (layout.equals("Layout Default") || check.equals("")) {
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
            } else if (layout.equals("Layout Chiaro")) {
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
            } else if (layout.equals("Layout Scuro")) {
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
            }
            stage.setScene(scene);
            stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/vin/images/search.png")));
            RicercaStampaOperazioneController controller = loader.getController();
            controller.setOperazione("SP");
            // APPLICATION_MODAL together with showAndWait means getResult below is read only after
            // the window has closed.
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            String resultJSON = controller.getResult();
            if (resultJSON.equals("")) {
                refreshLista();
            } else {
                String r = "";
                if (!resultJSON.startsWith("#ERR:")) {
                    lista_operazioni.clear();
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            // Dates arrive as year-month-day and are shown as day-month-year. A
                            // JSONException or ParseException alerts and returns, leaving the list
                            // with the records read so far and skipping the reset.
                            String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper")); //data
                            lista_operazioni.add(new ColumnTableOperazioniCantina(false, rec.getInt("id"), currentDate, rec.getString("cod_oper"), rec.getDouble("qta"), rec.getString("cod_tipo_vino"), rec.getInt("progressivo")));
                        } catch (JSONException | ParseException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                    }
                    table_operazioni.setItems(lista_operazioni);
                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));
                }
            }
            clearCampi();
            resetta();
        } catch (IOException | JSONException ex) {
            // Failures here and in the save and edit handlers are logged under TabCERTController's
            // logger name.
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Runs salva; any exception, including one thrown between the Mexal calls, is only logged.
     */
    @FXML
    void btnSalvaMovimento(ActionEvent event) { // btnSalvaModifica invio sian
        try {
            salva();
        } catch (Exception ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Loads the selected operation for editing. The product field stays read-only for the whole
     * edit; btnNuovaOperazione, btnEliminaMovimento and a successful save make it editable again.
     * modifica calls resetta once more, which zeroes idRowSelected, and then sets it back to the
     * same id, so the assignment here only matters if modifica fails early.
     */
    @FXML
    void modificaMovimentazione(ActionEvent event) { // btnModifica invio sian
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                editText_prodotto2.setEditable(false);
                clearCampi();
                resetta();
                refreshLista();
                idRowSelected = oper.getColumn_id();
                modifica(idRowSelected);
            } catch (Exception ex) {
                Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Clears the current list, replaces the field with a fresh list of "SP" operations fetched
     * with WBS_SHOW_LISTE_OPERAZIONI negated, and binds the table to the new list.
     */
    public void refreshLista() throws JSONException{
         lista_operazioni.clear();
        lista_operazioni = FXMLDocumentController.ricerca.refreshListaOperazioni("SP",-(WBS_SHOW_LISTE_OPERAZIONI));
        table_operazioni.setItems(lista_operazioni);
    }
    
    /**
     * Shows the Mexal documents recorded for the selected operation in c_movimenti_mx, one per
     * line as "sigla serie/numero date" with the date in day-month-year order. The brackets and
     * separating commas of the list's toString are stripped, which also strips any comma inside a
     * value. No selection does nothing, and a reply containing "#ERR:" is shown as it is.
     */
    @FXML
    void btnCheckMexalDoc(ActionEvent event) {
          try{
           ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
         List<String> strSQL = new ArrayList<>();
    List<String> tipoSQL = new ArrayList<>();
    
    List<Boolean> lastID = new ArrayList<>();
    strSQL = new ArrayList<>();
    tipoSQL = new ArrayList<>();

    lastID = new ArrayList<>();
    lastID.add(false);
    strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper=" + oper.getColumn_id());
    tipoSQL.add("select");
    String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
    String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
    if (!data_select.contains("#ERR:")) {
        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
        List<String> stringa=new ArrayList<>();
        for (int i = 0; i < arrayJson.length(); i++) {
            JSONObject rec = arrayJson.getJSONObject(i);
             stringa.add(rec.getString("mx_doc_sigla") + " " + rec.getInt("mx_doc_ser") + "/" + rec.getInt("mx_doc_num") + " " +FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data"))+"\n");
        }
        FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION, "INFORMAZIONE","Documenti collegati su Mexal", stringa.toString().replace("[","").replace("]", "").replace(",", "").trim());
    }else{
        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","", data_select);
    }       
       }
             } catch (JSONException | ParseException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
    }

    // INIZIO LISTENER E CHIAMATE DA BOTTONI

    @FXML
    void btnAggiungi1(ActionEvent event) { // bottone aggiungi in vasca1 e compila la lista1
        // Adds one source row. The product search is limited to physical state 1 and SIAN category
        // 21, and with tank management rt is ">0". For a product in litres, or in kg with a
        // density, a tank is then picked and added with zero quantities; any other product is
        // added without a tank, using its whole stock as giacenza. Closing either search without a
        // choice adds nothing.
        try {
             FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            Stage stage = new Stage(); // dichiaro uno stage
            stage.setMaximized(false);
            stage.setTitle("Prodotto");
          stage.setScene(new Scene(loader.load()));
            SearchProdottoPool controller = loader.getController();
             HashMap lis=FXMLDocumentController.util.getParameters();
            // A fresh copy from the parameters, held in a local that hides the field of the same
            // name.
            boolean GESTIONE_VASCHE=(boolean)lis.get("GESTIONE_VASCHE");
            String rt="";
            if(GESTIONE_VASCHE){
                rt=">0";
            }
            controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=21) ) ", rt);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            String prodotto = controller.getCodice();
            String descrd = controller.getDesString();
            controller.getAttoCert();
            controller.getAnno();
            Double capacita=controller.getCapacita();
            controller.getID();
            stage.close();
            if (!prodotto.equals("")) {
              // dati dal prodotto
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
                    // fine dati dal prodotto

                    // GESTIONE VASCHE --'
                    if ((um.toLowerCase().equals("l")) || (um.toLowerCase().equals("kg") && massa > 0)) {
                        // Tanks are used only when litres can be known, i.e. unit "l" or unit "kg"
                        // with density above 0. With tank management on, the search is narrowed to
                        // tanks holding this product with stock above 0; otherwise every tank is
                        // offered, grouped by tank code.
                        loader = new FXMLLoader(this.getClass().getResource("/vin/view/SearchVasca.fxml"));
                        stage = new Stage(); // dichiaro uno stage
                        stage.setMaximized(false);
                        stage.setTitle("Vasca");
                        stage.setScene(new Scene(loader.load()));
                        SearchVasca controller2 = loader.getController();
                        if(GESTIONE_VASCHE){
                        controller2.setSearch(""," WHERE giacenza>0 AND cod_tipo_vino='"+escapeSqlString(prodotto)+"' GROUP BY codice_vaso ");
                        }else{
                        controller2.setSearch(" GROUP BY codice_vaso ","");
                        }
                        
                        stage.initModality(Modality.APPLICATION_MODAL);
                        stage.setResizable(false);
                        stage.showAndWait();
                        String codice = controller2.getCodice();
                        String descr = controller2.getDescrizione();
                       capacita=controller2.getCapacita();
                        Double residuo= controller2.getResiduo();
                        Double giacenza= controller2.getGiacenza();
                        int idd=controller2.getID();
                        if(!codice.equals("")){
                            // A tank code already present in lista_1 is refused with a toast, so
                            // each tank appears at most once in the source table.
                            int s=0;
                            for(int i=0;i<lista_1.size();i++){
                                if(lista_1.get(i).getColumn_codiceVasca().equals(codice)){
                                    s++;
                                }
                            }
                            if(s==0){
                            // New tank row: quantities start at 0, the send flag starts true, and
                            // capacity is the tank's value from SearchVasca, replacing the one
                            // read from the product search.
                            lista_1.add(new ColumnTablePoolCompleta(idd,prodotto,descrd, codice,descr,giacenza,residuo, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3),true, "", "",null,null, "","", "",0.0, "", "", "", "","0.0","0.0","","","",capacita));
                            }else{
                                FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                            }
                        }
                    } else {
                        // For a product without tanks the stock is the "litri" of the last record
                        // from giacenzaVino, 0.0 when none comes back; the row gets id 0, empty
                        // tank fields and a false send flag. There is no duplicate check on this
                        // path, so the same product can be added more than once.
                        JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "","");
                        Double giacenza = 0.0;
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                giacenza = rec.getDouble("litri");
                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            }
                        }
                        lista_1.add(new ColumnTablePoolCompleta(0, prodotto, "","", "",giacenza, 0.0, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3),false, "", "",null,null, "", "", "",0.0,"","","","", "0.0","0.0","","","", 0.0));
                    }
                }
                 // FINE GESTIONE VASCHE --'
            }
        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    @FXML
    void btnElimina1(ActionEvent event) { // bottone elimina quitta dalla tabella vasca di origine
        try {
            // getSelectedIndex is -1 when nothing is selected, which is skipped; otherwise that
            // index is removed from lista_1, the list the table shows.
            int idriga = table_vasca1.getSelectionModel().getSelectedIndex();
            if (idriga != -1) {
                lista_1.remove(idriga);
                table_vasca1.refresh();
            }
        } catch (Exception e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    @FXML
    void btnAggiungi2(ActionEvent event) { // eseguito dal bottone "aggiungi" della tabella vasca di destinazione del carico
        // Adds one destination tank for the product in editText_prodotto2; an empty product does
        // nothing. It first collects the ids of source rows whose entered litres equal their whole
        // stock. With tank management these ids join tanks with zero stock in the first filter, so
        // a tank emptied by this operation can also be chosen, and the second filter lists tanks
        // with residue above 0 holding this product or marked as a group. Products not tracked by
        // tank become one row without a tank.
        try {
            List<Integer> id_vasca=new ArrayList<>();
            for(int i=0;i<lista_1.size();i++){
                double val=lista_1.get(i).getColumn_giacenza();
                double val2 = lista_1.get(i).getColumn_qtaL();
                // Exact double equality: 100.0 entered against a stock of 100.0 matches, 99.999
                // does not.
                if(val==val2){
                  id_vasca.add(lista_1.get(i).getColumn_id());  
                }
            }
            
            HashMap map=FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE=(boolean)map.get("GESTIONE_VASCHE");
            
          
             String prodotto = editText_prodotto2.getText().trim();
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
            if ((um.toLowerCase().equals("l")) || (um.toLowerCase().equals("kg") && massa > 0)) {
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/vin/view/SearchVasca.fxml"));
            Stage stage = new Stage(); // dichiaro uno stage
            stage.setMaximized(false);
            stage.setTitle("Vasca");
            stage.setScene(new Scene(loader.load()));
            SearchVasca controller2 = loader.getController();
                if(GESTIONE_VASCHE){ 
                    // Example: ids 4 and 7 give " WHERE giacenza=0  OR id=4  OR id=7  GROUP BY
                    // codice_vaso".
                    String src=" WHERE giacenza=0 ";
                    for(int i=0;i<id_vasca.size();i++){
                        src+=" OR id="+id_vasca.get(i)+" ";
                    }
                    src+=" GROUP BY codice_vaso";
                controller2.setSearch(""+src+"",""
                + " WHERE (residuo>0 AND cod_tipo_vino='"+escapeSqlString(prodotto)+"' AND "
                        + "flg_gruppo='0') OR "
                        + "(residuo>0 AND flg_gruppo='1') GROUP BY codice_vaso ");
            }else{
                controller2.setSearch(" GROUP BY codice_vaso ","");
            }
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            String codice = controller2.getCodice();
            String descr = controller2.getDescrizione();
            Double capacita=controller2.getCapacita();
            Double residuo= controller2.getResiduo();
            Double giacenza= controller2.getGiacenza();
            int id=controller2.getID();
                    // Duplicate tank codes are refused as in btnAggiungi1; the new row starts with
                    // zero quantities, an empty product description and the send flag true.
                    if (!codice.equals("")) {
                        int s = 0;
                        for (int i = 0; i < lista_2.size(); i++) {
                            if (lista_2.get(i).getColumn_codiceVasca().equals(codice)) {
                                s++;
                            }
                        }
                        if (s == 0) {
                            lista_2.add(new ColumnTablePoolCompleta(id, prodotto, "", codice, descr,giacenza, residuo,"", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3),true, "", "",null,null, "","", "", 0.0, "", "", "", "","","","","","",capacita));
                        } else {
                            FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }
                    }
            }else{
            // Without tanks the row takes the last "litri" from giacenzaVino, id 0 and the send
            // flag true, and can be added repeatedly.
            JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "","");
                    Double giacenza = 0.0;
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            giacenza = rec.getDouble("litri");
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                    }
                    lista_2.add(new ColumnTablePoolCompleta(0, prodotto,"","", "",giacenza, 0.0,"", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3),true, "", "",null,null, "","", "", 0.0, "", "", "", "","","","","","", 0.0));
            }
            }
        } catch (IOException | URISyntaxException | JSONException e) {
              FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    @FXML
    void btnElimina2(ActionEvent event) { // bottone elimina quitta dalla tabella vasche di destinazione carico dove si è fatto l'inserimento
        try {
                // Same removal as btnElimina1, applied to lista_2.
                int idriga = table_vasca2.getSelectionModel().getSelectedIndex();
                if (idriga != -1) {
                    lista_2.remove(idriga);
                    table_vasca2.refresh();
                }
        } catch (Exception e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    // FINE  LISTENER E CHIAMATE DA BOTTONI
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Reads the parameters, binds columns to row properties, installs editing cells and commit
        // handlers, loads the operation list and sugar contents, and attaches the product search
        // to the destination code field. The three casts unbox map values, so a missing key throws
        // NullPointerException; the outer catch then shows an alert and every step after the
        // failing one is skipped.
        try {
            
            HashMap lis=FXMLDocumentController.util.getParameters();
            GESTIONE_VASCHE=(boolean)lis.get("GESTIONE_VASCHE");
            KG_ROUNDUP=(boolean)lis.get("KG_ROUNDUP");
            WBS_SHOW_LISTE_OPERAZIONI=(int)lis.get("WBS_SHOW_LISTE_OPERAZIONI");
                //inizializzazione colonne tabella cantina*********************************************************************
                
                checked.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Boolean>("checked"));
                // PropertyValueFactory finds values by property name, so each string must match a
                // getter or property on the row class, e.g. "column_id" reads getColumn_id; a name
                // with no match leaves the cell empty without an error.
                column_id.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Integer>("column_id"));
                column_data.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_data"));
                column_operazione.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_operazione"));
                column_codicetipovino.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_codicetipovino"));
                column_qta.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Double>("column_qta"));
                column_progressivo.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Integer>("column_progressivo"));

                // The selection column of the operation list is drawn with the project's
                // CheckBoxTableCell.
                checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                    @Override
                    public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> p) {
                        return new CheckBoxTableCell<>();
                    }
                });
   
           //FINE inizializzazione colonne tabella cantina*****************************************************************
            column_invio1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));
            column_idvasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
            column_codicevasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
            column_descrvasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_descrVasca"));
            column_giacenzavasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza"));
            // This column, despite its name, shows the tank's residuo; column_capacita1 shows the
            // capacity.
            column_capacitavasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_residuo"));
            column_prodotto1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
            column_prodottodescr1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
            column_titoloalcolpot1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcolpot"));
            column_titoloalcoleff1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoleff"));
            column_qtaKg1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
            column_qtaL1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));
            column_altrevarieta1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_altrevarieta"));
            column_titoloalcoltot1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoltot"));
            column_capacita1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_capacita"));
            //FINECOLONNE TABELLA VASCA1*********************************************************************************

            //COLONNE TABELLA VASCA2**************************************************************************************
            column_capacita2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_capacita"));
            column_invio2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));
            column_idvasca2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
            column_codicevasca2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
            column_descrizionevasca2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_descrVasca"));
            column_giacenzavasca2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_giacenza"));
            column_residuovasca2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_residuo"));
            column_qtavascaKg2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
            column_qtavascaL2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));
            //FINE COLONNE TABELLA VASCA2***********************************************************************************
            if(!GESTIONE_VASCHE){
                // Without tank management the stock and residue columns of both tables are hidden,
                // matching the quantity handlers that then skip their limits.
                column_giacenzavasca1.setVisible(false);
                column_giacenzavasca2.setVisible(false);
                column_residuovasca2.setVisible(false);
                column_capacitavasca1.setVisible(false);
            }
            
            // The tab starts in new-operation mode: editable product field, hidden SIAN controls,
            // loaded operation list and flag_modifica false, all before the source and destination
            // lists are bound at the end.
            editText_prodotto2.setEditable(true);
            clearCampi(); // nasconde i controlli SIAN
            refreshLista();
            flag_modifica = false;
            resetta();
            
            // EditingCellBoolean serves the send flags, EditingCellDoubleScarico3 the source
            // quantities, EditingCellDoubleCarico3 the destination quantities and
            // EditingCellDoubleString the text values; each call returns a new cell because a
            // TableView needs one per visible cell.
            Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> invioflag =
                    new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, // diventa checkbox da booleano
                            TableCell<ColumnTablePoolCompleta, Boolean>>() {
                        @Override
                        public TableCell call(TableColumn p) {
                            return new EditingCellBoolean();
                        }
                    };
            // callbaks per tipi numerici
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> scarico =
                    new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public TableCell call(TableColumn p) {
                            return new EditingCellDoubleScarico3("");
                        }
                    };
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> carico =
                    new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public TableCell call(TableColumn p) {
                            return new EditingCellDoubleCarico3("");
                        }
                    };
            // callbaks per tipi numerici
            // callbaks per stringa
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> cellDoubleString =
                    new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                        @Override
                        public TableCell call(TableColumn p) {
                            return new EditingCellDoubleString();
                        }
                    };
            // callbaks per stringa
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> cellDoublePoolCompleta =
                    new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public TableCell call(TableColumn p) {
                            return new EditingCellDoublePoolCompleta();
                        }
                    };
            Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> combosettori =
                    new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                        @Override
                        public TableCell call(TableColumn p) {
                            return new ComboBoxCell(lista_cmbx_tenorezucchero);
                        }
                    };

            // colonna  check di invio
           
            column_invio1.setCellFactory(invioflag);
            // The edited flag goes straight into the row; insert_update turns it into flg_invio 1
            // or 0 on the tank movement.
            column_invio1.setOnEditCommit(
                    (TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_invio(t.getNewValue());
                    }
            );

            column_qtaKg1.setCellFactory(scarico);
            // Both source quantity columns run their handler inside a try, so a failed product
            // lookup or JSON error is swallowed silently.
            column_qtaKg1.setOnEditCommit(
                    t -> {
                        try {
                            scaricoControlloKg(t);
                        } catch (Exception e) {
                        }
                    }
            );
            column_qtaL1.setCellFactory(scarico);
            column_qtaL1.setOnEditCommit(
                    t -> {
                        try {
                            scaricoControlloL(t);
                        } catch (Exception e) {
                        }
                    }
            );


           // Alcohol titles and other varieties of source rows are kept as strings, copied
           // unchanged into the row, and passed by insert_update to each source movement.
           column_titoloalcolpot1.setCellFactory(cellDoubleString);
            column_titoloalcolpot1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_titoloalcolpot(t.getNewValue());
                }
            }
            );
            column_titoloalcoleff1.setCellFactory(cellDoubleString);
            column_titoloalcoleff1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_titoloalcoleff(t.getNewValue());
                }
            }
            );

            column_altrevarieta1.setCellFactory(cellDoubleString);
            column_altrevarieta1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_altrevarieta(t.getNewValue());
                }
            }
            );

           column_titoloalcoltot1.setCellFactory(cellDoubleString);
            column_titoloalcoltot1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_titoloalcoltot(t.getNewValue());
                }
            }
            );

            //FINE COLONNE TABELLA VASCA1**************************************************************************************

            //COLONNE TABELLA VASCA2*************************************************************************************************
           
           
            column_invio2.setCellFactory(invioflag);
            column_invio2.setOnEditCommit(
                    (TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_invio(t.getNewValue());
                    }
            );
            column_qtavascaKg2.setCellFactory(carico);
            // Destination quantities go through caricoControlloKg and caricoControlloL, which use
            // the residue rather than the stock as limit; exceptions are swallowed as for the
            // source columns.
            column_qtavascaKg2.setOnEditCommit(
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
   
            column_qtavascaL2.setCellFactory(carico);
              column_qtavascaL2.setOnEditCommit(
                    t -> {
                        try {
                            caricoControlloL(t);
                        } catch (Exception e) {
                        }
                    }
            );
            // The sugar list is filled here and bound to the combo only at the end; the date
            // starts at today and notes are capped at 250 characters.
            riempiTenoreZucchero();
            dtp_data.setValue(LocalDate.now());
            Utility.addTextLimiter(note, 250);
            // Typing a first character into an empty code field opens the modal product search
            // limited to SIAN category 27. Picking a product sets code and description and locks
            // the field; cancelling empties both and leaves it editable. The setText calls fire
            // this listener again, which does nothing unless the new text is exactly one
            // character; pasting a longer code never opens the search.
            editText_prodotto2.textProperty().addListener(// azioni in prodotto di carico
                    (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                        try {
                            if (!newValue.equals("")) {
                                if (newValue.length() == 1) {
                                    FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                                    Stage stage = new Stage(); // dichiaro uno stage
                                    stage.setMaximized(false);
                                    stage.setTitle("Prodotto");
                                    stage.setScene(new Scene(loader.load()));
                                    SearchProdottoPool controller = loader.getController();
                                   String rt="";
                                    controller.setSearch("", " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=27)) ", rt);
                               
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
                    });
            // Binding comes last, so from here on clear and add calls on lista_1 and lista_2
            // update the tables directly.
            table_vasca1.setItems(lista_1);
            table_vasca2.setItems(lista_2);
            cmbx_tenorezucchero2.setItems(lista_cmbx_tenorezucchero);
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Doubles each backslash and each single quote so the value can sit inside a quoted SQL
     * literal, and maps null to an empty string. Example: l'uva becomes l''uva, and a\b becomes
     * a\\b.
     */
    private static String escapeSqlString(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Deletes every Mexal document listed in docsMX. Each entry is sigla|serie|numero|yyyyMMdd.
     */
    private void eliminaDocsMX() throws JSONException, IOException, URISyntaxException, ParseException {
        // Only the first four fields are read. Serie and numero go through Double.parseDouble and
        // Math.floor, so "3" and "3.0" both give 3, and the yyyyMMdd field is cut into yyyy-MM-dd.
        // docsMX must be non-null, which holds once salva has created it; each document is deleted
        // in its own deleteDocMexal call and the reply is not read.
        for(int i=0;i<docsMX.size();i++){
            String[] h = docsMX.get(i).split("\\|");
            String[] si=new String[]{h[0]};
            int[] se=new int[]{(int) Math.floor(Double.parseDouble(h[1]))};
            int[] nu=new int[]{(int) Math.floor(Double.parseDouble(h[2]))};
            String[] da=new String[]{h[3].substring(0,4)+"-"+h[3].substring(4,6)+"-"+h[3].substring(6,8)};
            String[] cl=new String[]{""};
            FXMLDocumentController.sk1Comm.deleteDocMexal(si,se,nu,da,cl);
        }
    }

    /**
     * Hides the SIAN id controls and resets the box to text "0" and unticked; the "0" matters
     * because insert_update parses that text and adds the SIAN update only when it is above 0.
     */
    public void clearCampi() {
        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        check_idSian.setText("0");
        check_idSian.setSelected(false);
    }

    // BLOCCO SIAN*********************************************************************************************************
    private void riempiTenoreZucchero() throws JSONException { // recupera i tenori di zucchero dal sian e li mette nella combobox
        // Reloads the sugar contents from sian_t_tenore_zuccheri. A null entry goes first so the
        // combo has a blank choice, the one resetta selects with selectFirst. A record that fails
        // to parse stops the load with an alert, keeping the entries read so far; a reply
        // containing "#ERR:" is shown and leaves only the null entry.
        lista_cmbx_tenorezucchero.clear();
        lista_cmbx_tenorezucchero.add(null);
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        lastID.add(false);
        String str = "";
        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_tenore_zuccheri ");
        str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_cmbx_tenorezucchero.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
                } catch (org.json.JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
            }
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }
    // FINE BLOCCO SIAN*********************************************************************************************************

    public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {// controlla i campi segna i campi vuoti che verranno segnalati se viene fatta pressione sul bottone btnSalva nel messaggio di avviso
      // Cleared on every save so a confirmation given during an earlier save does not carry over
      // into insert_update.
      controlIfChangeDate=false;
        //lettura parametri in locale
        String prodotto1 = "";
        String prodotto2 = "";
        String prodotto3 = "";
        String prodotto4 = "";
        
        String titoloalcoltot1 = "";
        String titoloalcolpot1= "";
        String titoloalcoleff1= "";
        
        String num_prot1 = "";
        String ente_cert1 = "";
        String data_ido1 = "";
        
        String tenore_zucchero1 = "";
        String tenore_zucchero3 = "";
        String titoloalcoltot2 = "";
        String titoloalcoltot3 = "";
        String titoloalcolpot2 = "";
        String titoloalcolpot4 = "";
        String titoloalcoleff2 = "";
        String tenore_zucchero2 = "";
        
        String montegradi = "";

        String perc_igp1 = "";
        String perc_igp2 = "";
        String perc_igp3 = "";
        String note = "";
        String data_operazione = "";

        String temp_double = "";
        double qtaL1 = 0.0;
        double qtaKg2 = 0.0;
        double qtaL2 = 0.0;
        double qtaKg1 = 0.0;  // Scarico
        double qtaL3 = 0.0;
        double qtaKg3 = 0.0;
        String invio_sian_oper = "";

        String altre_varieta2 = "";
        
        String num_doc_giust = "";
        String data_doc_giust = "";

        // inizializzazione variabili per il controllo campi
        prodotto2 = editText_prodotto2.getText().trim();
        note = this.note.getText().trim();
        
        titoloalcoltot2 = editText_titolo_alcol_tot2.getText().trim();
        titoloalcoleff2 = editText_titolo_alcol_eff2.getText().trim();

        altre_varieta2 = editText_altrevarieta2.getText().trim();
        // The blank first entry is null, so with no choice tenore_zucchero2 stays empty.
        CodiceDescrizione er = cmbx_tenorezucchero2.getSelectionModel().getSelectedItem();
        if (er != null) {
            tenore_zucchero2 = er.getCodice();
        }

        // inizializzazione variabili per il controllo campi
        // calcolo qta
        for (int i = 0; i < lista_1.size(); i++) { //calcola qta totale in kg e L dalle vasche di origine
            // Totals feed the movements: qtaKg1 and qtaL1 sum every source row, qtaKg2 and qtaL2
            // every destination row. Example: destination rows of 300 L and 200 L give qtaL2 =
            // 500, which becomes the single load movement and the single Mexal load line.
            qtaKg1 += lista_1.get(i).getColumn_qtaKg();
            qtaL1 += lista_1.get(i).getColumn_qtaL();
        }
        for (int i = 0; i < lista_2.size(); i++) { //calcola qta totale in kg e L dalle vasche di destinazione
            qtaKg2 += lista_2.get(i).getColumn_qtaKg();
            qtaL2 += lista_2.get(i).getColumn_qtaL();
        }

        LocalDate dat = dtp_data.getValue();
        // With no date picked, data_operazione stays empty and is passed that way to Mexal and the
        // database.
        if (dat != null) {
            data_operazione = (dat).toString();
        }
        // fine calcolo qta
        // definizione elenco campi vuoti (var=campi_vuoti)
        String[] campi_vuoti = new String[20];
        // Messages fill campi_vuoti from index 0 and count points at the next free slot. The array
        // holds 20; each source row adds up to three, an empty source product one, and the
        // destination product up to three.
        int count = 0;
        // **************controllo vasche di origine**********************************************************************
        for (int i = 0; i < lista_1.size(); i++) {
            // Each source product must have a classification, an act or certificate and physical
            // state "1", taken from the last record of its SIAN data; an empty code is reported
            // once and its other checks skipped.
            prodotto1 = lista_1.get(i).getColumn_prodotto();
            if (prodotto1.equals("")) {
                campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante ";
                count++;
            }else {
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                JSONArray ret = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                String stato_fisico = "";
                String atto_certificato = "";
                String classificazione = "";
                String pratica_enologica = "";
                for (int k = 0; k < ret.length(); k++) {
                    JSONObject obj = ret.getJSONObject(k);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    atto_certificato = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                }
                String titoloalcolpot=lista_1.get(i).getColumn_titoloalcolpot();
                String titoloalcoleff=lista_1.get(i).getColumn_titoloalcoleff();
                if(classificazione.equals("")){
                    campi_vuoti[count] = "(Classificazione Scarico) Campo bloccante";
                    count++;
                }

                if(atto_certificato.equals("")){
                    campi_vuoti[count] = "(Atto/Certificato Scarico) Campo bloccante";
                    count++;
                }
                if (!stato_fisico.equals("1")) {
                    campi_vuoti[count] = "(StatoFisico Scarico) Campo bloccante";
                    count++;
                }
            }
        }
        // The destination product needs physical state "1", an oenological practice and a
        // classification; unlike the source, no act or certificate is checked.
        if (prodotto2.equals("")) { // controllo  prodotto di carico
            campi_vuoti[count] = "(Prodotto Carico) Campo bloccante ";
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
                    if(!stato_fisico.equals("1")){
                       campi_vuoti[count] = "(Prodotto carico) Stato Fisico Campo bloccante";
                        count++; 
                    }
                    if(pratica_enologica.equals("")){
                       campi_vuoti[count] = "(Prodotto carico) Pratica Enologica Campo bloccante";
                        count++; 
                    }
                   if(classificazione.equals("")){
                       campi_vuoti[count] = "(Prodotto carico) Classificazione Campo bloccante";
                        count++; 
                    }
        }


        // blocco mexal
        HashMap lis=FXMLDocumentController.util.getParameters();
        String mx_coll = lis.get("MEXAL_COLLEGAMENTO").toString();
       String  mx_prod_conf=lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
       String MEXAL_PRODUZIONE=lis.get("MEXAL_PRODUZIONE").toString();
    
    
     
     
	// When editing, if the SIAN box is unticked and checkIFSameDate(idRowSelected,
	// data_operazione) returns false, the user must type PROCEDI to confirm losing the
	// progressive, which sets controlIfChangeDate. Any other answer leaves it false and the save
	// goes on. This prompt comes before the validation stop below, so it can appear even when
	// validation then fails.
	if(flag_modifica){
            boolean trap=check_idSian.isSelected();
            boolean dater= FXMLDocumentController.util.checkIFSameDate(idRowSelected,data_operazione);
            if(trap==false && dater==false){
        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();
            if (resultim.isPresent() && resultim.get().trim().equals("PROCEDI")) {
              controlIfChangeDate=true;
             }
            }
        }
        // Any message in slot 0 means at least one check failed; all messages are joined with CRLF
        // into one alert and nothing is sent to Mexal or to the database.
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

        //INIZIO STAMPA [-1,0] [0,-1] *****************************************************************************************************
        String ret = "";
        String resulT = "";
        // docsMX starts empty on each save; each document string returned by SLCLCreate is
        // appended so insert_update can record it and the error paths can delete it.
        docsMX=new ArrayList<>();
        List<String> prodotto=new ArrayList<>();
        List<Double> qta=new ArrayList<>();
        List<String> lotto=new ArrayList<>();
        List<Double> lotto_qta=new ArrayList<>();
        // Documents are made only when the status request answers exactly "STARTED"; any other
        // reply stops the save with an alert before anything is written.
        String shakeron=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER#@STATUS");
        if(shakeron.equals("STARTED")){
          // ------------------ SCARICO DI PIU' VASCHE PER UN SOLO PRODOTTO (Ibrido in un solo documento) --------------------------------------
             prodotto.clear();
             qta.clear();
             lotto.clear();
             lotto_qta.clear();
             // One unload document collects every source row. Rows whose checkArtMexal result
             // parses to 0 or less are left out; linked products use litres when measured in
             // litres or kg with a density, kg otherwise. A "#ERR:" reply stops the save here,
             // before any document exists.
             for(ColumnTablePoolCompleta liss : lista_1){
                 //tipo prodotto liquido o grigio
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(liss.getColumn_prodotto());
                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                Double massa = FXMLDocumentController.ricerca.getMassaFromProdottoReturn(liss.getColumn_prodotto());
             resulT=FXMLDocumentController.sk1Comm.checkArtMexal(liss.getColumn_prodotto());
          if(resulT.contains("#ERR:")){
              FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT);
              return;
          }
        // A reply that is neither "#ERR:" nor an integer makes parseInt throw
        // NumberFormatException out of salva.
        int collegato = Integer.parseInt(resulT);
                 if(collegato>0){
                     String h="";
                if ((massa > 0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {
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
             // PRIMO SCARICO
             ret = "";
      
           // With no linked source rows no unload document is made. On success the returned string
           // is appended to docsMX; an error reply deletes whatever docsMX holds, and a message
           // containing "Documento" also asks the user to close the document left open in Mexal
           // and confirm again.
           if(prodotto.size()>0){
 ret =FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto,"SL", "SCA", "SPGS",lotto,lotto_qta,idRowSelected);
                   if(ret.contains("#ERR")){
                        for(int i=0;i<docsMX.size();i++){
                            String[] si=new String[1];
                            int[] se=new int[1];
                            int[] nu=new int[1];
                            String[] da=new String[1];
                            String[] cl=new String[1];
                            // Same parsing as eliminaDocsMX: sigla, serie and numero from the
                            // first three pipe-separated fields and a yyyyMMdd date rebuilt as
                            // yyyy-MM-dd, one delete call per document.
                            String[] h = docsMX.get(i).split("\\|");

                            si[0]=h[0];
                            se[0]=(int) Math.floor(Double.parseDouble(h[1]));
                            nu[0]=(int) Math.floor(Double.parseDouble(h[2]));
                            String anno=h[3].substring(0,4);
                            String mese=h[3].substring(4,6);
                            String gg=h[3].substring(6,8);
                            da[0]=anno+"-"+mese+"-"+gg;
                            cl[0]="";

                            FXMLDocumentController.sk1Comm.deleteDocMexal(si,se,nu,da,cl);
                        }
                        if(ret.contains("Documento")){
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                            return;
                        }else{
                           FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ret);
                           return;
                        }
                  }else{
                       docsMX.add(ret);
                  }

           }
           
          
           // -------------------------------------- CARICO -------------------------------------------------
           prodotto.clear();
           qta.clear(); 
           lotto.clear();
           lotto_qta.clear();
            // The load document carries only the destination product with the destination total,
            // qtaL2 or qtaKg2 by the same unit rule; the four lists were cleared first because
            // they still held the unload lines.
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            Double massa = FXMLDocumentController.ricerca.getMassaFromProdottoReturn(prodotto2);
             resulT=FXMLDocumentController.sk1Comm.checkArtMexal(prodotto2);
               // From here the unload document may exist, so a "#ERR:" reply deletes it through
               // eliminaDocsMX before stopping.
               if(resulT.contains("#ERR:")){
              eliminaDocsMX();
              FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT);
              return;
              }
             int collegato = Integer.parseInt(resulT);
             if(collegato>0){
                String h="";
                if ((massa > 0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {
                        prodotto.add(prodotto2);
                        qta.add(qtaL2);
                        lotto.add("");
                        lotto_qta.add(0.0);
                }else{
                        prodotto.add(prodotto2);
                        qta.add(qtaKg2);
                        lotto.add("");
                        lotto_qta.add(0.0);
                }

            }
            if(prodotto.size()>0){
                // The load uses "CL" and "CAR" where the unload used "SL" and "SCA"; both pass
                // "SPGS" and idRowSelected, which is 0 for a new operation. Its error path deletes
                // the documents already in docsMX, the unload document among them when one was
                // made.
                ret =FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto,"CL", "CAR", "SPGS",lotto,lotto_qta,idRowSelected);
                 if(ret.contains("#ERR")){
                        for(int i=0;i<docsMX.size();i++){
                            String[] si=new String[1];
                            int[] se=new int[1];
                            int[] nu=new int[1];
                            String[] da=new String[1];
                            String[] cl=new String[1];
                            String[] h = docsMX.get(i).split("\\|");

                            si[0]=h[0];
                            se[0]=(int) Math.floor(Double.parseDouble(h[1]));
                            nu[0]=(int) Math.floor(Double.parseDouble(h[2]));
                            String anno=h[3].substring(0,4);
                            String mese=h[3].substring(4,6);
                            String gg=h[3].substring(6,8);
                            da[0]=anno+"-"+mese+"-"+gg;
                            cl[0]="";

                            FXMLDocumentController.sk1Comm.deleteDocMexal(si,se,nu,da,cl);
                        }
                        if(ret.contains("Documento")){
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                            return;
                        }else{
                           FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ret);
                           return;
                        }
                  }else{
                       docsMX.add(ret);
                    
                  }
            }
         // insert_update runs inside try/finally: if it returns false or throws, the Mexal
         // documents are deleted, and any exception still reaches the caller afterwards.
         boolean salvato=false;
         try{
             salvato=insert_update(data_operazione,prodotto2,qtaKg1,qtaL1,qtaKg2,qtaL2,titoloalcoltot2,titoloalcoleff2,altre_varieta2,note,tenore_zucchero2);
         }finally{
             if(!salvato){
                 eliminaDocsMX();
             }
         }
        }else{
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
        }
    }

    /**
     * Returns the form to a blank new operation: empty fields, today's date, empty source and
     * destination lists, the blank sugar entry, flag_modifica false and idRowSelected 0. It does
     * not touch the SIAN controls or the operation list, which is why callers pair it with
     * clearCampi and refreshLista.
     */
    public void resetta() { // reseta tutto in pura logica procedurale
        note.setText("");
        editText_prodotto2.setText("");
        editText_prodottodescrizione2.setText("");
        editText_titolo_alcol_tot2.setText("");
        editText_titolo_alcol_eff2.setText("");
        editText_altrevarieta2.setText("");
        flag_modifica = false;
        dtp_data.setValue(LocalDate.now());
        lista_1.clear();
        lista_2.clear();
        table_vasca1.getItems().clear();
        table_vasca2.getItems().clear();
        // The first entry is the null added by riempiTenoreZucchero; during initialize the combo
        // is not yet bound at this point, so nothing gets selected.
        cmbx_tenorezucchero2.getSelectionModel().selectFirst();

       table_vasca1.refresh();
        table_vasca2.refresh();
        idRowSelected=0;
        note.setText("");
      
    }

    /**
     * Loads a saved operation for editing. After resetting the form it reads the SIAN id and send
     * date to set the SIAN controls, then every movement of the operation: source movements ("S"
     * with state "B") become rows of lista_1, and the load movement ("C" with state "F") fills the
     * destination fields and lista_2. A movement adds its tank rows when it has any, otherwise one
     * row without a tank. flag_modifica is set only at the very end, so a failed load leaves
     * new-operation mode.
     */
    public void modifica(int rowID) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
         HashMap lis=FXMLDocumentController.util.getParameters();
        String mx_coll = lis.get("MEXAL_COLLEGAMENTO").toString();
        String mx_prod_conf=lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String MEXAL_PRODUZIONE=lis.get("MEXAL_PRODUZIONE").toString();
        boolean GESTIONE_VASCHE=(boolean)lis.get("GESTIONE_VASCHE");
         resetta();
        idRowSelected= rowID;
         int id_mov=0;
    List<String> tipoSQL = new ArrayList<>();
    List<String> strSQL = new ArrayList<>();
    List<Integer> lenghtBidimensionalArray=new ArrayList<>();
    List<Boolean> lastID=new ArrayList<>();
    String str = "";
    String data_select = "";
    String[][] tipo_ins=null;
    String [][] valore=null;
    String ente_cert_vecchio = "";
    String ente_cert = "";

    ////////////////////////////////////////////////////////////////////////////////////////////
    lastID.add(false);
    String data_ido_vecchio = "";
    int id_sian=0;
    String data_sian="";
    lastID.add(false);
    tipoSQL.add("select");
    // The query itself turns the zero date into NULL; with several rows the last one sets id_sian
    // and data_sian.
    strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id=" + idRowSelected + "");
    str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
    if (!data_select.contains("#ERR:")) {
        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
        for (int i = 0; i < arrayJson.length(); i++) {
            JSONObject rec = arrayJson.getJSONObject(i);
            id_sian=rec.getInt("invio_sian_id");
            data_sian=rec.getString("invio_sian_data");
        }
        // A SIAN id above 0 shows the controls with the id as text; the box is ticked only when
        // the send date is neither empty, nor the zero date, nor the text "null". Without an id
        // the controls are hidden and reset as in clearCampi.
        if(id_sian>0){

          label_Sian.setVisible(true);
          check_idSian.setVisible(true);
          check_idSian.setText(id_sian+"");
          if(!data_sian.equals("")){
              if(!data_sian.equals("0000-00-00")){
                if(!data_sian.equals("null")){
               check_idSian.setSelected(true);
                }else{
               check_idSian.setSelected(false);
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

	tipoSQL = new ArrayList<>();
        strSQL = new ArrayList<>();
        lenghtBidimensionalArray=new ArrayList<>();
        lastID=new ArrayList<>();
        lastID.add(false);
        tipoSQL.add("select");
        // One row per movement, joined with the product registry of this company, sub-company,
        // ICQRF and customer; because those z conditions sit in WHERE, a movement whose product is
        // missing from the registry drops out despite the LEFT JOIN.
        strSQL.add("SELECT b.altre_varieta,IFNULL(b.montegradi,0) AS montegradi,IFNULL(b.grado_acidita,0) AS grado_acidita,u.descrizione AS descr_cod_esonero_deroga,a.invio_sian_operazione,k.DESCRIZIONE AS descr_tenore_zucchero,z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,b.tenore_zucchero,z.sian_massa_volumica,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,z.descrizione,b.cod_stato_fisico,z.codice,b.id,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume"
                + " FROM c_operazioni AS a LEFT JOIN c_movimenti AS b ON b.id_oper=a.id"
                + " LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf"
                + " LEFT JOIN sian_t_tenore_zuccheri AS k ON k.CODICE=b.tenore_zucchero"
                + " LEFT JOIN sian_t_causale_obbligo_deroga AS u ON a.cod_esonero_deroga=u.codice"
                + " WHERE a.id=" + idRowSelected + " AND z.azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' AND z.sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' AND z.icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' AND z.cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"'");
        str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            String tipo_mov="";
            String cod_stato_fisico = "";
            String num_prot = "";
                 id_mov=0;

                String prodotto = "";
                String tipovino_car = "";
                String prod_stato = "";
                String descrizione = "";
                String percigp = "";
                String titolo_alcol_tot = "";
                String titolo_alcol_pot = "";
                String titolo_alcol_eff = "";
               String data_ido = "";
                String note = "";

                String prodottoMexal = "";
                double qta_mov = 0.0;
                double litri = 0.0;
                int invio_sian_operazione = 0;
                String prodottoS = "";
                String esonero_deroga = "";
                String descr_esonero_deroga = "";
                String tenore_zucchero = "";
                String descr_tenore_zucchero = "";
                String prodottodescr = "";
                String data_documento_giust = "";
                String num_doc_giust = "";
               String altre_varieta="";
                  String cod_prod_mx = "";
                  boolean relbool = false;
                  String atto_cert = "";
                  String data_oper = "";
                  double massa = 0.0;
                  int ls = 0;
                  double grado_acidita = 0.0;
                  double montegradi = 0.0;

            // Every field is read again for each movement; note and data_oper keep the values of
            // the last row, which set the note field and the date after the loop.
            for (int i = 0; i < arrayJson1.length(); i++) {
            try {
                JSONObject  rec = arrayJson1.getJSONObject(i);
                        tipo_mov = rec.getString("tipo_mov");
                        prod_stato = rec.getString("prod_stato");
                        descrizione = rec.getString("descrizione");
                        cod_prod_mx = rec.getString("cod_prod_mx");

                        descr_tenore_zucchero = rec.getString("descr_tenore_zucchero").replace("null", "");
                        percigp = rec.getString("perc_igp");
                        qta_mov = rec.getDouble("qta");
                        litri = rec.getDouble("litri");
                        invio_sian_operazione = rec.getInt("invio_sian_operazione");
                        montegradi = rec.getDouble("montegradi");
                        grado_acidita = rec.getDouble("grado_acidita");
                        titolo_alcol_pot = rec.getString("titolo_alcol_pot");
                        titolo_alcol_tot = rec.getString("titolo_alcol_tot");
                        titolo_alcol_eff = rec.getString("titolo_alcol_eff");

                        id_mov = rec.getInt("id");
                        atto_cert = rec.getString("sian_atto_certificato");
                        num_prot = rec.getString("num_prot_ido");
                        ente_cert = rec.getString("ente_cert");
                        data_ido = rec.getString("data_ido").replace("null", "");
                        data_oper = rec.getString("data_oper");

                        percigp = rec.getString("perc_igp");
                        prodotto = rec.getString("cod_tipo_vino");
                        prodottodescr = rec.getString("descrizione");
                        altre_varieta = rec.getString("altre_varieta");
                        // Only products in kg turn litres into kg through the density, as the entry handlers do.
                        massa = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto)).toLowerCase().equals("kg") ? rec.getDouble("sian_massa_volumica") : 0;
                        tenore_zucchero = rec.getString("tenore_zucchero").replace("null", "");
                        esonero_deroga = rec.getString("cod_esonero_deroga");
                        descr_esonero_deroga = rec.getString("descr_cod_esonero_deroga");
                        data_documento_giust = rec.getString("data_doc_giustificativo").replace("null", "");
                        num_doc_giust = rec.getString("numero_doc_giustificativo").replace("null", "");
                       note = rec.getString("note").replace("null", "");
                // Source movements are stored with negative quantities, so qta_mov is negated back
                // before its tank movements are read by id_mov.
                if(tipo_mov.equals("S")&&prod_stato.equals("B")){ 
                       
                        qta_mov=qta_mov*-1.0;
                        tipoSQL = new ArrayList<>();
                        strSQL = new ArrayList<>();
                        lastID = new ArrayList<>();
                        lastID.add(false);
                       
                        strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso"
                        + " WHERE b.id_mov="+id_mov+" "
                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                        tipoSQL.add("select");
                        String strJson=FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL,null,null, lastID, null);
                        data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                        if(!data_select.contains("#ERR:")){
                            double qta=0;
                           JSONArray arrayo=FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                           if(arrayo.length()>0){
                               for (int k =0; k < arrayo.length(); k++) {
                           try {
                            JSONObject recr = arrayo.getJSONObject(k);
                            // Per tank row the litres are the negated tank movement, and kg are
                            // litres × density only for 0 < massa < 99, e.g. 200 L at 1.05 gives
                            // 210, otherwise kg equal litres; KG_ROUNDUP then applies. Stock and
                            // residue come from the last giacenzaVasi record, 0 when none; with
                            // tank management group tanks must also match the product and its
                            // certification fields.
                            qta=recr.getDouble("qta_mov")*-1.0;
                            int id=recr.getInt("id");
                            JSONArray array=null;
                            if(GESTIONE_VASCHE){
                            array=FXMLDocumentController.ricerca.giacenzaVasi(""," WHERE (cod_tipo_vino='"+escapeSqlString(prodotto)+"' AND num_prot_ido='"+escapeSqlString(num_prot)+"' AND ente_cert='"+escapeSqlString(ente_cert)+"' AND data_ido='"+escapeSqlString(data_ido)+"' AND id="+id+" AND flg_gruppo='1') OR (id="+id+" AND flg_gruppo='0')  GROUP BY id ");    
                            }else{
                             array=FXMLDocumentController.ricerca.giacenzaVasi(""," WHERE id="+id+" GROUP BY id ");    
                            }
                            double capacita=recr.getDouble("capacita");
                            double giacenza_back=0;
                            double residuo_back=0;
                             for(int j=0;j<array.length();j++){
                                JSONObject recd = array.getJSONObject(j);
                                giacenza_back=FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                residuo_back=FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 2);
                             } 
                             relbool = false;
                            // A stored flg_invio_sian of 1 becomes a ticked send box in the row.
                            if(recr.getInt("flg_invio_sian")==1){
                                relbool = true;
                            }
                            double kg=0;
                            if(massa>0&&massa<99){
                            kg=FXMLDocumentController.util.MyMathRound(qta*massa, 3);
                            }else{
                            kg=qta;
                            }
                            double L=qta;
                            
                          boolean KG_ROUNDUP=(boolean)lis.get("KG_ROUNDUP");
                          if(KG_ROUNDUP){
                          kg=FXMLDocumentController.util.RoundUpCeiling(kg);
                          }
			    
                            lista_1.add(new ColumnTablePoolCompleta(id,prodotto,prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"),giacenza_back, residuo_back, percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff, null,FXMLDocumentController.util.MyMathRound(L, 3), FXMLDocumentController.util.MyMathRound(kg, 3),relbool, "", "",null,null,cod_prod_mx,"", "",0.0,"","","","",grado_acidita+"",montegradi+"","","",altre_varieta,capacita));
                           } catch (org.json.JSONException ex) {
                               // A parse error stops the whole load here, with lista_1 partly
                               // filled and flag_modifica still false.
                               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                               return;
                             }
                           }
                           // con vasche associate non si aggiunge la riga senza vasca
                           continue;
                           }
                        // Reached only when the tank query succeeded with no rows; a failed query
                        // adds nothing for this movement. The single row takes the product's stock
                        // from giacenzaVino, id_mov as id and no tank.
                        JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto,"","");
                        double giacenza_back=0;
                        for(int j=0;j<ar.length();j++){
                                    JSONObject obj = ar.getJSONObject(j);
                                    giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                              }

                          // The fallback row takes the movement's litres and kg, both negated back
                          // to positive values.
                          lista_1.add(new ColumnTablePoolCompleta(id_mov,prodotto,prodottodescr,"","", giacenza_back,0.0,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(litri*-1.0, 3), FXMLDocumentController.util.MyMathRound(qta_mov, 3),false, "", "",null,null,cod_prod_mx,"", "",0.0,"","","","",String.valueOf(grado_acidita),String.valueOf(montegradi),"","","",0.0));
                  }
                }
                else{
                    // Load movement: its fields fill the destination inputs, and its tank rows go
                    // to lista_2 with positive litres.
                    if(tipo_mov.equals("C")&&prod_stato.equals("F")){
                         editText_prodotto2.setText(prodotto);
                         editText_prodottodescrizione2.setText(descrizione);
                         editText_titolo_alcol_tot2.setText(titolo_alcol_tot);
                         editText_titolo_alcol_eff2.setText(titolo_alcol_eff);
                         editText_altrevarieta2.setText(altre_varieta);

                        // Selection uses a new CodiceDescrizione built from the stored code and
                        // description rather than an item taken from the combo's own list.
                        CodiceDescrizione er = new CodiceDescrizione(tenore_zucchero, descr_tenore_zucchero);
                        if (er != null) {
                                cmbx_tenorezucchero2.getSelectionModel().select(er);
                            } else {
                                cmbx_tenorezucchero2.getSelectionModel().selectFirst();
                            }
                           tipoSQL = new ArrayList<>();
                        strSQL = new ArrayList<>();
                        lastID = new ArrayList<>();
                        lastID.add(false);
                       
                        strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso"
                        + " WHERE b.id_mov="+id_mov+" "
                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                        tipoSQL.add("select");
                        String strJson=FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL,null,null, lastID, null);
                        data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                        if(!data_select.contains("#ERR:")){
                            double qta=0;
                           JSONArray arrayo=FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                           if(arrayo.length()>0){
                               for (int k =0; k < arrayo.length(); k++) {
                           try {
                            JSONObject recr = arrayo.getJSONObject(k);
                            qta=recr.getDouble("qta_mov");
                            int id=recr.getInt("id");
                            JSONArray array=null;
                            if(GESTIONE_VASCHE){
                            // For destination tanks the tank-managed lookup matches the product
                            // only for group tanks and does not use the certification fields.
                            array=FXMLDocumentController.ricerca.giacenzaVasi(""," WHERE (cod_tipo_vino='"+escapeSqlString(prodotto)+"' AND id="+id+" AND flg_gruppo='1' ) OR (id="+id+" AND flg_gruppo='0' )   GROUP BY id ");
                           }else{
                                array=FXMLDocumentController.ricerca.giacenzaVasi(""," WHERE id="+id+" GROUP BY id ");
                            }
                            double capacita=recr.getDouble("capacita");
                            double giacenza_back=0;
                            double residuo_back=0;
                             for(int j=0;j<array.length();j++){
                                JSONObject recd = array.getJSONObject(j);
                                int idd=recd.getInt("id");
                                giacenza_back=FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                residuo_back=FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 2);
                             }
                              relbool = false;
                            if(recr.getInt("flg_invio_sian")==1){
                                relbool = true;
                            }
                            double kg=0;
                            if(massa>0&&massa<99){
                            kg=FXMLDocumentController.util.MyMathRound(qta*massa, 3);
                            }else{
                            kg=qta;
                            }
                            double L=qta;
			    boolean KG_ROUNDUP=(boolean)lis.get("KG_ROUNDUP");
                          if(KG_ROUNDUP){
                          kg=FXMLDocumentController.util.RoundUpCeiling(kg);
                          }
			    

                            lista_2.add(new ColumnTablePoolCompleta(id,prodotto,prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"),giacenza_back, residuo_back,percigp,titolo_alcol_tot,titolo_alcol_pot, titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(L, 3), FXMLDocumentController.util.MyMathRound(kg, 3),relbool,"","",null,null,cod_prod_mx,"", "",0.0,"","","","",String.valueOf(grado_acidita),String.valueOf(montegradi),"","","",capacita));
                           } catch (org.json.JSONException ex) {
                               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                               return;
                             }
                           }
                           // con vasche associate non si aggiunge la riga senza vasca
                           continue;
                        }
                         JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto,"","");
                        double giacenza_back=0;
                        for(int j=0;j<ar.length();j++){
                                    JSONObject obj = ar.getJSONObject(j);
                                    giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                              }
                           // Fallback destination row: positive litres, qta_mov as kg, the
                           // movement id as id and no tank.
                           lista_2.add(new ColumnTablePoolCompleta(id_mov,prodotto,prodottodescr,"","", giacenza_back,0.0,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(litri, 3), FXMLDocumentController.util.MyMathRound(qta_mov, 3),false, "", "",null,null,cod_prod_mx,"", "",0.0,"","","","",String.valueOf(grado_acidita),String.valueOf(montegradi),"","","",0.0));
                            
                        }
                                
                    }
                }
            } catch (org.json.JSONException ex) {
               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
               return;
            }
        }
         table_vasca1.refresh();
         table_vasca2.refresh();
            this.note.setText(note);
            // data_oper comes from the last movement row; LocalDate.parse needs yyyy-MM-dd, and
            // when no row came back the empty string throws DateTimeParseException to the caller
            // before flag_modifica is set.
            dtp_data.setValue(LocalDate.parse(data_oper));
            flag_modifica = true;
        
    } else {
        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",data_select);
    }
    } else {
        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",data_select);
    }
    }

    /**
     * Builds and sends one batch that writes the whole operation: on edit the DELETE of the old
     * row, then the operation row, one "S" movement per source row with its tank movement, one "C"
     * movement with a tank movement per destination row, a c_movimenti_mx row per docsMX entry and
     * the SIAN update. Each sqlUtil.insert_* call refills sqlUtil's shared lists, so their content
     * is copied into the local lists before the next call. Returns true only when the reply has no
     * "#ERR:".
     */
    public boolean insert_update(String data_operazione,String prodotto2,double qtaKg1,double qtaL1,double qtaKg2,double qtaL2,String titoloalcoltot2,String titoloalcoleff2,String altre_varieta2,String note,String tenore_zucchero2) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
        boolean rt = false;
    int iterator=0;
     HashMap lis=FXMLDocumentController.util.getParameters();
    List<String> tipoSQL = new ArrayList<>();
    List<String> strSQL = new ArrayList<>();
    List<Integer> lenghtBidimensionalArray=new ArrayList<>();
    List<Boolean> lastID=new ArrayList<>();
    String str = "";
    String data_select = "";
    String[][] tipo_ins=null;
    String [][] valore=null;
     int size1=table_vasca1.getItems().size();
         int size2 = table_vasca2.getItems().size();
         // tipo_ins and valore need their row count up front: mo is 2 (operation insert and SET
         // @id_oper), or 3 when an edit adds the DELETE.
         int mo=2;
         if(flag_modifica)mo=3;
         int idsi=0;
         // idsi reserves one row for the SIAN update added at the end when the box text is above
         // 0.
         if(Integer.parseInt(check_idSian.getText())>0){
             idsi=1;
         }
         int mas2=0;
                String stato_fisico="";
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
                  String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                  String sian= FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
                  JSONArray ar= FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                  double massa = 0;
                  double volume_nominale = 0;
                    for (int j=0;j<ar.length();j++){
                         JSONObject obj = ar.getJSONObject(j);
                         stato_fisico = obj.getString("sian_cod_stato_fisico");
                         massa = obj.getDouble("sian_massa_volumica");
                         volume_nominale = obj.getDouble("sian_volume_nominale");
                    }
                    // The destination needs 2 rows (movement and SET @id_mov) plus one per
                    // destination row when its tank movements are written, i.e. for unit l or kg
                    // with density.
                    if((massa>0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))){
                        mas2+=2+size2;
                    }else{
                        mas2+=2;
                    }
                    int mas=0;
                       for (int i = 0; i < size1; i++) {
                            stato_fisico = "";
                            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(table_vasca1.getItems().get(i).getColumn_prodotto());
                            um= FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(table_vasca1.getItems().get(i).getColumn_prodotto());
                            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                            massa = 0;
                            volume_nominale=0;
                             for (int j=0;j<ar.length();j++){
                                JSONObject obj = ar.getJSONObject(j);
                                stato_fisico = obj.getString("sian_cod_stato_fisico");
                                massa = obj.getDouble("sian_massa_volumica");
                                volume_nominale = obj.getDouble("sian_volume_nominale");
                              }
                             // Each source row needs 3 rows with a tank movement, 2 without; the
                             // same unit rule decides below, so counts and writes agree. Example:
                             // editing with two litre source rows, one litre destination tank, two
                             // documents and a SIAN id gives 6 + 3 + 3 + 2 + 1 = 15 rows.
                             if((massa>0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))){
                                mas+=3;
                             }else{
                                mas+=2;
                             }
                       }
                  // Rows start 35 wide, but each slot filled from sqlUtil is replaced by an array
                  // of that call's own length.
                  int towt=mas2+mo+docsMX.size()+idsi+mas;
                   tipo_ins=new String[towt][35];
    valore=new String[towt][35];
    if(flag_modifica){
         // An edit is written as delete plus re-insert in the same batch, so the operation gets a
         // new id; idRowSelected only identifies the old row.
         strSQL.add("DELETE FROM c_operazioni WHERE id="+idRowSelected);
         tipoSQL.add("delete");
         lastID.add(false);
         tipo_ins[iterator][0] = "";
         valore[iterator][0] = "";
         lenghtBidimensionalArray.add(0);
         iterator++;
      }


     

    /*********************************************INIZIO C_OPERAZIONI(SL)*********************************************************/
    FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "SP", data_operazione, "0", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "0", FXMLDocumentController.GLOBAL_CODCOMM, "", note, "1", "", "", "", "0");
    // Statement, types, values, lengths and lastID flags of the insert are copied from sqlUtil
    // into the batch lists; its values fill one row of tipo_ins and valore.
    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
    tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
    valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);  iterator++;
    lastID.add(false);
    tipoSQL.add("insert");
    // LAST_INSERT_ID() right after the operation insert stores the new id in the MySQL session
    // variable @id_oper, which the movement, Mexal document and SIAN statements use; this relies
    // on the batch running in list order.
    strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
    lenghtBidimensionalArray.add(0);
    tipo_ins[iterator][0]="";
    valore[iterator][0]="";  iterator++;
     /*********************************************FINE C_OPERAZIONI(SL)*********************************************************/
     /*********************************************INIZIO C_MOVIMENTI(SL) E C_VASI_VINARI_MOVIMENTI*****************************/
           String cod_prod_mx="";
           String res="";
                // Source movements are written negated, e.g. a row of 150 L and 148.5 kg becomes
                // -150 and -148.5, with product state "B". When getMXProdottoFromProdotto returns
                // "#ERR", cod_prod_mx keeps the value of the previous row, or stays empty for the
                // first.
                for (int k = 0; k < size1; k++) {
                    String prodotto1=lista_1.get(k).getColumn_prodotto();
                     res=FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto1);
                    if(!res.equals("#ERR")){
                             cod_prod_mx=res.replace("null", "");
                    }

              stato_fisico="";
              sian=  FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
             categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
             um= FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

             ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
             massa = 0;
             volume_nominale = 0;
               for (int j=0;j<ar.length();j++){
                    JSONObject obj = ar.getJSONObject(j);
                      stato_fisico = obj.getString("sian_cod_stato_fisico");
                      massa = obj.getDouble("sian_massa_volumica");
                      volume_nominale = obj.getDouble("sian_volume_nominale");

                  }
                
                FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", prodotto1, "", "", "", "0", -1*lista_1.get(k).getColumn_qtaKg()+ "", -1*lista_1.get(k).getColumn_qtaL() + "",stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", lista_1.get(k).getColumn_percigp(), lista_1.get(k).getColumn_titoloalcoltot(), lista_1.get(k).getColumn_titoloalcolpot(), lista_1.get(k).getColumn_titoloalcoleff(), "", lista_1.get(k).getColumn_gradoacidita(), lista_1.get(k).getColumn_montegradi(),"","",lista_1.get(k).getColumn_altrevarieta());
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);  iterator++;
                lastID.add(false);
                tipoSQL.add("insert");
                // @id_mov now holds this movement's id, so the tank movement that follows links to
                // it; the next source row overwrites it.
                strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0]="";
                valore[iterator][0]="";  iterator++;
                  /*********************************************FINE C_MOVIMENTI(SL)*********************************************************/
                    /*********************************************INIZIO VINARI_MOVIMENTI(SL)*********************************************************/
                  if((massa>0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))){
                    // The tank movement carries the row's tank id, negated litres and the send
                    // flag as 1 or 0.
                    int flg_invio=0;
                    if(lista_1.get(k).getColumn_invio()){
                        flg_invio=1;
                    }
                     
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", lista_1.get(k).getColumn_id()+"", "0", "SP", prodotto1, -1*lista_1.get(k).getColumn_qtaL()+"", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM,flg_invio+"");
                  strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                  tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                  lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                  lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                  tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                  valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);  iterator++;
                  }
                
                /*********************************************FINE VINARI_MOVIMENTI(SL)*********************************************************/
                }

                /*********************************************INIZIO C_MOVIMENTI(CL)*********************************************************/
                res=FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto2);
                if(!res.equals("#ERR")){
                cod_prod_mx=res.replace("null", "");
                }
              stato_fisico="";
              categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
             um= FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
             sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
             ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
             massa = 0;
             volume_nominale = 0;
              for (int j=0;j<ar.length();j++){
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");

              }
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "C", prodotto2, "", "", "", "0", qtaKg2+ "", qtaL2+ "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "F", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx,"","",titoloalcoltot2,"",titoloalcoleff2,
                    tenore_zucchero2,"","","","",altre_varieta2);

            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
            lastID.add(false);
            tipoSQL.add("insert");
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;
                  /*********************************************FINE C_MOVIMENTI(CL)*********************************************************/
                /*********************************************INIZIO C_VASI_VINARI_MOVIMENTI(CL)*********************************************************/
            if((massa>0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))){
                // One positive tank movement per destination row, all linked to the single load
                // movement through @id_mov.
                for (int i = 0; i < size2; i++) {
                    int flg_invio=0;
                    if (lista_2.get(i).getColumn_invio()) {
                        flg_invio = 1;
                    }
                    //gen_vasi_vinari_mov
                       FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", lista_2.get(i).getColumn_id()+"", "0", "SP", prodotto2, lista_2.get(i).getColumn_qtaL()+"", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM,flg_invio+"");
                       strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                       tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                       lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                       lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                       tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                       valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);  iterator++;
                    //fine gen_vasi_vinari_mov
                }
            }
            // Each docsMX entry needs at least seven pipe-separated fields: sigla, serie, numero,
            // yyyyMMdd date, movement type, causale and magazzino. Numeric fields go through
            // parseDouble and floor, so "12.0" becomes 12.
            for (int i = 0; i < docsMX.size(); i++) {
                String[] a = docsMX.get(i).trim().split("\\|");
                String sigla = a[0];
                int serie = (int) Math.floor(Double.parseDouble(a[1]));
                int numero = (int) Math.floor(Double.parseDouble(a[2]));
                int causale = (int) Math.floor(Double.parseDouble(a[5]));
                int magazzino = (int) Math.floor(Double.parseDouble(a[6]));
                String anno = a[3].substring(0, 4);
                String mese = a[3].substring(4, 6);
                String gg = a[3].substring(6, 8);
                String data = anno + "-" + mese + "-" + gg;
                String tipo_mov = a[4];
                FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "@id_oper",sigla,serie+"",numero+"",data,causale+"",magazzino+"","","","","","","","","","","","","","",tipo_mov,FXMLDocumentController.GLOBAL_CODCOMM);
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);  iterator++;
           }
            // The SIAN id is kept and the date set to today when the box is ticked, and also when
            // it is unticked without a confirmed date change; only an unticked box with
            // controlIfChangeDate true writes id 0 and the zero date. The WHERE on @id_oper
            // targets the newly inserted row.
            if(Integer.parseInt(check_idSian.getText().trim())>0){
             lastID.add(false);
             tipoSQL.add("update");
             boolean er=check_idSian.isSelected();
             String hj="UPDATE c_operazioni SET invio_sian_id=";
            if(er){
             hj=hj+Integer.parseInt(check_idSian.getText())+",invio_sian_data='"+LocalDate.now().toString()+"' ";
            }else{
                if(er==false && controlIfChangeDate==false){
                hj=hj+Integer.parseInt(check_idSian.getText())+",invio_sian_data='"+LocalDate.now().toString()+"' ";
                }else{
                if(er==false && controlIfChangeDate==true){
                hj=hj+"0,invio_sian_data='0000-00-00' ";
                }
                }
            }
            
            hj=hj
            +"WHERE id=@id_oper";
            strSQL.add(hj);
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;
            }
            // The batch is sent once; on success the form is reset, the product field unlocked,
            // the SIAN controls hidden and the list reloaded before the success toast.
            String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                resetta();
                editText_prodotto2.setEditable(true);
                clearCampi();
                flag_modifica = false;
                refreshLista();
                rt = true;
                FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
        return rt;
    }
    
    /**
     * Deletes an operation after the user types PROCEDI; any other answer does nothing. It first
     * asks Mexal to delete the documents recorded in c_movimenti_mx, then reads the operation's
     * SIAN id, code and date, and sends one batch that deletes the operation row and, when the
     * SIAN id is above 0, inserts a bare c_operazioni row with the same code, date and SIAN id,
     * type "C" and zeroed Mexal fields. btnEliminaMovimento does not read the returned value.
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
        String data_oper = "";

        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();
        if (resultim.isPresent() && resultim.get().trim().equals("PROCEDI")) {
            /*SERVIZIO MEXAL*/
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx  WHERE id_oper=" + id_delete);
            tipoSQL.add("select");
            strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null,null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                // A reply of exactly "[]" means no linked documents, and the Mexal step is
                // skipped.
                if(!data_select.equals("[]")){
                 JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                int[] mx_num=new int[arrayJson.length()];
                String[] mx_data=new String[arrayJson.length()];
                String[] mx_cod_cli=new String[arrayJson.length()];
                String[] mx_sigla=new String[arrayJson.length()];
                int[] mx_ser=new int[arrayJson.length()];
                int[] mx_mag=new int[arrayJson.length()];
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    mx_sigla[i]=rec.getString("mx_doc_sigla");
                    // Dates are sent as yyyyMMdd by dropping the dashes; all documents go in a
                    // single deleteDocMexal call.
                    mx_data[i]=rec.getString("mx_doc_data").replace("-", "");
                    mx_mag[i]=rec.getInt("mx_doc_magazzino");
                    mx_num[i]=rec.getInt("mx_doc_num");
                    mx_ser[i]=rec.getInt("mx_doc_ser");
                    mx_cod_cli[i]=rec.getString("mx_doc_clifor");
                }
		String err="";
                err=FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num,mx_data,mx_cod_cli);
		// A reply without "#OK:" gives a warning unless it says the document was not found; in
		// both cases the database delete goes on.
		if(!err.contains("#OK:")){
                    if(err.toUpperCase().contains("DOCUMENTO NON TROVATO")==false){
			FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING,"ATTENZIONE","",err);
                    }
	    	}
                

                }

            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return false;
            }
        /*FINE SERVIZIO MEXAL*/
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            // With several rows the last one wins; with none, id_sian_deri stays 0 and only the
            // DELETE is sent.
            strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id=" + id_delete);
            tipoSQL.add("select");
            strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null,null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    id_sian_deri = rec.getInt("invio_sian_id");
                    cod_oper_de = rec.getString("cod_oper");
                    data_oper = rec.getString("data_oper");
                }
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return false;
            }
            int id_mov_=0;
             strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            strSQL.add("SELECT id FROM c_movimenti WHERE id_oper=" + id_delete);
            tipoSQL.add("select");
            strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null,null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    id_mov_ = rec.getInt("id");
                }
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return false;
            }
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lenghtBidimensionalArray = new ArrayList<>();
            int iterator = 0;
            // The row count matches the statements: one for the DELETE and one more for the
            // re-insert, each 14 wide for the 14 placeholders.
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
               
                strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                tipoSQL.add("insert");
                lenghtBidimensionalArray.add(14);
                lastID.add(false);
                // Types follow the column list in order: data_oper is "date", the serie, numero,
                // causale and magazzino columns are "int" and sent as 0.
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
                valore[iterator][5] = (0) + "";
                valore[iterator][6] = (0) + "";
                valore[iterator][7] = (0) + "";
                valore[iterator][8] = "";
                valore[iterator][9] = (0) + "";
                valore[iterator][10] = FXMLDocumentController.GLOBAL_ICQRF;
                valore[iterator][11] = FXMLDocumentController.GLOBAL_CODCOMM;
                valore[iterator][12] = "C";
                valore[iterator][13] = id_sian_deri + "";
                iterator++;

            }
            strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                // On success the form is reset and the SIAN controls hidden and reset, the same
                // four steps clearCampi performs.
                resetta();
                check_idSian.setVisible(false);
          label_Sian.setVisible(false);
          check_idSian.setText("0");
          check_idSian.setSelected(false);
                FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return false;
            }
        }
        return false;
    }

}
