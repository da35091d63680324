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

/**
 * Controller for the operation form with three movement tables: lista_1 holds unloads of product
 * state B, lista_2 unloads of state I1, and lista_3 loads of state F. Each list backs one
 * TableView and is only appended to by modifica.
 */
public class TabFRABController implements Initializable {    
    /**
     * Bound to table1 in modifica. It holds one row per vessel, or one product row when the
     * movement has no vessel.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    /**
     * Bound to table_scaricoS2_frab in modifica, for S movements in state I1.
     */
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    /**
     * Bound to table_caricoC_frab in modifica, for C movements in state F. It is cleared each time
     * such a movement is read.
     */
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    /**
     * Id of the c_operazioni row being edited. modifica sets it before any query uses it.
     */
    int idRowSelected=0;
    @FXML
    public Label label_Sian;
    @FXML
    public CheckBox check_idSian;
    @FXML
    private TableView<ColumnTablePoolCompleta> table1;
    @FXML
    public DatePicker dtp_data;
    @FXML
    public TextArea note;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_scaricoS2_frab;
    @FXML
    public TextField editText_prodotto3;
    @FXML
    public TextField editText_prodottodescr3;
    @FXML
    public TextField editText_percigp3;
    @FXML
    public TextField editText_titoloalcoltot3;
    @FXML
    public TextField editText_titoloalcoleff3;
    @FXML
    public ComboBox<CodiceDescrizione> cmbx_tenorezucchero3;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_caricoC_frab;
    /**
     * Becomes true only after modifica has loaded every row and set the three tables. An early
     * return on an error leaves it unchanged.
     */
    public boolean flag_modifica=false;
    boolean GESTIONE_VASCHE=false;
    boolean KG_ROUNDUP=false;

