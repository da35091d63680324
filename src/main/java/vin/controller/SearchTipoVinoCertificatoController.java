/*
 * Backs a pick-list dialog for certified wine stock. Each change to the search field runs
 * Ricerca.giacenzaVino with the trimmed text and the ander and controllo filters, then refills the
 * table with one row per returned JSON record, including its litres. A double-click copies the
 * chosen row into fields and closes the stage, and the caller reads the choice through the getters
 * afterwards. setSEIMBOSFUSO stores the filters before it sets the text, so the query that the
 * text change triggers already uses them. A background task picks one of three stylesheets from
 * the saved layout.
 */
package vin.controller;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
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

/**
 * FXML Controller class
 */
public class SearchTipoVinoCertificatoController implements Initializable {
    
    String anno = "";
    String flag = "";
    String magazzino = "";
    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();
    ToastFXMessages toast = new ToastFXMessages();
    Utility util;
    String data_select = "";
    /**
     * Created once in initialize and then cleared and refilled on each query, so the table keeps
     * showing this same list object.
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
    
    String strCodice = "";
    String strDescrizione = "";
    String strID= "";
    String cod_stato_fisico = "";
    String atto_cert = "";
    String strAnnata = "";
    /**
     * Copied from the picked row; it stays 0.0, like the empty strings beside it, if the window
     * closes without a double-click.
     */
    Double capacita = 0.0;
    String codstatofisico = "";
    /**
     * Holds the picked row's litres. Unlike the other picked values, it has no getter here.
     */
    Double giacenza = 0.0;
    String annata="";
    /**
     * ander and controllo are passed as the second and third arguments of every giacenzaVino
     * query. They stay empty unless setSEIMBOSFUSO is called.
     */
    String ander = "";
    String controllo = "";

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            util = new Utility();
            lista = FXCollections.observableArrayList();
            column_descrizione.setCellValueFactory(new PropertyValueFactory("column_descrizione"));
            column_codice.setCellValueFactory(new PropertyValueFactory("column_codice"));
            column_id.setCellValueFactory(new PropertyValueFactory("column_id"));
            column_litri.setCellValueFactory(new PropertyValueFactory("column_litri"));
            // Double-click with the primary button copies the selected row into the fields read by
            // the getters, then closes the window so the caller can read them. A double-click on
            // an empty row leaves the selection null, and then nothing is picked.
            table_art.setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent e){
                    if ((e.isPrimaryButtonDown()) && (e.getClickCount() == 2)) {
                        ColumnTableSearchTipoVino f = table_art.getSelectionModel().getSelectedItem();
                        if (f == null) return;
                        strCodice = f.getColumn_codice();
                        strID = ""+f.getColumn_id();
                        strAnnata = f.getAnno();
                        strDescrizione = f.getColumn_descrizione();
                        atto_cert = f.getAtto_cert();
                        cod_stato_fisico = f.getColumn_stato_fisico();
                        capacita = f.getCapacita();
                        giacenza = f.getColumn_litri();         
                        Stage stage = (Stage) table_art.getScene().getWindow();
                        stage.close();
                    }
                }
            });
            // The listener reads the field's current text rather than newValue, so trimming
            // applies. Whitespace-only input counts as empty.
            editText_searcharticolo.textProperty().addListener((observable,  oldValue,  newValue) -> {
                String codart = editText_searcharticolo.getText().trim();
                if(!codart.equals("")){
                    try {
                        Ricerca ricerca = new Ricerca();
                        // A new Ricerca is made for each keystroke, so every character typed
                        // triggers a separate query.
                        JSONArray ret = ricerca.giacenzaVino(codart, ander, controllo);
                        // A null result shows an alert with an empty message and leaves the
                        // previous rows in the table.
                        if(ret != null){
                            JSONArray arrayJson = ret;
                            lista.clear();
                            for(int i=0; i<arrayJson.length(); i++) {
                                try {
                                    JSONObject rec = arrayJson.getJSONObject(i);
                                    double capacita = rec.getDouble("sian_volume_nominale") * 100;
                                    double litri_giac = rec.getDouble("litri");
                                    // Each row gets 0 as its first argument. The fourth argument
                                    // is always an empty string, and the last two come from
                                    // sian_volume_nominale and litri.
                                    lista.add(new ColumnTableSearchTipoVino(0, rec.getString("descrizione"),
                                            rec.getString("codice"), "",
                                            rec.getString("sian_cod_stato_fisico"), rec.getString("sian_atto_certificato"),
                                            rec.getString("sian_annata"), rec.getDouble("sian_volume_nominale"), rec.getDouble("litri")));

                                } catch (JSONException ex) {
                                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                }
                            }
                            table_art.setItems(lista); 
                            }else{
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "");
                        }
                    } catch (JSONException ex) {
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    }
                }else{
                    // An empty search clears the rows without querying.
                    lista.clear();
                    table_art.setItems(lista);
                }
            });
            // The layout is read on a background thread; the theme is applied on the JavaFX thread,
            // after the caller has put the dialog in its scene.
            Task task = new Task<Void>(){
                @Override public Void call(){
                    try{
                        List<String> check = util.checkLayout();
                        // The second entry of the list names the layout. "Layout Default", "Layout
                        // Chiaro" and "Layout Scuro" each select a sheet, and any other name
                        // leaves the scene's stylesheets untouched.
                        String layout = check.get(1).toString();
                        Platform.runLater(() -> {
                            if(layout.equals("Layout Default") || check.equals("")){
                                // The other two theme sheets are removed so that they cannot
                                // override the one being added.
                                table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeLight);
                                table_art.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
                                table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDark);
                            }else if(layout.equals("Layout Chiaro")){
                                table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDark);
                                table_art.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
                                table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDefault);
                            }else if(layout.equals("Layout Scuro")){
                                table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeLight);
                                table_art.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
                                table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDefault);
                            }
                        });
                    }catch(JSONException ex){;}
                    return null;
                }
            };
            new Thread(task).start();
        } catch (IOException ex) {
            // An IOException from setup is only logged. Any handler after the step that failed is
            // not installed.
            Logger.getLogger(SearchTipoVinoCertificatoController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Meant to be read after the stage closes. Before a pick it returns an empty string.
     */
    public String getCodice(){
        return this.strCodice;
    }
    
    public Double getCapacita(){
        return this.capacita;
    }
    
    public String getAnno(){
        return this.strAnnata;
    }
    
    public String getDesString(){
        return this.strDescrizione;
    }
    
    public String getAttoCert(){
        return this.atto_cert;
    }
    
    public String getStatoFisico(){
        return this.cod_stato_fisico;
    }
    
    public String getID(){
        return this.strID;
    }
    
    /**
     * The filters are left unchanged, so this search uses whatever ander and controllo already
     * hold. Setting text equal to the current text fires no change event, so no query runs.
     */
    public void setSearch(String val, String annata){
        this.annata = annata;
        editText_searcharticolo.setText(val);
        editText_searcharticolo.requestFocus();
        editText_searcharticolo.positionCaret(val.length());
    }
    
    /**
     * Sets the filters first because the setText call below fires the listener, which queries at
     * once. The caret goes to the end of the text so typing appends to it.
     */
    public void setSEIMBOSFUSO(String val, String ander, String controllo){
        this.ander = ander;
        this.controllo = controllo;
        editText_searcharticolo.setText(val);
        editText_searcharticolo.requestFocus();
        editText_searcharticolo.positionCaret(val.length());
    }
}
