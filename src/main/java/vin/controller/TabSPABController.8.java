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
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTablePoolCompleta;

public class TabSPABController implements Initializable {
    
    // LIST: Tabella di tipi di prodotti scaricati per SPAB
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList ();
    // LIST: Tabella di tipi di prodotti scaricati per I1
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList (); 
   // LIST: Tabella di tipi di prodotti scaricati per I2
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList ();
   // LIST: Tabella di tipi di prodotti scaricati per I3
    ObservableList<ColumnTablePoolCompleta> lista_4 = FXCollections.observableArrayList ();
   // LIST: Tabella di tipi di prodotti caricati da imbottigliamento
    ObservableList<ColumnTablePoolCompleta> lista_5 = FXCollections.observableArrayList ();
    
    // INT: Id Tabella movimenti da modificare
    int idRowSelected=0;
    
    @FXML public  Label label_Sian; 
    @FXML public  CheckBox check_idSian;
    
    @FXML public TableView <ColumnTablePoolCompleta> table_scarico1; 
    @FXML public  DatePicker dtp_data; 
    @FXML public ComboBox<CodiceDescrizione> cmbx_esoneroderoga; 
    @FXML public DatePicker dtp_datadocgiust; 
    @FXML public  TextField editText_numdocgiust;
    @FXML public TextArea note;
    @FXML public TextField editText_prodotto2;
    @FXML public  TextField editText_prodottodescr2; 
    @FXML public  TextField editText_titoloalcoltot2;
    @FXML private TableView <ColumnTablePoolCompleta> table_scarico2; 
    @FXML private TableView <ColumnTablePoolCompleta> table_scarico3; 
    @FXML private TableView <ColumnTablePoolCompleta> table_scarico4; 
    @FXML public  TextField editText_prodotto5; 
    @FXML public  TextField editText_prodottodescr5;
    @FXML public TextField editText_percigp5;
    @FXML public  TextField editText_titoloalcoltot5; 
    @FXML public  TextField editText_titoloalcolpot5;
    @FXML public  TextField editText_titoloalcoleff5; 
    @FXML public ComboBox<CodiceDescrizione> cmbx_tenorezucchero5;
    @FXML public TableView <ColumnTablePoolCompleta> table_carico5; 
     
    //BOOL: Modifica o nuova registrazione
    public boolean flag_modifica=false;
     boolean GESTIONE_VASCHE=false;
     boolean KG_ROUNDUP=false;
    
    public void resetta(){
    
         note.setText("");
         editText_prodotto2.setText(""); 
         editText_prodotto5.setText(""); 
         editText_prodottodescr2.setText(""); 
         editText_prodottodescr5.setText(""); 
         editText_percigp5.setText("");
         editText_titoloalcoltot2.setText(""); 
         editText_titoloalcoleff5.setText(""); 
         editText_titoloalcolpot5.setText(""); 
         editText_titoloalcoltot5.setText("");
         editText_numdocgiust.setText("");
         dtp_datadocgiust.setValue(null);
         
          flag_modifica=false;
         dtp_data.setValue(LocalDate.now());
         idRowSelected=0;
        
        table_scarico1.getItems().clear();
        table_scarico2.getItems().clear();
        table_scarico3.getItems().clear();
        table_scarico4.getItems().clear();
        table_carico5.getItems().clear();
        cmbx_esoneroderoga.getSelectionModel().selectFirst(); 
        cmbx_tenorezucchero5.getSelectionModel().selectFirst(); 
    
    }
    
    public void modifica(int rowID) throws JSONException{
    
        try {
        
        HashMap lis=FXMLDocumentController.util.getParameters();
        lis.get("MEXAL_COLLEGAMENTO").toString();
        lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
         lis.get("MEXAL_PRODUZIONE").toString();
         boolean GESTIONE_VASCHE=(boolean) lis.get("GESTIONE_VASCHE");
        
         resetta();
         
         idRowSelected=rowID;
         
         int id_mov=0;
         List<String> tipoSQL = new ArrayList<String>();
         List<String> strSQL = new ArrayList<String>();
         List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
         List<Boolean> lastID = new ArrayList<Boolean>();  
         String str="",data_select="";
         String[][] tipo_ins=null;
         String[][] valore=null;
         String ente_cert_vecchio="",ente_cert="";
         lastID.add(false);  
         
         String data_ido_vecchio="";
         int id_sian=0;
         String data_sian="";
          lastID.add(false);
          tipoSQL.add("select");
          strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id="+idRowSelected+"");
          
         str=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,(String[][])null,(String[][])null,lastID, null);
         data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+str);
         
