package vin.controller;
import java.util.ArrayList;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CodiceDescrizione;

/**
 * Fills two combo boxes with code and description pairs loaded from the
 * database, and clears the SIAN-related fields.
 */
public class TabSPABController implements Initializable {
    @FXML
    public ComboBox<CodiceDescrizione> cmbx_esoneroderoga;
    @FXML
    public ComboBox<CodiceDescrizione> cmbx_tenorezucchero5;
    ObservableList<CodiceDescrizione> lista_esoneroderoga = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();
    @FXML
    public Label label_Sian;
    @FXML
    public CheckBox check_idSian;

    /**
     * Rebuilds the list from scratch on every call, so repeated calls never stack up duplicate
     * entries; throws JSONException only if building the request does.
     */
    private void riempiEsoneroDeroga ( ) throws JSONException {
        lista_esoneroderoga.clear();
        // Keeps a null first entry so the combo box offers an empty choice ahead of the loaded
        // codes.
        lista_esoneroderoga.add(null);
        List<String> tipoSQL = new ArrayList<String>();
        List<String> strSQL = new ArrayList<String>();
        List<String> str5SQL = new ArrayList<String>();
        List<Boolean> lastID = new ArrayList<Boolean>();
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_causale_obbligo_deroga ");
        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null,lastID,null);
        // The server answers with a string that carries "#ERR:" on failure, so the reply is
        // checked before any JSON parsing.
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str );

        if(!data_select.contains("#ERR:")){

            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    // Reads the lowercase keys "codice" and "descrizione", even though the query
                    // names the columns in uppercase.
                    lista_esoneroderoga.add(new CodiceDescrizione(rec.getString("codice"),
                            rec.getString("descrizione")));


                } catch (JSONException ee) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ee.toString());
                    // One bad record stops the loop before setItems, so the combo box keeps its
                    // previous items while the list holds a partial load.
                    return;
                }
            }
            // Binds the same list instance, so later clear and add calls show up in the combo box
            // directly.
            cmbx_esoneroderoga.setItems(lista_esoneroderoga);

        }else{

            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }

    }

    /**
     * Same load as riempiEsoneroDeroga but from sian_t_tenore_zuccheri into cmbx_tenorezucchero5,
     * with the same null first entry and the same stop on a bad record.
     */
    private void riempiTenoreZucchero ( ) throws JSONException {
        lista_tenorezucchero.clear();
        lista_tenorezucchero.add(null);
        List<String> tipoSQL = new ArrayList<String>();
        List<String> strSQL = new ArrayList<String>();
        List<String> str5SQL = new ArrayList<String>();
        List<Boolean> lastID = new ArrayList<Boolean>();
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_tenore_zuccheri ");
        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null,lastID,null);
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str );

        if(!data_select.contains("#ERR:")){

            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_tenorezucchero.add(new CodiceDescrizione(rec.getString("codice"),
                            rec.getString("descrizione")));


                } catch (JSONException ee) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ee.toString());
                    return;
                }
            }
            cmbx_tenorezucchero5.setItems(lista_tenorezucchero);

        }else{

            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }

    }
    /**
     * Hides the SIAN checkbox and label and resets the checkbox to unchecked with the text "0".
     */
    public void clearCampi(){

        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        check_idSian.setText("0");
        check_idSian.setSelected(false);

    }

}
