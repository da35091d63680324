package vin.controller;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTablePoolCompleta;

public class TabBABSController implements Initializable  {
    
    @FXML public DatePicker dtp_data;
    @FXML public TextArea note;

    @FXML private TableView<ColumnTablePoolCompleta> table_vasca1;
    @FXML private TableView<ColumnTablePoolCompleta> table_vasca2;
    
    @FXML public TextField editText_prodotto3;
    @FXML public TextField editText_prodottodescrizione3;
    @FXML public TextField editText_titolo_alcol_tot3;
    @FXML public TextField editText_titolo_alcol_eff3;
    @FXML public TextField editText_percigp3;
    @FXML public TextField editText_altrevarieta3;
    
    @FXML private ComboBox<CodiceDescrizione> cmbx_esoneroderoga;
    
    @FXML private TableView<ColumnTablePoolCompleta> table_vasca3;
    
    public boolean flag_modifica = false;
    
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();

    ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList(); 
    
    int idRowSelected = 0;
    
    
    private void riempiTenoreZucchero() throws JSONException{
        lista_cmbx_tenorezucchero.clear();
        // The leading null entry gives the combo box an empty first choice, so index 0 is never a
        // real sugar-content code.
        lista_cmbx_tenorezucchero.add(null);
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<String[]> vet_insert = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        lastID.add(false);
        
        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_tenore_zuccheri ");
  
        // One "select" statement with no insert values; lastID holds one false flag, one per
        // statement in strSQL.
        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);
        
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);
        // Server errors come back as text containing "#ERR:" instead of JSON, so this check must
        // run before parsing.
        if(data_select.contains("#ERR:")){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            return;
        }
        
        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
        // Keys are read in lower case ("codice", "descrizione"), as returned in the JSON, not as
        // named in the SQL.
        for(int i=0;i<arrayJson.length(); i++){
            
            JSONObject rec;
            try {
                rec = arrayJson.getJSONObject(i);
                lista_cmbx_tenorezucchero.add(new CodiceDescrizione(rec.getString("codice"),
                                                                    rec.getString("descrizione")));

            } catch (JSONException ex) {
                // A malformed record stops the loop; rows added before it stay in the list.
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                return;
            }

            }
        }
    
    /**
     * Returns the tab to a blank new-entry state: text fields empty, date set to today, the three
     * tank tables emptied and edit mode off.
     */
    public void resetta(){
        note.setText("");
        
        editText_prodotto3.setText("");
        editText_prodottodescrizione3.setText("");
        editText_titolo_alcol_tot3.setText("");
        editText_titolo_alcol_eff3.setText("");
        
        editText_altrevarieta3.setText("");
        editText_percigp3.setText("");
        
        flag_modifica = false;
        
        dtp_data.setValue(LocalDate.now());
        lista_1.clear();
        lista_2.clear();
        lista_3.clear();
        
        // Each table's own items are cleared as well as lista_1 to lista_3, since a table may hold
        // a list other than these.
        table_vasca1.getItems().clear();
        table_vasca2.getItems().clear();
        table_vasca3.getItems().clear();
        
        table_vasca1.refresh();
        table_vasca2.refresh();
        table_vasca3.refresh();
        
        idRowSelected = 0;

        // Selects the first entry of the exemption combo box; if the box is empty, nothing is
        // selected.
        cmbx_esoneroderoga.getSelectionModel().selectFirst(); 
        note.setText("");
        
    }
}
