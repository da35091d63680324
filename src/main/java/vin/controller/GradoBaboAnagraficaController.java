/*
 * Keeps a table of grado, babo and massa_vol records for the current sotto_az, azienda and icqrf,
 * sending SQL to a server as "dbInteraction#@" plus a JSON request built by Utility. initialize
 * binds the columns, loads the rows newest first and applies the saved theme on a background
 * thread. The delete, insert and edit handlers each send one request and, on success, clear
 * lista_tablegridvin and refill it with the same SELECT. btnModifica sets flag_modifica and idRow,
 * and btnNuovoShow reads them to replace that record with a delete plus an insert instead of
 * adding a new one. btnReset clears the fields and turns edit mode off.
 */
package vin.controller;

import static vin.controller.FXMLDocumentController.GLOBAL_AZIENDA;
import static vin.controller.FXMLDocumentController.GLOBAL_ICQRF;
import static vin.controller.FXMLDocumentController.GLOBAL_IP;
import static vin.controller.FXMLDocumentController.GLOBAL_PORT;
import static vin.controller.FXMLDocumentController.GLOBAL_SOTTOAZZ;
import static vin.controller.FXMLDocumentController.GLOBAL_themeDark;
import static vin.controller.FXMLDocumentController.GLOBAL_themeDefault;
import static vin.controller.FXMLDocumentController.GLOBAL_themeLight;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.ColumnTableGridBabo;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

public class GradoBaboAnagraficaController implements Initializable {

    Utility util;
    /**
     * True after btnModifica has loaded a row, so btnNuovoShow replaces record idRow instead of
     * inserting; set back to false by btnReset and by a successful replace.
     */
    boolean flag_modifica = false;
    /**
     * Backing list bound to the table; handlers clear and refill it after a successful change so
     * the table matches the server.
     */
    ObservableList<ColumnTableGridBabo> lista_tablegridvin = null;
    /**
     * Last raw server reply; any reply containing "#ERR:" is treated as a failure by every
     * handler.
     */
    String data_select = "";
    /**
     * Id of the record loaded by btnModifica, used by the scoped DELETE in edit mode.
     */
    int idRow = 0;
    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();
    ToastFXMessages toast = new ToastFXMessages();

    @FXML
    TableView<ColumnTableGridBabo> table;
    @FXML
    TableColumn<ColumnTableGridBabo, Integer> column_id;
    @FXML
    TableColumn<ColumnTableGridBabo, Double> column_babo;
    @FXML
    TableColumn<ColumnTableGridBabo, Double> column_massavol;
    @FXML
    TableColumn<ColumnTableGridBabo, Double> column_grado;
    @FXML
    TextField editText_babo;
    @FXML
    TextField editText_grado;
    @FXML
    TextField editText_massavol;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            lista_tablegridvin = FXCollections.observableArrayList();
            util = new Utility();
            // PropertyValueFactory resolves each name to the matching property or getter of
            // ColumnTableGridBabo, so these strings must match that class's members.
            column_id.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_grado.setCellValueFactory(new PropertyValueFactory<>("column_grado"));
            column_babo.setCellValueFactory(new PropertyValueFactory<>("column_babo"));
            column_massavol.setCellValueFactory(new PropertyValueFactory<>("column_massavol"));

