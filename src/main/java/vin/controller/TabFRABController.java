/*
 * Runs a JavaFX tab for an operation with code "FR": products leave the vessels listed in two
 * unload tables, and one product, typed in editText_prodotto3, enters the vessels of a load table.
 * Cell edits pass through the scarico and carico control methods, which convert between litres and
 * kilograms by the product's density and check stock or free space. salva validates the form,
 * requests external documents kept in docsMX, and passes the totals to insert_update, which sends
 * all SQL in one request; the documents are deleted again if a later step fails. modifica reloads
 * a saved operation and sets flag_modifica so the next save replaces it, and resetta clears that
 * shared state.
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
import java.util.HashMap;
import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn.CellEditEvent;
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

public class TabFRABController implements Initializable {
    
    // key of the current company context, used to track the open tabs
    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ
            + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;
    /**
     * Rows of the first unload table. insert_update saves each one as a movement of type S with
     * state B and negated quantities, and modifica reads such movements back into this same list.
     * Once table1 shows this list, resetta empties it through table1.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    /**
     * Rows of the second unload table, saved as type S movements with state I1. Unlike table1
     * rows, their invio check box decides the flg_invio value of the vessel movement written for
     * them.
     */
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    /**
     * Rows that receive the product typed in editText_prodotto3. salva sums their quantities into
     * the single load movement, and insert_update writes one vessel movement per row using the
     * row's id.
     */
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    ObservableList<CertificazioneComboBox> items = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_esoneroderoga = FXCollections.observableArrayList();
    /**
     * Items of cmbx_tenorezucchero3. riempiTenoreZucchero fills it with a null first entry so that
     * the first choice means no value, and salva then sends an empty sugar code.
     */
    ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();
    /**
     * References to the documents created during the current salva, one string per document with
     * fields separated by '|'. It is null until the first save and replaced by a new list at each
     * save. insert_update uses it to size its arrays and to write c_movimenti_mx rows, and the
     * code walks it to delete the documents again when a later step fails.
     */
    List<String> docsMX = null;
    /**
     * Id of the operation loaded by modifica, or 0 for a new one. It is sent to SLCLCreate,
     * compared by checkIFSameDate, and used in insert_update's DELETE; resetta puts it back to 0.
     */
    int idRowSelected = 0;
    
    /**
     * Shown together with check_idSian, and only when the loaded operation has a positive
     * invio_sian_id.
     */
    @FXML
    public Label label_Sian;
    
    @FXML
    private AnchorPane anchormaster;
    
    /**
     * Its text holds the loaded operation's invio_sian_id as digits, or "0" otherwise.
     * insert_update calls Integer.parseInt on that text, so the text must always be a whole
     * number. Its selected state decides how the id and its date are rewritten.
     */
    @FXML
    public CheckBox check_idSian;

    /**
     * First unload table. Each row is either one vessel the product leaves or one product without
     * a vessel.
     */
    @FXML
    private TableView<ColumnTablePoolCompleta> table1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_id1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodotto1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr1; // Value injected by FXMLLoader
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codiceVasca1; // Value injected by FXMLLoader
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuo1;
    
    //alco
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_percigp1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltot1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleff1;
    
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg1;
    
    
    /**
     * Operation date. resetta and initialize set it to today. salva sends LocalDate.toString, the
     * ISO form yyyy-MM-dd, and modifica parses the stored data_oper back with LocalDate.parse.
     */
    @FXML
    public DatePicker dtp_data;
    
    /**
     * Free notes for the operation. initialize caps them at 250 characters, and salva saves them
     * trimmed.
     */
    @FXML
    public TextArea note;
    
    /*SCARICHI S*/
    @FXML
    private TableView<ColumnTablePoolCompleta> table_scaricoS2_frab;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_id2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodotto2; // Value injected by FXMLLoader
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr2; // Value injected by FXMLLoader
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codiceVasca2; // Value injected by FXMLLoader

    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuo2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita2;
    
    
    //alco
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_percigp2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltot2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot2;
    
        
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL2;
    
     @FXML
    public TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg2;
     
  
    //alco
    @FXML
    public TextField editText_prodotto3;
    @FXML
    public TextField editText_prodottodescr3;
    @FXML
    public TextField editText_percigp3;
    @FXML
    public TextField editText_titoloalcoltot3;
    @FXML
    public TextField editText_titoloalcoleff3;
    /**
     * Sugar level sent with the load movement. Its items are lista_tenorezucchero, and resetta
     * selects that list's null first entry.
     */
    @FXML
    public ComboBox<CodiceDescrizione> cmbx_tenorezucchero3;

    
     /*CARICHI C*/
    @FXML
    private TableView<ColumnTablePoolCompleta> table_caricoC_frab;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_id3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio3;

    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codiceVasca3; // Value injected by FXMLLoader
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrVasca3; // Value injected by FXMLLoader

    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuo3;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL3;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg3;
    
    
    /*OPERAZIONI IN CANTINA*/
    
    @FXML 
    public TableView<ColumnTableOperazioniCantina> table_operazioni;

    /**
     * Check-box column of table_operazioni, drawn with CheckBoxTableCell.
     */
    @FXML
    TableColumn<ColumnTableOperazioniCantina,Boolean> checked;
    
    @FXML
    TableColumn<ColumnTableOperazioniCantina,Integer> column_id;
    
    @FXML
    TableColumn<ColumnTableOperazioniCantina,Integer> column_progressivo;

    @FXML
    TableColumn<ColumnTableOperazioniCantina,String> column_data;

    @FXML
    TableColumn<ColumnTableOperazioniCantina,String> column_operazione;

    @FXML
    TableColumn<ColumnTableOperazioniCantina,String> column_codicetipovino;
    
    @FXML
    TableColumn<ColumnTableOperazioniCantina,Double> column_qta;
    
    
    /**
     * True while a saved operation is loaded. It skips the stock and free-space checks in all four
     * control methods, makes salva ask about a changed date, and makes insert_update delete the
     * old operation before inserting the new one. resetta and a successful save set it back to
     * false.
     */
    public boolean flag_modifica=false;
    
    /**
     * Copied from the parameter map in initialize. When false, the stock and residuo columns are
     * hidden and no cell edit is checked against them. salva, modifica and the add buttons read
     * the map themselves instead of this field.
     */
    boolean GESTIONE_VASCHE=false;
    /**
     * When true, a kilogram value derived from litres is rounded up with RoundUpCeiling. The edit
     * handlers use this field, while modifica reads the same key from the map.
     */
    boolean KG_ROUNDUP=false;
  
    
    /**
     * Rows of table_operazioni. refreshLista replaces the list object itself, not only its
     * content, and then rebinds the table to it.
     */
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    /**
     * Read from the parameters in initialize and passed negated to refreshListaOperazioni, so a
     * setting of 30 is sent as -30.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
    /**
     * Set only in salva, when an edited operation has its SIAN box unticked, its date has changed,
     * and the user types PROCEDI. insert_update then writes invio_sian_id 0 and the zero date
     * instead of keeping the id.
     */
    boolean controlIfChangeDate = false;
   
   
   /**
    * Opens the product registry view for the code in editText_prodotto3. If a registry tab for the
    * current company key is already open, its content is reloaded and the code is passed to the
    * new controller. Otherwise a new tab is built, added to this tab's TabPane, selected, and
    * registered in NavigatorICQRFController.openTabs. An empty field does nothing.
    */
   @FXML
    void btnActionModificaProdotto3(ActionEvent event) throws IOException, URISyntaxException{
         String prodotto = this.editText_prodotto3.getText();
         
         if(!prodotto.equals("")){
            // Tabs are looked up by chiave plus the FXML name, so each company context keeps its
            // own registry tab.
            Tab openTab = NavigatorICQRFController.openTabs.get(chiave+"AnagProdotti.fxml");
            if(openTab!=null){
                FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/vin/view/AnagProdotti.fxml"));
                // Loading the FXML again replaces the whole tab content, so the code reaches a
                // fresh controller rather than the one already on screen.
                openTab.setContent((Node) loader.load());
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                TabPane tabPane = openTab.getTabPane();
                tabPane.getSelectionModel().select(openTab);
            } 
            else{
                 FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/vin/view/AnagProdotti.fxml"));
                 Parent content = loader.load();
                 AnagProdottiController controller = loader.getController();
                 controller.setProdottoModificaOperazione(prodotto);
                 Tab newTab = new Tab("ANAGRAFICA PRODOTTI");
                 newTab.setContent(content);
                 // The new tab goes into the TabPane that holds this view. The cast requires
                 // anchormaster to sit exactly two parents below that TabPane.
                 TabPane pane=(TabPane)this.anchormaster.getParent().getParent();
                 pane.getTabs().add(newTab);
                 pane.getSelectionModel().select(newTab);
                 NavigatorICQRFController.openTabs.put(chiave+"AnagProdotti.fxml", newTab);
                 // Removing the map entry when the tab closes stops openTabs from handing out a
                 // closed tab; the next click then builds a new one.
                 newTab.setOnClosed(new EventHandler<Event>() {
                            @Override
                            public void handle(Event event) {
                               NavigatorICQRFController.openTabs.remove(chiave+"AnagProdotti.fxml");
                            } 
                 }); 
            }
         }
     }
    
    
      /**
       * Commit handler for the kilogram columns of both unload tables. It looks up the row's
       * product unit and density and derives the other quantity. For a new operation with vessel
       * management, it rejects a value whose litres exceed the single vessel's stock, shows an
       * error toast, and leaves the row unchanged. Otherwise it stores the typed value in qtaKg
       * and writes the derived quantity. Example: 120 kg of a kg product with density 1.2 gives
       * 100.000 L, and with giacenza 90 the edit is refused.
       */
      public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) throws JSONException{
       ColumnTablePoolCompleta row = event.getRowValue();
       double giacenza=row.getColumn_giacenza(); 
       // The header text of the edited column, not the handler it came through, chooses the
       // direction. Any header containing "kg", in any letter case, counts as a kilogram edit.
       String nomeColonna=event.getTableColumn().getText();
       
       int id_vaso=row.getColumn_id();
       // Vessels flagged as a group skip the stock check below.
       boolean flg_gruppoVaso=FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
       
       String prodotto=row.getColumn_prodotto();
        
       String sian="";
       String categoria="";
       String um="";
       String error="";
       double massa=0;
       
       // With an empty product code the unit stays "" and massa stays 0. The two quantities are
       // then copied unchanged and the stock check is skipped.
       if(!prodotto.equals("")){
           sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
           categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
           um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
           
           massa=0;
           // A reply containing "#ERR" leaves massa at 0. When the reply holds several records,
           // the density of the last one is used.
           if(!sian.contains("#ERR")){
               JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
               for(int i=0; i<ar.length();i++){
                   JSONObject obj=ar.getJSONObject(i);
                   
                   massa=obj.getDouble("sian_massa_volumica");
               }
           }
       }//!prodotto.equals("")
       
       double qtaKg=0;
       double qtaL=0;
            
       if(nomeColonna.toLowerCase().contains("kg")){
            //KG
            qtaKg=(double)event.getNewValue();  
            
            // Only a product measured in kg with a positive density below 99 is converted; any
            // other case copies the number across. Example: 45 kg at density 0.9 gives 50.000 L,
            // while density 0 or 120 gives 45 L.
            if((um.toLowerCase().equals("kg")) && (massa>0)){
                 if(massa<99){
                    //si arrotonda a 3 decimali
                    qtaL=FXMLDocumentController.util.MyMathRound(qtaKg/massa, 3);
                 }
                 else{
                    qtaL=qtaKg;
                 }
            }
            else{//um!="kg" || massa<=0
                qtaL=qtaKg;
            }     
      }
      else{
          //L
            qtaL=(double)event.getNewValue();
            
            // Litres to kilograms follows the same rule in reverse. Example: 100 L at density 1.2
            // gives 120.000 kg, rounded to three decimals by MyMathRound.
            if((um.toLowerCase().equals("kg")) && (massa>0)){
                  if(massa<99){
                      //si arrotonda a 3 decimali
                      qtaKg=FXMLDocumentController.util.MyMathRound(qtaL*massa, 3);
                  }
                  else{
                      qtaKg=qtaL;
                   } 
             }
             else{//um!="kg" || massa<=0
                 qtaKg=qtaL;
             }                
      }
        
       // Checks run only for a new operation; an operation loaded by modifica accepts any value.
       if(!this.flag_modifica){
            if(GESTIONE_VASCHE){
                if(!flg_gruppoVaso){
                    //SINGOLO

                    if((um.toLowerCase().equals("kg") && (massa>0) || um.toLowerCase().equals("l"))){
                        double giacenzaDisponibile=giacenza;

                        // The comparison uses litres whichever column was edited, so a kilogram
                        // edit is checked through its converted value. Example: 100 kg at density
                        // 1.25 is 80 L, which is accepted against a stock of 80.
                        if(qtaL<=giacenzaDisponibile){
                           event.getTableView().getItems().get(event.getTablePosition().getRow()).setColumn_qtaKg((double)event.getNewValue());
                        }
                        else{
                            error="La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                            // Returning here skips both writes below, so the row keeps its
                            // previous kg and litre values.
                            return;
                        }
                     }
                     else{
                        event.getTableView().getItems().get(event.getTablePosition().getRow()).setColumn_qtaKg((double)event.getNewValue());
                     }
                }
                else{
                    event.getTableView().getItems().get(event.getTablePosition().getRow()).setColumn_qtaKg((double)event.getNewValue());
                }
            }
            else{
                event.getTableView().getItems().get(event.getTablePosition().getRow()).setColumn_qtaKg((double)event.getNewValue());
            }
        }
        else{
            event.getTableView().getItems().get(event.getTablePosition().getRow()).setColumn_qtaKg((double)event.getNewValue());
        }
      
        //Scrivo i valori 
        if(nomeColonna.toLowerCase().contains("kg")){
            row.setColumn_qtaL(qtaL);
        }
        else{
            if(KG_ROUNDUP){
                qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            row.setColumn_qtaKg(qtaKg);
        } 
    }
    
    
    /**
     * Commit handler for the litre columns of both unload tables. It follows the same lookup,
     * conversion and stock check as scaricoControlloKg, but stores the typed value in qtaL.
     * Example: 100 L of a kg product with density 1.2 becomes 120.000 kg, rounded up by
     * RoundUpCeiling when KG_ROUNDUP is set; a litre product keeps 100 in both columns.
     */
    public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) throws JSONException{
       ColumnTablePoolCompleta row = event.getRowValue();
       double giacenza=row.getColumn_giacenza(); 
       // The direction again comes from the column header; a header without "kg" is treated as a
       // litre edit.
       String nomeColonna=event.getTableColumn().getText();
       
       int id_vaso=row.getColumn_id();
       // Group vessels bypass the stock check, as in the kilogram handler.
       boolean flg_gruppoVaso=FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
       
       String prodotto=row.getColumn_prodotto();
        
       String sian="";
       String categoria="";
       String um="";
       String error="";
       double massa=0;
       
       // With an empty product the unit is "" and massa is 0, so nothing is converted and no stock
       // check runs.
       if(!prodotto.equals("")){
           sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
           categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
           um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
           
           massa=0;
           if(!sian.contains("#ERR")){
               JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
               for(int i=0; i<ar.length();i++){
                   JSONObject obj=ar.getJSONObject(i);
                   
                   massa=obj.getDouble("sian_massa_volumica");
               }
           }
       }//!prodotto.equals("")
       
       double qtaKg=0;
       double qtaL=0;
            
       // Kilogram branch. In this method it runs only when the edited column's header contains
       // "kg".
       if(nomeColonna.toLowerCase().contains("kg")){
            //KG
            qtaKg=(double)event.getNewValue();  
            
            if((um.toLowerCase().equals("kg")) && (massa>0)){
                 if(massa<99){
                    //si arrotonda a 3 decimali
                    qtaL=FXMLDocumentController.util.MyMathRound(qtaKg/massa, 3);
                 }
                 else{
                    qtaL=qtaKg;
                 }
            }
            else{//um!="kg" || massa<=0
                qtaL=qtaKg;
            }     
      }
      else{
          //L
            qtaL=(double)event.getNewValue();
            
            // Example: 200 L at density 0.95 gives 190.000 kg, while a density of 99 or more
            // copies 200 unchanged.
            if((um.toLowerCase().equals("kg")) && (massa>0)){
                  if(massa<99){
                      //si arrotonda a 3 decimali
                      qtaKg=FXMLDocumentController.util.MyMathRound(qtaL*massa, 3);
                  }
                  else{
                      qtaKg=qtaL;
                   } 
             }
             else{//um!="kg" || massa<=0
                 qtaKg=qtaL;
             }                
      }
        
       // New operations only: once flag_modifica is set, the typed litres are stored without any
       // comparison.
       if(!this.flag_modifica){
            if(GESTIONE_VASCHE){
                if(!flg_gruppoVaso){
                    //SINGOLO

                    if((um.toLowerCase().equals("kg") && (massa>0) || um.toLowerCase().equals("l"))){
                        double giacenzaDisponibile=giacenza;

                        // Example: a giacenza of 500 accepts 500 L and refuses 500.5 L with the
                        // error toast.
                        if(qtaL<=giacenzaDisponibile){
                           event.getTableView().getItems().get(event.getTablePosition().getRow()).setColumn_qtaL((double)event.getNewValue());
                        }
                        else{
                            error="La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                            // The early return leaves the row's qtaL and qtaKg untouched.
                            return;
                        }
                     }
                     else{
                        event.getTableView().getItems().get(event.getTablePosition().getRow()).setColumn_qtaL((double)event.getNewValue());
                     }
                }
                else{
                    event.getTableView().getItems().get(event.getTablePosition().getRow()).setColumn_qtaL((double)event.getNewValue());
                }
            }
            else{
                event.getTableView().getItems().get(event.getTablePosition().getRow()).setColumn_qtaL((double)event.getNewValue());
            }
        }
        else{
            event.getTableView().getItems().get(event.getTablePosition().getRow()).setColumn_qtaL((double)event.getNewValue());
        }
      
        //Scrivo i valori 
        if(nomeColonna.toLowerCase().contains("kg")){
            row.setColumn_qtaL(qtaL);
        }
        else{
            if(KG_ROUNDUP){
                qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            row.setColumn_qtaKg(qtaKg);
        } 
    }

    
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////// POOL CONTENUTO ////////////////////////////////////////////////////////////////////////
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta,Double> t) throws JSONException{
        // Commit handler for the litre column of the load table. It converts like the unload
        // handlers. For a new operation with vessel management, however, it compares the litres
        // with the row's residuo multiplied by 100 rather than with its stock, and it has no
        // group-vessel exception. It then stores the typed value in qtaL and the derived
        // kilograms.
        ColumnTablePoolCompleta d = t.getRowValue();
        d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        
        // residuo comes from the vessel picked in btnAggiungiCarico3 or rebuilt by modifica; a row
        // without a vessel carries 0.
        double residuo = d.getColumn_residuo();
        String prodotto = d.getColumn_prodotto();
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        double massa = 0.0;
        // With an empty product code nothing is converted, and the unit "" skips the residuo
        // check.
        if(!prodotto.equals("")){
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0.0;
            if(!sian.contains("#ERR")){
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }        
        double qtaKg = 0.0;
        double qtaL = 0.0;       
        // The column header chooses the direction, as in the unload handlers.
        if(nomeColonna.toLowerCase().contains("kg")){
            qtaKg = t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa > 0.0){
                if(massa < 99.0){
                    qtaL = FXMLDocumentController.util.MyMathRound(qtaKg/massa,3);
                }else{
                    qtaL = qtaKg;
                }
            }else{
                qtaL = qtaKg;
            }
        }else{
            qtaL = t.getNewValue();
            // Example: 50 L of a kg product at density 1.1 gives 55.000 kg.
            if(um.toLowerCase().equals("kg") && massa > 0.0){
                if(massa < 99.0){
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL*massa,3);
                }else{
                    qtaKg = qtaL;
                }
            }else{
                qtaKg = qtaL;
            }            
        }
        if(flag_modifica == false){
            if(GESTIONE_VASCHE == true){
                // Only kg products with a positive density and litre products are checked against
                // residuo.
                if((um.toLowerCase().equals("kg") && massa > 0.0) || um.toLowerCase().equals("l")){
                    // The limit is residuo times 100, rounded to three decimals. Example: a
                    // residuo of 12.5 gives 1250.000, so 1250 L is accepted and 1300 L is refused.
                    double fr = FXMLDocumentController.util.MyMathRound((residuo * 100.0),3);
                    boolean res = qtaL <= (fr); 
                    if(res==true){
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                    }else{
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                        // Returning leaves the row as it was, and the toast is the only feedback.
                        return;                        
                    }
                }else{
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());                    
                }
            }else{
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
            }
        }else {
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
        }
        // A kilogram-header edit writes back qtaL. Otherwise qtaKg gets the converted value,
        // rounded up when KG_ROUNDUP is set.
        if(nomeColonna.toLowerCase().contains("kg")){
            d.setColumn_qtaL(qtaL);
        }else{
            if(KG_ROUNDUP == true) qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            d.setColumn_qtaKg(qtaKg);
        }
    }
    /**
     * Commit handler for the kilogram column of the load table. Conversion, the residuo check and
     * the write-back match caricoControlloL; the only difference is which setter receives the
     * typed value. Example: 110 kg of a product with density 1.1 is 100 L, which is checked
     * against residuo times 100.
     */
    public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta,Double> t) throws JSONException{
            ColumnTablePoolCompleta d = t.getRowValue();
            d.getColumn_giacenza();
            String nomeColonna = t.getTableColumn().getText();
            
            double residuo = d.getColumn_residuo();
            String prodotto = d.getColumn_prodotto();
            String sian = "";
            String categoria = "";
            String um = "";
            String error = "";
            double massa = 0.0;
            // With an empty code the unit stays "", so the residuo check below is skipped.
            if(!prodotto.equals("")){
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                massa = 0.0;
                if(!sian.contains("#ERR")){
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                }
            }    
            double qtaKg = 0.0;
            double qtaL = 0.0;       
            // Kilograms to litres: 110 kg at density 1.1 gives 100.000 L, while a density of 0, or
            // of 99 and above, copies the number.
            if(nomeColonna.toLowerCase().contains("kg")){
                qtaKg = t.getNewValue();
                if(um.toLowerCase().equals("kg") && massa > 0.0){
                    if(massa < 99.0){
                        qtaL = FXMLDocumentController.util.MyMathRound(qtaKg/massa,3);
                    }else{
                        qtaL = qtaKg;
                    }
                }else{
                    qtaL = qtaKg;
                }
            }else{
                qtaL = t.getNewValue();
                if(um.toLowerCase().equals("kg") && massa > 0.0){
                    if(massa < 99.0){
                        qtaKg = FXMLDocumentController.util.MyMathRound(qtaL*massa,3);
                    }else{
                        qtaKg = qtaL;
                    }
                }else{
                    qtaKg = qtaL;
                }            
            }
            if(flag_modifica == false){
                if(GESTIONE_VASCHE == true){
                    // Same condition as in caricoControlloL: kg products with a positive density,
                    // or litre products.
                    if((um.toLowerCase().equals("kg") && massa > 0.0) || um.toLowerCase().equals("l")){
                        // Example: a residuo of 0.8 gives a limit of 80.000, so 100 L derived from
                        // 110 kg is refused.
                        double fr = FXMLDocumentController.util.MyMathRound((residuo * 100.0),3);
                        boolean res = qtaL <= (fr); 
                        if(res==true){
                            // Stores the typed value into qtaKg regardless of the edited column.
                            // The lines at the end of the method then correct the other column.
                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                        }else{
                            error = "La Qta inserita non può essere superiore al Residuo.";
                            FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                            return;                        
                        }
                    }else{
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());                    
                    }
                }else{
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                }
            }else {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
            }
            // After a kilogram edit the row's litres take the converted value, and the kilograms
            // set earlier stay as typed.
            if(nomeColonna.toLowerCase().contains("kg")){  
                d.setColumn_qtaL(qtaL);
            }else{ 
                if(KG_ROUNDUP == true) qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
                d.setColumn_qtaKg(qtaKg);
            }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////// ACTION BUTTON ALTERATE OPERAZIONI ///////////////////////////////////////////////////
    @FXML
    void btnEliminaMovimento(ActionEvent event) {
        // Deletes the operation selected in table_operazioni through elimina. It then unlocks the
        // product field, clears the form and reloads the list. With no selection nothing happens.
        // elimina shows its own password prompt, and the reset and reload run whether or not the
        // user confirmed.
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if(oper == null){
        }else{ 
            try{
                int id_delete = oper.getColumn_id();
                elimina(id_delete);
                editText_prodotto3.setEditable(true);
                clearCampi();
                resetta();
                refreshLista();
            }catch(Exception e){
            }
        }        
    }
    /**
     * Opens doc/manuale_cert.pdf under the working directory with the desktop's default viewer,
     * using the path separator returned by getPathSO. The work runs on a new thread, so the JavaFX
     * thread does not wait for the viewer to start. Nothing happens where Desktop is not
     * supported.
     */
    @FXML
    private void btnInfoAction(ActionEvent event) {
        new Thread(() -> {
        try{
            if (Desktop.isDesktopSupported()) {
                String br = FXMLDocumentController.util.getPathSO();
                String workingDir = System.getProperty("user.dir");
                String pathToSave = workingDir+br+"doc"+br+"manuale_cert.pdf";
                File myFile = new File(pathToSave);
                Desktop.getDesktop().open(myFile);                
            }                      
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());             
        }
        }).start();
    }
    /**
     * Starts a new operation. It unlocks the product field, hides the SIAN controls, clears the
     * form and tables, and reloads the operations list.
     */
    @FXML
    void btnNuovaOperazione(ActionEvent event) {
        try{
            editText_prodotto3.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();
        }catch(Exception e){
        }
    }
    /**
     * Opens the operation search as a modal window for code "FR" and, once it closes, shows its
     * JSON result in table_operazioni. An empty result reloads the default list, and a result
     * starting with "#ERR:" is shown as an error. The form is then cleared in both cases.
     */
    @FXML
    void btnRicercaOperazione(ActionEvent event) {
        try{
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/vin/view/RicercaStampaOperazione.fxml")); 
            Stage stage = new Stage(); 
            stage.setMaximized(false);
            stage.setTitle("Ricerca");        
            Scene scene = new Scene((Pane) loader.load()); 
            // The second entry returned by checkLayout picks one of three theme stylesheets; any
            // other layout name adds none.
            List<String> check = FXMLDocumentController.util.checkLayout();
            String layout = check.get(1).trim();
            if(layout.equals("Layout Default") || check.equals("")){
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
            }else if(layout.equals("Layout Chiaro")){   
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);   
            }else if(layout.equals("Layout Scuro")){  
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);   
            }
            stage.setScene(scene); 
            stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/vin/images/search.png")));
            RicercaStampaOperazioneController controller = loader.getController();
            // Code "FR" limits the search to operations of this kind.
            controller.setOperazione("FR");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            // showAndWait blocks until the search window closes, so getResult below reads its
            // final value.
            stage.showAndWait();
            String resultJSON = controller.getResult();
            if(resultJSON.equals("")){
                refreshLista();
            }else{
                String r = "";
                // A string starting with "#ERR:" is treated as an error here. The error text shown
                // is that string with the prefix removed.
                if( !resultJSON.startsWith("#ERR:") ){
                    lista_operazioni.clear();
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
                    // Each record becomes a row with its date converted by
                    // AnnoMeseGiornoTOGiornoMeseAnno and its check box off. A record that fails to
                    // parse shows an error and returns at once, before clearCampi and resetta run,
                    // leaving the rows read so far in the list.
                    for (int i = 0; i < arrayJson.length(); i++) {   
                        try{
                            JSONObject rec = arrayJson.getJSONObject(i);
                            String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                            lista_operazioni.add(new ColumnTableOperazioniCantina(
                                    false,rec.getInt("id"),currentDate,
                                    rec.getString("cod_oper"),rec.getDouble("qta"),rec.getString("cod_tipo_vino"),rec.getInt("progressivo")
                            ));                        
                        }catch(JSONException | ParseException ex){
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                    }
                    // The table is rebound to the refilled list.
                    table_operazioni.setItems(lista_operazioni);
                }else{
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:",""));
                }
            }
            clearCampi();
            resetta();
        } catch (IOException | JSONException ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        } 
    }
    /**
     * Runs salva; any exception it throws is only logged.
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
     * Loads the selected operation for editing. The product field is locked, the form reset and
     * the list reloaded before modifica runs, because resetta sets idRowSelected to 0 and
     * flag_modifica to false. The selected row is read before refreshLista replaces the list.
     */
    @FXML
    void modificaMovimentazione(ActionEvent event) {
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if(oper == null) {
        }else{ 
            try {
                editText_prodotto3.setEditable(false);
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
     * Reloads the FR operations from the server. The old list is emptied first, then the field
     * points to a new list and the table is bound to it, so earlier references to lista_operazioni
     * no longer follow the table.
     */
    public void refreshLista() throws JSONException{
        lista_operazioni.clear();
        lista_operazioni = FXMLDocumentController.ricerca.refreshListaOperazioni("FR",-WBS_SHOW_LISTE_OPERAZIONI);
        table_operazioni.setItems(lista_operazioni);
    }
    /**
     * Shows, in an information box, the external documents linked to the selected operation, read
     * from c_movimenti_mx. Each document becomes one line made of its sigla, serie/numero and
     * converted date. With no selection nothing happens.
     */
    @FXML
    void btnCheckMexalDoc(ActionEvent event) {
        try{
            ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
            if(oper == null) {
            }else{                 
                // documenti Mexal collegati all'operazione selezionata
                List<String> strSQL = new ArrayList<>();
                List<String> tipoSQL = new ArrayList<>();
                List<Boolean> lastID = new ArrayList<>();
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
                // The operation id is an int, so it is concatenated into the SQL without quotes.
                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper="+oper.getColumn_id());
                tipoSQL.add("select");                                    
                // makeStringJsonDB packs the single select into the request body, which
                // ServerEsecuteRequest sends with the "dbInteraction#@" prefix, as for every query
                // here.
                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);                            
                String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);   
                if( !data_select.contains( "#ERR:" ) ) {
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    List<String> stringa = new ArrayList<>();
                    for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        stringa.add(rec.getString("mx_doc_sigla")+" "+rec.getInt("mx_doc_ser")+"/"+rec.getInt("mx_doc_num")+" "+FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data"))+"\n");
                    }
                    // The lines are joined by List.toString and then stripped of brackets and
                    // commas. Example: the lines "A 1/5 D\n" and "B 2/7 D\n" give "[A 1/5 D\n, B
                    // 2/7 D\n]", which becomes "A 1/5 D\n B 2/7 D" after trim. A comma inside a
                    // value is removed too.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION,"INFORMAZIONE","Documenti collegati su Mexal",stringa.toString().replace("[","").replace("]","").replace(",","").trim());                    
                }else{
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);                 
                }
            }
        }catch(JSONException | ParseException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }  
    }

    
    
    /**
     * Adds a row to table1 in two modal steps. The product search is limited to stato fisico 1 and
     * a fixed set of category codes. For a product measured in litres, or in kg with a positive
     * density, a vessel search follows, and the chosen vessel becomes a row unless its code is
     * already listed. Any other product becomes a row without a vessel, whose stock is the litres
     * from giacenzaVino. Cancelling either window adds nothing.
     */
    @FXML
    void btnAggiungi1(ActionEvent event) {

        try {
            //Elenco Prodotti
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Prodotto");
            Scene scene = new Scene((Pane) loader.load());
            stage.setScene(scene);
            SearchProdottoPool controller = loader.getController();

            HashMap<String, Object> lis = FXMLDocumentController.util.getParameters();
            // The cast unboxes the map value, so the map must hold a Boolean under this key.
            boolean gest = (boolean) lis.get("GESTIONE_VASCHE");
            if (gest) {
                // The two calls differ only in the third argument, ">0" under vessel management;
                // the category codes are the same.
                controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=23) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=30) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=31))",">0");
            } else {
                controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=23) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=30) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=31))","");
            }

            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            // showAndWait blocks until the product window closes.
            stage.showAndWait();

            String codice = controller.getCodice();
            String descr = controller.getDesString();
            controller.getAttoCert();
            controller.getAnno();
            controller.getCapacita();
            controller.getID();
            stage.close();

            // An empty code means no product was chosen, and nothing is added.
            if (!codice.equals("")) {
                FXMLDocumentController.util.getParameters();
                //Carico il prodotto nella lista di prodotti da scaricare 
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
                            // If the registry reply holds several records, the density of the last
                            // one is kept; an "#ERR" reply leaves it at 0.
                            massa = obj.getDouble("sian_massa_volumica");
                        }                        
                    }
                    // The same unit and density test as in the control methods decides whether the
                    // row is tied to a vessel.
                    if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {

                        //Elenco Vasche
                        loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                        stage = new Stage();
                        stage.setMaximized(false);
                        stage.setTitle("Vasca");
                        scene = new Scene((Pane) loader.load());
                        stage.setScene(scene);
                        SearchVasca controller2 = loader.getController();
                        if (gest) {
                            //apici e backslash del codice prodotto vanno raddoppiati nella query
                            String prodottoSql = prodotto.replace("\\", "\\\\").replace("'", "''");
                            // Under vessel management only vessels with stock that hold this
                            // product are offered; otherwise every vessel is offered, grouped by
                            // code.
                            controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='" + prodottoSql + "'  GROUP BY codice_vaso ");
                        } else {
                            controller2.setSearch(" GROUP BY codice_vaso ", "");
                        }

                        stage.initModality(Modality.APPLICATION_MODAL);
                        stage.setResizable(false);
                        stage.showAndWait();

                        // An empty vessel code means the vessel search closed without a choice,
                        // and no row is added.
                        String codiceV = controller2.getCodice();
                        String descrV = controller2.getDescrizione();
                        Double capacitaV = controller2.getCapacita();

                        Double residuoV = controller2.getResiduo();
                        Double giacenzaV = controller2.getGiacenza();
                        int idV = controller2.getID();
                        if (!codiceV.equals("")) {
                            // Vessel codes are compared with equals, so a vessel already in table1
                            // is refused with a toast and lista_1 stays unchanged.
                            int s = 0;
                            //assicura che la vasca non sia doppia
                            
                            for (int i = 0; i < lista_1.size(); i++) {
                                if (lista_1.get(i).getColumn_codiceVasca().equals(codiceV)) {
                                    s++;
                                }
                            }
                            
                            if (s == 0) {
                                // New row: vessel id, product, both descriptions, and stock and
                                // residuo from the search, with both quantities at 0.000 and invio
                                // true. The last argument is the vessel capacity.
                                lista_1.add(new ColumnTablePoolCompleta(idV, prodotto, descr, codiceV, descrV, giacenzaV, residuoV, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3), true, "",  "",null, null, "", "", "", 0.0,  "", "","","","","","","","",capacitaV));
                                table1.setItems(lista_1);
                            } else {
                                FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                            }

                        }

                    } else {

                        // Without a vessel, the row takes id 0 and the product's stock in litres
                        // from giacenzaVino, the last record winning when several come back. This
                        // branch does not check for a duplicate product.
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

                        lista_1.add(new ColumnTablePoolCompleta(0, prodotto, descr, "", "", giacenza, 0.0, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3), false, "",  "",null, null, "", "", "", 0.0,  "", "","","","","","","","",0.0));
                        table1.setItems(lista_1);

                    }
                }
            }

        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
    }

    /**
     * Adds a row to table_scaricoS2_frab the same way btnAggiungi1 fills table1. Here, however,
     * the product search uses a different set of category codes with no stato fisico filter, and
     * new rows start with invio false.
     */
    @FXML
    void btnAggiungi2(ActionEvent event) {

        try {
            //Elenco Prodotti
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Prodotto");
            Scene scene = new Scene((Pane) loader.load());
            stage.setScene(scene);
            SearchProdottoPool controller = loader.getController();

            HashMap<String, Object> lis = FXMLDocumentController.util.getParameters();
            boolean gest = (boolean) lis.get("GESTIONE_VASCHE");
            if (gest) {
                controller.setSearch("", " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=9) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=11))",">0");
            } else {
                controller.setSearch("", " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=9) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=11))","");
            }

            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();

            String codice = controller.getCodice();
            String descr = controller.getDesString();
            controller.getAttoCert();
            controller.getAnno();
            controller.getCapacita();
            controller.getID();
            stage.close();

            if (!codice.equals("")) {
                FXMLDocumentController.util.getParameters();
                //Carico il prodotto nella lista di prodotti da scaricare 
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
                    // Products measured in litres, or in kg with a positive density, go through
                    // the vessel search; others get a row without a vessel.
                    if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {

                        //Elenco Vasche
                        loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                        stage = new Stage();
                        stage.setMaximized(false);
                        stage.setTitle("Vasca");
                        scene = new Scene((Pane) loader.load());
                        stage.setScene(scene);
                        SearchVasca controller2 = loader.getController();
                        
                        if (gest) {
                            //apici e backslash del codice prodotto vanno raddoppiati nella query
                            String prodottoSql = prodotto.replace("\\", "\\\\").replace("'", "''");
                            // Under vessel management only vessels with stock holding this product
                            // are listed.
                            controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='" + prodottoSql + "'  GROUP BY codice_vaso ");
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

                        if (!codiceV.equals("")) {
                            int s = 0;
                            //assicura che la vasca non sia doppia
                            for (int i = 0; i < lista_2.size(); i++) {
                                // Duplicate vessel codes are refused within this table only, so
                                // the same vessel may still appear in table1.
                                if (lista_2.get(i).getColumn_codiceVasca().equals(codiceV)) {
                                    s++;
                                }
                            }
                            if (s == 0) {
                                // invio starts false here; insert_update turns a ticked box into
                                // flg_invio 1 for the vessel movement.
                                lista_2.add(new ColumnTablePoolCompleta(idV, prodotto, descr, codiceV, descrV, giacenzaV, residuoV, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3), false, "", "", null, null, "", "", "", 0.0,  "", "","","","","","","","",capacitaV));
                                table_scaricoS2_frab.setItems(lista_2);
                            } else {
                                FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                            }

                        }

                    } else {

                        // Row without a vessel: id 0 and the product's stock in litres from
                        // giacenzaVino.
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

                        lista_2.add(new ColumnTablePoolCompleta(0, prodotto, descr, "", "", giacenza, 0.0, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3), false, "", "", null, null, "", "", "", 0.0,  "", "","","","","","","","",0.0));
                        table_scaricoS2_frab.setItems(lista_2);
                    }
                }
            }

        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }

    }

    /**
     * Adds a vessel for the load of the product in editText_prodotto3. Under vessel management the
     * search is given two filters: empty vessels plus those that table1 empties completely, and
     * the vessels of this product with free space. With an empty product field nothing is added. A
     * product outside the litre or density rule gets a row without a vessel.
     */
    @FXML
    void btnAggiungiCarico3(ActionEvent event) {

        try {

            //Vasche che lo scarico svuota del tutto: restano selezionabili per il carico
            List<Integer> id_vasca = new ArrayList<>();
            // A table1 row whose litres equal its stock empties that vessel, so its id joins the
            // list. Example: giacenza 500 with qtaL 500 adds the row's id, while qtaL 499.5 does
            // not.
            for (int i = 0; i < lista_1.size(); i++) {
                double val = lista_1.get(i).getColumn_giacenza();
                double val2 = lista_1.get(i).getColumn_qtaL();
                if (val == val2) {
                    id_vasca.add(lista_1.get(i).getColumn_id());
                }
            }

            HashMap<String, Object> map = FXMLDocumentController.util.getParameters();
            boolean gest = (boolean) map.get("GESTIONE_VASCHE");
            
            // The code is trimmed here, and the lookups below run before the empty check, so they
            // are also called with "".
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
                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {

                    //Elenco Vasche
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    Scene scene = new Scene((Pane) loader.load());
                    stage.setScene(scene);
                    SearchVasca controller2 = loader.getController();

                    FXMLDocumentController.util.getParameters();
                    
                    if (gest) {
                        // Builds the first filter. Example: ids 5 and 9 give " WHERE giacenza=0
                        // OR id=5  OR id=9  GROUP BY codice_vaso", and with no ids only the
                        // giacenza=0 test remains.
                        String src = " WHERE giacenza=0 ";
                        for (int i = 0; i < id_vasca.size(); i++) {
                            src = src + " OR id=" + id_vasca.get(i) + " ";
                        }
                        src = src + " GROUP BY codice_vaso";
                        //il codice prodotto e' digitato: apici e backslash vanno raddoppiati nella query
                        String prodottoSql = prodotto.replace("\\", "\\\\").replace("'", "''");
                        // The second filter keeps this product's vessels with residuo above 0;
                        // SearchVasca decides how the two filters are combined.
                        controller2.setSearch(src,
                                " WHERE residuo>0 AND cod_tipo_vino='" + prodottoSql + "'  GROUP BY codice_vaso ");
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
                        //assicura che la vasca non sia doppia
                        for (int i = 0; i < lista_3.size(); i++) {
                            if (lista_3.get(i).getColumn_codiceVasca().equals(codice)) {
                                s++;
                            }
                        }
                        if (s == 0) {

                            // Load rows have an empty product description and invio true; capacity
                            // is the last argument.
                            lista_3.add(new ColumnTablePoolCompleta(id, prodotto, "", codice, descr, giacenza, residuo, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3), true, "", "", null, null, "", "", "", 0.0,  "", "","","","","","","","",capacita));

                            table_caricoC_frab.setItems(lista_3);

                        } else {
                            FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }

                    }

                } else {

                    // Without a vessel the row gets id 0, empty vessel fields, and the product's
                    // stock in litres.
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

                    lista_3.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "", giacenza, 0.0, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3), false, "",  "",null, null, "", "", "", 0.0,  "", "","","","","","","","",0.0));
                    table_caricoC_frab.setItems(lista_3);

                }
            }

        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }

    }

    //table1 -> btnElimina1 
    @FXML
    void btnElimina1(ActionEvent event) {
        // Removes the selected row. getSelectedIndex returns -1 when nothing is selected, and then
        // nothing is removed.
        int idriga = table1.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_1.remove(idriga);
            // Rebinding the same list and calling refresh redraws the table after the removal.
            table1.setItems(lista_1);
            table1.refresh();
        }
    }

    @FXML
    void btnElimina2(ActionEvent event) {
        // Same removal for the second unload table.
        int idriga = table_scaricoS2_frab.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_2.remove(idriga);
            table_scaricoS2_frab.setItems(lista_2);
            table_scaricoS2_frab.refresh();
        }
    }

    @FXML
    void btnEliminaCarico3(ActionEvent event) {
        // Same removal for the load table.
        int idriga = table_caricoC_frab.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_3.remove(idriga);
            table_caricoC_frab.setItems(lista_3);
            table_caricoC_frab.refresh();
        }
    }

    
    /**
     * Initializes the controller class.
     * @param url
     * @param rb
     */
    public void initialize(URL url, ResourceBundle rb) {
        // Sets up the tab. It reads three parameters, binds each column to its row property, and
        // installs the editable cells with their commit handlers. It then clears the form, loads
        // the operations list and the sugar levels, and hooks up the product field listener. The
        // casts unbox Boolean and Integer values, so the map must hold these three keys with those
        // types.
        try {
            HashMap lis = FXMLDocumentController.util.getParameters();
            GESTIONE_VASCHE = (Boolean) lis.get("GESTIONE_VASCHE");
            KG_ROUNDUP = (Boolean) lis.get("KG_ROUNDUP"); 
            WBS_SHOW_LISTE_OPERAZIONI = (Integer) lis.get("WBS_SHOW_LISTE_OPERAZIONI"); 

            // PropertyValueFactory looks up each name on the row class when the cell is drawn, so
            // a renamed property shows an empty cell instead of failing to compile.
            checked.setCellValueFactory(new PropertyValueFactory<>("checked"));
            column_id.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_data.setCellValueFactory(new PropertyValueFactory<>("column_data"));
            column_operazione.setCellValueFactory(new PropertyValueFactory<>("column_operazione"));
            column_codicetipovino.setCellValueFactory(new PropertyValueFactory<>("column_codicetipovino"));
            column_qta.setCellValueFactory(new PropertyValueFactory<>("column_qta"));
            column_progressivo.setCellValueFactory(new PropertyValueFactory<>("column_progressivo"));
            // Rows of table_operazioni show their checked flag through CheckBoxTableCell.
            checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                @Override
                public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> column) {

                    return new CheckBoxTableCell<>();
                }
            });
            
            // Columns of the first unload table; each name must match a property of
            // ColumnTablePoolCompleta.
            column_id1.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_prodotto1.setCellValueFactory(new PropertyValueFactory<>("column_prodotto"));
            column_prodottodescr1.setCellValueFactory(new PropertyValueFactory<>("column_prodottodescr"));
            column_codiceVasca1.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_giacenza1.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
            column_residuo1.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_percigp1.setCellValueFactory(new PropertyValueFactory<>("column_percigp"));
            column_titoloalcoltot1.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcoltot"));
            column_titoloalcolpot1.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcolpot"));
            column_titoloalcoleff1.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcoleff"));
            column_qtaL1.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
            column_qtaKg1.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
            column_invio1.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
            // The capacity columns of all three tables share the same property.
            column_capacita1.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));
            column_capacita2.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));
            column_capacita3.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));
            
            
            column_id2.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_prodotto2.setCellValueFactory(new PropertyValueFactory<>("column_prodotto"));
            column_prodottodescr2.setCellValueFactory(new PropertyValueFactory<>("column_prodottodescr"));
            column_codiceVasca2.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_titoloalcoltot2.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcoltot"));
            column_titoloalcolpot2.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcolpot"));
            column_percigp2.setCellValueFactory(new PropertyValueFactory<>("column_percigp"));
            column_giacenza2.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
            column_residuo2.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_qtaL2.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
            column_qtaKg2.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
            column_invio2.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
            
            
            column_id3.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_codiceVasca3.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_descrVasca3.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
            column_giacenza3.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
            column_residuo3.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_qtaL3.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
            column_qtaKg3.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
            column_invio3.setCellValueFactory(new PropertyValueFactory<>("column_invio"));

            
            // Each callback makes a new cell on every call, so one callback can serve several
            // columns. invioflag serves the check boxes, scarico the unload quantities, carico the
            // load quantities, and cellDouble the alcohol and percentage texts.
            Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> invioflag = 
                (TableColumn<ColumnTablePoolCompleta, Boolean> column) -> new EditingCellBoolean();
                 
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> scarico = 
                (TableColumn<ColumnTablePoolCompleta, Double> column) -> new EditingCellDoubleScarico3("");
            
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> carico = (TableColumn<ColumnTablePoolCompleta, Double> column) -> new EditingCellDoubleCarico3("");
            
        
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> cellDouble = 
            (TableColumn<ColumnTablePoolCompleta, String> column) -> new EditingCellDoubleString();

            // Without vessel management the stock and residuo columns of all three tables are
            // hidden, though the rows still hold those values.
            if (GESTIONE_VASCHE==false)  {column_giacenza1.setVisible(false); column_giacenza2.setVisible(false); column_giacenza3.setVisible(false);
                column_residuo2.setVisible(false); column_residuo1.setVisible(false); column_residuo3.setVisible(false);}
            
            // Starts the tab in the new-operation state: empty form, editable product field, and
            // flag_modifica false.
            resetta();
            editText_prodotto3.setEditable(true);
            flag_modifica=false;
            
        clearCampi();
        refreshLista();
        
        column_invio1.setCellFactory( invioflag );
        // Ticking a check box writes the new value straight into the row, with no validation.
        column_invio1.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
                    .setColumn_invio(t.getNewValue());
                }
            });

        
        // Both quantity columns of table1 use the unload cell, and the kg column commits through
        // scaricoControlloKg.
        column_qtaKg1.setCellFactory( scarico );
        column_qtaKg1.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        scaricoControlloKg(t);
                    } catch (Exception e){}
                }
            });
        
        // The litre column commits through scaricoControlloL.
        column_qtaL1.setCellFactory( scarico );
        column_qtaL1.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        scaricoControlloL(t);
                    } catch (Exception e){}
                }
            });    
        
        
        // Alcohol and percentage columns store the edited text as it is, using cells from
        // EditingCellDoubleString.
        column_titoloalcoleff1.setCellFactory( cellDouble );
        column_titoloalcoleff1.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
                    .setColumn_titoloalcoleff(t.getNewValue());
                }
            });        

        column_titoloalcoltot1.setCellFactory( cellDouble );
        column_titoloalcoltot1.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
                    .setColumn_titoloalcoltot(t.getNewValue());
                }
            });        
       
        column_titoloalcolpot1.setCellFactory( cellDouble );
        column_titoloalcolpot1.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
                    .setColumn_titoloalcolpot(t.getNewValue());
                }
            });        

        
        column_percigp1.setCellFactory( cellDouble );
        column_percigp1.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
                    .setColumn_percigp(t.getNewValue());
                }
            });     
        
        
        // The second unload table repeats table1's wiring; its invio value later decides
        // flg_invio.
        column_invio2.setCellFactory( invioflag );
        column_invio2.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
                    .setColumn_invio(t.getNewValue());
                }
            });
        
        column_qtaKg2.setCellFactory( scarico );
        column_qtaKg2.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        scaricoControlloKg(t);
                    } catch (Exception e){}
                }
            });
        
        column_qtaL2.setCellFactory( scarico );
        column_qtaL2.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        scaricoControlloL(t);
                    } catch (Exception e){}
                }
            });        
        
        column_titoloalcoltot2.setCellFactory( cellDouble );
        column_titoloalcoltot2.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
                    .setColumn_titoloalcoltot(t.getNewValue());
                }
            });        
       
        column_titoloalcolpot2.setCellFactory( cellDouble );
        column_titoloalcolpot2.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
                    .setColumn_titoloalcolpot(t.getNewValue());
                }
            });        

        
        column_percigp2.setCellFactory( cellDouble );
        column_percigp2.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
                    .setColumn_percigp(t.getNewValue());
                }
            });     
        
        column_invio3.setCellFactory( invioflag );
        column_invio3.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
                    .setColumn_invio(t.getNewValue());
                }
            });

                  
        // The load quantities use the carico cell and the residuo-based handlers.
        column_qtaKg3.setCellFactory( carico );
        column_qtaKg3.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        caricoControlloKg(t);
                    } catch (Exception e){}
                }
            });
         
           
        column_qtaL3.setCellFactory( carico );
        column_qtaL3.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        caricoControlloL(t);
                    } catch (Exception e){}
                }
            });
         
             
        // Limits the note to 250 characters.
        Utility.addTextLimiter(note, 250);
        dtp_data.setValue(LocalDate.now());

        // The combo box is bound to the list before riempiTenoreZucchero fills it, so the loaded
        // items appear without rebinding.
        cmbx_tenorezucchero3.setItems(lista_tenorezucchero); 
        riempiTenoreZucchero();

        // From here on, every change to the product text, including the setText calls in modifica
        // and resetta, reaches onEditTextProdotto3Changed.
        editText_prodotto3.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue)
                -> onEditTextProdotto3Changed(observable, oldValue, newValue));
        
        } catch (IOException | URISyntaxException | JSONException ex) {
            // Only the listed checked exceptions are caught, and their message is shown in an
            // error window.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());      
        }
    }


    /**
     * Hides the SIAN label and check box and resets the box to "0", unticked. insert_update reads
     * that text, so "0" means there is no id to restore. resetta does not touch these controls, so
     * callers run both methods.
     */
    public void clearCampi()
    {
        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        check_idSian.setText("0");
        check_idSian.setSelected(false);
    }

    /**
     * Loads the sugar levels from sian_t_tenore_zuccheri into lista_tenorezucchero. The list is
     * cleared and given a null first entry before the query, so on a server error it still holds
     * that single empty choice.
     */
    private void riempiTenoreZucchero() throws JSONException
    {
        lista_tenorezucchero.clear();
        lista_tenorezucchero.add(null);

        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<String[]> bindSQL = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();

        // One lastID entry for the one select statement.
        lastID.add(false);

        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_tenore_zuccheri ");

        String dbRequest = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + dbRequest);

        if(!data_select.contains("#ERR:"))
        {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

            for(int i =0;i<arrayJson.length();i++)
            {
                JSONObject rec = arrayJson.getJSONObject(i);
                // Each record becomes a CodiceDescrizione built from its codice and descrizione
                // fields.
                lista_tenorezucchero.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
            }
        }
        else
        {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
        }
    }

    /**
     * Validates the form and, if nothing blocks, creates the external documents and stores the
     * operation. Totals come from the three tables, and the load product and its data come from
     * the form fields. Blocking messages are collected and shown together. Otherwise, when the
     * server status is STARTED, one document is requested for the linked unload products and one
     * for a linked load product, each reference is kept in docsMX, and insert_update writes
     * everything. Any document error deletes the documents already created and stops.
     */
    public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException
    {
        // Cleared at every save, so a confirmation from an earlier attempt does not carry over.
        controlIfChangeDate = false;

        String prodotto1,prodotto2,prodotto3,prodotto4,prodotto5;
        prodotto1 = prodotto2 = prodotto3 = prodotto4 = prodotto5 = "";
        String titoloalcoltot1,titoloalcolpot1;
        String titoloalcoltot2,titoloalcoltot3,titoloalcoltot4,titoloalcoltot5;
        titoloalcoltot1 = titoloalcoltot2 = titoloalcoltot3 = titoloalcoltot4 = titoloalcoltot5 = "";
        String titoloalcolpot2,titoloalcolpot3,titoloalcolpot4,titoloalcolpot5;
        titoloalcolpot1 = titoloalcolpot2 = titoloalcolpot3 = titoloalcolpot4 = titoloalcolpot5 = "";
        String titoloalcoleff5,titoloalcoleff3;
        titoloalcoleff5 = titoloalcoleff3 = "";
        String perc_igp1,perc_igp2,perc_igp5,perc_igp3;
        perc_igp1 = perc_igp2 = perc_igp5 = perc_igp3 = "";
        String ente_cert1,num_prot1,data_ido1,ente_cert3,num_prot3,data_ido3;
        ente_cert1 = num_prot1 = data_ido1 = ente_cert3 = num_prot3 = data_ido3 = "";
        String note_,data_operazione,temp_double;
        note_ = data_operazione = temp_double = "";
        double qtaL1, qtaKg1, qtaL2, qtaKg2, qtaL3, qtaKg3, qtaL4, qtaKg4, qtaL5, qtaKg5;
        qtaKg1= qtaL1= qtaKg2= qtaL2= qtaKg3= qtaL3= qtaKg4= qtaL4= qtaKg5= qtaL5=0.0;
        String tenore_zucchero1,tenore_zucchero3,tenore_zucchero5,esonero_deroga;
        tenore_zucchero1= tenore_zucchero3= tenore_zucchero5= esonero_deroga = "";
        String  num_doc_giust, data_doc_giust;
        num_doc_giust = data_doc_giust = "";

        // Code of the load product. All other load data also comes from the form fields and the
        // combo box.
        prodotto3 = editText_prodotto3.getText().trim();

        note_ = note.getText().trim();

        titoloalcoltot3 = editText_titoloalcoltot3.getText().trim();
        titoloalcoleff3 = editText_titoloalcoleff3.getText().trim();
        perc_igp3 = editText_percigp3.getText().trim();

        CodiceDescrizione selectedTenore = cmbx_tenorezucchero3.getSelectionModel().getSelectedItem();
        // The null first entry, or no selection at all, leaves the sugar code empty.
        if (selectedTenore != null) tenore_zucchero3 = selectedTenore.getCodice();

        LocalDate selectedDate = dtp_data.getValue();
        // LocalDate.toString gives the yyyy-MM-dd form used in the SQL and for the external
        // documents.
        if (selectedDate != null) data_operazione = selectedDate.toString();

        // Totals per table. Example: two table1 rows of 100 L and 50 L give a qtaL1 of 150.0.
        // Further down, qtaL1 and qtaL3 must not be 0.
        for(int i=0;i<lista_1.size();i++)
        {
            qtaKg1 += lista_1.get(i).getColumn_qtaKg();
            qtaL1 += lista_1.get(i).getColumn_qtaL();
        }

        for(int i=0;i<lista_2.size();i++)
        {
            qtaKg2 += lista_2.get(i).getColumn_qtaKg();
            qtaL2 += lista_2.get(i).getColumn_qtaL();
        }

        for(int i=0;i<lista_3.size();i++)
        {
            qtaKg3 += lista_3.get(i).getColumn_qtaKg();
            qtaL3 += lista_3.get(i).getColumn_qtaL();
        }

        // Blocking messages in the order they are found; count is the next free slot.
        String campi_vuoti[] = new String[30];
        int count = 0;

        // Registry checks run for each table1 row. An empty code, certificate, oenological
        // practice or classification, or a physical state other than "1", each adds a message.
        // Rows of the second unload table are not checked here.
        for(int i = 0;i<table1.getItems().size();i++)
        {
            String prod = table1.getItems().get(i).getColumn_prodotto();
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prod);

            JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            String atto_cert = "";
            String classificazione = "";
            String codice_zona_viticola = "";
            String pratica_enologica = "";
            String stato_fisico = "";
            // If several registry records come back the last one wins. An empty array leaves every
            // field "", which adds the messages.
            for(int j = 0;j<arr.length();j++)
            {
                JSONObject obj = arr.getJSONObject(j);
                atto_cert = obj.getString("sian_atto_certificato");
                classificazione = obj.getString("sian_classificazione");
                codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                pratica_enologica = obj.getString("sian_pratiche_eno");
                stato_fisico = obj.getString("sian_cod_stato_fisico");
            }

            // An empty code is reported even though the registry lookup above already ran with it.
            if(prod.equals(""))
            {
                campi_vuoti[count] = "(Prodotto scarico)  Campo bloccante";
                count ++;
            }

            if(atto_cert.equals(""))
            {
                campi_vuoti[count] = "(Atto/Certificato scarico)  Campo bloccante";
                count ++;
            }

            if(pratica_enologica.equals(""))
            {
                campi_vuoti[count] = "(Pratica Enologica scarico)  Campo bloccante";
                count ++;
            }

            if(!stato_fisico.equals("1"))
            {
                campi_vuoti[count] = "(Stato Fisico scarico)  Campo bloccante";
                count ++;
            }

            if(classificazione.equals(""))
            {
                campi_vuoti[count] = "(Classificazione scarico)  Campo bloccante";
                count ++;
            }
        }


        // The load product must be filled in and pass the same registry checks, and its total
        // alcohol title must be set.
        if(prodotto3.equals(""))
        {
            campi_vuoti[count] = "(Prodotto Carico) Campo bloccante";
            count ++;
        }
        else
        {
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);

            JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            String atto_cert = "";
            String classificazione = "";
            String codice_zona_viticola = "";
            String pratica_enologica = "";
            String stato_fisico = "";
            for(int j = 0;j<arr.length();j++)
            {
                JSONObject obj = arr.getJSONObject(j);
                atto_cert = obj.getString("sian_atto_certificato");
                classificazione = obj.getString("sian_classificazione");
                codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                pratica_enologica = obj.getString("sian_pratiche_eno");
                stato_fisico = obj.getString("sian_cod_stato_fisico");
            }

            if(pratica_enologica.equals(""))
            {
                campi_vuoti[count] = "(Pratica Enologica carico)  Campo bloccante";
                count ++;
            }

            // Only the exact strings "" and "0.0" block here.
            if(titoloalcoltot3.equals("") || titoloalcoltot3.equals("0.0"))
            {
                campi_vuoti[count] = "(Titolo Alcol Tot carico)  Campo bloccante";
                count ++;
            }

            if(atto_cert.equals(""))
            {
                campi_vuoti[count] = "(Atto/Certificato carico)  Campo bloccante";
                count ++;
            }

            if(!stato_fisico.equals("1"))
            {
                campi_vuoti[count] = "(Stato Fisico carico)  Campo bloccante";
                count++;
            }

            if(classificazione.equals(""))
            {
                campi_vuoti[count] = "(Classificazione carico)  Campo bloccante";
                count ++;
            }
        }

        // When editing, an unticked SIAN box combined with a date different from the stored one
        // triggers a prompt for the word PROCEDI. Typing it sets controlIfChangeDate. Any other
        // answer, or a cancel, leaves the flag false and the save goes on.
        if(flag_modifica == true)
        {
            boolean checkSian = check_idSian.isSelected();
            boolean sameDate = FXMLDocumentController.util.checkIFSameDate(idRowSelected,data_operazione);

            if(checkSian == false && sameDate == false)
            {
                TextInputDialog passwordDialog = new TextInputDialog("");
                passwordDialog.setTitle("SICUREZZA");
                passwordDialog.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                passwordDialog.setContentText("Password (PROCEDI):");

                Optional<String> passwordResult = passwordDialog.showAndWait();

                if(passwordResult.isPresent() && passwordResult.get().trim().trim().equals("PROCEDI"))
                {
                    controlIfChangeDate = true;
                }
            }
        }

        HashMap parameters = FXMLDocumentController.util.getParameters();

        String MEXAL_COLLEGAMENTO = parameters.get("MEXAL_COLLEGAMENTO").toString();
        String MEXAL_PRODOTTO_CONF = parameters.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String MEXAL_PRODUZIONE = parameters.get("MEXAL_PRODUZIONE").toString();
        boolean GESTIONE_VASCHE = (boolean) parameters.get("GESTIONE_VASCHE");

        String resulT = "";

        // A zero total in the first unload table or in the load table blocks the save; the second
        // unload table may stay empty.
        if(qtaL1 == 0.0)
        {
            campi_vuoti[count] = "(Qta Scarico) campo bloccante ";
            count ++;
        }

        if(qtaL3 == 0.0)
        {
            campi_vuoti[count] = "(Qta Carico) campo bloccante ";
            count ++;
        }


        // A message in slot 0 means at least one was added. All messages are then shown joined by
        // CRLF, and nothing is saved.
        if(campi_vuoti[0] != null)
        {
            StringBuilder builder = new StringBuilder();

            for (String s : campi_vuoti)
            {
                if (s != null)
                    builder.append(s + "\r\n");
            }

            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
            return;
        }

        String ret = "";
        resulT = "";
        // A fresh list for each save, so insert_update sees only the documents of this attempt.
        docsMX = new ArrayList<>();
        List<String> prodotto = new ArrayList<>();
        List<Double> qta = new ArrayList<>();
        List<String> lotto = new ArrayList<>();
        List<Double> lotto_qta = new ArrayList<>();
        int collegato;

        // Nothing is created or stored unless the server answers exactly "STARTED" to this status
        // request.
        String shakeron = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,"mdsZAPPER#@STATUS");
        if(shakeron.equals("STARTED"))
        {
            prodotto.clear();
            qta.clear();
            lotto.clear();
            lotto_qta.clear();

            // Each unload row whose product the server's article check reports as linked (a number
            // above 0) goes into one unload document with its kilograms. An "#ERR:" reply stops
            // before anything is created.
            for(int i = 0;i<table1.getItems().size();i++)
            {
                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(table1.getItems().get(i).getColumn_prodotto());
                if (resulT.contains("#ERR:"))
                {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                    return;
                }
                // The reply must parse as an int; a value of 0 leaves the row out of the document.
                collegato = Integer.parseInt(resulT);

                if(collegato > 0)
                {
                    prodotto.add(table1.getItems().get(i).getColumn_prodotto());
                    qta.add(table1.getItems().get(i).getColumn_qtaKg());
                    lotto.add("");
                    lotto_qta.add(0d);
                }
            }

            // Rows of the second unload table join the same unload document.
            for(int i = 0; i < table_scaricoS2_frab.getItems().size(); i++)
            {
                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(table_scaricoS2_frab.getItems().get(i).getColumn_prodotto());
                if (resulT.contains("#ERR:"))
                {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                    return;
                }
                collegato = Integer.parseInt(resulT);
                if(collegato > 0)
                {
                    prodotto.add(table_scaricoS2_frab.getItems().get(i).getColumn_prodotto());
                    qta.add(table_scaricoS2_frab.getItems().get(i).getColumn_qtaKg());
                    lotto.add("");
                    lotto_qta.add(0d);
                }
            }

            if(prodotto.size() > 0)
            {
                // One unload document covers all linked products of both tables. idRowSelected is
                // passed along and is 0 for a new operation.
                ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "FRAB", lotto, lotto_qta, idRowSelected);
                // On "#ERR" every reference in docsMX is deleted; at this first document the list
                // holds no entry yet.
                if(ret.contains("#ERR"))
                {
                    // delete the Mexal documents already created ("serie|seq|prot|yyyyMMdd")
                    for(int i=0;i<docsMX.size();i++)
                    {
                        String serie[] = new String[1];
                        int seq[] = new int[1];
                        int prot[] = new int[1];
                        String dat[] = new String[1];
                        String cli[] = new String[1];
                        // Each reference is split on '|'. Field 0 is passed as it is, fields 1 and
                        // 2 are parsed as doubles and floored, and the first eight characters of
                        // field 3 become year-month-day joined by dashes. Example: "12.0" gives
                        // 12.
                        String row_exp[] = docsMX.get(i).trim().split("\\|");
                        serie[0]=row_exp[0];
                        double select = Double.parseDouble(row_exp[1]);
                        seq[0] = (int) Math.floor(select);
                        select = Double.parseDouble(row_exp[2]);
                        prot[0] = (int) Math.floor(select);
                        String anno,mese,gg;
                        anno = row_exp[3].substring(0,4);
                        mese = row_exp[3].substring(4,6);
                        gg = row_exp[3].substring(6,8);
                        dat[0] = anno + "-" + mese + "-" + gg;
                        cli[0] = "";

                        FXMLDocumentController.sk1Comm.deleteDocMexal(serie, seq, prot, dat, cli);
                    }
                    // A reply that mentions "Documento" gets an extra line asking the user to
                    // close the document left open and confirm again.
                    if(ret.contains("Documento"))
                    {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                        return;
                    }
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                    return;
                }
                else
                    docsMX.add(ret);
            }

            // The lists are emptied so the load document carries only the load product.
            prodotto.clear();
            qta.clear();
            lotto.clear();
            lotto_qta.clear();

            resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto3);
            if (resulT.contains("#ERR:"))
            {
                // Deletes the unload document created above before stopping.
                for(int i=0;i<docsMX.size();i++){
                    String[] h = docsMX.get(i).split("\\|");
                    FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                            new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
                }
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                return;
            }
            // A value of 0 leaves the load product out, and then no load document is created.
            collegato = Integer.parseInt(resulT);

            if(collegato > 0)
            {
                prodotto.add(prodotto3);
                // The load document carries the load table's kilogram total.
                qta.add(qtaKg3);
                lotto.add("");
                lotto_qta.add(0d);
            }

            if(prodotto.size() > 0)
            {
                // Second document, for the load. A failure deletes every reference in docsMX,
                // including the unload document.
                ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR", "FRAB", lotto, lotto_qta, idRowSelected);
                if(ret.contains("#ERR"))
                {
                    for(int i=0;i<docsMX.size();i++)
                    {
                        String serie[] = new String[1];
                        int seq[] = new int[1];
                        int prot[] = new int[1];
                        String dat[] = new String[1];
                        String cli[] = new String[1];
                        String row_exp[] = docsMX.get(i).toString().split("\\|");
                        serie[0]=row_exp[0];
                        double selectDouble = Double.parseDouble(row_exp[1]);
                        seq[0] = (int) Math.floor(selectDouble);
                        selectDouble = Double.parseDouble(row_exp[2]);
                        prot[0] = (int) Math.floor(selectDouble);
                        String anno,mese,gg;
                        anno = row_exp[3].substring(0,4);
                        mese = row_exp[3].substring(4,6);
                        gg = row_exp[3].substring(6,8);
                        dat[0] = anno + "-" + mese + "-" + gg;
                        cli[0] = "";

                        FXMLDocumentController.sk1Comm.deleteDocMexal(serie, seq, prot, dat, cli);
                    }
                    if(ret.contains("Documento"))
                    {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                        return;
                    }
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ret);
                    return;
                }
                else
                    docsMX.add(ret);
            }

            // Hands the three totals and the load data to insert_update, which builds and sends
            // the SQL. titoloalcolpot3 is still "" at this point.
            insert_update(data_operazione, prodotto3, qtaKg1, qtaL1
                    , qtaKg2, qtaL2
                    , qtaKg3, qtaL3
                    , perc_igp3, titoloalcoltot3, titoloalcolpot3, titoloalcoleff3, tenore_zucchero3, note_);
        }
        else
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
    }


    /**
     * Clears the form for a new operation. It empties the text fields, sets the date to today,
     * puts flag_modifica and idRowSelected back to their defaults, empties the three tables, and
     * selects the sugar combo's null first entry. Once the tables show lista_1 to lista_3,
     * clearing their items empties those lists too. The SIAN controls are left to clearCampi.
     */
    public void resetta()
    {
        note.setText("");

        // Setting "" reaches the product listener, which ignores empty text.
        editText_prodotto3.setText("");
        editText_prodottodescr3.setText("");
        editText_percigp3.setText("");

        editText_titoloalcoltot3.setText("");
        editText_titoloalcoleff3.setText("");

        flag_modifica = false;

        dtp_data.setValue(LocalDate.now());
        idRowSelected = 0;

        table1.getItems().clear();
        table_scaricoS2_frab.getItems().clear();
        table_caricoC_frab.getItems().clear();

        cmbx_tenorezucchero3.getSelectionModel().selectFirst();
    }


    // Escapes a value for use inside a quoted SQL string literal.
    private static String sqlString(String value){
        // Backslashes are doubled first, then single quotes. Example: d'a\b becomes d''a\\b.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // Loads the operation with the given id into the form and fills the three movement tables.
    public void modifica (int rowID) throws JSONException{
        // Loads operation rowID into the form. A first query reads its SIAN id and date, and a
        // second joins every movement with the product registry for the current company context.
        // Unload movements with state B fill table1 and those with state I1 fill the second table,
        // each giving one row per linked vessel or one product row. The load movement with state F
        // fills the load fields and table. flag_modifica becomes true only after every row has
        // been read.
        try {            
            HashMap parameters = FXMLDocumentController.util.getParameters();
            parameters.get("MEXAL_COLLEGAMENTO").toString();
            parameters.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
            parameters.get("MEXAL_PRODUZIONE").toString();
            boolean GESTIONE_VASCHE = ((Boolean) parameters.get("GESTIONE_VASCHE")).booleanValue();
            // resetta sets idRowSelected to 0 and clears the tables, so rowID is stored right
            // after it.
            resetta();
            
            
            idRowSelected=rowID;
            List<String> tipoSQL=new ArrayList<String>();
            List<String> strSQL=new ArrayList<String>();
            List<Integer> lenghtBidimensionalArray=new ArrayList<Integer>();
            List<Boolean> lastID=new ArrayList<Boolean>();
            String str="";
            String data_select="";
            String[][] tipo_ins=null;
            String[][] valore_ins=null;
            String ente_cert_vecchio="";
            String ente_cert="";
            lastID.add(false);
            String data_ido_vecchio="";
            int id_sian=0;
            String data_sian="";
            lastID.add(false);
            tipoSQL.add("select");
            // The IF turns a stored zero date into SQL NULL.
            strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id="+idRowSelected+"");
            str=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
            data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(
                    FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);                            
            if(!data_select.contains("#ERR:")){
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for(int i=0;i<arrayJson.length();i++){
                JSONObject rec=arrayJson.getJSONObject(i);
                            id_sian=rec.getInt("invio_sian_id");
                            data_sian=rec.getString("invio_sian_data");
                }
                // the SIAN check is selected only when the operation has a real send date
                if(id_sian>0) {  
                    label_Sian.setVisible(true);
                    check_idSian.setVisible(true);      
                    check_idSian.setText(id_sian+"");
                    // The box is ticked only when the date is not "", not "0000-00-00" and not the
                    // text "null"; every other case leaves it unticked.
                    if(!data_sian.equals("")){
                                    if(!data_sian.equals("0000-00-00")){
                                        if(data_sian.equals("null")) check_idSian.setSelected(false);
                                        else check_idSian.setSelected(true);
                                    }else check_idSian.setSelected(false);
                    }else check_idSian.setSelected(false);
                }else{
                    check_idSian.setSelected(false);
                    check_idSian.setText(0+"");        
                    label_Sian.setVisible(false);
                    check_idSian.setVisible(false);
                }
                tipoSQL = new ArrayList<>();
                strSQL=new ArrayList<String>();
                lenghtBidimensionalArray=new ArrayList<Integer>();
                lastID=new ArrayList<Boolean>();
                lastID.add(false);
                tipoSQL.add("select");
                // Returns one row per movement of the operation, with registry, sugar and
                // exemption descriptions. The WHERE limits the registry match to the current
                // company, sub-company, ICQRF and client.
                strSQL.add("SELECT h.descrizione AS descr_cod_esonero_deroga,f.DESCRIZIONE AS descr_tenore_zucchero,z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,b.tenore_zucchero,z.sian_massa_volumica,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,z.descrizione,b.cod_stato_fisico,z.codice,b.id,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume FROM c_operazioni AS a LEFT JOIN c_movimenti AS b ON b.id_oper=a.id LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf LEFT JOIN sian_t_tenore_zuccheri AS f ON b.tenore_zucchero=f.CODICE LEFT JOIN sian_t_causale_obbligo_deroga AS h ON a.cod_esonero_deroga=h.codice WHERE a.id="+idRowSelected+" AND z.azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' "
                   + "AND z.sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' "
                   + "AND z.icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' "
                   + "AND z.cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"'");
                str=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
                data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(
                        FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);                            
                if(!data_select.contains("#ERR:")){
                    JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);  
                    String tipo_mov="",cod_stato_fisico="",num_prot="";
                    int id_mov=0;
                    String prodotto_selezionato="";
                    String tipovino_car="";
                    String prod_stato="";
                    String descrizione_movimento="";
                    String percigp="",titolo_alcol_tot="",titolo_alcol_pot="",titolo_alcol_eff="";
                    String data_ido="",note="",prodottoMexal="";
                    double qta_mov=0,litri=0;
                    String prodottoS="";
                    String esonero_deroga="",tenore_zucchero="",descr_tenore_zucchero="",prodottodescr="",data_documento_giust="",num_doc_giust=""
                            ,cod_prod_mx="",atto_cert="",data_oper="",descr_esonero="";
                    double massa=0;
                    int ls=0;                    
                    // Labelled so the vessel branches can skip to the next movement once their
                    // vessel rows are added.
                    rowLoop:  for(int i=0;i<arrayJson1.length();i++){
                        try{
                            JSONObject rec=arrayJson1.getJSONObject(i);
                            tipo_mov=rec.getString("tipo_mov");
                            prod_stato=rec.getString("prod_stato");
                            descrizione_movimento=rec.getString("descrizione");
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
                            // The text "null" is removed, so the stock filter below compares
                            // against an empty string in that case.
                            data_ido=rec.getString("data_ido").replace("null", "");
                            data_oper=rec.getString("data_oper");
                            percigp=rec.getString("perc_igp");
                            prodotto_selezionato=rec.getString("cod_tipo_vino");
                            prodottodescr=rec.getString("descrizione");
                            // Only products in kg turn litres into kg through the density, as the entry handlers do.
                            massa=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto_selezionato)).toLowerCase().equals("kg") ? rec.getDouble("sian_massa_volumica") : 0;
                            tenore_zucchero=rec.getString("tenore_zucchero");
                            descr_tenore_zucchero=rec.getString("descr_tenore_zucchero");
                            esonero_deroga=rec.getString("cod_esonero_deroga");
                            descr_esonero=rec.getString("descr_cod_esonero_deroga");
                            data_documento_giust=rec.getString("data_doc_giustificativo").replace("null", "");
                            num_doc_giust=rec.getString("numero_doc_giustificativo").replace("null", "");
                            note=rec.getString("note").replace("null", "");
                            // The note and date come from the operation, so every movement row
                            // sets the same values.
                            this.note.setText(note);
                            if(!data_oper.equals("")){                            
                                dtp_data.setValue(LocalDate.parse(data_oper));
                            }                            
                            // Unload movements with state B go to table1.
                            if(tipo_mov.equals("S") && (prod_stato.equals("B"))){                            
                                tipoSQL = new ArrayList<>();
                                strSQL=new ArrayList<String>();
                                lastID=new ArrayList<Boolean>();
                                lastID.add(false);
                                double qta=0.0;
                                // Reads the vessels linked to this movement, with their stored
                                // quantity and SIAN flag.
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov="+id_mov+" "
                                            +"GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                tipoSQL.add("select");
                                String strJson=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
                                data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(
                                        FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);            
                                if(!data_select.contains("#ERR:")){                                    
                                    qta=0.0;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    if(arrayo.length()>0){                                
                                        for(int k=0;k<arrayo.length();k++){                                    
                                            try{
                                                JSONObject recr;
                                                recr = arrayo.getJSONObject(k);  
                                                // Unload quantities are stored as negative numbers,
                                                // so negating them shows them as positive. Example:
                                                // a stored -250 becomes 250 L.
                                                qta=recr.getDouble("qta_mov")*-1;
                                                int id= recr.getInt("id");
                                                JSONArray array = null;
                                                // Under vessel management, group vessels are matched
                                                // by product and certificate data as well as id, and
                                                // single vessels by id alone. Without vessel
                                                // management only the id is used.
                                                if(GESTIONE_VASCHE) array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+sqlString(prodotto_selezionato)+"' AND num_prot_ido='"+ sqlString(num_prot) + "' AND ente_cert='"+ sqlString(ente_cert) +"' AND data_ido='" + sqlString(data_ido) + "' AND id="+id+" AND flg_gruppo='1') OR ("
                                                    + "id="+id+" AND flg_gruppo='0') "                                                            
                                                            +" GROUP BY id ");
                                                else array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id ");
                                                // Capacity comes from the vessel record and becomes
                                                // the row's last argument.
                                                double capacita= recr.getDouble("capacita");                                                                    
                                                double giacenza=0,residuo=0;
                                                // The last stock record wins; giacenza and residuo
                                                // are rounded to three decimals.
                                                for(int j=0;j<array.length();j++){
                                                    JSONObject recd = array.getJSONObject(j);
                                                    recd.getInt("id");
                                                    giacenza=FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                    residuo=FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                                }
                                                boolean relbool=false;
                                                // A flg_invio_sian of 1 ticks the row's invio box.
                                                if(recr.getInt("flg_invio_sian")==1) relbool=true;
                                                double kg=0;
                                                // Density converts litres to kg only for a kg product
                                                // when it lies strictly between 0 and 99. For example, 100 L at
                                                // 0.99 gives 99 kg. A density of 0 or below, or of
                                                // 99 or above, copies the litres unchanged, because
                                                // each else belongs to the if just before it.
                                                if(massa>0) if(massa<99) kg=FXMLDocumentController.util.MyMathRound(qta*massa, 3);
                                                else kg=qta;
                                                else kg=qta;
                                                double L=qta;                                                        
                                                // Rounding up applies only to the derived kilograms,
                                                // as in the edit handlers.
                                                boolean KG_ROUNDUP = ((Boolean) parameters.get("KG_ROUNDUP")).booleanValue();
                                                if(KG_ROUNDUP) kg=FXMLDocumentController.util.RoundUpCeiling(kg);
                                                // The row id is the vessel id, which insert_update
                                                // later writes as the vessel of the new vessel
                                                // movement.
                                                lista_1.add(new ColumnTablePoolCompleta(id,prodotto_selezionato,prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"),giacenza,residuo,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx
                                                    ,"","",0,"","","","","","","","","",capacita));
                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
                                                                ex.toString());
                                                return;
                                            }
                                        }                            
                                        // the product row is added only when no vessel is linked to the movement
                                        continue rowLoop;
                                    }
                                    // With no vessel linked, the row is keyed by the movement id
                                    // instead of a vessel id.
                                    qta=qta_mov*-1;
                                    litri=litri*-1;
                                    // The stock shown is the product's litres, the last record
                                    // winning.
                                    JSONArray ar=FXMLDocumentController.ricerca.giacenzaVino(prodotto_selezionato,"","");
                                       double giacenza_back=0;                               
                                       for(int j=0;j<ar.length();j++){
                                                JSONObject obj = ar.getJSONObject(j);
                                                giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                       }
                                       // qta and litri are negated above, so this product row
                                       // shows the stored kg and litres as positive values.
                                       lista_1.add(new ColumnTablePoolCompleta(id_mov,prodotto_selezionato,prodottodescr,"","",giacenza_back,0,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(litri,3),FXMLDocumentController.util.MyMathRound(qta,3),false,"","",null,null,cod_prod_mx
                                                        ,"","",0,"","","","","","","","","",0));
                                }
                            }else if(tipo_mov.equals("S") && (prod_stato.equals("I1"))){
                                // Unload movements with state I1 go to the second table; the
                                // group-vessel filter here leaves out the certificate fields.
                                tipoSQL = new ArrayList<>();
                                strSQL=new ArrayList<String>();
                                lastID=new ArrayList<Boolean>();
                                lastID.add(false);
                                double qta=0.0;
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov="+id_mov+" "
                                            +"GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                tipoSQL.add("select");
                                String strJson=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
                                data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(
                                        FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);            
                                if(!data_select.contains("#ERR:")){                                    
                                    qta=0.0;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    if(arrayo.length()>0){                                
                                        for(int k=0;k<arrayo.length();k++){                                    
                                            try{
                                                JSONObject recr;
                                                recr = arrayo.getJSONObject(k);  
                                                // Negated as in the state B branch, so a stored -80
                                                // shows as 80.
                                                qta=recr.getDouble("qta_mov")*-1;
                                                int id= recr.getInt("id");
                                                JSONArray array = null;
                                                if(GESTIONE_VASCHE) array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+sqlString(prodotto_selezionato)+"' AND id="+id+" AND flg_gruppo='1') OR ("
                                                    + "id="+id+" AND flg_gruppo='0') "                                                            
                                                            +" GROUP BY id ");
                                                else array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id ");
                                                double capacita= recr.getDouble("capacita");                                                                    
                                                double giacenza=0,residuo=0;
                                                for(int j=0;j<array.length();j++){
                                                    JSONObject recd = array.getJSONObject(j);
                                                    recd.getInt("id");
                                                    giacenza=FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                    residuo=FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                                }
                                                boolean relbool=false;
                                                if(recr.getInt("flg_invio_sian")==1) relbool=true;
                                                double kg=0;
                                                if(massa>0) if(massa<99) kg=FXMLDocumentController.util.MyMathRound(qta*massa, 3);
                                                else kg=qta;
                                                else kg=qta;
                                                double L=qta;                                                        
                                                boolean KG_ROUNDUP = ((Boolean) parameters.get("KG_ROUNDUP")).booleanValue();
                                                if(KG_ROUNDUP) kg=FXMLDocumentController.util.RoundUpCeiling(kg);
                                                // Same row layout as the table1 rows, with the
                                                // vessel id first.
                                                lista_2.add(new ColumnTablePoolCompleta(id,prodotto_selezionato,prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"),giacenza,residuo,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx
                                                    ,"","",0,"","","","","","","","","",capacita));
                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
                                                                ex.toString());
                                                return;
                                            }
                                        }                            
                                        // the product row is added only when no vessel is linked to the movement
                                        continue rowLoop;
                                    }
                                    // The unload branches negate the movement quantity and litres
                                    // for the product row. The F branch passes litres as stored.
                                    qta=qta_mov*-1;
                                    litri=litri*-1;
                                       JSONArray ar=FXMLDocumentController.ricerca.giacenzaVino(prodotto_selezionato,"","");
                                       double giacenza_back=0;                               
                                       for(int j=0;j<ar.length();j++){
                                                JSONObject obj = ar.getJSONObject(j);
                                                giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                       }
                                       lista_2.add(new ColumnTablePoolCompleta(id_mov,prodotto_selezionato,prodottodescr,"","",giacenza_back,0,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(litri,3),FXMLDocumentController.util.MyMathRound(qta,3),false,"","",null,null,cod_prod_mx
                                                        ,"","",0,"","","","","","","","","",0));
                                }
                            }else if(tipo_mov.equals("C") && (prod_stato.equals("F"))){                            
                                // A load movement with state F fills the load fields. setText
                                // passes through the product listener, which opens the search only
                                // if the code is one character long.
                                editText_prodotto3.setText(prodotto_selezionato);                                
                                editText_prodottodescr3.setText(descrizione_movimento);                                
                                editText_titoloalcoltot3.setText(titolo_alcol_tot);
                                editText_titoloalcoleff3.setText(titolo_alcol_eff);
                                editText_percigp3.setText(percigp);
                                // The combo selection is a new object built from the stored code
                                // and description.
                                CodiceDescrizione ert=new CodiceDescrizione(tenore_zucchero, descr_tenore_zucchero.replace("null", ""));
                                if(ert!=null) cmbx_tenorezucchero3.getSelectionModel().select(ert);
                                else cmbx_tenorezucchero3.getSelectionModel().selectFirst();
                                tipoSQL = new ArrayList<>();
                                strSQL=new ArrayList<String>();
                                lastID=new ArrayList<Boolean>();
                                lastID.add(false);
                                double qta=0.0;
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov="+id_mov+" "
                                            +"GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                tipoSQL.add("select");
                                String strJson=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
                                data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(
                                        FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);            
                                if(!data_select.contains("#ERR:")){                                    
                                    qta=0.0;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    // The load table is cleared before its vessels are added.
                                    lista_3.clear();
                                    if(arrayo.length()>0){                                
                                        for(int k=0;k<arrayo.length();k++){                                    
                                            try{
                                                JSONObject recr;
                                                recr = arrayo.getJSONObject(k);  
                                                // Load quantities are stored as positive numbers and
                                                // shown as they are.
                                                qta=recr.getDouble("qta_mov");
                                                int id= recr.getInt("id");
                                                JSONArray array = null;
                                                // Same stock lookup as in the state B branch.
                                                if(GESTIONE_VASCHE) array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+sqlString(prodotto_selezionato)+"' AND num_prot_ido='"+ sqlString(num_prot) + "' AND ente_cert='"+ sqlString(ente_cert) +"' AND data_ido='" + sqlString(data_ido) + "' AND id="+id+" AND flg_gruppo='1') OR ("
                                                    + "id="+id+" AND flg_gruppo='0') "                                                            
                                                            +" GROUP BY id ");
                                                else array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id ");
                                                double capacita= recr.getDouble("capacita");                                                                    
                                                double giacenza=0,residuo=0;
                                                for(int j=0;j<array.length();j++){
                                                    JSONObject recd = array.getJSONObject(j);
                                                    giacenza=FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                    residuo=FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                                }
                                                boolean relbool=false;
                                                if(recr.getInt("flg_invio_sian")==1) relbool=true;
                                                double kg=0;
                                                if(massa>0) if(massa<99) kg=FXMLDocumentController.util.MyMathRound(qta*massa, 3);
                                                else kg=qta;
                                                else kg=qta;
                                                double L=qta;                                                        
                                                boolean KG_ROUNDUP = ((Boolean) parameters.get("KG_ROUNDUP")).booleanValue();
                                                if(KG_ROUNDUP) kg=FXMLDocumentController.util.RoundUpCeiling(kg);
                                                lista_3.add(new ColumnTablePoolCompleta(id,prodotto_selezionato,prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"),giacenza,residuo,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx
                                                    ,"","",0,"","","","","","","","","",capacita));
                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
                                                                ex.toString());
                                                return;
                                            }
                                        }                            
                                        // the product row is added only when no vessel is linked to the movement
                                        continue rowLoop;
                                    }
                                    // For a load row without a vessel, the stock is the product's
                                    // litres.
                                    JSONArray ar=FXMLDocumentController.ricerca.giacenzaVino(prodotto_selezionato,"","");
                                       double giacenza_back=0;                               
                                       for(int j=0;j<ar.length();j++){
                                                JSONObject obj = ar.getJSONObject(j);
                                                giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                       }
                                       // Without a vessel, the quantity and litres are shown as
                                       // stored, not negated.
                                       qta=qta_mov;
                                       lista_3.add(new ColumnTablePoolCompleta(id_mov,prodotto_selezionato,prodottodescr,"","",giacenza_back,0,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(litri,3),FXMLDocumentController.util.MyMathRound(qta,3),false,"","",null,null,cod_prod_mx
                                                        ,"","",0,"","","","","","","","","",0));
                                }
                            }                            
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;   
                        }
                    }
                    // Binds the three lists once all movements have been read.
                    table1.setItems(lista_1);
                    table_caricoC_frab.setItems(lista_3);
                    table_scaricoS2_frab.setItems(lista_2);
                    // Any early return above leaves flag_modifica false, as resetta set it. A
                    // following save then inserts a new operation instead of replacing this one.
                    flag_modifica=true;
                }else{
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
                            data_select);
                    return;
                }
            }else{
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
                            data_select);
                return; 
            }
        }catch (IOException | URISyntaxException | JSONException ex) {             
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
            return;   
        }
    }

        
     
    public void insert_update(String data_operazione, String prodotto3, 
            double qtaKg1, double qtaL1, double qtaKg2, double qtaL2, 
            double qtaKg3, double qtaL3, 
            String percigp3, String titoloalcoltot3, String titoloalcolpot3, String titoloalcoleff3, 
            String tenore_zucchero3, String note) {
        try {
            int iterator = 0;
            double qtaL = 0d;
            HashMap mapParams = FXMLDocumentController.util.getParameters();
            boolean INVIO_VASI_PRODOTTO = Boolean.parseBoolean(mapParams.get("SIAN_INVIO_VASI").toString());

            double qtaKg = 0d;
         
            String num_protC = "";
            String data_idoC = "";
            String ente_certC = "";
           List<String> tipoSQL = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
        
            String str = "";
            String data_select = "";
            String[][] tipo_ins = null;
            String[][] valore = null;
            int size1 = table1.getItems().size(); //c_movimenti
            int size2 = table_scaricoS2_frab.getItems().size(); //c_movimenti
            int size3 = table_caricoC_frab.getItems().size(); //c_movimenti
            // Fixed slots for the operation insert and SET @id_oper, plus one for the DELETE when
            // editing.
            int mo = 2;
            if(flag_modifica)mo = 3;
            int idsi = 0;
            // One more slot when check_idSian holds a positive id, for the UPDATE near the end.
            if(Integer.parseInt(check_idSian.getText()) > 0){
              idsi = 1;  
            }
            int mas1 = 0;
            int mas2 = 0;
            int mas3 = 0;
            int mas4 = 0;
            int mas5 = 0;
            String stato_fisico = "";
            String categoria = "";
            String um = "";
            String sian = "";
            JSONArray ar = null;
            double massa = 0d;
            double volume_nominale = 0d;
            // Unload rows of measurable products (litres, or kg with a positive density) take
            // three slots: the movement, SET @id_mov, and the vessel movement. Other rows take
            // two. Example: two litre rows and one other row give mas1 = 3 + 3 + 2 = 8.
            for(int i=0;i<size1;i++){
                String prodotto = table1.getItems().get(i).getColumn_prodotto();
                 categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa = 0d;
                volume_nominale = 0d;
                for(int j=0;j<ar.length();j++){
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                    
                }
               
                if((massa > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l"))){
                    mas1 = mas1 + 3; //scarico per ogni prodotto ripartito
                }else  mas1 = mas1 + 2; //scarico solo kg
            }
            for(int i=0;i<size2;i++){
                String prodotto = table_scaricoS2_frab.getItems().get(i).getColumn_prodotto();
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa = 0d;
                volume_nominale = 0d;
                for(int j=0;j<ar.length();j++){
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }
                // Same slot rule for the second unload table.
                if((massa > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l"))){
                    mas2 = mas2 + 3; //scarico per ogni prodotto ripartito
                }else  mas2 = mas2 + 2; //scarico solo kg
            }
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0d;
            volume_nominale = 0d;
            for(int j=0;j<ar.length();j++){
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            // The load always takes its movement, SET @id_mov, and one vessel movement per load
            // row, whatever the unit.
            if((massa > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l"))){
                mas3 = mas3 + 2 + size3; //carico piu' una riga per ogni vaso
            }else  mas3 = mas3 + 2 + size3; //carico solo kg, piu' una riga per ogni vaso
            
            // Example: editing (3), two documents, a SIAN id (1), a mas1 of 8, a mas2 of 0, and a
            // load with two vessels (4) give 18 rows of 35 columns.
            int towt = mo+docsMX.size()+idsi+mas1+mas2+mas3;
            tipo_ins = new String[towt][35];
            valore = new String[towt][35];
            
            //DELETE MODIFICA
            if(flag_modifica){
                //ELIMINA OPERAZIONE
                strSQL.add("DELETE FROM c_operazioni WHERE id="+idRowSelected);
                // The old operation is removed first, and the rest of the batch inserts it again
                // as a new record.
                tipoSQL.add("delete");
                lastID.add(false);
                
                // A statement with no bound values gets an empty row and length 0, which keeps
                // tipo_ins and valore aligned with strSQL.
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                lenghtBidimensionalArray.add(0);
                iterator = iterator + 1;
            }
                // insert_c_operazioni prepares the operation insert in sqlUtil's lists. They are
                // copied right after the call, so each copy holds what this call prepared.
                FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,
                    FXMLDocumentController.GLOBAL_ICQRF,"FR", data_operazione, "0", "", "", 
                        "", "", "", "", "", "", "", "",
                        "", "", "", "", "", "", 
                        "", "", "", "", 
                        "0",  FXMLDocumentController.GLOBAL_CODCOMM, "", note, "1", "", "", "", "0");
                    
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator = iterator + 1;
                
                lastID.add(false);
                tipoSQL.add("insert");
                // Captures the new operation id. Every later statement refers to @id_oper, so this
                // must directly follow the operation insert.
                strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
                
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator = iterator + 1;
                String cod_prod_mx = "";
                //SCARICO1
                for(int i=0;i<size1;i++){
                    // An exact "#ERR" reply ends the method before anything is sent.
                    String res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(table1.getItems().get(i).getColumn_prodotto());
                    if(res.equals("#ERR")){
                        return;
                    } else cod_prod_mx= res;
                    stato_fisico = "";
                    String prodotto = table1.getItems().get(i).getColumn_prodotto();
                    
                    categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                    um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    sian = FXMLDocumentController.ricerca.getSianAnaProdotto(table1.getItems().get(i).getColumn_prodotto());
                    ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    massa = 0d;
                    for(int j=0;j<ar.length();j++){
                        JSONObject obj = ar.getJSONObject(j);
                        stato_fisico = obj.getString("sian_cod_stato_fisico");
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                
                    // The sugar code comes from the row's own field and is empty when the row
                    // holds none.
                    String tenore = "";
                    if(table1.getItems().get(i).getColumn_tenorezucchero()!=null){
                        tenore = table1.getItems().get(i).getColumn_tenorezucchero().getCodice();
                    }
                    // Unload movement of type S and state B, with negated kilograms and litres.
                    // Example: 150 kg becomes "-150.0".
                    FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,
                        "@id_oper", "S", prodotto, "", 
                                "", "", "0",
                            (-1*table1.getItems().get(i).getColumn_qtaKg())+"", 
                                (-1*table1.getItems().get(i).getColumn_qtaL())+"", 
                                    "1", FXMLDocumentController.GLOBAL_ICQRF, "B", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", 
                       table1.getItems().get(i).getColumn_percigp(), 
                       table1.getItems().get(i).getColumn_titoloalcoltot(),
                       table1.getItems().get(i).getColumn_titoloalcolpot(), 
                       table1.getItems().get(i).getColumn_titoloalcoleff(), 
                       tenore, "", "", "", "", "");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator = iterator + 1;
                    
                    lastID.add(false);
                    tipoSQL.add("insert");
                    // Captures the movement id so the vessel movement below can refer to it.
                    strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                    
                    lenghtBidimensionalArray.add(0);
                    tipo_ins[iterator][0] = "";
                    valore[iterator][0] = "";
                    iterator = iterator + 1;
                   
                    // Vessel movements for table1 always carry flg_invio 1.
                    int flg_invio = 1;
                    // Only measurable products get a vessel movement, which uses the row id as the
                    // vessel and the negated litres.
                    if(um.toLowerCase().equals("l") || 
                            (um.toLowerCase().equals("kg") && massa > 0 )){
                              FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,
                                "@id_mov", table1.getItems().get(i).getColumn_id()+"", "0", "FR", 
                                        prodotto, -1*table1.getItems().get(i).getColumn_qtaL()+"",
                                        FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio+"");
                             strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                            
                            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

                            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                            iterator = iterator + 1;
                        
                    }
                }
                        
                //SCARICOSIAN
                for(int i=0;i<size2;i++){
                    
                    cod_prod_mx= "";
                    
                    String prodotto = table_scaricoS2_frab.getItems().get(i).getColumn_prodotto();
                    
                    // The text "null" is removed, so a missing code becomes "".
                    String res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto).replace("null", "");
                    if(res.equals("#ERR")){
                        return;
                    }else cod_prod_mx= res;
                    stato_fisico = "";
                    categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                    um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    sian = FXMLDocumentController.ricerca.getSianAnaProdotto(table_scaricoS2_frab.getItems().get(i).getColumn_prodotto());
                    ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    massa = 0d;
                    for(int j=0;j<ar.length();j++){
                        JSONObject obj = ar.getJSONObject(j);
                        stato_fisico = obj.getString("sian_cod_stato_fisico");
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                    String tenore = "";
                    if(table_scaricoS2_frab.getItems().get(i).getColumn_tenorezucchero()!=null){
                        tenore = table_scaricoS2_frab.getItems().get(i).getColumn_tenorezucchero().getCodice();
                    }
                    
                    
                    // Movements from the second table take state I1 and the registry's physical
                    // state, instead of a fixed "1".
                    FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ,
                            "@id_oper", "S", prodotto, "", "", 
                            "", "0", (-1*table_scaricoS2_frab.getItems().get(i).getColumn_qtaKg())+"", 
                            (-1*table_scaricoS2_frab.getItems().get(i).getColumn_qtaL())+"", 
                            stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "I1", "0", 
                                FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", 
                            table_scaricoS2_frab.getItems().get(i).getColumn_percigp(), 
                            table_scaricoS2_frab.getItems().get(i).getColumn_titoloalcoltot(), 
                            table_scaricoS2_frab.getItems().get(i).getColumn_titoloalcolpot(), 
                            table_scaricoS2_frab.getItems().get(i).getColumn_titoloalcoleff(), 
                            tenore, "", "", "", "", "");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator = iterator + 1;
                    
                    lastID.add(false);
                    tipoSQL.add("insert");
                    strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                    
                    lenghtBidimensionalArray.add(0);
                    tipo_ins[iterator][0] = "";
                    valore[iterator][0] = "";
                    iterator = iterator + 1;
                    //SIAN
                    int flg_invio = 0;
                    if(um.toLowerCase().equals("l") || 
                            (um.toLowerCase().equals("kg") && massa > 0 )){
                        if(table_scaricoS2_frab.getItems().get(i).getColumn_invio())flg_invio = 1;
                           
                            FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,
                                "@id_mov", table_scaricoS2_frab.getItems().get(i).getColumn_id()+"", "0", "FR", 
                                        table_scaricoS2_frab.getItems().get(i).getColumn_prodotto(), -1*table_scaricoS2_frab.getItems().get(i).getColumn_qtaL()+"",
                                        FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio+"");
                            
                            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                            
                            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

                            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                            iterator = iterator + 1;
                         
                        
                    }
                    
                }  
                
           //CARICOF
                cod_prod_mx= "";
                // Load product: an exact "#ERR" code lookup ends the method without sending
                // anything.
                String res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto3);
                if(res.equals("#ERR")){
                    return;
                }else cod_prod_mx= res;
                    
                // Only the physical state is read from the registry for the load movement.
                stato_fisico = "";
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa = 0d;
                for(int j=0;j<ar.length();j++){
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                // Load movement of type C and state F, with the positive totals from salva and the
                // load fields.
                FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ, 
                    "@id_oper", "C", prodotto3, "", "", 
                        "", "0", qtaKg3+"", qtaL3+"", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "F", "0", 
                        FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", 
                        percigp3, titoloalcoltot3, titoloalcolpot3, titoloalcoleff3, tenore_zucchero3, 
                        "", "", "", "", "");
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator = iterator + 1;
                
                lastID.add(false);
                tipoSQL.add("insert");
                strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator = iterator + 1;
                
                //VASI VINARI
                for(int i=0;i<size3;i++){
                    // Each load row becomes a vessel movement with its own positive litres and
                    // flg_invio 1.
                    int flg_invio = 1;
                    if(table_caricoC_frab.getItems().get(i).getColumn_invio())flg_invio = 1;
                            FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,
                                "@id_mov", table_caricoC_frab.getItems().get(i).getColumn_id()+"", "0", "FR", 
                                        prodotto3, table_caricoC_frab.getItems().get(i).getColumn_qtaL()+"",
                                        FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio+"");
                            
                             strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                            
                            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

                            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                            
                            iterator = iterator + 1;
                    
                }
              
              //AGGIORNA INVIO SIAN id
                if(Integer.parseInt(check_idSian.getText().trim())>0){
                    // Restores the SIAN id on the newly inserted operation. A ticked box keeps the
                    // id with today's date. An unticked box also keeps it, unless the date change
                    // was confirmed, in which case id 0 and the zero date are written.
                    lastID.add(false);
                    tipoSQL.add("update");
                    boolean er = check_idSian.isSelected();
                    String hj = "UPDATE c_operazioni SET invio_sian_id=";
                    if(er) hj = hj + Integer.parseInt(check_idSian.getText())+",invio_sian_data='"+LocalDate.now().toString()+"' ";
                    else if(!er && !controlIfChangeDate) hj = hj + Integer.parseInt(check_idSian.getText())+",invio_sian_data='"+LocalDate.now().toString()+"' ";
                    else if(!er && controlIfChangeDate) hj = hj +"0,invio_sian_data='0000-00-00' ";
                    // The UPDATE targets @id_oper, the operation inserted in this batch, not the
                    // deleted id.
                    hj = hj + "WHERE id=@id_oper";
                    strSQL.add(hj);

                    lenghtBidimensionalArray.add(0);
                    tipo_ins[iterator][0] = "";
                    valore[iterator][0] = "";
                    iterator = iterator + 1;
                }    
            
                //AGGIUNGE I DOCUMENTI MX (sigla|serie|numero|aaaammgg|tipo_mov|causale|magazzino)
            for(int i=0;i<docsMX.size();i++){
               
                // Fields 1, 2, 5 and 6 are parsed as doubles and floored, field 3 is split into
                // year, month and day, and field 4 is the movement type. Example: "7.0" in field 5
                // gives a causale of 7.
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
                // Each document reference becomes a c_movimenti_mx row tied to @id_oper.
                FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,
                    FXMLDocumentController.GLOBAL_ICQRF, "@id_oper", 
                    sigla, serie+"", numero+"", data, causale+"", magazzino+"", 
                        "", "", "", "", "", 
                        "", "", "", "", "", 
                        "", "", "", 
                        tipo_mov, FXMLDocumentController.GLOBAL_CODCOMM);
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator = iterator + 1;
                   
            }
                
                // All statements go in one request, and the server reply is then checked for
                // "#ERR:".
                String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);

                // On success the form is cleared, the product field unlocked and the list
                // reloaded. On failure every document in docsMX is deleted and the reply is shown.
                if (!data_select.contains("#ERR:") ) { // nessun errore
                    resetta();
                    editText_prodotto3.setEditable(true);
                    flag_modifica = false;
                    clearCampi();
                    refreshLista();
                    FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
                } else {
                    for(int i=0;i<docsMX.size();i++){
                        String[] h = docsMX.get(i).split("\\|");
                        FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                                new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
                    }
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }
         
            
        } catch (IOException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        } catch (URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        } catch (JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    
     
    }


    /**
     * Deletes an operation after the user types PROCEDI. It removes the linked external documents
     * and reads the operation's SIAN id, code and date. It then deletes the operation and, when
     * the SIAN id is positive, inserts a replacement operation of type "C" carrying that id. Query
     * errors show a message and stop. The method returns false on every path.
     */
    public boolean elimina(int id_delete) {
        int id_sian_deri=0;
        String cod_oper_de="";
        List<String> tipoSQL=new ArrayList<>();
        List<String> strSQL=new ArrayList<>();
        List<Integer> lenghtBidimensionalArray=new ArrayList<>();
        List<Boolean> lastID=new ArrayList<>();
        String str="";
        String data_select="";
        String[][] tipo_ins=null;
        String[][] valore=null;
        String strJson="";
        String data_oper="";

        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();
        // A cancelled dialog, or any word other than PROCEDI, does nothing.
        if (resultim.isPresent()) {
            if (resultim.get().trim().trim().equals("PROCEDI")) {
                try {
                    List<String> tipo_cal=new ArrayList<String>();
                    List<String> val_cal=new ArrayList<String>();
                    strSQL=new ArrayList<>();
                    tipoSQL=new ArrayList<>();
                    lastID=new ArrayList<>();
                    strSQL=new ArrayList<>();
                    tipoSQL=new ArrayList<>();
                    lastID=new ArrayList<>();
                    //1. ELIMINO IL MOVIMENTO IN MEXAL
                    lastID.add(false);
                    strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor" +
                            " FROM c_movimenti_mx " +
                            " WHERE id_oper="+id_delete);
                    tipoSQL.add("select");
                    strJson = FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL,strSQL,null,null,lastID,null);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                    // A query error stops the method before anything is deleted.
                    if (!data_select.contains("#ERR:")) {
                        // A reply of "[]" means no documents are linked.
                        if(!data_select.equals("[]")) {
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
                                    // Dashes are removed, so yyyy-MM-dd becomes yyyyMMdd.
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
                            // All documents are deleted in one call. A reply without "#OK:" that
                            // does not contain DOCUMENTO NON TROVATO, in any letter case, only
                            // gives a warning, and the operation is still deleted.
                            String err = FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num, mx_data, mx_cod_cli);
                            if (!err.contains("#OK:") && !err.toUpperCase().contains("DOCUMENTO NON TROVATO")) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "", err);
                            }
                        }
                    }else{
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                        return false;
                    }
                    //2. LEGGO I DATI DELL'OPERAZIONE
                    strSQL=new ArrayList<>();
                    tipoSQL=new ArrayList<>();
                    lastID=new ArrayList<>();
                    lastID.add(false);
                    // Reads the SIAN id, code and date needed for the replacement operation.
                    strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id="+id_delete);
                    tipoSQL.add("select");
                    strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                    if (!data_select.contains("#ERR:")) {
                        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                id_sian_deri=rec.getInt("invio_sian_id");
                                cod_oper_de=rec.getString("cod_oper");
                                data_oper=rec.getString("data_oper");
                            } catch (final JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                return false;
                            }
                        }
                    }else{
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                        return false;
                    }
                    //3. LEGGO IL MOVIMENTO DELL'OPERAZIONE
                    int id_mov_=0;
                    strSQL=new ArrayList<>();
                    tipoSQL=new ArrayList<>();
                    lastID=new ArrayList<>();
                    lastID.add(false);
                    strSQL.add("SELECT id FROM c_movimenti WHERE id_oper="+id_delete);
                    tipoSQL.add("select");
                    strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                    if (!data_select.contains("#ERR:")) {
                        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                id_mov_ = rec.getInt("id");
                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                return false;
                            }
                        }
                    }else{
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                        return false;
                    }
                    //ESECUZIONE MULTI QUERY
                    strSQL=new ArrayList<>();
                    tipoSQL=new ArrayList<>();
                    lastID=new ArrayList<>();
                    lenghtBidimensionalArray=new ArrayList<>();

                    // One array row per statement: the DELETE, plus the replacement insert when
                    // the operation had a SIAN id.
                    int iterator=0;
                    //DIMENSIONO GLI ARRAY asseconda di quante query si devono eseguire
                    if(id_sian_deri>0) {
                        tipo_ins = new String[2][14];
                        valore = new String[2][14];
                    }else{
                        tipo_ins = new String[1][14];
                        valore = new String[1][14];
                    }
                    //CANCELLAZIONE DA TABELLA c_operazioni
                    lastID.add(false);
                    strSQL.add("DELETE FROM c_operazioni WHERE id="+id_delete);
                    tipoSQL.add("delete");
                    lenghtBidimensionalArray.add(0);
                    tipo_ins[iterator][0] = "";
                    valore[iterator][0] = "";
                    iterator++;
                    lastID.add(false);
                    // The replacement keeps the deleted operation's code and date, with zeroed
                    // document fields, tipo_oper "C", and the SIAN id.
                    if(id_sian_deri>0) {
                        //CREO OPERAZIONE DERIVATA
                        strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id)" +
                                " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                        tipoSQL.add("insert");
                        lenghtBidimensionalArray.add(14);
                        lastID.add(false);
                        // Column types for the 14 placeholders, in the order of the INSERT column
                        // list.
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
                        valore[iterator][13] = id_sian_deri+"";
                        iterator++;
                    }
                    // The DELETE and the replacement insert are sent together in one request.
                    strJson = FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL,strSQL,tipo_ins,valore,lastID,lenghtBidimensionalArray);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                    if (!data_select.contains("#ERR:")) {
                        // On success the form and SIAN controls are reset; the caller reloads the
                        // list.
                        resetta();
                        check_idSian.setVisible(false);
                        label_Sian.setVisible(false);
                        check_idSian.setText("0");
                        check_idSian.setSelected(false);
                        FXMLDocumentController.toast.startToast("Operazione completata.","SUCCESSO","SUCCESSO");
                    }else{
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",data_select);
                    }
                }catch(Exception ex){
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Opens the product search when the text becomes exactly one character long, for example on
     * the first key typed into an empty field or after deleting down to one character. The search
     * starts from that character and is limited to stato fisico 1 and one category code. A pick
     * writes the code and description and locks the field, while a cancel empties the field and
     * keeps it editable. Example: typing R opens the search with R, but pasting a longer code
     * opens nothing.
     */
    private void onEditTextProdotto3Changed(ObservableValue observable, String oldValue, String newValue) {
        final FXMLLoader loader;
        Stage stage;
        SearchProdottoPool controller;
        try {
            if (!newValue.equals("")) {
                if (newValue.length() == 1) {
                    String prodotto_scan_ = "";
                    prodotto_scan_ = editText_prodotto3.getText().trim();
                    loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Prodotto");
                    Scene scene = new Scene((Pane) loader.load());
                    stage.setScene(scene);
                    controller = loader.<SearchProdottoPool>getController();
                    controller.setSearch(newValue," AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ( (CAST(a.sian_cat_prodotto AS UNSIGNED)=28) )","");
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();
                    String codice = "";
                    String descr = "";
                    codice = controller.getCodice();
                    descr = controller.getDesString();
                    controller.getAttoCert();
                    controller.getStatoFisico();
                    controller.getAnno();
                    controller.getCapacita();
                    controller.getID();
                    if (!codice.equals("")) {
                        // Writing the chosen code calls this listener again with the full code.
                        // That code is longer than one character unless it is a single character
                        // itself, so no second window opens.
                        editText_prodotto3.setText(codice);
                        editText_prodotto3.setEditable(false);
                        editText_prodottodescr3.setText(descr);
                    } else {
                        // Setting "" also calls the listener, which ignores empty text.
                        editText_prodotto3.setText("");
                        editText_prodotto3.setEditable(true);
                        editText_prodottodescr3.setText("");
                    }
                    stage.close();
                }
            }
        }catch(Exception ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
        }

    }
}
