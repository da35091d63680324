package vin.controller;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.TextInputDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Uility.SQLutil;

public class TabCASDController implements Initializable {

    int id_sian_deri = 0;
    String cod_oper_de = "";
    SQLutil sqlUtil = new SQLutil();
    int mx_id =  Integer.MAX_VALUE;

    private static String sqlLiteral(String value) {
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


        tipoSQL.add("select");
        strSQL.add("SELECT COUNT(id) AS count FROM gen_tipo_vino_ana_mx WHERE id_tipo_vino_ana=(SELECT id FROM gen_tipo_vino_ana WHERE codice='" + sqlLiteral(codiceTipoVino) + "' AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "')");
        lastID.add(false);

        String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, lenghtBidimensionalArray);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int row = 0; row < arrayJson.length(); row++) {
                JSONObject rec;
                try {
                    rec = arrayJson.getJSONObject(row);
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

    public void elimina(int id_delete) throws JSONException, IOException, FileNotFoundException, URISyntaxException {

        JSONArray arrayJson;
        id_sian_deri = 0;
        cod_oper_de = "";
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String strJsonOper = "", data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;
        String strJson = "";

        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();

        if (resultim.isPresent() && (resultim.get().trim().equals("PROCEDI"))) {

            List<String> azioni = new ArrayList<>();
            List<String> codice = new ArrayList<>();
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();

            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            JSONObject rec;
            String sigla = "";

            strSQL.add("SELECT mx_doc_sigla FROM c_operazioni WHERE id=" + id_delete);
            tipoSQL.add("select");
            strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (data_select.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }


            arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            try {
                for (int row = 0; row < arrayJson.length(); row++) {
                    rec = arrayJson.getJSONObject(row);
                    sigla = rec.getString("mx_doc_sigla");
                }
            } catch (JSONException ex) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                return;
            }
            if (sigla.equals("CL")) {

                HashMap parameters = FXMLDocumentController.util.getParameters();
                String collegamento_mexal = parameters.get("MEXAL_COLLEGAMENTO").toString();
                parameters.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();

                if (Boolean.parseBoolean(collegamento_mexal)) {
                    dialogim = new TextInputDialog("");
                    dialogim.setTitle("SICUREZZA");
                    dialogim.setHeaderText("Cancellare anche il documento di Mexal collegato ?");
                    dialogim.setContentText("Password (PROCEDI):");
                    resultim = dialogim.showAndWait();
                    if (resultim.isPresent() && (resultim.get().trim().equals("PROCEDI"))) {
                        strSQL = new ArrayList<>();
                        tipoSQL = new ArrayList<>();
                        lastID = new ArrayList<>();
                        lastID.add(false);
                        strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,data_oper,mx_doc_clifor FROM c_operazioni WHERE id=" + id_delete);
                        tipoSQL.add("select");
                        strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
                        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                        if (data_select.contains("#ERR:")) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                            return;
                        }
                        if (!data_select.equals("[]")) {

                            arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                            int[] mx_num = new  int[ arrayJson.length()];
                            String[] mx_data = new  String[ arrayJson.length()];
                            String[] mx_cod_cli = new  String[ arrayJson.length()];
                            String[] mx_sigla= new  String[ arrayJson.length()];
                            int[] mx_ser= new  int[ arrayJson.length()];
                            int[] mx_mag= new  int[ arrayJson.length()];
                            try {
                                for (int row = 0; row < arrayJson.length(); row++) {
                                    rec = arrayJson.getJSONObject(row);
                                        mx_sigla[row] = rec.getString("mx_doc_sigla");
                                        mx_data[row] = rec.getString("data_oper").replace("-", "");
                                        mx_mag[row] = rec.getInt("mx_doc_magazzino");
                                        mx_num[row] = rec.getInt("mx_doc_num");
                                        mx_ser[row] = rec.getInt("mx_doc_ser");
                                        mx_cod_cli[row] = rec.getString("mx_doc_clifor");

                                }
                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                return;
                            }

                            String err = FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num, mx_data, mx_cod_cli);
                            if (!err.contains("#OK:") && (!err.toUpperCase().contains("DOCUMENTO NON TROVATO"))) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "", err);
                            }

                        }
                    }
                }
            }


            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();

            lastID.add(false);


            strSQL.add("SELECT invio_sian_id,cod_oper FROM c_operazioni WHERE id=" + id_delete);
            tipoSQL.add("select");
            strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

            if (data_select.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }

            arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            try {
                for (int row = 0; row < arrayJson.length(); row++) {
                    rec = arrayJson.getJSONObject(row);
                    id_sian_deri = rec.getInt("invio_sian_id");
                    cod_oper_de = rec.getString("cod_oper");
                }
            } catch (JSONException ex) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                return;
            }

            int id_mov_ = 0;
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();

            lastID.add(false);


            strSQL.add("SELECT id FROM c_movimenti WHERE id_oper=" + id_delete);
            tipoSQL.add("select");
            strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

            if (data_select.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }

            arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            try {
                for (int row = 0; row < arrayJson.length(); row++) {
                    rec = arrayJson.getJSONObject(row);
                    id_mov_ = rec.getInt("id");
                }
            } catch (JSONException ex) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                return;
            }

            //Ottengo i dati dell'operazione
            String mx_doc_sigla = "", mx_doc_ser = "", mx_doc_num = "", mx_doc_causale = "", mx_doc_magazzino = "";
            String mx_doc_clifor = "", mx_doc_cli_cognome = "", mx_doc_cli_cod_iso = "", mx_doc_cli_nome = "";
            String mx_doc_cli_ragsoc = "", mx_doc_cli_indirizzo = "", mx_doc_cli_cap = "", mx_doc_cli_cod_istat = "";
            String mx_doc_cli_cod_fiscale = "", mx_doc_cli_piva = "", mx_doc_cli_pers_giuridica = "", mx_doc_cli_tipo = "";
            String mx_doc_cli_note = "", mx_doc_data = "", invio_sian_data = "", invio_sian_id = "";
            int  mx_id = Integer.MAX_VALUE;
            double mx_doc_cali = 0;
            String data_oper = "";
            lastID.add(false);
            tipoSQL.add("select");
            strSQL.add("SELECT mx_id,IF(mx_doc_data='0000-00-00',null,mx_doc_data) AS mx_doc_data,mx_id,data_oper,IF(ISNULL(cali),0,cali) AS cali,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_magazzino,mx_doc_clifor,mx_doc_cli_nome,mx_doc_cli_ragsoc,mx_doc_cli_indirizzo,mx_doc_cli_cap,mx_doc_cli_cod_istat,mx_doc_cli_cognome,mx_doc_cli_cod_iso,mx_doc_cli_cod_fiscale,mx_doc_cli_piva,mx_doc_cli_pers_giuridica,mx_doc_cli_note,mx_doc_cli_tipo,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data,invio_sian_id FROM c_operazioni WHERE id=" + id_delete);
            strJsonOper = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJsonOper);
            if (data_select.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }


            arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int row = 0; row < arrayJson.length(); row++) {

                rec = arrayJson.getJSONObject(row);
                mx_id=Integer.parseInt(rec.get("mx_id").toString().replace("null","2147483647"));
                mx_doc_sigla = rec.getString("mx_doc_sigla");
                mx_doc_ser = rec.getInt("mx_doc_ser") + "";
                mx_doc_num = rec.getInt("mx_doc_num") + "";
                mx_doc_causale = rec.get("mx_doc_causale").toString().replace("null", "0");
                mx_doc_magazzino = rec.get("mx_doc_magazzino").toString().replace("null", "0");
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
                mx_doc_cali=rec.getDouble("cali");
                data_oper=rec.getString("data_oper");

                if (invio_sian_data.equals("")) {
                    invio_sian_data = "0000-00-00";
                }
                invio_sian_id = rec.getInt("invio_sian_id") + "";


            }

            //Cancello l'operazione; se era già inviata al SIAN ne inserisco una nuova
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
            lastID.add(false);

            strSQL.add("DELETE FROM c_operazioni WHERE id=" + id_delete);
            tipoSQL.add("delete");
            lenghtBidimensionalArray.add(0);

            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;
            if (id_sian_deri > 0) {
                String val2="";
                if(mx_doc_sigla.equals("CL")||mx_doc_sigla.equals("BD")||mx_doc_sigla.equals("DL")||mx_doc_sigla.equals("RC")){
                    val2="CA";
                }else{
                    val2="AQ";
                }

            sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, val2, data_oper, "0", mx_doc_sigla, mx_doc_ser, mx_doc_num, mx_doc_causale, mx_doc_magazzino, mx_doc_clifor, "",
                    "", mx_doc_cli_ragsoc, mx_doc_cli_indirizzo, mx_doc_cli_cap,
                    mx_doc_cli_cod_istat, mx_doc_cli_cod_iso, mx_doc_cli_cod_fiscale, mx_doc_cli_piva,
                    mx_doc_cli_pers_giuridica, "", mx_doc_cli_tipo, "C", "", "0", FXMLDocumentController.GLOBAL_CODCOMM, "", "", "1", "", "", "", String.valueOf(mx_id));
                strSQL.addAll(sqlUtil.strSQL);
                tipoSQL.addAll(sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                lastID.addAll(sqlUtil.lastID);
                    tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;

            }

            strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);

            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                refreshLista();
                resetta();
                FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");

            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }

        }
    }
}
