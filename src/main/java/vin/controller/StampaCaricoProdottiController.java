/*
 * Lets the user filter stock movements and then either chart them on screen or request a report
 * file from the server. Both actions read the same controls, stop unless both dates are set, and
 * build one grouped SQL SELECT through selectReportCASDProdotti. They then insert extra filters
 * just before its GROUP BY clause. The chart action sends the query through the shared
 * FXMLDocumentController connection and plots quantity per wine-type code. The print action sends
 * the same query with the company fields as report parameters. initialize must run first, because
 * it creates the toggle groups both actions read, sets the default choices and loads the category
 * combo.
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
import javafx.scene.control.ComboBox;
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

import vin.Class.Combobox_SIAN_Categoria;
import vin.Uility.JasperReport;

public class StampaCaricoProdottiController implements Initializable {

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
     * Filled by caricaComboBoxCategoria with an entry built from empty strings followed by one
     * entry per server row; its selected code becomes an optional category filter.
     */
    @FXML
    private ComboBox<Combobox_SIAN_Categoria> cmbx_categoria;
    /**
     * The actions compare the selected button's text, not the button itself: "Imbottigliato" and
     * "Sfuso" each add a physical-state filter, and any other text adds none.
     */
    @FXML
    private JFXRadioButton chk_imbo;
    @FXML
    private JFXRadioButton chk_sfuso;
    @FXML
    private JFXRadioButton chk_tutto;
    /**
     * A selected button whose text is "Standard" gives tipoStampa2 = 0, and any other text gives
     * 1.
     */
    @FXML
    JFXRadioButton chk_standard;
    @FXML
    JFXRadioButton chk_estesa;
    /**
     * The text "PDF" gives tipoStampa = 1 and the JRXML template ending in P; anything else gives
     * 2 and the template ending in E.
     */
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
    //GRAFICI
    @FXML
    private PieChart torta;
    /**
     * Raw type; each chart action replaces its data with a single series.
     */
    @FXML
    private BarChart bar_chart;
    /**
     * Turns the template name, parameter lists and output type into the request string sent to the
     * server in btnActionStampa.
     */
    JasperReport jasperReport = new JasperReport();

    /**
     * The three groups stay null until initialize runs, so a button action fired before then would
     * throw NullPointerException at getSelectedToggle.
     */
    ToggleGroup groupTipoVino = null;
    ToggleGroup groupTipoStampa = null;//PDF
    ToggleGroup groupTipoStampa2 = null;//EESTESA STANDARD
    /**
     * Items are only ever appended here, so a second call to caricaComboBoxCategoria would
     * duplicate every category.
     */
    ObservableList<Combobox_SIAN_Categoria> lista_sian_categoria = FXCollections.observableArrayList();

    @FXML
    void btnClearCodDop(ActionEvent event) {
        // An empty field means the actions add no DOP/IGP condition.
        editText_coddopigp.setText("");
    }

    @FXML
    void btnSearchCodDop(ActionEvent event) throws JSONException, IOException {

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchTableCodiceDescrizione.fxml"));
        Parent rootLayout = (Parent) loader.load();
        Scene scene = new Scene(rootLayout);
        Stage stage = new Stage();

        // Element 1 of the returned list holds the theme name; an unknown name adds no stylesheet,
        // so the dialog opens unstyled.
        List<String> check = FXMLDocumentController.util.checkLayout();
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
        SearchTableCodiceDescrizioneController controller = loader.getController();
        // The table must be set before the dialog is shown, so the search knows which codes to
        // list.
        controller.setTable("sian_t_dopigp");
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(true);
        // showAndWait blocks until the modal dialog closes, so the getters below read the user's
        // final choice.
        stage.showAndWait();
        String codice = controller.getCodice();
        String descrizione = controller.getDescrizione();
        // An empty code, as after closing without choosing, leaves the current field value
        // unchanged.
        if (!codice.equals("")) {
            editText_coddopigp.setText(codice);
        }
    }

    @FXML
    void btnActionGrafico(ActionEvent event) throws JSONException {
        List<String> key = new ArrayList();
        List<String> value = new ArrayList();
        int tipoStampa = 0;
        int tipoStampa2 = 0;
        String stato_fisico = "";
        String nomeFileJRXML = "";

        String alladata = "";
        // LocalDate.toString gives ISO yyyy-MM-dd text, which the query later compares against
        // c.data_oper; an empty picker leaves the string empty.
        LocalDate endtime = dtp_alladata.getValue();
        if (endtime != null) {
            alladata = endtime.toString();
        }

        String dalladata = "";
        LocalDate endtime2 = dtp_dalladata.getValue();
        if (endtime2 != null) {
            dalladata = endtime2.toString();
        }
        // The casts assume each group has a selection; initialize selects a default in each one.
        JFXRadioButton chk_TipoVino = (JFXRadioButton) groupTipoVino.getSelectedToggle();
        JFXRadioButton chk_TipoStampa = (JFXRadioButton) groupTipoStampa.getSelectedToggle();
        JFXRadioButton chk_TipoStampa2 = (JFXRadioButton) groupTipoStampa2.getSelectedToggle();

        // tipoStampa2 is passed to selectReportCASDProdotti as its tipoStampa argument.
        if (!chk_TipoStampa2.getText().equals("Standard")) {
            tipoStampa2 = 1;//ESTESA
        }
        if (chk_TipoStampa.getText().equals("PDF")) {
            tipoStampa = 1;
        } else {
            tipoStampa = 2;
        }
        // For the third choice stato_fisico stays empty and no physical-state condition is added.
        if (chk_TipoVino.getText().equals("Imbottigliato")) {
            stato_fisico = "<>'1'";
        } else if (chk_TipoVino.getText().equals("Sfuso")) {
            stato_fisico = "='1'";
        }//SE è TUTTO NON SETTO STATO FISICO =>TUTTO

        String annata = editText_annata.getText().trim();
        String prodotto = editText_prodotto.getText().trim();
        String coddopigp = editText_coddopigp.getText().trim();
        String codoper = editText_codoper.getText().trim();

        Combobox_SIAN_Categoria categoria = cmbx_categoria.getSelectionModel().getSelectedItem();
        String categoria_cod = "";
        if (categoria != null) {
            categoria_cod = categoria.getCodice();
        }

        // The end date is checked first, so with both pickers empty only the "Alla Data" toast
        // appears, and nothing is sent to the server.
        if (alladata.equals("")) {
            FXMLDocumentController.toast.startToast("(Alla Data) Campo obbligatorio", "ERRORE", "ERRORE");
            return;
        }
        if (dalladata.equals("")) {
            FXMLDocumentController.toast.startToast("(Dalla Data) Campo obbligatorio", "ERRORE", "ERRORE");
            return;
        }
        // Each user value is escaped by doubling backslashes, then doubling single quotes. For
        // example, d'a becomes 'd''a', and a\b becomes 'a\\b'.
        String where = "";

        // The state column has no table alias, so it has to resolve unambiguously across the
        // joined tables.
        if (!stato_fisico.equals("")) {
            where += " AND sian_cod_stato_fisico" + stato_fisico + " ";
        }
        if (!coddopigp.equals("")) {
            where += " AND b.sian_codice_dop_igp = '" + coddopigp.replace("\\", "\\\\").replace("'", "''") + "' ";
        }
        if (!annata.equals("")) {
            where += " AND b.sian_annata = '" + annata.replace("\\", "\\\\").replace("'", "''") + "' ";
        }
        if (!codoper.equals("")) {
            where += " AND k.sian_cod_oper = '" + codoper.replace("\\", "\\\\").replace("'", "''") + "' ";
        }

        String strWHERE = selectReportCASDProdotti(prodotto, tipoStampa2, dalladata, alladata, categoria_cod);
        // The filters are spliced in by text search, so they depend on selectReportCASDProdotti
        // ending its WHERE with exactly "GROUP BY a.cod_tipo_vino " including the trailing space;
        // if that text changes, the filters are silently dropped.
        strWHERE = strWHERE.replace("GROUP BY a.cod_tipo_vino ", where + "GROUP BY a.cod_tipo_vino ");
        // One series holds one bar per product code.
        XYChart.Series series1 = new XYChart.Series<>();
        List<String> tipoSQL = new ArrayList();
        List<String> strSQL = new ArrayList();
        List<Boolean> table = new ArrayList<>();

        List<Boolean> lastID = new ArrayList<>();

        String strJson = "";
        String data_select = "";
        //DATI DA INSERIRE
        lastID.add(Boolean.FALSE);
        tipoSQL.add("select");
        strSQL.add(strWHERE);
        strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        // The request is prefixed with "dbInteraction#@"; any reply containing "#ERR:" counts as a
        // failure, and its text is shown in an alert.
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
        if (!data_select.contains("#ERR:")) {
            //LISTA DEI DATI INPUT/OUT
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            //TOLGO TUTTO
            bar_chart.getData().clear();
            // tot adds up every row's qta. For example, rows with 10.5 and 4.5 give 15.0, and this
            // becomes the series name shown in the chart legend.
            ObservableList<PieChart.Data> pieChartData = FXCollections.observableArrayList();
            double tot = 0;
            for (int i = 0; i < arrayJson.length(); i++) {//TROVO LA RIGA NEL JSON
                JSONObject rec = arrayJson.getJSONObject(i);//RIGA IN JSON
                String prod = rec.get("codice").toString();
                // getDouble throws JSONException when a row's qta is missing or not numeric, which
                // aborts the whole chart update.
                Double pr = rec.getDouble("qta");
                series1.getData().add(new XYChart.Data(prod, pr));
                pieChartData.add(new PieChart.Data(prod, pr));
                tot = pr + tot;
            }
            series1.setName(tot + "");
            // setAll replaces any earlier series or slices, so repeated clicks do not stack
            // results.
            bar_chart.getData().setAll(series1);
            torta.getData().setAll(pieChartData);
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    @FXML
    void btnActionStampa(ActionEvent event) throws JSONException, IOException {
        // key and value are parallel lists; the parameter at position i of key takes value i, so
        // both must be appended in the same order.
        List<String> key = new ArrayList();
        List<String> value = new ArrayList();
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

        if (!chk_TipoStampa2.getText().equals("Standard")) {
            tipoStampa2 = 1;//ESTESA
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
        }//SE è TUTTO NON SETTO STATO FISICO =>TUTTO

        String annata = editText_annata.getText().trim();
        String prodotto = editText_prodotto.getText().trim();
        String coddopigp = editText_coddopigp.getText().trim();
        String codoper = editText_codoper.getText().trim();

        Combobox_SIAN_Categoria categoria = cmbx_categoria.getSelectionModel().getSelectedItem();
        String categoria_cod = "";
        if (categoria != null) {
            categoria_cod = categoria.getCodice();
        }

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
            where += " AND sian_cod_stato_fisico" + stato_fisico + " ";
        }
        if (!coddopigp.equals("")) {
            where += " AND b.sian_codice_dop_igp = '" + coddopigp.replace("\\", "\\\\").replace("'", "''") + "' ";
        }
        if (!annata.equals("")) {
            where += " AND b.sian_annata = '" + annata.replace("\\", "\\\\").replace("'", "''") + "' ";
        }
        if (!codoper.equals("")) {
            where += " AND k.sian_cod_oper = '" + codoper.replace("\\", "\\\\").replace("'", "''") + "' ";
        }

        String strWHERE = selectReportCASDProdotti(prodotto, tipoStampa2, dalladata, alladata, categoria_cod);
        strWHERE = strWHERE.replace("GROUP BY a.cod_tipo_vino ", where + "GROUP BY a.cod_tipo_vino ");
        // QUERY carries the full SQL with filters; the dates and the four company globals travel
        // as separate parameters.
        key.add("QUERY");
        key.add("DA_DATA");
        key.add("A_DATA");
        key.add("AZIENDA");
        key.add("SOTTO_AZ");
        key.add("ICQRF");
        key.add("COD_COMMITTENTE");
        value.add(strWHERE);

        value.add(dalladata);
        value.add(alladata);
        value.add(FXMLDocumentController.GLOBAL_AZIENDA);
        value.add(FXMLDocumentController.GLOBAL_SOTTOAZZ);
        value.add(FXMLDocumentController.GLOBAL_ICQRF);
        value.add(FXMLDocumentController.GLOBAL_CODCOMM);

        if (tipoStampa == 1) {//PDF
            nomeFileJRXML = "casd_prodottiP.jrxml";
        } else {
            nomeFileJRXML = "casd_prodottiE.jrxml";
        }

        // The server replies with the name of the generated file, which is then fetched and opened
        // from a temporary location.
        String resp = jasperReport.JSONjr(nomeFileJRXML, key, value, tipoStampa);
        String nomeFile = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "JasperReport#@" + resp);
        FXMLDocumentController.util.downloadFileTemp(nomeFile);

    }

    /**
     * Sums qta, litri and signed piece counts per cod_tipo_vino from c_movimenti. Movements are
     * joined to the product record, their operation and its SIAN operation code, and are limited
     * to the current company globals. The aggregate is wrapped as a derived table named a. The
     * filters the actions add are inserted before the GROUP BY text, so they stay inside the inner
     * query.
     */
    private String selectReportCASDProdotti(String prodotto, int tipoStampa, String dalladata, String a_data, String categoria) {
        String ret = "";

        ret += "SELECT * FROM ( ";//PER SUBQUERY
        // PEZZI takes confez with the same sign as qta. For example, a row with qta -3 and confez
        // 2 counts as -2 pieces, so unloads reduce the total.
        ret += "SELECT a.cod_tipo_vino AS CODICE, b.descrizione AS DESCRIZIONE, SUM(a.qta) AS QTA, SUM(a.litri) AS LITRI, SUM(IF(a.qta >= 0, a.confez,(-1)*a.confez)) AS PEZZI ";
        ret += "FROM c_movimenti AS a ";
        // The product join matches on code and all four company fields, so the same code under
        // another company never supplies a description or category.
        ret += "LEFT JOIN gen_tipo_vino_ana AS b ON a.cod_tipo_vino = b.codice AND a.azienda = b.azienda AND a.sotto_az = b.sotto_az AND a.icqrf = b.icqrf AND a.cod_committente = b.cod_committente ";
        ret += "LEFT JOIN c_operazioni AS c ON a.id_oper = c.id ";
        ret += "LEFT JOIN gen_t_oper_sian AS k ON c.cod_oper=k.tipo_oper ";
        ret += "WHERE a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "'   ";
        ret += "AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' ";
        // Empty dates default to today; the two actions return before calling when either date is
        // empty.
        if (a_data.equals("")) {//nel caso fosse nulla
            a_data = LocalDate.now().toString();
        }
        if (dalladata.equals("")) {
            dalladata = LocalDate.now().toString();
        }
        if (!prodotto.equals("")) {//in caso di ricerca prodotto
            ret += "AND a.cod_tipo_vino = '" + prodotto.replace("\\", "\\\\").replace("'", "''") + "' ";
        }
        if (!categoria.equals("")) {
            ret += "AND b.sian_cat_prodotto = '" + categoria.replace("\\", "\\\\").replace("'", "''") + "' ";
        }
        // Both bounds are inclusive and compared as yyyy-MM-dd text.
        ret += "AND c.data_oper <= '" + a_data + "' AND c.data_oper >= '" + dalladata + "' ";
        // CASD operations are always included. Each CASE falls back to 'CASD', so a further code
        // is added only for the listed categories: PIGI for 15, 16, 17 and 18, SVIN for 15, 16 and
        // 17, and SFEC for 15. With no wildcard characters, each LIKE here matches the exact code.
        ret += "AND (k.sian_cod_oper='CASD' OR k.sian_cod_oper LIKE " + "  CASE WHEN b.sian_cat_prodotto = '18' THEN " + "     'PIGI' " + "   ELSE " + "    'CASD' " + "  END  OR k.sian_cod_oper LIKE " + "  CASE WHEN b.sian_cat_prodotto = '16' OR b.sian_cat_prodotto='17' THEN " + "     'PIGI' " + "   ELSE " + "    'CASD' " + "  END OR k.sian_cod_oper LIKE " + "  CASE WHEN b.sian_cat_prodotto = '16' OR b.sian_cat_prodotto='17' THEN " + "     'SVIN' " + "   ELSE " + "    'CASD' " + "  END OR k.sian_cod_oper LIKE " + "  CASE WHEN b.sian_cat_prodotto = '15'  THEN " + "     'PIGI' " + "   ELSE " + "    'CASD' " + "  END OR k.sian_cod_oper LIKE " + "  CASE WHEN b.sian_cat_prodotto = '15' THEN " + "     'SVIN' " + "   ELSE " + "    'CASD' " + "  END OR k.sian_cod_oper LIKE " + "  CASE WHEN b.sian_cat_prodotto = '15' THEN " + "     'SFEC' " + "   ELSE " + "    'CASD' " + "  END )  ";
        // The action methods search for this exact text, trailing space included, to insert their
        // filters.
        ret += "GROUP BY a.cod_tipo_vino ";

        // The outer alias reuses a; the CODICE, DESCRIZIONE, QTA, LITRI and PEZZI column aliases
        // are what the chart code and report read.
        ret += ") AS a ";
        return ret;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Only JSONException from loading the categories is caught here; it is logged and the
        // screen opens with whatever was set before the failure.
        try {
            //radiobutton
            groupTipoVino = new ToggleGroup();
            chk_imbo.setToggleGroup(groupTipoVino);
            chk_sfuso.setToggleGroup(groupTipoVino);
            chk_tutto.setToggleGroup(groupTipoVino);
            // Defaults: all physical states, the Standard layout, XLS output, today as the end
            // date and a fixed start date.
            groupTipoVino.selectToggle(chk_tutto);
            //STAMPA
            groupTipoStampa = new ToggleGroup();
            chk_pdf.setToggleGroup(groupTipoStampa);
            chk_xls.setToggleGroup(groupTipoStampa);
            //STAMPA2
            groupTipoStampa2 = new ToggleGroup();
            chk_estesa.setToggleGroup(groupTipoStampa2);
            chk_standard.setToggleGroup(groupTipoStampa2);
            groupTipoStampa2.selectToggle(chk_standard);
            groupTipoStampa.selectToggle(chk_xls);//default
            dtp_alladata.setValue(LocalDate.now());//DI DEFUALT METTO LA DATA CORRENTE
            dtp_dalladata.setValue(LocalDate.of(2017, Month.JANUARY, 1));
            // The search dialog opens when the text becomes exactly one character long, as on the
            // first keystroke. The chosen code is written back into the field, which fires this
            // listener again. A one-character code would therefore reopen the dialog, while an
            // empty result sets "" and stops.
            editText_prodotto.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                try {
                    if (!newValue.equals("") && newValue.length() == 1) {//al primo carattere digitato apre la ricerca
                        String codice_prodotto = editText_prodotto.getText().trim();
                        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                        Stage stage = new Stage();
                        stage.setMaximized(false);
                        stage.setTitle("Prodotto");
                        stage.setScene(new Scene((Pane) loader.load()));
                        SearchProdottoPool controller = loader.getController();
                        // The typed character is passed as the starting search text.
                        controller.setSearch(newValue, " ", "");
                        stage.initModality(Modality.APPLICATION_MODAL);
                        stage.setResizable(false);
                        stage.showAndWait();

                        String codice = controller.getCodice();
                        String descrizione = controller.getDesString();
                        String atto_cert = controller.getAttoCert();
                        String anno = controller.getAnno();
                        String capacita = String.valueOf(controller.getCapacita());
                        String id = controller.getID();
                        // No choice clears the field, so the single typed character never remains
                        // as a product filter.
                        if (!codice.equals("")) {
                            editText_prodotto.setText(codice);
                        } else {
                            editText_prodotto.setText("");
                        }
                        stage.close();
                    }
                } catch (Exception ex) {
                    // Any failure while loading or running the dialog is shown in an alert instead
                    // of escaping the listener.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                }
            });
            //Carica il dato nella combo
            caricaComboBoxCategoria();
            // The combo is bound to the list after loading; because the list is observable, later
            // additions would still appear.
            cmbx_categoria.setItems(lista_sian_categoria);
        } catch (JSONException ex) {
            Logger.getLogger(StampaCaricoProdottiController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Loads every row of sian_t_categoria through the same JSON database request as the chart
     * action. A row whose codice, descrizione or unita_di_misura cannot be read as a string raises
     * an alert and is skipped, while the other rows are still added. A server error reply adds
     * nothing at all, not even the empty first entry.
     */
    private void caricaComboBoxCategoria() throws JSONException {
        List<String> strSQL = new ArrayList();
        List<String> tipoSQL = new ArrayList();

        List<Boolean> lastID = new ArrayList<>();

        String strJson = "";
        String data_select = "";
        //DATI DA INSERIRE
        lastID.add(Boolean.FALSE);
        strSQL.add("SELECT * FROM sian_t_categoria");
        tipoSQL.add("select");
        strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

            // Placed first so the combo begins with an entry made of empty strings, ahead of the
            // server rows.
            lista_sian_categoria.add(new Combobox_SIAN_Categoria("", "", ""));
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_sian_categoria.add(new Combobox_SIAN_Categoria(rec.getString("codice"), rec.getString("descrizione"), rec.getString("unita_di_misura")));
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                }
            }
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }
}
