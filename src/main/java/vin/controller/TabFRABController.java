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

public class TabFRABController implements Initializable { 
    
    // key of the current company context, used to track the open tabs
    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ
            + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    ObservableList<CertificazioneComboBox> items = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_esoneroderoga = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();
    List<String> docsMX = null;
    int idRowSelected = 0;
    
    @FXML
    public Label label_Sian;
    
    @FXML
    private AnchorPane anchormaster;
    
    @FXML
    public CheckBox check_idSian;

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
    
    
    @FXML
    public DatePicker dtp_data;
    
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
     * When true, the handlers skip the stock check and store edited quantities as entered.
     */
    public boolean flag_modifica=false;
    
    /**
     * Enables the stock check in the quantity handlers. It is false here and is not set anywhere
     * in this class.
     */
    boolean GESTIONE_VASCHE=false;
    /**
     * When true, kilograms derived from litres are rounded up before being stored.
     */
    boolean KG_ROUNDUP=false;
  
    
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
    boolean controlIfChangeDate = false;
   
   
    
   @FXML
    void btnActionModificaProdotto3(ActionEvent event) throws IOException, URISyntaxException{
         String prodotto = this.editText_prodotto3.getText();
         
         // An empty product code does nothing. The product is passed to the registry controller
         // after load(), because the controller exists only once loading has finished.
         if(!prodotto.equals("")){
            // Tabs are keyed by company context plus FXML name, so each context reuses at most one
            // product registry tab. An existing tab gets freshly loaded content and is brought to
            // the front instead of adding a duplicate.
            Tab openTab = NavigatorICQRFController.openTabs.get(chiave+"AnagProdotti.fxml");
            if(openTab!=null){
                FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/vin/view/AnagProdotti.fxml"));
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
                 // Assumes anchormaster's grandparent is the TabPane that holds this view. The
                 // cast fails if the layout nesting changes.
                 TabPane pane=(TabPane)this.anchormaster.getParent().getParent();
                 pane.getTabs().add(newTab);
                 pane.getSelectionModel().select(newTab);
                 NavigatorICQRFController.openTabs.put(chiave+"AnagProdotti.fxml", newTab);
                 // Removes the map entry when the tab closes, so the next request creates a new
                 // tab instead of reusing a closed one.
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
       * Handles an edit in a quantity column of the discharge table and keeps the kg and litre
       * values of the row in step. The column is told apart by its header text: any header
       * containing "kg" (any case) is read as kilograms, every other header as litres.
       */
      public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) throws JSONException{
       ColumnTablePoolCompleta row = event.getRowValue();
       double giacenza=row.getColumn_giacenza(); 
       String nomeColonna=event.getTableColumn().getText();
       
       int id_vaso=row.getColumn_id();
       boolean flg_gruppoVaso=FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
       
       String prodotto=row.getColumn_prodotto();
        
       String sian="";
       String categoria="";
       String um="";
       String error="";
       double massa=0;
       
       // An empty product code skips every lookup, so um stays "" and massa stays 0. The quantity
       // is then copied unchanged between kg and L, and the stock check below is skipped.
       if(!prodotto.equals("")){
           sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
           categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
           um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
           
           massa=0;
           // A lookup that returns a string containing "#ERR" is not parsed, and massa stays 0.
           if(!sian.contains("#ERR")){
               JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
               for(int i=0; i<ar.length();i++){
                   JSONObject obj=ar.getJSONObject(i);
                   
                   // Each element of the array overwrites massa, so only the last element's
                   // sian_massa_volumica is kept. An empty array leaves massa at 0, and then the
                   // two units are copied one to one.
                   massa=obj.getDouble("sian_massa_volumica");
               }
           }
       }//!prodotto.equals("")
       
       double qtaKg=0;
       double qtaL=0;
            
       if(nomeColonna.toLowerCase().contains("kg")){
            //KG
            qtaKg=(double)event.getNewValue();  
            
            // kg to L divides by the density, rounded to 3 decimals. For example, 1000 kg at
            // density 0.995 gives 1005.025 L.
            if((um.toLowerCase().equals("kg")) && (massa>0)){
                 // A density of 99 or more is not used for conversion; kg and L are given the same
                 // number.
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
            
            // L to kg multiplies by the density, rounded to 3 decimals. For example, 1000 L at
            // density 0.995 gives 995.0 kg.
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
        
       // The stock check runs only when not in edit mode, with vat management on, for a single vat
       // (not a group) whose product is measured in kg with a known density or in litres. In every
       // other case the new value is stored without any check.
       if(!this.flag_modifica){
            if(GESTIONE_VASCHE){
                if(!flg_gruppoVaso){
                    //SINGOLO

                    if((um.toLowerCase().equals("kg") && (massa>0) || um.toLowerCase().equals("l"))){
                        double giacenzaDisponibile=giacenza;

                        // The comparison is always made in litres against the stock, even when the
                        // user typed kilograms. For example, 500 kg at density 1.25 gives 400 L,
                        // which passes when the stock is 450.
                        if(qtaL<=giacenzaDisponibile){
                           ((ColumnTablePoolCompleta)event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaKg((double)event.getNewValue());
                        }
                        else{
                            error="La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                            // When the quantity exceeds the stock the method returns before the
                            // second write below, so the other unit keeps its old value after the
                            // toast.
                            return;
                        }
                     }
                     else{
                        ((ColumnTablePoolCompleta)event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaKg((double)event.getNewValue());
                     }
                }
                else{
                    ((ColumnTablePoolCompleta)event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaKg((double)event.getNewValue());
                }
            }
            else{
                ((ColumnTablePoolCompleta)event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaKg((double)event.getNewValue());
            }
        }
        else{
            ((ColumnTablePoolCompleta)event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaKg((double)event.getNewValue());
        }
      
        //Scrivo i valori 
        if(nomeColonna.toLowerCase().contains("kg")){
            // Only the unit that was not edited is written here. Rounding up to a whole kilogram
            // applies only when kilograms were derived from litres, never when kilograms were
            // typed.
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
     * Same conversion and stock check as scaricoControlloKg, but the checked write stores the
     * typed value in the litres field of the row. When the edited column is a kg column, that
     * writes kilograms into qtaL before qtaL is overwritten with the converted value below.
     */
    public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) throws JSONException{
       ColumnTablePoolCompleta row = event.getRowValue();
       double giacenza=row.getColumn_giacenza(); 
       String nomeColonna=event.getTableColumn().getText();
       
       int id_vaso=row.getColumn_id();
       boolean flg_gruppoVaso=FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
       
       String prodotto=row.getColumn_prodotto();
        
       String sian="";
       String categoria="";
       String um="";
       String error="";
       double massa=0;
       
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
            
       // Chooses the unit from the column header text, not from which handler was called.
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
        
       if(!this.flag_modifica){
            if(GESTIONE_VASCHE){
                if(!flg_gruppoVaso){
                    //SINGOLO

                    if((um.toLowerCase().equals("kg") && (massa>0) || um.toLowerCase().equals("l"))){
                        double giacenzaDisponibile=giacenza;

                        // The stock is compared in litres. Exceeding it shows a toast and returns
                        // before any field of the row is changed.
                        if(qtaL<=giacenzaDisponibile){
                           ((ColumnTablePoolCompleta)event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaL((double)event.getNewValue());
                        }
                        else{
                            error="La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                            return;
                        }
                     }
                     else{
                        ((ColumnTablePoolCompleta)event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaL((double)event.getNewValue());
                     }
                }
                else{
                    ((ColumnTablePoolCompleta)event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaL((double)event.getNewValue());
                }
            }
            else{
                ((ColumnTablePoolCompleta)event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaL((double)event.getNewValue());
            }
        }
        else{
            ((ColumnTablePoolCompleta)event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaL((double)event.getNewValue());
        }
      
        //Scrivo i valori 
        if(nomeColonna.toLowerCase().contains("kg")){
            row.setColumn_qtaL(qtaL);
        }
        else{
            // When KG_ROUNDUP is set, kilograms derived from litres are rounded up with
            // RoundUpCeiling before storing.
            if(KG_ROUNDUP){
                qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            row.setColumn_qtaKg(qtaKg);
        } 
    }
      
      
}//Fine Controller Principale
