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
import vin.Class.ColumnTablePoolCompleta;

/**
 * Controller of the tab that opens an operation together with its movements and vessels for
 * editing.
 */
public class TabARMCController implements Initializable
{

    /**
     * Rows for the three panels: lista_1 holds S/B movements, lista_2 holds S/I1 movements, and
     * lista_3 holds C/F movements.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();

    @FXML private CheckBox check_idSian;
    @FXML private Label label_Sian;
    @FXML private DatePicker dtp_dataoper;
    
    @FXML
    private DatePicker dtp_datadocgiust;
    @FXML
    private TextField editText_numdocgiust;
    @FXML
    private TextArea note;
    @FXML public TextField editText_prodotto1;
    @FXML public TextField editText_prodottodescr1;
    @FXML
    private TextField editText_igp1;
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_metodope1;
    @FXML
    private TextField editText_titoloalcoltot1;
    @FXML
    private TextField editText_altrevarieta1;
    @FXML public TextField editText_prodotto2;
    @FXML public TextField editText_prodottodescr2;
    @FXML
    private TextField editText_titoloalcolpot2;
    @FXML public TextField editText_prodotto3;
    @FXML public TextField editText_prodottodescr3;
    @FXML
    private TextField editText_igp3;
    @FXML
    private TextField editText_titoloalcoltot3;
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_metodope3;
    @FXML
    private TextField editText_altrevarieta3;
    
    /**
     * Set to true only after modifica has loaded an operation completely.
     */
    public boolean flag_modifica=false;
    int idRowSelected=0;
    boolean GESTIONE_VASCHE=false;
    boolean KG_ROUNDUP =false;
    
