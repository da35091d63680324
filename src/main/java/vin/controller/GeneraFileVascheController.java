/*
 * Lists the wine vessels of the current azienda, sotto_az and icqrf, lets the user tick some of
 * them and asks the remote server to generate a file for the ticked ones, which is then downloaded
 * locally. initialize wires the table columns and a text filter, then onCreateForm loads the rows
 * into lista. The table shows lista through a FilteredList and a SortedList, so filtering and
 * sorting never remove items from lista itself. btnGeneraFile reads the tick state from lista. The
 * select-all buttons change every row, including rows currently hidden by the filter.
 */
package vin.controller;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.ColumnTableGridVasiVinari;
import vin.Class.EditingCellBoolean;

import static vin.controller.FXMLDocumentController.GLOBAL_AZIENDA;
import static vin.controller.FXMLDocumentController.GLOBAL_ICQRF;
import static vin.controller.FXMLDocumentController.GLOBAL_IP;
import static vin.controller.FXMLDocumentController.GLOBAL_PORT;
import static vin.controller.FXMLDocumentController.GLOBAL_SOTTOAZZ;
import static vin.controller.FXMLDocumentController.jsonUtil;
import static vin.controller.FXMLDocumentController.sk1Comm;
import static vin.controller.FXMLDocumentController.toast;
import static vin.controller.FXMLDocumentController.util;

public class GeneraFileVascheController implements Initializable  {

    /**
     * Master list of all loaded rows. The table shows it only through filteredData and the
     * SortedList built in initialize.
     */
    ObservableList<ColumnTableGridVasiVinari> lista = null;
    FilteredList<ColumnTableGridVasiVinari> filteredData = null;
    
    @FXML
    public TextField editText_search;
    
    @FXML
    private TableView<ColumnTableGridVasiVinari> table;
    
    @FXML
    private TableColumn<ColumnTableGridVasiVinari, Integer> column_id;
    
    @FXML
    private TableColumn<ColumnTableGridVasiVinari, Boolean> column_invio;
    
    @FXML
    private TableColumn<ColumnTableGridVasiVinari, String> column_codicevaso;

    @FXML
    private TableColumn<ColumnTableGridVasiVinari, String> column_tipovaso;

    @FXML
    private TableColumn<ColumnTableGridVasiVinari, String> column_descrizione;

    @FXML
    private TableColumn<ColumnTableGridVasiVinari, Double> column_capacita;

    /**
     * Builds a WHERE clause that ORs together the id of every ticked row. If nothing is ticked, it
     * returns without contacting the server.
     */
    @FXML
    void btnGeneraFile(ActionEvent event) {
        String strWHERE = "";
        
        strWHERE = strWHERE + " WHERE   a.azienda='"+GLOBAL_AZIENDA+"' AND a.sotto_az='"+GLOBAL_SOTTOAZZ+"' AND a.icqrf='"+GLOBAL_ICQRF+"' AND ( ";
        boolean ert = false;
        int xi = 0;
        // Walks lista, not the filtered view, so ticked rows hidden by the search text are still
        // included. For example, ticked ids 3 and 7 give "... AND ( a.id=3 OR a.id=7)".
        for (int i=0;i<lista.size();i++){
            if (lista.get(i).getColumn_invio()){
                ert = true;
                if (xi == 0)
                    strWHERE = strWHERE +  "a.id="+lista.get(i).getColumn_id();
                else 
                    strWHERE = strWHERE +  " OR a.id="+lista.get(i).getColumn_id();
                
                xi++;
            }
        }
        strWHERE = strWHERE + ")";
        
        if (ert == false) return;
        
        // A successful reply is treated as the server-side path of the generated file. Only its
        // last path element is reused locally.
        String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "SianGeneraFileAnagVasi#@" + GLOBAL_ICQRF + "#@"+strWHERE);
        if (!data_select.contains("#ERR:")) {
            try {

                final String br = util.getPathSO();
                String workingDir = System.getProperty("user.dir");
                Path p = Paths.get(data_select);
                String fileName =  p.getFileName().toString();
                // The file goes into a "sian" folder under the process working directory, and
                // mkdirs creates that folder if it does not exist yet. For example, a reply
                // ".../out/V.txt" is saved as workingDir + br + "sian" + br + "V.txt".
                String pathToSave = workingDir+br+"sian"+br+fileName;
                new File(workingDir+br+"sian").mkdirs();
                // The same server path is sent back in the file_download request, and false means
                // the download failed.
                boolean ret = sk1Comm.Sk1fileDownloadRequest(GLOBAL_IP, GLOBAL_PORT, "file_download#@" + data_select, pathToSave);
                if (ret){
                    util.alertWindow(Alert.AlertType.CONFIRMATION, "SUCCESSO","","Creato File "+pathToSave);
                }
                else{   
                    toast.startToast("Errore in creazione file ", "ERRORE", "ERRORE");
                }    
            } catch (IOException ex) {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
            }
        }
        else{
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
        
    }
    
