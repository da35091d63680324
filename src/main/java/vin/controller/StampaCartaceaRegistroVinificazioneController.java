/*
 * Drives a JavaFX form that collects a date range plus a wine, vintage, register and warehouse
 * choice. initialize fills each of the four combo boxes from the server through
 * Sk1SrvCommunicator, puts a null entry at the head of each list as an empty choice, registers
 * selection listeners and starts a background task that sets the stored theme stylesheet on the
 * JavaFX thread. All four listeners write the same codice and descrizione fields, so those fields
 * hold whatever was picked last in any box. The button handler checks the required inputs, reports
 * every gap in one error alert, and only then sends its query to the server.
 */
package vin.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.CodiceDescrizione;
import vin.Class.CodiceDescrizione;
import vin.Class.PDF;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

public class StampaCartaceaRegistroVinificazioneController implements Initializable {

    @FXML
    private DatePicker dtp_dataDa;
    @FXML
    private DatePicker dtp_dataA;
    PDF pdf;

    @FXML
    private ComboBox<CodiceDescrizione> cmbx_vino;
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_annata;
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_registro;
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_magazzino;

    /**
     * One communicator and one JSON helper are reused for every server request and every reply
     * this controller parses.
     */
    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();
    ToastFXMessages toast = new ToastFXMessages();

    /**
     * Each list becomes the backing list of its combo box through setItems, so clearing or adding
     * to it changes that box's items directly.
     */
    ObservableList<CodiceDescrizione> lista_vini;
    ObservableList<CodiceDescrizione> lista_registri;
    ObservableList<CodiceDescrizione> lista_annate;
    ObservableList<CodiceDescrizione> lista_magazzini;
    Utility util;

    /**
     * Keeps "02" only until one of the selection listeners fires for the first time.
     */
    String codice = "02";
    String descrizione = "";
    /**
     * Holds the raw reply of the latest server request. A reply that contains "#ERR:" is treated
     * as a failure, and its parsing is skipped.
     */
    String data_select = "";
    /**
     * Parallel lists with one entry per statement: its type, its SQL text and its last_ID flag.
     * Every request replaces all three with new lists before filling them.
     */
    List<String> strSQL = new ArrayList<>();
    List<String> tipo = new ArrayList<>();
    List<Boolean> last_ID = new ArrayList<>();
    /**
     * JSON payload built by makeStringJsonDB from the three parallel lists and sent after the
     * "dbInteraction#@" prefix.
     */
    String str = "";

    /**
     * Besides the print action, the theme task uses this button to reach the scene and its
     * stylesheets.
     */
    @FXML
    Button btnstampa;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            pdf = new PDF();
            util = new Utility();

            lista_vini = FXCollections.observableArrayList();
            lista_registri = FXCollections.observableArrayList();
            lista_magazzini = FXCollections.observableArrayList();
            lista_annate = FXCollections.observableArrayList();

