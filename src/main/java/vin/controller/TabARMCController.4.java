package vin.controller;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CheckBoxTableCell;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleCarico3;
import vin.Class.EditingCellDoubleScarico3;
import vin.Class.EditingCellDoubleString;
import vin.Uility.Utility;

/**
 * Controller for a tab with three tables of the same row type (ColumnTablePoolCompleta) and two
 * method combo boxes. Tables 1 and 2 use unload-quantity cells and checks; table 3 uses
 * load-quantity cells and checks.
 */
public class TabARMCController implements Initializable {

    /**
     * These three lists back table_1, table_2 and table_3. They are bound once in initialize, so
     * clearing or refilling a list updates its table directly.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    /**
     * This is shared by cmbx_metodope1 and cmbx_metodope3, so one refill updates both combo boxes.
     */
    ObservableList<CodiceDescrizione> lista_metodope = FXCollections.observableArrayList();
    
    @FXML
    private Label label_Sian;

    @FXML
    private CheckBox check_idSian;

    @FXML
    private DatePicker dtp_dataoper;

    @FXML
    private TextArea note;
    @FXML
    public TextField editText_prodotto1;
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_metodope1;    
    @FXML
    public TextField editText_prodotto2;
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

    @FXML
    public TextField editText_prodotto3;
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_metodope3;    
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
    @FXML
    private TableView<ColumnTablePoolCompleta> table_2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_id2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codice2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrizione2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuo2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg2;
    // Tabella lista operazioni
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
     * These are defaults only. initialize overwrites all three from the parameter map before any
     * column setup reads them.
     */
    boolean GESTIONE_VASCHE = false;  
    boolean KG_ROUNDUP = false;
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            HashMap lis = FXMLDocumentController.util.getParameters();
            // The parameter map must hold these keys with these exact types. A missing
            // GESTIONE_VASCHE or KG_ROUNDUP unboxes null into a boolean and throws
            // NullPointerException, which none of the catch clauses below handle. A value of
            // another type throws ClassCastException.
            this.GESTIONE_VASCHE = (Boolean) lis.get("GESTIONE_VASCHE");
            this.KG_ROUNDUP = (Boolean) lis.get("KG_ROUNDUP");
            this.WBS_SHOW_LISTE_OPERAZIONI = (Integer) lis.get("WBS_SHOW_LISTE_OPERAZIONI");
            
