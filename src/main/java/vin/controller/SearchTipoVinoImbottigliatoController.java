/*
 * Runs a pop-up picker for wine types, like the stock variant, but also joins the linked mx table
 * and shows that code in a third column. Each edit of the search box builds the SELECT, sends it
 * through the server communicator and refills the table from the JSON reply. The checkbox chooses
 * whether the typed text is matched against the main record or the joined one. Rows whose
 * physical-state code is '1' are excluded, and the fragment stored by setEqu is appended to the
 * WHERE clause as it stands. setEqu therefore affects only searches made after it is called, and a
 * double-click copies the chosen row into the fields the getters return.
 */
package vin.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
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

import vin.Class.ColumnTableSearchTipoVino;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

public class SearchTipoVinoImbottigliatoController implements Initializable {

    String anno = "";
    String flag = "";
    String magazzino = "";
    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();
    ToastFXMessages toast = new ToastFXMessages();
    Utility util;
    String data_select = "";
    /**
     * Created once in initialize; each search clears and refills this same list.
     */
    ObservableList<ColumnTableSearchTipoVino> lista = null;
    /**
     * Appended verbatim after the final condition, so it must be text that continues the WHERE
     * clause; the default "" adds nothing.
     */
    String equ = "";

    @FXML
    TableView<ColumnTableSearchTipoVino> table_art;
    @FXML
    TableColumn<ColumnTableSearchTipoVino, String> column_descrizione;
    @FXML
    TableColumn<ColumnTableSearchTipoVino, String> column_codice;
    @FXML
    TableColumn<ColumnTableSearchTipoVino, String> column_codice_mx;    
    @FXML
    TextField editText_searcharticolo;
    @FXML
    CheckBox chk_mexal;
    