          if(!data_select.contains("#ERR:")){
          
           JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i=0;i<arrayJson.length();i++){
                    JSONObject rec = arrayJson.getJSONObject(i);
                    id_sian=rec.getInt("invio_sian_id");
                    data_sian=rec.getString("invio_sian_data");
                }
                
           if(id_sian >0){  
               label_Sian.setVisible(true);
               check_idSian.setVisible(true);
               check_idSian.setText(id_sian+"");
                 if(!data_sian.equals("")){
                       if(!data_sian.equals("0000-00-00")){
                            if(data_sian.equals("null")) {
                                check_idSian.setSelected(false);
                            } else {
                                check_idSian.setSelected(true);
                            }
                       } else check_idSian.setSelected(false);
                 } else check_idSian.setSelected(false);
             }else {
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
         strSQL.add("SELECT h.descrizione AS descr_cod_esonero_deroga,f.DESCRIZIONE AS descr_tenore_zucchero,z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,b.tenore_zucchero,z.sian_massa_volumica,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,z.descrizione,b.cod_stato_fisico,z.codice,b.id,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume FROM c_operazioni AS a LEFT JOIN "
                 + "c_movimenti AS b ON b.id_oper=a.id LEFT JOIN gen_tipo_vino_ana AS z ON "
                 + "z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND "
                 + "z.icqrf=b.icqrf LEFT JOIN sian_t_tenore_zuccheri AS f ON b.tenore_zucchero=f.CODICE LEFT JOIN "
                 + "sian_t_causale_obbligo_deroga AS h ON a.cod_esonero_deroga=h.codice WHERE a.id="+idRowSelected+" AND "
                 + "z.azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' AND z.sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' AND "
                 + "z.icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' AND z.cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"'");
          
          
        str=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,(String[][])null,(String[][])null,lastID, null);
        data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+str);
        