            List<String> tipo = new ArrayList<String>();
            List<String> strSQL = new ArrayList<String>();
            tipo.add("select");
            // Rows are limited to the current company scope and ordered by id descending, so the
            // newest record shows first.
            strSQL.add("SELECT id,grado,babo,massa_vol FROM gen_grado_babo WHERE sotto_az='" + GLOBAL_SOTTOAZZ + "' AND azienda='" + GLOBAL_AZIENDA + "' AND icqrf='" + GLOBAL_ICQRF + "' ORDER BY id DESC");
            List<Boolean> last_ID = new ArrayList<>();
            last_ID.add(false);
            // tipo, strSQL and last_ID are parallel lists with one entry per statement; a plain
            // select passes no parameter arrays or row lengths.
            String str = util.makeStringJsonDB("OFF", tipo, strSQL, null, null, last_ID, null);

            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + str);
            // On an error reply no alert is shown and the table is bound to an empty list.
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {

                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        // Fields are read by key, so column order in the SELECT does not matter,
                        // but the constructor takes id, babo, grado, massa_vol in that order.
                        lista_tablegridvin.add(new ColumnTableGridBabo(
                                rec.getInt("id"), rec.getDouble("babo"), rec.getDouble("grado"), rec.getDouble("massa_vol")));
                    } catch (JSONException ex) {
                        // A malformed record shows an alert and only that record is skipped; the
                        // loop continues.
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    }
                }
            }
            table.setItems(lista_tablegridvin);
            // Reading the layout setting runs off the FX thread, and the stylesheet changes are
            // posted back with Platform.runLater, because scene changes must happen on the FX
            // thread.
            Task task = new Task<Void>() {
                @Override
                public Void call() {
                    try {
                        // The second element of the checkLayout result is the layout name; a
                        // JSONException from this call is caught and ignored, leaving the
                        // stylesheets unchanged.
                        List<String> check = util.checkLayout();
                        String layout = check.get(1).toString();
                        Platform.runLater(() -> {
                            // Each branch adds the chosen sheet and removes the other two, so at
                            // most one theme stays active; an unrecognised name changes nothing.
                            if (layout.equals("Layout Default") || check.equals("")) {
                                table.getScene().getStylesheets().remove(GLOBAL_themeLight);
                                table.getScene().getStylesheets().add(GLOBAL_themeDefault);
                                table.getScene().getStylesheets().remove(GLOBAL_themeDark);
                            } else if (layout.equals("Layout Chiaro")) {
                                table.getScene().getStylesheets().remove(GLOBAL_themeDark);
                                table.getScene().getStylesheets().add(GLOBAL_themeLight);
                                table.getScene().getStylesheets().remove(GLOBAL_themeDefault);
                            } else if (layout.equals("Layout Scuro")) {
                                table.getScene().getStylesheets().remove(GLOBAL_themeLight);
                                table.getScene().getStylesheets().add(GLOBAL_themeDark);
                                table.getScene().getStylesheets().remove(GLOBAL_themeDefault);
                            }
                        });
                    } catch (JSONException ex) {

                    }
                    return null;
                }
            };
            // The thread is started and not joined, so initialize returns before the theme is
            // applied.
            Thread th = new Thread(task);
            th.start();
        } catch (IOException ex) {
            // An IOException or JSONException while loading shows an alert; any rows added before
            // the failure stay in the list.
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        } catch (JSONException ex) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }

    }

    /**
     * Deletes the selected record by id and reloads the table; with no selection nothing happens,
     * and an error reply shows no message and leaves the list unchanged.
     */
    @FXML
    public void btnCancellaShow() throws JSONException {
        ColumnTableGridBabo selezionato = table.getSelectionModel().getSelectedItem();
        if (selezionato == null) {
            return;
        }
        int selected = selezionato.getColumn_id();

        List<String> tipo = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        tipo.add("delete");
        // This DELETE matches on id only, unlike the edit-mode DELETE, which also filters by
        // sotto_az, azienda and icqrf.
        strSQL.add("DELETE FROM gen_grado_babo WHERE id=" + selected);
        List<Boolean> last_ID = new ArrayList<>();
        last_ID.add(false);
        String str = util.makeStringJsonDB("OFF", tipo, strSQL, null, null, last_ID, null);
        data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + str);
        if (!data_select.contains("#ERR:")) {
            // The list is cleared only after the delete succeeds; if the reload then fails, the
            // table stays empty until the next successful reload.
            lista_tablegridvin.clear();

            tipo = new ArrayList<>();
            strSQL = new ArrayList<>();
            tipo.add("select");
            strSQL.add("SELECT id,grado,babo,massa_vol FROM gen_grado_babo WHERE sotto_az='" + GLOBAL_SOTTOAZZ + "' AND azienda='" + GLOBAL_AZIENDA + "' AND icqrf='" + GLOBAL_ICQRF + "' ORDER BY id DESC");
            last_ID = new ArrayList<>();
            last_ID.add(false);
            str = util.makeStringJsonDB("OFF", tipo, strSQL, null, null, last_ID, null);
            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + str);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        lista_tablegridvin.add(new ColumnTableGridBabo(
                                rec.getInt("id"), rec.getDouble("babo"), rec.getDouble("grado"), rec.getDouble("massa_vol")));
                    } catch (JSONException ex) {
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    }
                }
            }
            table.setItems(lista_tablegridvin);
            toast.startToast("Vino cancellato", "SUCCESSO", "SUCCESSO");
        }
    }

    /**
     * Checks grado, babo and massa in that order and reports only the first empty one; the values
     * are not checked as numbers here but are sent typed "double". It then inserts a new record,
     * or replaces record idRow when flag_modifica is set.
     */
    @FXML
    public void btnNuovoShow() throws JSONException {

        String grado = editText_grado.getText().trim();
        String babo = editText_babo.getText().trim();
        String massa = editText_massavol.getText().trim();
        if (grado.equals("")) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Campo grado obbligatorio");
        } else if (babo.equals("")) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Campo babo obbligatorio");
        } else if (massa.equals("")) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Campo massa obbligatorio");
        } else {

            if (!flag_modifica) {
                List<String> tipo = new ArrayList<>();
                List<String> strSQL = new ArrayList<>();
                // One parameter row of six type tags and six values; the row length 6 in
                // lenghtBidimensionalArray and the index order match the six placeholders in the
                // INSERT.
                String tipo_ins[][] = new String[1][6];
                String valore[][] = new String[1][6];
                List<Boolean> last_ID = new ArrayList<>();
                List<Integer> lenghtBidimensionalArray = new ArrayList<>();

                lenghtBidimensionalArray.add(6);
                last_ID.add(false);

                tipo_ins[0][0] = "double";
                tipo_ins[0][1] = "double";
                tipo_ins[0][2] = "double";
                tipo_ins[0][3] = "string";
                tipo_ins[0][4] = "string";
                tipo_ins[0][5] = "string";

                valore[0][0] = grado;
                valore[0][1] = babo;
                valore[0][2] = massa;
                valore[0][3] = GLOBAL_AZIENDA;
                valore[0][4] = GLOBAL_ICQRF;
                valore[0][5] = GLOBAL_SOTTOAZZ;

                tipo.add("insert");
                strSQL.add("INSERT INTO gen_grado_babo (grado,babo,massa_vol,azienda,icqrf,sotto_az)VALUES(?,?,?,?,?,?)");
                String str = util.makeStringJsonDB("OFF", tipo, strSQL, tipo_ins, valore, last_ID, lenghtBidimensionalArray);
                data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + str);
                if (data_select.contains("#ERR:")) {
                    // The raw error reply is shown, and the fields are kept so the user can
                    // correct them and retry.
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "ATTENZIONE!\n" + data_select);
                } else {
                    // Fields are cleared only after a successful insert.
                    editText_grado.setText("");
                    editText_babo.setText("");
                    editText_massavol.setText("");

                    lista_tablegridvin.clear();

                    tipo = new ArrayList<>();
                    strSQL = new ArrayList<>();
                    tipo.add("select");
                    strSQL.add("SELECT id,grado,babo,massa_vol FROM gen_grado_babo WHERE sotto_az='" + GLOBAL_SOTTOAZZ + "' AND azienda='" + GLOBAL_AZIENDA + "' AND icqrf='" + GLOBAL_ICQRF + "' ORDER BY id DESC");
                    last_ID = new ArrayList<>();
                    last_ID.add(false);
                    str = util.makeStringJsonDB("OFF", tipo, strSQL, null, null, last_ID, null);
                    data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + str);
                    if (!data_select.contains("#ERR:")) {
                        JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                lista_tablegridvin.add(new ColumnTableGridBabo(
                                        rec.getInt("id"), rec.getDouble("babo"), rec.getDouble("grado"), rec.getDouble("massa_vol")));
                            } catch (JSONException ex) {
                                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            }
                        }
                    }
                    table.setItems(lista_tablegridvin);
                    toast.startToast("Grado Babo inserito", "SUCCESSO", "SUCCESSO");
                }
            } else {
                List<String> tipo = new ArrayList<>();
                List<String> strSQL = new ArrayList<>();
                // Two rows, one per statement: row 0 goes with the DELETE and is given length 0,
                // so only row 1 carries parameters, the six INSERT values.
                String tipo_ins[][] = new String[2][6];
                String valore[][] = new String[2][6];
                List<Boolean> last_ID = new ArrayList<>();
                List<Integer> lenghtBidimensionalArray = new ArrayList<>();

                // The old record is removed only if it still has id idRow within the current
                // company scope.
                strSQL.add("DELETE FROM gen_grado_babo WHERE sotto_az='" + GLOBAL_SOTTOAZZ + "' AND azienda='" + GLOBAL_AZIENDA + "' AND icqrf='" + GLOBAL_ICQRF + "' AND id=" + idRow);
                tipo_ins[0][0] = "";
                valore[0][0] = grado;

                tipo.add("delete");
                lenghtBidimensionalArray.add(0);
                last_ID.add(false);

                lenghtBidimensionalArray.add(6);
                last_ID.add(false);

                tipo_ins[1][0] = "double";
                tipo_ins[1][1] = "double";
                tipo_ins[1][2] = "double";
                tipo_ins[1][3] = "string";
                tipo_ins[1][4] = "string";
                tipo_ins[1][5] = "string";

                valore[1][0] = grado;
                valore[1][1] = babo;
                valore[1][2] = massa;
                valore[1][3] = GLOBAL_AZIENDA;
                valore[1][4] = GLOBAL_ICQRF;
                valore[1][5] = GLOBAL_SOTTOAZZ;

                tipo.add("insert");
                strSQL.add("INSERT INTO gen_grado_babo (grado,babo,massa_vol,azienda,icqrf,sotto_az)VALUES(?,?,?,?,?,?)");
                // This is the only request that passes "ON" as the first argument, and the only
                // one that sends two statements in a single request.
                String str = util.makeStringJsonDB("ON", tipo, strSQL, tipo_ins, valore, last_ID, lenghtBidimensionalArray);
                data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + str);
                if (data_select.contains("#ERR:")) {
                    // In this branch the alert shows sk1Comm.error, not the reply text.
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "ATTENZIONE!\n" + sk1Comm.error);
                } else {
                    editText_grado.setText("");
                    editText_babo.setText("");
                    editText_massavol.setText("");

                    lista_tablegridvin.clear();

                    tipo = new ArrayList<>();
                    strSQL = new ArrayList<>();
                    tipo.add("select");
                    strSQL.add("SELECT id,grado,babo,massa_vol FROM gen_grado_babo WHERE sotto_az='" + GLOBAL_SOTTOAZZ + "' AND azienda='" + GLOBAL_AZIENDA + "' AND icqrf='" + GLOBAL_ICQRF + "' ORDER BY id DESC");
                    last_ID = new ArrayList<>();
                    last_ID.add(false);
                    str = util.makeStringJsonDB("OFF", tipo, strSQL, null, null, last_ID, null);
                    data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + str);
                    if (!data_select.contains("#ERR:")) {
                        JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                lista_tablegridvin.add(new ColumnTableGridBabo(
                                        rec.getInt("id"), rec.getDouble("babo"), rec.getDouble("grado"), rec.getDouble("massa_vol")));
                            } catch (JSONException ex) {
                                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            }
                        }
                    }
                    table.setItems(lista_tablegridvin);
                    toast.startToast("Grado Babo inserito", "SUCCESSO", "SUCCESSO");
                    // Edit mode is cleared only after success; after a failure it stays on with
                    // the same idRow, so pressing again retries the replace.
                    flag_modifica = false;
                }
            }
        }
    }

    /**
     * Loads the selected record into the text fields and turns on edit mode for btnNuovoShow.
     */
    @FXML
    private void btnModifica() throws JSONException {
        ColumnTableGridBabo obs = table.getSelectionModel().getSelectedItem();
        int idSelected = table.getSelectionModel().getSelectedIndex();
        // getSelectedIndex returns -1 when nothing is selected, and then nothing happens.
        if (idSelected > -1) {
            idRow = obs.getColumn_id();
            // Edit mode is turned on before the query, so it stays on even if the query fails and
            // the fields are not filled.
            flag_modifica = true;
            List<String> tipo = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<Boolean> last_ID = new ArrayList<>();
            last_ID.add(false);
            tipo.add("select");
            strSQL.add("SELECT * FROM gen_grado_babo WHERE sotto_az='" + GLOBAL_SOTTOAZZ + "' AND azienda='" + GLOBAL_AZIENDA + "' AND icqrf='" + GLOBAL_ICQRF + "' AND id=" + obs.getColumn_id());
            String str = util.makeStringJsonDB("OFF", tipo, strSQL, null, null, last_ID, null);

            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + str);
            if (data_select.contains("#ERR:")) {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "ATTENZIONE!\n" + data_select);
            } else {
                // If several records come back, each overwrites the fields, so the last one is
                // what remains.
                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {

                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        // Doubles are turned into text by string concatenation, so a stored 12
                        // appears as "12.0".
                        editText_babo.setText(rec.getDouble("babo") + "");
                        editText_grado.setText(rec.getDouble("grado") + "");
                        editText_massavol.setText(rec.getDouble("massa_vol") + "");
                    } catch (JSONException ex) {
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    }
                }
            }
        }
    }

    @FXML
    private void btnReset() {
        editText_babo.setText("");
        editText_grado.setText("");
        editText_massavol.setText("");
        flag_modifica = false;
    }
}
