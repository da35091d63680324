/*
 * Collects a new target record for one year and category from a form, validates it and saves it
 * through the remote server. initialize sets input filters, the default year and the category
 * list. btnSalva then checks the fields and asks getIfObbiettivoEsiste whether the same value
 * already exists for that year and the global azienda/sotto_az. Only if no row comes back does it
 * call insert. Both server calls send JSON built by util.makeStringJsonDB with a "dbInteraction#@"
 * prefix and treat any reply containing "#ERR:" as a failure. On success the window closes.
 */
package vin.controller;

import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.TextFormatter;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;

import static vin.controller.FXMLDocumentController.GLOBAL_AZIENDA;
import static vin.controller.FXMLDocumentController.GLOBAL_ICQRF;
import static vin.controller.FXMLDocumentController.GLOBAL_IP;
import static vin.controller.FXMLDocumentController.GLOBAL_PORT;
import static vin.controller.FXMLDocumentController.GLOBAL_SOTTOAZZ;
import static vin.controller.FXMLDocumentController.jsonUtil;
import static vin.controller.FXMLDocumentController.sk1Comm;
import static vin.controller.FXMLDocumentController.sqlUtil;
import static vin.controller.FXMLDocumentController.toast;
import static vin.controller.FXMLDocumentController.util;

public class FinestraObbiettivoController implements Initializable {

    @FXML
    private JFXComboBox<String> cmbx_categoria;
    
    @FXML
    private JFXTextField editText_anno;

    @FXML
    private JFXTextField editText_kgceppo;

    @FXML
    private JFXTextField editText_gradomin;

    @FXML
    private JFXTextField editText_percpiu;

    @FXML
    private JFXTextField editText_percmeno;

    @FXML
    private JFXTextField editText_supperc;

    @FXML
    private JFXTextField editText_prezzo;

    @FXML
    private JFXTextField editText_obbiettivo;

    /**
     * Empty fields are first replaced with "0" or "0.0", so the parse calls below always get
     * digits. Those digits come from the listeners and formatters set in initialize. Any check
     * that fails adds a message to campi_vuoti, and all the messages are shown together in one
     * alert.
     */
    @FXML
    void btnSalva(ActionEvent event) throws JSONException {
        String obbiettivo = editText_obbiettivo.getText().trim();
        String anno = editText_anno.getText().trim();
        String percmeno = editText_percmeno.getText().trim();
        String percpiu = editText_percpiu.getText().trim();
        String prezzo = editText_prezzo.getText().trim();
        String supperc = editText_supperc.getText().trim();
        String categoria = "";
        if (cmbx_categoria.getSelectionModel().getSelectedItem()!=null){
            categoria = cmbx_categoria.getSelectionModel().getSelectedItem().trim();
        }
        String kgceppo = editText_kgceppo.getText().trim();
        String gradomin = editText_gradomin.getText().trim();
        
        if (anno.equals("")){
            anno = "0";
        }
        if (obbiettivo.equals("")){
            obbiettivo = "0";
        }
        if (percmeno.equals("")){
            percmeno = "0.0";
        }
        if (percpiu.equals("")){
            percpiu = "0.0";
        }
        if (prezzo.equals("")){
            prezzo = "0.0";
        }
        if (supperc.equals("")){
            supperc = "0.0";
        }
        if (kgceppo.equals("")){
            kgceppo = "0.0";
        }
        if (gradomin.equals("")){
            gradomin = "0.0";
        }
        
        // count is the next free slot, so messages fill the array from index 0 without gaps. Only
        // seven checks exist, so 30 slots are never exhausted.
        String campi_vuoti[] = new String[30];
        int count = 0;
        // An empty year becomes "0" and fails both this check and the length check below, giving
        // two messages. "999" fails only the length check, and "2024" passes both.
        if (Integer.parseInt(anno) == 0){
            campi_vuoti[count] = "(Anno) Campo bloccante";count++;
        }
        if (categoria.equals("")){
            campi_vuoti[count] = "(Categoria) Campo bloccante";count++;
        }
        if (anno.length() < 4){
            campi_vuoti[count] = "(Anno) Campo errato";count++;
        }
        if (Integer.parseInt(obbiettivo) == 0){
            campi_vuoti[count] = "(Obbiettivo) Campo bloccante";count++;
        }
        // Only anno, categoria, obbiettivo, kgceppo, percpiu and gradomin are required. percmeno,
        // supperc and prezzo may stay 0.0.
        if (Double.parseDouble(kgceppo) == 0){
            campi_vuoti[count] = "(Kg/Ceppo) Campo bloccante";count++;
        }
        if (Double.parseDouble(percpiu) == 0){
            campi_vuoti[count] = "(%+) Campo bloccante";count++;
        }

        if (Double.parseDouble(gradomin) == 0){
            campi_vuoti[count] = "(Grado<) Campo bloccante";count++;
        }
        
        // Because slots fill from index 0, a non-null first slot means at least one check failed.
        if (campi_vuoti[0]!=null){
            StringBuilder builder = new StringBuilder();
            for(String s : campi_vuoti) {
                if (s!=null) builder.append(s+"\r\n");
            }
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
            return;
        }
        
        // A duplicate is matched on anno plus the obbiettivo text for the current azienda and
        // sotto_az; categoria is not part of the match. If the lookup hits a server error, it
        // alerts and returns false, so the insert is still tried.
        boolean rt = getIfObbiettivoEsiste(Integer.parseInt(anno),obbiettivo);
        if (!rt){
            boolean res = insert(obbiettivo,categoria,anno,gradomin,kgceppo,percpiu,percmeno,supperc,prezzo);
            if (!res) return;
            
            // The window closes only after a successful insert. On a failed insert the form stays
            // open, and insert has already shown the server reply.
            toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
            Stage stage = (Stage) editText_anno.getScene().getWindow();
            stage.close();
        }
        else{
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", "Obbiettivo già presente per l'anno inserito");
        }
        
    }
    