    @FXML
    void btnSelezionaTutto(ActionEvent event) {
        // Changes the model objects directly. refresh then redraws the cells so the checkboxes
        // match the new values, including rows the filter hides.
        for (int i=0;i<lista.size();i++){
            lista.get(i).setColumn_invio(true);
        }
        table.refresh();
    }
    
    @FXML
    void btnDeSelezionaTutto(ActionEvent event) {
        for (int i=0;i<lista.size();i++){
            lista.get(i).setColumn_invio(false);
        }
        table.refresh();
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb){
        try {
            lista = FXCollections.observableArrayList();

            // Each property name must match a property of ColumnTableGridVasiVinari, otherwise
            // that column stays empty.
            column_codicevaso.setCellValueFactory(new PropertyValueFactory<>("column_codicevaso"));
            column_descrizione.setCellValueFactory(new PropertyValueFactory<>("column_descrizione"));
            column_tipovaso.setCellValueFactory(new PropertyValueFactory<>("column_tipovaso"));
            column_capacita.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));
            column_invio.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
            column_id.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            
            //serve il cellvaleFactory per far si che mostri le checkbox disponibili di default
            Callback<TableColumn<ColumnTableGridVasiVinari, Boolean>, TableCell<ColumnTableGridVasiVinari, Boolean>> invioflag
                    = new Callback<TableColumn<ColumnTableGridVasiVinari, Boolean>, TableCell<ColumnTableGridVasiVinari, Boolean>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellBoolean();
                }
            };
            
            column_invio.setCellFactory(invioflag);
            // Writes the checkbox state back to the row object that btnGeneraFile reads. getItems
            // is the sorted view, but the row it returns is the same object held in lista.
            column_invio.setOnEditCommit((CellEditEvent<ColumnTableGridVasiVinari, Boolean> t) -> {
                t.getTableView().getItems().get(
                    t.getTablePosition().getRow()).setColumn_invio(t.getNewValue());
            });
            
            filteredData = new FilteredList<>(lista, p -> true);
            
            editText_search.textProperty().addListener((observable, oldValue, newValue) -> {
                // Matches the search text case-insensitively as a substring of codice_vaso or
                // descrizione, and empty text shows every row. refresh is called once for each row
                // that does not match.
                filteredData.setPredicate(person -> {
                     if (newValue == null || newValue.isEmpty()) {
                         return true;
                     }
                     String lowerCaseFilter = newValue.toLowerCase();
                     
                     if (person.getColumn_codicevaso().toLowerCase().contains(lowerCaseFilter)) {
                         return true;
                     }
                     else if (person.getColumn_descrizione().toLowerCase().contains(lowerCaseFilter)) { 
                         return true;
                     }
                     else{
                         table.refresh();
                         return false;
                     }
                 });
            });

            SortedList<ColumnTableGridVasiVinari> sortedData = new SortedList<>(filteredData);
            
            // Binding to the table comparator makes column-header sorting reorder only this view
            // and never lista.
            sortedData.comparatorProperty().bind(table.comparatorProperty());
            
            table.setItems(sortedData);
            
            onCreateForm();
        } catch (Exception ex) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }
    
    public void onCreateForm() throws JSONException{
        
        lista.clear();
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();

        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT a.id,a.codice_vaso,a.descr_vaso,b.DESCRIZIONE AS tipo_vaso,capacita FROM gen_vasi_vinari_ana AS a "
                + "LEFT JOIN sian_t_tipo_vaso AS b ON a.tipo_vaso=b.CODICE "
                + "WHERE  a.codice_vaso<>'@VASOWBS@' AND a.azienda='"+GLOBAL_AZIENDA+"' AND a.icqrf='"+GLOBAL_ICQRF+"' AND a.sotto_az='"+GLOBAL_SOTTOAZZ+"'");
        
        String str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null,
                null, lastID, null);
        
        String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + str);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            for (int i=0;i<arrayJson.length();i++) {
                JSONObject rec = arrayJson.getJSONObject(i);
                // Only id, code, type, description and capacity come from the record. The other
                // constructor arguments are fixed, so reloading discards any ticks the user made.
                lista.add(new ColumnTableGridVasiVinari(rec.getInt("id"),rec.getString("codice_vaso"),rec.getString("tipo_vaso"),rec.getString("descr_vaso"),
                        rec.getDouble("capacita"),0.00,"",0.00,false));
            }
        }
        else{
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
        
    }
    
}
