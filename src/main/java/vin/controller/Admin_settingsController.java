/*
 * Shows and edits the admin settings screen: the web desk IP and port, the backup folder, the
 * mdsZAPPER start/stop state and per-company options stored in the gen_ini table. Each read or
 * write is built as SQL inside a JSON string by FXMLDocumentController.util.makeStringJsonDB and
 * sent to the server with sk1Comm as a "dbInteraction#@" request. initialize first inserts any
 * missing default rows, then fills the fields, lists companies taken from database names ending in
 * "_rp", and links company selection to the option list. XCell draws each option row as a checkbox
 * or a radio group, and a change goes through aggiornaOpzione, then refreshListParametri reloads
 * lista_parametri. Replies containing "#ERR:" are shown in an error alert instead of being parsed.
 */
package vin.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXRadioButton;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.controls.JFXToggleButton;

import java.io.File;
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
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Circle;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.util.Callback;

import org.apache.commons.lang3.SystemUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.ColumnTableParametri;

public class Admin_settingsController implements Initializable {

    @FXML
    private Circle rounde_image;
    /**
     * Host pane for the JFXDialog confirmations and for the information alert after a backup.
     */
    @FXML
    private StackPane stack;
    /**
     * Company names, upper case and without the "_rp" suffix; its selected item is the azienda
     * used by every option write.
     */
    @FXML
    private JFXListView<String> listview_aziende;
    @FXML
    private JFXTextField editText_porta;
    @FXML
    private JFXTextField editText_ip;
    /**
     * Shows the backup folder as read from or chosen for the PATHBACKUP row.
     */
    @FXML
    private JFXTextField lbl_path;
    /**
     * Per-company option rows rendered through XCell; its items are always the lista_parametri
     * instance set in initialize.
     */
    @FXML
    private JFXListView<ColumnTableParametri> listview_parametri;

    /**
     * Replaced by a new list from getListAziende on each refresh, which is why the list view is
     * given it again with setItems every time.
     */
    ObservableList<String> lista_aziende = FXCollections.observableArrayList();
    /**
     * Never reassigned, only cleared and refilled, so changes to it show up in listview_parametri
     * without another setItems call.
     */
    ObservableList<ColumnTableParametri> lista_parametri = FXCollections.observableArrayList();
    /**
     * Reflects the mdsZAPPER state: set from the STATUS reply at start-up and read on each click
     * to choose START or STOP.
     */
    @FXML
    private JFXToggleButton toogleShaker;

    @FXML
    void btnRefreshAziendeAction(ActionEvent event) {
        // Clearing the selection first makes the selection listener see null, which it ignores, so
        // no option query runs for a stale company.
        listview_aziende.getSelectionModel().clearSelection();
        lista_aziende = getListAziende();
        listview_aziende.setItems(lista_aziende);
        lista_parametri.clear();
    }

