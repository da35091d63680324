/*
 * Shows a pick list of records from Ricerca.giacenzaVasi. setSearch loads the rows matching where
 * and where_key into the observable list shown by the table, and addinLista appends single rows to
 * that same list. A double-click copies the row's codice, descrizione, residuo, capacita, giacenza
 * and id into fields and closes the window, after which the getters return them. initialize must
 * run before either method, since it creates util and lista; it also applies the saved colour
 * theme in the background.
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
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.ColumnTablePoolCompleta;
import vin.Class.Ricerca;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

public class SearchVascaIdoneitaController implements Initializable{

    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();
    ToastFXMessages toast = new ToastFXMessages();
    Utility util;
    
    String data_select = "";
    
    /**
     * These hold the values captured by the last double-click; until then they stay at empty
     * strings, 0.0 and 0.
     */
    String codice = "";
    String descrizione = "";
    Double capacita = 0.0;
    Double residuo = 0.0;
    Double giacenza = 0.0;
    int id=0;
    
    
    ObservableList<ColumnTablePoolCompleta> lista=null;
    
    @FXML
    TableView<ColumnTablePoolCompleta> table;
    
    @FXML
    TableColumn<ColumnTablePoolCompleta,String> column_codice_vaso;
    
    @FXML
    TableColumn<ColumnTablePoolCompleta,String> column_descr_vaso;

    @FXML
    TableColumn<ColumnTablePoolCompleta,Double> column_capacita;
    
    @FXML
    TableColumn<ColumnTablePoolCompleta,Double> column_esi;
    
    @FXML
    TableColumn<ColumnTablePoolCompleta,Integer> column_id;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        try {
            util= new Utility();
            lista = FXCollections.observableArrayList();
            
            column_codice_vaso.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_descr_vaso.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
            // The column_capacita column reads the row's column_residuo property and column_esi
            // reads column_giacenza; the captured capacita comes from getColumn_capacita, which no
            // column shows.
            column_capacita.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_esi.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
            column_id.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            
            table.setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent e) {
                    // Only a primary-button double press on a selected row closes the window;
                    // otherwise nothing changes.
                    if (e.isPrimaryButtonDown()) {
                        if(e.getClickCount() == 2) {                            
                            ColumnTablePoolCompleta f = table.getSelectionModel().getSelectedItem();
                            if(f == null) return;
                            codice = f.getColumn_codiceVasca();
                            descrizione = f.getColumn_descrVasca();
                            residuo = f.getColumn_residuo();
                            capacita = f.getColumn_capacita();
                            giacenza = f.getColumn_giacenza();
                            id = f.getColumn_id();
                            Stage stage = (Stage) table.getScene().getWindow();
                            stage.close();
                        }
                    }
                }
            });
            
            
            
            // This uses the same theme logic as the other search windows: checkLayout runs off the
            // FX thread and the stylesheet swap runs on it through Platform.runLater. Index 1
            // holds the layout name; an unknown name leaves the sheets as they are, and a list
            // with fewer than two entries makes the task fail without output.
            Task task = new Task<Void>() {
                @Override public Void call() {
                    try {
                        List<String> check = util.checkLayout();
                        String layout = check.get(1).toString();
                        Platform.runLater(() -> {
                            if(layout.equals("Layout Default") || check.equals("")){
                                table.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeLight);
                                table.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
                                table.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDark);
                            }else{
                                if(layout.equals("Layout Chiaro")){
                                    table.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDark);
                                    table.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
                                    table.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDefault);
                                }else if(layout.equals("Layout Scuro")){
                                    table.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeLight);
                                    table.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
                                    table.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDefault);
                                }
                            }
                        });
                    } catch (JSONException ex) { }
                    
                    
                    return null;
                }
            };
            new Thread(task).start();
            
            
        } catch (IOException ex) {
            // If the Utility constructor throws, the table has no bindings or handler and util and
            // lista stay null, so a later setSearch or addinLista throws NullPointerException.
            Logger.getLogger(SearchVascaIdoneitaController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Appends without clearing or calling setItems, so the row shows only once setSearch has bound
     * the table to lista, and a later setSearch clears it. In the constructor's argument order,
     * eff_pool takes the slot setSearch fills with giacenza, and gia_pool the one filled with
     * residuo.
     */
    public void addinLista(int id ,String codice_vaso, String descr_vaso, double gia_pool, double eff_pool, double capacita){
        lista.add(new ColumnTablePoolCompleta(id,"","",codice_vaso,descr_vaso,eff_pool,gia_pool,"","","","",null,0.0,0.0,false,"","",null,null,"","","",0.0,"","","","","","","","","",capacita));
    }
    
    public void setSearch(String where, String where_key) throws JSONException{
        // A null result raises an error alert showing the data_select field's text and leaves the
        // table as it was.
        JSONArray ret = new Ricerca().giacenzaVasi(where, where_key);
        if(ret != null){
            
            // The list is cleared before any record is read, so a failing record leaves only the
            // rows read before it.
            lista.clear();
            JSONArray arrayJson = ret;
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject record = arrayJson.getJSONObject(i);
                    // getInt and getDouble throw JSONException when a key is missing or not
                    // numeric, for example a capacita of "abc".
                    lista.add(new ColumnTablePoolCompleta(record.getInt("id"),"","",
                            record.getString("codice_vaso"), record.getString("descr_vaso"),
                            record.getDouble("giacenza"), record.getDouble("residuo"),
                            "","","","",null,0.0,0.0,false,"","",null,null,"","","",0.0,
                            "","","","","","","","","",
                            record.getDouble("capacita")));             
                } catch (JSONException ex) {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    // Returning here skips setItems: on a first search the table stays unbound,
                    // while after earlier searches the partly filled list is already on screen.
                    return;
                }
            }
            
            table.setItems(lista);
        }else{
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            return;
        }
        
        
    }
    
    public String getCodice(){
        return this.codice;
    }
    public String getDescrizione(){
        return this.descrizione;
    }
    public Double getGiacenza(){
        return this.giacenza;
    }
    public Double getResiduo(){
        return this.residuo;
    }
    
    public Double getCapacita(){
        return this.capacita;
    }
    public int getID(){
        return this.id;
    }
}
