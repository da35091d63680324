package vin.controller;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.CertificazioneComboBox;
import vin.Class.CheckBoxTableCell;
import vin.Class.CodiceDescrizioneComboBox;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleCarico3;
import vin.Class.EditingCellDoubleScarico3;
import vin.Class.EditingCellDoubleString;

public class TabDOLCController implements Initializable {

    @FXML
    public DatePicker dtp_data;
    @FXML
    public TextField editText_prodotto1;
    @FXML
    private ComboBox<CertificazioneComboBox> cmbx_cert1;
    @FXML
    private ComboBox<CodiceDescrizioneComboBox> cmbx_entecertificatore;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrizionevasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuovasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascal1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascakg1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodotto2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrizionevasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuovasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascal2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascakg2;
    @FXML
    public TextField editText_prodotto3;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrizionevasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuovasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascal3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascakg3;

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

    boolean GESTIONE_VASCHE=false;
    boolean KG_ROUNDUP=false;
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    ObservableList<CertificazioneComboBox> items = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizioneComboBox> lista_entecertificatore = FXCollections.observableArrayList();
    Integer WBS_SHOW_LISTE_OPERAZIONI=0;

    @FXML
    void btnElimina3(ActionEvent event) {
        try {
            int idriga = table_vasca3.getSelectionModel().getSelectedIndex();
            if (idriga != -1) {
                lista_3.remove(idriga);
                table_vasca3.setItems(lista_3);
            }
        } catch (Exception e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }



    @FXML
    void btnElimina1(ActionEvent event) {
        try {
            int idriga = table_vasca1.getSelectionModel().getSelectedIndex();
            if (idriga != -1) {
                lista_1.remove(idriga);
                table_vasca1.setItems(lista_1);
            }
        } catch (Exception e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }



    /**
     * Initializes the controller class.
     */
    @Override
    @SuppressWarnings("empty-statement")
    public void initialize(URL url, ResourceBundle rb) {
        try {
            HashMap lis = FXMLDocumentController.util.getParameters();
            GESTIONE_VASCHE = (Boolean) lis.get("GESTIONE_VASCHE");
            KG_ROUNDUP = (Boolean) lis.get("KG_ROUNDUP");
            WBS_SHOW_LISTE_OPERAZIONI = (Integer) lis.get("WBS_SHOW_LISTE_OPERAZIONI");
            checked.setCellValueFactory(new PropertyValueFactory("checked"));
            column_id.setCellValueFactory(new PropertyValueFactory("column_id"));
            column_data.setCellValueFactory(new PropertyValueFactory("column_data"));
            column_operazione.setCellValueFactory(new PropertyValueFactory("column_operazione"));
            column_codicetipovino.setCellValueFactory(new PropertyValueFactory("column_codicetipovino"));
            column_qta.setCellValueFactory(new PropertyValueFactory("column_qta"));
            column_progressivo.setCellValueFactory(new PropertyValueFactory("column_progressivo"));

            checked.setCellFactory(
                    new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                        @Override
                        public TableCell<ColumnTableOperazioniCantina, Boolean> call(
                                TableColumn<ColumnTableOperazioniCantina, Boolean> column) {
                            CheckBoxTableCell v = new CheckBoxTableCell();
                            return v;
                        }
                    });

            column_invio1.setCellValueFactory(new PropertyValueFactory("column_invio"));
            column_idvasca1.setCellValueFactory(new PropertyValueFactory("column_id"));
            column_codicevasca1.setCellValueFactory(new PropertyValueFactory("column_codiceVasca"));
            column_descrizionevasca1.setCellValueFactory(new PropertyValueFactory("column_descrVasca"));
            column_giacenzavasca1.setCellValueFactory(new PropertyValueFactory("column_giacenza"));
            column_capacita1.setCellValueFactory(new PropertyValueFactory("column_capacita"));
            column_residuovasca1.setCellValueFactory(new PropertyValueFactory("column_residuo"));
            column_qtavascal1.setCellValueFactory(new PropertyValueFactory("column_qtaL"));
            column_qtavascakg1.setCellValueFactory(new PropertyValueFactory("column_qtaKg"));

            //Tabella Pool Scarico
            column_capacita2.setCellValueFactory(new PropertyValueFactory("column_capacita"));
            column_invio2.setCellValueFactory(new PropertyValueFactory("column_invio"));
            column_idvasca2.setCellValueFactory(new PropertyValueFactory("column_id"));
            column_codicevasca2.setCellValueFactory(new PropertyValueFactory("column_codiceVasca"));
            column_descrizionevasca2.setCellValueFactory(new PropertyValueFactory("column_descrVasca"));
            column_giacenzavasca2.setCellValueFactory(new PropertyValueFactory("column_giacenza"));
            column_residuovasca2.setCellValueFactory(new PropertyValueFactory("column_residuo"));
            column_qtavascal2.setCellValueFactory(new PropertyValueFactory("column_qtaL"));
            column_qtavascakg2.setCellValueFactory(new PropertyValueFactory("column_qtaKg"));
            column_titoloalcolpot2.setCellValueFactory(new PropertyValueFactory("column_titoloalcolpot"));
            column_prodotto2.setCellValueFactory(new PropertyValueFactory("column_prodotto"));

            column_capacita3.setCellValueFactory(new PropertyValueFactory("column_capacita"));
            column_invio3.setCellValueFactory(new PropertyValueFactory("column_invio"));
            column_idvasca3.setCellValueFactory(new PropertyValueFactory("column_id"));
            column_codicevasca3.setCellValueFactory(new PropertyValueFactory("column_codiceVasca"));
            column_descrizionevasca3.setCellValueFactory(new PropertyValueFactory("column_descrVasca"));
            column_giacenzavasca3.setCellValueFactory(new PropertyValueFactory("column_giacenza"));
            column_residuovasca3.setCellValueFactory(new PropertyValueFactory("column_residuo"));
            column_qtavascal3.setCellValueFactory(new PropertyValueFactory("column_qtaL"));
            column_qtavascakg3.setCellValueFactory(new PropertyValueFactory("column_qtaKg"));

            Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> invioflag
                    = new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellBoolean();
                }
            };
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> scarico
                    = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellDoubleScarico3("");
                }
            };

            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> carico
                    = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellDoubleCarico3("");
                }
            };

            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> cellDouble
                    = new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellDoubleString();
                }
            };

            editText_prodotto1.setEditable(true);
            editText_prodotto3.setEditable(true);

            refreshLista();
            resetta();
            clearCampi();

            if (GESTIONE_VASCHE == false) {
                column_giacenzavasca1.setVisible(false);
                column_giacenzavasca2.setVisible(false);
                column_giacenzavasca3.setVisible(false);
                column_residuovasca2.setVisible(false);
                column_residuovasca1.setVisible(false);
                column_residuovasca3.setVisible(false);
            }

            column_invio1.setCellFactory(invioflag);

            column_invio1.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
            });

            column_qtavascakg1.setCellFactory(scarico);
            column_qtavascakg1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) {
                    try {
                        scaricoControlloKg(event);
                    } catch (Exception ex) {
                    }
                }
            });

            column_qtavascal1.setCellFactory(scarico);
            column_qtavascal1.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
            });

            //pool Scarico
            column_invio2.setCellFactory(invioflag);
            column_invio2.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
            });

            column_qtavascakg2.setCellFactory(scarico);
            column_qtavascakg2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) {
                    try {
                        scaricoControlloKg(event);
                    } catch (Exception ex) {
                    }
                }
            });

            column_qtavascal2.setCellFactory(scarico);
            column_qtavascal2.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
            });

            column_titoloalcolpot2.setCellFactory(cellDouble);
            column_titoloalcolpot2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> event) {
                    ((ColumnTablePoolCompleta) event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_titoloalcolpot(event.getNewValue());
                }
            });

