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
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;
import java.awt.Desktop;
import java.io.File;
import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.net.URL;
import java.util.ResourceBundle;
import javafx.scene.control.TableCell;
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
import static vin.controller.FXMLDocumentController.GLOBAL_AZIENDA;
import static vin.controller.FXMLDocumentController.GLOBAL_CODCOMM;
import static vin.controller.FXMLDocumentController.GLOBAL_ICQRF;
import static vin.controller.FXMLDocumentController.GLOBAL_IP;
import static vin.controller.FXMLDocumentController.GLOBAL_PORT;
import static vin.controller.FXMLDocumentController.GLOBAL_SOTTOAZZ;
import static vin.controller.FXMLDocumentController.jsonUtil;
import static vin.controller.FXMLDocumentController.ricerca;
import static vin.controller.FXMLDocumentController.sk1Comm;
import static vin.controller.FXMLDocumentController.sqlUtil;
import static vin.controller.FXMLDocumentController.toast;
import static vin.controller.FXMLDocumentController.util;
import javafx.beans.value.ObservableValue;

public class TabAPRTController implements Initializable {
    
    /**
     * Root pane of this view. The product-registry handlers cast
     * anchormaster.getParent().getParent() to TabPane, so those handlers work only while this view
     * sits exactly two levels below a TabPane in the scene graph.
     */
    @FXML
    private AnchorPane anchormaster;
    /**
     * This label and the check box below are shown together only when modifica finds an operation
     * whose invio_sian_id is above 0. clearCampi and elimina hide them again.
     */
    @FXML
    public Label label_Sian;
    /**
     * The text of this box is not a caption: it holds the numeric invio_sian_id, or "0" when there
     * is none. insert_update parses it with Integer.parseInt to size its arrays and to decide
     * whether to add the SIAN update, so any text that is not a number makes the save fail. When
     * the box is selected, insert_update writes the id back with today's date.
     */
    @FXML
    public CheckBox check_idSian;
    /**
     * Operation date, reset to LocalDate.now() by initialize and resetta. salva reads it through
     * LocalDate.toString, which gives the yyyy-MM-dd form, and uses that text as data_operazione
     * for both documents and for the c_operazioni row.
     */
    @FXML
    public DatePicker dtp_dataoper;
    /**
     * The certification date, protocol and body below belong to the loaded product 3.
     * btnAddCarico3 builds its vessel filter from them, salva stores them as data_ido3, num_prot3
     * and ente_cert3, and modifica refills them from the saved C movement.
     */
    @FXML
    private DatePicker cmbx_datacert3;
    @FXML
    private TextField editText_numprot3;
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_entecert3;
    /**
     * Free notes, limited to 250 characters by Utility.addTextLimiter in initialize and saved on
     * the c_operazioni row. modifica sets them again from each movement row it reads, and since
     * the notes belong to the operation every row carries the same value.
     */
    @FXML
    public TextArea note_aprt;
    /**
     * Code of the discharged product 1. Typing the first character into the empty field opens the
     * product search in searchProdotto1. A pick, or modificaMovimentazione, locks the field with
     * setEditable(false); it stays locked until btnNuovaOperazione, btnEliminaMovimento or a
     * successful save unlocks it.
     */
    @FXML
    public TextField editText_prodotto1;
    /**
     * Prefix for tab-registry keys, built once when the controller is created from the four global
     * company values. It is joined with the FXML name, so each company context keeps its own entry
     * in NavigatorICQRFController.openTabs. Changes made to the globals later do not alter it.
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
    /**
     * Tenore zucchero choice for product 1. It shares lista_tenorezucchero with
     * cmbx_tenorezucchero3, and that list starts with a null entry, so selectFirst leaves both
     * combos showing no choice.
     */
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_tenorezucchero1;
    @FXML
    public TextField editText_altrevarieta1;
    /**
     * Discharge table for product 1, bound to lista_1. Edits to its L and Kg columns are committed
     * through scaricoControlloL and scaricoControlloKg.
     */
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
    /**
     * Rows of the discharge table. salva sums their qtaKg and qtaL into the product 1 totals, and
     * insert_update writes one vessel movement per row with the litres negated. btnAddCarico3 also
     * reads this list to adjust vessels that appear on both sides of the operation.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    /**
     * Rows of the load table for product 3. salva sums them into qtaKg3 and qtaL3, and
     * insert_update writes them as vessel movements with positive litres.
     */
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_4 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_5 = FXCollections.observableArrayList();
    @FXML
    public TextField editText_prodotto2;
    @FXML
    public TextField editText_prodottodescr2;
    /**
     * Single quantity for the optional product 2. salva parses it as a double and uses the same
     * number for kilograms and for litres; validation requires it to be above 0 whenever product 2
     * is set.
     */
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
    /**
     * Certification choices for product 1, filled by riempiComboBoxCertificazione. salva copies
     * the chosen entry's codice, entecert and descrizione into num_prot1, ente_cert1 and
     * data_ido1.
     */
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
    /**
     * Load table for product 3, bound to lista_3. Its L and Kg columns commit through
     * caricoControlloL and caricoControlloKg, which cap new values against the vessel residue
     * rather than its stock.
     */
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
    /**
     * Backing list of cmbx_certificazione1. riempiComboBoxCertificazione and searchProdotto1 clear
     * it and refill it in place, and resetta empties it.
     */
    ObservableList<CertificazioneComboBox> items = FXCollections.observableArrayList();
    /**
     * Lookup lists for the combos, each built with a leading null entry so that selectFirst in
     * resetta leaves the combo with no choice.
     */
    ObservableList<CodiceDescrizione> lista_trattamenti = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();
    /**
     * Descriptor strings returned by SLCLCreate for the documents created during the current
     * salva, kept in creation order. The list is null until the first save and is replaced by a
     * new one at each save. annullaDocsMX and insert_update split each entry on '|', so both must
     * only run after salva has assigned this list.
     */
    List<String> docsMX = null;
    /**
     * List of saved operations. Its selected row drives modificaMovimentazione,
     * btnEliminaMovimento and btnCheckMexalDoc.
     */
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
     * True only after modifica has loaded a saved operation completely. It lifts the stock and
     * residue caps in the four quantity handlers, and it makes insert_update delete the old
     * c_operazioni row before inserting the new one. resetta clears it.
     */
    public boolean flag_modifica=false;
    /**
     * Id of the c_operazioni row being edited, or 0 for a new operation. It is used in the DELETE
     * of a resave, in salva's date comparison and as the last argument of SLCLCreate.
     */
    int idRowSelected=0;
    /**
     * Copy of the GESTIONE_VASCHE parameter, read in initialize. When it is false, the quantity
     * caps are skipped, the stock and residue columns are hidden and the product 1 search gets no
     * third filter argument.
     */
    boolean GESTIONE_VASCHE=false;
    /**
     * KG_ROUNDUP parameter, read in initialize. When it is true, kilograms derived from a litre
     * edit are passed through util.RoundUpCeiling before they are stored.
     */
    boolean KG_ROUNDUP=false;
    /**
     * Backing list of table_operazioni. refreshLista points this field at a new list object, so
     * the object changes on every refresh.
     */
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_entecertificatore= FXCollections.observableArrayList();
    /**
     * Parameter passed negated to refreshListaOperazioni each time the operations list is loaded.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI=0;
    /**
     * Set to true in salva only when the user confirms a changed date by typing PROCEDI.
     * insert_update then zeroes the SIAN id and date instead of rewriting them. salva resets it to
     * false at the start of every save.
     */
    boolean controlIfChangeDate=false;
    
