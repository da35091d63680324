/*
 * Builds a wine inventory query over movements up to a chosen date, optionally filtered by
 * product, vintage, physical state and DOP/IGP code, and shows or prints the result. initialize
 * puts the radio buttons into three toggle groups, picks their defaults and sets the dates. It
 * also attaches a listener that opens a product search dialog. btnActionGrafico sends the SQL from
 * selectReportInventarioC to the server through sk1Comm and fills the bar and pie charts with
 * quantity per wine code. btnActionStampa passes the same SQL, with company parameters, to a
 * Jasper report request and downloads the resulting file. Both handlers read the toggle groups, so
 * initialize must have run first.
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

import vin.Uility.JasperReport;

import static vin.controller.FXMLDocumentController.GLOBAL_AZIENDA;
import static vin.controller.FXMLDocumentController.GLOBAL_CODCOMM;
import static vin.controller.FXMLDocumentController.GLOBAL_ICQRF;
import static vin.controller.FXMLDocumentController.GLOBAL_IP;
import static vin.controller.FXMLDocumentController.GLOBAL_PORT;
import static vin.controller.FXMLDocumentController.GLOBAL_SOTTOAZZ;
import static vin.controller.FXMLDocumentController.GLOBAL_themeDark;
import static vin.controller.FXMLDocumentController.GLOBAL_themeDefault;
import static vin.controller.FXMLDocumentController.GLOBAL_themeLight;
import static vin.controller.FXMLDocumentController.jsonUtil;
import static vin.controller.FXMLDocumentController.sk1Comm;
import static vin.controller.FXMLDocumentController.util;

/**
 * FXML Controller class
 *
 */
public class StampaInventarioCController implements Initializable {

    @FXML private Label label_dalladata;
    @FXML private Label label_alladata;
    @FXML private Label label_prodotto;
    @FXML private Label label_annata;
    @FXML private Label label_codoper;
    @FXML private Label label_coddopigp;
    /**
     * These three buttons form groupTipoVino; btnActionGrafico and btnActionStampa compare the
     * selected button's text to choose the physical-state condition.
     */
    @FXML private JFXRadioButton chk_imbo;
    @FXML private JFXRadioButton chk_sfuso;
    @FXML private JFXRadioButton chk_tutto;
    /**
     * These two buttons form groupTipoStampa2; any selected text other than "Standard" sets
     * tipoStampa2 to 1.
     */
    @FXML JFXRadioButton chk_standard;
    @FXML JFXRadioButton chk_estesa;
    
    /**
     * These buttons form groupTipoStampa; the text "PDF" selects tipoStampa 1 and the PDF
     * template, and anything else selects 2.
     */
    @FXML JFXRadioButton chk_pdf;
    @FXML JFXRadioButton chk_xls;
    
    /**
     * Only dtp_alladata feeds the query; an empty value stops both actions before any server call.
     */
    @FXML private DatePicker dtp_dalladata;
    @FXML private DatePicker dtp_alladata;
    @FXML private JFXTextField editText_prodotto;
    @FXML private JFXTextField editText_annata;
    @FXML private HBox box_dopigp;
    @FXML private JFXTextField editText_coddopigp;
    
    /**
     * Both charts are replaced in full on each successful btnActionGrafico call.
     */
    @FXML private PieChart torta;
    @FXML private BarChart bar_chart;
    
    JasperReport jasperReport = new JasperReport();
    /**
     * These groups stay null until initialize creates them, so a handler called earlier would
     * throw NullPointerException.
     */
    ToggleGroup groupTipoVino = null;
    ToggleGroup groupTipoStampa = null;
    ToggleGroup groupTipoStampa2 = null;
    
    @FXML
    void btnClearCodDop(ActionEvent event) {
        // An empty code makes selectReportInventarioC leave out the DOP/IGP condition.
        editText_coddopigp.setText("");
    }
    
    @FXML
    void btnSearchCodDop(ActionEvent event) throws JSONException, IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchTableCodiceDescrizione.fxml"));
        Parent rootLayout = loader.load();
        Scene scene = new Scene(rootLayout);
        Stage stage = new Stage();
        
        // Element 1 of checkLayout holds the layout name; an empty name gets the default theme,
        // and an unknown name gets no stylesheet.
        List<String> check = util.checkLayout();
        String layout = check.get(1);
        if(layout.equals("Layout Default") || layout.equals("")) {
            scene.getStylesheets().add(GLOBAL_themeDefault);
        } else if(layout.equals("Layout Chiaro")) {
            scene.getStylesheets().add(GLOBAL_themeLight);
        } else if(layout.equals("Layout Scuro")) {
            scene.getStylesheets().add(GLOBAL_themeDark);
        } 
        
