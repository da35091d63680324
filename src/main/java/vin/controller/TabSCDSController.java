package vin.controller;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Date;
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
import javafx.scene.layout.VBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.CertificazioneComboBox;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;
import vin.Class.IdoneitaImbSfuso;

public class TabSCDSController implements Initializable {
    
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_4 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_5 = FXCollections.observableArrayList();
   
        
    ObservableList<CertificazioneComboBox> items = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_esoneroderoga = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();
   
    ObservableList<CertificazioneComboBox> items_cert1 = FXCollections.observableArrayList();
    ObservableList<CertificazioneComboBox> items_cert3 = FXCollections.observableArrayList();
    
    ObservableList<IdoneitaImbSfuso> lista_cmbxidoneita_ve = FXCollections.observableArrayList();
    
    /**
     * Built once when the controller is created, from the global values current at that moment.
     * Later changes to those globals do not affect this key. It prefixes the openTabs entries, so
     * each key combination has its own product registry tab.
     */
    String chiave = FXMLDocumentController.GLOBAL_AZIENDA+FXMLDocumentController.GLOBAL_SOTTOAZZ+FXMLDocumentController.GLOBAL_ICQRF+FXMLDocumentController.GLOBAL_CODCOMM;

    @FXML
    private AnchorPane anchormaster;

    List<String> docsMX = null;
    
    int idRowSelected=0;
    
    @FXML
    private Label label_Sian;
    
    @FXML
    private CheckBox check_idSian;
    
    @FXML
    public DatePicker dtp_data;
    
    @FXML
    public ComboBox<CodiceDescrizione> cmbx_esoneroderoga;
    
    @FXML
    public DatePicker dtp_datadocgiust;
    
    @FXML
    public TextField editText_numdocgiust;
    
    @FXML
    private TextArea note;
    
    
    /////SEZIONE SCARICO
    @FXML
    public TextField editText_prodotto1;
    
    @FXML
    private TextField editText_prodottodescr1;
    
    @FXML
    private TextField editText_percigp1;
    
    @FXML
    private TextField editText_altrevarieta1;
    
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_tenorezucchero1;
    
    @FXML
    private TextField editText_titoloalcoleff1;
    
    @FXML
    private TextField editText_titoloalcoltot1;
    
    @FXML
    private ComboBox<CertificazioneComboBox> cmbx_certificazione1;
    
    
    @FXML
    private TableView<ColumnTablePoolCompleta> table_1S;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_id1S; 
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio1S; 
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codiceVasca1S; 
     
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrVasca1S;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza1S;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita1S;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuo1S;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL1S;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg1S; 
    
    
    //table imb
    @FXML
    private TableView<ColumnTablePoolCompleta> table_1I;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_id1I; 
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codiceMexa1I;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrMexa1I;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_lotto1I;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qta1I;
    
    
    @FXML
    private TableView<ColumnTablePoolCompleta> table_2;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_id2; 
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio2; 
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodotto2; 
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr2; 
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codiceVasca2; 
     
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita2;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza2;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuo2;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_percigp2;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltot2;   
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot2;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleff2;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_numprot2;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_entecert2;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Date> column_dataido2;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL2;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg2;
    
    //SEZIONE CARICO
    @FXML
    public TextField editText_prodotto3;
    
    @FXML
    private TextField editText_prodottodescr3;
    
    @FXML
    private TextField editText_percigp3;
    
    @FXML
    private TextField editText_altrevarieta3;
    
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_tenorezucchero3;
    
    @FXML
    private TextField editText_titoloalcoleff3;
    
    @FXML
    private TextField editText_titoloalcoltot3;
    
    @FXML
    private ComboBox<CertificazioneComboBox> cmbx_certificazione3;
    
    
    @FXML
    private TableView<ColumnTablePoolCompleta> table_3S;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_id3S; 
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio3S; 
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita3S; 
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codiceVasca3S; 
     
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrVasca3S;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza3S;
     
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuo3S;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL3S;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg3S; 
    
    
    //table imb
    @FXML
    private TableView<ColumnTablePoolCompleta> table_3I;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_id3I; 
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codiceMexa3I;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrMexa3I;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_lotto3I;
    
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qta3I;
    
    
    
    @FXML
    private VBox vBox_table1S;
    
    @FXML
    private VBox vBox_table1I;
     
    @FXML
    private VBox vBox_table3S;
   
    @FXML
    private VBox vBox_table3I;
    
    
    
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
     * When true, quantity edits skip the stock limit in both scarico methods.
     */
    public boolean flag_modifica=false;
    
