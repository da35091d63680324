/*
 * Backs a JavaFX tab for one cellar operation of type "SC". That operation discharges the product
 * in editText_prodotto1 (rows in lista_1) plus extra source products (lista_2, table_2), and loads
 * the product in editText_prodotto3 (rows in lista_3). initialize reads three parameters, binds
 * every column to a row property and routes quantity edits through the scarico/carico check
 * methods. Those methods convert litres and kilograms with the product's SIAN density and, for a
 * new operation with tank management, cap entries by stock or residual space. The add buttons open
 * modal pickers that append rows, and modifica reloads a saved operation into the same lists and
 * sets flag_modifica. salva validates the form, posts a discharge and a load document through
 * sk1Comm and keeps their references in docsMX, then insert_update sends one SQL batch that
 * replaces the old operation when editing.
 */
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
import java.awt.Desktop;
import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import java.util.Optional;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;
import vin.Class.CheckBoxTableCell;
import vin.Class.ComboBoxCell;
import vin.Class.DatePickerCell;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleCarico3;
import vin.Class.EditingCellDoublePool;
import vin.Class.EditingCellDoubleScarico3;
import vin.Class.EditingCellDoubleString;
import vin.Class.EditingCellStringPool;
import vin.Uility.Utility;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ButtonBar;

/**
 * Holds the form state of one operation at a time: the three row lists, flag_modifica,
 * idRowSelected and the SIAN marker are shared by all handlers, and resetta together with
 * clearCampi returns them to the blank new-operation state.
 */
public class TabSCDSController implements Initializable {
    
    /**
     * Rows of the upper (discharge) section. initialize binds both table_1S and table_1I to this
     * same list, so tank rows and packaging rows live in one list and the visible VBox decides
     * which columns are seen. Deleting by selected index from either table removes the same
     * element.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    /**
     * Rows of table_2, the extra products discharged in the operation. Each row carries its own
     * product, certificate data, alcohol values and tank, and salva and insert_update walk it row
     * by row.
     */
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    /**
     * Rows of the lower (load) section, shared by table_3S and table_3I in the same way that
     * lista_1 is shared by the two upper tables.
     */
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_4 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_5 = FXCollections.observableArrayList();
   
        
    /**
     * Certificates offered by the choice dialog in btnAggiungi2.
     * riempiComboBoxCertificazione(String) refills it and always puts null first, so the dialog
     * can be confirmed with no certificate.
     */
    ObservableList<CertificazioneComboBox> items = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList();
    /**
     * Exemption/derogation choices loaded by riempiEsoneroDeroga with a leading null. selectFirst
     * in resetta therefore means "no code", and salva then sends an empty string.
     */
    ObservableList<CodiceDescrizione> lista_esoneroderoga = FXCollections.observableArrayList();
    /**
     * A single list feeds both sugar-content combos, so a refill through riempiTenoreZucchero
     * changes both of them. Its leading null entry is what resetta selects.
     */
    ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();
   
    /**
     * Certificates of the discharge product. The list is refilled when a product with atto_cert
     * "2" is picked or reloaded, and it is cleared otherwise and by resetta.
     */
    ObservableList<CertificazioneComboBox> items_cert1 = FXCollections.observableArrayList();
    /**
     * Certificates of the load product, handled exactly like items_cert1 but by searchProdotto3
     * and the C/F branch of modifica.
     */
    ObservableList<CertificazioneComboBox> items_cert3 = FXCollections.observableArrayList();
    
    ObservableList<IdoneitaImbSfuso> lista_cmbxidoneita_ve = FXCollections.observableArrayList();
    
    /**
     * Computed once, when the controller object is built, from four global values. It prefixes the
     * key under which the product-registry tab is stored in NavigatorICQRFController.openTabs, so
     * one such tab exists per combination of those values. Later changes to the globals do not
     * alter the key of an existing controller.
     */
    String chiave = FXMLDocumentController.GLOBAL_AZIENDA+FXMLDocumentController.GLOBAL_SOTTOAZZ+FXMLDocumentController.GLOBAL_ICQRF+FXMLDocumentController.GLOBAL_CODCOMM;

    @FXML
    private AnchorPane anchormaster;

    /**
     * Holds the references returned by SLCLCreate during the current save. Each is a
     * pipe-separated string: sigla, serie, numero, a yyyyMMdd date, movement type, causal and
     * warehouse. salva recreates it on every save, and insert_update sizes its batch with it,
     * writes one link row per entry and deletes the documents listed here on failure.
     */
    List<String> docsMX = null;
    
    /**
     * Id of the c_operazioni row being edited, or 0 for a new operation. modifica sets it and
     * resetta zeroes it. salva passes it to checkIFSameDate and SLCLCreate, and insert_update
     * deletes that row when flag_modifica is set.
     */
    int idRowSelected=0;
    
    @FXML
    private Label label_Sian;
    
    /**
     * The text of this checkbox is the SIAN send id of the loaded operation, and insert_update
     * parses it with Integer.parseInt, so it must always hold an integer. clearCampi writes "0"
     * and modifica writes the id. Whether it is ticked decides, together with controlIfChangeDate,
     * what insert_update writes to invio_sian_id and invio_sian_data.
     */
    @FXML
    private CheckBox check_idSian;
    
    /**
     * Operation date. salva takes LocalDate.toString (yyyy-MM-dd), and an empty picker gives an
     * empty string. initialize and resetta set it to today.
     */
    @FXML
    public DatePicker dtp_data;
    
    /**
     * Exemption/derogation chosen for the whole operation. Its code goes to the c_operazioni
     * insert, and an empty string is sent when the null entry is selected.
     */
    @FXML
    public ComboBox<CodiceDescrizione> cmbx_esoneroderoga;
    
    /**
     * Date of the supporting document. It is sent as yyyy-MM-dd, or as an empty string when the
     * picker is empty. resetta clears it.
     */
    @FXML
    public DatePicker dtp_datadocgiust;
    
    /**
     * Number of the supporting document, trimmed by salva and written to c_operazioni.
     */
    @FXML
    public TextField editText_numdocgiust;
    
    /**
     * Free note of the operation. initialize limits it to 250 characters, and modifica fills it
     * from the stored note.
     */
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
    
    
    /**
     * Tank view of lista_1, shown when the discharge product has SIAN physical state "1". Its
     * litre and kg columns are edited through scaricoControlloL and scaricoControlloKg.
     */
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
    
    /**
     * Bound to column_nconfez, the piece count of a packaging row. Edits are stored with no stock
     * check.
     */
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qta1I;
    
    
    /**
     * Extra discharged products. Their litre and kg columns share the discharge checks, so each
     * row is limited by its own giacenza.
     */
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
    
    /**
     * Edited through a ComboBoxCell over lista_entecertificatore. The chosen CodiceDescrizione
     * stays in the row.
     */
    @FXML
    private TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_entecert2;
    
    /**
     * Edited through a DatePickerCell that yields a java.util.Date. insert_update formats it with
     * parseDateToStringEngland.
     */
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
    
    
    /**
     * Tank view of lista_3. Its quantity columns are limited by residual space through
     * caricoControlloL and caricoControlloKg.
     */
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
    
    
    /**
     * The four VBoxes wrap the tank and packaging tables of the two sections. setManaged(false)
     * together with setVisible(false) removes one from the layout. searchProdotto1,
     * searchProdotto3 and modifica pick one table per section, and resetta shows all four.
     */
    @FXML
    private VBox vBox_table1S;
    
    @FXML
    private VBox vBox_table1I;
     
    @FXML
    private VBox vBox_table3S;
   
    @FXML
    private VBox vBox_table3I;
    
    
    /**
     * Saved operations of type SC. Its selected row drives modify, delete and the linked-document
     * lookup.
     */
    @FXML
    public TableView<ColumnTableOperazioniCantina> table_operazioni;
    
    /**
     * Selection column drawn with the project's own CheckBoxTableCell from vin.Class.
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
     * True only after modifica has completed a load. While it is set the quantity handlers accept
     * any value, and insert_update deletes the old operation before inserting the new one. resetta
     * and a successful save clear it.
     */
    public boolean flag_modifica=false;
    
