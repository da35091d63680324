/*
 * Drives a JavaFX tab that records one cellar operation of code "AD". It covers a discharge of a
 * product from one or more tanks (lista_1 in table_vasca1), an optional second discharged product
 * with a single quantity, and a load of a resulting product into tanks (lista_3 in table_vasca3).
 * Product fields open a search dialog, btnAggiungi1 and btnAggiungi3 add tank rows, and four edit
 * handlers convert litres and kilograms through the product's sian_massa_volumica while checking
 * stock limits. salva validates the form and creates the external documents through sk1Comm, then
 * insert_update sends all inserts as one request and deletes those documents again on failure.
 * modifica loads a saved operation and sets flag_modifica, so the next save first deletes the old
 * c_operazioni row; elimina removes an operation and its linked documents, and resetta returns the
 * shared fields (flag_modifica, idRowSelected, the two row lists) to a new operation.
 */
package vin.controller;

import java.awt.Desktop;
import java.io.File;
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
import javafx.scene.layout.VBox;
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

// GESTIONE OPERAZIONI PER IL TIPO ACID
@SuppressWarnings("unchecked")
public class TabACIDController implements Initializable {


    @FXML public CheckBox chk_creadocmexal;
    @FXML public Label label_Sian;
    /**
     * Its text carries the sian id of the loaded operation as a number, "0" when there is none.
     * salva and insert_update read it with Integer.parseInt, so clearCampi and modifica only ever
     * write digits into it. Whether it is ticked decides, together with controlIfChangeDate, what
     * insert_update writes into invio_sian_id and invio_sian_data.
     */
    @FXML public CheckBox check_idSian;
    /**
     * Date of the operation. salva sends it as LocalDate.toString, in yyyy-MM-dd form, or as an
     * empty string when no date is picked; resetta and initialize set it to today.
     */
    @FXML public DatePicker dtp_data;
    @FXML public TextArea txtArea_note;

//SCARICO
    @FXML public TextField editText_prodotto1;
    @FXML public TextField editText_prodottodescr1;
    @FXML public TextField editText_percigp1;
    @FXML public TextField editText_titoloalcoltot1;
    /**
     * Filled by riempiComboBoxTenoreZucchero with a leading null item, so selectFirst picks a
     * blank choice and salva then sends an empty code for the sugar content of the discharge.
     */
    @FXML public ComboBox<CodiceDescrizione> cmbx_tenorezucchero1;
    /**
     * Declared among the discharge fields, but only the load movement uses its code, passed as
     * metodope3 to insert_update.
     */
    @FXML public ComboBox<CodiceDescrizione> cmbx_metodope3;
    @FXML private VBox v_boxvasca1;
    /**
     * Discharge tank rows. Its items become lista_1 once btnAggiungi1 or modifica calls setItems,
     * after which the clear in resetta also empties lista_1.
     */
    @FXML public TableView<ColumnTablePoolCompleta> table_vasca1;
    
    @FXML private TableColumn<ColumnTablePoolCompleta,Integer>column_id1;
    @FXML private TableColumn<ColumnTablePoolCompleta,Boolean> column_invio1;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_codicevasca1;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_descrvasca1;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_capacita1;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_giacenzavasca1;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_residuovasca1;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_qtavascaL1;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_qtavascaKg1;

    @FXML public TextField editText_prodotto2;
    @FXML public TextField editText_prodottodescr2;
    /**
     * One quantity for the second product, used unchanged as both kilograms and litres by salva.
     * Text that does not parse as a double ends the save with the exception that btnSalvaMovimento
     * logs.
     */
    @FXML public TextField editText_qta2;
    

//CARICO
    @FXML public TextField editText_prodotto3;
    @FXML public TextField editText_prodottodescr3;
    @FXML public TextField editText_percigp3;
    @FXML public TextField editText_titoloalcoltot3;
    @FXML public ComboBox<CodiceDescrizione> cmbx_tenorezucchero3;
    @FXML private VBox v_boxvasca;
    /**
     * Load tank rows; like table_vasca1, its items are lista_3 once rows are added or an operation
     * is loaded.
     */
    @FXML public TableView<ColumnTablePoolCompleta> table_vasca3;
    @FXML private TableColumn<ColumnTablePoolCompleta,Integer>column_id3;
    @FXML private TableColumn<ColumnTablePoolCompleta,Boolean> column_invio3;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_codicevasca3;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_descrvasca3;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_capacita3;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_giacenzavasca3;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_residuovasca3;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_qtavascaL3;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_qtavascaKg3;
    
//ELENCO OPERAZIONI
    @FXML public TableView<ColumnTableOperazioniCantina> table_operazioni;
    @FXML TableColumn<ColumnTableOperazioniCantina,Boolean> checked;
    @FXML TableColumn<ColumnTableOperazioniCantina, Integer> column_id;
    @FXML TableColumn<ColumnTableOperazioniCantina, Integer> column_progressivo;
    @FXML TableColumn<ColumnTableOperazioniCantina, String> column_data;
    @FXML TableColumn<ColumnTableOperazioniCantina, String> column_operazione;
    @FXML TableColumn<ColumnTableOperazioniCantina, String> column_codicetipovino;
    @FXML TableColumn<ColumnTableOperazioniCantina, Double> column_qta;
   
  
    /**
     * True while a saved operation loaded by modifica is being edited. While it is true the four
     * quantity handlers skip their stock checks, salva may ask for the date-change confirmation
     * and insert_update deletes the old c_operazioni row before inserting. modifica sets it last;
     * resetta and a successful insert_update clear it.
     */
    public boolean flag_modifica = false;
    /**
     * Copied from the GESTIONE_VASCHE parameter in initialize. It turns on the stock limits in the
     * edit handlers and keeps the giacenza and residuo columns visible. btnAggiungi1, btnAggiungi3
     * and modifica read their own local copy from the parameters instead of this field.
     */
    boolean GESTIONE_VASCHE=false;
    /**
     * From the KG_ROUNDUP parameter. When true, kilograms derived from a litre entry, and
     * kilograms rebuilt by modifica, pass through RoundUpCeiling; kilograms typed directly are
     * kept as entered.
     */
    boolean KG_ROUNDUP=false;
    /**
     * Rows of the operation list. refreshLista swaps in a new list object each time, which is why
     * it sets the field on table_operazioni again right after.
     */
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    /**
     * Key prefix built once, when the controller is constructed, from the four global values. With
     * "AnagProdotti.fxml" appended it names the product tab in NavigatorICQRFController.openTabs;
     * global values changed later are not reflected here.
     */
    String chiave=FXMLDocumentController.GLOBAL_AZIENDA+FXMLDocumentController.GLOBAL_SOTTOAZZ+FXMLDocumentController.GLOBAL_ICQRF+FXMLDocumentController.GLOBAL_CODCOMM;
    /**
     * Root pane of this tab. Its grandparent is cast to TabPane when a new product tab has to be
     * added next to this one.
     */
    @FXML private AnchorPane anchormaster;



    /**
     * Discharge tank rows behind table_vasca1. salva sums their qtaKg and qtaL, and insert_update
     * writes one negated tank movement per row.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    /**
     * Load tank rows behind table_vasca3, summed and written the same way but with positive
     * quantities.
     */
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    ObservableList<CertificazioneComboBox> items= FXCollections.observableArrayList();
  
    /**
     * One list shared by both sugar combos, so refilling it changes the choices of both.
     */
    ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList();
   ObservableList<CodiceDescrizione> lista_cmbx_metodope = FXCollections.observableArrayList();

 
 /**
  * Keys of the external documents created during the current salva, one string per document.
  * insert_update splits each on "|" into sigla, serie, numero, a yyyyMMdd date, tipo_mov, causale
  * and magazzino and records them; every failure path deletes them again. salva replaces the list
  * at the start of each save.
  */
 List<String> docsMX=null;
   /**
    * Id of the c_operazioni row being edited, 0 for a new operation. It goes to SLCLCreate and
    * checkIFSameDate, and is the id insert_update deletes before re-inserting.
    */
   int idRowSelected=0;
   /**
    * Number read from the WBS_SHOW_LISTE_OPERAZIONI parameter; refreshLista passes its negative.
    */
   Integer WBS_SHOW_LISTE_OPERAZIONI=0;
/**
 * Set by salva when the user confirms the date change with PROCEDI; insert_update then writes
 * invio_sian_id 0 and the zero date. salva sets it back to false at the start of every save.
 */
boolean controlIfChangeDate=false;



    
    
