/*
 * Shows wine type codes in a pick list. setSearchLotto queries the server through
 * Sk1SrvCommunicator and refills the observable list bound to the table. A double-click on a row
 * copies its values into fields and closes the window, so the caller can read them through the
 * getters. initialize must run first, since it creates util and lista, and it applies the saved
 * colour theme from a background task.
 */
package vin.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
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

import vin.Class.ColumnTableLottoGiacenza;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

public class SearchVascaDeriLotto implements Initializable{

    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();
    ToastFXMessages toast = new ToastFXMessages();
    Utility util;
    
    /**
     * Selection results keep these defaults until a double-click, so reading them after the window
     * closed without a pick gives empty strings and 0.0.
     */
    String data_select = "";
    String strCodice = "";
    String codice = "";
    String descrizione = "";
    String lotto = "";
    Double qta = 0.0;
    int id=0;
    
    String codvaso = "";
    
    
    /**
     * One list serves the controller's whole life: each search clears and refills it, so the bound
     * table updates in place.
     */
    ObservableList<ColumnTableLottoGiacenza> lista=null;
    
    @FXML
    TableView<ColumnTableLottoGiacenza> table;
    
    @FXML
    TableColumn<ColumnTableLottoGiacenza,String> column_codice;
    
    @FXML
    TableColumn<ColumnTableLottoGiacenza,String> column_descr;
    
    @FXML
    TableColumn<ColumnTableLottoGiacenza,String> column_lotto;
    
    @FXML
    TableColumn<ColumnTableLottoGiacenza,Double> column_qta;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        try {
            util = new Utility();
            lista = FXCollections.observableArrayList();
            
            // PropertyValueFactory finds getters by name through reflection, e.g. column_codice_mx
            // calls getColumn_codice_mx; the lot column reads column_codice.
            column_codice.setCellValueFactory(new PropertyValueFactory<>("column_codice_mx"));
            column_descr.setCellValueFactory(new PropertyValueFactory<>("column_descrizione"));
            column_lotto.setCellValueFactory(new PropertyValueFactory<>("column_codice"));
            column_qta.setCellValueFactory(new PropertyValueFactory<>("column_qta"));
            
            table.setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent e) {
                    if (e.isPrimaryButtonDown()) {
                        // Only a primary-button double press counts; with nothing selected the
                        // handler returns and the window stays open.
                        if(e.getClickCount() == 2) {                            
                            ColumnTableLottoGiacenza f = table.getSelectionModel().getSelectedItem();
                            if(f == null) return;
                            codice = f.getColumn_codice_mx();
                            descrizione = f.getColumn_descrizione();
                            lotto = f.getColumn_codice();
                            qta = f.getColumn_qta();
                            Stage stage = (Stage) table.getScene().getWindow();
                            stage.close();
                        }
                    }
                }
            });
            
            
            // checkLayout runs off the FX thread; the stylesheet change is queued with
            // Platform.runLater because a shown scene may only be changed on the JavaFX
            // application thread.
            Task task = new Task<Void>() {
                @Override public Void call() {
                    try {
                        List<String> check = util.checkLayout();
                        // A list shorter than two throws IndexOutOfBoundsException, which the
                        // JSONException catch does not take, so the task ends failed and the
                        // styles stay as they are.
                        String layout = check.get(1).toString();
                        Platform.runLater(() -> {
                            // Each branch removes the other two theme sheets and adds the chosen
                            // one; a name matching none of the three leaves the stylesheets
                            // untouched.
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
            // If new Utility() throws, nothing after it runs: no column binding, no handler, and
            // util and lista stay null, so a later setSearchLotto ends in a logged
            // NullPointerException.
            Logger.getLogger("").log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Any failure other than a per-record JSONException reaches the outer catch and is only
     * logged.
     */
    public void setSearchLotto(String prodotto) throws JSONException{
        try{
            JSONObject record;
            JSONArray arrayJson=null;
            List<String> tipoSQL=new ArrayList<>();
            List<String> strSQL=new ArrayList<>();
            List<Boolean> lastID=new ArrayList<>();
            lastID.add(false);
            String[][] arrExtra=null;
            String[][] cond_AND=null;
            String str="";
            String data_select="";
            // backslashes and single quotes doubled so the search text cannot close the SQL literal
            String filtro = prodotto == null ? null : prodotto.replace("\\", "\\\\").replace("'", "''");

            // The query matches on the code of gen_tipo_vino_ana but returns code and description
            // from gen_tipo_vino_ana_mx, filtered by the four GLOBAL values of
            // FXMLDocumentController. For example, prodotto "RO" gives LIKE '%RO%', while a null
            // prodotto is concatenated as the text null.
            tipoSQL.add("select");
            strSQL.add("SELECT b.codice,b.descrizione FROM gen_tipo_vino_ana AS a LEFT JOIN gen_tipo_vino_ana_mx AS b ON a.id=b.id_tipo_vino_ana "
                + "WHERE a.codice LIKE '%"+filtro+"%' AND a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND a.icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' AND a.cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"'");
            str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, arrExtra, cond_AND, lastID, null);
            data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);
            // A reply containing #ERR: is shown as an error alert, and the method returns before
            // clearing lista, so the previous results stay.
            if(!data_select.contains("#ERR:")){
                arrayJson=jsonUtil.strJsonToJSONArray(data_select);
            }else{
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }
            
            lista.clear();
            // A bad record raises an alert and the loop goes on, so one malformed entry does not
            // drop the rest.
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    record = arrayJson.getJSONObject(i);
                    // Every occurrence of the text null is removed, so a code returned as null
                    // becomes empty and the row is skipped; the LEFT JOIN can yield such rows when
                    // no _mx row matches.
                    String tipovino=( record.getString("codice").replace("null", "").trim());
                    record.getString("descrizione").trim();
                    if(!tipovino.equals(""))
                        lista.add(new ColumnTableLottoGiacenza(record.getString("codice").replace("null", ""),record.getString("descrizione").replace("null", ""),"",0.0));             
                } catch (JSONException ex) {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                }
            }
            
            table.setItems(lista);
            
        } catch (Exception ex) {
            Logger.getLogger("").log(Level.SEVERE, null, ex);
        }
    }
    
    public void setCodice(String codice){
        this.strCodice = codice;
    }
    
    public String getCodice(){
        return this.codice;
    }
    public String getDescrizione(){
        return this.descrizione;
    }
    public Double getQta(){
        return this.qta;
    }
    public String getLotto(){
        return this.lotto;
    }
    public int getID(){
        return this.id;
    }
    
    public void setCodVaso(String codVaso) {
        this.codvaso = codVaso;
    }
}
