package vin.controller;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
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

public class TabSFECController implements Initializable {

    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();

    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();

    /**
     * Must be set before saving, because its size is used without a null check.
     */
    List<String> docsMX = null; //elenco documenti movimentazione magazzino

    int idRowSelected = 0;

    @FXML
    public CheckBox check_idSian;

    @FXML
    public TextField editText_prodotto1;

    @FXML
    private TableView<ColumnTablePoolCompleta> table_1;

    @FXML
    public TextField editText_prodotto2;

    @FXML
    private TableView<ColumnTablePoolCompleta> table_3;

    public boolean flag_modifica = false;

    boolean controlIfChangeDate = false;


    //====================================================================
    //
    //Funzione che scrive nel DB la SF e quindi genera il json da inviare al DB remoto
    //====================================================================

    public void insert_update(String ente_cert1, String data_ido1, String num_prot1, String data_operazione, String prodotto2, String prodotto1, double qtaKg1, double qtaL1, double qtaKg2, double qtaL2, double qtaKg3, double qtaL3, String percigp1, String note) {
        try {
            int elemento = 0;
            HashMap map = FXMLDocumentController.util.getParameters();
            // A missing SIAN_INVIO_VASI parameter throws a NullPointerException here.
            boolean invioVasi = Boolean.parseBoolean(map.get("SIAN_INVIO_VASI").toString());
            int iteratorVasca = 0;
            int iteratorProdotto = 0;

            double qtaKg = 0.0;

            String num_protC = "";
            String data_idoC = "";
            String ente_certC = "";

            List<String> tipoSQL = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();

            String str = "";
            String data_select = "";

            String tipo_ins[][] = null;
            String valore[][] = null;

            int size1 = table_1.getItems().size();

            int size3 = table_3.getItems().size();

            int mo = 2;
            if (flag_modifica) {
                mo++; // incrementa a 3 se modifica-delete operazione
            }

            int idsi = 0;
            // The field text must parse as an integer, and the parse is repeated in the SIAN
            // update below. A non-numeric text throws NumberFormatException, which the catch at
            // the end does not handle.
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
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            volume_nominale = 0;
            // When the SIAN JSON array has several entries, the last one wins. With an empty
            // array, massa stays 0 and stato_fisico keeps its earlier value.
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            // && binds tighter than ||, so this reads (massa > 0 and kg) or litres. It is the same
            // test as the one that later decides whether vessel rows are written for prodotto1, so
            // the count stays in step with the rows added.
            if (massa > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                mas1 = mas1 + 2 + size1;
            } else {
                mas1 = mas1 + 2;
            }

            if (!prodotto2.equals("")) {
                mas2++;
            }

            for (int i = 0; i < size3; i++) {
                prodotto = ((ColumnTablePoolCompleta) table_3.getItems().get(i)).getColumn_prodotto();
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa = 0;
                volume_nominale = 0;
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }

                // Each table_3 row adds a movement and its SET @id_mov. A third row is counted
                // only when the same unit test at the vessel step passes.
                if (massa > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                    mas3 = mas3 + 3;
                } else {
                    mas3 = mas3 + 2;
                }
            }
            // Row count for tipo_ins/valore. It must equal the number of times elemento is
            // incremented below, or an index goes out of bounds. Example: a new operation (mo=2),
            // two liquid vessels in table_1 (mas1=2+2=4), a prodotto2 (mas2=1), one table_3 row
            // measured in litres (mas3=3), a SIAN id (idsi=1) and one document (docsMX=1) give
            // 2+1+1+4+1+3 = 12 rows.
            int towt = mo + docsMX.size() + idsi + mas1 + mas2 + mas3;

            tipo_ins = new String[towt][35];
            valore = new String[towt][35];

            // In edit mode the old operation is deleted first and then inserted again in full.
            // This costs the extra row counted in mo.
            if (flag_modifica) {
                strSQL.add("DELETE FROM c_operazioni WHERE id=" + idRowSelected);
                tipoSQL.add("delete");
                lastID.add(false);
                tipo_ins[elemento][0] = "";
                valore[elemento][0] = "";
                lenghtBidimensionalArray.add(0);
                elemento++;
            }

            FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "SF", data_operazione, "0", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "0", FXMLDocumentController.GLOBAL_CODCOMM, "", note, "1", "", "", "", "0");
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            // Copies the values the last sqlUtil call produced for this statement into its own
            // row. The row arrays replace the preallocated 35 slots.
            tipo_ins[elemento] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[]{});
            valore[elemento] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[]{});
            elemento++;

            lastID.add(false);
            tipoSQL.add("insert");
            // This must follow the operation insert directly. Later statements refer to @id_oper,
            // so they depend on LAST_INSERT_ID still pointing at that insert and on the server
            // running the list in order, in one session.
            strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[elemento][0] = "";
            valore[elemento][0] = "";
            elemento++;

            String cod_prod_mx = "";
            String res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto1);
            // An unresolved product ends the method silently. Nothing is sent to the server and
            // the form is left as it is.
            if (res.equals("#ERR")) {
                return;
            }
            cod_prod_mx = res.replace("null", "");

            stato_fisico = "";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
            }

            // Outgoing movement ("S"): kg and litre quantities are stored negated, so 120.5 L
            // becomes -120.5.
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", prodotto1, num_prot1, ente_cert1, data_ido1, "0", (-1.0 * qtaKg1) + "", (-1.0 * qtaL1) + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", percigp1, "", "", "", "", "", "", "", "", "");
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[elemento] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[]{});
            valore[elemento] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[]{});
            elemento++;

            lastID.add(false);
            tipoSQL.add("insert");
            // @id_mov ties the vessel rows below to the outgoing movement. Any insert placed
            // between the movement and this SET would change the id it captures.
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[elemento][0] = "";
            valore[elemento][0] = "";
            elemento++;

            if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                for (int i = 0; i < size1; i++) {
                    int flg_invio = 0;
                    // Reads lista_1 at the same index as table_1. The two lists are assumed to
                    // hold the same rows in the same order.
                    if (lista_1.get(i).getColumn_invio()) {
                        flg_invio = 1;
                    }
                    // Vessel quantity is negated like the outgoing movement. Only the litre column
                    // is passed.
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", table_1.getItems().get(i).getColumn_id() + "", "0", "SF", prodotto1, (-1.0 * table_1.getItems().get(i).getColumn_qtaL()) + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[elemento] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[]{});
                    valore[elemento] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[]{});
                    elemento++;
                }
            }

            if (!prodotto2.equals("")) {
                res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto2);
                if (res.equals("#ERR")) {
                    return;
                }
                cod_prod_mx = res.replace("null", "");

                // Incoming movement ("C") with positive quantities. stato_fisico here is the value
                // read for prodotto1, not for prodotto2.
                FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "C", prodotto2, "", "", "", "0", qtaKg2 + "", qtaL2 + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "I1", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", "", "", "", "", "", "", "", "", "", "");
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[elemento] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[]{});
                valore[elemento] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[]{});
                elemento++;
            }

            for (int i = 0; i < size3; i++) {
                cod_prod_mx = "";
                res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(table_3.getItems().get(i).getColumn_prodotto());
                if (res.equals("#ERR")) {
                    return;
                }
                cod_prod_mx = res.replace("null", "");

                stato_fisico = "";
                prodotto = ((ColumnTablePoolCompleta) table_3.getItems().get(i)).getColumn_prodotto();
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(table_3.getItems().get(i).getColumn_prodotto());
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa = 0;
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                }

                String tenore = "";
                if (((ColumnTablePoolCompleta) table_3.getItems().get(i)).getColumn_tenorezucchero() != null) {
                    tenore = ((ColumnTablePoolCompleta) table_3.getItems().get(i)).getColumn_tenorezucchero().getCodice();
                }

                String data_ido3 = "";
                Date ddo = ((ColumnTablePoolCompleta) table_3.getItems().get(i)).getColumn_dataido();
                if (ddo != null) {
                    data_ido3 = new SimpleDateFormat("yyyy-MM-dd").format(ddo);
                }

                CodiceDescrizione rtw = ((ColumnTablePoolCompleta) table_3.getItems().get(i)).getColumn_entecert();
                String ente3 = "";
                if (rtw != null) {
                    ente3 = rtw.getDescrizione();
                }
                // Physical state is passed as the constant "1" here, while the stato_fisico read
                // just above is not used in this call.
                FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "C", prodotto, table_3.getItems().get(i).getColumn_numprot(), ente3, data_ido3, "0", table_3.getItems().get(i).getColumn_qtaKg() + "", table_3.getItems().get(i).getColumn_qtaL() + "", "1", FXMLDocumentController.GLOBAL_ICQRF, "F", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", table_3.getItems().get(i).getColumn_percigp(), table_3.getItems().get(i).getColumn_titoloalcoltot(), table_3.getItems().get(i).getColumn_titoloalcolpot(), table_3.getItems().get(i).getColumn_titoloalcoleff(), tenore, "", "", "", "", "");
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[elemento] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[]{});
                valore[elemento] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[]{});
                elemento++;

                lastID.add(false);
                tipoSQL.add("insert");
                // @id_mov is reassigned for every table_3 row, so each vessel row links to the
                // movement of its own row.
                strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                lenghtBidimensionalArray.add(0);
                tipo_ins[elemento][0] = "";
                valore[elemento][0] = "";
                elemento++;

                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                    int flg_invio = 0;
                    // lista_3 is read at the same index as table_3 and is assumed to be in the
                    // same order.
                    if (lista_3.get(i).getColumn_invio()) {
                        flg_invio = 1;
                    }
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", table_3.getItems().get(i).getColumn_id() + "", "0", "SF", prodotto, table_3.getItems().get(i).getColumn_qtaL() + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[elemento] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[]{});
                    valore[elemento] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[]{});
                    elemento++;
                }

            }

            //aggiorna sull'operazione i dati di invio al SIAN
            if (Integer.parseInt(check_idSian.getText().trim()) > 0) {
                // The SIAN id is written on the new operation. If the box is ticked, or the date
                // was not changed, the id and today's date are written. If the box is unticked
                // after a date change, the id is reset to 0 and the date to '0000-00-00'.
                lastID.add(false);
                tipoSQL.add("update");
                boolean er = check_idSian.isSelected();
                String hj = "UPDATE c_operazioni SET invio_sian_id=";
                if (er) {
                    hj = hj + Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
                } else if (!er && !controlIfChangeDate) {
                    hj = hj + Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
                } else if (!er && controlIfChangeDate) {
                    hj = hj + "0,invio_sian_data='0000-00-00' ";
                }
                hj = hj + "WHERE id=@id_oper";
                strSQL.add(hj);

                lenghtBidimensionalArray.add(0);
                tipo_ins[elemento][0] = "";
                valore[elemento][0] = "";
                elemento++;

            }

            //transazioni associate ai movimenti di magazzino (i documenti)
            for (int i = 0; i < docsMX.size(); i++) {
                // Each entry is pipe-separated with at least seven fields: sigla, serie, numero,
                // date as yyyyMMdd, tipo movimento, causale, magazzino. Fewer fields throw
                // ArrayIndexOutOfBoundsException.
                String[] a = docsMX.get(i).trim().split("\\|");
                String sigla = a[0];
                // Numeric fields may come as decimals, for example "12.0", and are truncated to
                // int.
                int serie = (int) Math.floor(Double.parseDouble(a[1]));
                int numero = (int) Math.floor(Double.parseDouble(a[2]));
                int causale = (int) Math.floor(Double.parseDouble(a[5]));
                int magazzino = (int) Math.floor(Double.parseDouble(a[6]));

                // A date such as 20240315 becomes 2024-03-15. A value shorter than eight
                // characters throws.
                String anno = a[3].substring(0, 4);
                String mese = a[3].substring(4, 6);
                String gg = a[3].substring(6, 8);
                String data = anno + "-" + mese + "-" + gg;

                String tipo_mov = a[4];

                FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "@id_oper", sigla, serie + "", numero + "", data, causale + "", magazzino + "", "", "", "", "", "", "", "", "", "", "", "", "", "", tipo_mov, FXMLDocumentController.GLOBAL_CODCOMM);
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[elemento] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[]{});
                valore[elemento] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[]{});
                elemento++;
            }

            // All statements are sent as one batch. tipoSQL, strSQL, lastID and
            // lenghtBidimensionalArray must stay aligned, index for index, with the rows of
            // tipo_ins and valore.
            String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
            //invio del json al server
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

            // Success is judged only by the absence of "#ERR:" in the reply. The form is reset and
            // the list reloaded only then, so after an error the user can resend the same data.
            if (!data_select.contains("#ERR:")) {
                resetta();

                editText_prodotto2.setEditable(true);
                editText_prodotto1.setEditable(true);

                // Leaves edit mode, so the next save inserts instead of deleting and reinserting.
                flag_modifica = false;
                clearCampi();
                refreshLista();
                FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");

            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
        } catch (IOException | URISyntaxException | JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }

    }

}
