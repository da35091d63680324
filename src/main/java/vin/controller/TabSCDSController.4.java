package vin.controller;
import java.net.URL;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;

import vin.Class.CertificazioneComboBox;
import vin.Class.CheckBoxTableCell;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;
import vin.Class.ComboBoxCell;
import vin.Class.DatePickerCell;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleCarico3;
import vin.Class.EditingCellDoublePool;
import vin.Class.EditingCellDoubleScarico3;
import vin.Class.EditingCellDoubleString;
import vin.Class.EditingCellStringPool;
import vin.Uility.Utility;

/**
 * Controller for the tab with three groups of tables: group 1 (tables 1S and 1I), group 2 (table
 * 2) and group 3 (tables 3S and 3I). Each group is backed by one list. Both tables of a group show
 * the same rows, so an edit made in one table shows in the other.
 */
public class TabSCDSController implements Initializable {

    /**
     * Backs both table_1S and table_1I, which are bound to it at the end of initialize.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    /**
     * Backs both table_3S and table_3I, which are bound to it at the end of initialize.
     */
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_esoneroderoga = FXCollections.observableArrayList();
    /**
     * One list is shared by both sugar-content combo boxes, so changing its contents changes both.
     */
    ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();
    ObservableList<CertificazioneComboBox> items_cert1 = FXCollections.observableArrayList();
    ObservableList<CertificazioneComboBox> items_cert3 = FXCollections.observableArrayList();
    
    @FXML
    public DatePicker dtp_data;
    
    @FXML   
    public ComboBox<CodiceDescrizione> cmbx_esoneroderoga;
    
    @FXML
    private TextArea note;
 
 
    @FXML
    public TextField editText_prodotto1;  
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_tenorezucchero1;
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
    private TableColumn<ColumnTablePoolCompleta,Double> column_residuo2;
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
    
    
    
    
    
    
 
    @FXML
    public TextField editText_prodotto3;  
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_tenorezucchero3;
    @FXML
    private ComboBox<CertificazioneComboBox> cmbx_certificazione3;
 
    
    @FXML
    private TableView<ColumnTablePoolCompleta> table_3S;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_id3S;
    
