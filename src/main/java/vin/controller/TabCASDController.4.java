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

/**
 * JavaFX controller for the CASD operation form. It loads one stored operation and its movements
 * from the server and shows them in the form fields and in three tables.
 */
public class TabCASDController implements Initializable {

    @FXML
    public ComboBox cmbx_sigla_aq;   
    @FXML 
    public TextField  editText_serie_aq;       
    @FXML 
    public TextField  editText_numero_aq;   
    @FXML
    public DatePicker  dtp_data_aq;    
    @FXML
    public Label label_Sian_aq;   
     
    @FXML 
    public CheckBox  check_idSian_aq;
    
    @FXML 
    public ComboBox  cmbx_esoneroderoga_aq;
    
    @FXML
    public ComboBox cmbx_codicesoggetto_casd;
    
    @FXML
    public TextField editText_numerodocgiust_casd;
    
    @FXML
    public DatePicker dtp_docgiustificativo_casd;
    
    @FXML
    public TextArea note_casd;  
    
    String num_prot_vecchio="";
    int mx_id=Integer.MAX_VALUE;
    public int idRowSelected=-1;
   
    public ObservableList<ColumnTablePoolCompleta> lista_vasca_aq = FXCollections.observableArrayList();  
     
    public ObservableList<ColumnTablePoolCompleta> lista_lotto_aq = FXCollections.observableArrayList(); 
    
    public ObservableList<CodiceDescrizione> lista_tenorezucchero= FXCollections.observableArrayList();

    public ObservableList<ColumnTablePoolCompleta> lista_kg_aq = FXCollections.observableArrayList();  
    
    public boolean flag_modifica=false;
    
    boolean KG_ROUNDUP=false;
    
    @FXML
    public TableView<ColumnTablePoolCompleta> table_vasca_aq;
    
    @FXML
    public TableView<ColumnTablePoolCompleta> table_kg_aq;
    
    @FXML
    public TableView<ColumnTablePoolCompleta> table_lotto_aq;

