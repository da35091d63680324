/*
 * Backs a JavaFX picker window that searches wine stock as the user types and hands the chosen row
 * back through its getters. setSearch stores a filter in where plus controllo and seeds the search
 * field, which fires the listener that queries Ricerca.giacenzaVino and refills the table with the
 * litre values as received. A primary double click copies the selected row into the result fields
 * and closes the window. A background task reads the layout setting and applies the matching theme
 * stylesheet on the JavaFX thread.
 */
package vin.controller;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.ColumnTableSearchTipoVino;
import vin.Class.Ricerca;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

public class SearchTipoVinoSfusoController implements Initializable{
    String anno = "";
    String flag = "";   
    String magazzino = "";
    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();
    ToastFXMessages toast =  new ToastFXMessages();
    /**
     * Created in initialize; if that creation fails it stays null and the handlers that use it are
     * never installed.
     */
    Utility util = null;
    
   String data_select = "";
     
    /**
     * Backing list for table_art; the search listener clears and refills this one instance and
     * passes it back to the table.
     */
    ObservableList<ColumnTableSearchTipoVino> lista = null;
    
        @FXML
        TableView<ColumnTableSearchTipoVino> table_art;
        @FXML
        TableColumn<ColumnTableSearchTipoVino,String> column_descrizione;
        @FXML
        TableColumn<ColumnTableSearchTipoVino,String> column_codice;
        @FXML
        TableColumn<ColumnTableSearchTipoVino,Integer> column_id;
        @FXML
        TableColumn<ColumnTableSearchTipoVino,Double> column_litri;
        
        @FXML
        TextField editText_searcharticolo;
        
