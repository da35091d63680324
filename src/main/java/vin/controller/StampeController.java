/*
 * Drives a report-printing form: JavaFX calls initialize after injecting the @FXML fields, the
 * caller then passes a mode string to setStampa, and btnStampa reads that mode when the user
 * prints. initialize groups the radio buttons into three exclusive sets and makes the product
 * field open a modal search window on the first typed character. setStampa shows or hides inputs
 * and preselects one radio button in each set for the chosen mode. btnStampa validates the dates,
 * builds a SQL string with one of the private select methods, and pairs it with the company scope
 * values read from FXMLDocumentController's static GLOBAL fields. It hands these to jasperReport,
 * sends the result to the server through sk1Comm, and downloads the file name the server returns.
 */
package vin.controller;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONException;

import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JasperReport;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

public class StampeController implements Initializable {

    /**
     * End date of the report range. btnStampa turns it into an ISO yyyy-MM-dd string, and both
     * modes it handles refuse to run while it is empty.
     */
    @FXML
    DatePicker dtp_alladata;

    @FXML
    Button btnstampa;

    /**
     * Start date of the range. Only ProgressivoGiacenza requires it. The inventory modes hide it,
     * but setStampa still fills it with today.
     */
    @FXML
    DatePicker dtp_dalladata;

    /**
     * chk_sfuso, chk_imbo and chk_tutto share groupTipoVino. btnStampa compares the label text of
     * the selected one, so the FXML labels "Sfuso" and "Imbottigliato" are what choose the
     * stato_fisico filter.
     */
    @FXML
    RadioButton chk_sfuso;

    /**
     * chk_standard and chk_estesa share groupTipoStampa2. Only the label "Standard" yields 0 in
     * btnStampa, and any other label yields 1.
     */
    @FXML
    RadioButton chk_standard;

    @FXML
    RadioButton chk_estesa;

    @FXML
    RadioButton chk_imbo;

    @FXML
    RadioButton chk_tutto;

    /**
     * chk_pdf and chk_xls share groupTipoStampa. The label "PDF" gives tipoStampa 1, and any other
     * selection gives 2. That number picks the P or E report file and is passed on to JSONjr.
     */
    @FXML
    RadioButton chk_pdf;

    @FXML
    RadioButton chk_xls;

    /**
     * Made read-only in initialize, so this field changes only through btnSearchCodDop, which
     * fills it, and btnClearCodDop, which empties it.
     */
    @FXML
    TextField editText_coddopigp;

    @FXML
    Label label_title;

    @FXML
    Label label_dalladata;

    @FXML
    Label label_alladata;

    @FXML
    Label label_prodotto;

    @FXML
    Label label_codoper;

    @FXML
    Label label_annata;

    /**
     * Holds the DOP/IGP search controls. setStampa shows it, together with label_coddopigp, only
     * in the "Inventario" mode.
     */
    @FXML
    HBox box_dopigp;

    @FXML
    Label label_coddopigp;

    /**
     * Typing the first character here opens the product search window. The chosen code then
     * replaces the text (see initialize).
     */
    @FXML
    TextField editText_prodotto;

    /**
     * Shown only in the "Movimenti" mode. Its trimmed text reaches selectReportProgressivoGiacenza
     * as cod_oper.
     */
    @FXML
    TextField editText_codoper;

    /**
     * Trimmed and passed to the InventarioM query as the annata filter. An empty value adds no
     * condition.
     */
    @FXML
    TextField editText_annata;

    /**
     * Created in initialize. It stays null if the Utility constructor throws before the groups are
     * built, and btnStampa dereferences it.
     */
    ToggleGroup groupTipoVino = null;

    /**
     * Exclusive group for the PDF/XLS choice. setStampa selects a member in every named mode.
     */
    ToggleGroup groupTipoStampa = null;

    /**
     * Exclusive group for the Standard/Estesa choice. setStampa always selects chk_standard in its
     * named cases.
     */
    ToggleGroup groupTipoStampa2 = null;
    
    /**
     * Turns a .jrxml file name plus the parallel key/value lists into the request text that
     * btnStampa sends to the server.
     */
    JasperReport jasperReport = new JasperReport();

    /**
     * Sends "JasperReport#@" plus the jasperReport output to the host and port in
     * FXMLDocumentController.GLOBAL_IP and GLOBAL_PORT, and returns the file name that is
     * downloaded.
     */
    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    
    JsonUtils jsonUtil = new JsonUtils();
    
    /**
     * Static, so every StampeController instance shows its validation messages through this one
     * object.
     */
    static ToastFXMessages toast = new ToastFXMessages();
    
    /**
     * Created in initialize. It supplies the layout name for the DOP/IGP window theme, the error
     * alert in btnStampa, and the download of the generated file.
     */
    public Utility util;