    /**
     * Opens the product registry on product 3's code. If a registry tab is already registered
     * under chiave+"AnagProdotti.fxml", its content is replaced by a freshly loaded view, which
     * discards whatever that tab was showing. Otherwise a new tab is created, registered in the
     * map and removed from it again when it closes. An empty product field does nothing.
     */
    @FXML
    void btnActionModificaProdotto3(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto=editText_prodotto3.getText();
        // An empty code is a silent no-op. The field is not trimmed here, so a code made only of
        // spaces still opens the registry.
        if(!prodotto.equals("")){
            // Lookup in the shared tab map. A non-null entry means this company context already
            // has a registry tab open.
            Tab er=NavigatorICQRFController.openTabs.get(chiave+"AnagProdotti.fxml");
                if(er!=null){
                  FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                  // Each call uses a new FXMLLoader and therefore gets a new
                  // AnagProdottiController. setProdottoModificaOperazione is called on the
                  // controller returned after load, because getController returns nothing before
                  // load has run.
                  er.setContent((Node) loader.load());
                  AnagProdottiController controller = loader.getController();
                  controller.setProdottoModificaOperazione(prodotto);
                  // The existing tab is brought to the front through its own TabPane, taken from
                  // the tab itself.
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
                    // Two getParent calls climb from this view to the TabPane that hosts it. A
                    // ClassCastException here means the view was embedded at a different depth.
                    TabPane pane=(TabPane) anchormaster.getParent().getParent();
                    pane.getTabs().add(tabe);
                    SingleSelectionModel<Tab> selectionModel = pane.getSelectionModel();
                    selectionModel.select(tabe);
                    // The tab is registered only after it has been added and selected, so the map
                    // always matches what is on screen. The close handler removes the same key, so
                    // the next call builds a new tab instead of reusing a closed one.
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
     * Same registry-tab logic as the product 3 handler, this time driven by product 2's code.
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
     * Same registry-tab logic again, for product 1's code. All three handlers share one map key,
     * so whichever handler runs last decides which product the registry tab shows.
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
        // Commit handler of the discharge Kg column. It looks up the row product's density
        // (sian_massa_volumica) and unit, derives the other unit from the typed value, and checks
        // the litres against the vessel stock when that check applies. If the value is accepted,
        // the typed number goes into qtaKg and the derived litres into qtaL; a refused value shows
        // a toast and returns before anything is stored.
        ColumnTablePoolCompleta d= t.getRowValue();
        double giacenza=d.getColumn_giacenza();
        // The column header text decides which unit was typed, so renaming the header changes the
        // behaviour of this handler.
        String nomeColonna=t.getTableColumn().getText();
        int id_vaso=d.getColumn_id();
        // Grouped vessels are exempt from the stock cap applied further down.
        boolean flg_gruppoVaso=FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        String prodotto=d.getColumn_prodotto();
        String sian="";
        String categoria="";
        String um="";
        String error="";
        double massa=0.0;        
        // If the row has no product, um stays empty and massa stays 0. No conversion then happens,
        // and the stock cap is skipped because the unit test fails.
        if(!prodotto.equals("")){
            sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa=0.0;
            // Only a lookup reply without the #ERR marker is parsed. After an error massa stays 0,
            // so both quantities end up equal.
            if(!sian.contains("#ERR")){
                JSONArray ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                // When the array has several rows, the last row's density wins; an empty array
                // leaves massa at 0.
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj=ar.getJSONObject(i);
                    massa=obj.getDouble("sian_massa_volumica");
                }
                
            }
        }
        double qtaKg=0, qtaL=0;
        // Any header containing "kg", in any letter case, counts as the kilogram column.
        if(nomeColonna.toLowerCase().contains("kg")){
            qtaKg= t.getNewValue();
            // Example: with unit kg and massa 1.25, typing 100 kg gives 100/1.25 = 80 litres,
            // rounded to 3 decimals. A density of 99 or more, a missing density or a litre-based
            // unit copies the number unchanged.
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
            qtaL= t.getNewValue();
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
        // The stock cap applies only to a new operation with vessel management on, a single
        // (non-group) vessel, and a product whose unit is l, or kg with a density. Editing a
        // loaded operation, GESTIONE_VASCHE off, a group vessel or any other unit stores the value
        // without a check.
        if(!flag_modifica){
            if(GESTIONE_VASCHE){
            if(!flg_gruppoVaso){
                if((um.toLowerCase().equals("kg") && massa>0) || (um.toLowerCase().equals("l"))){
                    double fr=giacenza;
                    // Litres are compared, not the typed kilograms. With giacenza 500 and massa
                    // 1.25, typing 650 kg gives 520 L and is refused, while 600 kg gives 480 L and
                    // is accepted.
                    if (qtaL<=fr) {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                    }else{
                        error="La Qta inserita non può essere superiore alla Giacenza.";
                        FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                        // Returning here leaves both qtaKg and qtaL of the row at their previous
                        // values.
                        return;
                    }
                }else{
                    // A product with unit kg but no density cannot be converted, so its value is
                    // stored without a cap.
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());        
                }
            }else{
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
            }                
            }else{
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());        
            }
        }else{
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
        }           
        
        // Once the typed side is stored, the derived side is written back to the row. KG_ROUNDUP
        // rounds only kilograms that came from a litre edit.
        if(nomeColonna.toLowerCase().contains("kg")){
            d.setColumn_qtaL(qtaL);
        }else{
            if(KG_ROUNDUP){
                qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);                
            }
            d.setColumn_qtaKg(qtaKg);         
        }
    }

    /**
     * Commit handler of the discharge L column and the mirror of scaricoControlloKg. The density
     * lookup and the stock cap are the same, but an accepted typed value goes into qtaL and the
     * derived kilograms into qtaKg.
     */
    public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException{
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        int id_vaso = d.getColumn_id();
        // Group-vessel flag from util.getFlagGruppoVaso; when it is true the stock cap is skipped.
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        String prodotto = d.getColumn_prodotto();
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        double massa = 0;
        if(!prodotto.equals("")){
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);    
            massa=0;
            if(!sian.contains("#ERR")){
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for(int i = 0; i<ar.length(); i++){
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }
        double qtaKg = 0;
        double qtaL = 0;
        // The header text decides the direction here as well. This handler is installed on the
        // litre column, so the else branch is the usual path.
        if(nomeColonna.toLowerCase().contains("kg")){  
           qtaKg = t.getNewValue();
           if(um.toLowerCase().equals("kg") && (massa > 0)){
               if(massa < 99){
                   qtaL = FXMLDocumentController.util.MyMathRound(qtaKg/massa, 3);
               }else{
                   qtaL = qtaKg;
               }
           }else{
               qtaL = qtaKg;
           }
        }else{ 
            qtaL = t.getNewValue();            
            // Example: with unit kg and massa 1.25, typing 80 L gives 80*1.25 = 100 kg, rounded to
            // 3 decimals. Other units, or a density that is not above 0 and below 99, copy the 80
            // unchanged.
            if(um.toLowerCase().equals("kg") && (massa > 0)){
                if(massa < 99){
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL*massa, 3);
                }else{
                    qtaKg = qtaL;
                }
            }else{
                qtaKg = qtaL;
            }
        }
        // The nesting is the same as in the Kg handler: an edit of a loaded operation or vessel
        // management off stores the value at once, and only a single vessel with a convertible
        // unit is capped.
        if(!flag_modifica){
            if(GESTIONE_VASCHE){
               if(!flg_gruppoVaso){
                   if((um.toLowerCase().equals("kg") && (massa > 0))||(um.toLowerCase().equals("l"))){                
                       double fr = giacenza;
                       // With giacenza 500, a value of 500 L is accepted because the test is <=,
                       // while 500.001 L is refused with a toast.
                       if(qtaL <= fr){
                           t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                       }else{
                           error = "La Qta inserita non può essere superiore alla Giacenza.";
                           FXMLDocumentController.toast.startToast(error,
                                                                    "ERRORE",
                                                                    "ERRORE");
                           // Early return: the row keeps its old litres and kilograms, and
                           // KG_ROUNDUP is not reached.
                           return;
                       }
                   }else{
                       t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                   }
               }else{                    
                   t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
               }
            }else{
               t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
            }
        }else{
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
        }
        // When KG_ROUNDUP is set, kilograms derived from litres are rounded up by RoundUpCeiling;
        // otherwise the 3-decimal value from the conversion is stored.
        if(nomeColonna.toLowerCase().contains("kg"))
            d.setColumn_qtaL(qtaL);
        else{
            if(KG_ROUNDUP) qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            d.setColumn_qtaKg(qtaKg); 
        }
    }
    /**
     * Commit handler of the load L column. The conversion is the same as on the discharge side,
     * but when vessel management is on and the operation is new, the cap compares litres with the
     * vessel residue scaled by 100 instead of with its stock. Group vessels are not exempt on this
     * side.
     */
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException{
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        // Residue of the target vessel, as set on the row by btnAddCarico3 or modifica.
        double residuo = d.getColumn_residuo();
        String prodotto = d.getColumn_prodotto();
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        double massa = 0;
        // Same density and unit lookup as the discharge handlers. Without a product, massa is 0
        // and um is empty, so the cap below is skipped.
        if(!prodotto.equals("")){
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);    
            massa=0;
            if(!sian.contains("#ERR")){
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for(int i = 0; i<ar.length(); i++){
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }
        double qtaKg = 0;
        double qtaL = 0;  
        if(nomeColonna.toLowerCase().contains("kg")){
           qtaKg = t.getNewValue();
           if(um.toLowerCase().equals("kg") && (massa > 0)){
               if(massa < 99){
                   qtaL = FXMLDocumentController.util.MyMathRound(qtaKg/massa, 3);
               }else{
                   qtaL = qtaKg;
               }
           }else{
               qtaL = qtaKg;
           }
        }else{            
            qtaL = t.getNewValue();
            if(um.toLowerCase().equals("kg") && (massa > 0)){
                if(massa < 99){
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL*massa, 3);
                }else{
                    qtaKg = qtaL;
                }
            }else{
                qtaKg = qtaL;
            }
        }
        if(!flag_modifica){
            if(GESTIONE_VASCHE){
               // The cap is skipped for units other than l, or kg without a density, and also
               // whenever flag_modifica or GESTIONE_VASCHE turns it off.
               if((um.toLowerCase().equals("kg") && (massa > 0))||(um.toLowerCase().equals("l")) ){  
                   // The limit is residuo*100 rounded to 3 decimals. For example, residuo 12.5
                   // allows up to 1250 L, so 1250 passes and 1250.5 is refused.
                   double fr = FXMLDocumentController.util.MyMathRound(((residuo * 100)), 3);
                    if(qtaL <= fr){
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                    }else{
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error,
                                                                "ERRORE",
                                                                "ERRORE");
                        // A refused load value returns before any store, so the row keeps its
                        // previous quantities.
                        return;
                    }
               }else{
                   t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
               }
            }else{
               t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
            }
        }else{
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
        }
        // For this litre column the else branch normally runs, storing the converted kilograms
        // after the optional round-up.
        if(nomeColonna.toLowerCase().contains("kg"))
            d.setColumn_qtaL(qtaL);
        else{
            if(KG_ROUNDUP) qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            d.setColumn_qtaKg(qtaKg); 
        }
    }
    /**
     * Commit handler of the load Kg column. It applies the same residue cap as caricoControlloL,
     * measured in litres derived from the typed kilograms. On acceptance the typed value goes into
     * qtaKg and the derived litres into qtaL.
     */
    public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException{
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        double residuo = d.getColumn_residuo();
        String prodotto = d.getColumn_prodotto();
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        double massa = 0;
        if(!prodotto.equals("")){
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);    
            massa=0;
            if(!sian.contains("#ERR")){
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for(int i = 0; i<ar.length(); i++){
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }
        double qtaKg = 0;
        double qtaL = 0;
        // As in the other handlers, the header text chooses the direction. Here the kg branch is
        // the usual path.
        if(nomeColonna.toLowerCase().contains("kg")){  
           qtaKg = t.getNewValue();
           if(um.toLowerCase().equals("kg") && (massa > 0)){
               if(massa < 99){
                   qtaL = FXMLDocumentController.util.MyMathRound(qtaKg/massa, 3);
               }else{
                   qtaL = qtaKg;
               }
           }else{
               qtaL = qtaKg;
           }
        }else{            
            qtaL = t.getNewValue();
            if(um.toLowerCase().equals("kg") && (massa > 0)){
                if(massa < 99){
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL*massa, 3);
                }else{
                    qtaKg = qtaL;
                }
            }else{
                qtaKg = qtaL;
            }
        }
        // The conditions match caricoControlloL: no cap while editing a loaded operation or with
        // vessel management off, and no cap for units that cannot be converted.
        if(!flag_modifica){
            if(GESTIONE_VASCHE){
               if((um.toLowerCase().equals("kg") && (massa > 0))||(um.toLowerCase().equals("l")) ){  
                   // Example: residuo 10 gives a 1000 L limit. At massa 1.25, typing 1300 kg means
                   // 1040 L and is refused, while 1200 kg means 960 L and is stored.
                   double fr = FXMLDocumentController.util.MyMathRound(((residuo * 100)), 3);
                    if(qtaL <= fr){
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                    }else{
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error,
                                                                "ERRORE",
                                                                "ERRORE");
                        return;                    
                    }
               }else{
                   t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
               }
            }else{
               t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
            }
        }else{
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
        }
        // An edit of the Kg column normally takes the first branch and only refreshes the litres.
        // KG_ROUNDUP is never applied to kilograms the user typed.
        if(nomeColonna.toLowerCase().contains("kg"))
            d.setColumn_qtaL(qtaL);
        else{
            if(KG_ROUNDUP) qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            d.setColumn_qtaKg(qtaKg);        
        }
    }
    /**
     * Deletes the selected saved operation through elimina, which asks for PROCEDI. Afterwards the
     * form returns to new-operation state and the list is reloaded, whatever elimina decided.
     * Nothing happens without a selection, and any exception is dropped without a message.
     */
    @FXML
    void btnEliminaMovimento(ActionEvent event) {
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {            
            try {
                int id_delete = oper.getColumn_id();
                // The boolean result of elimina is not read; the reset below always runs after the
                // call returns.
                elimina(id_delete);
                editText_prodotto2.setEditable(true);
                editText_prodotto1.setEditable(true);
                editText_prodotto3.setEditable(true);
                clearCampi();
                resetta();
                // The list is reloaded after the form reset, so a deleted operation disappears
                // from the table.
                refreshLista();
            } catch (Exception ex) {
            }
        }
    }
    /**
     * Opens the manual PDF from the doc folder of the working directory with the desktop's default
     * viewer. The work runs on a separate thread so the UI is not blocked while the viewer starts;
     * if desktop integration is unsupported, nothing happens.
     */
    @FXML
    private void btnInfoAction(ActionEvent event) {
        new Thread(() -> {
        try {
            if (Desktop.isDesktopSupported()) {
                // getPathSO supplies the separator used to build the path, which becomes <working
                // dir><sep>doc<sep>manuale_cert.pdf.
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
     * Starts a new operation: unlocks the three product fields, hides the SIAN controls, empties
     * every field and both vessel tables, and reloads the operations list. Exceptions are dropped.
     */
    @FXML
    void btnNuovaOperazione(ActionEvent event) {
        try {
            editText_prodotto2.setEditable(true);
            editText_prodotto1.setEditable(true);
            editText_prodotto3.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();
        } catch (Exception ex) {
        }
    }
    /**
     * Lets the user pick operations in a modal search restricted to code "AP" and shows them in
     * table_operazioni instead of the default list. An empty result reloads the default list, a
     * result starting with #ERR: is shown as an error, and any other string must be a JSON array
     * of operation rows.
     */
    @FXML
    void btnRicercaOperazione(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Ricerca");
            Scene scene = new Scene((Pane) loader.load());
            // The second element of checkLayout's list names the layout. The three known names
            // pick the matching stylesheet, and any other name leaves the scene without one.
            List<String> check = FXMLDocumentController.util.checkLayout();
            String layout = check.get(1).trim();
            if(layout.equals("Layout Default") || check.equals("")){
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
            }else{
                if (layout.equals("Layout Chiaro")) {
                    scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
                }else{
                    if (layout.equals("Layout Scuro")) {
                        scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
                    }
                }
            }
            stage.setScene(scene);
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/search.png")));
            RicercaStampaOperazioneController controller = (RicercaStampaOperazioneController) loader.getController();
            // The search window is told which operation code to look for before it is shown.
            controller.setOperazione("AP");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            // showAndWait blocks until the search window closes, so getResult below reads the
            // user's final choice.
            stage.showAndWait();
            String resultJSON = controller.getResult();
            // An empty result also unlocks product 1 before the default list is reloaded.
            if (resultJSON.equals("")) {
                editText_prodotto1.setEditable(true);
                refreshLista();
            } else {
                String r="";
                // The new rows are built inside lista_operazioni after clearing it. If one row
                // fails to parse, the method shows an alert and returns, leaving the rows read so
                // far and skipping the form reset below.
                if(!resultJSON.startsWith("#ERR:")){
                    lista_operazioni.clear();
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            // Stored dates arrive as year-month-day and are turned into
                            // day-month-year for display by AnnoMeseGiornoTOGiornoMeseAnno, which
                            // can throw ParseException.
                            String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                            lista_operazioni.add(new ColumnTableOperazioniCantina(
                                    false,	
                                    rec.getInt("id"),
                                    currentDate,
                                    rec.getString("cod_oper"),
                                    rec.getDouble("qta"),
                                    rec.getString("cod_tipo_vino"),
									rec.getInt("progressivo")
                            ));
                        }catch (JSONException | ParseException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                    }
                    table_operazioni.setItems(lista_operazioni);
                }else{
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:",""));
                }
            }
            // Both successful branches end with the form emptied, so a displayed search result is
            // never mixed with stale field values.
            clearCampi();
            resetta();
        } catch (IOException | JSONException ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    /**
     * Save button. It runs salva, which validates the form, creates the external documents and
     * sends the SQL batch; any exception salva throws, including a parse error on the product 2
     * quantity, is only logged.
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
     * Loads the selected saved operation for editing. The product fields are locked first and the
     * form is emptied; only then does modifica fill idRowSelected and the fields, setting
     * flag_modifica at the end.
     */
    @FXML
    void modificaMovimentazione(ActionEvent event) {
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                // Locked fields stop the user from retyping codes. setText from modifica still
                // changes them, and the search listeners react only when the new text is a single
                // character long.
                editText_prodotto2.setEditable(false);
                editText_prodotto1.setEditable(false);
                editText_prodotto3.setEditable(false);
                clearCampi();
                resetta();
                refreshLista();
                // resetta zeroed idRowSelected, so the selected id is stored again before modifica
                // is called.
                idRowSelected = oper.getColumn_id();
                modifica(idRowSelected);
            } catch (Exception ex) {
                Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    /**
     * Reloads the saved "AP" operations from ricerca.refreshListaOperazioni. The old list is
     * cleared before the field points at the new one, so anything still holding the previous
     * object sees it empty. The table is rebound because the list object has changed.
     */
    public void refreshLista() throws JSONException{
        lista_operazioni.clear();
        lista_operazioni = FXMLDocumentController.ricerca.refreshListaOperazioni("AP",-WBS_SHOW_LISTE_OPERAZIONI);
        table_operazioni.setItems(lista_operazioni);
    }


    /**
     * Adds a discharge vessel for product 1, chosen in a modal SearchVasca window. With vessel
     * management on, the search offers only vessels that hold stock of that product; otherwise it
     * offers all vessels grouped by code. A vessel already in lista_1 with the same vessel code is
     * refused with a toast, and a cancelled search adds nothing.
     */
    @FXML
    void btnAddScarico1(ActionEvent event) {
        try {
            String prodotto = editText_prodotto1.getText().trim();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Vasca");
            stage.setScene(new Scene((Pane) loader.load()));

            SearchVasca controller = loader.getController();

            // A local GESTIONE_VASCHE read from util.getParameters shadows the field for this
            // method, and a missing key makes the Boolean cast throw.
            HashMap lis = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            if (GESTIONE_VASCHE) {
                // Single quotes in the product code are doubled before the code is placed inside
                // the quoted filter.
                controller.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='" + prodotto.replace("'", "''") + "' ");
            } else {

                // Without vessel management, vessels are listed once per code and no stock or
                // product condition applies.
                controller.setSearch(" GROUP BY codice_vaso ", "");
            }
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();

            // An empty vessel code signals that the user closed the search without choosing.
            String codiceV = controller.getCodice();
            String descrV = controller.getDescrizione();

            Double capacitaV = controller.getCapacita();
            Double residuoV = controller.getResiduo();
            Double giacenzaV = controller.getGiacenza();
            int idV = controller.getID();

            // CONTROLLO DUPLICATI
            if (!codiceV.equals("")) {
                // Duplicates are detected by vessel code, not by id, with a linear scan of the
                // discharge rows.
                int s = 0;
                for (int i = 0; i < lista_1.size(); i++) {
                    if (lista_1.get(i).getColumn_codiceVasca().equals(codiceV)) {
                        s++;
                    }
                }
                if (s == 0) {
                    // The new row starts with 0 litres, 0 kg and the send flag set to true. Stock,
                    // residue and capacity come from the search, and the quantity is then typed
                    // into the table.
                    lista_1.add(new ColumnTablePoolCompleta(idV, prodotto, "", codiceV, descrV,
                            giacenzaV, residuoV,
                            "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3),
                            FXMLDocumentController.util.MyMathRound(0.0, 3), true,
                            "", "", null, null,
                            "", "", "", 0.0,
                            "", "", "",
                            "", "", "", "", "",
                            "", capacitaV));
                    table_1.setItems(lista_1);
                } else {
                    FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                }
            }

        } catch (IOException | JSONException | URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Adds a load vessel for product 3. With vessel management on, the search is narrowed to empty
     * vessels, plus vessels holding product 3 with the same certification data and residue left,
     * plus group vessels with residue; vessels that the discharge side empties completely are also
     * admitted. Nothing happens while product 3 is empty, and a vessel already in lista_3 is
     * refused.
     */
    @FXML
    void btnAddCarico3(ActionEvent event) {
        try {
            //RECUPERO ID VASCHE PRESENTI IN TABELLA 1 in modo da riceverle in risposta al SEARCH 
            List<Integer> id_vasca = new ArrayList<Integer>();
            // A discharge row whose litres equal its whole stock marks a vessel that will be empty
            // after the operation; its id is added below as an OR to the empty-vessel filter. The
            // comparison is exact, so 499.9999 L against a stock of 500 does not count.
            for (int i = 0; i < lista_1.size(); i++) {
                double val = lista_1.get(i).getColumn_giacenza();
                double val2 = lista_1.get(i).getColumn_qtaL();
                if (val == val2) {
                    id_vasca.add(lista_1.get(i).getColumn_id());
                }
            }

            // Protocol, date and body come from the load-side certification fields. An unset date
            // or body becomes an empty string in the filter, which then matches only rows stored
            // with empty values.
            String num_prot = editText_numprot3.getText().trim();
            String data_ido = "";

            LocalDate enddtpw = cmbx_datacert3.getValue();
            if (enddtpw != null) {
                data_ido = enddtpw.toString();
            }
            String ente_cert = "";
            CodiceDescrizione we = cmbx_entecert3.getSelectionModel().getSelectedItem();
            if (we != null) {
                ente_cert = we.getDescrizione();
            }

            String prodotto = editText_prodotto3.getText().trim();
            if (!prodotto.equals("")) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Vasca");
                stage.setScene(new Scene((Pane) loader.load()));

                SearchVasca controller2 = loader.getController();

                HashMap map = FXMLDocumentController.util.getParameters();
                boolean GESTIONE_VASCHE = (boolean) map.get("GESTIONE_VASCHE");
                if (GESTIONE_VASCHE) {
                    // Example: if the discharge rows fully empty vessel ids 4 and 9, the first
                    // filter becomes "WHERE giacenza=0 OR id=4 OR id=9".
                    String src = " WHERE giacenza=0 ";
                    for (int i = 0; i < id_vasca.size(); i++) {
                        src += " OR id=" + id_vasca.get(i) + " ";
                    }
                    // The second filter accepts a vessel with residue either as a single vessel
                    // with this product and the same certification date, body and protocol, or as
                    // any group vessel.
                    controller2.setSearch(src, " WHERE ((residuo>0 AND a.cod_tipo_vino='" + prodotto.replace("'", "''") + "' AND a.data_ido='" + data_ido + "' AND a.ente_cert='" + ente_cert.replace("'", "''") + "' AND a.num_prot_ido='" + num_prot.replace("'", "''") + "' AND a.flg_gruppo=0) OR (residuo>0 AND a.flg_gruppo=1)) GROUP BY codice_vaso ");
                } else {
                    controller2.setSearch(" GROUP BY codice_vaso ", "");
                }
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);
                stage.showAndWait();

                // As with the discharge search, an empty code means the user cancelled.
                String codiceV = controller2.getCodice();
                String descrV = controller2.getDescrizione();

                Double capacitaV = controller2.getCapacita();

                Double residuoV = controller2.getResiduo();
                Double giacenzaV = controller2.getGiacenza();
                int idV = controller2.getID();

                //CONTROLLO DUPLICATI 
                if (!codiceV.equals("")) {
                    int s = 0;

                    for (int i = 0; i < lista_3.size(); i++) {
                        if (lista_3.get(i).getColumn_codiceVasca().equals(codiceV)) {
                            s++;
                        }
                    }
                    if (s == 0) {
                        // A vessel that is also on the discharge side is added with its stock
                        // reduced by the litres taken out and its residue raised by those litres
                        // divided by 100. For example, residue 2.0 with 50 L out gives
                        // (2.0*100+50)/100 = 2.5, and stock 500 becomes 450.
                        boolean rer = false;
                        for (int i = 0; i < lista_1.size(); i++) {
                            if (lista_1.get(i).getColumn_codiceVasca().equals(codiceV)) {
                                rer = true;
                            }
                        }
                        if (rer) {
                            for (int i = 0; i < lista_1.size(); i++) {
                                if (lista_1.get(i).getColumn_codiceVasca().equals(codiceV)) {
                                    giacenzaV = giacenzaV - lista_1.get(i).getColumn_qtaL();
                                    // The computed value is passed in the residue position of the
                                    // row constructor, while capacitaV stays in the last position.
                                    double capacita = (FXMLDocumentController.util.MyMathRound((residuoV * 100 + lista_1.get(i).getColumn_qtaL()) / 100, 3));

                                    lista_3.add(new ColumnTablePoolCompleta(idV, prodotto, prodotto, codiceV, descrV,
                                            giacenzaV, capacita,
                                            codiceV, codiceV,
                                            codiceV, codiceV, null, 0.0, 0.0,
                                            true, codiceV,
                                            codiceV, null, null,
                                            prodotto, descrV, prodotto,
                                            0.0, codiceV,
                                            codiceV, codiceV,
                                            codiceV, codiceV, codiceV,
                                            "", "", "", capacitaV));
                                }
                            }
                        } else {
                            // A vessel that is not on the discharge side is added with the values
                            // returned by the search.
                            lista_3.add(new ColumnTablePoolCompleta(idV, prodotto, prodotto, codiceV, descrV,
                                    giacenzaV, capacitaV,
                                    codiceV, codiceV,
                                    codiceV, codiceV, null, 0.0, 0.0,
                                    true, codiceV,
                                    codiceV, null, null,
                                    prodotto, descrV, prodotto,
                                    0.0, codiceV,
                                    codiceV, codiceV,
                                    codiceV, codiceV, codiceV,
                                    "", "", "", capacitaV));
                        }
                        // Rebinding repeats what initialize did; lista_3 is still the same object.
                        table_3.setItems(lista_3);

                    } else {
                        FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                    }
                }

            }
        } catch (IOException | URISyntaxException | JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Opens the product registry as a maximised modal window seeded with product 1's code as the
     * wine type to create. After it closes, a returned code becomes the load product 3 and locks
     * that field, while an empty code clears and unlocks it. Nothing happens if product 1 is
     * empty.
     */
    @FXML
    void btnCrea(ActionEvent event) {
        try {
            String prodotto1 = editText_prodotto1.getText().trim();
            if (!prodotto1.equals("")) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent rootLayout = loader.load();
                Scene scene = new Scene(rootLayout);
                Stage stage = new Stage();
                stage.setTitle("ANAGRAFICA PRODOTTI");
                stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/registry.png")));
                stage.setScene(scene);
                AnagProdottiController controller = loader.getController();
                // The registry is given its own stage so that it can close itself, and it is
                // seeded before being shown.
                controller.setMyPrimaryStage(stage);
                controller.setTipoVinoCrea(prodotto1);

                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setMaximized(true);
                stage.setResizable(true);
                stage.showAndWait();
                stage.close();
                // getCodiceTipoVino is read after showAndWait returns, so it reflects what the
                // registry window ended with.
                String codice = controller.getCodiceTipoVino();
                controller.getAttocert();
                if (!codice.equals("")) {
                    // setText triggers searchProdotto3, which opens a search only when the new
                    // text is a single character.
                    editText_prodotto3.setText(codice);
                    editText_prodottodescr3.setText(controller.getDescrizioneTipoVino());
                    editText_prodotto3.setEditable(false);
                } else {
                    editText_prodotto3.setText("");
                    editText_prodottodescr3.setText("");
                    editText_prodotto3.setEditable(true);
                }

            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Removes the selected discharge row; a selection index of -1 means nothing is selected.
     * Rebinding and refresh redraw the table after the list change.
     */
    @FXML
    void btnDelete1(ActionEvent event) {
        int idriga = table_1.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_1.remove(idriga);

            table_1.setItems(lista_1);
            table_1.refresh();
        }
    }

    /**
     * Same removal for the load table. Quantities already typed into the removed row no longer
     * count toward salva's totals.
     */
    @FXML
    void btnDelete3(ActionEvent event) {
        int idriga = table_3.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_3.remove(idriga);
            table_3.setItems(lista_3);
            table_3.refresh();
        }
    }

    /**
     * Shows the external documents linked to the selected operation, read from c_movimenti_mx, one
     * per line as sigla serie/numero followed by the date turned into day-month-year. A server
     * reply containing #ERR: is shown as it is, and nothing happens without a selection.
     */
    @FXML
    void btnCheckMexalDoc(ActionEvent event) {
        try {
            ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
            if (oper != null) {
                List<String> strSQL = new ArrayList<>();
                List<String> tipoSQL = new ArrayList<>();
                List<Boolean> lastID = new ArrayList<>();

                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                // The three lists are parallel: entry i of tipoSQL, strSQL and lastID describe the
                // same statement.
                lastID.add(false);
                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper=" + oper.getColumn_id());
                tipoSQL.add("select");
                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

                // Every server call in this file goes through ServerEsecuteRequest with a command
                // prefix followed by #@; here the prefix is dbInteraction.
                String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

                if (!data_select.contains("#ERR:")) {
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    List<String> stringa = new ArrayList<>();
                    for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        // Serie and numero are read as integers and the date is reformatted before
                        // the lines are joined.
                        stringa.add(rec.getString("mx_doc_sigla") + " " + rec.getInt("mx_doc_ser") + "/" + rec.getInt("mx_doc_num") + " " + FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data")) + "\n");
                    }

                    // List.toString wraps the entries in brackets with comma separators. Removing
                    // the brackets and every comma leaves the newline-terminated lines, so two
                    // records give two lines. Commas inside a field are removed as well.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION, "INFORMAZIONE", "Documenti collegati su Mexal", stringa.toString().replace("[", "").replace("]", "").replace(",", "").trim());
                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }
            }
        } catch (JSONException | ParseException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
    }


    /**
     * Refills lista_trattamenti from sian_t_trattamenti, starting with a null entry. After a
     * server error only that null entry remains and the message is shown; a JSON parse error is
     * thrown to initialize.
     */
    private void riempiTrattamenti() throws JSONException {
        lista_trattamenti.clear();
        lista_trattamenti.add(null);

        List<String> tipoSQL = new ArrayList<String>();
        List<String> strSQL = new ArrayList<String>();
        List<String[]> parSQLArr = new ArrayList<String[]>();
        List<Boolean> lastID = new ArrayList<Boolean>();
        lastID.add(false);

        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_trattamenti ");

        // makeStringJsonDB receives null parameter arrays because the SELECT has no placeholders.
        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

        if (!data_select.contains("#ERR:")) {
            JSONObject rec;
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                rec = arrayJson.getJSONObject(i);
                // Each row becomes a CodiceDescrizione, read with lower-case keys.
                lista_trattamenti.add(new CodiceDescrizione(rec.getString("codice"),rec.getString("descrizione")));             
            }

        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    /**
     * Same loading for sian_t_tenore_zuccheri into lista_tenorezucchero, the list shared by both
     * tenore zucchero combos.
     */
    private void riempiTenoreZucchero() throws JSONException {
        lista_tenorezucchero.clear();
        lista_tenorezucchero.add(null);

        List<String> tipoSQL = new ArrayList<String>();
        List<String> strSQL = new ArrayList<String>();
        List<String[]> parSQLArr = new ArrayList<String[]>();
        List<Boolean> lastID = new ArrayList<Boolean>();
        lastID.add(false);

        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_tenore_zuccheri ");

        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

        if (!data_select.contains("#ERR:")) {
            JSONObject rec;
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                rec = arrayJson.getJSONObject(i);
                lista_tenorezucchero.add(new CodiceDescrizione(rec.getString("codice"),rec.getString("descrizione")));            
            }

        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    /**
     * Sets up the tab once after FXML injection: reads the parameters, binds columns to row
     * properties, installs editing cells and commit handlers, empties the form, loads the
     * operations list and fills the lookup combos. A JSON error is shown in an alert and I/O or
     * URI errors are logged; in every error case the steps after the failing one are skipped.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            HashMap<String, Object> lis = FXMLDocumentController.util.getParameters();

            // The parameter map must hold these keys with Boolean and Integer values. A missing
            // key makes the unboxing throw an unchecked exception that initialize does not catch.
            GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
            WBS_SHOW_LISTE_OPERAZIONI = (Integer) lis.get("WBS_SHOW_LISTE_OPERAZIONI");

            // PropertyValueFactory names must match the property or getter names of
            // ColumnTableOperazioniCantina; a wrong name leaves the column empty without any
            // error.
            checked.setCellValueFactory((new PropertyValueFactory<>("checked")));
            column_id.setCellValueFactory((new PropertyValueFactory<>("column_id")));
            column_data.setCellValueFactory((new PropertyValueFactory<>("column_data")));
            column_operazione.setCellValueFactory((new PropertyValueFactory<>("column_operazione")));
            column_codicetipovino.setCellValueFactory((new PropertyValueFactory<>("column_codicetipovino")));
            column_qta.setCellValueFactory((new PropertyValueFactory<>("column_qta")));
            column_progressivo.setCellValueFactory((new PropertyValueFactory<>("column_progressivo")));

            // The check column of the operations list uses CheckBoxTableCell, created anew for
            // each cell the table asks for.
            checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                @Override
                public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> column) {
                    return new CheckBoxTableCell<>();
                }
            });

            // Both vessel tables bind the same ColumnTablePoolCompleta properties, so a renamed
            // property must be changed in both blocks.
            column_id1.setCellValueFactory((new PropertyValueFactory<>("column_id")));
            column_codice1.setCellValueFactory((new PropertyValueFactory<>("column_codiceVasca")));
            column_descrizione1.setCellValueFactory((new PropertyValueFactory<>("column_descrVasca")));
            column_giacenza1.setCellValueFactory((new PropertyValueFactory<>("column_giacenza")));
            column_residuo1.setCellValueFactory((new PropertyValueFactory<>("column_residuo")));
            column_qtaL1.setCellValueFactory((new PropertyValueFactory<>("column_qtaL")));
            column_qtaKg1.setCellValueFactory((new PropertyValueFactory<>("column_qtaKg")));
            column_invio1.setCellValueFactory((new PropertyValueFactory<>("column_invio")));
            column_capacita1.setCellValueFactory((new PropertyValueFactory<>("column_capacita")));

            column_invio3.setCellValueFactory((new PropertyValueFactory<>("column_invio")));
            column_codice3.setCellValueFactory((new PropertyValueFactory<>("column_codiceVasca")));
            column_descrizione3.setCellValueFactory((new PropertyValueFactory<>("column_descrVasca")));
            column_id3.setCellValueFactory((new PropertyValueFactory<>("column_id")));
            column_giacenza3.setCellValueFactory((new PropertyValueFactory<>("column_giacenza")));
            column_residuo3.setCellValueFactory((new PropertyValueFactory<>("column_residuo")));
            column_qtaL3.setCellValueFactory((new PropertyValueFactory<>("column_qtaL")));
            column_qtaKg3.setCellValueFactory((new PropertyValueFactory<>("column_qtaKg")));
            column_capacita3.setCellValueFactory((new PropertyValueFactory<>("column_capacita")));
            // The form is cleared and the list loaded before the text listeners are attached
            // further down, so clearing the product fields here cannot start a search.
            editText_prodotto1.setEditable(true);
            editText_prodotto2.setEditable(true);
            editText_prodotto3.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();

            // These factories are shared by both tables. Each call returns a new cell, because
            // TableView needs one cell instance per visible row.
            Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> invioflag = new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
                public TableCell call(TableColumn p) {
                    return new EditingCellBoolean();
                }
            };
            // The discharge and load factories differ only in the cell class; the quantity checks
            // themselves live in the commit handlers installed below.
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> scarico = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                public TableCell call(TableColumn p) {
                    return new EditingCellDoubleScarico3("");
                }
            };
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> carico = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                public TableCell call(TableColumn p) {

                    return new EditingCellDoubleCarico3("");

                }
            };

            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> cellFactoryString = new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                public TableCell call(TableColumn p) {

                    return new EditingCellDoubleString();

                }
            };
            // Without vessel management, stock and residue are never used as caps, so their
            // columns are hidden in both tables.
            if (!GESTIONE_VASCHE) {
                column_giacenza1.setVisible(false);
                column_giacenza3.setVisible(false);
                column_residuo1.setVisible(false);
                column_residuo3.setVisible(false);
            }

            //TAB1
            column_invio1.setCellFactory(invioflag);
            // Committing the send check box writes straight into the row; insert_update later
            // turns it into flg_invio 1 or 0.
            column_invio1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_invio(t.getNewValue());
                        }
                    }
            );

            // Discharge columns use the stock-capped handlers, while the load columns further down
            // use the residue-capped ones.
            column_qtaKg1.setCellFactory(scarico);
            column_qtaKg1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                            try {
                                // A JSONException can only come from the density lookup, which
                                // runs before any value is stored, so the row keeps its previous
                                // quantities and the error is only logged.
                                scaricoControlloKg(t);
                            } catch (JSONException ex) {
                                Logger.getLogger(TabAPRTController.class.getName()).log(Level.SEVERE, null, ex);
                            }

                        }

                    }
            );
            column_qtaL1.setCellFactory(scarico);
            column_qtaL1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                            try {
                                scaricoControlloL(t);
                            } catch (JSONException ex) {
                                Logger.getLogger(TabAPRTController.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
            );

            //TAB3
            column_invio3.setCellFactory(invioflag);
            // Same send-flag commit for the load table.
            column_invio3.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_invio(t.getNewValue());
                        }
                    }
            );

            // Load columns commit through the residue-capped handlers.
            column_qtaKg3.setCellFactory(carico);
            column_qtaKg3.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                            try {
                                caricoControlloKg(t);
                            } catch (JSONException ex) {
                                Logger.getLogger(TabAPRTController.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
            );
            column_qtaL3.setCellFactory(carico);
            column_qtaL3.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                            try {
                                caricoControlloL(t);
                            } catch (JSONException ex) {
                                Logger.getLogger(TabAPRTController.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
            );
            // Repeats the default date that resetta already set above.
            dtp_dataoper.setValue(LocalDate.now());

            Utility.addTextLimiter(note_aprt, 250);
            // Each product field gets a text listener. The search window opens only on the first
            // character typed into an empty field; see searchProdotto1.
            editText_prodotto1.textProperty().addListener((observable, oldValue, newValue) -> searchProdotto1(observable, oldValue, newValue));

            editText_prodotto2.textProperty().addListener((observable, oldValue, newValue) -> searchProdotto2(observable, oldValue, newValue));
            editText_prodotto3.textProperty().addListener((observable, oldValue, newValue) -> searchProdotto3(observable, oldValue, newValue));
            // Binding the tables to the lists here means later add and clear calls show up without
            // rebinding.
            table_1.setItems(lista_1);
            table_3.setItems(lista_3);

            // Each lookup makes one server request. A server error shows an alert and leaves the
            // list with only its null entry, and a parse error jumps to the catch, skipping the
            // combos that follow.
            riempiTenoreZucchero();
            riempiTrattamenti();
            cmbx_trattamenti3.setItems(lista_trattamenti);
            cmbx_tenorezucchero1.setItems(lista_tenorezucchero);
            cmbx_tenorezucchero3.setItems(lista_tenorezucchero);
            // The certification bodies are loaded last and then bound to the load-side combo.
            riempiComboBoxEnteCertificatore();
            cmbx_entecert3.setItems(lista_entecertificatore);
        } catch (JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        } catch (IOException ex) {
            Logger.getLogger(TabAPRTController.class.getName()).log(Level.SEVERE, null, ex);
        } catch (URISyntaxException ex) {
            Logger.getLogger(TabAPRTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Hides the SIAN id controls and sets them back to "0" and unchecked, the state that
     * insert_update reads as no previous send. Other fields are left alone; resetta handles those.
     */
    public void clearCampi() {

        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        check_idSian.setText("0");
        check_idSian.setSelected(false);
    }

        
        /**
         * Deletes from Mexal the documents created by the current save (docsMX).
         */
        private void annullaDocsMX() throws JSONException {
            // Each entry must split into at least four '|' parts, with an eight-character date in
            // the fourth. Serie and numero are parsed as doubles and floored, so "2.0" becomes 2,
            // and the date is rebuilt as yyyy-mm-dd; one document is deleted per call.
            for (int i = 0; i < docsMX.size(); i++) {
                String parti[] = docsMX.get(i).trim().split("\\|");
                FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{parti[0]}, new int[]{(int) Math.floor(Double.parseDouble(parti[1]))}, new int[]{(int) Math.floor(Double.parseDouble(parti[2]))},
                        new String[]{parti[3].substring(0, 4) + "-" + parti[3].substring(4, 6) + "-" + parti[3].substring(6, 8)}, new String[]{""});
            }
        }
        /**
         * Saves the operation. It reads every field, sums the vessel quantities, validates the
         * three products and asks for confirmation when an edited operation's date has changed.
         * Then, if the document service reports STARTED, it creates the discharge document and the
         * load document in that order and finally calls insert_update. A failure during document
         * creation deletes the documents created so far and returns, while validation errors only
         * show a list of messages.
         */
        public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {
            // Reset on every save so that a confirmation given in an earlier save is not reused.
            controlIfChangeDate = false;
        String prodotto1 = "", prodotto2 = "", prodotto3="", prodotto4="", prodotto5="";
        String titoloalcoltot1 = "", titoloalcolpot1 = "";
        String titoloalcoltot2 = "", titoloalcoltot3 = "", titoloalcoltot4 = "", titoloalcoltot5 = "";
        String titoloalcolpot2 = "", titoloalcolpot3 = "", titoloalcolpot4 = "", titoloalcolpot5 = "";
        String titoloalcoleff3 = "", titoloalcoleff1 ="";
        String perc_igp1 = "", perc_igp2="", perc_igp5="", perc_igp3="";
        String ente_cert1 = "", num_prot1 = "", data_ido1 = "";
        String ente_cert3 = "", num_prot3 = "", data_ido3 = "";
        String note_ = "", data_operazione = "", temp_double = "";
        double qtaL1 = 0, qtaKg1 = 0;
        double qtaL2 = 0, qtaKg2 = 0;
        double qtaL3 = 0, qtaKg3 = 0;
        double qtaL4 = 0, qtaKg4 = 0;
        double qtaL5 = 0, qtaKg5 = 0;
        String tenore_zucchero1 = "", tenore_zucchero3 = "";
        String trattamenti3 = "", altre_varieta1 = "", altre_varieta3 = "";
        String esonero_deroga = "", num_doc_giust = "", data_doc_giust = "";
        
        // All text fields are trimmed, and an empty string stands for an unset value throughout
        // this method.
        prodotto2 = editText_prodotto2.getText().trim();
        
        prodotto1 = editText_prodotto1.getText().trim();
        prodotto3 = editText_prodotto3.getText().trim();
        
        altre_varieta1 = editText_altrevarieta1.getText().trim();
        altre_varieta3 = editText_altrevarieta3.getText().trim();
        
        note_ = note_aprt.getText().trim();
        LocalDate dataOperazioneValue = dtp_dataoper.getValue();
        // A cleared date picker leaves data_operazione empty, and it is passed on unchanged.
        if(dataOperazioneValue != null)
        data_operazione = dataOperazioneValue.toString();
        
        perc_igp1 = editText_igp1.getText().trim();
        perc_igp3 = editText_igp3.getText().trim();
        
        titoloalcolpot1 = editText_titoloalcolpot1.getText().trim();
        titoloalcolpot3 = editText_titoloalcolpot3.getText().trim();
        
        titoloalcoleff1 = editText_titoloalcoleff1.getText().trim();
        titoloalcoleff3 = editText_titoloalcoleff3.getText().trim();
        
        titoloalcoltot1 = editText_titoloalcoltot1.getText().trim();
        titoloalcoltot3 = editText_titoloalcoltot3.getText().trim();
        
        //combobox
        CodiceDescrizione codiceSelezionato = cmbx_trattamenti3.getSelectionModel().getSelectedItem();
        // A null selection, which is the leading null entry, leaves the code empty.
        if(codiceSelezionato != null)
            trattamenti3 = codiceSelezionato.getCodice();
        
        codiceSelezionato = cmbx_tenorezucchero1.getSelectionModel().getSelectedItem();
        if(codiceSelezionato != null)
            tenore_zucchero1 = codiceSelezionato.getCodice();

        codiceSelezionato = cmbx_tenorezucchero3.getSelectionModel().getSelectedItem();
        if(codiceSelezionato != null)
            tenore_zucchero3 = codiceSelezionato.getCodice();

        // Totals for product 1 are summed over the discharge rows. For example, rows of 80 L/100
        // kg and 20 L/25 kg give qtaL1 = 100 and qtaKg1 = 125.
        for(int i =0;i<lista_1.size();i++){
            qtaKg1+=lista_1.get(i).getColumn_qtaKg();
            qtaL1+=lista_1.get(i).getColumn_qtaL();
        }

        // Product 2 has a single quantity used both as kilograms and as litres. Text that is not a
        // number throws NumberFormatException, which aborts the save before any external call.
        String qtaText = editText_qta2.getText().trim();
        if(!qtaText.equals("")){
            qtaKg2 = Double.parseDouble(qtaText);
            qtaL2 = qtaKg2;
        }
        
        //combobox
        CodiceDescrizione enteCertSelezionato = cmbx_entecert3.getSelectionModel().getSelectedItem();
        // The load side stores the body's description, not its id.
        if(enteCertSelezionato != null)
            ente_cert3 = enteCertSelezionato.getDescrizione();
        
        num_prot3 = editText_numprot3.getText().trim();
        LocalDate dataCertValue = cmbx_datacert3.getValue();
        if(dataCertValue != null)
        data_ido3 = dataCertValue.toString();
            
        // Load totals, summed the same way from lista_3.
        for(int i =0;i<lista_3.size();i++){
            qtaKg3+=lista_3.get(i).getColumn_qtaKg();
            qtaL3+=lista_3.get(i).getColumn_qtaL();
        }
          //combobox
        CertificazioneComboBox certSelezionata = cmbx_certificazione1.getSelectionModel().getSelectedItem();
        // The three product 1 certification values all come from the one chosen entry and stay
        // empty when nothing is chosen.
        if(certSelezionata != null){            
            num_prot1 = certSelezionata.getCodice();
            ente_cert1 = certSelezionata.getEntecert();
            data_ido1 = certSelezionata.getDescrizione();
        }


        // Up to 30 blocking messages are collected. Only slots that are not null are reported, and
        // the save stops as soon as the first slot holds a message.
        String campi_vuoti[] = new String[30];
        int count = 0;
        //prodotto 1
        if(prodotto1.equals("")){
            campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante";
            count++;
        }else{
            
            // The product's sian_ record must have a classification, a pratica enologica and a
            // stato fisico equal to "1". With several rows the last row's values are checked; an
            // empty array leaves all three empty, so all three messages appear.
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            JSONArray arrSian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            String atto_cert = "", classificazione="", codice_zona_viticola = "", pratica_enologica = "", stato_fisico = "";
            for(int j = 0;j<arrSian.length();j++){
                JSONObject obj = arrSian.getJSONObject(j);
                atto_cert = obj.getString("sian_atto_certificato"); 
                classificazione = obj.getString("sian_classificazione"); 
                codice_zona_viticola = obj.getString("sian_cod_zona_viticola"); 
                pratica_enologica = obj.getString("sian_pratiche_eno");
                stato_fisico = obj.getString("sian_cod_stato_fisico");
            }
            if(classificazione.equals("")){
                campi_vuoti[count] = "(Prodotto scarico) Classificazione Campo bloccante";
                count++;
            }
            if(!stato_fisico.equals("1")){
                campi_vuoti[count] = "(Prodotto scarico) Stato Fisico Campo bloccante";
                count++;
            }
            if(pratica_enologica.equals("")){
                campi_vuoti[count] = "(Prodotto scarico) Pratica Enologica Campo bloccante";
                count++;
            }
        }
        
        // Product 3 is required and is checked on the same three sian_ fields, in a different
        // message order.
        if(prodotto3.equals("")){//prodotto 3
            campi_vuoti[count] = "(Prodotto Carico) Campo bloccante";
            count++;
        }else{
             
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
            JSONArray arrSian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            String atto_cert = "", classificazione="", codice_zona_viticola = "", pratica_enologica = "", stato_fisico = "";
            for(int j = 0;j<arrSian.length();j++){
                JSONObject obj = arrSian.getJSONObject(j);
                atto_cert = obj.getString("sian_atto_certificato"); 
                classificazione = obj.getString("sian_classificazione"); 
                codice_zona_viticola = obj.getString("sian_cod_zona_viticola"); 
                pratica_enologica = obj.getString("sian_pratiche_eno");
                stato_fisico = obj.getString("sian_cod_stato_fisico");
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
        
        // Product 2 is optional. When it is present, only its quantity must be above 0; its sian_
        // record is read, but its values never block the save.
        if(!prodotto2.equals("")){     
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
            JSONArray arrSian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            String atto_cert = "", classificazione="", codice_zona_viticola = "", pratica_enologica = "", stato_fisico = "";
            for(int j = 0;j<arrSian.length();j++){
                JSONObject obj = arrSian.getJSONObject(j);
                atto_cert = obj.getString("sian_atto_certificato"); 
                classificazione = obj.getString("sian_classificazione"); 
                codice_zona_viticola = obj.getString("sian_cod_zona_viticola"); 
                pratica_enologica = obj.getString("sian_pratiche_eno");
                stato_fisico = obj.getString("sian_cod_stato_fisico");
            }
            
            if(qtaKg2<=0){
                campi_vuoti[count] = "(Prodotto scarico2) Qta Campo bloccante";
                count++;
            }
        }


        // The two toString calls make these parameters mandatory, since a missing one throws. The
        // text of MEXAL_PRODUZIONE, parsed with Boolean.parseBoolean, selects one of the two
        // document branches below.
        HashMap parametri = FXMLDocumentController.util.getParameters();
        parametri.get("MEXAL_COLLEGAMENTO").toString();
        parametri.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String collegamento_mexal_produzione = parametri.get("MEXAL_PRODUZIONE").toString();
        String resulT = "";
        // Only an edited operation whose SIAN check box is not selected and whose date differs
        // from the stored one needs the PROCEDI confirmation.
        if (flag_modifica) {
            boolean checkSian = check_idSian.isSelected();
            boolean stessaData = FXMLDocumentController.util.checkIFSameDate(idRowSelected,data_operazione);
            if (!checkSian && !stessaData) {
                //la data operazione è cambiata: l'utente deve confermare scrivendo PROCEDI
                TextInputDialog dialogSicurezza = new TextInputDialog("");
                dialogSicurezza.setTitle("SICUREZZA");
                dialogSicurezza.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                dialogSicurezza.setContentText("Password (PROCEDI):");
                Optional<String> resultSicurezza = dialogSicurezza.showAndWait();
                // Any answer other than PROCEDI, or a cancel, leaves controlIfChangeDate false.
                // The save still continues, and insert_update then keeps the SIAN id and writes
                // today's date.
                if (resultSicurezza.isPresent() && resultSicurezza.get().trim().trim().equals("PROCEDI")) {
                    controlIfChangeDate = true;
                } 
            }
        }
        // Messages fill the array from slot 0, so a null first slot means no message was added.
        if(campi_vuoti[0] != null) {
                StringBuilder builder = new StringBuilder();
                for(String s : campi_vuoti) {
                if(s != null){
                    builder.append(s + "\r\n");
                }
                }
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
        }else {         
            String ret = "";
            // A fresh docsMX for this save. Every created document is appended so that later
            // failures can delete it and insert_update can record it.
            docsMX = new ArrayList<String>();
       
            List<String> prodotto = new ArrayList();
            List<Double> qta = new ArrayList();
            List<String> lotto = new ArrayList();
            List<Double> lotto_qta = new ArrayList();
            // The status reply must be exactly "STARTED". Any other reply stops the save with an
            // alert before any external document is created.
            String shakeron = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER#@STATUS");
            if(shakeron.equals("STARTED")){
                    // Both branches perform the same sequence of checks and document creations.
                    if(Boolean.parseBoolean(collegamento_mexal_produzione)){
                        String stato_fisico = "";
                                    
                                    // Category and unit decide whether product 1's total is sent
                                    // in litres or in kilograms.
                                    String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
                                    String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

                                    String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                                    JSONArray arrSian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                                    // checkArtMexal answers with a count as text or with an #ERR:
                                    // message. A positive count adds the product to the discharge
                                    // document and 0 leaves it out; a reply that is not a number
                                    // throws NumberFormatException.
                                    resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto1);
                                    if(resulT.contains("#ERR:")){
                                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                                        return;
                                    }else{
                                    int collegato = Integer.parseInt(resulT);
                                    if(collegato > 0){//COLLEGATO
                                        double massa = 0;
                                        double volume_nominale = 0;
                                        // Density and volume are read here but only the unit
                                        // chooses the quantity; with several rows the last row
                                        // wins.
                                        for(int j = 0;j<arrSian.length();j++){
                                                JSONObject obj = arrSian.getJSONObject(j);
                                                stato_fisico = obj.getString("sian_cod_stato_fisico"); 
                                                massa = obj.getDouble("sian_massa_volumica"); 
                                                volume_nominale = obj.getDouble("sian_volume_nominale");
                                        }

                                         // The quantity sent depends on the unit of the product's
                                         // category: the litre total for l, the kilogram total for
                                         // kg; any other unit adds nothing.
                                         if(um.toLowerCase().equals("l")){
                                            prodotto.add(prodotto1);
                                            qta.add(qtaL1);
                                            lotto.add("");
                                            lotto_qta.add(0.0d);
                                        }else if(um.toLowerCase().equals("kg")){
                                            prodotto.add(prodotto1);
                                            qta.add(qtaKg1);  
                                            lotto.add("");
                                            lotto_qta.add(0.0d);
                                        }

                                    }
                                    }

                                    
                                // Product 2, when set, is checked the same way and joins the same
                                // discharge document with its single quantity.
                                if(!prodotto2.equals("")){
                                    categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
                                    um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                                    sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
                                    
                                    arrSian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                                        resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto2);
                                        if(resulT.contains("#ERR:")){
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                                            return;
                                        }else{

                                        
                                        int collegato = Integer.parseInt(resulT);
                                        if(collegato > 0){//COLLEGATO
                                            double massa = 0;
                                            double volume_nominale = 0;
                                            for(int j = 0;j<arrSian.length();j++){
                                                JSONObject obj = arrSian.getJSONObject(j);
                                                stato_fisico = obj.getString("sian_cod_stato_fisico"); 
                                                massa = obj.getDouble("sian_massa_volumica"); 
                                                volume_nominale = obj.getDouble("sian_volume_nominale");
                                            }

                                            if(um.toLowerCase().equals("l")){
                                                prodotto.add(prodotto2);
                                                qta.add(qtaL2);
                                                lotto.add("");
                                                lotto_qta.add(0.0d);
                                            }else if(um.toLowerCase().equals("kg")){
                                                prodotto.add(prodotto2);
                                                qta.add(qtaKg2);  
                                                lotto.add("");
                                                lotto_qta.add(0.0d);
                                            }
                                        }
                                        }

                                    
                                }
                                
                                //SCARICO
                                if(prodotto.size()>0){
                                    // One discharge document carries every linked discharge
                                    // product. The lists are parallel, with one entry per product,
                                    // an empty lot and a lot quantity of 0.
                                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "APRT", lotto, lotto_qta, idRowSelected);
                                    // docsMX is still empty at this point, so the deletion loop
                                    // has nothing to remove. A reply containing "Documento" adds
                                    // an instruction to close the document left open before
                                    // retrying.
                                    if(ret.contains("#ERR")){
                                        //elimina da Mexal i documenti già creati (formato: sigla|serie|numero|aaaammgg)
                                        for(int i=0;i<docsMX.size();i++){

                                                String sianDocs[] = new String[1];
                                                int serieDocs[] = new int[1];
                                                int numeroDocs[] = new int[1];
                                                String dataDocs[] = new String[1];
                                                String clienteDocs[] = new String[1];
                                                // Descriptor parsing matches annullaDocsMX: sigla,
                                                // floored serie and numero, and the eight-digit date
                                                // rebuilt with dashes.
                                                String parti[] = docsMX.get(i).trim().split("\\|");

                                                sianDocs[0] = parti[0];
                                                serieDocs[0] = (int) Math.floor(Double.parseDouble(parti[1]));
                                                numeroDocs[0] = (int) Math.floor(Double.parseDouble(parti[2]));
                                                String anno = parti[3].substring(0,4);
                                                String mese = parti[3].substring(4,6);
                                                String gg = parti[3].substring(6,8);
                                                dataDocs[0] = anno+"-"+mese+"-"+gg;
                                                clienteDocs[0] = "";
                                                FXMLDocumentController.sk1Comm.deleteDocMexal(sianDocs,serieDocs,numeroDocs,dataDocs,clienteDocs);
                                                    
                                    }
                                        if(ret.contains("Documento")){
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                                        }else{
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                                        }
                                        return;
                                      }else{
                                        // The returned descriptor is kept both for rollback and
                                        // for the c_movimenti_mx rows written by insert_update.
                                        docsMX.add(ret);
                                      }
                                }
                                
                            //CARICO
                                prodotto.clear();
                                // The four parallel lists are reused for the load document, so all
                                // four are emptied.
                                qta.clear();
                                lotto.clear();
                                lotto_qta.clear();
                                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
                                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
                                arrSian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                                // From here on a failure must undo the discharge document already
                                // created, which is why annullaDocsMX runs before the alert.
                                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto3);
                                if(resulT.contains("#ERR:")){
                                    annullaDocsMX();
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                                    return;
                                }else{    
                                    int collegato = Integer.parseInt(resulT);
                                    if(collegato > 0){//COLLEGATO
                                        double massa = 0;
                                        double volume_nominale = 0;
                                        for(int j = 0;j<arrSian.length();j++){
                                        JSONObject obj = arrSian.getJSONObject(j);
                                                stato_fisico = obj.getString("sian_cod_stato_fisico"); 
                                                massa = obj.getDouble("sian_massa_volumica"); 
                                                volume_nominale = obj.getDouble("sian_volume_nominale");
                                        }

                                        if(um.toLowerCase().equals("l")){
                                            prodotto.add(prodotto3);
                                            qta.add(qtaL3);
                                            lotto.add("");
                                            lotto_qta.add(0.0d);
                                        }else if(um.toLowerCase().equals("kg")){
                                            prodotto.add(prodotto3);
                                            qta.add(qtaKg3);  
                                            lotto.add("");
                                            lotto_qta.add(0.0d);
                                        }
                                    }
                                }
                            if(prodotto.size()>0){
                                // Creates the load document with the product 3 total. On error,
                                // every document in docsMX, meaning the discharge document if one
                                // was made, is deleted.
                                ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR", "APRT", lotto, lotto_qta, idRowSelected);
                                if(ret.contains("#ERR")){
                                        //elimina da Mexal i documenti già creati
                                        for(int i=0;i<docsMX.size();i++){                                            
                                                    String sianDocs[] = new String[1];
                                                    int serieDocs[] = new int[1];
                                                    int numeroDocs[] = new int[1];
                                                    String dataDocs[] = new String[1];
                                                    String clienteDocs[] = new String[1];
                                                    String parti[] = docsMX.get(i).toString().split("\\|");

                                                    sianDocs[0] = parti[0];
                                                    serieDocs[0] = (int) Math.floor(Double.parseDouble(parti[1]));
                                                    numeroDocs[0] = (int) Math.floor(Double.parseDouble(parti[2]));
                                                    String anno = parti[3].substring(0,4);
                                                    String mese = parti[3].substring(4,6);
                                                    String gg = parti[3].substring(6,8);
                                                    dataDocs[0] = anno+"-"+mese+"-"+gg;
                                                    clienteDocs[0] = "";
                                                    FXMLDocumentController.sk1Comm.deleteDocMexal(sianDocs,serieDocs,numeroDocs,dataDocs,clienteDocs);
                                        }
                                        if(ret.contains("Documento")){
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                                        }else{
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                                        }
                                        return;
                                }else{
                                    // Kept for insert_update, which records every descriptor in
                                    // docsMX.
                                    docsMX.add(ret);;
                                }
                            } 
                    }else{//COLLEGAMENTO NORMAL

                                // The steps below repeat the branch above step for step: check and
                                // collect products 1 and 2, create the discharge document, then
                                // check product 3 and create the load document.
                                String stato_fisico = "";
                                    
                                    String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
                                    String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

                                    String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                                    JSONArray arrSian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                                    resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto1);
                                    if(resulT.contains("#ERR:")){
                                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                                        return;
                                    }else{
                                    int collegato = Integer.parseInt(resulT);
                                        if(collegato > 0){//COLLEGATO
                                            double massa = 0;
                                            double volume_nominale = 0;
                                            for(int j = 0;j<arrSian.length();j++){
                                                    JSONObject obj = arrSian.getJSONObject(j);
                                                    stato_fisico = obj.getString("sian_cod_stato_fisico"); 
                                                    massa = obj.getDouble("sian_massa_volumica"); 
                                                    volume_nominale = obj.getDouble("sian_volume_nominale");
                                            }

                                             if(um.toLowerCase().equals("l")){
                                                prodotto.add(prodotto1);
                                                qta.add(qtaL1);
                                                lotto.add("");
                                                lotto_qta.add(0.0d);
                                            }else if(um.toLowerCase().equals("kg")){
                                                prodotto.add(prodotto1);
                                                qta.add(qtaKg1);  
                                                lotto.add("");
                                                lotto_qta.add(0.0d);
                                            }

                                        }    
                                    }

                                    
                                if(!prodotto2.equals("")){
                                    categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
                                    um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                                    sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
                                    
                                    arrSian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                                        resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto2);
                                        if(resulT.contains("#ERR:")){
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                                            return;
                                        }else{            
                                            int collegato = Integer.parseInt(resulT);
                                            if(collegato > 0){//COLLEGATO
                                                double massa = 0;
                                                double volume_nominale = 0;
                                                for(int j = 0;j<arrSian.length();j++){
                                                    JSONObject obj = arrSian.getJSONObject(j);
                                                    stato_fisico = obj.getString("sian_cod_stato_fisico"); 
                                                    massa = obj.getDouble("sian_massa_volumica"); 
                                                    volume_nominale = obj.getDouble("sian_volume_nominale");
                                                }

                                                if(um.toLowerCase().equals("l")){
                                                    prodotto.add(prodotto2);
                                                    qta.add(qtaL2);
                                                    lotto.add("");
                                                    lotto_qta.add(0.0d);
                                                }else if(um.toLowerCase().equals("kg")){
                                                    prodotto.add(prodotto2);
                                                    qta.add(qtaKg2);  
                                                    lotto.add("");
                                                    lotto_qta.add(0.0d);
                                                }
                                            }
                                        }


                                }
                                
                                //SCARICO
                                if(prodotto.size()>0){
                                    // Discharge creation with the same rollback and messages as in
                                    // the first branch.
                                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "APRT", lotto, lotto_qta, idRowSelected);
                                    if(ret.contains("#ERR")){
                                        //elimina da Mexal i documenti già creati (formato: sigla|serie|numero|aaaammgg)
                                        for(int i=0;i<docsMX.size();i++){

                                                String sianDocs[] = new String[1];
                                                int serieDocs[] = new int[1];
                                                int numeroDocs[] = new int[1];
                                                String dataDocs[] = new String[1];
                                                String clienteDocs[] = new String[1];
                                                String parti[] = docsMX.get(i).trim().split("\\|");

                                                sianDocs[0] = parti[0];
                                                serieDocs[0] = (int) Math.floor(Double.parseDouble(parti[1]));
                                                numeroDocs[0] = (int) Math.floor(Double.parseDouble(parti[2]));
                                                String anno = parti[3].substring(0,4);
                                                String mese = parti[3].substring(4,6);
                                                String gg = parti[3].substring(6,8);
                                                dataDocs[0] = anno+"-"+mese+"-"+gg;
                                                clienteDocs[0] = "";
                                                FXMLDocumentController.sk1Comm.deleteDocMexal(sianDocs,serieDocs,numeroDocs,dataDocs,clienteDocs);
                                                    
                                    }
                                        if(ret.contains("Documento")){
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                                        }else{
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                                        }
                                        return;
                                      }else{
                                        docsMX.add(ret);
                                      }
                                }
                                
                            //CARICO
                                prodotto.clear();
                                qta.clear();
                                lotto.clear();
                                lotto_qta.clear();
                                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
                                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
                                arrSian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto3);
                                if(resulT.contains("#ERR:")){
                                    // A product 3 lookup error undoes the discharge document
                                    // before stopping.
                                    annullaDocsMX();
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                                    return;
                                }else{    
                                    int collegato = Integer.parseInt(resulT);

                                        if(collegato > 0){//COLLEGATO
                                            double massa = 0;
                                            double volume_nominale = 0;
                                            for(int j = 0;j<arrSian.length();j++){
                                            JSONObject obj = arrSian.getJSONObject(j);
                                                    stato_fisico = obj.getString("sian_cod_stato_fisico"); 
                                                    massa = obj.getDouble("sian_massa_volumica"); 
                                                    volume_nominale = obj.getDouble("sian_volume_nominale");
                                            }

                                             if(um.toLowerCase().equals("l")){
                                                prodotto.add(prodotto3);
                                                qta.add(qtaL3);
                                                lotto.add("");
                                                lotto_qta.add(0.0d);
                                            }else if(um.toLowerCase().equals("kg")){
                                                prodotto.add(prodotto3);
                                                qta.add(qtaKg3);  
                                                lotto.add("");
                                                lotto_qta.add(0.0d);
                                            }

                                        }
                                    }
                            if(prodotto.size()>0){
                                // Load creation; a failure deletes the documents listed in docsMX
                                // and returns.
                                ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR", "APRT", lotto, lotto_qta, idRowSelected);
                                if(ret.contains("#ERR")){
                                        //elimina da Mexal i documenti già creati
                                        for(int i=0;i<docsMX.size();i++){                                            
                                                    String sianDocs[] = new String[1];
                                                    int serieDocs[] = new int[1];
                                                    int numeroDocs[] = new int[1];
                                                    String dataDocs[] = new String[1];
                                                    String clienteDocs[] = new String[1];
                                                    String parti[] = docsMX.get(i).toString().split("\\|");

                                                    sianDocs[0] = parti[0];
                                                    serieDocs[0] = (int) Math.floor(Double.parseDouble(parti[1]));
                                                    numeroDocs[0] = (int) Math.floor(Double.parseDouble(parti[2]));
                                                    String anno = parti[3].substring(0,4);
                                                    String mese = parti[3].substring(4,6);
                                                    String gg = parti[3].substring(6,8);
                                                    dataDocs[0] = anno+"-"+mese+"-"+gg;
                                                    clienteDocs[0] = "";
                                                    FXMLDocumentController.sk1Comm.deleteDocMexal(sianDocs,serieDocs,numeroDocs,dataDocs,clienteDocs);
                                        }
                                        if(ret.contains("Documento")){
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                                        }else{
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                                        }
                                        return;
                                }else{
                                    docsMX.add(ret);;
                                }
                            } 
                     }                   
              // Reached only after both documents were created or skipped. insert_update receives
              // every field value and the totals, and reads docsMX itself.
              insert_update(ente_cert1, num_prot1, data_ido1, ente_cert3, num_prot3, data_ido3, data_operazione, prodotto1, prodotto2, prodotto3, qtaKg1, qtaL1, qtaKg2, qtaL2, qtaKg3, qtaL3, perc_igp1, titoloalcoltot1, titoloalcolpot1, titoloalcoleff1, tenore_zucchero1, perc_igp3, titoloalcoltot3, titoloalcolpot3, titoloalcoleff3, tenore_zucchero3, trattamenti3, note_, altre_varieta1, altre_varieta3);
                  
            }else{
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
            }
        }

}


    /**
     * Returns the form to a blank new operation: empties the text fields, sets the date to today,
     * moves the lookup combos to their first (null) entry, empties both vessel tables and the
     * certification list, and clears flag_modifica and idRowSelected. The SIAN controls and the
     * editability of the product fields are left alone; callers pair this method with clearCampi
     * and setEditable.
     */
    public void resetta() {
        note_aprt.setText("");
        // Setting the product texts to "" fires the search listeners, which return at once on
        // empty text.
        editText_prodotto2.setText("");
        editText_prodotto1.setText("");
        editText_prodotto3.setText("");

        editText_prodottodescr2.setText("");
        editText_prodottodescr1.setText("");
        editText_prodottodescr3.setText("");

        editText_igp1.setText("");
        // With the list's leading null, selectFirst shows no certification body.
        cmbx_entecert3.getSelectionModel().selectFirst();
        editText_numprot3.setText("");
        cmbx_datacert3.setValue(null);
        editText_igp3.setText("");

        editText_titoloalcoleff1.setText("");
        editText_titoloalcoltot1.setText("");
        editText_titoloalcolpot1.setText("");
        editText_titoloalcoleff3.setText("");
        editText_titoloalcoltot3.setText("");
        editText_titoloalcolpot3.setText("");
        editText_altrevarieta1.setText("");
        editText_altrevarieta3.setText("");

        flag_modifica = false;
        dtp_dataoper.setValue(LocalDate.now());
        idRowSelected = 0;
        // Clearing the lists in place updates both tables, which stay bound to these objects.
        lista_1.clear();
        lista_3.clear();

        editText_qta2.setText("");
        cmbx_trattamenti3.getSelectionModel().selectFirst();
        cmbx_tenorezucchero1.getSelectionModel().selectFirst();
        cmbx_tenorezucchero3.getSelectionModel().selectFirst();
        items.clear();
        cmbx_certificazione1.getSelectionModel().selectFirst();
    }

    /**
     * Fills cmbx_certificazione1 with the certifications offered for a product by
     * ricerca.idoneitaAnagGiacenza. The reply is read as a bracketed, comma-separated list whose
     * items hold three parts joined by #@; items with any other number of parts are skipped. An
     * #ERR: reply is shown and leaves the combo empty.
     */
    public void riempiComboBoxCertificazione(String prodotto) throws JSONException {
        String res = FXMLDocumentController.ricerca.idoneitaAnagGiacenza(prodotto);
        items.clear();
        if (!res.contains("#ERR:")) {
            // A reply containing "[|null|]" or "[]" anywhere is treated as having no
            // certifications.
            if (!(res.contains("[|null|]") || res.contains("[]"))) {
                // Example: "[P1#@E1#@D1, P2#@E2#@D2]" loses its brackets and splits into two
                // items, each trimmed into three parts. Every "null" text is removed first, and a
                // comma inside a part splits that item, so it no longer has three parts and is
                // dropped.
                String row[] = res.replace("null", "").replace("[", "").replace("]", "").split(",");
                for (int i = 0; i < row.length; i++) {
                    // The -1 limit keeps empty trailing parts, so "A#@B#@" still yields three
                    // parts with an empty third.
                    String rowinrow[] = row[i].split("\\#@", -1);
                    // The three parts go to the CertificazioneComboBox constructor in the order
                    // they appear.
                    if (rowinrow.length == 3) {
                        items.add(new CertificazioneComboBox(rowinrow[0].trim(), rowinrow[1].trim(), rowinrow[2].trim()));
                    }
                }
            }
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res);
        }
        cmbx_certificazione1.setItems(items);
    }

    /**
     * Loads the certification bodies into lista_entecertificatore after a leading null entry. Each
     * entry uses the numeric id, as text, for its code and the description for its text.
     */
    private void riempiComboBoxEnteCertificatore() throws JSONException {
        lista_entecertificatore.clear();
        lista_entecertificatore.add(null);
        // loads the certifying bodies of the current company and sub-company
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<String[][]> vars = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT id,descrizione FROM ente_certificatore WHERE azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' ");
        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    // The id is read as an integer and turned into a string, which modifica relies
                    // on when it rebuilds an entry from id_ente.
                    lista_entecertificatore.add(new CodiceDescrizione(rec.getInt("id") + "", rec.getString("descrizione")));
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    // A bad row stops filling with an alert, keeping the entries read so far.
                    return;
                }
            }
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    
    /**
     * Loads a saved operation by id into the form for editing. A first query reads the SIAN send
     * id and date to set the SIAN controls; a second query returns one row per movement. Each row
     * is routed by tipo_mov and prod_stato to discharge product 1 (S, B), product 2 (S, I1) or
     * load product 3 (C, F), the same codes insert_update writes. flag_modifica becomes true only
     * if every step succeeds; any error shows an alert and leaves it false, with whatever was
     * already loaded still on screen.
     */
    public void modifica(int rowID) throws JSONException {

        try {
            HashMap parametri = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (Boolean) parametri.get("GESTIONE_VASCHE");
            // resetta clears flag_modifica and idRowSelected, so idRowSelected is assigned again
            // just after it.
            resetta();

            idRowSelected = rowID;

            int id_mov = 0;
            List<String> tipoSQL = new ArrayList<String>();
            List<String> strSQL = new ArrayList<String>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
            List<Boolean> lastID = new ArrayList<Boolean>();
            String jsonRequest = "";
            String data_select = "";

            String[][] tipo_ins = null;
            String[][] valore = null;

            String ente_cert_vecchio = "";

            String ente_cert = "";
            lastID.add(false);
            String data_ido_vecchio = "";

            int id_sian = 0;
            String data_sian = "";
            lastID.add(false);

            tipoSQL.add("select");
            // IF turns the zero date into SQL NULL, so an operation that was never sent comes back
            // with a null date.
            strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id=" + idRowSelected + "");
            jsonRequest = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + jsonRequest);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    id_sian = rec.getInt("invio_sian_id");
                    data_sian = rec.getString("invio_sian_data");
                }
                // A positive id shows the controls. The box is checked only when the date is
                // present and is not empty, not "null" and not the zero date.
                if (id_sian > 0) {
                    label_Sian.setVisible(true);
                    check_idSian.setVisible(true);
                    check_idSian.setText(id_sian + "");
                    if (!data_sian.equals("")) {
                        if (!data_sian.equals("0000-00-00")) {
                            if (data_sian.equals("null")) {
                                check_idSian.setSelected(false);
                            } else {
                                check_idSian.setSelected(true);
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

                tipoSQL = new ArrayList<String>();
                strSQL = new ArrayList<String>();
                lenghtBidimensionalArray = new ArrayList<Integer>();
                lastID = new ArrayList<Boolean>();
                lastID.add(false);
                tipoSQL.add("select");
                // Because the z columns are tested in WHERE, the join keeps only movements whose
                // product exists in gen_tipo_vino_ana for the current company, sub-company, icqrf
                // and committente; a movement without such a product is not returned.
                strSQL.add("SELECT l.id AS id_ente,"
                        + "b.altre_varieta,"
                        + "b.trattamenti,"
                        + "u.DESCRIZIONE AS descr_trattamenti,"
                        + "h.descrizione AS descr_cod_esonero_deroga,"
                        + "f.DESCRIZIONE AS descr_tenore_zucchero,"
                        + "z.sian_atto_certificato,"
                        + "b.cod_prod_mx,"
                        + "a.note,"
                        + "a.data_doc_giustificativo,"
                        + "a.numero_doc_giustificativo,"
                        + "a.cod_esonero_deroga,"
                        + "b.tenore_zucchero,"
                        + "z.sian_massa_volumica,"
                        + "b.perc_igp,"
                        + "b.titolo_alcol_tot,"
                        + "b.titolo_alcol_pot,"
                        + "b.titolo_alcol_eff,"
                        + "a.invio_sian_operazione,"
                        + "a.note,"
                        + "z.descrizione,"
                        + "b.cod_stato_fisico,"
                        + "z.codice,"
                        + "b.id,"
                        + "b.tipo_mov,"
                        + "b.cod_tipo_vino,"
                        + "b.data_ido,"
                        + "b.ente_cert,"
                        + "b.num_prot_ido,"
                        + "b.litri,"
                        + "b.qta,"
                        + "b.prod_stato,"
                        + "a.cod_oper,"
                        + "a.data_oper,"
                        + "b.confez,"
                        + "b.volume,"
                        + "b.metodope,"
                        + "t.DESCRIZIONE AS descr_metodope "
                        + "FROM c_operazioni AS a "
                        + "LEFT JOIN c_movimenti AS b ON b.id_oper=a.id "
                        + "LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf "
                        + "LEFT JOIN sian_t_tenore_zuccheri AS f ON b.tenore_zucchero=f.CODICE "
                        + "LEFT JOIN sian_t_causale_obbligo_deroga AS h ON a.cod_esonero_deroga=h.codice "
                        + "LEFT JOIN sian_t_metodo_pratiche_enologiche AS t ON b.metodope=t.CODICE "
                        + "LEFT JOIN sian_t_trattamenti AS u ON b.trattamenti=u.CODICE "
                        + "LEFT JOIN ente_certificatore AS l ON b.ente_cert=l.descrizione "
                        + "WHERE a.id=" + idRowSelected + " "
                        + "AND z.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                        + "AND z.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                        + "AND z.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' "
                        + "AND z.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");

                jsonRequest = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + jsonRequest);
                // Only a reply without #ERR: is parsed; otherwise the reply text is shown and
                // flag_modifica stays false.
                if (!data_select.contains("#ERR:")) {
                    JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

                    String tipo_mov = "";
                    String cod_stato_fisico = "";

                    String num_prot = "";
                    id_mov = 0;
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
                    String prodottoS = "";

                    String trattamenti = "";
                    String esonero_deroga = "";
                    String tenore_zucchero = "";
                    String descr_tenore_zucchero = "";
                    String prodottodescr = "";
                    String data_documento_giust = "";
                    String num_doc_giust = "";
                    String cod_prod_mx = "";

                    String atto_cert = "";
                    String data_oper = "";
                    String altre_varieta = "";
                    String descr_esonero = "";
                    String descr_trattamenti = "";
                    String descr_metodope = "";
                    int id_ente = 0;
                    double massa = 0.0;

                    int ls = 0;
                    // Each movement row overwrites every variable below before it is routed, so
                    // the three branches only see the values of the current row.
                    for (int i = 0; i < arrayJson1.length(); i++) {

                        try {
                            JSONObject rec = arrayJson1.getJSONObject(i);

                            tipo_mov = rec.getString("tipo_mov");
                            prod_stato = rec.getString("prod_stato");
                            descrizione = rec.getString("descrizione");
                            cod_prod_mx = rec.getString("cod_prod_mx");
                            percigp = rec.getString("perc_igp");

                            qta_mov = rec.getDouble("qta");
                            litri = rec.getDouble("litri");
                            titolo_alcol_pot = rec.getString("titolo_alcol_pot");
                            titolo_alcol_tot = rec.getString("titolo_alcol_tot");
                            titolo_alcol_eff = rec.getString("titolo_alcol_eff");
                            id_mov = rec.getInt("id");

                            atto_cert = rec.getString("sian_atto_certificato");
                            num_prot = rec.getString("num_prot_ido");
                            ente_cert = rec.getString("ente_cert");
                            // Several text columns may arrive as the word "null", which is removed
                            // so the fields show empty.
                            data_ido = rec.getString("data_ido").replace("null", "");
                            data_oper = rec.getString("data_oper");
                            percigp = rec.getString("perc_igp");
                            prodotto = rec.getString("cod_tipo_vino");
                            prodottodescr = rec.getString("descrizione");
                            // id_ente comes from a LEFT JOIN and may arrive as the text "null"; it
                            // is turned into 0 before parsing.
                            id_ente = Integer.parseInt(rec.get("id_ente").toString().replace("null", "0"));
                            // Only products in kg turn litres into kg through the density, as the entry handlers do.
                            massa = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto)).toLowerCase().equals("kg") ? rec.getDouble("sian_massa_volumica") : 0;

                            tenore_zucchero = rec.getString("tenore_zucchero");
                            descr_tenore_zucchero = rec.getString("descr_tenore_zucchero");
                            esonero_deroga = rec.getString("cod_esonero_deroga");
                            descr_esonero = rec.getString("descr_cod_esonero_deroga");
                            trattamenti = rec.getString("trattamenti").replace("null", "");
                            descr_trattamenti = rec.getString("descr_trattamenti").replace("null", "");
                            data_documento_giust = rec.getString("data_doc_giustificativo").replace("null", "");
                            num_doc_giust = rec.getString("numero_doc_giustificativo").replace("null", "");
                            note = rec.getString("note").replace("null", "");
                            altre_varieta = rec.getString("altre_varieta").replace("null", "");
                            descr_metodope = rec.getString("descr_metodope").replace("null", "");

                            // Notes and date belong to the operation, so every movement row sets
                            // the same values.
                            note_aprt.setText(note);

                            if (!data_oper.equals("")) {
                                dtp_dataoper.setValue(LocalDate.parse(data_oper));
                            }

                            // Discharge movement of product 1: its fields are filled, then its
                            // vessel rows are rebuilt from gen_vasi_vinari_mov.
                            if (tipo_mov.equals("S") && prod_stato.equals("B")) {
                                editText_igp1.setText(percigp);
                                editText_titoloalcoltot1.setText(titolo_alcol_tot);
                                editText_titoloalcolpot1.setText(titolo_alcol_pot);
                                editText_titoloalcoleff1.setText(titolo_alcol_eff);
                                editText_altrevarieta1.setText(altre_varieta);

                                // An empty stored code selects the leading null entry; otherwise
                                // an entry is built from the stored code and description.
                                if (!tenore_zucchero.equals("")) {
                                    CodiceDescrizione ert = new CodiceDescrizione(tenore_zucchero, descr_tenore_zucchero.replace("null", ""));
                                    if (ert != null) {
                                        cmbx_tenorezucchero1.getSelectionModel().select(ert);
                                    }
                                } else {
                                    cmbx_tenorezucchero1.getSelectionModel().selectFirst();
                                }

                                // Setting the code fires searchProdotto1, which opens a search
                                // only when the code is a single character.
                                editText_prodotto1.setText(prodotto);
                                editText_prodottodescr1.setText(descrizione);

                                tipoSQL = new ArrayList<String>();
                                strSQL = new ArrayList<String>();
                                lastID = new ArrayList<Boolean>();
                                lastID.add(false);
                                // Reads the vessel movements of this movement id, one row per
                                // vessel code; flg_invio_sian defaults to 0 when it is absent.
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                                        + "(SELECT "
                                        + "b.flg_invio_sian,"
                                        + "a.id,"
                                        + "a.codice_vaso,"
                                        + "a.tipo_vaso,"
                                        + "a.descr_vaso,"
                                        + "a.capacita,"
                                        + "b.qta_mov "
                                        + "FROM gen_vasi_vinari_ana AS a "
                                        + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                tipoSQL.add("select");
                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                                if (!data_select.contains("#ERR:")) {
                                    double qta = 0.0;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    // When at least one vessel row exists, the rows are rebuilt
                                    // and the loop moves to the next movement; the summary row
                                    // further down is built only when no vessel row exists.
                                    if (arrayo.length() > 0) {
                                        for (int k = 0; k < arrayo.length(); k++) {
                                            try {

                                                JSONObject recr = arrayo.getJSONObject(k);

                                                // Discharge quantities are stored negative and are
                                                // negated back, so a stored -80 shows as 80 L.
                                                qta = recr.getDouble("qta_mov") * -1;
                                                int id = recr.getInt("id");
                                                JSONArray array = null;

                                                // With vessel management on, stock and residue are
                                                // read through the same certification filter for
                                                // group vessels, or by id alone for single vessels.
                                                // Values are rounded to 3 decimals, and the last
                                                // returned row wins.
                                                if (GESTIONE_VASCHE) {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE "
                                                            + "(cod_tipo_vino='" + sqlString(prodotto) + "' AND num_prot_ido='" + sqlString(num_prot) + "' AND ente_cert='" + sqlString(ente_cert) + "' AND data_ido='" + sqlString(data_ido) + "' AND id=" + id + " AND flg_gruppo='1') OR "
                                                            + "(id=" + id + " AND flg_gruppo='0')  GROUP BY id ");
                                                } else {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                                }

                                                // Capacity comes from the vessel registry row, while
                                                // stock and residue come from the current balance.
                                                double capacita = recr.getDouble("capacita");
                                                double giacenza_back = 0;
                                                double residuo_back = 0;

                                                for (int j = 0; j < array.length(); j++) {
                                                    JSONObject recd = array.getJSONObject(j);

                                                    giacenza_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                    residuo_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                                }

                                                // flg_invio_sian 1 becomes a checked send flag; any
                                                // other value leaves it unchecked.
                                                boolean relbool = false;
                                                if (recr.getInt("flg_invio_sian") == 1) {
                                                    relbool = true;
                                                }

                                                double kg = 0.0;
                                                // Kilograms from litres: 80 L at massa 1.25 gives
                                                // 100 kg. With massa 0, which is the case for
                                                // products not in kg, or with massa 99 or more, the
                                                // litre number is reused.
                                                if (massa > 0 && massa < 99) {
                                                    kg = FXMLDocumentController.util.MyMathRound((qta * massa), 3);
                                                } else {
                                                    kg = qta;
                                                }

                                                double L = qta;

                                                // KG_ROUNDUP is read again from the parameter map
                                                // rather than from the field; when it is set, the
                                                // derived kilograms are rounded up.
                                                boolean KG_ROUNDUP = (Boolean) parametri.get("KG_ROUNDUP");

                                                if (KG_ROUNDUP) {
                                                    kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }

                                                lista_1.add(new ColumnTablePoolCompleta(id,
                                                        prodotto,
                                                        prodottodescr,
                                                        recr.getString("codice_vaso"),
                                                        recr.getString("descr_vaso"),
                                                        giacenza_back,
                                                        residuo_back,
                                                        percigp,
                                                        titolo_alcol_tot,
                                                        titolo_alcol_pot,
                                                        titolo_alcol_eff,
                                                        null,
                                                        FXMLDocumentController.util.MyMathRound(L, 3),
                                                        FXMLDocumentController.util.MyMathRound(kg, 3),
                                                        relbool,
                                                        "", "", null, null, cod_prod_mx, "", "",
                                                        0.0,
                                                        "", "", "", "", "", "", "", "", "", capacita));

                                            } catch (JSONException ex) {
                                                // A bad vessel row stops loading here, before
                                                // flag_modifica is set.
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                return;
                                            }
                                        }
                                        // the summary row is added only when there are no vessel rows
                                        continue;
                                    }

                                    // Without vessel rows, a single summary row is shown. It
                                    // carries the movement id in place of a vessel id, an empty
                                    // vessel code, the product's overall stock, and the stored
                                    // litres and quantity negated.
                                    qta = qta_mov * -1;
                                    litri = litri * -1;
                                    // Overall stock is the litres of the last row returned by
                                    // giacenzaVino, rounded to 3 decimals.
                                    JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                    double giacenza_back = 0.0;
                                    for (int j = 0; j < ar.length(); j++) {
                                        JSONObject obj = ar.getJSONObject(j);
                                        giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                    }
                                    lista_1.add(new ColumnTablePoolCompleta(id_mov,
                                            prodotto,
                                            prodottodescr,
                                            "",
                                            "",
                                            giacenza_back,
                                            0.0,
                                            percigp,
                                            titolo_alcol_tot,
                                            titolo_alcol_pot,
                                            titolo_alcol_eff,
                                            null,
                                            FXMLDocumentController.util.MyMathRound(litri, 3),
                                            FXMLDocumentController.util.MyMathRound(qta, 3),
                                            false,
                                            "", "", null, null, cod_prod_mx, "", "", 0.0, "", "", "", "", "", "", "", "", "", 0.0));

                                }

                            } else if (tipo_mov.equals("S") && prod_stato.equals("I1")) {
                                // Product 2 has no vessels, so its stored negative quantity is
                                // shown as a positive number in the single quantity field.
                                editText_prodotto2.setText(prodotto);
                                editText_prodottodescr2.setText(descrizione);
                                editText_qta2.setText(String.valueOf(qta_mov * -1));

                            } else if (tipo_mov.equals("C") && prod_stato.equals("F")) {
                                // Load movement of product 3: the fields, certification data and
                                // combos are refilled, then its vessel rows are rebuilt like the
                                // discharge ones but without negation, since load quantities are
                                // stored positive.
                                editText_prodotto3.setText(prodotto);
                                editText_prodottodescr3.setText(descrizione);
                                editText_igp3.setText(percigp);
                                editText_titoloalcoltot3.setText(titolo_alcol_tot);
                                editText_titoloalcolpot3.setText(titolo_alcol_pot);
                                editText_titoloalcoleff3.setText(titolo_alcol_eff);
                                editText_altrevarieta3.setText(altre_varieta);
                                
                                // An empty certification body selects the leading null entry;
                                // otherwise an entry is built from id_ente and the stored
                                // description.
                                if (ente_cert.equals("")) {                                    
                                    cmbx_entecert3.getSelectionModel().selectFirst();
                                } else {
                                    CodiceDescrizione we = new CodiceDescrizione(id_ente + "", ente_cert);
                                    if (we != null) {
                                        cmbx_entecert3.getSelectionModel().select(we);
                                    }
                                }

                                editText_numprot3.setText(num_prot);

                                // A non-empty certification date must be ISO formatted; any other
                                // form makes LocalDate.parse throw.
                                if (!data_ido.equals("")) {
                                    cmbx_datacert3.setValue(LocalDate.parse(data_ido));
                                } else {
                                    cmbx_datacert3.setValue(null);
                                }

                                if (!tenore_zucchero.equals("")) {
                                    CodiceDescrizione ert = new CodiceDescrizione(tenore_zucchero, descr_tenore_zucchero.replace("null", ""));
                                    if (ert != null) {
                                        cmbx_tenorezucchero3.getSelectionModel().select(ert);
                                    }
                                } else {
                                    cmbx_tenorezucchero3.getSelectionModel().selectFirst();
                                }

                                // The trattamenti combo follows the same rule: an empty code
                                // selects the null entry.
                                if (!trattamenti.equals("")) {
                                    CodiceDescrizione ert = new CodiceDescrizione(trattamenti, descr_trattamenti.replace("null", ""));
                                    if (ert != null) {
                                        cmbx_trattamenti3.getSelectionModel().select(ert);
                                    }
                                } else {
                                    cmbx_trattamenti3.getSelectionModel().selectFirst();
                                }

                                // Same vessel query as on the discharge side, for this load
                                // movement's id.
                                tipoSQL = new ArrayList<String>();
                                strSQL = new ArrayList<String>();
                                lastID = new ArrayList<Boolean>();
                                lastID.add(false);
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                                        + "(SELECT "
                                        + "b.flg_invio_sian,"
                                        + "a.id,"
                                        + "a.codice_vaso,"
                                        + "a.tipo_vaso,"
                                        + "a.descr_vaso,"
                                        + "a.capacita,"
                                        + "b.qta_mov "
                                        + "FROM gen_vasi_vinari_ana AS a "
                                        + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                tipoSQL.add("select");
                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                                if (!data_select.contains("#ERR:")) {
                                    double qta = 0.0;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    if (arrayo.length() > 0) {
                                        for (int k = 0; k < arrayo.length(); k++) {
                                            try {

                                                JSONObject recr = arrayo.getJSONObject(k);

                                                // Load vessel quantities are used as stored, without
                                                // a sign change.
                                                qta = recr.getDouble("qta_mov");
                                                int id = recr.getInt("id");
                                                JSONArray array = null;

                                                // Stock and residue use the same group and
                                                // single-vessel filter as on the discharge side.
                                                if (GESTIONE_VASCHE) {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE "
                                                            + "(cod_tipo_vino='" + sqlString(prodotto) + "' AND num_prot_ido='" + sqlString(num_prot) + "' AND ente_cert='" + sqlString(ente_cert) + "' AND data_ido='" + sqlString(data_ido) + "' AND id=" + id + " AND flg_gruppo='1') OR "
                                                            + "(id=" + id + " AND flg_gruppo='0')  GROUP BY id ");
                                                } else {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                                }

                                                double capacita = recr.getDouble("capacita");
                                                double giacenza = 0;
                                                double residuo = 0;

                                                for (int j = 0; j < array.length(); j++) {
                                                    JSONObject recd = array.getJSONObject(j);
                                                    recd.getInt("id");
                                                    giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                    residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);

                                                }

                                                boolean relbool = false;
                                                if (recr.getInt("flg_invio_sian") == 1) {
                                                    relbool = true;
                                                }

                                                // Same kilogram derivation as for discharge vessels,
                                                // applied to the positive load litres.
                                                double kg = 0.0;
                                                if (massa > 0 && massa < 99) {
                                                    kg = FXMLDocumentController.util.MyMathRound((qta * massa), 3);
                                                } else {
                                                    kg = qta;
                                                }

                                                double L = qta;

                                                boolean KG_ROUNDUP = (Boolean) parametri.get("KG_ROUNDUP");

                                                if (KG_ROUNDUP) {
                                                    kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }

                                                lista_3.add(new ColumnTablePoolCompleta(id,
                                                        prodotto,
                                                        prodottodescr,
                                                        recr.getString("codice_vaso"),
                                                        recr.getString("descr_vaso"),
                                                        giacenza,
                                                        residuo,
                                                        percigp,
                                                        titolo_alcol_tot,
                                                        titolo_alcol_pot,
                                                        titolo_alcol_eff,
                                                        null,
                                                        FXMLDocumentController.util.MyMathRound(L, 3),
                                                        FXMLDocumentController.util.MyMathRound(kg, 3),
                                                        relbool,
                                                        "", "", null, null, cod_prod_mx, "", "", 0.0, "", "", "", "", "", "", "", "", "", capacita));
                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                return;
                                            }
                                        }
                                        // the summary row is added only when there are no vessel rows
                                        continue;
                                    }

                                    // Summary row for the load side, used when no vessel row
                                    // exists; litres and quantity are shown as stored.
                                    JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                    double giacenza_back = 0.0;
                                    for (int j = 0; j < ar.length(); j++) {
                                        JSONObject obj = ar.getJSONObject(j);
                                        giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);

                                    }
                                    lista_3.add(new ColumnTablePoolCompleta(id_mov,
                                            prodotto,
                                            prodottodescr,
                                            "",
                                            "",
                                            giacenza_back,
                                            0.0,
                                            percigp,
                                            titolo_alcol_tot,
                                            titolo_alcol_pot,
                                            titolo_alcol_eff,
                                            null,
                                            FXMLDocumentController.util.MyMathRound(litri, 3),
                                            FXMLDocumentController.util.MyMathRound(qta_mov, 3),
                                            false,
                                            "", "", null, null, cod_prod_mx, "", "", 0.0, "", "", "", "", "", "", "", "", "", 0.0));

                                }

                            }

                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                    }

                    // Set only after all rows are routed. From here on, salva treats the next save
                    // as a replacement of idRowSelected.
                    flag_modifica = true;

                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }

        } catch (IOException | URISyntaxException | JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
            return;
        }
    }

    /**
     * Escapes a value for a single-quoted SQL literal by doubling backslashes and doubling single
     * quotes, so O'K\x becomes O''K\\x. A null value is returned as null, and string concatenation
     * then writes the four letters null between the quotes.
     */
    private static String sqlString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }


    /**
     * Builds the list of SQL statements for the operation (insert or update)
     * and sends them to the server.
     */
    public void insert_update(
            String ente_cert1, String num_prot1, String data_ido1,
            String ente_cert3, String num_prot3, String data_ido3,
            String data_operazione,
            String prodotto1, String prodotto2, String prodotto3,
            double qtaKg1, double qtaL1,
            double qtaKg2, double qtaL2,
            double qtaKg3, double qtaL3,
            String percigp1, String titoloalcoltot1,
            String titoloalcolpot1, String titoloalcoleff1,
            String tenorezucchero1,
            String percigp3, String titoloalcoltot3,
            String titoloalcolpot3, String titoloalcolef3,
            String tenorezucchero3,
            String trattamenti, String note,
            String altre_varieta1, String altre_varieta3) {
        // Builds one batch in this order: for an edit, a DELETE of the old operation; the new
        // c_operazioni row captured into @id_oper; the product 1 movement captured into @id_mov
        // and its vessel rows; the optional product 2 movement; the product 3 movement, again
        // captured into @id_mov, and its vessel rows; an optional SIAN update; and one
        // c_movimenti_mx row per document. The order must be kept, because later statements use
        // the variables set by earlier ones.
        try {
            int iterator = 0;
            Double qta1, qta2;
            qta1 = 0.0;
            qta2 = 0.0;
            int iteratorVasca = 0;
            int iteratorProdotto = 0;
            double qtaKg = 0.0;
            String num_protC = "";
            String data_idoC = "";
            String ente_certC = "";
            List<String> tipoSQL = new ArrayList<String>();
            List<String> strSQL = new ArrayList<String>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
            List<Boolean> lastID = new ArrayList<Boolean>();
            String strTemp = "";
            String data_select = "";

            String tipo_ins[][] = null;
            String valore[][] = null;

            // The vessel counts come from the tables' item lists, which are lista_1 and lista_3 as
            // bound in initialize.
            int size1 = table_1.getItems().size();
            int size3 = table_3.getItems().size();
            // towt, the number of rows in tipo_ins and valore, counts one row per statement group.
            // It is 2 fixed rows (the operation insert and SET @id_oper), plus 1 for the DELETE of
            // an edit, 1 if a SIAN id exists, 1 per created document and 1 for product 2. Products
            // 1 and 3 add two rows each (movement insert and SET @id_mov), plus one per vessel row
            // when vessel rows are written.
            int mo = 2;
            if (flag_modifica) {
                mo = 3;
            }
            // The text of check_idSian must be numeric here; "0" means no SIAN update is added.
            int idsi = 0;
            if (Integer.parseInt(check_idSian.getText()) > 0) {
                idsi = 1;
            }
            int mas1 = 0;
            int mas2 = 0;
            int mas3 = 0;
            String stato_fisico = "";
            String categoria = "";
            String um = "";
            String sian = "";
            JSONArray ar = null;
            double massa = 0.0;
            double volume_nominale = 0.0;
            String prodotto = prodotto1;
            categoria = ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = ricerca.getUMfromCategoriaProdotto(categoria);
            sian = ricerca.getSianAnaProdotto(prodotto);
            ar = jsonUtil.strJsonToJSONArray(sian);
            massa = 0.0;
            volume_nominale = 0.0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            // Vessel rows are written only for unit l, or kg with a positive density. This test
            // must match the one before each vessel loop below, or iterator runs past the end of
            // the arrays.
            if ((massa > 0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
                mas1 = mas1 + (2 + size1);
            } else {
                mas1 = mas1 + 2;
            }

            prodotto = prodotto3;
            categoria = ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = ricerca.getUMfromCategoriaProdotto(categoria);
            sian = ricerca.getSianAnaProdotto(prodotto);
            ar = jsonUtil.strJsonToJSONArray(sian);
            massa = 0.0;
            volume_nominale = 0.0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            if ((massa > 0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
                mas3 = mas3 + (2 + size3);
            } else {
                mas3 = mas3 + 2;
            }

            if (!prodotto2.equals("")) {
                mas2 = 1;
            }
            // Example: a new operation with two discharge vessels, one load vessel, no product 2,
            // no SIAN id and two documents gives 2+2+0+4+0+3 = 11 rows.
            int towt = mo + docsMX.size() + idsi + mas1 + mas2 + mas3;
            tipo_ins = new String[towt][35];
            valore = new String[towt][35];

            //MODIFICA--->INIZIO
            if (flag_modifica) {
                //Questa riga cancella il record dalla tabella C_operazioni
                strSQL.add("DELETE FROM c_operazioni WHERE id=" + idRowSelected);
                // For an edit, the old operation row is deleted first, in the same batch as the
                // new rows.
                tipoSQL.add("delete");
                lastID.add(false);
                // A statement without parameters still takes an array row, holding a single empty
                // cell and a length of 0.
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                lenghtBidimensionalArray.add(0);
                iterator++;
            }
            //MODIFICA--->FINE

            sqlUtil.insert_c_operazioni(
                    GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ,
                    GLOBAL_ICQRF, "AP", data_operazione, "0",
                    "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "",
                    "0", GLOBAL_CODCOMM, "",
                    note, "1", "", "", "", "0"
            );
            // The statement, type, length and lastID lists that sqlUtil holds after
            // insert_c_operazioni are appended, and its value and type lists become this group's
            // array row.
            strSQL.addAll(sqlUtil.strSQL);
            tipoSQL.addAll(sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
            lastID.addAll(sqlUtil.lastID);
            tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;

            lastID.add(false);
            tipoSQL.add("insert");
            // Captures the new operation id in the session variable @id_oper, which the movement
            // and document inserts below refer to by name.
            strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;

            String cod_prod_mx = "";
            // A product without a valid mapping returns "#ERR" and ends the save silently before
            // anything is sent; a "null" text becomes empty.
            String res = ricerca.getMXProdottoFromProdotto(prodotto1);
            if (res.equals("#ERR")) {
                return;
            } else {
                cod_prod_mx = res.replace("null", "");

            }
            stato_fisico = "";
            categoria = ricerca.getCategoriaProdottofromProdotto(prodotto1);
            um = ricerca.getUMfromCategoriaProdotto(categoria);
            sian = ricerca.getSianAnaProdotto(prodotto1);
            ar = jsonUtil.strJsonToJSONArray(sian);
            massa = 0.0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
            }
            // Discharge movement of product 1 with both quantities negated; 125 kg and 100 L are
            // stored as -125.0 and -100.0.
            sqlUtil.insert_c_movimenti(
                    GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ,
                    "@id_oper", "S", prodotto1, num_prot1,
                    ente_cert1, data_ido1, "0",
                    (-1.0 * qtaKg1) + "", (-1.0 * qtaL1) + "",
                    stato_fisico, GLOBAL_ICQRF,
                    "B", "0", GLOBAL_CODCOMM,
                    cod_prod_mx, "", percigp1, titoloalcoltot1,
                    titoloalcolpot1, titoloalcoleff1,
                    tenorezucchero1, "", "",
                    "", "", altre_varieta1
            );

            strSQL.addAll(sqlUtil.strSQL);
            tipoSQL.addAll(sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
            lastID.addAll(sqlUtil.lastID);
            tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;

            lastID.add(false);
            tipoSQL.add("insert");
            // @id_mov now points to the product 1 movement, so the vessel rows below attach to it.
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;

            if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                for (int i = 0; i < size1; i++) {
                    int flg_invio = 0;
                    if (lista_1.get(i).getColumn_invio()) {
                        flg_invio = 1;
                    }
                    // Each discharge vessel row stores its litres negated and its send flag as 1
                    // or 0.
                    sqlUtil.insert_gen_vasi_vinari_mov(
                            GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ,
                            "@id_mov", table_1.getItems().get(i).getColumn_id() + "", "0", "AP", prodotto1, (-1.0 * table_1.getItems().get(i).getColumn_qtaL()) + "",
                            GLOBAL_ICQRF, GLOBAL_CODCOMM, flg_invio + ""
                    );
                    strSQL.addAll(sqlUtil.strSQL);
                    tipoSQL.addAll(sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                    lastID.addAll(sqlUtil.lastID);
                    tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;

                }
            }
            if (!prodotto2.equals("")) {
                res = ricerca.getMXProdottoFromProdotto(prodotto2);
                if (res.equals("#ERR")) {
                    return;
                } else {
                    cod_prod_mx = res.replace("null", "");

                }
                // Product 2 gets a movement but no SET @id_mov and no vessel rows, matching the
                // single row counted for it in towt.
                sqlUtil.insert_c_movimenti(
                        GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ,
                        "@id_oper", "S", prodotto2, "",
                        "", "", "0", (-1.0 * qtaKg2) + "",
                        (-1.0 * qtaL2) + "", stato_fisico, GLOBAL_ICQRF,
                        "I1", "0", GLOBAL_CODCOMM,
                        cod_prod_mx, "", "", "", "",
                        "", "", "", "", "",
                        "", ""
                );
                strSQL.addAll(sqlUtil.strSQL);
                tipoSQL.addAll(sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                lastID.addAll(sqlUtil.lastID);
                tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;

            }
            // The mapped product code is looked up again for product 3; an "#ERR" reply again
            // returns without sending anything.
            cod_prod_mx = "";
            res = ricerca.getMXProdottoFromProdotto(prodotto3);
            if (res.equals("#ERR")) {
                return;
            } else {
                cod_prod_mx = res.replace("null", "");

            }
            stato_fisico = "";
            categoria = ricerca.getCategoriaProdottofromProdotto(prodotto3);
            um = ricerca.getUMfromCategoriaProdotto(categoria);
            sian = ricerca.getSianAnaProdotto(prodotto3);
            ar = jsonUtil.strJsonToJSONArray(sian);
            massa = 0.0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
            }
            // Load movement of product 3, with positive quantities and its certification data.
            sqlUtil.insert_c_movimenti(
                    GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ,
                    "@id_oper", "C", prodotto3,
                    num_prot3, ente_cert3, data_ido3, "0",
                    qtaKg3 + "", qtaL3 + "", stato_fisico,
                    GLOBAL_ICQRF, "F", "0",
                    GLOBAL_CODCOMM, cod_prod_mx, "", percigp3, titoloalcoltot3,
                    titoloalcolpot3, titoloalcolef3, tenorezucchero3,
                    "", "", "", trattamenti, altre_varieta3
            ); //LA BOTTE F è un'operazione di carico

            strSQL.addAll(sqlUtil.strSQL);
            tipoSQL.addAll(sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
            lastID.addAll(sqlUtil.lastID);
            tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;

            lastID.add(false);
            tipoSQL.add("insert");
            // @id_mov is reassigned to the product 3 movement before its vessel rows are added.
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;

            // Load vessel rows store their litres positive and carry the same "AP" operation code
            // as the discharge rows.
            if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                for (int i = 0; i < size3; i++) {
                    int flg_invio = 0;
                    if (lista_3.get(i).getColumn_invio()) {
                        flg_invio = 1;
                    }
                    sqlUtil.insert_gen_vasi_vinari_mov(
                            GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ,
                            "@id_mov", lista_3.get(i).getColumn_id() + "", "0", "AP", prodotto3, table_3.getItems().get(i).getColumn_qtaL() + "",
                            GLOBAL_ICQRF, GLOBAL_CODCOMM, flg_invio + ""
                    );
                    strSQL.addAll(sqlUtil.strSQL);
                    tipoSQL.addAll(sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                    lastID.addAll(sqlUtil.lastID);
                    tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;

                }
            }

            // The SIAN update applies only when the operation had a send id. A checked box keeps
            // the id with today's date, as does an unchecked box without a confirmed date change;
            // an unchecked box with a confirmed date change resets the id to 0 and the date to the
            // zero date.
            if (Integer.parseInt(check_idSian.getText().trim()) > 0) {
                lastID.add(false);
                tipoSQL.add("update");
                boolean er = check_idSian.isSelected();
                String hj = "UPDATE c_operazioni SET invio_sian_id=";
                if (er) {
                    hj = hj
                            + Integer.parseInt(check_idSian.getText())
                            + ",invio_sian_data='"
                            + LocalDate.now().toString() + "' ";
                } else if (!er && !controlIfChangeDate) {
                    hj = hj
                            + Integer.parseInt(check_idSian.getText())
                            + ",invio_sian_data='"
                            + LocalDate.now().toString() + "' ";
                } else if (!er && controlIfChangeDate) {
                    hj = hj
                            + "0"
                            + ",invio_sian_data='"
                            + "0000-00-00" + "' ";
                }

                // @id_oper targets the newly inserted operation row, not the deleted one.
                hj = hj + "WHERE id=@id_oper";
                strSQL.add(hj);
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator++;
            }
            // Each docsMX entry must hold seven '|' parts: sigla, serie, numero, eight-digit date,
            // tipo_mov, causale and magazzino. The numeric parts are floored from doubles, and
            // each entry becomes one c_movimenti_mx row tied to @id_oper.
            for (int i = 0; i < docsMX.size(); i++) {
                String[] parti = docsMX.get(i).trim().split("\\|");
                String sigla = parti[0];
                int serie = (int) Math.floor(Double.parseDouble(parti[1]));
                int numero = (int) Math.floor(Double.parseDouble(parti[2]));
                int causale = (int) Math.floor(Double.parseDouble(parti[5]));
                int magazzino = (int) Math.floor(Double.parseDouble(parti[6]));
                String anno = parti[3].substring(0, 4);
                String mese = parti[3].substring(4, 6);
                String gg = parti[3].substring(6, 8);
                String data = anno + "-" + mese + "-" + gg;
                String tipo_mov = parti[4];
                sqlUtil.insert_c_movimenti_mx(
                        GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ,
                        GLOBAL_ICQRF, "@id_oper", sigla, serie + "",
                        numero + "", data, causale + "",
                        magazzino + "", "", "", "", "", "",
                        "", "", "", "", "", "",
                        "", "", tipo_mov,
                        GLOBAL_CODCOMM);
                strSQL.addAll(sqlUtil.strSQL);
                tipoSQL.addAll(sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                lastID.addAll(sqlUtil.lastID);
                tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;

            }
            // The whole batch is sent as a single request, and its reply decides between resetting
            // the form and deleting the documents.
            String strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID,
                    lenghtBidimensionalArray);
            //Invio la stringa json al server
            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
            // On success the form is emptied, the product fields are unlocked and the list is
            // reloaded, so the saved operation appears there.
            if (!data_select.contains("#ERR:")) {
                resetta();
                editText_prodotto2.setEditable(true);
                editText_prodotto1.setEditable(true);
                editText_prodotto3.setEditable(true);
                clearCampi();
                resetta();
                refreshLista();
                flag_modifica = false;
                toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
            } else {
                // When the server rejects the batch, the documents created by salva are deleted
                // again, since the operation they belong to was not saved.
                annullaDocsMX();
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);

            }
        } catch (Exception ex) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    }


    /**
     * Deletes a saved operation after the user types PROCEDI. It first deletes the linked external
     * documents listed in c_movimenti_mx, warning but carrying on if that call reports neither
     * #OK: nor a missing document. It then reads the operation's SIAN id, code and date, and sends
     * a batch that deletes the c_operazioni row and, when a SIAN id exists, inserts a replacement
     * row of tipo_oper "C" keeping that id, code and date. Every exit returns false.
     */
    public boolean elimina (int id_delete) {
        int id_sian_deri=0; String cod_oper_de="";
        List<String> tipoSQL = new ArrayList<String>();
        List<String> strSQL = new ArrayList<String>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
        List<Boolean> lastID = new ArrayList<Boolean>();
        String text=""; String data_oper="";
        String data_select="";
        String[][] tipo_ins=null;
        String[][] valore=null;
        String strJson="";
        TextInputDialog dialogim=new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();
        // A cancel, or any answer other than PROCEDI, skips everything and falls through to the
        // final return.
        if (resultim.isPresent()){
            if (resultim.get().trim().trim().equals("PROCEDI")){
                try {
                    strSQL = new ArrayList<String>();
                    tipoSQL = new ArrayList<String>();
                    lastID = new ArrayList<Boolean>();
                    strSQL = new ArrayList<String>(); tipoSQL = new ArrayList<String>();
                    lastID = new ArrayList<Boolean>();
                    lastID.add(false);
                    strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx "+
                            " WHERE id_oper="+id_delete);
                    tipoSQL.add("select");
                    strJson=FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
                    data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" +strJson);
                    if(!data_select.contains("#ERR:")){ //se non ritorna un errore
                        // An empty array reply means no linked documents, so no external delete
                        // call is made.
                        if(!data_select.equals("[]")){
                            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);// converti la stringa data_select in un jsonArray
                            int[] mx_num = new int[arrayJson.length()];
                            String[] mx_data = new String[arrayJson.length()];
                            String[] mx_cod_cli = new String[arrayJson.length()];
                            String[] mx_sigla = new String[arrayJson.length()];
                            int[] mx_ser = new int[arrayJson.length()];
                            int[] mx_mag = new int[arrayJson.length()];
                            for (int i = 0; i < arrayJson.length(); i++) {
                                try {
                                    JSONObject rec = arrayJson.getJSONObject(i); //prendi un oggetto json per volta
                                    // Dates are passed to the delete call with their dashes
                                    // removed.
                                    mx_sigla[i]=rec.getString("mx_doc_sigla"); mx_data[i]=rec.getString("mx_doc_data").replace("-","");
                                    mx_mag[i]=rec.getInt("mx_doc_magazzino"); mx_num[i]=rec.getInt("mx_doc_num");
                                    mx_ser[i]=rec.getInt("mx_doc_ser"); mx_cod_cli[i]=rec.getString("mx_doc_clifor");
                                }catch (JSONException ex){
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    return false;
                                }
                            }

                            // All linked documents are deleted in one call through parallel
                            // arrays, one slot per document.
                            String err=FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla,mx_ser,mx_num,mx_data,mx_cod_cli);
                            // A document that is already gone counts as success, so an operation
                            // whose documents were removed elsewhere can still be deleted.
                            if(err.contains("#OK:") || err.toUpperCase().contains("DOCUMENTO NON TROVATO")){

                            }else{
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "", err);
                            }
                        }
                        strSQL = new ArrayList<String>(); tipoSQL = new ArrayList<String>();
                        lastID = new ArrayList<Boolean>();
                        lastID.add(false);
                        // The SIAN id, code and date are read before the delete, so the
                        // replacement row can carry them.
                        strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni"+
                                " WHERE id="+id_delete);
                        tipoSQL.add("select");
                        strJson=FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                        data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" +strJson);
                        if(!data_select.contains("#ERR:")){ //se non ritorna un errore
                            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);// converti la stringa data_select in un jsonArray
                            for (int i = 0; i < arrayJson.length(); i++) {
                                try {
                                    JSONObject rec = arrayJson.getJSONObject(i); //prendi un oggetto json per volta
                                    id_sian_deri=rec.getInt("invio_sian_id");
                                    cod_oper_de=rec.getString("cod_oper");
                                    data_oper=rec.getString("data_oper");
                                }catch (JSONException ex){
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    return false;
                                }
                            }

                            int id_mov_=0;
                            strSQL = new ArrayList<String>(); tipoSQL = new ArrayList<String>();
                            lastID = new ArrayList<Boolean>();
                            lastID.add(false);
                            strSQL.add("SELECT id FROM c_movimenti"+
                                    " WHERE id_oper="+id_delete);
                            tipoSQL.add("select");
                            strJson=FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                            data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" +strJson);
                            if (!data_select.contains("#ERR:")) { //se non ritorna un errore
                                JSONArray arrayJson1= FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);// converti la stringa data_select in un jsonArray
                                for (int k = 0; k < arrayJson1.length(); k++) {
                                    try {
                                        JSONObject rec = arrayJson1.getJSONObject(k); //prendi un oggetto json per volta
                                        id_mov_ = rec.getInt("id");
                                    }catch (JSONException ex){
                                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                        return false;
                                    }
                                }
                                strSQL = new ArrayList<String>(); tipoSQL = new ArrayList<String>();
                                lastID = new ArrayList<Boolean>(); lenghtBidimensionalArray = new ArrayList<Integer>();
                                int iterator=0;
                                // One array row for the DELETE, plus one for the replacement
                                // insert when a SIAN id exists.
                                if(id_sian_deri>0){ tipo_ins=new String[2][14]; valore=new String[2][14];}
                                else{tipo_ins=new String[1][14]; valore=new String[1][14];}


                                lastID.add(false); strSQL.add("DELETE FROM c_operazioni WHERE id="+id_delete); tipoSQL.add("delete"); lenghtBidimensionalArray.add(0); tipo_ins[iterator][0]=""; valore[iterator][0]="";
                                iterator=iterator+1;

                                lastID.add(false);
                                if(id_sian_deri>0){
                                    // The 14 placeholders of the replacement row are typed and
                                    // valued in the same order as its column list: company,
                                    // sub-company, code, date, the document fields as 0 or "",
                                    // icqrf, committente, "C" and the SIAN id.
                                    strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id)" +
                                            " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                                    tipoSQL.add("insert");
                                    lenghtBidimensionalArray.add(14);
                                    lastID.add(false);
                                    tipo_ins[iterator][0]="string"; tipo_ins[iterator][1]="string"; tipo_ins[iterator][2]="string";
                                    tipo_ins[iterator][3]="date"; tipo_ins[iterator][4]="string"; tipo_ins[iterator][5]="int";tipo_ins[iterator][6]="int";
                                    tipo_ins[iterator][7]="int";tipo_ins[iterator][8]="string"; tipo_ins[iterator][9]="int";
                                    tipo_ins[iterator][10]="string";tipo_ins[iterator][11]="string";tipo_ins[iterator][12]="string";tipo_ins[iterator][13]="int";
                                    valore[iterator][0]=FXMLDocumentController.GLOBAL_AZIENDA;valore[iterator][1]=FXMLDocumentController.GLOBAL_SOTTOAZZ;valore[iterator][2]=cod_oper_de;
                                    valore[iterator][3]=data_oper;valore[iterator][4]=""; valore[iterator][5]="0"; valore[iterator][6]="0"; valore[iterator][7]="0";
                                    valore[iterator][8]=""; valore[iterator][9]="0"; valore[iterator][10]=FXMLDocumentController.GLOBAL_ICQRF;
                                    valore[iterator][11]=FXMLDocumentController.GLOBAL_CODCOMM;valore[iterator][12]="C";valore[iterator][13]=""+id_sian_deri;
                                    iterator=iterator+1;
                                }
                                // Delete and optional replacement travel in one request, like the
                                // save batch.
                                strJson=FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                                data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" +strJson);
                                if (!data_select.contains("#ERR:")) { //se non ritorna un errore
                                    // On success the form is reset and the SIAN controls are
                                    // hidden; btnEliminaMovimento then reloads the list.
                                    resetta();
                                    check_idSian.setVisible(false); label_Sian.setVisible(false);
                                    check_idSian.setText("0"); check_idSian.setSelected(false);
                                    FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
                                    return false;
                                }else{
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","", data_select);
                                    return false;
                                }
                            }else{
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","", data_select);
                                return false;
                            }
                        }else{
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","", data_select);
                            return false;
                        }
                    }else{
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","", data_select);
                        return false;
                    }

                }catch (Exception ex){
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.getMessage());
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Text listener of product 3. It opens a modal SearchProdottoPool only when the text becomes
     * exactly one character, seeding it with that character and a category filter; a pick fills
     * code and description and locks the field, and a cancel clears and unlocks it. Setting the
     * code changes the text again, but unless the code is itself one character long the search
     * does not reopen.
     */
    private void searchProdotto3(ObservableValue observable, String oldValue, String newValue) {
        try {
            if(!newValue.equals("")) {
                // Retyping after deleting everything also counts as a first character, so the
                // search opens again.
                if (newValue.length() == 1) {
                    editText_prodotto3.getText().trim();

                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    Stage stage = new Stage(); stage.setMaximized(false); stage.setTitle("Prodotto");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchProdottoPool controller = loader.<SearchProdottoPool>getController();
                    // The filter appended to the search requires stato fisico 1 and one of a set
                    // of sian_cat_prodotto values, compared as unsigned numbers after CAST.
                    controller.setSearch(newValue," AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=13) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)>=21 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=31))","");
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();
                    // The values are read after showAndWait, once the window is closed; an empty
                    // code means the user cancelled.
                    String codice=controller.getCodice();
                    String descr=controller.getDesString();
                    controller.getAttoCert();
                    controller.getAnno();
                    controller.getCapacita();
                    controller.getID();
                    if(!codice.equals("")){
                        editText_prodottodescr3.setText(descr);
                        editText_prodotto3.setText(codice);
                        editText_prodotto3.setEditable(false);

                    }else{
                        editText_prodottodescr3.setText("");
                        editText_prodotto3.setText("");
                        editText_prodotto3.setEditable(true);
                    }
                    // The stage is closed explicitly even though showAndWait has already returned.
                    stage.close();

                }
            }
        }catch (Exception ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
        }
    }

    /**
     * Listener of product 2 with the same one-character trigger; its filter admits a single
     * sian_cat_prodotto value.
     */
    private void searchProdotto2(ObservableValue observable, String oldValue, String newValue) {
        try {
            if(!newValue.equals("")) {
                if (newValue.length() == 1) {
                    editText_prodotto2.getText().trim();

                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    Stage stage = new Stage(); stage.setMaximized(false); stage.setTitle("Prodotto");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchProdottoPool controller = loader.<SearchProdottoPool>getController();
                    controller.setSearch(newValue," AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=101) )","");
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();
                    String codice=controller.getCodice();
                    String descr=controller.getDesString();
                    controller.getAttoCert();
                    controller.getStatoFisico();
                    controller.getAnno();
                    controller.getCapacita();
                    controller.getID();

                    // The code is set before the description here, the reverse of the other two
                    // listeners; either order fires this listener once more with longer text.
                    if(!codice.equals("")){
                        editText_prodotto2.setText(codice);
                        editText_prodotto2.setEditable(false);
                        editText_prodottodescr2.setText(descr);

                    }else{
                        editText_prodotto2.setText("");
                        editText_prodotto2.setEditable(true);
                        editText_prodottodescr2.setText("");
                    }
                    stage.close();

                }
            }
        }catch (Exception ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
        }
    }

    /**
     * Listener of product 1. Besides filling code and description, it refills the certification
     * combo when the chosen product's atto certificato is "2" and empties it otherwise. With
     * vessel management on, ">0" is passed as the third search argument.
     */
    private void searchProdotto1(ObservableValue observable, String oldValue, String newValue) {
        try {
            if(!newValue.equals("")) {
                if (newValue.length() == 1) {
                    editText_prodotto1.getText().trim();

                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    Stage stage = new Stage(); stage.setMaximized(false); stage.setTitle("Prodotto");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchProdottoPool controller = loader.<SearchProdottoPool>getController();
                    // The category filter matches the one for product 3; only the third argument
                    // changes with GESTIONE_VASCHE.
                    if(GESTIONE_VASCHE)controller.setSearch(newValue," AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=13) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)>=21 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=31))",">0");
                    else controller.setSearch(newValue," AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=13) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)>=21 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=31))","");
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();
                    String codice=controller.getCodice();
                    String descr=controller.getDesString();
                    String atto_cert=controller.getAttoCert();
                    controller.getAnno();
                    controller.getCapacita();
                    controller.getID();

                    if(!codice.equals("")){
                        editText_prodottodescr1.setText(descr);
                        editText_prodotto1.setText(codice);
                        editText_prodotto1.setEditable(false);
                        // getAttoCert is compared with "2", so it must return a non-null string
                        // whenever a code was picked.
                        if(atto_cert.equals("2")){
                            riempiComboBoxCertificazione(codice);
                        }else{
                            items.clear();
                            cmbx_certificazione1.setItems(items);
                        }
                    }else{
                        editText_prodottodescr1.setText("");
                        editText_prodotto1.setText("");
                        editText_prodotto1.setEditable(true);
                    }
                    stage.close();

                }
            }
        }catch (Exception ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
        }
    }
}