        /**
         * Result of the last pick, written only by the double-click handler; without a pick they
         * keep these initial values, empty strings and 0.0.
         */
        String strCodice = "";
        String strDescrizione = "";
        String strID = "";
        String cod_stato_fisico = "";
        String atto_cert = "";
        String strAnnata = "";
        Double capacita = 0.0;
        Double giacenza = 0.0;
        /**
         * where and controllo are the filters passed to giacenzaVino; setSearch stores them before
         * changing the text so the first query uses them.
         */
        String where = "";
        String ander = "";
        String controllo = "";
    public SearchTipoVinoSfusoController(){
       
    }
    
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        try {
            
            util = new Utility();
            
            
            lista = FXCollections.observableArrayList();
            
            // Each factory resolves an accessor named after its string on
            // ColumnTableSearchTipoVino, for example "column_codice" reads getColumn_codice(); an
            // unmatched name leaves that column empty.
            column_descrizione.setCellValueFactory(new PropertyValueFactory("column_descrizione")); 
            column_codice.setCellValueFactory(new PropertyValueFactory("column_codice")); 
            column_id.setCellValueFactory(new PropertyValueFactory("column_id")); 
            column_litri.setCellValueFactory(new PropertyValueFactory("column_litri")); 
            
            // A primary double click copies the selected row into the result fields and closes the
            // window; with no selection the handler returns before touching any field.
            table_art.setOnMousePressed(new EventHandler<MouseEvent>(){
                @Override
                public void handle(MouseEvent e) {
                    if(e.isPrimaryButtonDown()){
                        if(e.getClickCount()==2){
                            ColumnTableSearchTipoVino f = table_art.getSelectionModel().getSelectedItem();
                            if(f == null) return;

                            strCodice = f.getColumn_codice();
                            // The id becomes text here; the search listener builds every row with
                            // 0 as its first constructor argument.
                            strID = f.getColumn_id()+"";
                            strAnnata= f.getAnno();
                            strDescrizione= f.getColumn_descrizione();
                            atto_cert= f.getAtto_cert();
                            cod_stato_fisico= f.getColumn_stato_fisico();
                            capacita = f.getCapacita();
                            giacenza = f.getColumn_litri();
                            
                            // The result fields are set before the stage closes, so code waiting
                            // on the window can read them.
                            Stage stage = (Stage) table_art.getScene().getWindow();
                            stage.close();
                        }
                    }
            }
            });
            
            //LISTENER per la ricerca in real time asssociata al SearchField
            editText_searcharticolo.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                // Trimming makes text of only spaces count as empty, which clears the table
                // without a query.
                String codart = editText_searcharticolo.getText().trim();

                if(!codart.equals("")){
                    JSONArray ret = null;

                    try {
                        // Called synchronously on the JavaFX thread for every text change, with
                        // where in the position the non-atto picker uses for ander.
                        ret = new Ricerca().giacenzaVino(codart,where,controllo);
                        if(ret!=null){
                            JSONArray arrayJson;
                            arrayJson = ret;
                            // Cleared only after a non-null result, so a null lookup leaves the
                            // previous rows visible.
                            lista.clear();
                            JSONObject rec;
                            
                            for(int i = 0;i < arrayJson.length(); i++){
                                // The try is per record: a record missing a key raises one alert
                                // and is skipped, and the remaining records are still added.
                                try {
                                    rec = arrayJson.getJSONObject(i);

                                    // Positional arguments: id 0, descrizione, codice, an empty
                                    // fourth value, sian_cod_stato_fisico, sian_atto_certificato,
                                    // sian_annata, sian_volume_nominale, then litri exactly as the
                                    // JSON holds it, with no rounding.
                                    lista.add(new ColumnTableSearchTipoVino(0,
                                            rec.getString("descrizione"),
                                            rec.getString("codice"),
                                            "",
                                            rec.getString("sian_cod_stato_fisico"),
                                            rec.getString("sian_atto_certificato"),
                                            rec.getString("sian_annata"),
                                            rec.getDouble("sian_volume_nominale"),
                                            rec.getDouble("litri")
                                            ));
                                } catch (JSONException ex) {
                                    
                                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                }
                            }
                            table_art.setItems(lista);
                        }else{
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                        }
                    } catch (JSONException ex) {
                        // A failure of the lookup itself is only logged, with no alert, and the
                        // table keeps its previous rows.
                        Logger.getLogger(SearchTipoVinoSfusoController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }else{
                    lista.clear();
                    table_art.setItems(lista);
                }
            });
            
            // Reads the layout off the JavaFX thread and applies the theme stylesheet on it, using
            // the same rules as the non-atto picker. check.get(1) requires at least two entries.
            final Task task = new Task<Void>() {
                @Override
                public Void call() {
                    try {
                        // An exception other than JSONException, such as fewer than two entries,
                        // ends the task as failed with no message and leaves the stylesheets as
                        // loaded.
                        List<String> check = util.checkLayout();
                        String layout = check.get(1).toString();

                        Platform.runLater(() -> {
                            // Each branch removes the other two theme sheets and adds its own; a
                            // layout name matching none of the three leaves the stylesheets
                            // unchanged.
                            if (layout.equals("Layout Default") || check.equals("")) {
                                table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeLight);
                                table_art.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
                                table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDark);
                        
                            }else if (layout.equals("Layout Chiaro")) {
                                table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDark);
                                table_art.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
                                table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDefault);
                        
                            }else if (layout.equals("Layout Scuro")) {
                                table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeLight);
                                table_art.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
                                table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDefault);
                            } 
                        });
                    } catch (JSONException e) {
                    }
                    
                    return null;
                }
            };
            new Thread(task).start();
        } catch (IOException ex) {
            // Only new Utility() here can throw IOException; then util and lista stay null and no
            // handler, listener or theme task is installed.
            Logger.getLogger(SearchTipoVinoSfusoController.class.getName()).log(Level.SEVERE, null, ex);
        }
            
    }
    
    /**
     * Getters return what the last double click stored, or the initial values if nothing was
     * picked.
     */
    public String getCodice(){
        return strCodice;
    }
    public Double getCapacita(){
        return capacita;
    }
    public String getAnno(){
        return strAnnata;
    }
    public String getDesString(){
        return strDescrizione;
    }
    
    public String getAttoCert(){
        return atto_cert;
    }
    public String getStatoFisico(){
        return cod_stato_fisico;
    }
    public String getID(){
        return strID;
    }
    
    /**
     * The second argument is stored in where, and both filters are set before setText because
     * setText fires the listener that uses them. val must be non-null, since its length puts the
     * caret at the end.
     */
    public void setSearch(String val,String and,String controllo){
        where = and;
        this.controllo = controllo;
        editText_searcharticolo.setText(val);
        editText_searcharticolo.requestFocus();
        editText_searcharticolo.positionCaret(val.length());
        
    }


    
}