        stage.setTitle("Codici Dop/IGP");
        stage.setScene(scene);
        
        SearchTableCodiceDescrizioneController controller = loader.getController();
        // The table name tells the search dialog which code list to show.
        controller.setTable("sian_t_dopigp");
        
        //Non permetterà di selezionare un'altra finestra
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(true);
        // showAndWait blocks until the modal dialog closes, so getCodice reads the final choice.
        stage.showAndWait();
        String codice = controller.getCodice();
        String desString = controller.getDescrizione();
            
        // An empty code means nothing was picked, so the field keeps its previous value.
        if(!codice.equals(""))  editText_coddopigp.setText(codice);
    }
    
    @FXML
    void btnActionGrafico(ActionEvent event) throws JSONException {
        List<String> key = new ArrayList<>();
        List<String> value = new ArrayList<>();
        int tipoStampa = 0;
        int tipoStampa2 = 0;
        String stato_fisico = "";
        String nomeFileJRXML = "";
        
        String alladata = "";
        LocalDate dataAlla = dtp_alladata.getValue();
        if(dataAlla != null) alladata = dataAlla.toString();
        
        String dalladata = "";
        LocalDate dataDalla = dtp_dalladata.getValue();
        if(dataDalla != null) dalladata = dataDalla.toString();
        
        // The casts rely on initialize having preselected a toggle in every group; with no
        // selection getText would throw NullPointerException.
        JFXRadioButton chk_TipoVino = (JFXRadioButton) groupTipoVino.getSelectedToggle();
        JFXRadioButton chk_TipoStampa = (JFXRadioButton) groupTipoStampa.getSelectedToggle();
        JFXRadioButton chk_TipoStampa2 =  (JFXRadioButton)groupTipoStampa2.getSelectedToggle();
        
        if(!chk_TipoStampa2.getText().equals("Standard")) tipoStampa2 = 1;
        if(chk_TipoStampa.getText().equals("PDF")) {
            // PDF
            tipoStampa = 1;
        } else {
            tipoStampa = 2;
        }
        // The fragment is appended straight after a column name: "Imbottigliato" gives "<>'1'" and
        // "Sfuso" gives "='1'". Any other selection leaves it empty and adds no condition.
        if(chk_TipoVino.getText().equals("Imbottigliato")) {
            stato_fisico = "<>'1'";
        } else if(chk_TipoVino.getText().equals("Sfuso")) {
            stato_fisico = "='1'";
        }
        
        String annata = editText_annata.getText().trim();
        String prodotto = editText_prodotto.getText().trim();
        String codDopIgp = editText_coddopigp.getText().trim();
        
        // dtp_alladata starts at today, so this branch is reached only when the user clears the
        // picker.
        if(alladata.equals("")) {
            FXMLDocumentController.toast.startToast("(Alla Data) Campo obbligatorio", "ERRORE", "ERRORE");
            return;
        }
        XYChart.Series series1 = new XYChart.Series();
        String strWHERE = selectReportInventarioC(alladata, annata, prodotto, stato_fisico, codDopIgp);
        List<String> tipoSQL = new ArrayList();
        List<String> strSQL = new ArrayList();
        List<String[]> getDati = new ArrayList();
        List<Boolean> lastID = new ArrayList();
        String jsonRequest = "";
        String data_select = "";
        // tipoSQL, strSQL and lastID are parallel lists; index 0 of each describes the single
        // select statement.
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add(strWHERE);
        jsonRequest = util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
        // The reply is JSON text on success, or contains "#ERR:" on failure.
        data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP,GLOBAL_PORT,"dbInteraction#@"+jsonRequest);
        if(!data_select.contains("#ERR:")) {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select) ;
            bar_chart.getData().clear();
            ObservableList<PieChart.Data> pieChartData = FXCollections.observableArrayList();
            double tot = 0;
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec = arrayJson.getJSONObject(i);
                // Each row gives its "codice" as the category and its "qta" as the value;
                // getDouble throws JSONException if "qta" is not numeric.
                String prod = (rec.get("codice")).toString();
                Double pr = rec.getDouble("qta");
                series1.getData().add(new XYChart.Data(prod,pr));
                pieChartData.add(new PieChart.Data(prod,pr));
                tot = pr + tot;
            }
            // The series legend shows the grand total; for example, rows of 100.5 and 49.5 give
            // the name "150.0".
            series1.setName(tot+"");
            bar_chart.getData().setAll(series1);
            torta.getData().setAll(pieChartData);
        }
        else {
            // The server's error text is shown unchanged.
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }
    
    @FXML
    void btnActionStampa(ActionEvent event) throws JSONException, IOException {
        List<String> key = new ArrayList<>();
        List<String> value = new ArrayList<>();
        int tipoStampa = 0;
        int tipoStampa2 = 0;
        String stato_fisico = "";
        String nomeFileJRXML = "";
        
        String alladata = "";
        LocalDate dataAlla = dtp_alladata.getValue();
        if(dataAlla != null) alladata = dataAlla.toString();
        
        String dalladata = "";
        LocalDate dataDalla = dtp_dalladata.getValue();
        if(dataDalla != null) dalladata = dataDalla.toString();
        
        JFXRadioButton chk_TipoVino = (JFXRadioButton) groupTipoVino.getSelectedToggle();
        JFXRadioButton chk_TipoStampa = (JFXRadioButton) groupTipoStampa.getSelectedToggle();
        JFXRadioButton chk_TipoStampa2 =  (JFXRadioButton)groupTipoStampa2.getSelectedToggle();
        
        if(!chk_TipoStampa2.getText().equals("Standard")) tipoStampa2 = 1;
        if(chk_TipoStampa.getText().equals("PDF")) {
            // PDF
            tipoStampa = 1;
        } else {
            //XLS
            tipoStampa = 2;
        }
        if(chk_TipoVino.getText().equals("Imbottigliato")) {
            stato_fisico = "<>'1'";
        } else if(chk_TipoVino.getText().equals("Sfuso")) {
            stato_fisico = "='1'";
        }
        
        String annata = editText_annata.getText().trim();
        String prodotto = editText_prodotto.getText().trim();
        String codDopIgp = editText_coddopigp.getText().trim();
        
        if(alladata.equals("")) {
            FXMLDocumentController.toast.startToast("(Alla Data) Campo obbligatorio", "ERRORE", "ERRORE");
            return;
        }
        
        String strWHERE = selectReportInventarioC(alladata, annata, prodotto, stato_fisico, codDopIgp);
        // key and value are parallel lists and must stay in the same order, for example A_DATA
        // with alladata and QUERY with strWHERE.
        key.add("A_DATA");  key.add("QUERY"); key.add("AZIENDA");key.add("SOTTO_AZ");key.add("ICQRF");key.add("COD_COMMITTENTE");
        value.add(alladata);    value.add(strWHERE); value.add(GLOBAL_AZIENDA);value.add(GLOBAL_SOTTOAZZ);value.add(GLOBAL_ICQRF);value.add(GLOBAL_CODCOMM);
        // PDF uses inventario_idoP.jrxml and every other choice uses inventario_idoE.jrxml;
        // tipoStampa also travels to JSONjr.
        if(tipoStampa == 1) nomeFileJRXML = "inventario_idoP.jrxml";
        else nomeFileJRXML = "inventario_idoE.jrxml";
        String resp = jasperReport.JSONjr(nomeFileJRXML,key,value,tipoStampa);
        // The server's reply is passed to downloadFileTemp as the name of the generated file; it
        // is not checked for "#ERR:" here.
        String nomeFile = sk1Comm.ServerEsecuteRequest(GLOBAL_IP,GLOBAL_PORT,"JasperReport#@"+resp);
        util.downloadFileTemp(nomeFile);
    }
    
    /**
     * Returns the complete SQL text; the same string drives both the charts and the report, so
     * changing it changes both outputs.
     */
    private String selectReportInventarioC(String a_data, String annata, String prodotto, String stato_fisico, String codDopIgp) {
        // escape user input placed inside SQL string literals
        prodotto = prodotto.replace("\\", "\\\\").replace("'", "''");
        annata = annata.replace("\\", "\\\\").replace("'", "''");
        codDopIgp = codDopIgp.replace("\\", "\\\\").replace("'", "''");
        // PEZZI adds confez with the sign of qta, so a row with qta -5 and confez 3 contributes
        // -3. DATA turns the zero date '0000-00-00' into NULL, and the GROUP BY repeats that same
        // expression.
        String ret = "SELECT * FROM ( "+
                     "SELECT a.cod_tipo_vino AS CODICE, b.descrizione AS DESCRIZIONE, b.sian_annata AS ANNATA, "+
                     "SUM(a.qta) AS QTA, "+
                     "SUM(a.litri) AS LITRI, "+
                     "SUM(IF(a.qta >= 0, a.confez,(-1)*a.confez)) AS PEZZI, "+
                     "a.num_prot_ido AS PROTOCOLLO, a.ente_cert AS ENTE, IF(a.data_ido = '0000-00-00',NULL,a.data_ido) AS DATA "+
                     "FROM c_movimenti AS a "+
                     "LEFT JOIN gen_tipo_vino_ana AS b ON a.cod_tipo_vino = b.codice AND a.azienda = b.azienda AND a.sotto_az = b.sotto_az AND a.icqrf = b.icqrf AND a.cod_committente = b.cod_committente "+
                     "LEFT JOIN c_operazioni AS c ON a.id_oper = c.id "+ 
                     "WHERE a.azienda='"+GLOBAL_AZIENDA+"' AND a.sotto_az='"+GLOBAL_SOTTOAZZ+"' AND a.icqrf='"+GLOBAL_ICQRF+"'   "+
                     "AND a.cod_committente='"+GLOBAL_CODCOMM+"' ";
        // Both callers already reject an empty date, so this fallback to today only matters for
        // other callers.
        if(a_data.equals("")) a_data = LocalDate.now().toString();
        if(!prodotto.equals("")) ret+="AND a.cod_tipo_vino = '"+prodotto+"' ";
        // No space is added before the fragment, which yields text such as
        // b.sian_cod_stato_fisico<>'1'.
        if(!stato_fisico.equals("")) ret+="AND b.sian_cod_stato_fisico"+stato_fisico+" ";
        if(!annata.equals(""))  ret+="AND b.sian_annata = '"+annata+"' ";
        if(!codDopIgp.equals("")) ret+="AND b.sian_codice_dop_igp = '"+codDopIgp+"' ";
        // The range runs from 2017-01-01 up to and including a_data. Because these conditions test
        // b and c columns in WHERE, movements without a matching tipo-vino or operation row drop
        // out.
        ret+=    "AND c.data_oper <= '"+a_data+"' "+
                 "AND c.data_oper >= '2017-01-01' "+
                 "AND b.sian_atto_certificato = '2' "+
                 "AND b.sian_cod_stato_fisico <> '2' "+
                 "GROUP BY a.cod_tipo_vino, a.num_prot_ido, a.ente_cert, IF(a.data_ido = '0000-00-00',NULL,a.data_ido) ";
        // The outer SELECT * needs this alias for the derived table.
        ret+= ") AS a ";
        return ret;
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        groupTipoVino = new ToggleGroup();
        chk_imbo.setToggleGroup(groupTipoVino);
        chk_sfuso.setToggleGroup(groupTipoVino);
        chk_tutto.setToggleGroup(groupTipoVino);
        
        // Selecting chk_tutto by default means no physical-state filter until the user chooses
        // one.
        groupTipoVino.selectToggle(chk_tutto);
        
        groupTipoStampa = new ToggleGroup();
        chk_pdf.setToggleGroup(groupTipoStampa);
        chk_xls.setToggleGroup(groupTipoStampa);
        
        groupTipoStampa2 = new ToggleGroup();
        chk_estesa.setToggleGroup(groupTipoStampa2);
        chk_standard.setToggleGroup(groupTipoStampa2);
            
        groupTipoStampa2.selectToggle(chk_standard);
        // Defaults are Standard and XLS, so every group has a selection before any handler runs.
        groupTipoStampa.selectToggle(chk_xls);
        
        // The date defaults to today so the actions work without a date being picked first.
        dtp_alladata.setValue(LocalDate.now());
        dtp_dalladata.setValue(LocalDate.of(2017, Month.JANUARY, 1));
        
       // on the first typed character open the product search dialog
       editText_prodotto.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            try {
                // The listener also fires when code calls setText. Only a value exactly one
                // character long opens the dialog, so the code written back after a selection does
                // not reopen it.
                if(!newValue.equals("") && newValue.length() == 1) {
                    String   prodotto = editText_prodotto.getText().trim();
                    
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Prodotto");
                    stage.setScene(new Scene((Pane)loader.load()));
                    SearchProdottoPool controller = loader.getController();
                    // The first typed character becomes the search text passed to the dialog.
                    controller.setSearch(newValue," ","");
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();
                    String codice = controller.getCodice();
                    String desString = controller.getDesString();
                    String atto_cert = controller.getAttoCert();
                    String anno = controller.getAnno();
                    String capacita = String.valueOf(controller.getCapacita());
                    String id = controller.getID();
                    
                    // With no choice the field is cleared, so typing a new first character opens
                    // the dialog again.
                    if(!codice.equals(""))  editText_prodotto.setText(codice);
                    else editText_prodotto.setText("");
                    
                    stage.close();
                }
            } catch (Exception ex) {
                // Any load or dialog failure is shown in an alert rather than propagated out of
                // the listener.
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
            }
        });
    }    
    
}
