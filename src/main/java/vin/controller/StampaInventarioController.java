/*
 * Drives the inventory print screen: it reads date, product, vintage, wine-type and DOP/IGP
 * filters from the form, turns them into one grouped SQL query with selectReportInventario, and
 * either charts the rows or asks the server to render a Jasper report. btnActionGrafico and
 * btnActionStampa each start a ProgressBarIndeterminate and run gografico or gostampa inside it.
 * Both of those read the form the same way and stop early when the end date is empty. Server calls
 * go through FXMLDocumentController's shared sk1Comm, util and global company keys. initialize
 * must run first, since it creates the toggle groups and default selections the workers read.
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
import javafx.beans.value.ChangeListener;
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

import vin.Class.ProgressBarIndeterminate;
import vin.Uility.JasperReport;

public class StampaInventarioController implements Initializable {

    /**
     * Labels injected from the FXML view; no shown code reads or changes them.
     */
    @FXML private Label label_dalladata;
    @FXML private Label label_alladata;
    @FXML private Label label_prodotto;
    @FXML private Label label_annata;
    @FXML private Label label_codoper;
    @FXML private Label label_coddopigp;

    /**
     * Wine-type choices, grouped in initialize; the workers compare the selected button's text
     * with "Imbottigliato" and "Sfuso", so the FXML labels must match those strings exactly.
     */
    @FXML private JFXRadioButton chk_imbo;
    @FXML private JFXRadioButton chk_sfuso;
    @FXML private JFXRadioButton chk_tutto;

    /**
     * Detail level: only the text "Standard" is checked, and any other selection counts as the
     * extended print.
     */
    @FXML JFXRadioButton chk_standard;
    @FXML JFXRadioButton chk_estesa;

    /**
     * Output format: the text "PDF" picks the PDF templates, and any other selection picks the XLS
     * ones.
     */
    @FXML JFXRadioButton chk_pdf;
    @FXML JFXRadioButton chk_xls;

    @FXML private DatePicker dtp_dalladata;
    @FXML private DatePicker dtp_alladata;
    @FXML private JFXTextField editText_prodotto;
    @FXML private JFXTextField editText_annata;
    @FXML private HBox box_dopigp;
    @FXML private JFXTextField editText_coddopigp;
    /**
     * Both charts are refilled from the same query rows by gografico.
     */
    @FXML private PieChart torta;
    @FXML private BarChart bar_chart;
    
    /**
     * Builds the JSON payload for a report request; gostampa passes it the template name, the
     * parallel key/value lists and the format code.
     */
    JasperReport jasperReport = new JasperReport();
    /**
     * Created in initialize; gografico and gostampa cast getSelectedToggle() from each group, so
     * they need initialize to have run.
     */
    ToggleGroup groupTipoVino = null;
    ToggleGroup groupTipoStampa = null;
    ToggleGroup groupTipoStampa2 = null;

    @FXML
    void btnClearCodDop(ActionEvent event) {
        // Emptying the code drops the DOP/IGP filter from the query and makes gostampa pick the
        // templates without "coddop".
        editText_coddopigp.setText("");
    }

    @FXML
    void btnSearchCodDop(ActionEvent event) throws JSONException, IOException {

        // Loads the generic code/description lookup; its controller is told which table to list
        // once the scene is built.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchTableCodiceDescrizione.fxml"));
        Parent rootLayout;
        rootLayout = (Parent) loader.load();

        Scene scene = new Scene(rootLayout);
        Stage stage = new Stage();

        //Style
        List<String> check = FXMLDocumentController.util.checkLayout();
        // Element 1 of checkLayout() names the theme; an empty name uses the default sheet, and an
        // unrecognised name leaves the scene with no stylesheet.
        String layout = check.get(1);
        if (layout.equals("Layout Default") || layout.equals("")) {
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
        } else if (layout.equals("Layout Chiaro")) {
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
        } else if (layout.equals("Layout Scuro")) {
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
        }

        stage.setTitle("Codici Dop/IGP");
        stage.setScene(scene);
        SearchTableCodiceDescrizioneController controller = loader.<SearchTableCodiceDescrizioneController>getController();
        controller.setTable("sian_t_dopigp");

        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(true);
        // showAndWait blocks until the modal lookup closes, so the code read below is the user's
        // final choice.
        stage.showAndWait();

        String codice = controller.getCodice();
        String descrizione = controller.getDescrizione();

        // An empty code leaves the current field value unchanged.
        if (!codice.equals("")) {
            editText_coddopigp.setText(codice);
        }

    }
    ProgressBarIndeterminate wd = null;

    @FXML
    void btnActionGrafico(ActionEvent event) throws JSONException {
        // setAll() with no arguments empties both charts before the new load starts.
        bar_chart.getData().setAll();
        torta.getData().setAll();
        wd = new ProgressBarIndeterminate<String>(bar_chart.getScene().getWindow(), "Caricamento in corso...");
        wd.addTaskEndNotification((result) -> {
            System.out.println(result);
            wd = null;
        });
        // The lambda prints and swallows any exception from gografico and always returns 1, so a
        // failed load leaves the charts empty without reaching the caller.
        wd.exec("123", inputParam -> {
            try {
                gografico();
            }catch (Exception ex){
                System.out.println(ex.toString());
            }
            return 1;
        });
    }
    
    private void gografico() throws JSONException {
        List<String> key = new ArrayList<>();
        List<String> value = new ArrayList<>();

        int tipoStampa = 0;
        int tipoStampa2 = 0;
        String stato_fisico = "";
        String nomeFileJRXML = "";
        String strWHERE;

        // Da Data/Alla Data
        String alladata = "";
        // LocalDate.toString gives ISO year-month-day text, which is the form the SQL date
        // comparisons expect.
        LocalDate endtime = dtp_alladata.getValue();
        if (endtime != null) {
            alladata = endtime.toString();
        }

        String dalladata = "";
        endtime = dtp_dalladata.getValue();
        if (endtime != null) {
            dalladata = endtime.toString();
        }

        // Tipo vino (Imbottigliato, Sfuso, tutto)
        JFXRadioButton chk_TipoVino = (JFXRadioButton) groupTipoVino.getSelectedToggle();

        // Tipo Stampa (PDF, XLS)
        JFXRadioButton chk_TipoStampa = (JFXRadioButton) groupTipoStampa.getSelectedToggle();

        // Tipo Stampa Dettaglio (Estesa, Standard)
        JFXRadioButton chk_TipoStampa2 = (JFXRadioButton) groupTipoStampa2.getSelectedToggle();
        // Any detail selection other than "Standard" sets tipoStampa2 to 1.
        if (!chk_TipoStampa2.getText().equals("Standard")) {
            tipoStampa2 = 1; // stampa Estesa
        }

        if (chk_TipoStampa.getText().equals("PDF")) {
            tipoStampa = 1;
        } else {
            tipoStampa = 2;
        }

        // stato_fisico is a comparison fragment appended straight after the column name: "Sfuso"
        // yields "AND b.sian_cod_stato_fisico='1'", "Imbottigliato" the "<>'1'" form, and any
        // other choice leaves it empty so no filter is added.
        if (chk_TipoVino.getText().equals("Imbottigliato")) {
            stato_fisico = "<>'1'";
        } else {
            if (chk_TipoVino.getText().equals("Sfuso")) {
                stato_fisico = "='1'";
            }
        }

        String annata = editText_annata.getText().trim();
        String prodotto = editText_prodotto.getText().trim();
        String cod_dop = editText_coddopigp.getText().trim();

        // Verifica se è stata inserita Alla Data
        if (alladata.equals("")) {
            FXMLDocumentController.toast.startToast("(Alla Data) Campo obbligatorio", "ERRORE", "ERRORE");
            return;
        }
        XYChart.Series series1 = new XYChart.Series<>();
        strWHERE = selectReportInventario(dalladata, alladata, annata, prodotto, stato_fisico, cod_dop);

        List<String> tipoSQL = new ArrayList();
        List<String> strSQL = new ArrayList();
        List<List<String>> compress = new ArrayList();
        List<Boolean> lastID = new ArrayList();
        String str = "";
        String data_select = "";

        // Each list holds one entry for the single select statement, passed to makeStringJsonDB
        // side by side.
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add(strWHERE);

        str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        // The request is the "dbInteraction#@" prefix followed by the JSON; the reply is either
        // JSON rows or text containing "#ERR:".
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

        // Any reply containing "#ERR:" is shown whole in an error alert instead of being parsed.
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            bar_chart.getData().clear(); 
            ObservableList<PieChart.Data> pieChartData =  FXCollections.observableArrayList();
            double tot =0.0;
            // Each row's "codice" becomes the category and "qta" the value in both the bar series
            // and the pie; for rows with qta 10 and 5.5, tot ends at 15.5.
            for (int i = 0; i < arrayJson.length(); i++) {

                    JSONObject rec = arrayJson.getJSONObject(i);
                    String prod = rec.get("codice").toString();
                   Double pr = rec.getDouble("qta");
                   series1.getData().add( new XYChart.Data(prod,  pr));
                           pieChartData.add(
            new PieChart.Data(prod,  pr));
                   tot = pr+tot;
            }
            // The series name is the summed quantity as text, e.g. "15.5", so the bar chart legend
            // shows the total.
            series1.setName((tot)+"");
             // Chart data is replaced inside Platform.runLater, which queues the change on the
             // JavaFX application thread.
             Platform.runLater(new Runnable(){
                  public void run()
                   {
                          bar_chart.getData().setAll( series1 );
                          torta.getData().setAll( pieChartData );
                   }
            });
        }else{
              //gestione errore
           FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
        
        
        
    }
     @FXML
    void btnActionStampa(ActionEvent event) throws JSONException, IOException {
        wd = new ProgressBarIndeterminate<String>(bar_chart.getScene().getWindow(), "Caricamento in corso...");
        wd.addTaskEndNotification((result) -> {
            System.out.println(result);
            wd = null;
        });
        // Only JSONException and IOException from gostampa are caught and logged; the lambda still
        // returns 1.
        wd.exec("123", inputParam -> {
            try {
                gostampa();
            } catch (JSONException ex) {
                Logger.getLogger(StampaMovimentiController.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(StampaMovimentiController.class.getName()).log(Level.SEVERE, null, ex);
            }
            return 1;
        });
    }
    
    private void gostampa() throws IOException, JSONException{
        List<String> key = new ArrayList<>();
        List<String> value = new ArrayList<>();

        int tipoStampa = 0;
        int tipoStampa2 = 0;
        String stato_fisico = "";
        String nomeFileJRXML = "";
        String strWHERE;

        // Da Data/Alla Data
        String alladata = "";
        // Reads the form exactly as gografico does; a change to one copy must be repeated in the
        // other.
        LocalDate endtime = dtp_alladata.getValue();
        if (endtime != null) {
            alladata = endtime.toString();
        }

        String dalladata = "";
        endtime = dtp_dalladata.getValue();
        if (endtime != null) {
            dalladata = endtime.toString();
        }

        // Tipo vino (Imbottigliato, Sfuso, tutto)
        JFXRadioButton chk_TipoVino = (JFXRadioButton) groupTipoVino.getSelectedToggle();

        // Tipo Stampa (PDF, XLS)
        JFXRadioButton chk_TipoStampa = (JFXRadioButton) groupTipoStampa.getSelectedToggle();

        // Tipo Stampa Dettaglio (Estesa, Standard)
        JFXRadioButton chk_TipoStampa2 = (JFXRadioButton) groupTipoStampa2.getSelectedToggle();
        if (!chk_TipoStampa2.getText().equals("Standard")) {
            tipoStampa2 = 1; // stampa Estesa
        }

        if (chk_TipoStampa.getText().equals("PDF")) {
            tipoStampa = 1;
        } else {
            tipoStampa = 2;
        }

        if (chk_TipoVino.getText().equals("Imbottigliato")) {
            stato_fisico = "<>'1'";
        } else {
            if (chk_TipoVino.getText().equals("Sfuso")) {
                stato_fisico = "='1'";
            }
        }

        String annata = editText_annata.getText().trim();
        String prodotto = editText_prodotto.getText().trim();
        String cod_dop = editText_coddopigp.getText().trim();

        // Verifica se è stata inserita Alla Data
        if (alladata.equals("")) {
            FXMLDocumentController.toast.startToast("(Alla Data) Campo obbligatorio", "ERRORE", "ERRORE");
            return;
        }

        strWHERE = selectReportInventario(dalladata, alladata, annata, prodotto, stato_fisico, cod_dop);

        // Keys and values are paired by position, so each value must be added in the same order as
        // its key: A_DATA with alladata, QUERY with strWHERE, then the four company identifiers.
        key.add("A_DATA");
        key.add("QUERY");
        key.add("AZIENDA");
        key.add("SOTTO_AZ");
        key.add("ICQRF");
        key.add("COD_COMMITTENTE");

        value.add(alladata);
        value.add(strWHERE);
        value.add(FXMLDocumentController.GLOBAL_AZIENDA);
        value.add(FXMLDocumentController.GLOBAL_SOTTOAZZ);
        value.add(FXMLDocumentController.GLOBAL_ICQRF);
        value.add(FXMLDocumentController.GLOBAL_CODCOMM);

        // Four templates: PDF or XLS, each with a "coddop" variant chosen when a DOP/IGP code is
        // entered; e.g. XLS with a code gives inventarioEcoddop.jrxml.
        if (tipoStampa == 1) {

            String h = "";

            // PDF
            if (!cod_dop.equals("")) {
                nomeFileJRXML = "inventarioPcoddop.jrxml";
            } else {
                nomeFileJRXML = "inventarioP.jrxml";
            }

        } else {

            String h = "";

            // XLS
            if (!cod_dop.equals("")) {
                nomeFileJRXML = "inventarioEcoddop.jrxml";  // con codice Dop
            } else {

                String h2 = "";

                nomeFileJRXML = "inventarioE.jrxml"; // senza codice Dop
            }

        }
        // tipoStampa (1 for PDF, 2 otherwise) goes into the payload together with the template and
        // parameters.
        String resp = jasperReport.JSONjr(nomeFileJRXML, key, value, tipoStampa);
        // The request is the "JasperReport#@" prefix plus the payload, and the server's reply is
        // handed to downloadFileTemp.
        String nomeFile = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "JasperReport#@" + resp);
        FXMLDocumentController.util.downloadFileTemp(nomeFile);
    }

    // Raddoppia apici e backslash per l'uso in un literal SQL
    private String sqlEscape(String s) {
        // Doubles backslashes and single quotes so user text stays inside one quoted literal:
        // O'Neil becomes O''Neil and a\b becomes a\\b.
        return s.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Groups movements by cod_tipo_vino and sums qta and litri; PEZZI counts confez negatively
     * when qta is negative, so a movement with qta -3 and confez 2 adds -2 pieces. A data_ido of
     * all zeros is returned as NULL.
     */
    private String selectReportInventario(String da_data, String a_data, String annata, String prodotto, String stato_fisico, String cod_dop) {
        String ret = "SELECT * FROM ( "
                + "SELECT a.cod_tipo_vino AS CODICE, b.descrizione AS DESCRIZIONE, b.sian_annata AS ANNATA, "
                + "SUM(a.qta) AS QTA, SUM(a.litri) AS LITRI, SUM(IF(a.qta >= 0, a.confez,(-1)*a.confez)) AS PEZZI, "
                + "a.num_prot_ido AS PROTOCOLLO, a.ente_cert AS ENTE, IF(a.data_ido = '0000-00-00',NULL,a.data_ido) AS DATA,"
                + "'' AS LOTTO FROM c_movimenti AS a "
                + "LEFT JOIN gen_tipo_vino_ana AS b ON a.cod_tipo_vino = b.codice AND a.azienda = b.azienda AND a.sotto_az = b.sotto_az "
                + "AND a.icqrf = b.icqrf AND a.cod_committente = b.cod_committente LEFT JOIN c_operazioni AS c ON a.id_oper = c.id "
                + "WHERE a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "'   "
                + "AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' ";

        // An empty end date falls back to today.
        if (a_data.equals("")) {
            a_data = LocalDate.now().toString();
        }
        if (da_data.equals("")) {
            da_data = "2017-01-01";
        }
        // Free-text filters go through sqlEscape before being placed in quotes.
        if (!prodotto.equals("")) {
            ret += "AND a.cod_tipo_vino = '" + sqlEscape(prodotto) + "' ";
        }
        // stato_fisico is appended unescaped because the callers only ever build it from the two
        // fixed fragments or leave it empty.
        if (!stato_fisico.equals("")) {
            ret += "AND b.sian_cod_stato_fisico" + stato_fisico + " ";
        }
        if (!annata.equals("")) {
            ret += "AND b.sian_annata = '" + sqlEscape(annata) + "' ";
        }
        if (!cod_dop.equals("")) {
            ret += "AND b.sian_codice_dop_igp='" + sqlEscape(cod_dop) + "' ";
        }

        // The upper bound is inclusive, so operations dated on a_data are counted; the lower bound
        // is a fixed literal.
        ret += "AND c.data_oper <= '" + a_data + "' AND c.data_oper >= '2017-01-01' ";
        // One output row per product code, which is what the charts and templates iterate over.
        ret += "GROUP BY a.cod_tipo_vino ";

        // The grouped query is wrapped as a derived table aliased a, so the whole text can be sent
        // as the report's QUERY parameter.
        ret += ") AS a ";

        return ret;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Each group gets a default selection so the workers' getSelectedToggle calls find a
        // button on first use: "tutto", "standard" and XLS.
        groupTipoVino = new ToggleGroup();
        chk_imbo.setToggleGroup(groupTipoVino);
        chk_sfuso.setToggleGroup(groupTipoVino);
        chk_tutto.setToggleGroup(groupTipoVino);
        groupTipoVino.selectToggle(chk_tutto);

        groupTipoStampa = new ToggleGroup();
        chk_pdf.setToggleGroup(groupTipoStampa);
        chk_xls.setToggleGroup(groupTipoStampa);

        groupTipoStampa2 = new ToggleGroup();
        chk_estesa.setToggleGroup(groupTipoStampa2);
        chk_standard.setToggleGroup(groupTipoStampa2);
        groupTipoStampa2.selectToggle(chk_standard);

        groupTipoStampa.selectToggle(chk_xls);

        // End date defaults to today and start date to a fixed first day.
        dtp_alladata.setValue(LocalDate.now());
        dtp_dalladata.setValue(LocalDate.of(2017, Month.JANUARY, 1));

        /*
        LISTENERS
         */
        editText_prodotto.textProperty().addListener((obs, oldText, newText) -> {
            try {
                // The lookup opens only when the field holds exactly one character, i.e. on the
                // first keystroke, and that character is the search text.
                if (!newText.equals("") && newText.length() == 1) {

                    String prod_search = editText_prodotto.getText().trim();

                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    Stage stage = new Stage();

                    stage.setMaximized(false);
                    stage.setTitle("Prodotto");
                    stage.setScene(new Scene((Pane) loader.load()));

                    SearchProdottoPool controller = loader.<SearchProdottoPool>getController();

                    // Passes the typed character as the search term along with two fixed extra
                    // arguments.
                    controller.setSearch(newText, " ", "");

                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();

                    // Codice Prodotto
                    String codice = controller.getCodice();
                    // Descrizione Prodotto
                    String desc_prod = controller.getDesString();
                    // Atto certificazione
                    String AttoCert = controller.getAttoCert();
                    // Annata
                    String anno = controller.getAnno();
                    //Capacita' confezioni
                    String capacita = String.valueOf(controller.getCapacita());

                    // ID prodotto
                    String l_id_prod = controller.getID();

                    // Setting the text re-fires this listener; an empty result or a code longer
                    // than one character fails the length check, so the lookup does not reopen.
                    if (!codice.equals("")) {
                        editText_prodotto.setText(codice);
                    } else {
                        editText_prodotto.setText("");
                    }

                    stage.close();
                }
            } catch (Exception ex) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
            }

        });

    }



   
}
