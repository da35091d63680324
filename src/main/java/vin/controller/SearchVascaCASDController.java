/*
 * JavaFX controller for a picker window that lists rows of gen_vasi_vinari_ana, each with its
 * summed movement quantity, and hands the chosen row back to whoever opened it. initialize
 * replaces the table's columns with five built in code, adds a live text filter over the loaded
 * rows, and adds a double-click handler that copies the selected row into fields and closes the
 * window. It also starts a background task that applies the theme stylesheet. The opener calls
 * setSearch to run the query on the server and fill the shared list `lista`, and reads the getters
 * once the window has closed.
 */
package vin.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ObservableValue;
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
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.ColumnTableGridSearchVascaPro;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

import static vin.controller.FXMLDocumentController.GLOBAL_AZIENDA;
import static vin.controller.FXMLDocumentController.GLOBAL_CODCOMM;
import static vin.controller.FXMLDocumentController.GLOBAL_ICQRF;
import static vin.controller.FXMLDocumentController.GLOBAL_IP;
import static vin.controller.FXMLDocumentController.GLOBAL_PORT;
import static vin.controller.FXMLDocumentController.GLOBAL_SOTTOAZZ;
import static vin.controller.FXMLDocumentController.GLOBAL_themeDark;
import static vin.controller.FXMLDocumentController.GLOBAL_themeDefault;
import static vin.controller.FXMLDocumentController.GLOBAL_themeLight;

public class SearchVascaCASDController implements Initializable {    
    String anno = "";
    String flag = "";
    String magazzino = "";  
    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();
    ToastFXMessages toast=new ToastFXMessages();
    Utility util;
    String data_select = "";
    /**
     * Master list of every row loaded by setSearch. The filter listener reads it, and the table
     * shows it directly whenever the search box is empty.
     */
    ObservableList <ColumnTableGridSearchVascaPro> lista = null;
    String codice = "";
    
    @FXML
    TableView<ColumnTableGridSearchVascaPro> table_art;
    @FXML
    TableColumn<ColumnTableGridSearchVascaPro,Integer> column_id;
    @FXML
    TableColumn<ColumnTableGridSearchVascaPro,String>  column_descr_vaso;
    @FXML
    TableColumn<ColumnTableGridSearchVascaPro,String> column_codice_vaso;
    @FXML
    TableColumn<ColumnTableGridSearchVascaPro,Double> column_capacita;
    @FXML
    TableColumn<ColumnTableGridSearchVascaPro,Double> column_esi;
        
    @FXML
    TextField editText_searcharticolo;
    
    /**
     * Selection result, written only by the double-click handler and read through the getters. If
     * the window closes without a double-click, these keep their initial empty or zero values.
     */
    String strCodice = "";
    String strDescrizione = "";
    int ID = 0;
    String cod_stato_fisico = "";
    String atto_cert = "";
    String strAnnata = "";
    Double capacita = 0.0;
    Double giacenza = 0.0;

