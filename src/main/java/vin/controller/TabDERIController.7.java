package vin.controller;
import java.io.FileNotFoundException;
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
import javafx.scene.layout.VBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTablePoolCompletaImbottigliato;
import vin.Class.ColumnTablePoolSimple;
import vin.Class.IdoneitaImbSfuso;

public class TabDERIController implements Initializable {

    String num_prot_vecchio = "";
    String tipo_mov = "";
    String prodotto = "";
    String qta = "";
    String litri = "";
    String prod_stato = "";
    String data_ido = "";
    String titolo_alcol_tot = "";
    String titolo_alcol_pot = "";
    String titolo_alcol_eff = "";
    String tenore_zucchero = "";

    @FXML
    public ComboBox cmbx_esoneroderoga_deri;

    @FXML
    public TextArea txtArea_note_deri;

    @FXML
    public ComboBox cmbx_idoneita_deri;

    @FXML
    public CheckBox check_idSian_deri;

    @FXML
    public Label label_Sian_deri;

    @FXML
    public TextField editText_prodottoS_deri;

    @FXML
    public TextField editText_prodottodescrS_deri;

    @FXML
    public TextField editText_prodottoC_deri;

    @FXML
    public TextField editText_prodottodescrC_deri;

    @FXML
    public DatePicker dtp_data_deri;

    @FXML
    public VBox v_boxlottiC_deri;

    @FXML
    public VBox v_boxvascaC_deri;

    @FXML
    public VBox v_boxlottiS_deri;

    @FXML
    public VBox v_boxvascaS_deri;

    @FXML
    public TextField editText_entecert_deri;

    @FXML
    public TextField editText_numprot_deri;

    @FXML
    public DatePicker dtp_dataido_deri;

    @FXML
    public DatePicker dtp_datadocgiust_deri;

    @FXML
    public TextField editText_numdocgiust_deri;

    @FXML
    public TextField editText_titoloalcoltotS_deri;

    @FXML
    public TextField editText_titoloalcoleffS_deri;

    @FXML
    public TextField editText_percigpS_deri;

    @FXML
    public TextField editText_titoloalcoltotC_deri;

    @FXML
    public TextField editText_titoloalcoleffC_deri;

    @FXML
    public TextField editText_percigpC_deri;

    @FXML
    public ComboBox cmbx_tenorezuccheroC_deri;

    @FXML
    public ComboBox cmbx_tenorezuccheroS_deri;

    @FXML
    public TableView<ColumnTablePoolSimple> table_vascaS_deri;

    @FXML
    public TableView<ColumnTablePoolSimple> table_vascaC_deri;

    @FXML
    public TableView<ColumnTablePoolCompletaImbottigliato> table_lottoS_deri;

    @FXML
    public TableView<ColumnTablePoolCompletaImbottigliato> table_lottoC_deri;

    public ObservableList<ColumnTablePoolCompletaImbottigliato> lista_table_lottoS_deri = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolCompletaImbottigliato> lista_table_lottoC_deri = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolSimple> lista_table_vascaS_deri = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolSimple> lista_table_vascaC_deri = FXCollections.observableArrayList();
    public static ObservableList<IdoneitaImbSfuso> lista_cmbx_idoneita_deri = FXCollections.observableArrayList();
    public boolean flag_modifica = false;

    int idRowSelected = 0;