    /**
     * Returns true when the server reply has no "#ERR:", and false after alerting otherwise.
     */
    private boolean insert(String obbiettivo, String categoria, String anno, String gradomin, String kgceppo, String percpiu,String percmeno,String supperc, String prezzo) throws JSONException{
        
        int iterator = 0;
    
        boolean rt = false;
        
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();

        String str = "";
        String data_select = "";
        
        String[][] tipo_ins = null;
        String[][] valore = null;

        int towt = 1;
        tipo_ins = new String[towt][35];
        valore = new String[towt][35];


        // The call fills public lists on the shared sqlUtil. The lines below copy those lists, so
        // they must be read right after this call and before any other sqlUtil statement replaces
        // them.
        sqlUtil.insert_conf_t_obbiettivi(GLOBAL_AZIENDA,GLOBAL_SOTTOAZZ,GLOBAL_ICQRF,obbiettivo,categoria,anno,gradomin,kgceppo,percpiu,percmeno,supperc,prezzo);
        strSQL.addAll(sqlUtil.strSQL);
        tipoSQL.addAll(sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
        lastID.addAll(sqlUtil.lastID);

        // Row 0 of the 1×35 arrays is replaced by arrays of exactly the list sizes, so the 35 only
        // matters for rows that are never filled.
        tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
        iterator++;

        String strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, 
                 valore, lastID, lenghtBidimensionalArray);
        
        data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
        
        if (!data_select.contains("#ERR:")) {
            rt = true;
        }
        else{
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
        
        return rt;
    }
    
    /**
     * Builds one select statement with no typed parameters, so the type and value arrays are null,
     * lastID is false and the length entry is 0.
     */
    private boolean getIfObbiettivoEsiste(int year,String obbiettivo) throws JSONException{
        boolean ret = false;
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        
        String data_select = "";
        
        lastID.add(false);

        String str = "SELECT id FROM conf_t_obbiettivi WHERE anno="+year+" AND obbiettivo='"+obbiettivo+"' "+
            "AND azienda='"+GLOBAL_AZIENDA+"' AND sotto_az='"+GLOBAL_SOTTOAZZ+"' ";
        strSQL.add(str);
        tipoSQL.add("select");
        lenghtBidimensionalArray.add(0);
            
        String strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, null,
                null, lastID, lenghtBidimensionalArray);

        data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
        
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            // Any returned row counts as existing. An error reply is alerted and gives false.
            if (arrayJson.length() > 0)
                ret = true;
        }
        else{
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
        
        return ret;
    }
    
