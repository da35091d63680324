/*
 * A dialog for picking a wine-type code: setSearch runs one SQL query on the server through
 * Sk1SrvCommunicator and fills a two-column table, and a double-click copies the chosen row into
 * fields and closes the window. The query joins gen_tipo_vino_ana with its gen_tipo_vino_ana_mx
 * mapping, filtered by the GLOBAL_ company values of FXMLDocumentController. setSearch relies on
 * util and lista, which initialize creates, so it must be called after FXML loading.
 */
package vin.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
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

import vin.Class.ColumnTableSearchProdotto;
import vin.Class.ColumnTableSearchTipoVino;
import vin.Class.Ricerca;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

public class SearchProdottoEticController implements Initializable{
    String anno="",flag="",magazzino="";
    Ricerca ricerca = new Ricerca();
    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();
    ToastFXMessages toast=new ToastFXMessages();
    Utility util;
    String data_select="";
    /**
     * Created in initialize. If setSearch runs before that, the resulting NullPointerException is
     * caught and only logged.
     */
    ObservableList<ColumnTableSearchProdotto> lista=null;
    String equ="";
    @FXML
    TableView<ColumnTableSearchProdotto> table_art;
    @FXML
    TableColumn<ColumnTableSearchTipoVino,String> column_descrizione;
    @FXML
    TableColumn<ColumnTableSearchTipoVino,String> column_codice;
    
    /**
     * Rows built here carry only codice and descrizione from the query, and blank or zero
     * constructor arguments for everything else.
     */
    String strCodice="";
    String strCodiceMX="";
    String strDescrizione="";
    String strID="";
    String cod_stato_fisico="";
    String atto_cert="";
    String strAnnata="";
    Double capacita=0.0;
    String categoria="";
    String ander="";
    String valgia ="";
    
    public void initialize(URL url, ResourceBundle rb) {
         try 
         {
            util=new Utility();
            lista = FXCollections.observableArrayList();
            column_descrizione.setCellValueFactory(new PropertyValueFactory<ColumnTableSearchTipoVino,String>("column_descrizione"));
            column_codice.setCellValueFactory(new PropertyValueFactory<ColumnTableSearchTipoVino,String>("column_codice"));
 
            table_art.setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent e) {
                        if(e.isPrimaryButtonDown()){
                            if(e.getClickCount()==2){
                                // With no selected row, the double-click does nothing and the
                                // dialog stays open.
                                ColumnTableSearchProdotto f = table_art.getSelectionModel().getSelectedItem();
                                if(f == null) return;
                                strCodice=f.getColumn_codice();
                                strID=""+f.getColumn_id();
                                strAnnata=f.getAnno();
                                strDescrizione=f.getColumn_descrizione();
                                atto_cert=f.getAtto_cert();
                                cod_stato_fisico=f.getColumn_stato_fisico();
                                capacita=f.getCapacita();
                                categoria=f.getCategoriaProdotto();
                                strCodiceMX=f.getColumn_codice_mx();
                                Stage stage = (Stage) table_art.getScene().getWindow();
                                stage.close();
                            }
                        }
                }
            });     

         } catch (IOException ex) {
            Logger.getLogger(SearchProdottoEticController.class.getName()).log(Level.SEVERE, null, ex);
        }
         
         
    }
    
    public String getCodice(){
        return strCodice;
    }
    
    public String getCodiceMX(){
        return strCodiceMX;
    }
    
    public Double getCapacita(){
        return capacita;
    }
    
    public String getAnno(){
        return strAnnata;
    }
    
    public String getCategoriaProd(){
        return categoria;
    }
    
    public String getDesString(){
        return strDescrizione;
    }
    
    public String getAttoCert(){
        return atto_cert;
    }
    
    public String getStatoFisico(){//cod_stato_fisico
        return cod_stato_fisico;
    }
    
    public String getID(){
        return strID;
    }
    
    /**
     * Each call replaces the table content with the result of one query on val. It is not tied to
     * text edits.
     */
    public void setSearch(String val){
        try{
        JSONArray arrayJson = null;
        List<String> tipoSQL = new ArrayList<>(); 
        List<String> strSQL = new ArrayList<>(); 
        List<String> nameField = new ArrayList<>();
        // tipoSQL, strSQL and lastID are parallel lists: index 0 describes the single select
        // statement sent below.
        List<Boolean> lastID = new ArrayList<>();
        String str = "", data_select="";
        lastID.add(false);
        // LIKE '%val%' matches val anywhere in a.codice. The LEFT JOIN keeps wine types without a
        // mapping row, and their empty b.codice is dropped in the loop.
        tipoSQL.add("select");
        // single quotes are doubled so the search text stays inside the SQL literal
        strSQL.add("SELECT b.codice,b.descrizione FROM gen_tipo_vino_ana AS a LEFT JOIN gen_tipo_vino_ana_mx AS b "
                + "ON a.id=b.id_tipo_vino_ana WHERE a.codice LIKE '%"+(val == null ? null : val.replace("'", "''"))+"%' AND a.azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' AND a.sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' AND a.icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' AND a.cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"'");

        // The null arguments pass no parameter arrays, since the statement is sent as complete SQL
        // text.
        str=util.makeStringJsonDB("OFF",tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);
        // The payload goes out prefixed with "dbInteraction#@". A reply containing "#ERR:" is
        // treated as a failure, and anything else is parsed as a JSON array.
        data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        if(!data_select.contains("#ERR:")){
            arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            // Cleared only on success, so a failed call leaves the earlier rows in place.
            lista.clear();
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    // A missing mapping can arrive as the text "null"; for example "null" becomes
                    // "", and the check below then skips that row.
                    String codice = rec.getString("codice").replace("null","").trim();
                    String descrizione = rec.getString("descrizione").trim();
                    if(!codice.equals("")){
                     // Only codice and descrizione vary per row, and the id passed is always 0.
                     lista.add(new ColumnTableSearchProdotto(0,descrizione,codice,"","","",0.0,"",0.0,"",0.0,0));
                    }
                } catch (JSONException ex) {
                    // A record that cannot be parsed raises an alert and is skipped, while the
                    // loop continues.
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                }
            }
           table_art.setItems(lista);
        }else{
            // The whole server reply, error marker included, is shown as the alert text.
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
        }catch(Exception ex){
        // Other failures, such as the communicator or parsing throwing, are only logged and never
        // shown to the user.
        Logger.getLogger(SearchProdottoEticController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public void setEqu(String val){
        equ=val;
    }
    
}
