package vin.controller;
import java.net.URL;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;
import vin.Class.CheckBoxTableCell;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleCarico3;
import vin.Class.EditingCellDoubleScarico3;
import vin.Class.EditingCellDoubleString;
import vin.Uility.Utility;

/**
 * Controller for a view with three pool tables and a list of cellar operations; its behaviour
 * depends on the GESTIONE_VASCHE, KG_ROUNDUP and WBS_SHOW_LISTE_OPERAZIONI parameters.
 */
public class TabDISTController implements Initializable {

    /**
     * One list per table; each list is the live item source of its table once initialize has bound
     * them.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();

    //SIAN
    @FXML
    private Label label_Sian;
              
    @FXML private DatePicker dtp_dataoper;

    @FXML private TextArea note;
    @FXML public TextField editText_prodotto2;
        
    @FXML private TableView<ColumnTablePoolCompleta> table_1;
    @FXML private TableColumn<ColumnTablePoolCompleta, Integer> column_id1;
    @FXML private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio1;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_prodotto1;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr1;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_codice1;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_descrizione1;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza1;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_capacita1;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_residuo1;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_percigp1;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltot1;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot1;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleff1;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_altrevarieta1;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL1;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg1;
    
    @FXML public TextField editText_prodotto3;
            
    @FXML private TableView<ColumnTablePoolCompleta> table_2;
    @FXML private TableColumn<ColumnTablePoolCompleta, Integer> column_id2;
    @FXML private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio2;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_codice2;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_descrizione2;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_capacita2;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza2;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_residuo2;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL2;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg2;
            
    @FXML private TableView<ColumnTablePoolCompleta> table_3;
    @FXML private TableColumn<ColumnTablePoolCompleta, Integer> column_id3;
    @FXML private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio3;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_codice3;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_descrizione3;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza3;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_capacita3;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_residuo3;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL3;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg3;
    // -------------------------------------------------------------------
    
    // -------------------------------------------------------------------
    // operazioni cantina
    // -------------------------------------------------------------------

    @FXML TableColumn<ColumnTableOperazioniCantina, Boolean> checked;
    @FXML TableColumn<ColumnTableOperazioniCantina, Integer> column_id;
    @FXML TableColumn<ColumnTableOperazioniCantina, Integer> column_progressivo;
    @FXML TableColumn<ColumnTableOperazioniCantina, String> column_data;
    @FXML TableColumn<ColumnTableOperazioniCantina, String> column_operazione;
    @FXML TableColumn<ColumnTableOperazioniCantina, String> column_codicetipovino;
    @FXML TableColumn<ColumnTableOperazioniCantina, Double> column_qta;      
    // -------------------------------------------------------------------
        
    boolean GESTIONE_VASCHE = false;
    /**
     * These defaults only hold until initialize reads the values from the shared parameters.
     */
    boolean KG_ROUNDUP = false;
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try { 
            
            HashMap<String, Object> parameters = FXMLDocumentController.util.getParameters();
            
            // The three casts unbox straight from the shared parameter map, so a missing key or a
            // value of another type throws here and skips all of the table setup below.
            GESTIONE_VASCHE = (boolean) parameters.get("GESTIONE_VASCHE");
            KG_ROUNDUP = (boolean) parameters.get("KG_ROUNDUP");
            WBS_SHOW_LISTE_OPERAZIONI = (Integer) parameters.get("WBS_SHOW_LISTE_OPERAZIONI");

            // PropertyValueFactory finds the value by name through reflection on the row class, so
            // each string must match a property of ColumnTableOperazioniCantina, and a mismatch
            // only shows as an empty cell.
            checked.setCellValueFactory(new PropertyValueFactory("checked"));
            column_id.setCellValueFactory(new PropertyValueFactory("column_id"));
            column_data.setCellValueFactory(new PropertyValueFactory("column_data"));
            column_operazione.setCellValueFactory(new PropertyValueFactory("column_operazione"));
            column_codicetipovino.setCellValueFactory(new PropertyValueFactory("column_codicetipovino"));
            column_qta.setCellValueFactory(new PropertyValueFactory("column_qta"));
            column_progressivo.setCellValueFactory(new PropertyValueFactory("column_progressivo"));
            
            // Every row of the checked column gets its own CheckBoxTableCell, because the factory
            // builds a new cell on each call.
            checked.setCellFactory(
                new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, 
                            TableCell<ColumnTableOperazioniCantina, Boolean>>() {

                @Override
                public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> column) {
                        return new CheckBoxTableCell<>();
                    }
                });
            
            // -------------------------------------------------------------------
            
