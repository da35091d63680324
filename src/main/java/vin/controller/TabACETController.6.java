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
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.ColumnTablePoolCompleta;

/**
 * Controller for a tab that reloads one saved operation for editing: it fills the header fields
 * and three vessel tables (lista_1, lista_3, lista_4) from the movements linked to that operation.
 */
public class TabACETController implements Initializable{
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
    public TextField editText_prodotto2;
    @FXML
    public TextField editText_prodottodescrizione2;
   
    @FXML
    public TextField editText_prodotto3;
    @FXML
    public TextField editText_prodottodescrizione3;

    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca3;
    
    @FXML
    public TextField editText_prodotto4;
    @FXML
    public TextField editText_prodottodescrizione4;  
    @FXML
    public TextField editText_titolo_alcol_pot4;
    @FXML
    public TextField editText_titolo_alcol_eff4;
    @FXML
    public TextField editText_montegradi4;
    @FXML
    public TextField editText_gradoacidita4; 
    
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca4;
 
    public boolean flag_modifica = false;    
  
    boolean KG_ROUNDUP=false;
    
    ObservableList<ColumnTablePoolCompleta> lista_1  = FXCollections.observableArrayList();   
    ObservableList<ColumnTablePoolCompleta> lista_3  = FXCollections.observableArrayList();   
    ObservableList<ColumnTablePoolCompleta> lista_4  = FXCollections.observableArrayList();   
   
    int idRowSelected=0;
    
