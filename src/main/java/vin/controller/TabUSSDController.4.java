package vin.controller;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTablePoolCompleta;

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
    public TextArea note_ussd;
    String num_prot_vecchio = "";
    int mx_id = Integer.MAX_VALUE;

    public int idRowSelected = -1;
    public ObservableList<ColumnTablePoolCompleta> lista_vasca_ve = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolCompleta> lista_lotto_ve = FXCollections.observableArrayList();
    public ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolCompleta> lista_kg_ve = FXCollections.observableArrayList();
    public boolean flag_modifica = false;
    boolean KG_ROUNDUP = false;
    @FXML
    public TableView<ColumnTablePoolCompleta> table_vasca_ve;
    @FXML
    public TableView<ColumnTablePoolCompleta> table_kg_ve;
    @FXML
    public TableView<ColumnTablePoolCompleta> table_lotto_ve;

    public void modifica(int id_row) throws JSONException, ParseException, IOException, FileNotFoundException, URISyntaxException {
        num_prot_vecchio = "";
        HashMap parametri = FXMLDocumentController.util.getParameters();
        resetta();
        String strJson = "";
        String data_select = "";
        idRowSelected = id_row;
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String richiesta = "";

        String[][] tipo_ins = null;
        String[][] valore = null;

        lastID.add(false);
        int id_sian = 0;
        String data_sian = "";
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT invio_sian_id,IF(invio_sian_data="
                + "'0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id=" + idRowSelected);
        richiesta = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + richiesta);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec = arrayJson.getJSONObject(i);
                id_sian = rec.getInt("invio_sian_id");
                data_sian = rec.getString("invio_sian_data");

            }
            if (id_sian > 0) {
                label_Sian_ve.setVisible(true);
                check_idSian_ve.setVisible(true);
                check_idSian_ve.setText(id_sian + "");
                if (!data_sian.equals("")) {
                    if (!data_sian.equals("0000-00-00")) {
                        if (data_sian.equals("null")) {
                            check_idSian_ve.setSelected(false);
                        } else {
                            check_idSian_ve.setSelected(true);
                        }

                    } else {
                        check_idSian_ve.setSelected(false);
                    }
                } else {
                    check_idSian_ve.setSelected(false);
                }
            } else {
                check_idSian_ve.setSelected(false);
                check_idSian_ve.setText("0");
                label_Sian_ve.setVisible(false);
                check_idSian_ve.setVisible(false);
            }

            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lenghtBidimensionalArray = new ArrayList<>();
            lastID.add(false);
            String mx_doc_clifor = "";
            String mx_doc_cli_tipo = "";
            strSQL.add("SELECT a.mx_id,a.mx_doc_sigla,a.mx_doc_ser,a.mx_doc_num,a.mx_doc_causale,a.mx_doc_clifor AS mx_doc_vech,IFNULL(t.codice,'') AS mx_doc_clifor,t.rag_soc,a.mx_doc_magazzino,a.mx_doc_cli_cognome,a.mx_doc_cli_tipo,a.numero_doc_giustificativo,a.mx_doc_cli_nome,a.mx_doc_cli_ragsoc,a.mx_doc_cli_indirizzo,a.mx_doc_cli_cap,a.mx_doc_cli_cod_istat,a.data_doc_giustificativo,z.sian_volume_nominale,b.cod_prod_mx,b.gg_invecchiamento,a.cod_esonero_deroga,z.sian_massa_volumica,b.tenore_zucchero,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,"
                    + "z.descrizione,b.cod_stato_fisico,z.codice,b.id AS id_movimento,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume "
                    + "FROM c_operazioni AS a LEFT JOIN c_movimenti AS b ON b.id_oper=a.id "
                    + "LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino "
                    + "AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf AND z.cod_committente=b.cod_committente "
                    + "LEFT JOIN gen_ana_clifor  AS t ON a.azienda=t.azienda AND a.sotto_az=t.sotto_az AND a.mx_doc_clifor=t.codice "
                    + "WHERE a.id=" + idRowSelected
                    + " AND a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                    + "AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                    + "AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' "
                    + "AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'"
                    + "");

            tipoSQL.add("select");
            lenghtBidimensionalArray.add(0);
            strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                    FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                JSONArray array = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int j = 0; j < array.length(); j++) {
                    JSONObject obj = array.getJSONObject(j);
                    String sigla = obj.getString("mx_doc_sigla");
                    int serie = obj.getInt("mx_doc_ser");

                    mx_id = Integer.parseInt(obj.get("mx_id").toString().replace("null", "2147483647"));
                    int numero = obj.getInt("mx_doc_num");
                    String data_oper = obj.getString("data_oper");
                    int id_movimento = obj.getInt("id_movimento");
                    mx_doc_clifor = obj.getString("mx_doc_clifor");
                    mx_doc_cli_tipo = obj.getString("mx_doc_cli_tipo").replace("null", "") + "";
                    String prodotto = obj.getString("codice");
                    String prodottodescr = obj.getString("descrizione");
                    String cod_prod_mx = obj.getString("cod_prod_mx");
                    String stato_fisico = obj.getString("cod_stato_fisico");
                    double qta_maggiore = obj.getDouble("sian_volume_nominale");
                    double massaVolumica = obj.getDouble("sian_massa_volumica");
                    String titoloalcoltot = obj.getString("titolo_alcol_tot");
                    String titoloalcolpot = obj.getString("titolo_alcol_pot");
                    String titoloalcoleff = obj.getString("titolo_alcol_eff");
                    String percigp = obj.getString("perc_igp");
                    String tenorezucchero = obj.getString("tenore_zucchero");
                    String codiceVasca = "";
                    int id_vasca = 0;
                    double giacenzaVasca = 0;
                    double capacitaVasca = 0;
                    double litri = -1 * obj.getDouble("litri");
                    double qta = -1 * obj.getDouble("qta");
                    double qta_mov = 0;
                    String n_protocollo = obj.getString("num_prot_ido");
                    String ente_cert = obj.getString("ente_cert");
                    String data_ido = obj.getString("data_ido").replace("null", "");
                    String cod_esonero_deroga = obj.getString("cod_esonero_deroga");
                    String data_docgiust = obj.getString("data_doc_giustificativo").replace("null", "");
                    String num_docgiust = obj.getString("numero_doc_giustificativo").replace("null", "");
                    String note =obj.getString("note");
                    String gg_invecchiamento = obj.getString("gg_invecchiamento");
                    if(note.equals("null")){
                        note=note.replace("null", "");
                    }
                    CodiceDescrizione ente = null;
                    if (!ente_cert.equals("")) {
                        String id_ente = FXMLDocumentController.ricerca.getIdEnteCertificatore(ente_cert);
                        if (!id_ente.equals("")) {
                            ente = new CodiceDescrizione(id_ente, ente_cert);
                        }
                    }

                    String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                    String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    // stato fisico "1" o vuoto: movimento su vasi (se in litri o kg con massa volumica) o a kg
                    if (stato_fisico.equals("1") || stato_fisico.equals("")) {
                        if (um.toLowerCase().equals("kg") && massaVolumica > 0 || um.toLowerCase().equals("l")) {
                            tipoSQL = new ArrayList<>();
                            strSQL = new ArrayList<>();
                            lastID = new ArrayList<>();
                            lastID.add(false);
                            tipoSQL.add("select");
                            strSQL.add("SELECT x.flg_invio_sian,x.capacita,x.codice_vaso,x.descr_vaso,ABS(x.qta_mov) AS qta_mov,"
                                    + "x.id,x.id_mov_gen,SUM(y.qta_mov) AS giacenza FROM "
                                    + "(SELECT a.flg_invio_sian,a.qta_mov,b.codice_vaso,b.descr_vaso,b.capacita,b.id,a.id AS id_mov_gen FROM"
                                    + " (SELECT flg_invio_sian,qta_mov,id_vaso,id_mov,id,cod_tipo_vino FROM gen_vasi_vinari_mov "
                                    + "WHERE id_mov=" + id_movimento + ") AS a "
                                    + "LEFT JOIN gen_vasi_vinari_ana AS b "
                                    + "ON a.id_vaso=b.id "
                                    + "GROUP BY a.id_vaso) AS x "
                                    + "LEFT JOIN gen_vasi_vinari_mov AS y ON x.id=y.id_vaso "
                                    + "GROUP BY y.id_vaso");
                            richiesta = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                                    FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + richiesta);
                            if (!data_select.contains("#ERR:")) {
                                JSONArray arrayJsofn = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                for (int k = 0; k < arrayJsofn.length(); k++) {
                                    try {
                                        JSONObject recd = arrayJsofn.getJSONObject(k);
                                        id_vasca = recd.getInt("id");
                                        codiceVasca = recd.getString("codice_vaso");
                                        String descrVasca = recd.getString("descr_vaso");
                                        capacitaVasca = 0;
                                        giacenzaVasca = recd.getDouble("giacenza");
                                        qta_mov = recd.getDouble("qta_mov");
                                        double residuo = 0;
                                        JSONArray arrayd = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id_vasca + " AND cod_tipo_vino='" + sqlLiteral(prodotto) + "' GROUP BY id ");
                                        for (int p = 0; p < arrayd.length(); p++) {
                                            JSONObject recde = arrayd.getJSONObject(p);
                                            recde.getInt("id");
                                            giacenzaVasca = recde.getDouble("giacenza");
                                            capacitaVasca = recde.getDouble("capacita");
                                            residuo = recde.getDouble("residuo");
                                        }

                                        Date date = null;
                                        if (!data_ido.equals("")) {
                                            DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                            date = (Date) format.parse(data_ido);
                                        }

                                        double kg = 0;
                                        if (massaVolumica > 0) {
                                            kg = qta_mov * massaVolumica;
                                        } else {
                                            kg = qta_mov;
                                        }
                                        boolean KG_ROUNDUP = (boolean) parametri.get("KG_ROUNDUP");
                                        if (KG_ROUNDUP) {
                                            kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                        }
                                        boolean relbool=false;
                                        if (recd.getInt("flg_invio_sian")==1) {
                                            relbool=true;
                                        }
                                    ComboBox comboTenore=new ComboBox();
                                    comboTenore.setItems(lista_tenorezucchero);
                                    if(tenorezucchero.equals("")){
                                        comboTenore.getSelectionModel().selectFirst();
                                    }else{
                                        comboTenore.getSelectionModel().select(tenorezucchero);
                                    }
                                        CodiceDescrizione tenore = (CodiceDescrizione) comboTenore.getSelectionModel().getSelectedItem();
                                        lista_vasca_ve.add(new ColumnTablePoolCompleta(id_vasca, prodotto,
                                                prodottodescr,
                                                codiceVasca,
                                                descrVasca,
                                                FXMLDocumentController.util.MyMathRound(giacenzaVasca, 3),
                                                FXMLDocumentController.util.MyMathRound(residuo, 3),
                                                percigp,
                                                titoloalcoltot,
                                                titoloalcolpot, titoloalcoleff,
                                                tenore,
                                                FXMLDocumentController.util.MyMathRound(qta_mov, 3),
                                                FXMLDocumentController.util.MyMathRound(kg, 3),
                                                relbool,
                                                gg_invecchiamento,
                                                n_protocollo,
                                                ente,
                                                date,
                                                cod_prod_mx,
                                                "", "", 0, "", "",
                                                "", "", "", "", "", "", "", capacitaVasca));
                                    } catch (Exception ex) {
                                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    }
                                }
                            } else {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                            }

                        } else {
                            qta_mov=obj.getDouble("qta")*-1;
                            ComboBox comboTenore=new ComboBox();
                                    comboTenore.setItems(lista_tenorezucchero);
                                    if(tenorezucchero.equals("")){
                                        comboTenore.getSelectionModel().selectFirst();
                                    }else{
                                        comboTenore.getSelectionModel().select(tenorezucchero);
                                    }
                                        CodiceDescrizione tenore = (CodiceDescrizione) comboTenore.getSelectionModel().getSelectedItem();
                            lista_kg_ve.add(new ColumnTablePoolCompleta(id_movimento, prodotto,
                                    prodottodescr,
                                    "",
                                    "",
                                    0, 0,
                                    "",
                                    "",
                                    "", "",
                                    tenore,
                                    qta_mov, qta_mov,
                                    false,// flgrelazionato
                                    gg_invecchiamento,
                                    "",
                                    null, null, cod_prod_mx, "", "", 0, "", "", "", "", "", "", "", "", "", 0));
                        }
                    } else {
                        tipoSQL = new ArrayList<>();
                        strSQL = new ArrayList<>();
                        lastID = new ArrayList<>();
                        lastID.add(false);
                        tipoSQL.add("select");
                        strSQL.add("SELECT * FROM (SELECT b.qta AS kg,b.cod_prod_mx AS cod_prod_mx,IFNULL(c.serie,'') AS serie,IFNULL(c.qta_mov,0) AS qta_mov ,IFNULL(c.n_etic_mov_a,0) AS n_etic_mov_a,IFNULL(c.n_etic_mov_da,0) AS n_etic_mov_da,a.cod_lotto,b.cod_tipo_vino,b.num_prot_ido,b.confez,b.volume,b.qta,b.litri,b.azienda,b.sotto_az,b.icqrf,b.cod_committente  FROM c_movimenti_lotti As a LEFT JOIN c_movimenti AS b ON b.id=a.id_mov LEFT JOIN c_movimenti_etic AS c ON b.id=c.id_mov WHERE b.id=" + id_movimento + ") AS x "
                                + "LEFT JOIN gen_tipo_vino_ana AS y "
                                + "ON x.cod_tipo_vino=y.codice AND x.azienda=y.azienda AND x.sotto_az=y.sotto_az AND x.icqrf=y.icqrf AND x.cod_committente=y.cod_committente ");
                        richiesta = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                        String codiceLotto = "";
                        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                                FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + richiesta);
                        if (!data_select.contains("#ERR:")) {
                            JSONArray arrayJsofn = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                            for (int k = 0; k < arrayJsofn.length(); k++) {
                                try {
                                    JSONObject recd = arrayJsofn.getJSONObject(k);
                                    codiceLotto = recd.getString("cod_lotto");
                                    qta_mov = recd.getDouble("confez");
                                } catch (Exception ex) {
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                }
                            }

                             ComboBox comboTenore=new ComboBox();
                                comboTenore.setItems(lista_tenorezucchero);
                                if(tenorezucchero.equals("")){
                                    comboTenore.getSelectionModel().selectFirst();
                                }else{
                                    comboTenore.getSelectionModel().select(tenorezucchero);
                                }
                                    CodiceDescrizione tenore = (CodiceDescrizione) comboTenore.getSelectionModel().getSelectedItem();


                            Date date = null;
                            if (!data_ido.equals("")) {
                                DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                date = (Date) format.parse(data_ido);
                            }
                            lista_lotto_ve.add(new ColumnTablePoolCompleta(0, prodotto,
                                    prodottodescr,
                                    "",
                                    "",
                                    0, 0,
                                    percigp,
                                    titoloalcoltot,
                                    titoloalcolpot, titoloalcoleff,
                                    tenore,
                                    0, 0,
                                    false,
                                    gg_invecchiamento,
                                    n_protocollo, ente, date, cod_prod_mx, "", codiceLotto, qta_mov, "", "", "", "", "", "", "", "", "", 0));
                        } else {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                        }
                    }

                    LocalDate dataOperLocale = LocalDate.parse(data_oper);
                    if (!data_docgiust.equals("")) {
                        LocalDate dataDocGiust = LocalDate.parse(data_docgiust);
                        if (dataDocGiust != null) {
                            dtp_docgiustificativo_ussd.setValue(dataDocGiust);
                        }
                    } else {
                        dtp_docgiustificativo_ussd.setValue(null);
                    }
                    dtp_data_ve.setValue(dataOperLocale);
                    if (!mx_doc_clifor.equals("")) {
                        cmbx_codicesoggetto_ussd.getSelectionModel().select(new CodiceDescrizione(mx_doc_clifor, obj.getString("rag_soc")));
                    } else {
                        cmbx_codicesoggetto_ussd.getSelectionModel().selectFirst();
                    }

                    if (cod_esonero_deroga.equals("")) {
                        cmbx_esoneroderoga_ve.getSelectionModel().selectFirst();
                    } else {
                        cmbx_esoneroderoga_ve.getSelectionModel().select(cod_esonero_deroga);
                    }
                    editText_numerodocgiust_ussd.setText(num_docgiust);
                    cmbx_sigla_ve.getSelectionModel().select(sigla);
                    editText_numero_ve.setText(numero + "");
                    editText_serie_ve.setText(serie + "");
                    note_ussd.setText(note);
                }
                table_vasca_ve.setItems(lista_vasca_ve);
                table_lotto_ve.setItems(lista_lotto_ve);
                table_kg_ve.setItems(lista_kg_ve);
                flag_modifica = true;
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    private static String sqlLiteral(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
