package vin.controller;
import static vin.controller.FXMLDocumentController.GLOBAL_AZIENDA;
import static vin.controller.FXMLDocumentController.GLOBAL_CODCOMM;
import static vin.controller.FXMLDocumentController.GLOBAL_ICQRF;
import static vin.controller.FXMLDocumentController.GLOBAL_IP;
import static vin.controller.FXMLDocumentController.GLOBAL_PORT;
import static vin.controller.FXMLDocumentController.GLOBAL_SOTTOAZZ;
import static vin.controller.FXMLDocumentController.jsonUtil;
import static vin.controller.FXMLDocumentController.ricerca;
import static vin.controller.FXMLDocumentController.sk1Comm;
import static vin.controller.FXMLDocumentController.sqlUtil;
import static vin.controller.FXMLDocumentController.toast;
import static vin.controller.FXMLDocumentController.util;

import java.time.LocalDate;
import java.util.ArrayList;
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
import org.json.JSONObject;
import vin.Class.ColumnTablePoolCompleta;

public class TabAPRTController implements Initializable {

    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    List<String> docsMX = null;
    int idRowSelected = 0;

    @FXML
    public TextField editText_prodotto1;

    @FXML
    public TextField editText_prodotto2;

    @FXML
    public TextField editText_prodotto3;

    @FXML
    private TableView<ColumnTablePoolCompleta> table_1;

    @FXML
    private TableView<ColumnTablePoolCompleta> table_3;

    public boolean flag_modifica = false;
    boolean controlIfChangeDate = false;

