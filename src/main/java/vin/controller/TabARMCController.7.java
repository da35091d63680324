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
 * Form controller for the "AR" operation: it unloads two source products and loads one result
 * product. Each save goes to the server as a single batch of SQL statements.
 */
public class TabARMCController implements Initializable {

    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    List<String> docsMX = null;
    int idRowSelected = 0;
    @FXML
    private CheckBox check_idSian;
    @FXML
    public TextField editText_prodotto1;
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

    /**
     * Builds the full statement batch, sends it in one request, and resets the form only when the
     * reply has no "#ERR:". Quantities for the two unloaded products are stored negated and the
     * loaded one positive, so callers pass positive amounts for all three. If a product code
     * lookup returns "#ERR", the method returns before anything is sent, so nothing is written.
     */
    public void insert_update(String data_operazione, String prodotto1, String prodotto2, String prodotto3,
                              double qtaKg1, double qtaL1, double qtaKg2, double qtaL2, double qtaKg3, double qtaL3,
                              String percigp1, String titoloalcoltot1, String titoloalcolpot2, String percigp3, String titoloalcoltot3,
                              String note, String altre_varieta1, String altre_varieta3, String metodope1, String metodope3,
                              String num_doc_giust, String data_doc_giust) {

        try{

            int iterator=0;

            HashMap map;
            map = FXMLDocumentController.util.getParameters();
            boolean invio_sian = Boolean.parseBoolean(map.get("SIAN_INVIO_VASI").toString());
            int iteratorVasca=0,iteratorProdotto=0;
            double qtaKg=0;

            String num_protC="",data_idoC="",ente_certC="";

            List<String> tipoSQL = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<>();
            List<Boolean> lastID  = new ArrayList<>();
            String str="",data_select="";
            String[][] tipo_ins = null;
            String[][] valore = null;

            int size1 = table_1.getItems().size();
            int size2 = table_2.getItems().size();
            int size3 = table_3.getItems().size();
            int mo = 2;
            if(flag_modifica == true) {
                mo = 3;
            }

            int idsi = 0;
            // Throws NumberFormatException if the text is not an integer. That exception is
            // outside the catch list below.
            if(Integer.parseInt(check_idSian.getText()) > 0) {
                idsi = 1;
            }
            int mas1 = 0, mas2 = 0, mas3 = 0;

            String stato_fisico = "",categoria = "", um = "", sian = "";
            JSONArray ar = null;
            double massa = 0, volume_nominale = 0;
            String prodotto = "";

            prodotto = prodotto1;
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            volume_nominale = 0;
            // Only the last element of the SIAN array counts. With an empty array, massa stays 0,
            // so a "kg" product reserves no vaso rows.
            for (int j = 0; j < ar.length(); ++j) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            //righe per il movimento del prodotto, più una per vaso se si lavora con i vasi
            if (massa>0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                mas1 = 1 + 1 + size1;
            } else {
                mas1 = 1+1;
            }
            prodotto = prodotto2;
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            volume_nominale = 0;
            for (int j = 0; j < ar.length(); ++j) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            //righe per il movimento del prodotto, più una per vaso se si lavora con i vasi
            if (massa>0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                mas2 = 1 + 1 + size2;
            } else {
                mas2 = 1+1;
            }
            prodotto = prodotto3;
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            volume_nominale = 0;
            for (int j = 0; j < ar.length(); ++j) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            //righe per il movimento del prodotto, più una per vaso se si lavora con i vasi
            if (massa>0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                mas3 = 1 + 1 + size3;
            } else {
                mas3 = 1+1;
            }

            // Number of rows tipo_ins and valore need: one per statement that takes a row. mo
            // counts the c_operazioni insert and the "SET @id_oper" step, plus the DELETE when
            // editing. idsi counts the SIAN update, and each mas counts a product's movement, its
            // "SET @id_mov" and one row per vaso. Example, new operation: 2 MX documents, SIAN id
            // set, product1 in litres with 3 vasi, product2 without vasi, product3 in litres with
            // 2 vasi gives 2+2+1+5+2+4 = 16.
            int towt = mo + docsMX.size() + idsi + mas1 + mas2 + mas3;

            // Every statement added below must stay covered by towt, or iterator runs past the
            // array. If a step is added, its count must be added above too.
            tipo_ins = new String[towt][35];
            valore = new String[towt][35];


            if (flag_modifica == true) {

                // When editing, the old operation is deleted first in the same batch, and a new
                // one is inserted in its place instead of updating it.
                strSQL.add("DELETE FROM c_operazioni WHERE id="+idRowSelected);
                tipoSQL.add("delete");
                lastID.add(false);
                // Statements written out whole in strSQL take a row with an empty first cell. This
                // keeps tipo_ins and valore aligned with the statement lists.
                tipo_ins[iterator][0] ="";
                valore[iterator][0] ="";
                // strSQL, tipoSQL, lastID and lenghtBidimensionalArray are parallel lists. Every
                // step must add exactly one entry to each, in the same order.
                lenghtBidimensionalArray.add(0);
                iterator++;

            }

            // This fills sqlUtil's statement buffers. They are copied right after the call, before
            // the next insert_* call refills them.
            FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA,
                    FXMLDocumentController.GLOBAL_SOTTOAZZ,
                    FXMLDocumentController.GLOBAL_ICQRF,
                    "AR",
                    data_operazione,
                    "0",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "0",
                    FXMLDocumentController.GLOBAL_CODCOMM, "",
                    note,
                    "1",
                    "",
                    data_doc_giust,
                    num_doc_giust,
                    "0"
            );

            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;


            lastID.add(false);
            tipoSQL.add("insert");
            // Must come directly after the c_operazioni insert. Every later statement links to the
            // operation through @id_oper.
            strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] ="";
            valore[iterator][0] ="";
            iterator++;

