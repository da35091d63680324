/*
 * Backs a pick-list dialog for wine types. Each non-blank change of the search field queries
 * Ricerca.giacenzaVino with the typed text and the stored where and wherelitri strings, then fills
 * a two-column table of descriptions and codes. A double-click stores the chosen row and closes
 * the stage, and the caller reads it through the getters. setSearch must run after initialize; it
 * saves the two filter strings before setting the text, so the query it triggers uses them. The
 * stylesheet is chosen from the saved layout on a background thread.
 */
package vin.controller;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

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
public class SearchTipoVinoController implements Initializable {
    
    String anno = "";
    String flag = "";
    String magazzino = "";
    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();
    ToastFXMessages toast = new ToastFXMessages();
    Utility util;
    String data_select = "";
    ObservableList<ColumnTableSearchTipoVino> lista = null;
    
    @FXML
    TableView<ColumnTableSearchTipoVino> table_art;
    @FXML
    TableColumn<ColumnTableSearchTipoVino,String> column_descrizione;
    @FXML
    TableColumn<ColumnTableSearchTipoVino,String> column_codice;
    @FXML
    TextField editText_searcharticolo;
    
    String strCodice = "";
    String strDescrizione = "";
    String strID= "";
    String cod_stato_fisico = "";
    String atto_cert = "";
    String strAnnata = "";
    Double capacita = 0.0;
    /**
     * Passed as the second and third query arguments. They stay empty until setSearch stores the
     * caller's values.
     */
    String where = "";
    String wherelitri = "";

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
            // A double-click with the primary button stores the selected row for the getters, then
            // closes the window. A null selection, such as on an empty row, picks nothing.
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
                        Stage stage = (Stage) table_art.getScene().getWindow();
                        stage.close();
                    }
                }
            });
            // The trimmed text only decides whether to query. The query itself receives newValue
            // as typed, including any surrounding spaces.
            editText_searcharticolo.textProperty().addListener((observable,  oldValue,  newValue) -> {
                String codart = editText_searcharticolo.getText().trim();
                if(!codart.equals("")){
                    try {
                        Ricerca ricerca = new Ricerca();
                        // Every change of the text, including each typed character, sends a new
                        // query.
                        JSONArray ret = ricerca.giacenzaVino(newValue, where, wherelitri);
                        if(ret != null){
                            JSONArray arrayJson = ret;
                            lista.clear();
                            // There is no per-record catch, so a JSONException on one record ends
                            // the loop there and shows the alert. setItems is then skipped for
                            // that query.
                            for(int i=0; i<arrayJson.length(); i++) {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                // Litres are fixed at 0.0, and only description and code are bound
                                // to columns. The other values are kept in the row for the
                                // getters.
                                lista.add(new ColumnTableSearchTipoVino(0, rec.getString("descrizione"),
                                        rec.getString("codice"), "",
                                        rec.getString("sian_cod_stato_fisico"), rec.getString("sian_atto_certificato"),
                                        rec.getString("sian_annata"), rec.getDouble("sian_volume_nominale"), 0.0));
                            }
                            table_art.setItems(lista);
                            }else{
                            // The alert text is whatever data_select holds, both here and in the
                            // catch below.
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                        }
                    } catch (JSONException ex) {
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    }
                }else{
                    // Clearing the field empties the table and sends no query.
                    lista.clear();
                    table_art.setItems(lista);
                }
            });
            // The layout is read on a background thread and the theme applied on the JavaFX thread;
            // check.get(1) needs at least two entries, and a failure there is absorbed by the Task,
            // leaving the theme unchanged.
            Task task = new Task<Void>(){
                @Override public Void call(){
                    try{
                        List<String> check = util.checkLayout();
                        String layout = check.get(1).toString();
                        Platform.runLater(() -> {
                            // The matching theme sheet is added, and the other two are removed so
                            // that they do not override it. A layout name matching none of the
                            // three branches changes nothing.
                            if(layout.equals("Layout Default") || check.equals("")){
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
            // An IOException during setup is reported in an alert. Any handler after the step that
            // failed stays uninstalled.
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }
    
    /**
     * Returns an empty string until a row is double-clicked.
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
     * Stores the filters before setText, because the text change fires the listener and runs the
     * query immediately. The same text as before fires no event and therefore no query.
     */
    public void setSearch(String codiceProdotto, String where, String wherelitri){
        this.where = where;
        this.wherelitri = wherelitri;
        editText_searcharticolo.setText(codiceProdotto);
        editText_searcharticolo.requestFocus();
        editText_searcharticolo.positionCaret(codiceProdotto.length());
    }
}
