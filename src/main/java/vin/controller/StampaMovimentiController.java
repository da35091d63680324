/*
 * Filters movement records from c_operazioni joined to c_movimenti by a date range, product,
 * vintage, operation code, DOP/IGP code and physical state, then either charts them or prints
 * them. Both buttons read the same form controls, require both dates, and turn the choices into a
 * MySQL select string built by one of the select… methods. The chart path sends that string as a
 * dbInteraction request and fills a bar chart and a pie chart from the JSON rows returned. The
 * print path passes it as the QUERY parameter of a report template and downloads the file the
 * server names. initialize must run first, because it creates the toggle groups every handler
 * reads.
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
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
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
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.ProgressBarIndeterminate;
import vin.Uility.JasperReport;

public class StampaMovimentiController implements Initializable {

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
    /**
     * Physical-state filter: Imbottigliato, Sfuso or Tutto, grouped in groupTipoVino.
     */
    @FXML
    private JFXRadioButton chk_imbo;
    @FXML
    private JFXRadioButton chk_sfuso;
    @FXML
    private JFXRadioButton chk_tutto;
    /**
     * Layout choice: the button labelled "Standard" gives the short column set, any other
     * selection gives the extended one.
     */
    @FXML
    JFXRadioButton chk_standard;
    @FXML
    JFXRadioButton chk_estesa;
    /**
     * Output format: only a button labelled "PDF" yields format 1; every other selection yields 2.
     */
    @FXML
    JFXRadioButton chk_pdf;
    @FXML
    JFXRadioButton chk_xls;
    /**
     * Start and end of the inclusive operation-date range, sent as ISO strings such as 2017-01-01.
     */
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
    /**
     * Pie and bar charts are emptied at the start of each chart request and refilled only when the
     * query succeeds.
     */
    @FXML
    private PieChart torta;
    @FXML
    private BarChart bar_chart;
    
    /**
     * One report helper per controller, reused by every print request.
     */
    JasperReport jasperReport = new JasperReport();

    /**
     * Clearing the field is enough to drop the DOP/IGP filter, because the query builders read
     * this text field directly rather than taking a parameter.
     */
    @FXML
    void btnClearCodDop(ActionEvent event) {
        editText_coddopigp.setText("");
    }
    /**
     * Null until initialize runs; gografico and gostampa cast each group's selected toggle to a
     * radio button, so they rely on initialize having preselected one button in every group.
     */
    ToggleGroup groupTipoVino = null;
    ToggleGroup groupTipoStampa = null;
    ToggleGroup groupTipoStampa2 = null;        
    /**
     * Opens a modal lookup over the sian_t_dopigp table and blocks until it closes. The returned
     * code replaces the field only when it is non-empty, so closing the lookup without a choice
     * keeps the previous code.
     */
    @FXML
    void btnSearchCodDop(ActionEvent event) throws JSONException, IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchTableCodiceDescrizione.fxml"));
        Parent rootLayout = loader.load();
        Scene scene = new Scene(rootLayout);
        Stage stage = new Stage();
        // Element 1 of the layout check names the theme; an empty value counts as the default
        // theme, and an unrecognised name adds no stylesheet at all.
        List<String> check = FXMLDocumentController.util.checkLayout();
        String layout=check.get(1);
        if ((layout.equals("Layout Default"))||(layout.equals("")))
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
        else if (layout.equals("Layout Chiaro")) 
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
        else if (layout.equals("Layout Scuro")) 
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
        stage.setTitle("Codici Dop/IGP");
        stage.setScene(scene);
        SearchTableCodiceDescrizioneController controller = loader.getController();
        // The table must be set before showAndWait, since the lookup has nothing to list until it
        // is told which table to read.
        controller.setTable("sian_t_dopigp");
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(true);
        // showAndWait returns only after the lookup window closes, so getCodice below reads the
        // final selection.
        stage.showAndWait();
        String codice = controller.getCodice();
        String desc = controller.getDescrizione();
        if (!codice.equals("")) {
            editText_coddopigp.setText(codice);
        }
    }
    ProgressBarIndeterminate wd = null;

    /**
     * Empties both charts first, so a failed or empty query leaves them blank rather than showing
     * the previous results.
     */
    @FXML
    void btnActionGrafico(ActionEvent event) throws JSONException {
        // setAll with no arguments replaces the chart data with an empty list.
        bar_chart.getData().setAll();
        torta.getData().setAll();
        // The progress window is owned by the chart's window, so this handler needs the form to be
        // attached to a showing scene.
        wd=new ProgressBarIndeterminate(bar_chart.getScene().getWindow(), "Caricamento in corso...");
        wd.addTaskEndNotification(result -> {
            System.out.println(result);
            wd=null;
        });
        // The task body runs gografico and logs any exception instead of rethrowing it, so the
        // task always returns 1, whether the query succeeded or not.
        wd.exec("123", inputParam -> {
            try {
                gografico();
            } catch (Exception ex) {
                Logger.getLogger(StampaMovimentiController.class.getName()).log(Level.SEVERE, null, ex);
            }
            return new Integer(1);
        });        
    }
    
    /**
     * Reads the form, checks both dates, and sends one aggregate select (one row per operation
     * code) to the server. Each returned row becomes one bar and one pie slice, labelled with
     * cod_oper and sized by noper, the movement count, not the summed quantity. For example, rows
     * {cod_oper A, noper 3} and {cod_oper B, noper 5} give bars of 3 and 5 and pie slices of 3/8
     * and 5/8.
     */
    private void gografico() throws JSONException {
        List<String> key=new ArrayList<>();
        List<String> value=new ArrayList<>();
        int tipoStampa = 0; //Pdf = 1 (altro = 2)
        int tipoStampa2 = 0; //std = 0 (ext = 1)
        String stato_fisico = "";
        String nomeFileJRXML = "";
        
        String alladata = "";
        // A missing date leaves an empty string, which the checks below turn into an error toast.
        LocalDate alladataDate = dtp_alladata.getValue();
        if (alladataDate != null) {
            alladata = alladataDate.toString();
        }
        String dalladata = "";
        LocalDate dalladataDate = dtp_dalladata.getValue();
        if (dalladataDate != null) {
            dalladata = dalladataDate.toString();
        }
        // The casts rely on initialize having selected a button in each group; radio buttons in a
        // group cannot be deselected by clicking, so the selection persists.
        JFXRadioButton chk_TipoVino=(JFXRadioButton) groupTipoVino.getSelectedToggle();
        JFXRadioButton chk_TipoStampa=(JFXRadioButton) groupTipoStampa.getSelectedToggle();
        JFXRadioButton chk_TipoStampa2=(JFXRadioButton) groupTipoStampa2.getSelectedToggle();
        // Only the label decides the mode: "Standard" keeps 0, anything else sets 1.
        if (!chk_TipoStampa2.getText().equals("Standard")) 
            tipoStampa2=1;
        if (chk_TipoStampa.getText().equals("PDF")) 
            tipoStampa = 1;
        else
            tipoStampa=2;
        // stato_fisico is a comparison operator plus a quoted literal, spliced straight into the
        // SQL: Imbottigliato keeps rows whose code differs from '1', Sfuso keeps rows equal to
        // '1', and Tutto leaves it empty, which means no filter.
        if (chk_TipoVino.getText().equals("Imbottigliato"))
            stato_fisico = "<>'1'";
        else if (chk_TipoVino.getText().equals("Sfuso"))
            stato_fisico = "='1'";
        String annata = editText_annata.getText().trim();
        String prodotto = editText_prodotto.getText().trim();
        String coddopigp = editText_coddopigp.getText().trim();
        String codoper = editText_codoper.getText().trim();
        // The end date is checked before the start date, so with both empty only the end-date
        // toast appears; either failure returns before any request is sent.
        if (alladata.equals("")) {
            FXMLDocumentController.toast.startToast("(Alla Data) Campo obbligatorio", "ERRORE", "ERRORE");
            return;
        }
        if (dalladata.equals("")) {
            FXMLDocumentController.toast.startToast("(Dalla Data) Campo obbligatorio", "ERRORE", "ERRORE");
            return;
        }
        String where = "";
        if (!stato_fisico.equals("")) {
            where = " AND sian_cod_stato_fisico" + stato_fisico + " ";
        }
        // The aggregate builder also reads editText_coddopigp itself, so the DOP/IGP filter is
        // applied even though it is not passed here.
        String strWHERE = selectReportMovimentiGRAFICO(alladata, dalladata, prodotto, annata, stato_fisico, tipoStampa2,codoper);
        XYChart.Series series1 = new XYChart.Series();
        
        List<String> tipoSQL=new ArrayList<>();
        List<String> strSQL=new ArrayList<>();
        List<String[][]> arrayBlob=new ArrayList<>();
        List<Boolean> lastID=new ArrayList<>();
        String jsonRequest="";
        String data_select="";
        // lastID, tipoSQL and strSQL are parallel lists with one entry per statement; here a
        // single select with lastID false is packed into the request JSON.
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add(strWHERE);
        jsonRequest=FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][])null, (String[][])null, lastID, null);
        // The reply is either a JSON array of rows or a text containing "#ERR:", which is the only
        // error signal checked here.
        data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+jsonRequest);            
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            bar_chart.getData().clear();
            ObservableList<PieChart.Data> pieChartData = FXCollections.observableArrayList();
            JSONObject rec=null;
            String prod="";
            Double qta=0.0;
            double tot=0;
            // Each row must carry cod_oper and a numeric noper; getDouble throws JSONException if
            // noper is missing or not a number, and that exception ends the whole chart update.
            for (int i=0 ;i<arrayJson.length() ;i++) {
                rec= arrayJson.getJSONObject(i);
                prod=rec.get("cod_oper").toString();
                qta=rec.getDouble("noper");
                series1.getData().add(new XYChart.Data(prod,qta));
                pieChartData.add(new PieChart.Data(prod,qta));
                tot=qta+tot;
            }
            // Chart nodes are changed through Platform.runLater, so the new data is applied on the
            // JavaFX application thread no matter which thread runs gografico.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        bar_chart.getData().setAll(series1);
                        // Bar and category gaps are fixed in pixels each time data is loaded.
                        bar_chart.setBarGap(3);
                        bar_chart.setCategoryGap(20);
                        torta.getData().setAll(pieChartData);
                    } catch (Exception ex) {
                        Logger.getLogger(StampaMovimentiController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
        } else {
            // The raw server reply, including its "#ERR:" text, is shown to the user as the
            // message.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","" ,data_select);
        }                                
    }
    
    /**
     * Same progress-window pattern as the chart button, but only JSONException and IOException
     * from gostampa are caught and logged inside the task.
     */
    @FXML
    void btnActionStampa(ActionEvent event) throws JSONException, IOException {
        wd=new ProgressBarIndeterminate(bar_chart.getScene().getWindow(), "Caricamento in corso...");
        wd.addTaskEndNotification(result -> {
            System.out.println(result);
            wd=null;
        });
        wd.exec("123", inputParam -> {
            try {
                gostampa();
            } catch (JSONException | IOException ex) {
                Logger.getLogger(StampaMovimentiController.class.getName()).log(Level.SEVERE, null, ex);
            }
            return 1;
        });        
    }
        
    /**
     * Reads the same form as gografico, builds the detail query for the chosen layout, and asks
     * the server to fill a report template with it. The server reply is taken as the name of the
     * generated file, which is then downloaded to a temporary location.
     */
    private void gostampa() throws JSONException, IOException {        
        List<String> key = new ArrayList<>();
        List<String> value = new ArrayList<>();
        int tipoStampa = 0; //Pdf = 1 (altro = 2)
        int tipoStampa2 = 0; //std = 0 (ext = 1)
        String stato_fisico = "";
        String nomeFileJRXML = "";        
        String alladata = "";
        LocalDate alladataDate = dtp_alladata.getValue();
        if (alladataDate != null) {
            alladata = alladataDate.toString();
        }
        String dalladata = "";
        LocalDate dalladataDate = dtp_dalladata.getValue();
        if (dalladataDate != null) {
            dalladata = dalladataDate.toString();
        }
        // The same three group casts as gografico, with the same reliance on the selections made
        // in initialize.
        JFXRadioButton chk_TipoVino=(JFXRadioButton) groupTipoVino.getSelectedToggle();
        JFXRadioButton chk_TipoStampa=(JFXRadioButton) groupTipoStampa.getSelectedToggle();
        JFXRadioButton chk_TipoStampa2=(JFXRadioButton) groupTipoStampa2.getSelectedToggle();
        if (!chk_TipoStampa2.getText().equals("Standard")) 
            tipoStampa2=1;
        if (chk_TipoStampa.getText().equals("PDF")) 
            tipoStampa = 1;
        else
            tipoStampa=2;
        if (chk_TipoVino.getText().equals("Imbottigliato"))
            stato_fisico = "<>'1'";
        else if (chk_TipoVino.getText().equals("Sfuso"))
            stato_fisico = "='1'";
        String annata = editText_annata.getText().trim();
        String prodotto = editText_prodotto.getText().trim();
        String coddopigp = editText_coddopigp.getText().trim();
        String codoper = editText_codoper.getText().trim();
        if (alladata.equals("")) {
            FXMLDocumentController.toast.startToast("(Alla Data) Campo obbligatorio", "ERRORE", "ERRORE");
            return;
        }
        if (dalladata.equals("")) {
            FXMLDocumentController.toast.startToast("(Dalla Data) Campo obbligatorio", "ERRORE", "ERRORE");
            return;
        }
        String where = "";
        if (!stato_fisico.equals("")) {
            where = " AND sian_cod_stato_fisico" + stato_fisico + " ";
        }
        // The layout flag chooses between the standard and extended column sets inside
        // selectReportMovimenti.
        String strWHERE = selectReportMovimenti(alladata, dalladata, prodotto, annata, stato_fisico, tipoStampa2,codoper);
        // key and value are parallel lists: the entry at index i of value fills the report
        // parameter named at index i of key. For example, index 0 pairs DA_DATA with the start
        // date, so the two lists must keep the same order.
        key.add("DA_DATA");
        key.add("A_DATA");
        key.add("QUERY");        
        key.add("AZIENDA");        
        key.add("SOTTO_AZ");        
        key.add("ICQRF");        
        key.add("COD_COMMITTENTE");
        value.add(dalladata);
        value.add(alladata);
        // The whole select string is passed as the QUERY parameter, so the template must accept
        // the column names of the chosen layout.
        value.add(strWHERE);        
        value.add(FXMLDocumentController.GLOBAL_AZIENDA);
        value.add(FXMLDocumentController.GLOBAL_SOTTOAZZ);
        value.add(FXMLDocumentController.GLOBAL_ICQRF);
        value.add(FXMLDocumentController.GLOBAL_CODCOMM);
        // Four templates: Standard+PDF gives movimenti_stdP, Standard+other gives movimenti_stdE,
        // extended+PDF gives movimenti_extP, and extended+other gives movimenti_extE. With the
        // defaults set in initialize (Standard, XLS), movimenti_stdE is used.
        if (tipoStampa2 == 0) {
            if (tipoStampa == 1) 
                nomeFileJRXML = "movimenti_stdP.jrxml";
            else 
                nomeFileJRXML = "movimenti_stdE.jrxml";                        
        } else {
            String sd = "";
            if (tipoStampa == 1) 
                nomeFileJRXML = "movimenti_extP.jrxml";
            else 
                nomeFileJRXML = "movimenti_extE.jrxml";
        }
        // The format code is passed again alongside the template name, together with the parameter
        // lists.
        String resp = jasperReport.JSONjr(nomeFileJRXML, key, value, tipoStampa);
        // The reply to the JasperReport request is used unchanged as the file name to download; no
        // "#ERR:" check is made on this path.
        String nomeFile = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                FXMLDocumentController.GLOBAL_PORT, "JasperReport#@"+resp);
        FXMLDocumentController.util.downloadFileTemp(nomeFile);
    }

    // Escapes backslashes and single quotes of a value placed inside a quoted SQL literal
    private String escapeSql(String text) {
        // For example, the text a'b\c becomes a''b\\c, which stays a single literal inside the
        // surrounding quotes.
        return text.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Builds a derived-table select scoped to the current company, sub-company, ICQRF and client
     * globals. The int argument picks the layout: 0 gives the standard column list, any other
     * value gives the extended one. Both branches then append the same date range and optional
     * filters before closing the derived table.
     */
    private String selectReportMovimenti(String a_data,String da_data,String prodotto,String annata,String stato_fisico,int tipoStampa,String cod_oper) {
        String ret="";
        if (tipoStampa == 0) {
            // num_doc reads series/number only when mx_doc_num is non-zero (series 2, number 15
            // gives "2/15"); a zero date becomes NULL. The lots subquery reads @idmov, which the
            // same select list sets to b.id in its id_movimento column. !ISNULL(b.id) drops
            // operations that have no movement row.
            ret = "SELECT invio_sian_id,data_oper, cod_oper, sigla, num_doc, cod_tipo_vino, descrizione, annata, num_prot_ido, ente_cert, data_ido, confez, lotti, qta,serie,fascette_da,fascette_a,fascette_tot,cod_mx,cod_clifor "
                    + "FROM ( "
                    + "SELECT a.invio_sian_id,a.mx_doc_clifor AS cod_clifor,IFNULL(m.serie,'') AS serie,IFNULL(m.n_etic_mov_da,'') AS fascette_da,IFNULL(m.n_etic_mov_a,'') AS fascette_a,IFNULL(m.qta_mov,'') AS fascette_tot,@idmov := b.id AS id_movimento, a.data_oper AS data_oper, d.sian_cod_oper AS cod_oper, a.azienda AS azienda, a.sotto_az AS sotto_az, a.icqrf AS icqrf, a.cod_committente AS cod_committente, a.data_oper AS data_doc_mx, a.tipo_oper, a.mx_doc_sigla AS sigla, IF(a.mx_doc_num <> 0, CONCAT(CAST(a.mx_doc_ser AS CHAR(50)), '/', CAST(a.mx_doc_num AS CHAR(50))), '') AS num_doc, b.cod_tipo_vino AS cod_tipo_vino, c.descrizione AS descrizione, c.sian_annata AS annata, if(b.data_ido = '0000-00-00', NULL, b.data_ido) AS data_ido, b.num_prot_ido AS num_prot_ido, b.ente_cert AS ente_cert,b.confez AS confez, IFNULL((SELECT GROUP_CONCAT(CAST(y.cod_lotto AS CHAR) SEPARATOR '|') FROM c_movimenti_lotti AS y WHERE y.id_mov = @idmov GROUP BY y.id_mov),'') AS lotti, b.volume AS volume_nominale, b.qta AS qta,b.cod_prod_mx AS cod_mx "
                    + "FROM c_operazioni AS a "
                    + "LEFT JOIN c_movimenti AS b ON a.id = b.id_oper "
                    + "LEFT JOIN gen_tipo_vino_ana AS c ON b.cod_tipo_vino = c.codice AND b.azienda=c.azienda AND b.sotto_az=c.sotto_az AND b.icqrf=c.icqrf AND b.cod_committente=c.cod_committente "
                    + "LEFT JOIN gen_t_oper_sian AS d ON a.cod_oper = d.tipo_oper "
                    + "LEFT JOIN c_movimenti_etic AS m ON b.id=m.id_mov "
                    + "WHERE !ISNULL(b.id) AND a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "'   AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' ";
            // Empty dates fall back to 2017-01-01 and today, the same defaults initialize puts in
            // the date pickers.
            if (da_data.equals("")) {
                da_data="2017-01-01";
            }
            if (a_data.equals("")) {
                a_data=LocalDate.now().toString();
            }
            // Both bounds are inclusive and compared as ISO date strings; for example, 2017-01-01
            // to 2017-12-31 covers the whole year.
            ret+=" AND (a.data_oper >= '"+da_data+"' AND a.data_oper <= '"+a_data+"') ";
            if (!prodotto.equals("")) {
                ret += "AND b.cod_tipo_vino = '" + escapeSql(prodotto) + "' ";
            }
            // The operator and literal are appended as given, for example "AND
            // c.sian_cod_stato_fisico<>'1' "; only the free-text filters go through escapeSql.
            if (!stato_fisico.equals("")) {
                ret += "AND c.sian_cod_stato_fisico" + stato_fisico + " ";
            }
            if (!annata.equals("")) {
                ret += "AND c.sian_annata = '" + escapeSql(annata) + "' ";
            }
            if (!cod_oper.equals("")) {
                ret += "AND d.sian_cod_oper = '" + escapeSql(cod_oper) + "' ";
            }
            // The DOP/IGP filter comes from the text field itself, not from a parameter, so any
            // caller gets whatever code is currently shown.
            if (!editText_coddopigp.getText().trim().equals("")) {
                ret += "AND c.sian_codice_dop_igp = '" + escapeSql(editText_coddopigp.getText().trim()) + "' ";
            }
            // MySQL requires an alias for a derived table; x is it, and the rows come out in
            // operation-date order.
            ret += ") AS x ORDER BY data_oper  ";            
        } else {
            // Extended layout: each coded attribute is shown as "code - description" from its
            // lookup table, or as an empty string when there is no code. qta_scarico and
            // qta_carico split the quantity by sign, preferring the vessel movement s.qta_mov when
            // it is non-zero and b.qta otherwise: qta_mov -50 gives scarico -50 and carico 0;
            // qta_mov 0 with b.qta 30 gives scarico 0 and carico 30.
            ret = "SELECT id_movimento, data_oper, azienda, sotto_az, icqrf, cod_stato_fisico, operazione, data_doc_mx, num_doc_mx, forn_dest, cod_tipo_vino, descrizione, classificazione, atto_certificato, stato_fisico, colore, biologico, tenore_zuccherino, codice_dop_igp, percentuale_igp, sottozona, menzioni, data_ido, num_prot_ido, ebacchus, annata, annata_percentuale, varieta, perc_varieta, altre_varieta, zona_viticola, origine_uve, paese_provenienza, pratiche_eno, massa_volumica, titolo_alcol_pot, titolo_alcol_eff, titolo_alcol_tot, codice_vaso, confez, volume_nominale, lotti, qta_scarico, qta_carico, cod_committente,serie,fascette_da,fascette_a,fascette_tot "
                    + " FROM ( "
                    + "SELECT IFNULL(u.serie,'') AS serie,IFNULL(u.n_etic_mov_da,'') AS fascette_da,IFNULL(u.n_etic_mov_a,'') AS fascette_a,IFNULL(u.qta_mov,'') AS fascette_tot,@idmov := b.id AS id_movimento, a.data_oper AS data_oper, a.azienda AS azienda, a.sotto_az AS sotto_az, a.icqrf AS icqrf, a.cod_committente AS cod_committente, c.sian_cod_stato_fisico AS cod_stato_fisico, IF(d.sian_cod_oper <> '', CONCAT(d.sian_cod_oper, ' - ', d.descrizione), '') AS operazione, a.data_oper AS data_doc_mx, a.tipo_oper, IF(a.mx_doc_num <> 0, CONCAT(CAST(a.mx_doc_ser AS CHAR(50)), '/', CAST(a.mx_doc_num AS CHAR(50))), '') AS num_doc_mx, CONCAT(a.mx_doc_cli_ragsoc, a.mx_doc_cli_nome, '', a.mx_doc_cli_cognome) AS forn_dest, b.cod_tipo_vino AS cod_tipo_vino, c.descrizione AS descrizione, IF(c.sian_classificazione <> '', CONCAT(c.sian_classificazione, ' - ', e.DESCRIZIONE), '') AS classificazione, IF(c.sian_atto_certificato <> '', CONCAT(c.sian_atto_certificato, ' - ', f.DESCRIZIONE), '') AS atto_certificato, IF(c.sian_cod_stato_fisico <> '', CONCAT(c.sian_cod_stato_fisico, ' - ', g.DESCRIZIONE), '') AS stato_fisico, IF(c.sian_colore <> '', CONCAT(c.sian_colore, ' - ', h.DESCRIZIONE), '') AS colore, IF(c.sian_biologico <> '', CONCAT(c.sian_biologico, ' - ', i.DESCRIZIONE), '') AS biologico, IF(c.sian_cod_tenore_zuccherino<> '',CONCAT(c.sian_cod_tenore_zuccherino,' - ',l.DESCRIZIONE), '') AS tenore_zuccherino, IF(c.sian_codice_dop_igp <> '',CONCAT(c.sian_codice_dop_igp, ' - ', m.Codice), '') AS codice_dop_igp, c.sian_percentuale_igp AS percentuale_igp, IF(c.sian_cod_sottozona <> '', CONCAT(c.sian_cod_sottozona, ' - ', n.DESCRIZIONE), '') AS sottozona, c.sian_menzioni AS menzioni, IF(b.data_ido = '0000-00-00', NULL, b.data_ido) AS data_ido, b.num_prot_ido AS num_prot_ido, IF(c.sian_cod_ebac <> '', CONCAT(c.sian_cod_ebac, ' - ', o.PAESE), '') AS ebacchus, c.sian_annata AS annata, c.sian_annata_percentuale AS annata_percentuale, IF(c.sian_varieta <> '',CONCAT(c.sian_varieta,' - ', p.DESCRIZIONE), '') AS varieta,c.sian_perc_varieta AS perc_varieta, c.sian_altre_varieta AS altre_varieta, IF(c.sian_cod_zona_viticola> '',CONCAT(c.sian_cod_zona_viticola,' - ',q.DESCRIZIONE), '') AS zona_viticola,IF(c.sian_origine_uve <> '', CONCAT(c.sian_origine_uve, ' - ', r.name), '') AS origine_uve, IFNULL(k.DESCRIZIONE,'') AS paese_provenienza, c.sian_pratiche_eno AS pratiche_eno, c.sian_massa_volumica AS massa_volumica, c.sian_titolo_alcol_pot AS titolo_alcol_pot, c.sian_titolo_alcol_eff AS titolo_alcol_eff, c.sian_titolo_alcol_tot AS titolo_alcol_tot, t.codice_vaso AS codice_vaso, b.confez AS confez, IF(c.sian_volume_nominale <> 0, c.sian_volume_nominale, 0) AS volume_nominale, IFNULL((SELECT GROUP_CONCAT(CAST(y.cod_lotto AS CHAR) SEPARATOR '|') FROM c_movimenti_lotti AS y WHERE y.id_mov = @idmov GROUP BY y.id_mov),'') AS lotti, IF(s.qta_mov <> 0, IF(s.qta_mov < 0, s.qta_mov, 0), IF(b.qta < 0, b.qta, 0)) AS qta_scarico, IF (s.qta_mov <> 0, IF(s.qta_mov > 0, s.qta_mov, 0), IF(b.qta > 0, b.qta, 0)) AS qta_carico "
                    + "FROM c_operazioni AS a "
                    + "LEFT JOIN c_movimenti AS b ON a.id = b.id_oper "
                    + "LEFT JOIN gen_tipo_vino_ana AS c ON b.cod_tipo_vino = c.codice AND b.azienda = c.azienda AND b.sotto_az = c.sotto_az AND b.icqrf = c.icqrf AND b.cod_committente = c.cod_committente "
                    + "LEFT JOIN gen_t_oper_sian AS d ON a.cod_oper = d.tipo_oper "
                    + "LEFT JOIN sian_t_classificazione AS e ON c.sian_classificazione = e.CODICE "
                    + "LEFT JOIN sian_t_atto_certificato AS f ON c.sian_atto_certificato = f.CODICE "
                    + "LEFT JOIN sian_t_stato_fisico AS g ON c.sian_cod_stato_fisico = g.CODICE "
                    + "LEFT JOIN sian_t_colore AS h ON c.sian_colore = h.CODICE "
                    + "LEFT JOIN sian_t_biologico AS i ON c.sian_biologico = i.CODICE "
                    + "LEFT JOIN sian_t_tenore_zuccheri AS l ON c.sian_cod_tenore_zuccherino = l.CODICE "
                    + "LEFT JOIN sian_t_dopigp AS m ON c.sian_codice_dop_igp = m.Codice "
                    + "LEFT JOIN sian_t_sottozone AS n ON c.sian_cod_sottozona = n.CODICE "
                    + "LEFT JOIN sian_t_ebacchus AS o ON c.sian_cod_ebac = o.CODICE "
                    + "LEFT JOIN sian_t_varieta AS p ON c.sian_varieta = p.CODICE "
                    + "LEFT JOIN sian_t_zona_viticola AS q ON c.sian_cod_zona_viticola = q.CODICE "
                    + "LEFT JOIN sian_t_paesiiso AS r ON c.sian_origine_uve = r.ISO3166_1_numeric "
                    + "LEFT JOIN sian_t_provenienza AS k ON c.sian_paese = k.CODICE "
                    + "LEFT JOIN gen_vasi_vinari_mov AS s ON b.id = s.id_mov "
                    + "LEFT JOIN gen_vasi_vinari_ana AS t ON s.id_vaso = t.id "
                    + "LEFT JOIN c_movimenti_etic AS u ON b.id=u.id_mov "
                    + "WHERE !ISNULL(b.id) AND a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "'   AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' ";
            // The same defaults and filters as the standard branch, applied inside the derived
            // table before grouping.
            if (da_data.equals("")) {
                da_data="2017-01-01";
            }
            if (a_data.equals("")) {
                a_data=LocalDate.now().toString();
            }
            ret+=" AND (a.data_oper >= '"+da_data+"' AND a.data_oper <= '"+a_data+"') ";
            if (!prodotto.equals("")) {
                ret += "AND b.cod_tipo_vino = '" + escapeSql(prodotto) + "' ";
            }
            if (!stato_fisico.equals("")) {
                ret += "AND c.sian_cod_stato_fisico" + stato_fisico + " ";
            }
            if (!annata.equals("")) {
                ret += "AND c.sian_annata = '" + escapeSql(annata) + "' ";
            }
            if (!cod_oper.equals("")) {
                ret += "AND d.sian_cod_oper = '" + escapeSql(cod_oper) + "' ";
            }
            if (!editText_coddopigp.getText().trim().equals("")) {
                ret += "AND c.sian_codice_dop_igp = '" + escapeSql(editText_coddopigp.getText().trim()) + "' ";
            }
            // A movement can match several vessel-movement or label rows through the left joins;
            // GROUP BY id_movimento returns one row per movement, ordered by date and then by id.
            ret += ") AS x GROUP BY id_movimento ORDER BY data_oper,id_movimento ";            
        }        
        return ret;
    }    

    /**
     * Wraps the standard-layout inner query and groups it by operation code, returning the summed
     * qta and the number of movement rows as noper. The int argument is not read, so the chart
     * always counts standard-layout rows.
     */
    private String selectReportMovimentiGRAFICO(String a_data,String da_data,String prodotto,String annata,String stato_fisico,int tipoStampa,String cod_oper) {
        String ret="";
        ret="SELECT SUM(a.qta) AS qta,a.cod_oper,COUNT(a.cod_oper) AS noper FROM( "
                    + "SELECT invio_sian_id,data_oper, cod_oper, sigla, num_doc, cod_tipo_vino, descrizione, annata, num_prot_ido, ente_cert, data_ido, confez, lotti, qta,serie,fascette_da,fascette_a,fascette_tot,cod_mx,cod_clifor "
                    + "FROM ( "
                    + "SELECT a.invio_sian_id,a.mx_doc_clifor AS cod_clifor,IFNULL(m.serie,'') AS serie,IFNULL(m.n_etic_mov_da,'') AS fascette_da,IFNULL(m.n_etic_mov_a,'') AS fascette_a,IFNULL(m.qta_mov,'') AS fascette_tot,@idmov := b.id AS id_movimento, a.data_oper AS data_oper, d.sian_cod_oper AS cod_oper, a.azienda AS azienda, a.sotto_az AS sotto_az, a.icqrf AS icqrf, a.cod_committente AS cod_committente, a.data_oper AS data_doc_mx, a.tipo_oper, a.mx_doc_sigla AS sigla, IF(a.mx_doc_num <> 0, CONCAT(CAST(a.mx_doc_ser AS CHAR(50)), '/', CAST(a.mx_doc_num AS CHAR(50))), '') AS num_doc, b.cod_tipo_vino AS cod_tipo_vino, c.descrizione AS descrizione, c.sian_annata AS annata, if(b.data_ido = '0000-00-00', NULL, b.data_ido) AS data_ido, b.num_prot_ido AS num_prot_ido, b.ente_cert AS ente_cert,b.confez AS confez, IFNULL((SELECT GROUP_CONCAT(CAST(y.cod_lotto AS CHAR) SEPARATOR '|') FROM c_movimenti_lotti AS y WHERE y.id_mov = @idmov GROUP BY y.id_mov),'') AS lotti, b.volume AS volume_nominale, b.qta AS qta,b.cod_prod_mx AS cod_mx "
                    + "FROM c_operazioni AS a "
                    + "LEFT JOIN c_movimenti AS b ON a.id = b.id_oper "
                    + "LEFT JOIN gen_tipo_vino_ana AS c ON b.cod_tipo_vino = c.codice AND b.azienda=c.azienda AND b.sotto_az=c.sotto_az AND b.icqrf=c.icqrf AND b.cod_committente=c.cod_committente "
                    + "LEFT JOIN gen_t_oper_sian AS d ON a.cod_oper = d.tipo_oper "
                    + "LEFT JOIN c_movimenti_etic AS m ON b.id=m.id_mov "
                    + "WHERE !ISNULL(b.id) AND a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "'   AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' ";
            // The same defaults and filters as selectReportMovimenti, so the chart and the printed
            // list agree on which movements are included.
            if (da_data.equals("")) {
                da_data="2017-01-01";
            }
            if (a_data.equals("")) {
                a_data=LocalDate.now().toString();
            }
            ret+=" AND (a.data_oper >= '"+da_data+"' AND a.data_oper <= '"+a_data+"') ";
            if (!prodotto.equals("")) {
                ret += "AND b.cod_tipo_vino = '" + escapeSql(prodotto) + "' ";
            }
            if (!stato_fisico.equals("")) {
                ret += "AND c.sian_cod_stato_fisico" + stato_fisico + " ";
            }
            if (!annata.equals("")) {
                ret += "AND c.sian_annata = '" + escapeSql(annata) + "' ";
            }
            if (!cod_oper.equals("")) {
                ret += "AND d.sian_cod_oper = '" + escapeSql(cod_oper) + "' ";
            }
            if (!editText_coddopigp.getText().trim().equals("")) {
                ret += "AND c.sian_codice_dop_igp = '" + escapeSql(editText_coddopigp.getText().trim()) + "' ";
            }
            // The outer GROUP BY collapses the ordered inner rows per cod_oper: three movements
            // with code A and qta 10, 20 and -5 give one row with qta 25 and noper 3.
            ret += ") AS x ORDER BY data_oper ) AS a GROUP BY a.cod_oper ";                    
        return ret;
    }
                                
    /**
     * Wires the radio buttons into their three groups, preselects one button in each, sets the
     * default date range, and attaches the product lookup to the product field.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        groupTipoVino = new ToggleGroup();
        chk_imbo.setToggleGroup(groupTipoVino);
        chk_sfuso.setToggleGroup(groupTipoVino);
        chk_tutto.setToggleGroup(groupTipoVino);
        // Tutto leaves stato_fisico empty, so by default no physical-state filter is applied.
        groupTipoVino.selectToggle(chk_tutto);        
        groupTipoStampa = new ToggleGroup();
        chk_pdf.setToggleGroup(groupTipoStampa);
        chk_xls.setToggleGroup(groupTipoStampa);
        groupTipoStampa2 = new ToggleGroup();
        chk_estesa.setToggleGroup(groupTipoStampa2);
        chk_standard.setToggleGroup(groupTipoStampa2);
        groupTipoStampa2.selectToggle(chk_standard);
        // XLS is the default format, which the print path turns into format 2 and the …E
        // templates.
        groupTipoStampa.selectToggle(chk_xls);
        
        dtp_alladata.setValue(LocalDate.now());
        // The start date defaults to the same 2017-01-01 used by the query builders when a date is
        // empty.
        dtp_dalladata.setValue(LocalDate.of(2017, Month.JANUARY, 1));
        // Typing the first character opens a modal product search seeded with that character. The
        // field is then overwritten with the chosen code, or cleared if nothing was chosen.
        // Setting the text re-enters this listener, which does nothing unless the new text is
        // exactly one character long.
        editText_prodotto.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            String stato = "";
            String newText = newValue;
            try {
                if (!newText.equals("")) {
                    if (newText.length() == 1) {
                        stato=editText_prodotto.getText().trim();
                        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                        Stage stage = new Stage();
                        stage.setMaximized(false);
                        stage.setTitle("Prodotto");
                        stage.setScene(new Scene(loader.load()));
                        SearchProdottoPool controller = loader.getController();
                        controller.setSearch(newText, " ","");
                        stage.initModality(Modality.APPLICATION_MODAL);
                        stage.setResizable(false);
                        // Blocks until the search window closes, so the getters below read the
                        // final choice.
                        stage.showAndWait();
                        String codice = controller.getCodice();
                        String desc = controller.getDesString();
                        String atto = controller.getAttoCert();
                        String annata = controller.getAnno();
                        String capacita = String.valueOf(controller.getCapacita());
                        String id = controller.getID();
                        // An empty code means no product was picked, and the single typed
                        // character is removed, leaving the product filter off.
                        if (!codice.equals("")) {
                            editText_prodotto.setText(codice);
                        }
                        else {
                            editText_prodotto.setText("");
                        }
                        stage.close();
                    }
                }
            } catch (Exception ex) {
                // Any failure loading or running the search window is reported in an error alert
                // rather than thrown out of the listener.
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
            }
        });        
    }
}