    /**
     * Escapes a value for use inside a single-quoted SQL literal. Backslashes are doubled first,
     * so the backslash added for a quote is never escaped again. For example, a'b becomes a''b and
     * a\b becomes a\\b. A null value throws NullPointerException.
     */
    private static String sqlLiteral(String value){
        return value.replace("\\", "\\\\").replace("'", "''");
    }
    
    
    /**
     * Loads operation rowID into the form. Every server reply is checked for the "#ERR:" marker
     * before it is parsed, and an error reply is shown in an alert. flag_modifica becomes true
     * only when the second query succeeds and every row has been read without a JSONException.
     */
    public void modifica(int rowID) throws IOException, JSONException, FileNotFoundException, URISyntaxException{
        HashMap lis  = FXMLDocumentController.util.getParameters();
        // These calls throw NullPointerException when a parameter is missing, so the method stops
        // before any query if the configuration is incomplete.
        lis.get("MEXAL_COLLEGAMENTO").toString();
        lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        lis.get("MEXAL_PRODUZIONE").toString();
        // This cast throws if GESTIONE_VASCHE is missing or is not a Boolean. Its value decides
        // how narrow the vessel stock filter is further down.
        boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
        // The form is reset before idRowSelected is set, so old values are cleared before new data
        // is loaded.
        resetta();
     
        idRowSelected=rowID;    
        int id_mov=0; 
        List<String> tipoSQL=new ArrayList<>();
        List<String> strSQL=new ArrayList<>();
        List<Integer> lenghtBidimensionalArray=new ArrayList(); 
        List<Boolean> lastID=new ArrayList();
        String str="";
        String data_select="";
        String[][] tipo_ins=null;
        String[][] valore=null;
        String ente_cert_vecchio="";
        String ente_cert="";
        // lastID gets a second false at line 110 before it is first used. The second block builds
        // a new list with one entry.
        lastID.add(false);
        String data_ido_vecchio="";
        
        int id_sian=0;
        String data_sian="";     
       
        lastID.add(false); 
        tipoSQL.add("select");
        // The zero date '0000-00-00' is returned as SQL NULL, so the checks below handle both
        // spellings of "no date".
        strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id="+idRowSelected+"");
        str=  FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, tipo_ins, valore, lastID, null);
        data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str); 
       
        if(!data_select.contains("#ERR:")){
            JSONArray arrayJson=FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            // If more than one row comes back, the last row's values are the ones kept.
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec=arrayJson.getJSONObject(i) ;
               id_sian = rec.getInt("invio_sian_id");  
               data_sian = rec.getString("invio_sian_data");
            }
            // The SIAN checkbox is shown only when a positive send id exists. It is ticked only
            // when the date is set and is not empty, the zero date or the text "null".
            if(id_sian>0){             
                label_Sian.setVisible(true);
                check_idSian.setVisible(true);
                check_idSian.setText(id_sian+"");
                if(!data_sian.equals("")){
                    if(!data_sian.equals("0000-00-00")){
                        if(data_sian.equals("null")){ check_idSian.setSelected(false);}else{check_idSian.setSelected(true);}
                        
                    }else{check_idSian.setSelected(false);}
                }else{check_idSian.setSelected(false);}
                    
            }else{
                check_idSian.setSelected(false);
                check_idSian.setText("0");
                label_Sian.setVisible(false);
                check_idSian.setVisible(false);
            }
                         
        
        
        // A fresh set of lists is built for the second request, so nothing from the first query is
        // sent again.
        tipoSQL=new ArrayList<>();
        strSQL=new ArrayList<>();
        lenghtBidimensionalArray=new ArrayList(); 
        lastID=new ArrayList();   
        lastID.add(false); 
        tipoSQL.add("select");
        // The filters on z.* in the WHERE clause drop any movement that has no matching wine type
        // row. This means the LEFT JOIN to z behaves like an inner join.
        strSQL.add("SELECT IFNULL(b.montegradi,0) AS montegradi,IFNULL(b.grado_acidita,0) AS grado_acidita,u.descrizione AS descr_cod_esonero_deroga,a.invio_sian_operazione,k.DESCRIZIONE AS descr_tenore_zucchero,z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,b.tenore_zucchero,"
                + "z.sian_massa_volumica,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,z.descrizione,b.cod_stato_fisico,z.codice,"
                + "b.id,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,"
                + "b.confez,"
                + "b.volume "
                + "FROM c_operazioni AS a "
                + "LEFT JOIN c_movimenti AS b ON b.id_oper=a.id "
                + "LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf "              
                + "LEFT JOIN sian_t_tenore_zuccheri AS k ON k.CODICE=b.tenore_zucchero "
                + "LEFT JOIN sian_t_causale_obbligo_deroga AS u ON a.cod_esonero_deroga=u.codice "
                + "WHERE a.id="+idRowSelected+" AND z.azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' AND z.sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"'"
                + " AND z.icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' AND z.cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"'");
        str=  FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null,null, lastID, null);
        data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);
       
        if(!data_select.contains("#ERR:")){
             JSONArray arrayJson1=FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select) ;    
        
            String tipo_mov="",cod_stato_fisico="",num_prot="",prodotto="",tipovino_car="",prod_stato="",descrizione="",percigp="",titolo_alcol_tot="",titolo_alcol_pot="",titolo_alcol_eff="",data_ido="",note="",prodottoMexal="",esonero_deroga="";
            double qta_mov=0,litri=0;
            int invio_sian_operazione=0;      
            String prodottoS="",descr_esonero_deroga="";
            String tenore_zucchero="",descr_tenore_zucchero="",prodottodescr="",data_documento_giust="",num_doc_giust="",cod_prod_mx="";
            boolean relbool=false;
            String atto_cert="",data_oper="";
            double massa=0,montegradi=0,grado_acidita=0;
            int ls=0;double qta=0;
             // Each row is one movement of the operation. The pair tipo_mov and prod_stato picks
             // the target: S/B goes to lista_1, S/I1 fills product 2, S/I2 goes to lista_3, and
             // C/F goes to lista_4.
             for (int i = 0; i < arrayJson1.length(); i++) {
                try {
                    JSONObject rec=arrayJson1.getJSONObject(i);
                    tipo_mov=rec.getString("tipo_mov"); 
                    prod_stato=rec.getString("prod_stato");
                    descrizione=rec.getString("descrizione");  
                    cod_prod_mx=rec.getString("cod_prod_mx"); 
                    descr_tenore_zucchero=rec.getString("descr_tenore_zucchero");
                    percigp=rec.getString("perc_igp");
                    qta_mov=rec.getDouble("qta"); 
                    litri=rec.getDouble("litri"); 
                    invio_sian_operazione=rec.getInt("invio_sian_operazione"); 
                    montegradi=rec.getDouble("montegradi"); 
                    grado_acidita=rec.getDouble("grado_acidita"); 
                    titolo_alcol_pot=rec.getString("titolo_alcol_pot"); 
                    titolo_alcol_tot=rec.getString("titolo_alcol_tot"); 
                    titolo_alcol_eff=rec.getString("titolo_alcol_eff"); 
                    
                    id_mov = rec.getInt("id");
                    atto_cert = rec.getString("sian_atto_certificato");
                    num_prot = rec.getString("num_prot_ido");
                    ente_cert = rec.getString("ente_cert");
                    // The text "null" is removed because getString returns JSON nulls as that
                    // text. This replace also removes "null" if it appears inside real data.
                    data_ido = rec.getString("data_ido").replace("null", "");
                    data_oper = rec.getString("data_oper");                    
                    percigp = rec.getString("perc_igp");
                    prodotto = rec.getString("cod_tipo_vino");
                    prodottodescr = rec.getString("descrizione");
                    massa=rec.getDouble("sian_massa_volumica");   
                    tenore_zucchero=rec.getString("tenore_zucchero");
                    esonero_deroga=rec.getString("cod_esonero_deroga");                    
                    descr_esonero_deroga=rec.getString("descr_cod_esonero_deroga");
                    data_documento_giust=rec.getString("data_doc_giustificativo").replace ("null", "");
                    num_doc_giust=rec.getString("numero_doc_giustificativo").replace ("null", "");
                    note=rec.getString("note").replace ("null", ""); 
                    
                    // Outgoing bulk movement. qta_mov is negated, but later rows use qta, which
                    // comes from the vessel query.
                    if(tipo_mov.equals("S")&&prod_stato.equals("B")){
                        
                        qta_mov*=-1;
                         tipoSQL=new ArrayList<>();
                         strSQL=new ArrayList<>();
                         lastID=new ArrayList();   
                         lastID.add(false);       
                         // The inner query groups by vessel code, so each vessel of this movement
                         // appears once with one qta_mov.
                         strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                                 + "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a "
                                 + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov="+id_mov+" "
                                 + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                         tipoSQL.add("select");  
                        
                         String strJson=  FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null,null, lastID, null);
                         data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson); 
                         if(!data_select.contains("#ERR:")){
                             // qta is reset here. If no vessel rows come back, the summary row
                             // uses 0 for the kg column.
                             qta=0; 
                              JSONArray arrayo=FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                              if(arrayo.length()>0){
                                  for (int k = 0; k < arrayo.length(); k++) {
                                      try{
                                          JSONObject recr=arrayo.getJSONObject(k);
                                          // Outgoing quantities are stored as negative numbers, so
                                          // they are negated here to show a positive volume.
                                          qta=recr.getDouble("qta_mov")*-1;
                                           int id = recr.getInt("id");
                                           JSONArray array = null;
                                           if(GESTIONE_VASCHE){

                                              // When vessels are managed, a grouped vessel
                                              // (flg_gruppo='1') only matches if the wine,
                                              // protocol, certifier and IDO date all match this
                                              // lot. An ungrouped vessel matches by id alone.
                                              // Every text value goes through sqlLiteral.
                                              array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+sqlLiteral(prodotto)+"' AND num_prot_ido='"+sqlLiteral(num_prot)+"' AND ente_cert='"+sqlLiteral(ente_cert)+"'"
                                                     + " AND data_ido='"+sqlLiteral(data_ido)+"' AND id="+id+" AND flg_gruppo='1') OR (id="+id+" AND flg_gruppo='0') "
                                                     + " GROUP BY id ");
                                           }else{
                                              array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id ");
                                           }
                                          double capacita=recr.getDouble("capacita");  
                                          double giacenza_back=0,residuo_back=0;
                                          
                                          // Only the last stock row is kept. Stock is rounded to 3
                                          // decimals and the remainder to 2.
                                          for(int j=0;j<array.length();j++){
                                              JSONObject recd=array.getJSONObject(j) ;
                                               giacenza_back=FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"),3);   
                                               residuo_back=FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"),2);   
                                              
                                          }                                        
                                         
                                          relbool=false;
                                          if(recr.getInt("flg_invio_sian")==1)
                                          relbool=true;
                                           double kg=0;
                                          // Litres become kg only when the density is between 0
                                          // and 99, exclusive. For example, 100 L at 0.995 gives
                                          // 99.5 kg. Outside that range kg equals litres.
                                          if(massa>0&&massa<99){
                                                    kg=FXMLDocumentController.util.MyMathRound(qta*massa,3); 

                                                }else
                                                    kg=qta;
                                                double L=qta;
                                           
                                           // A local variable hides the KG_ROUNDUP field. The
                                           // configured value is read again for each vessel, and
                                           // the cast throws if it is missing.
                                           boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                                            if(KG_ROUNDUP)
                                            kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                        
                                   // Vessel row: litres and kg are each rounded to 3 decimals. The
                                   // SIAN flag comes from flg_invio_sian being exactly 1.
                                   lista_1.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"),giacenza_back,residuo_back,percigp,titolo_alcol_tot,titolo_alcol_pot,
                                            titolo_alcol_eff ,null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx,"","",0,"","","","",grado_acidita+"",montegradi+"","","","",capacita));
                                                                   
                                      }catch(JSONException ex){
                                                // The first bad vessel row stops the whole load.
                                                // Tables and flag_modifica stay unset, and rows
                                                // already added to the lists are kept.
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                            return;
                                                
                                        
                                            }
                                  }
                                  // vessel rows were added: no summary row for this movement
                                  continue;
                              } 
                              // No vessel rows were found, so one summary row is added per
                              // movement using the wine's overall stock in litres. Only the last
                              // stock row counts.
                              JSONArray ar=FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                            double giacenza_back=0;
                            for(int j=0;j<ar.length();j++){
                                JSONObject obj=ar.getJSONObject(j) ;
                                giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"),3);
                          
                            }
                      // The summary row is keyed by the movement id instead of a vessel id, and it
                      // has no vessel code.
                      lista_1.add(new ColumnTablePoolCompleta(id_mov,prodotto,prodottodescr,"","",giacenza_back,0,percigp,titolo_alcol_tot,titolo_alcol_pot,
                                            titolo_alcol_eff ,null,FXMLDocumentController.util.MyMathRound(litri,3),FXMLDocumentController.util.MyMathRound(qta,3),false,"","",null,null,cod_prod_mx,"","",0,"","","","",String.valueOf(grado_acidita),String.valueOf(montegradi),"","","",0)); 
                             
                              
                         }
                          
                         
                        } 
                        else if(tipo_mov.equals("S")&&prod_stato.equals("I1")){
                             // Semi-finished product (I1) only fills the product 2 fields. No
                             // vessels are loaded for it.
                             editText_prodotto2.setText(prodotto);
                             editText_prodottodescrizione2.setText(descrizione);
                            }
                        else if(tipo_mov.equals("S")&&prod_stato.equals("I2")) {
                           editText_prodotto3.setText(prodotto);
                            editText_prodottodescrizione3.setText(descrizione);
                            
                            tipoSQL=new ArrayList<>();
                            strSQL=new ArrayList<>();
                            lastID=new ArrayList();   
                            lastID.add(false);  
                            strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                                    + "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a "
                                    + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov="+id_mov+" "
                                    + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                            tipoSQL.add("select");  
                           
                            String strJson=  FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null,null, lastID, null);
                            data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson); 
                            if(!data_select.contains("#ERR:")){
                                qta=0; 
                                 JSONArray arrayo=FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                 // lista_3 is cleared for each I2 movement, so only the last I2
                                 // movement's rows stay in the table.
                                 lista_3.clear(); 
                                 if(arrayo.length()>0){
                                     for (int k = 0; k < arrayo.length(); k++) {
                                         try{
                                             JSONObject recr=arrayo.getJSONObject(k);
                                             qta=recr.getDouble("qta_mov")*-1;
                                              int id = recr.getInt("id");
                                              JSONArray array = null;
                                             if(GESTIONE_VASCHE){

                                                 // Unlike the S/B branch, grouped vessels here are
                                                 // matched only on the wine code, not on IDO details.
                                                 array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+sqlLiteral(prodotto)+"' AND id="+id+" AND flg_gruppo='1' ) OR (id="+id+" AND flg_gruppo='0' )  "
                                                         + " GROUP BY id ");
                                             }else{
                                                 array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id ");
                                             }
                                             double capacita=recr.getDouble("capacita");  
                                             double giacenza_back=0,residuo_back=0;

                                             for(int j=0;j<array.length();j++){
                                                 JSONObject recd=array.getJSONObject(j) ;
                                                  giacenza_back=FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"),3);   
                                                  residuo_back=FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"),2);   

                                             }                                        

                                             relbool=false;
                                             if(recr.getInt("flg_invio_sian")==1)
                                             relbool=true;
                                             double kg=0;
                                             if(massa>0&&massa<99){
                                                       kg=FXMLDocumentController.util.MyMathRound(qta*massa,3); 

                                                   }else
                                                       kg=qta;
                                                   double L=qta;

                                              boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                                               if(KG_ROUNDUP)
                                               kg = FXMLDocumentController.util.RoundUpCeiling(kg);

                                      // The acidity and montegradi columns are fixed at "0.0" for
                                      // this table.
                                      lista_3.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"),giacenza_back,residuo_back,percigp,titolo_alcol_tot,titolo_alcol_pot,
                                               titolo_alcol_eff ,null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx,"","",0,"","","","","0.0","0.0","","","",capacita));

                                           }catch(JSONException ex){
                                                      FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                               return;


                                               }
                                     }
                                     // vessel rows were added: no summary row for this movement
                                     continue;
                                 } 
                                 JSONArray ar=FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                double giacenza_back=0;
                                for(int j=0;j<ar.length();j++){
                                    JSONObject obj=ar.getJSONObject(j) ;
                                    giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"),3);

                                }
                              lista_3.add(new ColumnTablePoolCompleta(id_mov,prodotto,prodottodescr,"","",giacenza_back,0,percigp,titolo_alcol_tot,titolo_alcol_pot,
                                               titolo_alcol_eff ,null,FXMLDocumentController.util.MyMathRound(litri,3),FXMLDocumentController.util.MyMathRound(qta,3),false,"","",null,null,cod_prod_mx,"","",0,"","","","","0.0","0.0","","","",0)); 
                             } 
                        }else if(tipo_mov.equals("C")&&prod_stato.equals("F")) {
                              // Incoming finished product (C/F): the header fields for product 4
                              // are filled before its vessels are loaded.
                              editText_prodotto4.setText(prodotto);
                              editText_prodottodescrizione4.setText(descrizione);            
                              editText_titolo_alcol_pot4.setText(titolo_alcol_pot);
                              editText_titolo_alcol_eff4.setText(titolo_alcol_eff);
                              editText_gradoacidita4.setText(grado_acidita+"");
                              editText_montegradi4.setText(montegradi+"");
                              
                              tipoSQL=new ArrayList<>();
                              strSQL=new ArrayList<>();
                              lastID=new ArrayList();   
                              lastID.add(false);        
                              strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                                      + "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a "
                                      + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov="+id_mov+" "
                                      + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                              tipoSQL.add("select");  
                           
                            String strJson=  FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null,null, lastID, null);
                            data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson); 
                            if(!data_select.contains("#ERR:")){
                                qta=0; 
                                JSONArray arrayo=FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                // lista_4 is cleared for each C/F movement, so only the last such
                                // movement is kept.
                                lista_4.clear(); 
                                if(arrayo.length()>0){
                                    for (int k = 0; k < arrayo.length(); k++) {
                                        try{
                                            JSONObject recr=arrayo.getJSONObject(k);
                                            // This is an incoming movement, so qta_mov is already
                                            // positive and is not negated.
                                            qta=recr.getDouble("qta_mov");
                                           int id = recr.getInt("id");
                                           JSONArray array = null;
                                            if(GESTIONE_VASCHE){

                                                 array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+sqlLiteral(prodotto)+"' AND id="+id+" AND flg_gruppo='1' ) OR (id="+id+" AND flg_gruppo='0' )  "
                                                         + " GROUP BY id ");
                                             }else{
                                                 array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id ");
                                             }
                                            double capacita=recr.getDouble("capacita");  
                                            double giacenza_back=0,residuo_back=0;

                                            for(int j=0;j<array.length();j++){
                                                JSONObject recd=array.getJSONObject(j) ;
                                                 giacenza_back=FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"),3);   
                                                 residuo_back=FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"),2);   

                                            }                                        

                                            relbool=false;
                                            if(recr.getInt("flg_invio_sian")==1)
                                            relbool=true;
                                            double kg=0;
                                            if(massa>0&&massa<99){
                                                      kg=FXMLDocumentController.util.MyMathRound(qta*massa,3); 

                                                  }else
                                                      kg=qta;
                                                  double L=qta;

                                             boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                                              if(KG_ROUNDUP)
                                              kg = FXMLDocumentController.util.RoundUpCeiling(kg);

                                     lista_4.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"),giacenza_back,residuo_back,percigp,titolo_alcol_tot,titolo_alcol_pot,
                                              titolo_alcol_eff ,null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx,"","",0,"","","","",String.valueOf(grado_acidita),String.valueOf(montegradi),"","","",capacita));

                                          }catch(JSONException ex){
                                                     FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                              return;


                                              }
                                    }
                                    // vessel rows were added: no summary row for this movement
                                    continue;
                                } 
                                JSONArray ar=FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                               double giacenza_back=0;
                               for(int j=0;j<ar.length();j++){
                                   JSONObject obj=ar.getJSONObject(j) ;
                                   giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"),3);

                               }
                             // The kg column of the summary row uses qta, which is always 0 here
                             // because it was reset at line 404 and no vessel rows replaced it.
                             lista_4.add(new ColumnTablePoolCompleta(id_mov,prodotto,prodottodescr,"","",giacenza_back,0,percigp,titolo_alcol_tot,titolo_alcol_pot,
                                              titolo_alcol_eff ,null,FXMLDocumentController.util.MyMathRound(litri,3),FXMLDocumentController.util.MyMathRound(qta,3),false,"","",null,null,cod_prod_mx,"","",0,"","","","",String.valueOf(grado_acidita),String.valueOf(montegradi),"","","",0)); 
                            } 
                        }
                        
                } catch (JSONException ex) {FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());return;}
            }
           
            // The tables are bound only after all rows are built, so a return from an error above
            // leaves the tables showing their old items.
            table_vasca1.setItems(lista_1);
            table_vasca4.setItems(lista_4);  
            table_vasca3.setItems(lista_3);             
            // note is the last row's note. The field is reached through this because a local
            // variable shares its name.
            this.note.setText(note);
            // data_oper comes from the last row and must be ISO yyyy-MM-dd. An empty or "null"
            // value makes LocalDate.parse throw DateTimeParseException.
            dtp_data.setValue(LocalDate.parse(data_oper));
            // The form switches to edit mode only after a full load.
            flag_modifica=true;
            
         }
        else
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            
     }else
         FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        
   }
    
}
