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
import javafx.scene.control.SingleSelectionModel;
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
import vin.Class.CodiceDescrizioneComboBox;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;

public class TabAPRTController implements Initializable {
    
    @FXML
    private AnchorPane anchormaster;
    @FXML
    public Label label_Sian;
    @FXML
    public CheckBox check_idSian;
    @FXML
    public DatePicker dtp_dataoper;
    @FXML
    private DatePicker cmbx_datacert3;
    @FXML
    private TextField editText_numprot3;
    @FXML
    private ComboBox<CodiceDescrizioneComboBox> cmbx_entecert3;
    @FXML
    public TextArea note_aprt;
    @FXML
    public TextField editText_prodotto1;
    /**
     * This key is built once, when the controller is created, from the FXMLDocumentController
     * globals. Those globals must already be set before this view is loaded, otherwise the key is
     * wrong for the whole lifetime of the tab.
     */
    String chiave=FXMLDocumentController.GLOBAL_AZIENDA+FXMLDocumentController.GLOBAL_SOTTOAZZ+FXMLDocumentController.GLOBAL_ICQRF+FXMLDocumentController.GLOBAL_CODCOMM;
    @FXML
    public TextField editText_prodottodescr1;
    @FXML
    public TextField editText_igp1;
    @FXML
    public TextField editText_titoloalcoleff1;
    @FXML
    public TextField editText_titoloalcolpot1;
    @FXML
    public TextField editText_titoloalcoltot1;
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_tenorezucchero1;
    @FXML
    public TextField editText_altrevarieta1;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_id1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codice1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrizione1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuo1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg1;
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_4 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_5 = FXCollections.observableArrayList();
    @FXML
    public TextField editText_prodotto2;
    @FXML
    public TextField editText_prodottodescr2;
    @FXML
    public TextField editText_qta2;
    @FXML
    public TextField editText_prodotto3;
    @FXML
    public TextField editText_prodottodescr3;
    @FXML
    private TextField editText_igp3;
    @FXML
    private TextField editText_titoloalcoleff3;
    @FXML
    private ComboBox<CertificazioneComboBox> cmbx_certificazione1;
    @FXML
    private TextField editText_titoloalcolpot3;
    @FXML
    private TextField editText_titoloalcoltot3;
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_tenorezucchero3;
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_trattamenti3;
    @FXML
    private TextField editText_altrevarieta3;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_id3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codice3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrizione3;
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
    ObservableList<CertificazioneComboBox> items = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_trattamenti = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();
    List<String> docsMX = null;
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
    public boolean flag_modifica=false;
    int idRowSelected=0;
    boolean GESTIONE_VASCHE=false;
    boolean KG_ROUNDUP=false;
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizioneComboBox> lista_entecertificatore= FXCollections.observableArrayList();
    Integer WBS_SHOW_LISTE_OPERAZIONI=0;
    boolean controlIfChangeDate=false;
    
