/*
 * Drives a JavaFX form that reports the stock held in wine vessels as of a chosen date, either as
 * a report file produced on the server or as a bar chart and a pie chart. initialize joins the
 * radio buttons into three toggle groups, presets the dates and adds a listener that opens a modal
 * product search. The print and chart handlers read the same form fields in the same way and build
 * a SQL query string from them and from the session globals held statically in
 * FXMLDocumentController. The print handler sends that query to the server as a report parameter.
 * The chart handler sends it as a select request and fills both charts from the JSON rows it gets
 * back.
 */
package vin.controller;

import com.jfoenix.controls.JFXRadioButton;
import com.jfoenix.controls.JFXTextField;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Uility.JasperReport;

/**
 * FXML injects the annotated controls before initialize runs. Both handlers dereference the toggle
 * groups created in initialize, so they depend on initialize having completed first.
 */
public class StampaSVasiVinariController implements Initializable {

    @FXML
    private Label label_dalladata;

    @FXML
    private Label label_alladata;

    @FXML
    private Label label_prodotto;

    @FXML
    private Label label_annata;

    @FXML
    private Label label_codoper;

    @FXML
    private Label label_coddopigp;

    @FXML
    private JFXRadioButton chk_imbo;

    @FXML
    private JFXRadioButton chk_sfuso;

    @FXML
    private JFXRadioButton chk_tutto;

    @FXML
    JFXRadioButton chk_standard;

    @FXML
    JFXRadioButton chk_estesa;

    @FXML
    JFXRadioButton chk_pdf;

    @FXML
    JFXRadioButton chk_xls;

    @FXML
    private DatePicker dtp_dalladata;

    @FXML
    private DatePicker dtp_alladata;

    @FXML
    private JFXTextField editText_prodotto;

    @FXML
    private JFXTextField editText_annata;

    @FXML
    private JFXTextField editText_codoper;

    @FXML
    private HBox box_dopigp;

    @FXML
    private JFXTextField editText_coddopigp;

    @FXML
    private PieChart torta;
    
     @FXML
    private BarChart bar_chart;
    /**
     * Builds the request string for a server-side report. The print handler uses this field once
     * per click.
     */
    JasperReport jasperReport = new JasperReport();
    /**
     * These three groups stay null until initialize assigns them. The handlers cast the selected
     * toggle of each group to JFXRadioButton and branch on its label text.
     */
    ToggleGroup groupTipoVino = null;
    ToggleGroup groupTipoStampa = null;
    ToggleGroup groupTipoStampa2 = null;

    /**
     * Empties the DOP/IGP code field, so the next query built from the form adds no DOP_IGP
     * condition.
     */
    @FXML
    void btnClearCodDop(ActionEvent event) {
        editText_coddopigp.setText("");
    }

    /**
     * Opens a modal search over the sian_t_dopigp table, styled to match the user's layout
     * setting. It blocks until the window closes, then copies the chosen code into the DOP/IGP
     * field.
     */
    @FXML
    void btnSearchCodDop(ActionEvent event) throws JSONException, IOException {

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchTableCodiceDescrizione.fxml"));
        Parent rootLayout = loader.load();
        Scene scene = new Scene(rootLayout);
        Stage stage = new Stage();

        List<String> check = FXMLDocumentController.util.checkLayout();
        // The second element of the checkLayout result is read as the layout name.
        String layout = check.get(1);
        // A layout name of "Layout Default" or an empty name gets the default theme. A name that
        // matches none of the three branches gets no stylesheet at all.
        if ((layout.equals("Layout Default")) || (layout.equals(""))) {
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
        } else if (layout.equals("Layout Chiaro")) {
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
        } else if (layout.equals("Layout Scuro")) {
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
        }

        stage.setTitle("Codici Dop/IGP");
        stage.setScene(scene);

        SearchTableCodiceDescrizioneController controller = loader.getController();
        // The table name must be set before the window is shown, because the search controller
        // needs it to know which table to list.
        controller.setTable("sian_t_dopigp");

        stage.initModality(Modality.APPLICATION_MODAL);

        stage.setResizable(true);
        // showAndWait returns only after the window closes, so the getters below read the user's
        // final choice.
        stage.showAndWait();

        String codice = controller.getCodice();
        String descrizione = controller.getDescrizione();

        // An empty code means nothing was picked, and in that case the field keeps its previous
        // value.
        if (!codice.equals("")) {
            editText_coddopigp.setText(codice);
        }
    }
    
