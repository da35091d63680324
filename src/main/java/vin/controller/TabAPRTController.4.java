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
import vin.Class.CodiceDescrizioneComboBox;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleCarico3;
import vin.Class.EditingCellDoubleScarico3;
import vin.Class.EditingCellDoubleString;
import vin.Uility.Utility;

public class TabAPRTController implements Initializable {

    @FXML
    public Label label_Sian;
    @FXML
    public CheckBox check_idSian;
    @FXML
    public DatePicker dtp_dataoper;
    @FXML
    private ComboBox<CodiceDescrizioneComboBox> cmbx_entecert3;
    @FXML
    public TextArea note_aprt;

    //tab APRT
    @FXML
    public TextField editText_prodotto1;
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_tenorezucchero1;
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
     * This is the backing list of table_1. Edit commits look up rows by position in it.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();

    @FXML
    public TextField editText_prodotto2;

    @FXML
    public TextField editText_prodotto3;
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_tenorezucchero3;
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_trattamenti3;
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
     * This is the backing list of table_3, indexed the same way as lista_1.
     */
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_trattamenti = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();
    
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
     * Both flags stay false until initialize reads them from the parameters. Code running before
     * that sees the defaults.
     */
    boolean GESTIONE_VASCHE = false;
    boolean KG_ROUNDUP = false;
    ObservableList<CodiceDescrizioneComboBox> lista_entecertificatore = FXCollections.observableArrayList();