    /**
     * Opens the product record of the discharge product in the ANAGRAFICA PRODOTTI tab. openTabs
     * holds that tab under chiave + "AnagProdotti.fxml". If the tab is open, its content is
     * reloaded from FXML and selected; otherwise a new tab is built, added beside this one,
     * selected and registered. An empty field does nothing.
     */
    @FXML
    void btnActionModificaProdotto(ActionEvent event) throws IOException, URISyntaxException
    {
        String prodotto=editText_prodotto1.getText();
        if (!prodotto.equals("")) {

            Tab existingTab = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
            if (existingTab != null) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                // Loading fresh content replaces whatever the tab showed, so the product passed
                // just below is the one displayed.
                existingTab.setContent(loader.load());
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                TabPane tabPane = existingTab.getTabPane();
                tabPane.getSelectionModel().select(existingTab);
            } else {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent content = loader.load();
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                Tab newTab = new Tab("ANAGRAFICA PRODOTTI");
                newTab.setContent(content);
                // Assumes this tab's root sits two levels below the TabPane; a different FXML
                // nesting would make this cast fail.
                TabPane pane = (TabPane) anchormaster.getParent().getParent();
                pane.getTabs().add(newTab);
                pane.getSelectionModel().select(newTab);
                NavigatorICQRFController.openTabs.put(chiave + "AnagProdotti.fxml", newTab);
                // Without this removal openTabs would keep handing back the closed tab, and the
                // next click would take the reload branch instead of building a new tab.
                newTab.setOnClosed(new EventHandler<Event>() {
                    @Override
                    public void handle(Event t) {
                        NavigatorICQRFController.openTabs.remove(chiave + "AnagProdotti.fxml");

                    }
                });
            }

        }
    }
    
    
    
    /**
     * Same as btnActionModificaProdotto, for the second discharged product in editText_prodotto2.
     */
    @FXML
    void btnActionModificaProdotto2(ActionEvent event) throws IOException, URISyntaxException
    {
        String prodotto=editText_prodotto2.getText();
        if (!prodotto.equals("")) {

            Tab existingTab = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
            if (existingTab != null) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                existingTab.setContent(loader.load());
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                TabPane tabPane = existingTab.getTabPane();
                tabPane.getSelectionModel().select(existingTab);
            } else {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent content = loader.load();
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                Tab newTab = new Tab("ANAGRAFICA PRODOTTI");
                newTab.setContent(content);
                TabPane pane = (TabPane) anchormaster.getParent().getParent();
                pane.getTabs().add(newTab);
                pane.getSelectionModel().select(newTab);
                NavigatorICQRFController.openTabs.put(chiave + "AnagProdotti.fxml", newTab);
                newTab.setOnClosed(new EventHandler<Event>() {
                    @Override
                    public void handle(Event t) {
                        NavigatorICQRFController.openTabs.remove(chiave + "AnagProdotti.fxml");

                    }
                });
            }

        }
    }



     /**
      * Same as btnActionModificaProdotto, for the loaded product in editText_prodotto3.
      */
     @FXML
    void btnActionModificaProdotto3(ActionEvent event) throws IOException, URISyntaxException
    {
        String prodotto=editText_prodotto3.getText();
        if (!prodotto.equals("")) {

            Tab existingTab = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
            if (existingTab != null) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                existingTab.setContent(loader.load());
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                TabPane tabPane = existingTab.getTabPane();
                tabPane.getSelectionModel().select(existingTab);
            } else {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent content = loader.load();
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                Tab newTab = new Tab("ANAGRAFICA PRODOTTI");
                newTab.setContent(content);
                TabPane pane = (TabPane) anchormaster.getParent().getParent();
                pane.getTabs().add(newTab);
                pane.getSelectionModel().select(newTab);
                NavigatorICQRFController.openTabs.put(chiave + "AnagProdotti.fxml", newTab);
                newTab.setOnClosed(new EventHandler<Event>() {
                    @Override
                    public void handle(Event t) {
                        NavigatorICQRFController.openTabs.remove(chiave + "AnagProdotti.fxml");

                    }
                });
            }

        }
    }



   
     /**
      * Commit handler for the discharge kilogram column. It looks up the row product's unit and
      * sian_massa_volumica and converts the new value into the other unit. It then checks the
      * discharge against the tank's giacenza and only afterwards stores both quantities on the
      * row. The column header text containing "kg" decides which unit was typed, not the handler
      * that runs. Example: massa 1.25 and 250 typed under a kg header give qtaL 250 / 1.25 = 200.
      */
     public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta,Double> t) throws JSONException
    {
        
        ColumnTablePoolCompleta d= t.getRowValue();
        
        double giacenza = d.getColumn_giacenza();
        
        String nomeColonna=t.getTableColumn().getText();

        // Group tanks, for which getFlagGruppoVaso returns true, skip the giacenza check further
        // down.
        int id_vaso=d.getColumn_id(); boolean flg_gruppoVaso=FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);

        String prodotto=d.getColumn_prodotto();
        String sian="",categoria="",um="",error="";
        double massa=0;
       
        // With no product on the row, um stays empty and massa stays 0, so no conversion takes
        // place and litres equal kilograms.
        if(!prodotto.equals("")){
        
        sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);    
        categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
        um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
        massa=0;
        // An answer containing "#ERR" leaves massa at 0. When the lookup returns several records,
        // the density of the last one is used.
        if(!sian.contains("#ERR")){
        JSONArray ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        for (int i=0;i<ar.length();i++){
        JSONObject obj=ar.getJSONObject(i);   
        massa=obj.getDouble("sian_massa_volumica");
        }    
        }  
        
       
        }

         double qtaKg=0;  
        double qtaL=0;

        // A kg entry divides by massa only for unit kg with massa above 0 and below 99. A massa of
        // 99 or more, any other unit or massa 0 make qtaL equal to the typed value.
        if(nomeColonna.toLowerCase().contains("kg"))        
        {
            qtaKg=t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0)
            {
                if(massa<99)
                 qtaL=FXMLDocumentController.util.MyMathRound(qtaKg/massa, 3);
                else
                 qtaL=qtaKg;
            }else
                qtaL=qtaKg;
        }else
        {
            // The litre entry mirrors the kg case: 200 L at massa 1.25 gives qtaKg 250.
            qtaL=t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0)
            {
                if(massa<99)
                qtaKg=FXMLDocumentController.util.MyMathRound(qtaL*massa, 3);
                else
                qtaKg=qtaL;
            }else
                qtaKg=qtaL;
        } 
        

        // Stock is checked only for a new operation, with GESTIONE_VASCHE on, on a tank that is
        // not a group, and for unit l or unit kg with a known density. Every other path stores the
        // typed value without a check.
        if(flag_modifica==false){
        if(GESTIONE_VASCHE)
        {
            if(!flg_gruppoVaso)
            {
                     // Operator precedence reads this as (unit kg and massa above 0) or unit l.
                     if(um.toLowerCase().equals("kg") && massa>0 || um.toLowerCase().equals("l") )
                     {
                            
                            double fr= giacenza;
                             
                            // The limit is compared in litres even when kilograms were typed. At
                            // massa 1.2, 360 kg gives 300 L and passes a giacenza of 300, while
                            // 361 kg gives about 300.83 L and is refused.
                            if(qtaL<=fr)             
                            {
                            
                   table_vasca1.getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());

                            }else
                            {
                             error="La Qta inserita non può essere superiore alla Giacenza.";
                             FXMLDocumentController.toast.startToast(error,"ERRORE", "ERRORE");
                             // Returning here leaves both quantities of the row as they were, so
                             // the refused value is not stored.
                             return;
                            }
                     }else
                         table_vasca1.getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
            }else
                table_vasca1.getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());

        }else
         table_vasca1.getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
        }else
        table_vasca1.getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());

    

  // After a kg entry only the litres are derived. After a litre entry the kilograms are derived
  // and, with KG_ROUNDUP, passed through RoundUpCeiling before being stored.
  if(nomeColonna.toLowerCase().contains("kg"))
             d.setColumn_qtaL(qtaL);
        
  else{
   if(KG_ROUNDUP)
            qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);

             d.setColumn_qtaKg(qtaKg);
  }

    }





     /**
      * Litre-column twin of scaricoControlloKg: same lookup, conversion and giacenza check, but
      * the accepted value is stored through setColumn_qtaL. Because the header text picks the
      * unit, the two methods differ only in that setter.
      */
     public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta,Double> t) throws JSONException
    {
        
        ColumnTablePoolCompleta d= t.getRowValue();
        
        double giacenza = d.getColumn_giacenza();
        
        String nomeColonna=t.getTableColumn().getText();

        int id_vaso=d.getColumn_id();boolean flg_gruppoVaso=FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);

        String prodotto=d.getColumn_prodotto();
        String sian="",categoria="",um="",error="";
        double massa=0;
       
        if(!prodotto.equals("")){
        
        sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);    
        categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
        um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
        massa=0;
        if(!sian.contains("#ERR")){
        JSONArray ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        for (int i=0;i<ar.length();i++){
        JSONObject obj=ar.getJSONObject(i);   
        massa=obj.getDouble("sian_massa_volumica");
        }    
        }  
        
       
        }

         double qtaKg=0;  
        double qtaL=0;

        if(nomeColonna.toLowerCase().contains("kg"))        
        {
            qtaKg=t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0)
            {
                if(massa<99)
                 qtaL=FXMLDocumentController.util.MyMathRound(qtaKg/massa, 3);
                else
                 qtaL=qtaKg;
            }else
                qtaL=qtaKg;
        }else
        {
            qtaL=t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0)
            {
                if(massa<99)
                qtaKg=FXMLDocumentController.util.MyMathRound(qtaL*massa, 3);
                else
                qtaKg=qtaL;
            }else
                qtaKg=qtaL;
        } 
        

        if(flag_modifica==false){
        if(GESTIONE_VASCHE)
        {
            if(!flg_gruppoVaso)
            {
                     if(um.toLowerCase().equals("kg") && massa>0 || um.toLowerCase().equals("l") )
                     {
                            
                            double fr= giacenza;
                             
                            // Example: with a giacenza of 300, typing 320 L triggers the toast and
                            // leaves the row unchanged, while 300 L is accepted.
                            if(qtaL<=fr)             
                            {
                            
                   table_vasca1.getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());

                            }else
                            {
                             error="La Qta inserita non può essere superiore alla Giacenza.";
                             FXMLDocumentController.toast.startToast(error,"ERRORE", "ERRORE");
                             return;
                            }
                     }else
                         table_vasca1.getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
            }else
                table_vasca1.getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());

        }else
         table_vasca1.getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
        }else
        table_vasca1.getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());

    

  if(nomeColonna.toLowerCase().contains("kg"))
             d.setColumn_qtaL(qtaL);
        
  else{
   if(KG_ROUNDUP)
            qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);

             d.setColumn_qtaKg(qtaKg);
  }

    }


     /**
      * Commit handler for the load litre column. The conversion matches the discharge side, but
      * the limit comes from the tank's residuo instead of giacenza and there is no group-tank
      * exception. The row is reached through the event's own table view rather than through
      * table_vasca3.
      */
     public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta,Double> t) throws JSONException
    {

        ColumnTablePoolCompleta d= t.getRowValue();

        double giacenza = d.getColumn_giacenza();

        String nomeColonna=t.getTableColumn().getText();

         double residuo = d.getColumn_residuo();



        String prodotto=d.getColumn_prodotto();
        String sian="",categoria="",um="",error="";
        double massa=0;

        if(!prodotto.equals("")){

        sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
        categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
        um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
        massa=0;
        if(!sian.contains("#ERR")){
        JSONArray ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        for (int i=0;i<ar.length();i++){
        JSONObject obj=ar.getJSONObject(i);
        massa=obj.getDouble("sian_massa_volumica");
        }
        }


        }
        
         double qtaKg=0;
        double qtaL=0;

        if(nomeColonna.toLowerCase().contains("kg"))
        {
            qtaKg=t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0)
            {
                 if(massa<99)
                  qtaL=FXMLDocumentController.util.MyMathRound(qtaKg/massa, 3);
                  else
                  qtaL=qtaKg;
            }else
                qtaL=qtaKg;
        }else
        {
            qtaL=t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0)
            {
                 if(massa<99)
                qtaKg=FXMLDocumentController.util.MyMathRound(qtaL*massa, 3);
                else
                    qtaKg=qtaL;
            }else
                qtaKg=qtaL;
        }



        if(flag_modifica==false){
        if(GESTIONE_VASCHE)
        {
                     if(um.toLowerCase().equals("kg") && massa>0 || um.toLowerCase().equals("l") )
                     {

                            // The limit is residuo multiplied by 100: residuo 12.5 gives 1250, so
                            // 1200 L passes and 1300 L is refused with a toast.
                            double fr= FXMLDocumentController.util.MyMathRound(residuo*100, 3);

                            if(qtaL<=fr)
                            {

                   t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());

                            }else
                            {
                             error="La Qta inserita non può essere superiore al Residuo.";
                             FXMLDocumentController.toast.startToast(error,"ERRORE", "ERRORE");
                              return;
                            }
                     }else
                          t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());

        }else
        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
        }else
         t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
        
     if(nomeColonna.toLowerCase().contains("kg"))
             d.setColumn_qtaL(qtaL);
     else{
         if(KG_ROUNDUP)
            qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);

             d.setColumn_qtaKg(qtaKg);
     }
    }





     /**
      * Kilogram-column twin of caricoControlloL; the residuo limit is still checked on the litres
      * derived from the kilograms.
      */
     public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta,Double> t) throws JSONException
    {

        ColumnTablePoolCompleta d= t.getRowValue();

        double giacenza = d.getColumn_giacenza();

        String nomeColonna=t.getTableColumn().getText();

         double residuo = d.getColumn_residuo();



        String prodotto=d.getColumn_prodotto();
        String sian="",categoria="",um="",error="";
        double massa=0;

        if(!prodotto.equals("")){

        sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
        categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
        um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
        massa=0;
        if(!sian.contains("#ERR")){
        JSONArray ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        for (int i=0;i<ar.length();i++){
        JSONObject obj=ar.getJSONObject(i);
        massa=obj.getDouble("sian_massa_volumica");
        }
        }


        }

        double qtaKg=0;
        double qtaL=0;

        if(nomeColonna.toLowerCase().contains("kg"))
        {
            qtaKg=t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0)
            {
                if(massa<99)
                 qtaL=FXMLDocumentController.util.MyMathRound(qtaKg/massa, 3);
                 else
                     qtaL=qtaKg;
            }else
                qtaL=qtaKg;
        }else
        {
            qtaL=t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0)
            {
               if(massa<99)
                qtaKg=FXMLDocumentController.util.MyMathRound(qtaL*massa, 3);
               else
                   qtaKg=qtaL;
            }else
                qtaKg=qtaL;
        }



        if(flag_modifica==false){
        if(GESTIONE_VASCHE)
        {
            
                     if(um.toLowerCase().equals("kg") && massa>0 || um.toLowerCase().equals("l") )
                     {

                            // Example: massa 1.25 and residuo 10 give a 1000 L limit, so 1250 kg
                            // (1000 L) passes and 1260 kg (1008 L) is refused.
                            double fr= FXMLDocumentController.util.MyMathRound(residuo*100, 3);

                            if(qtaL<=fr)
                            {

                   t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());

                            }else
                            {
                             error="La Qta inserita non può essere superiore al Residuo.";
                             FXMLDocumentController.toast.startToast(error,"ERRORE", "ERRORE");
                             return;
                            }
                     }else
                         t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
           

        }else
         t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
        }else
         t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());


 if(nomeColonna.toLowerCase().contains("kg"))
             d.setColumn_qtaL(qtaL);
        
 else{
      if(KG_ROUNDUP)
            qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);

             d.setColumn_qtaKg(qtaKg); 
 }

    }

//PARTE LEGATA ALLA MODIFICA DELLE OPERAZIONI

    

@FXML
    void btnEliminaMovimento(ActionEvent event) 
{
     
         // Deletes the selected operation; nothing happens when no row is selected. elimina asks
         // for the PROCEDI confirmation and shows its own messages. Its result is not checked, so
         // the product fields are unlocked and the form and list rebuilt whether or not the
         // deletion went ahead.
         ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();  
        if(oper!=null){
          
             try {
              int id_delete=oper.getColumn_id();
              
             elimina(id_delete);
             editText_prodotto2.setEditable(true);
             editText_prodotto3.setEditable(true);
             editText_prodotto1.setEditable(true);
             clearCampi();
            resetta();

            refreshLista();

             } catch (Exception e) {
              }
        }
     
    }



    /**
     * Opens doc/manuale_cert.pdf under the working directory with the desktop's default
     * application. It runs on a new thread so the button handler returns while the viewer starts.
     * getPathSO supplies the path separator; where Desktop is not supported, nothing happens.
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

            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",ex.toString() );
        }
         }).start();
    }




   /**
    * Returns the form to a blank new operation. It unlocks the three product fields that modifica
    * locks, hides the sian widgets, clears fields and edit state through resetta and reloads the
    * list.
    */
   @FXML
    void btnNuovaOperazione(ActionEvent event) 
    {
       
        try{
        
          
            
                editText_prodotto2.setEditable(true);
             editText_prodotto3.setEditable(true);
             editText_prodotto1.setEditable(true);
           

            clearCampi();
            resetta();

            refreshLista();
            
             
          }catch(Exception e)
            {
            
            }
          
    }




    /**
     * Opens the operation search for code "AD" as a modal window. An empty result just reloads the
     * default list; otherwise the JSON rows replace the list contents, with data_oper turned into
     * day-month-year order by AnnoMeseGiornoTOGiornoMeseAnno. The form is reset afterwards unless
     * a row fails to parse.
     */
    @FXML
    void btnRicercaOperazione(ActionEvent event)
 {
        try {
           
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Ricerca");
            Scene scene = new Scene(loader.load());
            List<String> check=FXMLDocumentController.util.checkLayout();
           
            // The second entry of checkLayout names the theme. A name matching none of the three
            // known layouts adds no stylesheet.
            String layout=check.get(1).trim();
           if(layout.equals("Layout Default") || check.equals(""))
            {
             scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
            }else
            if(layout.equals("Layout Chiaro")){
             scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
            }else if(layout.equals("Layout Scuro")){
             scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
            }

            stage.setScene(scene);
            stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/vin/images/search.png")));
          
            RicercaStampaOperazioneController controller = loader.getController();
            controller.setOperazione("AD");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);

            // showAndWait blocks until the dialog closes, so getResult below reads the dialog's
            // final answer.
            stage.showAndWait();

            String resultJSON=controller.getResult();

            if(resultJSON.equals("")){

                refreshLista();
                
            }else{

                String r="";
                // An answer carrying "#ERR:" is shown without that marker. A row that fails to
                // parse stops the loop with an alert and returns before the form reset below.
                if(!resultJSON.contains("#ERR:")){
                      lista_operazioni.clear();
                      JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
                    for (int i = 0; i < arrayJson.length(); i++) {
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);

                        String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                        
                        lista_operazioni.add(new ColumnTableOperazioniCantina(false, rec.getInt("id"), currentDate, rec.getString("cod_oper"), rec.getDouble("qta"), rec.getString("cod_tipo_vino"), rec.getInt("progressivo")));

                    } catch (JSONException | ParseException ex) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",ex.toString() );
                        return;
                    }
                      }
                      table_operazioni.setItems(lista_operazioni);
                }else{ 
                    //stampo il messaggio d'errore
                 FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",resultJSON.replace("#ERR:", ""));
                }


            }
             clearCampi();
            resetta();

        } catch (IOException | JSONException ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
        

    }




        /**
         * Entry point of the save button. Any exception that salva does not handle itself, such as
         * a non-numeric editText_qta2, is only logged.
         */
        @FXML
    void btnSalvaMovimento(ActionEvent event)
    {
            try {
                salva();
            } catch (Exception ex) {
         Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }


    }



   
 /**
  * Loads the selected operation for editing. The product fields are locked so they cannot be
  * retyped while editing. The form is cleared and the list reloaded before modifica runs, so no
  * values from an earlier edit remain.
  */
 @FXML
    void modificaMovimentazione(ActionEvent event) 
{
     
         ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();  
        if(oper!=null){
          
             try {

             
             editText_prodotto2.setEditable(false);  
             editText_prodotto3.setEditable(false);   
             editText_prodotto1.setEditable(false);  
            clearCampi();
            resetta();
            refreshLista();


              // The id comes from the row captured before refreshLista, so the reload does not
              // change which operation is opened.
              idRowSelected=oper.getColumn_id();
              modifica(idRowSelected);

  
             } catch (Exception ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
              
                }
        }
   
     
    }