//pool Carico

            column_invio3.setCellFactory(invioflag);
            column_invio3.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
            });

            column_qtavascakg3.setCellFactory(carico);
            column_qtavascakg3.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) {
                    try {
                        caricoControlloKg(event);
                    } catch (Exception ex) {
                    }
                }
            });

            column_qtavascal3.setCellFactory(carico);
            column_qtavascal3.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
            });

            dtp_data.setValue(LocalDate.now());

            editText_prodotto1.textProperty().addListener((observable, oldValue, newValue) -> {
                try {
                    riempiComboBoxCertificazione(newValue);
                } catch (Exception ex) {

                }
            });
            editText_prodotto3.textProperty().addListener((observable, oldValue, newValue) -> {
                try {
                    riempiComboBoxCertificazione(newValue);
                } catch (Exception ex) {

                }
            });
            riempiComboBoxEnteCertificatore();
            cmbx_cert1.setItems(items);
            cmbx_entecertificatore.setItems(lista_entecertificatore);
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }

    }

    // Loads the certifying bodies of the current company into the combo box list
    private void riempiComboBoxEnteCertificatore() throws JSONException {
        lista_entecertificatore.clear();
        lista_entecertificatore.add(null);
        List<String> tipoSQL = new ArrayList();
        List<String> strSQL = new ArrayList();
        List<String[]> arrayGenerico = new ArrayList();
        List<Boolean> lastID = new ArrayList();
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT id,descrizione FROM ente_certificatore WHERE azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' ");
        String jsonQuery = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + jsonQuery);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_entecertificatore.add(new CodiceDescrizioneComboBox(rec.getInt("id") + "", rec.getString("descrizione")));
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
            }

        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);

        }

    }

    // Fills the certification list from rows shaped "[a#@b#@c, ...]"
    private void riempiComboBoxCertificazione(String prodotto) throws JSONException {
        String res = FXMLDocumentController.ricerca.idoneitaAnagGiacenza(prodotto);
        items.clear();
        items.add(null);
        if (!res.contains("#ERR:")) {
            if (!res.contains("[|null|]") && !res.contains("[]")) {
                String[] row = res.replace("[", "").replace("]", "").split(",");
                for (int i = 0; i < row.length; i++) {
                    String[] rowinrow = row[i].split("\\#@", -1);
                    if (rowinrow.length == 3) {
                        items.add(new CertificazioneComboBox(rowinrow[0].trim(), rowinrow[1].trim(), rowinrow[2].trim()));
                    }
                }
            }

        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res);

        }
        cmbx_cert1.setItems(items);

    }

}
