/*
 * Runs a pick list over a code/description table. setTable sends one SELECT for a named table to
 * the server as a JSON database request and refills lista from the reply. lista feeds a
 * FilteredList that the search box narrows, wrapped in a SortedList that follows the table's
 * column sorting. A primary double-click copies the chosen row's code and description, clears the
 * list and closes the window, and the caller then reads them with getCodice and getDescrizione.
 * initialize must run before setTable, because it builds the views around lista.
 */
package vin.controller;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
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

import vin.Class.ColumnTableCodiceDescrizione;

@SuppressWarnings("unchecked")
public class SearchTableCodiceDescrizioneController implements Initializable {
  
    /**
     * Parallel request lists for makeStringJsonDB: setTable rebuilds them with one entry each, so
     * index 0 of all three describes the same statement.
     */
    List<String> strSQL;
    List<String> tipoSQL;    
    List<Boolean> lastID;    
    String strJson="";
    /**
     * Set only by the double-click handler; both stay empty until a row is chosen.
     */
    String strCodice="";
    String strDescrizione="";    
    @FXML
    TextField editText_searchT;
    @FXML
    TableView<ColumnTableCodiceDescrizione> table_;        
    @FXML
    TableColumn<ColumnTableCodiceDescrizione,String> column_codice;
    @FXML
    TableColumn<ColumnTableCodiceDescrizione,String> column_descrizione;    
    /**
     * Backing list for filteredData and the SortedList. It is cleared and refilled in place,
     * because the views wrap this exact instance and would not see a replacement list.
     */
    ObservableList<ColumnTableCodiceDescrizione> lista = FXCollections.observableArrayList();
    FilteredList<ColumnTableCodiceDescrizione> filteredData=null;
    @Override
    public void initialize(URL url, ResourceBundle rb) {
         try {           
              column_codice.setCellValueFactory( new PropertyValueFactory<>("column_codice"));
              column_descrizione.setCellValueFactory( new PropertyValueFactory<>("column_descrizione"));
              table_.setOnMousePressed(new EventHandler<MouseEvent>() {
              @Override
              public void handle(MouseEvent e){
                // Acts only on a primary-button double press; a press with no row selected returns
                // without closing.
                if (e.isPrimaryButtonDown() && (e.getClickCount() == 2)){
                                ColumnTableCodiceDescrizione f = table_.getSelectionModel().getSelectedItem();
                                if (f == null) return;
                                strCodice=f.getColumn_codice();
                                strDescrizione=f.getColumn_descrizione(); 
                                Stage stage = (Stage)table_.getScene().getWindow(); 
                                // The chosen values are copied before lista is cleared, so the
                                // getters still return them after the window closes.
                                lista.clear();
                                stage.close();}
              }});               
              filteredData = new FilteredList<>(lista, p -> true);
                // filter on codice or descrizione, case-insensitive
                editText_searchT.textProperty().addListener((observable, oldValue, newValue) -> {
                      // Each text change installs a new predicate. For example, typing "ab" keeps
                      // a row whose codice is "XAB1", because both sides are lowercased before
                      // contains. Clearing the field shows all rows again.
                      filteredData.setPredicate(pluto ->  {
                              if (newValue == null || newValue.isEmpty()) {
                                  return true;
                              }
                              String lowerCaseFilter = newValue.toLowerCase();
                              if (pluto.getColumn_codice().toLowerCase().contains(lowerCaseFilter)) {
                                  return true;
                              }
                              if (pluto.getColumn_descrizione().toLowerCase().contains(lowerCaseFilter)) {
                                  return true;
                              }
                              return false;
                     });
             });           
              // A FilteredList cannot be reordered, so the table gets the SortedList. Binding its
              // comparator lets header clicks sort the view while lista keeps its load order.
              SortedList<ColumnTableCodiceDescrizione> sortedData = new SortedList<>(filteredData);
              sortedData.comparatorProperty().bind(table_.comparatorProperty());
              table_.setItems(sortedData);
         }catch(Exception ex){
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
         }
    } 
    /**
     * Builds one select for the given table and sends it with the "dbInteraction#@" prefix. Unless
     * the reply contains "#ERR:", it is parsed as a JSON array whose records replace lista's rows;
     * an error reply is shown as it is in an alert. JSONException can escape from building the
     * request or parsing the reply.
     */
    public void setTable(String table) throws JSONException{
         strSQL=new ArrayList<>();
         tipoSQL=new ArrayList<>(); 
         lastID=new ArrayList<>();    
         lastID.add(false);
         strSQL.add("SELECT * FROM "+table);  
         tipoSQL.add("select");
         strJson= FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,(String[][])null,(String[][])null,lastID,null);    
         String data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
         if(!data_select.contains("#ERR:")){
                JSONArray arrayJson= FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                // Cleared before refilling, so a second setTable call replaces rows instead of
                // appending them.
                lista.clear();
                for (int i = 0; i < arrayJson.length(); i++) 
	        {
                    try {
                              JSONObject rec = arrayJson.getJSONObject(i); 
                              // Every table except sian_t_paesiiso must return codice and
                              // descrizione columns. That one table maps iso3166_1_numeric to the
                              // code and name to the description.
                              if(!table.equals("sian_t_paesiiso")){
                                  lista.add(new ColumnTableCodiceDescrizione(0,rec.getString("codice"), rec.getString("descrizione")));
                              }else{
                                    lista.add(new ColumnTableCodiceDescrizione(0,rec.getString("iso3166_1_numeric"), rec.getString("name")));                               
                              }                              
                    }catch(org.json.JSONException ex){
                       FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    }                    
                }       
         }else{
             FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);  
        }
     }     
      public String getCodice (){
           return strCodice;
      }
      public String getDescrizione (){
           return strDescrizione;
      }
}