            column_id1.setCellValueFactory(new PropertyValueFactory("column_id"));
            // The code columns of all three tables read column_codiceVasca and the description
            // columns read column_descrVasca, not a property named after the column.
            column_codice1.setCellValueFactory(new PropertyValueFactory("column_codiceVasca"));
            column_descrizione1.setCellValueFactory(new PropertyValueFactory("column_descrVasca"));
            column_giacenza1.setCellValueFactory(new PropertyValueFactory("column_giacenza"));
            column_residuo1.setCellValueFactory(new PropertyValueFactory("column_residuo"));
            column_qtaL1.setCellValueFactory(new PropertyValueFactory("column_qtaL"));
            column_qtaKg1.setCellValueFactory(new PropertyValueFactory("column_qtaKg"));
            column_invio1.setCellValueFactory(new PropertyValueFactory("column_invio"));
            column_percigp1.setCellValueFactory(new PropertyValueFactory("column_percigp"));
            column_titoloalcoltot1.setCellValueFactory(new PropertyValueFactory("column_titoloalcoltot"));
            column_titoloalcolpot1.setCellValueFactory(new PropertyValueFactory("column_titoloalcolpot"));
            column_titoloalcoleff1.setCellValueFactory(new PropertyValueFactory("column_titoloalcoleff"));
            column_altrevarieta1.setCellValueFactory(new PropertyValueFactory("column_altrevarieta"));
            column_prodotto1.setCellValueFactory(new PropertyValueFactory("column_prodotto"));
            column_prodottodescr1.setCellValueFactory(new PropertyValueFactory("column_prodottodescr"));
            column_capacita1.setCellValueFactory(new PropertyValueFactory("column_capacita"));
            // -------------------------------------------------------------------

            column_id2.setCellValueFactory(new PropertyValueFactory("column_id"));
            column_codice2.setCellValueFactory(new PropertyValueFactory("column_codiceVasca"));
            column_descrizione2.setCellValueFactory(new PropertyValueFactory("column_descrVasca"));
            column_giacenza2.setCellValueFactory(new PropertyValueFactory("column_giacenza"));
            column_residuo2.setCellValueFactory(new PropertyValueFactory("column_residuo"));
            column_qtaL2.setCellValueFactory(new PropertyValueFactory("column_qtaL"));
            column_qtaKg2.setCellValueFactory(new PropertyValueFactory("column_qtaKg"));
            column_invio2.setCellValueFactory(new PropertyValueFactory("column_invio"));
            column_capacita2.setCellValueFactory(new PropertyValueFactory("column_capacita"));

            // -------------------------------------------------------------------
            
            column_invio3.setCellValueFactory(new PropertyValueFactory("column_invio"));
            column_codice3.setCellValueFactory(new PropertyValueFactory("column_codiceVasca"));
            column_descrizione3.setCellValueFactory(new PropertyValueFactory("column_descrVasca"));
            column_id3.setCellValueFactory(new PropertyValueFactory("column_id"));
            column_giacenza3.setCellValueFactory(new PropertyValueFactory("column_giacenza"));
            column_residuo3.setCellValueFactory(new PropertyValueFactory("column_residuo"));
            column_qtaL3.setCellValueFactory(new PropertyValueFactory("column_qtaL"));
            column_qtaKg3.setCellValueFactory(new PropertyValueFactory("column_qtaKg"));            
            column_capacita3.setCellValueFactory(new PropertyValueFactory("column_capacita"));
            
            // -------------------------------------------------------------------
            editText_prodotto2.setEditable(true);
            editText_prodotto3.setEditable(true);

            // These three calls run before the cell factories and edit handlers exist and before
            // the tables are bound to their lists at the end of initialize.
            clearCampi();
            resetta();
            refreshLista();
                    
            // Each of these factories returns a new cell on every call, so one factory can serve
            // the same kind of column in several tables without the tables sharing cells.
            Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, 
                TableCell<ColumnTablePoolCompleta, Boolean>> invioflag =
                    new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, 
                    TableCell<ColumnTablePoolCompleta, Boolean>>() {

                @Override
                public TableCell call(TableColumn p) {
                        return new EditingCellBoolean();
                }
            };
                    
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
                    
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> cellDouble =
                new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {

                @Override
                public TableCell call(TableColumn p) {
                        return new EditingCellDoubleString();
                }
            };  

            
            // Without tank management the stock and remaining-space columns are hidden in all
            // three tables, but their value factories stay in place, so turning the flag on needs
            // no other change.
            if (!GESTIONE_VASCHE) {
                column_giacenza1.setVisible(false);
                column_giacenza2.setVisible(false);
                column_giacenza3.setVisible(false);
                column_residuo2.setVisible(false);
                column_residuo1.setVisible(false);
                column_residuo3.setVisible(false);
            }

            
             // -------------------------------------------------------------------

