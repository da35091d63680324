package vin.controller;
import java.net.URL;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;
import org.json.JSONException;

import vin.Class.CheckBoxTableCell;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;
import vin.Class.ComboBoxCell;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleCarico3;
import vin.Class.EditingCellDoublePoolCompleta;
import vin.Class.EditingCellDoubleScarico3;
import vin.Class.EditingCellDoubleString;
import vin.Uility.Utility;

/**
 * Controller for the ACET tab. It wires three ColumnTablePoolCompleta tables (tank to tank, tank
 * to product, load from product) and one ColumnTableOperazioniCantina list. Every column's data,
 * cell editor and commit handler are set up in initialize.
 */
public class TabACETController implements Initializable {
    @FXML
    public Label label_Sian;
    @FXML
    public CheckBox check_idSian;
    @FXML
    public DatePicker dtp_data;
    @FXML
    public TextArea note;

    //tabella Trasferimenti vasca/vasca
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodotto1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrvasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacitavasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleff1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_gradoacidita1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_montegradi;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_tenorezucchero1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg1;
    @FXML
    public TextField editText_prodotto2;
    @FXML
    public TextField editText_prodotto3;

    //tabella trasferimenti vasca/prodotto
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrizionevasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuovasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaL3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaKg3;
    @FXML
    public TextField editText_prodotto4;

    //tabella carico vasca/prodotto
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrizionevasca4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_giacenzavasca4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_residuovasca4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaL4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaKg4;

    //tabella liste operazioni Cantina
    @FXML
    TableColumn<ColumnTableOperazioniCantina, Boolean> checked;

    //tabella liste operazioni Cantina
    @FXML
    TableColumn<ColumnTableOperazioniCantina, Integer> column_id;

    //tabella liste operazioni Cantina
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


    //gestione vasche disibilita alcune campi nella tabella
    boolean GESTIONE_VASCHE = false;
    boolean KG_ROUNDUP=false;

    //lista combo box
    ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList();

  //properties
    Integer WBS_SHOW_LISTE_OPERAZIONI=0;