    // Escapes a value for use inside a quoted SQL string literal.
    private static String sqlString(String value){
        // Backslashes are doubled first, so the backslashes that come from doubling quotes are not
        // doubled again. For example, a'b becomes a''b and c\d becomes c\\d.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // Loads the operation with the given id into the form and fills the three movement tables.
    public void modifica (int rowID) throws JSONException{
        try {            
            // The toString calls on the next three lines throw NullPointerException if a key is
            // absent. The catch below does not handle that exception, so these keys must be
            // present.
            HashMap parameters = FXMLDocumentController.util.getParameters();
            parameters.get("MEXAL_COLLEGAMENTO").toString();
            parameters.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
            parameters.get("MEXAL_PRODUZIONE").toString();
            // The GESTIONE_VASCHE value read here is the one the vessel stock filters below
            // consult.
            boolean GESTIONE_VASCHE = ((Boolean) parameters.get("GESTIONE_VASCHE")).booleanValue();
            // Clears the form before loading, so values from a previous operation do not stay in
            // fields this operation leaves empty.
            resetta();
            
            
            idRowSelected=rowID;
            List<String> tipoSQL=new ArrayList<String>();
            List<String> strSQL=new ArrayList<String>();
            List<Integer> lenghtBidimensionalArray=new ArrayList<Integer>();
            List<Boolean> lastID=new ArrayList<Boolean>();
            String str="";
            String data_select="";
            String[][] tipo_ins=null;
            String[][] valore_ins=null;
            String ente_cert_vecchio="";
            String ente_cert="";
            lastID.add(false);
            String data_ido_vecchio="";
            int id_sian=0;
            String data_sian="";
            lastID.add(false);
            tipoSQL.add("select");
            // A zero date is returned as SQL null, so the check below treats both a missing and a
            // zero send date as not sent.
            strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id="+idRowSelected+"");
            str=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
            data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(
                    FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);                            
            if(!data_select.contains("#ERR:")){
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                // Only one row is expected. If several arrive, the last one wins.
                for(int i=0;i<arrayJson.length();i++){
                JSONObject rec=arrayJson.getJSONObject(i);
                            id_sian=rec.getInt("invio_sian_id");
                            data_sian=rec.getString("invio_sian_data");
                }
                // the SIAN check is selected only when the operation has a real send date
                if(id_sian>0) {  
                    label_Sian.setVisible(true);
                    check_idSian.setVisible(true);      
                    check_idSian.setText(id_sian+"");
                    if(!data_sian.equals("")){
                                    if(!data_sian.equals("0000-00-00")){
                                        // A SQL null can arrive as the text "null" in the JSON, so
                                        // that text also leaves the box unselected.
                                        if(data_sian.equals("null")) check_idSian.setSelected(false);
                                        else check_idSian.setSelected(true);
                                    }else check_idSian.setSelected(false);
                    }else check_idSian.setSelected(false);
                }else{
                    check_idSian.setSelected(false);
                    check_idSian.setText(0+"");        
                    label_Sian.setVisible(false);
                    check_idSian.setVisible(false);
                }
                // The request lists are rebuilt rather than reused, because makeStringJsonDB
                // receives them whole and leftover entries would add a second statement.
                tipoSQL = new ArrayList<>();
                strSQL=new ArrayList<String>();
                lenghtBidimensionalArray=new ArrayList<Integer>();
                lastID=new ArrayList<Boolean>();
                lastID.add(false);
                tipoSQL.add("select");
                // The filters on z in the WHERE clause drop movements with no matching wine type
                // row, even though the join is a LEFT JOIN. The same filters restrict results to
                // the current company, sub-company, ICQRF and client.
                strSQL.add("SELECT h.descrizione AS descr_cod_esonero_deroga,f.DESCRIZIONE AS descr_tenore_zucchero,z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,b.tenore_zucchero,z.sian_massa_volumica,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,z.descrizione,b.cod_stato_fisico,z.codice,b.id,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume FROM c_operazioni AS a LEFT JOIN c_movimenti AS b ON b.id_oper=a.id LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf LEFT JOIN sian_t_tenore_zuccheri AS f ON b.tenore_zucchero=f.CODICE LEFT JOIN sian_t_causale_obbligo_deroga AS h ON a.cod_esonero_deroga=h.codice WHERE a.id="+idRowSelected+" AND z.azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' "
                   + "AND z.sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' "
                   + "AND z.icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' "
                   + "AND z.cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"'");
                str=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
                data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(
                        FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);                            
                if(!data_select.contains("#ERR:")){
                    JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);  
                    String tipo_mov="",cod_stato_fisico="",num_prot="";
                    int id_mov=0;
                    String prodotto_selezionato="";
                    String tipovino_car="";
                    String prod_stato="";
                    String descrizione_movimento="";
                    String percigp="",titolo_alcol_tot="",titolo_alcol_pot="",titolo_alcol_eff="";
                    String data_ido="",note="",prodottoMexal="";
                    double qta_mov=0,litri=0;
                    String prodottoS="";
                    String esonero_deroga="",tenore_zucchero="",descr_tenore_zucchero="",prodottodescr="",data_documento_giust="",num_doc_giust=""
                            ,cod_prod_mx="",atto_cert="",data_oper="",descr_esonero="";
                    double massa=0;
                    int ls=0;                    
                    // Labelled so that a movement handled through its vessels can skip its product
                    // row with continue rowLoop.
                    rowLoop:  for(int i=0;i<arrayJson1.length();i++){
                        try{
                            JSONObject rec=arrayJson1.getJSONObject(i);
                            tipo_mov=rec.getString("tipo_mov");
                            prod_stato=rec.getString("prod_stato");
                            descrizione_movimento=rec.getString("descrizione");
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
                            // The JSON text "null" is removed so an empty date reaches the vessel
                            // filter and the form.
                            data_ido=rec.getString("data_ido").replace("null", "");
                            data_oper=rec.getString("data_oper");
                            percigp=rec.getString("perc_igp");
                            prodotto_selezionato=rec.getString("cod_tipo_vino");
                            prodottodescr=rec.getString("descrizione");
                            massa=rec.getDouble("sian_massa_volumica");
                            tenore_zucchero=rec.getString("tenore_zucchero");
                            descr_tenore_zucchero=rec.getString("descr_tenore_zucchero");
                            esonero_deroga=rec.getString("cod_esonero_deroga");
                            descr_esonero=rec.getString("descr_cod_esonero_deroga");
                            data_documento_giust=rec.getString("data_doc_giustificativo").replace("null", "");
                            num_doc_giust=rec.getString("numero_doc_giustificativo").replace("null", "");
                            note=rec.getString("note").replace("null", "");
                            // The note and date come from the operation, so every movement row
                            // carries the same values. Setting them on each pass is repeated but
                            // does no harm.
                            this.note.setText(note);
                            if(!data_oper.equals("")){                            
                                dtp_data.setValue(LocalDate.parse(data_oper));
                            }                            
                            // S with state B goes to lista_1, S with state I1 to lista_2, and C
                            // with state F to lista_3. Any other combination is read but not
                            // shown.
                            if(tipo_mov.equals("S") && (prod_stato.equals("B"))){                            
                                tipoSQL = new ArrayList<>();
                                strSQL=new ArrayList<String>();
                                lastID=new ArrayList<Boolean>();
                                lastID.add(false);
                                double qta=0.0;
                                // The outer SELECT turns a null send flag into 0, so
                                // getInt("flg_invio_sian") below does not fail on vessels without
                                // a flag.
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov="+id_mov+" "
                                            +"GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                tipoSQL.add("select");
                                String strJson=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
                                data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(
                                        FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);            
                                if(!data_select.contains("#ERR:")){                                    
                                    qta=0.0;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    if(arrayo.length()>0){                                
                                        for(int k=0;k<arrayo.length();k++){                                    
                                            try{
                                                JSONObject recr;
                                                recr = arrayo.getJSONObject(k);  
                                                // The stored quantity is negated for display. A
                                                // stored value of -100 appears as 100.
                                                qta=recr.getDouble("qta_mov")*-1;
                                                int id= recr.getInt("id");
                                                JSONArray array = null;
                                                // With vessel management on, a group vessel
                                                // (flg_gruppo 1) counts only if its stock matches
                                                // this movement's wine, IDO protocol, body and date.
                                                // A single vessel (flg_gruppo 0) matches on its id
                                                // alone. Each value goes through sqlString because
                                                // it is quoted into the filter.
                                                if(GESTIONE_VASCHE) array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+sqlString(prodotto_selezionato)+"' AND num_prot_ido='"+ sqlString(num_prot) + "' AND ente_cert='"+ sqlString(ente_cert) +"' AND data_ido='" + sqlString(data_ido) + "' AND id="+id+" AND flg_gruppo='1') OR ("
                                                    + "id="+id+" AND flg_gruppo='0') "                                                            
                                                            +" GROUP BY id ");
                                                else array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id ");
                                                double capacita= recr.getDouble("capacita");                                                                    
                                                double giacenza=0,residuo=0;
                                                // If several stock rows come back, the last one
                                                // wins. With no rows, stock and residue stay 0.
                                                for(int j=0;j<array.length();j++){
                                                    JSONObject recd = array.getJSONObject(j);
                                                    recd.getInt("id");
                                                    giacenza=FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                    residuo=FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                                }
                                                boolean relbool=false;
                                                if(recr.getInt("flg_invio_sian")==1) relbool=true;
                                                double kg=0;
                                                // Density converts litres to kg only when it lies
                                                // strictly between 0 and 99. For example, 100 L at
                                                // 0.99 gives 99 kg. A density of 0 or below, or of
                                                // 99 or above, copies the litres unchanged, because
                                                // each else belongs to the if just before it.
                                                if(massa>0) if(massa<99) kg=FXMLDocumentController.util.MyMathRound(qta*massa, 3);
                                                else kg=qta;
                                                else kg=qta;
                                                double L=qta;                                                        
                                                boolean KG_ROUNDUP = ((Boolean) parameters.get("KG_ROUNDUP")).booleanValue();
                                                // Rounding up is applied after the density
                                                // conversion, so it acts on the kg value only. L is
                                                // left as it is.
                                                if(KG_ROUNDUP) kg=FXMLDocumentController.util.RoundUpCeiling(kg);
                                                // The row id here is the vessel id, not the movement
                                                // id. In the product row further down it is the
                                                // movement id.
                                                lista_1.add(new ColumnTablePoolCompleta(id,prodotto_selezionato,prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"),giacenza,residuo,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx
                                                    ,"","",0,"","","","","","","","","",capacita));
                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
                                                                ex.toString());
                                                // An error in one vessel row stops the whole load.
                                                // The tables keep their previous items and
                                                // flag_modifica is not set.
                                                return;
                                            }
                                        }                            
                                        // the product row is added only when no vessel is linked to the movement
                                        continue rowLoop;
                                    }
                                    // Reached only when the movement has no linked vessel. The
                                    // product stock is the litres value of the last row returned,
                                    // or 0 if no row comes back.
                                    JSONArray ar=FXMLDocumentController.ricerca.giacenzaVino(prodotto_selezionato,"","");
                                       double giacenza_back=0;                               
                                       for(int j=0;j<ar.length();j++){
                                                JSONObject obj = ar.getJSONObject(j);
                                                giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                       }
                                       // qta is still 0.0 here because no vessel row set it. The
                                       // column that shows kg for vessel rows therefore shows 0
                                       // for this product row.
                                       lista_1.add(new ColumnTablePoolCompleta(id_mov,prodotto_selezionato,prodottodescr,"","",giacenza_back,0,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(litri,3),FXMLDocumentController.util.MyMathRound(qta,3),false,"","",null,null,cod_prod_mx
                                                        ,"","",0,"","","","","","","","","",0));
                                }
                            }else if(tipo_mov.equals("S") && (prod_stato.equals("I1"))){
                                tipoSQL = new ArrayList<>();
                                strSQL=new ArrayList<String>();
                                lastID=new ArrayList<Boolean>();
                                lastID.add(false);
                                double qta=0.0;
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov="+id_mov+" "
                                            +"GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                tipoSQL.add("select");
                                String strJson=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
                                data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(
                                        FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);            
                                if(!data_select.contains("#ERR:")){                                    
                                    qta=0.0;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    if(arrayo.length()>0){                                
                                        for(int k=0;k<arrayo.length();k++){                                    
                                            try{
                                                JSONObject recr;
                                                recr = arrayo.getJSONObject(k);  
                                                qta=recr.getDouble("qta_mov")*-1;
                                                int id= recr.getInt("id");
                                                JSONArray array = null;
                                                // Unlike the B branch, the group vessel filter here
                                                // matches on wine type and id only, without the IDO
                                                // fields.
                                                if(GESTIONE_VASCHE) array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+sqlString(prodotto_selezionato)+"' AND id="+id+" AND flg_gruppo='1') OR ("
                                                    + "id="+id+" AND flg_gruppo='0') "                                                            
                                                            +" GROUP BY id ");
                                                else array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id ");
                                                double capacita= recr.getDouble("capacita");                                                                    
                                                double giacenza=0,residuo=0;
                                                for(int j=0;j<array.length();j++){
                                                    JSONObject recd = array.getJSONObject(j);
                                                    recd.getInt("id");
                                                    giacenza=FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                    residuo=FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                                }
                                                boolean relbool=false;
                                                if(recr.getInt("flg_invio_sian")==1) relbool=true;
                                                double kg=0;
                                                if(massa>0) if(massa<99) kg=FXMLDocumentController.util.MyMathRound(qta*massa, 3);
                                                else kg=qta;
                                                else kg=qta;
                                                double L=qta;                                                        
                                                boolean KG_ROUNDUP = ((Boolean) parameters.get("KG_ROUNDUP")).booleanValue();
                                                if(KG_ROUNDUP) kg=FXMLDocumentController.util.RoundUpCeiling(kg);
                                                lista_2.add(new ColumnTablePoolCompleta(id,prodotto_selezionato,prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"),giacenza,residuo,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx
                                                    ,"","",0,"","","","","","","","","",capacita));
                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
                                                                ex.toString());
                                                return;
                                            }
                                        }                            
                                        // the product row is added only when no vessel is linked to the movement
                                        continue rowLoop;
                                    }
                                    // Only this branch negates the movement quantity and litres
                                    // for the product row. The B and F branches pass litres as
                                    // stored.
                                    qta=qta_mov*-1;
                                    litri=litri*-1;
                                       JSONArray ar=FXMLDocumentController.ricerca.giacenzaVino(prodotto_selezionato,"","");
                                       double giacenza_back=0;                               
                                       for(int j=0;j<ar.length();j++){
                                                JSONObject obj = ar.getJSONObject(j);
                                                giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                       }
                                       lista_2.add(new ColumnTablePoolCompleta(id_mov,prodotto_selezionato,prodottodescr,"","",giacenza_back,0,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(litri,3),FXMLDocumentController.util.MyMathRound(qta,3),false,"","",null,null,cod_prod_mx
                                                        ,"","",0,"","","","","","","","","",0));
                                }
                            }else if(tipo_mov.equals("C") && (prod_stato.equals("F"))){                            
                                // A C movement in state F also fills the product fields of the
                                // form. With several such movements, the last one wins.
                                editText_prodotto3.setText(prodotto_selezionato);                                
                                editText_prodottodescr3.setText(descrizione_movimento);                                
                                editText_titoloalcoltot3.setText(titolo_alcol_tot);
                                editText_titoloalcoleff3.setText(titolo_alcol_eff);
                                editText_percigp3.setText(percigp);
                                // The text "null" is removed from the description so the combo box
                                // shows an empty label instead.
                                CodiceDescrizione ert=new CodiceDescrizione(tenore_zucchero, descr_tenore_zucchero.replace("null", ""));
                                if(ert!=null) cmbx_tenorezucchero3.getSelectionModel().select(ert);
                                else cmbx_tenorezucchero3.getSelectionModel().selectFirst();
                                tipoSQL = new ArrayList<>();
                                strSQL=new ArrayList<String>();
                                lastID=new ArrayList<Boolean>();
                                lastID.add(false);
                                double qta=0.0;
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov="+id_mov+" "
                                            +"GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                tipoSQL.add("select");
                                String strJson=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
                                data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(
                                        FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);            
                                if(!data_select.contains("#ERR:")){                                    
                                    qta=0.0;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    // Clearing here means each F movement replaces the rows of the
                                    // previous one, so lista_3 keeps only the last F movement.
                                    lista_3.clear();
                                    if(arrayo.length()>0){                                
                                        for(int k=0;k<arrayo.length();k++){                                    
                                            try{
                                                JSONObject recr;
                                                recr = arrayo.getJSONObject(k);  
                                                // Loads keep the stored sign, unlike the negated
                                                // unload branches.
                                                qta=recr.getDouble("qta_mov");
                                                int id= recr.getInt("id");
                                                JSONArray array = null;
                                                if(GESTIONE_VASCHE) array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+sqlString(prodotto_selezionato)+"' AND num_prot_ido='"+ sqlString(num_prot) + "' AND ente_cert='"+ sqlString(ente_cert) +"' AND data_ido='" + sqlString(data_ido) + "' AND id="+id+" AND flg_gruppo='1') OR ("
                                                    + "id="+id+" AND flg_gruppo='0') "                                                            
                                                            +" GROUP BY id ");
                                                else array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id ");
                                                double capacita= recr.getDouble("capacita");                                                                    
                                                double giacenza=0,residuo=0;
                                                for(int j=0;j<array.length();j++){
                                                    JSONObject recd = array.getJSONObject(j);
                                                    giacenza=FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                    residuo=FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                                }
                                                boolean relbool=false;
                                                if(recr.getInt("flg_invio_sian")==1) relbool=true;
                                                double kg=0;
                                                if(massa>0) if(massa<99) kg=FXMLDocumentController.util.MyMathRound(qta*massa, 3);
                                                else kg=qta;
                                                else kg=qta;
                                                double L=qta;                                                        
                                                boolean KG_ROUNDUP = ((Boolean) parameters.get("KG_ROUNDUP")).booleanValue();
                                                if(KG_ROUNDUP) kg=FXMLDocumentController.util.RoundUpCeiling(kg);
                                                lista_3.add(new ColumnTablePoolCompleta(id,prodotto_selezionato,prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"),giacenza,residuo,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx
                                                    ,"","",0,"","","","","","","","","",capacita));
                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
                                                                ex.toString());
                                                return;
                                            }
                                        }                            
                                        // the product row is added only when no vessel is linked to the movement
                                        continue rowLoop;
                                    }
                                    JSONArray ar=FXMLDocumentController.ricerca.giacenzaVino(prodotto_selezionato,"","");
                                       double giacenza_back=0;                               
                                       for(int j=0;j<ar.length();j++){
                                                JSONObject obj = ar.getJSONObject(j);
                                                giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                       }
                                       // As in the B branch, qta is 0.0 here, so the kg column of
                                       // this product row shows 0.
                                       lista_3.add(new ColumnTablePoolCompleta(id_mov,prodotto_selezionato,prodottodescr,"","",giacenza_back,0,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(litri,3),FXMLDocumentController.util.MyMathRound(qta,3),false,"","",null,null,cod_prod_mx
                                                        ,"","",0,"","","","","","","","","",0));
                                }
                            }                            
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;   
                        }
                    }
                    // Tables are bound only after every row has loaded, so an error partway
                    // through leaves them showing their earlier items.
                    table1.setItems(lista_1);
                    table_caricoC_frab.setItems(lista_3);
                    table_scaricoS2_frab.setItems(lista_2);
                    flag_modifica=true;
                }else{
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
                            data_select);
                    return;
                }
            }else{
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
                            data_select);
                return; 
            }
        }catch (IOException | URISyntaxException | JSONException ex) {             
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
            return;   
        }
    }
}