    /**
     * Builds the list of SQL statements for the operation (insert or update)
     * and sends them to the server.
     */
    public void insert_update(
            String ente_cert1, String num_prot1, String data_ido1,
            String ente_cert3, String num_prot3, String data_ido3,
            String data_operazione,
            String prodotto1, String prodotto2, String prodotto3,
            double qtaKg1, double qtaL1,
            double qtaKg2, double qtaL2,
            double qtaKg3, double qtaL3,
            String percigp1, String titoloalcoltot1,
            String titoloalcolpot1, String titoloalcoleff1,
            String tenorezucchero1,
            String percigp3, String titoloalcoltot3,
            String titoloalcolpot3, String titoloalcolef3,
            String tenorezucchero3,
            String trattamenti, String note,
            String altre_varieta1, String altre_varieta3) {
        try {
            int iterator = 0;
            Double qta1, qta2;
            qta1 = 0.0;
            qta2 = 0.0;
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
            String strTemp = "";
            String data_select = "";

            String tipo_ins[][] = null;
            String valore[][] = null;

            int size1 = table_1.getItems().size();
            int size3 = table_3.getItems().size();
            int mo = 2;
            if (flag_modifica) {
                mo = 3;
            }
            int idsi = 0;
            // A positive number in the check box text means a SIAN id exists, which adds one
            // update statement; text that isn't an integer throws and is reported by the catch
            // below.
            if (Integer.parseInt(check_idSian.getText()) > 0) {
                idsi = 1;
            }
            int mas1 = 0;
            int mas2 = 0;
            int mas3 = 0;
            String stato_fisico = "";
            String categoria = "";
            String um = "";
            String sian = "";
            JSONArray ar = null;
            double massa = 0.0;
            double volume_nominale = 0.0;
            String prodotto = prodotto1;
            categoria = ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = ricerca.getUMfromCategoriaProdotto(categoria);
            sian = ricerca.getSianAnaProdotto(prodotto);
            ar = jsonUtil.strJsonToJSONArray(sian);
            massa = 0.0;
            volume_nominale = 0.0;
            // When the SIAN array holds several objects, the last one wins; an empty array leaves
            // massa at 0, so a kg product then gets no vessel rows.
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            // This test must match the one guarding the vessel loop for product 1; if they differ,
            // the vessel rows written below no longer fit the size reserved in mas1.
            if ((massa > 0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
                mas1 = mas1 + (2 + size1);
            } else {
                mas1 = mas1 + 2;
            }

            prodotto = prodotto3;
            categoria = ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = ricerca.getUMfromCategoriaProdotto(categoria);
            sian = ricerca.getSianAnaProdotto(prodotto);
            ar = jsonUtil.strJsonToJSONArray(sian);
            massa = 0.0;
            volume_nominale = 0.0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            // Same rule for product 3: vessel rows are reserved only for litre products, or kg
            // products with a positive density, mirroring the vessel loop for table_3.
            if ((massa > 0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
                mas3 = mas3 + (2 + size3);
            } else {
                mas3 = mas3 + 2;
            }

            if (!prodotto2.equals("")) {
                mas2 = 1;
            }
            // Row count must cover every statement group added below, or the array writes run past
            // the end: mo counts the fixed rows (operation insert and its @id_oper row, plus the
            // DELETE when editing), docsMX one row each, idsi the SIAN update, mas1/mas3 the
            // movement insert, its @id_mov row and one row per vessel, mas2 the optional second
            // product. Example: new record, 2 docs, SIAN id 0, product 1 in litres with 3 vessels,
            // product 3 in kg without density, prodotto2 empty gives 2+2+0+5+0+2 = 11.
            int towt = mo + docsMX.size() + idsi + mas1 + mas2 + mas3;
            tipo_ins = new String[towt][35];
            valore = new String[towt][35];

            //MODIFICA--->INIZIO
            if (flag_modifica) {
                //Questa riga cancella il record dalla tabella C_operazioni
                strSQL.add("DELETE FROM c_operazioni WHERE id=" + idRowSelected);
                tipoSQL.add("delete");
                lastID.add(false);
                // Statements without bound values still take one array row with empty entries to
                // keep the arrays aligned with strSQL.
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                lenghtBidimensionalArray.add(0);
                iterator++;
            }
            //MODIFICA--->FINE

            sqlUtil.insert_c_operazioni(
                    GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ,
                    GLOBAL_ICQRF, "AP", data_operazione, "0",
                    "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "",
                    "", "0", GLOBAL_CODCOMM, "",
                    note, "1", "", "", "", "0"
            );
            // sqlUtil fills shared lists on each call; they are copied here right after the call,
            // before the next call replaces them.
            strSQL.addAll(sqlUtil.strSQL);
            tipoSQL.addAll(sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
            lastID.addAll(sqlUtil.lastID);
            // Each statement group uses exactly one row of tipo_ins and valore, matched by
            // position to the statement lists.
            tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;

            lastID.add(false);
            tipoSQL.add("insert");
            // Captures the id of the c_operazioni row just inserted; every later movement and the
            // SIAN update refer to @id_oper, so this statement must follow that insert directly.
            strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;

            String cod_prod_mx = "";
            String res = ricerca.getMXProdottoFromProdotto(prodotto1);
            // A "#ERR" lookup ends the method silently with nothing sent, even after earlier
            // statements were built; "null" inside the result is blanked to an empty code.
            if (res.equals("#ERR")) {
                return;
            } else {
                cod_prod_mx = res.replace("null", "");

            }
            stato_fisico = "";
            categoria = ricerca.getCategoriaProdottofromProdotto(prodotto1);
            um = ricerca.getUMfromCategoriaProdotto(categoria);
            sian = ricerca.getSianAnaProdotto(prodotto1);
            ar = jsonUtil.strJsonToJSONArray(sian);
            massa = 0.0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
            }
            sqlUtil.insert_c_movimenti(
                    GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ,
                    "@id_oper", "S", prodotto1, num_prot1,
                    ente_cert1, data_ido1, "0",
                    (-1.0 * qtaKg1) + "", (-1.0 * qtaL1) + "",
                    stato_fisico, GLOBAL_ICQRF,
                    "B", "0", GLOBAL_CODCOMM,
                    cod_prod_mx, "", percigp1, titoloalcoltot1,
                    titoloalcolpot1, titoloalcoleff1,
                    tenorezucchero1, "", "",
                    "", "", altre_varieta1
            );

            strSQL.addAll(sqlUtil.strSQL);
            tipoSQL.addAll(sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
            lastID.addAll(sqlUtil.lastID);
            tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;

            lastID.add(false);
            tipoSQL.add("insert");
            // Captures the id of the outgoing movement of product 1 so the vessel rows below link
            // to it through @id_mov; it must precede the vessel loop.
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;

            if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                for (int i = 0; i < size1; i++) {
                    int flg_invio = 1;
                    if (lista_1.get(i).getColumn_invio()) {
                        flg_invio = 1;
                    }
                    sqlUtil.insert_gen_vasi_vinari_mov(
                            GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ,
                            "@id_mov", table_1.getItems().get(i).getColumn_id() + "", "0", "AP", prodotto1, (-1.0 * table_1.getItems().get(i).getColumn_qtaL()) + "",
                            GLOBAL_ICQRF, GLOBAL_CODCOMM, flg_invio + ""
                    );
                    strSQL.addAll(sqlUtil.strSQL);
                    tipoSQL.addAll(sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                    lastID.addAll(sqlUtil.lastID);
                    tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;

                }
            }
            if (!prodotto2.equals("")) {
                res = ricerca.getMXProdottoFromProdotto(prodotto2);
                // Same silent early return as for product 1.
                if (res.equals("#ERR")) {
                    return;
                } else {
                    cod_prod_mx = res.replace("null", "");

                }
                sqlUtil.insert_c_movimenti(
                        GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ,
                        "@id_oper", "S", prodotto2, "",
                        "", "", "0", (-1.0 * qtaKg2) + "",
                        (-1.0 * qtaL2) + "", stato_fisico, GLOBAL_ICQRF,
                        "I1", "0", GLOBAL_CODCOMM,
                        cod_prod_mx, "", "", "", "",
                        "", "", "", "", "",
                        ""
                );
                strSQL.addAll(sqlUtil.strSQL);
                tipoSQL.addAll(sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                lastID.addAll(sqlUtil.lastID);
                tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;

            }
            cod_prod_mx = "";
            res = ricerca.getMXProdottoFromProdotto(prodotto3);
            // Same silent early return for product 3.
            if (res.equals("#ERR")) {
                return;
            } else {
                cod_prod_mx = res.replace("null", "");

            }
            stato_fisico = "";
            categoria = ricerca.getCategoriaProdottofromProdotto(prodotto3);
            um = ricerca.getUMfromCategoriaProdotto(categoria);
            sian = ricerca.getSianAnaProdotto(prodotto3);
            ar = jsonUtil.strJsonToJSONArray(sian);
            massa = 0.0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
            }
            sqlUtil.insert_c_movimenti(
                    GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ,
                    "@id_oper", "C", prodotto3,
                    num_prot3, ente_cert3, data_ido3, "0",
                    qtaKg3 + "", qtaL3 + "", stato_fisico,
                    GLOBAL_ICQRF, "F", "0",
                    GLOBAL_CODCOMM, cod_prod_mx, "", percigp3, titoloalcoltot3,
                    titoloalcolpot3, titoloalcolef3, tenorezucchero3,
                    "", "", "", trattamenti, altre_varieta3
            ); //LA BOTTE F è un'operazione di carico

            strSQL.addAll(sqlUtil.strSQL);
            tipoSQL.addAll(sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
            lastID.addAll(sqlUtil.lastID);
            tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;

            lastID.add(false);
            tipoSQL.add("insert");
            // Overwrites @id_mov with the incoming movement of product 3, so the table_3 vessel
            // rows link to that movement and not to product 1.
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;

            if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                for (int i = 0; i < size3; i++) {
                    int flg_invio = 1;
                    if (lista_3.get(i).getColumn_invio()) {
                        flg_invio = 1;
                    }
                    sqlUtil.insert_gen_vasi_vinari_mov(
                            GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ,
                            "@id_mov", lista_3.get(i).getColumn_id() + "", "0", "AP", prodotto3, table_3.getItems().get(i).getColumn_qtaL() + "",
                            GLOBAL_ICQRF, GLOBAL_CODCOMM, flg_invio + ""
                    );
                    strSQL.addAll(sqlUtil.strSQL);
                    tipoSQL.addAll(sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                    lastID.addAll(sqlUtil.lastID);
                    tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;

                }
            }

            if (Integer.parseInt(check_idSian.getText().trim()) > 0) {
                lastID.add(false);
                tipoSQL.add("update");
                boolean er = check_idSian.isSelected();
                String hj = "UPDATE c_operazioni SET invio_sian_id=";
                // Checked, or unchecked with the date left unchanged, stores the id with today's
                // date; unchecked after a date change resets the id to 0 and the date to
                // 0000-00-00.
                if (er) {
                    hj = hj
                            + Integer.parseInt(check_idSian.getText())
                            + ",invio_sian_data='"
                            + LocalDate.now().toString() + "' ";
                } else if (!er && !controlIfChangeDate) {
                    hj = hj
                            + Integer.parseInt(check_idSian.getText())
                            + ",invio_sian_data='"
                            + LocalDate.now().toString() + "' ";
                } else if (!er && controlIfChangeDate) {
                    hj = hj
                            + "0"
                            + ",invio_sian_data='"
                            + "0000-00-00" + "' ";
                }

                // Runs after the inserts so @id_oper already refers to the new operation row.
                hj = hj + "WHERE id=@id_oper";
                strSQL.add(hj);
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator++;
            }
            for (int i = 0; i < docsMX.size(); i++) {
                // Each entry is pipe-separated: code, series, number, date as yyyyMMdd, movement
                // type, reason, warehouse. Numeric parts may carry decimals and are floored, e.g.
                // "12.0" becomes 12. Fewer than seven parts or a date shorter than eight
                // characters throws.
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
                sqlUtil.insert_c_movimenti_mx(
                        GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ,
                        GLOBAL_ICQRF, "@id_oper", sigla, serie + "",
                        numero + "", data, causale + "",
                        magazzino + "", "", "", "", "", "",
                        "", "", "", "", "", "",
                        "", "", tipo_mov,
                        GLOBAL_CODCOMM);
                strSQL.addAll(sqlUtil.strSQL);
                tipoSQL.addAll(sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                lastID.addAll(sqlUtil.lastID);
                tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;

            }
            String strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID,
                    lenghtBidimensionalArray);
            //Invio la stringa json al server
            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
            // Any reply without "#ERR:" counts as success: the form is reset, products become
            // editable again, and edit mode ends.
            if (!data_select.contains("#ERR:")) {
                resetta();
                editText_prodotto2.setEditable(true);
                editText_prodotto1.setEditable(true);
                editText_prodotto3.setEditable(true);
                clearCampi();
                resetta();
                refreshLista();
                flag_modifica = false;
                toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
            } else {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);

            }
        } catch (Exception ex) {
            // Any exception, including a parse error or an index past the reserved rows, is only
            // shown to the user; nothing is sent.
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    }

    @FXML
    public CheckBox check_idSian;

}
