/*
 * Backs a dialog for picking a wine type. Each change to the search field sends one SELECT through
 * Sk1SrvCommunicator, and the JSON reply refills the table with wine types in physical state '1'
 * whose summed stock is positive. A primary double-click on a row copies that row's values into
 * the controller's fields and closes the window; the caller then reads them through the getters.
 * setCodVino must come before the search text changes, because the listener reads codvino when it
 * builds each query; setSearch then fills the field and so fires that query. A background task
 * reads the saved layout and switches the scene's theme sheet.
 */
package vin.controller;

import static vin.controller.FXMLDocumentController.GLOBAL_AZIENDA;
import static vin.controller.FXMLDocumentController.GLOBAL_CODCOMM;
import static vin.controller.FXMLDocumentController.GLOBAL_ICQRF;
import static vin.controller.FXMLDocumentController.GLOBAL_IP;
import static vin.controller.FXMLDocumentController.GLOBAL_PORT;
import static vin.controller.FXMLDocumentController.GLOBAL_SOTTOAZZ;
import static vin.controller.FXMLDocumentController.GLOBAL_themeDark;
import static vin.controller.FXMLDocumentController.GLOBAL_themeDefault;
import static vin.controller.FXMLDocumentController.GLOBAL_themeLight;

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

import vin.Class.ColumnTableSearchTipoVino;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

public class SearchTipoVinoSfusoTaglioCController implements Initializable {

    
    String anno = "";
    String flag = "";
    String magazzino="";

    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();
    ToastFXMessages toast = new ToastFXMessages();
    /**
     * Assigned in initialize; it stays null if creating Utility throws.
     */
    Utility util;

    /**
     * Raw reply of the last query. A reply containing #ERR: is shown in an alert as it stands
     * instead of being parsed.
     */
    String data_select="";

    /**
     * Created once in initialize and then reused: each good reply clears and refills this same
     * instance, which is also the one set on the table.
     */
    ObservableList<ColumnTableSearchTipoVino> lista = null;

    @FXML
    TableView<ColumnTableSearchTipoVino> table_art;

    @FXML
    TableColumn<ColumnTableSearchTipoVino, String> column_descrizione;

    @FXML
    TableColumn<ColumnTableSearchTipoVino, String> column_codice;

   
    @FXML
    TextField editText_searcharticolo;

    /**
     * These are filled only by a double-click on a row. Until then the getters return the empty
     * defaults here, and capacita stays 0.0.
     */
    String strCodice = "";
    String strDescrizione = "";
    String strID = "";
    String cod_stato_fisico="";
    String atto_cert="";
    String strAnnata="";
    Double  capacita=0D;
    
