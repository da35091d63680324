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
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.CertificazioneComboBox;
import vin.Class.CodiceDescrizioneComboBox;
import vin.Class.ColumnTablePoolCompleta;

/**
 * Controller of the tab that shows one stored operation in three sections: section 1 for outgoing
 * product in state B, section 2 for outgoing product in state I1, and section 3 for incoming
 * product in state F. Each section has its own vessel table.
 */
public class TabDOLCController implements Initializable {
    @FXML
    public Label label_Sian;
    @FXML
    public CheckBox check_idSian;
    @FXML
    public DatePicker dtp_data;
    @FXML
    public TextArea note;

    @FXML
    public TextField editText_prodotto1;
    @FXML
    public TextField editText_prodottodescrizione1;
    @FXML
    public TextField editText_percigp1;
    @FXML
    public TextField editText_titolo_alcol_tot1;
    @FXML
    private ComboBox<CertificazioneComboBox> cmbx_cert1;
    @FXML
    private ComboBox<CodiceDescrizioneComboBox> cmbx_entecertificatore;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca1;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca2;

    @FXML
    public TextField editText_prodotto3;
    @FXML
    public TextField editText_prodottodescrizione3;
    @FXML
    public TextField editText_percigp3;
    @FXML
    public TextField editText_titolo_alcol_tot3;
    @FXML
    public TextField editText_nprotidoneita3;
    @FXML
    public DatePicker dtp_dataidoneita3;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca3;

    /**
     * Set to true only at the end of a full load by modifica. Any early return leaves it false.
     */
    public boolean flag_modifica = false;
    boolean GESTIONE_VASCHE = false;
    boolean KG_ROUNDUP = false;

    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();

    /**
     * Id of the operation in c_operazioni that is loaded by modifica. Every later query filters on
     * it.
     */
    int idRowSelected = 0;