    /**
     * Filled in initialize from the parameter map. The edit handlers and searchProdotto1 read this
     * field, while btnAggiungi1S, btnAggiungi2, btnAggiungi3S, salva and modifica read their own
     * local copy from getParameters.
     */
    boolean GESTIONE_VASCHE = false;
    /**
     * Filled in initialize. When it is true, the kg value derived from entered litres is passed
     * through RoundUpCeiling by the quantity handlers.
     */
    boolean KG_ROUNDUP = false;
    /**
     * Items of table_operazioni. refreshLista replaces this reference with a new list, so code
     * outside the controller that held the old list no longer sees the table's rows.
     */
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    
    /**
     * Certifying bodies for the column_entecert2 cells. A null entry comes first, and
     * riempiComboBoxEnteCertificatore refills this same object in place.
     */
    ObservableList<CodiceDescrizione> lista_entecertificatore = FXCollections.observableArrayList();
    
    
    /**
     * Passed negated to refreshListaOperazioni; a setting of 30 is sent as -30.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
    /**
     * Set by salva when the user confirms with PROCEDI. insert_update then resets the SIAN id to 0
     * and the date to the zero date.
     */
    boolean controlIfChangeDate = false;
    
    
    ///Open Frame modifica prodotto 
    @FXML
    void btnActionModificaProdotto(ActionEvent event) throws IOException, URISyntaxException {
      
       // Opens the product registry on the discharge product. A blank code does nothing. Otherwise
       // the tab registered under chiave+"AnagProdotti.fxml" is reused if present, or a new tab is
       // created and registered. In both cases a freshly loaded AnagProdotti view receives the
       // code through setProdottoModificaOperazione before the tab is selected.
       String prodotto = editText_prodotto1.getText();
       
       if(!prodotto.equals(""))
       {
            // The lookup in the shared openTabs map lets an open registry tab be reused instead of
            // duplicated.
            Tab openTab = NavigatorICQRFController.openTabs.get(chiave+"AnagProdotti.fxml");

            if (openTab != null) {
              // The existing tab gets a brand-new view, so whatever the user had open in it is
              // replaced rather than navigated.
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
              // The tab pane is taken as the grandparent of anchormaster. The cast throws
              // ClassCastException if this tab's content is nested differently.
              TabPane pane = (TabPane) anchormaster.getParent().getParent();
              pane.getTabs().add(newTab);                 
              pane.getSelectionModel().select(newTab);
              // The key is registered before the close handler is set. Closing the tab removes
              // this exact key, so the next click creates a fresh tab.
              NavigatorICQRFController.openTabs.put(chiave+"AnagProdotti.fxml", newTab);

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
      
       // Same flow as btnActionModificaProdotto, but for the load product. Both methods share one
       // openTabs key and therefore reuse the same registry tab.
       String prodotto = editText_prodotto3.getText();
       
       if(!prodotto.equals(""))
       {
            Tab openTab = NavigatorICQRFController.openTabs.get(chiave+"AnagProdotti.fxml");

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
              TabPane pane = (TabPane) anchormaster.getParent().getParent();
              pane.getTabs().add(newTab);                 
              pane.getSelectionModel().select(newTab);
              NavigatorICQRFController.openTabs.put(chiave+"AnagProdotti.fxml", newTab);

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
     * Commit handler for the kg cells of discharged rows (table_1S and table_2). It looks up the
     * row product's unit and SIAN density and derives litres and kg from the new value. For a new
     * operation with tank management on a tank outside a group, it rejects an entry whose litre
     * equivalent exceeds the row's giacenza. An accepted value is stored in qtaKg and the other
     * unit is rewritten. Lookup and JSON errors occur before any setter runs and reach the
     * handlers in initialize, which ignore them, so the row keeps its old values.
     */
    public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException
    {
        ColumnTablePoolCompleta rowItem = t.getRowValue();
        double giacenza = rowItem.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText(); 
        
        // The group flag is fetched on every edit. Tanks in a group skip the stock limit below.
        int id_vaso = rowItem.getColumn_id();
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        
        
        //check prodotto
        String prodotto = rowItem.getColumn_prodotto();
        // Defaults used when the row's product is blank: with um empty and massa 0, kg and litres
        // stay equal and no limit applies.
        String sian = "", categoria ="", um = "", error = "";
        double massa = 0;
        if(!prodotto.equals(""))
        {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria  = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            
            massa = 0;
            
            // A reply containing #ERR leaves massa at 0. kg and litres then stay equal, and a kg
            // product escapes the stock check.
            if(!sian.contains("#ERR"))
            {
                JSONArray sianArray = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
             
                // When several SIAN records come back, the last record's sian_massa_volumica wins.
                // An empty array leaves massa at 0.
                for(int i=0; i< sianArray.length(); i++)
                {
                   JSONObject obj = sianArray.getJSONObject(i);
                   massa = obj.getDouble("sian_massa_volumica");
                }                 
            }
        }
        
        
        double qtaKg = 0, qtaL =0;
        // The conversion direction comes from the column header text, so a header that no longer
        // contained "kg" would flip it.
        if(nomeColonna.toLowerCase().contains("kg"))
        {
            qtaKg = (double)t.getNewValue();
            // Worked example: um kg, massa 1.2 and 660 kg typed give qtaL = 660 / 1.2 = 550 before
            // MyMathRound. A massa of 99 or more, or any unit other than kg, leaves qtaL equal to
            // qtaKg.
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
        
        
        // The limit applies only to a new operation. While flag_modifica is true every value is
        // accepted.
        if(flag_modifica == false)
        {
           if(GESTIONE_VASCHE)
           {
                //Se non appartiene ad un gruppo vaso
                if(!flg_gruppoVaso)
                {
                   // Only litre products and kg products with a positive density are checked.
                   // Other units are written without a limit.
                   if((um.toLowerCase().equals("kg") && massa>0) || um.toLowerCase().equals("l"))
                   {
                       double giacenzaLimit = giacenza;
                       // The limit is compared in litres even when kg were typed. With giacenza
                       // 500, the 660 kg above (550 L) is rejected, while 480 kg at massa 1.2 (400
                       // L) is accepted. The comparison is inclusive.
                       if(qtaL<=giacenzaLimit)
                       {
                           // Only the typed kg value is written here. The litre side is rewritten
                           // after the branches.
                           t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double)t.getNewValue());
                       }
                       else
                       {
                            // A rejected edit returns before any setter, so both quantities keep
                            // their previous values and only a toast reports it.
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                            return;
                       }
                   }
                   else
                   {
                     t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double)t.getNewValue());  
                   }
                }
                else
                {
                    //vaso appartenente ad un gruppo: nessun controllo sulla giacenza
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double)t.getNewValue());
                }
            }
           else
           {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double)t.getNewValue());
           }
        }
        else
        {
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double)t.getNewValue());
        }
        
        
        //aggiorna la quantita' dell'altra unita' di misura nella riga
        if(nomeColonna.toLowerCase().contains("kg"))
        {
            // For a kg edit the converted litres overwrite qtaL. For a litre edit the else branch
            // rewrites qtaKg instead.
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
            
            // KG_ROUNDUP applies only when litres were entered; kg typed by hand are stored as
            // typed. With rounding on, 100 L at massa 1.005 gives 100.5 kg, which becomes 101.
            rowItem.setColumn_qtaKg(qtaKg);
        }
        
    }
    
    
    /**
     * Litre counterpart of scaricoControlloKg, wired to the litre columns of table_1S and table_2.
     * It uses the same lookups, conversion and stock limit, but the accepted raw value goes to
     * qtaL, and when the header has no "kg" the value of qtaKg is recomputed from it.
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
            
            if(!sian.contains("#ERR"))
            {
                JSONArray sianArray = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
             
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
            // Example: massa 1.1 and 200 L typed give qtaKg 220 before MyMathRound. For a litre
            // product, kg simply equal the litres.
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
        
        
        // Same rule as the kg handler: while a saved operation is being edited the limit is
        // skipped.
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
                     
                       // Example: with giacenza 300, typing 300 is accepted and 300.5 is rejected.
                       if(qtaL<=giacenzaLimit)
                       {
                           t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double)t.getNewValue());   
                       }
                       else
                       {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                            return;
                       }
                   }
                   else
                   {
                       t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double)t.getNewValue());
                   }


                }
                else
                {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double)t.getNewValue());
                }
            }
           else
           {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double)t.getNewValue());
           }
        }
        else
        {
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double)t.getNewValue());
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
            
            // Here qtaKg is the converted value, possibly rounded up, which equals the typed
            // litres only when the unit and density leave them equal.
            rowItem.setColumn_qtaKg(qtaKg);
        }
        
    }

    
    /**
     * Commit handler for the litre column of table_3S, the load tanks. The conversion matches the
     * discharge handlers. For a new operation with tank management the limit is the row's residual
     * space, not its stock, and group tanks get no exemption. The accepted value goes to qtaL, and
     * qtaKg is recomputed with KG_ROUNDUP applied.
     */
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();
        d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        // The tank's residual space as stored on the row. btnAggiungi3S stores it divided by 100,
        // and the check below multiplies it back.
        double residuo = d.getColumn_residuo();
        String prodotto = d.getColumn_prodotto();
        String error = "";
        
        String sian = "";
        String categoria = "";
        String um = "";
        double massa = 0d;
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            
            massa = 0d;
            if (!sian.contains("#ERR")) {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }
        
        double qtaKg = 0;
        double qtaL = 0;
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg= t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa,3);
                } else {
                    qtaL = qtaKg;
                }
            } else {
                qtaL = qtaKg;
            }
        } else {
            qtaL = t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa,3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }
        
        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if ((um.toLowerCase().equals("kg") && massa> 0) || um.toLowerCase().equals("l")) {
                    // Worked example: residuo 38 gives a limit of 3800. Typing 3500 L is accepted,
                    // while 3900 L is rejected with a toast and leaves the row unchanged.
                    double fr = FXMLDocumentController.util.MyMathRound(residuo * 100,3);
                    if (qtaL <= fr) {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                        return;
                    }
                } else {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                }
            } else {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
            }
        } else {
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
        }
        
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else {
            if (KG_ROUNDUP) 
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
        
            d.setColumn_qtaKg(qtaKg);
        }

    }
    
    /**
     * Kg counterpart for table_3S. The typed kg are converted to litres, and the litre figure is
     * what must fit the residual limit. The accepted value goes to qtaKg, and qtaL is then
     * rewritten from the conversion.
     */
    public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();
        d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        double residuo = d.getColumn_residuo();
        String prodotto = d.getColumn_prodotto();
        String error = "";
        
        String sian = "";
        String categoria = "";
        String um = "";
        double massa = 0d;
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            
            massa = 0d;
            if (!sian.contains("#ERR")) {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }
        
        double qtaKg = 0;
        double qtaL = 0;
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg= t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa,3);
                } else {
                    qtaL = qtaKg;
                }
            } else {
                qtaL = qtaKg;
            }
        } else {
            qtaL = t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa,3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }
        
        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if ((um.toLowerCase().equals("kg") && massa> 0) || um.toLowerCase().equals("l")) {
                    // Example: residuo 10 gives a limit of 1000 L. 1150 kg at massa 1.2 is about
                    // 958 L and is accepted.
                    double fr = FXMLDocumentController.util.MyMathRound(residuo * 100,3);
                    if (qtaL <= fr) {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                        return;
                    }
                } else {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                }
            } else {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
            }
        } else {
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
        }
        
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else {
            if (KG_ROUNDUP) 
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
        
            d.setColumn_qtaKg(qtaKg);
        }
    
    }
    
    // #MODIFICA ---------------------------------------------------------------------------------------
    
    @FXML
    void btnEliminaMovimento(ActionEvent event)
    {
        // Deletes the selected saved operation through elimina, which asks for a password first.
        // The reset steps after it run whatever elimina returns, so a refused password also clears
        // the form and reloads the list. Exceptions are swallowed, and nothing happens without a
        // selection.
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                int id_delete = oper.getColumn_id();
                elimina(id_delete);
                editText_prodotto3.setEditable(true);
                editText_prodotto1.setEditable(true);
                clearCampi();
                resetta();
                refreshLista();
            } catch (Exception e) {}
        }
    }
    
    @FXML
    private void btnInfoAction(ActionEvent event)
    {
        // The manual is opened on a separate thread, so the desktop call does not hold the FX
        // thread while the viewer starts.
        new Thread(() -> {
        try {
            if (Desktop.isDesktopSupported()) {
                // The value from getPathSO separates the working directory, the doc folder and
                // manuale_cert.pdf. The file is looked for under the directory the program was
                // started from.
                String br = FXMLDocumentController.util.getPathSO();
                String workingDir = System.getProperty("user.dir");
                String pathToSave = workingDir + br+ "doc" + br + "manuale_cert.pdf";
                File myFile = new File(pathToSave);
                Desktop.getDesktop().open(myFile);
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
        }).start();
    }
    
    /**
     * Starts a blank operation: it unlocks both product fields, hides the SIAN marker, clears the
     * form and reloads the list. Because resetta also drops flag_modifica and idRowSelected, the
     * next save inserts rather than replaces.
     */
    @FXML
    void btnNuovaOperazione(ActionEvent event)
    {
        try {
            editText_prodotto3.setEditable(true);
            editText_prodotto1.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();
        } catch (Exception e) {}
    }
    
    @FXML
    void btnRicercaOperazione(ActionEvent event)
    {
        try {
            // Opens the search window modally for operation type "SC" and reads its result only
            // after showAndWait returns. An empty result reloads the normal list, and a result
            // starting with #ERR: is shown as an error. Any other result is parsed as a JSON array
            // of operations that replaces the list contents.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Ricerca");
            Scene scene = new Scene((Pane) loader.load());
            
            // The second element from checkLayout selects the stylesheet. Layout Default gets the
            // default theme, Layout Chiaro the light one and Layout Scuro the dark one; any other
            // name adds no stylesheet.
            List<String> check = FXMLDocumentController.util.checkLayout();
            String layout = check.get(1).trim();
            if (layout.equals("Layout Default") || check.equals("")) {
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
            } else {
                if (layout.equals("Layout Chiaro")) {
                    scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
                } else if (layout.equals("Layout Scuro")) {
                    scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
                }
            }
            
            stage.setScene(scene);
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/search.png")));
            RicercaStampaOperazioneController controller = (RicercaStampaOperazioneController) loader.getController();
            controller.setOperazione("SC");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            String resultJSON = controller.getResult();
            
            // inizzio analisi esito
            if (resultJSON.equals("")) {
                refreshLista();
            } else {
                String r = "";
                if (!resultJSON.startsWith("#ERR:")) {
                    // lista_operazioni is the table's current items list (refreshLista bound it),
                    // so clearing it empties the table at once.
                    lista_operazioni.clear();
                    // parse is into an JSONArray to use it into a TableView
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            // Each record's data_oper is converted with
                            // AnnoMeseGiornoTOGiornoMeseAnno before display. The row starts
                            // unchecked and keeps id, operation code, quantity, wine-type code and
                            // progressive number.
                            String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                            lista_operazioni.add(new ColumnTableOperazioniCantina(false,rec.getInt("id"),currentDate,rec.getString("cod_oper"),rec.getDouble("qta"),rec.getString("cod_tipo_vino"),rec.getInt("progressivo")));
                        } catch (JSONException | ParseException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            // A bad record stops the loop with an alert. Rows already added stay,
                            // and the clearCampi and resetta calls below are skipped.
                            return;
                        }
                    }
                    table_operazioni.setItems(lista_operazioni);
                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));
                }
            }
            // Runs after both empty and parsed results, so a completed search leaves the entry
            // form blank.
            clearCampi();
            resetta();
        } catch (IOException | JSONException ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }   
    }
    
    @FXML
    void btnSalvaMovimento(ActionEvent event)
    {
        try {
            // salva reports its own checked errors. Anything else it throws, such as a number
            // format error, is only logged here.
            salva();
        } catch (Exception ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }     
    }
    
    @FXML
    void modificaMovimentazione(ActionEvent event)
    {
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                // The product fields are locked before the load, so the products of an operation
                // under edit cannot be swapped by typing. A code set later by modifica reopens the
                // picker only if it is exactly one character long.
                editText_prodotto1.setEditable(false);
                editText_prodotto3.setEditable(false);
                clearCampi();
                resetta();
                refreshLista();
                // Assigned after resetta, which zeroes it. modifica sets it again from its
                // argument.
                idRowSelected = oper.getColumn_id();
                modifica(idRowSelected);
            } catch (Exception ex) {
                Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    // #METODI -----------------------------------------------------------------------------------------
    
    public void refreshLista() throws JSONException
    {
        // The old list is cleared first, which empties the table. The field is then replaced by
        // the list returned for "SC" and bound to the table.
        lista_operazioni.clear();
        lista_operazioni = FXMLDocumentController.ricerca.refreshListaOperazioni("SC", -WBS_SHOW_LISTE_OPERAZIONI);
        table_operazioni.setItems(lista_operazioni);
    }
    
    @FXML
    void btnCheckMexalDoc(ActionEvent event)
    {
        try {
            // prelevo i dati della riga selezionata
            ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
            if (oper != null) {
                List<String> strSQL = new ArrayList<>();
                List<String> tipoSQL = new ArrayList<String>();
                List<Boolean> lastID = new ArrayList<Boolean>();

                strSQL = new ArrayList<String>();
                tipoSQL = new ArrayList<String>();
                lastID = new ArrayList<Boolean>();
                lastID.add(false);
                // Reads the linked documents of the selected operation. id_oper is the numeric id
                // from the table row, so it is concatenated without quotes.
                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper=" + oper.getColumn_id());
                tipoSQL.add("select");

                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
                // Requests go to GLOBAL_IP and GLOBAL_PORT as "dbInteraction#@" followed by the
                // JSON from makeStringJsonDB. A reply containing #ERR: is an error text, not data.
                String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                
                if (!data_select.contains("#ERR:")) {
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    List<String> stringa = new ArrayList<String>();
                    for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        // Each line holds sigla, then serie/numero, then the converted date, and
                        // ends in a newline.
                        stringa.add(rec.getString("mx_doc_sigla") + " "  + rec.getInt("mx_doc_ser") + "/" + rec.getInt("mx_doc_num") + " " + FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data")) + "\n");
                    }
                    // List.toString wraps the lines in brackets with comma separators. Stripping
                    // the brackets and every comma leaves plain lines, and it also removes any
                    // comma inside a value.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION, "INFORMAZIONE", "Documenti collegati su Mexal", stringa.toString().replace("[","").replace("]","").replace(",","").trim());
                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }
                 
            }
        } catch (JSONException | ParseException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }   
    }
    
    // #AZIONI -----------------------------------------------------------------------------------------
    
    @FXML
    void btnAggiungi1I(ActionEvent event)
    {
        // Adds a packaging row to the discharge section. The search window is seeded with the
        // discharge product code, and the code and description it returns fill the row's article
        // slots, with id 0 and zero quantities. The row is appended whatever the dialog returns,
        // and btnElimina1I removes it again.
        try {
            
            String prodotto = editText_prodotto1.getText().trim();
            
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoMexalEtic.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Vasca");
            stage.setScene(new Scene((Pane) loader.load()));
            SearchProdottoEticController controller = (SearchProdottoEticController) loader.getController();
            controller.setSearch(prodotto);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            String codice = controller.getCodice();
            String descr = controller.getDesString();
            
            // lista_1 is also the tank table's list, and refresh redraws table_1I. The piece count
            // and lot are then typed into the column_qta1I and column_lotto1I cells.
            lista_1.add(new ColumnTablePoolCompleta(0,prodotto,"","","",0d,0d,"","","","",null,0d,0d,false,"","",null,null,codice,descr,"",0d,"","","","","","","","","",0d));
            table_1I.refresh();
        
        } catch (IOException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }
    @FXML
    void btnAggiungi1S(ActionEvent event)
    {
        try {
            
            HashMap map = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (Boolean) map.get("GESTIONE_VASCHE");
    
            String prodotto = editText_prodotto1.getText().trim();
            // The lookups run even for a blank product; the blank check below only decides whether
            // a row is added.
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            double massa = 0d;
            if (!prodotto.equals("")) {
                if (!sian.contains("#ERR")) {
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                }
                
                // Tank-backed units (litres, or kg with a positive density) get a tank picker. Any
                // other unit gets a single product-level row built from giacenzaVino.
                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchVasca controller2 = (SearchVasca) loader.getController();
                    // With tank management the picker lists only tanks holding stock of this
                    // product. Without it the filter goes in the first argument and every tank
                    // grouped by code is offered.
                    if (GESTIONE_VASCHE) {
                        // apici raddoppiati per non spezzare la clausola SQL
                        controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='" + prodotto.replace("'", "''") + "' " + " GROUP BY codice_vaso ");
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
                    
                    // An empty code means the picker was closed without a choice. A tank whose
                    // code is already in lista_1 is refused with a toast, so this button adds each
                    // tank only once.
                    if (!codiceV.equals("")) {
                        int s = 0;
                        for (int i=0; i < lista_1.size(); i++) {
                            if (lista_1.get(i).getColumn_codiceVasca().equals(codiceV)) {
                                s++;
                            }
                        }
                        if (s == 0) {
                            // A new tank row starts at zero litres and zero kg and takes the
                            // picker's stock, residual and capacity. Its invio flag starts false.
                            lista_1.add(new ColumnTablePoolCompleta(idV,prodotto,"",codiceV,descrV,giacenzaV,residuoV,"","","","",null,FXMLDocumentController.util.MyMathRound(0d,3),FXMLDocumentController.util.MyMathRound(0d,3),false,"","",null,null,"","","",0d,"","","","","","","","","",capacitaV));
                            table_1S.refresh();
                        } else {
                            FXMLDocumentController.toast.startToast("Vasca già inserita.","INFORMAZIONE","INFORMAZIONE");
                        }
                    }
                    
                } else {
                    // The last record's litri becomes the row's stock. A bad record only shows an
                    // alert, and the loop continues.
                    JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto,"","");
                    Double giacenza = 0d;
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            giacenza = rec.getDouble("litri");
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                    }
                    
                    // Product-level row with id 0 and no tank code. insert_update writes vessel
                    // movements only for tank-backed units, so this row yields none.
                    lista_1.add(new ColumnTablePoolCompleta(0,prodotto,"","","",giacenza,0d,"","","","",null,FXMLDocumentController.util.MyMathRound(0d,3),FXMLDocumentController.util.MyMathRound(0d,3),false,"","",null,null,"","","",0d,"","","","","","","","","",0d));
                    table_1S.refresh();
                }
                
            }
               
        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
    }


    /**
     * Adds an extra discharged product with an optional certificate and tank. The product picker
     * uses a fixed category filter and, with tank management, also receives ">0". When the chosen
     * product has atto_cert "2" the user picks one of its certificates. For tank-backed units a
     * tank picker filtered by product and certificate then supplies the row; otherwise a
     * product-level row is added from giacenzaVino.
     */
    @FXML
    void btnAggiungi2(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Prodotto");
            stage.setScene(new Scene((Pane) loader.load()));
            SearchProdottoPool controller = loader.<SearchProdottoPool>getController();
            HashMap lis = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (Boolean) lis.get("GESTIONE_VASCHE");
            if (GESTIONE_VASCHE == true) {
                // The category list is written out in both variants of this filter, so a change
                // must be made in both.
                controller.setSearch("",
                        " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1 OR CAST(a.sian_cod_stato_fisico AS UNSIGNED)=0) AND ( (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=9) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=11) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=33)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=102)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=114))",
                        ">0");
            } else {
                controller.setSearch("",
                        " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1 OR CAST(a.sian_cod_stato_fisico AS UNSIGNED)=0) AND ( (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=9) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=11) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=33)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=102)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=114))",
                        "");
            }

            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();

            // An empty product code means the picker was cancelled, and nothing is added.
            String codiceProdotto = controller.getCodice();
            String descrizioneProdotto = controller.getDesString();
            String atto_cert = controller.getAttoCert(); //l'atto amministrativo certifica?
            controller.getStatoFisico();
            Double capacita = controller.getCapacita();

            if (codiceProdotto.equals("") == false) {
                CertificazioneComboBox ido = null;
                // The certificate list is rebuilt and the choice dialog shown only for atto_cert
                // "2". Cancelling or picking the blank first entry leaves ido null, and the row
                // then has no certificate data.
                if (atto_cert.equals("2")) { //se c'è atto
                    riempiComboBoxCertificazione(codiceProdotto);
                    ido = choiceInputDialog("Idoneita", "Scegli l'idoneità", "Idoneita ", items);
                }

                double perc = 0.0;
                String num_prot = "";
                Date dt = null;
                String ente = "";
                CodiceDescrizione ente_cert = null;
                String data_ido = "";
                // The certificate maps codice to protocol number, descrizione to suitability date
                // and entecert to certifying body.
                if (ido != null) {
                    num_prot = ido.getCodice();
                    data_ido = ido.getDescrizione(); //esempi 2016-03-03
                    ente = ido.getEntecert();
                    // The body's id is looked up by its name. When none is found ente_cert stays
                    // null and the row shows no body, although the name still goes into the tank
                    // filter.
                    String id_ente = FXMLDocumentController.ricerca.getIdEnteCertificatore(ido.getEntecert());
                    if (id_ente.equals("") == false) {
                        ente_cert = new CodiceDescrizione(id_ente, ido.getEntecert());
                    }
                }
                String categoria, um, sian;
                double massa = 0.0;
                String prodotto = codiceProdotto;

                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                if (sian.contains("#ERR") == false) {
                    org.json.JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);

                    for (int i = 0; i < ar.length(); i++) {
                        org.json.JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                };

                // Same unit rule as the other add buttons: a tank picker only for litres, or for
                // kg with a positive density.
                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                    loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    stage = new Stage();
                    stage.setMaximized(false);

                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchVasca controller2 = loader.<SearchVasca>getController();
                    if (GESTIONE_VASCHE == true) {
                        // Every value spliced into the filter goes through escapeSqlString.
                        // Without a certificate, the three certificate columns are compared with
                        // empty strings.
                        controller2.setSearch("",
                                " WHERE giacenza>0 AND cod_tipo_vino='" + escapeSqlString(codiceProdotto)
                                + "' AND data_ido='" + escapeSqlString(data_ido) + "' AND ente_cert='" + escapeSqlString(ente) + "' AND num_prot_ido='" + escapeSqlString(num_prot)
                                + "' GROUP BY codice_vaso ");
                    } else {
                        controller2.setSearch(" GROUP BY codice_vaso ", "");
                    }

                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();

                    String codicevasca = controller2.getCodice();
                    String descrVasca = controller2.getDescrizione();
                    // The capacity from the tank picker replaces the one read from the product
                    // picker.
                    capacita = controller2.getCapacita();
                    Double residuo = controller2.getResiduo();
                    Double giacenza = controller2.getGiacenza();
                    int id_vasca = controller2.getID();
                    int s = 0;
                    if (codicevasca.equals("") == false) {
                        // data_ido is non-empty only if ido was set above, so ido is not null
                        // here. Its hyphens become slashes before parseStringToDate.
                        if (data_ido.equals("") == false) {
                            data_ido = ido.getDescrizione().replace("-", "/"); //esempi 2016-03-03
                            dt = FXMLDocumentController.util.parseStringToDate(data_ido);
                        }

                        // Tank rows from this button start with the invio flag true, unlike rows
                        // from the other add buttons. The quantities start at zero and are typed
                        // in the table afterwards.
                        lista_2.add(new ColumnTablePoolCompleta(
                                id_vasca,
                                codiceProdotto,
                                descrizioneProdotto,
                                codicevasca,
                                descrVasca,
                                giacenza,
                                residuo,
                                "",
                                "",
                                "",
                                "",
                                null,
                                FXMLDocumentController.util.MyMathRound(0, 3),
                                FXMLDocumentController.util.MyMathRound(0, 3),
                                true,
                                "",
                                num_prot,
                                ente_cert,
                                dt,
                                "",
                                "",
                                "",
                                0.0,
                                "", "", "", "", "", "", "", "", "", capacita
                        ));
                        table_2.refresh();
                    }
                } else { //vendita no massa
                    // Product-level row for units without a tank figure. Its stock comes from the
                    // last giacenzaVino record, with no certificate and invio false.
                    JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                    Double giacenza = 0.;
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            giacenza = rec.getDouble("litri");
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                    }
                    lista_2.add(new ColumnTablePoolCompleta(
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
                            FXMLDocumentController.util.MyMathRound(0, 3),
                            FXMLDocumentController.util.MyMathRound(0, 3),
                            false,
                            "",
                            "",
                            null,
                            null,
                            "",
                            "",
                            "",
                            0.0,
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            0.0
                    ));

                    table_2.refresh();
                }
            }
        } catch (JSONException | ParseException | IOException | URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Prepares a value for a single-quoted SQL literal by doubling backslashes and then single
     * quotes; for example a'b\c becomes a''b\\c. A null value is returned as null, which appears
     * as the word null once concatenated into a filter.
     */
    private static String escapeSqlString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Rebuilds items from idoneitaAnagGiacenza. The reply is a bracketed list of records split on
     * commas, and each record holds three fields separated by #@: protocol number, date and body.
     * Records without exactly three fields are skipped. An empty list, the [|null|] marker or an
     * error leave only the leading null.
     */
    private void riempiComboBoxCertificazione(String prodotto) throws JSONException {
        String res = FXMLDocumentController.ricerca.idoneitaAnagGiacenza(prodotto);

        items.clear();
        items.add(null);
        if (res.contains("#ERR:") == false) {
            if (res.contains("[|null|]") == false && res.contains("[]") == false) {
                String[] row = res.replace("[", "").replace("]", "").split(","); //separo in record i dati
                for (int i = 0; i < row.length; i++) {
                    // The -1 limit keeps trailing empty fields. "A#@B#@" yields three fields with
                    // an empty body and is kept, whereas a plain split would give two fields and
                    // drop it.
                    String[] rowinrow = row[i].split("\\#@", -1); //i campi di ogni record
                    if (rowinrow.length == 3) {
                        items.add(new CertificazioneComboBox(
                                rowinrow[0].trim(), //numero certificazione
                                rowinrow[1].trim(), //data
                                rowinrow[2].trim() //entecertificatore
                        ));
                    }
                }
            }

        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res);
        }
    }

    /**
     * Shows a modal choice over the given list with nothing preselected and returns the chosen
     * item. The converter maps Cancel to null, and a null result becomes an empty Optional.
     * Cancel, closing the window and choosing the null first entry therefore all return null.
     */
    public CertificazioneComboBox choiceInputDialog(String title, String headerText, String contentText, ObservableList<CertificazioneComboBox> choices) {
        ChoiceDialog<CertificazioneComboBox> choice = new ChoiceDialog<>(null, choices);
        choice.setResultConverter(buttonType -> {
            if (buttonType == ButtonType.CANCEL) {
                return null;
            } else {
                return choice.getSelectedItem();
            }
        });
        choice.setTitle(title);
        choice.setHeaderText(headerText);
        choice.setContentText(contentText);
        Optional<CertificazioneComboBox> result = choice.showAndWait();

        if (result.isPresent() == true) {
            return choice.getSelectedItem();
        } else {
            return null;
        }

    }


    /**
     * Adds a tank row to the load section for the load product. For tank-backed units a picker
     * opens with two filters built below, and a tank also present in lista_1 gets the stock and
     * residual it will have after the discharge. A kg product with zero density gets a
     * product-level row instead. Other units and SIAN errors add nothing.
     */
    @FXML
    void btnAggiungi3S(ActionEvent event) {
        try {
            String codice = editText_prodotto3.getText().trim();
            HashMap lis = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (Boolean) lis.get("GESTIONE_VASCHE");
            // A blank load product adds nothing, and here the check runs before any lookup.
            if (codice.equals("") == true) {
                return;
            }
            String codiceC = "", descrC = "";

            Double giacenzaC = 0.;
            String categoria, um;
            double massa = 0.0;
            String ret, prodotto = codice, stato_fisico = "";

            ret = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto).replace("null", "");
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            if (ret.contains("#ERR") == false) {
                org.json.JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(ret);

                for (int j = 0; j < ar.length(); j++) {
                    org.json.JSONObject obj = ar.getJSONObject(j);
                    massa = obj.getDouble("sian_massa_volumica");
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                if ((massa > 0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);

                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchVasca controller2 = loader.<SearchVasca>getController();
                    // vasche completamente svuotate dal prelievo: restano selezionabili
                    List<Integer> id_vasca = new ArrayList<Integer>();
                    for (int i = 0; i < lista_1.size(); i++) {
                        // Collects tanks whose discharge quantity equals their whole stock, using
                        // an exact double comparison. Example: a lista_1 row with id 7, giacenza
                        // 300 and qtaL 300 adds 7, while a qtaL of 299.999 would not.
                        double val = lista_1.get(i).getColumn_giacenza();
                        double val2 = lista_1.get(i).getColumn_qtaL();
                        if (val == val2) {
                            id_vasca.add(lista_1.get(i).getColumn_id());
                        }
                    }
                    if (GESTIONE_VASCHE == true) {
                        // With the list from the example the first filter becomes WHERE giacenza=0
                        // OR id=7. The second filter admits tanks with residual space that hold
                        // this product outside a group, or any group tank with residual space.
                        String src = " WHERE giacenza=0 ";
                        for (int i = 0; i < id_vasca.size(); i++) {
                            src += " OR id=" + id_vasca.get(i) + " ";
                        }
                        controller2.setSearch(src, " WHERE ("
                                + "(residuo>0 AND a.cod_tipo_vino='" + escapeSqlString(prodotto) + "' AND "
                                + " a.flg_gruppo=0) OR (residuo>0 AND a.flg_gruppo=1)) GROUP BY codice_vaso ");
                    } else {
                        controller2.setSearch(" GROUP BY codice_vaso ", "");
                    }
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();

                    String codiceV = controller2.getCodice(), descrV;
                    double residuoV, capacitaV, giacenzaV;
                    boolean flgMisc = false;
                    descrV = controller2.getDescrizione();
                    residuoV = controller2.getResiduo();
                    capacitaV = controller2.getCapacita();
                    giacenzaV = controller2.getGiacenza();
                    controller2.getID();
                    // An empty code means the picker was closed, and nothing is added.
                    if (codiceV.equals("") == false) {

                        int idV = controller2.getID();
                        if (codiceV.equals("") == false) {
                            double capacita = 0;

                            int s = 0;
                            // The duplicate check runs against lista_3 only. The same tank may
                            // also be in lista_1, which is handled just below.
                            for (int i = 0; i < lista_3.size(); i++) {
                                if (lista_3.get(i).getColumn_codiceVasca().equals(codiceV) == true) {
                                    s++;
                                }
                            }

                            if (s == 0) {
                                for (int i = 0; i < lista_1.size(); i++) {
                                    if ((lista_1.get(i).getColumn_codiceVasca().equals(codiceV) == true)) {
                                        // For a tank that is also being discharged, the row uses
                                        // the stock left after the discharge and a residual
                                        // derived from the registry capacity. Example: capacity
                                        // 50, giacenza 1200 and qtaL 800 give giacenzaV 400 and
                                        // capacita 5000, so residuoV is (5000 − 400) / 100 = 46
                                        // before MyMathRound. The capacity column still shows the
                                        // picker's capacitaV.
                                        capacita = FXMLDocumentController.ricerca.getCapacitaVasca(lista_1.get(i).getColumn_id());
                                        giacenzaV = lista_1.get(i).getColumn_giacenza() - lista_1.get(i).getColumn_qtaL();
                                        capacita = capacita * 100;
                                        residuoV = (capacita - giacenzaV);
                                        residuoV = FXMLDocumentController.util.MyMathRound(residuoV / 100, 3);

                                    }
                                }
                                lista_3.add(new ColumnTablePoolCompleta(
                                        idV, //id vasca
                                        prodotto, // cod_tipo_vino
                                        "", // descr_vino
                                        codiceV, //codiceVasca
                                        descrV,
                                        giacenzaV,
                                        residuoV,
                                        "",
                                        "",
                                        "",
                                        "",
                                        null,
                                        FXMLDocumentController.util.MyMathRound(0, 3),
                                        FXMLDocumentController.util.MyMathRound(0, 3),
                                        flgMisc,
                                        "",
                                        "",
                                        null,
                                        null,
                                        "",
                                        "",
                                        "",
                                        0.0,
                                        "", "", "", "", "", "", "", "", "", capacitaV
                                ));
                                table_3S.refresh();
                            } else {
                                FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                            }
                        }
                    }
                } else if (um.toLowerCase().equals("kg") && massa == 0) {
                    // A kg product with zero density gets one product-level row, whose stock is
                    // the rounded litri of the last record.
                    JSONArray ar1 = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                    double giacenza_back = 0.0;
                    for (int j = 0; j < ar1.length(); j++) {
                        org.json.JSONObject obj1 = ar1.getJSONObject(j);
                        giacenza_back = FXMLDocumentController.util.MyMathRound(obj1.getDouble("litri"), 3);
                    }
                    giacenzaC = giacenza_back;
                    lista_3.add(new ColumnTablePoolCompleta(
                            0,
                            prodotto,
                            "",
                            "",
                            "",
                            giacenza_back,
                            0.0,
                            "",
                            "",
                            "",
                            "",
                            null,
                            FXMLDocumentController.util.MyMathRound(0, 3),
                            FXMLDocumentController.util.MyMathRound(0, 3),
                            false,
                            "",
                            "",
                            null,
                            null,
                            "",
                            "",
                            "",
                            0.0,
                            "", "", "", "", "", "", "", "", "", 0
                    ));

                    table_3S.refresh();
                }
            }
        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    /**
     * Load-section counterpart of btnAggiungi1I. The search is seeded with the load product, and a
     * zero-quantity packaging row is appended to lista_3 whatever code the dialog returns.
     */
    @FXML
    void btnAggiungi3I(ActionEvent event) {
        try {
            String prodotto = editText_prodotto3.getText().trim();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoMexalEtic.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Vasca");
            stage.setScene(new Scene((Pane) loader.load()));
            SearchProdottoEticController controller = loader.<SearchProdottoEticController>getController();
            controller.setSearch(prodotto);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();

            String codice = controller.getCodice();
            String descr = controller.getDesString();

            lista_3.add(new ColumnTablePoolCompleta(
                    0, //id vasca
                    prodotto, // cod_tipo_vino
                    "", // descr_vino
                    "", //codiceVasca
                    "",
                    0.0,
                    0.0,
                    "",
                    "",
                    "",
                    "",
                    null,
                    0,
                    0,
                    false,
                    "",
                    "",
                    null,
                    null,
                    codice,
                    descr,
                    "",
                    0.0,
                    "", "", "", "", "", "", "", "", "", 0
            ));

            table_3I.refresh();
        } catch (IOException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
            return;
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
            return;
        }
    }

    @FXML
    void btnElimina1I(ActionEvent event) {
        // lista_1 is the items list of both upper tables, so the index selected in table_1I
        // addresses the same element of lista_1. An index of -1 (no selection) removes nothing.
        int idriga = table_1I.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_1.remove(idriga);
            table_1I.refresh();
        }
    }

    @FXML
    void btnElimina1S(ActionEvent event) {
        // The same shared-list rule applies: the index selected in table_1S is removed from
        // lista_1.
        int idriga = table_1S.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_1.remove(idriga);
            table_1S.refresh();
        }
    }

    @FXML
    void btnElimina2(ActionEvent event) {
        // Removes the selected extra product from lista_2; without a selection nothing happens.
        int idriga = table_2.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_2.remove(idriga);

            table_2.refresh();
        }
    }

    @FXML
    void btnElimina3I(ActionEvent event) {
        // The index selected in table_3I is removed from lista_3, which table_3S shares.
        int idriga = table_3I.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_3.remove(idriga);
            table_3I.refresh();
        }
    }

    @FXML
    void btnElimina3S(ActionEvent event) {
        // The index selected in table_3S is removed from lista_3, which table_3I shares.
        int idriga = table_3S.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_3.remove(idriga);
            table_3S.refresh();
        }
    }

    
    /**
     * Runs once after FXML injection. It loads three parameters, binds cells to row properties,
     * prepares a blank form and loads the operation list. It then installs editing cells and
     * commit handlers, attaches the product search listeners, fills the lookup combos and finally
     * binds the row lists to their tables. Any exception shows an alert and skips every later
     * step, for example a missing parameter whose null cannot be unboxed.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        try {
            HashMap param = FXMLDocumentController.util.getParameters();
            // Casts to Boolean and Integer, so the parameter map must hold these types. The edit
            // handlers and searchProdotto1 read the resulting fields.
            GESTIONE_VASCHE = (Boolean) param.get("GESTIONE_VASCHE");
            KG_ROUNDUP = (Boolean) param.get("KG_ROUNDUP");
            WBS_SHOW_LISTE_OPERAZIONI = (Integer) param.get("WBS_SHOW_LISTE_OPERAZIONI");
            
                                    
            // PropertyValueFactory looks up properties by name on the row class, so each string
            // must match an accessor exactly. A mismatch leaves the cells empty.
            checked.setCellValueFactory(new PropertyValueFactory("checked"));
            column_id.setCellValueFactory(new PropertyValueFactory("column_id"));
            column_data.setCellValueFactory(new PropertyValueFactory("column_data"));
            column_operazione.setCellValueFactory(new PropertyValueFactory("column_operazione"));
            column_codicetipovino.setCellValueFactory(new PropertyValueFactory("column_codicetipovino"));
            column_qta.setCellValueFactory(new PropertyValueFactory("column_qta"));
            column_progressivo.setCellValueFactory(new PropertyValueFactory("column_progressivo"));     
            
            // Each row of the operations list gets a checkbox cell from vin.Class.
            checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                @Override
                public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> p) {
                    return new CheckBoxTableCell<>();
                }
            });
            
            
            // In the discharge tank table, column_id shows the tank id for tank rows and the
            // movement id for product-level rows loaded by modifica.
            column_id1S.setCellValueFactory(new PropertyValueFactory("column_id"));
            column_codiceVasca1S.setCellValueFactory(new PropertyValueFactory("column_codiceVasca"));
            column_descrVasca1S.setCellValueFactory(new PropertyValueFactory("column_descrVasca"));
            column_giacenza1S.setCellValueFactory(new PropertyValueFactory("column_giacenza"));
            column_residuo1S.setCellValueFactory(new PropertyValueFactory("column_residuo"));
            column_qtaL1S.setCellValueFactory(new PropertyValueFactory("column_qtaL"));
            column_qtaKg1S.setCellValueFactory(new PropertyValueFactory("column_qtaKg"));
            column_invio1S.setCellValueFactory(new PropertyValueFactory("column_invio"));
            column_capacita1S.setCellValueFactory(new PropertyValueFactory("column_capacita"));
            
            
            // The packaging table reads the same row objects. Its quantity column shows
            // column_nconfez, the piece count, not litres.
            column_id1I.setCellValueFactory(new PropertyValueFactory("column_id"));
            column_codiceMexa1I.setCellValueFactory(new PropertyValueFactory("column_prodottoMexal"));
            column_descrMexa1I.setCellValueFactory(new PropertyValueFactory("column_descrMexal"));
            column_lotto1I.setCellValueFactory(new PropertyValueFactory("column_lotto"));
            column_qta1I.setCellValueFactory(new PropertyValueFactory("column_nconfez"));
            
            
            column_id2.setCellValueFactory(new PropertyValueFactory("column_id"));
            column_prodotto2.setCellValueFactory(new PropertyValueFactory("column_prodotto"));
            column_prodottodescr2.setCellValueFactory(new PropertyValueFactory("column_prodottodescr"));
            column_codiceVasca2.setCellValueFactory(new PropertyValueFactory("column_codiceVasca"));
            column_giacenza2.setCellValueFactory(new PropertyValueFactory("column_giacenza"));
            column_residuo2.setCellValueFactory(new PropertyValueFactory("column_residuo"));
            column_qtaL2.setCellValueFactory(new PropertyValueFactory("column_qtaL"));
            column_qtaKg2.setCellValueFactory(new PropertyValueFactory("column_qtaKg"));
            column_invio2.setCellValueFactory(new PropertyValueFactory("column_invio"));                 
            column_titoloalcolpot2.setCellValueFactory(new PropertyValueFactory("column_titoloalcolpot"));
            column_titoloalcoleff2.setCellValueFactory(new PropertyValueFactory("column_titoloalcoleff"));
            column_titoloalcoltot2.setCellValueFactory(new PropertyValueFactory("column_titoloalcoltot"));
            column_numprot2.setCellValueFactory(new PropertyValueFactory("column_numprot"));
            column_entecert2.setCellValueFactory(new PropertyValueFactory("column_entecert"));
            column_dataido2.setCellValueFactory(new PropertyValueFactory("column_dataido"));
            column_percigp2.setCellValueFactory(new PropertyValueFactory("column_percigp"));
            column_capacita2.setCellValueFactory(new PropertyValueFactory("column_capacita"));

            
            column_id3S.setCellValueFactory(new PropertyValueFactory("column_id"));
            column_descrVasca3S.setCellValueFactory(new PropertyValueFactory("column_descrVasca"));
            column_codiceVasca3S.setCellValueFactory(new PropertyValueFactory("column_codiceVasca"));
            column_giacenza3S.setCellValueFactory(new PropertyValueFactory("column_giacenza"));
            column_residuo3S.setCellValueFactory(new PropertyValueFactory("column_residuo"));
            column_qtaL3S.setCellValueFactory(new PropertyValueFactory("column_qtaL"));
            column_qtaKg3S.setCellValueFactory(new PropertyValueFactory("column_qtaKg"));
            column_invio3S.setCellValueFactory(new PropertyValueFactory("column_invio"));
            column_capacita3S.setCellValueFactory(new PropertyValueFactory("column_capacita"));
            
            
            column_id3I.setCellValueFactory(new PropertyValueFactory("column_id"));
            column_codiceMexa3I.setCellValueFactory(new PropertyValueFactory("column_prodottoMexal"));
            column_descrMexa3I.setCellValueFactory(new PropertyValueFactory("column_descrMexal"));
            column_lotto3I.setCellValueFactory(new PropertyValueFactory("column_lotto"));
            column_qta3I.setCellValueFactory(new PropertyValueFactory("column_nconfez"));
            
            
            // without tank management the stock and residual columns are hidden
            if(!GESTIONE_VASCHE){
                column_giacenza1S.setVisible(false);
                column_giacenza2.setVisible(false);
                column_giacenza3S.setVisible(false);
                column_residuo2.setVisible(false);
                column_residuo1S.setVisible(false);
                column_residuo3S.setVisible(false);
            }
            
            // The product fields start editable. clearCampi hides the SIAN marker and resets its
            // text to 0, and then refreshLista and resetta prepare a blank new operation.
            editText_prodotto3.setEditable(true);
            editText_prodotto1.setEditable(true);

            clearCampi();
            refreshLista();
            
            flag_modifica = false;
            // resetta runs before the tables get their lists at the end of this method, so here it
            // clears the tables' initial items rather than lista_1 to lista_3.
            resetta();
            
            
            // Each cell factory is built once and shared by several columns, and every call
            // creates a fresh cell.
            Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> invioflag = 
            new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellBoolean();
                }
            };
            // scarico cells serve the quantity columns of table_1S and table_2. carico cells serve
            // those of table_3S.
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> scarico = 
            new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellDoubleScarico3("");
                }
            };            
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> carico= 
            new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellDoubleCarico3("");
                }
            }; 
            Callback<TableColumn<ColumnTablePoolCompleta, Date>, TableCell<ColumnTablePoolCompleta, Date>> strfing= 
            new Callback<TableColumn<ColumnTablePoolCompleta, Date>, TableCell<ColumnTablePoolCompleta, Date>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new DatePickerCell();
                }
            }; 
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> cellDouble= 
            new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellDoubleString();
                }
            };     
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> doubl= 
            new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellDoublePool();
                }
            };             
            
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> string= 
            new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellStringPool();
                }
            };                 
            
            
            // The ComboBoxCell receives lista_entecertificatore itself.
            // riempiComboBoxEnteCertificatore refills that same object later in this method, so
            // the cells see the loaded bodies.
            Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> cellCombobox2 = 
            new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new ComboBoxCell(lista_entecertificatore);
                }
            };     
            
            
            column_invio1S.setCellFactory(invioflag);    
            // Commit handlers write the edited value into the row object. The element at the
            // edited position of getItems is the same object that getRowValue returns.
            column_invio1S.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_invio((t.getNewValue()));                      
                }
            });      
            column_qtaKg1S.setCellFactory(scarico);    
            column_qtaKg1S.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {         
                    try{
                        // Stock-checked discharge edit. Any exception is discarded, and since
                        // lookup errors come before any setter, the row keeps its previous values.
                        scaricoControlloKg(t);
                    }
                    catch (Exception e){
                        
                    }
                }
            });      
            column_qtaL1S.setCellFactory(scarico);    
            column_qtaL1S.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {                    
                    try{
                        scaricoControlloL(t);
                    }
                    catch(Exception e){
                    
                    }
                }
            });    
          
            
            // Piece counts and lots of packaging rows are stored without any check.
            column_qta1I.setCellFactory(doubl);    
            column_qta1I.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_nconfez(t.getNewValue());                      
                }
            });     
            
            
            column_lotto1I.setCellFactory(string);     
            column_lotto1I.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_lotto((t.getNewValue()));                      
                }
            });     
            
            
            column_invio2.setCellFactory(invioflag);  
            column_invio2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_invio((t.getNewValue()));      
                }
            });   
            
            
            // table_2 rows use the same discharge checks as table_1S: each row is limited by its
            // own giacenza, and group tanks are exempt.
            column_qtaKg2.setCellFactory(scarico);  
            column_qtaKg2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try{
                        scaricoControlloKg(t);
                    }catch(Exception ex){
                    }
                }
            }); 
            
            
            column_qtaL2.setCellFactory(scarico);  
            column_qtaL2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try{
                        scaricoControlloL (t);
                    }catch(Exception ex){
                    }
                }
            }); 
            
            // Alcohol strengths, IGP percentage and protocol number are stored in the row as
            // strings, exactly as typed into the cells.
            column_titoloalcoleff2.setCellFactory(cellDouble);  
            column_titoloalcoleff2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_titoloalcoleff((t.getNewValue()));
                }
            });      
            column_titoloalcoltot2.setCellFactory(cellDouble);  
            column_titoloalcoltot2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_titoloalcoltot((t.getNewValue()));
                    
                }
            });      
            column_titoloalcolpot2.setCellFactory(cellDouble);  
            column_titoloalcolpot2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_titoloalcolpot((t.getNewValue()));
                    
                }
            });                
            
            column_percigp2.setCellFactory(cellDouble);  
            column_percigp2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_percigp((t.getNewValue()));
                    
                }
            });              
            
            column_numprot2.setCellFactory(string);  
            column_numprot2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_numprot((t.getNewValue()));
                }
            });
            
            // The chosen CodiceDescrizione is stored in the row, and insert_update later writes
            // its description, not its id.
            column_entecert2.setCellFactory(cellCombobox2);  
            column_entecert2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_entecert((t.getNewValue()));         
                }
            });            
            
            // The date is stored as a java.util.Date and formatted only when saving.
            column_dataido2.setCellFactory(strfing);  
            column_dataido2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Date>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, Date> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_dataido((t.getNewValue()));           
                }
            });
            
            
            column_invio3S.setCellFactory(invioflag);    
            column_invio3S.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_invio((t.getNewValue()));                      
                }
            });      
            // Load tanks use the residual-space checks instead of the stock checks.
            column_qtaKg3S.setCellFactory(carico);    
            column_qtaKg3S.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {         
                    try{
                        caricoControlloKg(t);
                    }
                    catch (Exception e){
                        
                    }
                }
            });      
            column_qtaL3S.setCellFactory(carico);    
            column_qtaL3S.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {                    
                    try{
                        caricoControlloL(t);
                    }
                    catch(Exception e){
                    
                    }
                }
            });    
            
            
            column_qta3I.setCellFactory(doubl);    
            column_qta3I.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_nconfez(t.getNewValue());                
                }
            });      
             column_lotto3I.setCellFactory(string);     
            column_lotto3I.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_lotto((t.getNewValue()));                      
                }
            }); 
            
            
            // Every text change calls searchProdotto1, which opens the picker only when the new
            // text is exactly one character long. Clearing the field or setting a longer code does
            // nothing.
            editText_prodotto1.textProperty().addListener((ChangeListener<String>) (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                searchProdotto1(observable,  oldValue, newValue);
           });
            
            
            editText_prodotto3.textProperty().addListener((ChangeListener<String>) (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                searchProdotto3(observable,  oldValue, newValue);
           });
            
            // Default operation date; resetta sets the same default.
            dtp_data.setValue(LocalDate.now());
            
            
            Utility util = FXMLDocumentController.util;
            // Installs the 250-character limit from addTextLimiter on the note.
            Utility.addTextLimiter(note, 250);
            
            // Loads the three lookup lists from the server. Each list gets a null first entry, so
            // selectFirst in resetta means no choice.
            riempiEsoneroDeroga();
            riempiTenoreZucchero();
            riempiComboBoxEnteCertificatore();
            
            // The certificate combos are bound to lists that stay empty until a product with
            // certificates is chosen or loaded.
            cmbx_certificazione1.setItems(items_cert1);
            cmbx_certificazione3.setItems(items_cert3);
            
            cmbx_esoneroderoga.setItems(lista_esoneroderoga);
            
            
            cmbx_tenorezucchero1.setItems(lista_tenorezucchero);
            cmbx_tenorezucchero3.setItems(lista_tenorezucchero);
            
            // Bound last. From here on, clearing a table's items in resetta clears lista_1,
            // lista_2 or lista_3 themselves.
            table_1I.setItems(lista_1);
            table_1S.setItems(lista_1);
            
            table_2.setItems(lista_2);
            
            table_3I.setItems(lista_3);
            table_3S.setItems(lista_3);
            
        } catch (Exception ex) {
            // getMessage can be null for some exceptions, and the alert then shows no detail.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }

    }


    /**
     * Loads the certifying bodies of the current company and sub-company into
     * lista_entecertificatore as id/description pairs, after a null entry. The numeric id is
     * stored as a string.
     */
    private void riempiComboBoxEnteCertificatore() throws JSONException {
        lista_entecertificatore.clear();
        lista_entecertificatore.add(null);
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        lastID.add(false);

        tipoSQL.add("select");

        // The company values are concatenated into the SQL text, and the query travels as a
        // generic dbInteraction request.
        strSQL.add("SELECT id,descrizione FROM ente_certificatore WHERE azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' ");

        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            // The index advances only after a record is added. A record that fails to parse shows
            // an alert and ends the method, keeping the bodies added so far.
            for (int i = 0; i < arrayJson.length();) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_entecertificatore.add(new CodiceDescrizione(rec.getInt("id") + "",
                            rec.getString("descrizione")));
                    i++;
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
            }
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }

    }

    /**
     * List-taking variant used for the certificate combos of the discharge and load sections. It
     * parses like the one-argument overload but writes into the given list instead of items.
     */
    private void riempiComboBoxCertificazione(String prodotto, List<CertificazioneComboBox> list) throws JSONException {
        String res = FXMLDocumentController.ricerca.idoneitaAnagGiacenza(prodotto);
        list.clear();
        list.add(null);
        if (!res.contains("#ERR:")) {
            // An empty result or the [|null|] marker leaves the list holding only its null entry.
            if (res.contains("[|null|]") || res.contains("[]")) {
            } else {
                String[] row = res.replace("[", "").replace("]", "").split(",");
                for (int i = 0; i < row.length; i++) {
                    // each row holds three fields separated by "#@"
                    String[] rowinrow = row[i].split("\\#@", -1);
                    if (rowinrow.length == 3) {
                        CertificazioneComboBox d = new CertificazioneComboBox(rowinrow[0].trim(), rowinrow[1].trim(), rowinrow[2].trim());
                        list.add(d);
                    }
                }
            }
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res);
        }
    }

    /**
     * Loads the codes of sian_t_causale_obbligo_deroga. The query names CODICE and DESCRIZIONE in
     * upper case, but the reader asks for lower-case codice and descrizione. org.json keys are
     * case-sensitive, so the reply must carry lower-case keys.
     */
    private void riempiEsoneroDeroga() throws JSONException {
        lista_esoneroderoga.clear();
        lista_esoneroderoga.add(null);
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        lastID.add(false);

        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_causale_obbligo_deroga ");
        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length();) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_esoneroderoga.add(new CodiceDescrizione(rec.getString("codice"),
                            rec.getString("descrizione")));
                    i++;
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }

            }
            cmbx_esoneroderoga.setItems(lista_esoneroderoga);
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }

    }

    /**
     * Same pattern for sian_t_tenore_zuccheri. The one list filled here feeds both sugar-content
     * combos, and the reader again expects lower-case keys.
     */
    private void riempiTenoreZucchero() throws JSONException {
        lista_tenorezucchero.clear();
        lista_tenorezucchero.add(null);
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        lastID.add(false);

        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_tenore_zuccheri ");
        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length();) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_tenorezucchero.add(new CodiceDescrizione(rec.getString("codice"),
                            rec.getString("descrizione")));
                    i++;
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }

            }
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    /**
     * Hides the SIAN marker and resets it to unticked with text 0. The 0 keeps insert_update's
     * Integer.parseInt valid and makes it skip the SIAN update.
     */
    public void clearCampi() {
        this.check_idSian.setVisible(false);
        this.label_Sian.setVisible(false);
        this.check_idSian.setText("0");
        this.check_idSian.setSelected(false);
    }


    /**
     * Saves the form. It reads every field, sums the quantities of the three lists and validates
     * products and quantities, stopping with one alert that lists every blocking message. When
     * editing it may ask for the PROCEDI confirmation. It then posts a discharge document and a
     * load document through SLCLCreate, deleting documents already made if a later step fails, and
     * finally hands everything to insert_update, which alone writes the operation.
     */
    public void salva() throws ParseException {
        try {
            // Reset on every attempt, so a confirmation typed for an earlier save does not carry
            // over.
            controlIfChangeDate = false;

            //DATI PER LA SEZIONE 1
            String prodotto1 = "";
            String prodotto2 = "";
            String prodotto3 = "";
            String prodotto4 = "";
            String prodotto5 = "";
            
            String titoloalcoltot1 = "";
            String titoloalcolpot1 = "";

            //DATI PER LA SEZIONE 2
            String titoloalcoltot2 = "";
            String titoloalcoltot3 = "";
            String titoloalcoltot4 = "";
            String titoloalcoltot5 = "";
            String titoloalcolpot2 = "";
            String titoloalcolpot3 = "";
            //DATI PER LA SEZIONE 3 
            String titoloalcoleff1 = "";
            String titoloalcolpot5 = "";
            String titoloalcoleff3 = "";
            String perc_igp1 = "";
            String perc_igp2 = "";
            String perc_igp5 = "";
            String perc_igp3 = "";
            
            //dati certificazioni       section 1
            String ente_cert1 = "";
            String num_prot1 = "";
            String data_ido1 = "";
            
            //dati certificazioni       section 3
            String ente_cert3 = "";
            String num_prot3 = "";
            String data_ido3 = "";
            
            //campi generali
            String note_ = "";
            String data_operazione = "";
            
            //dati movimento tabella
            String temp_double = "";
            String stato_fisico1 = "", stato_fisico3 = "";
            double qtaL1 = 0, qtaKg1 = 0;
            double qtaL2 = 0, qtaKg2 = 0;
            double qtaL3 = 0, qtaKg3 = 0;
            double qtaL4 = 0;
            double qtaPZ1 = 0;
            double qtaPZ3 = 0;
            double qtaKg5 = 0;
            
            //tenore zucchero carr/scar
            String tenore_zucchero1 = "";
            String tenore_zucchero3 = "";
            String tenore_zucchero5 = "";
            String esonero_deroga = "";
            
            //DOC Giutisfivativo
            String num_doc_giust = "";
            String data_doc_giust = "";
            
            //altre varietà uva scarico e carico movimento
            String altrevarieta1 = "";
            String altrevarieta3 = "";

            // All text inputs are trimmed, and the empty string means "not given" throughout the
            // save.
            prodotto1 = editText_prodotto1.getText().trim();
            prodotto3 = editText_prodotto3.getText().trim();
            note_ = note.getText().trim();
            
            titoloalcoltot3 = editText_titoloalcoltot3.getText().trim();
            titoloalcoltot1 = editText_titoloalcoltot1.getText().trim();
            titoloalcoleff3 = editText_titoloalcoleff3.getText().trim();
            titoloalcoleff1 = editText_titoloalcoleff1.getText().trim();
            
            altrevarieta1 = editText_altrevarieta1.getText().trim();
            // Each variety field is read from its own input.
            altrevarieta3 = editText_altrevarieta3.getText().trim();
            
            // The selected certificate maps codice to protocol number, entecert to body and
            // descrizione to suitability date. The null first entry leaves all three empty.
            CertificazioneComboBox certificazione = cmbx_certificazione1.getSelectionModel().getSelectedItem();
            if (certificazione != null) {
                num_prot1 = certificazione.getCodice();
                ente_cert1 = certificazione.getEntecert();
                data_ido1 = certificazione.getDescrizione();
            }

            certificazione = cmbx_certificazione3.getSelectionModel().getSelectedItem();

            if (certificazione != null) {
                num_prot3 = certificazione.getCodice();
                ente_cert3 = certificazione.getEntecert();
                data_ido3 = certificazione.getDescrizione();
            }
            
            //tenore zucchero
            CodiceDescrizione codiceDescrizione = cmbx_tenorezucchero1.getSelectionModel().getSelectedItem();
            if (codiceDescrizione != null) {
                tenore_zucchero1 = codiceDescrizione.getCodice();
            }


            codiceDescrizione = cmbx_tenorezucchero3.getSelectionModel().getSelectedItem();
            if (codiceDescrizione != null) {
                tenore_zucchero3 = codiceDescrizione.getCodice();
            }

            codiceDescrizione = cmbx_esoneroderoga.getSelectionModel().getSelectedItem();
            if (codiceDescrizione != null) {
                esonero_deroga = codiceDescrizione.getCodice();
            }
            

            // LocalDate.toString gives yyyy-MM-dd, and an empty picker leaves the value empty.
            LocalDate dataSelezionata = dtp_datadocgiust.getValue();

            if (dataSelezionata != null) {
                data_doc_giust = dataSelezionata.toString();
            }

            dataSelezionata = dtp_data.getValue();
            if (dataSelezionata != null) {
                data_operazione = dataSelezionata.toString();
            }
            num_doc_giust = editText_numdocgiust.getText().trim();
            perc_igp1 = editText_percigp1.getText().trim();
            perc_igp3 = editText_percigp3.getText().trim();

            // Totals per section. Tank rows contribute litres and kg and packaging rows contribute
            // pieces, because both kinds share lista_1 and lista_3. Example: two tank rows of 100
            // L and 50 L give qtaL1 150 and qtaPZ1 0.
            for (int i = 0; i < lista_1.size(); i++) {
                qtaKg1 += lista_1.get(i).getColumn_qtaKg();
                qtaL1 += lista_1.get(i).getColumn_qtaL();
                qtaPZ1 += lista_1.get(i).getColumn_nconfez();
            }

            for (int i = 0; i < lista_2.size(); i++) {
                qtaKg2 += lista_2.get(i).getColumn_qtaKg();
                qtaL2 += lista_2.get(i).getColumn_qtaL();
            }

            for (int i = 0; i < lista_3.size(); i++) {
                qtaKg3 += lista_3.get(i).getColumn_qtaKg();
                qtaL3 += lista_3.get(i).getColumn_qtaL();
                qtaPZ3 += lista_3.get(i).getColumn_nconfez();
            }
            //****************************************INIZIO CONTROLLO CAMPI VUOTI*****************************

            String[] campi_vuoti = new String[30];
            // count is the next free slot in campi_vuoti, so messages keep the order in which the
            // checks run.
            int count = 0;

            if (prodotto1.equals("")) {
                campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante";
                count++;
            } else {
                //leggo i dati SIAN del prodotto di scarico
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                // When several SIAN records come back, the fields of the last one are used. With
                // no record, the empty defaults trigger the messages below.
                JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                String atto_cert = "";
                String classificazione = "";
                String codice_zona_viticola = "";
                String pratica_enologica = "";
                String stato_fisico = "";
                for (int j = 0; j < arr.length(); j++) {
                    final JSONObject obj = arr.getJSONObject(j);
                    atto_cert = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                    codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                stato_fisico1 = stato_fisico;
                //**********************************************INIZIO MACROSEZIONE SCARICO****************************
                if (stato_fisico.equals("")) {
                    campi_vuoti[count] = "(Stato Fisico scarico)  Campo bloccante";
                    count++;
                }
                if (classificazione.equals("")) {
                    campi_vuoti[count] = "(Classificazione scarico)  Campo bloccante";
                    count++;
                }
            }

            //*********************************************INIZIO TABELLA BLEND************************************
            // controllo scarico tabella 
            for (int i = 0; i < table_2.getItems().size(); i++) {
                // Each extra product is checked for a code and a SIAN physical state, so one bad
                // row can add two messages.
                String prod = table_2.getItems().get(i).getColumn_prodotto();
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prod);
                JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                String atto_cert = "";
                String classificazione = "";
                String codice_zona_viticola = "";
                String pratica_enologica = "";
                String stato_fisico = "";
                for (int j = 0; j < arr.length(); j++) {
                    final JSONObject obj = arr.getJSONObject(j);
                    atto_cert = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                    codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                if (prod.equals("")) {
                    campi_vuoti[count] = "(Prodotto scarico2)  Campo bloccante";
                    count++;
                }

                if (stato_fisico.equals("")) {
                    campi_vuoti[count] = "(Stato Fisico scarico2)  Campo bloccante";
                    count++;
                }
            }//FINE SCARICO
            //**********************************************INIZIO MACROSEZIONE CARICO*****************************

            if (prodotto3.equals("")) {
                // The load product gets the same checks as the discharge product: a code, a
                // physical state and a classification.
                campi_vuoti[count] = "(Prodotto Carico) Campo bloccante";
                count++;
            } else {
                //leggo i dati SIAN del prodotto di carico
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
                JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                String atto_cert = "";
                String classificazione = "";
                String codice_zona_viticola = "";
                String pratica_enologica = "";
                String stato_fisico = "";
                for (int j = 0; j < arr.length(); j++) {
                    final JSONObject obj = arr.getJSONObject(j);
                    atto_cert = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                    codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                stato_fisico3 = stato_fisico;
                if (stato_fisico.equals("")) {
                    campi_vuoti[count] = "(Stato Fisico carico)  Campo bloccante";
                    count++;
                }
                if (classificazione.equals("")) {
                    campi_vuoti[count] = "(Classificazione carico)  Campo bloccante";
                    count++;
                }
            }//FINE CARICO

            //CONTROLLO SE L'OPERATORE PUO CAMBIARE LA DATA 
            HashMap parametri = FXMLDocumentController.util.getParameters();
            String MEXAL_COLLEGAMENTO = parametri.get("MEXAL_COLLEGAMENTO").toString();
            String MEXAL_COLLEGAMENTO_PRODOTTO_CONF = parametri.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
            String MEXAL_PRODUZIONE = parametri.get("MEXAL_PRODUZIONE").toString();
            boolean GESTIONE_VASCHE = ((Boolean) parametri.get("GESTIONE_VASCHE")).booleanValue();
            String esito = "";
            // Only when editing: if the SIAN marker is not ticked and checkIFSameDate reports a
            // date different from the saved one, the user is asked to type PROCEDI. Typing it sets
            // controlIfChangeDate. Any other answer or cancelling leaves it false, and the save
            // goes on in both cases.
            if (flag_modifica) {
                boolean checkSian = check_idSian.isSelected();
                boolean sameDate = FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_operazione);

                if (!checkSian && !sameDate) {
                    TextInputDialog dialogSicurezza = new TextInputDialog("");
                    dialogSicurezza.setTitle("SICUREZZA");
                    dialogSicurezza.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                    dialogSicurezza.setContentText("Password (PROCEDI):");
                    Optional<String> resultSicurezza = dialogSicurezza.showAndWait();
                    if (resultSicurezza.isPresent()) {
                        String password = resultSicurezza.get().trim();
                        if (password.trim().equals("PROCEDI")) {
                            controlIfChangeDate = true;
                        }
                    }

                }
            }
            //CALCOLO QTA E VERIFICO SE SONO VALORIZZATE
            if (qtaL1 == 0 && qtaPZ1 == 0) {
                // A section passes if it has any litres or any pieces; its kg are not looked at
                // here.
                campi_vuoti[count] = "(Qta Scarico) campo bloccante ";
                count++;
            }

            if (qtaL3 == 0 && qtaPZ3 == 0) {
                campi_vuoti[count] = "(Qta Carico) campo bloccante ";
                count++;
            }
            //STAMPO GLI ERRORI CHE CI SONO
            if (campi_vuoti[0] != null) {
                //SE CI SONO ERRORI STAMPO E ARRESTOR IL FLUSSO

                StringBuilder builder = new StringBuilder();
                // All collected messages are joined with CRLF into one alert, and the method
                // returns before anything is posted or written.
                for (String s : campi_vuoti) {
                    if (s != null) {
                        builder.append(s + "\r\n");
                    }
                }

                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
                return;
            }
            String ret = "";
            esito = "";
            // docsMX is rebuilt for each save. prodotto, qta, lotto and lotto_qta are parallel
            // lists in which one index is one document line.
            docsMX = new ArrayList<>();
            List<String> prodotto = new ArrayList<>();
            List<Double> qta = new ArrayList<>();
            List<String> lotto = new ArrayList<>();
            List<Double> lotto_qta = new ArrayList<>();

            // Mexal integration runs only when the server answers exactly "STARTED". Any other
            // answer shows the "Sheker arrestato" alert and saves nothing.
            String statoShaker = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER#@STATUS");

            if (statoShaker.equals("STARTED")) {
                prodotto.clear();
                qta.clear();
                lotto.clear();
                lotto_qta.clear();
                // Extra products go first on the discharge document. checkArtMexal answers either
                // #ERR: (abort, nothing created yet) or an integer, and a positive value adds the
                // row's kg with no lot. A reply that is neither throws NumberFormatException,
                // which salva does not catch and btnSalvaMovimento logs.
                for (int i = 0; i < table_2.getItems().size(); i++) {
                    esito = FXMLDocumentController.sk1Comm.checkArtMexal(table_2.getItems().get(i).getColumn_prodotto());
                    if (esito.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", esito.trim());
                        return;
                    } else {
                        int collegato = Integer.parseInt(esito);
                        if (collegato > 0) {
                            prodotto.add(table_2.getItems().get(i).getColumn_prodotto());
                            qta.add(table_2.getItems().get(i).getColumn_qtaKg());
                            lotto.add("");
                            lotto_qta.add(0.0);
                        }
                    }
                }
                //=========================================================================================SCARICO
                esito = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto1);
                //ALLORA CONTROLLO SE SONO COLLEGATO A MECXAL //
                if (esito.contains("#ERR:")) {
                    // A failed check of the discharge product also aborts before any document
                    // exists.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", esito.trim());
                    return;
                } else {
                    int collegato = Integer.parseInt(esito);
                    //OK SONO COLLEGATO
                    //CONTROLLO SE COLLEGAMENTO > 0 ENTRO NELLA MODALITà INTEGRATA
                    if (collegato > 0) {
                        // Discharge lines are added only when the discharge product is linked,
                        // meaning a positive reply. Packaging rows send their article code
                        // prefixed with #@, with the piece count as both quantity and lot
                        // quantity.
                        for (int i = 0; i < lista_1.size(); i++) {
                            if (stato_fisico1.equals("1")) { // bulk rows (vessels): the product itself, in kg, as the blend rows
                                prodotto.add(prodotto1);
                                qta.add(lista_1.get(i).getColumn_qtaKg());
                                lotto.add("");
                                lotto_qta.add(0.0);
                                continue;
                            }
                            String codprodotto = "#@" + lista_1.get(i).getColumn_prodottoMexal();
                            prodotto.add(codprodotto);
                            qta.add(lista_1.get(i).getColumn_nconfez());
                            lotto.add(lista_1.get(i).getColumn_lotto());
                            lotto_qta.add(lista_1.get(i).getColumn_nconfez());
                        }
                    }
                }//FINE CONTROLLO ART

                // No document is created when no line was collected. The save then continues, and
                // docsMX may stay empty.
                if (prodotto.size() > 0) {
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "SCDS", lotto, lotto_qta, idRowSelected);
                    // At this step docsMX was just created and holds nothing, so the loop finds no
                    // entry to delete. The error is shown and the save stops.
                    if (ret.contains("#ERR")) {
                        for (int i = 0; i < docsMX.size(); i++) {
                            final String[] sigla = new String[1];
                            final int[] serie = new int[1];
                            final int[] numero = new int[1];
                            final String[] data = new String[1];
                            final String[] clienteCodice = new String[1];

                            // Each reference is split on "|". serie and numero are parsed as
                            // doubles and floored (3.0 becomes 3), and the yyyyMMdd date is
                            // rebuilt as yyyy-MM-dd from its characters 0–4, 4–6 and 6–8.
                            final String[] parti = docsMX.get(i).toString().split("\\|");

                            sigla[0] = parti[0];
                            serie[0] = (int) Math.floor(Double.parseDouble(parti[1]));
                            numero[0] = (int) Math.floor(Double.parseDouble(parti[2]));

                            final String anno = parti[3].substring(0, 4);
                            final String mese = parti[3].substring(4, 6);
                            final String gg = parti[3].substring(6, 8);
                            data[0] = anno + "-" + mese + "-" + gg;
                            clienteCodice[0] = "";
                            FXMLDocumentController.sk1Comm.deleteDocMexal(sigla, serie, numero, data, clienteCodice);

                        }
                        // A reply mentioning "Documento" gets an extra instruction to close the
                        // document left open and confirm again.
                        if (ret.contains("Documento")) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                            return;
                        } else {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                            return;
                        }
                    } else {
                        // The reference is kept so that the load step and insert_update can delete
                        // it or record it.
                        docsMX.add(ret);

                    }
                }
//CARICO ========================================================================================================
                prodotto.clear();
                // Cleared so that the load document carries only load lines.
                qta.clear();
                lotto.clear();
                lotto_qta.clear();
                esito = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto3);
                //ALLORA CONTROLLO SE SONO COLLEGATO A MECXAL //
                if (esito.contains("#ERR:")) {
                    // The scarico document already created in this save is deleted, as when the carico fails.
                    for (int i = 0; i < docsMX.size(); i++) {
                        String[] h = docsMX.get(i).split("\\|");
                        FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                                new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
                    }
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", esito.trim());
                    return;
                } else {
                    int collegato = Integer.parseInt(esito);
                    //OK SONO COLLEGATO
                    //CONTROLLO SE COLLEGAMENTO > 0 ENTRO NELLA MODALITà INTEGRATA
                    if (collegato > 0) {
                        for (int i = 0; i < lista_3.size(); i++) {
                            if (stato_fisico3.equals("1")) { // bulk rows (vessels): the product itself, in kg
                                prodotto.add(prodotto3);
                                qta.add(lista_3.get(i).getColumn_qtaKg());
                                lotto.add("");
                                lotto_qta.add(0.0);
                                continue;
                            }
                            String codprodotto = "#@" + lista_3.get(i).getColumn_prodottoMexal();
                            prodotto.add(codprodotto);
                            qta.add(lista_3.get(i).getColumn_nconfez());
                            lotto.add(lista_3.get(i).getColumn_lotto());
                            lotto_qta.add(lista_3.get(i).getColumn_nconfez());
                        }
                    }
                }//FINE CONTROLLO ART

                if (prodotto.size() > 0) {
                    // The load document uses "CL"/"CAR" instead of "SL"/"SCA", with the same
                    // operation code and idRowSelected. On failure every reference in docsMX, now
                    // possibly the discharge document, is deleted before the alert.
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR", "SCDS", lotto, lotto_qta, idRowSelected);
                    if (ret.contains("#ERR")) {
                        for (int i = 0; i < docsMX.size(); i++) {
                            final String[] sigla = new String[1];
                            final int[] serie = new int[1];
                            final int[] numero = new int[1];
                            final String[] data = new String[1];
                            final String[] clienteCodice = new String[1];

                            final String[] parti = docsMX.get(i).toString().split("\\|");

                            sigla[0] = parti[0];
                            serie[0] = (int) Math.floor(Double.parseDouble(parti[1]));
                            numero[0] = (int) Math.floor(Double.parseDouble(parti[2]));

                            final String anno = parti[3].substring(0, 4);
                            final String mese = parti[3].substring(4, 6);
                            final String gg = parti[3].substring(6, 8);
                            data[0] = anno + "-" + mese + "-" + gg;
                            clienteCodice[0] = "";
                            FXMLDocumentController.sk1Comm.deleteDocMexal(sigla, serie, numero, data, clienteCodice);

                        }
                        if (ret.contains("Documento")) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                            return;
                        } else {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                            return;
                        }
                    } else {
                        // When both documents were created, both references are now in docsMX for
                        // insert_update.
                        docsMX.add(ret);
                    }
                }

            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
                return;
            }

            // Reached only after successful Mexal posting, not after a validation or Mexal error
            // or a stopped Mexal link.
            insert_update(data_operazione, prodotto1, prodotto3, qtaKg1, qtaL1, qtaKg2, qtaL2, qtaKg3, qtaL3, perc_igp1, perc_igp3, titoloalcoltot1, titoloalcoltot3, titoloalcoleff1, titoloalcoleff3, tenore_zucchero1, tenore_zucchero3, note_, esonero_deroga, num_doc_giust, data_doc_giust, num_prot1, ente_cert1, data_ido1, num_prot3, ente_cert3, data_ido3, altrevarieta1, altrevarieta3, qtaPZ1, qtaPZ3);
        } catch (JSONException | IOException | URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    }


