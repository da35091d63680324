package vin.controller;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.DateFormat;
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

public class TabBABSController implements Initializable
{
    
      
    @FXML
    public Label label_Sian;
    @FXML
    public CheckBox check_idSian;

    
    @FXML
    public DatePicker dtp_data;
    @FXML
    public TextArea note;
    
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca1;
    
    
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca2;
    
    @FXML
    public TextField editText_prodotto3;
    
    @FXML
    public TextField editText_prodottodescrizione3;
    @FXML
    public TextField editText_titolo_alcol_tot3;
    
        @FXML
    public TextField editText_titolo_alcol_eff3;

    @FXML
    public TextField editText_altrevarieta3;
    
    
    @FXML
    private DatePicker dtp_datadocgiust;
    
    @FXML
    private TextField editText_numdocgiust;
    
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_esoneroderoga;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca3;
 
       
    
    public boolean flag_modifica = false;
     
   
    //indica se il produttore intende includere o meno l'eventuale frazione decimale di kg nella quantità
    boolean KG_ROUNDUP = false;
    
    
    // MODIFICHE
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    
    
    int idRowSelected = 0;
    
    private static String sqlString(String value)
    {
        return value.replace("\\", "\\\\").replace("'", "''");
    }
    
    
        public void modifica(int rowID) throws IOException, JSONException,
            FileNotFoundException, URISyntaxException
    {
        
        HashMap lis = FXMLDocumentController.util.getParameters();
        lis.get("MEXAL_COLLEGAMENTO").toString();
        lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        lis.get("MEXAL_PRODUZIONE").toString();
        boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
        
       resetta();
       idRowSelected = rowID;
       
        int id_mov = 0;

        List<String> tipoSQL = new ArrayList<String>();
        List<String> strSQL = new ArrayList<String>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
        List<Boolean> lastID = new ArrayList<Boolean>();
        String str = "";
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
           strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id="+idRowSelected+"");

        str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL,(String[][])null, (String[][]) null, lastID, null);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
            FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        if (data_select.contains("#ERR:"))
        {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);

        } else
        {
             JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
             for (int i = 0; i < arrayJson.length(); i++)
                    {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        id_sian = rec.getInt("invio_sian_id");
                        data_sian = rec.getString("invio_sian_data");
                        
                    } 
            
             if(id_sian > 0){
                this.label_Sian.setVisible(true);
                 this.check_idSian.setVisible(true);
                 check_idSian.setText(id_sian+"");
                 if(!data_sian.equals("")){
                     if(!data_sian.equals("0000-00-00")){
                        if(data_sian.equals("null"))
                            check_idSian.setSelected(false);
                        else
                            check_idSian.setSelected(true);
                     }else
                         check_idSian.setSelected(false);
                 }else
                  check_idSian.setSelected(false);
   
             }else{
                 check_idSian.setSelected(false);
                 check_idSian.setText("0");
                 this.label_Sian.setVisible(false);
                 this.check_idSian.setVisible(false);
                 
             }
             
             tipoSQL = new ArrayList<String>();
             strSQL = new ArrayList<String>();
             lenghtBidimensionalArray = new ArrayList<Integer>();
             lastID = new ArrayList<Boolean>();
             lastID.add(false);
             tipoSQL.add("select");

 strSQL.add("SELECT b.altre_varieta,IFNULL(b.montegradi,0) AS montegradi,IFNULL(b.grado_acidita,0) AS grado_acidita,u.descrizione AS descr_cod_esonero_deroga,a.invio_sian_operazione,k.DESCRIZIONE AS descr_tenore_zucchero,z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,b.tenore_zucchero,z.sian_massa_volumica,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,z.descrizione,b.cod_stato_fisico,z.codice,b.id,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume FROM c_operazioni AS a LEFT JOIN c_movimenti AS b ON b.id_oper=a.id LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf LEFT JOIN sian_t_tenore_zuccheri AS k ON k.CODICE=b.tenore_zucchero LEFT JOIN sian_t_causale_obbligo_deroga AS u ON a.cod_esonero_deroga=u.codice WHERE a.id=" + idRowSelected + " AND z.azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' AND z.sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' AND z.icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' AND z.cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"'");   

 
             
             
           str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL,(String[][])null, (String[][]) null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
            if (data_select.contains("#ERR:"))
            {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);

            } else
            {

                JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                String tipo_mov = "";
                
                String cod_stato_fisico = "";
                String num_prot = "";
                boolean relbool = false;
                String atto_cert = "";
                
                String data_oper = "";
            
                double litri = 0;
                double massa = 0;
        
                double qta_mov = 0;
                double capacita = 0;
                int ls = 0;
                String data_ido = "";
                String prodottoMexal = "";
                String descr_tenore_zucchero = "";
                String esonero_deroga = "";
                String descr_esonero_deroga = "";
                String tenore_zucchero = "";
               
                String data_documento_giust="";
                String num_doc_giust = "";
              
                String cod_prod_mx = "";   
                
                double montegradi= 0;
                double grado_acidita=0;
                String percigp = "";
                String tipovino_car = "";
                
                 String altre_varieta = "";
                 String prodottoS = "";
                String titolo_alcol_tot = "0";
                String titolo_alcol_eff = "0";
                String titolo_alcol_pot = "0";
                String descrizione = "";
                    
                    String prod_stato = "";
                    String prodotto = "";
                    String prodottodescr = "";
                    
                double giacenza_back = 0.0;
                double residuo_back = 0.0;

                String note = "";
                double kg = 0;
                double L = 0;
                CodiceDescrizione ente = null;
                 
                 int invio_sian_operazione=0;
                
                 String note_ext = "";

           for (int i = 0; i < arrayJson1.length(); i++)
                    {
                        try
                        {
                            JSONObject rec = arrayJson1.getJSONObject(i);
                            tipo_mov = rec.getString("tipo_mov");
                            prod_stato = rec.getString("prod_stato");
                            descrizione = rec.getString("descrizione");
                            cod_prod_mx = rec.getString("cod_prod_mx");
                            descr_tenore_zucchero = rec.getString("descr_tenore_zucchero").replace("null", "");
                            percigp = rec.getString("perc_igp");
                            
                            qta_mov = rec.getDouble("qta");
                            litri = rec.getDouble("litri");
                            invio_sian_operazione = rec.getInt("invio_sian_operazione");

                            montegradi= rec.getDouble("montegradi");
                             grado_acidita= rec.getDouble("grado_acidita");
                           
                            titolo_alcol_pot = rec.getString("titolo_alcol_pot");
                            titolo_alcol_tot = rec.getString("titolo_alcol_tot");
                            titolo_alcol_eff = rec.getString("titolo_alcol_eff");
                            id_mov = rec.getInt("id");
                            atto_cert = rec.getString("sian_atto_certificato");
                            num_prot = rec.getString("num_prot_ido");
                            ente_cert = rec.getString("ente_cert");
                            data_ido = rec.getString("data_ido").replace("null", "");
                           
                            
                            data_oper = rec.getString("data_oper");

                          
                            percigp = rec.getString("perc_igp");
                            prodotto = rec.getString("cod_tipo_vino");
                            prodottodescr = rec.getString("descrizione");
                           altre_varieta = rec.getString("altre_varieta");
                              massa = rec.getDouble("sian_massa_volumica");
                               tenore_zucchero = rec.getString("tenore_zucchero").replace("null", "");
                            esonero_deroga = rec.getString("cod_esonero_deroga");
                     descr_esonero_deroga = rec.getString("descr_cod_esonero_deroga");
                     data_documento_giust = rec.getString("data_doc_giustificativo").replace("null","");
                     num_doc_giust = rec.getString("numero_doc_giustificativo").replace("null","");
                                note = rec.getString("note").replace("null", "");
                                
                                
                                
                                CodiceDescrizione ten = null;
                                ente = null;
                                  if(!ente_cert.equals("")){
                                        String id_ente = FXMLDocumentController.ricerca.getIdEnteCertificatore(ente_cert);
                                        if(!id_ente.equals(""))
                                        ente = new CodiceDescrizione(id_ente,ente_cert);
                                    }
                      
                                
                                if(tipo_mov.equals("S") && prod_stato.equals("B")){

                                    qta_mov = qta_mov * -1;
                                    
                                      tipoSQL = new ArrayList<String>();
                                strSQL = new ArrayList<String>();
                                lastID = new ArrayList<Boolean>();
                                lastID.add(false);
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                                        + "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN "
                                        + "gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                            tipoSQL.add("select");
                            String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);
                            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                                    FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                            if (!data_select.contains("#ERR:"))
                            {
                                double qta = 0;
                                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                if (arrayo.length() > 0)
                                {
                                    for (int k = 0; k < arrayo.length(); k++)
                                            {
                                                try
                                                {
                                                    JSONObject recr = arrayo.getJSONObject(k);
                                                    
                                                    qta = recr.getDouble("qta_mov") * -1;
                                                    
                                                    int id = recr.getInt("id");
                                                
                                          
                                          
                                          JSONArray array = null;
                                        if (GESTIONE_VASCHE)
                                        {
                                            array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE "
                                                    + "(cod_tipo_vino='" + sqlString(prodotto) + "' AND num_prot_ido='" + sqlString(num_prot) + "' AND ente_cert='" + sqlString(ente_cert) + "' AND data_ido='" + sqlString(data_ido) + "' AND id=" + id + " AND flg_gruppo='1') OR "
                                                    + "(id=" + id + " AND flg_gruppo='0') "
                                                    + " GROUP BY id ");
                                        } else
                                        {
                                            array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                        }
                                                    
                                     
                                                    capacita = recr.getDouble("capacita");

                                        giacenza_back = 0;
                                        residuo_back = 0;

                                        for (int j = 0; j < array.length(); j++)
                                        {
                                            JSONObject recd = array.getJSONObject(j);
                                            giacenza_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                            residuo_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 2);

                                        }
                                       
                                                     
                                                     relbool = false;
                                                     if(recr.getInt("flg_invio_sian") ==1 )
                                                       relbool = true;
                                                     
                                                    kg = 0;
                                                if (massa > 0 && massa < 99)
                                                {
                                                    kg = FXMLDocumentController.util.MyMathRound(qta * massa, 3);
                                                } else
                                                {
                                                    kg = qta;
                                                }
                                                L = qta;

                                                boolean KG_ROUNDUP = (Boolean) lis.get("KG_ROUNDUP");

                                                if (KG_ROUNDUP)
                                                {
                                                    kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }
                                                
                                                ten = null;
                                     if(!tenore_zucchero.equals(""))
                                         ten = new CodiceDescrizione(tenore_zucchero,descr_tenore_zucchero);
                                 
                                     
                                     Date date=null;
                                     if(!data_ido.equals("")){
                                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                        date = format.parse(data_ido);
                                     }
                                     
                                       lista_1.add(new ColumnTablePoolCompleta(id,prodotto,prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"),
                                    giacenza_back,
                                    residuo_back,
                                    percigp,
                                    titolo_alcol_tot,
                                    titolo_alcol_pot,
                                    titolo_alcol_eff,
                                    ten,
                                    FXMLDocumentController.util.MyMathRound(L, 3),
                                    FXMLDocumentController.util.MyMathRound(kg, 3),
                                    relbool,
                                    note_ext,
                                    num_prot,
                                    ente,
                                    date,
                                     cod_prod_mx, "", "", 0, "", "", "", "", String.valueOf(grado_acidita), String.valueOf(montegradi), "","",altre_varieta,capacita));
                                                    
                                                }
                                                catch (Exception ex)
                                                {
                                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                    return;
                                                }
                                            }
                                } else
                                {
                                 // nessun vaso: riga riepilogativa sul prodotto
                                 JSONArray ar1 = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");

                        giacenza_back = 0;
                      
                        for (int j = 0; j < ar1.length(); j++)
                        {
                            JSONObject recd = ar1.getJSONObject(j);
                            giacenza_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("litri"), 3);
                         

                        }
                                
                                    lista_1.add(new ColumnTablePoolCompleta(id_mov,prodotto,prodottodescr,"","", 
                                    giacenza_back,
                                    0,
                                    percigp,
                                    titolo_alcol_tot,
                                    titolo_alcol_pot,
                                    titolo_alcol_eff,
                                    null,
                                    FXMLDocumentController.util.MyMathRound(litri, 3),
                                    FXMLDocumentController.util.MyMathRound(qta, 3),
                                    false,"","",null,null,cod_prod_mx, "", "", 0, "", "", "", "", String.valueOf(grado_acidita), String.valueOf(montegradi), "","","",0));
                                }
                                   
                            }
                                

                                }else  if(tipo_mov.equals("S") && prod_stato.equals("I1")){

                                    qta_mov = qta_mov * -1;
                                    
                                      tipoSQL = new ArrayList<String>();
                                strSQL = new ArrayList<String>();
                                lastID = new ArrayList<Boolean>();
                                lastID.add(false);
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                                        + "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN "
                                        + "gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                            tipoSQL.add("select");
                            String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);
                            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                                    FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                            if (!data_select.contains("#ERR:"))
                            {
                                double qta = 0;
                                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                if (arrayo.length() > 0)
                                {
                                    for (int k = 0; k < arrayo.length(); k++)
                                            {
                                                try
                                                {
                                                    JSONObject recr = arrayo.getJSONObject(k);
                                                    
                                                    qta = recr.getDouble("qta_mov") * -1;
                                                    
                                                    int id = recr.getInt("id");
                                                
                                          
                                          
                                          JSONArray array = null;
                                        if (GESTIONE_VASCHE)
                                        {
                                            array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE "
                                                    + "(cod_tipo_vino='" + sqlString(prodotto) + "' AND num_prot_ido='" + sqlString(num_prot) + "' AND ente_cert='" + sqlString(ente_cert) + "' AND data_ido='" + sqlString(data_ido) + "' AND id=" + id + " AND flg_gruppo='1') OR "
                                                    + "(id=" + id + " AND flg_gruppo='0') "
                                                    + " GROUP BY id ");
                                        } else
                                        {
                                            array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                        }
                                                    
                                     
                                                    capacita = recr.getDouble("capacita");

                                        giacenza_back = 0;
                                        residuo_back = 0;

                                        for (int j = 0; j < array.length(); j++)
                                        {
                                            JSONObject recd = array.getJSONObject(j);
                                            giacenza_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                            residuo_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 2);

                                        }
                                       
                                                     
                                                     relbool = false;
                                                     if(recr.getInt("flg_invio_sian") ==1 )
                                                       relbool = true;
                                                     
                                                    kg = 0;
                                                if (massa > 0 && massa < 99)
                                                {
                                                    kg = FXMLDocumentController.util.MyMathRound(qta * massa, 3);
                                                } else
                                                {
                                                    kg = qta;
                                                }
                                                L = qta;

                                                boolean KG_ROUNDUP = (Boolean) lis.get("KG_ROUNDUP");

                                                if (KG_ROUNDUP)
                                                {
                                                    kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }
                                                
                                                    lista_2.add(new ColumnTablePoolCompleta(id,prodotto,prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"),
                                                            giacenza_back,residuo_back,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,
                                                            FXMLDocumentController.util.MyMathRound(L, 3),
                                                            FXMLDocumentController.util.MyMathRound(kg, 3),
                                                            relbool,"","",null,null, cod_prod_mx, "", "", 0, "", "", "", "", String.valueOf(grado_acidita), String.valueOf(montegradi), "","",altre_varieta,capacita));
                                                    
                                                }
                                                catch (JSONException ex)
                                                {
                                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                       return;
                                                }
                                            }
                                } else
                                {
                        // nessun vaso: riga riepilogativa sul prodotto
                        JSONArray ar1 = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");

                        giacenza_back = 0;
                       
                        for (int j = 0; j < ar1.length(); j++)
                        {
                            JSONObject recd = ar1.getJSONObject(j);
                            giacenza_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("litri"), 3);
                            

                        }
                                 
                                    lista_2.add(new ColumnTablePoolCompleta(id_mov,prodotto,prodottodescr,"","", 
                                    giacenza_back,
                                    0,
                                    percigp,
                                    titolo_alcol_tot,
                                    titolo_alcol_pot,
                                    titolo_alcol_eff,
                                    null,
                                    FXMLDocumentController.util.MyMathRound(litri, 3),
                                    FXMLDocumentController.util.MyMathRound(qta, 3),
                                    false,"","",null,null,cod_prod_mx, "", "", 0, "", "", "", "", String.valueOf(grado_acidita), String.valueOf(montegradi), "","","",0));
                                }

                                    }
                                
                             
                                }else  if(tipo_mov.equals("C") && prod_stato.equals("F")){
                                    
                                    editText_prodotto3.setText(prodotto);
                                    editText_prodottodescrizione3.setText(descrizione);
                                    
                                    
                                     editText_titolo_alcol_tot3.setText(titolo_alcol_tot);
                                     editText_titolo_alcol_eff3.setText(titolo_alcol_eff);
                                   
                               editText_altrevarieta3.setText(altre_varieta);
                                     
                                     tipoSQL = new ArrayList<String>();
                                strSQL = new ArrayList<String>();
                                lastID = new ArrayList<Boolean>();
                                lastID.add(false);
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                                        + "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN "
                                        + "gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                            tipoSQL.add("select");
                            String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);
                            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                                    FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                            if (!data_select.contains("#ERR:"))
                            {
                                double qta = 0;
                                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                if (arrayo.length() > 0)
                                {
                                    for (int k = 0; k < arrayo.length(); k++)
                                            {
                                                try
                                                {
                                                    JSONObject recr = arrayo.getJSONObject(k);
                                                    
                                                    qta = recr.getDouble("qta_mov");
                                                    
                                                    int id = recr.getInt("id");
                                                
                                          
                                          
                                          JSONArray array = null;
                                        if (GESTIONE_VASCHE)
                                        {
                                            array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='" + sqlString(prodotto) + "' AND id=" + id + " AND flg_gruppo='1' ) OR (id=" + id + " AND flg_gruppo='0' )   GROUP BY id ");
                                        } else
                                        {
                                            array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                        }
                                                    
                                     
                                                    capacita = recr.getDouble("capacita");

                                        giacenza_back = 0;
                                        residuo_back = 0;

                                        for (int j = 0; j < array.length(); j++)
                                        {
                                            JSONObject recd = array.getJSONObject(j);
                                            giacenza_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                            residuo_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 2);

                                        }
                                       
                                                     
                                                     relbool = false;
                                                     if(recr.getInt("flg_invio_sian") ==1 )
                                                       relbool = true;
                                                     
                                                    kg = 0;
                                                if (massa > 0 && massa < 99)
                                                {
                                                    kg = FXMLDocumentController.util.MyMathRound(qta * massa, 3);
                                                } else
                                                {
                                                    kg = qta;
                                                }
                                                L = qta;

                                                boolean KG_ROUNDUP = (Boolean) lis.get("KG_ROUNDUP");

                                                if (KG_ROUNDUP)
                                                {
                                                    kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }
                                                
                                       lista_3.add(new ColumnTablePoolCompleta(id,prodotto,prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"),
                                    giacenza_back,
                                    residuo_back,
                                    percigp,
                                    titolo_alcol_tot,
                                    titolo_alcol_pot,
                                    titolo_alcol_eff,null,
                                    FXMLDocumentController.util.MyMathRound(L, 3),
                                    FXMLDocumentController.util.MyMathRound(kg, 3),
                                    relbool,
                                    "","",null,null, cod_prod_mx, "", "", 0, "", "", "", "", String.valueOf(grado_acidita), String.valueOf(montegradi), "","","",capacita));
                                                
                                                }
                                                catch (JSONException ex)
                                                {
                                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                       return;
                                                }
                                            }
                                } else
                                {
                                // nessun vaso: riga riepilogativa sul prodotto
                                JSONArray ar1 = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");

                        giacenza_back = 0;
                       
                        for (int j = 0; j < ar1.length(); j++)
                        {
                            JSONObject recd = ar1.getJSONObject(j);
                            giacenza_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("litri"), 3);
                            

                        }
                                 
                                    lista_3.add(new ColumnTablePoolCompleta(id_mov,prodotto,prodottodescr,"","", 
                                    giacenza_back,
                                    0,
                                    percigp,
                                    titolo_alcol_tot,
                                    titolo_alcol_pot,
                                    titolo_alcol_eff,
                                    null,
                                    FXMLDocumentController.util.MyMathRound(litri, 3),
                                    FXMLDocumentController.util.MyMathRound(qta, 3),
                                    false,"","",null,null,cod_prod_mx, "", "", 0, "","", "", "", String.valueOf(grado_acidita), String.valueOf(montegradi), "","","",0));
                                }

                                    }
                               
                                }
                             
                        } catch (JSONException ex)
                        {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                    }
           
           this.table_vasca1.refresh();
           this.table_vasca2.refresh();
           this.table_vasca3.refresh();
           
            if(!data_documento_giust.equals(""))
                dtp_datadocgiust.setValue(LocalDate.parse(data_documento_giust));
            editText_numdocgiust.setText(num_doc_giust);
            
            if(esonero_deroga.equals("")){
             cmbx_esoneroderoga.getSelectionModel().selectFirst();
            }else{
                CodiceDescrizione ert = new CodiceDescrizione(esonero_deroga,descr_esonero_deroga);
                cmbx_esoneroderoga.getSelectionModel().select(ert);
            }
            
           this.note.setText(note);
             this.dtp_data.setValue(LocalDate.parse(data_oper));
           
            flag_modifica = true;
            
            
            } 
        }
        
        
        
    }
    
    
}