   public void modifica(int id_oper) throws JSONException, IOException, FileNotFoundException, URISyntaxException
    {
        int id_mov = 0;
   
        num_prot_vecchio = "";

        HashMap lis = (HashMap) FXMLDocumentController.util.getParameters();
        String tutela = lis.get("MEXAL_COLLEGAMENTO").toString();
        String confmex = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String mexprod = lis.get("MEXAL_PRODUZIONE").toString();
        Boolean gest_valse = ((boolean) lis.get("GESTIONE_VASCHE"));

        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        String tipo_ins[][] = null;
        String valore[][] = null;

        String ente_cert_vecchio = "";
        String ente_cert = "";

        lastID.add(false);

        String data_ido_vecchio = "";

        int id_sian = 0;
        String data_sian = "";

        lastID.add(false);

        this.resetta();
        this.ClearCampiDeclassamentoRiclassamento();

        idRowSelected = id_oper;

        tipoSQL.add("select");
        strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id=" + idRowSelected + "");
        str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

        if (data_select.contains("#ERR:") == false) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec = arrayJson.getJSONObject(i);
                id_sian = rec.getInt("invio_sian_id");
                data_sian = rec.getString("invio_sian_data");
            }
            if (id_sian > 0) 
            {
                label_Sian_deri.setVisible(true);
                check_idSian_deri.setVisible(true);
                check_idSian_deri.setText(id_sian + "");
                
                if (!data_sian.equals("")) 
                {
                    if (!data_sian.equals("0000-00-00"))
                    {
                        if(data_sian.equals("null"))
                        {
                          check_idSian_deri.setSelected(false);
                        }    
                        else
                        {
                         check_idSian_deri.setSelected(true); 
                        }   
                    } else {
                        check_idSian_deri.setSelected(false);
                    }
                } else {
                    check_idSian_deri.setSelected(false);
                }
                
            } else {
                check_idSian_deri.setSelected(false);
                check_idSian_deri.setText("0");
                label_Sian_deri.setVisible(false);
                check_idSian_deri.setVisible(false);
            }

