/*
 * Runs a lookup window: typing a code fills a table with matching entries read through the remote
 * database service, and double-clicking a row stores its values and closes the window. Each text
 * change calls search. search builds one SELECT, wraps it with Utility.makeStringJsonDB, sends it
 * to the server named in FXMLDocumentController's globals, and replaces the table contents with
 * the parsed rows. The picked row's fields are kept in the str* fields, which the getters return
 * after the window closes; until a row is picked they are empty strings. A background task picks
 * the scene's stylesheet from the saved layout setting.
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

public class SearchArticoloMexalLottoController implements Initializable {

    String anno = "";
    String flag = "";
    String magazzino="";

    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();
    ToastFXMessages toast = new ToastFXMessages();
    Utility util;
    String data_select = "";
    /**
     * One list instance is created in initialize and reused: search clears and refills it, and it
     * is handed to the table again after each fill or clear.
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
    
    /**
     * These hold the values of the row picked by double-click, for the caller to read through the
     * getters; they stay empty if the window is closed another way.
     */
    String strCodice="";
    String strDescrizione="";
    String strID="";
    String strIva="";
    String strUm="";
    String strCodAlt="";

    public SearchArticoloMexalLottoController() {
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            // Only this constructor in the try can throw IOException; when it does, none of the
            // setup below runs and the error is only logged.
            util = new Utility();
            lista = FXCollections.observableArrayList();
            // Each PropertyValueFactory looks up the row property of the given name, so these
            // strings must match accessors of ColumnTableSearchArticoloMexal such as
            // getColumn_descrizione.
            this.column_descrizione.setCellValueFactory(new PropertyValueFactory<>("column_descrizione"));
            this.column_codice.setCellValueFactory(new PropertyValueFactory<>("column_codice"));
            this.column_iva.setCellValueFactory(new PropertyValueFactory<>("column_iva"));
            this.column_um.setCellValueFactory(new PropertyValueFactory<>("column_um"));
            this.column_codalt.setCellValueFactory(new PropertyValueFactory<>("column_codalt"));
            table_art.setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent e) {
                    if (e.isPrimaryButtonDown()) {
                        if (e.getClickCount() == 2) {
                            ColumnTableSearchArticoloMexal f =table_art.getSelectionModel().getSelectedItem();
                            // A double-click on an empty part of the table leaves nothing
                            // selected, so nothing is stored and the window stays open.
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
            // Every edit, each keystroke included, runs search synchronously on the JavaFX thread
            // with the trimmed text; an empty or all-space field empties the table instead of
            // querying.
            editText_searcharticolo.textProperty().addListener((observable, oldValue, newValue) -> {
                String codart=editText_searcharticolo.getText().trim();
                if(!codart.equals("")){
                    try {
                    search(codart);
                } catch (JSONException ex) {
                    Logger.getLogger(SearchArticoloMexalLottoController.class.getName()).log(Level.SEVERE, null, ex);
                }
                }else{
                    lista.clear();
                    table_art.setItems(lista);
                }
            });
            
            // The layout setting is read off the JavaFX thread, and only the stylesheet changes
            // are posted back through Platform.runLater, since scene changes belong on that
            // thread.
            Task task = new Task<Void>() {
                @Override
                public Void call() {
                    try {
                        List<String> check = util.checkLayout();
                        // The second entry of the checkLayout result is taken as the layout name.
                        String layout = check.get(1).toString();
                        Platform.runLater(() -> {
                            // Example: "Layout Scuro" removes the light and default sheets and
                            // adds the dark one; "Layout Default" keeps only the default of the
                            // three; any other name changes nothing.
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
            Logger.getLogger(SearchArticoloMexalLottoController.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
    
    /**
     * Runs the lookup for one code and refills the table; any failure is shown in an error alert.
     */
    private void search(String cod) throws JSONException{
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        // The three lists run in parallel, one entry each for this single SELECT.
        tipoSQL.add("select");
        // the typed code goes into a quoted SQL literal, so its quotes are doubled
        strSQL.add("SELECT b.codice,b.descrizione "
                + "FROM gen_tipo_vino_ana AS a LEFT JOIN gen_tipo_vino_ana_mx AS b ON a.id=b.id_tipo_vino_ana"
                + " WHERE a.codice='" + cod.replace("'", "''") + "' "
                + "AND a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                + "AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                + "AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' "
                + "AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
        lastID.add(false);
        String str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

        // The request is the text dbInteraction#@ followed by the JSON built above, sent to the
        // address and port held in FXMLDocumentController.
        data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        String codice = "";
        String descrizione = "";
        // A reply containing #ERR: counts as a failure and is shown as-is in the alert; any other
        // reply is parsed as a JSON array of records.
        if (!data_select.contains("#ERR:")) {
            lista.clear();
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    codice = rec.getString("codice");
                    descrizione = rec.getString("descrizione");
                    // The first two arguments take the record's descrizione and codice; the other
                    // three columns are left as empty strings.
                    lista.add(new ColumnTableSearchArticoloMexal(rec.getString("descrizione"),rec.getString("codice"),"","",""));
                } catch (JSONException ex) {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    // Returning here skips setItems, and the records read before the bad one stay
                    // in the list.
                    return;
                }
            }
            table_art.setItems(lista);
        } else {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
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
    /**
     * Puts an initial value in the search field and runs the lookup at once. Setting the text also
     * notifies the listener from initialize when the value differs. val must not be null, because
     * its length places the caret after the last character.
     */
    public void setSearch(String val) throws JSONException{
        editText_searcharticolo.setText(val);
        editText_searcharticolo.requestFocus();
        editText_searcharticolo.positionCaret(val.length());
        search(val);
    }
}