    @FXML
    void btnAnnulla(ActionEvent event) {    
        Stage stage = (Stage) editText_anno.getScene().getWindow();
        stage.close();
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        fillCombo();
        // The year is capped at four characters. Together with the digit-only listener this keeps
        // Integer.parseInt in btnSalva from receiving letters.
        util.addTextLimiter(editText_anno, 4);//anno
        
        editText_anno.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Any non-digit is removed after the edit. For example, pasting "20a4" leaves
                // "204", which then fails the length check in btnSalva.
                if (!newValue.matches("\\d*")) {
                        editText_anno.setText(newValue.replaceAll("[^\\d]", ""));
                }
            }
        });
        editText_obbiettivo.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (!newValue.matches("\\d*")) {
                        editText_obbiettivo.setText(newValue.replaceAll("[^\\d]", ""));
                }
            }
        });
        
        // The formatter rejects any edit whose resulting text fails this pattern. "", "12", "12."
        // and "12.5" are accepted, while ".5", "1.2.3" and "-1" are refused, so Double.parseDouble
        // later sees at most one dot with a leading digit.
        Pattern patternPrezzo = Pattern.compile("\\d*|\\d+\\.\\d*");
        TextFormatter formatterPrezzo = new TextFormatter<>((change) -> {
            return patternPrezzo.matcher(change.getControlNewText()).matches() ? change : null; });
        
        Pattern patternGradomin = Pattern.compile("\\d*|\\d+\\.\\d*");
        TextFormatter formatterGradomin = new TextFormatter<>((change) -> {
            return patternGradomin.matcher(change.getControlNewText()).matches() ? change : null; });
        
        Pattern patternKgceppo = Pattern.compile("\\d*|\\d+\\.\\d*");
        TextFormatter formatterKgceppo = new TextFormatter<>((change) -> {
            return patternKgceppo.matcher(change.getControlNewText()).matches() ? change : null; });     
        
        Pattern patternPercmeno = Pattern.compile("\\d*|\\d+\\.\\d*");
        TextFormatter formatterPercmeno = new TextFormatter<>((change) -> {
            return patternPercmeno.matcher(change.getControlNewText()).matches() ? change : null; });   
        
        Pattern patternPercpiu = Pattern.compile("\\d*|\\d+\\.\\d*");
        TextFormatter formatterPercpiu = new TextFormatter<>((change) -> {
            return patternPercpiu.matcher(change.getControlNewText()).matches() ? change : null; }); 
        
        Pattern patternSupperc = Pattern.compile("\\d*|\\d+\\.\\d*");
        TextFormatter formatterSupperc = new TextFormatter<>((change) -> {
            return patternSupperc.matcher(change.getControlNewText()).matches() ? change : null; });
        
        editText_prezzo.setTextFormatter(formatterPrezzo);  
        editText_gradomin.setTextFormatter(formatterGradomin);
        editText_kgceppo.setTextFormatter(formatterKgceppo);
        editText_percmeno.setTextFormatter(formatterPercmeno);
        editText_percpiu.setTextFormatter(formatterPercpiu);
        editText_supperc.setTextFormatter(formatterSupperc);
        
        // The field starts with the current calendar year, so a user who saves straight away
        // passes both year checks.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        editText_anno.setText(String.valueOf(year));
       
    }
    
    private void fillCombo(){
        ObservableList<String> lista = FXCollections.observableArrayList();
        lista.add("UVE ROSSE");
        lista.add("UVE BIANCHE");
        cmbx_categoria.setItems(lista);
    }
}