    /**
     * Every selection field is set together from one row on double-click and keeps its empty
     * default until then.
     */
    String strCodice = "";
    String strCodiceMX = "";
    String strDescrizione = "";
    String strID = "";
    String cod_stato_fisico = "", atto_cert = "", strAnnata = "";
    Double capacita = 0.00;
    
    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        // An IOException here skips the column and listener setup and is only logged.
        try {
            util = new Utility();            
            lista = FXCollections.observableArrayList();
            //colonne
            column_descrizione.setCellValueFactory(new PropertyValueFactory<>("column_descrizione"));
            column_codice.setCellValueFactory(new PropertyValueFactory<>("column_codice"));
            // Bound through the row's getColumn_codice_mx getter.
            column_codice_mx.setCellValueFactory(new PropertyValueFactory<>("column_codice_mx"));
            //eseguo un doppio clic sulla lista articoli
            table_art.setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent e) {
                    if (e.isPrimaryButtonDown() && e.getClickCount() == 2) {
                        //prendo i dati e li inserisco negli appositi campi
                        ColumnTableSearchTipoVino f = table_art.getSelectionModel().getSelectedItem();
                        // A double-click on empty table space leaves the earlier selection as it
                        // was.
                        if (f == null) return;
                        strCodice = f.getColumn_codice();
                        // Comes from the joined table's codice, carried in the row under the
                        // codice_mx alias.
                        strCodiceMX = f.getColumn_codice_mx();
                        strID = ""+f.getColumn_id();
                        strAnnata = f.getAnno();
                        strDescrizione = f.getColumn_descrizione();
                        atto_cert = f.getAtto_cert();
                        cod_stato_fisico = f.getColumn_stato_fisico();
                        capacita = f.getCapacita();
                        Stage stage = (Stage) table_art.getScene().getWindow();
                        stage.close();
                    }
                }
            });
            
            //ricerco Tipo Vino
            editText_searcharticolo.textProperty().addListener((observable, oldValue, newValue) -> {
                //apici raddoppiati per l'uso nella query
                String codart = editText_searcharticolo.getText().trim().replace("'", "''");
                // Blank text sends no request and empties the table.
                if(!codart.equals(""))
                {
                    try {
                        List<String> tipoSQL = new ArrayList<>();
                        List<String> strSQL = new ArrayList<>();
                        List<Boolean> lastID = new ArrayList<>(); lastID.add(false);                        
                        tipoSQL.add("select");
                        // The LEFT JOIN keeps types that have no linked row; the alias codice_mx
                        // keeps b.codice apart from a.codice in the JSON keys.
                        String sql = "SELECT b.codice AS codice_mx,a.descrizione,a.codice,a.id,a.sian_cod_stato_fisico,a.sian_atto_certificato,a.sian_annata,a.sian_volume_nominale,a.sian_cat_prodotto FROM gen_tipo_vino_ana AS a LEFT JOIN gen_tipo_vino_ana_mx AS b ON a.id=b.id_tipo_vino_ana ";
                        // Unchecked matches the main record's code or description. Checked matches
                        // the linked row's fields, where a missing link gives NULL and the row is
                        // not matched.
                        if(!chk_mexal.isSelected())
                            sql += "WHERE (a.descrizione LIKE '%"+codart+"%' OR a.codice LIKE '%"+codart+"%') ";
                        else
                            sql += "WHERE (b.descrizione LIKE '%"+codart+"%' OR b.codice LIKE '%"+codart+"%') ";
                        // The company filters always apply to the main table, whichever columns
                        // were searched.
                        sql += "AND a.azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' AND a.sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' "+
                               "AND a.icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' AND a.cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"' "+
                               "AND a.sian_cod_stato_fisico<>'1' "+equ;                                    
                        strSQL.add(sql);
                        String str = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
                        // The request uses the "dbInteraction#@" prefix, and a reply containing
                        // "#ERR:" is treated as a server error.
                        data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+str);
                        if(!data_select.contains("#ERR:"))
                        {
                            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                            // Clearing happens only on a reply without the error marker, so the
                            // previous rows survive an error.
                            lista.clear();
                            for(int i = 0; i < arrayJson.length(); i++)
                            {
                                try
                                {
                                    JSONObject rec = arrayJson.getJSONObject(i);
                                    // A record with a missing or mistyped key raises an alert and
                                    // is skipped, and the loop goes on with the next record.
                                    lista.add(new ColumnTableSearchTipoVino(rec.getInt("id"), rec.getString("descrizione"), rec.getString("codice"), rec.getString("codice_mx"), rec.getString("sian_cod_stato_fisico"), rec.getString("sian_atto_certificato"), rec.getString("sian_annata"), rec.getDouble("sian_volume_nominale"),0.00));
                                } catch (JSONException ex) {
                                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                }
                            }
                            table_art.setItems(lista); //aggiungo i dati alla tabella
                        }
                        else
                        {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                        }
                    } catch (JSONException ex) {
                        // Unlike the stock picker, this alert shows the exception text.
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    }
                }
                else
                {
                    lista.clear();
                    table_art.setItems(lista); //aggiungo i dati alla tabella
                }
            });            
        } catch (IOException ex) {
            Logger.getLogger(SearchTipoVinoImbottigliatoController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }    
    
    //Metodo che legge il codice vino selezionato
    public String getCodice()
    {
        return strCodice;
    }
    
    //Metodo che legge la capacità 
    public Double getCapacita()
    {
        return capacita;
    } 
    
    //Metodo che legge l'anno
    public String getAnno()
    {
        return strAnnata;
    }  
    
    //Metodo che legge la descrizione vino selezionato
    public String getDesString()
    {
        return strDescrizione;
    }    
    //Metodo che legge l'atto cert vino selezionato
    public String getAttoCert()
    {
        return atto_cert;
    }
    //Metodo che legge lo stato fisico vino selezionato
    public String getStatoFisico()
    {
        return cod_stato_fisico;
    }
    /**
     * Returns the linked code of the chosen row, or "" before any selection.
     */
    public String getCodiceMX()
    {
        return strCodiceMX;
    }
    public String getID()
    {
        return strID;
    }
    
    /**
     * setText triggers the listener, so a search with the current checkbox state and equ runs
     * immediately.
     */
    public void setSearch(String str)
    {
        editText_searcharticolo.setText(str);
        editText_searcharticolo.requestFocus();
        editText_searcharticolo.positionCaret(str.length());
    }
    /**
     * Set this before setSearch, or the first search runs without the extra condition.
     */
    public void setEqu(String equ)
    {
        this.equ = equ;
    }
}