            column_invio1.setCellFactory(invioflag);
            // The new value is written back into the row item at the edited row index, since the
            // cell alone does not change the model.
            column_invio1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                                t.getTablePosition().getRow()))
                                .setColumn_invio((Boolean) t.getNewValue());
                        }
                    }
            );            

            // Table 1 uses the scarico cells for its quantities, while tables 2 and 3 use the
            // carico cells, so the two kinds of checks are never mixed on one table.
            column_qtaKg1.setCellFactory(scarico);
            column_qtaKg1.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {

                        // Any exception from the check is discarded here, so the edit ends without
                        // a message and the row keeps whatever the check set before it failed.
                        try {
                            scaricoControlloKg(t);
                        }
                        catch (Exception e) { }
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
                            }
                            catch (Exception e) { }
                        }
                    }
             );
            
            // attributi
            column_altrevarieta1.setCellFactory(cellDouble);
            // These attribute columns exist only on table 1, and each commit stores the edited
            // text as a String on the row.
            column_altrevarieta1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                                t.getTablePosition().getRow()))
                                .setColumn_altrevarieta((String) t.getNewValue());
                        }
                    }
             );
            column_titoloalcoleff1.setCellFactory(cellDouble);
            column_titoloalcoleff1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                                t.getTablePosition().getRow()))
                                .setColumn_titoloalcoleff((String) t.getNewValue());
                        }
                    }
             );
            column_titoloalcoltot1.setCellFactory(cellDouble);
            column_titoloalcoltot1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                                t.getTablePosition().getRow()))
                                .setColumn_titoloalcoltot((String) t.getNewValue());
                        }
                    }
             );
            column_titoloalcolpot1.setCellFactory(cellDouble);
            column_titoloalcolpot1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                                t.getTablePosition().getRow()))
                                .setColumn_titoloalcolpot((String) t.getNewValue());
                        }
                    }
             );                
            column_percigp1.setCellFactory(cellDouble);
            column_percigp1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                                t.getTablePosition().getRow()))
                                .setColumn_percigp((String) t.getNewValue());
                        }
                    }
             );
            
           // --------------------------------------------------------------------------------------------
            
            column_invio2.setCellFactory(invioflag);
            // Same write-back as in table 1, for the send flag of table 2.
            column_invio2.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                                t.getTablePosition().getRow()))
                                .setColumn_invio((Boolean) t.getNewValue());
                        }
                    }
            );

            column_qtaKg2.setCellFactory(carico);
            // Both quantity columns of table 2 go through the carico checks, the kilograms by
            // caricoControlloKg and the litres by caricoControlloL.
            column_qtaKg2.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {

                            try {
                                caricoControlloKg(t);
                            }
                            catch (Exception e) { }
                        }
                    }
            );

            column_qtaL2.setCellFactory(carico);
            column_qtaL2.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                            try {
                                caricoControlloL(t);
                            }
                            catch (Exception e) { }
                        }
                    }
             );                    
            // --------------------------------------------------------------------------------------------
         
            column_invio3.setCellFactory(invioflag);
            // Same write-back as in table 1, for the send flag of table 3.
            column_invio3.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                                t.getTablePosition().getRow()))
                                .setColumn_invio((Boolean) t.getNewValue());
                        }
                    }
            );

            column_qtaKg3.setCellFactory(carico);
            // Table 3 uses the same carico checks as table 2.
            column_qtaKg3.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {

                            try {
                                caricoControlloKg(t);
                            }
                            catch (Exception e) { }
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
                            }
                            catch (Exception e) { }
                        }
                    }
             );                     
            // --------------------------------------------------------------------------------------------

            dtp_dataoper.setValue(java.time.LocalDate.now());
            // The note is limited to 250 characters.
            Utility.addTextLimiter(note, 250);

            // Each change of the product text, including programmatic ones, is passed on to the
            // named handler together with the old and new text.
            editText_prodotto2.textProperty().addListener(
                (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                    _lambda$initialize$0(observable, oldValue, newValue);        
            });           
           
           editText_prodotto3.textProperty().addListener(
                (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                    _lambda$initialize$1(observable, oldValue, newValue);        
            });           
                                      
            // Each table is bound to its own list only here, so rows added to lista_1, lista_2 or
            // lista_3 from now on show up directly in the matching table.
            table_1.setItems(lista_1);
            table_2.setItems(lista_2);
            table_3.setItems(lista_3);
            
            
        } catch (Exception ex) {
            // Any exception raised in initialize ends up here, so a failure part-way leaves the
            // columns after that point without factories or handlers, and the user sees only this
            // error dialog.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }

    }
       

    /**
     * Hides the SIAN controls and resets the check to unselected with the text "0", so no earlier
     * SIAN state carries over.
     */
    public void clearCampi() {
                     
        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        check_idSian.setText("0");
        check_idSian.setSelected(false);
                
    }
    
   
    
}
