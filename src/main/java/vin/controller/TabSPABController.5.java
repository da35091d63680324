package vin.controller;
import java.net.URL;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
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
 * Controller for a tab that shows five pool tables of ColumnTablePoolCompleta rows (suffixes 1 to
 * 5) plus an operations table of ColumnTableOperazioniCantina rows; all wiring happens in
 * initialize, so a column added to the FXML needs both a value factory and, if editable, a cell
 * factory here.
 */
public class TabSPABController implements Initializable {

    @FXML
    public TableColumn<ColumnTablePoolCompleta, Integer> column_id1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodotto1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codiceVasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuo1;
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
    @FXML
    public TextField editText_prodotto2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_id2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codiceVasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrVasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuo2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_id3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodotto3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codiceVasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuo3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_id4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodotto4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codiceVasca4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuo4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_percigp4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltot4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg4;
    @FXML
    public TextField editText_prodotto5;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_id5;
    @FXML
    TableColumn<ColumnTableOperazioniCantina, String> column_data;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    try{
        Utility.addTextLimiter(note, 250);
        // The parameter map is raw and its values are cast without checks: a missing key gives
        // null, and the Boolean unboxing in the GESTIONE_VASCHE test further down then throws,
        // which the outer catch turns into an error alert that skips every later step of setup.
        HashMap lis = FXMLDocumentController.util.getParameters();
        // GESTIONE_VASCHE decides whether the giacenza and residuo columns stay visible in all
        // five tables; it must be read before that visibility block runs.
        GESTIONE_VASCHE = (Boolean) lis.get("GESTIONE_VASCHE");
        KG_ROUNDUP = (Boolean) lis.get("KG_ROUNDUP");
        WBS_SHOW_LISTE_OPERAZIONI = (Integer) lis.get("WBS_SHOW_LISTE_OPERAZIONI");
        // PropertyValueFactory finds values by reflection on the given name, so each string must
        // match a property or getter of the row class; a mismatch shows an empty cell with no
        // error.
        checked.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Boolean>("checked"));
        column_id.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Integer>("column_id"));
        column_data.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_data"));
        column_operazione.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_operazione"));
        column_codicetipovino.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_codicetipovino"));
        column_qta.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_qta"));
        column_progressivo.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_progressivo"));
        // The checked column uses a CheckBoxTableCell from vin.Class, not the JavaFX cell of the
        // same simple name, because the import points at the project class.
        checked.setCellFactory(
                new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                    @Override
                    public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> p) {
                        CheckBoxTableCell<ColumnTableOperazioniCantina, Boolean> checkBoxTableCell = new CheckBoxTableCell<>();
                        return checkBoxTableCell;
                    }
                });
        // The same property names are reused across tables 1 to 5, so every table reads the same
        // fields of ColumnTablePoolCompleta; only which columns exist and which can be edited
        // differ per table.
        column_id1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
        column_prodotto1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
        column_prodottodescr1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
        column_codiceVasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
        column_giacenza1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza"));
        column_residuo1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_residuo"));
        column_percigp1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_percigp"));
        column_titoloalcoltot1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoltot"));
        column_titoloalcolpot1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcolpot"));
        column_titoloalcoleff1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoleff"));
        column_qtaL1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));
        column_qtaKg1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
        column_invio1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));
        column_capacita1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_capacita"));
        // The capacita value factory is set for all five tables here in one place, so the later
        // per-table blocks do not repeat it.
        column_capacita2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_capacita"));
        column_capacita3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_capacita"));
        column_capacita4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_capacita"));
        column_capacita5.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_capacita"));

        column_id2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
        column_descrVasca2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_descrVasca"));
        column_codiceVasca2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
        column_giacenza2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza"));
        column_residuo2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_residuo"));
        column_qtaL2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));
        column_qtaKg2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
        column_invio2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));

        column_id3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
        column_prodotto3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
        column_prodottodescr3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
        column_codiceVasca3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
        column_giacenza3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza"));
        column_residuo3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_residuo"));
        column_titoloalcolpot3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcolpot"));
        column_qtaL3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));
        column_qtaKg3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
        column_invio3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));

        column_id4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
        column_prodotto4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
        column_prodottodescr4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
        column_codiceVasca4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
        column_giacenza4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza"));
        column_residuo4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_residuo"));
        column_percigp4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_percigp"));
        column_titoloalcoltot4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoltot"));
        column_qtaL4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));
        column_qtaKg4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
        column_invio4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));

        column_id5.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
        column_descrVasca5.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_descrVasca"));
        column_codiceVasca5.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
        column_giacenza5.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza"));
        column_residuo5.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_residuo"));
        column_qtaL5.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));
        column_qtaKg5.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
        column_invio5.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));

        // One factory instance is shared by every invio column; each call builds a new
        // EditingCellBoolean, so cells are never shared between columns or rows.
        final Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> invioflag
                = new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new EditingCellBoolean();
                    }
                };

        // scarico cells are used for the quantity columns of tables 1 to 4, and carico cells only
        // for table 5, so table 5 is the one whose kg and litre edits go through the
        // caricoControllo checks.
        final Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> scarico
                = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new EditingCellDoubleScarico3("");
                    }
                };

        final Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> carico
                = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new EditingCellDoubleCarico3("");
                    }
                };
        // Despite its name, cellDouble edits String columns (alcohol titles and percigp); the
        // value stays a String in the row model.
        final Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> cellDouble
                = new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new EditingCellDoubleString();
                    }
                };
       
        // Hiding the columns only affects display; their value factories are already set, so the
        // row data is still read if the columns become visible again.
        if (!GESTIONE_VASCHE) {
            column_giacenza1.setVisible(false);
            column_giacenza2.setVisible(false);
            column_giacenza3.setVisible(false);
            column_giacenza4.setVisible(false);
            column_giacenza5.setVisible(false);
            column_residuo1.setVisible(false);
            column_residuo2.setVisible(false);
            column_residuo3.setVisible(false);
            column_residuo4.setVisible(false);
            column_residuo5.setVisible(false);
        }

        // The two filter fields are forced editable whatever the FXML says, because their text
        // listeners drive the filtering of tables 2 and 5.
        editText_prodotto5.setEditable(true);
        editText_prodotto2.setEditable(true);
        // Fields are cleared and the lists reloaded before flag_modifica is reset and resetta
        // runs, so the controller starts in non-edit mode with fresh data; the edit handlers are
        // attached only after this first load.
        clearCampi();
        refreshLista();
        flag_modifica = false;
        resetta();
        column_invio1.setCellFactory(invioflag);
        // Each commit writes the new value straight into the row object at the edited row index;
        // nothing else is updated, so totals or derived fields are not recomputed here.
        column_invio1.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Boolean>>) (CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
            ).setColumn_invio((Boolean) t.getNewValue());
        });
        column_qtaKg1.setCellFactory(scarico);
        // Any exception from the kg check is swallowed with no message, so a failed check leaves
        // the row as the check left it and the user gets no feedback.
        column_qtaKg1.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>) (CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
            try {
                scaricoControlloKg(t);
            } catch (Exception e) {
            }
        });
        // The litre column uses the same scarico cell as the kg column but a separate check,
        // scaricoControlloL, so the two units are validated independently.
        column_qtaL1.setCellFactory(scarico);
        column_qtaL1.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>) (CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
            try {
                scaricoControlloL(t);

            } catch (Exception e) {
            }
        });
        // Table 1 is the only table whose effective, total and potential alcohol titles and
        // percigp can all be edited; table 3 edits only the potential title and table 4 only the
        // total title and percigp.
        column_titoloalcoleff1.setCellFactory(cellDouble);
        column_titoloalcoleff1.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>) (CellEditEvent<ColumnTablePoolCompleta, String> t) -> {
            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
            ).setColumn_titoloalcoleff((String) t.getNewValue());
        });
        column_titoloalcoltot1.setCellFactory(cellDouble);
        column_titoloalcoltot1.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>) (CellEditEvent<ColumnTablePoolCompleta, String> t) -> {
            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
            ).setColumn_titoloalcoltot((String) t.getNewValue());
        });
        column_titoloalcolpot1.setCellFactory(cellDouble);
        column_titoloalcolpot1.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>) (CellEditEvent<ColumnTablePoolCompleta, String> t) -> {
            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
            ).setColumn_titoloalcolpot((String) t.getNewValue());
        });
        column_percigp1.setCellFactory(cellDouble);
        column_percigp1.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>) (CellEditEvent<ColumnTablePoolCompleta, String> t) -> {
            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
            ).setColumn_percigp((String) t.getNewValue());
        });
        column_invio2.setCellFactory(invioflag);
        column_invio2.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Boolean>>) (CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
            ).setColumn_invio((Boolean) t.getNewValue());
        });
        column_qtaKg2.setCellFactory(scarico);
        column_qtaKg2.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>) (CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
            try {
                scaricoControlloKg(t);

            } catch (Exception e) {
            }
        });
        column_qtaL2.setCellFactory(scarico);
        column_qtaL2.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>) (CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
            try {
                scaricoControlloL(t);
            } catch (Exception e) {
            }
        });
        column_invio3.setCellFactory(invioflag);
        column_invio3.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Boolean>>) (CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
            ).setColumn_invio((Boolean) t.getNewValue());
        });
        column_qtaKg3.setCellFactory(scarico);
        column_qtaKg3.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>) (CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
            try {
                scaricoControlloKg(t);

            } catch (Exception e) {
            }
        });
        column_qtaL3.setCellFactory(scarico);
        column_qtaL3.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>) (CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
            try {
                scaricoControlloL(t);
            } catch (Exception e) {
            }
        });
        column_titoloalcolpot3.setCellFactory(cellDouble);
        column_titoloalcolpot3.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>) (CellEditEvent<ColumnTablePoolCompleta, String> t) -> {
            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
            ).setColumn_titoloalcolpot((String) t.getNewValue());
        });
        column_invio4.setCellFactory(invioflag);
        column_invio4.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Boolean>>) (CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
            ).setColumn_invio((Boolean) t.getNewValue());
        });
        column_qtaKg4.setCellFactory(scarico);
        column_qtaKg4.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>) (CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
            try {
                scaricoControlloKg(t);

            } catch (Exception e) {
            }
        });
        column_qtaL4.setCellFactory(scarico);
        column_qtaL4.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>) (CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
            try {
                scaricoControlloL(t);
            } catch (Exception e) {
            }
        });
        column_titoloalcoltot4.setCellFactory(cellDouble);
        column_titoloalcoltot4.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>) (CellEditEvent<ColumnTablePoolCompleta, String> t) -> {
            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
            ).setColumn_titoloalcoltot((String) t.getNewValue());
        });
        column_percigp4.setCellFactory(cellDouble);
        column_percigp4.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>) (CellEditEvent<ColumnTablePoolCompleta, String> t) -> {
            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
            ).setColumn_percigp((String) t.getNewValue());
        });
        column_invio5.setCellFactory(invioflag);
        column_invio5.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Boolean>>) (CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
            ).setColumn_invio((Boolean) t.getNewValue());
        });
        // Table 5 loads rather than unloads, so its kg and litre edits use the carico cell and the
        // caricoControllo checks instead of the scarico ones.
        column_qtaKg5.setCellFactory(carico);
        column_qtaKg5.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>) (CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
            try {
                caricoControlloKg(t);

            } catch (Exception e) {
            }
        });
        column_qtaL5.setCellFactory(carico);
        column_qtaL5.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>) (CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
            try {
                caricoControlloL(t);
            } catch (Exception e) {
            }
        });
        // The date picker defaults to today each time the tab is set up.
        dtp_data.setValue(LocalDate.now());
        // Filtering runs on every keystroke with the full current text, so clearing the field
        // passes an empty string to filterTable2.
        editText_prodotto2.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            filterTable2(newValue);
        });

        editText_prodotto5.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            filterTable5(newValue);
        });
        // The 250 character limit on note is also applied at the start of initialize, so this call
        // adds the same limit a second time.
        Utility.addTextLimiter(note, 250);
        // These two lists are filled last, so an exception earlier in setup leaves them empty
        // while the error alert is shown.
        riempiEsoneroDeroga();
        riempiTenoreZucchero();
        }catch(Exception ex){
            // Any failure during setup is shown as an error alert with the exception message; a
            // null message shows an alert with no body text.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
   }
}