    @FXML
    void btnBackUpAction(ActionEvent event) {
        try {
            String res = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dumpDB");
            // This branch looks for "#ERR" without the colon used by the other checks, so any
            // reply containing "#ERR" counts as a failure.
            if (!res.contains("#ERR")) {
                FXMLDocumentController.util.alertWindow(stack, "Backup eseguito\nVerificare nella cartella sul server 'wbs/backup' il file 'v01dump_[data_ora].sql", "ATTENZIONE", "information");
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res);
            }
        } catch (Exception ex) {
            // An exception here is only printed to standard output; no alert is shown.
            System.out.println(ex.toString());
        }
    }

    @FXML
    void btnsalvaAction(ActionEvent event) throws JSONException {
        // Both values are trimmed and escaped but not otherwise checked, so an empty or
        // non-numeric port is stored as typed.
        String ip = editText_ip.getText().trim();
        String porta = editText_porta.getText().trim();

        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;

        lastID.add(false);
        tipoSQL.add("update");
        // The IP and port are two update statements in the same lists; lastID and tipoSQL need one
        // entry per statement, in the same order as strSQL.
        strSQL.add("UPDATE gen_ini SET valore='" + escapeSqlValue(ip) + "' WHERE   codice='IPWEBDESK' ");

        lastID.add(false);
        tipoSQL.add("update");
        strSQL.add("UPDATE gen_ini SET valore='" + escapeSqlValue(porta) + "' WHERE   codice='PORTAWEBDESK' ");

        // The "ON" flag is used by every write in this class, while all reads pass "OFF".
        String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction" + "#@" + strJson);
        if (data_select.contains("#ERR:")) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        } else {
            FXMLDocumentController.toast.startToast("Salvataggio avvenuto con successo", "SUCCESSO", "SUCCESSO");
        }

        // Re-reading from the database shows what was actually stored; note it also clears
        // lista_parametri when the reply has rows.
        refreshListParametriPortaIP();

    }

    @FXML
    void toogleMexalShakerAction(ActionEvent event) {
        try {
            // isSelected already holds the state after the click, so a click that turns it on
            // sends START.
            boolean dd = toogleShaker.isSelected();
            if (dd == false) {

                String shakeron = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER" + "#@STOP");
                if (shakeron.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", shakeron);
                }

            } else {
                String shakeron = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER" + "#@START");
                if (shakeron.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", shakeron);
                }
            }
        } catch (Exception e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }

    }

    @FXML
    void btnCercaPercorso(ActionEvent event) throws JSONException {

        boolean isLinux = SystemUtils.IS_OS_LINUX;
        boolean isWindows = SystemUtils.IS_OS_WINDOWS;

        String br = "";
        if (isLinux == true) {
            br = "/";
        } else {
            br = "\\";
        }

        DirectoryChooser directoryChooser = new DirectoryChooser();
        // The dialog's owner window is taken from editText_ip's scene; showDialog returns null
        // when the user cancels, and then nothing changes.
        File selectedDirectory = directoryChooser.showDialog(editText_ip.getScene().getWindow());
        if (selectedDirectory != null) {
            // The text field shows the raw path, while the value written to the database is
            // escaped; for example C:\bk is sent as C:\\bk.
            lbl_path.setText(selectedDirectory.getAbsolutePath());

            List<String> tipoSQL = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
            String str = "";
            String data_select = "";
            String[][] tipo_ins = null;
            String[][] valore = null;

            String path = escapeSqlValue(selectedDirectory.getAbsolutePath());

            lastID.add(false);
            tipoSQL.add("update");
            strSQL.add("UPDATE gen_ini SET valore='" + path + "' WHERE   codice='PATHBACKUP' ");

            String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction" + "#@" + strJson);
            if (data_select.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        try {
            // The image is loaded from the classpath; ImagePattern fills the round Circle with it.
            Image im = new Image("/vin/images/settings-tree.png");
            rounde_image.setFill(new ImagePattern(im));

            List<String> tipoSQL = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
            String str = "";
            String data_select = "";
            String[][] tipo_ins = null;
            String[][] valore = null;

            tipoSQL = new ArrayList<>();
            strSQL = new ArrayList<>();

            lastID = new ArrayList<>();
            lastID.add(false);
            // Each of the three keys follows the same pattern: select, and if the result array is
            // empty, insert a default row with empty azienda and sotto_az.
            strSQL.add("SELECT valore FROM gen_ini WHERE  codice='IPWEBDESK'");
            tipoSQL.add("select");
            String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction" + "#@" + strJson);

            if (!data_select.contains("#ERR:")) {
                Double saldo = 0.0;
                JSONObject strJsonObject = null;

                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                // When the row exists its content is not used here; the loop only walks the array,
                // and the value is loaded later by refreshListParametriPortaIP.
                if (arrayo.length() > 0) {
                    for (int k = 0; k < arrayo.length(); k++) {
                        JSONObject obj = arrayo.getJSONObject(k);

                    }
                } else {
                    // Lists are rebuilt because the insert is a separate request with its own
                    // statement, type and lastID entries.
                    strSQL = new ArrayList<>();
                    tipoSQL = new ArrayList<>();
                    lastID = new ArrayList<>();
                    lastID.add(false);
                    tipoSQL.add("insert");
                    lenghtBidimensionalArray.add(4);
                    // The insert uses four placeholders, so lenghtBidimensionalArray holds 4 and
                    // tipo_ins/valore are 1 by 4, one row of four "string" values in column order.
                    strSQL.add("INSERT INTO gen_ini (codice,valore,azienda,sotto_az) VALUES (?,?,?,?)");
                    tipo_ins = new String[1][4];
                    valore = new String[1][4];
                    tipo_ins[0][0] = "string";
                    tipo_ins[0][1] = "string";
                    tipo_ins[0][2] = "string";
                    tipo_ins[0][3] = "string";
                    valore[0][0] = "IPWEBDESK";
                    // Default IP for a new installation is "localhost".
                    valore[0][1] = "localhost";
                    valore[0][2] = "";
                    valore[0][3] = "";

                    strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction" + "#@" + strJson);
                    if (data_select.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    }
                }
            }

            tipoSQL = new ArrayList<>();
            strSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            strSQL.add("SELECT valore FROM gen_ini WHERE  codice='PORTAWEBDESK'");
            tipoSQL.add("select");
            strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction" + "#@" + strJson);

            if (!data_select.contains("#ERR:")) {
                Double saldo = 0.0;
                JSONObject strJsonObject = null;

                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                if (arrayo.length() > 0) {
                    for (int k = 0; k < arrayo.length(); k++) {
                        JSONObject obj = arrayo.getJSONObject(k);

                    }
                } else {
                    strSQL = new ArrayList<>();
                    tipoSQL = new ArrayList<>();
                    lastID = new ArrayList<>();
                    lastID.add(false);
                    tipoSQL.add("insert");
                    // lenghtBidimensionalArray is not rebuilt between blocks, so if an earlier
                    // insert ran it still holds that 4 as well, for example [4, 4] when both IP
                    // and port rows were missing.
                    lenghtBidimensionalArray.add(4);
                    strSQL.add("INSERT INTO gen_ini (codice,valore,azienda,sotto_az) VALUES (?,?,?,?)");
                    tipo_ins = new String[1][4];
                    valore = new String[1][4];
                    tipo_ins[0][0] = "string";
                    tipo_ins[0][1] = "string";
                    tipo_ins[0][2] = "string";
                    tipo_ins[0][3] = "string";
                    valore[0][0] = "PORTAWEBDESK";
                    // Default web desk port is "9004", stored as text like every gen_ini value.
                    valore[0][1] = "9004";
                    valore[0][2] = "";
                    valore[0][3] = "";

                    strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction" + "#@" + strJson);
                    if (data_select.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    }
                }
            }

            tipoSQL = new ArrayList<>();
            strSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            strSQL.add("SELECT valore FROM gen_ini WHERE  codice='PATHBACKUP'");
            tipoSQL.add("select");
            strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction" + "#@" + strJson);

            if (!data_select.contains("#ERR:")) {
                Double saldo = 0.0;
                JSONObject strJsonObject = null;

                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                if (arrayo.length() > 0) {
                    for (int k = 0; k < arrayo.length(); k++) {
                        JSONObject obj = arrayo.getJSONObject(k);

                    }
                } else {
                    strSQL = new ArrayList<>();
                    tipoSQL = new ArrayList<>();
                    lastID = new ArrayList<>();
                    lastID.add(false);
                    tipoSQL.add("insert");
                    lenghtBidimensionalArray.add(4);
                    strSQL.add("INSERT INTO gen_ini (codice,valore,azienda,sotto_az) VALUES (?,?,?,?)");
                    tipo_ins = new String[1][4];
                    valore = new String[1][4];
                    tipo_ins[0][0] = "string";
                    tipo_ins[0][1] = "string";
                    tipo_ins[0][2] = "string";
                    tipo_ins[0][3] = "string";
                    valore[0][0] = "PATHBACKUP";
                    // The backup path starts empty until the user picks a folder with
                    // btnCercaPercorso.
                    valore[0][1] = "";
                    valore[0][2] = "";
                    valore[0][3] = "";

                    strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction" + "#@" + strJson);
                    if (data_select.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    }
                }
            }

            // The zapper status request runs on its own thread so a slow server does not block
            // building the screen.
            Task task = new Task<Void>() {
                @Override
                public Void call() {
                    String shakeron = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER" + "#@STATUS");
                    // The toggle may only be changed on the JavaFX application thread, so the
                    // result is handed back through Platform.runLater.
                    Platform.runLater(() -> {
                        // Only the exact reply "STARTED" turns the toggle on; any other reply,
                        // including an error, leaves it off.
                        if (shakeron.equals("STARTED")) {
                            toogleShaker.setSelected(true);
                        } else {
                            toogleShaker.setSelected(false);
                        }
                    });
                    return null;
                }
            };
            Thread th = new Thread(task);
            th.start();

            lista_aziende = getListAziende();

            listview_aziende.setItems(lista_aziende);
            listview_parametri.setItems(lista_parametri);

            // Picking a company loads its options; a null value comes from clearing the selection
            // and is skipped.
            listview_aziende.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                if (newValue != null) {
                    try {
                        // The name is upper-cased before querying, so the azienda stored in
                        // gen_ini must match in upper case.
                        refreshListParametri(newValue.toUpperCase());
                    } catch (Exception ex) {
                        Logger.getLogger(Admin_profiloController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });

            // Every option row is drawn by XCell instead of the default text cell.
            listview_parametri.setCellFactory(new Callback<ListView<ColumnTableParametri>, ListCell<ColumnTableParametri>>() {
                @Override
                public ListCell<ColumnTableParametri> call(ListView<ColumnTableParametri> param) {
                    return new XCell();
                }
            });

            refreshListParametriPortaIP();
        } catch (JSONException ex) {
            Logger.getLogger(Admin_settingsController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Builds the control for one option: a checkbox for the boolean codes, a label plus three
     * radio buttons for WBS_SHOW_LISTE_OPERAZIONI, and an empty graphic for any other code.
     */
    class XCell extends ListCell<ColumnTableParametri> {

        @Override
        protected void updateItem(ColumnTableParametri sector, boolean empty) {
            super.updateItem(sector, empty);
            // Empty cells must clear their graphic, because cells are reused and would otherwise
            // keep an old row's controls.
            if (!empty) {

                JFXCheckBox checkbox = null;
                javafx.scene.layout.VBox root = null;

                // A new group is made for each call, so radio buttons from different rows or
                // renders never share one selection.
                final ToggleGroup group = new ToggleGroup();

                // The controls are set from the current value before any listener is attached
                // below, so filling a cell never writes back to the database.
                if (sector.getColumn_codice().equals("SIAN_INVIO_LOTTI")) {
                    checkbox = new JFXCheckBox("INVIO SIAN LOTTI (USSD)");
                    checkbox.setStyle("-fx-font-weight: bold;");
                    checkbox.setSelected(sector.getColumn_valore());
                    root = new javafx.scene.layout.VBox(5);
                    root.setPadding(new Insets(8));
                    root.getChildren().addAll(checkbox);
                } else if (sector.getColumn_codice().equals("GESTIONE_VASCHE")) {
                    checkbox = new JFXCheckBox("GESTIONE VASCHE");
                    checkbox.setStyle("-fx-font-weight: bold;");
                    // When GESTIONE_VASCHE is off the checkbox is disabled, so once switched off
                    // it cannot be turned back on from this screen.
                    if (sector.getColumn_valore() == false) {
                        checkbox.setSelected(sector.getColumn_valore());
                        checkbox.setDisable(true);
                    } else {
                        checkbox.setSelected(sector.getColumn_valore());
                        checkbox.setDisable(false);
                    }
                    root = new javafx.scene.layout.VBox(5);
                    root.setPadding(new Insets(8));
                    root.getChildren().addAll(checkbox);
                } else if (sector.getColumn_codice().equals("MEXAL_PRODUZIONE")) {
                    checkbox = new JFXCheckBox("PRODUZIONE MEXAL");
                    checkbox.setStyle("-fx-font-weight: bold;");
                    checkbox.setSelected(sector.getColumn_valore());
                    root = new javafx.scene.layout.VBox(5);
                    root.setPadding(new Insets(8));
                    root.getChildren().addAll(checkbox);

                } else if (sector.getColumn_codice().equals("KG_ROUNDUP")) { //FA ARROTONDARE I KG SUPERIORE
                    checkbox = new JFXCheckBox("ARROTONDA UP");
                    checkbox.setStyle("-fx-font-weight: bold;");
                    checkbox.setSelected(sector.getColumn_valore());
                    root = new javafx.scene.layout.VBox(5);
                    root.setPadding(new Insets(8));
                    root.getChildren().addAll(checkbox);
                } else if (sector.getColumn_codice().equals("MEXAL_SCRIVI_LOTTO_SU_WBS")) {
                    checkbox = new JFXCheckBox("MEXAL SCRIVE LOTTI SU WBS");
                    checkbox.setStyle("-fx-font-weight: bold;");
                    checkbox.setSelected(sector.getColumn_valore());
                    root = new javafx.scene.layout.VBox(5);
                    root.setPadding(new Insets(8));
                    root.getChildren().addAll(checkbox);
                } else if (sector.getColumn_codice().equals("WBS_MEXAL_LOTTI")) {
                    checkbox = new JFXCheckBox("WBS SCRIVE LOTTI SU MEXAL");
                    checkbox.setStyle("-fx-font-weight: bold;");
                    checkbox.setSelected(sector.getColumn_valore());
                    root = new javafx.scene.layout.VBox(5);
                    root.setPadding(new Insets(8));
                    root.getChildren().addAll(checkbox);
                } else if (sector.getColumn_codice().equals("WBS_SHOW_LISTE_OPERAZIONI")) {
                    // Lets the user choose 3, 6 or 12; the userData string of the chosen button is
                    // the value that gets stored.
                    Label lbl = new Label("PRECANCELLAZIONE OPERAZIONI ");
                    lbl.setStyle("-fx-font-weight: bold;");

                    JFXRadioButton radio1 = new JFXRadioButton("3");
                    radio1.setUserData("3");
                    radio1.setId("3");

                    JFXRadioButton radio2 = new JFXRadioButton("6");
                    radio2.setId("6");
                    radio2.setUserData("6");

                    JFXRadioButton radio3 = new JFXRadioButton("12");
                    radio3.setId("12");
                    radio3.setUserData("12");

                    radio1.setToggleGroup(group);
                    radio2.setToggleGroup(group);
                    radio3.setToggleGroup(group);

                    // The stored text is compared as it is, so a value other than "3", "6" or "12"
                    // leaves no button selected.
                    String ol = sector.getColumn_str().getValue();
                    if (ol.equals("3")) {
                        group.selectToggle(radio1);
                    }
                    if (ol.equals("6")) {
                        group.selectToggle(radio2);
                    }
                    if (ol.equals("12")) {
                        group.selectToggle(radio3);
                    }

                    root = new VBox(5);
                    root.setPadding(new Insets(8));

                    HBox ht = new HBox();
                    ht.getChildren().addAll(lbl, radio1, radio2, radio3);
                    root.getChildren().addAll(ht);
                }

                // checkbox stays null for the radio row and for unknown codes, so this listener is
                // added only to boolean options.
                if (checkbox != null) {
                    checkbox.selectedProperty().addListener(new ChangeListener<Boolean>() {
                        @Override
                        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                            // Writes go to the company currently selected in the left list; with
                            // no selection the click changes only the screen.
                            String item = listview_aziende.getSelectionModel().getSelectedItem();
                            if (item != null) {
                                try {
                                    String res = "0";
                                    // A checked box is stored as "1" and an unchecked one as "0".
                                    if (newValue) {
                                        res = "1";
                                    }
                                    aggiornaOpzione(res, sector.getColumn_codice(), item);
                                    // The reload replaces every item in lista_parametri, so the
                                    // list view redraws its cells and each new cell gets fresh
                                    // controls and listeners.
                                    refreshListParametri(item);
                                } catch (JSONException ex) {
                                    Logger.getLogger(Admin_settingsController.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }

                        }
                    });
                }

                // The group is created on every call, so this listener is also attached for
                // checkbox rows, where it never fires because no button joins the group.
                if (group != null) {
                    group.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
                        @Override
                        public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle, Toggle new_toggle) {

                            if (group.getSelectedToggle() != null) {
                                // A deselect event gives a null toggle, which the check above
                                // skips, so only an actual choice reaches the database.
                                String val = group.getSelectedToggle().getUserData().toString();

                                String item = listview_aziende.getSelectionModel().getSelectedItem();
                                if (item != null) {
                                    try {
                                        aggiornaOpzione(val, sector.getColumn_codice(), item);
                                        refreshListParametri(item);
                                    } catch (JSONException ex) {
                                        Logger.getLogger(Admin_settingsController.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                }
                            }
                        }
                    });
                }

                // For an unknown codice root is still null, so the row shows no control.
                setGraphic(root);
            } else {
                setGraphic(null);
            }
        }
    }

    /**
     * Stores newValue for one option code of one company; switching GESTIONE_VASCHE off goes
     * through a password dialog instead of a direct update. Any newValue other than "1", such as
     * "6", counts as 0 only for the GESTIONE_VASCHE check, and the raw text is still what gets
     * stored.
     */
    private void aggiornaOpzione(String newValue, String opzione, String azienda) throws JSONException {
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;

        lastID.add(false);
        tipoSQL.add("update");

        int res = 0;
        if (newValue.equals("1")) {
            res = 1;
        }

        // Only turning GESTIONE_VASCHE off is guarded; turning it on, or any other code, is
        // written directly in the else branch.
        if (opzione.equals("GESTIONE_VASCHE") && res == 0) {
            // la disattivazione richiede la conferma con password
            String stwr = "ATTENZIONE !!! DISATTIVANDO IL CONTROLLO DELLA GESTIONE VASCHE IL PROGRAMMA NON CONTROLLERA' \n"
                    + "E NON PROPORRA' PIU' LA GIACENZA DELLA VASCA E IL PRODOTTO CONTENUTO IN ESSA, \n"
                    + "MA PROPORRA' AD OGNI OPERAZIONE TUTTE LE VASCHE A DISPOSIZIONE E TUTTI I VINI.\n"
                    + "PERTANTO NON VERRA' PIU' SUGGERITO IL VASO VINARIO ANCHE PER LE OPERAZIONI \n"
                    + "DOVE LA COMUNICAZIONE (SIAN) DEL VASO VINARIO E' OBBLIGATORIA.\n"
                    + "QUESTA SCELTA DISATTIVA LA GESTIONE SU TUTTI GLI ICQRF DI UN'AZIENDA. \n ATTENZIONE !! \n"
                    + "QUESTA FUNZIONE UNA VOLTA DISATTIVATA NON POTRA' PIU' ESSERE ATTIVATA";

            // The long warning is the dialog heading and the password field is the body; the
            // dialog is shown over the stack pane.
            JFXDialogLayout dialogLayout = new JFXDialogLayout();
            dialogLayout.setHeading(new Text(stwr));
            Label txt = new Label("Password (PROCEDI) ");
            JFXTextField edit = new JFXTextField();
            HBox bodyBox = new HBox();
            bodyBox.getChildren().add(txt);
            bodyBox.getChildren().add(edit);
            bodyBox.setSpacing(5);
            bodyBox.setAlignment(Pos.CENTER);

            dialogLayout.setBody(bodyBox);

            JFXDialog dialog = new JFXDialog(stack, dialogLayout, JFXDialog.DialogTransition.CENTER);
            dialog.setStyle("-fx-background-color: rgba(221,75,57,0.7);");

            JFXButton btn = new JFXButton("OK");
            btn.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // The user must type the word PROCEDI exactly, after trimming; any other text
                    // closes the dialog without writing or reloading.
                    String res = edit.getText().trim();
                    if (res.equals("PROCEDI")) {
                        //spegniamo la gestione delle vasche
                        try {
                            res = "0";
                            // This runs after aggiornaOpzione has already returned, inside the
                            // button handler, and reuses the tipoSQL and lastID lists captured
                            // from the method.
                            strSQL.add("UPDATE gen_ini SET valore='" + escapeSqlValue(res) + "' WHERE azienda='" + escapeSqlValue(azienda) + "' AND codice='" + escapeSqlValue(opzione) + "' ");
                            String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
                            String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction" + "#@" + strJson);
                            if (data_select.contains("#ERR:")) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                                // On an error the dialog stays open so the user sees the alert and
                                // can try again or cancel.
                                return;
                            } else {
                                refreshListParametri(azienda);
                            }
                        } catch (JSONException ex) {
                            Logger.getLogger(Admin_settingsController.class.getName()).log(Level.SEVERE, null, ex);
                        }

                    }
                    // On success, or on a wrong password, the dialog closes.
                    dialog.close();
                }
            });

            JFXButton btn2 = new JFXButton("ANNULLA");
            btn2.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // Cancel reloads the options so the checkbox again shows the value still
                    // stored.
                    try {
                        refreshListParametri(azienda);
                        dialog.close();
                    } catch (JSONException ex) {
                        Logger.getLogger(Admin_settingsController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
            btn.setPadding(new Insets(5));
            btn2.setPadding(new Insets(5));
            btn.setStyle("-fx-background-color: #00A65A;"
                    + "-fx-text-fill: #FFFFFF;"
                    + "-fx-font-weight: bold;"
                    + "-fx-font-size: 14px;");

            btn2.setStyle("-fx-background-color: #ACACAC;"
                    + "-fx-text-fill: #FFFFFF;"
                    + "-fx-font-weight: bold;"
                    + "-fx-font-size: 14px;");

            HBox actionsBox = new HBox();
            actionsBox.getChildren().add(btn);
            actionsBox.getChildren().add(btn2);
            actionsBox.setSpacing(5);
            dialogLayout.setActions(actionsBox);

            dialog.setDialogContainer(stack);
            // The dialog is not modal for the calling code: the checkbox listener goes on to call
            // refreshListParametri right away, so the box turns back on until the update is
            // confirmed.
            dialog.show();

        } else {
            // Company, code and value are all escaped; for example a value O'X is sent as O''X
            // inside the quotes.
            strSQL.add("UPDATE gen_ini SET valore='" + escapeSqlValue(newValue) + "' WHERE azienda='" + escapeSqlValue(azienda) + "' AND codice='" + escapeSqlValue(opzione) + "' ");
            String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);

            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction" + "#@" + strJson);
            if (data_select.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }

            // Reloads the options even though the caller reloads again, so a write from the dialog
            // path and from here both end with fresh data.
            refreshListParametri(azienda);
        }

    }

    /**
     * Loads the sotto_az='1' gen_ini rows for one company into lista_parametri, clearing it first
     * so an error or empty reply leaves the option list empty.
     */
    private void refreshListParametri(String azienda) throws JSONException {
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;

        //leggo i parametri x l'azienda indicata
        strSQL = new ArrayList<>();
        tipoSQL = new ArrayList<>();
        lastID = new ArrayList<>();
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT id,codice,valore FROM gen_ini WHERE azienda='" + escapeSqlValue(azienda) + "' AND sotto_az='1'");

        String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction" + "#@" + strJson);
        lista_parametri.clear();
        // The "[]" test treats a reply with an empty array as no rows.
        if (!data_select.contains("#ERR:") && !data_select.contains("[]")) {
            int id = 0;
            String codice = "";
            String val = "";

            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject obj = arrayJson.getJSONObject(i);
                id = obj.getInt("id");
                codice = obj.getString("codice");
                // valore is read with get().toString(), so both numeric and text JSON values
                // become a string.
                val = obj.get("valore").toString();

                Boolean valored = false;
                // Every valore in these rows must be an integer string: "1" becomes true, while
                // "0", "3", "6" or "12" become false and keep their text for the radio row.
                if (Integer.parseInt(val) == 1) {
                    valored = true;
                }

                // The first argument is the row index i, not the database id read above.
                lista_parametri.add(new ColumnTableParametri(i, codice, valored, val));
            }

        }

    }

    /**
     * Fills the IP, port and backup path fields from their gen_ini rows, matching each row by
     * codice so the order of the reply does not matter.
     */
    private void refreshListParametriPortaIP() throws JSONException {
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;

        //leggo ip, porta e percorso di backup
        strSQL = new ArrayList<>();
        tipoSQL = new ArrayList<>();
        lastID = new ArrayList<>();
        lastID.add(false);
        tipoSQL.add("select");
        // The three codes are read in one query with no company filter, matching the rows
        // initialize creates with an empty azienda.
        strSQL.add("SELECT id,codice,valore FROM gen_ini WHERE codice='IPWEBDESK' OR codice='PORTAWEBDESK' OR codice='PATHBACKUP' ");

        String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction" + "#@" + strJson);
        // On an error or empty reply the fields keep their current text.
        if (!data_select.contains("#ERR:") && !data_select.contains("[]")) {
            // lista_parametri is emptied here as well, so after a save the option list is blank
            // until a company is selected again.
            lista_parametri.clear();
            String codice = "";
            String val = "";

            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject obj = arrayJson.getJSONObject(i);
                codice = obj.getString("codice");
                val = obj.get("valore").toString();

                if (codice.equals("IPWEBDESK")) {
                    editText_ip.setText(val);
                } else if (codice.equals("PORTAWEBDESK")) {
                    editText_porta.setText(val);
                } else if (codice.equals("PATHBACKUP")) {
                    lbl_path.setText(val);
                }
            }

        }

    }

    /**
     * Escapes a value for a single-quoted SQL literal by doubling backslashes and single quotes;
     * for example a'b\c becomes a''b\\c. A null value makes replace throw.
     */
    private static String escapeSqlValue(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Builds the company list from the server's database names: only names containing "_rp" are
     * kept, with "_rp" removed and the rest upper-cased, so "cantina_rp" becomes "CANTINA".
     */
    private ObservableList<String> getListAziende() {
        ObservableList<String> lista = FXCollections.observableArrayList();

        try {
            List<String> strSQL = new ArrayList<>();
            List<String> tipoSQL = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();

            lastID.add(false);
            // Each row of the SHOW DATABASES reply is read from its "database" key.
            strSQL.add("SHOW DATABASES");
            tipoSQL.add("select");
            String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction" + "#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec;
                    try {
                        rec = arrayJson.getJSONObject(i);
                        String val = rec.getString("database");
                        // replace removes every "_rp" in the name, not only a trailing one, so
                        // "x_rp_old" becomes "X_OLD".
                        if (val.contains("_rp")) {
                            lista.add(val.replace("_rp", "").toUpperCase());
                        }

                    } catch (JSONException ex) {
                        // A bad row is reported and skipped; the loop goes on with the next one.
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    }
                }
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
        } catch (JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }

        // On any error the list returned is empty or partial, never null.
        return lista;
    }
}
