/*
 * Loads the whole result of Ricerca.giacenzaVino and then filters it on the client as the user
 * types. lista holds every loaded row, and filteredData wraps it with a predicate replaced on each
 * text change. A SortedList bound to the table's comparator sits on top, so header sorting and
 * text filtering both act on the view while lista keeps load order. The checkbox chooses whether
 * rows with cancellato set are kept, and it reloads through giacenzaVino; kept ones are tinted.
 * setSearch stores the query parameters, loads the data, then applies the starting filter text. A
 * double-click copies the chosen row into the fields and closes the window.
 */
package vin.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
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

import vin.Class.ColumnTableSearchProdotto;
import vin.Class.Ricerca;

public class SearchProdottoPool implements Initializable{
    String anno="",flag="",magazzino="";
    String data_select="";
    @FXML
    TableView<ColumnTableSearchProdotto> table_art;
    @FXML
    TableColumn<ColumnTableSearchProdotto,String> column_descrizione;
    @FXML
    TableColumn<ColumnTableSearchProdotto,String> column_codice;
    @FXML
    TableColumn<ColumnTableSearchProdotto,String> column_codicemx;
    @FXML
    TableColumn<ColumnTableSearchProdotto,Integer> column_id;
    @FXML 
    TableColumn<ColumnTableSearchProdotto,Double> column_litri;
    @FXML
    TextField editText_searcharticolo;
    
