package vin.controller;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniDocumenti;
import vin.Class.ColumnTablePoolCompleta;
import vin.Class.ProgressBAr;
import vin.Class.ProgressImportDBEsterno;

/**
 * Controller of the USSD tab.
 */
public class TabUSSDController implements Initializable {

    @FXML
    public ComboBox cmbx_sigla_ve;
    @FXML
    public TextField editText_serie_ve;
    @FXML
    public TextField editText_numero_ve;
    @FXML
    public DatePicker dtp_data_ve;
    @FXML
    public Label label_Sian_ve;
    @FXML
    public CheckBox check_idSian_ve;
    @FXML
    public ComboBox cmbx_esoneroderoga_ve;
    @FXML
    public ComboBox cmbx_codicesoggetto_ussd;
    @FXML
    public TextField editText_numerodocgiust_ussd;
    @FXML
    public DatePicker dtp_docgiustificativo_ussd;
    @FXML
    public TextArea note_ussd;//NOTE
    int mx_id = Integer.MAX_VALUE;
    public int idRowSelected = -1;//id della riga da modificare
    /*------LISTA COMBOBOX DEROGA--------*/
    public ObservableList<CodiceDescrizione> lista_cmbx_esoneroderoga_ve = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolCompleta> lista_vasca_ve = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolCompleta> lista_lotto_ve = FXCollections.observableArrayList();
    /*------LISTA COMBOBOX SIGLA------*/
    public ObservableList<CodiceDescrizione> lista_cmbx_sigla_ve = FXCollections.observableArrayList();
    /*------TENORE DI ZUCCHERI COMBOBOX--------*/
    public ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolCompleta> lista_kg_ve = FXCollections.observableArrayList();
    //VARIABILE CHE IDENTIFICA SE IN MEMORIA è PRESENTE UNA MODIFICA
    public boolean flag_modifica = false;
    //----LISTA OPERAZIONI----
    public ObservableList<ColumnTableOperazioniDocumenti> lista_operazioni = FXCollections.observableArrayList();

    @FXML
    public TableView<ColumnTableOperazioniDocumenti> table_operazioni;
    @FXML
    public TableView<ColumnTablePoolCompleta> table_vasca_ve;
    @FXML
    public TableView<ColumnTablePoolCompleta> table_kg_ve;
    @FXML
    public TableView<ColumnTablePoolCompleta> table_lotto_ve;

