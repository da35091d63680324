/*
 * Shows a pick list of records in a JavaFX table and reports totals for the rows the user ticks.
 * Before showing the dialog, the caller calls setFlag, the optional set* flag methods and
 * setStringSearch, which fills the table from a JSON array string. Each row click toggles a
 * checked copy in idSelezionati. btnSeleziona then walks those copies and sends one server query
 * per row for its remaining quantity, plus optional kg and lavorazione fields. It fills parallel
 * arrays and totals and closes the window, and the caller reads the results through the getters.
 */
package vin.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.CheckBoxTableCell;
import vin.Class.ColumnTableGridSearchCarichi;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

public class GridSearchCarichiController implements Initializable {

    ToastFXMessages toast = new ToastFXMessages();
    /**
     * Created in initialize; btnSeleziona calls it, so it depends on initialize having finished
     * without an IOException.
     */
    Utility util;

    String strJsonsearch = "";

    /**
     * id, dataoper, cod_oper and qta_si are parallel arrays sized to the checked count in
     * btnSeleziona. Index i in each refers to the same checked row, in the order rows were ticked,
     * and all stay null until btnSeleziona runs with at least one row checked.
     */
    int[] id;
    String[] dataoper;
    String[] cod_oper;
    /**
     * Sum of the table quantity of the checked rows; btnSeleziona sets it back to 0.0 before
     * summing.
     */
    double qta;
    double[] qta_si;
    String datelast = "";
    /**
     * Adds quantity times massa for each checked row, so calcolaMassaVolFinale can return a
     * quantity-weighted average.
     */
    double massa_tot = 0;
    /**
     * Running sum of the per-row kg values read in btnSeleziona while flag_qta_carico_kg or
     * flag_campo_kg is set.
     */
    double qta_carico_kg = 0;
    /**
     * Set by setFlag. It is the key of the remaining-quantity switch and the suffix of the "oper_"
     * table name in the lavorazione and kg queries.
     */
    String flag_provenienzabutton = "";
    /**
     * Each checked row overwrites it, so after btnSeleziona it holds the value read for the last
     * row.
     */
    String lavbr = "";
    /**
     * These three flags are turned on by setLavBR, setFlagQtaCaricoKG and setFlagCampoKG, and
     * cleared at the end of btnSeleziona, so they apply to one confirmation only.
     */
    boolean flag_lav_br = false;
    boolean flag_qta_carico_kg = false;
    boolean flag_campo_kg = false;

    /**
     * Holds new objects built from the checked rows, not the table items themselves, so rows are
     * matched against it by column_id.
     */
    ObservableList<ColumnTableGridSearchCarichi> idSelezionati = FXCollections.observableArrayList();

    /**
     * Backing list of the table, created in initialize and appended to by setStringSearch.
     */
    ObservableList<ColumnTableGridSearchCarichi> lista_gridsearchcarichi = null;

    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();

    @FXML
    TableView<ColumnTableGridSearchCarichi> table_gridsearchcarichi;

    @FXML
    TableColumn<ColumnTableGridSearchCarichi, Boolean> checked;

    @FXML
    TableColumn<ColumnTableGridSearchCarichi, Integer> column_id;

    @FXML
    TableColumn<ColumnTableGridSearchCarichi, String> column_codoperazione;

    @FXML
    TableColumn<ColumnTableGridSearchCarichi, String> column_dataoper;

    @FXML
    TableColumn<ColumnTableGridSearchCarichi, Double> column_qta;

    @FXML
    TableColumn<ColumnTableGridSearchCarichi, Double> column_massa;

    @FXML
    Button btn_select;

    @FXML
    Button btn_prendisaldo;
    double tot_saldo = 0;
    /**
     * massa_volumica of the last record parsed by setStringSearch; it keeps 0 when setNoMassa was
     * called first.
     */
    double massax = 0;
    /**
     * When setNoMassa is called before setStringSearch, massa_volumica is not read and every row
     * gets massa 0, so records without that key still load.
     */
    boolean flag_nomassa = false;

