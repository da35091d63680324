/*
 * A search dialog for picking a product: every edit of the search field asks
 * Ricerca.giacenzaVinoPerMexal for matching records and refills the table, and a double-click on a
 * row copies that row's fields into this controller and closes the window. The caller then reads
 * the choice through the getters. setSearch should run after FXML injection, because it writes
 * into the injected text field, and that write itself triggers the first query.
 */
package vin.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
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

public class SearchProdottoDocumentiController implements Initializable{
    String anno="",flag="",magazzino="";
    Ricerca ricerca = new Ricerca();
     Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();
    ToastFXMessages toast=new ToastFXMessages();
    Utility util;
    String data_select="";
    /**
     * Created once in initialize and reused by every query. It is cleared before each refill, so
     * the table shows only the latest result.
     */
    ObservableList<ColumnTableSearchProdotto> lista=null;
    String equ="";
    @FXML
    TableView<ColumnTableSearchProdotto> table_art;
    @FXML
    TableColumn<ColumnTableSearchTipoVino,String> column_descrizione;
    @FXML
    TableColumn<ColumnTableSearchTipoVino,String> column_codice;
    @FXML 
    TableColumn<ColumnTableSearchTipoVino,String> column_codice_mx;
    
    @FXML 
    TableColumn<ColumnTableSearchTipoVino,Double> column_giacenza;
    @FXML
    TextField editText_searcharticolo;
    @FXML
    CheckBox chk_mexal;
    
    /**
     * Selection state. It is filled only by a double-click, so if the window closes without one,
     * the getters return these empty-string and 0.0 defaults.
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
    /**
     * Passed to every query from the text listener, and set by setSearch.
     */
    String ander="";
    String valgia ="";
    @Override
    public void initialize(URL url, ResourceBundle rb) {
         try 
         {
            util=new Utility();
            lista = FXCollections.observableArrayList();
            // PropertyValueFactory finds each cell value by property name on the row object, e.g.
            // "column_codice" is read through getColumn_codice.
            column_descrizione.setCellValueFactory(new PropertyValueFactory<ColumnTableSearchTipoVino,String>("column_descrizione"));
            column_codice.setCellValueFactory(new PropertyValueFactory<ColumnTableSearchTipoVino,String>("column_codice"));
            column_codice_mx.setCellValueFactory(new PropertyValueFactory<ColumnTableSearchTipoVino,String>("column_codice_mx"));
            column_giacenza.setCellValueFactory(new PropertyValueFactory<ColumnTableSearchTipoVino,Double>("column_giacenza"));
            
            // The handler runs on every press, and getClickCount()==2 picks out the second press
            // of a double-click.
            table_art.setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent e) {
                        if(e.isPrimaryButtonDown()){
                            if(e.getClickCount()==2){
                                ColumnTableSearchProdotto f = table_art.getSelectionModel().getSelectedItem();
                                // A double-click on empty table space leaves no selection, so the
                                // dialog stays open.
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
                                
                                // Closing the stage ends the dialog, and the caller can then read
                                // the copied fields.
                                Stage stage = (Stage) table_art.getScene().getWindow();
                                stage.close();
                            }
                        }
                }
            });     
            // The listener fires on each text change, so each keystroke sends a new query.
            // Whitespace-only input trims to "" and takes the clearing branch.
            editText_searcharticolo.textProperty().addListener((observable, oldValue, newValue) -> {   
                String codart=editText_searcharticolo.getText().trim();
                if(!codart.equals("")){ 
                try{ 
                    JSONArray arrayJson = null;
                    // The checkbox is read per query, so toggling it takes effect from the next
                    // edit of the text.
                    boolean check = chk_mexal.isSelected();
                     arrayJson=ricerca.giacenzaVinoPerMexal(codart,ander, check);
                       lista.clear();
                        for (int i = 0; i < arrayJson.length(); i++) {
                            // A record that fails JSON parsing raises an alert and is skipped. The
                            // remaining records are still added.
                            try {
                                JSONObject rec=arrayJson.getJSONObject(i);
                                lista.add(new ColumnTableSearchProdotto(0,rec.getString("descrizione"),rec.getString("codice"),rec.getString("sian_cod_stato_fisico"),rec.getString("sian_atto_certificato"),rec.getString("sian_annata"),0.0,rec.getString("sian_cat_prodotto"),0.0,rec.getString("cod_prod_mx"),rec.getDouble("sian_volume_nominale"),rec.getInt("cancellato")));
                            } catch (JSONException ex) {
                                util.alertWindow( Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
                            }
                    }
                    table_art.setItems(lista);   
                }catch(Exception ex){
                    util.alertWindow( Alert.AlertType.ERROR, "ERRORE", "",data_select);
                }
                }else{
                    // An empty search empties the table instead of querying.
                    lista.clear();
                    table_art.setItems(lista);
                }
            }); 
            
         } catch (IOException ex) {
            Logger.getLogger(SearchProdottoDocumentiController.class.getName()).log(Level.SEVERE, null, ex);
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
     * ander is stored before setText because setText fires the text listener, which reads ander.
     * Putting the caret at val.length() makes further typing append. val must not be null.
     */
    public void setSearch(String val, String ander){
                this.ander=ander;
                this.valgia = valgia;
                editText_searcharticolo.setText(val);
                editText_searcharticolo.requestFocus();
                editText_searcharticolo.positionCaret(val.length());
    }
    
    public void setEqu(String val){
        equ=val;
    }
    
}