            //movimento di scarico dal prodotto di partenza
            String cod_prod_mx=""; String res="";
            res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto1);
            if (res.equals("#ERR")) {
                return;
            }

            // Any literal "null" text in the lookup result is dropped, so a missing code becomes
            // an empty string.
            cod_prod_mx = res.replace("null", "");
            stato_fisico = "";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            for (int j = 0; j < ar.length(); ++j) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
            }

            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,
                    FXMLDocumentController.GLOBAL_SOTTOAZZ,
                    "@id_oper",
                    "S",
                    prodotto1,
                    "",
                    "",
                    "",
                    "0",
                    -1.0*qtaKg1+"",
                    -1.0*qtaL1+"",
                    stato_fisico,
                    FXMLDocumentController.GLOBAL_ICQRF,
                    "B",
                    "0",
                    FXMLDocumentController.GLOBAL_CODCOMM,
                    cod_prod_mx,
                    "",
                    percigp1,
                    titoloalcoltot1,
                    "",
                    "",
                    "",
                    "",
                    "",
                    metodope1,
                    "",
                    altre_varieta1
            );
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;


            lastID.add(false);
            tipoSQL.add("insert");
            // @id_mov is reassigned after each movement. The vaso rows for a product must follow
            // its own movement, before the next product's movement changes the variable.
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] ="";
            valore[iterator][0] ="";
            iterator++;


            //se l'unità è litri, o kg con massa volumica, lavoro con i vasi
            if (um.toLowerCase().equals("l") || um.toLowerCase().equals("kg") && massa>0) {

                // The send flag comes from lista_1 and the id and quantity from table_1 at the
                // same index, so both must hold the same rows in the same order.
                for(int i = 0; i < size1; ++i) {

                    int flg_invio = 0;
                    if (lista_1.get(i).getColumn_invio() == true) {
                        flg_invio = 1;
                    }

                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(
                            FXMLDocumentController.GLOBAL_AZIENDA,
                            FXMLDocumentController.GLOBAL_SOTTOAZZ,
                            "@id_mov",
                            table_1.getItems().get(i).getColumn_id() + "",
                            "0",
                            "AR",
                            prodotto1,
                            -1.0*table_1.getItems().get(i).getColumn_qtaL()+"",
                            FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + ""
                    );

                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
                }
            }

            //movimento di scarico del secondo prodotto
            cod_prod_mx="";res="";
            res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto2);
            if (res.equals("#ERR")) {
                return;
            }

            cod_prod_mx = res.replace("null", "");
            stato_fisico = "";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            for (int j = 0; j < ar.length(); ++j) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
            }

            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,
                    FXMLDocumentController.GLOBAL_SOTTOAZZ,
                    "@id_oper",
                    "S",
                    prodotto2,
                    "",
                    "",
                    "",
                    "0",
                    -1.0*qtaKg2+"",
                    -1.0*qtaL2+"",
                    stato_fisico,
                    FXMLDocumentController.GLOBAL_ICQRF,
                    "I1",
                    "0",
                    FXMLDocumentController.GLOBAL_CODCOMM,
                    cod_prod_mx,
                    "",
                    "",
                    "",
                    titoloalcolpot2,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    ""
            );
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;


            lastID.add(false);
            tipoSQL.add("insert");
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] ="";
            valore[iterator][0] ="";
            iterator++;

            //se l'unità è litri, o kg con massa volumica, lavoro con i vasi
            if (um.toLowerCase().equals("l") || um.toLowerCase().equals("kg") && massa>0) {

                for(int i = 0; i < size2; ++i) {

                    int flg_invio = 0;
                    if (lista_2.get(i).getColumn_invio() == true) {
                        flg_invio = 1;
                    }

                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(
                            FXMLDocumentController.GLOBAL_AZIENDA,
                            FXMLDocumentController.GLOBAL_SOTTOAZZ,
                            "@id_mov",
                            lista_2.get(i).getColumn_id() + "", "0", "AR",
                            prodotto2,
                            -1.0*table_2.getItems().get(i).getColumn_qtaL()+"",
                            FXMLDocumentController.GLOBAL_ICQRF,
                            FXMLDocumentController.GLOBAL_CODCOMM,
                            flg_invio + ""
                    );

                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
                }
            }

            //movimento di carico del prodotto arricchito
            cod_prod_mx="";res="";
            res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto3);
            if (res.equals("#ERR")) {
                return;
            }

            cod_prod_mx = res.replace("null", "");
            stato_fisico = "";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            for (int j = 0; j < ar.length(); ++j) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
            }

            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,
                    FXMLDocumentController.GLOBAL_SOTTOAZZ,
                    "@id_oper",
                    "C",
                    prodotto3,
                    "",
                    "",
                    "",
                    "0",
                    qtaKg3+"",
                    qtaL3+"",
                    stato_fisico,
                    FXMLDocumentController.GLOBAL_ICQRF,
                    "F",
                    "0",
                    FXMLDocumentController.GLOBAL_CODCOMM,
                    cod_prod_mx,
                    "",
                    percigp3,
                    titoloalcoltot3,
                    "",
                    "",
                    "",
                    "",
                    "",
                    metodope3,
                    "",
                    altre_varieta3
            );
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;


            lastID.add(false);
            tipoSQL.add("insert");
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] ="";
            valore[iterator][0] ="";
            iterator++;

            //se l'unità è litri, o kg con massa volumica, lavoro con i vasi
            if(um.toLowerCase().equals("l") || um.toLowerCase().equals("kg") && massa>0) {

                for(int i = 0; i < size3; ++i) {
                    int flg_invio=0;
                    if(lista_3.get(i).getColumn_invio()==true){flg_invio=1;}

                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,
                            FXMLDocumentController.GLOBAL_SOTTOAZZ,
                            "@id_mov",
                            lista_3.get(i).getColumn_id() + "",
                            "0",
                            "AR",
                            prodotto3,
                            table_3.getItems().get(i).getColumn_qtaL()+"",
                            FXMLDocumentController.GLOBAL_ICQRF,
                            FXMLDocumentController.GLOBAL_CODCOMM,
                            flg_invio+""
                    );

                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
                }
            }

            //se esiste id sian lo associo all'operazione
            if(Integer.parseInt(check_idSian.getText().trim())>0){
                lastID.add(false);
                tipoSQL.add("update");

                // If the box is checked, or unchecked with no date change, the SIAN id is stored
                // with today's date. If it is unchecked and controlIfChangeDate is set, the id is
                // cleared to 0 and the date to a zero date.
                boolean er = check_idSian.isSelected();
                String hj = "UPDATE c_operazioni SET invio_sian_id=";
                if (er == true) {
                    hj += Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
                } else if (er == false && controlIfChangeDate==false) {
                    hj += Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
                } else if (er == false && controlIfChangeDate == true) {
                    hj += "0,invio_sian_data='0000-00-00' ";
                }
                hj += "WHERE id=@id_oper";
                strSQL.add(hj);
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] ="";
                valore[iterator][0] ="";
                iterator++;
            }

            //associo i documenti mx
            for (int i=0;i<docsMX.size();++i){

                // Each MX document is a pipe-separated record: sigla, serie, numero, date as
                // yyyyMMdd, movement type, causale, magazzino. Numeric fields may arrive as
                // decimals, and "3.0" becomes 3. A record with fewer than 7 parts, or a date
                // shorter than 8 characters, throws an exception that is not caught here.
                String[] a = docsMX.get(i).trim().split("\\|");
                String sigla=a[0];
                int serie = (int) Math.floor(Double.parseDouble(a[1]));
                int numero = (int) Math.floor(Double.parseDouble(a[2]));
                int causale = (int) Math.floor(Double.parseDouble(a[5]));
                int magazzino = (int) Math.floor(Double.parseDouble(a[6]));
                String anno = a[3].substring(0,4);
                String mese = a[3].substring(4,6);
                String gg = a[3].substring(6,8);
                // Turns yyyyMMdd into yyyy-MM-dd for SQL.
                String data = anno+"-"+mese+"-"+gg;
                String tipo_mov = a[4];

                FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA,
                        FXMLDocumentController.GLOBAL_SOTTOAZZ,
                        FXMLDocumentController.GLOBAL_ICQRF,
                        "@id_oper",
                        sigla,
                        serie+"",
                        numero+"",
                        data,
                        causale+"",
                        magazzino+"",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        tipo_mov,
                        FXMLDocumentController.GLOBAL_CODCOMM
                );
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;

            }


            // All statements travel in one request, in list order. The server must run them in
            // that order, because the session variables @id_oper and @id_mov depend on it.
            String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);

            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@" + strJson);

            // Form fields, tables and edit mode are reset only on success, so a failed save leaves
            // the user's input in place.
            if (data_select.contains("#ERR:") == false) {

                editText_prodotto1.setEditable(true);
                editText_prodotto2.setEditable(true);
                editText_prodotto3.setEditable(true);
                clearCampi();
                resetta();
                refreshLista();
                flag_modifica = false;
                FXMLDocumentController.toast.startToast("Operazione completata." , "SUCCESSO" , "SUCCESSO");

            }else{
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
            }




        }catch (IOException | URISyntaxException | JSONException ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.getMessage());
        }

    }

 
}
