package vin.controller;
import java.io.IOException;
import java.net.URISyntaxException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.ColumnTablePoolCompleta;

/**
 * FXML Controller class
 */
public class TabDISTController implements Initializable {

    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();

    List<String> docsMX = null;
    int idRowSelected = 0;

    @FXML
    private CheckBox check_idSian;

    @FXML
    public TextField editText_prodotto2;

    @FXML
    private TableView<ColumnTablePoolCompleta> table_1;
    @FXML
    public TextField editText_prodotto3;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_2;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_3;

    public boolean flag_modifica = false;

    boolean controlIfChangeDate = false;

    public void insert_update(String data_operazione, String prodotto2, String prodotto3, double qtaKg1, double qtaL1, double qtaKg2, double qtaL2, double qtaKg3, double qtaL3, String titoloalcoleff2, String titoloalcoleff3, String note, String altra_varieta2) {
        try {

            String data_select = "";

            int iterator = 0;

            Double qtaL = 0.0;
            
            HashMap map = FXMLDocumentController.util.getParameters();

            Boolean.parseBoolean(map.get("SIAN_INVIO_VASI").toString());

            Double densita = 0.0;

            int iteratorVasca = 0;
            int iteratorProdotto = 0;

            double qtaKg = 0.0;
            String num_protC = "";
            String data_idoC = "";
            String ente_certC = "";

            List<String> tipoSQL = new ArrayList<String>();
            List<String> strSQL = new ArrayList<String>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
            List<Boolean> lastID = new ArrayList<Boolean>();

            String str = "";

            String[][] tipo_ins = null;
            String[][] valore = null;

            int size1 = table_1.getItems().size();
            int size2 = table_2.getItems().size();
            int size3 = table_3.getItems().size();

            int mo = 2;

            if (flag_modifica) {
                mo++;
            }

            int idsi = 0;

            if (Integer.parseInt(check_idSian.getText()) > 0) {
                idsi = 1;
            }

            int mas1 = 0;
            int mas2 = 0;
            int mas3 = 0;
            int massa1 = 1;
            int massa2 = 1;

            String stato_fisico = "";
            String categoria = "";
            String um = "";
            String sian = "";

            JSONArray ar;
            double massa = 0;
            double volume_nominale = 0;

            for (int i = 0; i < size1; i++) {

                String prodotto = ((ColumnTablePoolCompleta) lista_1.get(i)).getColumn_prodotto();

                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                // Read values in the JSONArray
                massa = 0;
                volume_nominale = 0;
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }
                massa1 = 2;
                // costruisce in base a um e massa della comtegoria prodotto
                if ((massa > 0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
                    massa1 = 2 + size1;
                }
                mas1 = mas1 + massa1;
            }

            String prodotto = prodotto2;
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            // Read values in the JSONArray
            massa = 0;
            volume_nominale = 0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            massa2 = 2;
            // costruisce in base a um e massa della comtegoria prodotto
            if ((massa > 0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
                massa2 = 2 + size2;
            }
            mas2 = massa2;

            prodotto = prodotto3;
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            // Read values in the JSONArray
            massa = 0;
            volume_nominale = 0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            massa1 = 2;
            // costruisce in base a um e massa della comtegoria prodotto
            if ((massa > 0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
                massa1 = 2 + size3;
            }
            mas3 = massa1;

            int towt = mo + docsMX.size() + idsi + mas1 + mas2 + mas3;
            tipo_ins = new String[towt][35];
            valore = new String[towt][35];

            if (flag_modifica) {

                strSQL.add("DELETE FROM c_operazioni WHERE id=" + idRowSelected);
                tipoSQL.add("delete");
                lastID.add(false);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                lenghtBidimensionalArray.add(0);
                iterator++;
            }

            FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "DI", data_operazione, "0", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "0", FXMLDocumentController.GLOBAL_CODCOMM, "", note, "1", "", "", "", "0");
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;

            lastID.add(false);
            tipoSQL.add("insert");
            strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");

            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;

            for (int i = 0; i < size1; i++) {

                prodotto = ((ColumnTablePoolCompleta) lista_1.get(i)).getColumn_prodotto();

                String cod_prod_mx = "";

                String res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto);

                if (res.equals("#ERR")) {
                    return;
                } else {
                    cod_prod_mx = res.replace("null", "");
                }

                stato_fisico = "";
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                // Read values in the JSONArray
                massa = 0;
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }

                FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", prodotto, "", "", "", "0", (-1 * qtaKg1) + "", (-1 * qtaL1) + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", ((ColumnTablePoolCompleta) lista_1.get(i)).getColumn_percigp(), ((ColumnTablePoolCompleta) lista_1.get(i)).getColumn_titoloalcoltot(), ((ColumnTablePoolCompleta) lista_1.get(i)).getColumn_titoloalcolpot(), ((ColumnTablePoolCompleta) lista_1.get(i)).getColumn_titoloalcoleff(), "", "", "", "", "", ((ColumnTablePoolCompleta) lista_1.get(i)).getColumn_altrevarieta());
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;

                lastID.add(false);
                tipoSQL.add("insert");
                strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");

                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator++;

                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {

                    for (int k = 0; k < size1; k++) {

                        int flg_invio = 0;
                        if (((ColumnTablePoolCompleta) lista_1.get(k)).getColumn_invio()) {
                            flg_invio = 1;
                        }
                        FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", ((ColumnTablePoolCompleta) table_1.getItems().get(k)).getColumn_id() + "", "0", "DI", prodotto, (-1.0 * ((ColumnTablePoolCompleta) table_1.getItems().get(k)).getColumn_qtaL()) + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

                        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                        iterator++;

                    }
                }

            }

