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
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CodiceDescrizione;
import vin.Class.CodiceDescrizioneComboBox;
import vin.Class.ColumnTablePoolCompleta;

public class TabAPRTController implements Initializable {

    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();

    int idRowSelected = 0;
    
    @FXML
    public Label label_Sian;
    @FXML
    public CheckBox check_idSian;
    @FXML
    public DatePicker dtp_dataoper;

    @FXML
    private TextField editText_numprot3;
    @FXML
    private DatePicker cmbx_datacert3;
    @FXML
    private ComboBox<CodiceDescrizioneComboBox> cmbx_entecert3;
    @FXML
    public TextArea note_aprt;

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
    public TextField editText_altrevarieta1;

    @FXML
    public TextField editText_prodotto2;
    @FXML
    public TextField editText_prodottodescr2;
    @FXML
    public TextField editText_qta2;

    @FXML
    public TextField editText_prodotto3;
    @FXML
    public TextField editText_prodottodescr3;
    @FXML
    private TextField editText_igp3;
    @FXML
    private TextField editText_titoloalcoleff3;
    @FXML
    private TextField editText_titoloalcolpot3;
    @FXML
    private TextField editText_titoloalcoltot3;

    @FXML
    private ComboBox<CodiceDescrizione> cmbx_tenorezucchero3;

    @FXML
    private ComboBox<CodiceDescrizione> cmbx_trattamenti3;
    @FXML
    private TextField editText_altrevarieta3;
    
    public boolean flag_modifica = false;
    boolean GESTIONE_VASCHE = false;
    boolean KG_ROUNDUP = false;
    
    /**
     * Loads an existing operation into the form for editing. It first reads its SIAN send status,
     * then loads all of its movement rows. Each row fills the section that matches its
     * tipo_mov/prod_stato pair: S+B fills section 1 and lista_1, S+I1 fills section 2, and C+F
     * fills section 3 and lista_3. flag_modifica is set only when every row loads without error.
     * Any error shows an alert and returns early, which can leave the form partly filled.
     */
    public void modifica(int rowID) throws JSONException {

        try {
            HashMap parametri = FXMLDocumentController.util.getParameters();
            // This local shadows the field of the same name, so only the server parameter read
            // here steers the vessel lookups below. The cast needs the parameter to be present and
            // Boolean.
            boolean GESTIONE_VASCHE = (Boolean) parametri.get("GESTIONE_VASCHE");
            // Clears the form before filling it, so values from a previously loaded operation do
            // not mix with this one.
            resetta();

            // Saved before the queries because both SELECTs filter on it.
            idRowSelected = rowID;

            int id_mov = 0;
            List<String> tipoSQL = new ArrayList<String>();
            List<String> strSQL = new ArrayList<String>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
            List<Boolean> lastID = new ArrayList<Boolean>();
            String jsonRequest = "";
            String data_select = "";

            String[][] tipo_ins = null;
            String[][] valore = null;

            String ente_cert_vecchio = "";

            String ente_cert = "";
            lastID.add(false);
            String data_ido_vecchio = "";

            int id_sian = 0;
            String data_sian = "";
            lastID.add(false);

            tipoSQL.add("select");
            // The zero date is mapped to SQL NULL so the check below sees it as unset rather than
            // as a real send date.
            strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id=" + idRowSelected + "");
            jsonRequest = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + jsonRequest);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                // If several rows come back, only the last one's values are kept; the query
                // filters on one id, so one row is expected.
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    id_sian = rec.getInt("invio_sian_id");
                    data_sian = rec.getString("invio_sian_data");
                }
                if (id_sian > 0) {
                    label_Sian.setVisible(true);
                    check_idSian.setVisible(true);
                    check_idSian.setText(id_sian + "");
                    // The checkbox is ticked only when a send date exists: not empty, not the zero
                    // date and not the text "null". Every other case leaves it unticked.
                    if (!data_sian.equals("")) {
                        if (!data_sian.equals("0000-00-00")) {
                            if (data_sian.equals("null")) {
                                check_idSian.setSelected(false);
                            } else {
                                check_idSian.setSelected(true);
                            }
                        } else {
                            check_idSian.setSelected(false);
                        }

                    } else {
                        check_idSian.setSelected(false);
                    }

                } else {
                    check_idSian.setSelected(false);
                    check_idSian.setText("0");
                    label_Sian.setVisible(false);
                    check_idSian.setVisible(false);
                }

