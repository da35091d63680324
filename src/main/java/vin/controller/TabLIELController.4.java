package vin.controller;
import java.net.URL;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;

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

public class TabLIELController implements Initializable {

    @FXML
    public DatePicker dtp_data;

    @FXML
    public TextArea note;

    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca1;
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
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltot1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleff1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_altrevarieta1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_percigp1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg1;

    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodotto2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrvasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacitavasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltot2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleff2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_altrevarieta2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg2;

    @FXML
    public TextField editText_prodotto3;
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_esoneroderoga;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrizionevasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_giacenzavasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_residuovasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaL3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaKg3;

    @FXML
    TableColumn<ColumnTableOperazioniCantina, Boolean> checked;
    @FXML
    TableColumn<ColumnTableOperazioniCantina, Integer> column_id;
    @FXML
    TableColumn<ColumnTableOperazioniCantina, Integer> column_progressivo;
    @FXML
    TableColumn<ColumnTableOperazioniCantina, String> column_data;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Reads the startup settings before any column is configured, because the GESTIONE_VASCHE
        // check further down depends on them. The casts to Boolean and Integer throw
        // ClassCastException if a parameter holds another type. That exception is caught at the
        // bottom and shown as an error alert, so the rest of the setup is skipped.
        try {
            HashMap parameters = FXMLDocumentController.util.getParameters();

            // A missing key leaves this null. The comparison with false below then unboxes null,
            // throws NullPointerException, and ends initialization inside the catch.
            GESTIONE_VASCHE =  (Boolean) parameters.get("GESTIONE_VASCHE");
            KG_ROUNDUP = (Boolean) parameters.get("KG_ROUNDUP");
            WBS_SHOW_LISTE_OPERAZIONI = (Integer)  parameters.get("WBS_SHOW_LISTE_OPERAZIONI");


            // PropertyValueFactory resolves each name by reflection against
            // ColumnTableOperazioniCantina, so each string must match a property or getter on that
            // class. A wrong name gives an empty cell, not a compile error.
            checked.setCellValueFactory( new PropertyValueFactory<>( "checked" ) );
            column_id.setCellValueFactory( new PropertyValueFactory<>( "column_id" ) );
            column_data.setCellValueFactory( new PropertyValueFactory<>( "column_data" ) );
            column_operazione.setCellValueFactory( new PropertyValueFactory<>( "column_operazione" ) );
            column_codicetipovino.setCellValueFactory( new PropertyValueFactory<>( "column_codicetipovino" ) );
            column_qta.setCellValueFactory( new PropertyValueFactory<>( "column_qta" ) );
            column_progressivo.setCellValueFactory( new PropertyValueFactory<>( "column_progressivo" ) );
            // Swaps the default cell for CheckBoxTableCell so the checked column shows a check box
            // instead of the Boolean's text.
            checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                @Override
                public TableCell<ColumnTableOperazioniCantina, Boolean> call( TableColumn<ColumnTableOperazioniCantina, Boolean> column ) {
                    return new CheckBoxTableCell<>();
                }
            });

            //*********************************** CONFIGURAZIONE COLONNE TABELLA VASCHE ********
            column_invio1.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
            column_idvasca1.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_codicevasca1.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_descrvasca1.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
            column_giacenzavasca1.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
            // This column is bound to column_residuo, not to a capacity property. It shows the
            // residue under the capacitavasca name, as column_residuovasca3 does in the third
            // table.
            column_capacitavasca1.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_prodotto1.setCellValueFactory(new PropertyValueFactory<>("column_prodotto"));
            column_prodottodescr1.setCellValueFactory(new PropertyValueFactory<>("column_prodottodescr"));
            column_titoloalcolpot1.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcolpot"));
            column_titoloalcoleff1.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcoleff"));
            column_qtaKg1.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
            column_qtaL1.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
            column_altrevarieta1.setCellValueFactory(new PropertyValueFactory<>("column_altrevarieta"));
            column_titoloalcoltot1.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcoltot"));
            column_percigp1.setCellValueFactory(new PropertyValueFactory<>("column_percigp"));

            // The capacity column of every table reads the same column_capacita property, so
            // changing this name affects all three tables at once.
            column_capacita1.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));
            column_capacita2.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));
            column_capacita3.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));

            column_invio2.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
            column_idvasca2.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_codicevasca2.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_descrvasca2.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
            column_giacenzavasca2.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
            column_capacitavasca2.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_prodotto2.setCellValueFactory(new PropertyValueFactory<>("column_prodotto"));
            column_prodottodescr2.setCellValueFactory(new PropertyValueFactory<>("column_prodottodescr"));
            column_titoloalcolpot2.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcolpot"));
            column_titoloalcoleff2.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcoleff"));
            column_qtaKg2.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
            column_qtaL2.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
            column_altrevarieta2.setCellValueFactory(new PropertyValueFactory<>("column_altrevarieta"));
            column_titoloalcoltot2.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcoltot"));

            column_invio3.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
            column_idvasca3.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_codicevasca3.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_descrizionevasca3.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
            column_giacenzavasca3.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
            column_residuovasca3.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_qtavascaKg3.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
            column_qtavascaL3.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));

            // Each factory returns a new cell on every call. A TableView asks for one cell per
            // visible row, and cell instances cannot be shared between rows.
            Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> invioflag =
                    new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
                        @Override
                        public TableCell call(TableColumn p) {
                            return new EditingCellBoolean();
                        }
                    };
            // Both quantity columns of tables 1 and 2 use the scarico cell, while table 3 uses the
            // carico cell below. The editing behaviour of the two cell types is defined in those
            // classes.
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> scarico =
                    new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public TableCell call(TableColumn p) {
                            // The empty string is passed to the cell's constructor as it stands,
                            // and its meaning lies in EditingCellDoubleScarico3.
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
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> cellDoubleString =
                    new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                        @Override
                        public TableCell call(TableColumn p) {
                            return new EditingCellDoubleString();
                        }
                    };
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> cellDouble =
                    new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public TableCell call(TableColumn p) {
                            return new EditingCellDoublePoolCompleta();
                        }
                    };
            // The cell is built from lista_cmbx_tenorezucchero at call time. That list must
            // therefore be filled before a column using this factory lays out its cells.
            Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> cellComboBoxTenoreZucchero =
                    new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                        @Override
                        public TableCell call(TableColumn p) {
                            return new ComboBoxCell(lista_cmbx_tenorezucchero);
                        }
                    };

            // Without tank management the stock and residue columns of all three tables are
            // hidden, not removed. The columns stay bound, so their values are still read by the
            // row objects.
            if (GESTIONE_VASCHE == false) {
                column_giacenzavasca1.setVisible(false);
                column_giacenzavasca2.setVisible(false);
                column_giacenzavasca3.setVisible(false);
                column_capacitavasca1.setVisible(false);
                column_capacitavasca2.setVisible(false);
                column_residuovasca3.setVisible(false);
            }

            // Runs after the column bindings and before the first data load. clearCampi resets the
            // SIAN check box, refreshLista fills the lists, and resetta runs with flag_modifica
            // already false.
            editText_prodotto3.setEditable(true);

            clearCampi();

            refreshLista();

            // Must be false before resetta runs, so the reset treats the form as a new entry
            // rather than an edit.
            flag_modifica = false;

            resetta();

            // Cell factories and commit handlers are attached after the data load. Editing is only
            // possible once a cell exists, so rows loaded earlier still get these cells when the
            // table renders.
            column_invio1.setCellFactory(invioflag);
            column_invio1.setOnEditCommit(t -> _lambda$initialize$0(t));

            // Kilograms and litres share the scarico factory but have separate commit handlers. A
            // commit on one unit goes through its own handler.
            column_qtaKg1.setCellFactory(scarico);
            column_qtaKg1.setOnEditCommit(t -> _lambda$initialize$1(t));

            column_qtaL1.setCellFactory(scarico);
            column_qtaL1.setOnEditCommit(t -> _lambda$initialize$2(t));

            column_titoloalcolpot1.setCellFactory(cellDoubleString);
            // Each commit handler writes the new text straight into the row object at the edited
            // position. The table's items must be the live row objects, not copies, or the change
            // would be lost. Any validation happens in EditingCellDoubleString before the commit.
            column_titoloalcolpot1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_titoloalcolpot((String) t.getNewValue());
                }
            });

            column_titoloalcoleff1.setCellFactory(cellDoubleString);
            column_titoloalcoleff1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_titoloalcoleff((String) t.getNewValue());
                }
            });

            column_altrevarieta1.setCellFactory(cellDoubleString);
            column_altrevarieta1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_altrevarieta((String) t.getNewValue());
                }
            });

            column_titoloalcoltot1.setCellFactory(cellDoubleString);
            column_titoloalcoltot1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_titoloalcoltot((String) t.getNewValue());
                }
            });
            // Only the first table has a percigp column, so there is no counterpart in table 2.
            column_percigp1.setCellFactory(cellDoubleString);
            column_percigp1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_percigp((String) t.getNewValue());
                }
            });

            column_invio2.setCellFactory(invioflag);
            column_invio2.setOnEditCommit(t -> _lambda$initialize$3(t));

            column_qtaKg2.setCellFactory(scarico);
            column_qtaKg2.setOnEditCommit(t -> _lambda$initialize$4(t));
            column_qtaL2.setCellFactory(scarico);
            column_qtaL2.setOnEditCommit(t -> _lambda$initialize$5(t));

            column_titoloalcolpot2.setCellFactory(cellDoubleString);
            column_titoloalcolpot2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_titoloalcolpot((String) t.getNewValue());
                }
            });
            column_titoloalcoleff2.setCellFactory(cellDoubleString);
            column_titoloalcoleff2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_titoloalcoleff((String) t.getNewValue());
                }
            });
            column_altrevarieta2.setCellFactory(cellDoubleString);
            column_altrevarieta2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_altrevarieta((String) t.getNewValue());
                }
            });
            column_titoloalcoltot2.setCellFactory(cellDoubleString);
            column_titoloalcoltot2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_titoloalcoltot((String) t.getNewValue());
                }
            });

            column_invio3.setCellFactory(invioflag);
            column_invio3.setOnEditCommit(t -> _lambda$initialize$6(t));

            column_qtavascaKg3.setCellFactory(carico);
            // caricoControlloKg may throw, and any exception here is swallowed. A failing check
            // leaves the row as the handler left it, with no alert shown to the user.
            column_qtavascaKg3.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        caricoControlloKg(t);
                    } catch (Exception e) { }
                }
            });


            column_qtavascaL3.setCellFactory(carico);
            column_qtavascaL3.setOnEditCommit(t -> _lambda$initialize$7(t));

            // The date defaults to today on every opening of the tab.
            dtp_data.setValue(LocalDate.now());

            // Caps the notes text at 250 characters as the user types.
            Utility.addTextLimiter(note, 250);

            // Every change to the product text, including programmatic ones, calls the listener
            // with both the old and the new value.
            editText_prodotto3.textProperty().addListener((observable, oldValue, newValue) -> _lambda$initialize$8(observable, oldValue, newValue));

            // The tables are bound to the backing lists only here, late in setup. Any change made
            // to lista_1..3 earlier still shows, because setItems binds the list itself rather
            // than a snapshot.
            table_vasca1.setItems(lista_1);
            table_vasca2.setItems(lista_2);
            table_vasca3.setItems(lista_3);


            // The exemption list is filled first and then bound, so the combo box opens with its
            // entries in place.
            riempiEsoneroDeroga();
            cmbx_esoneroderoga.setItems(lista_esoneroderoga);


        } catch (Exception ex) {
            // Any failure during setup ends here. The controls configured before the failure stay
            // configured, and everything after it is left untouched.
            FXMLDocumentController.util.alertWindow( Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Hides the SIAN check box and its label and resets the box to text "0", unselected. This runs
     * at every call, so a reset form never shows a leftover SIAN id.
     */
    public void clearCampi() {
        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        check_idSian.setText("0");
        check_idSian.setSelected(false);
    }
}
