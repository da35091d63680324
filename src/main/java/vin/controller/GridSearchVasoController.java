/*
 * Backs a JavaFX picker for wine vessels. setStringSearch turns a JSON array into table rows with
 * id, code, description, vessel type, capacity, product type, and initial and current stock. A
 * left double-click on the selected row copies all of those values into fields and closes the
 * window. The getters then return the chosen vessel, or the field defaults (empty strings and
 * zeros) if the window closed without a pick.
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

import vin.Class.ColumnTableGridVasiVinari;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;

public class GridSearchVasoController implements Initializable {
    /**
     * The fields below hold the picked vessel's values and are written only by the double-click
     * handler.
     */
    String strJsonsearch="";
    String strCodice="";
    String strDescrizione="";
    double doubleGiacenza=0.0;
    double doubleGiacenzaIniziale=0.0;
    double doubleCapacita=0.0;
    String stringTipoprodotto="";
    String stringTipovaso="";
    int intID=0;
    /**
     * Backing list for table_gridsearchvaso; it is created and bound in initialize, so
     * setStringSearch must run after the FXML has loaded.
     */
    ObservableList<ColumnTableGridVasiVinari> lista_gridsearchcausali=null;
    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();
    @FXML TableView<ColumnTableGridVasiVinari> table_gridsearchvaso;
    @FXML TableColumn<ColumnTableGridVasiVinari, Integer> column_id;
    @FXML TableColumn<ColumnTableGridVasiVinari, String> column_codicevaso;
    @FXML TableColumn<ColumnTableGridVasiVinari, String> column_descrizione;
    @FXML TableColumn<ColumnTableGridVasiVinari, Double> column_giacenzainiziale;
    @FXML TableColumn<ColumnTableGridVasiVinari, Double> column_giacenza;
    @FXML TableColumn<ColumnTableGridVasiVinari, String> column_tipovaso;
    @FXML TableColumn<ColumnTableGridVasiVinari, Double> column_capacita;
    @FXML TableColumn<ColumnTableGridVasiVinari, String> column_tipoprodotto;
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        lista_gridsearchcausali = FXCollections.observableArrayList();
	// Each column reads the ColumnTableGridVasiVinari property with the same name as the string
	// passed here.
	column_id.setCellValueFactory(new PropertyValueFactory<ColumnTableGridVasiVinari, Integer>("column_id"));
	column_codicevaso.setCellValueFactory(new PropertyValueFactory<ColumnTableGridVasiVinari, String>("column_codicevaso"));
        column_descrizione.setCellValueFactory(new PropertyValueFactory<ColumnTableGridVasiVinari, String>("column_descrizione"));
	column_tipovaso.setCellValueFactory(new PropertyValueFactory<ColumnTableGridVasiVinari, String>("column_tipovaso"));
	column_capacita.setCellValueFactory(new PropertyValueFactory<ColumnTableGridVasiVinari, Double>("column_capacita"));
	column_tipoprodotto.setCellValueFactory(new PropertyValueFactory<ColumnTableGridVasiVinari, String>("column_tipoprodotto"));
	column_giacenzainiziale.setCellValueFactory(new PropertyValueFactory<ColumnTableGridVasiVinari, Double>("column_giacenzainiziale"));
        column_giacenza.setCellValueFactory(new PropertyValueFactory<ColumnTableGridVasiVinari, Double>("column_giacenza"));
        // Only a left-button press with click count 2 picks; a single press leaves the table to
        // select the row.
        table_gridsearchvaso.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent e) {
                if (e.isPrimaryButtonDown()) {
                    if (e.getClickCount()==2)//solo in caso di doppio click
                    {
                        // As with the causali picker, nothing is picked if no row is selected when
                        // the double-click happens.
                        ColumnTableGridVasiVinari f=table_gridsearchvaso.getSelectionModel().getSelectedItem();
                        if (f == null) return;
                        strCodice=f.getColumn_codicevaso();
                        strDescrizione=f.getColumn_descrizione();
                        intID=f.getColumn_id();
                        doubleGiacenzaIniziale=f.getColumn_giacenzainiziale();
                        doubleGiacenza=f.getColumn_giacenza();
                        doubleCapacita=f.getColumn_capacita();
                        stringTipovaso=f.getColumn_tipovaso();
                        stringTipoprodotto=f.getColumn_tipoprodotto();
                        Stage stage=(Stage)table_gridsearchvaso.getScene().getWindow();
                        stage.close();
                    }
                }
            }
        });
        table_gridsearchvaso.setItems(lista_gridsearchcausali);
    }
    /**
     * Reads descr_vaso, codice_vaso, giacenza_iniziale, id, tipo_prod, capacita, tipo_vaso and
     * giacenza from each record. If any key is missing or has the wrong type, the whole record is
     * logged and skipped, because the row is built only after every read succeeds. Rows are
     * appended to the existing list.
     */
    public String setStringSearch(String search) {
        String ret = "";        
        String descrizione="";
        String codice="";
        double giacenzainiziale=0.0;
        double giacenza=0.0;
        double capacita=0.0;
        String tipoprodotto="";
        String tipovaso="";
        int id=0;
        JSONArray arrayJson = jsonUtil.strJsonToJSONArray(search);
        for (int k= 0; k< arrayJson.length(); k++)
        {
            final JSONObject rec;
            try {
                rec = arrayJson.getJSONObject(k);
                descrizione=rec.getString("descr_vaso").trim();
                codice=rec.getString("codice_vaso");
                giacenzainiziale=rec.getDouble("giacenza_iniziale");
                id=rec.getInt("id");
                tipoprodotto=rec.getString("tipo_prod");
                capacita=rec.getDouble("capacita");
                tipovaso=rec.getString("tipo_vaso");
                giacenza=rec.getDouble("giacenza");     
                // The constructor's argument order differs from the read order: id, code, vessel
                // type, description, capacity, initial stock, product type, stock, and an unticked
                // flag.
                lista_gridsearchcausali.add(new ColumnTableGridVasiVinari(id,codice,tipovaso,descrizione,capacita,giacenzainiziale,tipoprodotto,giacenza,false));
            } catch (JSONException ex) {
                Logger.getLogger(GridSearchCausaliController.class.getName()).log(Level.SEVERE, null, ex);
            }           
        }
        table_gridsearchvaso.setItems(lista_gridsearchcausali);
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
    public String getStringTipoVaso()
    {
        return stringTipovaso;
    }
    public String getStringTipoProd()
    {
        return stringTipoprodotto;
    }
    /**
     * Returns 0 until a row is picked, so a vessel whose real id is 0 cannot be told apart from no
     * pick.
     */
    public int getID()
    {
        return intID;
    }
    public double getGiacenza()
    {
        return doubleGiacenza;
    }
    public double getGiacenzaIniziale()
    {
        return doubleGiacenzaIniziale;
    }
    public double getCapacita()
    {
        return doubleCapacita;
    }
    
}
