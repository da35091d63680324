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
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTablePoolCompleta;

/**
 * FXML Controller class
 *
 */
//SC
public class TabSCDSController implements Initializable {

    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    List<String> docsMX = null;
    @FXML
    private CheckBox check_idSian;
    int idRowSelected = 0;
    @FXML
    public TextField editText_prodotto1;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_1S, table_1I;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_2;
    @FXML
    public TextField editText_prodotto3;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_3S, table_3I;
    public boolean flag_modifica = false;
    boolean KG_ROUNDUP = false;
    boolean controlIfChangeDate = false;

    public void insert_update(String data_operazione, String prodotto1, String prodotto3, double qtaKg1, double qtaL1, double qtaKg2,
            double qtaL2, double qtaKg3, double qtaL3, String percigp1, String percigp3, String titoloalcoltot1,
            String titoloalcoltot3, String titoloalcoleff1, String titoloalcoleff3, String tenore_zucchero1, String tenore_zucchero3, String note_, String esonero_deroga, String num_doc_giust, String data_doc_giust,
            String num_prot1, String ente_cert1, String data_ido1, String num_prot3, String ente_cert3, String data_ido3, String altrevarieta1, String altrevarieta3, Double qtaPZ1, Double qtaPZ3) {

        try {

            HashMap map = FXMLDocumentController.util.getParameters();
            Boolean.parseBoolean(map.get("SIAN_INVIO_VASI").toString());
            // This local variable hides the field of the same name. The roundup branches below
            // read this value taken from the parameters.
            boolean KG_ROUNDUP = Boolean.parseBoolean(map.get("KG_ROUNDUP").toString());
            int iterator = 0;
            Double vol1 = 0.d;
            Double vol3 = 0.d;
            int iteratorVasca = 0;
            int iteratorProdotto = 0;
            double qtaKg = 0;
            String num_protC = "";
            String data_idoC = "";
            String ente_certC = "";

            //INIT
            List<String> tipoSQL = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
            String tmp = "";
            String data_select = "";
            String[][] tipo_ins = null;
            String[][] valore = null;
            int size1 = 1;
            // size2 counts every row of table_2, including rows with an empty product that are
            // skipped later.
            int size2 = table_2.getItems().size();
            int size3 = 1;
            int mo = 2;
            if (this.flag_modifica) {
                mo = 3;
            }
            //
            int idsi = 0;
            // The check box text is read as a SIAN id number. A text that is not numeric throws
            // NumberFormatException, which neither catch clause handles.
            if (Integer.parseInt(this.check_idSian.getText()) > 0) {
                idsi = 1;
            }

            //table matrix size defenition: es table_1 h.lenght 2+num vasche
            int mas1 = 0;
            int mas2 = 0;
            int mas3 = 0;
            int mas4 = 0;
            int mas5 = 0;

            String stato_fisico = "";
            String categoria = "";
            String um = "";
            String string_prodotto = "";
            String sian = "";
            JSONArray ar = null;
            double massa = 0.0d;
            double volume_nominale = 0.0d;

            //TABLE 1 SIZE
            string_prodotto = prodotto1;
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(string_prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            //UTENZA SIAN
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(string_prodotto);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0.d;
            volume_nominale = 0.d;
            // When SIAN data has several entries, only the last entry's values are kept. With an
            // empty array, stato_fisico keeps the value from the previous product, or "" on the
            // first pass.
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }

            // The size terms follow the unit and SIAN state. A product whose state code is not "1"
            // takes three rows for each item of the lower table. Otherwise it takes three rows
            // when tank movements are written (litres, or kg with a positive density) and two rows
            // when they are not.
            if (!stato_fisico.equals("1")) {
                mas1 = mas1 + (3 * this.table_1I.getItems().size());
            } else {

                // Tank rows are written only for litre products or kg products with a positive
                // density. This check must stay the same as the one used in the insert section, or
                // the row count and the rows written will not agree.
                if ((massa > 0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {
                    mas1 = mas1 + 3;
                } else {
                    mas1 = mas1 + 2;
                }
            }

            //TABLE 3 SIZE
            string_prodotto = prodotto3;
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(string_prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            //UTENZA SIAN
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(string_prodotto);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0.d;
            volume_nominale = 0.d;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }

            if (!stato_fisico.equals("1")) {
                mas2 = mas2 + (3 * this.table_3I.getItems().size());
            } else {

                if ((massa > 0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {
                    mas2 = mas2 + 3;
                } else {
                    mas2 = mas2 + 2;
                }
            }

            //TABLE 2 SIZE
            for (int i = 0; i < size2; i++) {
                string_prodotto = table_2.getItems().get(i).getColumn_prodotto();
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(string_prodotto);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                //UTENZA SIAN
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(string_prodotto);
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa = 0.d;
                volume_nominale = 0.d;
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }

                if ((massa > 0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {
                    mas3 = mas3 + 3;
                } else {
                    mas3 = mas3 + 2;
                }
            }

            // Row count of the two value matrices: one row per statement batch, with `mo` covering
            // the c_operazioni insert and its id capture (plus the DELETE when editing), `idsi`
            // covering the id update, and `docsMX.size()` covering one row per linked document.
            // Every later `iterator++` takes one row, so a new statement added below needs a
            // matching term here or the matrix write goes out of bounds.
            int towt = mo + this.docsMX.size() + idsi + mas1 + mas2 + mas3 + mas4 + mas5;
            // Each row holds up to 35 entries. Rows that are later replaced by `toArray` take the
            // length that sqlUtil produced, not 35.
            tipo_ins = new String[towt][35];
            valore = new String[towt][35];

            //MODIFICA CON CANCELLAZIONE
            if (this.flag_modifica) {

                // When editing, the old operation is deleted by id and then fully inserted again.
                // It is not updated in place, so the saved row gets a new id.
                strSQL.add("DELETE FROM c_operazioni WHERE id=" + this.idRowSelected);
                tipoSQL.add("delete");
                lastID.add(false);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                lenghtBidimensionalArray.add(0);
                iterator++;
            }

            //**************************************INSERT******************************************************************************
            //INSERT C_OPERAZIONI
            FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "SC", data_operazione, "0", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "0", FXMLDocumentController.GLOBAL_CODCOMM, esonero_deroga, note_, "1", "", data_doc_giust, num_doc_giust, "0");

            // sqlUtil keeps the statements of its last call in shared fields. They are copied here
            // at once, because the next sqlUtil call replaces them.
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            //

            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator = iterator + 1;
            //SET @id_oper:=(LAST_INSERT_ID());

            lastID.add(false);
            tipoSQL.add("insert");
            // Stores the new c_operazioni id in a session variable on the server. Every later
            // movement row refers to it as "@id_oper", so this statement must run right after the
            // c_operazioni insert and before any c_movimenti insert.
            strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator = iterator + 1;

            //INSERT C_MOVIMENTI S LAVORAZIONE DA QUESTO PRODOTTO (SCARICO SORGENTE 1)
            String cod_prod_mx = "";
            stato_fisico = "";
            string_prodotto = prodotto1;
            cod_prod_mx = "";
            //ERROR
            String res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(string_prodotto);
            // "#ERR" from the lookup stops the save without a message. Nothing has been sent yet,
            // because all statements are only collected and then sent once at the end.
            if (res.equals("#ERR")) {
                return;
            }
            cod_prod_mx = res;
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(string_prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            //UTENZA SIAN
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(string_prodotto);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0.d;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                volume_nominale = obj.getDouble("sian_volume_nominale");
                massa = obj.getDouble("sian_massa_volumica");
            }

            // With state code "1", one movement is written for the whole quantity and then one
            // tank row per item. With any other code, one movement and one batch row are written
            // for each package line.
            if (stato_fisico.equals("1")) {

                String tenore = "";
                if (!tenore_zucchero1.equals("")) {
                    tenore = tenore_zucchero1;
                }

                FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", string_prodotto, num_prot1,
                        ente_cert1, data_ido1, "0", (-1.0) * qtaKg1 + "", (-1.0) * qtaL1 + "", "1", FXMLDocumentController.GLOBAL_ICQRF, "B", "0", FXMLDocumentController.GLOBAL_CODCOMM,
                        cod_prod_mx, "", percigp1, titoloalcoltot1, "", titoloalcoleff1, tenore, "", "", "", "", altrevarieta1);
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                //
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator = iterator + 1;
                //SET @id_mov:=(LAST_INSERT_ID());
                lastID.add(false);
                tipoSQL.add("insert");
                // Captures the id of the movement just inserted. The following tank rows use
                // "@id_mov", so each movement insert must be followed by this SET before its
                // children. The next movement overwrites the variable.
                strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator = iterator + 1;

                //INSERT C_MOVIMENTI_VASCHE
                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                    for (int j = 0; j < this.lista_1.size(); j++) {
                        //(SCARICO)
                        int flg_invio = 0;
                        if (this.lista_1.get(j).getColumn_invio()) {
                            flg_invio = 1;
                        }
                        // The quantity comes from table_1S while the invio flag comes from lista_1
                        // at the same index, so both must list the same rows in the same order.
                        // The quantity is negated because this is an unload.
                        FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", this.table_1S.getItems().get(j).getColumn_id() + "", "0", "SC", string_prodotto, ((-1.0) * this.table_1S.getItems().get(j).getColumn_qtaL()) + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                        //
                        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                        iterator = iterator + 1;
                    }
                }
            } else {
                //confezioni
                for (int j = 0; j < this.lista_1.size(); j++) {
                    //(SCARICO)
                    qtaL1 = FXMLDocumentController.util.MyMathRound(this.lista_1.get(j).getColumn_nconfez() * volume_nominale, 3);
                    if (KG_ROUNDUP) {
                        qtaKg1 = FXMLDocumentController.util.RoundUpCeiling(qtaL1);
                    } else {
                        qtaKg1 = qtaL1;
                    }
                    // Unload rows store negative kg, litres and package count. The matching load
                    // rows below store the same fields as positive values.
                    FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", prodotto1, num_prot1, ente_cert1, data_ido1, volume_nominale + "", (-1.0) * qtaKg1 + "", (-1.0) * qtaL1 + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B", this.lista_1.get(j).getColumn_nconfez() + "", FXMLDocumentController.GLOBAL_CODCOMM, this.lista_1.get(j).getColumn_prodottoMexal(), "", percigp1, titoloalcoltot1, "", titoloalcoleff1, tenore_zucchero1, "", "", "", "", altrevarieta1);
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    //
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator = iterator + 1;

                    //SET @id_mov:=(LAST_INSERT_ID());
                    lastID.add(false);
                    tipoSQL.add("insert");
                    strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                    lenghtBidimensionalArray.add(0);
                    tipo_ins[iterator][0] = "";
                    valore[iterator][0] = "";
                    iterator = iterator + 1;

                    //Insert confezioni
                    FXMLDocumentController.sqlUtil.insert_c_movimenti_lotti("@id_mov", FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, this.lista_1.get(j).getColumn_lotto(), (-1.0) * this.lista_1.get(j).getColumn_nconfez() + "", FXMLDocumentController.GLOBAL_ICQRF, this.lista_1.get(j).getColumn_prodottoMexal(), FXMLDocumentController.GLOBAL_CODCOMM);
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    //
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator = iterator + 1;

                }
            }
            //INSERT C_MOVIMENTI DALLE SORGENTI (I1...)
            for (int i = 0; i < size2; i++) {
                cod_prod_mx = "";
                String prodotto2 = this.lista_2.get(i).getColumn_prodotto();
                // Rows with an empty product are skipped. They add no statements and take no
                // matrix rows.
                if (prodotto2.equals("")) {
                    continue;
                }
                res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto2);
                if (res.equals("#ERR")) {
                    return;
                }
                cod_prod_mx = res;
                stato_fisico = "";
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                //UTENZA SIAN
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa = 0.d;
                // Only stato_fisico is read for these products. massa stays 0, so a kg product
                // gets no tank row here and only litre products do.
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                String data_ido = "";
                // The date of each row is formatted only when it is set. Otherwise it stays "". A
                // missing certifying body also gives "".
                if (this.lista_2.get(i).getColumn_dataido() != null) {
                    data_ido = FXMLDocumentController.util.parseDateToStringEngland(this.lista_2.get(i).getColumn_dataido());
                }
                //
                CodiceDescrizione rtw = this.lista_2.get(i).getColumn_entecert();
                String ente = "";
                if (rtw != null) {
                    ente = rtw.getDescrizione();
                }
                //
                FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", prodotto2, this.lista_2.get(i).getColumn_numprot(),
                        ente, data_ido, "0", (-1.0) * this.lista_2.get(i).getColumn_qtaKg() + "", (-1.0) * this.lista_2.get(i).getColumn_qtaL() + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "I1", "0", FXMLDocumentController.GLOBAL_CODCOMM,
                        cod_prod_mx, "", "", this.lista_2.get(i).getColumn_titoloalcoltot(), "", this.lista_2.get(i).getColumn_titoloalcoleff(), "", "", "", "", "", this.lista_2.get(i).getColumn_altrevarieta());
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                //
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator = iterator + 1;
                //INSERT C_MOVIMENTI_VASCHE
                //SET @id_mov:=(LAST_INSERT_ID());
                lastID.add(false);
                tipoSQL.add("insert");
                strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");

                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator = iterator + 1;
                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                    int flg_invio = 0;
                    if (this.lista_2.get(i).getColumn_invio()) {
                        flg_invio = 1;
                    }
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", this.lista_2.get(i).getColumn_id() + "", "0", "SC", prodotto2, ((-1.0) * this.lista_2.get(i).getColumn_qtaL()) + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    //
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator = iterator + 1;
                }
            }

