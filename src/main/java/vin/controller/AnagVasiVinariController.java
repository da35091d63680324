/*
 * JavaFX screen controller that lists the rows of gen_vasi_vinari_ana and lets the user create,
 * edit, copy, delete and print them. All database work goes the same way: a statement is packed by
 * makeStringJsonDB from parallel lists, sent with ServerEsecuteRequest under a "dbInteraction#@"
 * or "JasperReport#@" prefix, and any reply containing "#ERR:" is treated as failure. initialize
 * fills the table through refreshLista and loads the type combo. btnModifica or btnDuplica then
 * copies a selected row into the form, and btnSalva inserts or updates depending on flag_modifica
 * and id_selected. Every request overwrites the shared data_select field, and every successful
 * change ends with refreshLista so the table matches the database.
 */
package vin.controller;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableGridVasiVinari;
import vin.Uility.JasperReport;

public class AnagVasiVinariController implements Initializable {

    /**
     * Backing list for table_vaso. It is created once in initialize and then only cleared and
     * refilled by refreshLista, so the table keeps pointing at the same instance.
     */
    ObservableList<ColumnTableGridVasiVinari> lista_tablegridvaso = null;
    /**
     * Items of cmbx_tipovaso. After a successful load, index 0 holds a null placeholder and the
     * CodiceDescrizione types follow it.
     */
    ObservableList<CodiceDescrizione> lista_tipovaso = null;
    /**
     * Raw reply of the most recent server request. Every method overwrites it and checks it for
     * "#ERR:" before reading it as JSON, so its value is only meaningful right after a call.
     */
    String data_select = "";
    /**
     * Used only by btnStampa to build the report request string.
     */
    JasperReport jasperReport = new JasperReport();

    @FXML
    TableView<ColumnTableGridVasiVinari> table_vaso;
    @FXML
    TableColumn<ColumnTableGridVasiVinari, Integer> column_id;
    @FXML
    TableColumn<ColumnTableGridVasiVinari, String> column_codicevaso;
    @FXML
    TableColumn<ColumnTableGridVasiVinari, String> column_tipovaso;
    @FXML
    TableColumn<ColumnTableGridVasiVinari, String> column_descrizione;
    @FXML
    TableColumn<ColumnTableGridVasiVinari, Double> column_capacita;
    @FXML
    TableColumn<ColumnTableGridVasiVinari, Double> column_giacenzainiziale;
    @FXML
    TableColumn<ColumnTableGridVasiVinari, String> column_tipoprodotto;
    @FXML
    TextField editText_codicevaso;
    /**
     * Raw ComboBox whose items are CodiceDescrizione or the null placeholder, which is why
     * btnSalva casts the selected item.
     */
    @FXML
    ComboBox cmbx_tipovaso;
    @FXML
    TextField editText_descrizione;
    @FXML
    TextField editText_capacita;
    @FXML
    TextField editText_giacenzainiziale;
    @FXML
    TextField editText_tipoprodotto;
    /**
     * True only after btnModifica. It routes btnSalva to the UPDATE branch instead of the
     * duplicate check plus INSERT. resetta, btnDuplica and the delete path set it back to false.
     */
    boolean flag_modifica = false;
    /**
     * Its state is written to flg_gruppo only by the INSERT in btnSalva. The UPDATE does not touch
     * that column, so while editing the box only shows the stored value.
     */
    @FXML
    CheckBox chk_gruppo;
    @FXML
    Button btnazzera;