    //Inizializzazione
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Everything below sits in one try block. If any step throws, the remaining steps are
        // skipped and the user only sees the error alert from the catch. Columns wired after the
        // failing step keep JavaFX's default, non-editing cells.
        try {
            // The values are cast straight out of a raw HashMap. If a key is missing, unboxing
            // null into boolean at the next two lines throws NullPointerException. A value of
            // another type throws ClassCastException. Either aborts the whole setup through the
            // catch below.
            HashMap lis = FXMLDocumentController.util.getParameters();
            GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
            // The Integer cast accepts null without failing. A missing entry leaves this field
            // null rather than 0.
            WBS_SHOW_LISTE_OPERAZIONI = (Integer) lis.get("WBS_SHOW_LISTE_OPERAZIONI");

            //tabella liste operazioni Cantina
            checked.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Boolean>("checked"));
            column_id.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Integer>("column_id"));
            column_data.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_data"));
            column_operazione.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_operazione"));
            column_codicetipovino.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_codicetipovino"));
            column_qta.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Double>("column_qta"));
            column_progressivo.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Integer>("column_progressivo"));


            //checkbox della lista operazioni
            checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                @Override
                public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> column) {
                    return new CheckBoxTableCell<>();
                }
            });

            //tabella  Trasferimenti vasca/vasca
            column_invio1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));
            column_idvasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
            column_codicevasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
            column_descrvasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_descrVasca"));
            column_giacenzavasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza"));
            // This column is named as a capacity, but it shows the column_residuo property, the
            // same one the residuo columns of the other tables use.
            column_capacitavasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_residuo"));
            column_prodotto1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
            column_prodottodescr1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
            column_titoloalcolpot1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcolpot"));
            column_titoloalcoleff1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoleff"));
            column_qtaKg1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
            column_qtaL1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));
            column_montegradi.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_montegradi"));
            column_gradoacidita1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_gradoacidita"));
            column_tenorezucchero1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_tenorezucchero"));
            column_capacita1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_capacita"));

            //tabella  Trasferimenti vasca/prodotto
            column_invio3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));
            column_idvasca3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
            column_codicevasca3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
            column_descrizionevasca3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_descrVasca"));
            column_giacenzavasca3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza"));
            column_residuovasca3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_residuo"));
            column_qtavascaKg3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
            column_qtavascaL3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));
            column_capacita3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_capacita"));

            //tabella  Carico da prodotto
            column_invio4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));
            column_idvasca4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
            column_codicevasca4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
            column_descrizionevasca4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_descrVasca"));
            // In this table giacenza and residuo are typed String, while table 3 reads the same
            // properties as Double. The column's generic type must agree with how the cells here
            // render the value.
            column_giacenzavasca4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_giacenza"));
            column_residuovasca4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_residuo"));
            column_qtavascaKg4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
            column_qtavascaL4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));
            column_capacita4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_capacita"));

            editText_prodotto4.setEditable(true);
            editText_prodotto2.setEditable(true);
            editText_prodotto3.setEditable(true);

            // Resetting runs before the GESTIONE_VASCHE check and the cell factories. So the first
            // load and the SIAN reset happen even if a later step fails.
            clearCampi();
            resetta();
            refreshLista();
            // When tank management is off, stock, residual and the residual-backed capacity
            // columns are hidden, not removed. Their cell value factories stay bound, and they
            // reappear if setVisible(true) is called.
            if (!GESTIONE_VASCHE) {
                column_giacenzavasca1.setVisible(false);
                column_giacenzavasca3.setVisible(false);
                column_giacenzavasca4.setVisible(false);
                column_residuovasca3.setVisible(false);
                column_residuovasca4.setVisible(false);
                column_capacitavasca1.setVisible(false);
            }

            // Each callback returns a new cell on every call. That lets one callback instance
            // serve several columns: scarico backs both the Kg and L columns of two tables, and
            // invioflag backs all three send columns.
            Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> invioflag =
                    new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
                        public TableCell call(TableColumn p) {
                            return new EditingCellBoolean();
                        }
                    };
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> scarico =
                    new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                        public TableCell call(TableColumn p) {
                            // Unloading columns use EditingCellDoubleScarico3 and loading columns
                            // use EditingCellDoubleCarico3. Swapping the factories at the
                            // setCellFactory calls swaps which editor a table gets.
                            return new EditingCellDoubleScarico3("");
                        }
                    };
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> carico =
                    new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                        public TableCell call(TableColumn p) {
                            return new EditingCellDoubleCarico3("");
                        }
                    };
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> cellDoubleString =
                    new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                        public TableCell call(TableColumn p) {
                            return new EditingCellDoubleString();
                        }
                    };
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> cellDouble =
                    new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                        public TableCell call(TableColumn p) {
                            return new EditingCellDoublePoolCompleta();
                        }
                    };
            Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> cellCombobox =
                    new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                        public TableCell call(TableColumn p) {

                            // Every sugar-content cell receives the same lista_cmbx_tenorezucchero
                            // instance. That list is still empty here and is only filled by
                            // riempiTenoreZucchero further down, after all the factories are set.
                            return new ComboBoxCell(lista_cmbx_tenorezucchero);
                        }
                    };
            //tabella Trasferimenti vasca/vasca
            column_invio1.setCellFactory(invioflag);
            // Commit handlers receive the edited value after the cell commits. Writing it back to
            // the row object is what keeps the model in step with what the cell displays.
            column_invio1.setOnEditCommit(
                    (CellEditEvent<ColumnTablePoolCompleta, Boolean> evento) -> {
                        _lambda$initialize$0(evento);
                    }
            );
            column_qtaKg1.setCellFactory(scarico);
            column_qtaKg1.setOnEditCommit(
                    (CellEditEvent<ColumnTablePoolCompleta, Double> evento) -> {
                        _lambda$initialize$1(evento);
                    }
            );
            column_qtaL1.setCellFactory(scarico);
            column_qtaL1.setOnEditCommit(
                    (CellEditEvent<ColumnTablePoolCompleta, Double> evento) -> {
                        _lambda$initialize$2(evento);
                    }
            );
            column_titoloalcolpot1.setCellFactory(cellDoubleString);
            column_titoloalcolpot1.setOnEditCommit(
                    new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                        @Override
                        public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                                    t.getTablePosition().getRow())).setColumn_titoloalcolpot((String) t.getNewValue());
                        }
                    }
            );
            column_titoloalcoleff1.setCellFactory(cellDoubleString);
            column_titoloalcoleff1.setOnEditCommit(
                    new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                        @Override
                        public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                                    t.getTablePosition().getRow())).setColumn_titoloalcoleff((String) t.getNewValue());
                        }
                    }
            );
            column_gradoacidita1.setCellFactory(cellDoubleString);
            column_gradoacidita1.setOnEditCommit(
                    new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                        @Override
                        public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                                    t.getTablePosition().getRow())).setColumn_gradoacidita((String) t.getNewValue());
                        }
                    }
            );
            column_montegradi.setCellFactory(cellDoubleString);
            column_montegradi.setOnEditCommit(
                    new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                        @Override
                        public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                                    t.getTablePosition().getRow())).setColumn_montegradi((String) t.getNewValue());
                        }
                    }
            );
            column_tenorezucchero1.setCellFactory(cellCombobox);
            column_tenorezucchero1.setOnEditCommit(
                    new EventHandler<CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                        @Override
                        public void handle(CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione> t) {
                            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                                    t.getTablePosition().getRow())).setColumn_tenorezucchero((CodiceDescrizione) t.getNewValue());
                        }
                    }
            );

            //tabella trasferimenti vasca/prodotto
            column_invio3.setCellFactory(invioflag);
            column_invio3.setOnEditCommit(
                    (CellEditEvent<ColumnTablePoolCompleta, Boolean> evento) -> {
                        _lambda$initialize$3(evento);
                    }
            );
            column_qtavascaKg3.setCellFactory(scarico);
            // Kg edits in the tank to product table go through scaricoControlloKg. A JSONException
            // is only logged at SEVERE, so the user gets no alert, and the row keeps whatever
            // scaricoControlloKg set before failing.
            column_qtavascaKg3.setOnEditCommit(
                    new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                        public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                            try {
                                scaricoControlloKg(t);
                            } catch (JSONException ex) {
                                Logger.getLogger(TabARMCController.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
            );
            column_qtavascaL3.setCellFactory(scarico);
            column_qtavascaL3.setOnEditCommit(
                    (CellEditEvent<ColumnTablePoolCompleta, Double> evento) -> {
                        _lambda$initialize$4(evento);
                    }
            );

            //tabella carico vasca/prodotto
            column_invio4.setCellFactory(invioflag);
            column_invio4.setOnEditCommit(
                    (CellEditEvent<ColumnTablePoolCompleta, Boolean> evento) -> {
                        _lambda$initialize$5(evento);
                    }
            );
            column_qtavascaKg4.setCellFactory(carico);
            // Kg edits in the load table go through caricoControlloKg instead. The JSONException
            // handling is the same: logged, not shown.
            column_qtavascaKg4.setOnEditCommit(
                    new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                        public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                            try {
                                caricoControlloKg(t);
                            } catch (JSONException ex) {
                                Logger.getLogger(TabARMCController.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
            );
            column_qtavascaL4.setCellFactory(carico);
            column_qtavascaL4.setOnEditCommit(
                    (CellEditEvent<ColumnTablePoolCompleta, Double> evento) -> {
                        _lambda$initialize$6(evento);
                    }
            );
            // This fills the shared list the sugar-content combo cells were given above. It runs
            // after the factories are set, so cells see entries added to it here.
            riempiTenoreZucchero();
            // The operation date defaults to today each time the tab is initialized.
            dtp_data.setValue(LocalDate.now());
            Utility util = FXMLDocumentController.util;
            // The note text is capped at 250 characters.
            Utility.addTextLimiter(note, 250);
            // Each product text field gets its own listener, fired on every text change including
            // programmatic ones.
            editText_prodotto2.textProperty().addListener((observable, oldValue, newValue) -> {
                _lambda$initialize$7(observable, oldValue, newValue);
            });
            editText_prodotto3.textProperty().addListener((observable, oldValue, newValue) -> {
                _lambda$initialize$8(observable, oldValue, newValue);
            });
            editText_prodotto4.textProperty().addListener((observable, oldValue, newValue) -> {
                _lambda$initialize$9(observable, oldValue, newValue);
            });
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",ex.toString());
        }
    }

    /**
     * Hides the SIAN checkbox and label and resets the checkbox to unselected with text "0". It
     * runs during initialize before the tables load, so the SIAN controls start hidden.
     */
    public void clearCampi() {
        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        check_idSian.setText("0");
        check_idSian.setSelected(false);
    }
}
