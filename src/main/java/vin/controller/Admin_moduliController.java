/*
 * Runs a JavaFX screen that shows the users held on the server and three lists of modules beneath
 * them. On startup it paints the round image, binds each list view to its observable list, and
 * adds selection listeners: choosing a user empties the first module list, and choosing an entry
 * there empties the second. It then loads the users. Loading builds a JSON request with one select
 * statement, sends it through the shared server link on FXMLDocumentController, and parses the
 * reply into the user list. The refresh button reloads the users and empties all three module
 * lists and their selections.
 */
package vin.controller;

import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXPasswordField;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Circle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.ColumnTableIDescrizione;
import vin.Class.ColumnTableModuli;

public class Admin_moduliController implements Initializable {

    @FXML private StackPane     stack;
    @FXML private Circle rounde_image;
    @FXML private JFXListView<ColumnTableIDescrizione> listview_utenti;
    @FXML private JFXPasswordField editText_password;
    @FXML private JFXPasswordField editText_repassword;
    @FXML private JFXListView<ColumnTableModuli> listview_nodo1;
    @FXML private JFXListView<ColumnTableModuli> listview_nodo2;
    @FXML private JFXListView<ColumnTableModuli> listview_nodo3;
    
    /**
     * Backing lists for the four views; once initialize binds them with setItems, adding to or
     * clearing a list changes what its view shows.
     */
    ObservableList<ColumnTableIDescrizione> lista_utenti    = FXCollections.observableArrayList();
    ObservableList<ColumnTableModuli> lista_nodo1 = FXCollections.observableArrayList();
    ObservableList<ColumnTableModuli> lista_nodo2 = FXCollections.observableArrayList();
    ObservableList<ColumnTableModuli> lista_nodo3 = FXCollections.observableArrayList();

    @FXML
    void btnRefreshUtentiAction(ActionEvent event) throws JSONException {
        // Clearing the selection fires the user listener with a null value, which it ignores, so
        // nothing else changes before the reload.
        listview_utenti.getSelectionModel().clearSelection();
        refreshListUtenti();
        lista_nodo1.clear();
        lista_nodo2.clear();
        lista_nodo3.clear();
        listview_nodo1.getSelectionModel().clearSelection();
        listview_nodo2.getSelectionModel().clearSelection();
        listview_nodo3.getSelectionModel().clearSelection();
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            Image im;
            im = new Image("/vin/images/moduli.png");
            rounde_image.setFill(new ImagePattern(im));
            
            listview_utenti.setItems(lista_utenti);
            listview_nodo1.setItems(lista_nodo1);
            listview_nodo2.setItems(lista_nodo2);
            listview_nodo3.setItems(lista_nodo3);
            
            listview_utenti.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ColumnTableIDescrizione>() {
                @Override
                public void changed(ObservableValue<? extends ColumnTableIDescrizione> observable, ColumnTableIDescrizione oldValue, ColumnTableIDescrizione newValue) {
                    // A cleared selection arrives here as null; this check keeps that case from
                    // touching the module list.
                    if(newValue != null){
                        try {
                            listview_nodo1.getSelectionModel().clearSelection();
                            lista_nodo1.clear();
                        } catch (Exception ex) {
                            Logger.getLogger(Admin_moduliController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            });    
            
            listview_nodo1.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ColumnTableModuli>() {
                @Override
                public void changed(ObservableValue<? extends ColumnTableModuli> observable, ColumnTableModuli oldValue, ColumnTableModuli newValue) {
                    // Same rule as the user listener: a null value from a cleared selection is
                    // skipped, so only a real pick empties the second list.
                    if(newValue != null){
                        try {
                            listview_nodo2.getSelectionModel().clearSelection();
                            lista_nodo2.clear();
                        } catch (Exception ex) {
                            Logger.getLogger(Admin_moduliController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            });    


            // Runs after the lists are bound and the listeners are attached, so the loaded users
            // show at once.
            refreshListUtenti();
            
        } catch (JSONException ex) {
            // Only the user load throws JSONException here; it is logged and the screen stays open
            // with whatever was loaded.
            Logger.getLogger(Admin_moduliController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public void refreshListUtenti() throws JSONException{
        // These four lists run in parallel: index 0 of each describes the same statement. Here
        // there is one statement, so each list gets one entry (no last ID, type "select", length
        // 0).
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String data_select = "";
        String strJson;
           //sentenza sql select*
            lastID.add(Boolean.FALSE);
            strSQL.add("SELECT username,administrator,id FROM gen_utenti");
            tipoSQL.add("select");
            lenghtBidimensionalArray.add(0);
            strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null,lastID, lenghtBidimensionalArray);
            // The request is the text "dbInteraction#@" followed by the JSON. The reply is either
            // JSON array text or a message that contains "#ERR:".
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            if(!data_select.contains("#ERR:")){
            // Cleared only after a good reply, so on a server error the users already shown stay
            // in place.
            lista_utenti.clear();
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for(int i=0;i <arrayJson.length(); i++){
                try {
                    JSONObject  rec  = arrayJson.getJSONObject(i);
                    int admin = rec.getInt("administrator");
                    boolean administrator = false;
                    if(admin==1)
                        administrator = true;
                    
                    
                    // The name is lowercased before the compare, so "AdminWBS" and "adminwbs" are
                    // both left out of the list.
                    if(!(rec.getString("username").toLowerCase().equals("adminwbs"))){
                    
                    lista_utenti.add(new ColumnTableIDescrizione(rec.getInt("id"),rec.getString("username")));
                    }                    
                    
                } catch (JSONException ex) {
                    // A bad row shows an alert and ends the load early; rows added before it stay,
                    // and the view refresh below is skipped.
                    FXMLDocumentController.util.alertWindow(stack, ex.toString(), "ERRORE", "ERRORE");
                    return;
                }
            }
            listview_utenti.refresh();
            }
            else{
                // The server's error text is shown in the alert as it came back.
                FXMLDocumentController.util.alertWindow(stack, data_select, "ERRORE", "ERRORE");
            }
            
    }    
}
