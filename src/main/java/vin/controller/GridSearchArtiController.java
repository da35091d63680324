/*
 * Shows codice/descrizione pairs in a popup table and keeps the pair the user double-clicks. The
 * caller fills the table by passing a JSON array string to setStringSearch, then reads the choice
 * through getStringCodice and getStringDescrizione. Both stay "" if the window closes without a
 * pick.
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

public class GridSearchArtiController implements Initializable {

    String strJsonsearch = "";
    /**
     * Set only by a primary-button double-click on a selected row.
     */
    String strCodice = "";
    String strDescrizione = "";
    ObservableList<ColumnTableGridSearchCausali> lista_gridsearchcausali = null;
    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();

    @FXML
    TableView<ColumnTableGridSearchCausali> table_gridsearcharti;

    @FXML
    TableColumn<ColumnTableGridSearchCausali, String> column_codice;

    @FXML
    TableColumn<ColumnTableGridSearchCausali, String> column_descrizione;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        lista_gridsearchcausali = FXCollections.observableArrayList();
        column_codice.setCellValueFactory(new PropertyValueFactory<>("column_codice"));
        column_descrizione.setCellValueFactory(new PropertyValueFactory<>("column_descrizione"));
        table_gridsearcharti.setItems(lista_gridsearchcausali);
        table_gridsearcharti.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(final MouseEvent e) {
                // Only a primary-button double press on a selected row stores the pair and closes
                // the window that holds the table; a press with no selection does nothing.
                if (e.isPrimaryButtonDown() && e.getClickCount() == 2) {
                    ColumnTableGridSearchCausali f = table_gridsearcharti.getSelectionModel().getSelectedItem();
                    if (f == null) return;
                    strCodice = f.getColumn_codice();
                    strDescrizione = f.getColumn_descrizione();
                    Stage stage = (Stage) table_gridsearcharti.getScene().getWindow();
                    stage.close();
                }
            }
        });

        table_gridsearcharti.setItems(lista_gridsearchcausali);
    }

    /**
     * Appends to the existing list, so repeated calls add up. Each element needs string keys
     * "descrizione" (trimmed) and "codice" (not trimmed); a bad element is logged and skipped. The
     * return value is always "".
     */
    public String setStringSearch(String search) {
        String descrizione = "";
        String codice = "";
        JSONArray arrayJson = jsonUtil.strJsonToJSONArray(search);
        for (int k = 0; k < arrayJson.length(); k++) {
            try {
                JSONObject rec = arrayJson.getJSONObject(k);
                descrizione = rec.getString("descrizione").trim();
                codice = rec.getString("codice");
                lista_gridsearchcausali.add(new ColumnTableGridSearchCausali(codice, descrizione));
            } catch (JSONException ex) {
                Logger.getLogger(GridSearchCausaliController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        table_gridsearcharti.setItems(lista_gridsearchcausali);
        return "";
    }

    public String getStringCodice() {
        return strCodice;
    }

    public String getStringDescrizione() {
        return strDescrizione;
    }
}
