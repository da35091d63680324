/*
 * Fills a TabPane with one tab for each ICQRF/magazzino record the server returns for a user,
 * company and sub-company, and answers tab selection by writing that tab's scope into static
 * fields of FXMLDocumentController. setTabs first calls checkUtenteAziendaSottoAz, which sends a
 * parameterised select through FXMLDocumentController.sk1Comm and turns the JSON rows into
 * code/description records. Each record becomes a non-closable tab whose content is a fresh load
 * of NavigatorICQRF.fxml and whose id is the record's code. When a tab with a real id is selected,
 * the listener from initialize splits the id into icqrf, magazzino and an optional committente,
 * stores them in the shared globals, then runs parametriLoad and creaVasoWBS, which read those
 * globals to insert any missing gen_ini defaults and a placeholder vessel row. Every exchange is
 * built by FXMLDocumentController.util.makeStringJsonDB, sent with the prefix "dbInteraction#@",
 * and counts as failed when the reply contains "#ERR:".
 */
package vin.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.ColumnTableCodiceDescrizione;

/**
 * FXML Controller class
 *
 */
public class NavigatorSottoAzController implements Initializable {

    /**
     * Injected from the FXML. initialize attaches the selection listener only when this is
     * non-null, but setTabs uses it directly, so setTabs must run after injection.
     */
    @FXML
    TabPane tab_mezzo;

    /**
     * Keyed by FXML file name. setTabs uses the same key for every tab it creates, so after it
     * returns the map holds only the last tab added, or nothing if no records came back.
     */
    public Map<String, Tab> openTabs = new HashMap<String, Tab>();
    /**
     * setTabs replaces this with a new loader for each tab, because each tab needs its own loaded
     * node tree and a JavaFX node can have only one parent.
     */
    private FXMLLoader fXMLLoader = new FXMLLoader();