    /**
     * Builds the grafico variant of the stock query, asks the server to run it, and redraws both
     * charts with one entry per vessel. Both dates must be filled in; if either is empty, a toast
     * is shown and no request is made.
     */
    @FXML
    void btnActionGrafico(ActionEvent event) throws JSONException {
        List<String> key = new ArrayList<>();
        List<String> value = new ArrayList<>();
        int tipoStampa = 0;
        int tipoStampa2 = 0;
        String stato_fisico = "";
        String nomeFileJRXML = "";
        
        String alladata = "";
        // LocalDate.toString gives the ISO year-month-day form, and the query compares that string
        // directly with x.data_oper.
        LocalDate endtime = dtp_alladata.getValue();
        if (endtime != null) {
            alladata = endtime.toString();
        }

        String dalladata = "";
        LocalDate endtime2 = dtp_dalladata.getValue();
        if (endtime2 != null) {
            dalladata = endtime2.toString();
        }

        // initialize preselects one button in each group, so getSelectedToggle returns a button
        // here.
        JFXRadioButton chk_TipoVino = (JFXRadioButton) groupTipoVino.getSelectedToggle();
        JFXRadioButton chk_TipoStampa = (JFXRadioButton) groupTipoStampa.getSelectedToggle();
        JFXRadioButton chk_TipoStampa2 = (JFXRadioButton) groupTipoStampa2.getSelectedToggle();
        // The checks below compare label text, so renaming a button in the FXML silently changes
        // which branch is taken. Any label other than "Standard" sets tipoStampa2 to 1.
        if (!chk_TipoStampa2.getText().equals("Standard")) {
            tipoStampa2 = 1;
        }
        // "PDF" maps to 1, and every other output label maps to 2.
        if (chk_TipoStampa.getText().equals("PDF")) {
            tipoStampa = 1;
        } else {
            tipoStampa = 2;
        }

        // "Imbottigliato" becomes the condition <>'1' and "Sfuso" becomes ='1'. Any other
        // selection, such as "Tutto", leaves the string empty, and then no physical-state
        // condition is added to the query.
        if (chk_TipoVino.getText().equals("Imbottigliato")) {
            stato_fisico = "<>'1'";
        } else if (chk_TipoVino.getText().equals("Sfuso")) {
            stato_fisico = "='1'";
        }

        String annata = editText_annata.getText().trim();
        String prodotto = editText_prodotto.getText().trim();
        String coddopigp = editText_coddopigp.getText().trim();
        String codoper = editText_codoper.getText().trim();
             

        // Alla Data is checked first, so when both dates are empty the user sees only that one
        // toast.
        if (alladata.equals("")) {
            FXMLDocumentController.toast.startToast("(Alla Data) Campo obbligatorio", "ERRORE", "ERRORE");
            return;
        }
        if (dalladata.equals("")) {
            FXMLDocumentController.toast.startToast("(Dalla Data) Campo obbligatorio", "ERRORE", "ERRORE");
            return;
        }

        // The fragment is inserted straight after the date condition of the innermost query. For
        // example, choosing Sfuso yields " AND sian_cod_stato_fisico='1' ".
        String where = "";
        if (!stato_fisico.equals("")) {
            where = " AND sian_cod_stato_fisico" + stato_fisico + " ";
        }

        String strWHERE = selectReportVasiVinariGRAFICO(prodotto, annata, coddopigp, tipoStampa2, alladata, where);
        XYChart.Series series1 = new XYChart.Series<>();

        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<String[]> order = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";

        // The four lists are parallel, with one entry per SQL statement. This request carries a
        // single select, whose lastID flag is false.
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add(strWHERE);
        str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        // The server call is synchronous on the FX thread. The JSON string it sends is prefixed
        // with the "dbInteraction#@" command tag.
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

        // The server reports failure by putting "#ERR:" inside the response text. Any other
        // response is parsed as a JSON array of rows.
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

            // Clearing the chart first means that old series never stay on screen next to the new
            // one.
            bar_chart.getData().clear();

            ObservableList<PieChart.Data> pieChartData = FXCollections.observableArrayList();
            double tot = 0.0;
            for (int i = 0; i < arrayJson.length(); i++) {
            
                JSONObject rec = arrayJson.getJSONObject(i);

                // Each row must carry the "vasca" label and a numeric "giacenza". Both charts
                // receive the same label and value for each row.
                String prod = rec.get("vasca").toString();
                Double pr = rec.getDouble("giacenza");
                series1.getData().add(new XYChart.Data(prod, pr));
                pieChartData.add(new PieChart.Data(prod, pr));
                // The series name shows the total stock as a string. For example, rows of 100.0
                // and 50.5 give a series named "150.5".
                tot = pr + tot;

            }
            series1.setName(tot + "");
            bar_chart.getData().setAll(series1);
            torta.getData().setAll(pieChartData);
        } else {
            // The raw server response is shown as the text of the error dialog.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }

        
       
    }