/**
 * Returns the form to a blank new operation. It clears the texts, shows all four tables, drops
 * flag_modifica and idRowSelected, sets today's date, empties the row lists through the tables and
 * selects the null first entry of each combo. It does not touch the SIAN marker or whether the
 * product fields are editable; callers handle those with clearCampi and setEditable.
 */
public void resetta(){
    note.setText("");
    // Clearing a product field fires its listener with an empty value, which opens no picker.
    editText_prodotto3.setText("");
    editText_prodotto1.setText("");
    editText_prodottodescr3.setText("");
    editText_prodottodescr1.setText("");
    editText_numdocgiust.setText("");
    dtp_datadocgiust.setValue(null);
    
    vBox_table1I.setManaged(true);
    vBox_table1I.setVisible(true);
    vBox_table1S.setManaged(true);
    vBox_table1S.setVisible(true);
    vBox_table3I.setManaged(true);
    vBox_table3I.setVisible(true);
    vBox_table3S.setManaged(true);
    vBox_table3S.setVisible(true);
    
    flag_modifica=false;
    dtp_data.setValue(LocalDate.now()); 
    idRowSelected=0;
	// Once initialize has bound them, these calls clear lista_1, lista_2 and lista_3. lista_1 and
	// lista_3 are each cleared twice through their two tables, with the same result.
	table_1I.getItems().clear();
	table_1S.getItems().clear();
	table_2.getItems().clear();
	table_3I.getItems().clear();
	table_3S.getItems().clear();
    items_cert1.clear();
    items_cert3.clear();
    
    editText_altrevarieta1.setText("");
    editText_altrevarieta3.setText("");
    editText_titoloalcoltot1.setText("");
    editText_titoloalcoltot3.setText("");
    editText_titoloalcoleff1.setText("");
    editText_titoloalcoleff3.setText("");
    
    // selectFirst picks the leading null entry of each lookup list. The certificate lists were
    // just emptied, so their combos have nothing to select.
    cmbx_esoneroderoga.getSelectionModel().selectFirst();
    cmbx_tenorezucchero1.getSelectionModel().selectFirst();
    cmbx_tenorezucchero3.getSelectionModel().selectFirst();
    cmbx_certificazione1.getSelectionModel().selectFirst();
    cmbx_certificazione3.getSelectionModel().selectFirst();
    
 
}
    
 /**
  * Loads a saved operation into the form for editing. It resets the form and reads the SIAN send
  * state, then reads every movement of the operation joined with product, sugar, exemption and
  * body data. Each movement is routed by tipo_mov and prod_stato: S/B fills the discharge section,
  * S/I1 adds extra products, C/F fills the load section, and other pairs are ignored.
  * flag_modifica is set only if everything completes.
  */
 public void modifica(int rowID) throws JSONException {
        try {
            
          
 	    //recupero parametri
	    HashMap<String, Object>lis =FXMLDocumentController.util.getParameters();
	    lis.get("MEXAL_COLLEGAMENTO").toString();
	    lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
	    lis.get("MEXAL_PRODUZIONE").toString();
	    boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
	                
           resetta();
               
            // Set after resetta, which zeroes it. Every query below and a later save rely on it.
            idRowSelected=rowID;
            //get operazione
            

            List<String> tipoSQL =new ArrayList<String>();
            List<String> strSQL =new ArrayList<String>();
            List<Integer> lenghtBidimensionalArray =new ArrayList<Integer>();
            List<Boolean> lastID =new ArrayList<Boolean>();
            String str="";
            String data_select= "";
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
              // The query turns the zero date into null.
              strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id="+idRowSelected+"");
             str=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
                            data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);
            if(!data_select.contains("#ERR:")){
                     //leggo risposta stringa dopo aver effettuato interazione con db
                     JSONArray arrayJson= FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                     for (int i = 0; i < arrayJson.length(); i++) {
                       JSONObject rec = arrayJson.getJSONObject(i);

                     id_sian=rec.getInt("invio_sian_id");
                     data_sian=rec.getString("invio_sian_data");
                     }
                     
                     // A positive id shows the marker with the id as its text. The marker is
                     // ticked only when a send date is present: an empty value, the zero date and
                     // the text null all leave it unticked. Without an id the marker is hidden
                     // with text 0.
                     if(id_sian>0){
                       label_Sian.setVisible(true);
                       check_idSian.setVisible(true);
                       check_idSian.setText(id_sian+"");
                       if(!data_sian.equals("")){
                       if(!data_sian.equals("0000-00-00")){
                       if(data_sian.equals("null")){
                         check_idSian.setSelected(false);
                       }else{
                         check_idSian.setSelected(true);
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
                     
                     //movimenti dell'operazione
                                   tipoSQL = new ArrayList<>();
                                   strSQL = new ArrayList<>();
                                   lenghtBidimensionalArray = new ArrayList<Integer>();
                                  lastID = new ArrayList<Boolean>();
  
                                   lastID.add(false);
                                   tipoSQL.add("select");
                                   // One row per movement. The LEFT JOINs keep movements that have
                                   // no sugar, exemption or body match, but the conditions on z
                                   // keep only movements whose product is registered under the
                                   // four global values.
                                   strSQL.add("SELECT p.id AS id_ente,h.descrizione AS descr_cod_esonero_deroga,f.DESCRIZIONE AS descr_tenore_zucchero,z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,b.tenore_zucchero,z.sian_massa_volumica,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,z.descrizione,z.sian_cod_stato_fisico,z.codice,b.id,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume,b.altre_varieta "
                                                        + "FROM c_operazioni AS a LEFT JOIN c_movimenti AS b ON b.id_oper=a.id "
                                                        + "LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf "
                                                        + "LEFT JOIN sian_t_tenore_zuccheri AS f ON b.tenore_zucchero=f.CODICE "
                                                        + "LEFT JOIN sian_t_causale_obbligo_deroga AS h ON a.cod_esonero_deroga=h.codice "
                                                        + "LEFT JOIN ente_certificatore AS p ON b.ente_cert=p.descrizione "
                                                        + "WHERE a.id="+idRowSelected+" "
                                                        + "AND z.azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' "
                                                        + "AND z.sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' "
                                                        + "AND z.icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' "
                                                        + "AND z.cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"'");
                                   
                                str=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
                                    data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);
               
                           if(!data_select.contains("#ERR:")){
                                    //leggo risposta stringa dopo aver effettuato interazione con db
                                    JSONArray arrayJson1= FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);   

                                          
                   String tipo_mov="";
                   String cod_stato_fisico ="";
                   String num_prot="";
                   int id_mov=0;
                   int id_ente=0;
                   String prodotto="";
                   String tipovino_car ="";
                   String prod_stato="";
                   String descrizione="";
                   String percigp="";
                   String titolo_alcol_tot="";         
                   String titolo_alcol_pot="";
                   String titolo_alcol_eff="";
                   String data_ido ="";
                   String note="";
                   String prodottoMexal="";
                   double qta_mov=0;
                   double litri=0;
                   String prodottoS="";
                   String esonero_deroga="";
                   String tenore_zucchero="";
                   String descr_tenore_zucchero="";
                   String prodottodescr="";
                   String data_documento_giust="";
                   String num_doc_giust="";
                   String cod_prod_mx="";
                   String atto_cert="";
                   String data_oper="";
                   String descr_esonero="";
                   String altre_varieta="";
                   double massa=0;
                   int ls=0;
                                                    // The header fields (note, dates, document,
                                                    // exemption) come from the same c_operazioni row and
                                                    // are set again for each record, so the last
                                                    // record's values remain.
                                                    for (int i = 0; i < arrayJson1.length(); i++) {
                                                           try {
                                                               
                                                           JSONObject rec = arrayJson1.getJSONObject(i);
                                                           
                                                           tipo_mov=rec.getString("tipo_mov");
                                                           prod_stato=rec.getString("prod_stato");
                                                           descrizione=rec.getString("descrizione");
                                                           cod_prod_mx=rec.getString("cod_prod_mx");
                                                           percigp=rec.getString("perc_igp");
                                                           qta_mov=rec.getDouble("qta");
                                                           litri=rec.getDouble("litri");
                                                           titolo_alcol_pot=rec.getString("titolo_alcol_pot");
                                                           titolo_alcol_tot=rec.getString("titolo_alcol_tot");
                                                           titolo_alcol_eff=rec.getString("titolo_alcol_eff");
                                                           id_mov=rec.getInt("id"); 
                                                           // A missing body arrives as null and is read as 0.
                                                           id_ente=Integer.parseInt(rec.get("id_ente").toString().replace("null","0"));
                                                           atto_cert=rec.getString("sian_atto_certificato");
                                                           num_prot=rec.getString("num_prot_ido");
                                                           ente_cert=rec.getString("ente_cert");
                                                           // replace removes the substring "null" wherever it
                                                           // appears, so a missing value becomes empty, and a
                                                           // note containing that word also loses it.
                                                           data_ido=rec.getString("data_ido").replace("null","");
                                                           cod_stato_fisico=rec.getString("sian_cod_stato_fisico");
                                                           data_oper=rec.getString("data_oper");
                                                           percigp=rec.getString("perc_igp");
                                                           prodotto=rec.getString("cod_tipo_vino");
                                                           prodottodescr=rec.getString("descrizione");
                                                           // Only products in kg turn litres into kg through the density, as the entry handlers do.
                                                           massa=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto)).toLowerCase().equals("kg") ? rec.getDouble("sian_massa_volumica") : 0;
                                                           tenore_zucchero=rec.getString("tenore_zucchero");
                                                           descr_tenore_zucchero=rec.getString("descr_tenore_zucchero");
                                                           esonero_deroga=rec.getString("cod_esonero_deroga");
                                                           descr_esonero=rec.getString("descr_cod_esonero_deroga");
                                                           data_documento_giust=rec.getString("data_doc_giustificativo").replace("null","");
                                                           num_doc_giust=rec.getString("numero_doc_giustificativo").replace("null","");
                                                           note=rec.getString("note").replace("null","");
                                                           altre_varieta=rec.getString("altre_varieta").replace("null","");
                                                           
                                                  
                                                  this.note.setText(note); 
                                                  if(!data_oper.equals("")){
                                                  dtp_data.setValue(LocalDate.parse(data_oper));
                                                  }
                                                  if(!data_documento_giust.equals("")){
                                                  dtp_datadocgiust.setValue(LocalDate.parse(data_documento_giust));
                                                  }
                                                  editText_numdocgiust.setText(num_doc_giust);
                                                          // The exemption is selected by building a new
                                                          // CodiceDescrizione, so whether an entry is matched
                                                          // depends on that class's equality.
                                                          if(!esonero_deroga.equals("")){
                                                            CodiceDescrizione ert=new CodiceDescrizione(esonero_deroga,descr_esonero);
                                                            cmbx_esoneroderoga.getSelectionModel().select(ert);
                                                          }else{
                                                            cmbx_esoneroderoga.getSelectionModel().selectFirst();
                                                          }
                                                      
                                                          // A product without a SIAN physical state is treated
                                                          // as state 1, the tank layout.
                                                          if(cod_stato_fisico.equals("")){
                                                            cod_stato_fisico="1";                                                          
                                                          }
                                                          //SOSTANZE
                                                           if(tipo_mov.equals("S") && prod_stato.equals("B")){

                                                           
                                                                              CodiceDescrizione ert=null;
                                                                              CertificazioneComboBox ertf=null;

                                                           // S with prod_stato B is the discharge product.
                                                           // Setting its text fires the search listener, which
                                                           // opens the picker only for a one-character code.
                                                           editText_prodotto1.setText(prodotto);
                                                           editText_prodottodescr1.setText(descrizione);
                                                           editText_altrevarieta1.setText(altre_varieta);
                                                           editText_percigp1.setText(percigp);
                                                           editText_titoloalcoltot1.setText(titolo_alcol_tot);
                                                           editText_titoloalcoleff1.setText(titolo_alcol_eff);
                                                           
                                                          ert=new CodiceDescrizione(tenore_zucchero,descr_tenore_zucchero.replace("null",""));
                                                          if(ert!=null){
                                                            cmbx_tenorezucchero1.getSelectionModel().select(ert);
                                                          }else{
                                                            cmbx_tenorezucchero1.getSelectionModel().selectFirst();
                                                          }
                                                          
                                                          // For atto_cert "2" the certificate list is reloaded
                                                          // before the saved certificate, rebuilt from
                                                          // protocol, date and body, is selected.
                                                          if(atto_cert.equals("2")){
                                                          this.riempiComboBoxCertificazione(prodotto, items_cert1);
                                                          
                                                         ertf=new CertificazioneComboBox(num_prot,data_ido,ente_cert);
                                                          if(ertf!=null){
                                                                   cmbx_certificazione1.getSelectionModel().select(ertf);
                                                          }else{
                                                          cmbx_certificazione1.getSelectionModel().selectFirst();
                                                          }
                                                          }

                                                           //creo stringa json per prendere le referenze vasi di anagrafica tipo silos e successivamente controllo la giacenza verificando il residuo fra svuotamenti e rabbocchi
                                                           String categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                                                           FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);       
                                                          
                                                           
                                                           // State 1 shows the tank table and hides the
                                                           // packaging table, then reads the vessel movements
                                                           // that belong to this movement id.
                                                           if(cod_stato_fisico.equals("1")){
                                                                vBox_table1I.setManaged(false);
                                                                vBox_table1I.setVisible(false);     
                                                                vBox_table1S.setManaged(true);
                                                                vBox_table1S.setVisible(true);                                                             
                                                           tipoSQL = new ArrayList<>();
                                                           strSQL = new ArrayList<>();
                                                           lastID = new ArrayList<Boolean>();
  
                                                           lastID.add(false);
                                                                
                                                           strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                                                                    + "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM "
                                                                    + "gen_vasi_vinari_ana AS a "
                                                                    + "LEFT JOIN "
                                                                    + "gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
                                                                    + "WHERE b.id_mov="+id_mov+" "
                                                                    + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");   
                                                           tipoSQL.add("select");
                                                            String strJson =FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL,null, null,lastID,null);
                                                            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
                                                            if(!data_select.contains("#ERR:")){
                                                            double qta = 0;
                                                            JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                                            if( arrayo.length()>0){                                                       
                                                                for (int k = 0; k < arrayo.length(); k++) {
                                                                try {
                                                                    JSONObject recr = arrayo.getJSONObject(k);
                                                                                                                                       
                                                                    // Discharge quantities are stored negative and are
                                                                    // negated for display, so a stored −250 shows as 250
                                                                    // L.
                                                                    qta = recr.getDouble("qta_mov") *(-1);                                       
                                                                    int id = recr.getInt("id");
                                                                
                                                                    JSONArray array=null;
                                                                 
                                                                    // With tank management, a group tank's stock is
                                                                    // filtered by product and certificate, while a
                                                                    // non-group tank is selected by id alone. Without
                                                                    // tank management every tank is selected by id
                                                                    // alone.
                                                                    if(GESTIONE_VASCHE){
                                                                array=FXMLDocumentController.ricerca.giacenzaVasi(""," WHERE (cod_tipo_vino='"+escapeSqlString(prodotto)+"' AND num_prot_ido='"+escapeSqlString(num_prot)+"' AND ente_cert='"+escapeSqlString(ente_cert)+"' AND data_ido='"+escapeSqlString(data_ido)+"' AND id="+id+" AND flg_gruppo='1') "
                                                                      + "OR (id="+id+" AND flg_gruppo='0')  GROUP BY id ");
                                                                    }else{
                                                                        array=FXMLDocumentController.ricerca.giacenzaVasi(""," WHERE id="+id+" GROUP BY id ");
                                                                    }

                                                                    double capacita=recr.getDouble("capacita");
                                                                    
                                                                            double giacenza=0;
                                                                            double residuo=0;
                                                                        // The last stock record wins, and with no record
                                                                        // giacenza and residuo stay 0.
                                                                        for (int j = 0; j < array.length(); j++) {
                                                                          JSONObject recd = array.getJSONObject(j);
                                                                          giacenza=FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"),3);
                                                                          residuo=FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"),3);
                                                                        }
                                                                        boolean relbool=false;
                                                                        if(recr.getInt("flg_invio_sian")==1){
                                                                            relbool=true;
                                                                        }
                                                                        
                                                                double kg=0;
                                                                // kg are rebuilt from litres only for a density
                                                                // strictly between 0 and 99: 250 L at 1.1 gives 275
                                                                // kg, and with KG_ROUNDUP on the result is rounded
                                                                // up to an integer.
                                                                if(massa>0 && massa<99){
                                                                  kg=FXMLDocumentController.util.MyMathRound((qta*massa),3);                                 
                                                                }else{
                                                                  kg=qta;                                   
                                                                }
                                                                
                                                                        double L = qta;
                                                                        

                            boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                            
                                                            if(KG_ROUNDUP){
                                                                          kg=FXMLDocumentController.util.RoundUpCeiling(kg);
                                                                }
                            
                                                                        // A tank row keeps the tank id in column_id, and
                                                                        // insert_update writes that id as the tank of its
                                                                        // vessel movement on save.
                                                                        lista_1.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr, recr.getString("codice_vaso"),recr.getString("descr_vaso"), 
                                                                                giacenza, 
                                                                                residuo, 
                                                                                percigp, titolo_alcol_tot, titolo_alcol_pot,titolo_alcol_eff, null, 
                                                                                FXMLDocumentController.util.MyMathRound(L,3), 
                                                                                FXMLDocumentController.util.MyMathRound(kg,3),
                                                                                relbool, "", "", null, null, cod_prod_mx, "", "", 0.0, "", "", "", "", "", "", "", "", "",capacita));                                                                   
                                                                   
                                                                } catch (JSONException ex) {
                                                                   FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
                                                                   return;
                                                                }
                                                                }//chiusura for 
                                                                // con vasi presenti la riga della giacenza del prodotto non viene aggiunta
                                                                continue;
                                                            }//chiusura if 
                                                                  
                                             // Reached when the vessel query returns no rows. A
                                             // product-level row is added with the movement id,
                                             // the product's current stock and the stored
                                             // quantities negated.
                                             JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto,"",""); 
                                             double giacenza_back=0;
                                             for (int j = 0; j < ar.length(); j++) {
                                              JSONObject obj = ar.getJSONObject(j);
                                              giacenza_back= FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                              }                                                            
                                 lista_1.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr, "", "", 
                                                                                giacenza_back, 
                                                                                0.0, 
                                                                                percigp, titolo_alcol_tot, titolo_alcol_pot,titolo_alcol_eff, null, 
                                                                                FXMLDocumentController.util.MyMathRound(-litri,3), 
                                                                                FXMLDocumentController.util.MyMathRound(-qta_mov,3),
                                                                                false, "", "", null, null, cod_prod_mx, "", "", 0.0, "", "", "", "", "", "", "", "", "",0.0)); 
                                                        }
                                                           }else{
                                                               // Any state other than 1 shows the packaging table
                                                               // and loads the movement's lot and label rows.
                                                               vBox_table1I.setManaged(true);
                                                               vBox_table1I.setVisible(true);  
                                                               vBox_table1S.setManaged(false);
                                                               vBox_table1S.setVisible(false);  
                                                          tipoSQL = new ArrayList<>();
                                                           strSQL = new ArrayList<>();
                                                           lastID = new ArrayList<Boolean>();
  
                                                           lastID.add(false);
                                                                /**inizio lotti**/
                                                                tipoSQL.add("select");
                                                                strSQL.add("SELECT b.cod_lotto,a.id,IFNULL(d.codice,'') AS codice,IFNULL(d.descrizione,'') AS descrizione,IFNULL(c.serie,'') AS serie,IFNULL(c.n_etic_mov_da,0) AS n_etic_mov_da ,IFNULL(c.n_etic_mov_a,0) AS n_etic_mov_a,IFNULL(c.qta_mov,0) AS n_etic_mov_tot,b.qta "
                                                                        + "FROM c_movimenti AS a LEFT JOIN "
                                                                        + "c_movimenti_lotti AS b ON a.id=b.id_mov "
                                                                        + "LEFT JOIN c_movimenti_etic AS c ON a.id=c.id_mov "
                                                                        + "LEFT JOIN gen_tipo_vino_ana_mx AS d ON a.cod_prod_mx=d.codice AND a.azienda=d.azienda AND a.sotto_az=d.sotto_az AND a.icqrf=d.icqrf AND a.cod_committente=d.cod_committente "
                                                                        + "WHERE a.id="+id_mov);
                                                                
                                                           str=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
                                                            data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);
                                                                         if(!data_select.contains("#ERR:")){
                                                                 JSONArray arrayJsofn= FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                                                 
                                    for (int k = 0; k < arrayJsofn.length(); k++) {
                                        try {
                    
                                        JSONObject recd = arrayJsofn.getJSONObject(k);
                                                  
                                    // Each lot row gets the movement id, the article code and
                                    // description (empty when unmatched), the lot, the negated
                                    // stored quantity as piece count and the label range as
                                    // strings. A bad record only shows an alert, and the loop goes
                                    // on.
                                    lista_1.add(new ColumnTablePoolCompleta(recd.getInt("id"), "", "", "","", 
                                                0.0, 
                                                0.0, 
                                                "", "", "","", null, 
                                                0.0, 
                                                0.0,
                                                false, "", "", null, null, recd.getString("codice") , recd.getString("descrizione"), recd.getString("cod_lotto"), recd.getDouble("qta") *(-1), recd.getString("serie"), String.valueOf(recd.getInt("n_etic_mov_da")), String.valueOf(recd.getInt("n_etic_mov_a")), 
                                                String.valueOf(recd.getInt("n_etic_mov_tot")), "", "", "", "", "", 0.0));
                                         } catch (Exception ex) {
                                             FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",ex.toString());

                                        }                                                                   
                                    }
                                                                                          
                                                     
                                                        }else{
                                                             FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",data_select);
                                                        }                                                      
                                                           /**fine lotti**/
                                                         
                                                           } 
                                                          
                                                           }else if(tipo_mov.equals("S") && prod_stato.equals("I1")){
                                                              
                                                 // S with prod_stato I1 is an extra product. It is
                                                 // always read as tank rows in lista_2, with no
                                                 // physical-state check and no table hidden.
                                                 tipoSQL = new ArrayList<>();
                                                           strSQL = new ArrayList<>();
                                                           lastID = new ArrayList<Boolean>();
  
                                                           lastID.add(false);
                                                                
                                                           strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                                                                    + "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM "
                                                                    + "gen_vasi_vinari_ana AS a "
                                                                    + "LEFT JOIN "
                                                                    + "gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
                                                                    + "WHERE b.id_mov="+id_mov+" "
                                                                    + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");   
                                                           tipoSQL.add("select");
                                                            String strJson =FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL,null, null,lastID,null);
                                                            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
                                                            if(!data_select.contains("#ERR:")){
                                                            double qta = 0;
                                                            JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                                            if( arrayo.length()>0){                                                       
                                                                for (int k = 0; k < arrayo.length(); k++) {
                                                                try {
                                                                    JSONObject recr = arrayo.getJSONObject(k);
                                                                                                                                       
                                                                    qta = recr.getDouble("qta_mov") *(-1);                                       
                                                                    int id = recr.getInt("id");
                                                                
                                                                    JSONArray array=null;
                                                                    
                                                                    if(GESTIONE_VASCHE){
                                                                // Unlike the discharge product, group tanks here are
                                                                // filtered by product only, not by certificate.
                                                                array=FXMLDocumentController.ricerca.giacenzaVasi(""," WHERE (cod_tipo_vino='"+escapeSqlString(prodotto)+"' AND id="+id+" AND flg_gruppo='1') "
                                                                      + "OR (id="+id+" AND flg_gruppo='0')  GROUP BY id ");
                                                                    }else{
                                                                        array=FXMLDocumentController.ricerca.giacenzaVasi(""," WHERE id="+id+" GROUP BY id ");
                                                                    }
                                                                    double capacita=recr.getDouble("capacita");
                                                                    
                                                                            double giacenza=0;
                                                                            double residuo=0;
                                                                        for (int j = 0; j < array.length(); j++) {
                                                                          JSONObject recd = array.getJSONObject(j);
                                                                          giacenza=FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"),3);
                                                                          residuo=FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"),3);
                                                                        }
                                                                                    boolean relbool=false;
                                                                        if(recr.getInt("flg_invio_sian")==1){
                                                                            relbool=true;
                                                                        }
                                                                        
                                                                double kg=0;
                                                                if(massa>0 && massa<99){
                                                                  kg=FXMLDocumentController.util.MyMathRound((qta*massa),3);                                 
                                                                }else{
                                                                  kg=qta;                                   
                                                                }
                                                                
                                                                
                                                                        double L = qta;
                            
                            boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                            
                            if(KG_ROUNDUP){
                                                                          kg=FXMLDocumentController.util.RoundUpCeiling(kg);
                                                                }
                                                                                                                   
                                                                            
                            // The suitability date becomes a Date again after its hyphens are
                            // replaced with slashes. The body is rebuilt from id_ente and its name
                            // only when a name is present.
                            Date dt=null;
                            if(!data_ido.equals("")){
                            dt=FXMLDocumentController.util.parseStringToDate(data_ido.replace("-", "/"));
                            }
                            
                            CodiceDescrizione enter=null; 
                            if(!ente_cert.equals("")){
                            enter=new CodiceDescrizione(String.valueOf(id_ente), ente_cert);
                            }
                
                                                                        // Extra-product tank rows carry protocol, body, date
                                                                        // and other varieties, so insert_update can write
                                                                        // them again on save.
                                                                        lista_2.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr, recr.getString("codice_vaso"),recr.getString("descr_vaso"), 
                                                                                giacenza, 
                                                                                residuo, 
                                                                                percigp, titolo_alcol_tot, titolo_alcol_pot,titolo_alcol_eff, null, 
                                                                                FXMLDocumentController.util.MyMathRound(L,3), 
                                                                                FXMLDocumentController.util.MyMathRound(kg,3),
                                                                                relbool, "", num_prot, enter, dt, cod_prod_mx, "","", 0.0, "", "", "", "", "", "", "", "", altre_varieta,capacita));                                                                   
                                                                   
                                                                } catch (JSONException| ParseException ex) {
                                                                   FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
                                                                   return;
                                                                }
                                                                }//chiusura for 
                                                                // con vasi presenti la riga della giacenza del prodotto non viene aggiunta
                                                                continue;
                                                            }//chiusura if 
                                                      
                                             JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto,"",""); 
                                             double giacenza_back=0;
                                             for (int j = 0; j < ar.length(); j++) {
                                              JSONObject obj = ar.getJSONObject(j);
                                              giacenza_back= FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                              }                                                            
                                 // As for the discharge product, a product-level row is added when
                                 // there are no vessel movements.
                                 lista_2.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr, "", "", 
                                                                                giacenza_back, 
                                                                                0.0, 
                                                                                percigp, titolo_alcol_tot, titolo_alcol_pot,titolo_alcol_eff, null, 
                                                                                FXMLDocumentController.util.MyMathRound(-litri,3), 
                                                                                FXMLDocumentController.util.MyMathRound(-qta_mov,3),
                                                                                false, "", "", null, null, cod_prod_mx, "", "", 0.0, "", "", "", "", "", "", "", "", "",0.0)); 
                                                        }                                          
                                                              
                                                           
                                                          }else if(tipo_mov.equals("C") && prod_stato.equals("F")){
                                                          

                                                           // C with prod_stato F is the load product. Its
                                                           // fields and combos are filled like those of the
                                                           // discharge product, using items_cert3 and the
                                                           // third-section tables.
                                                           editText_prodotto3.setText(prodotto);
                                                           editText_prodottodescr3.setText(descrizione);
                                                           editText_altrevarieta3.setText(altre_varieta);
                                                           editText_percigp3.setText(percigp);
                                                           editText_titoloalcoltot3.setText(titolo_alcol_tot);
                                                           editText_titoloalcoleff3.setText(titolo_alcol_eff);
                                                              CodiceDescrizione ert=null;
                                                               CertificazioneComboBox ertf=null;
                                                           ert=new CodiceDescrizione(tenore_zucchero,descr_tenore_zucchero.replace("null",""));
                                                          if(ert!=null){
                                                            cmbx_tenorezucchero3.getSelectionModel().select(ert);
                                                          }else{
                                                            cmbx_tenorezucchero3.getSelectionModel().selectFirst();
                                                          }
                                                          if(atto_cert.equals("2")){
                                                          this.riempiComboBoxCertificazione(prodotto, items_cert3);
                                                         ertf=new CertificazioneComboBox(num_prot,data_ido,ente_cert);
                                                          if(ertf!=null){
                                                                   cmbx_certificazione3.getSelectionModel().select(ertf);
                                                          }else{
                                                          cmbx_certificazione3.getSelectionModel().selectFirst();
                                                          }
                                                          }

                                                           //creo stringa json per prendere le referenze vasi di anagrafica tipo silos e successivamente controllo la giacenza verificando il residuo fra svuotamenti e rabbocchi
                                                           String categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                                                           FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);       
                                                         
                                                           if(cod_stato_fisico.equals("1")){
                                                               
                                                                vBox_table3I.setManaged(false);
                                                               vBox_table3I.setVisible(false);    
                                                                vBox_table3S.setManaged(true);
                                                                vBox_table3S.setVisible(true);   
                                                                                                                             
                                                           tipoSQL = new ArrayList<>();
                                                           strSQL = new ArrayList<>();
                                                           lastID = new ArrayList<Boolean>();
  
                                                           lastID.add(false);
                                                                
                                                           strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                                                                    + "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM "
                                                                    + "gen_vasi_vinari_ana AS a "
                                                                    + "LEFT JOIN "
                                                                    + "gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
                                                                    + "WHERE b.id_mov="+id_mov+" "
                                                                    + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");   
                                                           tipoSQL.add("select");
                                                            String strJson =FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL,null, null,lastID,null);
                                                            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
                                                            if(!data_select.contains("#ERR:")){
                                                            double qta = 0;
                                                            JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                                            if( arrayo.length()>0){                                                       
                                                                for (int k = 0; k < arrayo.length(); k++) {
                                                                try {
                                                                    JSONObject recr = arrayo.getJSONObject(k);
                                                                                                                                       
                                                                    // Load quantities are stored positive and shown as
                                                                    // stored, without negation.
                                                                    qta = recr.getDouble("qta_mov");                                       
                                                                    int id = recr.getInt("id");
                                                                
                                                                    JSONArray array=null;
                                                                    if(GESTIONE_VASCHE){
                                                                array=FXMLDocumentController.ricerca.giacenzaVasi(""," WHERE (cod_tipo_vino='"+escapeSqlString(prodotto)+"' AND num_prot_ido='"+escapeSqlString(num_prot)+"' AND ente_cert='"+escapeSqlString(ente_cert)+"' AND data_ido='"+escapeSqlString(data_ido)+"' AND id="+id+" AND flg_gruppo='1') OR (id="+id+" AND flg_gruppo='0')  GROUP BY id ");
                                                                    }else{
                                                                        array=FXMLDocumentController.ricerca.giacenzaVasi(""," WHERE id="+id+" GROUP BY id ");
                                                                    }
                                                                   double capacita=recr.getDouble("capacita");
                                                                    
                                                                            double giacenza=0;
                                                                            double residuo=0;
                                                                        for (int j = 0; j < array.length(); j++) {
                                                                          JSONObject recd = array.getJSONObject(j);
                                                                          recd.getInt("id");
                                                                          giacenza=FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"),3);
                                                                          residuo=FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"),3);
                                                                        }
                                                                        boolean relbool=false;
                                                                        if(recr.getInt("flg_invio_sian")==1){
                                                                            relbool=true;
                                                                        }
                                                                        
                                                                double kg=0;
                                                                if(massa>0 && massa<99){
                                                                  kg=FXMLDocumentController.util.MyMathRound((qta*massa),3);                                 
                                                                }else{
                                                                  kg=qta;                                   
                                                                }
                                                                
                                                                
                                                                        double L = qta;
                            
                            boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                            
                            if(KG_ROUNDUP){
                                                                          kg=FXMLDocumentController.util.RoundUpCeiling(kg);
                                                                }
                                                                                                                   
                                                                  
                                                                        lista_3.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr, recr.getString("codice_vaso"),recr.getString("descr_vaso"), 
                                                                                giacenza, 
                                                                                residuo, 
                                                                                percigp, titolo_alcol_tot, titolo_alcol_pot,titolo_alcol_eff, null, 
                                                                                FXMLDocumentController.util.MyMathRound(L,3), 
                                                                                FXMLDocumentController.util.MyMathRound(kg,3),
                                                                                relbool, "", "", null, null, cod_prod_mx, "", "", 0.0,"", "", "", "", "", "", "", "", "", capacita));                                                                   
                                                                   
                                                                } catch (JSONException ex) {
                                                                   FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
                                                                   return;
                                                                }
                                                                }//chiusura for 
                                                                // con vasi presenti la riga della giacenza del prodotto non viene aggiunta
                                                                continue;
                                                            }//chiusura if 
                                                  
                                             JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto,"",""); 
                                             double giacenza_back=0;
                                             for (int j = 0; j < ar.length(); j++) {
                                              JSONObject obj = ar.getJSONObject(j);
                                              giacenza_back= FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                              }                                                            
                                 // The product-level load row keeps the stored litres and kg
                                 // positive.
                                 lista_3.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr, "", "", 
                                                                                giacenza_back, 
                                                                                0.0, 
                                                                                percigp, titolo_alcol_tot, titolo_alcol_pot,titolo_alcol_eff, null, 
                                                                                FXMLDocumentController.util.MyMathRound(litri,3), 
                                                                                FXMLDocumentController.util.MyMathRound(qta_mov,3),
                                                                                false, "", "", null, null, cod_prod_mx, "", "", 0.0, "", "", "", "", "", "", "", "", "",0.0)); 
                                                        }
                                                           }else{
                                                               // Packaging load: the packaging table is shown and
                                                               // the lot and label rows are loaded into lista_3.
                                                               vBox_table3I.setManaged(true);
                                                               vBox_table3I.setVisible(true);  
                                                               vBox_table3S.setManaged(false);
                                                               vBox_table3S.setVisible(false);                                                               
                                                          tipoSQL = new ArrayList<>();
                                                           strSQL = new ArrayList<>();
                                                           lastID = new ArrayList<Boolean>();
  
                                                           lastID.add(false);
                                                                /**inizio lotti**/
                                                                tipoSQL.add("select");
                                                                 strSQL.add("SELECT b.cod_lotto,a.id,IFNULL(d.codice,'') AS codice,IFNULL(d.descrizione,'') AS descrizione,IFNULL(c.serie,'') AS serie,IFNULL(c.n_etic_mov_da,0) AS n_etic_mov_da ,IFNULL(c.n_etic_mov_a,0) AS n_etic_mov_a,IFNULL(c.qta_mov,0) AS n_etic_mov_tot,b.qta "
                                                                        + "FROM c_movimenti AS a LEFT JOIN "
                                                                        + "c_movimenti_lotti AS b ON a.id=b.id_mov "
                                                                        + "LEFT JOIN c_movimenti_etic AS c ON a.id=c.id_mov "
                                                                        + "LEFT JOIN gen_tipo_vino_ana_mx AS d ON a.cod_prod_mx=d.codice AND a.azienda=d.azienda AND a.sotto_az=d.sotto_az AND a.icqrf=d.icqrf AND a.cod_committente=d.cod_committente "
                                                                        + "WHERE a.id="+id_mov);
                                                                
                                                           str=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
                                                            data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);
                                                                         if(!data_select.contains("#ERR:")){
                                                                 JSONArray arrayJsofn= FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                                                 
                                    for (int k = 0; k < arrayJsofn.length(); k++) {
                                        try {
                    
                                        JSONObject recd = arrayJsofn.getJSONObject(k);
                                                  
                                    // Load lot rows keep the stored lot quantity as piece count,
                                    // without negation.
                                    lista_3.add(new ColumnTablePoolCompleta(recd.getInt("id"), "", "", "","", 
                                                0.0, 
                                                0.0, 
                                                "", "", "","", null, 
                                                0.0, 
                                                0.0,
                                                false, "", "", null, null, recd.getString("codice") , recd.getString("descrizione"), recd.getString("cod_lotto"), recd.getDouble("qta"), recd.getString("serie"), String.valueOf(recd.getInt("n_etic_mov_da")), String.valueOf(recd.getInt("n_etic_mov_a")), 
                                                String.valueOf(recd.getInt("n_etic_mov_tot")), "", "", "", "", "", 0.0));
                                         } catch (Exception ex) {
                                             FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",ex.toString());

                                        }                                                                   
                                    }
                                                                                          
                                                     
                                                        }else{
                                                             FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",data_select);
                                                        }
                                                           /**fine lotti**/
                                                          }
                                                          
                                                          
                                                          } 
                                                          
                                                          }catch (JSONException ex) {
                                                              
                                                          FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",ex.toString());
                                                          return;
                                                      }
                                                    } 
                                                    
                                               // Redraws all tables after the lists are filled.
                                               // flag_modifica is set only here, so any early
                                               // return leaves the form in new-operation mode.
                                               table_1S.refresh();
                                               table_1I.refresh();
                                               table_3S.refresh();
                                               table_3I.refresh();
                                               table_2.refresh(); 
                                               
                                               flag_modifica=true;
                                    
                           
                                    }else{
                                              FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",data_select);
                                              
                           }
                                         
            }else{
                                              FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",data_select);
                                              
            }

            
        } catch (IOException | URISyntaxException | JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",ex.getMessage());
            return;
        }
        
   
    }


    /**
     * Builds and sends the one batch that writes the operation. Four parallel lists (statements,
     * kinds, parameter counts, last-id flags) and two matrices (parameter types and values, one
     * row per statement) are filled in statement order. The sqlUtil insert helpers build each
     * statement, and their lists are copied right after each call. The batch may contain a DELETE
     * of the old operation, the inserts, an optional SIAN update and one link row per document in
     * docsMX.
     */
    public void insert_update(String data_operazione, String prodotto1, String prodotto3, double qtaKg1, double qtaL1, double qtaKg2,
            double qtaL2, double qtaKg3, double qtaL3, String percigp1, String percigp3, String titoloalcoltot1,
            String titoloalcoltot3, String titoloalcoleff1, String titoloalcoleff3, String tenore_zucchero1, String tenore_zucchero3, String note_, String esonero_deroga, String num_doc_giust, String data_doc_giust,
            String num_prot1, String ente_cert1, String data_ido1, String num_prot3, String ente_cert3, String data_ido3, String altrevarieta1, String altrevarieta3, Double qtaPZ1, Double qtaPZ3) {

        try {

            HashMap map = FXMLDocumentController.util.getParameters();
            Boolean.parseBoolean(map.get("SIAN_INVIO_VASI").toString());
            // The parameter is read through its string form, so any value whose text is "true"
            // counts as on.
            boolean KG_ROUNDUP = Boolean.parseBoolean(map.get("KG_ROUNDUP").toString());
            int iterator = 0;
            Double vol1 = 0.d;
            Double vol3 = 0.d;
            int iteratorVasca = 0;
            int iteratorProdotto = 0;
            double qtaKg = 0;
            String num_protC = "";
            String data_idoC = "";
            String ente_certC = "";

            //INIT
            List<String> tipoSQL = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
            String tmp = "";
            String data_select = "";
            String[][] tipo_ins = null;
            String[][] valore = null;
            int size1 = 1;
            // size2 counts every table_2 row, including blank-product rows that are skipped later,
            // so those leave matrix rows unused.
            int size2 = table_2.getItems().size();
            int size3 = 1;
            int mo = 2;
            // Editing adds the leading DELETE, giving 3 fixed statements instead of 2.
            if (this.flag_modifica) {
                mo = 3;
            }
            //
            int idsi = 0;
            // A positive SIAN id reserves one row for the closing UPDATE.
            if (Integer.parseInt(this.check_idSian.getText()) > 0) {
                idsi = 1;
            }

            //table matrix size defenition: es table_1 h.lenght 2+num vasche
            int mas1 = 0;
            // mas1, mas2 and mas3 count the statements of the discharge, load and extra sections,
            // while mas4 and mas5 stay 0.
            int mas2 = 0;
            int mas3 = 0;
            int mas4 = 0;
            int mas5 = 0;

            String stato_fisico = "";
            String categoria = "";
            String um = "";
            String string_prodotto = "";
            String sian = "";
            JSONArray ar = null;
            double massa = 0.0d;
            double volume_nominale = 0.0d;

            //TABLE 1 SIZE
            string_prodotto = prodotto1;
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(string_prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            //UTENZA SIAN
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(string_prodotto);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0.d;
            volume_nominale = 0.d;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }

            // The size terms follow the unit and SIAN state. A product whose state code is not "1"
            // takes three rows for each item of the lower table. Otherwise it takes two rows plus
            // one per tank when tank movements are written (litres, or kg with a positive density)
            // and two rows when they are not.
            if (!stato_fisico.equals("1")) {
                // Packaging discharge takes three statements per row: movement, SET @id_mov and
                // lot. Four rows therefore need 12 matrix rows.
                mas1 = mas1 + (3 * this.table_1I.getItems().size());
            } else {

                if ((massa > 0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {
                    // Bulk discharge takes a movement and a SET, plus one vessel row per lista_1
                    // row for tank-backed units; otherwise only the two statements.
                    mas1 = mas1 + 2 + this.lista_1.size();
                } else {
                    mas1 = mas1 + 2;
                }
            }

            //TABLE 3 SIZE
            string_prodotto = prodotto3;
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(string_prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            //UTENZA SIAN
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(string_prodotto);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0.d;
            volume_nominale = 0.d;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }

            if (!stato_fisico.equals("1")) {
                mas2 = mas2 + (3 * this.table_3I.getItems().size());
            } else {

                if ((massa > 0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {
                    mas2 = mas2 + 2 + this.lista_3.size();
                } else {
                    mas2 = mas2 + 2;
                }
            }

            //TABLE 2 SIZE
            for (int i = 0; i < size2; i++) {
                // Each extra product takes a movement and a SET, plus a vessel row for tank-backed
                // units.
                string_prodotto = table_2.getItems().get(i).getColumn_prodotto();
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(string_prodotto);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                //UTENZA SIAN
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(string_prodotto);
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa = 0.d;
                volume_nominale = 0.d;
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }

                if ((massa > 0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {
                    mas3 = mas3 + 3;
                } else {
                    mas3 = mas3 + 2;
                }
            }

            // Example: a new operation discharging litres from 2 tanks into a load of litres in 1
            // tank, with one extra litre product, two documents and no SIAN id, gives 2 + 2 + 0 +
            // 4 + 3 + 3 = 14 rows.
            int towt = mo + this.docsMX.size() + idsi + mas1 + mas2 + mas3 + mas4 + mas5;
            // 35 is only the starting width. Each statement's row is replaced by the array sqlUtil
            // returns, and placeholder rows use slot 0 alone.
            tipo_ins = new String[towt][35];
            valore = new String[towt][35];

            //MODIFICA CON CANCELLAZIONE
            if (this.flag_modifica) {

                // The old operation is deleted by id inside the same batch and a new one is
                // inserted, so the edited operation gets a new id.
                strSQL.add("DELETE FROM c_operazioni WHERE id=" + this.idRowSelected);
                tipoSQL.add("delete");
                lastID.add(false);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                lenghtBidimensionalArray.add(0);
                iterator++;
            }

            //**************************************INSERT******************************************************************************
            //INSERT C_OPERAZIONI
            FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "SC", data_operazione, "0", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "0", FXMLDocumentController.GLOBAL_CODCOMM, esonero_deroga, note_, "1", "", data_doc_giust, num_doc_giust, "0");

            // sqlUtil exposes the statement it has just built through these public lists, which
            // are copied before the next helper call.
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            //

            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            // The statement's parameter types and values fill the next matrix row, and iterator
            // always points at the row of the next statement.
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator = iterator + 1;
            //SET @id_oper:=(LAST_INSERT_ID());

            lastID.add(false);
            // Stores the new operation's id in @id_oper. The movement inserts and the SIAN update
            // refer to it by that name, so this must come right after the c_operazioni insert.
            tipoSQL.add("insert");
            strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator = iterator + 1;

            //INSERT C_MOVIMENTI S LAVORAZIONE DA QUESTO PRODOTTO (SCARICO SORGENTE 1)
            String cod_prod_mx = "";
            // stato_fisico is cleared, so an empty SIAN reply for the discharge product counts as
            // a state other than 1.
            stato_fisico = "";
            string_prodotto = prodotto1;
            cod_prod_mx = "";
            //ERROR
            String res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(string_prodotto);
            // A failed lookup stops the save before anything is sent: the Mexal documents made in salva
            // are deleted and the error shown, as when the write itself fails.
            if (res.contains("#ERR:")) {
                for (int i = 0; i < docsMX.size(); i++) {
                    String[] h = docsMX.get(i).split("\\|");
                    FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                            new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
                }
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res);
                return;
            }
            cod_prod_mx = res;
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(string_prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            //UTENZA SIAN
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(string_prodotto);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0.d;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                volume_nominale = obj.getDouble("sian_volume_nominale");
                massa = obj.getDouble("sian_massa_volumica");
            }

            // State 1 gives one movement for the whole discharge, with negated totals (qtaKg1 150
            // becomes the text -150.0), state 1 and prod_stato B.
            if (stato_fisico.equals("1")) {

                String tenore = "";
                if (!tenore_zucchero1.equals("")) {
                    tenore = tenore_zucchero1;
                }

                FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", string_prodotto, num_prot1,
                        ente_cert1, data_ido1, "0", (-1.0) * qtaKg1 + "", (-1.0) * qtaL1 + "", "1", FXMLDocumentController.GLOBAL_ICQRF, "B", "0", FXMLDocumentController.GLOBAL_CODCOMM,
                        cod_prod_mx, "", percigp1, titoloalcoltot1, "", titoloalcoleff1, tenore, "", "", "", "", altrevarieta1);
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                //
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator = iterator + 1;
                //SET @id_mov:=(LAST_INSERT_ID());
                lastID.add(false);
                // @id_mov now names this movement, and each vessel row below is attached to it.
                tipoSQL.add("insert");
                strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator = iterator + 1;

                //INSERT C_MOVIMENTI_VASCHE
                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                    // One vessel movement per tank row, with the row's litres negated, code SC and
                    // the invio flag as 0/1. Rows are read through table_1S, whose items are
                    // lista_1.
                    for (int j = 0; j < this.lista_1.size(); j++) {
                        //(SCARICO)
                        int flg_invio = 0;
                        if (this.lista_1.get(j).getColumn_invio()) {
                            flg_invio = 1;
                        }
                        FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", this.table_1S.getItems().get(j).getColumn_id() + "", "0", "SC", string_prodotto, ((-1.0) * this.table_1S.getItems().get(j).getColumn_qtaL()) + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                        //
                        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                        iterator = iterator + 1;
                    }
                }
            } else {
                //confezioni
                for (int j = 0; j < this.lista_1.size(); j++) {
                    //(SCARICO)
                    qtaL1 = FXMLDocumentController.util.MyMathRound(this.lista_1.get(j).getColumn_nconfez() * volume_nominale, 3);
                    // In packaging mode each row becomes its own movement. Litres are pieces ×
                    // volume_nominale, so 12 × 0.75 = 9.0, and kg equal the litres or, with
                    // KG_ROUNDUP, their ceiling. The qtaL1 and qtaKg1 arguments are overwritten
                    // row by row.
                    if (KG_ROUNDUP) {
                        qtaKg1 = FXMLDocumentController.util.RoundUpCeiling(qtaL1);
                    } else {
                        qtaKg1 = qtaL1;
                    }
                    // A packaging movement carries the nominal volume, the piece count, the row's
                    // own article code instead of the product's, and the negated totals.
                    FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", prodotto1, num_prot1, ente_cert1, data_ido1, volume_nominale + "", (-1.0) * qtaKg1 + "", (-1.0) * qtaL1 + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B", this.lista_1.get(j).getColumn_nconfez() + "", FXMLDocumentController.GLOBAL_CODCOMM, this.lista_1.get(j).getColumn_prodottoMexal(), "", percigp1, titoloalcoltot1, "", titoloalcoleff1, tenore_zucchero1, "", "", "", "", altrevarieta1);
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    //
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator = iterator + 1;

                    //SET @id_mov:=(LAST_INSERT_ID());
                    lastID.add(false);
                    tipoSQL.add("insert");
                    strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                    lenghtBidimensionalArray.add(0);
                    tipo_ins[iterator][0] = "";
                    valore[iterator][0] = "";
                    iterator = iterator + 1;

                    //Insert confezioni
                    FXMLDocumentController.sqlUtil.insert_c_movimenti_lotti("@id_mov", FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, this.lista_1.get(j).getColumn_lotto(), (-1.0) * this.lista_1.get(j).getColumn_nconfez() + "", FXMLDocumentController.GLOBAL_ICQRF, this.lista_1.get(j).getColumn_prodottoMexal(), FXMLDocumentController.GLOBAL_CODCOMM);
                    // The lot row follows SET @id_mov and carries the lot with the negated piece
                    // count.
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    //
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator = iterator + 1;

                }
            }
            //INSERT C_MOVIMENTI DALLE SORGENTI (I1...)
            for (int i = 0; i < size2; i++) {
                // Blank extra products are skipped. A failed article-code lookup deletes the
                // documents already made and stops before anything is sent.
                cod_prod_mx = "";
                String prodotto2 = this.lista_2.get(i).getColumn_prodotto();
                if (prodotto2.equals("")) {
                    continue;
                }
                res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto2);
                if (res.contains("#ERR:")) {
                    for (int j = 0; j < docsMX.size(); j++) {
                        String[] h = docsMX.get(j).split("\\|");
                        FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                                new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
                    }
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res);
                    return;
                }
                cod_prod_mx = res;
                stato_fisico = "";
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                //UTENZA SIAN
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa = 0.d;
                // stato_fisico and massa are read for these products, so a kg product with a
                // positive density gets a tank row here as litre products do.
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                }
                // The suitability date and body name come from the row, and null values become
                // empty strings.
                String data_ido = "";
                if (this.lista_2.get(i).getColumn_dataido() != null) {
                    data_ido = FXMLDocumentController.util.parseDateToStringEngland(this.lista_2.get(i).getColumn_dataido());
                }
                //
                CodiceDescrizione rtw = this.lista_2.get(i).getColumn_entecert();
                String ente = "";
                if (rtw != null) {
                    ente = rtw.getDescrizione();
                }
                //
                FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", prodotto2, this.lista_2.get(i).getColumn_numprot(),
                        ente, data_ido, "0", (-1.0) * this.lista_2.get(i).getColumn_qtaKg() + "", (-1.0) * this.lista_2.get(i).getColumn_qtaL() + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "I1", "0", FXMLDocumentController.GLOBAL_CODCOMM,
                        cod_prod_mx, "", "", this.lista_2.get(i).getColumn_titoloalcoltot(), "", this.lista_2.get(i).getColumn_titoloalcoleff(), "", "", "", "", "", this.lista_2.get(i).getColumn_altrevarieta());
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                //
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator = iterator + 1;
                //INSERT C_MOVIMENTI_VASCHE
                //SET @id_mov:=(LAST_INSERT_ID());
                lastID.add(false);
                tipoSQL.add("insert");
                strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");

                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator = iterator + 1;
                // The vessel row, with negated litres, is written only for tank-backed units, as
                // counted in mas3.
                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                    int flg_invio = 0;
                    if (this.lista_2.get(i).getColumn_invio()) {
                        flg_invio = 1;
                    }
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", this.lista_2.get(i).getColumn_id() + "", "0", "SC", prodotto2, ((-1.0) * this.lista_2.get(i).getColumn_qtaL()) + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    //
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator = iterator + 1;
                }
            }

            //INSERT C_MOVIMENTI CARICO
            stato_fisico = "";
            // The load section follows: the same lookups and failure handling as the discharge
            // product, but with positive quantities.
            string_prodotto = prodotto3;
            cod_prod_mx = "";
            res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(string_prodotto);
            if (res.contains("#ERR:")) {
                for (int i = 0; i < docsMX.size(); i++) {
                    String[] h = docsMX.get(i).split("\\|");
                    FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                            new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
                }
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res);
                return;
            }
            cod_prod_mx = res;

            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(string_prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            //UTENZA SIAN
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(string_prodotto);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0.d;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }

            // Bulk load movement with positive totals, tipo C and prod_stato F.
            if (stato_fisico.equals("1")) {
                String tenore = "";
                if (!tenore_zucchero3.equals("")) {
                    tenore = tenore_zucchero3;
                }

                FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "C", string_prodotto, num_prot3,
                        ente_cert3, data_ido3, "0", qtaKg3 + "", qtaL3 + "", "1", FXMLDocumentController.GLOBAL_ICQRF, "F", "0", FXMLDocumentController.GLOBAL_CODCOMM,
                        cod_prod_mx, "", percigp3, titoloalcoltot3, "", titoloalcoleff3, tenore, "", "", "", "", altrevarieta3);
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                //
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator = iterator + 1;
                //SET @id_mov:=(LAST_INSERT_ID());
                lastID.add(false);
                tipoSQL.add("insert");
                strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator = iterator + 1;

                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                    for (int j = 0; j < this.lista_3.size(); j++) {
                        int flg_invio = 0;
                        if (this.lista_3.get(j).getColumn_invio()) {
                            flg_invio = 1;
                        }
                        // Load vessel rows also use code SC, with the row's litres positive.
                        FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", this.table_3S.getItems().get(j).getColumn_id() + "", "0", "SC", string_prodotto, this.table_3S.getItems().get(j).getColumn_qtaL() + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                        //
                        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                        iterator = iterator + 1;
                    }
                }
            } else {
                for (int j = 0; j < this.lista_3.size(); j++) {
                    // Load packaging rows use the discharge formula, but their values stay
                    // positive.
                    qtaL3 = FXMLDocumentController.util.MyMathRound(this.lista_3.get(j).getColumn_nconfez() * volume_nominale, 3);
                    if (KG_ROUNDUP) {
                        qtaKg3 = FXMLDocumentController.util.RoundUpCeiling(qtaL3);
                    } else {
                        qtaKg3 = qtaL3;
                    }
                    FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "C", prodotto3, num_prot3, ente_cert3, data_ido3, volume_nominale + "", qtaKg3 + "", qtaL3 + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "F", this.lista_3.get(j).getColumn_nconfez() + "", FXMLDocumentController.GLOBAL_CODCOMM, this.lista_3.get(j).getColumn_prodottoMexal(), "", percigp3, titoloalcoltot3, "", titoloalcoleff3, tenore_zucchero3, "", "", "", "", altrevarieta3);
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    //
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator = iterator + 1;

                    //SET @id_mov:=(LAST_INSERT_ID());
                    lastID.add(false);
                    tipoSQL.add("insert");
                    strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                    lenghtBidimensionalArray.add(0);
                    tipo_ins[iterator][0] = "";
                    valore[iterator][0] = "";
                    iterator = iterator + 1;

                    //Insert confezioni
                    FXMLDocumentController.sqlUtil.insert_c_movimenti_lotti("@id_mov", FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, this.lista_3.get(j).getColumn_lotto(), this.lista_3.get(j).getColumn_nconfez() + "", FXMLDocumentController.GLOBAL_ICQRF, this.lista_3.get(j).getColumn_prodottoMexal(), FXMLDocumentController.GLOBAL_CODCOMM);
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    //
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator = iterator + 1;

                }
            }

            //UPDATE IdSian Update exported to sian c_operazioni
            if (Integer.parseInt(this.check_idSian.getText().trim()) > 0) {

                lastID.add(false);
                tipoSQL.add("update");
                // When the marker is ticked, or unticked without the PROCEDI confirmation, the id
                // is kept and today's date stored. Unticked with confirmation resets it to 0 and
                // the zero date. The update targets @id_oper, the newly inserted operation.
                String tmpSql = "UPDATE c_operazioni SET invio_sian_id=";
                boolean sianSelected = this.check_idSian.isSelected();
                if (sianSelected) {
                    tmpSql = tmpSql + Integer.parseInt(this.check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
                } else if (!sianSelected && !this.controlIfChangeDate) {
                    tmpSql = tmpSql + Integer.parseInt(this.check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
                } else if (!sianSelected && this.controlIfChangeDate) {
                    tmpSql = tmpSql + "0,invio_sian_data='0000-00-00' ";
                }
                tmpSql = tmpSql + "WHERE id=@id_oper";
                strSQL.add(tmpSql);

                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator = iterator + 1;
            }

            //INSERT C_OPERAZIONI_MOVIMENTI_MX
            for (int i = 0; i < this.docsMX.size(); i++) {
                // References are trimmed and split on "|" into sigla, serie, numero, the yyyyMMdd
                // date, movement type, causal and warehouse. The three numeric fields are parsed
                // as doubles and floored.
                String[] arr = this.docsMX.get(i).trim().split("\\|");
                String sigla = arr[0];
                int serie = (int) Math.floor(Double.parseDouble(arr[1]));
                int numero = (int) Math.floor(Double.parseDouble(arr[2]));
                int causale = (int) Math.floor(Double.parseDouble(arr[5]));
                int magazzino = (int) Math.floor(Double.parseDouble(arr[6]));
                //yyyyMMdd to yyyy-MM-dd
                String anno = arr[3].substring(0, 4);
                String mese = arr[3].substring(4, 6);
                String gg = arr[3].substring(6, 8);
                String data = anno + "-" + mese + "-" + gg;
                String tipo_mov = arr[4];

                FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ,
                        FXMLDocumentController.GLOBAL_ICQRF, "@id_oper", sigla,
                        serie + "", numero + "", data, causale + "", magazzino + "", "",
                        "", "", "", "", "", "", "", "", "", "", "", "", tipo_mov, FXMLDocumentController.GLOBAL_CODCOMM);
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                //
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator = iterator + 1;
            }
            // Sent as one dbInteraction request with the matrices and counts. "dbInteraction" +
            // "#" + "@" is the same prefix the other requests use.
            String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);

            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                    FXMLDocumentController.GLOBAL_PORT, "dbInteraction" + "#" + "@" + strJson);

            // On success the form is reset and unlocked and the list reloaded. On an error reply
            // every document in docsMX is deleted and the form keeps its data, so saving again
            // posts new documents.
            if (!data_select.contains("#ERR:")) {
                //SUCCESSFULL
                resetta();

                this.editText_prodotto1.setEditable(true);
                this.editText_prodotto3.setEditable(true);

                this.flag_modifica = false;
                clearCampi();
                refreshLista();
                String header = "Operazione completata.";
                String icona = "SUCCESSO";
                String title = "SUCCESSO";
                FXMLDocumentController.toast.startToast(header, icona, title);
            } else {
                for (int i = 0; i < docsMX.size(); i++) {
                    String[] h = docsMX.get(i).split("\\|");
                    FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                            new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
                }
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
        } catch (IOException | URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        } catch (JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }

    }

    
    
       /*
    *
    *  Elimina l'operazione (e i documenti Mexal collegati) dopo conferma con password
    *
    */
    public boolean elimina(int id_delete){
        
        // Works through three reads and one write. Linked documents are deleted first; then the
        // operation's SIAN id, code and date and its movement ids are read; finally a batch
        // deletes the operation, inserting a placeholder row when a SIAN id exists. Every return
        // yields false, the successful one included.
        int id_sian_deri=0;
        String cod_oper_de="";
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray=new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        
        String str="",data_select="";
       String[][] tipo_ins=null;
        String[][] valore=null;
        String strJson="";
        
         // controllo password
         String data_oper="";
            TextInputDialog dialogim = new TextInputDialog("");
            dialogim.setTitle("SICUREZZA");
            dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
            dialogim.setContentText("Password (PROCEDI):");
            Optional<String> resultim = dialogim.showAndWait();
            // Cancelling, or typing anything but PROCEDI (surrounding spaces ignored), returns
            // before any request is made.
            if (!resultim.isPresent() || !resultim.get().trim().trim().equals("PROCEDI"))
                return false;
            
            
        try
        { 
                strSQL=new ArrayList<>();
                tipoSQL=new ArrayList<>();
                lastID=new ArrayList<>();
                
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID=new ArrayList<>();

               
                lastID.add(false);
                strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx  WHERE id_oper="+id_delete);
                tipoSQL.add("select");

                strJson=FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL, strSQL, null, null,lastID, null);
                
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (!data_select.contains("#ERR:"))
                {     
                    // An empty [] reply means no linked documents, and deleteDocMexal is not
                    // called.
                    if (!data_select.equals("[]")) {
                        JSONObject rec;
                            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                            // One array per field, indexed like the records, so a single
                            // deleteDocMexal call handles all documents.
                            int[] mx_num=new int[arrayJson.length()];
                            String[] mx_data=new String[arrayJson.length()];
                            String[] mx_cod_cli=new String[arrayJson.length()];
                            String[] mx_sigla=new String[arrayJson.length()];
                            int[] mx_ser=new int[arrayJson.length()];
                            int[] mx_mag=new int[arrayJson.length()];
                            for (int i = 0; i < arrayJson.length(); i++) {
                                try {
                                    rec = arrayJson.getJSONObject(i);
                                    mx_sigla[i] = rec.getString("mx_doc_sigla");
                                    // Hyphens are removed, so the date reaches deleteDocMexal as
                                    // yyyyMMdd.
                                    mx_data[i] = rec.getString("mx_doc_data").replace("-", "");
                                    mx_mag[i] = rec.getInt("mx_doc_magazzino");
                                    mx_num[i] = rec.getInt("mx_doc_num");
                                    mx_ser[i] = rec.getInt("mx_doc_ser");
                                    mx_cod_cli[i] = rec.getString("mx_doc_clifor");

                                } catch (JSONException ex) {
                                      FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());  
                                      return false;
                                }
                            }
                            
                            String err = FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num, mx_data, mx_cod_cli);
                            // A reply without #OK: shows a warning unless it says the document was
                            // not found (case-insensitive). Deletion of the operation continues in
                            // both cases.
                            if (!err.contains("#OK:")) {
                               if(!err.toUpperCase().contains("DOCUMENTO NON TROVATO"))
                               {
                                   FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING,"ATTENZIONE","",err);  
                               }
                            }
                     
                        }
                    }
                else
                {
                     FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select); 
                     return false;
                }

                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID=new ArrayList<>();

               
                lastID.add(false);
                // The code, date and SIAN id read here feed the placeholder row below.
                strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id="+id_delete);
                tipoSQL.add("select");

                strJson=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL, strSQL, null, null,lastID, null);
                
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (!data_select.contains("#ERR:"))
                {     
                    JSONObject rec;
                        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                rec = arrayJson.getJSONObject(i);
                                
                                id_sian_deri= rec.getInt("invio_sian_id");
                                 cod_oper_de=rec.getString("cod_oper");
                                 data_oper=rec.getString("data_oper");
                                    
                            } catch (JSONException ex) {
                                 FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());  
                                 return false;
                            }
                        }
                    }
                else
                {
                     FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select); 
                     return false;
                }
             
             
                strSQL=new ArrayList<>();
                tipoSQL=new ArrayList<>();
                lastID=new ArrayList<>();

               
                lastID.add(false);
                // Movement ids are read, and a parse failure stops the method before anything is
                // removed.
                strSQL.add("SELECT id FROM c_movimenti WHERE id_oper="+id_delete);
                tipoSQL.add("select");

                strJson=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL, strSQL, null, null,lastID, null);
                
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (!data_select.contains("#ERR:"))
                {     
                    JSONObject rec;
                        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                        int id_mov_=0;
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                rec = arrayJson.getJSONObject(i);
                                
                                id_mov_= rec.getInt("id");
                                 
                                    
                            } catch (JSONException ex) {
                                 FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());  
                                 return false;
                            }
                        }
                        
                        
                        strSQL=new ArrayList<>();
                    tipoSQL=new ArrayList<>();
                    lastID=new ArrayList<>();
                    lenghtBidimensionalArray=new ArrayList<>();

                    int iterator=0;
                    
                    
                    // One matrix row for the DELETE, or two when a placeholder is inserted too.
                    if(id_sian_deri>0)
                    {
                        tipo_ins=new String[2][14];
                        valore=new String[2][14];
                    }
                    else
                    {
                        tipo_ins=new String[1][14];
                        valore=new String[1][14];
                    }
                    
                    
                    lastID.add(false);
                    strSQL.add("DELETE FROM c_operazioni WHERE id="+id_delete);
                    tipoSQL.add("delete");
                    lenghtBidimensionalArray.add(0);
                    tipo_ins[iterator][0]="";valore[iterator][0]="";
                    iterator++;
                   
                    lastID.add(false);
                    if(id_sian_deri>0){
                    // With a SIAN id the operation is replaced by a 14-parameter row with the same
                    // code and date, zeroed document fields, tipo_oper C and the SIAN id, so a row
                    // holding that SIAN id remains.
                    strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                    tipoSQL.add("insert");
                    lenghtBidimensionalArray.add(14);
                    lastID.add(false);
                     tipo_ins[iterator][0]="string";tipo_ins[iterator][1]="string";
                    tipo_ins[iterator][2]="string";tipo_ins[iterator][3]="date";tipo_ins[iterator][4]="string";tipo_ins[iterator][5]="int";
                     tipo_ins[iterator][6]="int";tipo_ins[iterator][7]="int";
                      tipo_ins[iterator][8]="string";tipo_ins[iterator][9]="int";
                    tipo_ins[iterator][10]="string";tipo_ins[iterator][11]="string";tipo_ins[iterator][12]="string";tipo_ins[iterator][13]="int";
                    
                     valore[iterator][0]=FXMLDocumentController.GLOBAL_AZIENDA;valore[iterator][1]=FXMLDocumentController.GLOBAL_SOTTOAZZ;
                    valore[iterator][2]=cod_oper_de;valore[iterator][3]=data_oper;valore[iterator][4]="";valore[iterator][5]="0";
                    valore[iterator][6]="0";valore[iterator][7]="0";valore[iterator][8]="";valore[iterator][9]="0";
                     valore[iterator][10]=FXMLDocumentController.GLOBAL_ICQRF;
                     valore[iterator][11]=FXMLDocumentController.GLOBAL_CODCOMM;
                     valore[iterator][12]="C";
                     valore[iterator][13]=""+id_sian_deri;
                     iterator++;
                    }

                        
                       // Same request path as a save, with the two matrices and the counts.
                       strJson=FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL, strSQL, tipo_ins, valore,lastID, lenghtBidimensionalArray);
                       data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                       if (!data_select.contains("#ERR:"))
                       {                             
                           // Success resets the form and the SIAN marker; the list reload is left
                           // to the caller.
                           resetta();
                           check_idSian.setVisible(false);
                           label_Sian.setVisible(false);
                           check_idSian.setText("0");
                           check_idSian.setSelected(false);
                           FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
           
                            return false;

                       }
                       else
                       {
                           FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);  
                           return false;
                       }    
                }
                else
                {
                     FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select); 
                     return false;
                } 

            
       }
        catch(Exception ex)
        {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.getMessage());  
           return false; 
        }
    }
    
    /**
     * Text listener of the load product field. It acts only when the new text is exactly one
     * character long, opening a picker limited to two fixed categories and seeded with that
     * character. A chosen product locks the field, fills the description, loads its certificates
     * when atto_cert is "2" and picks the tank or packaging table by physical state. A cancelled
     * pick clears the field and shows both tables.
     */
    private void searchProdotto3(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            try{
                    
               if(newValue.equals("") || newValue.length() > 1)
               {
                   
               }
               else
               {  
                   
                        String prodotto=editText_prodotto3.getText().trim();
                        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
                        Stage  stage = new Stage();
                        stage.setMaximized(false);                         
                        stage.setTitle("Prodotto");
                        stage.setScene(new Scene(loader.<Pane>load()));
                        SearchProdottoController controller = loader.<SearchProdottoController>getController();
                        controller.setSearch(prodotto," AND  ((CAST(sian_cat_prodotto AS UNSIGNED)=24)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=25) )  ","");
                        stage.initModality(Modality.APPLICATION_MODAL);
                        stage.setResizable(false);
                        stage.showAndWait();
                        String codice=controller.getCodice();
                        String descr=controller.getDesString();
                        String atto_cert=controller.getAttoCert();
                        String stato_fisico=controller.getStatoFisico();
                        String anno=controller.getAnno();
                        String categoria_prod=controller.getCategoriaProd();
                        String cap_recip=String.valueOf(controller.getCapacita());
                        String id_pro=controller.getID();
                        if(!codice.equals("")){
                            // Setting the chosen code re-enters this listener, and a code longer
                            // than one character stops at the guard.
                            editText_prodotto3.setText(codice); 
                            editText_prodotto3.setEditable(false);
                            editText_prodottodescr3.setEditable(false);
                            editText_prodottodescr3.setText(descr);
                            if(atto_cert.equals("2")){
                                riempiComboBoxCertificazione(codice,items_cert3);
                            }else{
                                items_cert3.clear();
                                cmbx_certificazione3.getSelectionModel().selectFirst();
                            }
                            if(stato_fisico.equals("1")){
                                vBox_table3I.setManaged(false);
                                vBox_table3I.setVisible(false);
                                vBox_table3S.setManaged(true);
                                vBox_table3S.setVisible(true);
                            }else{
                                vBox_table3I.setManaged(true);
                                vBox_table3I.setVisible(true);
                                vBox_table3S.setManaged(false);
                                vBox_table3S.setVisible(false);
                            }
                        }else{ 
                            editText_prodotto3.setText(""); 
                            editText_prodotto3.setEditable(true);
                            editText_prodottodescr3.setText("");
                            editText_prodottodescr3.setEditable(false); 
                            vBox_table3I.setManaged(true);
                            vBox_table3I.setVisible(true);
                            vBox_table3S.setManaged(true);
                            vBox_table3S.setVisible(true); 
                        }
                        // The stage had already closed when showAndWait returned, and close is
                        // simply called again.
                        stage.close();
                   }
                  
           }
           catch(Exception ex)
           {
               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());  
           }
    }
    
     /**
      * Discharge-field counterpart of searchProdotto3. With tank management the picker also
      * receives ">0" as its third argument, and this method leaves the description field's
      * editable state unchanged.
      */
     private void searchProdotto1(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            try{
                    
               if(newValue.equals("") || newValue.length() > 1)
               {
                   
               }
               else
               {   
                   
                        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
                        Stage  stage = new Stage();
                        stage.setMaximized(false);                       
                        stage.setTitle("Prodotto");
                        String prodotto=editText_prodotto1.getText().trim();
                        stage.setScene(new Scene(loader.<Pane>load()));
                        SearchProdottoController controller = loader.<SearchProdottoController>getController();
                        if(GESTIONE_VASCHE)
                            controller.setSearch(prodotto," AND  ((CAST(sian_cat_prodotto AS UNSIGNED)=24)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=25) )  ",">0");
                        else
                            controller.setSearch(prodotto," AND  ((CAST(sian_cat_prodotto AS UNSIGNED)=24)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=25) )  ","");
                        stage.initModality(Modality.APPLICATION_MODAL);
                        stage.setResizable(false);
                        stage.showAndWait();
                        String codice=controller.getCodice();
                        String descr=controller.getDesString();
                        String atto_cert=controller.getAttoCert();
                        String anno=controller.getAnno();
                        String stato_fisico=controller.getStatoFisico();
                        String categoria_prod=controller.getCategoriaProd();
                        String cap_recip=String.valueOf(controller.getCapacita());
                        String prodotto_mx=controller.getCodiceMX();
                        String id_pro=controller.getID();
                        // The chosen product fills code and description, locks the code field,
                        // reloads items_cert1 for atto_cert "2" and shows the tank table for state
                        // 1 or the packaging table otherwise.
                        if(!codice.equals("")){
                            editText_prodotto1.setText(codice); 
                            editText_prodottodescr1.setText(descr); 
                            editText_prodotto1.setEditable(false);
                            if(atto_cert.equals("2")){
                                riempiComboBoxCertificazione(codice,items_cert1);
                            }else{
                                items_cert1.clear();
                                cmbx_certificazione1.getSelectionModel().selectFirst();
                            }
                            if(stato_fisico.equals("1")){
                                vBox_table1I.setManaged(false);
                                vBox_table1I.setVisible(false);
                                vBox_table1S.setManaged(true);
                                vBox_table1S.setVisible(true);
                            }else{
                                vBox_table1I.setManaged(true);
                                vBox_table1I.setVisible(true);
                                vBox_table1S.setManaged(false);
                                vBox_table1S.setVisible(false);
                            }
                        }else{ 
                            editText_prodotto1.setText(""); 
                            editText_prodottodescr1.setText(""); 
                            editText_prodotto1.setEditable(true);
                            vBox_table1I.setManaged(true);
                            vBox_table1I.setVisible(true);
                            vBox_table1S.setManaged(true);
                            vBox_table1S.setVisible(true); 
                        }
                        stage.close();
                   }
           }
           catch(Exception ex)
           {
               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());  
           }
    }
    /**
     * Returns the dialog's current selection cast to CertificazioneComboBox, or null. The button
     * data and the protocol, date and body strings read here stay local and do not change the
     * result.
     */
    private static CertificazioneComboBox selectedCertificazione(ChoiceDialog choice,ButtonType type) {

        final ButtonBar.ButtonData data = type == null ? null : type.getButtonData();
        CertificazioneComboBox res= (CertificazioneComboBox) choice.getSelectedItem();
        String num_prot="";String data_ido="";String ente_cert="";

        if(res !=null)
        {
            num_prot=res.getCodice();
            ente_cert=res.getEntecert();
            data_ido=res.getDescrizione();
        }
        return  res;

    }
}