    //Funzione di selezione pulsanti
    @FXML
    public void btnSeleziona() throws JSONException {

        // With nothing checked the method returns and the window stays open; the result arrays
        // keep their earlier values.
        if (idSelezionati.size() <= 0) {
            return;
        }

        id = new int[idSelezionati.size()];
        dataoper = new String[idSelezionati.size()];
        cod_oper = new String[idSelezionati.size()];
        qta_si = new double[idSelezionati.size()];

        qta = 0.0;

        for (int i = 0; i < idSelezionati.size(); i++) {
            id[i] = idSelezionati.get(i).getColumn_id();

            String str;
            String data_select;
            JSONArray arrayJson;
            JSONObject rec;
            double result;

            // Reads uva_scarico for this id. result starts at 0.0, so an error reply or a missing
            // field adds nothing to qta_carico_kg.
            if (flag_qta_carico_kg == true) {
                result = 0.0;

                List<String> tipo = new ArrayList<>();
                List<String> strSQL = new ArrayList<>();
                List<Boolean> last_ID = new ArrayList<>();
                // One entry per statement, matching tipo and strSQL by position, as
                // makeStringJsonDB receives all three lists together.
                last_ID.add(false);

                tipo.add("select");
                strSQL.add("SELECT uva_scarico FROM v_oper_pigiatura WHERE id=" + id[i]);

                str = util.makeStringJsonDB(
                        "ON",
                        tipo,
                        strSQL,
                        (String[][]) null,
                        (String[][]) null,
                        last_ID,
                        null
                );

                // A reply that contains "#ERR:" is skipped, and the defaults set above stay.
                data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

                if (!data_select.contains("#ERR:")) {
                    arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                    // If several records come back, the last readable one wins; a record that
                    // throws JSONException is ignored.
                    for (int p = 0; p < arrayJson.length(); ++p) {
                        try {
                            rec = arrayJson.getJSONObject(p);
                            result = rec.getDouble("uva_scarico");
                        } catch (JSONException ex) {

                        }
                    }
                }

                qta_carico_kg = qta_carico_kg + result;
            }

            //lavorazione bianco/rosso
            if (flag_lav_br == true) {
                List<String> tipo = new ArrayList<>();
                List<String> strSQL = new ArrayList<>();
                List<Boolean> last_ID = new ArrayList<>();
                last_ID.add(false);

                tipo.add("select");
                strSQL.add("SELECT lavorazione_bianco_rosso FROM oper_" + flag_provenienzabutton + " WHERE id=" + id[i]);

                str = util.makeStringJsonDB(
                        "ON",
                        tipo,
                        strSQL,
                        (String[][]) null,
                        (String[][]) null,
                        last_ID,
                        null
                );

                data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

                if (!data_select.contains("#ERR:")) {
                    arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                    for (int p = 0; p < arrayJson.length(); ++p) {
                        try {
                            rec = arrayJson.getJSONObject(p);
                            lavbr = rec.getString("lavorazione_bianco_rosso");
                        } catch (JSONException ex) {

                        }
                    }
                }
            }

            // Reads the qta_carico_kg column from the source table. If both kg flags are set, both
            // values for the row are added to the same total.
            if (flag_campo_kg == true) {
                result = 0.0;

                List<String> tipo = new ArrayList<>();
                List<String> strSQL = new ArrayList<>();
                List<Boolean> last_ID = new ArrayList<>();
                last_ID.add(false);

                tipo.add("select");
                strSQL.add("SELECT qta_carico_kg FROM oper_" + flag_provenienzabutton + " WHERE id=" + id[i]);

                str = util.makeStringJsonDB(
                        "ON",
                        tipo,
                        strSQL,
                        (String[][]) null,
                        (String[][]) null,
                        last_ID,
                        null
                );

                data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

                if (!data_select.contains("#ERR:")) {
                    arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                    for (int p = 0; p < arrayJson.length(); ++p) {
                        try {
                            rec = arrayJson.getJSONObject(p);
                            result = rec.getDouble("qta_carico_kg");
                        } catch (JSONException ex) {

                        }
                    }
                }
                qta_carico_kg = qta_carico_kg + result;
            }

            //CALCOLO SALDO
            List<String> tipo = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<Boolean> last_ID = new ArrayList<>();
            last_ID.add(false);

            tipo.add("select");
            String oper = "";

            // Remaining quantity is the row's qta minus the grouped qta in v_movimenti that refers
            // to this id with the source's cod_oper; IFNULL makes it 0 when there are none.
            // Example: qta 1000 with 250 moved gives 750. A flag matching no case leaves strSQL
            // empty.
            switch (flag_provenienzabutton) {
                case "carico_uve":
                    oper = "v_oper_carico_uve";
                    strSQL.add("SELECT qta-IFNULL((SELECT qta FROM v_movimenti WHERE id_ref_carico=" + id[i] + " AND cod_oper='CU' GROUP BY id_ref_carico),0) AS qta FROM " + oper + " WHERE id=" + id[i]);
                    break;
                case "ammostatura":
                    oper = "v_oper_pigiatura";
                    strSQL.add("SELECT qta-IFNULL((SELECT qta FROM v_movimenti WHERE id_ref_carico=" + id[i] + " AND cod_oper='PIGI' GROUP BY id_ref_carico),0) AS qta FROM " + oper + " WHERE id=" + id[i]);
                    break;
                case "mosto_fermentato":
                    oper = "oper_mosto_fermentato";
                    strSQL.add("SELECT qta-IFNULL((SELECT qta FROM v_movimenti WHERE id_ref_carico=" + id[i] + " AND cod_oper='MF' GROUP BY id_ref_carico),0) AS qta FROM " + oper + " WHERE id=" + id[i]);
                    break;
                case "vino_fermentato":
                    oper = "oper_vino_fermentato";
                    strSQL.add("SELECT qta-IFNULL((SELECT qta FROM v_movimenti WHERE id_ref_carico=" + id[i] + " AND cod_oper='VN' GROUP BY id_ref_carico),0) AS qta FROM " + oper + " WHERE id=" + id[i]);
                    break;
                case "svinatura":
                    oper = "v_oper_svinatura";
                    strSQL.add("SELECT qta-IFNULL((SELECT qta FROM v_movimenti WHERE id_ref_carico=" + id[i] + " AND cod_oper='SVIN' GROUP BY id_ref_carico),0) AS qta FROM " + oper + " WHERE id=" + id[i]);
                    break;
                case "vino_finito":
                    oper = "v_oper_vino_finito";
                    strSQL.add("SELECT qta-IFNULL((SELECT qta FROM v_movimenti WHERE id_ref_carico=" + id[i] + " AND cod_oper='VF' GROUP BY id_ref_carico),0) AS qta FROM " + oper + " WHERE id=" + id[i]);
                    break;
                case "usfecciatura":
                    oper = "v_oper_usfecciatura";
                    strSQL.add("SELECT qta-IFNULL((SELECT qta FROM v_movimenti WHERE id_ref_carico=" + id[i] + " AND cod_oper='US' GROUP BY id_ref_carico),0) AS qta FROM " + oper + " WHERE id=" + id[i]);
                    break;
            }

            str = util.makeStringJsonDB(
                    "ON",
                    tipo,
                    strSQL,
                    (String[][]) null,
                    (String[][]) null,
                    last_ID,
                    null
            );

            data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
            if (!data_select.contains("#ERR:")) {
                arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                for (int p = 0; p < arrayJson.length(); ++p) {
                    try {
                        rec = arrayJson.getJSONObject(p);
                        // Stays 0.0 when the reply is an error or holds no readable qta.
                        qta_si[i] = rec.getDouble("qta");
                    } catch (JSONException ex) {

                    }
                }
            }

            //DATE
            dataoper[i] = idSelezionati.get(i).getColumn_dataoper();

            //CODOPER
            cod_oper[i] = idSelezionati.get(i).getColumn_codoperazione();

            // Totals use the table quantity, not the remaining quantity held in qta_si. For
            // example, qta 100 with massa 1.1 plus qta 300 with massa 1.0 gives qta 400 and
            // massa_tot 410.
            qta = qta + idSelezionati.get(i).getColumn_qta();
            massa_tot = massa_tot + (idSelezionati.get(i).getColumn_qta() * idSelezionati.get(i).getColumn_massa());

        }

        // Cleared so that the next use of this controller must set the flags again.
        flag_lav_br = false;
        flag_campo_kg = false;
        flag_qta_carico_kg = false;

        // Closing the stage ends the dialog; the caller reads the getters after this.
        Stage stage = (Stage) table_gridsearchcarichi.getScene().getWindow();
        stage.close();
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            util = new Utility();

            // The listener below clears the selection after each change, so every click acts as a
            // single toggle, whatever the selection mode.
            table_gridsearchcarichi.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

            lista_gridsearchcarichi = FXCollections.observableArrayList();

            //colonna checkbox
            checked.setCellValueFactory(new PropertyValueFactory<>("checked"));
            column_id.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_codoperazione.setCellValueFactory(new PropertyValueFactory<>("column_codoperazione"));
            column_dataoper.setCellValueFactory(new PropertyValueFactory<>("column_dataoper"));
            column_qta.setCellValueFactory(new PropertyValueFactory<>("column_qta"));
            column_massa.setCellValueFactory(new PropertyValueFactory<>("column_massa"));

            //attiva le checkbox
            checked.setCellFactory(new Callback<TableColumn<ColumnTableGridSearchCarichi, Boolean>, TableCell<ColumnTableGridSearchCarichi, Boolean>>() {
                public TableCell<ColumnTableGridSearchCarichi, Boolean> call(TableColumn<ColumnTableGridSearchCarichi, Boolean> p) {
                    return new CheckBoxTableCell<>();
                }
            });

            table_gridsearchcarichi.setItems(lista_gridsearchcarichi);

            table_gridsearchcarichi.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ColumnTableGridSearchCarichi>() {
                public void changed(ObservableValue<? extends ColumnTableGridSearchCarichi> observable, ColumnTableGridSearchCarichi oldValue, ColumnTableGridSearchCarichi newValue) {
                    //capiamo quale riga è stata selezionata
                    if (newValue == null) {
                        return;
                    }

                    //riga già spuntata: la tolgo dai selezionati
                    if (newValue.getChecked()) {
                        // n ends as the index of the first copy whose column_id equals the clicked
                        // row's.
                        int n = 0;
                        for (int i = 0; i < idSelezionati.size(); i++) {
                            if (idSelezionati.get(i).getColumn_id() == newValue.getColumn_id()) {
                                n = i;
                                break;
                            } else {
                                n++;
                            }
                        }
                        idSelezionati.remove(n);
                        newValue.setChecked(false);
                        // Clearing the selection lets a second click on the same row fire a new
                        // change and undo the tick.
                        table_gridsearchcarichi.getSelectionModel().clearSelection();
                        return;
                    }

                    // Stores a copy with checked set to true, then marks the table row, so the
                    // next click on it takes the removal branch.
                    idSelezionati.add(new ColumnTableGridSearchCarichi(true, newValue.getColumn_id(), newValue.getColumn_codoperazione(), newValue.getColumn_dataoper(), newValue.getColumn_qta(), newValue.getColumn_massa()));

                    newValue.setChecked(true);
                    table_gridsearchcarichi.getSelectionModel().clearSelection();
                }
            });
        } catch (IOException ex) {
            // Only new Utility() declares IOException here; when it is thrown, util stays null.
            Logger.getLogger(GridSearchCarichiController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Weighted average of massa by quantity: with the example above, 410 / 400 gives 1.025. With
     * qta at 0 the double division gives NaN or Infinity.
     */
    public double calcolaMassaVolFinale() {
        return massa_tot / qta;
    }

    public void setFlag(String flag) {
        this.flag_provenienzabutton = flag;
    }

    /**
     * Each record needs id, data_oper, cod_operazione and qta, plus massa_volumica unless
     * setNoMassa was called. A record missing one is logged and not added. Rows are appended to
     * the current list, and the method always returns an empty string.
     */
    public String setStringSearch(String search) {

        String dataopera = "";
        String codoper = "";
        int id_ = 0;
        double qta_ = 0;
        double massa = 0;

        JSONArray arrayJson = jsonUtil.strJsonToJSONArray(search);

        for (int k = 0; k < arrayJson.length(); ++k) {
            try {
                JSONObject rec = arrayJson.getJSONObject(k);

                id_ = rec.getInt("id");
                dataopera = rec.getString("data_oper").trim();
                codoper = rec.getString("cod_operazione").trim();
                qta_ = rec.getDouble("qta");

                if (!flag_nomassa) {
                    massa = 0;
                    massax = 0;
                    massa = rec.getDouble("massa_volumica");
                    massax = rec.getDouble("massa_volumica");
                }

                lista_gridsearchcarichi.add(new ColumnTableGridSearchCarichi(false, id_, codoper, dataopera, qta_, massa));

            } catch (JSONException ex) {
                Logger.getLogger(GridSearchCausaliController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        table_gridsearchcarichi.setItems(lista_gridsearchcarichi);

        return "";
    }

    /**
     * Null until btnSeleziona has run with at least one row checked.
     */
    public int[] getArrayID() {
        return id;
    }

    public void setLavBR() {

        flag_lav_br = true;

    }

    public void setFlagQtaCaricoKG() {

        flag_qta_carico_kg = true;

    }

    public void setFlagCampoKG() {

        flag_campo_kg = true;

    }

    public void setNoMassa() {
        flag_nomassa = true;
    }

    /**
     * Remaining quantity for each checked row, in the same order as getArrayID.
     */
    public double[] getArrayQTA() {
        return qta_si;
    }

    public double getMassa() {
        return massax;
    }

    public double getTotQTA() {
        return qta;
    }

    /**
     * Date of the first checked row; needs btnSeleziona to have filled dataoper.
     */
    public String getDate() {
        return dataoper[0];
    }

    public String[] getArrayDate() {
        return dataoper;
    }

    /**
     * Same value as calcolaMassaVolFinale.
     */
    public double getMassaFinale() {
        return calcolaMassaVolFinale();
    }

    public double getTotSaldo() {
        return tot_saldo;
    }

    /**
     * Filled only when setLavBR was called before btnSeleziona.
     */
    public String getRBlav() {
        return lavbr;
    }

    /**
     * Sum of the kg values read while either kg flag was set.
     */
    public double getQTACaricoKG() {
        return qta_carico_kg;
    }

}