            // New lists here mean only the single wine query is encoded, with nothing left from
            // earlier use.
            strSQL = new ArrayList<>();
            tipo = new ArrayList<>();
            last_ID = new ArrayList<>();
            tipo.add("select");
            strSQL.add("SELECT codice,descrizione FROM v_anag_vini");
            last_ID.add(false);
            str = util.makeStringJsonDB("OFF", tipo, strSQL, null, null, last_ID, null);
            // Blocking call on the JavaFX thread. The form does not finish setting up until the
            // server replies.
            data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
            if (!data_select.contains("#ERR:")) {//effettua il parsing
                lista_vini.clear();
                // The leading null gives the combo a blank first row. Picking it sends null to the
                // listener, which resets codice and descrizione to "".
                lista_vini.add(null);
                // Each element of the reply array is one row, read by the column names given in
                // the SELECT.
                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_vini.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
                }
            }
            // If the reply was an error, the list stays empty with no leading null, and the combo
            // shows no choices.
            cmbx_vino.setItems(lista_vini);

            strSQL = new ArrayList<>();
            tipo = new ArrayList<>();
            last_ID = new ArrayList<>();
            tipo.add("select");
            // The SQL aliases id and anno to codice and descrizione, so the same parsing shape
            // works for vintages.
            strSQL.add("SELECT id AS codice,anno AS descrizione FROM v_anag_annate");
            last_ID.add(false);
            str = util.makeStringJsonDB("OFF", tipo, strSQL, null, null, last_ID, null);
            data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
            if (!data_select.contains("#ERR:")) {//effettua il parsing 
                lista_annate.clear();
                lista_annate.add(null);
                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    // The vintage id arrives as a JSON number, so getInt reads it and
                    // String.valueOf turns it into the text code CodiceDescrizione takes.
                    lista_annate.add(new CodiceDescrizione(String.valueOf(rec.getInt("codice")), rec.getString("descrizione")));
                }
            }
            cmbx_annata.setItems(lista_annate);

            strSQL = new ArrayList<>();
            tipo = new ArrayList<>();
            last_ID = new ArrayList<>();
            tipo.add("select");
            strSQL.add("SELECT codice,descrizione FROM v_anag_registri");
            last_ID.add(false);
            str = util.makeStringJsonDB("OFF", tipo, strSQL, null, null, last_ID, null);
            data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
            if (!data_select.contains("#ERR:")) {//effettua il parsing 
                lista_registri.clear();
                lista_registri.add(null);
                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_registri.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
                }
            }
            cmbx_registro.setItems(lista_registri);

            strSQL = new ArrayList<>();
            tipo = new ArrayList<>();
            last_ID = new ArrayList<>();
            // Warehouses come from a separate server command, not from dbInteraction. Its fields
            // are joined with "#@": the command, the global company and the sub-company.
            data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                    FXMLDocumentController.GLOBAL_PORT, "mxSelectMag#@" + FXMLDocumentController.GLOBAL_AZIENDA + "#@" + FXMLDocumentController.GLOBAL_SOTTOAZZ);

            if (!data_select.contains("#ERR:")) {//effettua il parsing 
                // This list is not cleared first. initialize runs once per controller, so it is
                // still empty at this point.
                lista_magazzini.add(null);
                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    // The numeric code is made text and passed to padLeftZeros with width 3, so
                    // warehouse codes keep a fixed width.
                    lista_magazzini.add(new CodiceDescrizione(Utility.padLeftZeros(String.valueOf(rec.getInt("codice")), 3), rec.getString("descrizione")));
                }
            }

            cmbx_magazzino.setItems(lista_magazzini);

            //aggiorna codice e descrizione in base all'elemento selezionato
            cmbx_vino.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<CodiceDescrizione>() {
                @Override
                public void changed(ObservableValue<? extends CodiceDescrizione> arg0, CodiceDescrizione arg1, CodiceDescrizione arg2) {
                    // A null value comes from the blank leading row or a cleared selection.
                    if (arg2 != null) {
                        codice = arg2.getCodice();
                        descrizione = arg2.getDescrizione();
                    } else {
                        codice = "";
                        descrizione = "";
                    }
                }
            });
            // Writes the same fields as the wine listener. For example, picking a wine with codice
            // "A1" and then a vintage with codice "5" leaves codice as "5".
            cmbx_annata.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<CodiceDescrizione>() {
                @Override
                public void changed(ObservableValue<? extends CodiceDescrizione> arg0, CodiceDescrizione arg1, CodiceDescrizione arg2) {
                    if (arg2 != null) {
                        codice = arg2.getCodice();
                        descrizione = arg2.getDescrizione();
                    } else {
                        codice = "";
                        descrizione = "";
                    }
                }
            });
            // The register listener also writes the shared fields.
            cmbx_registro.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<CodiceDescrizione>() {
                @Override
                public void changed(ObservableValue<? extends CodiceDescrizione> arg0, CodiceDescrizione arg1, CodiceDescrizione arg2) {
                    if (arg2 != null) {
                        codice = arg2.getCodice();
                        descrizione = arg2.getDescrizione();
                    } else {
                        codice = "";
                        descrizione = "";
                    }
                }
            });
            // The warehouse listener also writes the shared fields. The last box changed decides
            // their value.
            cmbx_magazzino.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<CodiceDescrizione>() {
                @Override
                public void changed(ObservableValue<? extends CodiceDescrizione> arg0, CodiceDescrizione arg1, CodiceDescrizione arg2) {
                    if (arg2 != null) {
                        codice = arg2.getCodice();
                        descrizione = arg2.getDescrizione();
                    } else {
                        codice = "";
                        descrizione = "";
                    }
                }
            });

            // The theme is read in a background thread so the form setup does not wait for it, and
            // applied on the JavaFX thread. The second element of the checkLayout result is the
            // layout name. Any name other than the three handled ones leaves the stylesheets unchanged.
            Task<Void> task = new Task<Void>() {
                @Override
                public Void call() {
                    try {
                        List<String> check = util.checkLayout();
                        String layout = check.get(1).toString();
                        // Scene and stylesheet changes must happen on the JavaFX application
                        // thread, so they are queued with runLater.
                        Platform.runLater(() -> {
                            if ((layout.equals("Layout Default")) || (check.equals(""))) {
                                // The order remove, add, remove leaves the default sheet in the
                                // list and takes out the light and dark ones.
                                btnstampa.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeLight);
                                btnstampa.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
                                btnstampa.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDark);
                            } else {
                                if (layout.equals("Layout Chiaro")) {
                                    // Same pattern: only the light sheet of the three stays.
                                    btnstampa.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDark);
                                    btnstampa.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
                                    btnstampa.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDefault);
                                } else {
                                    if (layout.equals("Layout Scuro")) {
                                        // Same pattern: only the dark sheet of the three stays.
                                        btnstampa.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeLight);
                                        btnstampa.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
                                        btnstampa.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDefault);
                                    }
                                }
                            }
                        });
                    } catch (org.json.JSONException e) {
                    }
                    // Task<Void> needs a return value, and null is the only Void value.
                    return null;
                }
            };
            (new Thread(task)).start();

        } catch (IOException ex) {
            // Server or I/O failures during setup are logged at SEVERE with no message text.
            // Combos filled before the failure keep their items.
            Logger.getLogger(StampaCartaceaRegistroVinificazioneController.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            // Any other setup failure is shown to the user as a plain alert with the exception's
            // toString text.
            util.alertWindow(Alert.AlertType.NONE, "ERRORE", "", ex.toString());
        }

    }

    /**
     * Bound by FXML as the print button's action. The JSONException from reply parsing passes to
     * the caller.
     */
    @FXML
    private void btnStampa() throws JSONException {
        // Counts missing required inputs. Any value above zero blocks the query.
        int count = 0;
        List<String> campi_vuoti = new ArrayList<>();

        // String.valueOf of a null LocalDate gives "null", not "". The getValue() == null test
        // below is what catches an empty picker.
        String daData = String.valueOf(dtp_dataDa.getValue());
        String aData = String.valueOf(dtp_dataA.getValue());
        // The wine and vintage choices are read but are not among the required checks.
        CodiceDescrizione vino = cmbx_vino.getSelectionModel().getSelectedItem();
        CodiceDescrizione magazzino = cmbx_magazzino.getSelectionModel().getSelectedItem();
        CodiceDescrizione annata = cmbx_annata.getSelectionModel().getSelectedItem();
        CodiceDescrizione registro = cmbx_registro.getSelectionModel().getSelectedItem();

        if (daData.equals("") || dtp_dataDa.getValue() == null) {
            campi_vuoti.add("(da Data) Campo Obbligatorio");
            ++count;
        }
        if (aData.equals("") || dtp_dataA.getValue() == null) {
            campi_vuoti.add("(a Data) Campo Obbligatorio");
            ++count;
        }
        
        // The blank leading row is a null item, so choosing it counts as no register.
        if (registro == null) {
            campi_vuoti.add("(Registro) Campo Obbligatorio");
            ++count;
        }
        
         if (magazzino == null) {
            campi_vuoti.add("(Magazzino) Campo Obbligatorio");
            ++count;
        }
        
        // Example: both dates empty, a register chosen and no warehouse gives count 3. The alert
        // then lists three lines, each ending in CRLF.
        if (count > 0) {
            StringBuilder builder = new StringBuilder();
            for (String s : campi_vuoti) {
                if (s != null) {
                    builder.append(s + "\r\n");
                }
            }

            // Shows one ERROR alert with all messages, so the user sees every missing field at
            // once.
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());

        } else {

            // New parallel lists again, so only this request's statement is encoded.
            strSQL = new ArrayList<>();
            tipo = new ArrayList<>();
            last_ID = new ArrayList<>();
            tipo.add("select");
            strSQL.add("SELECT ");
            last_ID.add(false);
            str = util.makeStringJsonDB("OFF", tipo, strSQL, null, null, last_ID, null);
            // Uses the same request path and error marker as the lookups in initialize.
            data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
            if (!data_select.contains("#ERR:")) {//effettua il parsing 
                // On a reply without "#ERR:", the register list is emptied and given back its
                // leading null. Because cmbx_registro shows this list, its items change too.
                lista_registri.clear();
                lista_registri.add(null);
                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    arrayJson.getJSONObject(i);
                }
            }

        }
    }
}