/**
 * Reloads the operation list for code "AD". Clearing first empties the list the table still shows;
 * the fresh list from refreshListaOperazioni then replaces the field and is set on the table.
 * Example: a WBS_SHOW_LISTE_OPERAZIONI of 30 is passed as -30.
 */
public void refreshLista() throws JSONException{
    
        lista_operazioni.clear();

       lista_operazioni= FXMLDocumentController.ricerca.refreshListaOperazioni("AD", -WBS_SHOW_LISTE_OPERAZIONI);
       table_operazioni.setItems(lista_operazioni);

    
}




 /**
  * Shows the external documents linked to the selected operation in c_movimenti_mx, one line each:
  * sigla, serie/numero and the date in day-month-year order. Nothing happens when no operation is
  * selected.
  */
 @FXML
 void btnCheckMexalDoc(ActionEvent event) {
     try {
         ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
         if (oper != null) {

             List<String> strSQL = new ArrayList();
             List<String> tipoSQL = new ArrayList();
             List<Boolean> lastID = new ArrayList();


             strSQL= new ArrayList();
             tipoSQL =  new ArrayList();
             lastID =  new ArrayList();
             lastID.add(false);
             strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper="+oper.getColumn_id());
             tipoSQL.add("select");
             String strJson=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL, strSQL, null,null, lastID,null);
             String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+ strJson);

             if(!data_select.contains("#ERR:"))
             {
                 JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

                 List<String> stringa = new ArrayList();
                 for (int i = 0; i < arrayJson.length(); i++) {
                     JSONObject rec = arrayJson.getJSONObject(i);
                     stringa.add(rec.getString("mx_doc_sigla") + " " + rec.getInt("mx_doc_ser") + "/" + rec.getInt("mx_doc_num") + " " + FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data")) + "\n");

                 }

                 // List.toString wraps the entries in brackets and separates them with ", ". The
                 // replaces strip these so each entry keeps only its own line break; a comma
                 // inside a value is removed as well.
                 FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION, "INFORMAZIONE", "Documenti collegati su Mexal", stringa.toString().replace("[", "").replace("]", "").replace(",", "").trim());

             }
             else
                 FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);


         }
     } catch (JSONException | ParseException e) {

          FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",e.toString());

     }
 }




      /**
       * Adds a discharge row for the product in editText_prodotto1. For unit l, or unit kg with a
       * density, the user picks a tank in the SearchVasca dialog. With GESTIONE_VASCHE the filter
       * keeps tanks with giacenza above zero for this cod_tipo_vino. For any other unit, a single
       * product row with no tank code is added, its giacenza taken from giacenzaVino.
       */
      @FXML
        void btnAggiungi1(ActionEvent event)
        {
         try {
          HashMap map=FXMLDocumentController.util.getParameters();
           // Read again from the parameters here, so this local value, not the field set in
           // initialize, decides the tank filter.
           boolean GESTIONE_VASCHE=(boolean)map.get("GESTIONE_VASCHE");
      
          String prodotto= editText_prodotto1.getText().trim();
       
          String sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
          String categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
          String um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
          double massa=0;

          // An empty product field adds nothing, although the three lookups above have already
          // run.
          if(!prodotto.equals("")){
           
         if(!sian.contains("#ERR")){
          JSONArray ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
              for (int i=0;i<ar.length();i++){
              JSONObject obj=ar.getJSONObject(i);   
                 massa=obj.getDouble("sian_massa_volumica");
               }    
            }
            if( um.toLowerCase().equals("l") || um.toLowerCase().equals("kg") && massa>0){

                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Vasca");
                stage.setScene(new Scene(loader.load()));
                
                SearchVasca searchVasca =  loader.getController();
               
                // The product code goes through escapeSqlLiteral because it is placed between
                // quotes inside the filter text.
                if(GESTIONE_VASCHE)
                     searchVasca.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='"+escapeSqlLiteral(prodotto)+"'  GROUP BY codice_vaso ");   
                else
                     searchVasca.setSearch(" GROUP BY codice_vaso ","");
                
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);

                stage.showAndWait();
                String codice=searchVasca.getCodice();
                String descr=searchVasca.getDescrizione();
                Double capacita=searchVasca.getCapacita();
                Double residuo=searchVasca.getResiduo();
                Double giacenza=searchVasca.getGiacenza();
                int id=searchVasca.getID();


                // SearchVasca returns an empty code when the dialog closes without a choice, and
                // then no row is added.
                if(!codice.equals("")){
                    // Counts rows with the same tank code. Example: with tanks A and B listed,
                    // choosing B gives s=1, so the row is not added and a toast says so.
                    int s=0;
                    for(int i=0;i<lista_1.size();i++){
                        if(lista_1.get(i).getColumn_codiceVasca().equals(codice))
                            s++;
                    }
                    if(s==0)
                    {
                       
                       lista_1.add(new ColumnTablePoolCompleta(id,prodotto,"",codice,descr,giacenza,residuo,"","","","",null,FXMLDocumentController.util.MyMathRound(0, 3),FXMLDocumentController.util.MyMathRound(0, 3),true,"","",null,null,"","","",0.0,"","","","","","","","","",capacita));
                       table_vasca1.setItems(lista_1);

                    }else
                         FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");  
                 }

            }else{
                double giacenza=0;
                // Without tanks, giacenza is the "litri" value of the last record giacenzaVino
                // returns, or 0 when it returns none; a bad record only shows an alert and the row
                // is still added.
                JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto,"","");

                for (int i = 0; i < arrayJson.length(); i++) 
                {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    giacenza = rec.getDouble("litri");
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",ex.toString());
                }
                }
                
                 // Product-only row with id 0 and no tank code. The duplicate check only runs for
                 // tank rows, so each click adds another such row.
                 lista_1.add(new ColumnTablePoolCompleta(0,prodotto,"","","",giacenza,0.0,"","","","",null,FXMLDocumentController.util.MyMathRound(0, 3),FXMLDocumentController.util.MyMathRound(0, 3),false,"","",null,null,"","","",0.0,"","","","","","","","","",0.0));
                       table_vasca1.setItems(lista_1);
                
            }
         
          }
          } catch (IOException | URISyntaxException | JSONException e) {
                  FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "", e.getMessage());
            }
        }


   
 /**
  * Adds a load row for the product in editText_prodotto3, mirroring btnAggiungi1 on lista_3. With
  * GESTIONE_VASCHE the filters passed to setSearch admit empty tanks, tanks this operation's
  * discharge empties completely, and tanks with residuo above zero for the product.
  */
 @FXML
    void btnAggiungi3(ActionEvent event)
    {
       
        try {
            
            // vasche svuotate completamente dallo scarico
            List<Integer> id_vasca= new ArrayList();
            for(int i=0;i<lista_1.size();i++){

                double val=lista_1.get(i).getColumn_giacenza();
                double val2=lista_1.get(i).getColumn_qtaL();

                // Only an exact match counts: giacenza 500 with 500 L discharged adds the tank id,
                // 499.999 L does not.
                if(val==val2)
                   id_vasca.add(lista_1.get(i).getColumn_id());

            }           
            
          HashMap map=FXMLDocumentController.util.getParameters();  
          
          boolean GESTIONE_VASCHE=(boolean)map.get("GESTIONE_VASCHE");
     
          String prodotto= editText_prodotto3.getText().trim();
       
          String sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
          String categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
          String um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
          double massa=0;

          if(!prodotto.equals("")){
           
         if(!sian.contains("#ERR")){
          JSONArray ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
              for (int i=0;i<ar.length();i++){
              JSONObject obj=ar.getJSONObject(i);   
                 massa=obj.getDouble("sian_massa_volumica");
               }    
            }
            if( um.toLowerCase().equals("l") || um.toLowerCase().equals("kg") && massa>0){

                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Vasca");
                stage.setScene(new Scene(loader.load()));
                
                SearchVasca searchVasca =  loader.getController();
               
                if(GESTIONE_VASCHE){
                     // Example: tanks 7 and 9 emptied by the discharge give " WHERE giacenza=0  OR
                     // id=7  OR id=9 ". They are offered even though their stored giacenza is not
                     // yet zero, since this operation has not been saved.
                     String src= " WHERE giacenza=0 ";
                    for(int i=0;i<id_vasca.size();i++)
                        src+=" OR id="+id_vasca.get(i)+" ";
                     
                    searchVasca.setSearch(src, " WHERE residuo>0 AND cod_tipo_vino='"+escapeSqlLiteral(prodotto)+"' GROUP BY codice_vaso ");
                }else
                     searchVasca.setSearch(" GROUP BY codice_vaso ","");
                
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);

                stage.showAndWait();
                String codice=searchVasca.getCodice();
                String descr=searchVasca.getDescrizione();
                Double capacita=searchVasca.getCapacita();
                Double residuo=searchVasca.getResiduo();
                Double giacenza=searchVasca.getGiacenza();
                int id=searchVasca.getID();


                if(!codice.equals("")){
                    // Same duplicate-code check as btnAggiungi1, run against lista_3.
                    int s=0;
                    for(int i=0;i<lista_3.size();i++){
                        if(lista_3.get(i).getColumn_codiceVasca().equals(codice))
                            s++;
                    }
                    if(s==0)
                    {
                    
                       lista_3.add(new ColumnTablePoolCompleta(id,prodotto,"",codice,descr,giacenza,residuo,"","","","",null,FXMLDocumentController.util.MyMathRound(0, 3),FXMLDocumentController.util.MyMathRound(0, 3),true,"","",null,null,"","","",0.0,"","","","","","","","","",capacita));
                       table_vasca3.setItems(lista_3);

                    }else
                         FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");  
                 }

            }else{
                double giacenza=0;
                JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto,"","");

                for (int i = 0; i < arrayJson.length(); i++) 
                {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    giacenza = rec.getDouble("litri");
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",ex.toString());
                }
                }
                
                 // As in btnAggiungi1, product-only rows skip the duplicate check.
                 lista_3.add(new ColumnTablePoolCompleta(0,prodotto,"","","",giacenza,0.0,"","","","",null,FXMLDocumentController.util.MyMathRound(0, 3),FXMLDocumentController.util.MyMathRound(0, 3),false,"","",null,null,"","","",0.0,"","","","","","","","","",0.0));
                       table_vasca3.setItems(lista_3);
                
            }
         
          }
        } catch (IOException | URISyntaxException | JSONException e) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "", e.getMessage());
            }
    }

    /**
     * Removes the selected load row. getSelectedIndex returns -1 when nothing is selected, and
     * then nothing is removed.
     */
    @FXML
    void btnElimina3(ActionEvent event)
    {
        try {
                int idriga= table_vasca3.getSelectionModel().getSelectedIndex();
                if(idriga!=-1){
                lista_3.remove(idriga);
                table_vasca3.setItems(lista_3);
                }
               
            } catch (Exception e) {
           FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "", e.getMessage());
            }

    }

        /**
         * Same as btnElimina3, for the discharge rows in lista_1.
         */
        @FXML
    void btnElimina1(ActionEvent event)
    {
        try {
                int idriga= table_vasca1.getSelectionModel().getSelectedIndex();
                if(idriga!=-1){
                lista_1.remove(idriga);
                table_vasca1.setItems(lista_1);
                }
               
            } catch (Exception e) {
                 FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",e.getMessage());
            }

    }


    
    /**
     * Makes a value usable inside a single-quoted SQL literal by doubling backslashes and single
     * quotes. Example: a\b'c becomes a\\b''c. null gives an empty string.
     */
    private static String escapeSqlLiteral(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

   /**
    * Runs once after FXML injection. It reads the three parameters, binds each column to its row
    * property, resets the form and loads the operation list. Then it installs the editing cells
    * and commit handlers, fills the combo lists and attaches the product search listeners. Any
    * exception stops the remaining setup and shows one alert.
    */
   @Override
    public void initialize(URL url, ResourceBundle rb) 
    {
       try {
           
             HashMap lis = FXMLDocumentController.util.getParameters();
             // The parameter map must hold a Boolean under this key and the next. A missing key
             // unboxes null into the boolean field and throws, which skips the rest of initialize
             // through the catch at the end.
             GESTIONE_VASCHE = (Boolean) lis.get("GESTIONE_VASCHE");
             KG_ROUNDUP = (Boolean) lis.get("KG_ROUNDUP");
             WBS_SHOW_LISTE_OPERAZIONI= (Integer)lis.get("WBS_SHOW_LISTE_OPERAZIONI");

           // PropertyValueFactory finds values by these names through reflection, so each string
           // must match a property or getter of the row class.
           checked.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina,Boolean>("checked"));
           column_id.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina,Integer>("column_id"));
           column_data.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina,String>("column_data"));
           column_operazione.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina,String>("column_operazione"));
           column_codicetipovino.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina,String>("column_codicetipovino"));
           column_qta.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina,Double>("column_qta"));
           column_progressivo.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina,Integer>("column_progressivo"));
           checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina,Boolean>,TableCell<ColumnTableOperazioniCantina,Boolean>>() {
            @Override
            public TableCell<ColumnTableOperazioniCantina,Boolean> call(TableColumn<ColumnTableOperazioniCantina,Boolean> p) {
              return new CheckBoxTableCell<ColumnTableOperazioniCantina,Boolean>() ;
            }});

              
                column_invio1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Boolean>("column_invio"));
                column_id1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Integer>("column_id"));
                column_codicevasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_codiceVasca"));
                column_descrvasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_descrVasca"));
                column_giacenzavasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_giacenza"));
                column_residuovasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_residuo"));
                column_capacita1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_capacita"));
                
              
                column_qtavascaKg1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_qtaKg"));
                column_qtavascaL1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_qtaL"));

                column_invio3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Boolean>("column_invio"));
                column_id3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Integer>("column_id"));
                column_codicevasca3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_codiceVasca"));
                column_descrvasca3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_descrVasca"));
                column_giacenzavasca3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_giacenza"));
                column_residuovasca3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_residuo"));
                column_capacita3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_capacita"));
                
                column_qtavascaKg3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_qtaKg"));
                column_qtavascaL3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_qtaL"));

                
                
                editText_prodotto1.setEditable(true);
                editText_prodotto2.setEditable(true);
                editText_prodotto3.setEditable(true);

                // These calls run before the combo lists are loaded further down, so resetta's
                // selectFirst finds empty combos here; the fill methods make the first selection
                // themselves.
                clearCampi();
                resetta();
                refreshLista();
                
                // One EditingCellBoolean per cell, shared by the invio columns of both tables.
                Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> invioflag = new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
            @Override
            public TableCell call(TableColumn p) {
                return new EditingCellBoolean();
            }
            };
            
            //FORMATO CELLA DOUBLE PER LO SCARICO DALLA VASCA
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> scarico = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
            @Override
            public TableCell call(TableColumn p) {
                return new EditingCellDoubleScarico3("");
            }
            };
        Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> carico = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
            @Override
            public TableCell call(TableColumn p) {
                return new EditingCellDoubleCarico3("");
            }
            };

                // Without tank management the edit handlers check no stock limit, so the stock
                // columns are hidden.
                if(!GESTIONE_VASCHE){
                column_giacenzavasca1.setVisible(false);  
                column_residuovasca3.setVisible(false);
                column_giacenzavasca3.setVisible(false);
                column_residuovasca1.setVisible(false);
                }
                
     column_invio1.setCellFactory(invioflag);
            // Writes the toggled flag straight onto the row; insert_update stores it as flg_invio
            // 1 or 0 for that tank movement.
            column_invio1.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_invio(t.getNewValue());

            });
  
            column_qtavascaKg1.setCellFactory(scarico);
            // Kilogram edits in the discharge table go through scaricoControlloKg, which converts,
            // checks and stores them.
            column_qtavascaKg1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta,Double>>() 
            {
                @Override
               public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta,Double> t) 
                {
 
                   try {


                       scaricoControlloKg(t);
                  
                   }catch(Exception e){ 
                    }
                
                }
           });     
           
            column_qtavascaL1.setCellFactory(scarico);
            // Litre edits in the discharge table go through scaricoControlloL.
            column_qtavascaL1.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
                try {
                    scaricoControlloL(t);

                } catch (Exception e) {
                }

            });
            
                        
     column_invio3.setCellFactory(invioflag);
            column_invio3.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_invio(t.getNewValue());

            });
  
            column_qtavascaKg3.setCellFactory(carico);
            // Kilogram edits in the load table go through caricoControlloKg and its residuo check.
            column_qtavascaKg3.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta,Double>>()
            {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta,Double> t)
                {

                    try 
                    {
                        caricoControlloKg(t); 
                    } catch(Exception e){
                            }
                
                }
           });     
            
           column_qtavascaL3.setCellFactory(carico);
           // Litre edits in the load table go through caricoControlloL.
           column_qtavascaL3.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
               try 
                {          
                        caricoControlloL(t);
        
           }    catch (Exception e) {
                                        }
           });
            
    
    
                
                // A new operation defaults to today's date.
                dtp_data.setValue(LocalDate.now());
                
                
                riempiComboBoxTenoreZucchero();
                riempiComboBoxMetodoPE();
                
                /******************************FUNZIONE INPUTFIELD PRODOTTO SCARICO****************************/
              editText_prodotto1.textProperty().addListener((observable, oldValue, newValue) ->
              {
                 try {
               
                        // The search opens whenever the text becomes exactly one character long,
                        // typically at the first keystroke. The setText calls below write a longer
                        // code or an empty string, so they do not reopen it.
                        if(!newValue.equals("") && newValue.length()==1){
                            String prodotto = editText_prodotto1.getText().trim();
                            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
                            Stage stage = new Stage();
                             stage.setMaximized(false);
                            stage.setTitle("Prodotto");
                            stage.setScene(new Scene(loader.load()));
                            SearchProdottoController controller =  loader.getController();
                            // With GESTIONE_VASCHE the extra ">0" argument is passed instead of an
                            // empty string. Both branches list the same set of sian_cat_prodotto
                            // values, only in a different order.
                            if(GESTIONE_VASCHE)
                                  controller.setSearch(prodotto,  " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND "
                                  + " ((CAST(sian_cat_prodotto AS UNSIGNED)=1)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=2) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=3)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=4) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=7)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=13) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=41)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=8) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=21)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=23) "
                                            + " ) ", ">0");
                            else
                                  controller.setSearch(prodotto,  " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND "
                                  + " ((CAST(sian_cat_prodotto AS UNSIGNED)=1)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=2) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=3)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=4) "
                                             + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=13) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=41) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=7)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=8) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=21)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=23) "
                                            + " ) ", "");
         
                            stage.initModality(Modality.APPLICATION_MODAL);
                            stage.setResizable(false);

                            stage.showAndWait();

                            
                               // Only the code and description are taken from the dialog.
                               String codice = controller.getCodice();
                               String descr = controller.getDesString();
                               controller.getAttoCert();
                               controller.getStatoFisico();
                               controller.getAnno();
                               controller.getCategoriaProd();
                               controller.getCapacita();
                               controller.getID();
                               // A chosen product locks the field so further typing cannot start
                               // another search. No choice clears the field and leaves it editable
                               // for another try.
                               if (!codice.equals("")) 
                               {
                                editText_prodotto1.setText(codice);
                                editText_prodotto1.setEditable(false);
                                editText_prodottodescr1.setText(descr);

                               } else {
                                   editText_prodotto1.setText("");
                                   editText_prodotto1.setEditable(true);
                                   editText_prodottodescr1.setText("");
                             }

                            stage.close();

                        }
                          
        
                }catch(Exception ex)
                {
                      FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "", ex.toString());
                }
            });  



                    /******************************FUNZIONE INPUTFIELD PRODOTTO I1****************************/
              editText_prodotto2.textProperty().addListener((observable, oldValue, newValue) ->
             {
                 try {

                        // Same trigger as the discharge listener. The search is limited to four
                        // sian_cat_prodotto values, and GESTIONE_VASCHE adds ">0".
                        if(!newValue.equals("") && newValue.length()==1)
                        {
                            String prodotto = editText_prodotto2.getText().trim();
                            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
                            Stage stage = new Stage();
                             stage.setMaximized(false);
                            stage.setTitle("Prodotto");
                            stage.setScene(new Scene(loader.load()));
                            SearchProdottoController controller =  loader.getController();
                            if(GESTIONE_VASCHE)
                                  controller.setSearch(prodotto, " AND "
                                  + " ((CAST(sian_cat_prodotto AS UNSIGNED)=107) OR (CAST(sian_cat_prodotto AS UNSIGNED)=110) OR (CAST(sian_cat_prodotto AS UNSIGNED)=111) OR (CAST(sian_cat_prodotto AS UNSIGNED)=112)  ) "
                                           , ">0");
                            else
                                  controller.setSearch(prodotto," AND "
                                  + " ((CAST(sian_cat_prodotto AS UNSIGNED)=107) OR (CAST(sian_cat_prodotto AS UNSIGNED)=110) OR (CAST(sian_cat_prodotto AS UNSIGNED)=111) OR (CAST(sian_cat_prodotto AS UNSIGNED)=112)  ) "
                                           , "");
         
                            stage.initModality(Modality.APPLICATION_MODAL);
                            stage.setResizable(false);

                            stage.showAndWait();

                            
                               String codice = controller.getCodice();
                               String descr = controller.getDesString();
                               controller.getAttoCert();
                               controller.getStatoFisico();
                               controller.getAnno();
                               controller.getCategoriaProd();
                               controller.getCapacita();
                               controller.getID();
                               if (!codice.equals("")) 
                               {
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
                          
        
                }catch(Exception ex)
                {
                      FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "", ex.toString());
                }
            });  

                    
                    
                    
                    
                         
               
              /******************************FUNZIONE INPUTFIELD PRODOTTO CARICO****************************/
              editText_prodotto3.textProperty().addListener((observable, oldValue, newValue) -> 
              {
                 try {
               
                        // The load product search uses one filter whatever GESTIONE_VASCHE says.
                        if(!newValue.equals("") && newValue.length()==1){
                            String prodotto = editText_prodotto3.getText().trim();
                            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
                            Stage stage = new Stage();
                             stage.setMaximized(false);
                            stage.setTitle("Prodotto");
                            stage.setScene(new Scene(loader.load()));
                            SearchProdottoController controller =  loader.getController();
                            
                             controller.setSearch(prodotto,  " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND "
                            + " ((CAST(sian_cat_prodotto AS UNSIGNED)=1)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=2) "
                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=3)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=4) "
                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=13) "
                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=41) "
                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=7)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=8) "
                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=21)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=23) "
                            + " ) ", "");
         
                            stage.initModality(Modality.APPLICATION_MODAL);
                            stage.setResizable(false);

                            stage.showAndWait();

                            
                               String codice = controller.getCodice();
                               String descr = controller.getDesString();
                               controller.getAttoCert();
                               controller.getStatoFisico();
                               controller.getAnno();
                               controller.getCategoriaProd();
                               controller.getCapacita();
                               controller.getID();
                               if (!codice.equals("")) 
                               {
                                editText_prodotto3.setText(codice);
                                editText_prodotto3.setEditable(false);
                                editText_prodottodescr3.setText(descr);

                               } else {
                                   editText_prodotto3.setText("");
                                   editText_prodotto3.setEditable(true);
                                   editText_prodottodescr3.setText("");
                             }

                            stage.close();

                        }
                          
        
                }catch(Exception ex)
                {
                      FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "", ex.toString());
                }
            });  

               
           }catch(Exception ex) 
           {
                  FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",ex.getMessage());
           }
    }
    
  


    /**
     * Loads sian_t_tenore_zuccheri through the server and gives one list to both sugar combos. An
     * error answer leaves the lists as they were and shows the message.
     */
    private void riempiComboBoxTenoreZucchero() {
        try {

            List<String> strSQL = new ArrayList();
            List<String> tipoSQL = new ArrayList();
            List<Boolean> lastID = new ArrayList();

            lastID.add(false);
            strSQL.add("SELECT * FROM sian_t_tenore_zuccheri");
            tipoSQL.add("select");
            String strJson=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL, strSQL, null,null, lastID,null);

            String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);

            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                lista_cmbx_tenorezucchero.clear();
                // The leading null item lets either combo show no choice; selectFirst picks it,
                // and salva sends an empty code for it.
                lista_cmbx_tenorezucchero.add(null);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_cmbx_tenorezucchero.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));

                }

               
                // Both combos share one list object, so a refill changes the choices of both.
                cmbx_tenorezucchero1.setItems(lista_cmbx_tenorezucchero);
                cmbx_tenorezucchero1.getSelectionModel().selectFirst();
                
                  cmbx_tenorezucchero3.setItems(lista_cmbx_tenorezucchero);
                cmbx_tenorezucchero3.getSelectionModel().selectFirst();
            } else 
            {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",data_select);
            }

        } catch (JSONException ex) 
        {
             FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.getMessage());
          
        }
    }
    
    
    
        /**
         * Same pattern as riempiComboBoxTenoreZucchero for sian_t_metodo_pratiche_enologiche,
         * feeding only cmbx_metodope3.
         */
        private void riempiComboBoxMetodoPE() {
            try {

                List<String> strSQL = new ArrayList();
                List<String> tipoSQL = new ArrayList();
                List<Boolean> lastID = new ArrayList();

                lastID.add(false);
                strSQL.add("SELECT * FROM sian_t_metodo_pratiche_enologiche ");
                tipoSQL.add("select");
                String strJson=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL, strSQL, null,null, lastID,null);

                String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);

                if (!data_select.contains("#ERR:")) {
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    lista_cmbx_metodope.clear();
                    lista_cmbx_metodope.add(null);
                    for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        lista_cmbx_metodope.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));

                    }

                    cmbx_metodope3.setItems(lista_cmbx_metodope);
                    cmbx_metodope3.getSelectionModel().selectFirst();
                    
               } else {
                     FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",data_select);
                }

            } catch (JSONException ex) {
                 FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.getMessage());
            }
        }
   
       /**
        * Hides the sian widgets and writes "0" into check_idSian, which salva and insert_update
        * read as no sian id. The other fields are left to resetta.
        */
       public void clearCampi(){

            check_idSian.setVisible(false);
            label_Sian.setVisible(false);
             check_idSian.setText("0"); check_idSian.setSelected(false);

   }


       
       
       
    /**
     * Validates the form and creates the external documents before anything is written. Totals are
     * summed from both tables, and missing products or sian attributes are collected as blocking
     * messages. When the server reports STARTED, a discharge document for the linked discharge
     * products and then a load document for a linked load product are created, each key added to
     * docsMX. insert_update runs only after both steps; an earlier failure returns and deletes any
     * document already created.
     */
    public void salva() throws ParseException
    {
            try {
                
                // Cleared on every save so a confirmation from an earlier attempt does not carry
                // over.
                controlIfChangeDate=false;
                
                String prodotto1="",prodotto2="",prodotto3="",titoloalcoltot1="",titoloalcolpot1="",titoloalcoltot2="",titoloalcoltot3="",titoloalcolpot2="",titoloalcolpot3="",perc_igp1="",perc_igp2="",perc_igp3="",note="",data_operazione="",temp_double="";
                double qtaL1=0,qtaKg1=0,qtaL2=0,qtaKg2=0,qtaL3=0,qtaKg3=0;
                
                String tenore_zucchero1="",tenore_zucchero3="",metodope="";
                
                // A null selection is the blank first combo item, so the code stays empty.
                CodiceDescrizione tr= cmbx_tenorezucchero1.getSelectionModel().getSelectedItem();
              if(tr!=null)
                   tenore_zucchero1=tr.getCodice();
             
               tr= cmbx_tenorezucchero3.getSelectionModel().getSelectedItem();
              if(tr!=null)
                   tenore_zucchero3=tr.getCodice();
                
                  tr= cmbx_metodope3.getSelectionModel().getSelectedItem();
              if(tr!=null)
                   metodope=tr.getCodice();
      
               prodotto1=editText_prodotto1.getText().trim();
               prodotto2=editText_prodotto2.getText().trim();
               prodotto3=editText_prodotto3.getText().trim();

               note=txtArea_note.getText().trim();

                titoloalcoltot1=editText_titoloalcoltot1.getText().trim();
                titoloalcoltot3=editText_titoloalcoltot3.getText().trim();
               
                perc_igp1=editText_percigp1.getText().trim();
                perc_igp3=editText_percigp3.getText().trim();
               
                temp_double=editText_qta2.getText().trim();
                // The single second-product quantity is used as both kilograms and litres; an
                // empty field leaves both at 0.
                if(!temp_double.equals("")){
                    qtaKg2=Double.parseDouble(temp_double); 
                    qtaL2=Double.parseDouble(temp_double);
                }
                
                 //SCARICO
                for(int i=0;i<lista_1.size();i++){
                    // Totals over all rows. Example: discharge rows of 100 L/125 kg and 50 L/62.5
                    // kg give qtaL1 150 and qtaKg1 187.5.
                    qtaKg1+=lista_1.get(i).getColumn_qtaKg();  
                    qtaL1+=lista_1.get(i).getColumn_qtaL();  
                }
                  //CARICO
                for(int i=0;i<lista_3.size();i++){
                    qtaKg3+=lista_3.get(i).getColumn_qtaKg();  
                    qtaL3+=lista_3.get(i).getColumn_qtaL();  
                }
                 
               // With no date picked, data_operazione stays empty and is passed on as such.
               LocalDate dat= dtp_data.getValue();  if(dat!=null)
               data_operazione=dat.toString();
            
                     
               
                  
                
               int count=0;
               // Twenty slots are enough: each product side adds at most three messages, one if
               // the product is empty, so six in all.
               String[] campi_vuoti=new String[20];
               
                if(prodotto1.equals("")){
                 
                    campi_vuoti[count]="(Prodotto Scarico) Campo bloccante ";
                    count++;
                }else{   
                     // Reads stato fisico, pratiche enologiche and classificazione of the product.
                     // With several records the last one's values are checked; with none, all
                     // three stay empty and all three messages are added.
                     String sian= FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                             
                        JSONArray ret=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                        String stato_fisico ="";
                        String pratica_enologica ="";
                        String classificazione ="";
                               for (int i=0;i<ret.length();i++){
                                        JSONObject obj=ret.getJSONObject(i); 
                                        stato_fisico=obj.getString("sian_cod_stato_fisico");
                                        pratica_enologica=obj.getString("sian_pratiche_eno");
                                        classificazione=obj.getString("sian_classificazione");
                               }
                                 if(stato_fisico.equals("")){
                                     campi_vuoti[count]="(Stato fisico Scarico) Campo bloccante";
                                    count++;
                                   }
                                 if(pratica_enologica.equals("")){
                                    campi_vuoti[count]="(Pratica enologica Scarico) Campo bloccante";
                                    count++;
                                  }
                                
                                 if(classificazione.equals("")){
                                    campi_vuoti[count]="(Classificazione Scarico) Campo bloccante";
                                    count++;
                                  }
                        }
                
                
                
                // Same three checks for the load product.
                if(prodotto3.equals("")){
                    campi_vuoti[count]="(Prodotto Carico) Campo bloccante ";
                    count++;
                  
                }else{
                     String sian= FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
                             
                        JSONArray ret=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                        String stato_fisico ="";
                        String pratica_enologica ="";
                        String classificazione ="";
                               for (int i=0;i<ret.length();i++){
                                        JSONObject obj=ret.getJSONObject(i); 
                                        stato_fisico=obj.getString("sian_cod_stato_fisico");
                                        pratica_enologica=obj.getString("sian_pratiche_eno");
                                        classificazione=obj.getString("sian_classificazione");
                               }
                                 if(stato_fisico.equals("")){
                                     campi_vuoti[count]="(Stato fisico Carico) Campo bloccante";
                                    count++;
                                   }
                                 if(pratica_enologica.equals("")){
                                    campi_vuoti[count]="(Pratica enologica Carico) Campo bloccante";
                                    count++;
                                  }
                                
                                 if(classificazione.equals("")){
                                    campi_vuoti[count]="(Classificazione Carico) Campo bloccante";
                                    count++;
                                  }
                
                
                }
                
                
                
              HashMap lis = FXMLDocumentController.util.getParameters();
              boolean MEXAL_COLLEGAMENTO= Boolean.parseBoolean(lis.get("MEXAL_COLLEGAMENTO").toString());
              boolean MEXAL_COLLEGAMENTO_PRODOTTO_CONF=Boolean.parseBoolean(lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString());
              boolean MEXAL_PRODUZIONE=Boolean.parseBoolean(lis.get("MEXAL_PRODUZIONE").toString());
                
                
                
               // Only for an edit, when the sian box is unticked and checkIFSameDate returns false
               // for the new date, the user is asked to type PROCEDI. Typing it sets
               // controlIfChangeDate, and insert_update then resets invio_sian_id to 0. Any other
               // answer or a cancel lets the save go on with the id kept.
               if(flag_modifica){
                   boolean trap=check_idSian.isSelected();
                   boolean dater=FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_operazione);
                    if(trap==false){
                    if(dater==false){
               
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
                   
               }
               
               
              // This check comes after the confirmation above, so a user can be asked about the
              // date and still be stopped by missing fields. Messages fill the slots from 0 up, so
              // a null first slot means none.
              if(campi_vuoti[0]!=null){
                StringBuilder builder = new StringBuilder();
                 for (String s : campi_vuoti) {
                     if(s!=null){
                     builder.append(s+"\r\n");
                     }
                 }    
                    
                  FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE:","VALIDAZIONE",builder.toString() );
                return;       
           }
           
                //******************************************************************
                //METODO AGGIUNTA MEXAL
                //******************************************************************
               String ret="";
               String resulT="";
              
              // A fresh list per save, so only documents created by this attempt are recorded and,
              // on failure, deleted.
              docsMX=new ArrayList(); 
               
                   
               
             List<String> prodotto= new ArrayList();
             List<Double> qta= new ArrayList();
             List<String> lotto= new ArrayList();
             List<Double> lotto_qta= new ArrayList(); 

               
            //PARTO DALLO SCARICO
            String shakeron= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER#@STATUS");
            
            // Nothing is created unless the server answers STARTED to this status request; any
            // other answer stops the save with an alert.
            if(shakeron.equals("STARTED")){
                 prodotto.clear(); 
                    qta.clear();
                    lotto.clear();
                    lotto_qta.clear(); 
                    
                    // A checkArtMexal answer that parses to a value above 0 adds the product as a
                    // document line with its total kilograms; 0 leaves it out. An error answer
                    // stops the save before any document exists.
                    resulT= FXMLDocumentController.sk1Comm.checkArtMexal(prodotto1);
                    if(resulT.contains("#ERR:")){
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE:","",resulT.trim());
                    return;
                    }else{
          
                    int  collegato=Integer.parseInt(resulT);
                    if(collegato>0){  
                    prodotto.add(prodotto1);
                    qta.add(qtaKg1);
                    lotto.add("");
                    lotto_qta.add(0.0);
                    }
                
                  }
                
                // The second product joins the same discharge document with its single quantity.
                if(!prodotto2.equals("")){
                    resulT= FXMLDocumentController.sk1Comm.checkArtMexal(prodotto2);
                    if(resulT.contains("#ERR:")){
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE:","",resulT.trim());
                    return;
                    }else{
          
                    int  collegato1=Integer.parseInt(resulT);
                    if(collegato1>0){  
                    prodotto.add(prodotto2);
                    qta.add(qtaKg2);
                    lotto.add("");
                    lotto_qta.add(0.0);
                    }
                    }
                
                }
                
               
                
                  // The discharge document is created only when at least one discharge product was
                  // added above; idRowSelected is passed along, 0 for a new operation.
                  if(prodotto.size()>0){
                 ret=FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione,qta,prodotto,"SL","SCA","ACID",lotto,lotto_qta,idRowSelected);
                 if(ret.contains("#ERR"))
                 {
                  // Nothing has been added to docsMX yet in this save, so this loop finds nothing
                  // to delete.
                  for(int i=0;i<docsMX.size();i++){

                         String[] sigla= new String[1];
                         int[] serie=new int[1];
                         int[] numero=new int[1];
                         String[] data=new String[1];
                         String[] clifor=new String[1];
                         
                         String[] parts = docsMX.get(i).split("\\|"); 
                         sigla[0]=parts[0]; 
                         // serie and numero arrive as decimal text and are floored, so "3.0"
                         // becomes 3.
                         serie[0]=(int) Math.floor(Double.parseDouble(parts[1]));
                         numero[0] =(int)Math.floor(Double.parseDouble(parts[2]));
                         // parts[3] is an eight-character yyyyMMdd string; the substrings rebuild
                         // it as yyyy-MM-dd for deleteDocMexal.
                         String anno=parts[3].substring(0,4);String mese=parts[3].substring(4,6);String gg=parts[3].substring(6,8);
                         data[0] =anno+"-"+mese+"-"+gg;
                         clifor[0] =""; 
                       
                         FXMLDocumentController.sk1Comm.deleteDocMexal(sigla,serie,numero,data,clifor);
                      
                    
                      }  
                    // An answer mentioning "Documento" also tells the user to close the document
                    // left open and confirm again.
                    if(ret.contains("Documento")){
                       FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ret+""
                               + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS" );
                       return;}
                     else
                       FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ret);
                
                     return;
                 }else  
                 docsMX.add(ret);
                  }
                 
                  //CARICO
                 prodotto.clear(); 
                    qta.clear();
                    lotto.clear();
                    lotto_qta.clear(); 
                    
                    // The load product is checked only now, when the discharge document may
                    // already exist, so its error path deletes the documents in docsMX first.
                    resulT= FXMLDocumentController.sk1Comm.checkArtMexal(prodotto3);
                    if(resulT.contains("#ERR:")){
                    for(int i=0;i<docsMX.size();i++){
                         String[] parts = docsMX.get(i).split("\\|");
                         FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{parts[0]},new int[]{(int) Math.floor(Double.parseDouble(parts[1]))},new int[]{(int)Math.floor(Double.parseDouble(parts[2]))},
                                 new String[]{parts[3].substring(0,4)+"-"+parts[3].substring(4,6)+"-"+parts[3].substring(6,8)},new String[]{""});
                    }
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE:","",resulT.trim());
                    return;
                    }else{
          
                    int  collegato1=Integer.parseInt(resulT);
                    if(collegato1>0){  
                    prodotto.add(prodotto3);
                    qta.add(qtaKg3);
                    lotto.add("");
                    lotto_qta.add(0.0);
                    }
                
                  }
                  
                  
                
                  if(prodotto.size()>0){
                 // The load document uses the totals of lista_3 and passes "CL" and "CAR" where
                 // the discharge passed "SL" and "SCA".
                 ret=FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione,qta,prodotto,"CL","CAR","ACID",lotto,lotto_qta,idRowSelected);
                 if(ret.contains("#ERR"))
                 {
                  // docsMX can hold the discharge document here; deleting it leaves no discharge
                  // document without its load.
                  for(int i=0;i<docsMX.size();i++){

                         String[] sigla= new String[1];
                         int[] serie=new int[1];
                         int[] numero=new int[1];
                         String[] data=new String[1];
                         String[] clifor=new String[1];
                        
                         String[] parts = docsMX.get(i).split("\\|"); 
                         sigla[0]=parts[0]; 
                         serie[0]=(int) Math.floor(Double.parseDouble(parts[1]));
                         numero[0] =(int)Math.floor(Double.parseDouble(parts[2]));
                         String anno=parts[3].substring(0,4);String mese=parts[3].substring(4,6);String gg=parts[3].substring(6,8);
                         data[0] =anno+"-"+mese+"-"+gg;
                         clifor[0] =""; 
                       
                         FXMLDocumentController.sk1Comm.deleteDocMexal(sigla,serie,numero,data,clifor);
                      
                    
                      } 
                    
                    
                    
                    if(ret.contains("Documento")){
                       FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ret+""
                               + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS" );
                       return;}
                     else
                       FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ret);
                
                     return;
                 }else  
                 docsMX.add(ret); 
                 }
                 
            }else{
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","","Sheker arrestato.");
                return;
            }
             // Reached only when every document step succeeded or was skipped for unlinked
             // products; docsMX then holds the keys that insert_update records.
             insert_update(data_operazione,prodotto1,prodotto2,prodotto3,qtaKg1,qtaL1,perc_igp1,titoloalcoltot1,tenore_zucchero1,qtaKg2,qtaL2,
                     qtaKg3,qtaL3,perc_igp3,titoloalcoltot3,tenore_zucchero3,  note,metodope);
                    
             
            

      
                
               }catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",ex.getMessage());
                } catch (IOException | URISyntaxException ex) {
                     FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",ex.getMessage());
                }
             
        }
        
        
        
        
        //RESETTA TUTTO
        public void resetta(){

            // Returns the form and the edit state to a new operation: fields empty, date today,
            // combos on their blank first item, flag_modifica false and idRowSelected 0. Clearing
            // the table items also empties lista_1 and lista_3 once those lists are the tables'
            // items. Whether the product fields are editable is left to the callers.
            txtArea_note.setText("");
            editText_prodotto1.setText(""); editText_prodotto2.setText(""); editText_prodotto3.setText("");
           editText_prodottodescr1.setText(""); editText_prodottodescr2.setText(""); editText_prodottodescr3.setText("");
          editText_percigp1.setText("");editText_percigp3.setText("");
          editText_titoloalcoltot1.setText("");editText_titoloalcoltot3.setText("");
          editText_qta2.setText("");
           
        flag_modifica = false;
        dtp_data.setValue(LocalDate.now());
        idRowSelected=0;
        cmbx_tenorezucchero1.getSelectionModel().selectFirst();
        cmbx_tenorezucchero3.getSelectionModel().selectFirst();
        cmbx_metodope3.getSelectionModel().selectFirst();
    table_vasca1.getItems().clear();
     table_vasca3.getItems().clear();
            
          

        
        }
        
        
        

        
        
  /**
   * Loads a saved operation into the form for editing: first its sian id and send date, then each
   * movement of the operation with its product data. S with prod_stato B fills the discharge side
   * and lista_1, S with I1 the second product, C with F the load side and lista_3. Discharge
   * quantities are stored negative and shown positive. flag_modifica is set only after everything
   * loads; an error returns early and leaves it false.
   */
  public void modifica(int rowID) {
        try {
            HashMap lis = FXMLDocumentController.util.getParameters();
                  boolean MEXAL_COLLEGAMENTO= Boolean.parseBoolean(lis.get("MEXAL_COLLEGAMENTO").toString());
              boolean MEXAL_COLLEGAMENTO_PRODOTTO_CONF=Boolean.parseBoolean(lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString());
              boolean MEXAL_PRODUZIONE=Boolean.parseBoolean(lis.get("MEXAL_PRODUZIONE").toString());
            // Local copy read from the parameters, as in btnAggiungi1.
            boolean GESTIONE_VASCHE=(boolean)lis.get("GESTIONE_VASCHE");
         
		// resetta also sets idRowSelected to 0, so the id has to be assigned after it.
		resetta();

            idRowSelected = rowID;
            
            int id_mov=0;
            List<String> tipoSQL = new ArrayList();
            List<String> strSQL = new ArrayList();
            List<Integer> lenghtBidimensionalArray = new ArrayList();
            List<Boolean> lastID = new ArrayList();
            String str = "";
            String data_select = "";
            String[][] tipo_ins = null;
            String[][] valore = null;
            
            String ente_cert_vecchio="";
            String ente_cert = "";
            lastID.add(false);
            
            String data_ido_vecchio = "";
             
            
              int id_sian = 0;
              String data_sian = "";
             lastID.add(false);
             tipoSQL.add("select");
             // IF turns the zero date into SQL NULL; the checks below still treat "0000-00-00" or
             // "null" text as not sent.
             strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id=" + idRowSelected + "");
             str = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL, strSQL, null,null, lastID,null);
             data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);

            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    id_sian = rec.getInt("invio_sian_id");
                    data_sian = rec.getString("invio_sian_data");
                }

                // The box is shown only for an operation with a sian id, and ticked only when a
                // real send date exists: an empty, zero or "null" date leaves it unticked.
                if (id_sian > 0) {
                    label_Sian.setVisible(true);
                    check_idSian.setVisible(true);
                    check_idSian.setText(id_sian + "");

                    if (!data_sian.equals("")) {
                        if (!data_sian.equals("0000-00-00")) {
                            if (!data_sian.equals("null")) {
                                check_idSian.setSelected(true);

                            } else {
                                check_idSian.setSelected(false);
                            }
                        } else {
                            check_idSian.setSelected(false);
                        }
                    } else {
                        check_idSian.setSelected(false);

                    }
                } else {
                    check_idSian.setSelected(false);
                    check_idSian.setText("0");
                    label_Sian.setVisible(false);
                    check_idSian.setVisible(false);
                }
                 
                

            } else {

                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",data_select);
                return;
            }
            
            tipoSQL = new ArrayList();
            strSQL = new ArrayList();
            lenghtBidimensionalArray = new ArrayList();
            lastID = new ArrayList();
            lastID.add(false);
            tipoSQL.add("select");
              // One row per movement of the operation, joined with the product record and the
              // descriptions of sugar content and method. The conditions on z keep only product
              // records matching the four global values.
              strSQL.add("SELECT b.metodope,p.DESCRIZIONE AS descr_metodope,"
                    + "f.DESCRIZIONE AS descr_tenore_zucchero,"
                    + "z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,b.tenore_zucchero,z.sian_massa_volumica,"
                    + "b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,z.descrizione,"
                    + "b.cod_stato_fisico,z.codice,b.id,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume "
                    + "FROM c_operazioni AS a "
                    + "LEFT JOIN c_movimenti AS b ON b.id_oper=a.id "
                    + "LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino "
                    + "AND z.azienda=b.azienda "
                    + "AND z.sotto_az=b.sotto_az "
                    + "AND z.icqrf=b.icqrf "
                    + "LEFT JOIN sian_t_tenore_zuccheri AS f ON b.tenore_zucchero=f.CODICE "
                    + "LEFT JOIN sian_t_metodo_pratiche_enologiche AS p ON b.metodope=p.CODICE " 
                    + "WHERE a.id=" + idRowSelected + " "
                    + "AND z.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                    + "AND z.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                    + "AND z.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' "
                    + "AND z.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");

            str = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL, strSQL, null,null, lastID,null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);

            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

                String tipo_mov="", cod_stato_fisico="", num_prot="";

                id_mov=0;
                
                String prodotto="",tipovino_car="";
                String prod_stato="";
                String descrizione="";
                String percigp="";
                String titolo_alcol_tot="";
                String titolo_alcol_pot="";
                String titolo_alcol_eff="",data_ido="";
                
                 String note="";
                 
                
                String prodottoMexal="";
                double qta_mov=0; 
                double litri=0; 
        
                 String prodottoS="";
                 
                 String metodope="",descr_metodope="",esonero_deroga="",tenore_zucchero="",descr_tenore_zucchero="",prodottodescr="",data_documento_giust="",num_doc_giust="";
                    String cod_prod_mx="";
                    String atto_cert="";
                    String data_oper="";
                    double massa=0;
                // Note and date come from c_operazioni and are set again on each row, so they hold
                // the same values whichever row comes last.
                for (int i = 0; i < arrayJson.length(); i++) 
                {
                try {
                          
                    JSONObject rec = arrayJson.getJSONObject(i);

                    tipo_mov = rec.getString("tipo_mov");
                    prod_stato = rec.getString("prod_stato");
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
                    // replace turns a "null" text from the JSON into an empty string.
                    data_ido=rec.getString("data_ido").replace("null", "");
                    data_oper=rec.getString("data_oper");
                       percigp=rec.getString("perc_igp");
                       prodotto=rec.getString("cod_tipo_vino");
                       prodottodescr=rec.getString("descrizione");
                       metodope=rec.getString("metodope");
                       descr_metodope=rec.getString("descr_metodope");
                       // Only products in kg turn litres into kg through the density, as the entry handlers do.
                       massa = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto)).toLowerCase().equals("kg") ? rec.getDouble("sian_massa_volumica") : 0;
                       tenore_zucchero=rec.getString("tenore_zucchero");
                       descr_tenore_zucchero=rec.getString("descr_tenore_zucchero");
                       esonero_deroga=rec.getString("cod_esonero_deroga");
                       data_documento_giust=rec.getString("data_doc_giustificativo").replace("null", "");
                       num_doc_giust=rec.getString("numero_doc_giustificativo").replace("null", "");
                       note=rec.getString("note").replace("null", "");
                       
                       txtArea_note.setText(note);
                        if(!data_oper.equals(""))
                        dtp_data.setValue(LocalDate.parse(data_oper));
                       
                       
                    // Rows are routed by tipo_mov and prod_stato; a row matching none of the three
                    // pairs is read but not shown.
                    if(tipo_mov.equals("S") && prod_stato.equals("B"))
                    {
                       editText_prodotto1.setText(prodotto);
                       editText_prodotto1.setEditable(false);
                       editText_prodottodescr1.setText(descrizione);
                       editText_percigp1.setText(percigp);
                       editText_titoloalcoltot1.setText(titolo_alcol_tot);
                       
                       if(!tenore_zucchero.equals("")){
                       CodiceDescrizione rt= new CodiceDescrizione(tenore_zucchero,descr_tenore_zucchero); 
                             cmbx_tenorezucchero1.getSelectionModel().select(rt);
                       }else
                             cmbx_tenorezucchero1.getSelectionModel().selectFirst();
                       
                      
                       

                                       ///vasca qta
                     tipoSQL = new ArrayList();
                     strSQL = new ArrayList();
                     lastID = new ArrayList();
                     lastID.add(false);
                     
                     // Tank movements of this movement id, with each tank's code, description and
                     // capacity; IFNULL makes a missing send flag read as 0.
                     strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                     + "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a "
                     + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
                     + "WHERE b.id_mov="+id_mov+" "
                     + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                 
                     tipoSQL.add("select");
                      String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                      data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            
                   if (!data_select.contains("#ERR:")) {
         
                      double qta= 0.0;
                      JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                           lista_1.clear();
                      if(arrayo.length()>0){ 
                      for (int k = 0; k < arrayo.length(); k++) {
                      try {
                         JSONObject recr = arrayo.getJSONObject(k); 
                         // Discharge tank movements are stored negative; multiplying by -1 shows
                         // them positive, so -200 becomes 200.
                         qta=recr.getDouble("qta_mov")*-1;
                        
                              
                          int id=recr.getInt("id");
                          
                           JSONArray array=null;
                          // With GESTIONE_VASCHE the stock lookup matches the tank by id, and for
                          // flg_gruppo '1' also by product. The last record returned gives
                          // giacenza and residuo; with none, both stay 0.
                          if(GESTIONE_VASCHE)   
                          array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+escapeSqlLiteral(prodotto)+"' AND id="+id+" AND flg_gruppo='1' ) OR (id="+id+" AND flg_gruppo='0' )   GROUP BY id ");
                          else
                          array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id ");
                          
                          double capacita=recr.getDouble("capacita");
                          
                          double giacenza_back=0,residuo_back=0;
                            for (int j=0;j<array.length();j++){
                             JSONObject recd = array.getJSONObject(j);
                             giacenza_back=FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                             residuo_back=FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 2);
                            }
                      
                   boolean RELBOOL=false;
                    
                   if(recr.getInt("flg_invio_sian")==1)RELBOOL=true;
                   double kg=0;
                    // Kilograms are rebuilt from the litres with the density instead of being read
                    // back. Example: 200 L at massa 1.25 gives 250 kg. A massa of 0, as for units
                    // other than kg, or of 99 or more makes kilograms equal to litres.
                    if(massa>0 && massa<99)
                      kg=FXMLDocumentController.util.MyMathRound(qta*massa, 3);
                    else
                        kg=qta;
                    double litri_qta=qta;
                        
                   // KG_ROUNDUP is read from the parameters again here and applied as after a
                   // litre entry.
                   boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                   if(KG_ROUNDUP)
                      kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                   
                   
                      
                    lista_1.add(new ColumnTablePoolCompleta(id, prodotto,prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"), giacenza_back,residuo_back, percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null, FXMLDocumentController.util.MyMathRound(litri_qta, 3),FXMLDocumentController.util.MyMathRound(kg, 3),RELBOOL,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",capacita));
                     
                   
                    } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",ex.toString());
                    return;
                       }
                  }
                      }else{
                      //se non ci sono vasche aggiungo comunque la riga del prodotto
                  JSONArray ar= FXMLDocumentController.ricerca.giacenzaVino(prodotto,"","");
                   double giacenza_back=0;
                    for (int j=0;j<ar.length();j++){
                     JSONObject obj=ar.getJSONObject(j);
                     giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                    }
                  
              
                    // With no tank rows, a single product row is shown. Its litres and kg are the
                    // movement's, with their stored sign flipped.
                    lista_1.add(new ColumnTablePoolCompleta(id_mov, prodotto,prodottodescr,"","",giacenza_back,0.0, percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null, FXMLDocumentController.util.MyMathRound(litri*-1, 3),FXMLDocumentController.util.MyMathRound(qta_mov*-1, 3),false,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",0.0));   
                  }
                 }
                         
                 table_vasca1.setItems(lista_1);
                                 
                }else if(tipo_mov.equals("S") && prod_stato.equals("I1"))
                    {
                      // The second product has no tanks; its stored negative quantity is flipped
                      // and shown as text.
                      qta_mov=qta_mov*-1; 
                               
                      editText_prodotto2.setText(prodotto);
                      editText_prodottodescr2.setText(descrizione);
                      editText_qta2.setText(String.valueOf(qta_mov));

                    
                        }else if(tipo_mov.equals("C") && prod_stato.equals("F"))
                    { 
                      // The load side fills its fields and combos like the discharge side, plus
                      // the method combo.
                      editText_prodotto3.setText(prodotto);
                       editText_prodotto3.setEditable(false);
                      editText_prodottodescr3.setText(descrizione);
                      editText_percigp3.setText(percigp);
                      editText_titoloalcoltot3.setText(titolo_alcol_tot);
                      
                      
                      if(!metodope.equals("")){
                       CodiceDescrizione rt= new CodiceDescrizione(metodope,descr_metodope); 
                             cmbx_metodope3.getSelectionModel().select(rt);
                       }else
                             cmbx_metodope3.getSelectionModel().selectFirst();
                      
                      if(!tenore_zucchero.equals("")){
                       CodiceDescrizione rt= new CodiceDescrizione(tenore_zucchero,descr_tenore_zucchero); 
                             cmbx_tenorezucchero3.getSelectionModel().select(rt);
                       }else
                             cmbx_tenorezucchero3.getSelectionModel().selectFirst();
                      
                      
                      
                      
                      
                                     
                     tipoSQL = new ArrayList();
                     strSQL = new ArrayList();
                     lastID = new ArrayList();
                     lastID.add(false);
                     strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                     + "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a "
                     + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
                     + "WHERE b.id_mov="+id_mov+" "
                     + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                 
                     tipoSQL.add("select");
                      String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                      data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            
                   if (!data_select.contains("#ERR:")) {
         
                      double qta= 0.0;
                      JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                           lista_3.clear();
                      if(arrayo.length()>0){ 
                      for (int k = 0; k < arrayo.length(); k++) {
                      try {
                         JSONObject recr = arrayo.getJSONObject(k); 
                         // Load tank movements are stored positive and shown as they are.
                         qta=recr.getDouble("qta_mov");
                        
                              
                          int id=recr.getInt("id");
                          
                           JSONArray array=null;
                          if(GESTIONE_VASCHE)   
                          array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+escapeSqlLiteral(prodotto)+"' AND id="+id+" AND flg_gruppo='1' ) OR (id="+id+" AND flg_gruppo='0' )   GROUP BY id ");
                          else
                          array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id ");
                          
                          double capacita=recr.getDouble("capacita");
                          
                          double giacenza_back=0,residuo_back=0;
                            for (int j=0;j<array.length();j++){
                             JSONObject recd = array.getJSONObject(j);
                             giacenza_back=FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                             residuo_back=FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 2);
                            }
                      
                   boolean RELBOOL=false;
                    
                   if(recr.getInt("flg_invio_sian")==1)RELBOOL=true;
                   double kg=0;
                    if(massa>0 && massa<99)
                      kg=FXMLDocumentController.util.MyMathRound(qta*massa, 3);
                    else
                        kg=qta;
                    
                    double litri_qta=qta;
                    
                   boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                   if(KG_ROUNDUP)
                      kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                      
                    lista_3.add(new ColumnTablePoolCompleta(id, prodotto,prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"), giacenza_back,residuo_back,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(litri_qta, 3),FXMLDocumentController.util.MyMathRound(kg, 3),RELBOOL,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",capacita));
                 
                    } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",ex.toString());
                    return;
                       }
                  }
                      }else{
                      //se non ci sono vasche aggiungo comunque la riga del prodotto
                  JSONArray ar= FXMLDocumentController.ricerca.giacenzaVino(prodotto,"","");
                   double giacenza_back=0;
                    for (int j=0;j<ar.length();j++){
                     JSONObject obj=ar.getJSONObject(j);
                     giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                    }
                  
              
                    // Without tank rows, the load row takes litri and qta of the movement
                    // unchanged.
                    lista_3.add(new ColumnTablePoolCompleta(id_mov, prodotto,prodottodescr,"","",giacenza_back,0.0, percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null, FXMLDocumentController.util.MyMathRound(litri, 3),FXMLDocumentController.util.MyMathRound(qta_mov, 3),false,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",0.0));   
                  }
                 }
                         
                 table_vasca3.setItems(lista_3);
                        
                         
                    }
                    
                } catch (JSONException ex) {
                      FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",ex.toString());
                   return;
                }
             
                }
                
            // From here on the quantity handlers skip their stock checks, and the next save
            // deletes this row before inserting the new one.
            flag_modifica = true;

            } else {

                 FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",data_select);
                return;
            }

           } catch (IOException | URISyntaxException | JSONException ex) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",ex.getMessage());
        }
    }
  
        

     

       
        
     
            public void insert_update(String data_operazione,String prodotto1,String prodotto2,String prodotto3,double qtaKg1,double qtaL1,String percigp1,String titoloalcoltot1,String tenore_zucchero1,
                     double qtaKg2,double qtaL2,double qtaKg3,double qtaL3,String percigp3,String titoloalcoltot3, String tenore_zucchero3,String note,String metodope3)
             {
            try {
                           int iterator = 0;
                    Double litri_tot_old=0.0;
                  HashMap map=FXMLDocumentController.util.getParameters();    
                  boolean SIAN_INVIO_VASI=Boolean.parseBoolean(map.get("SIAN_INVIO_VASI").toString());
                  Double qta_old=0.0;
                  int iteratorVasca=0; 
                  int iteratorProdotto=0;
                  double qtaKg = 0;
                  String num_protC="",data_idoC="",ente_certC="";
                    List<String> tipoSQL = new ArrayList();
                    List<String> strSQL = new ArrayList();
                    List<Integer> lenghtBidimensionalArray = new ArrayList();
                    List<Boolean> lastID = new ArrayList();
                    String str = "";
                    String data_select = "";
                    String[][] tipo_ins = null;
                    String[][] valore = null;
                    
                    // Row counts come from the tables' items, which are lista_1 and lista_3 once
                    // rows were added.
                    int size3=table_vasca3.getItems().size();
                    int size1=table_vasca1.getItems().size();
                    
                    // mo counts the c_operazioni insert and SET @id_oper, plus the delete when
                    // editing.
                    int mo=2;
                    
                    if(flag_modifica)
                         mo=3;
                    
                    
                    
                    int idsi=0;
                    // idsi reserves a row for the sian update at the end when check_idSian holds
                    // an id above 0.
                    if(Integer.parseInt(check_idSian.getText())>0)
                        idsi=1;
                     int mas=0;
                    String stato_fisico="";
                    String categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
                    String um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    String sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                    JSONArray ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    double massa=0,volume_nominale=0;
                 for (int j=0;j<ar.length();j++){
                 JSONObject obj=ar.getJSONObject(j);
                   stato_fisico=obj.getString("sian_cod_stato_fisico");
                   massa=obj.getDouble("sian_massa_volumica");
                   volume_nominale=obj.getDouble("sian_volume_nominale");
                      }
                 // A side writes tank movements only for unit l, or unit kg with a density;
                 // precedence reads this as (massa above 0 and unit kg) or unit l. mas then counts
                 // the movement, its SET @id_mov and one row per tank.
                 if(massa>0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l"))
                      mas+=2+size1;
                 else mas+=2;
                 
                   int mas3=0; 
                    stato_fisico="";
                    categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
                    um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
                    ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    massa=0;volume_nominale=0;
                 for (int j=0;j<ar.length();j++){
                 JSONObject obj=ar.getJSONObject(j);
                   stato_fisico=obj.getString("sian_cod_stato_fisico");
                     massa=obj.getDouble("sian_massa_volumica");
                volume_nominale=obj.getDouble("sian_volume_nominale");
                 }
               if(massa>0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l"))
                      mas3+=2+size3;
                 else mas3+=2;
                   
                 int prod2=0;
                 if(!prodotto2.equals(""))
                       prod2=1;
                   
                   
                   // towt is the number of matrix rows the statements below use. Example: an edit
                   // with 2 discharge tanks, no second product, 1 load tank, 2 documents and a
                   // sian id gives mo 3, mas 4, prod2 0, mas3 3, docs 2 and idsi 1, so 13 rows. A
                   // statement added below without being counted here runs past the end of
                   // tipo_ins.
                   int towt=prod2+mas3+mo+docsMX.size()+idsi+mas;
                    // 35 columns per row; each row holds the value kinds or the values of one
                    // statement.
                    tipo_ins = new String[towt][35];
                    valore = new String[towt][35];
                    
                    
                    if(flag_modifica){
                        
                        // An edit replaces the operation: the old c_operazioni row is deleted in
                        // the same request before the new one is inserted, so the operation
                        // receives a new id.
                        strSQL.add("DELETE FROM c_operazioni WHERE id=" + idRowSelected);
                        tipoSQL.add("delete");
                        lastID.add(false);
                        // Statements without parameters still take a row, with an empty first cell
                        // and a count of 0.
                        tipo_ins[iterator][0] = "";
                        valore[iterator][0] = "";
                        lenghtBidimensionalArray.add(0);
                        iterator++;  
                   }
                 
                   
                    
                    // insert_c_operazioni fills the static lists of sqlUtil with one statement.
                    // They are copied right after each insert_* call, before the next call changes
                    // them.
                    FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA,
                     FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF,
                      "AD", data_operazione,
                    "0", "",
                     "", "", "",
                      "", "", "",
                       "", "", 
                       "", "", "", "", 
                       "", "", "", "", 
                       "", "", "",
                        "0", FXMLDocumentController.GLOBAL_CODCOMM, "", note, "1","","","","0");
                
               strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
               tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
               lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
               lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
               tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
               valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
               iterator++;
                     lastID.add(false);
                    tipoSQL.add("insert");
                    // Stores the new operation id in the session variable that every following
                    // movement, document row and the sian update use as "@id_oper".
                    strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
                    lenghtBidimensionalArray.add(0);
                    tipo_ins[iterator][0] = "";
                    valore[iterator][0] = "";
                    iterator++;
                   
                    String cod_prod_mx="";
                   // An answer other than "#ERR" is the linked product code, with any "null" text
                   // removed.
                   String res=FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto1);
                   if(!res.equals("#ERR"))
                     cod_prod_mx=res.replace("null", "");
                    stato_fisico="";
                    sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                    categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
                    um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                     massa=0;volume_nominale=0;
                     for (int j=0;j<ar.length();j++){
                     JSONObject obj=ar.getJSONObject(j);
                        stato_fisico=obj.getString("sian_cod_stato_fisico");
                    massa=obj.getDouble("sian_massa_volumica");
                    volume_nominale=obj.getDouble("sian_volume_nominale");
                     }
             // The discharge movement stores kilograms and litres as negatives: 187.5 kg and 150 L
             // become "-187.5" and "-150.0".
             FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, 
              FXMLDocumentController.GLOBAL_SOTTOAZZ,
               "@id_oper", "S",prodotto1,  "","","","0", -1*qtaKg1+"", -1*qtaL1+"",stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B",
               "0",FXMLDocumentController.GLOBAL_CODCOMM,cod_prod_mx,"",percigp1,titoloalcoltot1,"",
               "",tenore_zucchero1,"","","","","");
                
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
       
                    lastID.add(false);
                    tipoSQL.add("insert");
                    // @id_mov now holds the discharge movement's id, so the tank rows below attach
                    // to it.
                    strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                    lenghtBidimensionalArray.add(0);
                    tipo_ins[iterator][0] = "";
                    valore[iterator][0] = "";
                    iterator++;
                                        
                         
                  if(massa>0 && um.toLowerCase().equals("kg") ||  um.toLowerCase().equals("l")){
                       //VASCHE SCARICO  
                       for(int i=0;i<size1;i++){
                       // flg_invio is 1 for rows whose invio box is ticked.
                       int flg_invio=0;
                       if(lista_1.get(i).getColumn_invio()==true)
                          flg_invio=1;
                         
                       // One tank movement per discharge row, with its litres negated.
                       FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, 
                       FXMLDocumentController.GLOBAL_SOTTOAZZ, 
                       "@id_mov",
                       lista_1.get(i).getColumn_id()+"",
                       "0",
                       "AD",
                       prodotto1, 
                       (-1*lista_1.get(i).getColumn_qtaL())+"", 
                       FXMLDocumentController.GLOBAL_ICQRF,
                       FXMLDocumentController.GLOBAL_CODCOMM,
                       flg_invio+"");        
                              
                   strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                   tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                   lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                   lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                   tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                   valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                   iterator++;
                    }
                  }
                 //PRODOTTO I1
                   if(!prodotto2.equals("")){
                 
                     // The second product gets a movement with prod_stato I1 and a negated
                     // quantity, but no SET @id_mov and no tank rows, which matches the single row
                     // counted by prod2.
                     cod_prod_mx="";
                     res=FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto2);
                    if(!res.equals("#ERR"))
                      cod_prod_mx=res.replace("null", "");
                    stato_fisico="";
                    sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
                    ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    for (int j=0;j<ar.length();j++){
                    JSONObject obj=ar.getJSONObject(j);
                    stato_fisico=obj.getString("sian_cod_stato_fisico");
                   }
                             
                        FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, 
                                 FXMLDocumentController.GLOBAL_SOTTOAZZ,
                                 "@id_oper", 
                                 "S",
                                 prodotto2,
                                 "",
                                 "",
                                 "",
                                 "", 
                                 -1*qtaKg2+"", 
                                 -1*qtaL2+"",
                                 stato_fisico, 
                                 FXMLDocumentController.GLOBAL_ICQRF,
                                 "I1",
                                 "0",
                                  FXMLDocumentController.GLOBAL_CODCOMM,
                                  cod_prod_mx,
                       "","", "", "", "", "", "", "", "", "",
                        "");
                
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
       
                   }
                   
                   //PRODOTTO CARICO
                     cod_prod_mx="";
                   res=FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto3);
                    if(!res.equals("#ERR"))
                      cod_prod_mx=res.replace("null", "");
                    stato_fisico="";
                    sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
                   categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
                    um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
                    ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                     massa=0;volume_nominale=0;
                     for (int j=0;j<ar.length();j++){
                     JSONObject obj=ar.getJSONObject(j);
                        stato_fisico=obj.getString("sian_cod_stato_fisico");
                    massa=obj.getDouble("sian_massa_volumica");
                    volume_nominale=obj.getDouble("sian_volume_nominale");
                     }
                             
                    // The load movement keeps positive quantities and carries metodope3. The SET
                    // @id_mov after it makes the load tanks attach to it rather than to the
                    // discharge movement.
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
                                 tenore_zucchero3,
                                 "",
                                 "",
                                 metodope3,
                                 "",
                                 "");
                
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
                     
                          
                     if(massa>0 && um.toLowerCase().equals("kg") ||  um.toLowerCase().equals("l")){
                         for(int i=0;i<size3;i++){
                       int flg_invio=0;
                       if(lista_3.get(i).getColumn_invio()==true)
                          flg_invio=1;
                      
                     
                       // Load tank movements keep their litres positive.
                       FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, 
                       FXMLDocumentController.GLOBAL_SOTTOAZZ, 
                       "@id_mov",
                       lista_3.get(i).getColumn_id()+"",
                       "0",
                       "AD",
                       prodotto3, 
                        (lista_3.get(i).getColumn_qtaL())+"", 
                       FXMLDocumentController.GLOBAL_ICQRF,
                       FXMLDocumentController.GLOBAL_CODCOMM,
                       flg_invio+"");        
                              
                   strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                   tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                   lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                   lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                   tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                   valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                   iterator++;
                    }
                     }
                   
                   // Each document key is split into its seven fields; serie, numero, causale and
                   // magazzino arrive as decimal text and are floored, so 1.0 gives 1 and 42.0
                   // gives 42.
                   for(int i=0;i<docsMX.size();i++){

                         String[] parts = docsMX.get(i).trim().split("\\|"); 
                         String sigla = parts[0];
                         int serie=(int)Math.floor(Double.parseDouble(parts[1]));
                         int numero=(int)Math.floor(Double.parseDouble(parts[2]));
                         int causale=(int)Math.floor(Double.parseDouble(parts[5]));
                         int magazzino=(int)Math.floor(Double.parseDouble(parts[6]));

                         String anno=parts[3].substring(0,4);String mese=parts[3].substring(4,6);String gg=parts[3].substring(6,8);
                         String data =anno+"-"+mese+"-"+gg;
                         String tipo_mov=parts[4];
     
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
                       "","","","","","","",
                       "",
                       tipo_mov,
                       FXMLDocumentController.GLOBAL_CODCOMM);
       
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
       
                  }
                    
                    
                         // The sian update keeps the id with today's date when the box is ticked,
                         // or when it is unticked without the date-change confirmation. Only a
                         // confirmed date change writes id 0 and the zero date. It targets
                         // @id_oper, the newly inserted row.
                         if(Integer.parseInt(check_idSian.getText().trim())>0){
                             lastID.add(false);
                             tipoSQL.add("update");
                            boolean selected=check_idSian.isSelected();
                            String updateSql = "UPDATE c_operazioni SET invio_sian_id=";
                           if(selected)
                                updateSql+=Integer.parseInt(check_idSian.getText())+",invio_sian_data='"+LocalDate.now().toString()+"' ";
                           else if(!selected && !controlIfChangeDate)
                               updateSql+=Integer.parseInt(check_idSian.getText())+",invio_sian_data='"+LocalDate.now().toString()+"' ";
                           else if(!selected && controlIfChangeDate)
                                updateSql+="0,invio_sian_data='0000-00-00' ";

                            updateSql+="WHERE id=@id_oper";
                            strSQL.add(updateSql);
                            lenghtBidimensionalArray.add(0);
                            tipo_ins[iterator][0] = "";
                            valore[iterator][0] = "";
                            iterator++;
                        
                    }
                                
                    
                    //tipoinsiertosql,istruzionesql,numero valori da prendere (campi duplicati),tipovalore,valore
                      String strJson=FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL, strSQL, tipo_ins,valore, lastID,lenghtBidimensionalArray);
                    // All statements go in one request; an answer containing "#ERR:" counts as
                    // failure of the whole save.
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);

                    // On success the form is reset and the list reloaded; setting flag_modifica
                    // false repeats what resetta already did.
                    if (!data_select.contains("#ERR:")) {

                     
                       editText_prodotto1.setEditable(true);
                     editText_prodotto2.setEditable(true);
                     editText_prodotto3.setEditable(true);

                       clearCampi();
                    resetta();
                    refreshLista();
                    flag_modifica = false;

                    FXMLDocumentController.toast.startToast("Operazione completata.","SUCCESSO", "SUCCESSO");
                     return;
                    }else{
                
                    //ERRORE
                     for(int i=0;i<docsMX.size();i++){
                         // On failure the documents created by salva are deleted so they do not
                         // remain for an operation that was not stored.
                         String[] sigla= new String[1];
                         int[] serie=new int[1];
                         int[] numero=new int[1];
                         String[] data=new String[1];
                         String[] clifor=new String[1];
                         String[] parts = docsMX.get(i).trim().split("\\|");
                         sigla[0]=parts[0];
                         serie[0]=(int) Math.floor(Double.parseDouble(parts[1]));
                         numero[0] =(int)Math.floor(Double.parseDouble(parts[2]));
                         String anno=parts[3].substring(0,4);String mese=parts[3].substring(4,6);String gg=parts[3].substring(6,8);
                         data[0] =anno+"-"+mese+"-"+gg;
                         clifor[0] ="";
                         FXMLDocumentController.sk1Comm.deleteDocMexal(sigla,serie,numero,data,clifor);
                     }
                     FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",data_select);
                    return;
                     }
            
            } catch (IOException | URISyntaxException | JSONException ex) {
                 FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",ex.getMessage());
                return;
            } 
    }

       
       