            // Inizializzo la tabella delle operazioni
            checked.setCellValueFactory(new PropertyValueFactory<>("checked"));
            column_id.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_data.setCellValueFactory(new PropertyValueFactory<>("column_data"));
            column_operazione.setCellValueFactory(new PropertyValueFactory<>("column_operazione"));
            column_codicetipovino.setCellValueFactory(new PropertyValueFactory<>("column_codicetipovino"));
            column_qta.setCellValueFactory(new PropertyValueFactory<>("column_qta"));
            column_progressivo.setCellValueFactory(new PropertyValueFactory<>("column_progressivo"));
            // The operations table's "checked" column draws a CheckBoxTableCell instead of the
            // default text cell.
            checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> column) {
                    return new CheckBoxTableCell();
                }
            });            
            
                        
            // Inizializzo la tabella delle giacenze
            column_id1.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_codice1.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_descrizione1.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
            column_giacenza1.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
            column_residuo1.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_qtaL1.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
            column_qtaKg1.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
            column_invio1.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
            column_capacita1.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));

            column_id2.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_codice2.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_descrizione2.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
            column_giacenza2.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));          
            column_residuo2.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_qtaL2.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
            column_qtaKg2.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));   
            column_invio2.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
            column_capacita2.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));
            
            column_invio3.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
            column_codice3.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_descrizione3.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
            column_id3.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_giacenza3.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
            column_residuo3.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_qtaL3.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
            column_qtaKg3.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));   
            column_capacita3.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));
            
            
            editText_prodotto1.setEditable(true);
            editText_prodotto2.setEditable(true);
            editText_prodotto3.setEditable(true);
            
            // These calls run before the text listeners on the product fields are added below, so
            // any field changes made here do not reach those handlers.
            clearCampi();
            resetta();
            refreshLista();
            
            // Each factory creates a new cell on every call, so one factory can serve several
            // columns.
            Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> invioflag = new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public TableCell call(final TableColumn column) {
                    return new EditingCellBoolean();
                }
            };
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> scarico = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                @Override
                public TableCell call(final TableColumn column) {
                    return new EditingCellDoubleScarico3("");
                }
            };
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> carico = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                @Override
                public TableCell call(final TableColumn column) {
                    return new EditingCellDoubleCarico3("");
                }
            };
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> textStyle = new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                @Override
                public TableCell call(final TableColumn column) {
                    return new EditingCellDoubleString();
                }
            };                        
            
            // Stock and remaining-capacity columns only make sense with tank management on. With
            // it off they stay in the model but are hidden in all three tables.
            if (this.GESTIONE_VASCHE==false) {
               column_giacenza1.setVisible(false);
               column_giacenza2.setVisible(false);
               column_giacenza3.setVisible(false);
               column_residuo2.setVisible(false);
               column_residuo1.setVisible(false);
               column_residuo3.setVisible(false);
            }            
            
            column_invio1.setCellFactory(invioflag);
            column_invio1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> event) {
                    ((ColumnTablePoolCompleta) event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_invio((Boolean) event.getNewValue());

                }
            });
            // Tables 1 and 2 use the unload cell and check (scarico*). Only table 3 uses the load
            // versions (caricoControllo*). Swapping a factory also needs the matching edit-commit
            // handler swapped.
            column_qtaKg1.setCellFactory(scarico);
            column_qtaKg1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) {
                    try {
                        // A JSONException from the check is only logged. The edit itself is not
                        // rolled back here.
                        scaricoControlloKg(event);
                    } catch (JSONException ex) {
                        Logger.getLogger(TabARMCController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
            column_qtaL1.setCellFactory(scarico);
            column_qtaL1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) {
                    try {
                        scaricoControlloL(event);
                    } catch (JSONException ex) {
                        Logger.getLogger(TabARMCController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
            
            column_invio2.setCellFactory(invioflag);
            column_invio2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> event) {
                    ((ColumnTablePoolCompleta) event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_invio((Boolean) event.getNewValue());

                }
            });
            column_qtaKg2.setCellFactory(scarico);
            column_qtaKg2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) {
                    try {
                        scaricoControlloKg(event);
                    } catch (JSONException ex) {
                        Logger.getLogger(TabARMCController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
            column_qtaL2.setCellFactory(scarico);
            column_qtaL2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) {
                    try {
                        scaricoControlloL(event);
                    } catch (JSONException ex) {
                        Logger.getLogger(TabARMCController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
            
            column_invio3.setCellFactory(invioflag);
            column_invio3.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> event) {
                    ((ColumnTablePoolCompleta) event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_invio((Boolean) event.getNewValue());

                }
            });
            column_qtaKg3.setCellFactory(carico);
            column_qtaKg3.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) {
                    try {
                        caricoControlloKg(event);
                    } catch (JSONException ex) {
                        Logger.getLogger(TabARMCController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
            column_qtaL3.setCellFactory(carico);
            column_qtaL3.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) {
                    try {
                        caricoControlloL(event);
                    } catch (JSONException ex) {
                        Logger.getLogger(TabARMCController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });

            
            // The operation date starts as today on every load of the tab.
            dtp_dataoper.setValue(LocalDate.now());
            // The note is capped at 250 characters.
            Utility.addTextLimiter(this.note, 250);
    
            editText_prodotto1.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
                _lambda$initialize$0(observable, oldValue, newValue);
            });
            editText_prodotto2.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
                _lambda$initialize$1(observable, oldValue, newValue);
            });
            editText_prodotto3.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
                _lambda$initialize$2(observable, oldValue, newValue);
            });         
            
            // The lists are bound before riempiMetodoPraticheEno runs, so the combo boxes show
            // whatever that method loads.
            table_1.setItems(lista_1);
            table_2.setItems(lista_2);
            table_3.setItems(lista_3);
            
            riempiMetodoPraticheEno();
            
            cmbx_metodope1.setItems(lista_metodope);
            cmbx_metodope3.setItems(lista_metodope);
            
        } catch (JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());

        } catch (IOException | URISyntaxException ex) {
            Logger.getLogger(TabARMCController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    // riempie la lista di metodo pratiche enologiche
    private void riempiMetodoPraticheEno() throws JSONException {
        
        // The list is cleared first so that reloading does not duplicate entries.
        lista_metodope.clear();
        // A leading null gives both combo boxes an empty "no method" choice at index 0. Real
        // entries start at index 1.
        lista_metodope.add(null);
      
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<String [][]>  parms = new ArrayList<>();        
        // The query lists are parallel by index: one entry in tipoSQL, strSQL and lastID for each
        // statement. Adding a statement means adding to every list.
        List<Boolean> lastID = new ArrayList<>();
        lastID.add(Boolean.FALSE);         
        
        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_metodo_pratiche_enologiche ");
        
        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        // The command name and the "#@" separator go in front of the JSON payload. The server
        // reply arrives as a plain string.
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        // A server error is detected only by the "#ERR:" marker in the reply text. Any other reply
        // is parsed as a JSON array.
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec = arrayJson.getJSONObject(i);
                // The keys read here are lowercase "codice" and "descrizione". If a record lacks
                // either key, getString throws JSONException, which stops the loop and reaches the
                // alert in initialize. Entries added before the failing record stay in the list.
                lista_metodope.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
            }
        } else {
            // On a server error, the list keeps only the leading null, so the combo boxes offer
            // only the empty choice.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }            
    }

    // resetta i campi
    public void clearCampi() {
        // The regulatory-id checkbox and its label start hidden. Its text is reset to "0" and it
        // is left unselected, so a value from a previous operation is not carried over.
        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        check_idSian.setText("0");
        check_idSian.setSelected(false);
    }
    
}