            // Carico su prodotto 2
            String cod_prod_mx = "";

            String res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto2);

            if (res.equals("#ERR")) {
                return;
            } else {
                cod_prod_mx = res.replace("null", "");
            }

            stato_fisico = "";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            // Read values in the JSONArray
            massa = 0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
            }

            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "C", prodotto2, "", "", "", "0", qtaKg2 + "", qtaL2 + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "I1", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", "", "", "", titoloalcoleff2, "", "", "", "", "", altra_varieta2);
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;

            lastID.add(false);

            tipoSQL.add("insert");
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");

            lenghtBidimensionalArray.add(0);

            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;

            if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {

                for (int i = 0; i < size2; i++) {

                    int flg_invio = 0;
                    if (((ColumnTablePoolCompleta) lista_2.get(i)).getColumn_invio()) {
                        flg_invio = 1;
                    }
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", ((ColumnTablePoolCompleta) table_2.getItems().get(i)).getColumn_id() + "", "0", "DI", prodotto2, ((ColumnTablePoolCompleta) table_2.getItems().get(i)).getColumn_qtaL() + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
                }

            }

            // Carico su prodotto 3
            cod_prod_mx = "";

            res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto3);

            if (res.equals("#ERR")) {
                return;
            } else {
                cod_prod_mx = res.replace("null", "");
            }

            stato_fisico = "";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
            }

            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "C", prodotto3, "", "", "", "0", qtaKg3 + "", qtaL3 + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "F", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", "", "", "", titoloalcoleff3, "", "", "", "", "", "");
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;

            lastID.add(false);
            tipoSQL.add("insert");
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");

            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;

            if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {

                for (int i = 0; i < size3; i++) {
                    int flg_invio = 0;
                    if (((ColumnTablePoolCompleta) lista_3.get(i)).getColumn_invio()) {
                        flg_invio = 1;
                    }
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", ((ColumnTablePoolCompleta) lista_3.get(i)).getColumn_id() + "", "0", "DI", prodotto3, ((ColumnTablePoolCompleta) table_3.getItems().get(i)).getColumn_qtaL() + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
                }

            }

            // Aggiornamento dei dati di invio SIAN dell'operazione
            if (Integer.parseInt(check_idSian.getText().trim()) > 0) {

                lastID.add(false);
                tipoSQL.add("update");

                boolean er = check_idSian.isSelected();

                String hj = "UPDATE c_operazioni SET invio_sian_id=";

                if (er) {
                    hj += (Integer.parseInt(check_idSian.getText())) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
                } else if (!er && !controlIfChangeDate) {
                    hj += (Integer.parseInt(check_idSian.getText())) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
                } else if (!er && controlIfChangeDate) {
                    hj += "0,invio_sian_data='0000-00-00' ";
                }

                hj += "WHERE id=@id_oper";

                strSQL.add(hj);

                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator++;
            }

            //INSERIMENTO MOVIMENTI X
            for (int i = 0; i < docsMX.size(); i++) {

                String[] parti = docsMX.get(i).trim().split("\\|");

                String sigla = parti[0];
                int serie = (int) Math.floor(Double.parseDouble(parti[1]));
                int numero = (int) Math.floor(Double.parseDouble(parti[2]));

                int causale = (int) Math.floor(Double.parseDouble(parti[5]));
                int magazzino = (int) Math.floor(Double.parseDouble(parti[6]));

                String anno = parti[3].substring(0, 4);
                String mese = parti[3].substring(4, 6);
                String gg = parti[3].substring(6, 8);
                String data = anno + "-" + mese + "-" + gg;
                String tipo_mov = parti[4];

                FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "@id_oper", sigla, serie + "", numero + "", data, causale + "", magazzino + "", "", "", "", "", "", "", "", "", "", "", "", "", "", tipo_mov, FXMLDocumentController.GLOBAL_CODCOMM);

                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;
            }

            String cid = "ON";

            String strJson = FXMLDocumentController.util.makeStringJsonDB(cid, tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

            if (!data_select.contains("#ERR:")) {

                resetta();

                editText_prodotto2.setEditable(true);
                editText_prodotto3.setEditable(true);

                flag_modifica = false;

                clearCampi();
                refreshLista();

                FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");

            } else {

                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }

        } catch (IOException | URISyntaxException | JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    }

}