/**
 * Deletes an operation once the user types PROCEDI: first its linked external documents, then the
 * c_operazioni row. When the operation carried a sian id, a replacement row is inserted in the
 * same request with the same cod_oper, data_oper and invio_sian_id, tipo_oper "C" and zeroed
 * document fields. Any other answer does nothing, and every path returns false.
 */
public boolean elimina(int id_delete) {

              int id_sian_deri=0;
              String cod_oper_de="";

             List<String> tipoSQL = new ArrayList();
             List<String> strSQL = new ArrayList();
             List<Integer> lenghtBidimensionalArray = new ArrayList();
             List<Boolean> lastID = new ArrayList();
             String str = "";
             String data_select = "";
             String data_oper="";
             String[][] tipo_ins = null;
             String[][] valore = null;

             String strJson="";
             TextInputDialog dialogim = new TextInputDialog("");
             dialogim.setTitle("SICUREZZA");
             dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
             dialogim.setContentText("Password (PROCEDI):");
             Optional<String> resultim = dialogim.showAndWait();
             if (resultim.isPresent() && resultim.get().trim().trim().equals("PROCEDI")) {

                 try{
                    List<String> strSQLL= new ArrayList();
                    List<String> tipoSQLL =  new ArrayList();

                    strSQL= new ArrayList();
                    tipoSQL =  new ArrayList();
                    lastID =  new ArrayList();
                    strSQL= new ArrayList();
                    tipoSQL =  new ArrayList();
                    lastID =  new ArrayList();
                    lastID.add(false);
                    // Document keys to delete; an empty answer "[]" skips the deletion step.
                    strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx  WHERE id_oper="+id_delete);
                    tipoSQL.add("select");
                    strJson=FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL, strSQL, null,null, lastID,null);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+ strJson);

                    if(!data_select.contains("#ERR:"))
                    {
                        if(!data_select.equals("[]")){
                        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

                        int[] mx_num= new int[arrayJson.length()];
                        String[] mx_data= new String[arrayJson.length()];
                        String[] mx_cod_cli=  new String[arrayJson.length()];
                        String[] mx_sigla=  new String[arrayJson.length()];
                        int[] mx_ser= new int[arrayJson.length()];
                        int[] mx_mag= new int[arrayJson.length()];
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                mx_sigla[i] = rec.getString("mx_doc_sigla");
                                // The dashes are removed, so a yyyy-MM-dd value reaches
                                // deleteDocMexal as yyyyMMdd.
                                mx_data[i] = rec.getString("mx_doc_data").replace("-", "");
                                mx_mag[i] = rec.getInt("mx_doc_magazzino");
                                mx_num[i] = rec.getInt("mx_doc_num");
                                mx_ser[i] = rec.getInt("mx_doc_ser");
                                mx_cod_cli[i] = rec.getString("mx_doc_clifor");

                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",ex.toString());
                               return false;
                            }
                        }

                            // All documents go in one call. An answer with "#OK:" or a not-found
                            // document counts as done; anything else only warns, and the deletion
                            // of the operation still goes on.
                            String err=FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla,mx_ser,mx_num,mx_data,mx_cod_cli);

                            if(!err.contains("#OK:") && !err.toUpperCase().contains("DOCUMENTO NON TROVATO")) {

                                FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING,"ATTENZIONE", "",err);
                                
                            }

                        }

                    }else{

                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",data_select);
                        return false;
                    }

             strSQL= new ArrayList();
                    tipoSQL =  new ArrayList();
                    lastID =  new ArrayList();
                    lastID.add(false);
                    // Reads the sian id, code and date needed to rebuild the row when the
                    // operation had been sent.
                    strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id=" + id_delete);
                    tipoSQL.add("select");
                    strJson=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL, strSQL, null,null, lastID,null);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+ strJson);

                     if(!data_select.contains("#ERR:"))
                     {
                      JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

                      for (int i = 0; i < arrayJson.length(); i++) {

                        try {
                           JSONObject rec = arrayJson.getJSONObject(i);
                           id_sian_deri=rec.getInt("invio_sian_id");
                           cod_oper_de = rec.getString("cod_oper");
                           data_oper=rec.getString("data_oper");

                        } catch (JSONException ex) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",ex.toString());
                                return false;
                                }
                        }

               int id_mov_=0;
                     strSQL= new ArrayList();
                    tipoSQL =  new ArrayList();
                    lastID =  new ArrayList();
                    lastID.add(false);
                    strSQL.add("SELECT id FROM c_movimenti WHERE id_oper=" + id_delete);
                    tipoSQL.add("select");
                    strJson=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL, strSQL, null,null, lastID,null);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+ strJson);

                     if(!data_select.contains("#ERR:"))
                     {
                      JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

                      for (int k = 0; k < arrayJson1.length(); k++) {

                        try {

                       JSONObject rec = arrayJson1.getJSONObject(k);
                             id_mov_=rec.getInt("id");

                                } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",ex.toString());
                                return false;
                              }

                        }

                    
                      strSQL = new ArrayList();
                      tipoSQL = new ArrayList();
                        lastID = new ArrayList();
                     lenghtBidimensionalArray = new ArrayList();
              int iterator = 0;
                // One matrix row for the delete, and a second only when the replacement insert is
                // needed.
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
                lastID.add(false);
                if(id_sian_deri>0){
                // The fourteen placeholders match the fourteen kinds and values set below and the
                // count of 14 added to lenghtBidimensionalArray.
                strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id) "
                        + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                tipoSQL.add("insert");
                lenghtBidimensionalArray.add(14);
                 lastID.add(false);
                tipo_ins[iterator][0] = "string";//azienda
                tipo_ins[iterator][1] = "string";
                tipo_ins[iterator][2] = "string";
                tipo_ins[iterator][3] = "date";
                tipo_ins[iterator][4] = "string";//mx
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
                valore[iterator][2] = cod_oper_de;//cod_oper
                valore[iterator][3] = data_oper;//data oper
                valore[iterator][4] = "";
                valore[iterator][5] = "" + ("0");//numero doc mx
                valore[iterator][6] = "" + ("0");
                valore[iterator][7] = "" + ("0");
                valore[iterator][8] ="";
                valore[iterator][9] = "0";//magazzino mx
                valore[iterator][10] = FXMLDocumentController.GLOBAL_ICQRF;
                valore[iterator][11] = FXMLDocumentController.GLOBAL_CODCOMM;
                valore[iterator][12] = "C";
                valore[iterator][13] = "" + id_sian_deri;
                iterator++;
                }

               //tipoinsiertosql,istruzionesql,numero valori da prendere (campi duplicati),tipovalore,valore


               strJson=FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL, strSQL, tipo_ins,valore, lastID,lenghtBidimensionalArray);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

                // On success the form and sian widgets are reset here; btnEliminaMovimento then
                // resets and reloads again.
                if (!data_select.contains("#ERR:")){
                    resetta();
                    check_idSian.setVisible(false);
                    label_Sian.setVisible(false);
                    check_idSian.setText("0"); check_idSian.setSelected(false);
                    FXMLDocumentController.toast.startToast("Operazione completata.","SUCCESSO", "SUCCESSO");
                    return false;
                  }else{
                    
                   //ERRORE
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",data_select);
                    return false;
                       }

             }else{

                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",data_select);
                return false;
            }

             }else{

                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",data_select);
                return false;
            }

            } catch (Exception ex) {
            
                 FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",ex.getMessage());
              
            }

        }
        return false; 

    }    



        
}