    /**
     * Opens the product registry for the product in the third section. It reuses the tab
     * registered under chiave + "AnagProdotti.fxml" when there is one, and otherwise creates and
     * registers a new tab. Nothing happens when the product field is empty.
     */
    @FXML
    void btnActionModificaProdotto3(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto=editText_prodotto3.getText();
        if(!prodotto.equals("")){
            Tab er=NavigatorICQRFController.openTabs.get(chiave+"AnagProdotti.fxml");
                if(er!=null){
                  FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                  // A reused tab gets a freshly loaded view and controller. Any unsaved state in
                  // the previous content is replaced.
                  er.setContent((Node) loader.load());
                  AnagProdottiController controller = loader.getController();
                  controller.setProdottoModificaOperazione(prodotto);
                  TabPane node=(TabPane) er.getTabPane();
                  SingleSelectionModel<Tab> selectionModel = node.getSelectionModel();
                  selectionModel.select(er);
                }else{
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                    javafx.scene.Parent pa =(javafx.scene.Parent)loader.load();
                    AnagProdottiController controller = loader.getController();
                    controller.setProdottoModificaOperazione(prodotto);
                    Tab tabe=new Tab("ANAGRAFICA PRODOTTI");                                        
                    tabe.setContent(pa);                    
                    // This assumes the anchor pane sits two levels below the TabPane, that is,
                    // inside the tab's content skin. Changing the layout nesting breaks this cast.
                    TabPane pane=(TabPane) anchormaster.getParent().getParent();
                    pane.getTabs().add(tabe);
                    SingleSelectionModel<Tab> selectionModel = pane.getSelectionModel();
                    selectionModel.select(tabe);
                    // The registration is removed when the tab closes, so the next click builds a
                    // new tab instead of pointing at a closed one.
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
     * Same flow as btnActionModificaProdotto3, but using the product from the second section.
     */
    @FXML
    void btnActionModificaProdotto2(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto=editText_prodotto2.getText();
        if(!prodotto.equals("")){
            Tab er=NavigatorICQRFController.openTabs.get(chiave+"AnagProdotti.fxml");
                if(er!=null){
                  FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                  er.setContent((Node) loader.load());
                  AnagProdottiController controller = loader.getController();
                  controller.setProdottoModificaOperazione(prodotto);
                  TabPane node=(TabPane) er.getTabPane();
                  SingleSelectionModel<Tab> selectionModel = node.getSelectionModel();
                  selectionModel.select(er);
                }else{
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                    javafx.scene.Parent pa =(javafx.scene.Parent)loader.load();
                    AnagProdottiController controller = loader.getController();
                    controller.setProdottoModificaOperazione(prodotto);
                    Tab tabe=new Tab("ANAGRAFICA PRODOTTI");                                        
                    tabe.setContent(pa);                    
                    TabPane pane=(TabPane) anchormaster.getParent().getParent();
                    pane.getTabs().add(tabe);
                    SingleSelectionModel<Tab> selectionModel = pane.getSelectionModel();
                    selectionModel.select(tabe);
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
     * Same flow as btnActionModificaProdotto3, but using the product from the first section.
     */
    @FXML
    void btnActionModificaProdotto(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto=editText_prodotto1.getText();
        if(!prodotto.equals("")){
            Tab er=NavigatorICQRFController.openTabs.get(chiave+"AnagProdotti.fxml");
                if(er!=null){
                  FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                  er.setContent((Node) loader.load());
                  AnagProdottiController controller = loader.getController();
                  controller.setProdottoModificaOperazione(prodotto);
                  TabPane node=(TabPane) er.getTabPane();
                  SingleSelectionModel<Tab> selectionModel = node.getSelectionModel();
                  selectionModel.select(er);
                }else{
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                    javafx.scene.Parent pa =(javafx.scene.Parent)loader.load();
                    AnagProdottiController controller = loader.getController();
                    controller.setProdottoModificaOperazione(prodotto);
                    Tab tabe=new Tab("ANAGRAFICA PRODOTTI");                                        
                    tabe.setContent(pa);                    
                    TabPane pane=(TabPane) anchormaster.getParent().getParent();
                    pane.getTabs().add(tabe);
                    SingleSelectionModel<Tab> selectionModel = pane.getSelectionModel();
                    selectionModel.select(tabe);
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
    
    //controllo va fatto su peso in Kg o se prodotto in litri
    public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d= (ColumnTablePoolCompleta) t.getRowValue();
        double giacenza=d.getColumn_giacenza();
        String nomeColonna=t.getTableColumn().getText();
        int id_vaso=d.getColumn_id();
        // The group flag is read before the edit is evaluated. A vat in a group bypasses the stock
        // check entirely.
        boolean flg_gruppoVaso=FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        String prodotto=d.getColumn_prodotto();
        String sian="";
        String categoria="";
        String um="";
        String error="";
        double massa=0.0;        
        // An empty product code skips every lookup. In that case um stays "", massa stays 0 and
        // the quantities are copied one to one.
        if(!prodotto.equals("")){
            sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa=0.0;
            // A lookup result containing "#ERR" leaves massa at 0, which disables the conversion.
            // If the array holds several entries, the last one's sian_massa_volumica wins.
            if(!sian.contains("#ERR")){
                JSONArray ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj=ar.getJSONObject(i);
                    massa=obj.getDouble("sian_massa_volumica");
                }
                
            }
        }
        // The edited column gives one quantity and the other is derived from it. From kg: 100 kg
        // with massa 1.25 gives 100/1.25 = 80.0 L. From L: 80 L with massa 1.25 gives 80*1.25 =
        // 100.0 kg, rounded to 3 decimals. A derived value is only converted when the unit of
        // measure is "kg", massa is above 0 and massa is below 99. In every other case the two
        // quantities are equal.
        double qtaKg=0, qtaL=0;
        if(nomeColonna.toLowerCase().contains("kg")){
            qtaKg= (Double) t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0){
                if(massa<99){
                    qtaL=FXMLDocumentController.util.MyMathRound(qtaKg/massa, 3);
                }else{
                    qtaL=qtaKg;
                }
            }else{
                qtaL=qtaKg;
            }
        }else{
            qtaL= (Double) t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0){
                if(massa<99){
                    qtaKg=FXMLDocumentController.util.MyMathRound(qtaL*massa, 3);                
                }else{
                    qtaKg=qtaL;
                }
            }else{
                qtaKg=qtaL;
            }       
        }        
        // The stock check runs only when this is not an edit of an existing operation, vat
        // management (GESTIONE_VASCHE) is on, the vat is not part of a group, and the unit is
        // litres or kg with a known density. In every other combination the value is accepted
        // without any limit.
        if(!flag_modifica){
            if(GESTIONE_VASCHE){
            if(!flg_gruppoVaso){
                if((um.toLowerCase().equals("kg") && massa>0) || (um.toLowerCase().equals("l"))){
                    double fr=giacenza;
                    // The check is always made in litres, against giacenza. When the kg column is
                    // edited, the derived qtaL is what gets compared.
                    if (qtaL<=fr) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((Double)t.getNewValue());
                    }else{
                        // On rejection the method returns before touching either quantity. The row
                        // keeps its earlier values, and the derived column is not updated either.
                        error="La Qta inserita non può essere superiore alla Giacenza.";
                        FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                        return;
                    }
                }else{
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((Double)t.getNewValue());        
                }
            }else{
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((Double)t.getNewValue());
            }                
            }else{
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((Double)t.getNewValue());        
            }
        }else{
            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((Double)t.getNewValue());
        }           
        
        // In the kg branch only qtaL is set here; qtaKg was already stored above from the edited
        // cell.
        if(nomeColonna.toLowerCase().contains("kg")){
            d.setColumn_qtaL(qtaL);
        }else{
            // KG_ROUNDUP rounds up only a kg value that was derived from litres. A kg value the
            // user typed directly is stored as entered.
            if(KG_ROUNDUP){
                qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);                
            }
            d.setColumn_qtaKg(qtaKg);         
        }
    }

}