    /**
     * Id of the row loaded into the form, with 0 meaning none. The UPDATE's WHERE clause and the
     * stock and unsent-operation checks use it. btnDuplica also sets it, but the insert path never
     * reads it.
     */
    int id_selected = 0;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            this.lista_tablegridvaso = FXCollections.observableArrayList();
            this.lista_tipovaso = FXCollections.observableArrayList();
            // PropertyValueFactory finds column_idProperty() or getColumn_id() on
            // ColumnTableGridVasiVinari by reflection at render time. If a string here does not
            // match a getter, the cells stay empty and no error is raised.
            column_id.setCellValueFactory(new PropertyValueFactory<ColumnTableGridVasiVinari, Integer>("column_id"));
            column_codicevaso.setCellValueFactory(new PropertyValueFactory<ColumnTableGridVasiVinari, String>("column_codicevaso"));
            column_tipovaso.setCellValueFactory(new PropertyValueFactory<ColumnTableGridVasiVinari, String>("column_tipovaso"));
            column_descrizione.setCellValueFactory(new PropertyValueFactory<ColumnTableGridVasiVinari, String>("column_descrizione"));
            column_capacita.setCellValueFactory(new PropertyValueFactory<ColumnTableGridVasiVinari, Double>("column_capacita"));
            column_giacenzainiziale.setCellValueFactory(new PropertyValueFactory<ColumnTableGridVasiVinari, Double>("column_giacenzainiziale"));
            column_tipoprodotto.setCellValueFactory(new PropertyValueFactory<ColumnTableGridVasiVinari, String>("column_tipoprodotto"));
            // Fills the table before the combo. Its own JSONException is caught by the outer catch
            // and shown as an alert.
            refreshLista();
            //Popolo la lista tipo vaso.
            List<String> tipo = new ArrayList<>();
            // A request is three parallel lists with one entry per statement: the kind ("select"),
            // the SQL text, and a last_ID flag. The null arguments to makeStringJsonDB mean there
            // are no bound parameters.
            List<String> strSQL = new ArrayList<>();
            List<Boolean> last_ID = new ArrayList<>();
            tipo.add("select");
            //Creo la stringa con la quale costruirò l'oggetto JSON
            strSQL.add("SELECT codice,descrizione FROM sian_t_tipo_vaso");
            last_ID.add(false);
            // Packs the lists into the string that follows the "dbInteraction#@" prefix. The reply
            // is a JSON array text with one object per result row.
            String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipo, strSQL, null, null, last_ID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
            // Cleared before refilling, so on an error reply the combo ends up with no items at
            // all, not even the placeholder.
            lista_tipovaso.clear();
            // Any reply containing "#ERR:" is the failure signal used throughout this class. Here
            // a failure is silent and only leaves the combo empty.
            if (!data_select.contains("#ERR:")) {
                // This null entry lets resetta's selectFirst() leave the combo with no type
                // chosen. btnSalva then sees a null selection, turns it into an empty code and
                // reports "Campo Tipo Vaso obbligatorio".
                lista_tipovaso.add(null);
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                // A malformed record raises one alert and the loop moves on, so the other types
                // are still added.
                for (int i = 0; i < arrayJson.length(); i++) {
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        lista_tipovaso.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
                    } catch (JSONException ex) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    }

                }
            }
            cmbx_tipovaso.setItems(lista_tipovaso);
            // Watches the field's length and cuts the text back to 30 characters when it grows to
            // that size or beyond.
            editText_codicevaso.lengthProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    // The check fires only when the length grows. The setText inside the listener
                    // fires it again with a shorter length, and this guard stops that second call
                    // from doing anything. Deleting characters never triggers truncation.
                    if (newValue.intValue() > oldValue.intValue()) {
                        //Check if the new character is greater than LIMIT
                        if (editText_codicevaso.getText().length() >= 30) {
                            // Example: pasting 32 characters gives a new length of 32, which is at
                            // least 30, so the text becomes its first 30 characters.
                            editText_codicevaso.setText(editText_codicevaso.getText().substring(0, 30));
                        }
                    }
                }
            });
            // Also applies the shared limiter helper to the same field, with 20 as its argument.
            FXMLDocumentController.util.addTextLimiterAll(editText_codicevaso, 20);
            
        } catch (Exception ex) {
            // One alert covers any setup failure. Any step after the failing one does not run.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    @FXML
    public void btnAzzeramento() throws JSONException, IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AzzeramentoVasche.fxml"));
        Parent rootLayout;
        rootLayout = (Parent) loader.load();
        Scene scene = new Scene(rootLayout);
        Stage stage = new Stage();
        // The close-request event is raised when the window is closed from the window system.
        // Closing the stage by code does not raise it, and in that case no refresh happens here.
        EventHandler<WindowEvent> windowCloseHandler = new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                try {
                    refreshLista();
                } catch (JSONException ex) {
                    Logger.getLogger(AnagVasiVinariController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
        stage.setOnCloseRequest(windowCloseHandler);
        stage.setMaximized(false);
        stage.setTitle("AZZERAMENTO");
        stage.setScene(scene);
        // Modality must be set before the stage is first shown. APPLICATION_MODAL blocks input to
        // every other window of the application.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        // Returns only after the window is hidden, so this handler ends after the dialog is gone.
        stage.showAndWait(); 
        
    }
    
    @FXML
    public void btnStampa() throws JSONException {
        try {
            // key and value are paired by index. The four values added below must stay in the same
            // order as these four keys.
            List<String> key = new ArrayList<>();
            List<String> value = new ArrayList<>();
            int tipoStampa = 1;
            int tipoStampa2 = 0;
            String stato_fisico = "";
            String nomeFileJRXML = "";
            key.add("AZIENDA");
            key.add("SOTTO_AZ");
            key.add("ICQRF");
            key.add("COD_COMMITTENTE");
            value.add(FXMLDocumentController.GLOBAL_AZIENDA);
            value.add(FXMLDocumentController.GLOBAL_SOTTOAZZ);
            value.add(FXMLDocumentController.GLOBAL_ICQRF);
            value.add(FXMLDocumentController.GLOBAL_CODCOMM);
            nomeFileJRXML = "ana_vasi_vinari.jrxml";
            // tipoStampa 1 is passed through to JSONjr together with the template name and the
            // parameter pairs.
            String resp = jasperReport.JSONjr(nomeFileJRXML, key, value, tipoStampa);
            // The server's reply is used directly as the name of the file to fetch.
            String nomeFile = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "JasperReport#@" + resp);
            FXMLDocumentController.util.downloadFileTemp(nomeFile);
        } catch (IOException ex) {
            Logger.getLogger(AnagVasiVinariController.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    private String selectStampeVasi() {
        // Builds a listing of code, description, capacity and type description for the current
        // azienda, sotto_az, icqrf and cod_committente. The LEFT JOIN keeps rows whose type code
        // has no match, giving a null tipo_vaso for them.
        String ret = "SELECT a.codice_vaso,a.descr_vaso,a.capacita,b.DESCRIZIONE AS tipo_vaso "
                + "FROM gen_vasi_vinari_ana AS a "
                + "LEFT JOIN  sian_t_tipo_vaso AS b ON a.tipo_vaso=b.CODICE "
                + "WHERE azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                + "AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                + "AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' "
                + "AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'";
        return ret;
    }

    @FXML
    public void btnElimina() throws JSONException {
        ColumnTableGridVasiVinari item = table_vaso.getSelectionModel().getSelectedItem();
        // No selection maps to 0, which leads to the information toast instead of a query.
        int selected = item == null ? 0 : item.getColumn_id();
        if (selected <= 0) {
            FXMLDocumentController.toast.startToast("Selezionare prima un vaso vinario.", "INFORMAZIONE", "INFORMAZIONE");
        } else {
            List<String> tipo = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<Boolean> last_ID = new ArrayList<>();
            tipo.add("select");
            //Verifico che ci siano vini
            strSQL.add("SELECT COUNT(id) AS giacenza FROM gen_vasi_vinari_mov WHERE id_vaso=" + selected);
            last_ID.add(false);
            Double giainizi = 0d;
            String str = FXMLDocumentController.util.makeStringJsonDB("ON", tipo, strSQL, null, null, last_ID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                // COUNT returns a single row, so the loop reads one value into giainizi.
                for (int i = 0; i < arrayJson.length(); i++) {
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        giainizi = rec.getDouble("giacenza");
                        if (giainizi == null) {
                            giainizi = 0d;
                        }
                    } catch (JSONException ex) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    }
                }
                // Only a count of 0 reaches the confirmation dialog. Any other count shows the
                // "impossibile cancellare" alert.
                if (giainizi <= 0) {
                    TextInputDialog dialog = new TextInputDialog("");
                    dialog.setTitle("SICUREZZA");
                    dialog.setHeaderText("Confermare cancellazione tipo vino.\n Confermi la cancellazione del Tipo Vino ?");
                    dialog.setContentText("Password:");
                    // The Optional is empty when the dialog is cancelled. Cancelling, or typing
                    // anything other than the word checked below after trimming, ends the method
                    // with no message.
                    Optional<String> result = dialog.showAndWait();
                    if (result.isPresent() && result.get().trim().equals("PROCEDI")) {
                        tipo = new ArrayList<>();
                        strSQL = new ArrayList<>();
                        last_ID = new ArrayList<>();
                        tipo.add("delete");
                        // Deletes by id alone. The scope was already implied when the table rows
                        // were loaded.
                        strSQL.add("DELETE FROM gen_vasi_vinari_ana WHERE id=" + selected);
                        last_ID.add(false);
                        str = FXMLDocumentController.util.makeStringJsonDB("ON", tipo, strSQL, null, null, last_ID, null);
                        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
                        if (!data_select.contains("#ERR:")) {
                            refreshLista();
                            // refreshLista already set the same list on the table; setting it
                            // again here does not change the items.
                            table_vaso.setItems(lista_tablegridvaso);
                            editText_capacita.setText("");
                            editText_codicevaso.setText("");
                            editText_descrizione.setText("");
                            editText_tipoprodotto.setText("");
                            editText_capacita.setEditable(true);
                            editText_codicevaso.setEditable(true);
                            // Selects the null placeholder, which leaves no type chosen.
                            cmbx_tipovaso.getSelectionModel().selectFirst();
                            id_selected = 0;
                            flag_modifica = false;
                            chk_gruppo.setDisable(false);
                            FXMLDocumentController.toast.startToast("Vaso Vinario cancellato", "SUCCESSO", "SUCCESSO");
                        }

                    }
                } else {
                    // Reached when at least one movement row exists for this id.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Vaso con giacenza, impossibile cancellare.");
                }

            } else {
                // Shows the raw server reply when the count query fails.
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }

        }
    }

    @FXML
    public void btnNuovo() throws JSONException {
        resetta();
    }

    /**
     * Returns the form to insert mode. Fields are cleared, the code and capacity fields become
     * editable, the placeholder type is selected and the group box is unchecked and enabled.
     * flag_modifica false and id_selected 0 make the next btnSalva insert.
     */
    private void resetta() {
        editText_capacita.setText("");
        editText_codicevaso.setText("");
        editText_descrizione.setText("");
        editText_tipoprodotto.setText("");
        editText_capacita.setEditable(true);
        editText_codicevaso.setEditable(true);
        cmbx_tipovaso.getSelectionModel().selectFirst();
        flag_modifica = false;
        chk_gruppo.setSelected(false);
        chk_gruppo.setDisable(false);
        id_selected = 0;
    }

    @FXML
    public void btnModifica() throws JSONException {
        ColumnTableGridVasiVinari item = table_vaso.getSelectionModel().getSelectedItem();
        int selected = item == null ? 0 : item.getColumn_id();
        if (selected <= 0) {
            FXMLDocumentController.toast.startToast("Selezionare prima un vaso vinario.", "INFORMAZIONE", "INFORMAZIONE");
        } else {
            flag_modifica = true;
            // The group box is locked because the UPDATE in btnSalva does not write flg_gruppo.
            chk_gruppo.setDisable(true);
            id_selected = table_vaso.getSelectionModel().getSelectedItem().getColumn_id();
            // The code stays editable only when the row's stock value is 0 or negative. Example: a
            // value of 250.0 makes the code field read-only, while capacity and description stay
            // editable.
            if (table_vaso.getSelectionModel().getSelectedItem().getColumn_giacenzainiziale() > 0d) {
                editText_codicevaso.setEditable(false);
            } else {
                editText_codicevaso.setEditable(true);
            }

            // Concatenating the Double with "" gives its Java text form, e.g. 1000.0 shown as
            // "1000.0".
            editText_capacita.setText(table_vaso.getSelectionModel().getSelectedItem().getColumn_capacita() + "");
            editText_codicevaso.setText(table_vaso.getSelectionModel().getSelectedItem().getColumn_codicevaso());
            editText_descrizione.setText(table_vaso.getSelectionModel().getSelectedItem().getColumn_descrizione());
            editText_tipoprodotto.setText(table_vaso.getSelectionModel().getSelectedItem().getColumn_tipoprodotto());
            // The table keeps the type's description, not its code, so the code is looked up again
            // by description below.
            String t = table_vaso.getSelectionModel().getSelectedItem().getColumn_tipovaso();
            List<String> tipo = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<Boolean> last_ID = new ArrayList<>();
            tipo.add("select");
            //Creo la stringa con la quale costruirò l'oggetto JSON
            strSQL.add("SELECT codice,descrizione FROM sian_t_tipo_vaso WHERE descrizione='" + t + "'");
            last_ID.add(false);
            String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipo, strSQL, null, null, last_ID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJsons = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int ie = 0; ie < arrayJsons.length(); ie++) {
                    try {
                        JSONObject recs = arrayJsons.getJSONObject(ie);
                        cmbx_tipovaso.getSelectionModel().select(new CodiceDescrizione(recs.getString("codice"), recs.getString("descrizione")));
                    } catch (JSONException ex) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    }

                }
            }
            tipo = new ArrayList<>();
            strSQL = new ArrayList<>();
            last_ID = new ArrayList<>();
            tipo.add("select");
            // IFNULL turns null flags into 0 so getInt can read them. Only flg_gruppo is used to
            // set the checkbox.
            strSQL.add("SELECT IFNULL(flg_no_invio_sian,0) AS flg_no_invio_sian,IFNULL(flg_gruppo,0) AS flg_gruppo FROM gen_vasi_vinari_ana WHERE id=" + id_selected);
            last_ID.add(false);
            str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipo, strSQL, null, null, last_ID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJsons = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int ie = 0; ie < arrayJsons.length(); ie++) {
                    JSONObject recs = arrayJsons.getJSONObject(ie);
                    recs.getInt("flg_no_invio_sian");
                    int gruppo = recs.getInt("flg_gruppo");
                    // A value of 1 checks the box; any other value unchecks it.
                    if (gruppo == 1) {
                        chk_gruppo.setSelected(true);
                    } else {
                        chk_gruppo.setSelected(false);
                    }
                }
            } else {
                // On an error reply the form keeps the values already copied and flag_modifica
                // stays true.
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
        }
    }
    
    @FXML
    public void btnDuplica() throws JSONException {
        // An index of -1 means nothing is selected, and the method then does nothing.
        int id_remove = table_vaso.getSelectionModel().getSelectedIndex();
        if (id_remove != -1) {
            flag_modifica = false;
            id_selected = table_vaso.getSelectionModel().getSelectedItem().getColumn_id();
            editText_capacita.setEditable(true);
            editText_codicevaso.setEditable(true);
            editText_capacita.setText(table_vaso.getSelectionModel().getSelectedItem().getColumn_capacita() + "");
            editText_codicevaso.setText(table_vaso.getSelectionModel().getSelectedItem().getColumn_codicevaso());
            editText_descrizione.setText(table_vaso.getSelectionModel().getSelectedItem().getColumn_descrizione());
            // Unlike btnModifica, the product text is left empty for the copy.
            editText_tipoprodotto.setText("");
            String t = table_vaso.getSelectionModel().getSelectedItem().getColumn_tipovaso();
            List<String> tipo = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<Boolean> last_ID = new ArrayList<>();
            tipo.add("select");
            //Creo la stringa con la quale costruirò l'oggetto JSON
            strSQL.add("SELECT codice,descrizione FROM sian_t_tipo_vaso WHERE descrizione='" + t + "'");
            last_ID.add(false);
            String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipo, strSQL, null, null, last_ID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJsons = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int ie = 0; ie < arrayJsons.length(); ie++) {
                    try {
                        JSONObject recs = arrayJsons.getJSONObject(ie);
                        cmbx_tipovaso.getSelectionModel().select(new CodiceDescrizione(recs.getString("codice"), recs.getString("descrizione")));
                    } catch (JSONException ex) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    }

                }
            }
            // The copy starts as a non-group row whatever the source row's flag was.
            chk_gruppo.setSelected(false);
        }
    }

    @FXML
    public void btnSalva() throws JSONException, IOException, FileNotFoundException, URISyntaxException {
        String capacita = editText_capacita.getText().trim();
        // The code is trimmed and upper-cased, so " v01 " is checked and stored as "V01".
        String codicevaso = editText_codicevaso.getText().trim().toUpperCase();
        String descrizione = editText_descrizione.getText().trim();
        // Always 0 here, so every insert stores flg_no_invio_sian as 0.
        int no_invio_sian = 0;
        int gruppo = 0;
        if (chk_gruppo.isSelected()) {
            gruppo = 1;
        }
        // The cast matches the combo's item type. The null placeholder leaves tipovaso as "",
        // which fails the type check below.
        CodiceDescrizione obs = (CodiceDescrizione) cmbx_tipovaso.getSelectionModel().getSelectedItem();
        String tipovaso = "";
        if (obs != null) {
            tipovaso = obs.getCodice();
        }
        if (!capacita.equals("")) {
            if (!codicevaso.equals("")) {
                if (!tipovaso.equals("")) {
                    if (!descrizione.equals("")) {
                        if (!flag_modifica) {
                            List<String> tipo = new ArrayList<>();
                            List<String> strSQL = new ArrayList<>();
                            List<Boolean> last_ID = new ArrayList<>();
                            last_ID.add(false);
                            tipo.add("select");
                            int count = 0;
                            //Verifico che non ci sia già il codice inserito
                            strSQL.add("SELECT "
                                    + "COUNT(id) AS count "
                                    + "FROM gen_vasi_vinari_ana "
                                    + "WHERE codice_vaso='" + codicevaso.replace("\\", "\\\\").replace("'", "''") + "' AND "
                                    + "azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                                    + "AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                                    + "AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' "
                                    + "ORDER BY id DESC "
                            );
                            String str = FXMLDocumentController.util.makeStringJsonDB("ON", tipo, strSQL, null, null, last_ID, null);
                            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
                            if (!data_select.contains("#ERR:")) {
                                JSONArray arrayJsons = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                // COUNT yields one row, so count holds that single value.
                                for (int ie = 0; ie < arrayJsons.length(); ie++) {
                                    try {
                                        JSONObject recs = arrayJsons.getJSONObject(ie);
                                        count = recs.getInt("count");
                                    } catch (JSONException ex) {
                                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    }

                                }
                                // Only a count of 0 leads to the INSERT; any existing row with
                                // this code gives the error toast instead.
                                if (count <= 0) {
                                    tipo = new ArrayList<>();
                                    strSQL = new ArrayList<>();
                                    // One statement with ten bound values. tipo_ins[0][k] is the
                                    // type tag and valore[0][k] the text for the k-th "?".
                                    // lenghtBidimensionalArray records the width of 10, and all
                                    // three must stay aligned with the column list below.
                                    String[][] tipo_ins = new String[1][10];
                                    String[][] valore = new String[1][10];
                                    last_ID = new ArrayList<>();
                                    List<Integer> lenghtBidimensionalArray = new ArrayList<>();
                                    lenghtBidimensionalArray.add(10);
                                    last_ID.add(false);
                                    tipo_ins[0][0] = "string";
                                    tipo_ins[0][1] = "string";
                                    tipo_ins[0][2] = "string";
                                    tipo_ins[0][3] = "string";
                                    tipo_ins[0][4] = "string";
                                    tipo_ins[0][5] = "double";
                                    tipo_ins[0][6] = "string";
                                    tipo_ins[0][7] = "string";
                                    tipo_ins[0][8] = "int";
                                    tipo_ins[0][9] = "int";
                                    valore[0][0] = FXMLDocumentController.GLOBAL_AZIENDA;
                                    valore[0][1] = FXMLDocumentController.GLOBAL_SOTTOAZZ;
                                    valore[0][2] = codicevaso;
                                    valore[0][3] = tipovaso;
                                    valore[0][4] = descrizione;
                                    // Capacity is passed as the user's text with a "double" tag.
                                    // Any conversion happens on the server side, not here.
                                    valore[0][5] = capacita;
                                    valore[0][6] = FXMLDocumentController.GLOBAL_ICQRF;
                                    valore[0][7] = FXMLDocumentController.GLOBAL_CODCOMM;
                                    valore[0][8] = no_invio_sian + "";
                                    valore[0][9] = gruppo + "";
                                    tipo.add("insert");
                                    // Column order here matches indexes 0 to 9 of valore and
                                    // tipo_ins.
                                    strSQL.add("INSERT INTO gen_vasi_vinari_ana (azienda,sotto_az,codice_vaso,tipo_vaso,descr_vaso,capacita,icqrf,cod_committente,flg_no_invio_sian,flg_gruppo)"
                                            + "VALUES(?,?,?,?,?,?,?,?,?,?)");
                                    str = FXMLDocumentController.util.makeStringJsonDB("ON", tipo, strSQL, tipo_ins, valore, last_ID, lenghtBidimensionalArray);
                                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
                                    if (!data_select.contains("#ERR:")) {
                                        // The form is cleared first so the new row is not left
                                        // loaded for editing, then the table is reloaded.
                                        resetta();
                                        refreshLista();
                                        FXMLDocumentController.toast.startToast("Vaso Vinario inserito", "SUCCESSO", "SUCCESSO");
                                    } else {
                                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "ATTENZIONE!\n" + data_select);
                                    }
                                } else {
                                    FXMLDocumentController.toast.startToast("Codice Vaso già inserito.", "ERRORE", "ERRORE");
                                }
                            } else {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "ATTENZIONE!\n" + data_select);
                            }
                        } else {
                            //MODIFICO
                            HashMap lis = FXMLDocumentController.util.getParameters();
                            boolean GESTIONE_VASCHE = (Boolean) lis.get("GESTIONE_VASCHE");
                            List<String> tipo = new ArrayList<>();
                            List<String> strSQL = new ArrayList<>();
                            List<Boolean> last_ID = new ArrayList<>();
                            //SE GESTIONE VASCHE
                            if (GESTIONE_VASCHE) {
                                // The filter passed in restricts the stock query to the edited id.
                                // With several rows returned, the last one read sets giacenza.
                                JSONArray array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id_selected + "  GROUP BY id ");
                                double giacenza = 0d;
                                for (int j = 0; j < array.length(); j++) {
                                    JSONObject recde = array.getJSONObject(j);
                                    recde.getInt("id");
                                    // The raw stock value is divided by 100 and then rounded to
                                    // three decimals. Example: 150000 becomes 1500.0.
                                    double ert = recde.getDouble("giacenza") / 100;
                                    giacenza = FXMLDocumentController.util.MyMathRound(ert, 3);
                                }
                                //la capacità non può scendere sotto il valore di giacenza.
                                double capacitaNum;
                                try {
                                    // Capacity is parsed only in this mode. Without
                                    // GESTIONE_VASCHE, the text goes to the UPDATE unparsed.
                                    capacitaNum = Double.parseDouble(capacita);
                                } catch (NumberFormatException ex) {
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Campo Capacità Vaso non valido");
                                    return;
                                }
                                // Capacity may equal the stock but not fall below it. Example:
                                // stock 1500.0 with capacity "1000" is refused, while capacity
                                // "1500" passes.
                                if (giacenza > capacitaNum) {
                                    FXMLDocumentController.toast.startToast("Fare prima delle operazioni di \n svuotamento per ridurre la capacità del vaso.", "ERRORE", "ERRORE");
                                    return;
                                }
                                //solo se non presenti verso sian controllo se ci sono operazioni inviate al SIAN
                                boolean res = false;
                                tipo.add("select");
                                // Lists the operations linked to this id through c_movimenti and
                                // gen_vasi_vinari_mov. The IF turns the zero date into NULL, so an
                                // operation not yet marked as sent reads as empty.
                                strSQL.add("SELECT "
                                        + "IF(a.invio_sian_data='0000-00-00',null,a.invio_sian_data) AS invio_sian_data "
                                        + "FROM c_operazioni AS a "
                                        + "LEFT JOIN c_movimenti AS b ON a.id=b.id_oper "
                                        + "LEFT JOIN gen_vasi_vinari_mov AS f ON b.id=f.id_mov "
                                        + "WHERE f.id_vaso=" + id_selected + " "
                                        + "GROUP BY a.id ");
                                last_ID.add(false);
                                String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipo, strSQL, null, null, last_ID, null);
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
                                if (!data_select.contains("#ERR:")) {
                                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    for (int i = 0; i < arrayJson.length(); i++) {
                                        JSONObject obg = arrayJson.getJSONObject(i);
                                        // A textual "null" becomes "", so a single operation
                                        // without an invio_sian_data value sets res and blocks the
                                        // update.
                                        String ret = obg.getString("invio_sian_data").replace("null", "");
                                        if (ret.equals("")) {
                                            res = true;
                                        }
                                    }
                                } else {
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "ATTENZIONE!\n" + data_select);
                                    return;
                                }
                                // When every linked operation has a date, or none exist, control
                                // falls through to the UPDATE below.
                                if (!res) {//se non ci sono operazioni senza inviato al SIAN effettuo la modifica.
                                } else {
                                    FXMLDocumentController.toast.startToast("Inviare prima al SIAN tutte le relative\n operazioni per questo vaso.", "ERRORE", "ERRORE");
                                    return;
                                }
                            }
                            tipo = new ArrayList<>();
                            strSQL = new ArrayList<>();
                            last_ID = new ArrayList<>();
                            // Nine bound values in placeholder order: four SET values, then id
                            // (tagged int), then the four scope values.
                            String[][] tipo_upd = new String[1][9];
                            String[][] valore_upd = new String[1][9];
                            List<Integer> lenghtBidimensionalArray = new ArrayList<>();
                            lenghtBidimensionalArray.add(9);
                            tipo_upd[0][0] = "string";
                            tipo_upd[0][1] = "string";
                            tipo_upd[0][2] = "string";
                            tipo_upd[0][3] = "double";
                            tipo_upd[0][4] = "int";
                            tipo_upd[0][5] = "string";
                            tipo_upd[0][6] = "string";
                            tipo_upd[0][7] = "string";
                            tipo_upd[0][8] = "string";
                            valore_upd[0][0] = codicevaso;
                            valore_upd[0][1] = tipovaso;
                            valore_upd[0][2] = descrizione;
                            valore_upd[0][3] = capacita;
                            valore_upd[0][4] = id_selected + "";
                            valore_upd[0][5] = FXMLDocumentController.GLOBAL_AZIENDA;
                            valore_upd[0][6] = FXMLDocumentController.GLOBAL_SOTTOAZZ;
                            valore_upd[0][7] = FXMLDocumentController.GLOBAL_ICQRF;
                            valore_upd[0][8] = FXMLDocumentController.GLOBAL_CODCOMM;
                            tipo.add("update");
                            // Only code, type, description and capacity change. flg_gruppo and
                            // flg_no_invio_sian keep their stored values.
                            strSQL.add("UPDATE gen_vasi_vinari_ana "
                                    + "SET codice_vaso=?,"
                                    + "tipo_vaso=?,"
                                    + "descr_vaso=?,"
                                    + "capacita=? "
                                    + " WHERE id=? "
                                    + "AND azienda=? "
                                    + "AND sotto_az=? "
                                    + "AND ICQRF=? "
                                    + "AND cod_committente=? "
                            );
                            last_ID.add(false);
                            String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipo, strSQL, tipo_upd, valore_upd, last_ID, lenghtBidimensionalArray);
                            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
                            if (!data_select.contains("#ERR:")) {
                                // Reloads before resetta, so the table shows the change while the
                                // form returns to insert mode.
                                refreshLista();
                                resetta();
                                FXMLDocumentController.toast.startToast("Salvataggio avvenuto con successo.", "SUCCESSO", "SUCCESSO");
                            } else {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "ATTENZIONE!\n" + data_select);
                            }
                        }
                    } else {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Campo Descizione obbligatorio");
                    }
                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Campo Tipo Vaso obbligatorio");
                }
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Campo Codice Vaso obbligatorio");
            }
        } else {
            // The empty-field checks report capacity first, then code, type and description, as
            // the nesting above shows.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Campo Capacità Vaso obbligatorio");
        }

    }

    /**
     * Reloads lista_tablegridvaso from one UNION query and sets it on table_vaso. On an error
     * reply the list is left untouched and nothing is shown. A single id can appear on several
     * rows, one per wine type code with its own summed stock.
     */
    private void refreshLista() throws JSONException {
        //Carico la lista.
        List<String> tipo = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Boolean> last_ID = new ArrayList<>();
        tipo.add("select");
        //Creo la stringa con la quale costruirò l'oggetto JSON
        strSQL.add("SELECT icqrf, "
                + "cod_committente, "
                + "azienda, "
                + "sotto_az, "
                + "id, "
                + "codice_vaso, "
                + "descr_vaso, "
                + "tipo_vaso, "
                + "capacita, "
                + "cod_tipo_vino, "
                + "giacenza "
                + "FROM ( "
                + "SELECT a.icqrf AS icqrf, "
                + "b.cod_committente AS cod_committente, "
                + "a.azienda AS azienda, "
                + "a.sotto_az AS sotto_az, "
                + "a.id AS id, "
                + "a.codice_vaso AS codice_vaso, "
                + "a.descr_vaso AS descr_vaso, "
                + "d.DESCRIZIONE AS tipo_vaso, "
                + "a.capacita AS capacita, "
                + "c.codice AS cod_tipo_vino, "
                + "SUM(b.qta_mov) AS giacenza "
                + "FROM gen_vasi_vinari_ana AS a "
                + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id = b.id_vaso AND a.azienda = b.azienda AND a.sotto_az = b.sotto_az AND a.icqrf = b.icqrf "
                + "LEFT JOIN gen_tipo_vino_ana AS c ON b.cod_tipo_vino = c.codice AND b.azienda = c.azienda AND b.sotto_az = c.sotto_az AND b.icqrf = c.icqrf AND b.cod_committente = c.cod_committente "
                + "LEFT JOIN sian_t_tipo_vaso AS d ON a.tipo_vaso = d.CODICE "
                + " WHERE a.codice_vaso<>'@VASOWBS@' AND b.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND b.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND b.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND b.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' "
                + "GROUP BY a.codice_vaso, c.codice "
                + "ORDER BY a.codice_vaso "
                + ") AS a "
                + "WHERE GIACENZA <> 0 OR ID NOT IN "
                + "("
                + "SELECT id FROM "
                + "( "
                + "SELECT a.icqrf AS icqrf, b.cod_committente AS cod_committente, a.azienda AS azienda, a.sotto_az AS sotto_az, a.id AS id, a.codice_vaso AS codice_vaso, a.descr_vaso AS descr_vaso, "
                + "d.DESCRIZIONE AS tipo_vaso, a.capacita AS capacita, c.codice AS cod_tipo_vino, SUM(b.qta_mov) AS giacenza "
                + "FROM gen_vasi_vinari_ana AS a "
                + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id = b.id_vaso AND a.azienda = b.azienda AND a.sotto_az = b.sotto_az AND a.icqrf = b.icqrf "
                + "LEFT JOIN gen_tipo_vino_ana AS c ON b.cod_tipo_vino = c.codice AND b.azienda = c.azienda AND b.sotto_az = c.sotto_az AND b.icqrf = c.icqrf AND b.cod_committente = c.cod_committente "
                + "LEFT JOIN sian_t_tipo_vaso AS d ON a.tipo_vaso = d.CODICE "
                + " WHERE a.codice_vaso<>'@VASOWBS@' AND b.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND b.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND b.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND b.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' "
                + "GROUP BY a.codice_vaso, c.codice "
                + "ORDER BY a.codice_vaso "
                + ") AS a "
                + "WHERE GIACENZA <> 0) "
                + " "
                + " "
                + "UNION "
                + "SELECT * FROM "
                + "( "
                + "SELECT a.icqrf AS icqrf, b.cod_committente AS cod_committente, a.azienda AS azienda, a.sotto_az AS sotto_az, a.id AS id, a.codice_vaso AS codice_vaso, a.descr_vaso AS descr_vaso, "
                + "d.DESCRIZIONE AS tipo_vaso, a.capacita AS capacita, c.codice AS cod_tipo_vino, SUM(IFNULL(b.qta_mov,0)) AS giacenza "
                + "FROM gen_vasi_vinari_ana AS a "
                + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id = b.id_vaso AND a.azienda = b.azienda AND a.sotto_az = b.sotto_az AND a.icqrf = b.icqrf "
                + "LEFT JOIN gen_tipo_vino_ana AS c ON b.cod_tipo_vino = c.codice AND a.azienda = c.azienda AND a.sotto_az = c.sotto_az AND a.icqrf = c.icqrf AND a.cod_committente = c.cod_committente "
                + "LEFT JOIN sian_t_tipo_vaso AS d ON a.tipo_vaso = d.CODICE "
                + "LEFT JOIN c_movimenti AS e ON b.id_mov = e.id "
                + "WHERE a.codice_vaso<>'@VASOWBS@' AND a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' "
                + "GROUP BY c.codice, a.codice_vaso "
                + "ORDER BY a.codice_vaso "
                + ") AS b "
                + "WHERE b.ID NOT IN ( "
                + "SELECT id_vaso FROM gen_vasi_vinari_mov "
                + ") "
        );

        last_ID.add(false);
        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipo, strSQL, null, null, last_ID, null);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        // On an error reply the method returns without clearing, so the previous rows stay
        // visible.
        if (!data_select.contains("#ERR:")) {
            // Cleared only after a successful reply, right before the rows are rebuilt.
            lista_tablegridvaso.clear();
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    String tipov = rec.getString("tipo_vaso");
                    tipo = new ArrayList<>();
                    strSQL = new ArrayList<>();
                    last_ID = new ArrayList<>();
                    // Stock summed for this code and wine-type group. Rows with no movements get 0
                    // from the second half of the query.
                    Double giainizi = rec.getDouble("giacenza");
                    if (giainizi == null) {
                        giainizi = 0d;
                    }
                    // A missing wine type from the LEFT JOIN can come back as the text "null",
                    // which is shown as empty.
                    String cod_vino = rec.getString("cod_tipo_vino");
                    if (cod_vino.equals("null")) {
                        cod_vino = "";
                    }
                    // One table row per result record. The last two constructor arguments are
                    // always 0 and false.
                    lista_tablegridvaso.add(new ColumnTableGridVasiVinari(rec.getInt("id"), rec.getString("codice_vaso"), tipov, rec.getString("descr_vaso"), rec.getDouble("capacita"), giainizi, cod_vino, 0d, false));
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                }

            }
            // Sets the same list instance that was just refilled.
            table_vaso.setItems(lista_tablegridvaso);
        }
    }
}