    // CARICA L'OPERAZIONE SELEZIONATA NEI TAB E NELLE TABELLE DEI VASI
    public void modifica(int rowID) throws JSONException {
        try {

            // The parameter map must hold every key read below. A missing key throws
            // NullPointerException on toString(). A non-Boolean value for GESTIONE_VASCHE or
            // KG_ROUNDUP throws ClassCastException, which no catch here handles.
            HashMap lis = FXMLDocumentController.util.getParameters();

            lis.get("MEXAL_COLLEGAMENTO").toString();
            lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
            lis.get("MEXAL_PRODUZIONE").toString();
            // This local flag, not the field of the same name, decides below whether stock is read
            // per vessel group or per single vessel.
            boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");

            // Clears the previous operation first, so that rows from it are not added on top of
            // the new ones.
            resetta();

            idRowSelected = rowID;

            int id_mov=0;
            int id_ente=0;

            List<String> tipoSQL = new ArrayList<String>();
            List<String> strSQL = new ArrayList<String>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
            List<Boolean> lastID = new ArrayList<Boolean>();
            String str = "",data_select="";
            String[][] tipo_ins=null;
            String[][] valore=null;
            String ente_cert_vecchio="";
            String ente_cert="";

            // One lastID entry goes with each statement sent in a request. This request sends one
            // select.
            lastID.add(false);
            String data_ido = "",data_ido_vecchio="";

            int id_sian = 0;
            String data_sian = "";
            lastID.add(false);

            tipoSQL.add("select");
            // The IF turns the zero date '0000-00-00' into SQL null, so that an unsent operation
            // reaches the client as a null value and not as a zero date.
            strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id=" + idRowSelected + "");
            str = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);

            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+str);
            // The server reports failure inside the reply text, marked by "#ERR:", not through an
            // exception.
            if (data_select.contains("#ERR:") == false) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                // The query filters on the primary key, so at most one row comes back. With no
                // row, id_sian stays 0 and the SIAN controls are hidden.
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    id_sian = rec.getInt("invio_sian_id");
                    data_sian = rec.getString("invio_sian_data");
                }

                // The SIAN id is shown only when it is positive. The checkbox is ticked only when
                // the send date is a real date, that is not empty, not the zero date and not the
                // text "null".
                if(id_sian>0){
                    label_Sian.setVisible(true);
                    check_idSian.setVisible(true);
                    check_idSian.setText(id_sian+"");
                    if (!data_sian.equals("")) { // vuoto
                        if(!data_sian.equals("0000-00-00")) { // data vuota nel database
                            if (data_sian.equals("null")) { // valore nullo
                                check_idSian.setSelected(false);
                            }else {
                                check_idSian.setSelected(true);
                            }
                        }else{
                            check_idSian.setSelected(false);
                        }
                    }else{
                        check_idSian.setSelected(false);
                    }
                }else{
                    // Reset to 0 and hidden, so no id from the previously loaded operation stays
                    // visible.
                    check_idSian.setSelected(false);
                    check_idSian.setText("0");
                    label_Sian.setVisible(false);
                    check_idSian.setVisible(false);
                }


                // New lists for each request, because makeStringJsonDB pairs entries by position.
                // A leftover entry would send an extra statement.
                tipoSQL = new ArrayList<String>();
                strSQL = new ArrayList<String>();
                lenghtBidimensionalArray = new ArrayList<Integer>();
                lastID = new ArrayList<Boolean>();

                lastID.add(false);
                tipoSQL.add("select");
                // One row per movement of the operation. The conditions on z sit in WHERE, so
                // movements whose wine type has no entry for the current company, sub-company,
                // ICQRF and client are dropped even though the joins are LEFT.
                strSQL.add("SELECT "
                        + "h.id AS id_ente,"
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
                        + "b.volume "
                        + "FROM c_operazioni AS a "
                        + "LEFT JOIN c_movimenti AS b ON b.id_oper=a.id "
                        + "LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf "
                        + "LEFT JOIN sian_t_tenore_zuccheri AS f ON b.tenore_zucchero=f.CODICE "
                        + "LEFT JOIN ente_certificatore AS h ON b.ente_cert=h.descrizione "
                        + "WHERE a.id="+idRowSelected+" "
                        + "AND z.azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' "
                        + "AND z.sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' "
                        + "AND z.icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' "
                        + "AND z.cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"'"
                        + "");

                str = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+str);
                if (data_select.contains("#ERR:") == false) {
                    JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    JSONArray arrayo,ar;
                    String tipo_mov="",cod_stato_fisico ="",num_prot="";
                    id_mov=0;
                    id_ente=0;
                    String prodotto = "", tipovino_car = "",prod_stato="",descrizione ="",percigp="",titolo_alcol_tot="",titolo_alcol_pot="",titolo_alcol_eff="";
                    String note="",prodottoMexal="",prodottoS="",esonero_deroga="",tenore_zucchero="",descr_tenore_zucchero="";
                    String prodottodescr = "",data_documento_giust="",num_doc_giust="",cod_prod_mx="",atto_cert="",data_oper="";
                    double qta_mov=0,litri=0,massa=0.0;
                    int ls=0;

                    // Each movement fills one section, chosen by tipo_mov and prod_stato. Header
                    // fields such as note and date are written again for every row, so the last
                    // row's values remain.
                    for (int i = 0; i < arrayJson1.length(); i++) {

                        try {
                            JSONObject rec = arrayJson1.getJSONObject(i);
                            tipo_mov=rec.getString("tipo_mov");
                            prod_stato=rec.getString("prod_stato");
                            descrizione = rec.getString("descrizione");
                            cod_prod_mx = rec.getString("cod_prod_mx");
                            percigp=rec.getString("perc_igp").trim();
                            qta_mov=rec.getDouble("qta");
                            litri=rec.getDouble("litri");
                            titolo_alcol_pot=rec.getString("titolo_alcol_pot");
                            titolo_alcol_tot=rec.getString("titolo_alcol_tot");
                            titolo_alcol_eff=rec.getString("titolo_alcol_eff");
                            id_mov=rec.getInt("id");
                            // A missing certifying body arrives as null. The text is mapped to 0
                            // before parsing, so that parseInt does not throw. Example: "null"
                            // becomes "0", which gives id_ente 0.
                            id_ente=Integer.parseInt(rec.get("id_ente").toString().replace("null","0"));
                            atto_cert=rec.getString("sian_atto_certificato");
                            num_prot=rec.getString("num_prot_ido");
                            ente_cert=rec.getString("ente_cert");
                            // Null dates and document fields become empty strings, and the checks
                            // below treat empty as "no value".
                            data_ido=rec.getString("data_ido").replace("null","");
                            data_oper=rec.getString("data_oper");
                            percigp=rec.getString("perc_igp");
                            prodotto=rec.getString("cod_tipo_vino");;
                            prodottodescr=rec.getString("descrizione");
                            massa=rec.getDouble("sian_massa_volumica");;
                            tenore_zucchero=rec.getString("tenore_zucchero");
                            descr_tenore_zucchero=rec.getString("descr_tenore_zucchero");
                            esonero_deroga=rec.getString("cod_esonero_deroga");
                            data_documento_giust=rec.getString("data_doc_giustificativo").replace("null","");
                            num_doc_giust=rec.getString("numero_doc_giustificativo").replace("null","");
                            note=rec.getString("note").replace("null","");
                            this.note.setText(note);

                                if (data_oper.equals("") == false) {
                                    // LocalDate.parse expects ISO yyyy-MM-dd. Any other format
                                    // throws DateTimeParseException, which is not caught here.
                                    dtp_data.setValue(LocalDate.parse(data_oper));
                                }

                            // Section 1 takes outgoing movements (S) of product in state B. The
                            // product code is locked because the loaded movement is bound to it.
                            if (tipo_mov.equals("S") && prod_stato.equals("B")) {
                                editText_prodotto1.setText(prodotto);
                                editText_prodotto1.setEditable(false);
                                editText_prodottodescrizione1.setText(descrizione);
                                editText_percigp1.setText(percigp);
                                editText_titolo_alcol_tot1.setText(titolo_alcol_tot);
                                // The combo box must be filled before selecting, otherwise there
                                // is nothing to match against.
                                riempiComboBoxCertificazione(prodotto);
                                if(num_prot.equals("") ==false) {
                                    // A fresh instance is selected, so the selection works only if
                                    // CertificazioneComboBox equality matches an item by number,
                                    // date and body.
                                    CertificazioneComboBox rt = new CertificazioneComboBox(num_prot, data_ido, ente_cert);
                                    cmbx_cert1.getSelectionModel().select(rt);
                                }else{
                                    cmbx_cert1.getSelectionModel().selectFirst();
                                }
                                tipoSQL = new ArrayList<String>();
                                strSQL = new ArrayList<String>();
                                lastID = new ArrayList<Boolean>();
                                lastID.add(false);

                                // Vessels touched by this movement, with their moved quantity.
                                // Grouping keeps one row per vessel code within a company,
                                // sub-company, ICQRF and client.
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " " +
                                        "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");

                                tipoSQL.add("select");
                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);

                                if (data_select.contains("#ERR:") == false) {
                                    int id = 0;
                                    double qta = 0;
                                    arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    // Cleared before filling, so a second movement in the same
                                    // section replaces the earlier rows and does not add to them.
                                    lista_1.clear();
                                    if (arrayo.length() > 0) {
                                        for (int k = 0; k < arrayo.length(); k++) {
                                            try {
                                                JSONObject recr = arrayo.getJSONObject(k);
                                                // Outgoing quantities are stored as negative numbers
                                                // and shown as positive. Example: qta_mov -500 is
                                                // shown as 500.
                                                qta = recr.getDouble("qta_mov") * -1;
                                                id = recr.getInt("id");


                                                // GIACENZA DEL GRUPPO DI VASI SE GESTIONE_VASCHE, ALTRIMENTI DEL SINGOLO VASO
                                                JSONArray array=null;
                                                // With vessel groups on, stock is read for the group
                                                // that matches product, certification number, body
                                                // and date (flg_gruppo 1), or for the single vessel
                                                // when it is not grouped (flg_gruppo 0).
                                                if(GESTIONE_VASCHE) {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='" + sqlText(prodotto) + "' AND num_prot_ido='" + sqlText(num_prot) + "' AND ente_cert='" + sqlText(ente_cert) + "' AND data_ido='" + sqlText(data_ido) + "' AND id=" + id + " AND flg_gruppo='1') OR (id=" + id + " AND flg_gruppo='0')  GROUP BY id ");
                                                }else {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                                }
                                                double capacita=recr.getDouble("capacita");
                                                double giacenza=0,residuo=0;
                                                // If several rows come back, the last one is kept.
                                                // If none comes back, stock and residue stay 0.
                                                for (int j = 0; j < array.length(); j++) {
                                                    JSONObject recd = array.getJSONObject(j);
                                                    recd.getInt("id");
                                                    giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"),3);
                                                    residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"),3);

                                                }


                                                // In section 1 every vessel row is always marked
                                                // true. Sections 2 and 3 take the mark from
                                                // flg_invio_sian.
                                                boolean relbool=true;

                                                double L=0,kg=0;

                                                // Kilograms are litres times the density only when
                                                // the density lies strictly between 0 and 99.
                                                // Otherwise kilograms equal litres. Example: 1000 L
                                                // with density 0.998 gives 998 kg.
                                                if(massa>0 && massa <99) {
                                                    kg=FXMLDocumentController.util.MyMathRound((qta*massa),3);

                                                }else{
                                                    kg=qta;
                                                }
                                                L=qta;

                                                boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                                                // When the option is on, kilograms are rounded up by
                                                // RoundUpCeiling after the 3-decimal rounding.
                                                if (KG_ROUNDUP) {
                                                    kg=FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }


                                                lista_1.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr, recr.getString("codice_vaso"), recr.getString("descr_vaso"),
                                                                                        giacenza, residuo,
                                                                                         percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",capacita));

                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                return;
                                            }
                                        }
                                    } else {

                                        // A movement with no vessel gets one row keyed by the
                                        // movement id, with empty vessel codes and the total stock
                                        // of the product.
                                        ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto,"","");
                                        double giacenza_back=0;
                                        for (int j = 0; j < ar.length(); j++) {
                                            JSONObject obj = ar.getJSONObject(j);
                                            giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"),3);

                                        }

                                        lista_1.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr, "", "", giacenza_back,0,
                                                percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(litri,3),FXMLDocumentController.util.MyMathRound(qta,3),false,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",0.0));
                                    }

                                }
                                table_vasca1.setItems(lista_1);
                            }else if (tipo_mov.equals("S") && prod_stato.equals("I1")) {
                                tipoSQL = new ArrayList<String>();
                                strSQL = new ArrayList<String>();
                                lastID = new ArrayList<Boolean>();
                                lastID.add(false);

                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " " +
                                        "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");

                                tipoSQL.add("select");
                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);

                                if (data_select.contains("#ERR:") == false) {
                                    int id = 0;
                                    double qta = 0;
                                    arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    lista_2.clear();
                                    if (arrayo.length() > 0) {
                                        for (int k = 0; k < arrayo.length(); k++) {
                                            try {
                                                JSONObject recr = arrayo.getJSONObject(k);
                                                qta = recr.getDouble("qta_mov") * -1;
                                                id = recr.getInt("id");

                                                // GIACENZA DEL GRUPPO DI VASI SE GESTIONE_VASCHE, ALTRIMENTI DEL SINGOLO VASO

                                                JSONArray array=null;
                                                if(GESTIONE_VASCHE) {
                                                    // Unlike sections 1 and 3, the group filter here
                                                    // matches on product only and ignores certification
                                                    // data.
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='" + sqlText(prodotto) + "' AND id=" + id + " AND flg_gruppo='1') OR (id=" + id + " AND flg_gruppo='0')  GROUP BY id ");
                                                }else {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                                }
                                                double capacita=recr.getDouble("capacita");

                                                double giacenza=0,residuo=0;
                                                for (int j = 0; j < array.length(); j++) {
                                                    JSONObject recd = array.getJSONObject(j);
                                                    giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"),3);
                                                    residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"),3);

                                                }

                                                boolean relbool=false;
                                                // Only a value of exactly 1 marks the row. The query
                                                // maps null to 0.
                                                if(recr.getInt("flg_invio_sian")==1){
                                                    relbool=true;
                                                }

                                                double L=0,kg=0;

                                                if(massa>0 && massa <99) {

                                                    kg=FXMLDocumentController.util.MyMathRound((qta*massa),3);

                                                }else{
                                                    kg=qta;
                                                }
                                                L=qta;

                                                boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                                                if (KG_ROUNDUP) {
                                                    kg=FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }

                                                lista_2.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr, recr.getString("codice_vaso"), recr.getString("descr_vaso"),
                                                        giacenza, residuo,
                                                        percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",capacita));

                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                return;
                                            }
                                        }
                                    } else {

                                        // With no vessels, the movement's own quantity and litres
                                        // are negated to show as positive, the same as the vessel
                                        // rows.
                                        qta= qta_mov*-1;
                                        litri=litri*-1;
                                        ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto,"","");
                                        double giacenza_back=0;
                                        for (int j = 0; j < ar.length(); j++) {
                                            JSONObject obj = ar.getJSONObject(j);
                                            giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"),3);

                                        }

                                        lista_2.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr, "", "", giacenza_back,0,
                                                percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(litri,3),FXMLDocumentController.util.MyMathRound(qta,3),false,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",0.0));
                                    }

                                }
                                table_vasca2.setItems(lista_2);
                            }else if (tipo_mov.equals("C") && prod_stato.equals("F")) {
                                editText_prodotto3.setText(prodotto);
                                editText_prodotto3.setEditable(false);
                                editText_prodottodescrizione3.setText(descrizione);
                                editText_percigp3.setText(percigp);
                                editText_titolo_alcol_tot3.setText(titolo_alcol_tot);
                                // With no certifying body, the first entry is selected. Otherwise
                                // a new instance built from id and description is selected, which
                                // matches an item only through CodiceDescrizioneComboBox equality.
                                if(ente_cert.equals("")) {
                                    cmbx_entecertificatore.getSelectionModel().selectFirst();
                                }else{
                                    CodiceDescrizioneComboBox we = new CodiceDescrizioneComboBox(id_ente +"",ente_cert);
                                    if(we!=null) {
                                        cmbx_entecertificatore.getSelectionModel().select(we);
                                    }
                                }
                                editText_nprotidoneita3.setText(num_prot);
                                // An empty suitability date clears the picker, so the date of a
                                // previously loaded operation does not stay.
                                if(data_ido.equals("") ==false) {
                                    dtp_dataidoneita3.setValue(LocalDate.parse(data_ido));
                                }else{
                                    dtp_dataidoneita3.setValue(null);
                                }

                                    tipoSQL = new ArrayList<String>();
                                    strSQL = new ArrayList<String>();
                                    lastID = new ArrayList<Boolean>();
                                    lastID.add(false);
                                    strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " " +
                                            "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");

                                    tipoSQL.add("select");
                                    String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                                    if (data_select.contains("#ERR:") == false) {
                                        int id = 0;
                                        double qta = 0;
                                        arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                        lista_3.clear();
                                        if (arrayo.length() > 0) {


                                            for (int k = 0; k < arrayo.length(); k++) {
                                                try {
                                                    JSONObject recr = arrayo.getJSONObject(k);
                                                    // Incoming quantities are already positive, so
                                                    // unlike sections 1 and 2 no sign change is applied.
                                                    qta = recr.getDouble("qta_mov");
                                                    id = recr.getInt("id");

                                                    // GIACENZA DEL GRUPPO DI VASI SE GESTIONE_VASCHE, ALTRIMENTI DEL SINGOLO VASO
                                                    JSONArray array=null;
                                                    if(GESTIONE_VASCHE) {
                                                        array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='" + sqlText(prodotto) + "' AND num_prot_ido='" + sqlText(num_prot) + "' AND ente_cert='" + sqlText(ente_cert) + "' AND data_ido='" + sqlText(data_ido) + "' AND id=" + id + " AND flg_gruppo='1') OR (id=" + id + " AND flg_gruppo='0')  GROUP BY id ");
                                                    }else {
                                                        array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                                    }
                                                    double capacita=recr.getDouble("capacita");
                                                    double giacenza=0,residuo=0;
                                                    for (int j = 0; j < array.length(); j++) {
                                                        JSONObject recd = array.getJSONObject(j);
                                                        giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"),3);
                                                        residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"),3);

                                                    }

                                                    boolean relbool=false;
                                                    if(recr.getInt("flg_invio_sian")==1){
                                                        relbool=true;
                                                    }

                                                    double L=0,kg=0;
                                                    if(massa>0 && massa <99) {

                                                        kg=FXMLDocumentController.util.MyMathRound((qta*massa),3);

                                                    }else{
                                                        kg=qta;
                                                    }
                                                    L=qta;

                                                    boolean KG_ROUNDUP = (boolean)lis.get("KG_ROUNDUP");
                                                    if (KG_ROUNDUP) {
                                                        kg=FXMLDocumentController.util.RoundUpCeiling(kg);
                                                    }

                                                    lista_3.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr, recr.getString("codice_vaso"), recr.getString("descr_vaso"),
                                                            giacenza, residuo,
                                                            percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",capacita));

                                                } catch (JSONException ex) {
                                                    // Returning here leaves flag_modifica false and the
                                                    // tables filled only up to the failed row.
                                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                    return;
                                                }
                                            }
                                        } else {

                                            ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto,"","");
                                            double giacenza_back=0;
                                            for (int j = 0; j < ar.length(); j++) {
                                                JSONObject obj = ar.getJSONObject(j);
                                                giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"),3);

                                            }

                                            lista_3.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr, "", "", giacenza_back,0,
                                                    percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(litri,3),FXMLDocumentController.util.MyMathRound(qta,3),false,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",0.0));
                                        }

                                    }table_vasca3.setItems(lista_3);
                            }
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                    }


                    // Reached only when every movement loaded without a JSON error.
                    flag_modifica=true;


                } else {
                   FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    return;
                }
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }

        } catch (IOException | URISyntaxException | JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    }

    // VALORE TESTUALE PER UN LETTERALE SQL TRA APICI
    private static String sqlText(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

}