    /**
     * Only registers the tab-selection listener and reads no data itself, so nothing is loaded
     * until a tab is selected after setTabs has filled the pane.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // When the FXML declares no tab_mezzo, no listener is attached, and selecting tabs never
        // changes the globals.
        if (tab_mezzo != null) {
            // The listener fires on every change of the selected tab, including selection made
            // from code, and reads the id of the tab that is selected now.
            tab_mezzo.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {

                @Override
                public void changed(ObservableValue<? extends Tab> observable, Tab oldTab, Tab newTab) {

                    // newTab is null when the selection is cleared; the globals then keep the
                    // values of the previously selected tab.
                    if (null != newTab) {

                        // tab id format: icqrf-magazzino[-cod_committente]
                        String tabId = tab_mezzo.getSelectionModel().getSelectedItem().getId();
                        // The placeholder tab added by setTabs has id "nullo". Skipping it means
                        // that selecting that tab leaves the previous scope in the globals and
                        // makes no server calls.
                        if (tabId != null && !tabId.equals("nullo")) {

                            try {
                                // parts[1] is read without a check, so the id must contain at
                                // least one dash. Otherwise an ArrayIndexOutOfBoundsException
                                // leaves this listener, which catches only JSONException.
                                // String.split drops trailing empty strings, so "X-3-" gives two
                                // parts and cod_comm stays empty.
                                String[] parts = tabId.split("-");
                                String icqrf = parts[0];
                                String magazzino = parts[1];
                                // Defaults to empty so that a two-part id clears any committente
                                // left over from the tab selected before.
                                String cod_comm = "";
                                // Parts after the third are ignored: "X-3-C7-Z" stores icqrf X,
                                // magazzino 3 and cod_comm C7.
                                if (parts.length == 3) {
                                    cod_comm = parts[2];
                                }
                                // The globals are written before the two calls below because
                                // creaVasoWBS reads GLOBAL_ICQRF and GLOBAL_CODCOMM. parametriLoad
                                // reads only GLOBAL_AZIENDA and GLOBAL_SOTTOAZZ, which this
                                // listener does not change.
                                FXMLDocumentController.GLOBAL_CODCOMM = cod_comm;
                                FXMLDocumentController.GLOBAL_ICQRF = icqrf;
                                FXMLDocumentController.GLOBAL_MAGAZZINO = magazzino;

                                System.out.println(FXMLDocumentController.GLOBAL_AZIENDA + "-" + FXMLDocumentController.GLOBAL_CODCOMM + "-" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "-" + FXMLDocumentController.GLOBAL_ICQRF + "-" + FXMLDocumentController.GLOBAL_MAGAZZINO);

                                // Both calls run on every selection of a real tab, not only the
                                // first. ServerEsecuteRequest returns its reply as its result, so
                                // the listener returns only after every request in both methods
                                // has been answered. Their inserts happen only for missing rows,
                                // so later selections of the same scope issue selects only.
                                parametriLoad();
                                creaVasoWBS();
                            } catch (JSONException ex) {
                                // Only a JSONException from creaVasoWBS or from building its
                                // requests reaches this catch. parametriLoad reports its own
                                // failures through an alert and does not throw.
                                Logger.getLogger(NavigatorSottoAzController.class.getName()).log(Level.SEVERE, null, ex);
                            }

                        }
                    }

                }
            });
        }

    }

    /**
     * Checks ten gen_ini settings for the current company and sub-company, one after another, each
     * in the same way: select the valore for a fixed codice, and when the reply is a valid empty
     * array, insert that codice with a default. The defaults are KG_ROUNDUP 0,
     * MEXAL_INVIO_LOTTI_SCARICO 1, WBS_MEXAL_LOTTI 1, WBS_SHOW_LISTE_OPERAZIONI 3, GESTIONE_VASCHE
     * 1, MEXAL_PRODUZIONE 0, MEXAL_COLLEGAMENTO 0, MEXAL_COLLEGAMENTO_PRODOTTO_CONF 0,
     * SIAN_INVIO_VASI 0 and MEXAL_SCRIVI_LOTTO_SU_WBS 1.
     */
    private void parametriLoad() {

        // All ten checks share this one try. An exception in any of them, such as getInt failing
        // on a non-numeric valore, shows a single alert and skips every check after it.
        try {
            // These parallel lists describe a request for makeStringJsonDB. Each statement gets a
            // type, an SQL text, a parameter count and a lastID flag, while tipo_ins and valore
            // hold the parameter types and values by row.
            List<String> tipoSQL = new ArrayList<String>();
            List<String> strSQL = new ArrayList<String>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
            List<Boolean> lastID = new ArrayList<Boolean>();
            String data_select;
            String strJson;
            double qta = 0d;
            String[][] tipo_ins = null;
            String[][] valore = null;
//*********** ATTIVA SE I KG NELLE RICETTE SONO TONDIFICATI***************
            tipoSQL = new ArrayList<String>();
            strSQL = new ArrayList<String>();
            lastID = new ArrayList<Boolean>();
            lastID.add(false);
            // The codice is a literal inside the SQL. Only azienda and sotto_az are bound, both as
            // strings, in that order.
            strJson = selectParametrizzata("SELECT valore FROM gen_ini WHERE azienda=? AND sotto_az=? AND codice='KG_ROUNDUP'", FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ);
            // The JSON is sent with the "dbInteraction#@" prefix. A successful reply is parsed
            // below as a JSON array, and a failed one contains "#ERR:".
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            // When the select fails, this setting is neither read nor inserted and no alert is
            // shown; the method goes on to the next codice.
            if (!data_select.contains("#ERR:")) {
                int valore_recv = 0;
                qta = 0d;
                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                // An existing row is never overwritten, whatever its valore. A default is written
                // only when no row exists for this codice and scope.
                if (arrayo.length() > 0) {

                    for (int k = 0; k < arrayo.length(); k++) {
                        JSONObject recr = arrayo.getJSONObject(k);
                        // valore must read as an int. If it does not, a JSONException ends the
                        // method through the outer catch, and the remaining codici go unchecked.
                        valore_recv = recr.getInt("valore");

                    }
                } else {
                    // The lists are recreated so that the insert request carries one statement
                    // with one lastID flag and one insert type, matching the single row of
                    // tipo_ins and valore.
                    strSQL = new ArrayList<String>();
                    tipoSQL = new ArrayList<String>();
                    lastID = new ArrayList<Boolean>();
                    lastID.add(false);
                    tipoSQL.add("insert");
                    lenghtBidimensionalArray.add(4);
                    strSQL.add("INSERT INTO gen_ini (codice,valore,azienda,sotto_az) VALUES (?,?,?,?)");
                    // One row of four parameters, all bound as strings in the column order codice,
                    // valore, azienda, sotto_az. Here valore "0" is the default stored for
                    // KG_ROUNDUP.
                    tipo_ins = new String[1][4];
                    valore = new String[1][4];
                    tipo_ins[0][0] = "string";
                    tipo_ins[0][1] = "string";
                    tipo_ins[0][2] = "string";
                    tipo_ins[0][3] = "string";
                    valore[0][0] = "KG_ROUNDUP";
                    valore[0][1] = "0";
                    valore[0][2] = FXMLDocumentController.GLOBAL_AZIENDA;
                    valore[0][3] = FXMLDocumentController.GLOBAL_SOTTOAZZ;
                    // Built with "OFF", the same first argument used for every request in this
                    // class except the insert in creaVasoWBS.
                    strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                    if (data_select.contains("#ERR:")) {
                    }

                }
            }
            //*********** ATTIVA SE I KG NELLE RICETTE SONO TONDIFICATI***************

            //ESEGUI SCARICO 
            tipoSQL = new ArrayList<String>();
            strSQL = new ArrayList<String>();
            lastID = new ArrayList<Boolean>();
            lastID.add(false);
            strJson = selectParametrizzata("SELECT valore FROM gen_ini WHERE azienda=? AND sotto_az=? AND codice='MEXAL_INVIO_LOTTI_SCARICO'", FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                int valore_recv = 0;
                Double quantità = 0d;
                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                // Same rule as for KG_ROUNDUP: a present row leaves the table untouched, and only
                // an empty reply leads to the insert of default "1".
                if (arrayo.length() > 0) {

                    for (int k = 0; k < arrayo.length(); k++) {
                        JSONObject recr = arrayo.getJSONObject(k);
                        valore_recv = recr.getInt("valore");

                    }
                } else {
                    strSQL = new ArrayList<String>();
                    tipoSQL = new ArrayList<String>();
                    lastID = new ArrayList<Boolean>();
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
                    valore[0][0] = "MEXAL_INVIO_LOTTI_SCARICO";
                    valore[0][1] = "1";
                    valore[0][2] = FXMLDocumentController.GLOBAL_AZIENDA;
                    valore[0][3] = FXMLDocumentController.GLOBAL_SOTTOAZZ;
                    strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                    // Unlike the KG_ROUNDUP block, a failed insert here is shown in an error
                    // alert. Execution still continues with the next codice.
                    if (data_select.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    }

                }
            }
            //ESEGUI CARICO
            tipoSQL = new ArrayList<String>();
            strSQL = new ArrayList<String>();
            lastID = new ArrayList<Boolean>();
            lastID.add(false);
            // WBS_MEXAL_LOTTI is checked even when an earlier insert failed, since insert failures
            // here only raise an alert and throw nothing.
            strJson = selectParametrizzata("SELECT valore FROM gen_ini WHERE azienda=? AND sotto_az=? AND codice='WBS_MEXAL_LOTTI'", FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                int valore_recv = 0;
                Double quantità = 0d;
                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                if (arrayo.length() > 0) {

                    for (int k = 0; k < arrayo.length(); k++) {
                        JSONObject recr = arrayo.getJSONObject(k);
                        valore_recv = recr.getInt("valore");

                    }
                } else {
                    strSQL = new ArrayList<String>();
                    tipoSQL = new ArrayList<String>();
                    lastID = new ArrayList<Boolean>();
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
                    valore[0][0] = "WBS_MEXAL_LOTTI";
                    valore[0][1] = "1";
                    valore[0][2] = FXMLDocumentController.GLOBAL_AZIENDA;
                    valore[0][3] = FXMLDocumentController.GLOBAL_SOTTOAZZ;
                    strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                    if (data_select.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    }

                }
            }
            // LISTE 
            tipoSQL = new ArrayList<String>();
            strSQL = new ArrayList<String>();
            lastID = new ArrayList<Boolean>();
            lastID.add(false);
            // WBS_SHOW_LISTE_OPERAZIONI is the only setting in this method whose default, 3, is
            // neither 0 nor 1.
            strJson = selectParametrizzata("SELECT valore FROM gen_ini WHERE azienda=? AND sotto_az=? AND codice='WBS_SHOW_LISTE_OPERAZIONI'", FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                int valore_recv = 0;
                Double quantità = 0d;
                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                if (arrayo.length() > 0) {

                    for (int k = 0; k < arrayo.length(); k++) {
                        JSONObject recr = arrayo.getJSONObject(k);
                        valore_recv = recr.getInt("valore");

                    }
                } else {
                    strSQL = new ArrayList<String>();
                    tipoSQL = new ArrayList<String>();
                    lastID = new ArrayList<Boolean>();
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
                    valore[0][0] = "WBS_SHOW_LISTE_OPERAZIONI";
                    valore[0][1] = "3";
                    valore[0][2] = FXMLDocumentController.GLOBAL_AZIENDA;
                    valore[0][3] = FXMLDocumentController.GLOBAL_SOTTOAZZ;
                    strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                    if (data_select.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    }
                }
            }
            // GESTIONE VASCHE
            tipoSQL = new ArrayList<String>();
            strSQL = new ArrayList<String>();
            lastID = new ArrayList<Boolean>();
            lastID.add(false);
            strJson = selectParametrizzata("SELECT valore FROM gen_ini WHERE azienda=? AND sotto_az=? AND codice='GESTIONE_VASCHE'", FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                int valore_recv = 0;
                Double quantità = 0d;
                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                if (arrayo.length() > 0) {

                    for (int k = 0; k < arrayo.length(); k++) {
                        JSONObject recr = arrayo.getJSONObject(k);
                        valore_recv = recr.getInt("valore");

                    }
                } else {
                    strSQL = new ArrayList<String>();
                    tipoSQL = new ArrayList<String>();
                    lastID = new ArrayList<Boolean>();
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
                    valore[0][0] = "GESTIONE_VASCHE";
                    valore[0][1] = "1";
                    valore[0][2] = FXMLDocumentController.GLOBAL_AZIENDA;
                    valore[0][3] = FXMLDocumentController.GLOBAL_SOTTOAZZ;
                    strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                    if (data_select.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    }

                }
            }

            //MEXAL PRODUZIONE ANAGRAFICHE
            tipoSQL = new ArrayList<String>();
            strSQL = new ArrayList<String>();
            lastID = new ArrayList<Boolean>();
            lastID.add(false);
            // MEXAL_PRODUZIONE, MEXAL_COLLEGAMENTO and MEXAL_COLLEGAMENTO_PRODOTTO_CONF all get
            // "0" when they are inserted.
            strJson = selectParametrizzata("SELECT valore FROM gen_ini WHERE azienda=? AND sotto_az=? AND codice='MEXAL_PRODUZIONE'", FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                int valore_recv = 0;
                Double quantità = 0d;
                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                if (arrayo.length() > 0) {

                    for (int k = 0; k < arrayo.length(); k++) {
                        JSONObject recr = arrayo.getJSONObject(k);
                        valore_recv = recr.getInt("valore");

                    }
                } else {
                    strSQL = new ArrayList<String>();
                    tipoSQL = new ArrayList<String>();
                    lastID = new ArrayList<Boolean>();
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
                    valore[0][0] = "MEXAL_PRODUZIONE";
                    valore[0][1] = "0";
                    valore[0][2] = FXMLDocumentController.GLOBAL_AZIENDA;
                    valore[0][3] = FXMLDocumentController.GLOBAL_SOTTOAZZ;
                    strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                    if (data_select.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    }

                }
            }
            //MEXAL COLLEGAMENTO LOTTI
            tipoSQL = new ArrayList<String>();
            strSQL = new ArrayList<String>();
            lastID = new ArrayList<Boolean>();
            lastID.add(false);
            strJson = selectParametrizzata("SELECT valore FROM gen_ini WHERE azienda=? AND sotto_az=? AND codice='MEXAL_COLLEGAMENTO'", FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                int valore_recv = 0;
                Double quantità = 0d;
                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                if (arrayo.length() > 0) {

                    for (int k = 0; k < arrayo.length(); k++) {
                        JSONObject recr = arrayo.getJSONObject(k);
                        valore_recv = recr.getInt("valore");

                    }
                } else {
                    strSQL = new ArrayList<String>();
                    tipoSQL = new ArrayList<String>();
                    lastID = new ArrayList<Boolean>();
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
                    valore[0][0] = "MEXAL_COLLEGAMENTO";
                    valore[0][1] = "0";
                    valore[0][2] = FXMLDocumentController.GLOBAL_AZIENDA;
                    valore[0][3] = FXMLDocumentController.GLOBAL_SOTTOAZZ;
                    strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                    if (data_select.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    }

                }
            }

            //MEXAL COLLEGAMENTO LOTTI PRODOTTO - CONFEZIONAMENTO
            tipoSQL = new ArrayList<String>();
            strSQL = new ArrayList<String>();
            lastID = new ArrayList<Boolean>();
            lastID.add(false);
            strJson = selectParametrizzata("SELECT valore FROM gen_ini WHERE azienda=? AND sotto_az=? AND codice='MEXAL_COLLEGAMENTO_PRODOTTO_CONF'", FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                int valore_recv = 0;
                Double quantità = 0d;
                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                if (arrayo.length() > 0) {

                    for (int k = 0; k < arrayo.length(); k++) {
                        JSONObject recr = arrayo.getJSONObject(k);
                        valore_recv = recr.getInt("valore");

                    }
                } else {
                    strSQL = new ArrayList<String>();
                    tipoSQL = new ArrayList<String>();
                    lastID = new ArrayList<Boolean>();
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
                    valore[0][0] = "MEXAL_COLLEGAMENTO_PRODOTTO_CONF";
                    valore[0][1] = "0";
                    valore[0][2] = FXMLDocumentController.GLOBAL_AZIENDA;
                    valore[0][3] = FXMLDocumentController.GLOBAL_SOTTOAZZ;
                    strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                    if (data_select.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    }

                }
            }

            // VINO SIAN
            tipoSQL = new ArrayList<String>();
            strSQL = new ArrayList<String>();
            lastID = new ArrayList<Boolean>();
            lastID.add(false);
            // SIAN_INVIO_VASI is inserted as "0" when absent. A stored row keeps its value,
            // however it was written.
            strJson = selectParametrizzata("SELECT valore FROM gen_ini WHERE azienda=? AND sotto_az=? AND codice='SIAN_INVIO_VASI'", FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                int valore_recv = 0;
                Double quantità = 0d;
                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                if (arrayo.length() > 0) {

                    for (int k = 0; k < arrayo.length(); k++) {
                        JSONObject recr = arrayo.getJSONObject(k);
                        valore_recv = recr.getInt("valore");

                    }
                } else {
                    strSQL = new ArrayList<String>();
                    tipoSQL = new ArrayList<String>();
                    lastID = new ArrayList<Boolean>();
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
                    valore[0][0] = "SIAN_INVIO_VASI";
                    valore[0][1] = "0";
                    valore[0][2] = FXMLDocumentController.GLOBAL_AZIENDA;
                    valore[0][3] = FXMLDocumentController.GLOBAL_SOTTOAZZ;
                    strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                    if (data_select.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    }

                }
            }

            //scrivi_lotto_su_wbs
            tipoSQL = new ArrayList<String>();
            strSQL = new ArrayList<String>();
            lastID = new ArrayList<Boolean>();
            lastID.add(false);
            // The last of the ten checks, with default "1". When every setting already exists, the
            // method returns after these selects and reports nothing.
            strJson = selectParametrizzata("SELECT valore FROM gen_ini WHERE azienda=? AND sotto_az=? AND codice='MEXAL_SCRIVI_LOTTO_SU_WBS'", FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                int valore_recv = 0;
                Double quantità = 0d;
                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                if (arrayo.length() > 0) {

                    for (int k = 0; k < arrayo.length(); k++) {
                        JSONObject recr = arrayo.getJSONObject(k);
                        valore_recv = recr.getInt("valore");

                    }
                } else {
                    strSQL = new ArrayList<String>();
                    tipoSQL = new ArrayList<String>();
                    lastID = new ArrayList<Boolean>();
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
                    valore[0][0] = "MEXAL_SCRIVI_LOTTO_SU_WBS";
                    valore[0][1] = "1";
                    valore[0][2] = FXMLDocumentController.GLOBAL_AZIENDA;
                    valore[0][3] = FXMLDocumentController.GLOBAL_SOTTOAZZ;
                    strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                    if (data_select.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    }

                }
            }

        } catch (Exception ex) {
            // Shows the exception text instead of passing the exception on. Because of this, the
            // tab listener still goes on to creaVasoWBS after a failure here.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }

    }

    private void creaVasoWBS() throws JSONException {

        List<String> tipoSQL = new ArrayList<String>();
        List<String> strSQL = new ArrayList<String>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
        List<Boolean> lastID = new ArrayList<Boolean>();
        String data_select = "";
        String strJson;
        String str = "";
        String[][] tipo_ins = null;
        String[][] valore = null;

        strSQL = new ArrayList<String>();
        tipoSQL = new ArrayList<String>();
        lastID = new ArrayList<Boolean>();
        lastID.add(false);
        tipoSQL.add("select");
        // Binds icqrf, azienda and sotto_az in the order of the three placeholders; the vessel
        // code itself is a literal in the SQL.
        strJson = selectParametrizzata("SELECT codice_vaso FROM gen_vasi_vinari_ana WHERE codice_vaso='@VASOWBS@' AND icqrf=? AND azienda=? AND sotto_az=?", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
        if (!data_select.contains("#ERR:")) {

            // An empty result is recognised by the reply text containing "[]" rather than by
            // parsing it, and only then is the vessel inserted.
            if (data_select.contains("[]")) {
                strSQL = new ArrayList<String>();
                tipoSQL = new ArrayList<String>();
                lastID = new ArrayList<Boolean>();
                // Ten parameters in the column order of the INSERT below. Index 5, capacita, is
                // sent as double, indexes 8 and 9, the two flags, as int, and the rest as string.
                tipo_ins = new String[1][10];
                valore = new String[1][10];
                lastID.add(false);
                tipoSQL.add("insert");
                lenghtBidimensionalArray.add(10);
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
                valore[0][2] = "@VASOWBS@";
                valore[0][3] = "A";
                valore[0][4] = "VASOWBS";
                // 99999999999 is larger than the int maximum of 2147483647, so this value fits
                // only the double type given to index 5.
                valore[0][5] = "99999999999";
                valore[0][6] = FXMLDocumentController.GLOBAL_ICQRF;
                // Empty when the selected tab id had only two parts.
                valore[0][7] = FXMLDocumentController.GLOBAL_CODCOMM;
                valore[0][8] = "0";
                valore[0][9] = "0";

                // Values are bound by position, so this column order must stay in step with the
                // indexes of tipo_ins and valore above.
                strSQL.add("INSERT INTO gen_vasi_vinari_ana (azienda,sotto_az,codice_vaso,tipo_vaso,descr_vaso,capacita,icqrf,cod_committente,flg_no_invio_sian,flg_gruppo)VALUES(?,?,?,?,?,?,?,?,?,?)");
                // The only request in this class built with "ON" as the first argument instead of
                // "OFF".
                strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                // A failed insert is reported but not retried here. The next selection of a tab in
                // this scope looks the vessel up again and retries, because the row is still
                // missing.
                if (data_select.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }
            }

        } else {
            // Reached when the lookup itself fails; no insert is attempted then.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    /**
     * Builds the request JSON for one select whose placeholders are all bound as strings, but does
     * not send it. For two values, tipo_ins is {{"string","string"}}, valore holds both in one
     * row, the length list is [2], and there is one false lastID flag and the "OFF" argument. With
     * no values, both arrays have one empty row and the length list is [0].
     */
    private String selectParametrizzata(String sql, String... valori) throws JSONException {
        List<String> tipoSQL = new ArrayList<String>();
        List<String> strSQL = new ArrayList<String>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
        List<Boolean> lastID = new ArrayList<Boolean>();
        String[][] tipo_ins = new String[1][valori.length];
        String[][] valore = new String[1][valori.length];
        // Values keep their argument order, so the n-th value binds the n-th placeholder in sql.
        for (int i = 0; i < valori.length; i++) {
            tipo_ins[0][i] = "string";
            valore[0][i] = valori[i];
        }
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add(sql);
        lenghtBidimensionalArray.add(valori.length);
        // Returns the JSON only. Callers send it themselves with the "dbInteraction#@" prefix and
        // check the reply for "#ERR:".
        return FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
    }

    /**
     * Fills tab_mezzo with a placeholder tab with id "nullo", then one tab per record from
     * checkUtenteAziendaSottoAz. Each tab is titled with the record's descrizione and takes its
     * codice as id, which the selection listener later splits into icqrf, magazzino and
     * committente. Tabs are appended to whatever the pane already holds, so a second call adds a
     * second set.
     */
    public void setTabs(String utente, String azienda, String sotto_az) throws JSONException, IOException {
        List<ColumnTableCodiceDescrizione> res = checkUtenteAziendaSottoAz(utente, azienda, sotto_az);

        // The listener skips the "nullo" id, so selecting this tab updates no globals and makes no
        // server call. The "firstTab" style class lets a stylesheet style it apart from the
        // others.
        Tab emptyTab = new Tab();
        emptyTab.setId("nullo");
        emptyTab.getStyleClass().add("firstTab");
        tab_mezzo.getTabs().add(emptyTab);

        // res is null when a returned row could not be read, and empty when the query failed; in
        // both cases only the placeholder tab is shown.
        if (res != null) {
            // Tabs follow the order of the query result.
            for (int i = 0; i < res.size(); i++) {
                String descr = res.get(i).getColumn_descrizione();
                String codice = res.get(i).getColumn_codice();
                fXMLLoader = null;
                // An IOException from load ends the loop and leaves the tabs added so far in
                // place.
                fXMLLoader = new FXMLLoader(this.getClass().getResource("/vin/view/NavigatorICQRF.fxml"));
                Parent root = fXMLLoader.load();
                Tab tab = new Tab(descr);
                // Not closable, so the set of tabs stays as built here.
                tab.setClosable(false);
                tab.setContent(root);
                // The codice must follow the dash-separated form that the selection listener
                // parses.
                tab.setId(codice);
                tab_mezzo.getTabs().add(tab);
                // Same key every time, so each put replaces the tab stored by the one before.
                openTabs.put("NavigatorICQRF.fxml", tab);
            }
        }
    }

    /**
     * Returns code/description records for the ICQRF/magazzino entries the user is configured for
     * in the given company and sub-company. Returns null if any returned row cannot be read, and
     * an empty list if the request fails. Each record joins icqrf, mx_nmag and, when present, the
     * committente code or name with dashes.
     */
    public List<ColumnTableCodiceDescrizione> checkUtenteAziendaSottoAz(String utente, String azienda, String sotto_az) throws JSONException {

        List<ColumnTableCodiceDescrizione> res = new ArrayList<ColumnTableCodiceDescrizione>();
        List<String> tipoSQL = new ArrayList<String>();
        List<String> strSQL = new ArrayList<String>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
        List<Boolean> lastID = new ArrayList<Boolean>();
        String strJson;
        String data_select = "";
        lastID.add(false);
        // The joins are LEFT JOINs, but the WHERE conditions on k.username, g.azienda and
        // g.sotto_az drop rows where those tables have no match. So only entries linked to the
        // user through gen_icqrf_conf and gen_utenti_conf come back, while gen_ana_clifor stays
        // optional and supplies the committente's names.
        String str = "SELECT a.icqrf,a.descrizione,a.cod_committente,a.mx_nmag,h.rag_soc,h.nome,h.cognome"
                + " FROM gen_t_icqrf_mxmag AS a "
                + " LEFT JOIN gen_icqrf_conf AS b ON a.id=b.id_genicqrf LEFT JOIN gen_utenti_conf AS g ON b.id_genutenticonf=g.id"
                + " LEFT JOIN gen_utenti AS k ON g.id_utente=k.id LEFT JOIN gen_ana_clifor AS h ON a.cod_committente=h.codice"
                + " AND a.azienda=h.azienda AND a.sotto_az=h.sotto_az WHERE k.username=? AND g.azienda=? AND g.sotto_az=? ";

        strSQL.add(str);
        tipoSQL.add("select");
        // Three string parameters bound in the order username, azienda, sotto_az, matching the
        // placeholders of the WHERE clause.
        lenghtBidimensionalArray.add(3);
        String[][] tipo_ins = {{"string", "string", "string"}};
        String[][] valore = {{utente, azienda, sotto_az}};
        strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
        // On a reply containing "#ERR:" the method skips parsing and returns the empty list, not
        // null.
        if (!data_select.contains("#ERR:")) {
            res.clear();
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            try {
                // Rows are converted in query order, and the returned list keeps that order.
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    // Each occurrence of the text "null" is removed from these four fields, so a
                    // missing committente or name reads as an empty string.
                    String cod_comm = rec.getString("cod_committente").replace("null", "");
                    String nome = rec.getString("nome").replace("null", "");
                    String cognome = rec.getString("cognome").replace("null", "");
                    String rag_soc = rec.getString("rag_soc").replace("null", "");
                    String descr = "";
                    String descr_cod_comm = "";
                    String cod_icqrf_mx = "";
                    // A non-empty company name wins; otherwise the person's name is used. With
                    // rag_soc empty, nome "A" and cognome "B", descr is "A B"; with all three
                    // empty, it is a single space.
                    if (!rag_soc.equals("")) {
                        descr = rag_soc;
                    } else {
                        descr = nome + " " + cognome;
                    }
                    // The test uses the raw cod_committente, before "null" is removed, and only an
                    // exactly empty value gives the two-part form. For example, icqrf "X" with
                    // mx_nmag 3 gives "X-3" for both strings.
                    if (rec.getString("cod_committente").equals("")) {
                        // getInt throws when mx_nmag is missing or not numeric, which ends the
                        // method with null.
                        cod_icqrf_mx = rec.getString("icqrf") + "-" + rec.getInt("mx_nmag");
                        descr_cod_comm = rec.getString("icqrf") + "-" + rec.getInt("mx_nmag");
                    } else {
                        // With cod_committente "C7" and descr "R", the strings are "X-3-R" and
                        // "X-3-C7": the first ends with the description, the second with the
                        // committente code.
                        cod_icqrf_mx = rec.getString("icqrf") + "-" + rec.getInt("mx_nmag") + "-" + descr;
                        descr_cod_comm = rec.getString("icqrf") + "-" + rec.getInt("mx_nmag") + "-" + cod_comm;
                    }
                    // The two strings go to the constructor in this order after a fixed 0. Which
                    // of them setTabs reads as codice and which as descrizione is decided by
                    // ColumnTableCodiceDescrizione.
                    res.add(new ColumnTableCodiceDescrizione(0, descr_cod_comm, cod_icqrf_mx));

                }
            } catch (JSONException ex) {
                // Rows already collected are discarded, and callers get null instead of a partial
                // list.
                return null;
            }
        }
        return res;

    }

}