        if(!data_select.contains("#ERR:")){
        
             JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
             
              String tipo_mov="",cod_stato_fisico="",num_prot="";
              id_mov=0;
              String prodotto="",tipovino_car="",prod_stato="",descrizione="";
              String percigp="",titolo_alcol_tot="",titolo_alcol_pot="",titolo_alcol_eff="";
              String data_ido="",note="",prodottoMexal="";
              double qta_mov=0;
              double litri=0;
              String prodottoS="";
              String esonero_deroga="";
              String tenore_zucchero="";
              String descr_tenore_zucchero="";
              String prodottodescr="";
              String data_documento_giust="";
              String num_doc_giust="";
              String cod_prod_mx="";
              String atto_cert="";
              String data_oper="",descr_esonero="";
              double massa=0;
              int ls=0;
              
              
          loop:   for (int i=0;i<arrayJson1.length();i++){
                
                try {
                    
                    JSONObject rec = arrayJson1.getJSONObject(i);
                    
                    tipo_mov=rec.getString("tipo_mov");
                    prod_stato=rec.getString("prod_stato");
                    descrizione=rec.getString("descrizione");
                    cod_prod_mx=rec.getString("cod_prod_mx");
                    percigp=rec.getString("perc_igp");
                    qta_mov=rec.getDouble("qta");
                    litri=rec.getDouble("litri");
                    titolo_alcol_pot=rec.getString("titolo_alcol_pot");
                    titolo_alcol_tot=rec.getString("titolo_alcol_tot");
                    titolo_alcol_eff=rec.getString("titolo_alcol_eff");
                    id_mov=rec.getInt("id");
                    atto_cert=rec.getString("sian_atto_certificato");
                    num_prot=rec.getString("num_prot_ido");
                    ente_cert=rec.getString("ente_cert");
                    data_ido=rec.getString("data_ido").replace("null","");
                    data_oper=rec.getString("data_oper");
                    percigp=rec.getString("perc_igp");
                    prodotto=rec.getString("cod_tipo_vino");
                    prodottodescr=rec.getString("descrizione");
                    massa=rec.getDouble("sian_massa_volumica");
                    tenore_zucchero=rec.getString("tenore_zucchero");
                    descr_tenore_zucchero=rec.getString("descr_tenore_zucchero");
                    esonero_deroga=rec.getString("cod_esonero_deroga");
                    descr_esonero=rec.getString("descr_cod_esonero_deroga");
                    data_documento_giust=rec.getString("data_doc_giustificativo").replace("null","");
                    num_doc_giust=rec.getString("numero_doc_giustificativo").replace("null","");
                    note=rec.getString("note").replace("null","");
                    
                    
                    this.note.setText(note);
                     
                    if(!data_oper.equals(""))dtp_data.setValue(LocalDate.parse(data_oper));
                    if(!data_documento_giust.equals(""))dtp_datadocgiust.setValue(LocalDate.parse(data_documento_giust));
                    editText_numdocgiust.setText(num_doc_giust); 
                    
                    if(!esonero_deroga.equals("")){
                        CodiceDescrizione ert=new CodiceDescrizione(esonero_deroga,descr_esonero);
                        cmbx_esoneroderoga.getSelectionModel().select(ert); 
                    } else cmbx_esoneroderoga.getSelectionModel().selectFirst();
                    
                    if(tipo_mov.equals("S") && prod_stato.equals("B")){
                        
                        tipoSQL = new ArrayList<String>();
                        strSQL = new ArrayList<String>();
                        lastID = new ArrayList<Boolean>();
                        lastID.add(false);
                        strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov="+id_mov+" "
                                    + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");        
                       
                        tipoSQL.add("select");
                        String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,(String[][])null,(String[][])null,lastID, null);
                        data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
                        if(!data_select.contains("#ERR:")){
                               
                               double qta=0;
                                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                if(arrayo.length()>0){
                                    for (int k = 0; k < arrayo.length(); k++) {

                                        try {
                                            JSONObject recr = arrayo.getJSONObject(k);
                                            qta = recr.getDouble("qta_mov")*-1;
                                            int id = recr.getInt("id");
                                            JSONArray array = null;
                                            if(GESTIONE_VASCHE==true) array = FXMLDocumentController.ricerca.giacenzaVasi("", new StringBuilder().append(" WHERE (cod_tipo_vino='").append(prodotto).append("' AND num_prot_ido='").append(num_prot).append("' AND ente_cert='").append(ente_cert).append("' AND data_ido='").append(data_ido).append("' AND id=").append(id).append(" AND flg_gruppo='1') OR (id=").append(id).append(" AND flg_gruppo='0')  GROUP BY id ").toString());
                                            else array = FXMLDocumentController.ricerca.giacenzaVasi("", new StringBuilder().append(" WHERE id=").append(id).append(" GROUP BY id ").toString());
                                            double capacita = recr.getDouble("capacita");
                                            double giacenza = 0;
                                            double residuo = 0;
                                            for (int j = 0; j < array.length(); j++) {
                                                JSONObject recd = array.getJSONObject(j);
                                                recd.getInt("id");
                                                giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                            }
                                            boolean relbool = true;
                                            double kg=0;
                                            if(massa>0 && massa<99) kg=FXMLDocumentController.util.MyMathRound((qta*massa),3);
                                            else kg=qta;
                                            
                                            double L=qta;
                                            boolean KG_ROUNDUP=(boolean) lis.get("KG_ROUNDUP");
                                            if(KG_ROUNDUP==true) kg=FXMLDocumentController.util.RoundUpCeiling(kg);  
                                            lista_1.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr,recr.getString("codice_vaso"), recr.getString("descr_vaso"), giacenza,residuo,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",capacita));

                                            
                                        } catch (JSONException ex) {
                                             FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                            return;
                                        }
                                    }
                                    continue loop;
                                }

                                JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                double giacenza_back=0.0;
                                for (int is = 0; is < ar.length(); is++) {
                                     JSONObject obj = ar.getJSONObject(is);
                                     giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                     
                                }
                                
                                
                                lista_1.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr,"", "", giacenza_back,0.0,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(litri,3),FXMLDocumentController.util.MyMathRound(qta,3),false,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",0.0));
                        }
                        
                    } else if(tipo_mov.equals("S") && prod_stato.equals("I1")){
                      
                         editText_prodotto2.setText(prodotto); 
                         editText_prodottodescr2.setText(descrizione); 
                         editText_titoloalcoltot2.setText(titolo_alcol_tot); 
                      
                        tipoSQL = new ArrayList<String>();
                        strSQL = new ArrayList<String>();
                        lastID = new ArrayList<Boolean>();
                        lastID.add(false);
                        strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov="+id_mov+" "
                                    + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");        
                       
                        tipoSQL.add("select");
                        String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,(String[][])null,(String[][])null,lastID, null);
                        data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
                        if(!data_select.contains("#ERR:")){
                               
                               double qta=0;
                                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                lista_2.clear();
                                if(arrayo.length()>0){
                                    for (int k = 0; k < arrayo.length(); k++) {

                                        try {
                                            JSONObject recr = arrayo.getJSONObject(k);
                                            qta = recr.getDouble("qta_mov")*-1;
                                            int id = recr.getInt("id");
                                            JSONArray array = null;
                                            if(GESTIONE_VASCHE==true) array = FXMLDocumentController.ricerca.giacenzaVasi("", new StringBuilder().append(" WHERE (cod_tipo_vino='").append(prodotto).append("' AND id=").append(id).append(" AND flg_gruppo='1') OR (id=").append(id).append(" AND flg_gruppo='0')  GROUP BY id ").toString());
                                            else array = FXMLDocumentController.ricerca.giacenzaVasi("", new StringBuilder().append(" WHERE id=").append(id).append(" GROUP BY id ").toString());
                                            double capacita = recr.getDouble("capacita");
                                            double giacenza = 0;
                                            double residuo = 0;
                                            for (int j = 0; j < array.length(); j++) {
                                                JSONObject recd = array.getJSONObject(j);
                                                giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                            }
                                            boolean relbool = false;
                                            if(recr.getInt("flg_invio_sian")==1) relbool = true;
                                            double kg=0;
                                            if(massa>0 && massa<99) kg=FXMLDocumentController.util.MyMathRound((qta*massa),3);
                                            else kg=qta;
                                            
                                            double L=qta;
                                            boolean KG_ROUNDUP=(boolean) lis.get("KG_ROUNDUP");
                                            if(KG_ROUNDUP==true) kg=FXMLDocumentController.util.RoundUpCeiling(kg);  
                                            lista_2.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr,recr.getString("codice_vaso"), recr.getString("descr_vaso"), giacenza,residuo,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",capacita));

                                            
                                        } catch (JSONException ex) {
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                            return;
                                        }
                                    }
                                    continue loop;
                                }

                                JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                double giacenza_back=0.0;
                                for (int is = 0; is < ar.length(); is++) {
                                     JSONObject obj = ar.getJSONObject(is);
                                     giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                     
                                }
                                
                                
                                lista_2.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr,"", "", giacenza_back,0.0,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(litri,3),FXMLDocumentController.util.MyMathRound(qta,3),false,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",0.0));
                        }
                    } else if(tipo_mov.equals("S") && prod_stato.equals("I2")){
                       
                        
                         tipoSQL = new ArrayList<String>();
                        strSQL = new ArrayList<String>();
                        lastID = new ArrayList<Boolean>();
                        lastID.add(false);
                        strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov="+id_mov+" "
                                    + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");        
                       
                        tipoSQL.add("select");
                        String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,(String[][])null,(String[][])null,lastID, null);
                        data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
                        if(!data_select.contains("#ERR:")){
                               
                               double qta=0;
                                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                if(arrayo.length()>0){
                                    for (int k = 0; k < arrayo.length(); k++) {

                                        try {
                                            JSONObject recr = arrayo.getJSONObject(k);
                                            qta = recr.getDouble("qta_mov")*-1;
                                            int id = recr.getInt("id");
                                            JSONArray array = null;
                                            if(GESTIONE_VASCHE==true) array = FXMLDocumentController.ricerca.giacenzaVasi("", new StringBuilder().append(" WHERE (cod_tipo_vino='").append(prodotto).append("' AND id=").append(id).append(" AND flg_gruppo='1') OR (id=").append(id).append(" AND flg_gruppo='0')  GROUP BY id ").toString());
                                            else array = FXMLDocumentController.ricerca.giacenzaVasi("", new StringBuilder().append(" WHERE id=").append(id).append(" GROUP BY id ").toString());
                                            double capacita = recr.getDouble("capacita");
                                            double giacenza = 0;
                                            double residuo = 0;
                                            for (int j = 0; j < array.length(); j++) {
                                                JSONObject recd = array.getJSONObject(j);
                                                giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                            }
                                            boolean relbool = false;
                                            if(recr.getInt("flg_invio_sian")==1) relbool = true;
                                            double kg=0;
                                            if(massa>0 && massa<99) kg=FXMLDocumentController.util.MyMathRound((qta*massa),3);
                                            else kg=qta;
                                            
                                            double L=qta;
                                            boolean KG_ROUNDUP=(boolean) lis.get("KG_ROUNDUP");
                                            if(KG_ROUNDUP==true) kg=FXMLDocumentController.util.RoundUpCeiling(kg);  
                                            lista_3.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr,recr.getString("codice_vaso"), recr.getString("descr_vaso"), giacenza,residuo,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",capacita));

                                            
                                        } catch (JSONException ex) {
                                           FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                            return;
                                        }
                                    }
                                    continue loop;
                                }
                              
                                qta=qta_mov*-1;
                                litri*=-1;
                                JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                double giacenza_back=0.0;
                                
                                for (int is = 0; is < ar.length(); is++) {
                                     JSONObject obj = ar.getJSONObject(is);
                                     giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                     
                                }
                                
                                
                                lista_3.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr,"", "", giacenza_back,0.0,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(litri,3),FXMLDocumentController.util.MyMathRound(qta,3),false,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",0.0));
                        }
                            
                    } else  if(tipo_mov.equals("S") && prod_stato.equals("I3")){
                      
                            tipoSQL = new ArrayList<String>();
                        strSQL = new ArrayList<String>();
                        lastID = new ArrayList<Boolean>();
                        lastID.add(false);
                        strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov="+id_mov+" "
                                    + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");        
                       
                        tipoSQL.add("select");
                        String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,(String[][])null,(String[][])null,lastID, null);
                        data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
                        if(!data_select.contains("#ERR:")){
                               
                               double qta=0;
                                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                if(arrayo.length()>0){
                                    for (int k = 0; k < arrayo.length(); k++) {

                                        try {
                                            JSONObject recr = arrayo.getJSONObject(k);
                                            qta = recr.getDouble("qta_mov")*-1;
                                            int id = recr.getInt("id");
                                            JSONArray array = null;
                                            if(GESTIONE_VASCHE==true) array = FXMLDocumentController.ricerca.giacenzaVasi("", new StringBuilder().append(" WHERE (cod_tipo_vino='").append(prodotto).append("' AND id=").append(id).append(" AND flg_gruppo='1') OR (id=").append(id).append(" AND flg_gruppo='0')  GROUP BY id ").toString());
                                            else array = FXMLDocumentController.ricerca.giacenzaVasi("", new StringBuilder().append(" WHERE id=").append(id).append(" GROUP BY id ").toString());
                                            double capacita = recr.getDouble("capacita");
                                            double giacenza = 0;
                                            double residuo = 0;
                                            for (int j = 0; j < array.length(); j++) {
                                                JSONObject recd = array.getJSONObject(j);
                                                giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                            }
                                            boolean relbool = false;
                                            if(recr.getInt("flg_invio_sian")==1) relbool = true;
                                            double kg=0;
                                            if(massa>0 && massa<99) kg=FXMLDocumentController.util.MyMathRound((qta*massa),3);
                                            else kg=qta;
                                            
                                            double L=qta;
                                            boolean KG_ROUNDUP=(boolean) lis.get("KG_ROUNDUP");
                                            if(KG_ROUNDUP==true) kg=FXMLDocumentController.util.RoundUpCeiling(kg);  
                                            lista_4.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr,recr.getString("codice_vaso"), recr.getString("descr_vaso"), giacenza,residuo,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",capacita));

                                            
                                        } catch (JSONException ex) {
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                            return;
                                        }
                                    }
                                    continue loop;
                                }
                              
                                qta=qta_mov*-1;
                                litri*=-1;
                                JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                double giacenza_back=0.0;
                                
                                for (int is = 0; is < ar.length(); is++) {
                                     JSONObject obj = ar.getJSONObject(is);
                                     giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                     
                                }
                                
                                
                                lista_4.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr,"", "", giacenza_back,0.0,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(litri,3),FXMLDocumentController.util.MyMathRound(qta,3),false,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",0.0));
                        }
                      
                    } else if(tipo_mov.equals("C") && prod_stato.equals("F")){
                      
                         editText_prodotto5.setText(prodotto); 
                         editText_prodottodescr5.setText(descrizione); 
                         editText_titoloalcoltot5.setText(titolo_alcol_tot); 
                         editText_titoloalcoleff5.setText(titolo_alcol_eff); 
                         editText_titoloalcolpot5.setText(titolo_alcol_pot); 
                          editText_percigp5.setText(percigp); 
                            CodiceDescrizione ert=new CodiceDescrizione(tenore_zucchero,descr_tenore_zucchero.replace("null",""));
                         if(ert!=null) cmbx_tenorezucchero5.getSelectionModel().select(ert); 
                            else cmbx_tenorezucchero5.getSelectionModel().selectFirst(); 
                        
                        
                         tipoSQL = new ArrayList<String>();
                        strSQL = new ArrayList<String>();
                        lastID = new ArrayList<Boolean>();
                        lastID.add(false);
                        strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov="+id_mov+" "
                                    + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");        
                       
                        tipoSQL.add("select");
                        String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,(String[][])null,(String[][])null,lastID, null);
                        data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
                        if(!data_select.contains("#ERR:")){
                               
                               double qta=0;
                                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                lista_5.clear();
                                if(arrayo.length()>0){
                                    for (int k = 0; k < arrayo.length(); k++) {

                                        try {
                                            JSONObject recr = arrayo.getJSONObject(k);
                                            qta = recr.getDouble("qta_mov");
                                            int id = recr.getInt("id");
                                           JSONArray array = null;
                                            if(GESTIONE_VASCHE==true) array = FXMLDocumentController.ricerca.giacenzaVasi("", new StringBuilder().append(" WHERE (cod_tipo_vino='").append(prodotto).append("' AND num_prot_ido='").append(num_prot).append("' AND ente_cert='").append(ente_cert).append("' AND data_ido='").append(data_ido).append("' AND id=").append(id).append(" AND flg_gruppo='1') OR (id=").append(id).append(" AND flg_gruppo='0')  GROUP BY id ").toString());
                                            else array = FXMLDocumentController.ricerca.giacenzaVasi("", new StringBuilder().append(" WHERE id=").append(id).append(" GROUP BY id ").toString());
                                            double capacita = recr.getDouble("capacita");
                                            double giacenza = 0;
                                            double residuo = 0;
                                            for (int j = 0; j < array.length(); j++) {
                                                JSONObject recd = array.getJSONObject(j);
                                                recd.getInt("id");
                                                giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                            }
                                            boolean relbool = false;
                                            if(recr.getInt("flg_invio_sian")==1) relbool = true;
                                            double kg=0;
                                            if(massa>0 && massa<99) kg=FXMLDocumentController.util.MyMathRound((qta*massa),3);
                                            else kg=qta;
                                            
                                            double L=qta;
                                            boolean KG_ROUNDUP=(boolean) lis.get("KG_ROUNDUP");
                                            if(KG_ROUNDUP==true) kg=FXMLDocumentController.util.RoundUpCeiling(kg);  
                                            lista_5.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr,recr.getString("codice_vaso"), recr.getString("descr_vaso"), giacenza,residuo,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",capacita));

                                            
                                        } catch (JSONException ex) {
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                            return;
                                        }
                                    }
                                    continue loop;
                                }
                              
                               
                                JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                double giacenza_back=0.0;
                                
                                for (int is = 0; is < ar.length(); is++) {
                                     JSONObject obj = ar.getJSONObject(is);
                                     giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                     
                                }
                                
                                
                                lista_5.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr,"", "", giacenza_back,0.0,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(litri,3),FXMLDocumentController.util.MyMathRound(qta,3),false,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",0.0));
                        }
                      
                    }
                 
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
                
            }
            table_scarico1.setItems(lista_1);
            table_carico5.setItems(lista_5);
            table_scarico4.setItems(lista_4);
            table_scarico3.setItems(lista_3);
            table_scarico2.setItems(lista_2);
            flag_modifica=true;
            
        } else {
        
              FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
        
    } else {
        
     FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
    }
    
         } catch (IOException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        
        } catch (URISyntaxException ex) {
           FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        
        } catch (JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        
        }
        
    }
  
}
