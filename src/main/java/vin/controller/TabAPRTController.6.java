package vin.controller;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.CertificazioneComboBox;
import vin.Class.CodiceDescrizione;
import vin.Class.CodiceDescrizioneComboBox;
import vin.Class.ColumnTablePoolCompleta;

public class TabAPRTController implements Initializable {

    @FXML
    public DatePicker dtp_dataoper;
    public boolean flag_modifica = false;
    int idRowSelected = 0;
    @FXML
    public TextArea note_aprt;
    @FXML
    public TextField editText_prodotto2;
    @FXML
    public TextField editText_prodottodescr2;
    @FXML
    public TextField editText_qta2;
    @FXML
    public TextField editText_prodotto1;
    @FXML
    public TextField editText_prodottodescr1;
    @FXML
    public TextField editText_igp1;
    @FXML
    public TextField editText_titoloalcoleff1;
    @FXML
    public TextField editText_titoloalcolpot1;
    @FXML
    public TextField editText_titoloalcoltot1;
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_tenorezucchero1;
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_trattamenti3;
    @FXML
    public TextField editText_altrevarieta1;
    @FXML
    public TextField editText_prodotto3;
    @FXML
    public TextField editText_prodottodescr3;
    @FXML
    private TextField editText_numprot3;
    @FXML
    private DatePicker cmbx_datacert3;
    @FXML
    private ComboBox<CodiceDescrizioneComboBox> cmbx_entecert3;
    @FXML
    private TextField editText_igp3;
    @FXML
    private TextField editText_titoloalcoleff3;
    ObservableList<CertificazioneComboBox> items
            = FXCollections.observableArrayList();
    @FXML
    private ComboBox<CertificazioneComboBox> cmbx_certificazione1;
    @FXML
    private TextField editText_titoloalcolpot3;
    @FXML
    private TextField editText_titoloalcoltot3;
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_tenorezucchero3;
    @FXML
    private TextField editText_altrevarieta3;

    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();

    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizioneComboBox> lista_entecertificatore = FXCollections.observableArrayList();

    public void resetta() {
        note_aprt.setText("");
        editText_prodotto2.setText("");
        editText_prodotto1.setText("");
        editText_prodotto3.setText("");

        editText_prodottodescr2.setText("");
        editText_prodottodescr1.setText("");
        editText_prodottodescr3.setText("");

        editText_igp1.setText("");
        cmbx_entecert3.getSelectionModel().selectFirst();
        editText_numprot3.setText("");
        cmbx_datacert3.setValue(null);
        editText_igp3.setText("");

        editText_titoloalcoleff1.setText("");
        editText_titoloalcoltot1.setText("");
        editText_titoloalcolpot1.setText("");
        editText_titoloalcoleff3.setText("");
        editText_titoloalcoltot3.setText("");
        editText_titoloalcolpot3.setText("");
        editText_altrevarieta1.setText("");
        editText_altrevarieta3.setText("");

        flag_modifica = false;
        dtp_dataoper.setValue(LocalDate.now());
        idRowSelected = 0;
        lista_1.clear();
        lista_3.clear();

        editText_qta2.setText("");
        cmbx_trattamenti3.getSelectionModel().selectFirst();
        cmbx_tenorezucchero1.getSelectionModel().selectFirst();
        cmbx_tenorezucchero3.getSelectionModel().selectFirst();
        items.clear();
        cmbx_certificazione1.getSelectionModel().selectFirst();
    }

    public void riempiComboBoxCertificazione(String prodotto) throws JSONException {
        String res = FXMLDocumentController.ricerca.idoneitaAnagGiacenza(prodotto);
        items.clear();
        if (!res.contains("#ERR:")) {
            if (!(res.contains("[|null|]") || res.contains("[]"))) {
                String row[] = res.replace("null", "").replace("[", "").replace("]", "").split(",");
                for (int i = 0; i < row.length; i++) {
                    String rowinrow[] = row[i].split("\\#@", -1);
                    if (rowinrow.length == 3) {
                        items.add(new CertificazioneComboBox(rowinrow[0].trim(), rowinrow[1].trim(), rowinrow[2].trim()));
                    }
                }
            }
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res);
        }
        cmbx_certificazione1.setItems(items);
    }

    private void riempiComboBoxEnteCertificatore() throws JSONException {
        lista_entecertificatore.clear();
        lista_entecertificatore.add(null);
        // loads the certifying bodies of the current company and sub-company
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<String[][]> vars = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT id,descrizione FROM ente_certificatore WHERE azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' ");
        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_entecertificatore.add(new CodiceDescrizioneComboBox(rec.getInt("id") + "", rec.getString("descrizione")));
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
            }
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }
}