            //INSERT C_MOVIMENTI CARICO
            stato_fisico = "";
            string_prodotto = prodotto3;
            cod_prod_mx = "";
            res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(string_prodotto);
            if (res.equals("#ERR")) {
                return;
            }
            cod_prod_mx = res;

            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(string_prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            //UTENZA SIAN
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(string_prodotto);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0.d;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }

            if (stato_fisico.equals("1")) {
                String tenore = "";
                if (!tenore_zucchero3.equals("")) {
                    tenore = tenore_zucchero3;
                }

                FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "C", string_prodotto, num_prot3,
                        ente_cert3, data_ido3, "0", qtaKg3 + "", qtaL3 + "", "1", FXMLDocumentController.GLOBAL_ICQRF, "F", "0", FXMLDocumentController.GLOBAL_CODCOMM,
                        cod_prod_mx, "", percigp3, titoloalcoltot3, "", titoloalcoleff3, tenore, "", "", "", "", altrevarieta3);
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                //
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator = iterator + 1;
                //SET @id_mov:=(LAST_INSERT_ID());
                lastID.add(false);
                tipoSQL.add("insert");
                strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator = iterator + 1;

                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                    for (int j = 0; j < this.lista_3.size(); j++) {
                        int flg_invio = 0;
                        if (this.lista_3.get(j).getColumn_invio()) {
                            flg_invio = 1;
                        }
                        // Load tank rows use positive litres from table_3S, paired by index with
                        // lista_3 for the invio flag.
                        FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", this.table_3S.getItems().get(j).getColumn_id() + "", "0", "SC", string_prodotto, this.table_3S.getItems().get(j).getColumn_qtaL() + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                        //
                        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                        iterator = iterator + 1;
                    }
                }
            } else {
                for (int j = 0; j < this.lista_3.size(); j++) {
                    qtaL3 = FXMLDocumentController.util.MyMathRound(this.lista_3.get(j).getColumn_nconfez() * volume_nominale, 3);
                    if (KG_ROUNDUP) {
                        qtaKg3 = FXMLDocumentController.util.RoundUpCeiling(qtaL3);
                    } else {
                        qtaKg3 = qtaL3;
                    }
                    FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "C", prodotto3, num_prot3, ente_cert3, data_ido3, volume_nominale + "", qtaKg3 + "", qtaL3 + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "F", this.lista_3.get(j).getColumn_nconfez() + "", FXMLDocumentController.GLOBAL_CODCOMM, this.lista_3.get(j).getColumn_prodottoMexal(), "", percigp3, titoloalcoltot3, "", titoloalcoleff3, tenore_zucchero3, "", "", "", "", altrevarieta3);
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    //
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator = iterator + 1;

                    //SET @id_mov:=(LAST_INSERT_ID());
                    lastID.add(false);
                    tipoSQL.add("insert");
                    strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                    lenghtBidimensionalArray.add(0);
                    tipo_ins[iterator][0] = "";
                    valore[iterator][0] = "";
                    iterator = iterator + 1;

                    //Insert confezioni
                    FXMLDocumentController.sqlUtil.insert_c_movimenti_lotti("@id_mov", FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, this.lista_3.get(j).getColumn_lotto(), this.lista_3.get(j).getColumn_nconfez() + "", FXMLDocumentController.GLOBAL_ICQRF, this.lista_3.get(j).getColumn_prodottoMexal(), FXMLDocumentController.GLOBAL_CODCOMM);
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    //
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator = iterator + 1;

                }
            }

            //UPDATE IdSian Update exported to sian c_operazioni
            if (Integer.parseInt(this.check_idSian.getText().trim()) > 0) {

                lastID.add(false);
                tipoSQL.add("update");
                String tmpSql = "UPDATE c_operazioni SET invio_sian_id=";
                boolean sianSelected = this.check_idSian.isSelected();
                // When the box is checked, or unchecked while controlIfChangeDate is false, the id
                // and today's date are stored. When it is unchecked with controlIfChangeDate true,
                // both are reset to 0 and '0000-00-00'.
                if (sianSelected) {
                    tmpSql = tmpSql + Integer.parseInt(this.check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
                } else if (!sianSelected && !this.controlIfChangeDate) {
                    tmpSql = tmpSql + Integer.parseInt(this.check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
                } else if (!sianSelected && this.controlIfChangeDate) {
                    tmpSql = tmpSql + "0,invio_sian_data='0000-00-00' ";
                }
                tmpSql = tmpSql + "WHERE id=@id_oper";
                strSQL.add(tmpSql);

                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator = iterator + 1;
            }

            //INSERT C_OPERAZIONI_MOVIMENTI_MX
            for (int i = 0; i < this.docsMX.size(); i++) {
                // Each document string is pipe-separated:
                // sigla|serie|numero|yyyyMMdd|tipo|causale|magazzino. A missing field throws
                // ArrayIndexOutOfBoundsException, which neither catch clause handles.
                String[] arr = this.docsMX.get(i).trim().split("\\|");
                String sigla = arr[0];
                // Numeric fields may come as decimals and are floored. For example, "12.0" becomes
                // 12.
                int serie = (int) Math.floor(Double.parseDouble(arr[1]));
                int numero = (int) Math.floor(Double.parseDouble(arr[2]));
                int causale = (int) Math.floor(Double.parseDouble(arr[5]));
                int magazzino = (int) Math.floor(Double.parseDouble(arr[6]));
                //yyyyMMdd to yyyy-MM-dd
                String anno = arr[3].substring(0, 4);
                String mese = arr[3].substring(4, 6);
                String gg = arr[3].substring(6, 8);
                // A date such as 20240131 becomes 2024-01-31. It must have at least 8 characters.
                String data = anno + "-" + mese + "-" + gg;
                String tipo_mov = arr[4];

                FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ,
                        FXMLDocumentController.GLOBAL_ICQRF, "@id_oper", sigla,
                        serie + "", numero + "", data, causale + "", magazzino + "", "",
                        "", "", "", "", "", "", "", "", "", "", "", "", "", tipo_mov, FXMLDocumentController.GLOBAL_CODCOMM);
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                //
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator = iterator + 1;
            }
            // The four lists and the two matrices go to the server together. Their order must stay
            // matched entry by entry.
            String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);

            // All statements are sent in one request. Success is judged only by the reply not
            // containing "#ERR:".
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                    FXMLDocumentController.GLOBAL_PORT, "dbInteraction" + "#" + "@" + strJson);

            if (!data_select.contains("#ERR:")) {
                //SUCCESSFULL
                resetta();

                this.editText_prodotto1.setEditable(true);
                this.editText_prodotto3.setEditable(true);

                this.flag_modifica = false;
                clearCampi();
                refreshLista();
                String header = "Operazione completata.";
                String icona = "SUCCESSO";
                String title = "SUCCESSO";
                FXMLDocumentController.toast.startToast(header, icona, title);
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
        } catch (IOException | URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        } catch (JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }

    }

}