    /**
     * Returns the value as the content of a single-quoted SQL string literal.
     */
    private static String sqlString(Object value) {
        // Backslashes are doubled first and then single quotes are doubled, so a value such as
        // O'Brien becomes O''Brien and can sit between single quotes in the SQL text. Doing the
        // quote step first would let a trailing backslash escape the closing quote.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }
         
    /**
     * Loads the selected operation (idRowSelected) into the form fields and fills the
     * vessel, lot and kg tables with its movements read from the server.
     */
    public void modifica(int id_row) throws JSONException, ParseException, IOException, FileNotFoundException, URISyntaxException{        
        
        num_prot_vecchio="";
        
        // The KG_ROUNDUP entry of this map is read later by an unboxing cast. If the key is
        // missing, that cast throws a NullPointerException inside the vessel loop.
        HashMap parameters= FXMLDocumentController.util.getParameters();
        
        List<String>  tipoSQL = new ArrayList();

        List<String>  strSQL= new ArrayList();                                  
        
        List<Integer> lenghtBidimensionalArray= new ArrayList();

          List<Boolean>  lastID= new ArrayList();

        String sqlJson="";
         
        String data_select="";
        
        String tipo_ins[][]=null;
          
        String valore[][]=null;
 
        // This flag is discarded when lastID is rebuilt a few lines below. Each request sends its
        // own list with one false per query.
        lastID.add(false);

          // Previous SIAN submission id and date of the operation
          Integer id_sian= 0;

          String data_sian ="";   
          
          lastID.add(false);
          
                
          tipoSQL.add("select");

          // The query maps a zero date to SQL NULL. Even so, the checks further down also compare
          // against the text "0000-00-00", "null" and "" to cover every form the server may send.
          strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni "
                  + "WHERE id="+idRowSelected);

          sqlJson= FXMLDocumentController.util.makeStringJsonDB( "OFF", tipoSQL, strSQL, null,
                null,lastID, null); 

          // Every request goes as "dbInteraction#@" plus the JSON. A failure comes back as text
          // containing "#ERR:" rather than as an exception.
          data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest( FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,
                "dbInteraction#@" + sqlJson ); 

          if (!data_select.contains("#ERR:")){ 
              JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select); 

              // If more than one row comes back, only the values of the last row are kept.
              for (int i = 0; i < arrayJson.length(); i++) {   
                  JSONObject rec = arrayJson.getJSONObject(i);   
                  id_sian= rec.getInt("invio_sian_id");
                  data_sian = rec.getString("invio_sian_data");
              }

              // The SIAN id checkbox is shown only when the operation has a positive submission
              // id. It is ticked only when a real date exists, and is hidden and reset to "0"
              // otherwise.
              if(id_sian>0){

                label_Sian_aq.setVisible(true);
                check_idSian_aq.setVisible(true);
                check_idSian_aq.setText(id_sian+"");    

                if(!data_sian.equals("")){
                    if(!data_sian.equals("0000-00-00")){             
                        if(data_sian.equals("null")){
                            check_idSian_aq.setSelected(false);
                        }else{
                            check_idSian_aq.setSelected(true); 
                        }
                    }else{
                        check_idSian_aq.setSelected(false); 
                    }  
                 }else{
                    check_idSian_aq.setSelected(false); 
                }  
            }else{
                check_idSian_aq.setSelected(false);
                check_idSian_aq.setText("0"); 
                label_Sian_aq.setVisible(false);
                check_idSian_aq.setVisible(false);
            }            
          
        // The lists are rebuilt for the second query so that none of the entries from the first
        // request are sent again.
        strSQL=new ArrayList<String>(); 
        tipoSQL = new ArrayList(); 
        lastID= new ArrayList();  
        lenghtBidimensionalArray= new ArrayList();
        
        lastID.add(false);            
        
        String mx_doc_clifor="";
        String mx_doc_cli_tipo="";
          
        // The movements and the two lookup tables are joined with LEFT JOIN. However, the WHERE
        // conditions on z.* drop any movement whose wine type has no match in gen_tipo_vino_ana
        // for the current company keys. An operation with no matching movement gives no rows, and
        // then no form field is filled.
        strSQL.add("SELECT a.mx_id,a.mx_doc_sigla,a.mx_doc_ser,a.mx_doc_num,"
                + "a.mx_doc_causale,"
                + "a.mx_doc_clifor AS mx_doc_vech,"
                + "IFNULL(t.codice,'') AS mx_doc_clifor,"
                + "t.rag_soc,"
                + "a.mx_doc_magazzino,"                
                + "a.mx_doc_cli_cognome,"
                + "a.mx_doc_cli_tipo,"
                + "a.numero_doc_giustificativo,"                
                + "a.mx_doc_cli_nome,"
                + "a.mx_doc_cli_ragsoc,"
                + "a.mx_doc_cli_indirizzo,"
                + "a.mx_doc_cli_cap,"
                + "a.mx_doc_cli_cod_istat,"
                + "a.data_doc_giustificativo,"
                + "z.sian_volume_nominale,"
                + "b.cod_prod_mx,"
                + "b.gg_invecchiamento,"
                + "a.cod_esonero_deroga,"
                + "z.sian_massa_volumica,"                
                + "b.tenore_zucchero,"
                + "b.perc_igp,"
                + "b.titolo_alcol_tot,"
                + "b.titolo_alcol_pot,"
                + "b.titolo_alcol_eff,"
                + "a.invio_sian_operazione,"
                + "a.note,"
                + "z.descrizione,b.cod_stato_fisico,z.codice,b.id AS id_movimento,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,"
                + "b.litri,b.qta,b.prod_stato,"
                + "a.cod_oper,a.data_oper,b.confez,b.volume "
                + "FROM c_operazioni AS a "
                + "LEFT JOIN c_movimenti AS b ON b.id_oper=a.id "
                + "LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf AND z.cod_committente=b.cod_committente "
                + "LEFT JOIN gen_ana_clifor  AS t ON a.azienda=t.azienda AND a.sotto_az=t.sotto_az AND a.mx_doc_clifor=t.codice "        
               + "WHERE a.id=" + idRowSelected 
                + " AND z.azienda='" + sqlString(FXMLDocumentController.GLOBAL_AZIENDA) + "'"
                + " AND z.sotto_az='" + sqlString(FXMLDocumentController.GLOBAL_SOTTOAZZ) + "'"
                + " AND z.icqrf='" + sqlString(FXMLDocumentController.GLOBAL_ICQRF) + "'"
                + " AND z.cod_committente='" + sqlString(FXMLDocumentController.GLOBAL_CODCOMM) + "'"
                + ""
        );        
        
        tipoSQL.add("select"); 
        
        lenghtBidimensionalArray.add(0);            
        
        // Unlike the other requests, this one is built with "ON" as the first argument.
        String strJson=  FXMLDocumentController.util.makeStringJsonDB( "ON", tipoSQL, strSQL, null,
                null,lastID, null);

        data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest( FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,
                "dbInteraction#@" + strJson ); 

        if(!data_select.contains("#ERR:")){
          
            JSONArray array =FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select); 

            // There is one row per movement of the operation. The header fields (date, document,
            // subject, notes) are written again on each pass, so the last row sets them.
            for (int j = 0; j < array.length(); j++) {                    
                JSONObject obj = array.getJSONObject(j);   
                  
                String sigla=obj.getString("mx_doc_sigla"); 
                int serie=obj.getInt("mx_doc_ser"); 
                // The document number is parsed from its text form, so a number sent as a string
                // is accepted as well as a plain integer.
                int numero=Integer.parseInt(obj.get("mx_doc_num").toString()); 
                String data_oper=obj.getString("data_oper");  
                
                mx_doc_clifor=obj.getString("mx_doc_clifor");                  
                // Columns that arrive as the text "null" are turned into "". Note that replace
                // removes every "null" substring, not just a whole-field match.
                mx_doc_cli_tipo = obj.getString("mx_doc_cli_tipo").replace("null","")+"";
               
                int id_movimento=obj.getInt("id_movimento");                
                String prodotto=obj.getString("codice");
                String prodottodescr=obj.getString("descrizione");
                String cod_prod_mx=obj.getString("cod_prod_mx");
                String stato_fisico=obj.getString("cod_stato_fisico");                 
                obj.getDouble("sian_volume_nominale");              
                double sian_massa_volumica=obj.getDouble("sian_massa_volumica");   
                String titoloalcoltot=obj.getString("titolo_alcol_tot"); 
                String titoloalcolpot=obj.getString("titolo_alcol_pot"); 
                String titoloalcoleff=obj.getString("titolo_alcol_eff"); 

                // A null mx_id is mapped to Integer.MAX_VALUE, the same value used as this field's
                // initial default.
                mx_id=Integer.parseInt(obj.get("mx_id").toString().replace("null","2147483647")); 
                
                String percigp=obj.getString("perc_igp"); 
                
                
                //********** vasca **************************************   
                 
                String tenorezucchero=obj.getString("tenore_zucchero");   
                
                String codiceVasca=""; 
                int id_vasca=0;
                double massa=obj.getDouble("sian_massa_volumica");  
                double giacenzaVasca=0;  
                double capacitaVasca=0;
                obj.getDouble("litri");
                obj.getDouble("qta");
                double qta_mov=0;
                String n_protocollo = obj.getString("num_prot_ido");   
               
                String ente_cert = obj.getString("ente_cert"); 
                CodiceDescrizione ente=null;
                
                if(!ente_cert.equals("")){
                    String id_ente = FXMLDocumentController.ricerca.getIdEnteCertificatore(ente_cert);
                   
                    if(!id_ente.equals("")){
                         ente= new CodiceDescrizione(id_ente, ente_cert);
                    }                    
                }
                
                String data_ido = obj.getString("data_ido").replace("null","");  

                String cod_esonero_deroga = obj.getString("cod_esonero_deroga");   
                
                String data_docgiust = obj.getString("data_doc_giustificativo").replace("null","");
                String num_docgiust = obj.getString("numero_doc_giustificativo").replace("null",""); 
                                
                String note =  obj.getString("note");
              
                String gg_invecchiamento =obj.getString("gg_invecchiamento");
              
                // The notes field is emptied only when it is exactly "null", so real notes
                // containing that word are kept.
                if(note.equals("null"))note = note.replace("null","");
               
                String categoria =FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                String um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

                // The physical state code decides which table gets the movement. Codes other than
                // "1" and "" go to the lot table. Code "1" or an empty code goes to the vessel
                // table when the unit allows it, and otherwise to the kg table.
                if(!stato_fisico.equals("1") &&  !stato_fisico.equals("")){
                    
                    tipoSQL = new ArrayList();  //TYPE query

                    strSQL= new ArrayList();   //STRING query            
                    
                    lastID= new ArrayList();
                    
                    lastID.add(false);
                    
                    tipoSQL.add("select");

                    // A movement with several lots or label ranges returns several rows here.
                    strSQL.add("SELECT * FROM ("    
                            + "SELECT b.qta AS kg,b.cod_prod_mx AS cod_prod_mx,IFNULL(c.serie,'') AS serie,IFNULL(c.qta_mov,0) AS qta_mov ,IFNULL(c.n_etic_mov_a,0) AS n_etic_mov_a,IFNULL(c.n_etic_mov_da,0) AS n_etic_mov_da,a.cod_lotto,b.cod_tipo_vino,b.num_prot_ido,b.confez,b.volume,b.qta,b.litri,b.azienda,b.sotto_az,b.icqrf,b.cod_committente "               
                            + " FROM c_movimenti_lotti As a "
                            + "LEFT JOIN c_movimenti AS b ON b.id=a.id_mov "
                            + "LEFT JOIN c_movimenti_etic AS c ON b.id=c.id_mov "
                            + "WHERE b.id=" + id_movimento  + ") AS x "
                            + "LEFT JOIN gen_tipo_vino_ana AS y "
                            + "ON x.cod_tipo_vino=y.codice AND x.azienda=y.azienda AND x.sotto_az=y.sotto_az AND x.icqrf=y.icqrf AND x.cod_committente=y.cod_committente "            
                    );     

                    sqlJson= FXMLDocumentController.util.makeStringJsonDB( "OFF", tipoSQL, strSQL,valore,
                            tipo_ins,lastID, null); 

                    String codiceLotto="";

                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest( FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,
                            "dbInteraction#@" + sqlJson);

                    if(!data_select.contains("#ERR:")){

                        JSONArray arrayJsofn = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select); 

                        // Only the last lot code and package count are kept. Exactly one lot row
                        // is added per movement, even when no lot rows come back, in which case
                        // the lot code is "" and the quantity 0.
                        for (int k = 0; k < arrayJsofn.length(); k++) {     

                            try{
                                JSONObject recd = arrayJsofn.getJSONObject(k);  

                                codiceLotto = recd.getString("cod_lotto");
                                qta_mov = recd.getDouble("confez");
                            }catch(Exception ex){
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString()); 
                            }  
                        }     

                        // This throwaway ComboBox resolves the sugar-content code into its
                        // CodiceDescrizione item from the shared list. An empty code takes the
                        // first item. A code that is not found leaves the selection null.
                        ComboBox comboTenore = new ComboBox();
                        comboTenore.setItems(lista_tenorezucchero);

                        if(tenorezucchero.equals("")){
                            comboTenore.getSelectionModel().selectFirst();
                        }else{
                            comboTenore.getSelectionModel().select(tenorezucchero);
                        }

                        CodiceDescrizione tenore=(CodiceDescrizione)comboTenore.getSelectionModel().getSelectedItem();

                        Date date = null;

                        if(!data_ido.equals("")){

                            DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                            // SimpleDateFormat is lenient by default, so a date that is out of
                            // range rolls over instead of failing. A string that is not a date
                            // throws a ParseException out of this method.
                            date = format.parse(data_ido);      
                        }

                        lista_lotto_aq.add(new ColumnTablePoolCompleta(0,prodotto, prodottodescr, "", "",0, 0,percigp,titoloalcoltot,titoloalcolpot,titoloalcoleff,tenore,0,0,false,gg_invecchiamento,n_protocollo,ente,date,cod_prod_mx,"",codiceLotto,qta_mov,"","","","","","","","","",0.0)); 
                   }else{
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select); 
                   }                   
               }else{   
                   // The && binds tighter than ||. This reads as (kg with positive density) or
                   // litres. Other units, or kg with no density, go to the kg table.
                   if(um.toLowerCase().equals("kg")  &&  sian_massa_volumica>0 || um.toLowerCase().equals("l")) {
                        tipoSQL = new ArrayList();  //TYPE query

                        strSQL= new ArrayList();   //STRING query            

                        lastID= new ArrayList();

                        lastID.add(false);

                        tipoSQL.add("select");

                        // x has one row per vessel touched by this movement. giacenza is the sum
                        // of all movements of that vessel, and ABS makes the moved quantity
                        // positive whatever its sign.
                        strSQL.add("SELECT x.flg_invio_sian,x.capacita,x.codice_vaso,x.descr_vaso,ABS(x.qta_mov) AS qta_mov,x.id,x.id_mov_gen,SUM(y.qta_mov) AS giacenza FROM "    
                               + "("                               
                               + "SELECT a.flg_invio_sian,a.qta_mov,b.codice_vaso,b.descr_vaso,b.capacita,b.id,a.id AS id_mov_gen FROM "                               
                               + "(SELECT flg_invio_sian,qta_mov,id_vaso,id_mov,id,cod_tipo_vino FROM gen_vasi_vinari_mov WHERE id_mov=" + id_movimento  + ") AS a "
                               + "LEFT JOIN gen_vasi_vinari_ana AS b "
                               + "ON a.id_vaso=b.id "
                               + "GROUP BY a.id_vaso"
                               + ") AS x "
                               + "LEFT JOIN gen_vasi_vinari_mov AS y ON x.id=y.id_vaso "
                               + "GROUP BY y.id_vaso"
                        );   

                        sqlJson= FXMLDocumentController.util.makeStringJsonDB( "OFF", tipoSQL, strSQL,valore,
                                tipo_ins,lastID, null); 

                        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest( FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,
                                "dbInteraction#@" + sqlJson);

                        if(!data_select.contains("#ERR:")){

                            JSONArray arrayJsofn = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select); 

                            for (int k = 0; k < arrayJsofn.length(); k++) {     

                                try{
                                    JSONObject recd = arrayJsofn.getJSONObject(k);  

                                    id_vasca=recd.getInt("id");
                                    codiceVasca = recd.getString("codice_vaso");
                                    String descrVasca = recd.getString("descr_vaso");
                                    capacitaVasca =0;
                                    giacenzaVasca =recd.getDouble("giacenza");
                                    qta_mov =recd.getDouble("qta_mov");

                                    double residuo=0;

                                    // This overrides giacenza with the stock of this wine type
                                    // only, and also supplies the residual and capacity. If no row
                                    // comes back, the capacity and residual stay 0 and the
                                    // total-stock value is kept.
                                    JSONArray arrayd =FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id_vasca+" AND cod_tipo_vino='" + sqlString(prodotto) + "' GROUP BY id ");

                                    for (int p = 0; p < arrayd.length(); p++) {    

                                        JSONObject recde = arrayd.getJSONObject(p);  

                                        recde.getInt("id");

                                        giacenzaVasca = recde.getDouble("giacenza");

                                        residuo = recde.getDouble("residuo");

                                        capacitaVasca = recde.getDouble("capacita");                                                                                                    
                                    }

                                    ComboBox comboTenore = new ComboBox();
                                    comboTenore.setItems(lista_tenorezucchero);

                                     Date date = null;

                                    if(!data_ido.equals("")){

                                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                        date = format.parse(data_ido);      
                                    }

                                    double kg=0;

                                    // Values between 0 and 99 are treated as a density and used to
                                    // turn litres into kg, for example 100 L × 0.99 = 99 kg. Any
                                    // other value leaves the quantity unchanged.
                                    if(massa>0 && massa<99){
                                        kg=qta_mov*massa;
                                    }else{
                                        kg=qta_mov;
                                    }
                                    
                                    // This local variable hides the field of the same name. The
                                    // field itself is never updated here.
                                    boolean KG_ROUNDUP= (Boolean) parameters.get("KG_ROUNDUP");
                                
                                    // The rounding is applied before MyMathRound rounds to three
                                    // decimals.
                                    if(KG_ROUNDUP) kg=FXMLDocumentController.util.RoundUpCeiling(kg);

                                    boolean relbool = false;

                                    // relbool marks a vessel movement that already carries the
                                    // SIAN send flag 1.
                                    if(recd.getInt("flg_invio_sian") == 1){
                                        relbool=true;
                                    }

                                    if(tenorezucchero.equals("")){
                                        comboTenore.getSelectionModel().selectFirst();
                                    }else{
                                        comboTenore.getSelectionModel().select(tenorezucchero);
                                    }

                                    CodiceDescrizione tenore=(CodiceDescrizione)comboTenore.getSelectionModel().getSelectedItem();

                                     lista_vasca_aq.add(new ColumnTablePoolCompleta(id_vasca,prodotto, prodottodescr, codiceVasca, descrVasca, FXMLDocumentController.util.MyMathRound(giacenzaVasca,3),FXMLDocumentController.util.MyMathRound(residuo,3) ,percigp,titoloalcoltot,titoloalcolpot,titoloalcoleff,tenore,FXMLDocumentController.util.MyMathRound(qta_mov,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,gg_invecchiamento,n_protocollo,ente,date,cod_prod_mx,"","",0.0,"","","","","","","","","",capacitaVasca));      
                                }catch(Exception ex){
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString()); 
                                }  
                            }     
                        }else{
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select); 
                        }
                   }else{

                        // The kg table takes the raw movement quantity for both the quantity
                        // column and the kg column, with no density conversion.
                        qta_mov=obj.getDouble("qta"); 
                      
                        ComboBox comboTenore = new ComboBox();   
                        comboTenore.setItems(lista_tenorezucchero);
                        
                        if(tenorezucchero.equals("")){
                                comboTenore.getSelectionModel().selectFirst();
                            }else{
                            comboTenore.getSelectionModel().select(tenorezucchero);  
                        }

                        CodiceDescrizione tenore=(CodiceDescrizione)comboTenore.getSelectionModel().getSelectedItem();

                        lista_kg_aq.add(new ColumnTablePoolCompleta(id_movimento,prodotto, prodottodescr, "", "",0, 0,"","","","",tenore,qta_mov,qta_mov,false,gg_invecchiamento,"",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",0.0));           
                   }
               }          
               
               // LocalDate.parse needs an ISO yyyy-MM-dd string. An empty or null operation date
               // throws a DateTimeParseException, which is not caught here.
               LocalDate lt=LocalDate.parse(data_oper);  
               
               if(!data_docgiust.equals("")){
                    LocalDate lwt=LocalDate.parse(data_docgiust);                   
                    // LocalDate.parse never returns null, so this check always passes.
                    if(lwt!=null) dtp_docgiustificativo_casd.setValue(lwt);
               }else{
                    dtp_docgiustificativo_casd.setValue(null);
               }
                                             
               dtp_data_aq.setValue(lt);
               
                if(!mx_doc_clifor.equals("")){
                    // A new object is used to select the subject, so the match depends on how
                    // CodiceDescrizione defines equality.
                    CodiceDescrizione drw=new CodiceDescrizione(mx_doc_clifor,obj.getString("rag_soc"));
                     cmbx_codicesoggetto_casd.getSelectionModel().select(drw);
                 }else{
                     cmbx_codicesoggetto_casd.getSelectionModel().selectFirst();
                 } 
                
                if(cod_esonero_deroga.equals("") ||cod_esonero_deroga.equals("null")){
                    cmbx_esoneroderoga_aq.getSelectionModel().selectFirst();
                }else{
                    cmbx_esoneroderoga_aq.getSelectionModel().select(cod_esonero_deroga);  
                }
                
                editText_numerodocgiust_casd.setText(num_docgiust);
                
                cmbx_sigla_aq.getSelectionModel().select(sigla);   
                
                editText_numero_aq.setText(numero+"");              
                editText_serie_aq.setText(serie+"");
                
                note_casd.setText(note);
            }
               
               
            // The tables are bound only after every row is built, and flag_modifica marks the form
            // as editing an existing operation.
            table_vasca_aq.setItems(lista_vasca_aq); 
            table_lotto_aq.setItems(lista_lotto_aq);
            table_kg_aq.setItems(lista_kg_aq);
            
            flag_modifica=true;
        }else{
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select); 
        }                         
          }else{
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select); 
          }
    }

}
