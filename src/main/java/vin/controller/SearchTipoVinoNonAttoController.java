/*
 * Backs a JavaFX picker window that searches wine stock as the user types and hands the chosen row
 * back to whoever opened it. The caller uses setSearch to store two filter values and seed the
 * search field; each text change queries Ricerca.giacenzaVino and refills the table, rounding each
 * litre value through Utility. A primary double click on a row copies its fields into the
 * controller and closes the window, after which the getters expose them. A background task reads
 * the layout setting and swaps the scene's theme stylesheet on the JavaFX thread.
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

public class SearchTipoVinoNonAttoController implements Initializable{
    String anno = "";
    String flag = "";   
    String magazzino = "";
    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();
    ToastFXMessages toast =  new ToastFXMessages();
    /**
     * Created in initialize; if that creation fails it stays null and none of the handlers that
     * use it are installed.
     */
    Utility util = null;
    
   String data_select = "";
     
    /**
     * Backing list for table_art; the search listener clears and refills this same instance and
     * hands it back to the table each time.
     */
    ObservableList<ColumnTableSearchTipoVino> lista = null;
    
        @FXML
        TableView<ColumnTableSearchTipoVino> table_art;
        @FXML
        TableColumn<ColumnTableSearchTipoVino,Integer> column_id;
        @FXML
        TableColumn<ColumnTableSearchTipoVino,String> column_descrizione;
        @FXML
        TableColumn<ColumnTableSearchTipoVino,String> column_codice;
        @FXML
        TableColumn<ColumnTableSearchTipoVino,Double> column_litri;
        
        @FXML
        TextField editText_searcharticolo;
        
        /**
         * Result of the last pick, written only by the double-click handler; until a row is picked
         * they keep these initial values, so a caller reading them after the window closes without
         * a pick gets empty strings and 0.0.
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
         * Filter values passed unchanged to Ricerca.giacenzaVino; setSearch sets both before it
         * changes the text, so the first query already uses them.
         */
        String ander = "";
        String controllo = "";
    public SearchTipoVinoNonAttoController(){
       
    }
    
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        try {
            
            util = new Utility();
            
            lista = FXCollections.observableArrayList();
            
            // Each factory looks up an accessor named after its string on
            // ColumnTableSearchTipoVino, for example "column_litri" reads getColumn_litri(); a
            // name that matches no accessor leaves that column's cells empty.
            column_id.setCellValueFactory(new PropertyValueFactory("column_id")); 
            column_descrizione.setCellValueFactory(new PropertyValueFactory("column_descrizione")); 
            column_codice.setCellValueFactory(new PropertyValueFactory("column_codice")); 
            column_litri.setCellValueFactory(new PropertyValueFactory("column_litri")); 
            
            // A double primary click copies the selected row into the result fields and closes the
            // window. If nothing is selected, getSelectedItem returns null and nothing is
            // picked.
            table_art.setOnMousePressed(new EventHandler<MouseEvent>(){
                @Override
                public void handle(MouseEvent e) {
                    if(e.isPrimaryButtonDown()){
                        if(e.getClickCount()==2){
                            
                            ColumnTableSearchTipoVino f = table_art.getSelectionModel().getSelectedItem();
                            if(f == null) return;

                            strCodice = f.getColumn_codice();
                            // Concatenation turns the id into text; the search listener builds
                            // each row with 0 as its first constructor argument.
                            strID = f.getColumn_id()+"";
                            strAnnata= f.getAnno();
                            strDescrizione= f.getColumn_descrizione();
                            atto_cert= f.getAtto_cert();
                            cod_stato_fisico= f.getColumn_stato_fisico();
                            capacita = f.getCapacita();
                            giacenza = f.getColumn_litri();
                            
                            // The result fields are already set when the stage closes, so code
                            // waiting on this window can read them through the getters.
                            Stage stage = (Stage) table_art.getScene().getWindow();
                            stage.close();
                        }
                    }
            }
            });
            
            //LISTENER per la ricerca in real time asssociata al SearchField
            editText_searcharticolo.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                // Reads the field and trims it, so text made only of spaces counts as empty and
                // clears the table instead of querying.
                String codart = editText_searcharticolo.getText().trim();

                if(!codart.equals("")){
                    JSONArray ret = null;

                    try {
                        // The lookup runs inside the listener on the JavaFX thread, so the window
                        // waits for it on every text change.
                        ret = new Ricerca().giacenzaVino(codart,ander,controllo);
                        if(ret!=null){
                            JSONArray arrayJson;
                            arrayJson = ret;
                            // Cleared only after a non-null result, so a lookup that returns null
                            // leaves the previous rows on screen.
                            lista.clear();
                            JSONObject rec;
                            Double val = 0.0;
                            for(int i = 0;i < arrayJson.length(); i++){
                                // The try sits inside the loop: a record missing a key raises one
                                // alert and is skipped, while the other records are still added.
                                // With three records where the second lacks "litri", the table
                                // shows two rows and one alert.
                                try {
                                    rec = arrayJson.getJSONObject(i);
                                    
                                    val =util.setDoubleDecimalFormat(rec.getDouble("litri"));
                                    
                                    // Arguments are positional: id 0, descrizione, codice, an
                                    // empty fourth value, then sian_cod_stato_fisico,
                                    // sian_atto_certificato, sian_annata, sian_volume_nominale and
                                    // the rounded litri; the click handler reads these back
                                    // through the row's getters.
                                    lista.add(new ColumnTableSearchTipoVino(0,
                                            rec.getString("descrizione"),
                                            rec.getString("codice"),
                                            "",
                                            rec.getString("sian_cod_stato_fisico"),
                                            rec.getString("sian_atto_certificato"),
                                            rec.getString("sian_annata"),
                                            rec.getDouble("sian_volume_nominale"),
                                            val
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
                      
                        // Reached when giacenzaVino itself throws; the table keeps its previous
                        // rows.
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    }
                }else{
                    lista.clear();
                    table_art.setItems(lista);
                }
            });
            
            // Applies the theme stylesheet chosen in the layout settings. check.get(1) requires
            // the list to have at least two entries. The setting is read on a background thread;
            // the scene, reached only through table_art.getScene(), is edited on the JavaFX thread,
            // after the caller has attached it.
            final Task task = new Task<Void>() {
                @Override
                public Void call() {
                    try {
                            List<String> check = util.checkLayout();
                            // Any exception other than JSONException here, such as a list with
                            // fewer than two entries, ends the task as failed without a message
                            // and leaves the stylesheets as loaded.
                            String layout = check.get(1).toString();

                            Platform.runLater(() -> {
                                // Each branch removes the other two theme sheets and adds its own,
                                // so switching themes leaves only the chosen one of the three; a
                                // layout name matching none of the three changes nothing.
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
            // Only new Utility() in this block can throw IOException; when it does, util and lista
            // stay null and no handler, listener or theme task is set up.
            Logger.getLogger(SearchTipoVinoNonAttoController.class.getName()).log(Level.SEVERE, null, ex);
        }
            
    }
    
    /**
     * Getters return the values stored by the last double click, or the initial values if no row
     * was picked.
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
     * Order matters: setText fires the text listener, which reads ander and controllo for its
     * query, so both are stored first. val must be non-null, since its length places the caret at
     * the end of the text.
     */
    public void setSearch(String val,String ander,String controllo){
        this.ander = ander;
        this.controllo = controllo;
        editText_searcharticolo.setText(val);
        editText_searcharticolo.requestFocus();
        editText_searcharticolo.positionCaret(val.length());
        
    }


    
}