    /**
     * Loads the operation with id rowID into the form. It first clears the form, then reads the
     * submission state, then fills one of three panels for each movement, adding rows for each
     * vessel or a single total-stock row. It sets flag_modifica only when every step succeeds;
     * errors are shown as alerts and do not propagate.
     */
    public void modifica(int rowID) throws JSONException
    {
        try {
            HashMap lis =FXMLDocumentController.util.getParameters();
            String mexal_collegamento=lis.get("MEXAL_COLLEGAMENTO").toString();
            String mexal_conf=lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
            String prog_mexal=lis.get("MEXAL_PRODUZIONE").toString();
            // This local variable hides the GESTIONE_VASCHE field, so the branches below read the
            // current parameter and not the field. A missing key makes the unboxing cast throw a
            // NullPointerException.
            boolean GESTIONE_VASCHE=(boolean) lis.get("GESTIONE_VASCHE");
        
            // The form is cleared before idRowSelected is set, so the lists start empty before any
            // row is added.
            resetta();
            idRowSelected=rowID;
            
            int id_mov=0;

            List<String> tipoSQL = new ArrayList(); 
            List<String> strSQL = new ArrayList();
            List<Integer> lenghtBidimensionalArray = new ArrayList();
            List<Boolean> lastID = new ArrayList();

            String str="",data_select="";
            String[][] campirighe = null;
            String[][] dati = null;
            
               
            String ente_cert_vecchio="",ente_cert="",data_ido_vecchio="";
            lastID.add(false);
                
            lastID.add(false);

            tipoSQL.add("select");
            // This first query only reads the submission state of the operation. The detail query
            // runs only when this one does not return an #ERR: marker.
            strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data "
                    + "FROM c_operazioni WHERE id="+idRowSelected+"");

            str=FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, campirighe, dati, lastID, null);
            data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);
            // Server errors come back as text containing #ERR: and not as exceptions. Each such
            // text is shown to the user as it stands.
            if(!data_select.contains("#ERR:"))
            {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                int id_sian=0;
                String data_sian="";
                // Should several rows come back, the values of the last one are kept. An empty
                // result leaves id 0, which hides the submission controls.
                for(int i = 0; i < arrayJson.length(); i++)
                {
                    JSONObject rec = arrayJson.getJSONObject(i); 
                    id_sian=rec.getInt("invio_sian_id");
                    data_sian=rec.getString("invio_sian_data");
                }
                
                // The checkbox is ticked only when a submission id exists and its date is a real
                // date: empty, the zero date and the text null all mean not sent. The query
                // already maps the zero date to NULL.
                if(id_sian>0){
                   label_Sian.setVisible(true);
                   check_idSian.setVisible(true);
                   check_idSian.setText(id_sian+"");
                   if(!data_sian.equals("")){
                       if(!data_sian.equals("0000-00-00")){
                           if(data_sian.equals("null")){
                               check_idSian.setSelected(false);
                           }else{
                               check_idSian.setSelected(true);
                           }
                       }else{
                           check_idSian.setSelected(false);
                       }
                    }else{
                        check_idSian.setSelected(false);
                    }
                }else{
                    check_idSian.setSelected(false);
                    check_idSian.setText("0");
                    label_Sian.setVisible(false);
                    check_idSian.setVisible(false);
                }
                
                // makeStringJsonDB is given new lists here, so that the previous query is not sent
                // again.
                tipoSQL = new ArrayList(); 
                strSQL = new ArrayList();
                lenghtBidimensionalArray = new ArrayList();
                lastID = new ArrayList();
                lastID.add(false);
                
                tipoSQL.add("select");
                // Joins the operation with its movements and lookup tables. The conditions on z in
                // the WHERE clause drop any movement whose wine type is not found for the current
                // company and client, even though the join to z is a LEFT JOIN.
                strSQL.add("SELECT "+
                            "b.altre_varieta,b.trattamenti,u.DESCRIZIONE AS descr_trattamenti,h.descrizione AS descr_cod_esonero_deroga,f.DESCRIZIONE AS descr_tenore_zucchero,z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,b.tenore_zucchero,z.sian_massa_volumica,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,z.descrizione,b.cod_stato_fisico,z.codice,b.id,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume,b.metodope,t.DESCRIZIONE AS descr_metodope "+
                            "FROM c_operazioni AS a "+
                            "LEFT JOIN c_movimenti AS b ON b.id_oper=a.id "+
                            "LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf "+
                            "LEFT JOIN sian_t_tenore_zuccheri AS f ON b.tenore_zucchero=f.CODICE "+
                            "LEFT JOIN sian_t_causale_obbligo_deroga AS h ON a.cod_esonero_deroga=h.codice "+
                            "LEFT JOIN sian_t_metodo_pratiche_enologiche AS t ON b.metodope=t.CODICE "+
                            "LEFT JOIN sian_t_trattamenti AS u ON b.trattamenti=u.CODICE "+
                            "WHERE a.id="+idRowSelected+" "+
                            "AND z.azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' "+
                            "AND z.sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' "+
                            "AND z.icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' "+
                            "AND z.cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"'");
                
                str=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL, strSQL, campirighe, dati, lastID,null);
                data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);
                if(!data_select.contains("#ERR:"))
                {
                    JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    String tipo_mov="",cod_stato_fisico="",num_prot="",prodotto="",descr_tipovino_car="",
                            prod_stato="",descrizione="",percigp="",titolo_alcol_tot="",titolo_alcol_pot="",
                            titolo_alcol_eff="",data_ido="",note="",prodottoMexal="",
                            prodottoS="",trattamenti="",esonero_deroga="",tenore_zucchero="",descr_tenore_zucchero="",
                            prodottodescr="",data_documento_giust="",num_doc_giust="",
                            cod_prod_mx="",atto_cert="",data_oper="",altre_varieta="",descr_esonero="",
                            descr_trattamenti="",descr_metodope="",metodope="";

                    double qta_mov=0;
                    double litri=0,massa=0;
                    int ls=0;
                    // A JSON error on any record shows an alert and returns early, so
                    // flag_modifica is not set and the lists may be partly filled.
                    for(int i = 0; i < arrayJson1.length(); i++)
                    {
                        try
                        {    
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
                            // The server sends SQL NULL as the text null. Replace removes it, and
                            // it would also remove that substring inside a real value.
                            data_ido=rec.getString("data_ido").replace("null", "");
                            data_oper=rec.getString("data_oper");
                            percigp=rec.getString("perc_igp");
                            prodotto=rec.getString("cod_tipo_vino");
                            prodottodescr=rec.getString("descrizione");
                            massa=rec.getDouble("sian_massa_volumica");
                            tenore_zucchero=rec.getString("tenore_zucchero");
                            descr_tenore_zucchero=rec.getString("descr_tenore_zucchero");
                            esonero_deroga=rec.getString("cod_esonero_deroga");
                            descr_esonero=rec.getString("descr_cod_esonero_deroga");
                            trattamenti=rec.getString("trattamenti").replace("null", "");
                            descr_trattamenti=rec.getString("descr_trattamenti").replace("null", "");
                            data_documento_giust=rec.getString("data_doc_giustificativo").replace("null","");
                            num_doc_giust=rec.getString("numero_doc_giustificativo").replace("null","");
                            note=rec.getString("note").replace("null","");
                            altre_varieta=rec.getString("altre_varieta").replace("null","");
                            descr_metodope=rec.getString("descr_metodope").replace("null","");
                            metodope=rec.getString("metodope").replace("null","");
                            
                            // The shared header fields are written again for every movement
                            // record, so the values of the last record are the ones that stay.
                            this.note.setText(note);
                            if(!data_oper.equals(""))
                            {
                                this.dtp_dataoper.setValue(LocalDate.parse(data_oper));
                            }
                            if(!data_documento_giust.equals(""))
                            this.dtp_datadocgiust.setValue(LocalDate.parse(data_documento_giust));
                            this.editText_numdocgiust.setText(num_doc_giust);
                            
                            // The movement's type and product state choose which of the three
                            // panels and lists a record fills. S with B goes to panel 1, S with I1
                            // goes to panel 2, and C with F goes to panel 3. Any other combination
                            // only sets the shared header fields.
                            if(tipo_mov.equals("S")&&prod_stato.equals("B")){
                                this.editText_igp1.setText(percigp);
                                this.editText_titoloalcoltot1.setText(titolo_alcol_tot);
                                this.editText_altrevarieta1.setText(altre_varieta);
                                
                                if(!metodope.equals(""))
                                {
                                    // Selects a new CodiceDescrizione built from the stored code.
                                    // The selection matches an item in the list only if that class
                                    // treats equal codes as equal.
                                    CodiceDescrizione ert= new CodiceDescrizione(metodope,descr_metodope.replace("null", ""));
                                    if(ert!=null)
                                        cmbx_metodope1.getSelectionModel().select(ert);
                                }
                                else
                                {
                                    // With no method stored, the first entry of the list is
                                    // selected.
                                    cmbx_metodope1.getSelectionModel().selectFirst();
                                }
                                
                                this.editText_prodotto1.setText(prodotto);
                                this.editText_prodottodescr1.setText(descrizione);
                                
                                // The request lists are replaced for every movement, because each
                                // vessel lookup is sent as a request of its own.
                                tipoSQL = new ArrayList(); 
                                strSQL = new ArrayList();
                                lastID = new ArrayList();
                                lastID.add(false);
                                      
                                // Reads the vessels linked to this movement. The inner GROUP BY
                                // keeps one row per vessel code and company key, and IFNULL turns
                                // a missing flag into 0.
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,"
                                        + "b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT "
                                        + "b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM "
                                        + "gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
                                        + "WHERE b.id_mov="+id_mov+" "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");

                                tipoSQL.add("select");
                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, campirighe, dati, lastID,null);
                                data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
                                if(!data_select.contains("#ERR:"))
                                {

                                    double qta=0;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    if(arrayo.length()>0)
                                    {
                                        for(int k=0;k<arrayo.length();k++)
                                        {

                                            try {
                                                JSONObject recr = arrayo.getJSONObject(k); 
                                                // Vessel quantities for an unloading (S) movement
                                                // are flipped in sign so the row shows a positive
                                                // amount; for example, -200 is shown as 200.
                                                qta=recr.getDouble("qta_mov")*-1;
                                                int id=recr.getInt("id");

                                                JSONArray array=null;
                                                // With vessel management on, a grouped vessel
                                                // (flg_gruppo 1) must also match the wine code,
                                                // protocol, body and IDO date of this movement; an
                                                // ungrouped vessel (flg_gruppo 0) is matched by its
                                                // id alone.
                                                if(GESTIONE_VASCHE)
                                                    array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+sqlString(prodotto)+"' AND num_prot_ido='"+sqlString(num_prot)+"' AND ente_cert='"+sqlString(ente_cert)+"' AND data_ido='"+sqlString(data_ido)+"' AND id="+id+" AND flg_gruppo='1') OR (id="+id+" AND flg_gruppo='0')  GROUP BY id ");
                                                else{
                                                    array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id ");
                                                }
                                                double giacenza=0,residuo=0,capacita=0;
                                                capacita=recr.getDouble("capacita");

                                                // Only the last returned row counts. With GROUP BY
                                                // id, at most one row per vessel is expected. An
                                                // empty result leaves the stock and the remainder at
                                                // 0.
                                                for(int j=0;j<array.length();j++)
                                                {
                                                    JSONObject recd = array.getJSONObject(j);
                                                    giacenza=FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"),3);
                                                    residuo=FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"),3);
                                                }

                                                boolean relbool=false;
                                                if(recr.getInt("flg_invio_sian")==1)
                                                    relbool=true;

                                                double kg=0,L=0;
                                                // The mass factor is used only when it is strictly
                                                // between 0 and 99; otherwise kg falls back to the
                                                // litre figure unchanged. For example, 200 L with a
                                                // mass of 0.995 gives 199 kg, while a mass of 0 or
                                                // 100 gives 200 kg.
                                                if(massa>0&&massa<99){
                                                    kg=FXMLDocumentController.util.MyMathRound((qta*massa),3);
                                                }else
                                                    kg=qta;

                                                L=qta;
                                                // Reads KG_ROUNDUP again from the parameters for
                                                // every vessel and hides the field of the same name.
                                                // A missing key makes the boolean cast fail with a
                                                // NullPointerException, which this catch does not
                                                // handle.
                                                boolean KG_ROUNDUP=(boolean) lis.get("KG_ROUNDUP");
                                                if(KG_ROUNDUP)
                                                    kg=FXMLDocumentController.util.RoundUpCeiling(kg);

                                                this.lista_1.add(new ColumnTablePoolCompleta(
                                                        id, 
                                                        prodotto, //cod tipo vino
                                                        prodottodescr,
                                                        recr.getString("codice_vaso"), //cod_vaso
                                                        recr.getString("descr_vaso"),
                                                        giacenza,//giacenza
                                                        residuo,//disponibile
                                                        percigp,
                                                        titolo_alcol_tot,
                                                        titolo_alcol_pot,
                                                        titolo_alcol_eff,
                                                        null,
                                                        FXMLDocumentController.util.MyMathRound(L,3),//in litri
                                                        FXMLDocumentController.util.MyMathRound(kg,3),//in KG
                                                        relbool,
                                                        "",
                                                        "",
                                                        null,
                                                        null,
                                                        cod_prod_mx,
                                                        "",
                                                        "",
                                                        0,
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        capacita));
                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                                                return;
                                            }
                                        }
                                        // con vasi presenti non si aggiunge la riga di giacenza complessiva
                                        continue;
                                    }   
                                    
                                    JSONArray ar=FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                    double giacenza_back=0;
                                    // The general wine stock keeps the litres of the last row
                                    // returned. No rows leaves it at 0.
                                    for(int j=0;j<ar.length();j++)
                                    {
                                        JSONObject obj = ar.getJSONObject(j);
                                        giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"),3);
                                    }

                                    this.lista_1.add(new ColumnTablePoolCompleta(
                                            id_mov, 
                                            prodotto, //cod tipo vino sian
                                            prodottodescr,
                                            "", //cod_vaso
                                            "",
                                            giacenza_back,//giacenza
                                            0,//disponibile
                                            percigp,
                                            titolo_alcol_tot,
                                            titolo_alcol_pot,
                                            titolo_alcol_eff,
                                            null,
                                            FXMLDocumentController.util.MyMathRound(litri,3),//in litri
                                            FXMLDocumentController.util.MyMathRound(qta,3),//in KG
                                            false,
                                            "",
                                            "",
                                            null,
                                            null,
                                            cod_prod_mx,
                                            "",
                                            "",
                                            0,
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            0));
                                }
                            }else if(tipo_mov.equals("S")&&prod_stato.equals("I1")) 
                            {
                                this.editText_prodotto2.setText(prodotto);
                                this.editText_prodottodescr2.setText(descrizione);
                                this.editText_titoloalcolpot2.setText(titolo_alcol_pot);
                                
                                tipoSQL = new ArrayList(); 
                                strSQL = new ArrayList();
                                lastID = new ArrayList();
                                lastID.add(false);
                                       
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,"
                                        + "b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT "
                                        + "b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM "
                                        + "gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
                                        + "WHERE b.id_mov="+id_mov+" "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");

                                tipoSQL.add("select");
                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, campirighe, dati, lastID,null);
                                data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
                                if(!data_select.contains("#ERR:"))
                                {

                                    double qta=0;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    if(arrayo.length()>0)
                                    {
                                        for(int k=0;k<arrayo.length();k++)
                                        {

                                            try {
                                                JSONObject recr = arrayo.getJSONObject(k); 
                                                // Sign flip as in the S, B branch: an unloading
                                                // quantity of -150 is shown as 150.
                                                qta=recr.getDouble("qta_mov")*-1;
                                                int id=recr.getInt("id");

                                                JSONArray array=null;

                                                if(GESTIONE_VASCHE)
                                                    array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+sqlString(prodotto)+"' AND num_prot_ido='"+sqlString(num_prot)+"' AND ente_cert='"+sqlString(ente_cert)+"' AND data_ido='"+sqlString(data_ido)+"' AND id="+id+" AND flg_gruppo='1') OR (id="+id+" AND flg_gruppo='0')  GROUP BY id ");
                                                else{
                                                    array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id ");
                                                }

                                                double giacenza=0,residuo=0,capacita=0;
                                                capacita=recr.getDouble("capacita");

                                                for(int j=0;j<array.length();j++)
                                                {
                                                    JSONObject recd = array.getJSONObject(j);
                                                    giacenza=FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"),3);
                                                    residuo=FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"),3);
                                                }

                                                boolean relbool=false;
                                                if(recr.getInt("flg_invio_sian")==1)
                                                    relbool=true;

                                                double kg=0,L=0;
                                                // Same kg rule as in the S, B branch: a mass
                                                // strictly between 0 and 99 multiplies the litres,
                                                // and any other value copies them.
                                                if(massa>0&&massa<99){
                                                    kg=FXMLDocumentController.util.MyMathRound((qta*massa),3);
                                                }else
                                                    kg=qta;

                                                L=qta;
                                                boolean KG_ROUNDUP=(boolean) lis.get("KG_ROUNDUP");
                                                if(KG_ROUNDUP)
                                                    kg=FXMLDocumentController.util.RoundUpCeiling(kg);

                                                this.lista_2.add(new ColumnTablePoolCompleta(
                                                        id, 
                                                        prodotto, //cod tipo vino
                                                        prodottodescr,
                                                        recr.getString("codice_vaso"), //cod_vaso
                                                        recr.getString("descr_vaso"),
                                                        giacenza,//giacenza
                                                        residuo,//disponibile
                                                        percigp,
                                                        titolo_alcol_tot,
                                                        titolo_alcol_pot,
                                                        titolo_alcol_eff,
                                                        null,
                                                        FXMLDocumentController.util.MyMathRound(L,3),//in litri
                                                        FXMLDocumentController.util.MyMathRound(kg,3),//in KG
                                                        relbool,
                                                        "",
                                                        "",
                                                        null,
                                                        null,
                                                        cod_prod_mx,
                                                        "",
                                                        "",
                                                        0,
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        capacita));
                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                                                return;
                                            }
                                        }
                                        // con vasi presenti non si aggiunge la riga di giacenza complessiva
                                        continue;
                                    }   

                                    JSONArray ar=FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                    double giacenza_back=0;
                                    for(int j=0;j<ar.length();j++)
                                    {
                                        JSONObject obj = ar.getJSONObject(j);
                                        giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"),3);
                                    }

                                    this.lista_2.add(new ColumnTablePoolCompleta(
                                            id_mov, 
                                            prodotto, //cod tipo vino sian
                                            prodottodescr,
                                            "", //cod_vaso
                                            "",
                                            giacenza_back,//giacenza
                                            0,//disponibile
                                            percigp,
                                            titolo_alcol_tot,
                                            titolo_alcol_pot,
                                            titolo_alcol_eff,
                                            null,
                                            FXMLDocumentController.util.MyMathRound(litri,3),//in litri
                                            FXMLDocumentController.util.MyMathRound(qta_mov,3),//in KG
                                            false,
                                            "",
                                            "",
                                            null,
                                            null,
                                            cod_prod_mx,
                                            "",
                                            "",
                                            0,
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            0));
                                }
                            }else if(tipo_mov.equals("C")&&prod_stato.equals("F"))
                            {
                                this.editText_prodotto3.setText(prodotto);
                                this.editText_prodottodescr3.setText(descrizione);
                                this.editText_igp3.setText(percigp);
                                this.editText_titoloalcoltot3.setText(titolo_alcol_tot);
                                this.editText_altrevarieta3.setText(altre_varieta);
                                
                                if(!metodope.equals(""))
                                {
                                    CodiceDescrizione ert= new CodiceDescrizione(metodope,descr_metodope.replace("null", ""));
                                    if(ert!=null)
                                        cmbx_metodope3.getSelectionModel().select(ert);
                                }
                                else
                                {
                                    cmbx_metodope3.getSelectionModel().selectFirst();
                                }
                                
                                
                                tipoSQL = new ArrayList(); 
                                strSQL = new ArrayList();
                                lastID = new ArrayList();
                                lastID.add(false);
                                       
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,"
                                        + "b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT "
                                        + "b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM "
                                        + "gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
                                        + "WHERE b.id_mov="+id_mov+" "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");

                                tipoSQL.add("select");
                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, campirighe, dati, lastID,null);
                                data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
                                if(!data_select.contains("#ERR:"))
                                {

                                    double qta=0;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    if(arrayo.length()>0)
                                    {
                                        for(int k=0;k<arrayo.length();k++)
                                        {

                                            try {
                                                JSONObject recr = arrayo.getJSONObject(k); 
                                                // Loaded (C) movements take the vessel quantity as
                                                // stored, unlike the S branches, which flip its
                                                // sign.
                                                qta=recr.getDouble("qta_mov");
                                                int id=recr.getInt("id");

                                                JSONArray array=null;

                                                if(GESTIONE_VASCHE)
                                                    array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+sqlString(prodotto)+"' AND num_prot_ido='"+sqlString(num_prot)+"' AND ente_cert='"+sqlString(ente_cert)+"' AND data_ido='"+sqlString(data_ido)+"' AND id="+id+" AND flg_gruppo='1') OR (id="+id+" AND flg_gruppo='0')  GROUP BY id ");
                                                else{
                                                    array=FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id ");
                                                }

                                                double giacenza=0,residuo=0,capacita=0;
                                                capacita=recr.getDouble("capacita");

                                                for(int j=0;j<array.length();j++)
                                                {
                                                    JSONObject recd = array.getJSONObject(j);
                                                    giacenza=FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"),3);
                                                    residuo=FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"),3);
                                                }

                                                boolean relbool=false;
                                                if(recr.getInt("flg_invio_sian")==1)
                                                    relbool=true;

                                                double kg=0,L=0;
                                                // Same kg rule as the other branches. The mass
                                                // factor here applies to the unsigned loaded
                                                // quantity.
                                                if(massa>0&&massa<99){
                                                    kg=FXMLDocumentController.util.MyMathRound((qta*massa),3);
                                                }else
                                                    kg=qta;

                                                L=qta;
                                                boolean KG_ROUNDUP=(boolean) lis.get("KG_ROUNDUP");
                                                if(KG_ROUNDUP)
                                                    kg=FXMLDocumentController.util.RoundUpCeiling(kg);

                                                this.lista_3.add(new ColumnTablePoolCompleta(
                                                        id, 
                                                        prodotto, //cod tipo vino
                                                        prodottodescr,
                                                        recr.getString("codice_vaso"), //cod_vaso
                                                        recr.getString("descr_vaso"),
                                                        giacenza,//giacenza
                                                        residuo,//disponibile
                                                        percigp,
                                                        titolo_alcol_tot,
                                                        titolo_alcol_pot,
                                                        titolo_alcol_eff,
                                                        null,
                                                        FXMLDocumentController.util.MyMathRound(L,3),//in litri
                                                        FXMLDocumentController.util.MyMathRound(kg,3),//in KG
                                                        relbool,
                                                        "",
                                                        "",
                                                        null,
                                                        null,
                                                        cod_prod_mx,
                                                        "",
                                                        "",
                                                        0,
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        "",
                                                        capacita));
                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                                                return;
                                            }
                                        }
                                        // con vasi presenti non si aggiunge la riga di giacenza complessiva
                                        continue;
                                    }   

                                    JSONArray ar=FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                    double giacenza_back=0;
                                    for(int j=0;j<ar.length();j++)
                                    {
                                        JSONObject obj = ar.getJSONObject(j);
                                        giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"),3);
                                    }

                                    this.lista_3.add(new ColumnTablePoolCompleta(
                                            id_mov, 
                                            prodotto, //cod tipo vino sian
                                            prodottodescr,
                                            "", //cod_vaso
                                            "",
                                            giacenza_back,//giacenza
                                            0,//disponibile
                                            percigp,
                                            titolo_alcol_tot,
                                            titolo_alcol_pot,
                                            titolo_alcol_eff,
                                            null,
                                            FXMLDocumentController.util.MyMathRound(litri,3),//in litri
                                            FXMLDocumentController.util.MyMathRound(qta,3),//in KG
                                            false,
                                            "",
                                            "",
                                            null,
                                            null,
                                            cod_prod_mx,
                                            "",
                                            "",
                                            0,
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            0));
                                }
                            }
                        }catch (JSONException ex) 
                        {
                           FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                           return;
                        }
                    }
                    // This line is reached only when no record hit a JSON error, and it marks the
                    // form as editing an existing operation.
                    flag_modifica=true;
                }else
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);  
            }else
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);  
        } catch (IOException | URISyntaxException | JSONException ex) {
             FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.getMessage());
        }
    }

    /**
     * Quoting helper for the text values that modifica splices into the WHERE clauses passed to
     * giacenzaVasi. Use it on every string value placed between quotes in those clauses.
     */
    private static String sqlString(String value)
    {
        // Escapes a value for use inside a single-quoted SQL literal: backslashes are doubled
        // first, then each quote is doubled, so O'Neil becomes O''Neil and a\b becomes a\\b. The
        // order matters, because the backslash pass must not see the backslashes the quote pass
        // would add if it ran second. A null value stays null, so the caller's concatenation then
        // writes the text null inside the quotes.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }
}