    /**
     * Code of a wine type to leave out of the results, set by setCodVino. While it is empty, only
     * rows whose code is an empty string are excluded.
     */
    String codvino ="";

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // If creating Utility throws IOException, it is logged and none of the columns, handlers
        // or the theme task below get set up.
        try {
            util = new Utility();

            lista = FXCollections.observableArrayList();

            column_descrizione.setCellValueFactory(
                    new PropertyValueFactory<>("column_descrizione"));

            column_codice.setCellValueFactory(
                    new PropertyValueFactory<>("column_codice"));

            

            table_art.setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent e) {

                    // Only a primary-button double click selects. With no row selected the
                    // selected item is null and nothing is picked.
                    if (e.isPrimaryButtonDown() && (e.getClickCount() == 2)) {
                        ColumnTableSearchTipoVino f = table_art.getSelectionModel().getSelectedItem();
                        if (f == null) return;

                        strCodice = f.getColumn_codice();
                        // The numeric id is kept as text, e.g. 42 becomes "42".
                        strID = "" + f.getColumn_id();
                        strAnnata = f.getAnno();
                        strDescrizione = f.getColumn_descrizione();
                        atto_cert=f.getAtto_cert();
                        cod_stato_fisico=f.getColumn_stato_fisico();
                        capacita=f.getCapacita();

                        // Closing the window ends the pick; the fields set above are what the
                        // getters return from now on.
                        Stage stage = (Stage) table_art.getScene().getWindow();
                        stage.close();

                    }
                }
            });

            // Runs on every text change, including one made by setSearch. Each run makes one
            // request and takes its reply as the return value, so the dialog waits for the server
            // on each keystroke.
            editText_searcharticolo.textProperty().addListener((observable, oldValue, newValue) -> {
                String codart = editText_searcharticolo.getText().trim();
                // Blank or whitespace-only text skips the server and empties the table instead.
                if (!codart.equals("")) {

                    try {
                        // quotes doubled so every value stays inside its SQL literal
                        String codartSql = sqlText(codart);
                        // The three lists are parallel, with one entry per statement: its kind,
                        // its SQL text and a false flag in lastID.
                        List<String> tipoSQL = new ArrayList<>();
                        List<String> strSQL = new ArrayList<>();
                        List<Boolean> lastID = new ArrayList<>();
                                                
                        lastID.add(false);
                        
                        tipoSQL.add("select");
                        // The subquery sums qta per wine type and company keys. Because
                        // x.giacenza>0 is in WHERE, types with no movements (a NULL sum) or a sum
                        // of zero or less are dropped despite the LEFT JOIN. The '%text%' patterns
                        // match the text anywhere in the description or the code.
                        strSQL.add("SELECT a.codice,a.descrizione,a.id,a.sian_cod_stato_fisico,a.sian_atto_certificato,a.sian_annata,a.sian_volume_nominale,x.giacenza "
                        + "FROM gen_tipo_vino_ana AS a "
                        + "LEFT JOIN (SELECT cod_committente,azienda,sotto_az,icqrf,cod_tipo_vino,SUM(qta) AS giacenza FROM c_movimenti GROUP BY cod_tipo_vino,azienda,sotto_az,icqrf,cod_committente) as x "
                        + "ON a.codice=x.cod_tipo_vino AND a.azienda=x.azienda AND a.sotto_az=x.sotto_az AND a.icqrf=x.icqrf AND a.cod_committente=x.cod_committente "
                        + "WHERE (a.descrizione LIKE '%" + codartSql + "%' OR a.codice LIKE '%" + codartSql + "%') AND a.codice<>'"+sqlText(codvino)+"' "
                        + "AND a.azienda='"+sqlText(GLOBAL_AZIENDA)+"' AND a.sotto_az='"+sqlText(GLOBAL_SOTTOAZZ)+"' AND a.icqrf='"+sqlText(GLOBAL_ICQRF)+"' AND a.cod_committente='"+sqlText(GLOBAL_CODCOMM)+"' "
                        + "AND a.sian_cod_stato_fisico='1' AND x.giacenza>0");
                        String request = util.makeStringJsonDB("ON",tipoSQL,strSQL,null,null,lastID,null);
                        data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + request);
                        // The reply is checked for the #ERR: marker before any JSON parsing.
                        if (!data_select.contains("#ERR:")) {

                            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);

                            // Cleared only after a reply without the error marker, so an error
                            // reply leaves the previous results on screen.
                            lista.clear();

                            for (int i = 0; i < arrayJson.length(); i++) {
                                try {
                                    // A record with a missing field or a wrong type throws here.
                                    // Only that record is skipped after an alert, and the loop
                                    // goes on with the next one.
                                    JSONObject rec = arrayJson.getJSONObject(i);
                                    // The fourth argument is always an empty string and the last
                                    // is always 0D, whatever the record holds.
                                    lista.add(new ColumnTableSearchTipoVino(rec.getInt("id"), rec.getString("descrizione"),rec.getString("codice"), "", rec.getString("sian_cod_stato_fisico"), rec.getString("sian_atto_certificato"), rec.getString("sian_annata"),rec.getDouble("sian_volume_nominale"),0D));
                                } catch (JSONException ex) {
                                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                }
                            }

                            table_art.setItems(lista);

                        } else {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                        }
                    } catch (JSONException ex) {
                        // A JSONException from turning the whole reply into an array shows the
                        // communicator's error text, not the exception.
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", sk1Comm.error);
                    }
                } else {
                    lista.clear();
                    table_art.setItems(lista);
                }
            });
            

            // The layout is read on a background thread and the theme applied on the JavaFX thread.
            // JSON errors from checkLayout are dropped, so the scene keeps whatever theme it had.
            Task<Void> task = new Task<Void>() {
                @Override
                public Void call() {
                    try {
                        List<String> check = util.checkLayout();
                        // The second entry of checkLayout is the layout name. A name that matches
                        // no branch leaves the stylesheets as they are.
                        String layout = check.get(1).toString();

                        // Each branch adds one theme and removes the other two. Adding the theme
                        // that is already active can list it twice, since the stylesheet list
                        // accepts duplicates.
                        Platform.runLater(() -> {
                            if ((layout.equals("Layout Default")) || (check.equals(""))) {
                                table_art.getScene().getStylesheets().remove(GLOBAL_themeLight);
                                table_art.getScene().getStylesheets().add(GLOBAL_themeDefault);
                                table_art.getScene().getStylesheets().remove(GLOBAL_themeDark);
                            } else if (layout.equals("Layout Chiaro")) {
                                table_art.getScene().getStylesheets().remove(GLOBAL_themeDark);
                                table_art.getScene().getStylesheets().add(GLOBAL_themeLight);
                                table_art.getScene().getStylesheets().remove(GLOBAL_themeDefault);
                            } else if (layout.equals("Layout Scuro")) {
                                table_art.getScene().getStylesheets().remove(GLOBAL_themeLight);
                                table_art.getScene().getStylesheets().add(GLOBAL_themeDark);
                                table_art.getScene().getStylesheets().remove(GLOBAL_themeDefault);

                            };
                        });

                    } catch (JSONException ex) {
                    }
                    return null;
                }
            };
            new Thread(task).start();
        } catch (IOException ex) {
            Logger.getLogger(SearchTipoVinoSfusoTaglioCController.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Code of the picked row, or an empty string if no row was double-clicked.
     */
    public String getCodice() {
        return strCodice;
    }
    
    public Double getCapacita() {
        return capacita;
    }
    
    public String getAnno() {
        return strAnnata;
    }
    
    public String getDesString() {
        return strDescrizione;
    }
    
    public String getAttoCert() {
        return atto_cert;
    }
    
    public String getStatoFisico() {
        return cod_stato_fisico;
    }

    public String getID() {
        return strID;
    }
    
  
    /**
     * setText fires the text listener only when val differs from the current text, so this runs at
     * most one query. The caret goes after the last character so that typing continues from there.
     */
    public void setSearch(String val) {

        editText_searcharticolo.setText(val);
        editText_searcharticolo.requestFocus();
        editText_searcharticolo.positionCaret(val.length());
    }
    
    
     /**
      * Must be set before setSearch to affect the first query. A later change only takes effect at
      * the next text change.
      */
     public void setCodVino(String val) {
        codvino=val;
      
    }

    /**
     * Doubles each single quote, e.g. d'oro becomes d''oro. A null value becomes the text null
     * through String.valueOf.
     */
    private static String sqlText(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

  
}
