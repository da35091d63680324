package vin.controller;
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
import java.util.logging.Level;
import java.util.logging.Logger;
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

import vin.Class.CertificazioneComboBox;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTablePoolCompleta;

/**
 * Loads one operation (header, SIAN send state and its movements) into this tab for editing; rows
 * go to lista_1 for the "S"/"B" movement and lista_3 for the "C"/"F" movement.
 */
public class TabSFECController implements Initializable  {
    /*LISTE */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList(); 
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
     int idRowSelected = 0;
    /*ELEMENTI VISIVI*/
    @FXML public Label label_Sian;
    @FXML public CheckBox check_idSian;

     @FXML public DatePicker dtp_dataoper;    
    
    /*MISTI*/
    @FXML public TextArea note;
    /*BOX*/
    
        @FXML ComboBox<CertificazioneComboBox>cmbx_certificazione1;
   
    /*PRIMA TABELLA V0*/

    @FXML public TextField editText_prodotto1; 
    @FXML public TextField editText_prodottodescr1; 
    @FXML public TextField editText_percigp1;
    /*SECONDA TABELLA V0*/
    @FXML public TextField editText_prodotto2; 
    @FXML public TextField editText_prodottodescr2;
    @FXML public TextField editText_qta2;
    /*FLAGS*/
     public boolean flag_modifica=false; 
    /*OPTIONS*/
    boolean GESTIONE_VASCHE = false;
    boolean KG_ROUNDUP=false;

