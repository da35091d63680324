package vin.controller;

import static vin.controller.FXMLDocumentController.GLOBAL_AZIENDA;
import static vin.controller.FXMLDocumentController.GLOBAL_CODCOMM;
import static vin.controller.FXMLDocumentController.GLOBAL_ICQRF;
import static vin.controller.FXMLDocumentController.GLOBAL_IP;
import static vin.controller.FXMLDocumentController.GLOBAL_PORT;
import static vin.controller.FXMLDocumentController.GLOBAL_SOTTOAZZ;
import static vin.controller.FXMLDocumentController.jsonUtil;
import static vin.controller.FXMLDocumentController.sk1Comm;
import static vin.controller.FXMLDocumentController.toast;
import static vin.controller.FXMLDocumentController.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.ColumnTableOperazioniDocumenti;
import vin.Uility.SQLutil;

/**
 * Controller for the AUCO operations tab.
 */
public class TabAUCOController implements Initializable {

    int id_sian_deri = 0;
    String cod_oper_de = "";
    SQLutil sqlUtil = new SQLutil();
    int mx_id = Integer.MAX_VALUE;
    public ObservableList<ColumnTableOperazioniDocumenti> lista_operazioni = FXCollections.observableArrayList();

    //######### TABLE VIEW ##########################################################
    @FXML
    public TableView<ColumnTableOperazioniDocumenti> table_operazioni;