    /**
     * The current report mode. setStampa writes it and btnStampa switches on it. Until setStampa
     * runs it is "", which reaches the default branch and builds nothing.
     */
    String setStampa = "";
    /**
     * Holds the file name the server returned for the last report, which util.downloadFileTemp
     * then fetches.
     */
    String nomeFile = "";
    /**
     * The SQL text of the last report built. btnStampa resets it to "" on each press before
     * choosing a builder.
     */
    String strWHERE = "";

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The only checked IOException this try can catch comes from creating Utility. If that
        // throws, the rest of the setup, including the three toggle groups and the product
        // listener, is skipped and only a log entry is written.
        try {
            util = new Utility();
            editText_coddopigp.setEditable(false); //Rende lo screeBox fisso (non modificabile)
            // Putting the radio buttons in a ToggleGroup makes them mutually exclusive. Nothing is
            // selected until setStampa or the user picks one.
            groupTipoVino = new ToggleGroup();
            chk_imbo.setToggleGroup(groupTipoVino);
            chk_sfuso.setToggleGroup(groupTipoVino);
            chk_tutto.setToggleGroup(groupTipoVino);

            groupTipoStampa = new ToggleGroup();
            chk_pdf.setToggleGroup(groupTipoStampa);
            chk_xls.setToggleGroup(groupTipoStampa);

            groupTipoStampa2 = new ToggleGroup();
            chk_estesa.setToggleGroup(groupTipoStampa2);
            chk_standard.setToggleGroup(groupTipoStampa2);

            // al primo carattere digitato apre la ricerca prodotto
            editText_prodotto.textProperty().addListener((observable, oldValue, newValue) -> {
                try {
                    // The listener fires on every text change. It acts only when the text becomes
                    // exactly one character. Writing a longer code back, or clearing the field to
                    // "", therefore does not reopen the search window.
                    if (!newValue.equals("") && newValue.length() == 1) {
                        editText_prodotto.getText().trim();
                        // The search view is loaded fresh on each trigger, and its root must be a
                        // Pane because of the cast on the next lines.
                        FXMLLoader loader = new FXMLLoader(StampeController.this.getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                        Stage stage = new Stage();
                        stage.setMaximized(false);
                        stage.setTitle("Prodotto");
                        stage.setScene(new Scene((Pane) loader.load()));
                        SearchProdottoPool controller = loader.<SearchProdottoPool>getController();
                        // The typed character is passed as the search seed, before the window is
                        // shown.
                        controller.setSearch(newValue," ","");
                        // The APPLICATION_MODAL window plus showAndWait blocks this handler until
                        // the user closes the search. Only then are the controller's results read.
                        stage.initModality(Modality.APPLICATION_MODAL);
                        stage.setResizable(false);
                        stage.showAndWait();
                        //Risultato
                        String codice = controller.getCodice();
                        controller.getDesString();
                        controller.getAttoCert();
                        controller.getAnno();
                        controller.getCapacita();
                        controller.getID();
                        // A non-empty code replaces the single typed character. An empty code
                        // means nothing was chosen, so the field is cleared and the user starts
                        // over.
                        if (!codice.equals("")) {
                            editText_prodotto.setText(codice);
                        } else {
                            editText_prodotto.setText("");
                        }
                        stage.close();
                    }
                } catch (Exception ex) {
                    // Any failure while loading or running the search window is reported through
                    // the static FXMLDocumentController.util alert rather than this controller's
                    // util field.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                }
            });
            
        } catch (IOException ex) {
            // Logged at SEVERE with no message. The form stays open but the setup after the
            // failing call is missing.
            Logger.getLogger(StampeController.class.getName()).log(Level.SEVERE, null, ex);
        }        
    }
    
    @FXML
    void btnClearCodDop(ActionEvent event) {
        // Empties the read-only DOP/IGP field, which removes that filter from later use.
        editText_coddopigp.setText("");
    }
    
    @FXML
    void btnSearchCodDop(ActionEvent event) throws JSONException, IOException {
        // Opens a generic code/description picker. The handler declares IOException and
        // JSONException, so load failures reach the JavaFX event dispatcher instead of an alert.
        FXMLLoader loader = new FXMLLoader(StampeController.this.getClass().getResource("/vin/view/SearchTableCodiceDescrizione.fxml"));
        Parent rootLayout = (Parent) loader.load();
        Scene scene = new Scene(rootLayout);
        
        Stage stage = new Stage();

        //imposto il tema css
        List<String> check = util.checkLayout();
        // Element 1 of util.checkLayout() names the saved theme. "Layout Default" or "" selects
        // the default stylesheet, "Layout Chiaro" selects the light one, "Layout Scuro" selects
        // the dark one, and any other value adds no stylesheet.
        String layout = check.get(1);
        if(layout.equals("Layout Default") || layout.equals("")){
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);  //imposto layout di default
        }else{
            if(layout.equals("Layout Chiaro")){
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);  //imposto layout chiaro
            }else{
                if(layout.equals("Layout Scuro")){
                    scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);  //imposto layout scuro
                }
            }
        }

        stage.setTitle("Codici Dop/IGP");
        stage.setScene(scene);
        // setTable must be called before showAndWait so the picker shows rows of sian_t_dopigp
        // when it opens.
        SearchTableCodiceDescrizioneController controller = loader.<SearchTableCodiceDescrizioneController>getController();
        controller.setTable("sian_t_dopigp");

        // The modal window blocks here until it closes, so getCodice below reads the user's final
        // choice.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(true);
        stage.showAndWait();

        //Risultato
        String codice = controller.getCodice();
        controller.getDescrizione();
        // An empty result, such as closing the picker without choosing, keeps the code already in
        // the field.
        if (!codice.equals("")) {
            editText_coddopigp.setText(codice);
        }
    }

    /**
     * Print action: reads the form, checks the required dates for the current setStampa mode,
     * builds the SQL text, and sends it with the report parameters to the server. Only
     * "InventarioM" and "ProgressivoGiacenza" produce a report here. Every other mode reaches
     * default and returns with nothing sent.
     */
    @FXML
    public void btnStampa() {
        try {
            
            // key and value are parallel lists: the report receives value i under the name key i,
            // so they must always be filled in the same order.
            List<String> key = new ArrayList<>();
            List<String> value = new ArrayList<>();
            int tipoStampa = 0; //1=PDF,2=Xls
            int tipoStampa2 = 0; //1=Estesa,0=Standard
            String stato_fisico = "";
            String nomeFileJRXML = "";
            
            // A date left blank becomes "". LocalDate.toString gives yyyy-MM-dd, for example
            // 2024-03-05, which compares correctly as text in the SQL date conditions.
            LocalDate dataAlla = dtp_alladata.getValue();
            String alladata = "";
            if (dataAlla != null) {
                alladata = dataAlla.toString();
            }
            LocalDate dataDalla = dtp_dalladata.getValue();
            String dalladata = "";
            if (dataDalla != null) {
                dalladata = dataDalla.toString();
            }
            // Reads each group's current choice. This relies on setStampa having preselected
            // chk_tutto, chk_standard and either chk_pdf or chk_xls for the mode.
            RadioButton chk_TipoVino = (RadioButton) groupTipoVino.getSelectedToggle();
            RadioButton chk_TipoStampa = (RadioButton) groupTipoStampa.getSelectedToggle();
            RadioButton chk_TipoStampa2 = (RadioButton) groupTipoStampa2.getSelectedToggle();
            
            // Any label other than "Standard", in practice "Estesa", sets tipoStampa2 to 1. It is
            // passed only to the ProgressivoGiacenza builder.
            if(!chk_TipoStampa2.getText().equals("Standard")){
                tipoStampa2=1;
            }
            
            // Any choice not labelled "PDF" counts as spreadsheet (2). This value selects the
            // inventariomP/E or inventarioprogressivo_stdP/E file.
            if(chk_TipoStampa.getText().equals("PDF")){
                tipoStampa=1;
            }else{
                tipoStampa=2;
            }
            
            // stato_fisico holds an operator and literal that are appended straight after the
            // column name: "Imbottigliato" gives "AND b.sian_cod_stato_fisico<>'1' ", "Sfuso"
            // gives "...='1' ", and "Tutto" leaves it "" so no condition is added.
            if (chk_TipoVino.getText().equals("Imbottigliato")) {
                stato_fisico="<>'1'";
            } else {
                if (chk_TipoVino.getText().equals("Sfuso")) {
                    stato_fisico="='1'";
                }
            }
            
            // Blank text fields become "", which each builder treats as "no filter".
            String codoper =editText_codoper.getText().trim();
            String annata = editText_annata.getText().trim();
            String prodotto = editText_prodotto.getText().trim();
            editText_coddopigp.getText().trim();
            String resp = "";
            
            // Cleared first so a press that fails validation does not leave the query from an
            // earlier report in the field.
            strWHERE = "";
            // Branches on the mode string stored by setStampa. The case labels must match the
            // exact strings passed to setStampa.
            switch (setStampa) {
                case "InventarioM":
                    // The inventory report needs an end date. When it is missing, a toast is shown
                    // and nothing is sent.
                    if(alladata.equals("")){
                        toast.startToast("(Alla Data) Campo obbligatorio", "ERRORE", "ERRORE");
                        return;
                    }else{
                        // Builds the grouped inventory query for every movement up to alladata,
                        // narrowed by annata, prodotto and the stato_fisico fragment.
                        strWHERE = selectReportInventarioM(alladata,annata,prodotto,stato_fisico);
                        // Parameter names sent with the report. A_DATA pairs with alladata, QUERY
                        // with strWHERE, and the last four with the global company, sub-company,
                        // ICQRF and committente values, in this order.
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
                        // Spreadsheet output uses the E layout file, and PDF uses the P layout
                        // file.
                        if (tipoStampa == 1) {
                            nomeFileJRXML = "inventariomP.jrxml";
                        } else {
                            nomeFileJRXML = "inventariomE.jrxml";
                        }
                        // The request text is prefixed with "JasperReport#@" and sent to the
                        // server. The reply is treated as the name of the generated file, which is
                        // then downloaded.
                        resp = jasperReport.JSONjr(nomeFileJRXML, key, value, tipoStampa);
                        nomeFile = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT, "JasperReport#@" + resp);
                        util.downloadFileTemp(nomeFile);
                        return;
                    }
                case "ProgressivoGiacenza":
                    // The progressive stock report needs both dates. The end date is checked
                    // first, so if both are empty only the "Alla Data" message appears.
                    if(alladata.equals("")){
                        toast.startToast("(Alla Data) Campo obbligatorio", "ERRORE", "ERRORE");
                        return;
                    }else{
                        if(dalladata.equals("")){
                            toast.startToast("(Dalla Data) Campo obbligatorio", "ERRORE", "ERRORE");
                            return;
                        }else{
                            String where = "";
                            // The stato_fisico filter is appended after the builder's output. This
                            // works because selectReportProgressivoGiacenza returns a string that
                            // ends inside its WHERE clause.
                            if (!stato_fisico.equals("")) {
                                where = " AND b.sian_cod_stato_fisico"+stato_fisico+" ";
                            }
                            // Argument order matches the builder's (a_data, da_data) signature:
                            // alladata first, then dalladata.
                            strWHERE = selectReportProgressivoGiacenza(alladata, dalladata, prodotto, tipoStampa2, codoper) + where;
                            key.add("DA_DATA");
                            key.add("A_DATA");
                            key.add("QUERY");
                            key.add("AZIENDA");
                            key.add("SOTTO_AZ");
                            key.add("ICQRF");
                            key.add("COD_COMMITTENTE");
                            value.add(dalladata);
                            value.add(alladata);
                            value.add(strWHERE);
                            value.add(FXMLDocumentController.GLOBAL_AZIENDA);
                            value.add(FXMLDocumentController.GLOBAL_SOTTOAZZ);
                            value.add(FXMLDocumentController.GLOBAL_ICQRF);
                            value.add(FXMLDocumentController.GLOBAL_CODCOMM);
                            if(tipoStampa==1){
                                nomeFileJRXML = "inventarioprogressivo_stdP.jrxml";
                            }else{
                                nomeFileJRXML = "inventarioprogressivo_stdE.jrxml";
                            }
                            resp = jasperReport.JSONjr(nomeFileJRXML, key, value, tipoStampa);
                            nomeFile = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT, "JasperReport#@" + resp);
                            util.downloadFileTemp(nomeFile);
                            return;
                        }
                    }   
                // Modes such as Inventario, Movimenti, VasiVinari, CASD-Prodotti and the SIAN ones
                // end here with no query built and no message.
                default:
                    break;
            }

        } catch (JSONException | IOException e) {
            // Only checked JSON and I/O failures from building, sending or downloading the report
            // are shown in an error alert. Unchecked exceptions propagate to the caller.
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }

    }
    
    /**
     * Stores the mode for btnStampa and arranges the form for it. Call it after the FXML is
     * loaded, since it touches injected controls. Each case sets visibility only for the controls
     * it lists, so anything hidden by an earlier call stays hidden unless the new case shows it
     * again. Every named case also preselects chk_standard, chk_tutto and one of chk_pdf or
     * chk_xls. An unknown mode changes nothing.
     */
    public void setStampa(String tipo) {
        setStampa = tipo;
        switch (setStampa) {
            // The only mode that shows the DOP/IGP box. It hides the start date and the
            // Standard/Estesa pair, defaults to PDF, sets both dates to today, and shows annata
            // and prodotto but not the operation code.
            case "Inventario":
                box_dopigp.setVisible(true);
                label_coddopigp.setVisible(true);
                chk_standard.setSelected(true);
                dtp_dalladata.setVisible(false);
                label_dalladata.setVisible(false);
                chk_pdf.setSelected(true);
                chk_tutto.setSelected(true);
                chk_estesa.setVisible(false);
                chk_standard.setVisible(false);
                label_title.setText(setStampa);
                dtp_alladata.setValue(LocalDate.now());
                dtp_dalladata.setValue(LocalDate.now());
                label_annata.setVisible(true);
                label_prodotto.setVisible(true);
                editText_annata.setVisible(true);
                editText_prodotto.setVisible(true);
                label_alladata.setVisible(true);
                label_codoper.setVisible(false);
                editText_codoper.setVisible(false);
                break;
            // InventarioL, InventarioC and InventarioM set up the form exactly as Inventario does,
            // except that the DOP/IGP box and its label are hidden.
            case "InventarioL":
                box_dopigp.setVisible(false);
                label_coddopigp.setVisible(false);
                chk_standard.setSelected(true);
                dtp_dalladata.setVisible(false);
                label_dalladata.setVisible(false);
                chk_pdf.setSelected(true);
                chk_tutto.setSelected(true);
                chk_estesa.setVisible(false);
                chk_standard.setVisible(false);
                label_title.setText(setStampa);
                dtp_alladata.setValue(LocalDate.now());
                dtp_dalladata.setValue(LocalDate.now());
                label_annata.setVisible(true);
                label_prodotto.setVisible(true);
                editText_annata.setVisible(true);
                editText_prodotto.setVisible(true);
                label_alladata.setVisible(true);
                label_codoper.setVisible(false);
                editText_codoper.setVisible(false);
                break;
            case "InventarioC":
                box_dopigp.setVisible(false);
                label_coddopigp.setVisible(false);
                chk_standard.setSelected(true);
                dtp_dalladata.setVisible(false);
                label_dalladata.setVisible(false);
                chk_pdf.setSelected(true);
                chk_tutto.setSelected(true);
                chk_estesa.setVisible(false);
                chk_standard.setVisible(false);
                label_title.setText(setStampa);
                dtp_alladata.setValue(LocalDate.now());
                dtp_dalladata.setValue(LocalDate.now());
                label_annata.setVisible(true);
                label_prodotto.setVisible(true);
                editText_annata.setVisible(true);
                editText_prodotto.setVisible(true);
                label_alladata.setVisible(true);
                label_codoper.setVisible(false);
                editText_codoper.setVisible(false);
                break;
            case "InventarioM":
                box_dopigp.setVisible(false);
                label_coddopigp.setVisible(false);
                chk_standard.setSelected(true);
                dtp_dalladata.setVisible(false);
                label_dalladata.setVisible(false);
                chk_pdf.setSelected(true);
                chk_tutto.setSelected(true);
                chk_estesa.setVisible(false);
                chk_standard.setVisible(false);
                label_title.setText(setStampa);
                dtp_alladata.setValue(LocalDate.now());
                dtp_dalladata.setValue(LocalDate.now());
                label_annata.setVisible(true);
                label_prodotto.setVisible(true);
                editText_annata.setVisible(true);
                editText_prodotto.setVisible(true);
                label_alladata.setVisible(true);
                label_codoper.setVisible(false);
                editText_codoper.setVisible(false);
                break;
            // Shows both dates, the operation code and the Standard/Estesa pair, with Standard and
            // XLS preselected.
            case "Movimenti":
                box_dopigp.setVisible(false);
                label_coddopigp.setVisible(false);
                label_codoper.setVisible(true);
                editText_codoper.setVisible(true);
                chk_estesa.setVisible(true);
                chk_standard.setVisible(true);
                chk_standard.setSelected(true);
                dtp_dalladata.setVisible(true);
                label_dalladata.setVisible(true);
                chk_xls.setSelected(true);
                chk_tutto.setSelected(true);
                label_title.setText(setStampa);
                dtp_alladata.setValue(LocalDate.now());
                dtp_dalladata.setValue(LocalDate.now());
                label_annata.setVisible(true);
                label_prodotto.setVisible(true);
                editText_annata.setVisible(true);
                editText_prodotto.setVisible(true);
                label_alladata.setVisible(true);
                break;
            // Hides the start date, the operation code and all three stato-fisico radios.
            // chk_tutto is still selected while hidden, so the wine-type group keeps a selection.
            // Only the end date is reset to today.
            case "VasiVinari":
                box_dopigp.setVisible(false);
                label_coddopigp.setVisible(false);
                chk_standard.setSelected(true);
                label_codoper.setVisible(false);
                editText_codoper.setVisible(false);
                chk_estesa.setVisible(true);
                chk_standard.setVisible(true);
                dtp_alladata.setVisible(true);
                label_dalladata.setVisible(false);
                dtp_dalladata.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_tutto.setVisible(false);
                chk_xls.setSelected(true);
                chk_tutto.setSelected(true);
                label_title.setText(setStampa);
                dtp_alladata.setValue(LocalDate.now());
                label_annata.setVisible(true);
                label_prodotto.setVisible(true);
                editText_annata.setVisible(true);
                editText_prodotto.setVisible(true);
                label_alladata.setVisible(true);
                break;
            // Shows both dates and prodotto, hides annata and all stato-fisico radios, and
            // defaults to XLS.
            case "CASD-Prodotti":
                box_dopigp.setVisible(false);
                label_coddopigp.setVisible(false);
                label_codoper.setVisible(false);
                editText_codoper.setVisible(false);
                chk_estesa.setVisible(false);
                chk_standard.setVisible(false);
                chk_standard.setSelected(true);
                dtp_dalladata.setVisible(true);
                label_dalladata.setVisible(true);
                chk_xls.setSelected(true);
                chk_tutto.setSelected(true);
                chk_tutto.setVisible(false);
                chk_imbo.setVisible(false);
                chk_sfuso.setVisible(false);
                label_title.setText(setStampa);
                dtp_alladata.setValue(LocalDate.now());
                dtp_dalladata.setValue(LocalDate.now());
                label_annata.setVisible(false);
                label_prodotto.setVisible(true);
                editText_annata.setVisible(false);
                editText_prodotto.setVisible(true);
                label_alladata.setVisible(true);
                break;
            // Shows both dates and prodotto but keeps the stato-fisico radios visible, since
            // btnStampa appends their filter to this report. The Standard/Estesa pair is hidden
            // with Standard selected, so tipoStampa2 stays 0.
            case "ProgressivoGiacenza":
                box_dopigp.setVisible(false);
                label_coddopigp.setVisible(false);
                label_codoper.setVisible(false);
                editText_codoper.setVisible(false);
                chk_estesa.setVisible(false);
                chk_standard.setVisible(false);
                chk_standard.setSelected(true);
                dtp_dalladata.setVisible(true);
                label_dalladata.setVisible(true);
                chk_xls.setSelected(true);
                chk_tutto.setSelected(true);
                label_title.setText(setStampa);
                dtp_alladata.setValue(LocalDate.now());
                dtp_dalladata.setValue(LocalDate.now());
                label_annata.setVisible(false);
                label_prodotto.setVisible(true);
                editText_annata.setVisible(false);
                editText_prodotto.setVisible(true);
                label_alladata.setVisible(true);
                break;
            // Hides every filter except the end date, including the PDF/XLS radios, and preselects
            // XLS.
            case "SIAN-Giacenze":
                box_dopigp.setVisible(false);
                label_coddopigp.setVisible(false);
                chk_tutto.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_imbo.setVisible(false);
                chk_pdf.setVisible(false);
                chk_xls.setVisible(false);
                label_codoper.setVisible(false);
                editText_codoper.setVisible(false);
                chk_estesa.setVisible(false);
                chk_standard.setVisible(false);
                chk_standard.setSelected(true);
                dtp_dalladata.setVisible(false);
                label_dalladata.setVisible(false);
                chk_xls.setSelected(true);
                chk_tutto.setSelected(true);
                label_title.setText(setStampa);
                dtp_alladata.setValue(LocalDate.now());
                label_annata.setVisible(false);
                label_prodotto.setVisible(false);
                editText_annata.setVisible(false);
                editText_prodotto.setVisible(false);
                label_alladata.setVisible(true);
                break;
            // Sets up the form exactly as "SIAN-Giacenze" does. Only the title shows the different
            // mode string.
            case "SIAN-Giacenze-test":
                box_dopigp.setVisible(false);
                label_coddopigp.setVisible(false);
                chk_tutto.setVisible(false);
                chk_sfuso.setVisible(false);
                chk_imbo.setVisible(false);
                chk_pdf.setVisible(false);
                chk_xls.setVisible(false);
                label_codoper.setVisible(false);
                editText_codoper.setVisible(false);
                chk_estesa.setVisible(false);
                chk_standard.setVisible(false);
                chk_standard.setSelected(true);
                dtp_dalladata.setVisible(false);
                label_dalladata.setVisible(false);
                chk_xls.setSelected(true);
                chk_tutto.setSelected(true);
                label_title.setText(setStampa);
                dtp_alladata.setValue(LocalDate.now());
                label_annata.setVisible(false);
                label_prodotto.setVisible(false);
                editText_annata.setVisible(false);
                editText_prodotto.setVisible(false);
                label_alladata.setVisible(true);
                break;
            // Any other string leaves the controls as they were, while setStampa still holds the
            // new value.
            default:
        }
    }

    /**
     * Builds a per-vessel stock listing as of a_data. Movements are summed per vessel, wine,
     * certification protocol, body, date and committente. An outer select blanks the detail
     * columns whenever that sum is 0 or NULL. An empty a_data is replaced by today.
     */
    private String selectReportVasiVinari(String prodotto, String annata, int tipoStampa, String a_data){
        String res = "";
        // The default is applied before a_data is used in either date condition below, so both
        // subqueries see the same cut-off.
        if (a_data.equals("")) {
            a_data = LocalDate.now().toString();
        }
        String r = "";
        // A zero date '0000-00-00' is turned into NULL in the grouping. Rows with no vessel
        // movement have a NULL sum, and the outer IF therefore reports them with empty wine,
        // protocol and body columns.
        res = "SELECT DISTINCT a.ID, a.CODICE, a.DESCRIZIONE, a.TIPO, a.COD_VINO, a.DESCR_VINO, a.PROTOCOLLO, a.ENTE, a.DATA, IFNULL(a.GIACENZA,0) AS GIACENZA, a.COMMI,CONCAT(IFNULL(b.commit_nome,''), ' ', IFNULL(b.commit_cognome,'')) AS NOME, IFNULL(b.commit_rag_soc,'') AS RAG_SOC "
                + "FROM ( SELECT ID, CODICE, DESCRIZIONE, TIPO, IF(GIACENZA = 0 OR ISNULL(GIACENZA), '', COD_VINO) AS COD_VINO, IF(GIACENZA = 0 OR ISNULL(GIACENZA), '', DESCR_VINO) AS DESCR_VINO, IF(GIACENZA = 0 OR ISNULL(GIACENZA), '', PROTOCOLLO) AS PROTOCOLLO, IF(GIACENZA = 0 OR ISNULL(GIACENZA), '', ENTE) AS ENTE, IF(GIACENZA = 0 OR ISNULL(GIACENZA), NULL, DATA) AS DATA, GIACENZA, IF(GIACENZA = 0 OR ISNULL(GIACENZA), '', COMMI) AS COMMI, a.icqrf AS ICQRF FROM ( "
                + "SELECT a.id AS ID, a.codice_vaso AS CODICE, a.descr_vaso AS DESCRIZIONE, d.DESCRIZIONE AS TIPO, c.codice AS COD_VINO,c.sian_annata AS ANNATA, c.descrizione AS DESCR_VINO, e.num_prot_ido AS PROTOCOLLO, e.ente_cert AS ENTE, IF (e.data_ido = '0000-00-00', NULL, e.data_ido) AS DATA, SUM(b.qta_mov) AS GIACENZA, IFNULL(b.cod_committente,'') AS COMMI, a.icqrf AS ICQRF FROM gen_vasi_vinari_ana AS a "
                + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id = b.id_vaso AND a.azienda = b.azienda AND a.sotto_az = b.sotto_az AND a.icqrf = b.icqrf LEFT JOIN gen_tipo_vino_ana AS c ON b.cod_tipo_vino = c.codice AND b.azienda = c.azienda AND b.sotto_az = c.sotto_az AND b.icqrf = c.icqrf AND b.cod_committente = c.cod_committente LEFT JOIN sian_t_tipo_vaso AS d ON a.tipo_vaso = d.CODICE LEFT JOIN c_movimenti AS e ON b.id_mov = e.id "
                + "LEFT JOIN c_operazioni AS x ON e.id_oper=x.id "
                + "WHERE a.codice_vaso<>'@VASOWBS@' AND a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                + "AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                + "AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "'  "
                + "AND x.data_oper<='" + a_data + "' "
                + "GROUP BY a.codice_vaso, c.codice, e.num_prot_ido, e.ente_cert, IF(e.data_ido = '0000-00-00', NULL, e.data_ido), b.cod_committente  "
                + "ORDER BY a.codice_vaso, b.cod_committente "
                + ") AS a "
                + "WHERE GIACENZA <> 0 ";
        // In SQL, AND binds tighter than OR. The committente, prodotto and annata filters added
        // here therefore restrict only the "GIACENZA <> 0" rows, while the "OR ID NOT IN" branch
        // appended next adds every vessel whose summed stock is 0 regardless of those filters.
        if (!FXMLDocumentController.GLOBAL_CODCOMM.equals("")) {
            res += "AND COMMI = '" + FXMLDocumentController.GLOBAL_CODCOMM + "' ";
        }
        if (!prodotto.equals("")) {
            res += " AND COD_VINO = '" + escapeSql(prodotto) + "' ";
        }
        if (!annata.equals("")) {
            res += " AND ANNATA = '" + escapeSql(annata) + "' ";
        }
        // include anche i vasi senza giacenza
        res += "OR ID NOT IN "
                + "( "
                + "SELECT a.ID FROM ( SELECT a.id, SUM(b.qta_mov) AS giacenza FROM gen_vasi_vinari_ana AS a "
                + "LEFT JOIN gen_vasi_vinari_mov AS b ON b.id_vaso = a.id AND a.azienda = b.azienda AND a.sotto_az = b.sotto_az AND a.icqrf = b.icqrf LEFT JOIN gen_tipo_vino_ana AS c ON b.cod_tipo_vino = c.codice AND b.azienda = c.azienda AND b.sotto_az = c.sotto_az AND b.icqrf = c.icqrf AND b.cod_committente = c.cod_committente LEFT JOIN sian_t_tipo_vaso AS d ON a.tipo_vaso = d.CODICE LEFT JOIN c_movimenti AS e ON b.id_mov = e.id "
                + "LEFT JOIN c_operazioni AS x ON e.id_oper=x.id "
                + "WHERE a.codice_vaso<>'@VASOWBS@' AND b.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND b.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND b.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' "
                + "AND x.data_oper<='" + a_data + "' "
                + "GROUP BY a.codice_vaso, c.codice, e.num_prot_ido, e.ente_cert, IF(e.data_ido = '0000-00-00', NULL, e.data_ido), b.cod_committente  "
                + "HAVING giacenza <> 0 "
                + ") AS a "
                + ") "
                + ") AS a " ;
        // The closing LEFT JOIN matches each row to gen_t_icqrf_mxmag by ICQRF and committente,
        // and the result is sorted by committente and then vessel code.
        res += "LEFT JOIN gen_t_icqrf_mxmag AS b ON a.ICQRF = b.icqrf AND COMMI = b.cod_committente "
                + "ORDER BY COMMI, CODICE ";
        return res;
    }
    
    /**
     * Sums quantity, litres and signed pieces per wine code over c_movimenti, limited to the
     * company scope, the committente, the date range and a set of SIAN operation codes. PIECES
     * counts confez positively when qta >= 0 and negatively otherwise. For example, rows (qta 10,
     * confez 5) and (qta -4, confez 2) give PEZZI 3.
     */
    private String selectReportCASDProdotti(String prodotto, int tipoStampa, String dalladata, String a_data){
        String ret ="SELECT * FROM ( "
                + "SELECT a.cod_tipo_vino AS CODICE, b.descrizione AS DESCRIZIONE, SUM(a.qta) AS QTA, SUM(a.litri) AS LITRI, SUM(IF(a.qta >= 0, a.confez,(-1)*a.confez)) AS PEZZI FROM c_movimenti AS a "
                + "LEFT JOIN gen_tipo_vino_ana AS b ON a.cod_tipo_vino = b.codice AND a.azienda = b.azienda AND a.sotto_az = b.sotto_az AND a.icqrf = b.icqrf AND a.cod_committente = b.cod_committente LEFT JOIN c_operazioni AS c ON a.id_oper = c.id LEFT JOIN gen_t_oper_sian AS k ON c.cod_oper=k.tipo_oper "
                + "WHERE a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "'   "
                + "AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' ";
        // Both bounds default to today, so leaving both dates empty restricts the report to
        // today's operations only.
        if (a_data.equals("")) {
            a_data = LocalDate.now().toString();
        }
        if (dalladata.equals("")) {
            dalladata = LocalDate.now().toString();
        }
        // The product code is escaped before it is quoted. The scope values read from
        // FXMLDocumentController are inserted as they are.
        if (!prodotto.equals("")) {
            ret += "AND a.cod_tipo_vino = '" + escapeSql(prodotto) + "' ";
        }
        // Both bounds are inclusive, and the values are compared as yyyy-MM-dd strings.
        ret += "AND c.data_oper <= '" + a_data + "' AND c.data_oper >= '" + dalladata + "' ";
        // Each CASE returns either 'PIGI', 'SVIN' or 'CASD', with no wildcards, so LIKE acts as a
        // plain match. 'CASD' is always accepted. Category '18' also accepts PIGI, while
        // categories '15', '16' and '17' accept both PIGI and SVIN. For example, a wine in
        // category '16' matches operations CASD, PIGI and SVIN.
        ret += "AND (k.sian_cod_oper='CASD' "
                + "OR k.sian_cod_oper LIKE   CASE WHEN b.sian_cat_prodotto = '18' THEN "
                + "     'PIGI'  "
                + "  ELSE "
                + "    'CASD' "
                + "  END  "
                + "OR k.sian_cod_oper LIKE   CASE WHEN b.sian_cat_prodotto = '16' OR b.sian_cat_prodotto='17' THEN "
                + "     'PIGI'  "
                + "  ELSE "
                + "    'CASD' "
                + "  END "
                + "OR k.sian_cod_oper LIKE   CASE WHEN b.sian_cat_prodotto = '16' OR b.sian_cat_prodotto='17' THEN "
                + "     'SVIN'  "
                + "  ELSE "
                + "    'CASD' "
                + "  END "
                + "OR k.sian_cod_oper LIKE   CASE WHEN b.sian_cat_prodotto = '15'  THEN "
                + "     'PIGI'  "
                + "  ELSE "
                + "    'CASD' "
                + "  END "
                + "OR k.sian_cod_oper LIKE   CASE WHEN b.sian_cat_prodotto = '15' THEN "
                + "     'SVIN'  "
                + "  ELSE "
                + "    'CASD' "
                + "  END "
                + ")  ";
        // Grouping by wine code only means one total row per product, however many operations fall
        // in the range.
        ret += "GROUP BY a.cod_tipo_vino ";
        ret += ") AS a ";
        return ret;
    }
    
    /**
     * Inventory totals up to a_data, grouped by cod_prod_mx. Wines that share one cod_prod_mx are
     * merged into a single row, and CODICE_MEXAL shows '' when the code is NULL. LOTTO is always
     * empty in this variant.
     */
    private String selectReportInventarioM(String a_data, String annata, String prodotto, String stato_fisico){       
        String ret ="SELECT * FROM ( "
                + "SELECT a.cod_tipo_vino AS CODICE,IFNULL(a.cod_prod_mx,'') AS CODICE_MEXAL, b.descrizione AS DESCRIZIONE, b.sian_annata AS ANNATA, SUM(a.qta) AS QTA, SUM(a.litri) AS LITRI, SUM(IF(a.qta >= 0, a.confez,(-1)*a.confez)) AS PEZZI, a.num_prot_ido AS PROTOCOLLO, a.ente_cert AS ENTE, IF(a.data_ido = '0000-00-00',NULL,a.data_ido) AS DATA,'' AS LOTTO FROM c_movimenti AS a "
                + "LEFT JOIN gen_tipo_vino_ana AS b ON a.cod_tipo_vino = b.codice AND a.azienda = b.azienda AND a.sotto_az = b.sotto_az AND a.icqrf = b.icqrf AND a.cod_committente = b.cod_committente LEFT JOIN c_operazioni AS c ON a.id_oper = c.id "
                + "WHERE a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "'   "
                + "AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' ";
        // The fallback to today applies only when called with "". btnStampa never reaches this
        // builder without an end date.
        if (a_data.equals("")) {
            a_data = LocalDate.now().toString();
        }
        if (!prodotto.equals("")) {
            ret += "AND a.cod_tipo_vino = '" + escapeSql(prodotto) + "' ";
        }
        // stato_fisico already contains the operator and quoted literal, for example "<>'1'", so
        // it is appended directly to the column name and not escaped.
        if (!stato_fisico.equals("")) {
            ret += "AND b.sian_cod_stato_fisico"+stato_fisico+" ";
        }
        if (!annata.equals("")) {
            ret += "AND b.sian_annata = '"+escapeSql(annata)+"' ";
        }
        // Movements dated before 2017-01-01 are always excluded, whatever the date the user chose.
        ret += "AND c.data_oper <= '"+a_data+"' AND c.data_oper >= '2017-01-01' ";
        // The outer SELECT * wraps the grouped query, so it can be used whole as the QUERY report
        // parameter.
        ret += "GROUP BY a.cod_prod_mx ";
        ret += ") AS a " ;
        return ret;
    }
    
    /**
     * Like the other inventory builders, but with a start date and an optional DOP/IGP code.
     * Totals are grouped per wine code.
     */
    private String selectReportInventario(String da_data,String a_data, String annata, String prodotto, String stato_fisico, String cod_dop){       
        String ret ="SELECT * FROM ( "
                + "SELECT a.cod_tipo_vino AS CODICE, b.descrizione AS DESCRIZIONE, b.sian_annata AS ANNATA, SUM(a.qta) AS QTA, SUM(a.litri) AS LITRI, SUM(IF(a.qta >= 0, a.confez,(-1)*a.confez)) AS PEZZI, a.num_prot_ido AS PROTOCOLLO, a.ente_cert AS ENTE, IF(a.data_ido = '0000-00-00',NULL,a.data_ido) AS DATA,'' AS LOTTO FROM c_movimenti AS a "
                + "LEFT JOIN gen_tipo_vino_ana AS b ON a.cod_tipo_vino = b.codice AND a.azienda = b.azienda AND a.sotto_az = b.sotto_az AND a.icqrf = b.icqrf AND a.cod_committente = b.cod_committente LEFT JOIN c_operazioni AS c ON a.id_oper = c.id "
                + "WHERE a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "'   "
                + "AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' ";
        if (a_data.equals("")) {
            a_data = LocalDate.now().toString();
        }
        // A missing start date falls back to 2017-01-01, the same fixed lower bound used in the
        // range clause below.
        if (da_data.equals("")) {
            da_data = "2017-01-01";
        }
        if (!prodotto.equals("")) {
            ret += "AND a.cod_tipo_vino = '" + escapeSql(prodotto) + "' ";
        }
        if (!stato_fisico.equals("")) {
            ret += "AND b.sian_cod_stato_fisico"+stato_fisico+" ";
        }
        if (!annata.equals("")) {
            ret += "AND b.sian_annata = '"+escapeSql(annata)+"' ";
        }
        // The DOP/IGP code is quoted without escapeSql. It normally comes from the read-only field
        // filled by the picker.
        if (!cod_dop.equals("")) {
            ret += "AND b.sian_codice_dop_igp='" + cod_dop + "' ";
        }
        // The start condition and the fixed 2017-01-01 bound are both applied, so the effective
        // start is the later of the two. For example, da_data 2016-06-01 still starts at
        // 2017-01-01.
        ret += "AND c.data_oper>='"+da_data+"' AND c.data_oper <= '"+a_data+"' AND c.data_oper >= '2017-01-01' ";
        ret += "GROUP BY a.cod_tipo_vino ";
        ret += ") AS a " ;
        return ret;
    }
    
    /**
     * Inventory split by lot. Each movement is joined to its c_movimenti_lotti rows, and litres
     * are computed per lot as lot quantity times the movement's volume.
     */
    private String selectReportInventarioL(String a_data, String annata, String prodotto, String stato_fisico){        
        // IFNULL turns the sums into '' when a movement has no lot rows. Those movements still
        // form a group with a NULL lot code.
        String ret ="SELECT * FROM ( "
                + "SELECT a.cod_tipo_vino AS CODICE, b.descrizione AS DESCRIZIONE, b.sian_annata AS ANNATA,  IFNULL(SUM(d.qta * a.volume),'') AS LITRI, IFNULL(SUM(d.qta),'') AS PEZZI, d.cod_lotto AS LOTTO FROM c_movimenti AS a "
                + "LEFT JOIN gen_tipo_vino_ana AS b ON a.cod_tipo_vino = b.codice AND a.azienda = b.azienda AND a.sotto_az = b.sotto_az AND a.icqrf = b.icqrf AND a.cod_committente = b.cod_committente LEFT JOIN c_operazioni AS c ON a.id_oper = c.id "
                + "LEFT JOIN c_movimenti_lotti AS d ON a.id = d.id_mov AND a.azienda = d.azienda AND a.sotto_az = d.sotto_az AND a.icqrf = d.icqrf AND a.cod_committente = d.cod_committente "
                + "WHERE a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "'   "
                + "AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM+ "' ";
        if (a_data.equals("")) {
            a_data = LocalDate.now().toString();
        }
        if (!prodotto.equals("")) {
            ret += "AND a.cod_tipo_vino = '" + escapeSql(prodotto) + "' ";
        }
        if (!stato_fisico.equals("")) {
            ret += "AND b.sian_cod_stato_fisico"+stato_fisico+" ";
        }
        if (!annata.equals("")) {
            ret += "AND b.sian_annata = '"+escapeSql(annata)+"' ";
        }
        ret += "AND c.data_oper <= '"+a_data+"' AND c.data_oper >= '2017-01-01' ";
        // One row per wine and lot. A wine stocked in three lots yields three rows.
        ret += "GROUP BY a.cod_tipo_vino, d.cod_lotto ";
        ret += ") AS a " ;
        return ret;
    }
    
    /**
     * Inventory restricted to wines whose sian_atto_certificato and sian_cod_stato_fisico values
     * meet the fixed conditions below. Totals are split by certification protocol, body and date.
     */
    private String selectReportInventarioC(String a_data, String annata, String prodotto, String stato_fisico){        
        String ret ="SELECT * FROM ( "
                + "SELECT a.cod_tipo_vino AS CODICE, b.descrizione AS DESCRIZIONE, b.sian_annata AS ANNATA, SUM(a.qta) AS QTA, SUM(a.litri) AS LITRI, SUM(IF(a.qta >= 0, a.confez,(-1)*a.confez)) AS PEZZI, a.num_prot_ido AS PROTOCOLLO, a.ente_cert AS ENTE, IF(a.data_ido = '0000-00-00',NULL,a.data_ido) AS DATA FROM c_movimenti AS a "
                + "LEFT JOIN gen_tipo_vino_ana AS b ON a.cod_tipo_vino = b.codice AND a.azienda = b.azienda AND a.sotto_az = b.sotto_az AND a.icqrf = b.icqrf AND a.cod_committente = b.cod_committente LEFT JOIN c_operazioni AS c ON a.id_oper = c.id "
                + "WHERE a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "'   "
                + "AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM+ "' ";
        if (a_data.equals("")) {
            a_data = LocalDate.now().toString();
        }
        if (!prodotto.equals("")) {
            ret += "AND a.cod_tipo_vino = '" + escapeSql(prodotto) + "' ";
        }
        if (!stato_fisico.equals("")) {
            ret += "AND b.sian_cod_stato_fisico"+stato_fisico+" ";
        }
        if (!annata.equals("")) {
            ret += "AND b.sian_annata = '"+escapeSql(annata)+"' ";
        }
        ret += "AND c.data_oper <= '"+a_data+"' AND c.data_oper >= '2017-01-01' ";
        // These fixed conditions are applied on top of the optional stato_fisico fragment, so both
        // must hold when a radio other than Tutto is chosen.
        ret += "AND b.sian_atto_certificato = '2' AND b.sian_cod_stato_fisico <> '2' ";
        // The zero date is turned into NULL here too, so '0000-00-00' and NULL dates fall into the
        // same group.
        ret += "GROUP BY a.cod_tipo_vino, a.num_prot_ido, a.ente_cert, IF(a.data_ido = '0000-00-00',NULL,a.data_ido) ";
        ret += ") AS a " ;
        return ret;
    }
    
    /**
     * Lists single movements with their operation date, code, description, quantity and litres,
     * plus a TOT column. Unlike the inventory builders it has no GROUP BY, ORDER BY or outer
     * select.
     */
    private String selectReportProgressivoGiacenza(String a_data,String da_data, String prodotto, int tipoStampa, String cod_oper){
        String res = "";
        // TOT is a running sum held in the MySQL user variable @a. Each output row adds its own
        // litres to the value left by the previous row.
        res = "SELECT IF (c.data_oper = '0000-00-00', NULL, c.data_oper) AS DATA_OPER,a.cod_tipo_vino AS CODICE, b.descrizione AS DESCRIZIONE, a.qta AS QTA, a.litri AS LITRI,@a:=@a+a.litri AS TOT FROM c_movimenti AS a "
                + "LEFT JOIN gen_tipo_vino_ana AS b ON a.cod_tipo_vino = b.codice AND a.azienda = b.azienda AND a.sotto_az = b.sotto_az AND a.icqrf = b.icqrf AND a.cod_committente = b.cod_committente LEFT JOIN c_operazioni AS c ON a.id_oper = c.id "
                + "WHERE a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA+'\'' + " AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ+'\'' + " AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF+'\'' + "   "
                + "AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM+'\'' + " ";
        // Missing bounds fall back to 2017-01-01 and today. btnStampa always supplies both for
        // this report.
        if (da_data.equals("")) {
            da_data = "2017-01-01";
        }
        if (a_data.equals("")) {
            a_data = LocalDate.now().toString();
        }
        // Both ends of the range are inclusive.
        res += " AND (c.data_oper >= '" + da_data + "' AND c.data_oper <= '" + a_data + "') ";
        if (!prodotto.equals("")) {
            res += "AND a.cod_tipo_vino = '" + escapeSql(prodotto) + '\'' + " ";
        }
        // The string ends inside the WHERE clause, so the caller may append further "AND ..."
        // conditions, as btnStampa does with the stato-fisico filter.
        return res;
    }
    
    /**
     * Doubles backslashes first and then single quotes, so a value stays inside its quoted SQL
     * literal. For example, O'Neil\x becomes O''Neil\\x. It is applied to prodotto and annata.
     */
    private String escapeSql(String s) {
        return s.replace("\\", "\\\\").replace("'", "''");
    }
    
    /**
     * Builds the movement register. With tipoStampa 0 it returns a compact column set, and with
     * any other value it returns an extended set with the description of every SIAN code. Both
     * share the same date, product, stato-fisico, annata and operation filters and are wrapped in
     * an outer select ordered by date.
     */
    private String selectReportMovimenti(String a_data,String da_data, String prodotto,String annata,String stato_fisico, int tipoStampa, String cod_oper){
        String ret = "";
        // Lot codes come from a correlated subquery on @idmov. It reads the movement id assigned
        // earlier in the same select list and joins that movement's lots with '|', for example
        // "L1|L2", or '' when there are none.
        if (tipoStampa == 0) {
            ret = "SELECT data_oper, cod_oper, sigla, num_doc, cod_tipo_vino, descrizione, annata, num_prot_ido, ente_cert, data_ido, confez, lotti, qta,serie,fascette_da,fascette_a,fascette_tot,cod_mx FROM ( "
                    + "SELECT IFNULL(m.serie,'') AS serie,IFNULL(m.n_etic_mov_da,'') AS fascette_da,IFNULL(m.n_etic_mov_a,'') AS fascette_a,IFNULL(m.qta_mov,'') AS fascette_tot,@idmov := b.id AS id_movimento, a.data_oper AS data_oper, d.sian_cod_oper AS cod_oper, a.azienda AS azienda, a.sotto_az AS sotto_az, a.icqrf AS icqrf, a.cod_committente AS cod_committente, a.data_oper AS data_doc_mx, a.tipo_oper, a.mx_doc_sigla AS sigla, IF(a.mx_doc_num <> 0, CONCAT(CAST(a.mx_doc_ser AS CHAR(50)), '/', CAST(a.mx_doc_num AS CHAR(50))), '') AS num_doc, b.cod_tipo_vino AS cod_tipo_vino, c.descrizione AS descrizione, c.sian_annata AS annata, if(b.data_ido = '0000-00-00', NULL, b.data_ido) AS data_ido, b.num_prot_ido AS num_prot_ido, b.ente_cert AS ente_cert,b.confez AS confez, "
                    + "IFNULL((SELECT GROUP_CONCAT(CAST(y.cod_lotto AS CHAR) SEPARATOR '|') FROM c_movimenti_lotti AS y WHERE y.id_mov = @idmov GROUP BY y.id_mov),'') AS lotti, b.volume AS volume_nominale, b.qta AS qta,b.cod_prod_mx AS cod_mx FROM c_operazioni AS a "
                    + "LEFT JOIN c_movimenti AS b ON a.id = b.id_oper "
                    + "LEFT JOIN gen_tipo_vino_ana AS c ON b.cod_tipo_vino = c.codice AND b.azienda=c.azienda AND b.sotto_az=c.sotto_az AND b.icqrf=c.icqrf AND b.cod_committente=c.cod_committente "
                    + "LEFT JOIN gen_t_oper_sian AS d ON a.cod_oper = d.tipo_oper "
                    + "LEFT JOIN c_movimenti_etic AS m ON b.id=m.id_mov "
                    + "WHERE !ISNULL(b.id) "
                    + "AND a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA+'\'' + " AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ+'\'' + " AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF+'\'' + "   "
                    + "AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + '\'' +" ";
            // Missing bounds fall back to 2017-01-01 and today, and both are applied inclusively
            // on the operation date.
            if (da_data.equals("")) {
                da_data = "2017-01-01";
            }
            if (a_data.equals("")) {
                a_data = LocalDate.now().toString();
            }
            ret += " AND (a.data_oper >= '" + da_data + "' AND a.data_oper <= '" + a_data + "') ";
            if (!prodotto.equals("")) {
                ret += "AND b.cod_tipo_vino = '" + escapeSql(prodotto) + '\'' + " ";
            }
            if (!stato_fisico.equals("")) {
                ret += "AND c.sian_cod_stato_fisico" + stato_fisico + " ";
            }
            if (!annata.equals("")) {
                ret += "AND c.sian_annata = '" + escapeSql(annata) + '\'' + " ";
            }
            // cod_oper is matched against the SIAN operation code from gen_t_oper_sian, not the
            // internal code. It is quoted without escapeSql.
            if (!cod_oper.equals("")) {
                ret += "AND d.sian_cod_oper = '" + cod_oper + '\'' + " ";
            }
            // This variant has no GROUP BY, so a movement joined to several label rows appears
            // once for each.
            ret += ") AS x ORDER BY data_oper  ";
        } else {
            // Quantities are split into unload and load. If the linked vessel movement has a
            // non-zero quantity, its sign decides. Otherwise the movement's own qta decides. For
            // example, s.qta_mov -50 gives scarico -50 and carico 0. With no vessel row the
            // comparison is NULL, so b.qta 30 gives carico 30 and scarico 0.
            ret = "SELECT id_movimento, data_oper, azienda, sotto_az, icqrf, cod_stato_fisico, operazione, data_doc_mx, num_doc_mx, forn_dest, cod_tipo_vino, descrizione, classificazione, atto_certificato, stato_fisico, colore, biologico, tenore_zuccherino, codice_dop_igp, percentuale_igp, sottozona, menzioni, data_ido, num_prot_ido, ebacchus, annata, annata_percentuale, varieta, perc_varieta, altre_varieta, zona_viticola, origine_uve, paese_provenienza, pratiche_eno, massa_volumica, titolo_alcol_pot, titolo_alcol_eff, titolo_alcol_tot, codice_vaso, confez, volume_nominale, lotti, qta_scarico, qta_carico, cod_committente,serie,fascette_da,fascette_a,fascette_tot  FROM ( "
                    + "SELECT IFNULL(u.serie,'') AS serie,IFNULL(u.n_etic_mov_da,'') AS fascette_da,IFNULL(u.n_etic_mov_a,'') AS fascette_a,IFNULL(u.qta_mov,'') AS fascette_tot,@idmov := b.id AS id_movimento, a.data_oper AS data_oper, a.azienda AS azienda, a.sotto_az AS sotto_az, a.icqrf AS icqrf, a.cod_committente AS cod_committente, c.sian_cod_stato_fisico AS cod_stato_fisico, IF(d.sian_cod_oper <> '', CONCAT(d.sian_cod_oper, ' - ', d.descrizione), '') AS operazione, a.data_oper AS data_doc_mx, a.tipo_oper, "
                    + "IF(a.mx_doc_num <> 0, CONCAT(CAST(a.mx_doc_ser AS CHAR(50)), '/', CAST(a.mx_doc_num AS CHAR(50))), '') AS num_doc_mx, CONCAT(a.mx_doc_cli_ragsoc, a.mx_doc_cli_nome, '', a.mx_doc_cli_cognome) AS forn_dest, b.cod_tipo_vino AS cod_tipo_vino, c.descrizione AS descrizione, IF(c.sian_classificazione <> '', CONCAT(c.sian_classificazione, ' - ', e.DESCRIZIONE), '') AS classificazione, IF(c.sian_atto_certificato <> '', CONCAT(c.sian_atto_certificato, ' - ', f.DESCRIZIONE), '') AS atto_certificato, IF(c.sian_cod_stato_fisico <> '', CONCAT(c.sian_cod_stato_fisico, ' - ', g.DESCRIZIONE), '') AS stato_fisico, IF(c.sian_colore <> '', CONCAT(c.sian_colore, ' - ', h.DESCRIZIONE), '') AS colore, IF(c.sian_biologico <> '', CONCAT(c.sian_biologico, ' - ', i.DESCRIZIONE), '') AS biologico, IF(c.sian_cod_tenore_zuccherino<> '',CONCAT(c.sian_cod_tenore_zuccherino,' - ',l.DESCRIZIONE), '') AS tenore_zuccherino, IF(c.sian_codice_dop_igp <> '',CONCAT(c.sian_codice_dop_igp, ' - ', m.Codice), '') AS codice_dop_igp, c.sian_percentuale_igp AS percentuale_igp, IF(c.sian_cod_sottozona <> '', CONCAT(c.sian_cod_sottozona, ' - ', n.DESCRIZIONE), '') AS sottozona, c.sian_menzioni AS menzioni, IF(b.data_ido = '0000-00-00', NULL, b.data_ido) AS data_ido, b.num_prot_ido AS num_prot_ido, IF(c.sian_cod_ebac <> '', CONCAT(c.sian_cod_ebac, ' - ', o.PAESE), '') AS ebacchus, c.sian_annata AS annata, "
                    + "c.sian_annata_percentuale AS annata_percentuale, IF(c.sian_varieta <> '',CONCAT(c.sian_varieta,' - ', p.DESCRIZIONE), '') AS varieta,c.sian_perc_varieta AS perc_varieta, c.sian_altre_varieta AS altre_varieta, IF(c.sian_cod_zona_viticola> '',CONCAT(c.sian_cod_zona_viticola,' - ',q.DESCRIZIONE), '') AS zona_viticola,IF(c.sian_origine_uve <> '', CONCAT(c.sian_origine_uve, ' - ', r.name), '') AS origine_uve, IFNULL(k.DESCRIZIONE,'') AS paese_provenienza, c.sian_pratiche_eno AS pratiche_eno, c.sian_massa_volumica AS massa_volumica, c.sian_titolo_alcol_pot AS titolo_alcol_pot, c.sian_titolo_alcol_eff AS titolo_alcol_eff, c.sian_titolo_alcol_tot AS titolo_alcol_tot, t.codice_vaso AS codice_vaso, b.confez AS confez, IF(c.sian_volume_nominale <> 0, c.sian_volume_nominale, 0) AS volume_nominale, "
                    + "IFNULL((SELECT GROUP_CONCAT(CAST(y.cod_lotto AS CHAR) SEPARATOR '|') FROM c_movimenti_lotti AS y WHERE y.id_mov = @idmov GROUP BY y.id_mov),'') AS lotti, IF(s.qta_mov <> 0, IF(s.qta_mov < 0, s.qta_mov, 0), IF(b.qta < 0, b.qta, 0)) AS qta_scarico, IF (s.qta_mov <> 0, IF(s.qta_mov > 0, s.qta_mov, 0), IF(b.qta > 0, b.qta, 0)) AS qta_carico FROM c_operazioni AS a LEFT JOIN c_movimenti AS b ON a.id = b.id_oper LEFT JOIN gen_tipo_vino_ana AS c ON b.cod_tipo_vino = c.codice AND b.azienda = c.azienda AND b.sotto_az = c.sotto_az AND b.icqrf = c.icqrf AND b.cod_committente = c.cod_committente LEFT JOIN gen_t_oper_sian AS d ON a.cod_oper = d.tipo_oper LEFT JOIN sian_t_classificazione AS e ON c.sian_classificazione = e.CODICE LEFT JOIN sian_t_atto_certificato AS f ON c.sian_atto_certificato = f.CODICE LEFT JOIN sian_t_stato_fisico AS g ON c.sian_cod_stato_fisico = g.CODICE LEFT JOIN sian_t_colore AS h ON c.sian_colore = h.CODICE LEFT JOIN sian_t_biologico AS i ON c.sian_biologico = i.CODICE LEFT JOIN sian_t_tenore_zuccheri AS l ON c.sian_cod_tenore_zuccherino = l.CODICE "
                    + "LEFT JOIN sian_t_dopigp AS m ON c.sian_codice_dop_igp = m.Codice LEFT JOIN sian_t_sottozone AS n ON c.sian_cod_sottozona = n.CODICE LEFT JOIN sian_t_ebacchus AS o ON c.sian_cod_ebac = o.CODICE LEFT JOIN sian_t_varieta AS p ON c.sian_varieta = p.CODICE LEFT JOIN sian_t_zona_viticola AS q ON c.sian_cod_zona_viticola = q.CODICE LEFT JOIN sian_t_paesiiso AS r ON c.sian_origine_uve = r.ISO3166_1_numeric LEFT JOIN sian_t_provenienza AS k ON c.sian_paese = k.CODICE LEFT JOIN gen_vasi_vinari_mov AS s ON b.id = s.id_mov LEFT JOIN gen_vasi_vinari_ana AS t ON s.id_vaso = t.id "
                    + "LEFT JOIN c_movimenti_etic AS u ON b.id=u.id_mov WHERE !ISNULL(b.id) "
                    + "AND a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + '\'' +" AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ+'\'' + " AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF+'\'' + "   "
                    + "AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + '\'' +" ";
            // Same fallbacks as the compact variant: 2017-01-01 when the start date is empty and
            // today when the end date is empty.
            if (da_data.equals("")) {
                da_data = "2017-01-01";
            }
            if (a_data.equals("")) {
                a_data = LocalDate.now().toString();
            }
            ret += " AND (a.data_oper >= '" + da_data + "' AND a.data_oper <= '" + a_data + "') ";
            if (!prodotto.equals("")) {
                ret += "AND b.cod_tipo_vino = '" + escapeSql(prodotto) + '\'' + " ";
            }
            if (!stato_fisico.equals("")) {
                ret += "AND c.sian_cod_stato_fisico" + stato_fisico + " ";
            }
            if (!annata.equals("")) {
                ret += "AND c.sian_annata = '" + escapeSql(annata) + '\'' + " ";
            }
            if (!cod_oper.equals("")) {
                ret += "AND d.sian_cod_oper = '" + cod_oper + '\'' + " ";
            }
            // Grouping by id_movimento collapses the extra rows produced by the vessel and label
            // joins to one row per movement, ordered by date and then id.
            ret += ") AS x GROUP BY id_movimento ORDER BY data_oper,id_movimento ";
        }
        return ret;
    }

}