     /**
      * Clears the form, then fills it from up to three server round trips. Any "#ERR:" reply or
      * JSON error shows an alert and returns at once, so the lists may already hold some rows and
      * flag_modifica stays false. rowID is concatenated into the SQL as a number.
      */
     public void modifica(int rowID) throws JSONException {
        try {
            HashMap lis = FXMLDocumentController.util.getParameters();
            String MEXAL_COLLEGAMENTO = lis.get("MEXAL_COLLEGAMENTO").toString();
            String MEXAL_COLLEGAMENTO_PRODOTTO_CONF = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
            String MEXAL_PRODUZIONE = lis.get("MEXAL_PRODUZIONE").toString();
            // This local value, read from the parameters, is the one the vessel stock filters
            // below test; it hides the field of the same name.
            boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            // Must run before anything is filled, so rows and fields from a previous operation do
            // not mix with this one.
            resetta();
           idRowSelected=rowID;

              //RECUPERO VARIABILI DI STD
                int id_mov = 0;
                List<String>tipoSQL = new ArrayList<>();
                List<String>strSQL = new ArrayList<>();
                List<Integer>lenghtBidimensionalArray = new ArrayList<>();
                List<Boolean>lastID = new ArrayList<>();
                       
                  /*DICHIARO RESULT*/
                  String jsonDb = "";
                  String data_select = "";
                  String[][]tipo_ins=null;
                  String[][]valore=null;
                  String ente_cert_vecchio="";
                  String ente_cert="";
                  // lastID gets two false entries for a single select; it is rebuilt with one
                  // entry before each later query.
                  lastID.add(false);
                  String data_ido_vecchio="";
                  int id_sian=0;
                  String data_sian = "";
                   lastID.add(false);
                  tipoSQL.add("select");
                  // The SQL maps the zero date to null, so an operation never sent to SIAN yields
                  // no real date in data_sian.
                  strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id="+idRowSelected+"");               
                  jsonDb = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID,null);
                  //COMUNICAZIONE AL SERVER
                  data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+jsonDb);   
                  // The server reports failure inside the reply text rather than by exception, so
                  // every reply is checked for the "#ERR:" marker before parsing.
                  if (!data_select.contains("#ERR:"))
                  {
                      JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                      // If several records came back, the last one wins; with none, id_sian stays
                      // 0 and the SIAN controls are hidden.
                      for(int i=0;i<arrayJson.length();i++){
                        JSONObject rec = arrayJson.getJSONObject(i);
                        id_sian = rec.getInt("invio_sian_id");
                        data_sian = rec.getString("invio_sian_data");
                      }
                      
                      // The checkbox shows the SIAN id as its text and is ticked only when a send
                      // date exists: an empty string, "0000-00-00" or the text "null" all leave it
                      // unticked.
                      if (id_sian>0)
                      {
                         label_Sian.setVisible(true); 
                         check_idSian.setVisible(true); 
                         check_idSian.setText(id_sian+"");
                         if (!data_sian.equals(""))
                         {
                           if (!data_sian.equals("0000-00-00"))
                           {
                              if (data_sian.equals("null"))
                                check_idSian.setSelected(false);
                              else
                                check_idSian.setSelected(true);
                           }
                           else
                              check_idSian.setSelected(false);
                         }
                         else
                              check_idSian.setSelected(false);
                      }
                      else{
                         // Text is reset to "0" so the hidden box never carries an id from a
                         // previous operation.
                         check_idSian.setSelected(false); 
                         check_idSian.setText("0");  
                         label_Sian.setVisible(false);
                         check_idSian.setVisible(false);
                      }
                      /*RIEMPIO ELEMENTI*/
                      tipoSQL = new ArrayList<>();
                      strSQL = new ArrayList<>();
                      lenghtBidimensionalArray = new ArrayList<>();
                      lastID = new ArrayList<>();
                      lastID.add(false);
                String prodottoMexal = "";                
                double qta_mov = 0;
                double litri = 0;  
                  tipoSQL.add("select");
                  // One row per movement of the operation. Filters on z.* sit in WHERE, so
                  // movements with no matching wine type row for the current company, sub-company,
                  // ICQRF and client are dropped despite the LEFT JOIN.
                  strSQL.add("SELECT h.descrizione AS descr_cod_esonero_deroga,f.DESCRIZIONE AS descr_tenore_zucchero,"+
                             "z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,"+
                             "a.cod_esonero_deroga,b.tenore_zucchero,z.sian_massa_volumica,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,"+
                             "a.note,z.descrizione,b.cod_stato_fisico,z.codice,"+
                             "b.id,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume "+
                             "FROM c_operazioni AS a LEFT JOIN c_movimenti AS b ON b.id_oper=a.id "+
                             "LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf "+
                             "LEFT JOIN sian_t_tenore_zuccheri AS f ON b.tenore_zucchero=f.CODICE "+
                             "LEFT JOIN sian_t_causale_obbligo_deroga AS h ON a.cod_esonero_deroga=h.codice "+
                             "WHERE a.id="+idRowSelected+" "+
                             "AND z.azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' "+
                             "AND z.sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' "+
                             "AND z.icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' "+
                             "AND z.cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"'");              
                    jsonDb = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID,null);
                    //COMUNICAZIONE AL SERVER
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+jsonDb);
                    if (!data_select.contains("#ERR:"))
                    {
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
                             String note="";
                             String prodottoS = "";
                             String esonero_deroga = "";
                             String tenore_zucchero = "";
                             String descr_tenore_zucchero = "";
                             String prodottodescr = "";
                             String data_documento_giust = "";
                             String num_doc_giust = "";
                             String cod_prod_mx = "";   
                             String atto_cert="";
                             String data_oper="";
                             String descr_esonero = "";
                             double massa = 0;
                             int ls = 0;
                            // Each movement record overwrites the shared header values (note,
                            // date, certifier); what stays visible comes from the last record
                            // processed.
                            for(int i=0;i<arrayJson1.length();i++)
                            {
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
                                    // Text fields that can arrive as the word "null" are blanked,
                                    // so later empty checks treat them as missing.
                                    data_ido = rec.getString("data_ido").replace("null", "");  
                                    data_oper = rec.getString("data_oper");
                                    percigp = rec.getString("perc_igp");  
                                    prodotto = rec.getString("cod_tipo_vino");
                                    prodottodescr = rec.getString("descrizione");
                                    massa = rec.getDouble("sian_massa_volumica");  
                                    tenore_zucchero = rec.getString("tenore_zucchero");
                                    descr_tenore_zucchero = rec.getString("descr_tenore_zucchero");
                                    esonero_deroga = rec.getString("cod_esonero_deroga");
                                    descr_esonero = rec.getString("descr_cod_esonero_deroga");
                                    data_documento_giust = rec.getString("data_doc_giustificativo").replace("null", "");
                                    num_doc_giust= rec.getString("numero_doc_giustificativo").replace("null", "");
                                    note= rec.getString("note").replace("null", "");
                                    this.note.setText(note);
                                    // The operation date is parsed as ISO yyyy-MM-dd; any other
                                    // shape throws DateTimeParseException, which is not caught
                                    // here.
                                    if (!data_oper.equals(""))
                                       this.dtp_dataoper.setValue(LocalDate.parse(data_oper));
                                    /*GEST ENTE CERTIFICATORE*/
                                    CodiceDescrizione ente = null;
                                    // ente stays null unless the certifier name is non-empty and
                                    // resolves to a non-empty id; only the "C"/"F" rows carry it.
                                    if (!ente_cert.equals(""))
                                    {
                                       String id_ente = FXMLDocumentController.ricerca.getIdEnteCertificatore(ente_cert);
                                       if (!id_ente.equals(""))
                                       {
                                        ente = new CodiceDescrizione(id_ente, ente_cert);
                                       }
                                    }
                                    // "S"/"B" fills the first table and its fields, "C"/"I1" only
                                    // the second product fields, "C"/"F" the third list; any other
                                    // pair is ignored.
                                    if (tipo_mov.equals("S") && prod_stato.equals("B"))
                                    { 
                                        this.editText_percigp1.setText(percigp);
                                        this.editText_prodotto1.setText(prodotto);
                                        this.editText_prodottodescr1.setText(descrizione);
                                        // The combo box is refilled for this product before a
                                        // value is selected, since selection works on the freshly
                                        // loaded items.
                                        riempiComboBoxCertificazione(prodotto);
                                        /*PRIMO RIEMPIMENTO*/
                                        if (!num_prot.equals(""))
                                        {
                                            // A new CertificazioneComboBox built from the stored
                                            // protocol, date and certifier is selected; whether it
                                            // matches a listed item depends on that class's
                                            // equality.
                                            CertificazioneComboBox r = new CertificazioneComboBox(num_prot,data_ido,ente_cert);
                                            cmbx_certificazione1.getSelectionModel().select(r);
                                        }else
                                           cmbx_certificazione1.getSelectionModel().selectFirst();  
                                          tipoSQL = new ArrayList<>();
                                          strSQL = new ArrayList<>();
                                          lastID = new  ArrayList<>();
                                          lastID.add(false);
                                          // Vessels touched by this movement, one per vessel code
                                          // and company key, with their moved quantity and SIAN
                                          // flag (missing flag counts as 0).
                                          strSQL.add("SELECT " +
                                               "IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov "+
                                               "FROM "+
                                               "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov "+
                                               "FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso " +
                                               "WHERE b.id_mov="+id_mov+" " +
                                               "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                          tipoSQL.add("select");
                                          String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL, null, null, lastID,null);
                                          //comunicazione server
                                          data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
                                          if (!data_select.contains("#ERR:"))
                                          {
                                                double qta = 0;
                                                //riempiembnto tabella
                                                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                                // With no vessel rows the movement is shown as a
                                                // single row with empty vessel code, using the
                                                // wine's total stock.
                                                if (arrayo.length()>0)
                                                {
                                                   for(int k=0;k<arrayo.length();k++){
                                                      try {
                                                          JSONObject recr = arrayo.getJSONObject(k);
                                                          // The stored quantity is negated for this table, so
                                                          // a stored -250 shows as 250.
                                                          qta = recr.getDouble("qta_mov")*(-1);
                                                          int id = recr.getInt("id");
                                                          JSONArray array = null;
                                                          // With vessel management on, stock is looked up only
                                                          // for group vessels holding this exact product and
                                                          // certification (protocol, certifier, IDO date) or
                                                          // for non-group vessels with this id; otherwise by
                                                          // vessel id alone. Strings pass through sqlLiteral
                                                          // before concatenation.
                                                          if (GESTIONE_VASCHE)
                                                          {
                                                               array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+sqlLiteral(prodotto)+"' AND num_prot_ido='"+sqlLiteral(num_prot)+"' AND ente_cert='"+sqlLiteral(ente_cert)+"' AND data_ido='"+sqlLiteral(data_ido)+"' AND id="+id+" AND flg_gruppo='1') OR (id="+id+" AND flg_gruppo='0') "+" GROUP BY id ");  
                                                          }
                                                          else
                                                             array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id "); 
                                                           double capacita = recr.getDouble("capacita");
                                                           double giacenza = 0;
                                                           double residuo = 0;
                                                           // If the lookup returns several rows the last one's
                                                           // stock and free space are kept; with none both stay
                                                           // 0.
                                                           for (int j=0;j<array.length();j++)
                                                           {
                                                              JSONObject recd = array.getJSONObject(j);  
                                                              giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"),3);
                                                              residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"),3); 
                                                           }
                                                          boolean relbool = recr.getInt("flg_invio_sian")==1;
                                                          //IMPOSTO I VALORI IN KG E IN L
                                                          double kg = 0;
                                                          double L = 0;
                                                           // Density is applied only when strictly between 0
                                                           // and 99; otherwise kg equals litres. For example
                                                           // 100 L at 0.992 gives 99.2 kg, while a density of 0
                                                           // or 100 gives 100 kg.
                                                           if (massa>0 && massa < 99)
                                                                      kg = FXMLDocumentController.util.MyMathRound((qta*massa), 3);
                                                             else
                                                                kg = qta;
                                                             L = qta;    
                                                            /*verifico KG_ROUNDUP*/
                                                            boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP"); 
                                                            if (KG_ROUNDUP)
                                                                        kg = FXMLDocumentController.util.RoundUpCeiling(kg); 
                                                          // Row id is the vessel id; litres and kg are rounded
                                                          // to 3 decimals. No certification data is set on
                                                          // these rows.
                                                          lista_1.add(new ColumnTablePoolCompleta(id,prodotto,prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"),giacenza,residuo,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),
                                                          relbool,"","",null,null,cod_prod_mx,"","",0,"","","","","","","","","",capacita));       
                                                      } catch (JSONException ex) {
                                                         // A malformed vessel record aborts the whole load,
                                                         // leaving rows added so far in lista_1.
                                                         FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",ex.toString());
                                                         return;
                                                      }
                                                   }
                                                }  
                                                else{
                                                   // Fallback stock is the last "litri" value returned
                                                   // for the product, rounded to 3 decimals; the row id
                                                   // is the movement id.
                                                   JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto,"","");
                                                   double giacenza_back = 0;
                                                   for (int j=0;j<ar.length();j++)
                                                   {
                                                      JSONObject obj = ar.getJSONObject(j);  
                                                      giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"),3);
                                                   }
                                                   lista_1.add(new ColumnTablePoolCompleta(id_mov,prodotto,prodottodescr,"","",giacenza_back,0,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(litri,3),FXMLDocumentController.util.MyMathRound(qta,3),false,"","",null,null,cod_prod_mx,"","",0,"","","","","","","","","",0));      
                                                }
                                            }        
                                        }      
                                        else if (tipo_mov.equals("C") && prod_stato.equals("I1"))
                                        {
                                            this.editText_prodotto2.setText(prodotto);
                                            this.editText_prodottodescr2.setText(descrizione);
                                            // Quantity is shown as the raw double text, so 12
                                            // appears as "12.0".
                                            this.editText_qta2.setText(qta_mov+""); 
                                        }  
                                        else if (tipo_mov.equals("C") && prod_stato.equals("F"))
                                        {
                                          tipoSQL = new ArrayList<>();
                                          strSQL = new ArrayList<>();
                                          lastID = new  ArrayList<>();
                                          lastID.add(false);
                                          strSQL.add("SELECT " +
                                               "IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov "+
                                               "FROM "+
                                               "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov "+
                                               "FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso " +
                                               "WHERE b.id_mov="+id_mov+" " +
                                               "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                          tipoSQL.add("select");
                                          String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL, null, null, lastID, null);
                                          //comunicazione server
                                          data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
                                          if (!data_select.contains("#ERR:"))
                                          {
                                                //RECUPERO VALORI PER LA SECONDA TABELLA
                                                double qta = 0;
                                                //riempiembnto tabella
                                                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                                if (arrayo.length()>0)
                                                {
                                                   for(int k=0;k<arrayo.length();k++){
                                                      try {
                                                          JSONObject recr = arrayo.getJSONObject(k);
                                                          // Unlike the first table, the quantity is kept with
                                                          // its stored sign.
                                                          qta = recr.getDouble("qta_mov");
                                                          int id = recr.getInt("id");
                                                          JSONArray array = null;
                                                          if (GESTIONE_VASCHE)
                                                          {
                                                               array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+sqlLiteral(prodotto)+"' AND num_prot_ido='"+sqlLiteral(num_prot)+"' AND ente_cert='"+sqlLiteral(ente_cert)+"' AND data_ido='"+sqlLiteral(data_ido)+"' AND id="+id+" AND flg_gruppo='1') OR (id="+id+" AND flg_gruppo='0') "+" GROUP BY id "); 
                                                          }
                                                          else
                                                             array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id "); 
                                                           double capacita = recr.getDouble("capacita");
                                                           double giacenza = 0;
                                                           double residuo = 0;
                                                           for (int j=0;j<array.length();j++)
                                                           {
                                                              JSONObject recd = array.getJSONObject(j);  
                                                              // The id is read only to fail fast with a
                                                              // JSONException if the stock record lacks it.
                                                              recd.getInt("id");
                                                              giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"),3);
                                                              residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"),3); 
                                                           }
                                                           boolean relbool = recr.getInt("flg_invio_sian")==1;
                                                          //IMPOSTO I VALORI IN KG E IN L
                                                          double kg = 0;
                                                          double L = 0;
                                                           if (massa>0 && massa < 99)
                                                                      kg = FXMLDocumentController.util.MyMathRound((qta*massa), 3);
                                                             else
                                                                kg = qta;
                                                             L = qta;   
                                                            /*verifico KG_ROUNDUP*/
                                                            boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP"); 
                                                            if (KG_ROUNDUP)
                                                                        kg = FXMLDocumentController.util.RoundUpCeiling(kg); 
                                                          // The IDO date is parsed only when present; a value
                                                          // not in yyyy-MM-dd raises ParseException, which is
                                                          // logged and skips just this vessel row.
                                                          java.util.Date date = null;
                                                          if (!data_ido.equals(""))
                                                          {
                                                             DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                                             date = format.parse(data_ido);
                                                          }    
                                                          // These rows also carry the protocol, certifier and
                                                          // IDO date, so each vessel keeps the certification
                                                          // of the moved wine.
                                                          lista_3.add(new ColumnTablePoolCompleta(id,prodotto,prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"),giacenza,residuo,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),
                                                          relbool,"",num_prot,ente,date,cod_prod_mx,"","",0,"","","","","","","","","",capacita));
                                                      } catch (JSONException ex) {
                                                         FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",ex.toString());
                                                         return;
                                                      } catch (ParseException ex) {
                                                          // A bad date drops only the current row; the loop
                                                          // carries on with the next vessel.
                                                          Logger.getLogger(TabSFECController.class.getName()).log(Level.SEVERE, null, ex);
                                                      }
                                                   }
                                                }  
                                                else
                                                {
                                                JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto,"","");
                                                double giacenza_back = 0;
                                                for (int j=0;j<ar.length();j++)
                                                {
                                                   JSONObject obj = ar.getJSONObject(j);  
                                                   giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"),3);
                                                }  
                                                          // Same date rule as the vessel rows; here a
                                                          // ParseException falls to the outer catch and skips
                                                          // the rest of this movement record.
                                                          java.util.Date date = null;
                                                          if (!data_ido.equals(""))
                                                          {
                                                             DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                                             date = format.parse(data_ido);
                                                          }     
                                                    lista_3.add(new ColumnTablePoolCompleta(id_mov,prodotto,prodottodescr,"","",giacenza_back,0,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(litri,3),FXMLDocumentController.util.MyMathRound(qta,3),false,"",num_prot,ente,date,cod_prod_mx,"","",0,"","","","","","","","","",0));                     
                                                }
                                          }               

                                        }
                                    } catch (JSONException ex) {
                                        // A JSON error in any movement aborts the whole load after
                                        // showing the message.
                                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",ex.toString());
                                        return;
                                    } catch (ParseException ex) {
                                        Logger.getLogger(TabSFECController.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                              }
                    
                       // Set only after every movement was processed without an early return, so
                       // later code can tell a full edit load from a failed one.
                       this.flag_modifica = true;
               }else{
                   FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",data_select.toString());
                   return;
               }
            }else{
                   FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",data_select.toString());
                   return;       
                
                }
           } catch (IOException | URISyntaxException | JSONException ex) {
               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",ex.getMessage());
               return;
           }
     }

     /**
      * Prepares a value for a single-quoted SQL literal: backslashes are doubled first, then
      * single quotes, so "O'K\" becomes "O''K\\". null becomes an empty string, which matches only
      * empty columns.
      */
     private static String sqlLiteral(String value) {
         if (value == null)
             return "";
         return value.replace("\\", "\\\\").replace("'", "''");
     }
}