                tipoSQL = new ArrayList<String>();
                strSQL = new ArrayList<String>();
                lenghtBidimensionalArray = new ArrayList<Integer>();
                lastID = new ArrayList<Boolean>();
                lastID.add(false);
                tipoSQL.add("select");
                // The z.* filters in the WHERE clause turn the LEFT JOIN on gen_tipo_vino_ana into
                // an inner match. Movements whose wine type has no catalog entry for the current
                // company, sub-company, ICQRF and client are not returned.
                strSQL.add("SELECT l.id AS id_ente,"
                        + "b.altre_varieta,"
                        + "b.trattamenti,"
                        + "u.DESCRIZIONE AS descr_trattamenti,"
                        + "h.descrizione AS descr_cod_esonero_deroga,"
                        + "f.DESCRIZIONE AS descr_tenore_zucchero,"
                        + "z.sian_atto_certificato,"
                        + "b.cod_prod_mx,"
                        + "a.note,"
                        + "a.data_doc_giustificativo,"
                        + "a.numero_doc_giustificativo,"
                        + "a.cod_esonero_deroga,"
                        + "b.tenore_zucchero,"
                        + "z.sian_massa_volumica,"
                        + "b.perc_igp,"
                        + "b.titolo_alcol_tot,"
                        + "b.titolo_alcol_pot,"
                        + "b.titolo_alcol_eff,"
                        + "a.invio_sian_operazione,"
                        + "a.note,"
                        + "z.descrizione,"
                        + "b.cod_stato_fisico,"
                        + "z.codice,"
                        + "b.id,"
                        + "b.tipo_mov,"
                        + "b.cod_tipo_vino,"
                        + "b.data_ido,"
                        + "b.ente_cert,"
                        + "b.num_prot_ido,"
                        + "b.litri,"
                        + "b.qta,"
                        + "b.prod_stato,"
                        + "a.cod_oper,"
                        + "a.data_oper,"
                        + "b.confez,"
                        + "b.volume,"
                        + "b.metodope,"
                        + "t.DESCRIZIONE AS descr_metodope "
                        + "FROM c_operazioni AS a "
                        + "LEFT JOIN c_movimenti AS b ON b.id_oper=a.id "
                        + "LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf "
                        + "LEFT JOIN sian_t_tenore_zuccheri AS f ON b.tenore_zucchero=f.CODICE "
                        + "LEFT JOIN sian_t_causale_obbligo_deroga AS h ON a.cod_esonero_deroga=h.codice "
                        + "LEFT JOIN sian_t_metodo_pratiche_enologiche AS t ON b.metodope=t.CODICE "
                        + "LEFT JOIN sian_t_trattamenti AS u ON b.trattamenti=u.CODICE "
                        + "LEFT JOIN ente_certificatore AS l ON b.ente_cert=l.descrizione "
                        + "WHERE a.id=" + idRowSelected + " "
                        + "AND z.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                        + "AND z.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                        + "AND z.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' "
                        + "AND z.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");