    private static String escapeSqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    private String checkArtMexal(String codiceTipoVino) throws JSONException {
        String ret = "";
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String data_select = "";

        //PRESENZA ART
        tipoSQL.add("select");
        strSQL.add("SELECT COUNT(id) AS count FROM gen_tipo_vino_ana_mx WHERE id_tipo_vino_ana=(SELECT id FROM gen_tipo_vino_ana WHERE codice='" + escapeSqlLiteral(codiceTipoVino) + "' AND azienda='" + GLOBAL_AZIENDA + "' AND sotto_az='" + GLOBAL_SOTTOAZZ + "' AND icqrf='" + GLOBAL_ICQRF + "')");
        lastID.add(false);
        String strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, lenghtBidimensionalArray);
        //ESEGUO QUERY SQL
        data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    ret = rec.getInt("count") + "";
                } catch (JSONException ex) {
                    ret = "#ERR:" + ex.toString();

                }
            }
        } else {
            ret = "#ERR:" + data_select;
        }

        return ret;
    }

    @FXML
    private void btnSalvaOperazione() {
        try {
            salva();
        } catch (JSONException | IOException | URISyntaxException | ParseException ex) {
            util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    @FXML
    private void btnRicercaOperazione(ActionEvent event) throws IOException, JSONException {

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));

        Stage stage = new Stage();
        stage.setMaximized(false);
        stage.setTitle("Ricerca");
        stage.setScene(new Scene((Pane) loader.load()));
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/search.png")));
        RicercaStampaOperazioneController controller
                = (RicercaStampaOperazioneController) loader.getController();

        String oper = "";
        oper = "AUCO";
        controller.setOperazione(oper);

        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.showAndWait();

        String resultJSON = controller.getResult();
        List<String> nome_camp = new ArrayList<>();
        List<String> valore_cam = new ArrayList<>();
        List<String> nome_table = new ArrayList<>();

        if (resultJSON.equals("")) {
            resetta();
        } else {
            String r = "";
            if (!resultJSON.equals("#ERR:")) {
                lista_operazioni.clear();
                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(resultJSON);
                for (int i = 0; i < arrayJson.length(); i++) {
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        String currentDate = util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                        lista_operazioni.add(new ColumnTableOperazioniDocumenti(false, rec.getInt("id"), currentDate, rec.getString("cod_oper"),
                                rec.getString("sigla"), rec.getInt("serie"), rec.getInt("numero"), rec.getInt("progressivo")));
                    } catch (JSONException | ParseException ex) {
                        util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                        return;
                    }
                }
                table_operazioni.setItems(lista_operazioni);
            } else {
                util.alertWindow(AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));
            }
        }
    }

    @FXML
    private void btnResettaOperazione() {

        try {
            resetta();
            refreshLista();

        } catch (Exception ex) {
            util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    public void elimina(int id_delete) throws JSONException, IOException, FileNotFoundException, URISyntaxException {
        id_sian_deri = 0;
        cod_oper_de = "";
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String strJsonDoc = "";
        String data_select = "";
        String tipo_ins[][] = null;
        String valore[][] = null;
        String strJson = "";
        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");

        Optional<String> resultim = dialogim.showAndWait();
        if (resultim.isPresent()) {
            if (resultim.get().trim().equals("PROCEDI")) {
                List<String> nome_camp = new ArrayList<>();
                List<String> valore_cam = new ArrayList<>();
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();

                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();

                lastID.add(false);
                String sigla = "";

                strSQL.add("SELECT mx_doc_sigla FROM c_operazioni WHERE id=" + id_delete);
                tipoSQL.add("select");
                strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

                data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (data_select.contains("#ERR:")) {
                    util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
                    return;
                }

                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        sigla = rec.getString("mx_doc_sigla");
                    } catch (JSONException ex) {
                        util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                        return;
                    }
                }

                /**
                 * DERIVATI DA TABELLA *
                 */
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();

                //ID COMUNICAZIONE SIAN
                lastID.add(false);
                strSQL.add("SELECT invio_sian_id,cod_oper FROM c_operazioni WHERE id=" + id_delete);
                tipoSQL.add("select");
                strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

                data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (data_select.contains("#ERR:")) {
                    util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
                    return;
                }

                JSONArray arraySian = jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arraySian.length(); i++) {
                    try {
                        JSONObject rec = arraySian.getJSONObject(i);
                        id_sian_deri = rec.getInt("invio_sian_id");
                        cod_oper_de = rec.getString("cod_oper");
                    } catch (JSONException ex) {
                        util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                        return;
                    }
                }

                int id_mov_ = 0;
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();

                lastID.add(false);
                strSQL.add("SELECT id FROM c_movimenti WHERE id_oper=" + id_delete);
                tipoSQL.add("select");
                strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

                data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (data_select.contains("#ERR:")) {
                    util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
                    return;
                }
                JSONArray arrayMov = jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayMov.length(); i++) {
                    try {
                        JSONObject rec = arrayMov.getJSONObject(i);
                        id_mov_ = rec.getInt("id");
                    } catch (JSONException ex) {
                        util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                        return;
                    }
                }

                /**
                 * R E C O P E R O *
                 */
                String mx_doc_sigla = "";
                String mx_doc_ser = "";
                String mx_doc_num = "";
                String mx_doc_causale = "";
                String mx_doc_magazzino = "";
                String mx_doc_clifor = "";
                String mx_doc_cli_cognome = "";
                String mx_doc_cli_cod_iso = "";
                String mx_doc_cli_nome = "";
                String mx_doc_cli_ragsoc = "";
                String mx_doc_cli_indirizzo = "";
                String mx_doc_cli_cap = "";
                String mx_doc_cli_cod_istat = "";
                String mx_doc_cli_cod_fiscale = "";
                String mx_doc_cli_piva = "";
                String mx_doc_cli_pers_giuridica = "";
                String mx_doc_cli_tipo = "";
                String mx_doc_cli_note = "";

                String mx_doc_data = "";
                String invio_sian_data = "";
                String invio_sian_id = "";
                double mx_doc_cali = 0;
                int mx_id = Integer.MAX_VALUE;
                String data_oper = "";
                // appended to the lists of the previous query, which are not reset here
                lastID.add(false);
                tipoSQL.add("select");
                strSQL.add("SELECT mx_id,IF(mx_doc_data='0000-00-00',null,mx_doc_data) AS mx_doc_data,data_oper,IF(ISNULL(cali),0,cali) AS cali,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_magazzino,mx_doc_clifor,mx_doc_cli_nome,mx_doc_cli_ragsoc,mx_doc_cli_indirizzo,mx_doc_cli_cap,mx_doc_cli_cod_istat,mx_doc_cli_cognome,mx_doc_cli_cod_iso,mx_doc_cli_cod_fiscale,mx_doc_cli_piva,mx_doc_cli_pers_giuridica,mx_doc_cli_note,mx_doc_cli_tipo,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data,invio_sian_id FROM c_operazioni WHERE id=" + id_delete);
                strJsonDoc = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

                data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJsonDoc);
                if (data_select.contains("#ERR:")) {
                    util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
                    return;
                }
                JSONArray arrayDoc = jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayDoc.length(); i++) {
                    JSONObject rec = arrayDoc.getJSONObject(i);
                    mx_id = Integer.parseInt(rec.get("mx_id").toString().replace("null", "2147483647"));
                    mx_doc_sigla = rec.getString("mx_doc_sigla");
                    mx_doc_ser = rec.getInt("mx_doc_ser") + "";
                    mx_doc_num = rec.getInt("mx_doc_num") + "";
                    mx_doc_causale = rec.getInt("mx_doc_causale") + "";
                    mx_doc_magazzino = rec.getInt("mx_doc_magazzino") + "";
                    mx_doc_clifor = rec.getString("mx_doc_clifor").replace("null", "") + "";
                    mx_doc_cli_cognome = rec.getString("mx_doc_cli_cognome").replace("null", "") + "";
                    mx_doc_cli_nome = rec.getString("mx_doc_cli_nome").replace("null", "") + "";
                    mx_doc_cli_ragsoc = rec.getString("mx_doc_cli_ragsoc").replace("null", "") + "";
                    mx_doc_cli_indirizzo = rec.getString("mx_doc_cli_indirizzo").replace("null", "") + "";
                    mx_doc_cli_cap = rec.getString("mx_doc_cli_cap").replace("null", "") + "";
                    mx_doc_cli_cod_istat = rec.getString("mx_doc_cli_cod_istat").replace("null", "") + "";
                    mx_doc_cli_cod_iso = rec.getString("mx_doc_cli_cod_iso").replace("null", "") + "";
                    mx_doc_cli_cod_fiscale = rec.getString("mx_doc_cli_cod_fiscale").replace("null", "") + "";
                    mx_doc_cli_piva = rec.getString("mx_doc_cli_piva").replace("null", "") + "";
                    mx_doc_cli_pers_giuridica = rec.getString("mx_doc_cli_pers_giuridica").replace("null", "") + "";
                    mx_doc_cli_note = rec.getString("mx_doc_cli_note").replace("null", "") + "";
                    mx_doc_cli_tipo = rec.getString("mx_doc_cli_tipo").replace("null", "") + "";

                    mx_doc_data = rec.getString("mx_doc_data").replace("null", "") + "";
                    invio_sian_data = rec.getString("invio_sian_data").replace("null", "") + "";
                    mx_doc_cali = rec.getDouble("cali");
                    data_oper = rec.getString("data_oper");
                    if (invio_sian_data.equals("")) {
                        invio_sian_data = "0000-00-00";
                    }
                    invio_sian_id = rec.getInt("invio_sian_id") + "";
                }

                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lenghtBidimensionalArray = new ArrayList<>();
                int iterator = 0;
                if (id_sian_deri > 0) {
                    tipo_ins = new String[2][28];
                    valore = new String[2][28];
                } else {
                    tipo_ins = new String[1][14];
                    valore = new String[1][14];
                }

                //DELETE AUCO (0)
                lastID.add(false);
                strSQL.add("DELETE FROM c_operazioni WHERE id=" + id_delete);
                tipoSQL.add("delete");
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator += 1;

                // an operation already sent to SIAN gets a matching AU operation
                if (id_sian_deri > 0) {
                    String val2 = "AU";
                    sqlUtil.insert_c_operazioni(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, GLOBAL_ICQRF, val2, data_oper, "0", mx_doc_sigla, mx_doc_ser, mx_doc_num, mx_doc_causale, mx_doc_magazzino, mx_doc_clifor, "", "", mx_doc_cli_ragsoc, mx_doc_cli_indirizzo, mx_doc_cli_cap, mx_doc_cli_cod_istat, mx_doc_cli_cod_iso, mx_doc_cli_cod_fiscale, mx_doc_cli_piva, mx_doc_cli_pers_giuridica, "", mx_doc_cli_tipo, "C", "", "0", GLOBAL_CODCOMM, "", "", "1", "", "", "", String.valueOf(mx_id));
                    strSQL.addAll(sqlUtil.strSQL);
                    tipoSQL.addAll(sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                    lastID.addAll(sqlUtil.lastID);
                    tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator += 1;
                }

                strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                //ESEGUO COMUNICAZIONE
                data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (!data_select.contains("#ERR:")) {
                    refreshLista();
                    resetta();
                    toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
                } else {
                    util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
                }

            }
        }
    }
}