            tipoSQL = new ArrayList<>();
            strSQL = new ArrayList<>();
            lenghtBidimensionalArray = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);

            tipoSQL.add("select");
            strSQL.add("SELECT f.DESCRIZIONE AS descr_tenore_zucchero,z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,b.tenore_zucchero,z.sian_massa_volumica,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,z.descrizione,b.cod_stato_fisico,z.codice,b.id,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume FROM c_operazioni AS a LEFT JOIN c_movimenti AS b ON b.id_oper=a.id LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf LEFT JOIN sian_t_tenore_zuccheri AS f ON b.tenore_zucchero=f.CODICE WHERE a.id=" + idRowSelected + " AND z.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND z.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND z.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND z.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
            str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

            if (data_select.contains("#ERR:") == false) {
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
                double qta_mov = 0;
                double litri = 0;
                String prodottoS = "";

                String esonero_deroga = "";
                String tenore_zucchero = "";
                String prodottodescr = "";
                String data_documento_giust = "";
                String descr_tenore_zucchero = "";
                String num_doc_giust = "";
                String atto_cert = "";
                int temp = idRowSelected;
                this.resetta();
                double massa = 0;
                idRowSelected = temp;
                for (int i = 0; i < arrayJson1.length(); i++) {
                    try {
                        String ume = "";

                        JSONObject rec = arrayJson1.getJSONObject(i);
                        tipo_mov = rec.getString("tipo_mov");
                        prod_stato = rec.getString("prod_stato");
                        descrizione = rec.getString("descrizione");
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

                        data_ido = rec.getString("data_ido").replace("null", "");

                        dtp_data_deri.setValue(LocalDate.parse(rec.getString("data_oper")));

                        percigp = rec.getString("perc_igp");

                        prodotto = rec.getString("cod_tipo_vino");
                        prodottodescr = rec.getString("descrizione");

                        massa = rec.getDouble("sian_massa_volumica");

                        tenore_zucchero = rec.getString("tenore_zucchero");
                        esonero_deroga = rec.getString("cod_esonero_deroga");

                        data_documento_giust = rec.getString("data_doc_giustificativo").replace("null", "");
                        num_doc_giust = rec.getString("numero_doc_giustificativo").replace("null", "");

                        note = rec.getString("note").replace("null", "");

                        descr_tenore_zucchero = rec.getString("descr_tenore_zucchero");

                        

                        if (tipo_mov.equals("S") && prod_stato.equals("B")) {
                          
                            
                            String categoriaS = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                            String umS = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoriaS);
                            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                            double massaS = 0;
                            String stato_fisicoS = "";

                            JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                            for (int j = 0; j < ar.length(); j++) {
                                JSONObject obj = ar.getJSONObject(j);
                                massaS = obj.getDouble("sian_massa_volumica");
                                stato_fisicoS = obj.getString("sian_cod_stato_fisico");

                            }

                            if (!stato_fisicoS.equals("1") && !stato_fisicoS.equals("")) {
                               //LOTTI
                                String h = "";
                                tipoSQL = new ArrayList<>();
                                strSQL = new ArrayList<>();
                                lastID = new ArrayList<>();
                                lastID.add(false);
                                tipoSQL.add("select");
                                strSQL.add("SELECT b.cod_lotto,a.id,IFNULL(d.codice,'') AS codice,IFNULL(d.descrizione,'') AS descrizione,IFNULL(c.serie,'') AS serie,IFNULL(c.n_etic_mov_da,0) AS n_etic_mov_da ,IFNULL(c.n_etic_mov_a,0) AS n_etic_mov_a,IFNULL(c.qta_mov,0) AS n_etic_mov_tot,b.qta FROM c_movimenti AS a LEFT JOIN c_movimenti_lotti AS b ON a.id=b.id_mov LEFT JOIN c_movimenti_etic AS c ON a.id=c.id_mov LEFT JOIN gen_tipo_vino_ana_mx AS d ON b.mx_art=d.codice AND a.azienda=d.azienda AND a.sotto_az=d.sotto_az AND a.icqrf=d.icqrf AND a.cod_committente=d.cod_committente WHERE a.id=" + id_mov);
                                str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

                                if (data_select.contains("#ERR:") == false) {
                                    JSONArray arrayJsofn = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    for (int j = 0; j < arrayJsofn.length(); j++) {
                                        try {
                                            JSONObject recd = arrayJsofn.getJSONObject(j);
                                            lista_table_lottoS_deri.add(new ColumnTablePoolCompletaImbottigliato(recd.getInt("id"), "","", recd.getString("codice"), recd.getString("descrizione"), recd.getString("serie"), String.valueOf(recd.getInt("n_etic_mov_da")).replace("null", ""), String.valueOf(recd.getInt("n_etic_mov_a")).replace("null", "") + "", String.valueOf(recd.getInt("n_etic_mov_tot")).replace("null", ""), "", "", "", "", "", recd.getString("cod_lotto"), -1 * recd.getDouble("qta")));
                                        } 
                                        catch (Exception ex) 
                                        {
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
                                        }

                                    }
                                }
                                else 
                                {
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                                }
                                
                                v_boxlottiS_deri.setVisible(true);
                                v_boxvascaS_deri.setVisible(false);
                                v_boxlottiS_deri.setManaged(true);   
                                v_boxvascaS_deri.setManaged(false);
                            } 
                            else 
                            {
                                if (umS.toLowerCase().equals("l") || (umS.toLowerCase().equals("kg")  && massaS  > 0)) {
                                    tipoSQL = new ArrayList<>();
                                    strSQL = new ArrayList<>();
                                    lastID = new ArrayList<>();
                                    lastID.add(false);
                                    tipoSQL.add("select");
                                    strSQL.add("SELECT b.flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                    str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

                                    if (data_select.contains("#ERR:") == false) 
                                    {
                                        double qta = 0;
                                        JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                        for (int j = 0; j < arr.length(); j++) {
                                            try {
                                                JSONObject rec_internal = arr.getJSONObject(j);

                                                // the unloaded quantity goes back into the tank
                                                qta = -1 * rec_internal.getDouble("qta_mov");

                                                int id = rec_internal.getInt("id");
                                                double giacenza_back = 0;
                                                double residuo_back = 0;
                                                double kg = 0;
                                                JSONArray array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                                for (int jy = 0; jy < array.length(); jy++) {
                                                    JSONObject recd = array.getJSONObject(jy);
                                                    recd.getInt("id");
                                                    giacenza_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza") + qta, 3);
                                                    residuo_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo") - (qta / 100), 2);
                                                    if (massa > 0 && massa < 99) {
                                                        kg = qta * massa;
                                                    } else {
                                                        kg = qta;
                                                    }
                                                    boolean relbool = false;
                                                    int fbs_int = rec_internal.getInt("flg_invio_sian");
                                                    if (fbs_int == 1) {
                                                        relbool = true;
                                                    }
                                                    lista_table_vascaS_deri.add(new ColumnTablePoolSimple(id, rec_internal.getString("codice_vaso"), rec_internal.getString("descr_vaso"), giacenza_back, residuo_back, FXMLDocumentController.util.MyMathRound(qta, 3), FXMLDocumentController.util.MyMathRound(kg, 3), relbool, recd.getDouble("capacita")));
                                                }
                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                                                return;
                                            }
                                        }

                                    }
                                    
                                } 
                                else
                                {
                                    JSONArray are = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                    double giacenza_back = 0;
                                    for (int j = 0; j < are.length(); j++) {
                                        JSONObject obj = are.getJSONObject(j);
                                        giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri") + (qta_mov * -1), 3);
                                    }

                                    lista_table_vascaS_deri.add(new ColumnTablePoolSimple(0, "", "", giacenza_back, 0, FXMLDocumentController.util.MyMathRound((litri) * -1, 3), FXMLDocumentController.util.MyMathRound((qta_mov) * -1, 3),false,0.0));
                                }

                                table_vascaS_deri.setItems(lista_table_vascaS_deri);
                                v_boxlottiS_deri.setVisible(false);
                                v_boxvascaS_deri.setVisible(true);
                                v_boxlottiS_deri.setManaged(false);   
                                v_boxvascaS_deri.setManaged(true);
                            }
                            
                            //vasche
                            table_vascaS_deri.setItems(lista_table_vascaS_deri);
                            
                            //lotti
                            table_lottoS_deri.setItems(lista_table_lottoS_deri);
                            
                            
                            editText_prodottoS_deri.setText(prodotto);
                            editText_prodottoS_deri.setEditable(false);
                            editText_prodottodescrS_deri.setText(descrizione);


                            editText_titoloalcoltotS_deri.setText(titolo_alcol_tot);
                            editText_titoloalcoleffS_deri.setText(titolo_alcol_eff);
                            editText_percigpS_deri.setText(percigp);

                            if (tenore_zucchero.equals("")) {
                                cmbx_tenorezuccheroS_deri.getSelectionModel().selectFirst();
                            } else {
                                CodiceDescrizione sr = new CodiceDescrizione(tenore_zucchero, descr_tenore_zucchero);
                                cmbx_tenorezuccheroS_deri.getSelectionModel().select(sr);
                            }

                            if (atto_cert.equals("2")) {
                                String res = FXMLDocumentController.ricerca.idoneitaAnagGiacenza(prodotto).replace("null", "");
                                if (res.contains("#ERR:") == false) {
                                    if (res.equals("[]") == false) {
                                        String row[] = res.replace("[", "").replace("]", "").split(",");
                                        lista_cmbx_idoneita_deri.clear();
                                        lista_cmbx_idoneita_deri.add(null);
                                        for (int k = 0; k < row.length; k++) {
                                            String[] rowinrow = row[k].split("\\#@", -1);
                                            if (rowinrow.length > 0) {
                                                lista_cmbx_idoneita_deri.add(new IdoneitaImbSfuso(rowinrow[0].trim(), rowinrow[1].trim(), rowinrow[2].trim()));
                                            }
                                        }
                                    } 
                                } 
                                else 
                                {
                                   FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",res);
                                }

                                cmbx_idoneita_deri.setItems(lista_cmbx_idoneita_deri);
                                
                                if (!num_prot.equals(""))
                                {
                                    IdoneitaImbSfuso d = new IdoneitaImbSfuso(num_prot, data_ido, ente_cert);
                                    cmbx_idoneita_deri.getSelectionModel().select(d);
                                }
                                else
                                {
                                     cmbx_idoneita_deri.getSelectionModel().selectFirst();
                                }  
                             
                                
                                
                            }
                           
                                
                           
                                
                        } 
                        else if (tipo_mov.equals("C") && prod_stato.equals("F")) 
                        {
                            
                            String categoriaC = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                            String umC = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoriaC);
                            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                            double massaC = 0;
                            String stato_fisicoC = "";

                            JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                            for (int j = 0; j < ar.length(); j++) {
                                JSONObject obj = ar.getJSONObject(j);
                                massaC = obj.getDouble("sian_massa_volumica");
                                stato_fisicoC = obj.getString("sian_cod_stato_fisico");

                            }

                            if (!stato_fisicoC.equals("1") && !stato_fisicoC.equals(""))
                            {
                               //LOTTI
                                String h = "";
                                tipoSQL = new ArrayList<>();
                                strSQL = new ArrayList<>();
                                lastID = new ArrayList<>();
                                lastID.add(false);
                                tipoSQL.add("select");
                                strSQL.add("SELECT b.cod_lotto,a.id,IFNULL(d.codice,'') AS codice,IFNULL(d.descrizione,'') AS descrizione,IFNULL(c.serie,'') AS serie,IFNULL(c.n_etic_mov_da,0) AS n_etic_mov_da ,IFNULL(c.n_etic_mov_a,0) AS n_etic_mov_a,IFNULL(c.qta_mov,0) AS n_etic_mov_tot,b.qta FROM c_movimenti AS a LEFT JOIN c_movimenti_lotti AS b ON a.id=b.id_mov LEFT JOIN c_movimenti_etic AS c ON a.id=c.id_mov LEFT JOIN gen_tipo_vino_ana_mx AS d ON b.mx_art=d.codice AND a.azienda=d.azienda AND a.sotto_az=d.sotto_az AND a.icqrf=d.icqrf AND a.cod_committente=d.cod_committente WHERE a.id=" + id_mov);
                                str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

                                if (data_select.contains("#ERR:") == false) {
                                    JSONArray arrayJsofn = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    for (int j = 0; j < arrayJsofn.length(); j++) {
                                        try {
                                            JSONObject recd = arrayJsofn.getJSONObject(j);
                                            lista_table_lottoC_deri.add(new ColumnTablePoolCompletaImbottigliato(recd.getInt("id"), "","", recd.getString("codice"), recd.getString("descrizione"), recd.getString("serie"), String.valueOf(recd.getInt("n_etic_mov_da")).replace("null", ""), String.valueOf(recd.getInt("n_etic_mov_a")).replace("null", "") + "", String.valueOf(recd.getInt("n_etic_mov_tot")).replace("null", ""), "", "", "", "", "", recd.getString("cod_lotto"), recd.getDouble("qta")));
                                        } catch (Exception ex) 
                                        {
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
                                        }
                                       
                                    }
                                } 
                                else 
                                {
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                                }

                                v_boxlottiC_deri.setVisible(true);
                                v_boxvascaC_deri.setVisible(false);
                                v_boxlottiC_deri.setManaged(true);   
                                v_boxvascaC_deri.setManaged(false);
                            } 
                            else 
                            {
                                if (umC.toLowerCase().equals("l") || (umC.toLowerCase().equals("kg")  && massaC  > 0)) 
                                {
                                    tipoSQL = new ArrayList<>();
                                    strSQL = new ArrayList<>();
                                    lastID = new ArrayList<>();
                                    lastID.add(false);
                                    tipoSQL.add("select");
                                    strSQL.add("SELECT b.flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                    str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

                                    if (data_select.contains("#ERR:") == false) {
                                        double qta = 0;
                                        JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                        for (int j = 0; j < arr.length(); j++) {
                                            try {
                                                JSONObject rec_internal = arr.getJSONObject(j);

                                                qta = rec_internal.getDouble("qta_mov");

                                                int id = rec_internal.getInt("id");
                                                double giacenza_back = 0;
                                                double residuo_back = 0;
                                                double kg = 0;
                                                JSONArray array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                                for (int jy = 0; jy < array.length(); jy++) {
                                                    JSONObject recd = array.getJSONObject(jy);
                                                    recd.getInt("id");
                                                    giacenza_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza") + qta, 3);
                                                    residuo_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo") - (qta / 100), 2);
                                                    if (massa > 0 && massa < 99) {
                                                        kg = qta * massa;
                                                    } else {
                                                        kg = qta;
                                                    }
                                                    boolean relbool = false;
                                                    int fbs_int = rec_internal.getInt("flg_invio_sian");
                                                    if (fbs_int == 1) {
                                                        relbool = true;
                                                    }
                                                    lista_table_vascaC_deri.add(new ColumnTablePoolSimple(id, rec_internal.getString("codice_vaso"), rec_internal.getString("descr_vaso"), giacenza_back, residuo_back, FXMLDocumentController.util.MyMathRound(qta, 3), FXMLDocumentController.util.MyMathRound(kg, 3), relbool, recd.getDouble("capacita")));
                                                }
                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                                                return;
                                            }
                                        }

                                    }


                                } else {
                                    JSONArray are = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                    double giacenza_back = 0;
                                    for (int j = 0; j < are.length(); j++) {
                                        JSONObject obj = are.getJSONObject(j);
                                        giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri") + (qta_mov * -1), 3);
                                    }

                                    lista_table_vascaC_deri.add(new ColumnTablePoolSimple(0, "", "", giacenza_back, 0, FXMLDocumentController.util.MyMathRound((litri) * -1, 3), FXMLDocumentController.util.MyMathRound((qta_mov) * -1, 3), false, 0.0));
                                }

                                table_vascaC_deri.setItems(lista_table_vascaC_deri);
                                v_boxlottiC_deri.setVisible(false);
                                v_boxvascaC_deri.setVisible(true);
                                v_boxlottiC_deri.setManaged(false);   
                                v_boxvascaC_deri.setManaged(true);
                            }
                            
                            editText_numprot_deri.setText(num_prot);
                            
                            editText_entecert_deri.setText(ente_cert);
                            
                            if(data_ido.equals(""))
                            {
                                 dtp_dataido_deri.setValue(null);
                            }
                            else
                            {
                                 dtp_dataido_deri.setValue(LocalDate.parse(data_ido)); 
                            }
                                
                            //vasche
                            table_vascaC_deri.setItems(lista_table_vascaC_deri);
                            
                            //lotti
                            table_lottoC_deri.setItems(lista_table_lottoC_deri);
                            
                            
                            editText_prodottoC_deri.setText(prodotto);
                            editText_prodottoC_deri.setEditable(false);
                            editText_prodottodescrC_deri.setText(descrizione);


                            editText_titoloalcoltotC_deri.setText(titolo_alcol_tot);
                            editText_titoloalcoleffC_deri.setText(titolo_alcol_eff);
                            editText_percigpC_deri.setText(percigp);

                            if (tenore_zucchero.equals("")) {
                                cmbx_tenorezuccheroC_deri.getSelectionModel().selectFirst();
                            } else {
                                cmbx_tenorezuccheroC_deri.getSelectionModel().select(tenore_zucchero);
                            }



                        }

                        if (data_documento_giust.equals("")) {
                            dtp_datadocgiust_deri.setValue(null);
                        }
                        else
                        {
                            dtp_datadocgiust_deri.setValue(LocalDate.parse(data_documento_giust));
                        }
                        
                        editText_numdocgiust_deri.setText(num_doc_giust);

                        if (esonero_deroga.equals("")) {    
                            cmbx_esoneroderoga_deri.getSelectionModel().selectFirst();
                        } else {
                            cmbx_esoneroderoga_deri.getSelectionModel().select(esonero_deroga);
                        }

                        txtArea_note_deri.setText(note);

                    } catch (JSONException ex) {
                       FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                    }

                }
                flag_modifica=true;
            } else {
               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
               return;
            }
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
        }

    }

 

}