                jsonRequest = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + jsonRequest);
                if (!data_select.contains("#ERR:")) {
                    JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

                    String tipo_mov = "";
                    String cod_stato_fisico = "";

                    String num_prot = "";
                    id_mov = 0;
                    String prodotto = "";
                    String tipovino_car = "";
                    String prod_stato = "";
                    String descrizione = "";
                    String percigp = "";
                    String titolo_alcol_tot = "";
                    String titolo_alcol_pot = "";
                    String titolo_alcol_eff = "";
                    String data_ido = "";
                    String note = "";
                    String prodottoMexal = "";
                    double qta_mov = 0.0;
                    double litri = 0.0;
                    String prodottoS = "";

                    String trattamenti = "";
                    String esonero_deroga = "";
                    String tenore_zucchero = "";
                    String descr_tenore_zucchero = "";
                    String prodottodescr = "";
                    String data_documento_giust = "";
                    String num_doc_giust = "";
                    String cod_prod_mx = "";

                    String atto_cert = "";
                    String data_oper = "";
                    String altre_varieta = "";
                    String descr_esonero = "";
                    String descr_trattamenti = "";
                    String descr_metodope = "";
                    int id_ente = 0;
                    double massa = 0.0;

                    int ls = 0;
                    for (int i = 0; i < arrayJson1.length(); i++) {

                        try {
                            JSONObject rec = arrayJson1.getJSONObject(i);

                            tipo_mov = rec.getString("tipo_mov");
                            prod_stato = rec.getString("prod_stato");
                            descrizione = rec.getString("descrizione");
                            cod_prod_mx = rec.getString("cod_prod_mx");
                            percigp = rec.getString("perc_igp");

                            qta_mov = rec.getDouble("qta");
                            litri = rec.getDouble("litri");
                            titolo_alcol_pot = rec.getString("titolo_alcol_pot");
                            titolo_alcol_tot = rec.getString("titolo_alcol_tot");
                            titolo_alcol_eff = rec.getString("titolo_alcol_eff");
                            id_mov = rec.getInt("id");

                            atto_cert = rec.getString("sian_atto_certificato");
                            num_prot = rec.getString("num_prot_ido");
                            ente_cert = rec.getString("ente_cert");
                            // Missing dates arrive as the text "null" and become empty. The empty
                            // check further down then skips LocalDate.parse, which would fail on
                            // that text.
                            data_ido = rec.getString("data_ido").replace("null", "");
                            data_oper = rec.getString("data_oper");
                            percigp = rec.getString("perc_igp");
                            prodotto = rec.getString("cod_tipo_vino");
                            prodottodescr = rec.getString("descrizione");
                            // A movement with no matching certifier gives "null". It is turned
                            // into "0" so parseInt does not throw.
                            id_ente = Integer.parseInt(rec.get("id_ente").toString().replace("null", "0"));
                            massa = rec.getDouble("sian_massa_volumica");

                            tenore_zucchero = rec.getString("tenore_zucchero");
                            descr_tenore_zucchero = rec.getString("descr_tenore_zucchero");
                            esonero_deroga = rec.getString("cod_esonero_deroga");
                            descr_esonero = rec.getString("descr_cod_esonero_deroga");
                            // Optional text columns are cleared of the literal "null" so it never
                            // shows in the fields.
                            trattamenti = rec.getString("trattamenti").replace("null", "");
                            descr_trattamenti = rec.getString("descr_trattamenti").replace("null", "");
                            data_documento_giust = rec.getString("data_doc_giustificativo").replace("null", "");
                            num_doc_giust = rec.getString("numero_doc_giustificativo").replace("null", "");
                            note = rec.getString("note").replace("null", "");
                            altre_varieta = rec.getString("altre_varieta").replace("null", "");
                            descr_metodope = rec.getString("descr_metodope").replace("null", "");

                            // Note and operation date are shared by all rows of the operation.
                            // Each row rewrites them with the same values.
                            note_aprt.setText(note);

                            // LocalDate.parse expects ISO yyyy-MM-dd, the form the server returns
                            // for DATE columns.
                            if (!data_oper.equals("")) {
                                dtp_dataoper.setValue(LocalDate.parse(data_oper));
                            }

                            // Outgoing bulk product (S, B): fills section 1 and then loads one
                            // table row per vessel in lista_1.
                            if (tipo_mov.equals("S") && prod_stato.equals("B")) {
                                editText_igp1.setText(percigp);
                                editText_titoloalcoltot1.setText(titolo_alcol_tot);
                                editText_titoloalcolpot1.setText(titolo_alcol_pot);
                                editText_titoloalcoleff1.setText(titolo_alcol_eff);
                                editText_altrevarieta1.setText(altre_varieta);

                                // Selects by a new code/description pair. This matches an existing
                                // item only if CodiceDescrizione equality compares those values.
                                // An empty code falls back to the first item.
                                if (!tenore_zucchero.equals("")) {
                                    CodiceDescrizione ert = new CodiceDescrizione(tenore_zucchero, descr_tenore_zucchero.replace("null", ""));
                                    if (ert != null) {
                                        cmbx_tenorezucchero1.getSelectionModel().select(ert);
                                    }
                                } else {
                                    cmbx_tenorezucchero1.getSelectionModel().selectFirst();
                                }

                                editText_prodotto1.setText(prodotto);
                                editText_prodottodescr1.setText(descrizione);

                                tipoSQL = new ArrayList<String>();
                                strSQL = new ArrayList<String>();
                                lastID = new ArrayList<Boolean>();
                                lastID.add(false);
                                // Loads the vessels touched by this movement. The LEFT JOIN with a
                                // WHERE on b.id_mov keeps only vessels that have a movement row.
                                // flg_invio_sian defaults to 0 when absent.
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                                        + "(SELECT "
                                        + "b.flg_invio_sian,"
                                        + "a.id,"
                                        + "a.codice_vaso,"
                                        + "a.tipo_vaso,"
                                        + "a.descr_vaso,"
                                        + "a.capacita,"
                                        + "b.qta_mov "
                                        + "FROM gen_vasi_vinari_ana AS a "
                                        + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                tipoSQL.add("select");
                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                                if (!data_select.contains("#ERR:")) {
                                    double qta = 0.0;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    if (arrayo.length() > 0) {
                                        for (int k = 0; k < arrayo.length(); k++) {
                                            try {

                                                JSONObject recr = arrayo.getJSONObject(k);

                                                // Outgoing quantities are stored negative and are
                                                // flipped here so the table shows positive litres.
                                                // For example, a stored -150 is shown as 150.
                                                qta = recr.getDouble("qta_mov") * -1;
                                                int id = recr.getInt("id");
                                                JSONArray array = null;

                                                // With tank management on, a grouped vessel
                                                // (flg_gruppo 1) must also match product, protocol
                                                // number, certifier and certification date. An
                                                // ungrouped vessel matches on id alone.
                                                if (GESTIONE_VASCHE) {
                                                    // Text values go through sqlString because this
                                                    // WHERE is built by concatenation. A quote in a
                                                    // protocol number would otherwise end the literal.
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE "
                                                            + "(cod_tipo_vino='" + sqlString(prodotto) + "' AND num_prot_ido='" + sqlString(num_prot) + "' AND ente_cert='" + sqlString(ente_cert) + "' AND data_ido='" + sqlString(data_ido) + "' AND id=" + id + " AND flg_gruppo='1') OR "
                                                            + "(id=" + id + " AND flg_gruppo='0')  GROUP BY id ");
                                                } else {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                                }

                                                double capacita = recr.getDouble("capacita");
                                                double giacenza_back = 0;
                                                double residuo_back = 0;

                                                // If the lookup returns several rows, the last one
                                                // gives the stock and remaining capacity shown. With
                                                // no row, both stay 0.
                                                for (int j = 0; j < array.length(); j++) {
                                                    JSONObject recd = array.getJSONObject(j);

                                                    giacenza_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                    residuo_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                                }

                                                boolean relbool = false;
                                                if (recr.getInt("flg_invio_sian") == 1) {
                                                    relbool = true;
                                                }

                                                double kg = 0.0;
                                                // A density strictly between 0 and 99 turns litres
                                                // into kilograms. For example, 150 L × 0.995 =
                                                // 149.25 kg. A density of 0 or 99 and above is
                                                // treated as absent, and kg equals litres.
                                                if (massa > 0 && massa < 99) {
                                                    kg = FXMLDocumentController.util.MyMathRound((qta * massa), 3);
                                                } else {
                                                    kg = qta;
                                                }

                                                double L = qta;

                                                // Read on every vessel. The cast needs the parameter
                                                // to be present and Boolean. This local, not the
                                                // field, decides the rounding.
                                                boolean KG_ROUNDUP = (Boolean) parametri.get("KG_ROUNDUP");

                                                // When enabled, kilograms are rounded up after the
                                                // density step, so 149.25 would become the next
                                                // whole value.
                                                if (KG_ROUNDUP) {
                                                    kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }

                                                // relbool carries the vessel's SIAN-sent flag into
                                                // the row. Litres and kg are both rounded to 3
                                                // decimals.
                                                lista_1.add(new ColumnTablePoolCompleta(id,
                                                        prodotto,
                                                        prodottodescr,
                                                        recr.getString("codice_vaso"),
                                                        recr.getString("descr_vaso"),
                                                        giacenza_back,
                                                        residuo_back,
                                                        percigp,
                                                        titolo_alcol_tot,
                                                        titolo_alcol_pot,
                                                        titolo_alcol_eff,
                                                        null,
                                                        FXMLDocumentController.util.MyMathRound(L, 3),
                                                        FXMLDocumentController.util.MyMathRound(kg, 3),
                                                        relbool,
                                                        "", "", null, null, cod_prod_mx, "", "",
                                                        0.0,
                                                        "", "", "", "", "", "", "", "", "", capacita));

                                            } catch (JSONException ex) {
                                                // One bad vessel record stops the whole load.
                                                // flag_modifica stays false.
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                return;
                                            }
                                        }
                                        // the summary row is added only when there are no vessel rows
                                        continue;
                                    }

                                    // Fallback without vessels: a single row for the whole
                                    // movement. Its stock comes from the wine-level balance and
                                    // its litres come from the movement with the sign flipped.
                                    qta = qta * -1;
                                    litri = litri * -1;
                                    JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                    double giacenza_back = 0.0;
                                    // With several balance rows, the last one gives the stock.
                                    for (int j = 0; j < ar.length(); j++) {
                                        JSONObject obj = ar.getJSONObject(j);
                                        giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                    }
                                    lista_1.add(new ColumnTablePoolCompleta(id_mov,
                                            prodotto,
                                            prodottodescr,
                                            "",
                                            "",
                                            giacenza_back,
                                            0.0,
                                            percigp,
                                            titolo_alcol_tot,
                                            titolo_alcol_pot,
                                            titolo_alcol_eff,
                                            null,
                                            FXMLDocumentController.util.MyMathRound(litri, 3),
                                            FXMLDocumentController.util.MyMathRound(qta, 3),
                                            false,
                                            "", "", null, null, cod_prod_mx, "", "", 0.0, "", "", "", "", "", "", "", "", "", 0.0));

                                }

                            } else if (tipo_mov.equals("S") && prod_stato.equals("I1")) {
                                editText_prodotto2.setText(prodotto);
                                editText_prodottodescr2.setText(descrizione);
                                editText_qta2.setText(String.valueOf(qta_mov));

                            } else if (tipo_mov.equals("C") && prod_stato.equals("F")) {
                                editText_prodotto3.setText(prodotto);
                                editText_prodottodescr3.setText(descrizione);
                                editText_igp3.setText(percigp);
                                editText_titoloalcoltot3.setText(titolo_alcol_tot);
                                editText_titoloalcolpot3.setText(titolo_alcol_pot);
                                editText_titoloalcoleff3.setText(titolo_alcol_eff);
                                editText_altrevarieta3.setText(altre_varieta);
                                
                                // With no certifier, the first item is selected. Otherwise
                                // selection needs a match on the id/description pair built here.
                                if (ente_cert.equals("")) {                                    
                                    cmbx_entecert3.getSelectionModel().selectFirst();
                                } else {
                                    CodiceDescrizioneComboBox we = new CodiceDescrizioneComboBox(id_ente + "", ente_cert);
                                    if (we != null) {
                                        cmbx_entecert3.getSelectionModel().select(we);
                                    }
                                }

                                editText_numprot3.setText(num_prot);

                                // A missing certification date clears the picker, so a date from
                                // an earlier load does not remain.
                                if (!data_ido.equals("")) {
                                    cmbx_datacert3.setValue(LocalDate.parse(data_ido));
                                } else {
                                    cmbx_datacert3.setValue(null);
                                }

                                if (!tenore_zucchero.equals("")) {
                                    CodiceDescrizione ert = new CodiceDescrizione(tenore_zucchero, descr_tenore_zucchero.replace("null", ""));
                                    if (ert != null) {
                                        cmbx_tenorezucchero3.getSelectionModel().select(ert);
                                    }
                                } else {
                                    cmbx_tenorezucchero3.getSelectionModel().selectFirst();
                                }

                                if (!trattamenti.equals("")) {
                                    CodiceDescrizione ert = new CodiceDescrizione(trattamenti, descr_trattamenti.replace("null", ""));
                                    if (ert != null) {
                                        cmbx_trattamenti3.getSelectionModel().select(ert);
                                    }
                                } else {
                                    cmbx_trattamenti3.getSelectionModel().selectFirst();
                                }

                                tipoSQL = new ArrayList<String>();
                                strSQL = new ArrayList<String>();
                                lastID = new ArrayList<Boolean>();
                                lastID.add(false);
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                                        + "(SELECT "
                                        + "b.flg_invio_sian,"
                                        + "a.id,"
                                        + "a.codice_vaso,"
                                        + "a.tipo_vaso,"
                                        + "a.descr_vaso,"
                                        + "a.capacita,"
                                        + "b.qta_mov "
                                        + "FROM gen_vasi_vinari_ana AS a "
                                        + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                tipoSQL.add("select");
                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                                if (!data_select.contains("#ERR:")) {
                                    double qta = 0.0;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    if (arrayo.length() > 0) {
                                        for (int k = 0; k < arrayo.length(); k++) {
                                            try {

                                                JSONObject recr = arrayo.getJSONObject(k);

                                                // Incoming quantities are already positive, so there
                                                // is no sign flip here, unlike section 1.
                                                qta = recr.getDouble("qta_mov");
                                                int id = recr.getInt("id");
                                                JSONArray array = null;

                                                if (GESTIONE_VASCHE) {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE "
                                                            + "(cod_tipo_vino='" + sqlString(prodotto) + "' AND num_prot_ido='" + sqlString(num_prot) + "' AND ente_cert='" + sqlString(ente_cert) + "' AND data_ido='" + sqlString(data_ido) + "' AND id=" + id + " AND flg_gruppo='1') OR "
                                                            + "(id=" + id + " AND flg_gruppo='0')  GROUP BY id ");
                                                } else {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                                }

                                                double capacita = recr.getDouble("capacita");
                                                double giacenza = 0;
                                                double residuo = 0;

                                                for (int j = 0; j < array.length(); j++) {
                                                    JSONObject recd = array.getJSONObject(j);
                                                    // The id is read but not used. A row without an id
                                                    // still raises JSONException and stops the load.
                                                    recd.getInt("id");
                                                    giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                    residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);

                                                }

                                                boolean relbool = false;
                                                if (recr.getInt("flg_invio_sian") == 1) {
                                                    relbool = true;
                                                }

                                                double kg = 0.0;
                                                // Same density rule as section 1: a density strictly
                                                // between 0 and 99 converts litres to kg, and any
                                                // other value keeps litres.
                                                if (massa > 0 && massa < 99) {
                                                    kg = FXMLDocumentController.util.MyMathRound((qta * massa), 3);
                                                } else {
                                                    kg = qta;
                                                }

                                                double L = qta;

                                                boolean KG_ROUNDUP = (Boolean) parametri.get("KG_ROUNDUP");

                                                if (KG_ROUNDUP) {
                                                    kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }

                                                lista_3.add(new ColumnTablePoolCompleta(id,
                                                        prodotto,
                                                        prodottodescr,
                                                        recr.getString("codice_vaso"),
                                                        recr.getString("descr_vaso"),
                                                        giacenza,
                                                        residuo,
                                                        percigp,
                                                        titolo_alcol_tot,
                                                        titolo_alcol_pot,
                                                        titolo_alcol_eff,
                                                        null,
                                                        FXMLDocumentController.util.MyMathRound(L, 3),
                                                        FXMLDocumentController.util.MyMathRound(kg, 3),
                                                        relbool,
                                                        "", "", null, null, cod_prod_mx, "", "", 0.0, "", "", "", "", "", "", "", "", "", capacita));
                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                return;
                                            }
                                        }
                                        // the summary row is added only when there are no vessel rows
                                        continue;
                                    }

                                    // Fallback without vessels: one product-level row whose stock
                                    // comes from the wine balance. Litres keep their stored sign.
                                    JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                    double giacenza_back = 0.0;
                                    for (int j = 0; j < ar.length(); j++) {
                                        JSONObject obj = ar.getJSONObject(j);
                                        giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);

                                    }
                                    lista_3.add(new ColumnTablePoolCompleta(id_mov,
                                            prodotto,
                                            prodottodescr,
                                            "",
                                            "",
                                            giacenza_back,
                                            0.0,
                                            percigp,
                                            titolo_alcol_tot,
                                            titolo_alcol_pot,
                                            titolo_alcol_eff,
                                            null,
                                            FXMLDocumentController.util.MyMathRound(litri, 3),
                                            FXMLDocumentController.util.MyMathRound(qta, 3),
                                            false,
                                            "", "", null, null, cod_prod_mx, "", "", 0.0, "", "", "", "", "", "", "", "", "", 0.0));

                                }

                            }

                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                    }

                    // Reached only when every row was read without a JSON error. It marks the form
                    // as editing an existing operation.
                    flag_modifica = true;

                } else {
                    // The server reports failure with "#ERR:" in the response. The raw text is
                    // shown to the user.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }

        } catch (IOException | URISyntaxException | JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
            return;
        }
    }

    /**
     * Escapes a value for a single-quoted SQL literal. Backslashes are doubled and quotes are
     * doubled. For example, O'Neil becomes O''Neil and a\b becomes a\\b. A null input returns
     * null, which string concatenation writes as null.
     */
    private static String sqlString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