    /**
     * Enables the stock check on quantity edits. Vessels that belong to a group are never checked.
     */
    boolean GESTIONE_VASCHE = false;
    /**
     * When true, kg values derived from litres are rounded up to a whole number.
     */
    boolean KG_ROUNDUP = false;
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    
    ObservableList<CodiceDescrizione> lista_entecertificatore = FXCollections.observableArrayList();
    
    
    /**
     * Starts at 0. Its other uses are not in this file.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
    boolean controlIfChangeDate = false;
    
    
    ///Open Frame modifica prodotto 
    @FXML
    void btnActionModificaProdotto(ActionEvent event) throws IOException, URISyntaxException {
      
       String prodotto = editText_prodotto1.getText();
       
       // With an empty product code, nothing opens.
       if(!prodotto.equals(""))
       {
            Tab openTab = NavigatorICQRFController.openTabs.get(chiave+"AnagProdotti.fxml");

            // Reusing a registry tab that is already open reloads its FXML from scratch. Any
            // unsaved state in that tab is replaced before the product is passed in.
            if (openTab != null) {
              FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
              openTab.setContent(loader.load());
              AnagProdottiController controller = loader.getController();   

              // The product is passed only after load(), because the controller instance exists
              // only once the FXML has been loaded.
              controller.setProdottoModificaOperazione(prodotto);   

              TabPane tabPane = openTab.getTabPane();
              tabPane.getSelectionModel().select(openTab);
            } else {
              FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
              Parent tabContent = loader.load();
              AnagProdottiController controller = loader.getController();

              controller.setProdottoModificaOperazione(prodotto);   

              Tab newTab = new Tab("ANAGRAFICA PRODOTTI");   
              newTab.setContent(tabContent);
              // This assumes anchormaster sits exactly two levels below the TabPane. A different
              // nesting in the FXML makes this cast fail.
              TabPane pane = (TabPane) anchormaster.getParent().getParent();
              pane.getTabs().add(newTab);                 
              pane.getSelectionModel().select(newTab);
              // Registering the tab makes later clicks, from either section, reuse this tab
              // instead of opening a duplicate.
              NavigatorICQRFController.openTabs.put(chiave+"AnagProdotti.fxml", newTab);

              // Removing the key on close means the next click builds a new tab rather than
              // pointing at a closed one.
              newTab.setOnClosed(new EventHandler<Event>() {
                   @Override public void handle(Event e) {
                       // rimuove il tab chiuso dall'elenco dei tab aperti
                       NavigatorICQRFController.openTabs.remove(chiave+"AnagProdotti.fxml");
                   }
              });     
            }
       }       
    }
    
    
    ///Open Frame modifica prodotto 
    @FXML
    void btnActionModificaProdotto3(ActionEvent event) throws IOException, URISyntaxException {
      
       String prodotto = editText_prodotto3.getText();
       
       if(!prodotto.equals(""))
       {
            Tab openTab = NavigatorICQRFController.openTabs.get(chiave+"AnagProdotti.fxml");

            // An open tab is reloaded, which discards whatever was shown in it.
            if (openTab != null) {
              FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
              openTab.setContent(loader.load());
              AnagProdottiController controller = loader.getController();   

              controller.setProdottoModificaOperazione(prodotto);   

              TabPane tabPane = openTab.getTabPane();
              tabPane.getSelectionModel().select(openTab);
            } else {
              FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
              Parent tabContent = loader.load();
              AnagProdottiController controller = loader.getController();

              controller.setProdottoModificaOperazione(prodotto);   

              Tab newTab = new Tab("ANAGRAFICA PRODOTTI");   
              newTab.setContent(tabContent);
              // This relies on the same two-level nesting between anchormaster and the TabPane.
              TabPane pane = (TabPane) anchormaster.getParent().getParent();
              pane.getTabs().add(newTab);                 
              pane.getSelectionModel().select(newTab);
              NavigatorICQRFController.openTabs.put(chiave+"AnagProdotti.fxml", newTab);

              // Dropping the key on close lets the next request create a new tab.
              newTab.setOnClosed(new EventHandler<Event>() {
                   @Override public void handle(Event e) {
                       // rimuove il tab chiuso dall'elenco dei tab aperti
                       NavigatorICQRFController.openTabs.remove(chiave+"AnagProdotti.fxml");
                   }
              });     
            }
       }       
    }
    
    
    
    
    
    
    /**
     * Handles an edit in a quantity column of a discharge table. It derives the paired quantity in
     * the other unit, optionally checks it against the stock, and stores both values in the row.
     * The column is recognised as a kg column when its header text contains "kg", so renaming a
     * header changes which branch runs.
     */
    public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException
    {
        ColumnTablePoolCompleta rowItem = t.getRowValue();
        double giacenza = rowItem.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText(); 
        
        int id_vaso = rowItem.getColumn_id();
        // A vessel that belongs to a group skips the stock limit whatever the other settings.
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        
        
        //check prodotto
        String prodotto = rowItem.getColumn_prodotto();
        String sian = "", categoria ="", um = "", error = "";
        double massa = 0;
        // An empty product code skips the lookups entirely. um then stays "" and massa stays 0, so
        // the stock check below is also skipped.
        if(!prodotto.equals(""))
        {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria  = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            
            massa = 0;
            
            // A result containing "#ERR" skips parsing, so massa stays 0 and no kg/L conversion
            // happens.
            if(!sian.contains("#ERR"))
            {
                JSONArray sianArray = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
             
                // If the array holds several objects, only the last one's sian_massa_volumica is
                // kept. An empty array leaves massa at 0.
                for(int i=0; i< sianArray.length(); i++)
                {
                   JSONObject obj = sianArray.getJSONObject(i);
                   massa = obj.getDouble("sian_massa_volumica");
                }                 
            }
        }
        
        
        double qtaKg = 0, qtaL =0;
        // Conversion example with massa 1.2: an entry of 120 kg gives 120 / 1.2 = 100.000 L, and
        // an entry of 100 L gives 100 * 1.2 = 120.000 kg, both rounded to three decimals. If massa
        // is 0, or the unit is not kg, the two quantities are always equal.
        if(nomeColonna.toLowerCase().contains("kg"))
        {
            qtaKg = (double)t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0)
            {
                // < 99.0 significa che è kg/hl
                if(massa < 99.0)
                    qtaL = FXMLDocumentController.util.MyMathRound((double)t.getNewValue()/massa,3);
                else
                    qtaL = qtaKg;
            }
            else
                 qtaL = qtaKg;
            
        }
        else
        {
            qtaL = (double)t.getNewValue();
            //SOLO SE IL PRODOTTO HA UM A KG E MASSA VOLUMICA MAGGIORE DI 0 CALCOLARE LA QUANTITA' IN KG
            if(um.toLowerCase().equals("kg") && massa>0)
            {
                // < 99.0 significa che è kg/hl
                if(massa < 99.0)
                    qtaKg = FXMLDocumentController.util.MyMathRound((double)t.getNewValue()*massa,3);
                else
                    qtaKg = qtaL;
            }
            else
                 qtaKg = qtaL;
            
        }
        
        
        // The stock check applies only to a new operation. When editing an existing one
        // (flag_modifica true), any value is accepted.
        if(flag_modifica == false)
        {
           if(GESTIONE_VASCHE)
           {
                //Se non appartiene ad un gruppo vaso
                if(!flg_gruppoVaso)
                {
                   // The check only runs when the litres figure means something: the unit is
                   // litres, or it is kg with a known massa. Any other unit is stored without a
                   // limit.
                   if((um.toLowerCase().equals("kg") && massa>0) || um.toLowerCase().equals("l"))
                   {
                       double giacenzaLimit = giacenza;
                       // The limit is always compared in litres, even when the edit was made in
                       // kg. For example, with massa 1.2 and a stock of 100, entering 126 kg gives
                       // 105 L and is rejected.
                       if(qtaL<=giacenzaLimit)
                       {
                           ((ColumnTablePoolCompleta)t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((double)t.getNewValue());
                       }
                       else
                       {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                            // On rejection the method returns before the paired quantity is
                            // updated, so the row keeps its previous values.
                            return;
                       }
                   }
                   else
                   {
                     ((ColumnTablePoolCompleta)t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((double)t.getNewValue());  
                   }
                }
                else
                {
                    //vaso appartenente ad un gruppo: nessun controllo sulla giacenza
                    ((ColumnTablePoolCompleta)t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((double)t.getNewValue());
                }
            }
           else
           {
                ((ColumnTablePoolCompleta)t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((double)t.getNewValue());
           }
        }
        else
        {
            ((ColumnTablePoolCompleta)t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((double)t.getNewValue());
        }
        
        
        //aggiorna la quantita' dell'altra unita' di misura nella riga
        if(nomeColonna.toLowerCase().contains("kg"))
        {
            rowItem.setColumn_qtaL(qtaL);
        }
        else
        {
            //SOLO SE KG_ROUNDUP è ATTIVO LA QUANTITA KG VIENE ARROTONDATA AL PRIMO NUMERO INTERO SUPERIORE
            if(KG_ROUNDUP)
            {
                //ROUNDUP AL NUMERO INTERO SUPERIORE
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);                
            }
            
            rowItem.setColumn_qtaKg(qtaKg);
        }
        
    }
    
    
    
    /**
     * Counterpart of scaricoControlloKg for the litres column. The derivation and checks are the
     * same, but the accepted value goes into qtaL.
     */
    public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException
    {
        ColumnTablePoolCompleta rowItem = t.getRowValue();
        double giacenza = rowItem.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText(); 
        
        int id_vaso = rowItem.getColumn_id();
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        
        
        //check prodotto
        String prodotto = rowItem.getColumn_prodotto();
        String sian = "", categoria ="", um = "", error = "";
        double massa = 0;
        if(!prodotto.equals(""))
        {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria  = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            
            massa = 0;
            
            // A lookup result containing "#ERR" leaves massa at 0, so both units carry the same
            // number.
            if(!sian.contains("#ERR"))
            {
                JSONArray sianArray = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
             
                // When there are several objects, the last one wins. No objects means no
                // conversion.
                for(int i=0; i< sianArray.length(); i++)
                {
                   JSONObject obj = sianArray.getJSONObject(i);
                   massa = obj.getDouble("sian_massa_volumica");
                }                 
            }
        }
        
        
        double qtaKg = 0, qtaL =0;
        if(nomeColonna.toLowerCase().contains("kg"))
        {
            qtaKg = (double)t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0)
            {                
                // < 99.0 significa che è kg/hl
                if(massa < 99.0)
                    qtaL = FXMLDocumentController.util.MyMathRound((double)t.getNewValue()/massa,3);
                else
                    qtaL = qtaKg;
            }
            else
                 qtaL = qtaKg;
            
        }
        else
        {
            qtaL = (double)t.getNewValue();
            //SOLO SE IL PRODOTTO HA UM A KG E MASSA VOLUMICA MAGGIORE DI 0 CALCOLARE LA QUANTITA' IN KG
            if(um.toLowerCase().equals("kg") && massa>0)
            {
                // < 99.0 significa che è kg/hl
                if(massa < 99.0)
                    qtaKg = FXMLDocumentController.util.MyMathRound((double)t.getNewValue()*massa,3);
                else
                    qtaKg = qtaL;
            }
            else
                 qtaKg = qtaL;
        }
        
        
        
        
        
        // Only new operations are limited by stock. An edit of an existing operation
        // (flag_modifica true) bypasses the check.
        if(flag_modifica == false)
        {
           if(GESTIONE_VASCHE)
           {
                //Se non appartiene ad un gruppo vaso
                if(!flg_gruppoVaso)
                {
                   if((um.toLowerCase().equals("kg") && massa>0) || um.toLowerCase().equals("l"))
                   {                       
                       double giacenzaLimit = giacenza;
                     
                       // The comparison uses litres whichever column was edited. A value equal to
                       // the stock is accepted.
                       if(qtaL<=giacenzaLimit)
                       {
                           ((ColumnTablePoolCompleta)t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((double)t.getNewValue());   
                       }
                       else
                       {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                            // Returning here leaves both quantities in the row untouched.
                            return;
                       }
                   }
                   else
                   {
                       ((ColumnTablePoolCompleta)t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((double)t.getNewValue());
                   }


                }
                else
                {
                    ((ColumnTablePoolCompleta)t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((double)t.getNewValue());
                }
            }
           else
           {
                ((ColumnTablePoolCompleta)t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((double)t.getNewValue());
           }
        }
        else
        {
            ((ColumnTablePoolCompleta)t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((double)t.getNewValue());
        }
        
        
        
        //aggiorna la quantita' dell'altra unita' di misura nella riga
        
        if(nomeColonna.toLowerCase().contains("kg"))
        {
            rowItem.setColumn_qtaL(qtaL);
           
        }
        else
        {
            //SOLO SE KG_ROUNDUP è ATTIVO LA QUANTITA KG VIENE ARROTONDATA AL PRIMO NUMERO INTERO SUPERIORE
            if(KG_ROUNDUP)
            {
                //ROUNDUP AL NUMERO INTERO SUPERIORE
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);                
            }
            
            rowItem.setColumn_qtaKg(qtaKg);
        }
        
    }
    
   

}