    /**
     * Reloads the treatment choices from sian_t_trattamenti. On a server error the list keeps only
     * the empty entry, and an alert is shown.
     */
    private void riempiTrattamenti() throws JSONException {
        lista_trattamenti.clear();
        // The leading null entry gives the combo box an empty choice, so the user can leave the
        // treatment unset. It also means real entries start at index 1.
        lista_trattamenti.add(null);

        List<String> tipoSQL = new ArrayList<String>();
        List<String> strSQL = new ArrayList<String>();
        List<String[]> parSQLArr = new ArrayList<String[]>();
        List<Boolean> lastID = new ArrayList<Boolean>();
        // tipoSQL, strSQL and lastID are read by index, one entry per statement. A second query
        // would need a matching entry in each list.
        lastID.add(false);

        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_trattamenti ");

        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

        // The server reports failures inside the response text with the "#ERR:" marker, not by
        // throwing. Only text without the marker is parsed as a JSON array.
        if (!data_select.contains("#ERR:")) {
            JSONObject rec;
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                rec = arrayJson.getJSONObject(i);
                // getString throws JSONException if a record lacks "codice" or "descrizione". That
                // aborts the loop, leaving the records added so far in the list.
                lista_trattamenti.add(new CodiceDescrizione(rec.getString("codice"),rec.getString("descrizione")));             
            }

        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    /**
     * Reloads the sugar-content choices from sian_t_tenore_zuccheri. On a server error only the
     * empty entry remains.
     */
    private void riempiTenoreZucchero() throws JSONException {
        lista_tenorezucchero.clear();
        // The leading null entry gives an empty choice for sugar content, so real entries start at
        // index 1.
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
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            HashMap<String, Object> lis = FXMLDocumentController.util.getParameters();

            // A missing key or a non-boolean value here throws NullPointerException or
            // ClassCastException. Neither is caught below, so the rest of the setup would be
            // skipped.
            GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
            // WBS_SHOW_LISTE_OPERAZIONI is cast to Integer without unboxing, so a missing key
            // leaves it null rather than failing here.
            WBS_SHOW_LISTE_OPERAZIONI = (Integer) lis.get("WBS_SHOW_LISTE_OPERAZIONI");

            checked.setCellValueFactory((new PropertyValueFactory<>("checked")));
            column_id.setCellValueFactory((new PropertyValueFactory<>("column_id")));
            column_data.setCellValueFactory((new PropertyValueFactory<>("column_data")));
            column_operazione.setCellValueFactory((new PropertyValueFactory<>("column_operazione")));
            column_codicetipovino.setCellValueFactory((new PropertyValueFactory<>("column_codicetipovino")));
            column_qta.setCellValueFactory((new PropertyValueFactory<>("column_qta")));
            column_progressivo.setCellValueFactory((new PropertyValueFactory<>("column_progressivo")));

            checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                @Override
                public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> column) {
                    return new CheckBoxTableCell<>();
                }
            });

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
            editText_prodotto1.setEditable(true);
            editText_prodotto2.setEditable(true);
            editText_prodotto3.setEditable(true);
            // The fields are reset before the edit handlers and listeners below are attached, so
            // this initial reset triggers none of them.
            clearCampi();
            resetta();
            refreshLista();

            // One factory instance serves both tables. Each call returns a new cell, so no cell is
            // shared between columns.
            Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> invioflag = new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
                public TableCell call(TableColumn p) {
                    return new EditingCellBoolean();
                }
            };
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
            // Without tank management, stock and residual values are not shown. The columns still
            // exist and keep their value factories.
            if (!GESTIONE_VASCHE) {
                column_giacenza1.setVisible(false);
                column_giacenza3.setVisible(false);
                column_residuo1.setVisible(false);
                column_residuo3.setVisible(false);
            }

            //TAB1
            column_invio1.setCellFactory(invioflag);
            // The custom boolean cell only fires the commit. This handler copies the new value
            // into the row object, and without it the send flag would not persist in lista_1.
            column_invio1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_invio(t.getNewValue());
                        }
                    }
            );

            // Table 1 uses the unload cells, and its edits are checked by scaricoControlloKg.
            // Table 3 below uses the load cells with caricoControlloKg, so swapping the factories
            // would swap the checks.
            column_qtaKg1.setCellFactory(scarico);
            column_qtaKg1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                            try {
                                // A JSONException during the check is only logged, and the user
                                // sees no alert.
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
                                // This handles the litres column of table 1 with the same unload
                                // logic as the kg column.
                                scaricoControlloL(t);
                            } catch (JSONException ex) {
                                Logger.getLogger(TabAPRTController.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
            );

            //TAB3
            column_invio3.setCellFactory(invioflag);
            // The row object of table 3 is updated the same way as in table 1, because the cell
            // itself does not store the value.
            column_invio3.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_invio(t.getNewValue());
                        }
                    }
            );

            column_qtaKg3.setCellFactory(carico);
            column_qtaKg3.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                            try {
                                // The kg edit in table 3 is validated as a load. Failures are only
                                // logged.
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
                                // The litres edit in table 3 is validated as a load. Failures are
                                // only logged.
                                caricoControlloL(t);
                            } catch (JSONException ex) {
                                Logger.getLogger(TabAPRTController.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
            );
            // The operation date defaults to the current local date each time the controller is
            // initialised.
            dtp_dataoper.setValue(LocalDate.now());

            // Notes are capped at 250 characters.
            Utility.addTextLimiter(note_aprt, 250);
            editText_prodotto1.textProperty().addListener((observable, oldValue, newValue) -> _lambda$initialize$0(observable, oldValue, newValue));

            editText_prodotto2.textProperty().addListener((observable, oldValue, newValue) -> _lambda$initialize$1(observable, oldValue, newValue));
            editText_prodotto3.textProperty().addListener((observable, oldValue, newValue) -> _lambda$initialize$2(observable, oldValue, newValue));
            // The tables observe these lists directly, so later changes to lista_1 and lista_3
            // show up without calling setItems again.
            table_1.setItems(lista_1);
            table_3.setItems(lista_3);

            // The lookup lists are filled before they are bound to the combo boxes.
            // lista_tenorezucchero is shared by both sugar-content combos, so refilling it changes
            // both at once.
            riempiTenoreZucchero();
            riempiTrattamenti();
            cmbx_trattamenti3.setItems(lista_trattamenti);
            cmbx_tenorezucchero1.setItems(lista_tenorezucchero);
            cmbx_tenorezucchero3.setItems(lista_tenorezucchero);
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
     * Hides the SIAN marker and resets it to unselected. The checkbox text is set to "0", which is
     * also its reset value.
     */
    public void clearCampi() {

        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        check_idSian.setText("0");
        check_idSian.setSelected(false);
    }

}