    String strCodice="";
    String strDescrizione="";
    String strID="";
    String cod_stato_fisico="";
    String atto_cert="";
    String strAnnata="";
    Double capacita=0.0;
    String codstatofisico="";
    Double giacenza=0.0;
    String annata="";
    /**
     * Both are set by setSearch and reused by every fillTable call, including reloads from the
     * checkbox.
     */
    String ander ="";
    String controllo ="";
    String categoria ="";
    String codicemx ="";
    /**
     * 0 keeps only rows whose cancellato is 0, and 1 keeps all rows. Only the checkbox listener
     * changes it.
     */
    int precancellato=0;
    double volume_nominale = 0;
    /**
     * Created with the field, not in initialize, so filteredData can wrap it there. fillTable
     * clears and refills this same list, and the filtered, sorted view follows without another
     * setItems call.
     */
    ObservableList<ColumnTableSearchProdotto> lista = FXCollections.observableArrayList();
    FilteredList<ColumnTableSearchProdotto> filteredData = null;
    @FXML 
    private CheckBox chk_precancellati;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
         try 
         {

            column_descrizione.setCellValueFactory(new PropertyValueFactory<ColumnTableSearchProdotto,String>("column_descrizione"));
            column_codice.setCellValueFactory(new PropertyValueFactory<ColumnTableSearchProdotto,String>("column_codice"));
            column_codicemx.setCellValueFactory(new PropertyValueFactory<ColumnTableSearchProdotto,String>("column_codice_mx"));
            column_id.setCellValueFactory(new PropertyValueFactory<ColumnTableSearchProdotto,Integer>("column_id"));
            column_litri.setCellValueFactory(new PropertyValueFactory<ColumnTableSearchProdotto,Double>("column_giacenza"));
            //Controllo su visualizzazione di prodotti con cancellato =1 (Visualizzare o meno flaggando la check box)
            chk_precancellati.selectedProperty().addListener(new ChangeListener<Boolean>(){
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                        // The change reloads through giacenzaVino instead of filtering locally,
                        // since rows dropped earlier are no longer in lista.
                        if(newValue){
                            precancellato=1;
                        } else{
                            precancellato=0;
                        }
                        //Richiama funzione per riempire la tabella con valori della giacenza vino
                        fillTable();
                }
            });
            table_art.setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent e) {
                        if(e.isPrimaryButtonDown()){
                            if(e.getClickCount()==2){
                                ColumnTableSearchProdotto f = table_art.getSelectionModel().getSelectedItem();
                                // A double-click on an empty part of the table leaves no
                                // selection. In that case nothing is copied and the window stays
                                // open.
                                if(f == null) return;
                                strCodice=f.getColumn_codice();
                                strID=""+f.getColumn_id();
                                strAnnata=f.getAnno();
                                strDescrizione=f.getColumn_descrizione();
                                atto_cert=f.getAtto_cert();
                                cod_stato_fisico=f.getColumn_stato_fisico();
                                capacita=f.getCapacita();
                                // giacenza and volume_nominale are copied from the row as well.
                                // volume_nominale is what getVNominale returns.
                                giacenza=f.getColumn_giacenza();
                                categoria=f.getCategoriaProdotto();
                                volume_nominale=f.getColumn_volumenominale();
                                codicemx=f.getColumn_codice_mx();
                                Stage stage = (Stage) table_art.getScene().getWindow();
                                stage.close();
                            }
                        }
                }
            });     
            
            //Set rows  to blue for pre-cancellati
            column_codice.setCellFactory(column -> {
                  // The cell sits on the codice column but styles the whole row, so the tint
                  // depends on that column being shown.
                  return new TableCell<ColumnTableSearchProdotto, String>() {
                      @Override
                      protected void updateItem(String item, boolean empty) {
                          super.updateItem(item, empty);
                          setText(empty ? "" : getItem().toString());
                          setGraphic(null);

                          final TableRow currentRow = getTableRow();
                          // Rows are reused as the table scrolls or refilters, so the style is
                          // cleared first. Otherwise a row that once held a flagged item would
                          // keep its colour.
                          if(currentRow != null) currentRow.setStyle("");
                          if (!isEmpty()) {                     
                          if(currentRow != null){
                              
                              ColumnTableSearchProdotto er = (ColumnTableSearchProdotto) currentRow.getItem();
                                  if(er != null)
                                  {
                                      // The value comes from cancellato, the last constructor
                                      // argument in fillTable. Flagged rows only exist in lista
                                      // while the checkbox is selected, so the tint shows only
                                      // then.
                                      if(er.getColumn_precancellato()==1)
                                      {
                                          currentRow.setStyle("-fx-background-color:#00C0EF;");
                                      }
                                  }
                              }
                          }
                      }
                  };
              });
             


            // The predicate p -> true shows every row until the first text change.
            filteredData = new FilteredList<>(lista, p -> true);            
            editText_searcharticolo.textProperty().addListener((observable, oldValue, newValue) -> {
                // Case-insensitive substring match on codice or descrizione. With "ros", a row
                // with code "ROS01" or description "Rosato" passes. Empty or null text shows every
                // row.
                filteredData.setPredicate(person -> {
                    if (newValue == null || newValue.isEmpty()) {
                         return true;
                    }
                    String lowerCaseFilter = newValue.toLowerCase();
                    if (person.getColumn_codice().toLowerCase().contains(lowerCaseFilter)) {
                       return true; 
                    }else if (person.getColumn_descrizione().toLowerCase().contains(lowerCaseFilter)) {
                       return true; 
                    }
                    return false; 
                }); 
            });
                SortedList<ColumnTableSearchProdotto> sortedData = new SortedList<>(filteredData);
                // Binding to the table's comparator makes header clicks sort the filtered view
                // only. lista itself is never reordered.
                sortedData.comparatorProperty().bind(table_art.comparatorProperty());
                // Add sorted (and filtered) data to the table.
                table_art.setItems(sortedData);
            
         } 
         catch(Exception ex) {
             // Any failure while wiring the table is shown in an alert from the shared utility on
             // FXMLDocumentController.
             FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
         
         
    }
    
    //Metodo che richiama il metodo di ricerca
    private void fillTable(){
    try{
            Ricerca ricerca1 = new Ricerca();
            JSONArray arrayJson = null;
            JSONArray ret = null;
            // An empty search text is passed, so the full set is fetched and narrowing is left to
            // the predicate.
            ret=ricerca1.giacenzaVino("",ander, controllo);
            // A null result shows "NESSUN DATO TROVATO" and leaves lista as it was.
            if(ret!=null){
            arrayJson=ret;
            lista.clear();
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec=arrayJson.getJSONObject(i);
                    double litri=rec.getDouble("litri");
                    // A JSON null id turns into the text "null", which becomes "" and then "0", so
                    // parseInt gets 0. The volume below is treated the same way and falls back to
                    // 0.0.
                    String idint = rec.get("id").toString().replace("null","");
                    if(idint.equals(""))idint = "0";
                    String vol_nom= rec.get("sian_volume_nominale").toString().replace("null","");
                    if(vol_nom.equals(""))vol_nom = "0.0";
                    // Both branches build the same row; the only difference is the cancellato
                    // test. For example, a record with cancellato 1 is added when precancellato is
                    // 1 and skipped when it is 0.
                    if(precancellato==0){
                       if(rec.getInt("cancellato")==0){
                           // cod_prod_mx may also arrive as "null", which is stripped to an empty
                           // code.
                           lista.add(new ColumnTableSearchProdotto(Integer.parseInt(idint),rec.getString("descrizione"),rec.getString("codice"),rec.getString("sian_cod_stato_fisico"),rec.getString("sian_atto_certificato"),rec.getString("sian_annata"),0.0,"",Double.valueOf(litri),rec.getString("cod_prod_mx").replace("null",""),Double.parseDouble(vol_nom),rec.getInt("cancellato")));
                       }
                   } else if(precancellato==1){
                       lista.add(new ColumnTableSearchProdotto(Integer.parseInt(idint),rec.getString("descrizione"),rec.getString("codice"),rec.getString("sian_cod_stato_fisico"),rec.getString("sian_atto_certificato"),rec.getString("sian_annata"),0.0,"",Double.valueOf(litri),rec.getString("cod_prod_mx").replace("null",""),Double.parseDouble(vol_nom),rec.getInt("cancellato")));
                   } 
                } catch (JSONException ex) {
                    // A malformed record is reported and skipped, and the loop continues with the
                    // rest.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
                }
            }
            }else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "","NESSUN DATO TROVATO");
            }
    }catch(JSONException ex) {
        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
    }
}
    
    public String getCodice(){
        return strCodice;
    }
    
    public String getCodiceMx(){
        return codicemx;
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
    
    public String getStatoFisico(){//cod_stato_fisico
        return cod_stato_fisico;
    }
    
    public String getID(){
        return strID;
    }
    
    public String getCategoria(){
        return categoria;
    }
    
    /**
     * Returns the primitive value, which is 0 until a row is picked.
     */
    public double getVNominale(){
        return volume_nominale;
    }
    
    /**
     * The order matters. ander and controllo must be set before fillTable uses them, and the data
     * is loaded before setText so the listener filters the fresh rows. If val equals the current
     * text, no change event fires and the filter stays as is. The caret ends after the last
     * character.
     */
    public void setSearch(String val, String ander, String controllo){
                this.ander=ander;
                this.controllo=controllo;
                fillTable();
                editText_searcharticolo.setText(val);
                editText_searcharticolo.requestFocus();
                editText_searcharticolo.positionCaret(val.length());
    }

   
    
    
}