    //TENORE DI ZUCCHERI
    private void riempiListaTenore() {
        try {
            lista_tenorezucchero.clear();
            lista_tenorezucchero.add(null);
            List<String> tipoSQL = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
            lastID.add(false);
            tipoSQL.add("select");
            strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_tenore_zuccheri ");
            String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        lista_tenorezucchero.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
                    } catch (JSONException ex) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        return;
                    }
                }
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }
        } catch (Exception e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
    }

    /*------RICERCA/STAMPA OPERAZIONE------*/
    @FXML
    private void btnRicercaOperazione(ActionEvent event) throws IOException, JSONException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
        Stage stage = new Stage();
        stage.setMaximized(false);
        stage.setTitle("Ricerca");
        stage.setScene(new Scene((Pane) loader.load()));
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/search.png")));
        RicercaStampaOperazioneController controller = loader.<RicercaStampaOperazioneController>getController();
        String oper = "USSD";
        controller.setOperazione(oper);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.showAndWait();
        String resultJSON = controller.getResult();
        List<Object> recOperazione = new ArrayList<>();
        List<Object> recOperazioneEntrate = new ArrayList<>();
        List<Object> recOperazioneUscite = new ArrayList<>();
        if (resultJSON.equals("")) {
            resetta();
        } else {
            String r = "";
            if (!resultJSON.equals("#ERR:")) {
                lista_operazioni.clear();
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
                for (int i = 0; i < arrayJson.length(); i++) {
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                        lista_operazioni.add(new ColumnTableOperazioniDocumenti(false, rec.getInt("id"), currentDate, rec.getString("cod_oper"), rec.getString("sigla"), rec.getInt("serie"), rec.getInt("numero"), rec.getInt("progressivo")));
                    } catch (JSONException | ParseException ex) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        return;
                    }
                }
                table_operazioni.setItems(lista_operazioni);
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));
            }
        }
    }

    @FXML
    private void btnSalvaOperazione() {
        try {
            salva();
        } catch (JSONException | IOException | URISyntaxException | ParseException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    @FXML
    private void btnResettaOperazione() {
        try {
            resetta();
            refreshLista();
        } catch (JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    @FXML
    private void btnEliminaOperazione() {
        try {
            ColumnTableOperazioniDocumenti idriga = (ColumnTableOperazioniDocumenti) table_operazioni.getSelectionModel().getSelectedItem();
            if (idriga != null) {
                elimina(idriga.getColumn_id());
                resetta();
                refreshLista();
            }
        } catch (JSONException | IOException | URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    @FXML
    private void btnModificaOperazione() {
        try {
            ColumnTableOperazioniDocumenti idriga = (ColumnTableOperazioniDocumenti) table_operazioni.getSelectionModel().getSelectedItem();
            if (idriga != null) {
                resetta();
                idRowSelected = idriga.getColumn_id();
                modifica(idRowSelected);
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    @FXML
    private void btnImport() throws IOException, JSONException {
        Stage st = new Stage();
        ProgressBAr pb = new ProgressBAr();
        pb.start(st);
    }

    @FXML
    private void btnImportDBEsterno() throws IOException, JSONException {
        Stage st = new Stage();
        ProgressImportDBEsterno pb = new ProgressImportDBEsterno();
        pb.start(st);
    }

    public void setListaComboboxEsoneroDerogaVE() throws JSONException {

        lista_cmbx_esoneroderoga_ve.clear();
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_causale_obbligo_deroga ");
        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        //esegue la richiesta al server che inoltra il servizio e ritorna il risultato
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        lista_cmbx_esoneroderoga_ve.add(null);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_cmbx_esoneroderoga_ve.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
            }
            cmbx_esoneroderoga_ve.setItems(lista_cmbx_esoneroderoga_ve);
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    public void setListaComboboxSiglaVE() throws JSONException {

        lista_cmbx_sigla_ve.clear();
        lista_cmbx_sigla_ve.add(new CodiceDescrizione("SL", "- Scarico lavorazione"));
        lista_cmbx_sigla_ve.add(new CodiceDescrizione("FT", "- Fattura"));
        lista_cmbx_sigla_ve.add(new CodiceDescrizione("BC", "- Documento di trasporto(DDT)"));
        lista_cmbx_sigla_ve.add(new CodiceDescrizione("CO", "- Corrispettivo"));
        lista_cmbx_sigla_ve.add(new CodiceDescrizione("RI", "- Ricevuta Fiscale"));
        lista_cmbx_sigla_ve.add(new CodiceDescrizione("BD", "- Bolla deposito"));
        lista_cmbx_sigla_ve.add(new CodiceDescrizione("DL", "- Deposito lavorazione"));
        lista_cmbx_sigla_ve.add(new CodiceDescrizione("RF", "- Reso Fornitore"));
        lista_cmbx_sigla_ve.add(new CodiceDescrizione("BS", "- Bolla scarico"));
        lista_cmbx_sigla_ve.add(new CodiceDescrizione("MVV", "- Documento Acc.Vitivinicolo"));
        cmbx_sigla_ve.setItems(lista_cmbx_sigla_ve);

    }

    public void resetta() throws JSONException {
        cmbx_esoneroderoga_ve.getSelectionModel().clearSelection();
        cmbx_sigla_ve.getSelectionModel().clearSelection();
        setListaComboboxSiglaVE();
        setListaComboboxEsoneroDerogaVE();
        dtp_docgiustificativo_ussd.setValue(null);
        cmbx_codicesoggetto_ussd.getEditor().setEditable(true);
        cmbx_codicesoggetto_ussd.getEditor().setText("");
        cmbx_codicesoggetto_ussd.getSelectionModel().clearSelection();
        editText_numerodocgiust_ussd.setText("");
        note_ussd.setText("");
        editText_serie_ve.setText("");
        editText_numero_ve.setText("");
        check_idSian_ve.setVisible(false);
        label_Sian_ve.setVisible(false);
        check_idSian_ve.setText("0");
        check_idSian_ve.setSelected(false);
        dtp_data_ve.setValue(LocalDate.now());
        lista_vasca_ve.clear();
        lista_lotto_ve.clear();
        lista_kg_ve.clear();
        mx_id = Integer.MAX_VALUE;
        idRowSelected = -1;
        table_operazioni.getSelectionModel().clearSelection();
        flag_modifica = false;
        table_kg_ve.refresh();
        table_lotto_ve.refresh();
        table_vasca_ve.refresh();
    }

    private String checkArtMexal(String codiceTipoVino) throws JSONException {
        String ret = "";
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String data_select = "";
        // apici raddoppiati per non spezzare la stringa SQL
        String codiceSql = codiceTipoVino == null ? null : codiceTipoVino.replace("'", "''");
        tipoSQL.add("select");
        strSQL.add("SELECT COUNT(id) AS count FROM gen_tipo_vino_ana_mx WHERE id_tipo_vino_ana=(SELECT id FROM gen_tipo_vino_ana WHERE codice='" + codiceSql + "' AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "')");
        lastID.add(false);
        String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, lenghtBidimensionalArray);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    ret = "" + rec.getInt("count");
                } catch (JSONException ex) {
                    ret = "#ERR:" + ex.toString();
                }
            }
        } else {
            ret = "#ERR:" + data_select;
        }
        return ret;
    }
}