    /**
     * Set back to false during initialize, after the fields are cleared and the lists refreshed.
     */
    public boolean flag_modifica = false;
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        try {
            // The casts below unbox directly. If a key is missing or has another type, initialize
            // throws, and the outer catch shows an error alert. Every binding after that point is
            // then skipped.
            HashMap param = FXMLDocumentController.util.getParameters();
            GESTIONE_VASCHE = (Boolean) param.get("GESTIONE_VASCHE");
            KG_ROUNDUP = (Boolean) param.get("KG_ROUNDUP");
            WBS_SHOW_LISTE_OPERAZIONI = (Integer) param.get("WBS_SHOW_LISTE_OPERAZIONI");
            
                                    
            // Each PropertyValueFactory name must match a property or getter on the row class. A
            // name that does not match leaves the column blank; nothing fails at compile time.
            checked.setCellValueFactory(new PropertyValueFactory("checked"));
            column_id.setCellValueFactory(new PropertyValueFactory("column_id"));
            column_data.setCellValueFactory(new PropertyValueFactory("column_data"));
            column_operazione.setCellValueFactory(new PropertyValueFactory("column_operazione"));
            column_codicetipovino.setCellValueFactory(new PropertyValueFactory("column_codicetipovino"));
            column_qta.setCellValueFactory(new PropertyValueFactory("column_qta"));
            column_progressivo.setCellValueFactory(new PropertyValueFactory("column_progressivo"));     
            
            // The factory returns a new cell on every call because JavaFX reuses each cell for
            // many rows, and one cell instance cannot sit in two places.
            checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                @Override
                public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> p) {
                    return new CheckBoxTableCell<>();
                }
            });
            
            
            column_id1S.setCellValueFactory(new PropertyValueFactory("column_id"));
            column_codiceVasca1S.setCellValueFactory(new PropertyValueFactory("column_codiceVasca"));
            column_descrVasca1S.setCellValueFactory(new PropertyValueFactory("column_descrVasca"));
            column_giacenza1S.setCellValueFactory(new PropertyValueFactory("column_giacenza"));
            column_residuo1S.setCellValueFactory(new PropertyValueFactory("column_residuo"));
            column_qtaL1S.setCellValueFactory(new PropertyValueFactory("column_qtaL"));
            column_qtaKg1S.setCellValueFactory(new PropertyValueFactory("column_qtaKg"));
            column_invio1S.setCellValueFactory(new PropertyValueFactory("column_invio"));
            column_capacita1S.setCellValueFactory(new PropertyValueFactory("column_capacita"));
            
            
            // The group 1 input table reads the same row objects as table_1S but shows the
            // product, lot and package fields.
            column_id1I.setCellValueFactory(new PropertyValueFactory("column_id"));
            column_codiceMexa1I.setCellValueFactory(new PropertyValueFactory("column_prodottoMexal"));
            column_descrMexa1I.setCellValueFactory(new PropertyValueFactory("column_descrMexal"));
            column_lotto1I.setCellValueFactory(new PropertyValueFactory("column_lotto"));
            // The quantity column of this table is bound to column_nconfez, not to column_qta.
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
            
            // Both product fields must be editable because their text listeners below drive the
            // product lookup.
            editText_prodotto3.setEditable(true);
            editText_prodotto1.setEditable(true);

            // The fields are cleared and the lists refreshed before the text listeners are added
            // at the end of this method. Any text changes made during the reset therefore do not
            // trigger the product handlers.
            clearCampi();
            refreshLista();
            
            flag_modifica = false;
            resetta();
            
            
            // Each factory below builds a new cell for every call. The same factory object can be
            // shared by several columns, for example scarico by the kg and litre columns of groups
            // 1 and 2.
            Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> invioflag = 
            new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellBoolean();
                }
            };
            // Cells for unloading quantities. These serve the outgoing-tank columns of groups 1
            // and 2.
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> scarico = 
            new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellDoubleScarico3("");
                }
            };            
            // Cells for loading quantities. These serve only the group 3 columns.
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
            
            
            
            // The combo cell gets the certifying-body list by reference, so it shows whatever that
            // list holds when the cell opens. The list is filled later in this method.
            Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> cellCombobox2 = 
            new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new ComboBoxCell(lista_entecertificatore);
                }
            };     
            
            
            column_invio1S.setCellFactory(invioflag);    
            // Each commit handler writes the new value onto the row at the edited index of the
            // table's own item list. Because the two tables of a group share one list, the change
            // reaches the other table of that group too.
            column_invio1S.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_invio((t.getNewValue()));                      
                }
            });      
            column_qtaKg1S.setCellFactory(scarico);    
            // Kg and litre edits go through the unloading check instead of being set directly. Any
            // exception it throws is caught here, so the edit ends without a message to the user.
            column_qtaKg1S.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {         
                    try{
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
          
            
            // Package count edits are stored as entered, with no check against stock.
            column_qta1I.setCellFactory(doubl);    
            column_qta1I.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_nconfez(t.getNewValue());                      
                }
            });     
            
            
            column_lotto1I.setCellFactory(string);     
            column_lotto1I.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_lotto((t.getNewValue()));                      
                }
            });     
            
            
            
            
            
            column_invio2.setCellFactory(invioflag);  
            column_invio2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_invio((t.getNewValue()));      
                }
            });   
            
            
            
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
            
            // The alcohol and percentage columns keep their values as strings.
            // EditingCellDoubleString handles the editing, and the value is stored with no
            // conversion here.
            column_titoloalcoleff2.setCellFactory(cellDouble);  
            column_titoloalcoleff2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_titoloalcoleff((t.getNewValue()));
                }
            });      
            column_titoloalcoltot2.setCellFactory(cellDouble);  
            column_titoloalcoltot2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_titoloalcoltot((t.getNewValue()));
                    
                }
            });      
            column_titoloalcolpot2.setCellFactory(cellDouble);  
            column_titoloalcolpot2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_titoloalcolpot((t.getNewValue()));
                    
                }
            });                
            
            column_percigp2.setCellFactory(cellDouble);  
            column_percigp2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_percigp((t.getNewValue()));
                    
                }
            });              
            
            column_numprot2.setCellFactory(string);  
            column_numprot2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_numprot((t.getNewValue()));
                }
            });
            
            column_entecert2.setCellFactory(cellCombobox2);  
            column_entecert2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione> t) {
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_tenorezucchero((t.getNewValue()));         
                }
            });            
            
            // The date column uses java.util.Date, not LocalDate. The DatePickerCell commits a
            // Date value.
            column_dataido2.setCellFactory(strfing);  
            column_dataido2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Date>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, Date> t) {
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_dataido((t.getNewValue()));           
                }
            });
            
            
              
            
            column_invio3S.setCellFactory(invioflag);    
            column_invio3S.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_invio((t.getNewValue()));                      
                }
            });      
            // Group 3 quantities use the loading checks, while groups 1 and 2 use the unloading
            // checks.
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
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_nconfez(t.getNewValue());                
                }
            });      
             column_lotto3I.setCellFactory(string);     
            column_lotto3I.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_lotto((t.getNewValue()));                      
                }
            }); 
            
            
            // Every change to the text, including each single keystroke, is passed to the product
            // handler.
            editText_prodotto1.textProperty().addListener((ChangeListener<String>) (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                handleProdotto1Change(observable,  oldValue, newValue);
           });
            
            
            editText_prodotto3.textProperty().addListener((ChangeListener<String>) (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                handleProdotto3Change(observable,  oldValue, newValue);
           });
            
            // Today's date is set after the reset calls, so it is not wiped by clearCampi.
            dtp_data.setValue(LocalDate.now());
            
            
            Utility util = FXMLDocumentController.util;
            // Limits the notes to 250 characters.
            Utility.addTextLimiter(note, 250);
            
            // The combo items are filled before the boxes are bound to their lists. Since the
            // lists are observable, the order does not change what the boxes show.
            riempiEsoneroDeroga();
            riempiTenoreZucchero();
            riempiComboBoxEnteCertificatore();
            
            // Each certification box has its own list, so the two groups can offer different
            // choices.
            cmbx_certificazione1.setItems(items_cert1);
            cmbx_certificazione3.setItems(items_cert3);
            
            cmbx_esoneroderoga.setItems(lista_esoneroderoga);
            
            
            cmbx_tenorezucchero1.setItems(lista_tenorezucchero);
            cmbx_tenorezucchero3.setItems(lista_tenorezucchero);
            
            // Binding the same list to two tables means adding or removing a row updates both
            // tables of the group at once.
            table_1I.setItems(lista_1);
            table_1S.setItems(lista_1);
            
            table_2.setItems(lista_2);
            
            table_3I.setItems(lista_3);
            table_3S.setItems(lista_3);
            
        } catch (Exception ex) {
            // Only the exception message is shown, and an exception with no message gives an alert
            // with empty text. Any binding after the failing step stays unset.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }

    }


}
