/*
 * Backs a JavaFX picker for causali. setStringSearch loads code and description pairs from a JSON
 * array into the table. A left double-click on the selected row stores that row's code and
 * description and closes the window. The caller reads the choice through getStringCodice and
 * getStringDescrizione, which stay empty strings if the window closes without a pick.
 */
package vin.controller;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.ColumnTableGridSearchCausali;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;

public class GridSearchCausaliController implements Initializable {
    String strJsonsearch="";
    String strCodice="";
    String strDescrizione="";
    ObservableList<ColumnTableGridSearchCausali> lista_gridsearchcausali=null;
    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();
    @FXML TableView<ColumnTableGridSearchCausali> table_gridsearchcausali;
    @FXML TableColumn<ColumnTableGridSearchCausali, String> column_codice;
    @FXML TableColumn<ColumnTableGridSearchCausali, String> column_descrizione;
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The list is created before it is bound, so rows that setStringSearch adds later appear
        // without another setItems.
        lista_gridsearchcausali = FXCollections.observableArrayList();
	column_codice.setCellValueFactory(new PropertyValueFactory<ColumnTableGridSearchCausali, String>("column_codice"));
	column_descrizione.setCellValueFactory(new PropertyValueFactory<ColumnTableGridSearchCausali, String>("column_descrizione"));
	table_gridsearchcausali.setItems(lista_gridsearchcausali);
        // Only a press with click count 2 picks a row; a single press just leaves the table's
        // selection to move.
        table_gridsearchcausali.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent e) {
                if (e.isPrimaryButtonDown()) {
                        // code for left-click
                    if (e.getClickCount()==2)//solo in caso di doppio click
                    {
                        // This is null if the double-click lands on an empty area with nothing
                        // selected: then nothing is picked.
                        ColumnTableGridSearchCausali f=table_gridsearchcausali.getSelectionModel().getSelectedItem();
                        if (f == null) return;
                        strCodice=f.getColumn_codice();
                        strDescrizione=f.getColumn_descrizione();
                        Stage stage=(Stage)table_gridsearchcausali.getScene().getWindow();
                        stage.close();
                    }
                }
            }
        });
        table_gridsearchcausali.setItems(lista_gridsearchcausali);
    }
    /**
     * Appends one row per record. A record with a missing descrizione or a non-numeric codice is
     * logged and skipped.
     */
    public String setStringSearch(String search) {
        String ret = "";        
        String descrizione="";
        String codice="";
        JSONArray arrayJson = jsonUtil.strJsonToJSONArray(search);
        for (int k= 0; k< arrayJson.length(); k++)
        {
            final JSONObject rec;
            try {
                rec = arrayJson.getJSONObject(k);
                descrizione=rec.getString("descrizione").trim();
                // codice arrives as a number and is shown without a trailing .0: 12 is read as the
                // double 12.0, becomes "12.0", then becomes "12".
                codice=String.valueOf(rec.getDouble("codice")).replace(".0","");
                lista_gridsearchcausali.add(new ColumnTableGridSearchCausali(codice,descrizione));
            } catch (JSONException ex) {
                Logger.getLogger(GridSearchCausaliController.class.getName()).log(Level.SEVERE, null, ex);
            }           
        }
        table_gridsearchcausali.setItems(lista_gridsearchcausali);
        // Always returns an empty string.
        return ret;
    }
    public String getStringCodice() 
    {
        return strCodice;
    }
    public String getStringDescrizione()
    {
        return strDescrizione;
    }
    
}
