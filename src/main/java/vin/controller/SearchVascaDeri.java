/*
 * JavaFX controller for a picker window whose FXML-declared columns show rows with code,
 * description, capacity, stock and id; each row also carries a residual value. The opener fills
 * the shared list `lista` through one of two loaders. setSearch takes a ready JSONArray from
 * Ricerca.giacenzaVasi. setSearchLotto parses the JSON text returned by the shared
 * FXMLDocumentController.ricerca. A double-click copies the chosen row into fields and closes the
 * window, and the caller then reads the getters. A background task applies the saved theme
 * stylesheet, in the same way as the other picker.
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

import vin.Class.ColumnTableSearchVascheGiacenza;
import vin.Class.Ricerca;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

import static vin.controller.FXMLDocumentController.GLOBAL_themeDark;
import static vin.controller.FXMLDocumentController.GLOBAL_themeDefault;
import static vin.controller.FXMLDocumentController.GLOBAL_themeLight;

public class SearchVascaDeri implements Initializable {
     Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
     JsonUtils jsonUtil = new JsonUtils();
     ToastFXMessages toast=new ToastFXMessages();
     Utility util;
     String data_select = "";
     /**
      * Selection result, written only by the double-click handler. If the window closes without a
      * pick, these stay "", 0.00 or 0.
      */
     String strCodice = "";
     String codice = "";
     String descrizione  = "";
     Double capacita = 0.00;
     Double residuo = 0.00;
     Double giacenza = 0.00;
     int id = 0;
     String codvaso = "";
    
    /**
     * Created in initialize. Both loaders clear and refill it, so a loader must not run before the
     * FXML has been loaded.
     */
    ObservableList <ColumnTableSearchVascheGiacenza> lista = null;
    

    
    @FXML
    TableView<ColumnTableSearchVascheGiacenza> table;
    @FXML
    TableColumn <ColumnTableSearchVascheGiacenza,String>  column_codice_vaso;
    @FXML
    TableColumn <ColumnTableSearchVascheGiacenza,String>  column_descr_vaso;
    @FXML
    TableColumn <ColumnTableSearchVascheGiacenza,Double> column_capacita;
    @FXML
    TableColumn <ColumnTableSearchVascheGiacenza,Double> column_esi;
    @FXML
    TableColumn<ColumnTableSearchVascheGiacenza,Integer>  column_id;


    
    @Override
    public void initialize(URL url, ResourceBundle rb) 
    {
        try {  
            util = new Utility();
            lista = FXCollections.observableArrayList();
            
            // PropertyValueFactory finds each cell's value by name on
            // ColumnTableSearchVascheGiacenza. For example, "column_codice_vaso" resolves to
            // column_codice_vasoProperty() or getColumn_codice_vaso().
            column_codice_vaso.setCellValueFactory(new PropertyValueFactory<>("column_codice_vaso"));
            column_descr_vaso.setCellValueFactory(new PropertyValueFactory<>("column_descr_vaso"));
            column_capacita.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));
            column_esi.setCellValueFactory(new PropertyValueFactory<>("column_esi"));
            column_id.setCellValueFactory(new PropertyValueFactory<>("column_id"));

            table.setOnMousePressed(new EventHandler<MouseEvent>()
            {
                @Override 
                public void handle(MouseEvent e) 
                {
                    // Acts only on a primary-button double-click.
                    if(e.isPrimaryButtonDown() && e.getClickCount() == 2)
                    {
                        ColumnTableSearchVascheGiacenza f = table.getSelectionModel().getSelectedItem();
                        // No row is selected, so the window stays open and the fields keep their
                        // values.
                        if(f == null)
                            return;
                        codice=f.getColumn_codice_vaso();
                        descrizione=f.getColumn_descr_vaso();
                        capacita=f.getColumn_capacita();
                        // Residuo has no column in the table, but it is still copied so getResiduo
                        // can return it.
                        residuo=f.getColumn_residuo();
                        giacenza=f.getColumn_esi();
                        id=f.getColumn_id();
                        Stage stage = (Stage) table.getScene().getWindow();
                        stage.close();
                    }
                }
            });

            // Reads the layout name from index 1 of checkLayout off the FX thread, then swaps
            // stylesheets on the FX thread. An unrecognised name leaves the stylesheets unchanged,
            // and a JSONException leaves them unchanged too.
            Task CheckTema = new Task<Void>()
            {
                @Override
                public Void call()
                {
                    try
                    {
                        List<String> check = util.checkLayout();
                        String layout = check.get(1).toString();
                        Platform.runLater(() ->
                        {
                            if(layout.equals("Layout Default") || check.equals(""))
                            {
                                table.getScene().getStylesheets().remove(GLOBAL_themeLight);
                                table.getScene().getStylesheets().add(GLOBAL_themeDefault);
                                table.getScene().getStylesheets().remove(GLOBAL_themeDark);
                            }
                            else
                            {
                                if(layout.equals("Layout Chiaro"))
                                {
                                    table.getScene().getStylesheets().remove(GLOBAL_themeDark);
                                    table.getScene().getStylesheets().add(GLOBAL_themeLight);
                                    table.getScene().getStylesheets().remove(GLOBAL_themeDefault);
                                }
                                else
                                if(layout.equals("Layout Scuro"))
                                {
                                    table.getScene().getStylesheets().remove(GLOBAL_themeLight);
                                    table.getScene().getStylesheets().add(GLOBAL_themeDark);
                                    table.getScene().getStylesheets().remove(GLOBAL_themeDefault);
                                }                                        
                            }
                        });
                    }
                    catch(JSONException jsx)
                    {
                        // layout check errors are ignored
                    }   
                    return null;
                }
            };
	   new Thread(CheckTema).start();             
        
        } catch (IOException ex) {            
            // Setup failures are written to the root logger, not shown to the user.
            Logger.getLogger("").log(Level.SEVERE, null, ex);
        }
  
    }

    /**
     * The where and where_key arguments are passed unchanged to Ricerca.giacenzaVasi, which
     * returns the rows as a JSONArray. A null result shows an alert.
     */
    public void setSearch(String where,String where_key) throws JSONException
    {
        JSONArray ret = new Ricerca().giacenzaVasi(where,where_key);
        if(ret!=null){
            // Cleared before refilling, so each call replaces the earlier rows.
            lista.clear();
            JSONArray arrayJson=ret;
        for(int i=0; i<arrayJson.length(); i++) {
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);                    
                        // Constructor arguments in order are false, "", id, code, description,
                        // residuo, giacenza, 0.0 and capacita.
                        lista.add(new ColumnTableSearchVascheGiacenza(
                                false,
                                "",
                                rec.getInt("id"), 
                                rec.getString("codice_vaso"), 
                                rec.getString("descr_vaso"), 
                                rec.getDouble("residuo"),
                                rec.getDouble("giacenza"),
                                0.0,
                                rec.getDouble("capacita")
                        )
                    );
                    } catch (JSONException ex) {
                        util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());                           
                        // The first malformed row ends the load after an alert. table.setItems
                        // below is skipped, so the rows added so far reach the table only if it
                        // already shows `lista`.
                        return;
                    }
                }
         table.setItems(lista);                
        }        
        else
        util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
    }
    public void setSearchLotto(String codiceDescrArticolo,String where,boolean cod_art_mx) throws JSONException
    {
         
        // Uses the ricerca instance held statically by FXMLDocumentController. It returns JSON
        // text, not an array, so the text is parsed below.
        String ret = FXMLDocumentController.ricerca.giacenzaLottiArticoloMexal(codiceDescrArticolo,where,cod_art_mx);
        if(ret!=null){
            lista.clear();
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(ret);
            for(int i=0; i<arrayJson.length(); i++) {
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);                    
                        // Capacity is also passed into the residuo slot, so rows loaded here
                        // report residuo equal to capacity. For example, capacita 100.0 and
                        // giacenza 40.0 give getResiduo() 100.0, not 60.0.
                        lista.add(new ColumnTableSearchVascheGiacenza(
                                false,
                                "",
                                rec.getInt("id"), 
                                rec.getString("codice_vaso"), 
                                rec.getString("descr_vaso"), 
                                rec.getDouble("capacita"), //residuo
                                rec.getDouble("giacenza"), //giacenza 
                                0.0,
                                rec.getDouble("capacita") //capacita
                        )
                    );
                    } catch (JSONException ex) {
                        util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());                       
                        // Same as setSearch: the first bad row stops the load and leaves the
                        // table's items unchanged.
                        return;
                    }
                }
         table.setItems(lista);                
        }        
        else
        util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
    }
    //SETTERS
    public void setCodice(String codice)
    {
        strCodice = codice;
    }
    //GETTERS
    public String getCodice()
    {
        // Code of the double-clicked row. It is set only by the double-click handler, not by
        // setCodice.
        return codice;
    }
    public String getDescrizione()
    {
        return descrizione;
    }
    public Double getGiacenza()
    {
        return giacenza;
    }
    public Double getResiduo()
    {
        // For rows loaded by setSearchLotto, this equals the capacity.
        return residuo;
    }
    public Double getCapacita()
    {
        return capacita;
    }
    public int getID()
    {
        return id;
    }
    public void setCodVaso(String codVaso){
        codvaso=codVaso;
    }    
}
