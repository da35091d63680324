/*
 * Shows a lookup window listing the gen_tipo_vino_ana_mx entries tied to one numeric id, and lets
 * a double-click pick one of them. The caller passes the id to setSearch. setSearch builds a
 * single SELECT, sends it through the remote database service and fills the table with each
 * record's code, description, VAT, unit and alternative code. A picked row's values are copied
 * into the str* fields and the window closes. The getters then return those values, or empty
 * strings if nothing was picked. A background task picks the scene's stylesheet from the saved
 * layout setting.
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
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.ColumnTableSearchArticoloMexal;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

public class SearchArticoloTipoVinoController implements Initializable {

    String anno = "";
    String flag = "";
    String magazzino="";

    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();
    ToastFXMessages toast = new ToastFXMessages();
    Utility util;
    String data_select = "";
    /**
     * A single list instance is cleared and refilled by setSearch, then handed to the table again.
     */
    ObservableList<ColumnTableSearchArticoloMexal> lista = null;
    @FXML
    TableView<ColumnTableSearchArticoloMexal> table_art;
    @FXML
    TableColumn<ColumnTableSearchArticoloMexal, String> column_descrizione;
    @FXML
    TableColumn<ColumnTableSearchArticoloMexal, String> column_codice;
    @FXML
    TableColumn<ColumnTableSearchArticoloMexal, String> column_iva;
    @FXML
    TableColumn<ColumnTableSearchArticoloMexal, String> column_um;
    @FXML
    TableColumn<ColumnTableSearchArticoloMexal, String> column_codalt;

     @FXML
    TextField editText_searcharticolo;
    
    String strCodice="";
    String strDescrizione="";
    String strID="";
    String strIva="";
    String strUm="";
    String strCodAlt="";

    public SearchArticoloTipoVinoController() {
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            // When the Utility constructor throws IOException, none of the setup below runs and
            // the error is only logged.
            util = new Utility();
            lista = FXCollections.observableArrayList();
            // Each PropertyValueFactory looks up the row property of the given name, so these
            // strings must match accessors of ColumnTableSearchArticoloMexal.
            this.column_descrizione.setCellValueFactory(new PropertyValueFactory<>("column_descrizione"));
            this.column_codice.setCellValueFactory(new PropertyValueFactory<>("column_codice"));
            this.column_iva.setCellValueFactory(new PropertyValueFactory<>("column_iva"));
            this.column_um.setCellValueFactory(new PropertyValueFactory<>("column_um"));
            this.column_codalt.setCellValueFactory(new PropertyValueFactory<>("column_codalt"));
            table_art.setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent e) {
                    if (e.isPrimaryButtonDown()) {
                        // Only a primary-button double press picks a row; a single press just
                        // moves the selection.
                        if (e.getClickCount() == 2) {
                            ColumnTableSearchArticoloMexal f =table_art.getSelectionModel().getSelectedItem();
                            // Double-clicking empty table space leaves nothing selected, so
                            // nothing is stored and the window stays open.
                            if (f == null) {
                                return;
                            }
                            strCodice=f.getColumn_codice();
                            strDescrizione=f.getColumn_descrizione();
                            strCodAlt=f.getColumn_codalt();
                            strIva=f.getColumn_iva();
                            strUm=f.getColumn_um();
                            Stage stage = (Stage) table_art.getScene().getWindow();
                            stage.close();
                        }
                    }
                }
            });
            // The layout is read off the JavaFX thread, and the stylesheet swap is posted back
            // with Platform.runLater, since scene changes belong on that thread.
            Task task = new Task<Void>() {
                @Override
                public Void call() {
                    try {
                        List<String> check = util.checkLayout();
                        String layout = check.get(1).toString();
                        Platform.runLater(() -> {
                            // Example: "Layout Chiaro" removes the dark and default sheets and
                            // adds the light one; "Layout Default" keeps only the default; any
                            // other name changes nothing.
                            if (!layout.equals("Layout Default") && !check.equals("")) {
                                if (layout.equals("Layout Chiaro")) {
                                    table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDark);
                                    table_art.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
                                    table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDefault);
                                } else if (layout.equals("Layout Scuro")) {
                                    table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeLight);
                                    table_art.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
                                    table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDefault);
                                }
                            } else {
                                table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeLight);
                                table_art.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
                                table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDark);
                            }
                        });
                    } catch (JSONException e) {
                    }
                    return null;
                }
            };
            new Thread(task).start();
        } catch (IOException ex) {
            Logger.getLogger(SearchArticoloTipoVinoController.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
    /**
     * Loads the table for one id; this class has no text listener, so this call is the only way
     * rows appear.
     */
    public void setSearch(String val){
        try {
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        // The three lists run in parallel, one entry each for this single SELECT.
        lastID.add(false);
        tipoSQL.add("select");
        long idTipoVinoAna;
        try {
            // The value is parsed as a whole number before it goes into the SQL text, so only
            // digits with an optional sign pass. For example, " 42 " becomes 42, while "4a" shows
            // the parse error and leaves the table untouched.
            idTipoVinoAna = Long.parseLong(val.trim());
        } catch (NumberFormatException ex) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
            return;
        }
        // The filter uses the parsed id plus the four company values held in
        // FXMLDocumentController.
        strSQL.add("SELECT codice,descrizione,id,iva,um,cod_alternativo FROM gen_tipo_vino_ana_mx WHERE id_tipo_vino_ana="+idTipoVinoAna+" AND azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' AND sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' AND cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"' AND icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"'");
        String str = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
        // The request is dbInteraction#@ followed by the JSON built above, sent to the server
        // address and port from FXMLDocumentController.
        data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        // A reply containing #ERR: counts as a failure and is shown as-is in an alert; any other
        // reply is parsed as a JSON array of records.
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            lista.clear();

            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    // iva is read as a number and turned into text with String.valueOf, so 22
                    // shows as 22.0.
                    lista.add(new ColumnTableSearchArticoloMexal(rec.getString("descrizione"),rec.getString("codice"),String.valueOf(rec.getDouble("iva")),rec.getString("um"),rec.getString("cod_alternativo")));
                } catch (JSONException ex) {
                    // A bad record is reported in its own alert and skipped, and the loop goes on,
                    // so the table still gets the remaining rows.
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());

                }
            }
            table_art.setItems(lista);
        } else {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
        } catch (JSONException ex) {
            Logger.getLogger(SearchArticoloTipoVinoController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public String getCodice(){
        return this.strCodice;
    }
    
    public String getIva(){
        return this.strIva;
    }
    
    public String getUm(){
        return this.strUm;
    }
    
    public String getCodAlt(){
        return this.strCodAlt;
    }
    
    public String getDesString(){
        return this.strDescrizione;
    }
    
    public String getID(){
        return this.strID;
    }
}
