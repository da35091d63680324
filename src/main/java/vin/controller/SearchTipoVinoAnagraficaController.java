/*
 * Runs a searchable pick list over gen_tipo_vino_ana records. Each edit of the search field and
 * each toggle of chk_precancellati calls search. search builds a SELECT scoped by the global
 * company values in FXMLDocumentController, sends it through sk1Comm and refills lista. The codice
 * column's cells colour pre-cancelled rows. A primary double-click copies the row's code, id and
 * description and closes the window, so the caller can read them through the getters. setSearch
 * prefills the field, which starts a search through the text listener.
 */
package vin.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.ColumnTableTipoVinoAna;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

@SuppressWarnings("unchecked")
public class SearchTipoVinoAnagraficaController implements Initializable {
    String anno="";
    String flag="";
    String magazzino="";    
    Sk1SrvCommunicator sk1Comm=new Sk1SrvCommunicator();
    JsonUtils jsonUtil=new JsonUtils();
    ToastFXMessages toast=new ToastFXMessages();    
    Utility util;
    String data_select="";
    /**
     * Created in initialize, then only cleared and refilled by search, which hands the same
     * instance to the table each time.
     */
    ObservableList<ColumnTableTipoVinoAna> lista=null;    
    String codice="";    
    @FXML
    TableView<ColumnTableTipoVinoAna> table_art; 
    @FXML
    TableColumn<ColumnTableTipoVinoAna,String> column_descrizione;
    @FXML
    TableColumn<ColumnTableTipoVinoAna,String> column_codice;
    @FXML
    TextField editText_searcharticolo;    
    /**
     * strCodice, strID and strDescrizione are set only by the double-click handler and stay empty
     * until then.
     */
    String strCodice="";
    String strDescrizione="";
    String strID="";
    String cod_stato_fisico="";
    String atto_cert="";
    String strAnnata="";
    Double capacita=0.0;  
    @FXML         
    private CheckBox chk_precancellati;         
    /**
     * Mirrors chk_precancellati as 1 or 0; search adds the cancellato=0 condition only when it is
     * 0.
     */
    int precancellati=0;       
   
   
   