    // Escapes a user-entered value for use inside a quoted SQL literal
    private String escapeSql(String text) {
        // Backslashes are doubled and single quotes are doubled. For example, the input a\'b
        // becomes a\\''b.
        return text.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Builds the list query for the printed report. The innermost query sums qta_mov into GIACENZA
     * for each group of vessel code, wine code, protocol, certifying body, certification date and
     * committente, counting only operations dated on or before a_data. The middle layer blanks the
     * wine, protocol, body, date and committente columns when the stock is zero or null. The outer
     * layer left-joins gen_t_icqrf_mxmag to add the committente's name and company name.
     */
    private String selectReportVasiVinari(String prodotto, String annata, String coddopigp, int tipoStampa, String a_data, String where) {

        String res = "";

        // When no date is passed, today's date is used as the cutoff.
        if (a_data.equals("")) {
            a_data = LocalDate.now().toString();
        }

        String r = "";
        // Every query is scoped to the session's azienda, sotto_az and icqrf, and excludes the
        // vessel code '@VASOWBS@'. A data_ido of '0000-00-00' is turned into NULL both when it is
        // selected and when it is grouped.
        res = "SELECT DISTINCT a.ID, a.CODICE, a.DESCRIZIONE, a.TIPO, a.COD_VINO, a.DESCR_VINO, a.PROTOCOLLO, a.ENTE, a.DATA, IFNULL(a.GIACENZA,0) "
                + "AS GIACENZA, a.COMMI,CONCAT(IFNULL(b.commit_nome,''), ' ', IFNULL(b.commit_cognome,'')) AS NOME, "
                + "IFNULL(b.commit_rag_soc,'') AS RAG_SOC FROM ( SELECT ID, CODICE, DESCRIZIONE, TIPO, "
                + "IF(GIACENZA = 0 OR ISNULL(GIACENZA), '', COD_VINO) AS COD_VINO, "
                + "IF(GIACENZA = 0 OR ISNULL(GIACENZA), '', DESCR_VINO) AS DESCR_VINO, "
                + "IF(GIACENZA = 0 OR ISNULL(GIACENZA), '', PROTOCOLLO) AS PROTOCOLLO, "
                + "IF(GIACENZA = 0 OR ISNULL(GIACENZA), '', ENTE) AS ENTE, "
                + "IF(GIACENZA = 0 OR ISNULL(GIACENZA), NULL, DATA) AS DATA, "
                + "GIACENZA, IF(GIACENZA = 0 OR ISNULL(GIACENZA), '', COMMI) AS COMMI, a.icqrf AS ICQRF FROM ( "
                + "SELECT a.id AS ID, a.codice_vaso AS CODICE, a.descr_vaso AS DESCRIZIONE, d.DESCRIZIONE AS TIPO, "
                + "c.codice AS COD_VINO,c.sian_annata AS ANNATA, c.sian_codice_dop_igp AS DOP_IGP, c.descrizione AS DESCR_VINO, e.num_prot_ido AS PROTOCOLLO, e.ente_cert AS ENTE, "
                + "IF (e.data_ido = '0000-00-00', NULL, e.data_ido) AS DATA, SUM(b.qta_mov) AS GIACENZA, "
                + "IFNULL(b.cod_committente,'') AS COMMI, a.icqrf AS ICQRF FROM gen_vasi_vinari_ana AS a "
                + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id = b.id_vaso AND a.azienda = b.azienda AND a.sotto_az = b.sotto_az AND a.icqrf = b.icqrf "
                + "LEFT JOIN gen_tipo_vino_ana AS c ON b.cod_tipo_vino = c.codice AND b.azienda = c.azienda AND b.sotto_az = c.sotto_az AND b.icqrf = c.icqrf AND b.cod_committente = c.cod_committente "
                + "LEFT JOIN sian_t_tipo_vaso AS d ON a.tipo_vaso = d.CODICE "
                + "LEFT JOIN c_movimenti AS e ON b.id_mov = e.id LEFT JOIN c_operazioni AS x ON e.id_oper=x.id "
                + "WHERE a.codice_vaso<>'@VASOWBS@' AND a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                + "AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                + "AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "'  "
                + "AND x.data_oper<='" + a_data + "' " + where
                + "GROUP BY a.codice_vaso, c.codice, e.num_prot_ido, e.ente_cert, IF(e.data_ido = '0000-00-00', NULL, e.data_ido), b.cod_committente  "
                + "ORDER BY a.codice_vaso, b.cod_committente "
                + ") AS a "
                + "WHERE GIACENZA <> 0 ";

        // The optional filters are appended after the "WHERE GIACENZA <> 0" clause of the middle
        // layer. An empty session committente code or an empty form field adds no filter.
        if (!FXMLDocumentController.GLOBAL_CODCOMM.equals("")) {
            res = res + "AND COMMI = '" + FXMLDocumentController.GLOBAL_CODCOMM + "' ";
        }

        if (!prodotto.equals("")) {
            res = res + " AND COD_VINO = '" + escapeSql(prodotto) + "' ";
        }

        if (!annata.equals("")) {
            res = res + " AND ANNATA = '" + escapeSql(annata) + "' ";
        }

        if (!coddopigp.equals("")) {
            res = res + " AND DOP_IGP = '" + escapeSql(coddopigp) + "' ";
        }

        // This adds an OR alternative that admits rows whose ID is not among the vessels having a
        // group with nonzero stock up to a_data. The subquery matches the scope columns on the
        // movement table b. The string then closes the derived tables, joins the committente
        // names, and orders the result by COMMI and then CODICE.
        res = res + "OR ID NOT IN "
                + "( SELECT a.ID FROM ( "
                + "SELECT a.id, SUM(b.qta_mov) AS giacenza FROM gen_vasi_vinari_ana AS a "
                + "LEFT JOIN gen_vasi_vinari_mov AS b ON b.id_vaso = a.id AND a.azienda = b.azienda AND a.sotto_az = b.sotto_az AND a.icqrf = b.icqrf "
                + "LEFT JOIN gen_tipo_vino_ana AS c ON b.cod_tipo_vino = c.codice AND b.azienda = c.azienda AND b.sotto_az = c.sotto_az AND b.icqrf = c.icqrf AND b.cod_committente = c.cod_committente "
                + "LEFT JOIN sian_t_tipo_vaso AS d ON a.tipo_vaso = d.CODICE LEFT JOIN c_movimenti AS e ON b.id_mov = e.id LEFT JOIN c_operazioni AS x ON e.id_oper=x.id "
                + "WHERE a.codice_vaso<>'@VASOWBS@' AND b.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND b.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND b.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' "
                + "AND x.data_oper<='" + a_data + "' "
                + "GROUP BY a.codice_vaso, c.codice, e.num_prot_ido, e.ente_cert, IF(e.data_ido = '0000-00-00', NULL, e.data_ido), b.cod_committente  "
                + "HAVING giacenza <> 0 "
                + ") AS a "
                + ") "
                + ") AS a "
                + "LEFT JOIN gen_t_icqrf_mxmag AS b ON a.ICQRF = b.icqrf AND COMMI = b.cod_committente "
                + "ORDER BY COMMI, CODICE ";

        return res;
    }
    

      /**
       * Wraps the report query inside an outer SELECT that sums GIACENZA for each vessel code and
       * labels each row "vasca" as code plus description. The inner text repeats
       * selectReportVasiVinari word for word, so any change made there must be mirrored here to
       * keep the chart and the report in agreement.
       */
      private String selectReportVasiVinariGRAFICO(String prodotto, String annata, String coddopigp, int tipoStampa, String a_data, String where) {

        String res = "";

        if (a_data.equals("")) {
            a_data = LocalDate.now().toString();
        }

        String r = "";
        // The "FROM(" that opens this outer select is closed by the string appended just before
        // the return.
        res = "SELECT CONCAT(a.CODICE,' ',a.DESCRIZIONE) AS vasca,SUM(a.GIACENZA) AS giacenza FROM( SELECT DISTINCT a.ID, a.CODICE, a.DESCRIZIONE, a.TIPO, a.COD_VINO, a.DESCR_VINO, a.PROTOCOLLO, a.ENTE, a.DATA, IFNULL(a.GIACENZA,0) "
                + "AS GIACENZA, a.COMMI,CONCAT(IFNULL(b.commit_nome,''), ' ', IFNULL(b.commit_cognome,'')) AS NOME, "
                + "IFNULL(b.commit_rag_soc,'') AS RAG_SOC FROM ( SELECT ID, CODICE, DESCRIZIONE, TIPO, "
                + "IF(GIACENZA = 0 OR ISNULL(GIACENZA), '', COD_VINO) AS COD_VINO, "
                + "IF(GIACENZA = 0 OR ISNULL(GIACENZA), '', DESCR_VINO) AS DESCR_VINO, "
                + "IF(GIACENZA = 0 OR ISNULL(GIACENZA), '', PROTOCOLLO) AS PROTOCOLLO, "
                + "IF(GIACENZA = 0 OR ISNULL(GIACENZA), '', ENTE) AS ENTE, "
                + "IF(GIACENZA = 0 OR ISNULL(GIACENZA), NULL, DATA) AS DATA, "
                + "GIACENZA, IF(GIACENZA = 0 OR ISNULL(GIACENZA), '', COMMI) AS COMMI, a.icqrf AS ICQRF FROM ( "
                + "SELECT a.id AS ID, a.codice_vaso AS CODICE, a.descr_vaso AS DESCRIZIONE, d.DESCRIZIONE AS TIPO, "
                + "c.codice AS COD_VINO,c.sian_annata AS ANNATA, c.sian_codice_dop_igp AS DOP_IGP, c.descrizione AS DESCR_VINO, e.num_prot_ido AS PROTOCOLLO, e.ente_cert AS ENTE, "
                + "IF (e.data_ido = '0000-00-00', NULL, e.data_ido) AS DATA, SUM(b.qta_mov) AS GIACENZA, "
                + "IFNULL(b.cod_committente,'') AS COMMI, a.icqrf AS ICQRF FROM gen_vasi_vinari_ana AS a "
                + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id = b.id_vaso AND a.azienda = b.azienda AND a.sotto_az = b.sotto_az AND a.icqrf = b.icqrf "
                + "LEFT JOIN gen_tipo_vino_ana AS c ON b.cod_tipo_vino = c.codice AND b.azienda = c.azienda AND b.sotto_az = c.sotto_az AND b.icqrf = c.icqrf AND b.cod_committente = c.cod_committente "
                + "LEFT JOIN sian_t_tipo_vaso AS d ON a.tipo_vaso = d.CODICE "
                + "LEFT JOIN c_movimenti AS e ON b.id_mov = e.id LEFT JOIN c_operazioni AS x ON e.id_oper=x.id "
                + "WHERE a.codice_vaso<>'@VASOWBS@' AND a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                + "AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                + "AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "'  "
                + "AND x.data_oper<='" + a_data + "' " + where
                + "GROUP BY a.codice_vaso, c.codice, e.num_prot_ido, e.ente_cert, IF(e.data_ido = '0000-00-00', NULL, e.data_ido), b.cod_committente  "
                + "ORDER BY a.codice_vaso, b.cod_committente "
                + ") AS a "
                + "WHERE GIACENZA <> 0 ";

        if (!FXMLDocumentController.GLOBAL_CODCOMM.equals("")) {
            res = res + "AND COMMI = '" + FXMLDocumentController.GLOBAL_CODCOMM + "' ";
        }

        if (!prodotto.equals("")) {
            res = res + " AND COD_VINO = '" + escapeSql(prodotto) + "' ";
        }

        if (!annata.equals("")) {
            res = res + " AND ANNATA = '" + escapeSql(annata) + "' ";
        }

        if (!coddopigp.equals("")) {
            res = res + " AND DOP_IGP = '" + escapeSql(coddopigp) + "' ";
        }

        res = res + "OR ID NOT IN "
                + "( SELECT a.ID FROM ( "
                + "SELECT a.id, SUM(b.qta_mov) AS giacenza FROM gen_vasi_vinari_ana AS a "
                + "LEFT JOIN gen_vasi_vinari_mov AS b ON b.id_vaso = a.id AND a.azienda = b.azienda AND a.sotto_az = b.sotto_az AND a.icqrf = b.icqrf "
                + "LEFT JOIN gen_tipo_vino_ana AS c ON b.cod_tipo_vino = c.codice AND b.azienda = c.azienda AND b.sotto_az = c.sotto_az AND b.icqrf = c.icqrf AND b.cod_committente = c.cod_committente "
                + "LEFT JOIN sian_t_tipo_vaso AS d ON a.tipo_vaso = d.CODICE LEFT JOIN c_movimenti AS e ON b.id_mov = e.id LEFT JOIN c_operazioni AS x ON e.id_oper=x.id "
                + "WHERE a.codice_vaso<>'@VASOWBS@' AND b.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND b.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND b.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' "
                + "AND x.data_oper<='" + a_data + "' "
                + "GROUP BY a.codice_vaso, c.codice, e.num_prot_ido, e.ente_cert, IF(e.data_ido = '0000-00-00', NULL, e.data_ido), b.cod_committente  "
                + "HAVING giacenza <> 0 "
                + ") AS a "
                + ") "
                + ") AS a "
                + "LEFT JOIN gen_t_icqrf_mxmag AS b ON a.ICQRF = b.icqrf AND COMMI = b.cod_committente "
                + "ORDER BY COMMI, CODICE ";

        // This closes the wrapped query and collapses it to one row per vessel code. For example,
        // two rows for one vessel holding 30 and 20 become a single row with giacenza 50.
        res =res+") AS a GROUP BY a.CODICE ";
        return res;
    }


    /**
     * Asks the server to render the vessel stock report and then downloads the resulting file.
     * Only Alla Data is required here; Dalla Data is not checked by this handler.
     */
    @FXML
    void btnActionStampa(ActionEvent event) throws JSONException, IOException {
        List<String> key = new ArrayList<>();
        List<String> value = new ArrayList<>();
        int tipoStampa = 0;
        int tipoStampa2 = 0;
        String stato_fisico = "";
        String nomeFileJRXML = "";
        
        String alladata = "";
        LocalDate endtime = dtp_alladata.getValue();
        if (endtime != null) {
            alladata = endtime.toString();
        }

        String dalladata = "";
        LocalDate endtime2 = dtp_dalladata.getValue();
        if (endtime2 != null) {
            dalladata = endtime2.toString();
        }

        JFXRadioButton chk_TipoVino = (JFXRadioButton) groupTipoVino.getSelectedToggle();
        JFXRadioButton chk_TipoStampa = (JFXRadioButton) groupTipoStampa.getSelectedToggle();
        JFXRadioButton chk_TipoStampa2 = (JFXRadioButton) groupTipoStampa2.getSelectedToggle();
        // The option mapping and the physical-state mapping below match the chart handler exactly.
        if (!chk_TipoStampa2.getText().equals("Standard")) {
            tipoStampa2 = 1;
        }
        if (chk_TipoStampa.getText().equals("PDF")) {
            tipoStampa = 1;
        } else {
            tipoStampa = 2;
        }

        if (chk_TipoVino.getText().equals("Imbottigliato")) {
            stato_fisico = "<>'1'";
        } else if (chk_TipoVino.getText().equals("Sfuso")) {
            stato_fisico = "='1'";
        }

        String annata = editText_annata.getText().trim();
        String prodotto = editText_prodotto.getText().trim();
        String coddopigp = editText_coddopigp.getText().trim();
        String codoper = editText_codoper.getText().trim();
             

        // An empty cutoff date stops the handler with a toast before any request is made.
        if (alladata.equals("")) {
            FXMLDocumentController.toast.startToast("(Alla Data) Campo obbligatorio", "ERRORE", "ERRORE");
            return;
        }
        String where = "";
        if (!stato_fisico.equals("")) {
            where = " AND sian_cod_stato_fisico" + stato_fisico + " ";
        }
        // The resulting query travels inside the report parameters rather than being run by this
        // class.
        String strWHERE = selectReportVasiVinari(prodotto, annata, coddopigp, tipoStampa2, alladata, where);
       
        // Keys and values are matched by position, so each key must stay at the same index as its
        // value in the list below.
        key.add("QUERY");
        key.add("AZIENDA");
        key.add("SOTTO_AZ");
        key.add("ICQRF");
        key.add("COD_COMMITTENTE");

        value.add(strWHERE);
        value.add(FXMLDocumentController.GLOBAL_AZIENDA);
        value.add(FXMLDocumentController.GLOBAL_SOTTOAZZ);
        value.add(FXMLDocumentController.GLOBAL_ICQRF);
        value.add(FXMLDocumentController.GLOBAL_CODCOMM);
        

        // PDF output uses the vasi_vinariP template, and every other output uses vasi_vinariE.
        // tipoStampa is also passed to the request builder.
        if (tipoStampa == 1) {
            nomeFileJRXML = "vasi_vinariP.jrxml";
        } else {
            nomeFileJRXML = "vasi_vinariE.jrxml";
        }
       
        String resp = jasperReport.JSONjr(nomeFileJRXML, key, value, tipoStampa);

        // The request is tagged "JasperReport#@". The server's reply is treated as the name of the
        // generated file.
        String nomeFile = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "JasperReport#@" + resp);

        // The file named by the server is fetched into a local temporary location.
        FXMLDocumentController.util.downloadFileTemp(nomeFile);

    }

    
    /**
     * Sets up the toggle groups and their defaults, presets the dates and adds the product
     * listener. The handlers assume a button is selected in each group.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        groupTipoVino = new ToggleGroup();
        chk_imbo.setToggleGroup(groupTipoVino);
        chk_sfuso.setToggleGroup(groupTipoVino);
        chk_tutto.setToggleGroup(groupTipoVino);
        // The defaults are "Tutto" (no physical-state filter), Standard layout and XLS output.
        // Note that the XLS default is set only after the second group has been built.
        groupTipoVino.selectToggle(chk_tutto);

        groupTipoStampa = new ToggleGroup();
        chk_pdf.setToggleGroup(groupTipoStampa);
        chk_xls.setToggleGroup(groupTipoStampa);

        groupTipoStampa2 = new ToggleGroup();
        chk_estesa.setToggleGroup(groupTipoStampa2);
        chk_standard.setToggleGroup(groupTipoStampa2);
        groupTipoStampa2.selectToggle(chk_standard);

        groupTipoStampa.selectToggle(chk_xls);

        dtp_alladata.setValue(LocalDate.now());
        // Dalla Data starts at a fixed date, while Alla Data starts at today.
        dtp_dalladata.setValue(LocalDate.of(2017, Month.JANUARY, 1));

        // The first character typed in the product field opens the product search window
        editText_prodotto.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            try {
                // The search opens only when the field holds exactly one character, typically the
                // first keystroke. Setting the longer chosen code afterwards does not reopen it,
                // and clearing the field does not reopen it either.
                if (((!newValue.equals(""))) && (newValue.length() == 1)) {

                    String ut = editText_prodotto.getText().trim();
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);

                    stage.setTitle("Prodotto");
                    stage.setScene(new Scene((Pane) loader.load()));

                    SearchProdottoPool controller = (SearchProdottoPool) loader.getController();
                    // The typed character is passed as the starting search text.
                    controller.setSearch(newValue, " ", "");

                    //Specifies the modality for new window.
                    stage.initModality(Modality.APPLICATION_MODAL);

                    stage.setResizable(false);

                    // This call blocks until the product window closes, so the code read next is
                    // the final choice.
                    stage.showAndWait();

                    //After closing the second window data is set to the first stage text field again.
                    String codice = controller.getCodice();
                    String descrizione = controller.getDesString();
                    String atto_cert = controller.getAttoCert();
                    String anno = controller.getAnno();
                    String capienza = String.valueOf(controller.getCapacita());
                    String id = controller.getID();

                    // When nothing is chosen, the field is cleared, so the next typed character
                    // opens the search again.
                    if (!codice.equals("")) {
                        editText_prodotto.setText(codice);
                    } else {
                        editText_prodotto.setText("");
                    }

                    stage.close();
                }
            } catch (Exception ex) {
                // Any failure while loading or showing the search window is reported in an error
                // dialog instead of escaping the listener.
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
            }
        });
    }

}