    /**
     * Runs when the FXML is loaded, so `util` and `lista` exist before setSearch or the filter
     * listener can use them.
     */
    @Override//QUESTO EVENTO VIENE LANCIATO PRIMA DI TUTTI GLI ALTRI
    public void initialize(URL url, ResourceBundle rb) {
        try { 
            util = new Utility();
            lista = FXCollections.observableArrayList();

            // Every column is typed as String, and numeric properties go through asString(). This
            // makes getCellData(...).toString() in the filter work the same way for every column.
            TableColumn<ColumnTableGridSearchVascaPro, String> empIdCol 
            = new TableColumn<>("column_idvasca");
            empIdCol.setText("ID");
            empIdCol.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures<ColumnTableGridSearchVascaPro, String>,
                      ObservableValue<String>>() {
                         @Override
                         public ObservableValue<String> call(TableColumn.CellDataFeatures<ColumnTableGridSearchVascaPro, String> p) {
                             return p.getValue().getColumn_idvasca().asString();
                         }
                      }
            );

            TableColumn<ColumnTableGridSearchVascaPro, String> empIdCowl 
               = new TableColumn<>("column_codicevasca");
            empIdCowl.setText("CODICE");
            empIdCowl.setCellValueFactory(
             new Callback<TableColumn.CellDataFeatures<ColumnTableGridSearchVascaPro, String>,
                   ObservableValue<String>>() {
                      @Override
                      public ObservableValue<String> call(TableColumn.CellDataFeatures<ColumnTableGridSearchVascaPro, String> p) {
                          return p.getValue().getColumn_codicevasca();
                      }
                   }
            );

            TableColumn<ColumnTableGridSearchVascaPro, String> empIdCdowl 
               = new TableColumn<>("column_descrvasca");
            empIdCdowl.setText("DESCRIZIONE");
            empIdCdowl.setCellValueFactory(
             new Callback<TableColumn.CellDataFeatures<ColumnTableGridSearchVascaPro, String>,
                   ObservableValue<String>>() {
                      @Override
                      public ObservableValue<String> call(TableColumn.CellDataFeatures<ColumnTableGridSearchVascaPro, String> p) {
                          return p.getValue().getColumn_descrvasca();
                      }
                   }
            );

            TableColumn<ColumnTableGridSearchVascaPro, String> empIdCdowlf 
               = new TableColumn<>("column_giacenzavasca");
            empIdCdowlf.setText("GIACENZA");
            empIdCdowlf.setCellValueFactory(
             new Callback<TableColumn.CellDataFeatures<ColumnTableGridSearchVascaPro, String>,
                   ObservableValue<String>>() {
                      @Override
                      public ObservableValue<String> call(TableColumn.CellDataFeatures<ColumnTableGridSearchVascaPro, String> p) {
                          return p.getValue().getColumn_giacenzavasca().asString();
                      }
                   }
            );

            TableColumn<ColumnTableGridSearchVascaPro, String> empIdCdowldf 
               = new TableColumn<>("column_capacita");
            empIdCdowldf.setText("CAPACITA");
            empIdCdowldf.setCellValueFactory(
             new Callback<TableColumn.CellDataFeatures<ColumnTableGridSearchVascaPro, String>,
                   ObservableValue<String>>() {
                      @Override
                      public ObservableValue<String> call(TableColumn.CellDataFeatures<ColumnTableGridSearchVascaPro, String> p) {
                          return p.getValue().getColumn_capacita().asString();
                      }
                   }
            );

            // Replaces whatever columns the table already has with these five, in this order. Both
            // the display order and the order the filter tests columns in come from this list.
            table_art.getColumns().setAll(empIdCol,empIdCowl,empIdCdowl,empIdCdowlf,empIdCdowldf);
                      
            // Fires on each edit of the search box and rebuilds the visible rows from `lista`. A
            // row is kept when any column's text contains the typed text, compared without case.
            // For example, typing "12" keeps a row with ID 12 and also a row with capacity 1200.0,
            // because asString gives "1200.0".
            editText_searcharticolo.textProperty().addListener(new InvalidationListener()
             {
                @Override
                public void invalidated(Observable o) 
                {
                        if (editText_searcharticolo.textProperty().get().isEmpty()) 
                        {
                               // Shows the master list object itself, not a copy, so later refills
                               // by setSearch appear at once.
                               table_art.setItems(lista);
                              return;
                         }
                         // The filtered result is a separate list. It does not follow later
                         // changes to `lista` until the text is edited again.
                         ObservableList<ColumnTableGridSearchVascaPro> tableItems = FXCollections.observableArrayList();
                         ObservableList<TableColumn<ColumnTableGridSearchVascaPro, ?>> cols = table_art.getColumns();
                        for (int i = 0; i < lista.size(); i++) 
                        {
                                for (int j = 0; j < cols.size(); j++) {
                                    TableColumn col = cols.get(j);
                                    String cellValue = col.getCellData(lista.get(i)).toString();
                                    cellValue = cellValue.toLowerCase();
                                    if (cellValue.contains(editText_searcharticolo.textProperty().get().toLowerCase())) {
                                        tableItems.add(lista.get(i));
                                        // Stops checking a row's other columns once one matches,
                                        // so a row where several columns match is added only once.
                                        break;
                                    }                        
                                }
                         }
                        table_art.setItems(tableItems);
                    }
             });
            
        // Picks a row on a double-click with the primary button. A single click only changes the
        // selection.
        table_art.setOnMousePressed(new EventHandler<MouseEvent>()
        {
            @Override 
            public void handle(MouseEvent e) 
            {
                if(e.isPrimaryButtonDown() && e.getClickCount() == 2)
                {
                    int id_remove = table_art.getSelectionModel().getSelectedIndex();
                    // getSelectedIndex returns -1 when no row is selected, and then nothing is
                    // copied and the window stays open.
                    if(id_remove != -1)
                    {
                        try 
                        {
                            ColumnTableGridSearchVascaPro f = table_art.getSelectionModel().getSelectedItem();
                            // Copies the row's values into fields before closing, because the
                            // caller reads them through the getters after this window is gone.
                            strCodice = f.getColumn_codicevasca().getValue();
                            strDescrizione = f.getColumn_descrvasca().getValue();                                
                            giacenza = f.getColumn_giacenzavasca().getValue();
                            capacita= f.getColumn_capacita().getValue();
                            ID = f.getColumn_idvasca().getValue();
                        
                            // Closing this window ends the picker. The opener then reads the
                            // getters.
                            Stage stage = (Stage) table_art.getScene().getWindow();
                            stage.close();
                        } catch (Exception ex) 
                        {
                            util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                        }
                    }
                }
            }
        });

            // Reads the saved layout off the FX thread. The stylesheet changes go back through
            // Platform.runLater, because the scene may only be changed on the FX thread.
            Task CheckTema = new Task<Void>()
            {
                @Override
                public Void call()
                {
                    try
                    {
                        List<String> check = util.checkLayout();
                        // The layout name is taken from index 1 of the list returned by
                        // checkLayout.
                        String layout = check.get(1).toString();
                        Platform.runLater(() ->
                        {
                            // Adds the one matching stylesheet and removes the other two. "Layout
                            // Default", "Layout Chiaro" and "Layout Scuro" each choose one theme.
                            // Any other name leaves the stylesheets as they are.
                            if(layout.equals("Layout Default") || check.equals(""))
                            {
                                table_art.getScene().getStylesheets().remove(GLOBAL_themeLight);
                                table_art.getScene().getStylesheets().add(GLOBAL_themeDefault);
                                table_art.getScene().getStylesheets().remove(GLOBAL_themeDark);
                            }
                            else
                            {
                                if(layout.equals("Layout Chiaro"))
                                {
                                    table_art.getScene().getStylesheets().remove(GLOBAL_themeDark);
                                    table_art.getScene().getStylesheets().add(GLOBAL_themeLight);
                                    table_art.getScene().getStylesheets().remove(GLOBAL_themeDefault);
                                }
                                else
                                if(layout.equals("Layout Scuro"))
                                {
                                    table_art.getScene().getStylesheets().remove(GLOBAL_themeLight);
                                    table_art.getScene().getStylesheets().add(GLOBAL_themeDark);
                                    table_art.getScene().getStylesheets().remove(GLOBAL_themeDefault);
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
	   // Started as a plain thread, so opening the window does not wait for the layout lookup.
	   new Thread(CheckTema).start();             
            
        } catch (IOException ex) 
        {
            // An IOException anywhere in the setup is shown to the user as an error dialog.
            util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
        }
        
    }        
        
    ////// METODI ///////////////////////////////////////////////////////////////////

    //GETTERS
    public String getCodiceVasca()
    {
        // Holds the code of the double-clicked row, or "" if none was picked.
        return strCodice;
    }
    public Double getCapacitaVasca()
    {
        return capacita;
    }
    public Double getGiacenzaVasca()
    {
        return giacenza;
    }
    public int getIDVasca()
    {
        // Holds the id of the double-clicked row, or 0 if none was picked.
        return ID;
    }
    public String getDescrizioneVasca()
    {
        return strDescrizione;
    }
    public void setCodice(String val)
    {
        codice = val;
    }

    /**
     * Builds a request holding a single select statement. tipoSQL, strSQL and lastID are parallel
     * lists with one entry each, at the same index.
     */
    public void setSearch(String val)
    {
        try {
            List<String>tipoSQL = new ArrayList<>();
            List<String>strSQL = new ArrayList<>();
            List<Boolean>lastID = new ArrayList<>();
            lastID.add(false);
            tipoSQL.add("select");

            // The inner query adds up qta_mov for each row of gen_vasi_vinari_ana through a LEFT
            // JOIN, and COALESCE turns a row with no movements into 0. It is limited to the global
            // azienda, sotto_az, icqrf and committente values. The outer query keeps rows whose
            // total is 0 or whose tipo_prod equals `val`. Single quotes in `val` are doubled for
            // the SQL literal, so O'X becomes O''X.
            strSQL.add("SELECT x.id,x.giacenza,x.prodotto,x.descrizione,x.codice,x.capacita FROM"
                    + "( SELECT COALESCE(SUM(b.qta_mov),0) AS giacenza,a.id,a.tipo_prod AS prodotto,a.codice_vaso AS codice,a.descr_vaso AS descrizione,a.capacita FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE a.azienda='"
                    +GLOBAL_AZIENDA+"' AND a.sotto_az='"
                    +GLOBAL_SOTTOAZZ+"' AND a.icqrf='"
                    +GLOBAL_ICQRF+"' AND a.cod_committente='"
                    +GLOBAL_CODCOMM+"' GROUP BY a.id"
                    + ") AS x WHERE x.giacenza=0 OR x.prodotto='"
                    + (val == null ? null : val.replace("'", "''"))+"'");
            String str = util.makeStringJsonDB("ON",tipoSQL,strSQL,null,null,lastID,null);
            
            // Sends the request to the server at GLOBAL_IP:GLOBAL_PORT. The body is prefixed with
            // "dbInteraction#@".
            data_select = sk1Comm.ServerEsecuteRequest(
                    GLOBAL_IP,
                    GLOBAL_PORT,
                    "dbInteraction#@"+str
            );
                   
            // A response containing "#ERR:" is treated as a server error and shown as-is. Anything
            // else is parsed as a JSON array of rows.
            if(!data_select.contains("#ERR:"))
            {
                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                // Cleared before refilling, so each call replaces the earlier results instead of
                // adding to them.
                lista.clear();
            for(int i=0; i<arrayJson.length(); i++) 
             {
                // Each row is parsed on its own. A malformed row shows an alert and is skipped,
                // and the remaining rows still load.
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);                    
                    // Row arguments in order are id, code, description, stock, capacity and a
                    // sixth value fixed at 0.00.
                    lista.add(new ColumnTableGridSearchVascaPro(
                    rec.getInt("id"), 
                    rec.getString("codice"), 
                    rec.getString("descrizione"),
                    rec.getDouble("giacenza"),
                    rec.getDouble("capacita"),
                    0.00
                    )
                );
                } catch (JSONException ex) {
                    util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                }
             }
            // Shows the full list even if the search box still holds text. Filtering applies again
            // at the next edit.
            table_art.setItems(lista);
            }
            else
                util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
        } catch (JSONException ex) {
                    // When the whole response cannot be parsed as JSON, the raw server text is
                    // shown to the user.
                    util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
        }        
    }
}