    @Override
    public void initialize(URL url, ResourceBundle rb) {
      
         try {              
            util=new Utility();         
            lista = FXCollections.observableArrayList();
            column_descrizione.setCellValueFactory( new PropertyValueFactory<>("column_descrizione"));           
            column_codice.setCellValueFactory( new PropertyValueFactory<>("column_codice")); 
            // The flag is updated before search runs, because search reads it. Unlike the text
            // listener, this also runs on empty text, where LIKE '%%' matches every non-null code.
            // So ticking the box with an empty field lists every record, cancelled ones included.
            chk_precancellati.selectedProperty().addListener(new ChangeListener<Boolean>(){
                 @Override public void changed(ObservableValue<? extends Boolean> observable,Boolean oldValue, Boolean newValue) {
                       if(newValue){
                         precancellati=1;
                       }else{
                         precancellati=0;
                       }
                       try {              
                            String codart=editText_searcharticolo.getText().trim();                                      
                            search(codart);
                       } catch (JSONException ex) {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select); 
                       }
                 }      
             });                 
             table_art.setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent e){
                   // Only a primary double press acts; a press with no row selected returns
                   // without closing.
                   if (e.isPrimaryButtonDown() && (e.getClickCount() == 2)){
                          ColumnTableTipoVinoAna f = table_art.getSelectionModel().getSelectedItem();
                          if (f == null) return;
                          strCodice=f.getColumn_codice();
                          strID=f.getColumn_id()+"";
                          strDescrizione=f.getColumn_descrizione();                       
                          Stage stage = (Stage)table_art.getScene().getWindow();                 
                          stage.close();
                    }
                }
             }); 
             // highlight rows of pre-deleted records
             column_codice.setCellFactory(column -> {
                    // Cells of the codice column also style their whole row. Rows are reused while
                    // scrolling, so the style is reset to "" on every update before the test.
                    // Without the reset, a reused row would keep the colour of a pre-cancelled
                    // record it showed earlier.
                    return new TableCell<ColumnTableTipoVinoAna, String>() {                     
                          @Override
                          protected void updateItem(String item, boolean empty) {
                               super.updateItem(item, empty);
                               setText(empty ? "" : getItem().toString());
                               setGraphic(null); 
                               TableRow currentRow = getTableRow();                 
                               if (currentRow != null){
                                   currentRow.setStyle("");
                               }
                               if (!isEmpty() && (currentRow != null)){                                           
                                   ColumnTableTipoVinoAna er=(ColumnTableTipoVinoAna)currentRow.getItem();
                                   if (er!=null){                                    
                                       // Only records whose precancellato equals 1 get the
                                       // highlight; any other value keeps the reset style.
                                       if (er.getColumn_precancellato()==1){
                                            currentRow.setStyle("-fx-background-color:#00C0EF;");
                                       }
                                    }
                               }                           
                           }};
             });                  
             // The text is trimmed first. Non-blank text runs a search, while blank text such as "
             // " empties the table instead of listing every record.
             editText_searcharticolo.textProperty().addListener((observable, oldValue, newValue) -> {
                   String codart=editText_searcharticolo.getText().trim();
                   if (!codart.equals("")) {
                       try{                           
                           search(codart);
                       }catch(JSONException ex){
                           util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);                       
                       }
                   }else{
                        lista.clear();
                        table_art.setItems(lista);
                   }
              });
              // apply the configured theme stylesheet to the scene
              Task<Void> task = new Task<Void>() {
                 @Override public Void call() {                
                      try {
                          List<String> check=util.checkLayout();
                          // checkLayout must return at least two entries; index 1 is the layout
                          // name.
                          String layout=check.get(1).toString();
                          Platform.runLater(() -> {
                              // "Layout Chiaro" adds the light sheet and "Layout Scuro" the dark
                              // one, each removing the other two. "Layout Default" keeps only the
                              // default sheet among the three. Any other name changes nothing.
                              if (!layout.equals("Layout Default") && !check.equals("")){                      
                                 if (layout.equals("Layout Chiaro")){
                                     table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDark);
                                     table_art.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
                                     table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDefault);
                                 }else if (layout.equals("Layout Scuro")){
                                     table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeLight);
                                     table_art.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
                                     table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDefault);
                                 }  
                             }else{
                                  table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeLight);
                                  table_art.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
                                  table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDark);
                             }  
                          });
                      }catch(JSONException ex){}
                return null;
                 }
                 };
               // checkLayout runs off the FX thread. The stylesheet edits come back through
               // Platform.runLater, because the scene must be changed on the FX thread.
               new Thread(task).start();            
        } catch (IOException ex) {
                 util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }        
    /**
     * Builds one select, with matching tipoSQL and lastID entries at index 0, and sends it with
     * the "dbInteraction#@" prefix. Unless the reply contains "#ERR:", the records replace lista's
     * rows and are shown; an error reply goes to an alert. The inner query keeps only rows of the
     * current azienda, sotto_az, icqrf and cod_committente, and joins the optional code from
     * gen_tipo_vino_ana_mx.
     */
    private void search(String codart) throws JSONException{
           List<String> tipoSQL=new ArrayList<>();
           List<String> strSQL=new ArrayList<>(); 
           List<Boolean> lastID=new ArrayList<>();
           lastID.add(false);
           tipoSQL.add("select");
           // escape user text before embedding it in the SQL literal
           String codartSql=codart.replace("\\", "\\\\").replace("'", "''");
           // The escaped text sits inside a quoted LIKE pattern. For example, input O'Ne\x becomes
           // O''Ne\\x, giving LIKE '%O''Ne\\x%' on both codice and descrizione.
           // IF(ISNULL(b.codice),'',b.codice) makes mexal an empty string when the join yields no
           // code, so rec.getString("mexal") always has a value to read.
           String select="SELECT a.cancellato,a.codice,a.descrizione,a.id,a.mexal FROM "
                   + "(SELECT a.cancellato,a.id,a.codice,a.descrizione,IF(ISNULL(b.codice),'',b.codice) AS mexal FROM gen_tipo_vino_ana AS a "
                   + "LEFT JOIN gen_tipo_vino_ana_mx AS b ON a.id=b.id_tipo_vino_ana WHERE a.azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"'"
                   + " AND a.sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"'"
                   + " AND a.icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"'"
                   + " AND a.cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"' "
                   + " ) AS a "
                   + " WHERE (a.codice LIKE '%"+codartSql+"%' OR a.descrizione LIKE '%"+codartSql+"%') ";
           // With the box unticked, only rows with cancellato=0 are kept. When it is ticked, no
           // condition is added, so cancelled rows are listed too.
           if (precancellati==0){
               select=select+" AND a.cancellato=0 ";
           }
           strSQL.add(select);                   
           String str= util.makeStringJsonDB("ON",tipoSQL,strSQL,(String[][])null,(String[][])null,lastID,null);
           data_select=sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+str);    
           if(!data_select.contains("#ERR:")){
                  JSONArray arrayJson= jsonUtil.strJsonToJSONArray(data_select);
                  // A record missing a field gets its own alert and is skipped; the remaining
                  // records still load.
                  lista.clear();
                  for (int i = 0; i < arrayJson.length(); i++) 
	          {
                         try {
                              JSONObject rec = arrayJson.getJSONObject(i);                                                          
                              lista.add(new ColumnTableTipoVinoAna(rec.getInt("id"),rec.getString("codice"),rec.getString("descrizione"),rec.getString("mexal"),rec.getInt("cancellato")));
                         }catch(org.json.JSONException ex){
                              util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString()); 
                         }
                    }
                    // The first successful search is what attaches lista to the table; later calls
                    // pass the same instance again.
                    table_art.setItems(lista);
          }else{
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);  
          }
    }      
    /**
     * Returns "" until a row has been double-clicked.
     */
    public String getCodice (){
        return strCodice;
    }
    public Double getCapacita (){
        return capacita;
    }    
    public String getAnno (){
        return strAnnata;
    }    
    public String getDesString (){
        return strDescrizione;
    }
    public String getAttoCert (){
        return atto_cert;
    }
    public String getStatoFisico(){
        return cod_stato_fisico;
    }     
    public String getID(){
        return strID;
    }          
    public void setCodice(String val){
       codice=val;
    } 
    /**
     * Setting the text fires the text listener, so a non-blank val searches at once. The caret
     * goes to the end so typing continues after the prefilled text. val must not be null, and FXML
     * loading must be complete so that the field is injected.
     */
    public void setSearch(String val){
       editText_searcharticolo.setText(val);
       editText_searcharticolo.requestFocus();
       editText_searcharticolo.positionCaret(val.length());
    }    
}
